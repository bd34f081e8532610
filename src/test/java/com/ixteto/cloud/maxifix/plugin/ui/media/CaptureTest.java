/*
 * Exercises the capture screen that VideoModule.capture starts for result. The test builds
 * CaptureActivity from the started intent, takes a photo and records a video on
 * CameraTestSupport's device, then hands the screen's result back to the host page itself.
 * Progress is read from the confirm button's OK(n) label and, where the UI shows nothing, from
 * private fields through ReflectionHelpers. The Retriever shadow counts released metadata
 * retrievers, so the test can check that making the video's thumbnail gives its retriever back.
 */
package com.ixteto.cloud.maxifix.plugin.ui.media;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.widget.TextView;

import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.maxifix.plugin.ui.camera.CameraTestSupport;
import com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * V3: VideoModule.capture opens CaptureActivity; a photo and a recorded video (1 s minimum) fill
 * the strip up to maxCount, delete removes an entry with its file, and confirm answers JS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTestSupport.JpegCamera.class, CaptureTest.Retriever.class})
public class CaptureTest {

    /** Counts the media retrievers given back. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * Shared by every Retriever shadow; the test reads it once, after the video is added.
         */
        static final AtomicInteger released = new AtomicInteger();

        /**
         * Release does nothing but count.
         */
        @Implementation
        protected void release() {
            released.incrementAndGet();
        }
    }

    // Polls until confirm reads OK(count), e.g. OK(2) after a photo and a video, since the label
    // tracks the items chosen.
    private static void awaitCount(final TextView confirm, final int count) throws InterruptedException {
        CameraTestSupport.await(new CameraTestSupport.Condition() {
            @Override
            public boolean holds() {
                return confirm.getText().toString().equals("OK(" + count + ")");
            }
        });
    }

    @Test
    public void v3PhotoAndVideoAreReturnedToJs() throws Exception {
        CameraTestSupport.installCamera();
        HostPage page = new HostPage();
        page.call("VideoModule", "capture", "[{\"maxCount\":2,\"type\":\"car\"}]");
        IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // The screen is started for result with request code 1003; its result is handed back by
        // the test below.
        assertEquals(1003, started.requestCode);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup();
        CaptureActivity activity = controller.get();
        SurfaceView cameraView = CameraTestSupport.surfaceUp(activity);
        TextView confirm = activity.findViewById(R.id.btn_confirm);

        activity.findViewById(R.id.btn_capture).performClick();
        awaitCount(confirm, 1);
        // the 64x48 picture is decoded at half size, then turned upright
        List<?> items = ReflectionHelpers.getField(activity, "mPhotoList");
        assertArrayEquals(new int[]{24, 32}, VideoFiles.jpegSize(ReflectionHelpers.<String>getField(items.get(0), "path")));

        // Switch to video mode, then wait past the tap throttle before starting to record.
        activity.findViewById(R.id.btn_switch_video).performClick();
        CameraTestSupport.pause(650);
        activity.findViewById(R.id.btn_capture).performClick();
        // The recorder's output path is only known once recording starts, so the clip's 3 s
        // duration and frames are described for it then.
        String video = ReflectionHelpers.getField(cameraView, "mVideoPath");
        CameraTestSupport.describeVideo(video, 3);
        CameraTestSupport.pause(650);
        // Stopping 650 ms in is under the 1 s minimum, so the tap is refused with a toast and
        // recording goes on; 650 ms later the stop is accepted and the count reaches 2.
        activity.findViewById(R.id.btn_capture).performClick();
        assertEquals("The recording is too short", ShadowToast.getTextOfLatestToast());
        CameraTestSupport.pause(650);
        activity.findViewById(R.id.btn_capture).performClick();
        awaitCount(confirm, 2);
        // Making the thumbnail released exactly one retriever.
        assertEquals("the thumbnail's retriever is released", 1, Retriever.released.get());

        CameraTestSupport.pause(650);
        activity.findViewById(R.id.btn_capture).performClick();
        // With two items a further tap is refused with a toast.
        assertEquals("At most 2 items can be chosen", ShadowToast.getTextOfLatestToast());

        RecyclerView strip = activity.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        File photo = new File(Constant.DIR_IMAGE);
        int photos = photo.list().length;
        // Position 1 holds the photo, so deleting it removes one file from Constant.DIR_IMAGE and
        // drops the label to OK(1).
        strip.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        assertEquals(photos - 1, photo.list().length);
        awaitCount(confirm, 1);

        confirm.performClick();
        // The screen's result code and intent go back to the page as the system would deliver
        // them; the answer echoes type car and lists the video with its path and a duration of 3,
        // in seconds, taken from the described metadata.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<String, Object> data = page.lastData();
        assertEquals("car", data.get("type"));
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) data.get("androidPaths")).get(0);
        assertEquals("video", entry.get("mimeType"));
        assertEquals(video, entry.get("path"));
        assertEquals(3, entry.get("duration"));

        // S2: tearing the screen down stops playback only; it does not reopen the camera.
        Camera camera = ReflectionHelpers.getField(cameraView, "mCamera");
        // A reopen would put a new Camera into mCamera, so the same object must still be there
        // after destroy.
        controller.destroy();
        assertSame(camera, ReflectionHelpers.getField(cameraView, "mCamera"));
    }

    /** A camera with no separate video sizes records at a preview size. */
    @Test
    public void recordsWhereVideoUsesThePreviewSizes() {
        CameraTestSupport.installCamera();
        // Removing video-size-values leaves only the preview sizes for the recorder to choose
        // from.
        Camera.open(0).getParameters().remove("video-size-values");
        HostPage page = new HostPage();
        page.call("VideoModule", "capture", "[{\"maxCount\":2}]");
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(page.activity).getNextStartedActivityForResult().intent).setup().get();
        SurfaceView cameraView = CameraTestSupport.surfaceUp(activity);
        activity.findViewById(R.id.btn_switch_video).performClick();
        // No pause here: the first tap after switching starts recording, and reaching
        // STATE_RECORDING shows the recorder was prepared with a preview size.
        activity.findViewById(R.id.btn_capture).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(cameraView, "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    }
}
