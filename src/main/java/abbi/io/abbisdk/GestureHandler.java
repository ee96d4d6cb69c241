/*
 * Recognises one swipe from touch events passed in by the caller. ACTION_DOWN arms tracking only
 * if the touch lands inside the visible target. ACTION_UP compares travel along the dominant axis
 * with a threshold taken from the target's size, and on success hands the up event to the
 * listener. The tracking flag and start point persist between calls, so events must arrive in
 * DOWN-then-UP order. The target is held weakly, and once it has been collected every event just
 * clears tracking.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Detects a swipe that starts on a target view, from the window's touch events, and reports it
 * to its listener.
 */
public class GestureHandler {

    public interface GestureListener {
        void onGestureEvent(MotionEvent event);
    }

    /**
     * This is the default direction when none is given, and it accepts a swipe either way. All
     * direction checks ignore case.
     */
    private static final String ANY_SIDE = "any_side";

    /**
     * Share of the target's size, in percent, that a swipe has to travel. It comes already
     * inverted from the step element, so a higher sensitivity gives a shorter swipe.
     */
    private final int swipeSensitivity;
    @NonNull
    private final String swipeDirection;
    @NonNull
    private final WeakReference<View> targetRef;
    @Nullable
    private final GestureListener listener;

    /**
     * True from an ACTION_DOWN on the target until the next ACTION_UP or ACTION_CANCEL.
     */
    private boolean tracking = false;
    private float startX;
    private float startY;

    public GestureHandler(int swipeSensitivity, @Nullable String swipeDirection, @NonNull View target, @Nullable GestureListener listener) {
        this.swipeSensitivity = swipeSensitivity;
        this.swipeDirection = swipeDirection != null ? swipeDirection : ANY_SIDE;
        this.targetRef = new WeakReference<>(target);
        this.listener = listener;
    }

    public void handleEvent(@NonNull MotionEvent event) {
        View target = targetRef.get();
        if (target == null) {
            tracking = false;
            return;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Only a swipe that starts on the target counts.
                int[] location = new int[2];
                target.getLocationOnScreen(location);
                Rect targetRect = new Rect(location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight());
                // Raw coordinates are used because getLocationOnScreen gives the target's
                // rectangle in screen coordinates. The start point is recorded even when tracking
                // stays false.
                tracking = target.isShown() && targetRect.contains((int) event.getRawX(), (int) event.getRawY());
                startX = event.getRawX();
                startY = event.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (tracking) {
                    // Tracking is cleared before the check, so every up ends the gesture whether
                    // or not it fires.
                    tracking = false;
                    float dx = event.getRawX() - startX;
                    float dy = event.getRawY() - startY;
                    // A tie counts as horizontal, so dx = dy = 50 is judged against the width.
                    boolean horizontal = Math.abs(dx) >= Math.abs(dy);
                    // e.g. a 400 px wide target with sensitivity 50 needs a 200 px horizontal swipe
                    float distance = horizontal ? Math.abs(dx) : Math.abs(dy);
                    // The floor of 1 px means that even with sensitivity 0 or a zero-size target,
                    // a tap with no movement never fires. For example, a 300 px tall target at
                    // sensitivity 20 needs 60 px vertically.
                    float required = Math.max((horizontal ? target.getWidth() : target.getHeight()) * swipeSensitivity / 100f, 1f);
                    // Direction comes from the sign of the movement. Negative dx is "left", and
                    // positive dy is "down" because screen y grows downward.
                    if (distance >= required && matchesDirection(horizontal ? (dx > 0 ? "right" : "left") : (dy > 0 ? "down" : "up"))) {
                        if (listener != null) {
                            listener.onGestureEvent(event);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                tracking = false;
                break;
            }
            // Move events are ignored, so only the net movement from down to up is judged.
            default:
                break;
        }
    }

    private boolean matchesDirection(@NonNull String direction) {
        return ANY_SIDE.equalsIgnoreCase(swipeDirection) || direction.equalsIgnoreCase(swipeDirection);
    }
}
