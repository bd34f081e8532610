/*
 * Full-screen call screen that runs one RTC call from the shared engine config. onCreate locks the
 * orientation by device type, picks the phone or tablet layout, reads the role and media type, and
 * builds the loading, media-bar and graffiti views plus a CallPresenter. An originator joins the
 * channel at once, while other roles wait for joinCall. A timeout timer starts, and once the
 * audio, camera and storage permissions are granted the rear camera is set and the local preview
 * is published. Engine callbacks move work onto the UI thread to show remote video, hide the
 * loading view and end the call when the remote user leaves. Every end path goes through finish,
 * which releases views, statistics, the channel, the flashlight and the presenter.
 */
package io.agora.openlive.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenranix.common.MediaConst;
import com.zenranix.common.flash.FlashLightManager;

import io.agora.openlive.Constants;
import io.agora.openlive.R;
import io.agora.openlive.call.CallHandler;
import io.agora.openlive.call.CallPresenter;
import io.agora.openlive.call.ScreenHandler;
import io.agora.openlive.stats.LocalStatsData;
import io.agora.openlive.stats.RemoteStatsData;
import io.agora.openlive.stats.StatsData;
import io.agora.openlive.ui.GraffitiBarView;
import io.agora.openlive.ui.LoadingView;
import io.agora.openlive.ui.MediaBarView;
import io.agora.openlive.ui.VideoGridContainer;
import io.agora.openlive.utils.WindowUtil;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.video.CameraCapturerConfiguration;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class CallActivity extends RtcBaseActivity implements CallHandler, ScreenHandler {

    private static final String TAG = "ACallActivity";
    /**
     * Equals 16; onRequestPermissionsResult ignores results carrying any other code.
     */
    private static final int PERMISSION_REQ_CODE = 1 << 4;
    /**
     * Results with this request code are routed to the presenter in onActivityResult; any other
     * code is ignored there.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 1;

    private VideoGridContainer mVideoGridContainer;
    private VideoEncoderConfiguration.VideoDimensions mVideoDimension;
    private LoadingView loadingView;
    private MediaBarView mediaBarView;
    private CallPresenter callPresenter;
    private boolean isPad;
    private GraffitiBarView graffitiBarView;
    /**
     * Copied once in onCreate from the config, so later config changes do not reach this screen.
     */
    private int role;
    private int viewMediaType;
    /**
     * All three permissions must be granted before startCall publishes local video.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tablets are locked to landscape and phones to portrait; the same isPad flag later picks
        // the layout and the bar-view variants, so they stay consistent.
        isPad = WindowUtil.isTablet(getApplicationContext());
        if (isPad) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Adding distinct bit flags with + gives the same value as OR here; together they let the
        // call show over the lock screen, wake the device and keep the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                + WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        hideBottomMenu();
        int layout;
        if (isPad) {
            layout = R.layout.activity_call_pad;
        } else {
            layout = R.layout.activity_call;
        }
        Log.i(TAG, "ispad:" + isPad);
        setContentView(layout);
        // Must be read before initUI, because the loading, media-bar and graffiti views are built
        // with these values.
        role = config().getCallRole();
        viewMediaType = config().getmViewMediaType();
        // The presenter must exist before initData, which starts its timer and may join the
        // channel.
        callPresenter = new CallPresenter(this);
        initUI();
        initData();

    }

    private void initUI() {
        loadingView = new LoadingView(role, this, config().getUserName());
        mediaBarView = new MediaBarView(viewMediaType, isPad, this);
        graffitiBarView = new GraffitiBarView(viewMediaType, isPad, this);
        mVideoGridContainer = findViewById(R.id.live_video_grid_layout);
        mVideoGridContainer.setStatsManager(statsManager(), viewMediaType);
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideBottomMenu();
    }

    /**
     * View内部逻辑处理
     *
     * @param view
     */
    public void onStatsChecked(View view) {
        // Flips the view's activated state, and that new state turns stats collection on or off
        // and shows or hides the per-video statistics.
        view.setActivated(!view.isActivated());
        statsManager().enableStats(view.isActivated());
        mVideoGridContainer.refreshStatistics(view.isActivated());
    }

    /**
     * 刷新涂抹View 的位置信息
     */
    public void refreshGraffitiBarView() {
        boolean hasImages = graffitiBarView.hasImages();
        if (isPad) {
            refreshPadGraffitiBarView(hasImages);
        } else {
            refreshPhoneGraffitiBarView(hasImages);
        }

    }

    private void refreshPadGraffitiBarView(boolean hasImages) {
        // The media-bar bottom padding changes only for the local-only media type, with a
        // different dimension depending on whether graffiti images exist; the graffiti bar is
        // updated in every case.
        if (viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_LOCAL) {
            int bottom;
            if (hasImages) {
                bottom = (int) getResources().getDimension(R.dimen.mdeia_bar_bottom25);
            } else {
                bottom = (int) getResources().getDimension(R.dimen.mdeia_bar_bottom100);
            }
            mediaBarView.setPaddingBottom(bottom);
        }
        graffitiBarView.updateUI();
    }

    private void refreshPhoneGraffitiBarView(boolean hasImages) {
        if (viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_LOCAL) {
            int bottom;
            if (hasImages) {
                bottom = (int) getResources().getDimension(R.dimen.mdeia_bar_bottom11);
            } else {
                bottom = (int) getResources().getDimension(R.dimen.vscreen_bottom);
            }
            mediaBarView.setPaddingBottom(bottom);
        }
        graffitiBarView.updateUI();
    }

    public void actionLight() {
        FlashLightManager.getInstance().converse();
    }


    public void onBtnCancleClick(View view) {
        // End-type codes used in this class: 1 when the remote user goes offline, 2 for the cancel
        // button, 6 when permissions are denied.
        endCall(2);
    }

    public void actionVideoMute(boolean mute) {
        // Updates the local tile before muting the outgoing video stream, so the UI and the stream
        // stay in the same state.
        mVideoGridContainer.refreshLocalVideo(mute);
        rtcEngine().muteLocalVideoStream(mute);
    }

    public void actionAudioMute(boolean mute) {
        rtcEngine().muteLocalAudioStream(mute);
    }

    /**
     * 处理接口相关逻辑
     *
     * @param type
     */
    @Override
    public void endCall(int type) {
        // Reports the end type and the elapsed call time through the presenter before stopping the
        // timer; finish then runs finilize.
        Log.i(TAG, "endCall:time:" + mediaBarView.getCallTime() + ",type:" + type);
        callPresenter.sendCallBackMsg(type, mediaBarView.getCallTime());
        callPresenter.stopCounterTimer();
        finish();
    }

    @Override
    public void endCall() {
        Log.i(TAG, "endCall:time:" + mediaBarView.getCallTime());
        callPresenter.stopCounterTimer();
        finish();
    }

    /**
     * 处理声网相关初始化
     */
    private void initData() {
        // Throws if the saved index is outside Constants.VIDEO_DIMENSIONS; the chosen size is only
        // used to fill the local width and height in the statistics.
        mVideoDimension = Constants.VIDEO_DIMENSIONS[
                config().getVideoDimenIndex()];
        // Only the originator joins here; other roles join when joinCall arrives from the
        // presenter.
        if (role == MediaConst.CallRole.CALL_ORIGINATOR) {
            joinChannel();
        }
        // 开始启动定时器
        callPresenter.startCountTimer(CallPresenter.ITMEOUT);
        // Runs after the join, so the channel may be entered before permissions are granted; the
        // local preview starts only once they are.
        checkPermission();
    }

    private void checkPermission() {
        boolean granted = true;
        for (String per : PERMISSIONS) {
            if (!permissionGranted(per)) {
                granted = false;
                break;
            }
        }

        if (granted) {
            startCall();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQ_CODE);
        }
    }

    private void startCall() {
        // Selects the rear camera with automatic output preference. The broadcaster role is set
        // here and again inside startBroadcast.
        rtcEngine().setCameraCapturerConfiguration(new CameraCapturerConfiguration(
                CameraCapturerConfiguration.CAPTURER_OUTPUT_PREFERENCE.CAPTURER_OUTPUT_PREFERENCE_AUTO, CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_REAR));
        rtcEngine().setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
        startBroadcast();
    }

    private boolean permissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 开始加入房间，如果能加入则可以判定对方能接通
     */
    @Override
    public void joinCall() {
        callPresenter.stopCounterTimer();
        joinChannel();
        refreshLoadingView();
    }

    /**
     * 涂抹成功了需要做处理
     *
     * @param images
     */
    @Override
    public void GraffitiBack(final String images) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaBarView.setVisible(View.VISIBLE);
                if (!TextUtils.isEmpty(images)) {
                    graffitiBarView.addData(images);
                    refreshGraffitiBarView();
                }
                graffitiBarView.updateUI();
            }
        });

    }

    /**
     * 处理权限回掉
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != PERMISSION_REQ_CODE) {
            return;
        }
        // One denied result ends the call with type 6, and so does an empty grantResults array
        // (an interrupted request).
        boolean granted = grantResults.length > 0;
        // Example: results {GRANTED, DENIED, GRANTED} stop at index 1 with granted false, so the
        // call ends.
        for (int result : grantResults) {
            granted = (result == PackageManager.PERMISSION_GRANTED);
            if (!granted) break;
        }

        if (granted) {
            startCall();
        } else {
            Toast.makeText(this, R.string.need_necessary_permissions, Toast.LENGTH_LONG).show();
            endCall(6);
        }
    }

    private void startBroadcast() {
        rtcEngine().setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
        Log.i(TAG, "startBroadcast:viewMediaType:" + viewMediaType);
        // uid 0 stands for the local user in the surface, in the grid and in the stats data read
        // by onLocalVideoStats and onRtcStats.
        SurfaceView surface = prepareRtcVideo(0, true);
        mVideoGridContainer.addUserVideoSurface(0, surface, true);
    }


    private void stopBroadcast() {
        rtcEngine().setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE);
        removeRtcVideo(0, true);
        mVideoGridContainer.removeUserVideo(0, true);
    }


    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.i(TAG, "onJoinChannelSuccess:channel:" + channel + ",uid:" + uid + ",elapsed:" + elapsed);
    }

    @Override
    public void onLocalUserRegistered(int uid, String userAccount) {
        Log.i(TAG, "onLocalUserRegistered:i:" + uid + ",s:" + userAccount);
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        Log.i(TAG, "onConnectionStateChanged:i:" + state + ",s:" + reason);
    }

    /**
     * 对方加入房间，刷新loading page
     *
     * @param uid
     * @param elapsed
     */
    @Override
    public void onUserJoined(int uid, int elapsed) {
        // Both this and joinCall hide the loading view and stop the timer, so whichever comes
        // first moves the screen to the connected state.
        Log.i(TAG, "onUserJoined: uid:" + uid + ",elapsed:" + elapsed);
        refreshLoadingView();
        callPresenter.stopCounterTimer();
    }

    private void refreshLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisible(View.GONE);
                mediaBarView.setVisible(View.VISIBLE);
                mediaBarView.startTime();
            }
        });
        // Runs on the calling thread, outside the posted runnable.
        mVideoGridContainer.setConnectStatus(MediaConst.ConnectStatus.CONNECTED);
    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        // Any remote user going offline ends the whole call with type 1; the clock is stopped
        // before endCall reads the call time.
        Log.i(TAG, "onUserOffline: uid:" + uid + ",reason:" + reason);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeRemoteUser(uid);
                mediaBarView.stoptTime();
                endCall(1);
            }
        });
    }

    /**
     * 首桢视频显示
     *
     * @param uid
     * @param width
     * @param height
     * @param elapsed
     */
    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        // A remote surface is added on the first decoded frame, not on join, so the tile appears
        // only once video actually arrives.
        Log.i(TAG, "onFirstRemoteVideoDecoded: uid:" + uid);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderRemoteUser(uid);
            }
        });
    }

    private void renderRemoteUser(int uid) {
        Log.i(TAG, "renderRemoteUser uid=" + uid + ",viewMediaType:" + viewMediaType);
        SurfaceView surface = prepareRtcVideo(uid, false);
        mVideoGridContainer.addUserVideoSurface(uid, surface, false);
    }

    private void removeRemoteUser(int uid) {
        Log.i(TAG, "removeRemoteUser uid=" + uid);
        removeRtcVideo(uid, false);
        mVideoGridContainer.removeUserVideo(uid, false);
    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
        // Every stats callback returns early when collection is off or when no entry exists for
        // the uid, which happens after clearAllData in finilize.
        if (!statsManager().isEnabled()) return;
        LocalStatsData data = (LocalStatsData) statsManager().getStatsData(0);
        if (data == null) return;
        Log.i(TAG, "onLocalVideoStats uid=" + data.getUid());
        // Width and height come from the configured dimension, not from the engine's stats; only
        // the frame rate is measured.
        data.setWidth(mVideoDimension.width);
        data.setHeight(mVideoDimension.height);
        data.setFramerate(stats.sentFrameRate);
    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        if (!statsManager().isEnabled()) return;
        LocalStatsData data = (LocalStatsData) statsManager().getStatsData(0);
        if (data == null) return;
        data.setLastMileDelay(stats.lastmileDelay);
        data.setVideoSendBitrate(stats.txVideoKBitRate);
        data.setVideoRecvBitrate(stats.rxVideoKBitRate);
        data.setAudioSendBitrate(stats.txAudioKBitRate);
        data.setAudioRecvBitrate(stats.rxAudioKBitRate);
        data.setCpuApp(stats.cpuAppUsage);
        data.setCpuTotal(stats.cpuTotalUsage);
        data.setSendLoss(stats.txPacketLossRate);
        data.setRecvLoss(stats.rxPacketLossRate);
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        if (!statsManager().isEnabled()) return;
        StatsData data = statsManager().getStatsData(uid);
        if (data == null) return;
        data.setSendQuality(statsManager().qualityToString(txQuality));
        data.setRecvQuality(statsManager().qualityToString(rxQuality));
    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        if (!statsManager().isEnabled()) return;
        // The cast relies on entries for remote uids being RemoteStatsData and the entry at 0
        // being LocalStatsData.
        RemoteStatsData data = (RemoteStatsData) statsManager().getStatsData(stats.uid);
        if (data == null) return;
        data.setWidth(stats.width);
        data.setHeight(stats.height);
        data.setFramerate(stats.rendererOutputFrameRate);
        data.setVideoDelay(stats.delay);
    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        if (!statsManager().isEnabled()) return;
        RemoteStatsData data = (RemoteStatsData) statsManager().getStatsData(stats.uid);
        if (data == null) return;
        data.setAudioNetDelay(stats.networkTransportDelay);
        data.setAudioNetJitter(stats.jitterBufferDelay);
        data.setAudioLoss(stats.audioLossRate);
        data.setAudioQuality(statsManager().qualityToString(stats.quality));
    }


    /**
     * 禁用返回键,防止使用过程中退出
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the call can only end through the on-screen controls or
        // engine events.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 资源销毁释放
     */
    @Override
    public void finish() {
        // Every end path reaches here, so resources are released once per finish call; the engine
        // itself stays alive, because AgoraSdk.destroy owns it.
        super.finish();
        finilize();
    }

    public void finilize() {
        Log.i(TAG, "finilize");
        mediaBarView.finilize();
        graffitiBarView.finilize();
        // Stats are disabled before the data is cleared, so a late stats callback finds collection
        // off instead of a missing entry.
        statsManager().enableStats(false);
        statsManager().clearAllData();

        rtcEngine().leaveChannel();
        FlashLightManager.getInstance().close();
        callPresenter.finilize();
    }

    public void onSwitchCameraClicked(View view) {
        rtcEngine().switchCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-hides the navigation bar, which the system dialog may have shown.
        hideBottomMenu();
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // On cancel, the media bar hidden by takeCapture is shown again and the presenter is
            // not called.
            if (resultCode != Activity.RESULT_OK) {
                Log.i(TAG, "User cancelled");
                Toast.makeText(this,
                        R.string.user_cancelled, Toast.LENGTH_SHORT).show();
                mediaBarView.setVisible(View.VISIBLE);
                graffitiBarView.updateUI();
                return;
            }
            callPresenter.handleGainedRecordPermission(resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void takeCapture() {
        // Hides the media bar before the presenter captures; GraffitiBack or a cancelled request
        // in onActivityResult shows it again.
        mediaBarView.setVisible(View.GONE);
        graffitiBarView.updateUI();
        callPresenter.takeCapture();
    }
}
