/*
 * Adds views to the window manager as non-focusable overlay windows anchored at the top-left
 * corner, and keeps a list of those views so callers can ask whether one is showing and remove it.
 * For a draggable view, a touch listener records the finger and window positions on down. Once the
 * finger passes the touch slop, it moves the window by the finger's offset. On up it consumes the
 * event only if a drag happened. The window manager and the list are shared by addView, contains
 * and removeView.
 */
package jaldano.femto.com.rtsp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows views as overlay windows above other apps (needs the draw-overlays permission) and
 * remembers them until removed. A draggable window follows the finger; a tap still reaches the
 * view's own click listeners.
 */
public class FloatingWindowHelper {
    private final WindowManager mWindowManager;
    /**
     * Distance in pixels a finger must travel before a touch counts as a drag, scaled for screen
     * density.
     */
    private final int mTouchSlop;
    private final List<View> mViews = new ArrayList<>();

    public FloatingWindowHelper(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @SuppressWarnings("deprecation")
    public void addView(View view, boolean draggable) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, params.x and params.y are offsets from the top-left corner,
        // which the drag code adds raw finger deltas to.
        params.gravity = Gravity.TOP | Gravity.START;
        if (draggable) {
            view.setOnTouchListener(new View.OnTouchListener() {
                private float downX, downY;
                private int startX, startY;
                private boolean moved;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Raw coordinates are screen-based, so they stay stable while the
                            // window moves under the finger.
                            downX = event.getRawX();
                            downY = event.getRawY();
                            startX = params.x;
                            startY = params.y;
                            moved = false;
                            // Returning false lets the view's own click handling see the down
                            // event, so a tap still clicks.
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            float dx = event.getRawX() - downX;
                            float dy = event.getRawY() - downY;
                            // Example: with a slop of 24 px, a move of dx=10, dy=15 (about 18 px)
                            // still counts as a possible tap; once moved is true, even small moves
                            // are followed.
                            if (!moved && Math.hypot(dx, dy) < mTouchSlop) {
                                return false;
                            }
                            moved = true;
                            // The offset is measured from the down position, not the last move, so
                            // truncation to int never accumulates across moves.
                            params.x = startX + (int) dx;
                            params.y = startY + (int) dy;
                            mWindowManager.updateViewLayout(v, params);
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (moved) {
                                // A drag is not a tap: keep the click from firing.
                                v.setPressed(false);
                            }
                            // For a plain tap, false passes the up event on so the view's click
                            // listener runs.
                            return moved;
                        default:
                            return false;
                    }
                }
            });
        }
        mWindowManager.addView(view, params);
        mViews.add(view);
    }

    public boolean contains(View view) {
        return mViews.contains(view);
    }

    public void removeView(View view) {
        mWindowManager.removeView(view);
        mViews.remove(view);
    }
}
