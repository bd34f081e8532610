/*
 * Drives PlugModule's three camera calls through a HostPage the way JS makes them. Each call
 * launches a page for result. The test builds that page from the launched intent, feeds it surface
 * and camera events, then hands the page's result back to the host so the module's answer to JS
 * can be checked. setUp installs the test camera and grants permissions before every test.
 * Launches are throttled by wall time, so open sleeps first; frames are encoded on a worker
 * thread, so sendFrames polls the message list instead of idling the looper.
 */
package io.cloud.plugmodule.cameradata;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.ui.camera.CameraTestSupport;
import com.ixteto.cloud.maxifix.plugin.ui.media.CaptureCameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.cloud.plugmodule.record.CameraActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PlugModule's camera pages (P1-P3), opened and answered the way the host does it. */
@RunWith(RobolectricTestRunner.class)
public class PlugCameraPagesTest {

    private HostPage page;

    @Before
    public void setUp() {
        // Installed first, so every page built below finds the back camera, its recording profile
        // and the granted permissions.
        CameraTestSupport.installCamera();
        page = new HostPage();
    }

    /** PlugModule lets one launch through per 1200 ms of wall time, across all instances. */
    private IntentForResult open(String method, String args) throws InterruptedException {
        // Sleeping 1300 ms, past the 1200 ms window, stops a launch from setUp or an earlier test
        // from blocking this one, since the throttle is shared across instances.
        Thread.sleep(1300);
        page.call("PlugModule", method, args);
        // Null when the module started no page for result.
        return shadowOf(page.activity).getNextStartedActivityForResult();
    }

    /**
     * Opens the page's camera as its surface appears, then gives it two preview frames at once,
     * a second after the page opened: only one passes the page's one-a-second throttle.
     */
    private Map<String, Object> sendFrames(NativePageActivity nativePage) throws InterruptedException {
        SurfaceView preview = nativePage.findViewById(R.id.plug_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The page keeps its camera in the private mCamera field; it is read by reflection because
        // the shadow can only push frames through the real Camera.
        Camera camera = ReflectionHelpers.getField(nativePage, "mCamera");
        // Counted before the frames, so the check below sees only the messages they caused.
        int before = page.messages.size();
        // The full second ages the page past its one-a-second throttle, so the first frame passes;
        // the second, sent right after, falls inside the new window.
        Thread.sleep(1000);
        // 640*480*3/2 = 460800 bytes, the size of one 640x480 frame at 12 bits per pixel, as NV21
        // preview buffers are.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Conversion and encoding run on the page's worker thread.
        for (int i = 0; i < 100 && page.messages.size() == before; i++) {
            Thread.sleep(20);
        }
        // Waits on past the first message, so a second one, had both frames passed the throttle,
        // would arrive and fail the count.
        Thread.sleep(200);
        assertEquals(before + 1, page.messages.size());
        return page.lastData();
    }

    private void answer(IntentForResult started, Activity finished) {
        // A result is forwarded only from a page that has finished, as it would reach the host in
        // use.
        assertTrue(finished.isFinishing());
        // Hands the page's result code and intent to the host activity as the answer to the
        // launch, which is what makes the module answer JS.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    @Test
    public void p1FramesReachJsAndButtonsAnswerMyEvent() throws Exception {
        IntentForResult started = open("getCameraFrameData", "[]");
        // 1000 is the request code of the frame page; record uses 1001.
        assertEquals(1000, started.requestCode);
        assertEquals(NativePageActivity.class.getName(), started.intent.getComponent().getClassName());
        // Made right after open, so it falls inside the 1200 ms window and must start nothing.
        page.call("PlugModule", "getCameraFrameData", "[]");
        assertNull("a second call within 1200 ms", shadowOf(page.activity).getNextStartedActivityForResult());

        NativePageActivity first = Robolectric.buildActivity(NativePageActivity.class, started.intent).setup().get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_plug_buttons).getVisibility());
        Map<String, Object> frame = sendFrames(first);
        assertEquals("getCameraFrameData", page.last().source);
        byte[] jpeg = Base64.decode((String) frame.get("data"), Base64.NO_WRAP);
        // The shadow camera's 640x480 preview, turned upright for a phone. RenderScript does not
        // run here, so the pixels themselves are not converted.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(480, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());

        // The first button's number comes back as the type of a global myEvent.
        first.findViewById(R.id.btn_plug_first).performClick();
        answer(started, first);
        assertEquals("global myEvent {\"type\":\"1\"}", page.last().toString());

        // The second button is tried on a fresh page built from the same intent, because the click
        // above finished the first page.
        NativePageActivity second = Robolectric.buildActivity(NativePageActivity.class, started.intent).setup().get();
        second.findViewById(R.id.btn_plug_second).performClick();
        answer(started, second);
        assertEquals("global myEvent {\"type\":\"2\"}", page.last().toString());
    }

