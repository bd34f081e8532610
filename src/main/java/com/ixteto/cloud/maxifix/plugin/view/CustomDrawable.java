/*
 * Works as a mask: callers hand a Path to setSrcPath, and each draw clips that area out before
 * painting, so the hole follows the last path set. Bounds, alpha and colour filter go to the
 * wrapped drawable when there is one. Without one, alpha and colour filter only trigger a redraw.
 */
package com.ixteto.cloud.maxifix.plugin.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

/**
 * Draws the wrapped drawable, or a dim colour when there is none, everywhere except inside the
 * path, which stays see-through.
 */
public class CustomDrawable extends Drawable {

    /**
     * Black with alpha 0x99, which is 153 of 255; it is used only when no inner drawable was
     * given.
     */
    private static final int DIM_COLOR = 0x99000000;

    private final Drawable mInner;
    private Path mSrcPath;

    public CustomDrawable(Drawable inner) {
        mInner = inner;
    }

    public void setSrcPath(Path path) {
        mSrcPath = path;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Restoring to this count afterwards removes the clip, so it doesn't carry over to what
        // the canvas draws next.
        int save = canvas.save();
        if (mSrcPath != null) {
            canvas.clipPath(mSrcPath, Region.Op.DIFFERENCE);
        }
        if (mInner != null) {
            mInner.draw(canvas);
        } else {
            canvas.drawColor(DIM_COLOR);
        }
        canvas.restoreToCount(save);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (mInner != null) {
            // Without this, the inner drawable keeps its own bounds and draws at the wrong size.
            mInner.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (mInner != null) {
            mInner.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mInner != null) {
            mInner.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the hole is see-through whatever the inner drawable is.
        return PixelFormat.TRANSLUCENT;
    }
}
