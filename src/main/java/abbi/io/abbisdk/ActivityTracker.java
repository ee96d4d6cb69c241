/*
 * Forwards activity start and end events to a single ActivityHooks, created on the first tracked
 * start and reused for every later activity. stopTracking detaches the hooks from the current
 * activity and turns tracking off; nothing here sets it back on, so later start and end calls only
 * log. The tracker is also the TrackingCallback handed to the hooks' layout watcher, so settled
 * layouts and focus loss call onTrackingUpdate.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;

import androidx.annotation.Nullable;

public class ActivityTracker implements TrackingCallback
{
    @Nullable
    private ActivityHooks handler = null;
    /**
     * Read once at construction and passed to the hooks, where it becomes the watcher's reference
     * size.
     */
    private final Point screenSize;
    private boolean tracking;

    public ActivityTracker() {
        screenSize = ViewUtils.getScreenSize();
        tracking = true;
    }

    /**
     * Detaches only the current activity's layout listener; the hooks and their mapper callback
     * stay registered.
     */
    public void stopTracking() {
        WalkMeLogger.logDebug("stopTracking() called");
        this.tracking = false;
        if (handler != null) {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            if (activity != null) {
                handler.onActivityEnding(activity);
            }
        }
    }

    public void activityStarting(Activity newActivity) {
        String canonicalName = newActivity.getClass().getCanonicalName();
        if (!tracking) {
            WalkMeLogger.logVerbose("activityStarting() tracking for %s disabled.", canonicalName);
            return;
        }

        if (handler == null) {
            // This tracker is passed as the callback, and the watcher holds it only weakly.
            handler = new ActivityHooks(screenSize, this);
        }
        handler.onActivityStarting(newActivity);
        WalkMeLogger.logVerbose("activityStarting() called for %s", canonicalName);
    }

    @Override
    public void onTrackingUpdate() {
        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            if (activity == null) {
                WalkMeLogger.logInfo("couldn't find instance of current activity. UI won't be updated.");
                return;
            }

            AnalyticsManager.getInstance().sendViewTransition();

            if (UserData.getInstance().hasPendingEvents()) {
                if (handler != null) {
                    handler.onActivityEnding(activity);
                }
            }
        } catch (Exception exception) {
            WalkMeLogger.logError("something went wrong. error: %s", exception.getMessage());
        }
    }

    public void activityEnding(Activity endingActivity) {
        String canonicalName = endingActivity.getClass().getCanonicalName();
        // After stopTracking the listener was already removed, so ending activities are ignored.
        if (!tracking) {
            WalkMeLogger.logDebug("activityEnding() tracking for %s disabled.", canonicalName);
            return;
        }

        WalkMeLogger.logVerbose("activityEnding() called for %s", canonicalName);
        if (handler != null) {
            handler.onActivityEnding(endingActivity);
        }
    }
}
