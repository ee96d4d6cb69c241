/*
 * Turns a stream of window touch events into taps. A down records the raw screen point; a move
 * past the touch slop or a cancel abandons the gesture; an up still within the slop reports a tap.
 * The tap is resolved to the deepest visible view under the point in the front root view. Unless
 * that view's second touch listener is the ViewMapper instance, its position relative to the view
 * goes to ElementStateManager. The gesture state lives in instance fields between calls, so one
 * gesture's events must reach the same instance in order.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Watches the window's touch events and reports each tap on a view that ViewMapper has not wrapped
 * to the element state tracking.
 */
public class TouchEventHandler {

    private float downX;
    private float downY;
    /**
     * True only between a down and the first up, cancel or slop-breaking move.
     */
    private boolean tapPending = false;

    public TouchEventHandler() {
    }

    public void handleTouch(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                tapPending = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move beyond the touch slop turns the gesture into a drag, which is not a tap.
                if (tapPending && isBeyondSlop(event)) {
                    tapPending = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tapPending && !isBeyondSlop(event)) {
                    // The casts truncate the raw floats, e.g. 120.7 becomes 120.
                    reportTap((int) event.getRawX(), (int) event.getRawY());
                }
                tapPending = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tapPending = false;
                break;
            default:
                break;
        }
    }

    private boolean isBeyondSlop(@NonNull MotionEvent event) {
        View root = ViewUtils.getFrontRootView();
        // Slop is in pixels, from the root's context; with no front root it falls back to 8dp
        // converted by ViewUtils.dpToPx.
        int slop = root != null ? ViewConfiguration.get(root.getContext()).getScaledTouchSlop() : ViewUtils.dpToPx(8);
        // Strictly greater, so ending exactly slop pixels away still counts: with slop 16, a down
        // at x 100 and an up at x 116 gives 16, which is not above 16, so it is a tap.
        return Math.abs(event.getRawX() - downX) > slop || Math.abs(event.getRawY() - downY) > slop;
    }

    private void reportTap(int x, int y) {
        View root = ViewUtils.getFrontRootView();
        if (root == null) return;
        View target = findViewAt(root, x, y);
        if (target == null) return;
        // Views wrapped by ViewMapper report their own touches.
        if (ViewUtils.getOnTouchListener2(target) == ViewMapper.getInstance()) return;

        // The element state tracking takes coordinates relative to the view.
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        // Example: a tap at screen (300, 500) on a view whose top-left is at (250, 420) is
        // reported as (50, 80).
        ElementStateManager.getInstance().updateStateForView(new WeakReference<>(target), x - location[0], y - location[1]);
    }

    /**
     * The deepest visible view that contains the screen point, searching the children on top
     * (drawn last) first.
     */
    @Nullable
    private static View findViewAt(@NonNull View view, int x, int y) {
        // An invisible or gone view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        if (!rect.contains(x, y)) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findViewAt(group.getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached when no child contains the point, so the group itself is the hit; Rect.contains
        // leaves out the right and bottom edges.
        return view;
    }
}
