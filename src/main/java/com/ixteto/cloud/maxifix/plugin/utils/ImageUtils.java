package com.ixteto.cloud.maxifix.plugin.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtils {

    /**
     * Returns the bitmap turned clockwise by degrees. 0 returns src itself; otherwise src is
     * recycled and a new bitmap is returned.
     */
    public static Bitmap getRotatedBitmap(Bitmap src, int degrees) {
        if (degrees % 360 == 0) {
            return src;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (rotated != src) {
            src.recycle();
        }
        return rotated;
    }
}
