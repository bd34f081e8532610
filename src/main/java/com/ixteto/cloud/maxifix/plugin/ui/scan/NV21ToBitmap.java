package com.ixteto.cloud.maxifix.plugin.ui.scan;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Turns an NV21 camera frame into an ARGB bitmap in display orientation, in plain Java.
 * <p>
 * width and height are the raw frame's size as the camera delivers it (the preview size, see
 * CameraConfigurationUtil.getCameraResolution). The result is that frame turned clockwise by
 * rotation degrees, so a 640x480 frame turned by 90 gives a 480x640 bitmap.
 */
public class NV21ToBitmap {

    public NV21ToBitmap(Context context) {
    }

    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height, int rotation) {
        int degrees = ((rotation % 360) + 360) % 360;
        boolean turned = degrees == 90 || degrees == 270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = (nv21[y * width + x] & 0xff) - 16;
                if (luma < 0) {
                    luma = 0;
                }
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                // BT.601 studio range, scaled by 1024
                int y1192 = 1192 * luma;
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);

                int outX;
                int outY;
                if (degrees == 90) {
                    outX = height - 1 - y;
                    outY = x;
                } else if (degrees == 180) {
                    outX = width - 1 - x;
                    outY = height - 1 - y;
                } else if (degrees == 270) {
                    outX = y;
                    outY = width - 1 - x;
                } else {
                    outX = x;
                    outY = y;
                }
                argb[outY * outWidth + outX] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
