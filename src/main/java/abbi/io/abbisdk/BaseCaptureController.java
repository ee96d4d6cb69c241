/*
 * Holds what every power-mode state shares: the SdkContext, the active flag, the tracked dialogs
 * and one loading dialog. Moving between states always goes through switchController, which runs
 * on the main thread and calls onStop on the old state before onStart and onResume on the new one;
 * startWithConfig and exitPowerMode are the two transitions that also change the stored login.
 * Overlay access always goes through sdkContext.getSession() and is skipped when either is null.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of the power-mode states. One state is current at a time; switchController stops it and
 * starts the next one. A state receives the lifecycle calls onStart, onResume, onPause and onStop,
 * bus events through onEvent once registered with the session (OverlayViewsManager.register), and
 * the bubble taps through ToggleCallback. Dialogs shown through showDialog are tracked so that
 * dismissDialogs and onStop close them. The bubble look is set with setBubbleState.
 */
public abstract class BaseCaptureController implements EventBus.BusListener, ToggleCallback {
    /**
     * Bus keys a state registered with the session receives.
     */
    @NonNull
    static final String[] BUS_KEYS = {
            "walkme.sdk.ACTIVITY_RESUMED",
            "walkme.sdk.ACTIVITY_PAUSED",
            "walkme.sdk.IS_APP_FOREGROUND",
            "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
            "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE",
            "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN",
            "walkme.sdk.KEY_SHOUTOUT_STARTED",
            "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN",
            "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN",
            "walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE",
            "walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE",
            "walkme.sdk.KEY_SYNC_APP",
            "walkme.sdk.KEY_SEND_LOGS"
    };

    /**
     * May be null; every use checks it, so a state without one skips the overlay and data store
     * work and never switches state.
     */
    @Nullable
    protected SdkContext sdkContext;
    /**
     * Filled by showDialog and trackDialog and emptied only by dismissDialogs, which onStop calls.
     */
    @NonNull
    private final List<AlertDialog> dialogs = new ArrayList<>();
    /**
     * At most one loading dialog; it is read and written only inside main-thread runnables.
     */
    @Nullable
    private AlertDialog progressDialog;
    private boolean active = false;

