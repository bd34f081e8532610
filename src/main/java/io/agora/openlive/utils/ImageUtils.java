package io.agora.openlive.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for the screen capture.
 */
public class ImageUtils {
    private static final int QUALITY = 80;

    /**
     * Returns a new bitmap that went through JPEG at quality 80, so its detail is what a JPEG of
     * that quality keeps; the given bitmap is left to the caller.
     */
    public static Bitmap qualityCompress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
