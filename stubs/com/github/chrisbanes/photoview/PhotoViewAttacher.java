// Stand-in for PhotoView's com.github.chrisbanes.photoview.PhotoViewAttacher (not served by any
// registry here): gives an ImageView pinch-zoom. The picture starts in the chosen scale type; a
// pinch switches to a matrix scaled about the pinch centre; update() goes back to the scale type.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {

    private static final float MAX_SCALE = 3f;

    private final ImageView mImageView;
    private final ScaleGestureDetector mScaleDetector;
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
    private float mScale = 1f;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        imageView.setOnTouchListener(this);
        imageView.setScaleType(mScaleType);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
        update();
    }

    /** Drops any zoom and shows the picture again in the chosen scale type. */
    public void update() {
        mScale = 1f;
        mImageView.setScaleType(mScaleType);
    }

    private void zoom(float factor, float focusX, float focusY) {
        float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        if (scale == 1f) {
            update();
            return;
        }
        if (mImageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            Matrix start = new Matrix(mImageView.getImageMatrix());
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            mImageView.setImageMatrix(start);
        }
        Matrix matrix = new Matrix(mImageView.getImageMatrix());
        matrix.postScale(scale / mScale, scale / mScale, focusX, focusY);
        mImageView.setImageMatrix(matrix);
        mScale = scale;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!v.isEnabled()) {
            return false;
        }
        mScaleDetector.onTouchEvent(event);
        return event.getPointerCount() > 1 || mScale > 1f;
    }
}
