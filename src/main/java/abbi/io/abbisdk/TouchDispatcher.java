/*
 * Builds a down and an up MotionEvent at one point and feeds both through the root view's
 * dispatchTouchEvent, so the view under the point sees a tap; both events are recycled afterwards,
 * even when dispatch throws.
 */
package abbi.io.abbisdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Injects synthetic touches, used by automated walkthrough steps to tap their target.
 */
public final class TouchDispatcher {

    private TouchDispatcher() {
    }

    /**
     * Sends a down and an up event at the given point, in the coordinates of the root view, through
     * the root's normal touch dispatch, so the view under the point handles it as a tap.
     */
    public static void dispatchTap(@NonNull View root, float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up event reuses downTime, so the pair forms one gesture, and its event time is read
        // again so it is never earlier than the down.
        MotionEvent up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        try {
            root.dispatchTouchEvent(down);
            root.dispatchTouchEvent(up);
        } catch (Exception e) {
            WalkMeLogger.logError("dispatchTap() exception at: %s", e.getMessage());
        } finally {
            // Recycling hands both events back to the pool, so neither may be touched after this
            // method returns.
            down.recycle();
            up.recycle();
        }
    }
}