    public BaseCaptureController(@Nullable SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    /**
     * Called when this state becomes the current one.
     */
    public void onStart() {
        active = true;
        // Registers this state as the current one with the connection state machine; bus
        // registration is not done here.
        ConnectionStateMachine.getInstance().setCurrent(this);
    }

    /**
     * Called when this state stops being the current one: it leaves the bus and the bubble, and
     * its progress and dialogs are closed.
     */
    public void onStop() {
        active = false;
        // Unsubscribed first, so no bus event reaches a stopped state while its UI is closing.
        EventBus.getInstance().unsubscribe(this);
        OverlayViewsManager session = sdkContext != null ? sdkContext.getSession() : null;
        if (session != null) {
            // Clears the bubble tap listener so taps stop reaching this state before the next one
            // installs its own.
            session.setBubbleClickListener(null);
        }
        // From a background thread the progress close is posted and happens later; on the main
        // thread it happens now.
        hideProgress();
        dismissDialogs();
    }

    /**
     * Called after onStart and whenever an activity resumes; the overlay views are attached to the
     * current activity again.
     */
    public void onResume() {
        OverlayViewsManager session = sdkContext != null ? sdkContext.getSession() : null;
        if (session != null) {
            // Reattaching here covers both the switch into this state and every later activity
            // resume, since onEvent routes ACTIVITY_RESUMED to onResume.
            session.updateViewsOnActivity();
        }
    }

    /**
     * Called when the current activity pauses.
     */
    public void onPause() {
    }

    /**
     * Activity resume and pause reach onResume and onPause; subclasses handle their own keys after
     * calling super.
     */
    @Override
    public void onEvent(String key, Bundle value) {
        if ("walkme.sdk.ACTIVITY_RESUMED".equals(key)) {
            onResume();
        } else if ("walkme.sdk.ACTIVITY_PAUSED".equals(key)) {
            onPause();
        }
    }

    /**
     * Touches on the screen while this state is current.
     */
    public void onTouchEvent(MotionEvent event) {
    }

    /**
     * A back press closes the bubble menu when it is shown.
     *
     * @return true when the press was consumed
     */
    public boolean onBackPressed() {
        OverlayViewsManager session = sdkContext != null ? sdkContext.getSession() : null;
        // False without a session, so the host handles the back press.
        return session != null && session.dismissMenuIfShown();
    }

    /**
     * The main bubble was tapped.
     */
    @Override
    public void show() {
    }

    /**
     * The secondary bubble was tapped.
     */
    @Override
    public void hide() {
    }

    /**
     * The navigate bubble was tapped, with its active state.
     */
    @Override
    public void setActive(boolean active) {
    }

    /**
     * The bubble was long-pressed.
     */
    public void onBubbleLongClicked() {
    }

    /**
     * Stops this state and makes the given one current. Runs on the main thread, since states
     * show dialogs when they start.
     */
    public void switchController(@NonNull final BaseCaptureController controller) {
        // When called from a background thread, the switch happens later on the main thread, so
        // code right after this call still runs in the old state.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Order matters: the old state leaves the bus and closes its dialogs before
                    // the new one starts and shows its own, and onResume then attaches the overlay
                    // views to the current activity. An exception anywhere is logged and skips the
                    // remaining calls.
                    onStop();
                    controller.onStart();
                    controller.onResume();
                } catch (Exception e) {
                    WalkMeLogger.logError("failed to switch controller " + e.getMessage());
                }
            }
        });
    }

    /**
     * Applies the given bubble state to the session's overlay views.
     */
    public void setBubbleState(@NonNull BubbleState state) {
        OverlayViewsManager session = sdkContext != null ? sdkContext.getSession() : null;
        if (session != null) {
            session.setTrackerListener(state);
        }
    }

    /**
     * Takes the preview's UI away: closes the bubble's action menu when it is open and dismisses
     * the campaign on screen, a running walkthrough included.
     */
    public void hideUi() {
        OverlayViewsManager session = sdkContext != null ? sdkContext.getSession() : null;
        if (session != null) {
            session.dismissMenuIfShown();
        }
        CampaignDecider.getInstance().dismissCurrent();
    }

    @Nullable
    public Activity getActivity() {
        return AppContext.getInstance().getCurrentActivity();
    }

    /**
     * True between onStart and onStop.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Stores the login response (a fresh one, the stored one, or the one kept during integration)
     * in the data store, turns power mode on and moves to the idle menu. With no response the
     * stored login state is kept.
     */
    public void startWithConfig(@Nullable JSONObject config) {
        // Without a context nothing is stored and the state stays where it is.
        if (sdkContext == null) {
            return;
        }
        if (config != null) {
            sdkContext.getDataStore().updateFromJson(config);
        }
        sdkContext.getDataStore().setEnabled(true);
        // The data store is enabled before the session opens, and the switch to the idle menu is
        // queued only after both, so the menu starts against an open session.
        sdkContext.openSession();
        switchController(new IdleScreen(sdkContext));
    }

    /**
     * Ends power mode: this state stops, the overlay is removed and the stored login is dropped,
     * so the next start does not resume it; the idle state waits for the admin's hold again.
     */
    public void exitPowerMode() {
        // This state stops here, and switchController below stops it once more before the idle
        // state starts.
        onStop();
        if (sdkContext != null) {
            sdkContext.releaseSession();
            sdkContext.getDataStore().setEnabled(false);
            sdkContext.getDataStore().clearStoredToken();
            switchController(new PowerModeIdleState(sdkContext));
        }
    }

    /**
     * Creates and shows the dialog, and tracks it.
     */
    public void showDialog(@NonNull AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        trackDialog(dialog);
    }

    public void showTitledDialog(@NonNull AlertDialog.Builder builder, @Nullable String title, @Nullable String subtitle) {
        showTitledDialog(builder, title, subtitle, Color.TRANSPARENT);
    }

    /**
     * Shows the dialog under a header with the title and, when not empty, the subtitle below it.
     *
     * @param headerColor background of the header
     */
    public void showTitledDialog(@NonNull AlertDialog.Builder builder, @Nullable String title, @Nullable String subtitle, int headerColor) {
        // Without an activity no header is built, and the builder's own title, if any, is used.
        Activity activity = getActivity();
        if (activity != null) {
            // Header padding is 24 dp on the top and sides but 8 dp below, keeping the title close
            // to the dialog body.
            int padding = ViewUtils.dpToPx(24);
            LinearLayout header = new LinearLayout(activity);
            header.setOrientation(LinearLayout.VERTICAL);
            header.setPadding(padding, padding, padding, ViewUtils.dpToPx(8));
            header.setBackgroundColor(headerColor);

            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextSize(20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            // Color.parseColor throws IllegalArgumentException for a malformed DialogTheme colour
            // string.
            titleView.setTextColor(Color.parseColor(DialogTheme.titleColor));
            header.addView(titleView);

            // TextUtils.isEmpty covers null too, so a null or empty subtitle adds no second line.
            if (!TextUtils.isEmpty(subtitle)) {
                TextView subtitleView = new TextView(activity);
                subtitleView.setText(subtitle);
                subtitleView.setTextSize(DialogTheme.textSize);
                subtitleView.setTextColor(Color.parseColor(DialogTheme.valueColor));
                header.addView(subtitleView);
            }
            builder.setCustomTitle(header);
        }
        showDialog(builder);
    }

    /**
     * Keeps the dialog so that dismissDialogs closes it.
     */
    public void trackDialog(@NonNull AlertDialog dialog) {
        // Dialogs are never removed one by one, so a dialog the user already dismissed stays
        // tracked until dismissDialogs clears the list.
        dialogs.add(dialog);
    }

    /**
     * Dismisses every tracked dialog that is still showing.
     */
    public void dismissDialogs() {
        for (AlertDialog dialog : dialogs) {
            try {
                // Each dialog has its own try, so one failing dismiss is logged and the rest still
                // close.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
        // Cleared whatever happened above, so later calls start from an empty list.
        dialogs.clear();
    }

    /**
     * Shows a loading dialog until hideProgress; a second call replaces the first dialog.
     */
    public void showProgress() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // With no current activity no dialog is built, and progressDialog keeps whatever
                // it held.
                if (activity == null) {
                    return;
                }
                // The earlier dialog is dismissed before the field is overwritten, so it is not
                // left on screen with no reference to close it.
                dismissProgress();
                TextView text = new TextView(activity);
                text.setText("Loading...");
                ProgressBar spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
                progressDialog = DialogFactory.buildLoadingDialog(text, spinner).create();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        });
    }

    public void hideProgress() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });
    }

    /**
     * Runs unposted; its callers reach it only from main-thread runnables.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        // Reset even when dismiss threw, so a failed dismiss is not retried by later calls.
        progressDialog = null;
    }

    private static void runOnMainThread(@NonNull Runnable runnable) {
        // Runs inline on the main thread, so the work is done when the call returns; from any
        // other thread it is queued on the main looper and runs after the caller has moved on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
