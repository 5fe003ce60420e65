/*
 * Draws a grey rounded track and a blue rounded fill inside the padding, with the fill covering
 * mProgress / mMax of the track. setProgress runs a linear ValueAnimator from the value now shown
 * to the target, updating mProgress and redrawing on each frame. setProgress and clearProgress
 * both cancel any running animation first, so only one animator ever writes mProgress.
 */
package jaldano.femto.com.rtsp.Utility;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A horizontal progress bar. setProgress moves the filled part from its current value to the new
 * one over 2.5 s; clearProgress empties it at once.
 */
public class ProgressBarView1 extends View {
    private static final long ANIM_DURATION_MS = 2500;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Value that fills the whole bar; 0 or less draws no fill.
     */
    private int mMax = 100;
    /**
     * Value currently drawn, in mMax units; a float so in-between frames draw smoothly.
     */
    private float mProgress;
    private ValueAnimator mAnimator;

    public ProgressBarView1(Context context) {
        this(context, null);
    }

    public ProgressBarView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        mFillPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        stopAnimation();
        // Starting at mProgress rather than 0 continues from wherever an interrupted animation
        // stopped.
        mAnimator = ValueAnimator.ofFloat(mProgress, progress);
        mAnimator.setDuration(ANIM_DURATION_MS);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    public void clearProgress() {
        stopAnimation();
        mProgress = 0;
        invalidate();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // A radius of half the height gives fully round ends.
        float radius = (bottom - top) / 2f;
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);
        if (mMax > 0 && mProgress > 0) {
            // Clamped so values above mMax fill only the track: mMax 100 with mProgress 150 draws
            // a full bar, while 25 on a 400 px track fills 100 px.
            float fraction = Math.min(mProgress / mMax, 1f);
            mRect.right = left + (right - left) * fraction;
            canvas.drawRoundRect(mRect, radius, radius, mFillPaint);
        }
    }
}
