/*
 * Runs the photo screen end to end. A SystemModule.takePicture call through HostPage starts
 * TakePictureActivity, which the test builds from that intent on a device prepared by
 * CameraTestSupport with the JPEG-producing camera shadow. Captures are saved off the main thread,
 * so the tests wait on the page's message count and pause between taps because the screen
 * throttles them. Later SystemModule calls such as sendPicture and dismiss reach the already open
 * screen, and its confirm and discard buttons answer the original JS call.
 */
package com.ixteto.cloud.maxifix.plugin.ui.camera;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Y6: SystemModule.takePicture opens TakePictureActivity; photos, upload answers, confirm and
 * discard reach JS. K2: the take-picture component's takePicture() fires onPath.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTestSupport.JpegCamera.class)
public class TakePictureTest {

    private HostPage page;

    @Before
    public void setUp() {
        CameraTestSupport.installCamera();
        page = new HostPage();
    }

    /**
     * Checks that the started intent targets TakePictureActivity, then creates, starts and resumes
     * that screen with the same extras.
     */
    private TakePictureActivity open(String args) {
        page.call("SystemModule", "takePicture", args);
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(TakePictureActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TakePictureActivity.class, intent).setup().get();
    }

    /**
     * The progress overlay of the strip item at that position, shown while its photo still has no
     * upload url.
     */
    private View progressOf(RecyclerView strip, int position) {
        return strip.getChildAt(position).findViewById(R.id.layout_progress);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void y6PhotosArePushedUpdatedByUploadAndConfirmed() throws Exception {
        // maxCount 2 caps the photos at two.
        TakePictureActivity activity = open("[{\"maxCount\":2}]");
        CameraTestSupport.surfaceUp(activity);
        View capture = activity.findViewById(R.id.btn_capture);

        capture.performClick();
        // Each saved photo is pushed as a keepAlive message carrying its path and a uuid that also
        // names the file.
        CameraTestSupport.awaitMessages(page, 1);
        Map<String, Object> first = page.lastData();
        assertEquals("keepAlive", page.last().kind);
        File file = new File((String) first.get("path"));
        assertTrue(file.isFile());
        assertEquals(first.get("uuid") + ".jpg", file.getName());
        // the 64x48 picture is decoded at half size, then turned upright
        assertArrayEquals(new int[]{24, 32}, VideoFiles.jpegSize(file.getPath()));

        // 650 ms between taps so the throttle lets each one through.
        CameraTestSupport.pause(650);
        capture.performClick();
        CameraTestSupport.awaitMessages(page, 2);
        CameraTestSupport.pause(650);
        capture.performClick();
        // The third tap only shows a toast, and no message is sent.
        assertEquals("At most 2 photos can be taken", ShadowToast.getTextOfLatestToast());
        assertEquals(2, page.messages.size());

        RecyclerView strip = activity.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // The first photo sits at position 1, behind the newer one, and both still show progress.
        assertEquals(View.VISIBLE, progressOf(strip, 1).getVisibility());
        // sendPicture with the first photo's uuid attaches the url and hides only that item's
        // progress.
        page.call("SystemModule", "sendPicture", "[{\"uuid\":\"" + first.get("uuid") + "\",\"url\":\"http://upload.test/a.jpg\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progressOf(strip, 1).getVisibility());
        assertEquals(View.VISIBLE, progressOf(strip, 0).getVisibility());

        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("callback", page.last().kind);
        // Confirm answers with androidPaths in strip order, so index 1 is the first photo and
        // carries the uploaded url; the screen then finishes.
        JSONArray paths = JSON.parseObject(JSON.toJSONString(page.last().data)).getJSONArray("androidPaths");
        assertEquals(2, paths.size());
        assertEquals("http://upload.test/a.jpg", paths.getJSONObject(1).getString("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void y6DiscardDialogAnswersJsAndDismissFinishes() {
        TakePictureActivity activity = open("[{\"maxCount\":3}]");
        // Cancel opens the discard dialog.
        activity.findViewById(R.id.btn_cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Discard the photos taken?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Confirming sends discard true to JS but leaves the screen open; it closes only when JS
        // calls dismiss and the looper runs the posted finish.
        assertEquals("callback SystemModule.takePicture {\"discard\":true}", page.last().toString());
        assertFalse(activity.isFinishing());

        page.call("SystemModule", "dismiss", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void k2ComponentTakePictureFiresOnPath() throws Exception {
        // The component with ref cam lives on the host page itself, so its surface is brought up
        // on page.activity.
        page.activity.createComponent("take-picture", "cam", null);
        CameraTestSupport.surfaceUp(page.activity);
        // takePicture on the component answers as an onPath event whose detail holds androidPath,
        // once the worker has written the file.
        page.callComponent("cam", "takePicture", "[]");
        CameraTestSupport.awaitMessages(page, 1);
        assertEquals("event", page.last().kind);
        assertEquals("onPath", page.last().name);
        Map<?, ?> detail = (Map<?, ?>) page.lastData().get("detail");
        assertTrue(new File((String) detail.get("androidPath")).isFile());
    }
}
