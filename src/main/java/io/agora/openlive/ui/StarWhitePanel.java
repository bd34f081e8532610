/*
 * Freehand drawing view: touch gestures become a smoothed Path that is drawn into an offscreen,
 * screen-sized bitmap through mCanvas, and onDraw only copies that bitmap to the view. Each down,
 * move and up event extends or commits the current path with the pen or the eraser paint, chosen
 * by the current mode, and then invalidates the view. clean wipes the bitmap, and finilize wipes
 * it and then recycles it, after which onDraw draws nothing.
 */
package io.agora.openlive.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.agora.openlive.utils.WindowUtil;

public class StarWhitePanel extends View {
    private static final String TAG = StarWhitePanel.class.getSimpleName();

    private int SCREEN_W;
    private int SCREEN_H;

    /**
     * Minimum movement in pixels on either axis before a move event adds a curve segment, so
     * smaller jitter is ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Last accepted touch point, used as the control point of the next curve and as the end point
     * when the finger lifts.
     */
    private float mX, mY;
    private Path mPath;
    private Paint mPenpaint;
    private Paint mEraserPaint;

    // 画笔颜色
    /**
     * Int value in the #AARRGGBB format that is used as the paint color.
     */
    private int color0 = Color.BLUE;
    private int color1 = Color.GREEN;
    private int color2 = Color.GRAY;
    private int color3 = Color.YELLOW;
    private int color4 = Color.DKGRAY;
    private int color5 = Color.WHITE;
    private int color6 = Color.BLACK;
    private int color7 = Color.RED;

    /**
     * Sized to the full screen rather than to the view, so strokes outside the screen bounds are
     * clipped.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;

    /** 模式 **/
    public static int Pen = 1;
    /** 模式 **/
    public static int Eraser = 2;
    /** 模式 **/
    private int mMode = Pen;

    public StarWhitePanel(Context context) {
        // The view holds the application context, while the screen size is read from the context
        // passed on to initPaint.
        super(context.getApplicationContext());

        initPaint(context);
    }

    public StarWhitePanel(Context context, @Nullable AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);

        initPaint(context);
    }

    /**
     * Builds both paints, the path and the offscreen bitmap; it must run before any touch or draw,
     * because every handler uses these fields.
     */
    private void initPaint(Context context) {
        SCREEN_W = WindowUtil.getScreenWidth(context);
        SCREEN_H = WindowUtil.getScreenHeight(context);

        mPenpaint = new Paint();
        mPenpaint.setAntiAlias(true);
        mPenpaint.setDither(true);
        mPenpaint.setColor(color7);
        mPenpaint.setStyle(Style.STROKE);
        mPenpaint.setStrokeJoin(Paint.Join.ROUND);
        mPenpaint.setStrokeCap(Paint.Cap.ROUND);
        mPenpaint.setStrokeWidth(12);

        mEraserPaint = new Paint();
        // DST_IN multiplies the destination pixels under the stroke by this paint's alpha, which
        // is zero here, instead of painting a colour over them.
        mEraserPaint.setAlpha(0);
        mEraserPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
        mEraserPaint.setAntiAlias(true);
        mEraserPaint.setDither(true);
        mEraserPaint.setStyle(Style.STROKE);
        mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
        mEraserPaint.setStrokeWidth(30);

        mPath = new Path();

        // ARGB_8888 keeps an alpha channel, so cleared or erased areas stay transparent and show
        // whatever is behind the view.
        mBitmap = Bitmap.createBitmap(SCREEN_W, SCREEN_H, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

    } // initPaint


    /**
     * 设置模式
     */
    public void setMode(int mode) {
        // Only values equal to Pen or Eraser draw anything; with any other mode the touch handlers
        // still build the path but draw nothing.
        mMode = mode;
    }

    // 清除绘制
    public void clean() {
        // CLEAR mode sets every pixel of the bitmap to transparent, whatever colour is passed.
        mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR); // clear
        invalidate(); // redraw
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // all draw in mCanvas.

        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mPenpaint);
        }

        super.onDraw(canvas);

    } // onDraw


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Returning true for every action keeps the later move and up events of the gesture coming
        // to this view.
        return true;
    } // onTouchEvent

    private void touch_start(float x, float y) {
        // Resetting starts a new stroke; earlier strokes are already in the bitmap, so only the
        // new path needs redrawing.
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;

        if (mMode == Pen) {
            mCanvas.drawPath(mPath, mPenpaint);
        }
        if (mMode == Eraser) {
            mCanvas.drawPath(mPath, mEraserPaint);
        }
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        // Example: last point (10,10) and new point (12,13) give dx 2 and dy 3, both under 4, so
        // the event is dropped and mX and mY keep their values.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint with the previous point as control, so the path trails the
            // finger by half a step and bends smoothly; touch_up adds the final straight piece.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;

            if (mMode == Pen) {
                // The whole path is redrawn into the bitmap on each accepted move, painting its
                // earlier segments again.
                mCanvas.drawPath(mPath, mPenpaint);
            }
            if (mMode == Eraser) {
                mCanvas.drawPath(mPath, mEraserPaint);
            }
        }
    }

    private void touch_up() {
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        if (mMode == Pen) {
            mCanvas.drawPath(mPath, mPenpaint);
        }
        if (mMode == Eraser) {
            mCanvas.drawPath(mPath, mEraserPaint);
        }
    }

    /**
     * The bitmap is recycled and nulled after clearing, so onDraw draws nothing from then on.
     */
    public void finilize() {
        clean();

        mPath.close();

        mPenpaint.clearShadowLayer();
        mEraserPaint.clearShadowLayer();

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

}