    @Test
    public void p1NoButtonPageHidesButtonsSendsTypeAndBackAnswersEmpty() throws Exception {
        // The one string in the arguments becomes the type carried on each frame message.
        IntentForResult started = open("getCameraFrameDataNoButton", "[\"vin\"]");
        NativePageActivity nativePage = Robolectric.buildActivity(NativePageActivity.class, started.intent).setup().get();
        assertEquals(View.GONE, nativePage.findViewById(R.id.layout_plug_buttons).getVisibility());

        assertEquals("vin", sendFrames(nativePage).get("type"));

        // Back answers without a type, so myEvent carries an empty object.
        nativePage.onBackPressed();
        answer(started, nativePage);
        assertEquals("global myEvent {}", page.last().toString());
    }

    @Test
    public void p2CarDataFromJsShowsOnThePage() throws Exception {
        IntentForResult started = open("getCameraFrameData", "[]");
        NativePageActivity nativePage = Robolectric.buildActivity(NativePageActivity.class, started.intent).setup().get();
        TextView carData = nativePage.findViewById(R.id.tv_car_data);

        // The module forwards the car data to the open page; idling the main looper lets the
        // posted text update run.
        page.call("PlugModule", "notificationAppCarData", "[\"VIN TEST0000000000001, 42 km/h\"]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, carData.getVisibility());
        assertEquals("VIN TEST0000000000001, 42 km/h", carData.getText().toString());
    }

    private CameraActivity startRecorder(IntentForResult started) {
        CameraActivity recorder = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        CaptureCameraView cameraView = recorder.findViewById(R.id.camera_view);
        SurfaceHolder holder = cameraView.getHolder();
        // Created and then changed to 1280x720, in the order the system would report the surface.
        cameraView.surfaceCreated(holder);
        cameraView.surfaceChanged(holder, 0, 1280, 720);
        return recorder;
    }

    @Test
    public void p3RecordStopsAtTheLimitAndAnswersVideoComplete() throws Exception {
        IntentForResult started = open("record", "[\"5\"]");
        assertEquals(1001, started.requestCode);
        // The "5" seconds from JS reach the recorder as 5000 ms in the time extra.
        assertEquals(5000, started.intent.getIntExtra("time", 0));
        CameraActivity recorder = startRecorder(started);

        recorder.findViewById(R.id.btn_record).performClick();
        // At 4900 ms of the 5000 ms limit the recorder is still running; the next 100 ms reach the
        // limit, and it stops and finishes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(4900, TimeUnit.MILLISECONDS);
        assertFalse(recorder.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);

        String path = shadowOf(recorder).getResultIntent().getStringExtra("path");
        // 101 is the recorder's result code for a completed recording.
        assertEquals(101, shadowOf(recorder).getResultCode());
        assertTrue(path.endsWith(".mp4"));
        // The retriever shadow knows no frame for the new path until one is added, and the answer
        // below needs a first-frame JPEG.
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        answer(started, recorder);
        Map<String, Object> data = page.lastData();
        assertEquals("videoComplete", page.last().source);
        assertEquals("1", data.get("result"));
        assertEquals(path, data.get("path"));
        // fristFramePath is the key as the module spells it.
        assertTrue(((String) data.get("fristFramePath")).endsWith(".jpg"));
    }

    @Test
    public void p3CancelAnswersResultZero() throws Exception {
        IntentForResult started = open("record", "[\"5\"]");
        CameraActivity recorder = startRecorder(started);
        recorder.findViewById(R.id.btn_record).performClick();
        // Cancelling right after starting discards the recording, so JS gets result "0" and no
        // path.
        recorder.findViewById(R.id.btn_cancel).performClick();
        answer(started, recorder);
        assertEquals("global videoComplete {\"result\":\"0\"}", page.last().toString());
    }
}
