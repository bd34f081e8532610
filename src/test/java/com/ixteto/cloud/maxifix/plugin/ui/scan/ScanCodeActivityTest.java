/*
 * Tests the code-reading page opened by ScanModule.scan for ocrType 5 and 6. read opens the page,
 * uses ZXing to draw a code into a synthetic NV21 frame laid out as a camera turned 90° delivers
 * it, hands the frame to the page's preview callback and returns the data JS received. The button
 * test reopens the page three times from one host page, each time with its own params, button and
 * expected code.
 */
package com.ixteto.cloud.maxifix.plugin.ui.scan;

import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.ixteto.cloud.maxifix.plugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job N2: ScanModule.scan with ocrType 5/6 opens the code page, which reads a code off a frame or answers its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeActivityTest {

    /**
     * A new fixture for each test; the ScanPages constructor registers the back camera and grants
     * permissions.
     */
    private ScanPages pages;

    @Before
    public void setUp() {
        pages = new ScanPages();
    }

    /**
     * The camera's frame of a code the user holds upright: the camera is turned 90°, so the code
     * stands on its side in the raw frame.
     */
    private static byte[] frameOf(BitMatrix code, Camera camera) {
        // The frame takes the preview size the page configured, so the byte layout matches what
        // the page decodes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes; for 320x240 that
        // is 76800 + 38400 = 115200.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // White luma background.
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        // Chroma 128 is neutral, so the frame has no colour.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        // The code is centred in upright coordinates, where the picture is h wide and w tall; with
        // h 240 and a code 180 wide, left is 30. A code larger than the frame would make these
        // offsets negative.
        int left = (h - code.getWidth()) / 2;
        int top = (w - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Only dark modules are written, as luma 0 (black).
                if (code.get(x, y)) {
                    // upright (left + x, top + y) is raw (top + y, h - 1 - (left + x))
                    nv21[(h - 1 - left - x) * w + top + y] = 0;
                }
            }
        }
        return nv21;
    }

    /**
     * pages.next idles the looper until an answer arrives, so decoding that reports back through
     * the main thread is still caught.
     */
    private Map<String, Object> read(String params, BarcodeFormat format, String text, int size) throws Exception {
        ScanCodeActivity activity = pages.scan(params, ScanCodeActivity.class, R.id.scan_code_preview);
        Camera camera = ScanPages.camera(activity);
        // A QR code is drawn square at size by size; a linear code is size wide and 60 tall.
        BitMatrix code = new MultiFormatWriter().encode(text, format, size, format == BarcodeFormat.QR_CODE ? size : 60);
        // Hands the frame to the preview callback the page registered on the camera.
        shadowOf(camera).invokePreviewCallback(frameOf(code, camera));
        assertEquals("callback", pages.next().kind);
        assertTrue(activity.isFinishing());
        return pages.page.lastData();
    }

    @Test
    public void barCodeFrameAnswersItsText() throws Exception {
        Map<String, Object> answer = read("{\"ocrType\":5}", BarcodeFormat.CODE_128, "20240042", 180);
        assertEquals("20240042", answer.get("result"));
        assertEquals(5, answer.get("ocrType"));
        assertEquals(0, answer.get("code"));
    }

    @Test
    public void qrCodeFrameAnswersItsText() throws Exception {
        Map<String, Object> answer = read("{\"ocrType\":6}", BarcodeFormat.QR_CODE, "DEVICE-42", 150);
        assertEquals("DEVICE-42", answer.get("result"));
        assertEquals(6, answer.get("ocrType"));
        assertEquals(0, answer.get("code"));
    }

    /** Bind device (shown only when isBindDevice is 1) answers 4, manual input 3, close 2; each closes the page. */
    @Test
    public void buttonsAnswerTheirCodes() throws Exception {
        // Parallel arrays: round i uses params[i], clicks buttons[i] and expects codes[i]; only
        // the first round sets isBindDevice.
        String[] params = {"{\"ocrType\":5,\"isBindDevice\":1}", "{\"ocrType\":6}", "{\"ocrType\":5}"};
        int[] buttons = {R.id.btn_bind_device, R.id.btn_input_sequence, R.id.btn_close};
        int[] codes = {4, 3, 2};
        for (int i = 0; i < 3; i++) {
            ScanCodeActivity activity = pages.scan(params[i], ScanCodeActivity.class, R.id.scan_code_preview);
            // The bind button is visible only in the round that passed isBindDevice 1.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.btn_bind_device).getVisibility());
            activity.findViewById(buttons[i]).performClick();
            assertEquals("callback", pages.next().kind);
            assertEquals(codes[i], pages.page.lastData().get("code"));
            assertTrue(activity.isFinishing());
        }
    }
}
