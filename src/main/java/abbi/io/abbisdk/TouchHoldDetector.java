/*
 * Turns a multi-finger hold into one callback: a move event with the configured pointer count
 * posts a delayed task on the main looper, and that task calls the listener unless a lift or a
 * change in pointer count removes it first. The pointer count and delay are read once from
 * AppContext at construction.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

public class TouchHoldDetector {

    private final int pointerTarget;
    @Nullable
    private Handler holdHandler;
    /**
     * True while a hold timer is pending, so further move events do not post another timer.
     */
    private boolean holdActive;
    protected HoldListener listener;
    private final int holdDelayMs;

    public interface HoldListener{
        void onHold();
    }

    public TouchHoldDetector(HoldListener listener){
        this.listener = listener;
        holdDelayMs = AppContext.getInstance().getPowerModeInterval();
        pointerTarget = AppContext.getInstance().getPowerModeTaps();
    }

    private void onHoldTimeout(){
        // Clears the flag first so a later hold can start a new timer.
        holdActive = false;
        if (listener != null) listener.onHold();
    }

    // Fires the listener when the target pointer count is held for the delay; lifting or changing the count cancels it
    public void dispatchTouch(MotionEvent event){
        try {
            int pointerCount = event.getPointerCount();
            switch (event.getAction()) {
                // Only move events start the timer, so with a target of 3 a hold must report at
                // least one move with three pointers; pointer-down events are not matched.
                case MotionEvent.ACTION_MOVE:
                    if(pointerCount == pointerTarget && !holdActive){
                        holdActive = true;
                        holdHandler = new Handler(Looper.getMainLooper());
                        holdHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onHoldTimeout();
                                } catch (Exception e) {
                                    WalkMeLogger.logError(e.getMessage());
                                }
                            }
                        }, holdDelayMs);
                    }
                    if(pointerCount != pointerTarget && holdActive) {
                        holdActive = false;
                        if (holdHandler == null) return;
                        holdHandler.removeCallbacksAndMessages(null);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the last finger cancels any pending timer; when no handler has been
                    // created yet there is nothing to remove.
                    holdActive = false;
                    if (holdHandler == null) return;
                    holdHandler.removeCallbacksAndMessages(null);
                    break;
            }
        }
        catch (Exception e){
            WalkMeLogger.logError("dispatchTouchEvent() exception at: %s", e.getMessage());
        }
    }
}
