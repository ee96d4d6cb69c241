/*
 * Turns touches reported by ViewMapper into element captures, using the spotlight overlay for
 * views already picked once. registerForEvents and unregisterForEvents add and remove this object
 * on both the event bus and ViewMapper. A touched view without a true dialogTagKey tag is captured
 * at once. A tagged view gets the overlay instead, and a touch inside its spotlight comes back
 * through handleElementTouch into the same captureElement path. Results, failures and completion
 * are all reported to the CaptureCallback kept by the base class.
 */
package abbi.io.abbisdk;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * Manager for capture overlay
 */
public class ElementCaptureOverlay extends AbstractCaptureOverlay implements ViewMapper.Callback {

    public ElementCaptureOverlay(CaptureCallback elementCaptureOverlayListener) {
        super(elementCaptureOverlayListener);
    }

    /**
     * Asks ElementCapture for a description of the view at the touch point and reports the outcome
     * to the listener, which may be null at any time; exceptions thrown while starting the capture
     * are logged.
     */
    private void captureElement(int touchX, int touchY, View view) {
        try {
            ElementCapture.captureView(touchX, touchY, view, true, new ElementCapture.CaptureCallback() {
                @Override
                public void onFailure() {
                    if (listener != null) {
                        listener.onCaptureStarted();
                    }
                }

                @Override
                public void onResult(@Nullable ElementDescription elementDescription) {
                    // A null description is dropped without telling the listener.
                    if (elementDescription == null) {
                        return;
                    }
                    try {
                        if (listener != null) {
                            listener.onElementCaptured(elementDescription, view);
                        }
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.toString());
                    }
                }
            });
            // Fires as soon as captureView returns, whatever happens in the callback methods
            // above.
            if (listener != null) {
                listener.onCaptureFinished();
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Exception while trying to create element description. error: %s", e.getMessage());
        }
    }

    /**
     * Register receiver for activity scope event subscriptions.
     */
    @Override
    public void registerForEvents() {
        super.registerForEvents();
        ViewMapper.getInstance().addCallback(this);
    }

    @Override
    void handleElementTouch(int touchX, int touchY, View view) {
        captureElement(touchX, touchY, view);
    }

    @Override
    public void onElementDetected(View view, @Nullable ElementDescription elementDescription, int xpos, int ypos, boolean isNative) {
    }

    /**
     * Callback on view touched.
     *
     * @param view          view, which was touched
     * @param touchX        touch x coordinate
     * @param touchY        touch y coordinate
     * @param isFromRuntime runtime flag
     * @return always true
     */
    @Override
    public boolean onViewTouched(View view, int touchX, int touchY, boolean isFromRuntime) {
        try {
            // A missing or false tag means a direct capture. A true tag, set when the user picked
            // the view inside the spotlight, reopens the overlay without consuming spotlight
            // touches. Nothing in this class resets that tag.
            if (view.getTag(this.dialogTagKey) == null || !((Boolean) view.getTag(this.dialogTagKey)).booleanValue()) {
                captureElement(touchX, touchY, view);
                return true;
            }
            showCaptureOverlay(touchX, touchY, view, false);
            return true;
        } catch (Exception e) {
            WalkMeLogger.logError("handleCaptureElement#onMappedViewTouch() exception while trying to create element. error: %s", e.getMessage());
        }
        // Every path, including a caught exception, reports the touch as handled.
        return true;
    }

    /**
     * Dismiss activity scope event subscriptions.
     */
    @Override
    public void unregisterForEvents() {
        super.unregisterForEvents();
        ViewMapper.getInstance().removeCallback(this);
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onFinish() {
        // Unsubscribing on finish stops the event bus and ViewMapper from keeping this overlay
        // alive.
        unregisterForEvents();
    }
}
