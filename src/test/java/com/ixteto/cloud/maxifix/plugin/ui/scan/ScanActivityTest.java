package com.ixteto.cloud.maxifix.plugin.ui.scan;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.maxifix.plugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job N1: ScanModule.scan opens the OCR page, which streams the box of the camera's frames to JS.
 * The page's package is instrumented so that its clock is Robolectric's and the throttle can be
 * stepped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixteto.cloud.maxifix.plugin.ui.scan")
public class ScanActivityTest {

    private ScanPages pages;

    @Before
    public void setUp() {
        pages = new ScanPages();
    }

    /** Lets ms pass, then the camera shows the page a grey frame. */
    private static void frame(ScanActivity activity, long ms, int luma) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        shadowOf(ScanPages.camera(activity)).invokePreviewCallback(ScanPages.grey(ScanPages.camera(activity), luma));
    }

    private static Map<?, ?> data(HostPage.Message message) {
        return (Map<?, ?>) JSON.toJSON(message.data);
    }

    /** The Base64 JPEG of a frame answer, kept alive with code 0. */
    private static BufferedImage jpeg(HostPage.Message message) throws Exception {
        assertEquals("keepAlive", message.kind);
        assertEquals(0, data(message).get("code"));
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode((String) data(message).get("result"))));
    }

    private static Object ocrType(HostPage.Message message) {
        return data(message).get("ocrType");
    }

    /** Grey of the picture's middle, as (luma - 16) * 255 / 219. */
    private static int grey(BufferedImage image) {
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xff;
    }

    @Test
    public void streamsTheBoxPerTabThenSelectsCarAndCloses() throws Exception {
        ScanActivity activity = pages.scan("{\"ocrType\":1,\"isSelectCar\":1}", ScanActivity.class, R.id.scan_view);
        assertTrue(shadowOf(ScanPages.camera(activity)).isPreviewing());

        frame(activity, 2100, 200);
        HostPage.Message first = pages.next();
        assertEquals(1, ocrType(first));
        // the 320x240 frame turned upright is 240x320 under the 320x470 view: the 260x170 box is 195x115
        BufferedImage image = jpeg(first);
        assertEquals(195, image.getWidth());
        assertEquals(115, image.getHeight());
        assertEquals(214, grey(image), 8);

        activity.findViewById(R.id.btn_code).performClick();
        frame(activity, 1100, 200);
        assertEquals(2, ocrType(pages.next()));
        activity.findViewById(R.id.btn_license).performClick();
        frame(activity, 1100, 200);
        assertEquals(4, ocrType(pages.next()));

        activity.findViewById(R.id.btn_select).performClick();
        assertEquals("keepAlive", pages.next().kind);
        assertEquals(5, pages.page.lastData().get("code"));

        activity.findViewById(R.id.btn_close).performClick();
        assertEquals("callback", pages.next().kind);
        assertEquals(2, pages.page.lastData().get("code"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typeZeroOffersEveryChoiceAndStreamsAsZero() throws Exception {
        ScanActivity activity = pages.scan("{\"ocrType\":0}", ScanActivity.class, R.id.scan_view);
        for (int id : new int[]{R.id.layout_orc_type, R.id.btn_vin, R.id.btn_code, R.id.btn_license}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.btn_select).getVisibility());
        frame(activity, 2100, 120);
        assertEquals(0, ocrType(pages.next()));
    }

    /** Home and back: the surface goes, comes back, and the camera opens and previews again. */
    @Test
    public void cameraReopensWhenTheSurfaceComesBack() {
        ScanActivity activity = pages.scan("{\"ocrType\":1}", ScanActivity.class, R.id.scan_view);
        SurfaceView view = activity.findViewById(R.id.scan_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        assertNull(ScanPages.camera(activity));
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
        assertTrue(shadowOf(ScanPages.camera(activity)).isPreviewing());
    }

    @Test
    public void noCameraAnswersCodeOne() {
        ShadowCamera.clearCameraInfo();
        pages.page.call("ScanModule", "scan", "[{\"ocrType\":4}]");
        assertEquals("callback", pages.page.last().kind);
        assertEquals(4, pages.page.lastData().get("ocrType"));
        assertEquals(1, pages.page.lastData().get("code"));
        assertNull(shadowOf(pages.page.activity).getNextStartedActivity());
    }

    /** First frame after 2 s, then at most one a second; after 16 s it pauses until layout_invoke is tapped. */
    @Test
    public void framesAreThrottledAndPauseAfterSixteenSeconds() throws Exception {
        ScanActivity activity = pages.scan("{\"ocrType\":1}", ScanActivity.class, R.id.scan_view);
        // Robolectric plays the box animation while showing the page, which ages it by 3 s: start it afresh
        ReflectionHelpers.setField(activity, "mStartMills", ShadowSystem.currentTimeMillis());
        frame(activity, 0, 40);
        frame(activity, 2100, 100);
        frame(activity, 500, 160);
        frame(activity, 600, 220);
        assertEquals(99, grey(jpeg(pages.next())), 8);
        assertEquals(238, grey(jpeg(pages.next())), 8);

        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.SECONDS);
        View invoke = activity.findViewById(R.id.layout_invoke);
        assertEquals(View.VISIBLE, invoke.getVisibility());
        frame(activity, 1100, 40);
        invoke.performClick();
        assertEquals(View.GONE, invoke.getVisibility());
        frame(activity, 0, 160);
        assertEquals(168, grey(jpeg(pages.next())), 8);
    }
}
