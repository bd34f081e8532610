/*
 * Draws a scan frame with four blue L-shaped corner brackets and a gradient band that grows down
 * from the top. An endlessly repeating ValueAnimator drives the band: it runs from 0 to 170dp, or
 * 180dp on tablets, linearly over 1.5 seconds, then restarts. On each update the animator stores
 * the value in mHeight and invalidates the view, and onDraw paints the band from 3dp down to
 * mHeight. Attaching the view starts the animation. Detaching removes any pending start and
 * cancels the animator.
 */
package com.ixteto.cloud.maxifix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ixteto.cloud.common.utils.AndroidUtils;

public class ScanLayout extends View {


    public static final int RECT_WIDTH = 30;
    public static final int RECT_HEIGHT = 3;


    private Paint mLinePaint;
    private Paint mPaint;
    private Context mContext;
    /**
     * Bottom edge of the band in pixels. The animator writes it and onDraw reads it; it is 0 until
     * the first update.
     */
    private int mHeight;
    private ValueAnimator mAnimator;

    private LinearGradient mLinearGradient;

    public ScanLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    public ScanLayout(@NonNull Context context) {
        this(context,null);
    }

    public ScanLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each spec's own size is passed to resolveSize, so the measured size equals the spec size
        // in every mode, which can be 0 under UNSPECIFIED. The modes read here are not used.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // 调用 resolveSize，也可以直接返回 width 和 height
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),resolveSize(height, heightMeasureSpec));
    }

    private void initView(Context context) {
        mContext = context;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An opaque blue fill used only for the corner bars.
        mPaint.setColor(0xFF007AFF);
        mPaint.setStrokeWidth(AndroidUtils.dp2px(mContext,10));
        mPaint.setStyle(Paint.Style.FILL);

        // Its shader is replaced on every draw.
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRect(canvas);

        // The gradient is rebuilt each frame because its end point follows mHeight. Alpha goes
        // from 0 at the top to 0x88 at the band's bottom edge.
        mLinearGradient =
                new LinearGradient(0, 0, 0, mHeight, 0x0000A7FF, 0x8800A7FF, Shader.TileMode.MIRROR);

        // 给笔设置渐变
        mLinePaint.setShader(mLinearGradient);

        // The left and right edges are inset by 3dp, the same as the thickness of the corner bars.
        canvas.drawRect(dp2px(3), dp2px(3), getWidth() - dp2px(3),  mHeight , mLinePaint);

    }

    /**
     * Each corner is one vertical and one horizontal bar, 3dp thick and 30dp long. At density 2
     * the top-left pair covers 6x60 px and 60x6 px.
     */
    private void drawRect(Canvas canvas) {
        //左上角
        canvas.drawRect(0, 0, dp2px(3), dp2px(30), mPaint);
        canvas.drawRect(0, 0, dp2px(30), dp2px(3), mPaint);

        //左下角
        canvas.drawRect(0, getHeight() - dp2px(30), dp2px(3), getHeight(), mPaint);
        canvas.drawRect(0, getHeight() - dp2px(3), dp2px(30), getHeight(), mPaint);

        //右上角
        canvas.drawRect(getWidth() - dp2px(30), 0, getWidth(), dp2px(3), mPaint);
        canvas.drawRect(getWidth() - dp2px(3), 0, getWidth(), dp2px(30), mPaint);

        //右下角
        canvas.drawRect(getWidth() - dp2px(3), getHeight() - dp2px(30), getWidth(), getHeight() , mPaint);
        canvas.drawRect(getWidth() - dp2px(30), getHeight() - dp2px(3), getWidth(), getHeight() , mPaint);

    }

    /**
     * The null check makes repeated calls do nothing while an animator exists, so the direct call
     * and the posted call on attach create only one animator.
     */
    private void startAnim(){
        if(mAnimator == null){
            if(AndroidUtils.isPad(mContext)){
                // The band's travel of 180dp on tablets and 170dp on phones equals the frame
                // height that ScanView.getPicture crops.
                mAnimator = ValueAnimator.ofInt(0, dp2px(180));
            }else {
                mAnimator = ValueAnimator.ofInt(0, dp2px(170));
            }
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mHeight = (Integer) animation.getAnimatedValue();
                    invalidate();
                }
            });

            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setDuration(1500L);

            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setRepeatMode(ValueAnimator.RESTART);
            mAnimator.start();
        }
    }

    /**
     * Setting the field to null lets the next attach build a fresh animator.
     */
    private void stopAnim(){
        if(null != mAnimator) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private boolean isFirst = true;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnim();

        // The posted runnable calls startAnim on a later turn of the message loop. If the animator
        // already exists, that call does nothing.
        post(startRunnable);
    }

    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            startAnim();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // startRunnable is set when the object is created and never cleared, so the check always
        // passes. Removing the runnable stops a pending start from running after detach.
        if(null != startRunnable){
            removeCallbacks(startRunnable);
        }

        stopAnim();
    }

    public int dp2px(int dipValue)
    {
        // Rounds to the nearest pixel in the same way as CustomLayout.dp2Px.
        final float scale = mContext.getResources().getDisplayMetrics().density;

        return (int) (dipValue * scale + 0.5f);
    }
}
