/*
 * Draws a voice-level indicator: an "empty" image centred in the view, with a "full" image on top
 * that shows only inside a circle whose radius follows the volume. setVolume rebuilds the shared
 * circle path, and onDraw moves the origin to the view centre so the images and the circle line
 * up.
 */
package com.ixteto.cloud.module.speech.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ixteto.cloud.module.speech.R;

public class VoiceView extends View {

    private PaintFlagsDrawFilter mDrawFilter;
    private Drawable mDrawableEmpty;
    private Drawable mDrawableFull;
    Path mPath;

    public VoiceView(Context context) {
        this(context, null);
    }

    public VoiceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mDrawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.FILTER_BITMAP_FLAG);
        mDrawableEmpty = getResources().getDrawable(R.drawable.module_speech_voice_empty);
        // Bounds are centred on (0,0), so a 48-pixel-wide image spans -24 to 24; with an odd
        // width, integer division drops one pixel.
        mDrawableEmpty.setBounds(new Rect(
                -mDrawableEmpty.getIntrinsicWidth() / 2,
                -mDrawableEmpty.getIntrinsicHeight() / 2,
                mDrawableEmpty.getIntrinsicWidth() / 2,
                mDrawableEmpty.getIntrinsicHeight() / 2));

        mDrawableFull = getResources().getDrawable(R.drawable.module_speech_voice_full);
        mDrawableFull.setBounds(new Rect(
                -mDrawableFull.getIntrinsicWidth() / 2,
                -mDrawableFull.getIntrinsicHeight() / 2,
                mDrawableFull.getIntrinsicWidth() / 2,
                mDrawableFull.getIntrinsicHeight() / 2));
        mPath = new Path();
        // Volume 0 gives a zero-radius circle, so none of the full image shows at first.
        setVolume(0);
    }


    // Clip circle around the center whose radius grows with the volume
    public void setVolume(int volume) {
        mPath.reset();
        // Multiplying before dividing keeps integer precision: width 48 at volume 6 gives radius
        // 24, reaching the image's sides. setVolume does not invalidate the view, so the new
        // circle appears on the next draw.
        mPath.addCircle(0, 0,
                mDrawableEmpty.getIntrinsicWidth() * volume / 12,
                Path.Direction.CCW);
    }


    @Override
    public void onDraw(Canvas canvas) {
        // save and restore keep the translation and clip from leaking past this draw.
        canvas.save();
        canvas.setDrawFilter(mDrawFilter);
        canvas.translate(this.getWidth() / 2, this.getHeight() / 2);
        mDrawableEmpty.draw(canvas);
        // The clip is applied after the empty image is drawn, so it limits only the full image.
        canvas.clipPath(mPath);
        mDrawableFull.draw(canvas);
        canvas.restore();
    }

    @Override
    public void finalize() throws Throwable {
        mDrawableEmpty = null;
        mDrawableFull = null;
        super.finalize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        Drawable background = getBackground();
        if (background != null) {
            // With a background, its minimum size replaces the spec sizes, and resolveSize then
            // fits that size to the parent's constraints.
            measuredWidth = background.getMinimumWidth();
            measureHeight = background.getMinimumHeight();
        }
        setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(measureHeight, heightMeasureSpec));
    }
}
