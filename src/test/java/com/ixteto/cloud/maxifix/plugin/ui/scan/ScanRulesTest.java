/*
 * Checks the scan page's building blocks without a camera. A hand-made 4x2 NV21 frame is decoded
 * by NV21ToBitmap at each rotation, and the test checks the colours and where the corner pixels
 * land. The OCR page layout is then inflated at a phone size and a pad size, a double-size bitmap
 * is painted red under region_view, and ScanView.getPicture must crop that red area.
 */
package com.ixteto.cloud.maxifix.plugin.ui.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.view.ScanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the scan page rests on: NV21 decoding and turning, and the crop. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    /**
     * Robolectric's application context, used both for NV21ToBitmap and for inflating the layout.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 4x2 NV21 frame: left half dark red-ish, right half light; chroma per 2x2 block. */
    private static byte[] frame() {
        // 8 luma bytes plus 4 chroma bytes: one V,U pair for each of the two 2x2 blocks.
        byte[] nv21 = new byte[4 * 2 * 3 / 2];
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                // Luma 81 for columns 0–1 and 240 for columns 2–3.
                nv21[y * 4 + x] = (byte) (x < 2 ? 81 : 240);
            }
        }
        // block 0: V=240 U=90 (red); block 1: V=U=128 (grey)
        nv21[8] = (byte) 240;
        // NV21 stores V before U, so bytes 8–9 belong to block 0 (x 0–1) and bytes 10–11 to block
        // 1 (x 2–3).
        nv21[9] = (byte) 90;
        nv21[10] = (byte) 128;
        nv21[11] = (byte) 128;
        return nv21;
    }

    @Test
    public void nv21DecodesColoursAndTurnsClockwise() {
        NV21ToBitmap toBitmap = new NV21ToBitmap(context);
        // Rotation 0 keeps the frame's 4x2 size.
        Bitmap upright = toBitmap.nv21ToBitmap(frame(), 4, 2, 0);
        assertEquals(4, upright.getWidth());
        assertEquals(2, upright.getHeight());
        int red = upright.getPixel(0, 0);
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60);
        // Luma 240 with neutral chroma must come out exactly white.
        assertEquals(Color.WHITE, upright.getPixel(3, 1));

        // turned 90° clockwise the frame's left column becomes the top row
        Bitmap turned = toBitmap.nv21ToBitmap(frame(), 4, 2, 90);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        // Turning clockwise maps (x,y) to (h-1-y, x): raw (0,1) goes to (0,0), raw (1,0) to (1,1),
        // and raw (3,1) to (0,3).
        assertEquals(red, turned.getPixel(0, 0));
        assertEquals(red, turned.getPixel(1, 1));
        assertEquals(Color.WHITE, turned.getPixel(0, 3));

        // At 180° a pixel moves to (w-1-x, h-1-y), so raw (0,0) lands at (3,1).
        assertEquals(red, toBitmap.nv21ToBitmap(frame(), 4, 2, 180).getPixel(3, 1));
        Bitmap back = toBitmap.nv21ToBitmap(frame(), 4, 2, 270);
        // At 270° a pixel moves to (y, w-1-x): raw (0,0) lands at (0,3) and raw (3,1) at (1,0).
        assertEquals(red, back.getPixel(0, 3));
        assertEquals(Color.WHITE, back.getPixel(1, 0));
    }

    /**
     * ScanView crops, from a frame twice the view's size, exactly what lies under the page's
     * see-through box (region_view), on a phone and on a pad.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-hdpi")
    public void phoneBoxIsWhereTheCropIs() {
        assertBoxIsCropped();
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-large-land-mdpi")
    public void padBoxIsWhereTheCropIs() {
        assertBoxIsCropped();
    }

    private void assertBoxIsCropped() {
        // The display metrics follow each test's @Config qualifiers, so the layout is sized like
        // that device.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        View page = LayoutInflater.from(context).inflate(R.layout.activity_scan_activity, null);
        // Measuring and laying out by hand, without a window, gives the views real bounds to read.
        page.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        ScanView view = page.findViewById(R.id.scan_view);
        View box = page.findViewById(R.id.region_view);
        // A bitmap twice the view's size stands in for a camera frame larger than the view, so the
        // crop must scale the box's bounds by two.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth() * 2, view.getHeight() * 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        for (int y = box.getTop() * 2; y < box.getBottom() * 2; y++) {
            for (int x = box.getLeft() * 2; x < box.getRight() * 2; x++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        Bitmap crop = view.getPicture(null, bitmap);
        // Each size may differ by up to 2 pixels to allow for rounding.
        assertEquals(box.getWidth() * 2, crop.getWidth(), 2);
        assertEquals(box.getHeight() * 2, crop.getHeight(), 2);
        // centring may round a pixel apart
        assertEquals(Color.RED, crop.getPixel(4, 4));
        // Probing 4–5 pixels inside each corner keeps the check inside the box even if an edge is
        // off by a pixel.
        assertEquals(Color.RED, crop.getPixel(crop.getWidth() - 5, crop.getHeight() - 5));
    }
}
