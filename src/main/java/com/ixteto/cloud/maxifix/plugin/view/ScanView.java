/*
 * A SurfaceView that crops a captured frame to the on-screen scan box and shrinks the result
 * toward 128 KB of JPEG. getPicture turns the box, which is in view pixels, into image pixels
 * using the ratio of bitmap size to view size. It then passes the crop to imageZoom, which
 * compresses once to measure the size and scales the bitmap down when it is too large. The box is
 * 320x180dp on tablets and the display width less 30dp on each side by 170dp on phones.
 */
package com.ixteto.cloud.maxifix.plugin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import com.ixteto.cloud.common.utils.AndroidUtils;

import java.io.ByteArrayOutputStream;

public class ScanView extends SurfaceView {

    private Context mContext;
    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
    }


    public Bitmap getPicture(byte[] data,Bitmap bmp) {
        // A supplied bitmap takes priority. Otherwise data is decoded, so data must be non-null
        // whenever bmp is null.
        Bitmap bitmap = bmp != null?bmp:BitmapFactory.decodeByteArray(data, 0, data.length);

        float width = getWidth(); //以本View为基准进行裁剪
        float height = getHeight();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        // For example, a 1920x1080 image on a 960x540 view gives a scale of 2 on each axis, so a
        // box at left 60, top 185 maps to 120, 370 in the image.
        float widthScale = w/width;
        float heightScale = h/height;

        int left;
        int top;
        int frameWidth;
        int frameHeight;

        // On tablets, left is half of what remains of the view width after the 320dp box and a
        // further 150dp. On both branches the box is centred vertically.
        if(AndroidUtils.isPad(mContext)){
            left = (getWidth() - AndroidUtils.dp2px(mContext,320) - AndroidUtils.dp2px(mContext,150)) / 2;
            top = getHeight() / 2 - AndroidUtils.dp2px(mContext,180) / 2;
            frameWidth = AndroidUtils.dp2px(mContext,320);
            frameHeight = AndroidUtils.dp2px(mContext,180);
        }else {
            left = AndroidUtils.dp2px(mContext,30);
            top = getHeight() / 2 - AndroidUtils.dp2px(mContext,170) / 2;
            // The phone width comes from the display width, not the view width, so it matches only
            // when the view fills the screen horizontally.
            frameWidth = AndroidUtils.getDisplayWidth(mContext) - AndroidUtils.dp2px(mContext,30) * 2;
            frameHeight = AndroidUtils.dp2px(mContext,170);
        }

        Log.d("ScanView","frameLeft  "+ left + "  frameTop  "+ top + "  frameWidth  "+ frameWidth + "  frameHeight  "+frameHeight);

        // createBitmap throws IllegalArgumentException when the scaled box reaches past the
        // bitmap's edges.
        Bitmap cropBmp = Bitmap.createBitmap(bitmap, (int) (left*widthScale), (int) (top*heightScale), (int) (frameWidth*widthScale), (int) (frameHeight*heightScale));
        return imageZoom(cropBmp);
    }

    /**
     * 图片的缩放方法
     *
     * @param bitmap:源图片资源
     */

    private Bitmap imageZoom(Bitmap bitmap) {
        //图片允许最大空间 单位：字节
        double maxSize = 128.00 * 1024;
        //将bitmap放至数组中，意在获得bitmap的大小（与实际读取的原文件要大）
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Quality 100 JPEG is used only to estimate the size. The encoded bytes are thrown away,
        // and the bitmap itself is scaled or returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        byte[] b = os.toByteArray();
        if(b.length > maxSize) {
            double mid = b.length / maxSize;
            // The cube root of the size ratio sets the scale. A 1024 KB encoding is 8 times over
            // the 128 KB limit, giving a scale of 2, so width and height are each halved.
            double scale = Math.cbrt(mid);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
//        图片压缩，宽高按同一比例缩小
            return zoomImage(bitmap, width / scale, height / scale);
        }

        return bitmap;

    }

    /**
     * Scales by a matrix and then recycles the source, so callers must not use bgimage afterwards.
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        //创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // Passing true applies bilinear filtering while scaling.
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
        bgimage.recycle();
        return bitmap;
    }
}
