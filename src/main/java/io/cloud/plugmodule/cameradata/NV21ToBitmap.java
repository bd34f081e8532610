/*
 * Converts NV21 camera frames to ARGB bitmaps with RenderScript's YUV-to-RGB intrinsic, then
 * rotates the result 90 degrees on phones and leaves it unrotated on large screens. The
 * RenderScript context and the intrinsic are built once per instance; the input and output
 * allocations are sized on the first conversion and reused after that.
 */
package io.cloud.plugmodule.cameradata;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class NV21ToBitmap {

    private Context context;
    private RenderScript rs;

    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;

    public NV21ToBitmap(Context context) {
        this.rs = RenderScript.create(context);
        this.context = context;
        this.yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
    }

    private  Type.Builder yuvType;
    private  Type.Builder rgbaType;
    private  Allocation inAllocation;
    private  Allocation outAllocation;

    /**
     * Allocations are sized from the first call's array length, width and height, so later frames
     * must have the same dimensions. For a 640x480 frame, the input holds 460800 bytes
     * (width*height*3/2) and the output holds 640x480 RGBA pixels.
     */
    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height){
        if (yuvType == null){
            yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
            inAllocation = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
            rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
            outAllocation = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
        }

        inAllocation.copyFrom(nv21);
        yuvToRgbIntrinsic.setInput(inAllocation);
        yuvToRgbIntrinsic.forEach(outAllocation);
        Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outAllocation.copyTo(bmpout);
        // A rotation of 0 still goes through rotateBitmap, which can return the same bitmap.
        if (isPad(context)){
            return rotateBitmap(bmpout, 0);
        }else {
            return rotateBitmap(bmpout, 90);
        }
    }

    private Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        if (null == bitmap) {
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        Bitmap bmResult = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        // createBitmap can return the source itself for an identity matrix, and recycling it then
        // would destroy the result; otherwise the source is freed.
        if (bmResult.equals(bitmap)) {
            return bmResult;
        }
        bitmap.recycle();
        return bmResult;
    }

    public static boolean isPad(Context context) {
        // True for the large and xlarge screen-size classes, compared on the masked size bits of
        // screenLayout.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
