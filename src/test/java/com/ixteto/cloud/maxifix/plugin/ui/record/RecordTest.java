/*
 * Drives the video plugin through Robolectric. A JS call to VideoModule.record starts the recorder
 * page for a result; the test builds that page from the captured intent, clicks its buttons, and
 * replays the page's result to the host page to read what JS receives. The fields page and started
 * carry state from open to answer, so open must run before answer for the same page. Time is
 * stepped on the paused main looper, so the early tap and the maxTime stop are checked at exact
 * moments.
 */
package com.ixteto.cloud.maxifix.plugin.ui.record;

import android.os.Looper;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.ui.camera.CameraTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * V1: VideoModule.record opens RecordActivity; a video stops at maxTime (not before 1 s by tap) and
 * "Use" answers JS with its path and first frame; photo-only mode, close and no camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTestSupport.JpegCamera.class)
public class RecordTest {

    /**
     * Host page that each test creates before it calls open.
     */
    private HostPage page;
    /**
     * Start request captured by the latest open; answer replays its intent, so a later open
     * replaces it.
     */
    private IntentForResult started;

    /**
     * Calls record with args (a JSON array as text), takes the next activity started for result,
     * builds it from that same intent and hands it to CameraTestSupport.surfaceUp before any
     * button is clicked.
     */
    private RecordActivity open(String args) {
        page.call("VideoModule", "record", args);
        started = shadowOf(page.activity).getNextStartedActivityForResult();
        // The recorder must be started with request code 1001; answer replays the result under
        // this request.
        assertEquals(1001, started.requestCode);
        // setup() runs create, start and resume, so the views exist before findViewById and
        // clicks.
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, started.intent).setup().get();
        CameraTestSupport.surfaceUp(activity);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> answer(RecordActivity activity) {
        // A page answers only once it has finished itself, so a result read earlier would be
        // missing.
        assertTrue(activity.isFinishing());
        // Clearing first leaves only the messages this result produces, so an older answer cannot
        // be picked up.
        page.messages.clear();
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        // PlugModule answers request code 1001 too (for its own recorder): take VideoModule's answer.
        for (HostPage.Message message : page.messages) {
            if (message.source.equals("VideoModule")) {
                // JSON.toJSON turns the message data into a JSON object, which is a Map, so its
                // fields can be read by key.
                return (Map<String, Object>) JSON.toJSON(message.data);
            }
        }
        // Reached when the replayed result produced no message from VideoModule.
        throw new AssertionError("no answer from VideoModule");
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock by ms and runs every task due in that span, so
        // delayed stops fire at known times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void v1VideoStopsAtMaxTimeAndReachesJs() {
        CameraTestSupport.installCamera();
        page = new HostPage();
        // The test fixes the mapping: maxTime 5 is passed to the page as maxDuration 5000, and
        // mimeType 0 as 258.
        RecordActivity activity = open("[{\"maxTime\":5,\"quality\":1,\"mimeType\":0}]");
        assertEquals(5000, activity.getIntent().getIntExtra("maxDuration", 0));
        assertEquals(258, activity.getIntent().getIntExtra("mimeType", 0));

        activity.findViewById(R.id.btn_record).performClick();
        SurfaceView cameraView = activity.findViewById(R.id.camera_view);
        // The recording path is read from the camera view's private field, so describeVideo can
        // register the video at that path and the answer's path can be compared later.
        String video = ReflectionHelpers.getField(cameraView, "mVideoPath");
        CameraTestSupport.describeVideo(video, 5);
        // A second tap 500 ms after the start only shows a toast, and the recording goes on.
        idle(500);
        activity.findViewById(R.id.btn_record).performClick();
        assertEquals("The recording is too short", ShadowToast.getTextOfLatestToast());
        // 500 + 4400 = 4900 ms after the start, which is still short of 5000, so no result shows
        // yet; 100 ms more reaches the limit and the result layout appears.
        idle(4400);
        assertFalse(activity.findViewById(R.id.layout_result).isShown());
        idle(100);
        assertTrue(activity.findViewById(R.id.layout_result).isShown());

        activity.findViewById(R.id.btn_use).performClick();
        Map<String, Object> data = answer(activity);
        // Here result is the string "1", while the no-camera answer below carries the number 0.
        assertEquals("1", data.get("result"));
        assertEquals("video", data.get("mimeType"));
        assertEquals(video, data.get("path"));
        // The first frame must have been written out as a real file.
        assertTrue(new File((String) data.get("fristFramePath")).isFile());
    }

    @Test
    public void photoOnlyCloseAndNoCamera() throws Exception {
        CameraTestSupport.installCamera();
        page = new HostPage();
        // It is final because the anonymous Condition reads it.
        final RecordActivity photo = open("[{\"mimeType\":1}]");
        photo.findViewById(R.id.btn_record).performClick();
        // Taking a photo finishes asynchronously, so the test polls until the result layout shows
        // instead of stepping a fixed time.
        CameraTestSupport.await(new CameraTestSupport.Condition() {
            @Override
            public boolean holds() {
                return photo.findViewById(R.id.layout_result).isShown();
            }
        });
        photo.findViewById(R.id.btn_use).performClick();
        Map<String, Object> data = answer(photo);
        assertEquals("image", data.get("mimeType"));
        assertTrue(new File((String) data.get("path")).isFile());
        // A photo answer carries no first frame.
        assertNull(data.get("fristFramePath"));

        // This reuses the same host page; open overwrites started, so answer replays this page's
        // request.
        RecordActivity closed = open("[{\"mimeType\":2}]");
        closed.findViewById(R.id.btn_close).performClick();
        // Closing without using anything answers only result "0".
        assertEquals("{\"result\":\"0\"}", JSON.toJSONString(answer(closed)));

        // With no camera info left, the module answers result 0 at once and starts no page, so
        // nothing is built.
        ShadowCamera.clearCameraInfo();
        page.call("VideoModule", "record", "[{}]");
        assertEquals("callback VideoModule.record {\"result\":0}", page.last().toString());
    }
}
