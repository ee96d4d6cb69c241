/*
 * Power mode's idle controller offers the admin actions either as an alert-dialog menu in compact
 * mode or through a PowerModeOverlay whose callbacks this class implements. Each choice is routed
 * to a capture controller, the promotions activity, a server fetch or exit. Preview and Simulate
 * fetch campaigns through MenuCampaignCallback, whose main-thread runnables call back into
 * launchPromotionActivity or startSimulate; Simulate then loads goals before opening the activity.
 * Server failures other than 403 show an alert. Bus events drive log upload, app sync, overlay
 * rebuilds on configuration change and reporting when the promotions activity closes.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class IdleScreen extends BaseCaptureController implements EventBus.BusListener, PowerModeOverlay.OverlayListener {
    /**
     * Created in the constructor, or on the first non-compact resume, only when a current activity
     * exists; replaced on configuration change only if it already exists.
     */
    @Nullable
    private BaseCampaignPanel overlay;

    /**
     * The overlay is built here when an activity is present, so onResume can reuse it; otherwise
     * onResume creates it later.
     */
    public IdleScreen(SdkContext sdkContext) {
        super(sdkContext);

        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity != null) {
            boolean isAllowToEdit = this.sdkContext.getDataStore().canEdit();
            overlay = new PowerModeOverlay(activity, this, isAllowToEdit);
        }
    }

    /**
     * The click index maps by position to pmOptions, so reordering the array means reordering the
     * switch cases too. Any exception while building or showing is logged, and no menu appears.
     */
    private void showMainMenu(final Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, DialogTheme.ALERT_STYLE);
            builder.setTitle("What would you like to do?");
            String[] pmOptions = {"Capture","Preview", "Simulate", "Captured Items", "App Info", "Exit Power Mode"};

            builder.setItems(pmOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            WalkMeLogger.logDebug("showSelectAdminActionDialog - Capture");
                            showCaptureMenu(context);
                            break;
                        case 1:
                            // Type 1: on success the campaign runnable opens the promotions
                            // activity in state 1.
                            sendPmAction("preview");
                            WalkMeLogger.logDebug("showSelectAdminActionDialog - preview");
                            loadCampaignsAndStart(1);
                            break;
                        case 2:
                            sendPmAction("simulate");
                            WalkMeLogger.logDebug("showSelectAdminActionDialog - Simulate");
                            // Type 2: on success the campaign runnable calls startSimulate, which
                            // fetches goals before opening the activity in state 2.
                            loadCampaignsAndStart(2);
                            break;
                        case 3:
                            WalkMeLogger.logDebug("showSelectAdminActionDialog - Captured Items");
                            fetchElementsAndScreens();
                            break;
                        case 4:
                            try {
                                sendPmAction("app_info");
                                WalkMeLogger.logDebug("showSelectAdminActionDialog - App Info");
                                boolean isAllowToEdit = sdkContext.getDataStore().canEdit();
                                Intent intent = new Intent(context, WMPromotionsActivity.class);
                                // State 3 is the same value onAppInfoSelected passes for its App
                                // Info entry.
                                intent.putExtra("activity_state", 3);
                                intent.putExtra("is_allow_to_edit", isAllowToEdit);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                WalkMeLogger.logError(e.getMessage());
                            }
                            break;
                        case 5:
                            WalkMeLogger.logDebug("showSelectAdminActionDialog - Exit Power Mode");
                            exitPowerMode();
                            break;
                    }
                }
            });

            // Cancel reports cancel_pm_menu with origin idle; because dismiss sits after the try,
            // a failed send still closes the dialog.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject eventBody = new JSONObject();
                        eventBody.put("action", "cancel_pm_menu");
                        eventBody.put("origin", "idle");
                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, eventBody);
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.getMessage());
                    }
                    dialog.dismiss();
                }
            });

            showDialog(builder);
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }
    }

    /**
     * Shows the message as the title of a single-button alert on whatever activity is current at
     * call time; failures are logged, not rethrown.
     */
    private void showMessage(final String message) {
        // Callers running in network callbacks post to the main looper before reaching this.
        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.ALERT_STYLE);
            builder.setTitle(message);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            showDialog(builder);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Hands the fetched items and screens to a PromotionsPresenter, which replaces this
     * controller.
     */
    private void showElementsSelection(List<CampaignItem> elements, List<ScreenLabels> screens) {
        switchController(new PromotionsPresenter(sdkContext, elements, screens));
    }

    /**
     * Starts two separate requests: campaigns, whose callback picks the next step by type, and
     * labels, which are only cached as hybrid steps and ignored on failure. Nothing here waits for
     * the labels before the campaign callback acts.
     */
    private void loadCampaignsAndStart(final int type) {
        if (sdkContext == null) {
            return;
        }

        PromotionApi fetcher = new PromotionApi();
        fetcher.getPromotions(null, sdkContext.getDataStore().getDeviceId(), sdkContext.getDataStore().getToken(), new MenuCampaignCallback(this, type));
        fetcher.getLabels(sdkContext.getDataStore().getDeviceId(), sdkContext.getDataStore().getToken(), new PromotionApi.LabelsCallback() {
            @Override
            public void onLabels(ArrayList<BubbleInfo> labels) {
                PromotionCache.getInstance().setHybridSteps(labels);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    // Lets the campaign callbacks show a message on this screen.
    static void displayMessage(IdleScreen screen, String message) {
        screen.showMessage(message);
    }

    /**
     * Options are matched by label string rather than index, so the switch keys must equal the
     * added strings exactly.
     */
    private void showCaptureMenu(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, DialogTheme.ALERT_STYLE);
        builder.setTitle("Capture");

        final List<String> options = new ArrayList<>();
        options.add("Capture Screen");
        options.add("Capture Element");

        AppContext.getInstance().isDebuggable();
        options.add("Capture Walk-Thru");
        options.add("Capture Smart Walk-Thru");

        builder.setItems(options.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The dialog is dismissed before the null check, so it closes even when no
                    // controller can be started.
                    dialog.dismiss();
                    if (sdkContext == null) {
                        return;
                    }

                    switch (options.get(which)) {
                        case "Capture Screen":
                            sendPmAction("capture_screen");
                            switchController(new ElementSaveController(sdkContext, null, null, 2, null, null));
                            break;
                        case "Capture Element":
                            sendPmAction("capture_element");
                            switchController(new CaptureScreen(sdkContext));
                            break;
                        case "Capture Walk-Thru":
                            sendPmAction("capture_wt");
                            switchController(new WalkThruCapture(sdkContext, false));
                            break;
                        case "Capture Smart Walk-Thru":
                            // Both walk-thru variants report capture_wt; only the boolean passed
                            // to WalkThruCapture tells them apart.
                            sendPmAction("capture_wt");
                            switchController(new WalkThruCapture(sdkContext, true));
                            break;
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject eventBody = new JSONObject();
                    eventBody.put("action", "cancel_pm_menu");
                    // Same cancel event as the main menu, but with origin capture_type.
                    eventBody.put("origin", "capture_type");
                    PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, eventBody);
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
                dialog.dismiss();
            }
        });

        showDialog(builder);
    }

    /**
     * The event body holds only the action name; JSON or send errors are logged and never stop the
     * caller's flow.
     */
    private void sendPmAction(String action) {
        try {
            JSONObject eventBody = new JSONObject();
            eventBody.put("action", action);
            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, eventBody);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Opens WMPromotionsActivity in the given state and then switches to PowerModePresenter. With
     * no current activity it does neither, and this controller stays active. It is called with 1
     * for preview and with 2 after goals load, both from main-thread code.
     */
    final void launchPromotionActivity(int activityState) {
        Context context = AppContext.getInstance().getCurrentActivity();
        if (context != null) {
            boolean isAllowToEdit = sdkContext.getDataStore().canEdit();
            Intent intent = new Intent(context, WMPromotionsActivity.class);
            intent.putExtra("activity_state", activityState);
            intent.putExtra("is_allow_to_edit", isAllowToEdit);
            context.startActivity(intent);
            switchController(new PowerModePresenter(sdkContext));
        }
    }

    /**
     * Fetches captured elements and screens by app id, and success goes straight to
     * showElementsSelection. An error whose message is 403 is ignored silently; any other failure,
     * including a null error, posts an alert to the main looper.
     */
    private void fetchElementsAndScreens() {
        if (sdkContext == null) {
            return;
        }

        PromotionApi fetcher = new PromotionApi();
        fetcher.getSegmentations(sdkContext.getDataStore().getAppId(), sdkContext.getDataStore().getToken(), new PromotionApi.SegmentationCallback() {

            @Override
            public void onSegmentations(List<CampaignItem> elements, List<ScreenLabels> screens) {
                showElementsSelection(elements, screens);
            }

            @Override
            public void onFailure(@Nullable Error error) {
                if (error != null && "403".equals(error.getMessage())) {
                    return;
                }

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showMessage("Failed to get elements and screens list");
                    }
                });
            }
        });
    }

    /**
     * Loads goals, converts them to ScreenItems and caches them as the event list before opening
     * the activity in state 2. With no app id nothing happens and no message is shown.
     */
    final void startSimulate() {
        if (sdkContext == null) {
            return;
        }

        final PromotionApi fetcher = new PromotionApi();
        if (sdkContext.getDataStore().getAppId() != null) {
            fetcher.getGoals(sdkContext.getDataStore().getAppId(), sdkContext.getDataStore().getToken(), new PromotionApi.GoalsCallback() {
                @Override
                public void onGoals(List<BaseGoal> goals) {
                    List<ScreenItem> events = ScreenItem.fromGoalList(goals);
                    PromotionCache.getInstance().setEventList(events);
                    launchPromotionActivity(2);
                }

                @Override
                public void onFailure(@Nullable Error error) {
                    if (error != null && "403".equals(error.getMessage())) {
                        return;
                    }

                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("Failed to start Simulate");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Session registration and cache resets happen only when an activity is attached; an
            // exception is logged and the remaining steps are skipped.
            if (getActivity() != null) {
                sdkContext.getSession().register(this);
                setBubbleState(ScreenFactory.createReady());

                // Clears campaigns cached by an earlier preview or simulate; MenuCampaignCallback
                // fills the cache again on the next fetch.
                PromotionCache.getInstance().setPromotions((ArrayList<WMPromotionObject>) null);
                ElementStateManager.getInstance().cancelScheduledUpdate();
                ImageLoader.getInstance().setCallback(IconKeys.OVERLAY_ICON, (ImageCallback) null);
                ImageLoader.getInstance().setCallback(IconKeys.MENU_ICON, (ImageCallback) null);
                ImageLoader.getInstance().setCallback(IconKeys.BADGE_ICON, (ImageCallback) null);
                ImageLoader.getInstance().setCallback(IconKeys.CLOSE_ICON, (ImageCallback) null);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    @Override
    public void onEvent(String key, Bundle bundle) {
        // The base class handles every event first; keys not listed here are otherwise ignored.
        super.onEvent(key, bundle);
        switch (key) {
            case "walkme.sdk.KEY_SYNC_APP":
                sendPmAction("sync_app_assets");
                try {
                    // Sync waits 1000 ms, then switches to IntegrationState with the stored
                    // integration URL as its app token and no configuration, so cancelling there
                    // returns to IdleScreen.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchController(new IntegrationState(sdkContext, sdkContext.getDataStore().getIntegrationUrl(), null));
                        }
                    }, 1000);
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
                break;
            case "walkme.sdk.KEY_SEND_LOGS":
                sendPmAction("send_logs");
                try {
                    String appUrl = sdkContext.getDataStore().getAppUrl();
                    if (appUrl == null) {
                        WalkMeLogger.logError("No appUrl!");
                        return;
                    }
                    // The ${ROUTE} placeholder in the app URL becomes logs and the token is added
                    // as auth, so host/${ROUTE} with token abc becomes host/logs?auth=abc. Each
                    // user field is then appended as &key=value with the value URL-encoded as
                    // UTF-8, while the token itself is not encoded.
                    StringBuilder url = new StringBuilder(String.format("%s?auth=%s", appUrl.replace("${ROUTE}", "logs"), sdkContext.getDataStore().getToken()));
                    JSONObject wmUser = UserData.getInstance().toJson();
                    Iterator<String> keys = wmUser.keys();
                    while (keys.hasNext()) {
                        final String k = keys.next();
                        url.append(String.format("&%s=%s", k, URLEncoder.encode(wmUser.get(k).toString(), "utf-8")));
                    }

                    new PromotionApi().uploadFile(url.toString(), WalkMeLogger.getLogFile(), sdkContext.getDataStore().getDeviceId(), sdkContext.getDataStore().getToken());

                } catch (Exception e) {
                    WalkMeLogger.logError("Error on sending logs " + e.getMessage());
                }

                break;
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                // When no overlay was ever created nothing is rebuilt; otherwise a new overlay for
                // the current activity replaces the reference and is shown at the next non-compact
                // onResume.
                if (overlay == null) {
                    return;
                }
                try {
                    Activity activity = AppContext.getInstance().getCurrentActivity();
                    if (activity != null) {
                        boolean isAllowToEdit = sdkContext.getDataStore().canEdit();
                        overlay = new PowerModeOverlay(activity, this, isAllowToEdit);
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
                break;
            case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                // Reports close_app_info whenever the promotions activity goes away, whatever
                // state it was opened in.
                try {
                    JSONObject eventBodyAdmin = new JSONObject();
                    eventBodyAdmin.put("action", "close_app_info");
                    PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, eventBodyAdmin);
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = AppContext.getInstance().getCurrentActivity();
        // Returns early while the promotions activity is in front, so neither menu nor overlay is
        // put over it. Compact mode shows the dialog menu on every resume; otherwise the bubble is
        // hidden and the overlay is shown, created here if the constructor had no activity.
        if (activity == null || activity instanceof WMPromotionsActivity) {
            return;
        }
        if (ViewUtils.isCompactMode()) {
            showMainMenu(activity);
        } else {
            setBubbleState(ScreenFactory.createHidden());
            if (overlay == null) {
                boolean isAllowToEdit = sdkContext.getDataStore().canEdit();
                overlay = new PowerModeOverlay(activity, this, isAllowToEdit);
            }
            overlay.show();
        }
    }

    @Override
    public void onAppInfoSelected() {
        // The event is sent before the activity check, so it goes out even when nothing opens.
        sendPmAction("app_info");
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        boolean isAllowToEdit = sdkContext.getDataStore().canEdit();
        Intent intent = new Intent(activity, WMPromotionsActivity.class);
        intent.putExtra("activity_state", 3);
        intent.putExtra("is_allow_to_edit", isAllowToEdit);
        activity.startActivity(intent);
    }

    @Override
    public void onExitSelected() {
        exitPowerMode();
    }

    @Override
    public void onOverlayDismissed() {
        // Restores the ready bubble that onResume hid while the overlay was up.
        setBubbleState(ScreenFactory.createReady());
    }

    @Override
    public boolean onBackPressed() {
        // Back closes a visible overlay and consumes the press; otherwise the base class decides.
        if (overlay != null && overlay.isShown()) {
            overlay.dismiss(true);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCaptureSelected() {
        // An activity is needed as the dialog context; with none, the choice does nothing.
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity != null) {
            showCaptureMenu(activity);
        }
    }

    @Override
    public void onCapturedItemsSelected() {
        // No pm_action event is sent for this choice, matching the dialog menu's Captured Items
        // entry.
        fetchElementsAndScreens();
    }

    @Override
    public void onPreviewSelected() {
        sendPmAction("preview");
        loadCampaignsAndStart(1);
    }

    @Override
    public void onSimulateSelected() {
        // Same request as the menu's Simulate entry; the campaign callback later calls
        // startSimulate.
        sendPmAction("simulate");
        loadCampaignsAndStart(2);
    }
}
