/*
 * Turns the stock horizontal SeekBar into a vertical one. Measuring and sizing swap width and
 * height, drawing rotates the canvas before the base class draws, and touches are mapped to
 * progress here instead of by the base class. onTouchEvent drives a drag: it reports start and
 * stop tracking to the listener kept in mListener. trackTouch sets progress with mTouching raised,
 * so the wrapping listener passes the change on as a user change. The base class therefore lays
 * out and draws a horizontal bar whose length is this view's height.
 */
package jaldano.femto.com.rtsp.Utility;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn rotated by -90° and dragged vertically: the top is the maximum. Changes made by
 * a drag reach the listener with fromUser true, and a drag reports start and stop tracking.
 */
public class VerticalSeekbar extends SeekBar {
    /**
     * The caller's own listener, which onTouchEvent calls directly for start and stop tracking;
     * the base class holds only the wrapper.
     */
    private OnSeekBarChangeListener mListener;
    /**
     * True only while trackTouch's setProgress call runs; the wrapper ORs it into fromUser.
     */
    private boolean mTouching;

    public VerticalSeekbar(Context context) {
        super(context);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mListener = l;
        // The base class reports setProgress(int) with fromUser false; changes made while
        // dragging are passed on as user changes.
        super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                l.onProgressChanged(seekBar, progress, fromUser || mTouching);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                l.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                l.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the sides swapped, so the base class lays out its track along this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measured with the specs swapped; swapping its result back gives a tall,
        // narrow view.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After rotate(-90) the drawing would lie above the view; shifting by -getHeight along the
        // rotated x axis brings it back, with the bar's start at the bottom and its end at the
        // top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                // Falls through to end the drag.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Consumes every event while enabled, so the base class's horizontal touch handling never
        // runs.
        return true;
    }

    private void trackTouch(MotionEvent event) {
        // Track length along the height, less the left and right paddings that the base class
        // keeps at the bar's ends; with no room, the touch is ignored.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        // Distance of the finger up from the bar's bottom end. For example, height 200, padding 10
        // and a touch at y 40 give 150; with available 180 and max 100 that rounds to progress 83.
        float y = getHeight() - getPaddingLeft() - event.getY();
        int progress = Math.round(getMax() * y / available);
        mTouching = true;
        // Clamps touches beyond either end to 0 or max.
        setProgress(Math.max(0, Math.min(getMax(), progress)));
        mTouching = false;
        // Places the thumb again for the rotated drawing.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
