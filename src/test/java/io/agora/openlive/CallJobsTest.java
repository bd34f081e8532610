/*
 * Each test runs one call through CallActivity: it calls UniControlManagert, takes the
 * CallActivity intent the application recorded, and builds the activity from that intent with
 * Robolectric. Remote stands for the other side. The messages JS would receive are collected in js
 * in the order they arrive. The main looper only moves when a test calls idle, so timers,
 * callbacks and posted work run only at those points. setUp grants permissions and registers the
 * listener before any call starts, so js.get(0) is the first message of the test. startCall and
 * tearDown both go through closeCall, so at most one CallActivity controller is alive at a time.
 */
package io.agora.openlive;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenranix.common.MessageEventManager;
import com.zenranix.common.UniControlManagert;
import com.zenranix.common.callevent.GainedRecordPermissEvent;
import com.zenranix.common.msg.MessageListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.agora.openlive.activities.CallActivity;
import io.agora.openlive.activities.ImagePagerActivity;
import io.agora.openlive.call.RecordScreenPresenter;
import io.agora.openlive.ui.VideoGridContainer;
import io.agora.openlive.utils.FastClickUitl;
import io.agora.openlive.utils.FileUtil;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.dcloud.PandoraEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs A1-A7 driven as the uni page does: UniControlManagert calls, answers on the "onEventBack"
 * listener, a second engine of the RTC stand-in as the other party.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Granted in setUp so CallActivity's permission check passes; a2 later denies CAMERA to reach
     * the refusal path.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Copy-on-write because messages can be added from threads other than the test's: the
     * no-network test polls this list while only real time passes.
     */
    private final List<JSONObject> js = new CopyOnWriteArrayList<>();
    /**
     * Every onEventBack payload is expected to be a JSON string; it is parsed so tests can compare
     * whole objects regardless of key order.
     */
    private final MessageListener listener = event -> js.add(JSON.parseObject((String) event.getData()));
    private final UniControlManagert uni = new UniControlManagert();
    private Application app;
    /**
     * Kept so closeCall can run the activity down to destroy and a5 can hand a new intent to the
     * running activity.
     */
    private ActivityController<CallActivity> call;

    /** The other party: a second engine in the same process, broadcasting video. */
    static class Remote extends IRtcEngineEventHandler {
        /**
         * Gets "joined" when the other user is seen in the channel and "offline" when it leaves;
         * tests check both the count and the order.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * One entry per remote video stats report; a7 clears it and reads the first report that
         * comes after.
         */
        final List<RemoteVideoStats> videoStats = new CopyOnWriteArrayList<>();
        final RtcEngine engine;
        /**
         * The uid the engine reports on joining; a6 passes it to toSmallScreen so the small window
         * shows this party's video.
         */
        int uid;

        Remote(Application app, String channel) throws Exception {
            // The handler passed to the engine is this object, so the engine's callbacks fill the
            // lists above.
            engine = RtcEngine.create(app, "", this);
            engine.setChannelProfile(1);
            engine.enableVideo();
            // 480x360 at 15 fps is what the caller's stats overlay must begin with in a7 ("480x360
            // 15fps").
            engine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(480, 360),
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
            // As a broadcaster it sends video, which gives the caller's grid a SurfaceView to
            // show.
            engine.setClientRole(ClientRole.CLIENT_ROLE_BROADCASTER);
            // The channel name is the pin, so this engine meets the CallActivity started with the
            // same pin.
            engine.joinChannel(null, channel, "", 0);
            // Runs the callbacks posted to the main looper, so tests can assert on events right
            // after the constructor returns.
            idle();
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // The parameter hides the field, hence this.uid.
            this.uid = uid;
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            events.add("joined");
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            events.add("offline");
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            videoStats.add(stats);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The js list stays empty until something is sent on the "onEventBack" channel.
        MessageEventManager.getMessageEventManager().addListener(listener, "onEventBack");
    }

    @After
    public void tearDown() {
        // A test that set the property must not pass it on to the tests after it.
        System.clearProperty("robolectric.bindRealServices");
        MessageEventManager.getMessageEventManager().removeListener(listener);
        // A call a test left open is finished and destroyed here.
        closeCall();
    }

    private static void idle() {
        // Runs only tasks that are due now; the clock does not move.
        ShadowLooper.idleMainLooper();
    }

    private static void idle(long millis) {
        // Moves the looper clock by millis and runs everything that falls due, which is how the
        // call timer and other timed steps are driven.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** What JS calls; the host runs the activity AgoraSdk asked for. */
    private CallActivity startCall(String pin, int viewMediaType, int role) {
        // A test may start several calls in a row, as a2 does; each new call finishes and destroys
        // the one before.
        closeCall();
        // "Field engineer" is the name a1 expects in the header.
        uni.startCall(pin, viewMediaType, role, "Field engineer", null);
        // Pops the intent the application recorded, so a second call reads the intent started for
        // that second call.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        call = Robolectric.buildActivity(CallActivity.class, intent).setup();
        idle();
        return call.get();
    }

    private void closeCall() {
        if (call != null) {
            // A hung-up call is already finishing; finish is only called when it is not, then the
            // lifecycle is run down to destroy.
            if (!call.get().isFinishing()) call.get().finish();
            call.pause().stop().destroy();
            call = null;
        }
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Message types in arrival order, e.g. "[2, 5, 6]".
     */
    private List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (JSONObject message : js) types.add(message.getInteger("type"));
        return types;
    }

    @Test
    public void a1_callerJoinsAtOnceAndShowsTheRemoteVideoAndTimer_a2_hangUp() throws Exception {
        // Role 0 is the caller: it joins at once and shows loading_start while it waits.
        CallActivity activity = startCall("4711", 1, 0);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_loading_start));
        assertEquals(View.GONE, visibility(activity, R.id.layout_loading_receive));
        assertEquals("Field engineer", text(activity, R.id.header_name));
        assertEquals(app.getString(R.string.call_connect), text(activity, R.id.header_txt));

        // The remote joins after the caller, so its single "joined" event shows the caller was
        // already in channel "4711".
        Remote remote = new Remote(app, "4711");
        assertEquals("the caller is in the channel of the pin code", 1, remote.events.size());
        assertEquals(View.GONE, visibility(activity, R.id.layout_loading));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_media_bar));
        ViewGroup grid = activity.findViewById(R.id.live_video_grid_layout);
        // One cell, and its first child is the remote party's SurfaceView.
        assertEquals(1, grid.getChildCount());
        assertTrue(((ViewGroup) grid.getChildAt(0)).getChildAt(0) instanceof SurfaceView);

        // The timer ticks at 1, 2 and 3 s. As callTimeCountsFromTheFirstTick pins down, n ticks
        // show n-1 seconds, so 3500 ms reads 00:00:02.
        idle(3500);
        assertEquals("00:00:02", text(activity, R.id.call_time));
        activity.findViewById(R.id.btn_endcall).performClick();
        idle();
        // Hang-up sends type 1 with the duration exactly as shown on screen.
        assertEquals(JSON.parseObject("{\"type\":1,\"callDuration\":\"00:00:02\"}"), js.get(0));
        assertTrue(activity.isFinishing());
        // Index 0 is "joined"; "offline" next shows the caller left the channel on hang-up.
        assertEquals("offline", remote.events.get(1));
    }

    @Test
    public void a1_calleeJoinsOnJoin_remoteLeavingEndsTheCall() throws Exception {
        // Here the remote is in the channel first, so any "joined" it records must come from the
        // callee.
        Remote remote = new Remote(app, "5500");
        // Role 1 is the callee, and view type 0 shows the local video only.
        CallActivity activity = startCall("5500", 0, 1);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_loading_receive));
        assertEquals(app.getString(R.string.call_connect_recv), text(activity, R.id.header_txt));
        assertTrue("not joined before Join", remote.events.isEmpty());

        activity.findViewById(R.id.join_call).performClick();
        idle();
        assertEquals(1, remote.events.size());
        assertEquals(View.GONE, visibility(activity, R.id.layout_loading));
        ViewGroup grid = activity.findViewById(R.id.live_video_grid_layout);
        assertEquals("type 0 shows the local video only", 1, grid.getChildCount());

        // One second gives one tick, read as 00:00:00, and the remote leaving then ends the call
        // with type 1 and that time.
        idle(1000);
        remote.engine.leaveChannel();
        idle();
        assertEquals(JSON.parseObject("{\"type\":1,\"callDuration\":\"00:00:00\"}"), js.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void a2_cancelRejectAndDeniedPermissionsReachJs() {
        // Only js is checked afterwards: cancelling as caller sends type 2 without a callDuration.
        startCall("201", 1, 0).findViewById(R.id.cancle_call).performClick();
        startCall("202", 0, 1).findViewById(R.id.reject_call).performClick();

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CallActivity activity = startCall("203", 0, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED; one denied result is enough for the
        // toast and a type 6 message.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, 0});
        assertEquals(app.getString(R.string.need_necessary_permissions), ShadowToast.getTextOfLatestToast());
        // The three calls each gave one message: 2 for cancel, 5 for reject, 6 for denied
        // permissions.
        assertEquals("[2, 5, 6]", types().toString());
        assertEquals("{\"type\":2}", JSON.toJSONString(js.get(0)));
    }

    @Test
    public void a2_noNetworkFor20sEndsTheCall() throws Exception {
        startCall("204", 1, 0);
        new Remote(app, "204");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast makes the network receiver see no active network and report -1, as
        // networkReceiverPostsTheNetworkTypeOrMinusOne shows.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        long start = System.currentTimeMillis();
        while (js.isEmpty() && System.currentTimeMillis() - start < 30000) Thread.sleep(100);
        assertEquals("[3]", types().toString());
        // The lower bound shows the call did not end early.
        assertTrue(System.currentTimeMillis() - start > 15000);
    }

    @Test
    public void a3_endCallFromJsEndsTheCallSilently() throws Exception {
        CallActivity activity = startCall("301", 1, 0);
        Remote remote = new Remote(app, "301");
        uni.endCall();
        idle();
        assertTrue(activity.isFinishing());
        // A hang-up asked for by JS reports nothing back to JS.
        assertTrue(js.isEmpty());
        assertEquals("offline", remote.events.get(1));
    }

    @Test
    public void a4_captureAsksConsentThenCapturesInTheForeground() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // The clock starts anew each test, the throttle's last click stays from an earlier one.
        ReflectionHelpers.setStaticField(FastClickUitl.class, "lastClickTime", -1000L);
        CallActivity activity = startCall("401", 1, 0);
        new Remote(app, "401");
        // idle(1000) moves the clock a full second past the throttle's last click, so this click
        // is let through.
        idle(1000);
        activity.findViewById(R.id.layout_graffiti).performClick();
        // The media bar hides as soon as the click lands, before any consent is asked.
        assertEquals(View.GONE, visibility(activity, R.id.layout_media_bar));
        // Both idles run the delayed work that leads to the consent request before it is read.
        idle(100);
        idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CallActivity.REQUEST_MEDIA_PROJECTION, consent.requestCode);
        // Cancelling consent gives the user_cancelled toast and brings the media bar back.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.user_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_media_bar));

        // Another full second, so the throttle lets the second capture click through.
        idle(1000);
        activity.findViewById(R.id.layout_graffiti).performClick();
        idle(100);
        consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the bound service asks again", consent);
        // RESULT_OK with an empty Intent as data is the granted path.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        idle(400);
        // Screen capture runs as a foreground service; the host gives no frames beyond this point.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification 110 on channel "notification_id", named "ScreenCapture", is the sign that
        // capture went to the foreground.
        assertNotNull(shadowOf(notifications).getNotification(110));
        assertEquals("ScreenCapture", notifications.getNotificationChannel("notification_id").getName());

        activity.findViewById(R.id.btn_endcall).performClick();
        idle();
        // Once the call ends, nothing on the default EventBus subscribes to
        // GainedRecordPermissEvent any longer.
        assertFalse("the capture service is let go with the call",
                EventBus.getDefault().hasSubscriberForEvent(GainedRecordPermissEvent.class));
    }

    @Test
    public void a5_graffitiBackAddsTheImageAndATapOpensIt() throws Exception {
        CallActivity activity = startCall("501", 0, 0);
        new Remote(app, "501");
        File image = new File(app.getCacheDir(), "graffiti.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 40x20 PNG, so the pager later has a genuine file to decode.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The graffiti path comes back as JS would send it, and the host answers by starting
        // CallActivity again.
        uni.GraffitiBack(image.getPath());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), relaunch.getComponent().getClassName());
        // The intent goes to the running activity, so activity still refers to the screen being
        // checked.
        call.newIntent(relaunch);
        idle(100);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_media_gallery));
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) activity.findViewById(R.id.layout_media_bar).getLayoutParams();
        // getDimension returns a float; the int cast matches the int margin the layout stores.
        assertEquals((int) app.getResources().getDimension(R.dimen.mdeia_bar_bottom11), bar.bottomMargin);

        RecyclerView strip = activity.findViewById(R.id.grid);
        strip.getChildAt(0).findViewById(R.id.itemImage).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), open.getComponent().getClassName());
        // The tapped image's path is passed to the pager under "graffiti_img_path".
        assertEquals(image.getPath(), open.getStringExtra("graffiti_img_path"));
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, open).setup().get();
        ImageView shown = pager.findViewById(R.id.pager_image);
        // Up to 100 rounds of 50 ms of real time, about 5 s, each followed by idle so the decoded
        // image posted to the main thread gets set.
        for (int i = 0; i < 100 && shown.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(shown.getDrawable());
    }

    @Test
    public void a6_smallWindowShowsTheRemoteVideoAndATapBringsTheCallBack() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        CallActivity activity = startCall("601", 1, 0);
        // As the system's resume does, so that setVisible shows on the window.
        ReflectionHelpers.setField(activity, "mVisibleFromServer", true);
        Remote remote = new Remote(app, "601");
        RecordScreenPresenter presenter = new RecordScreenPresenter(activity);

        // Without overlay permission, toSmallScreen opens a dialog instead of a window; its
        // positive button sends the user to the overlay settings.
        ShadowSettings.setCanDrawOverlays(false);
        presenter.toSmallScreen(activity, remote.uid);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        presenter.toSmallScreen(activity, remote.uid);
        idle();
        // With the permission, the call screen's decor view goes INVISIBLE while the small window
        // shows.
        assertEquals(View.INVISIBLE, activity.getWindow().getDecorView().getVisibility());
        // The window manager shadow lists added views in order, so the last one is the small
        // window just added.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        View small = windows.get(windows.size() - 1);
        VideoGridContainer video = small.findViewById(R.id.small_video_grid_layout);
        assertTrue(((ViewGroup) video.getChildAt(0)).getChildAt(0) instanceof SurfaceView);

        // The window follows the finger, so the touch stays at the same place in the view.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The raw x is 100 + 60*min(action, 1): DOWN (0) gives 100, MOVE (2) and UP (1) give
            // 160. The y stays 300, so the finger moves 60 px.
            MotionEvent touch = MotionEvent.obtain(0, 0, action, 100 + 60 * Math.min(action, 1), 300, 0);
            // The position inside the view stays at 20,20 for all three events.
            touch.setLocation(20, 20);
            small.dispatchTouchEvent(touch);
        }
        idle();
        assertEquals("a drag is no tap", View.INVISIBLE, activity.getWindow().getDecorView().getVisibility());
        small.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.getWindow().getDecorView().getVisibility());
        // Tapping the small window removes it from the window manager and shows the call screen
        // again.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().contains(small));
        presenter.destroy();
    }

    @Test
    public void a7_statsOverlayRotateAndReturnFromTheHostPage() throws Exception {
        CallActivity activity = startCall("701", 1, 0);
        new Remote(app, "701");
        View stats = activity.findViewById(R.id.btn_stats);
        stats.performClick();
        // The stats button shows its state as activated.
        assertTrue(stats.isActivated());
        // Four seconds give the engine time to report stats that fill the overlay, which is the
        // cell's second child.
        idle(4000);
        ViewGroup cell = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.live_video_grid_layout)).getChildAt(0);
        String overlay = ((TextView) cell.getChildAt(1)).getText().toString();
        // 480x360 15fps is the remote's encoder setting, so this cell shows the remote party's
        // stats.
        assertTrue(overlay, overlay.startsWith("480x360 15fps"));
        assertTrue(overlay, overlay.contains("Quality send/recv: Excellent/Excellent"));

        activity.findViewById(R.id.btn_switch_screen).performClick();
        // The switch button asks for landscape orientation.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // The host page coming back brings the call back to front.
        call.saveInstanceState(new Bundle());
        // The host's entry activity coming up is what makes CallActivity start again; the intent
        // is read from the application's record.
        Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a7_switchCameraTorchAndMuteOnTheFieldSide() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Both ids get the same back-facing camera with flash, so the torch is expected on for
        // each.
        shadowOf(cameras).addCamera("0", back);
        shadowOf(cameras).addCamera("2", back);
        CallActivity activity = startCall("702", 0, 0);
        Remote remote = new Remote(app, "702");

        activity.findViewById(R.id.layout_switch_camera).performClick();
        // The log file named by FileUtil.initializeLogFile is read as UTF-8: the rear camera was
        // configured first, and the last line is the switch to the front camera.
        String log = new String(Files.readAllBytes(new File(FileUtil.initializeLogFile(app)).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("setCameraCapturerConfiguration CAMERA_REAR"));
        assertTrue(log.endsWith("switchCamera CAMERA_FRONT\n"));

        activity.actionLight();
        assertTrue(shadowOf(cameras).getTorchMode("0") && shadowOf(cameras).getTorchMode("2"));

        activity.actionVideoMute(true);
        activity.actionAudioMute(true);
        ViewGroup cell = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.live_video_grid_layout)).getChildAt(0);
        // With video muted, the local cell's video view is GONE.
        assertEquals(View.GONE, cell.getChildAt(0).getVisibility());
        // Cleared after muting, so index 0 is the first report that comes after the mute.
        remote.videoStats.clear();
        idle(2000);
        assertEquals("the other party gets no frames", 0, remote.videoStats.get(0).rendererOutputFrameRate);

        activity.findViewById(R.id.btn_endcall).performClick();
        // The clicks run synchronously, so the torches must already be off for both ids.
        assertFalse("the torch goes off with the call", shadowOf(cameras).getTorchMode("0") || shadowOf(cameras).getTorchMode("2"));
    }
}
