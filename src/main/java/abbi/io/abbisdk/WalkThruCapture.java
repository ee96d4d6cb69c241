/*
 * Runs a recording session on the capture bubbles. The overlay reports each captured element
 * through onElementCaptured, which bumps the step count shown in the bubble. Finishing makes the
 * overlay return its data to onDataCaptured, which converts the elements to JSON and opens the
 * save controller. The overlay must be registered only while taps should be captured: onStart
 * registers it, onStop and navigate mode unregister it.
 */
package abbi.io.abbisdk;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Records a new walkthrough: every element the user taps becomes a step, in tap order. A tap on
 * the main bubble ends the recording and hands the steps, with their screenshots, to the save
 * prompt; the secondary bubble cancels back to the menu, and the navigate bubble pauses the
 * recording so the app can be used without capturing.
 */
public class WalkThruCapture extends BaseCaptureController implements AbstractCaptureOverlay.CaptureCallback {
    /**
     * True records a Smart Walk-Thru (save type 6), false a plain walkthrough (save type 1).
     */
    private final boolean smartWalkThru;
    @NonNull
    private final ViewCaptureMapper captureOverlay;
    /**
     * Counts onElementCaptured calls and only drives the bubble text.
     */
    private int capturedSteps = 0;

    public WalkThruCapture(@Nullable SdkContext sdkContext, boolean smartWalkThru) {
        super(sdkContext);
        this.smartWalkThru = smartWalkThru;
        this.captureOverlay = new ViewCaptureMapper(this);
    }

    @NonNull
    private String getRecordingText() {
        // Example: 0 gives the recording title, 1 gives "1 step captured", 3 gives "3 steps
        // captured".
        if (capturedSteps == 0) {
            return smartWalkThru ? "Recording Smart Walk-Thru" : "Recording Walk-Thru";
        }
        return capturedSteps == 1 ? "1 step captured" : capturedSteps + " steps captured";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The overlay is registered even without an activity; the session and the bubble need one.
        this.captureOverlay.registerForEvents();
        if (getActivity() != null) {
            this.sdkContext.getSession().register(this);
            setBubbleState(ScreenFactory.createWithText(true, getRecordingText(), true));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.captureOverlay.unregisterForEvents();
        // The overlay keeps no reference back to a stopped recording.
        this.captureOverlay.setListener(null);
    }

    /**
     * Main bubble: ends the recording. The overlay reports what it captured through
     * onDataCaptured.
     */
    @Override
    public void show() {
        super.show();
        // Must follow super.show(); the save prompt or the menu appears only once onDataCaptured
        // runs.
        this.captureOverlay.onFinish();
    }

    /**
     * Secondary bubble: drops the recording and returns to the menu.
     */
    @Override
    public void hide() {
        super.hide();
        switchController(new IdleScreen(this.sdkContext));
    }

    /**
     * Navigate bubble: while active, taps reach the app instead of being captured.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        setBubbleState(ScreenFactory.createFocused(active));
        // Unregistering while active lets taps pass through to the app; turning it off registers
        // again and capture resumes.
        if (active) {
            this.captureOverlay.unregisterForEvents();
        } else {
            this.captureOverlay.registerForEvents();
        }
    }

    @Override
    public void onElementCaptured(@Nullable ElementDescription elementDescription, View view) {
        // Each callback counts as one step, whether or not elementDescription is null.
        capturedSteps++;
        setBubbleState(ScreenFactory.createWithText(true, getRecordingText(), true));
    }

    /**
     * The steps go to the save prompt as a JSON array, one entry per captured element; the
     * screenshots keep the overlay's keys, the 1-based step position. With no step captured there
     * is nothing to save, and the menu is shown again.
     */
    @Override
    public void onDataCaptured(@Nullable ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> screenshots) {
        // With null or empty elements there is nothing to save, so control returns to the menu.
        if (elements == null || elements.isEmpty()) {
            switchController(new IdleScreen(this.sdkContext));
            return;
        }

        JSONArray steps = new JSONArray();
        for (WalkthroughElement element : elements) {
            steps.put(element.toJson());
        }
        // Save type 6 or 1 follows smartWalkThru; the screenshots map goes on as the overlay built
        // it.
        switchController(new ElementSaveController(this.sdkContext, steps, null, smartWalkThru ? 6 : 1, null, screenshots));
    }

    /**
     * Nothing changes when a capture starts; the bubble is refreshed only in onCaptureFinished.
     */
    @Override
    public void onCaptureStarted() {
    }

    /**
     * The capture highlight was closed; the bubble shows the recording state again.
     */
    @Override
    public void onCaptureFinished() {
        setBubbleState(ScreenFactory.createWithText(true, getRecordingText(), true));
    }
}
