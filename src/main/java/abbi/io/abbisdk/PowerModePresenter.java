/*
 * Runs an in-app preview of one campaign chosen from the campaigns list, and also runs the
 * simulate flow, which restarts the app under a new or the same identity. Bus events say what to
 * preview. startPromotion hands that campaign to CampaignDecider and moves the floating bubble.
 * Walkthrough callbacks then report each step, so the presenter can highlight paused automatic
 * steps, offer capture, or warn after repeated step changes. Menus from show() or the preview
 * panel lead either to refreshCampaign, which refetches the campaign and starts it again, or to
 * edit dialogs that switch to a WalkthroughCaptureController. The promotion, stepIndex,
 * walkThruView, changeCount and language fields carry state between these paths, and onStart must
 * fill campaignInfo before edit rights or the language menu are judged.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Extends BaseCaptureController for bubble state, dialogs and controller switching. It listens to
 * three sources: CampaignDecider walkthrough callbacks, session bus events, and the SWT preview
 * panel callbacks.
 */
public class PowerModePresenter extends BaseCaptureController implements WalkthroughPlayer.WalkthroughListener, EventBus.BusListener, PreviewCampaignView.PreviewCallback {
    /**
     * The campaign under preview; it stays null in the one-argument constructor until a
     * BUS_KEY_PROMOTION_CHOSEN event picks one. refreshCampaign swaps in the freshly fetched copy
     * with the same id, so never cache this reference across a refresh.
     */
    @Nullable WMPromotionObject promotion = null;
    /**
     * CampaignDecider singleton; its getCurrentPromotion() can differ from the promotion field,
     * which is why refreshCampaign() compares the two ids and edit checks read one or the other.
     */
    private CampaignDecider promotionManager = CampaignDecider.getInstance();
    /**
     * Overlay drawn over the element of a paused automatic step. clearHighlight removes it, and is
     * called on refresh, on a tap inside the element, and in onStop.
     */
    @Nullable private HighlightView highlightView = null;
    /**
     * Zero-based step picked in Go to Step or in the preview panel; null lets CampaignDecider
     * choose. Menus show it one-based, so index 2 appears as "(step 3)".
     */
    @Nullable private Integer stepIndex = null;
    /**
     * Labels of the last preview menu built. The click handler dispatches by matching these exact
     * strings, so any label change must be mirrored in the switch cases.
     */
    @Nullable private String[] menuItems;
    /**
     * Side panel shown for SWT campaigns; whenever it is shown, every bubble update in this class
     * picks the hidden state instead of an element state.
     */
    @Nullable private BaseCampaignPanel walkThruView;
    /**
     * Number of onStepShown calls since the last step transition or promotion start; the
     * step-not-found dialog fires only when it reaches exactly 20.
     */
    private int changeCount;
    @Nullable
    private AppDefinitionModel campaignInfo;
    /**
     * Display name to language code map from the last languages fetch, used to turn the tapped
     * name back into a code.
     */
    @Nullable HashMap<String,String> languageMap;
    /**
     * Name of the chosen language; the matching entry in the language dialog is drawn in the
     * accent color.
     */
    @Nullable String selectedLanguage;
    /**
     * Code passed to getAppLanguages; onStart sets it from getMultilangUrl(), and a blank value
     * makes fetchLanguageAndRefresh skip the translation fetch.
     */
    @Nullable String languageCode;
    /**
     * Chosen in the AutoSteps dialog (true for "Auto pause") and copied onto every
     * automation-enabled step by startPromotion.
     */
    private boolean autoPause = false;

    /**
     * Builds a presenter with no campaign; loadCampaigns installs one of these while the campaigns
     * list is open, and it waits for a chosen-promotion event.
     */
    public PowerModePresenter(@NonNull SdkContext context) {
        super(context);
    }

    /**
     * Starts previewing the given walkthrough at once: the bubble goes active, then
     * refreshCampaign(true) refetches it and may show the AutoSteps dialog.
     */
    public PowerModePresenter(@NonNull SdkContext context, StepPromotion walkthrough) {
        super(context);
        promotion = walkthrough;
        setBubbleState(ScreenFactory.createActive());
        refreshCampaign(true);
    }

    /**
     * Resumes a walkthrough at a given step without refetching it. The SWT panel is built only
     * when a current activity exists, and CampaignDecider is told to start from stepIndex.
     */
    public PowerModePresenter(@NonNull SdkContext context, @NonNull StepPromotion walkthrough, int stepIndex) {
        this(context);
        promotion = walkthrough;

        Activity activity = AppContext.getInstance().getCurrentActivity();
        if(walkthrough.isSWT() && promotion != null && activity != null) {
            walkThruView = new PreviewCampaignView(activity, promotion, this, canEditCampaign());
        }

        updatePromotionTriggers(walkthrough);

        saveStepIndex(walkthrough, stepIndex);
    }


    /**
     * Every path ends in refreshCampaign(true): success, HTTP failure, a thrown exception, and a
     * campaign that is not multi-language. Translations are reloaded first only when campaignInfo
     * says multi-language and languageCode is not blank, so the refresh renders in the selected
     * language.
     */
    private void fetchLanguageAndRefresh(){
        try {
            if ((campaignInfo != null && campaignInfo.isMultiLanguage() && !TextUtils.isEmpty(languageCode))) {
                AnalyticsManager.getInstance().getAppLanguages(languageCode, new ResponseCallback() {
                    @Override
                    public void onFailure(@Nullable JSONObject json, @Nullable Error error) {
                        WalkMeLogger.logError("Fetching multi language map - httpCallCompletedWithError");
                        refreshCampaign(true);
                    }

                    @Override
                    public void onSuccess(@Nullable JSONObject json, Map<String, List<String>> headerFields) {
                        WalkMeLogger.logDebug("Fetching multi language map - httpCallCompletedWithOk");
                        if (json != null){
                            // A null body leaves the current translations loaded, but the campaign
                            // is still refreshed.
                            TranslationManager.getInstance().load(json);
                        }
                        refreshCampaign(true);
                    }
                });
            } else {
                refreshCampaign(true);
            }
        } catch (Exception ex){
            WalkMeLogger.logError("failed to get language anf refresh campaign");
            refreshCampaign(true);
        }
    }



    /**
     * Lets the user jump to a step of a StepPromotion; other campaign types do nothing. The picker
     * runs one-based from 1 to getStepCount(), while stepIndex stores the zero-based value.
     */
    private void showStartingStepDialog(){
        try {
            if (promotion instanceof StepPromotion){
                Activity activity = AppContext.getInstance().getCurrentActivity();
                if(activity == null) return;

                NumberPicker picker = new NumberPicker(activity);
                picker.setMaxValue(((StepPromotion) promotion).getStepCount());
                picker.setMinValue(1);
                picker.setWrapSelectorWheel(false);
                // Blocking descendant focus keeps the picker's inner text field from taking focus,
                // so the value changes only by scrolling.
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                // Recolors the divider through reflection; if that fails, the picker keeps the
                // default look and the dialog still opens.
                styleSelectionDivider(picker);

                FrameLayout parent = new FrameLayout(activity);
                int width = SdkUtils.parseDimension("width", "200px", 1);
                parent.addView(picker, new FrameLayout.LayoutParams(
                        width,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));


                AlertDialog.Builder startingDialogBuilder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
                startingDialogBuilder.setView(parent);
                startingDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dlg, int sumthin) {
                        try {
                            // For example, picking 3 stores stepIndex 2. refreshCampaign(false)
                            // then skips the AutoSteps dialog, and startPromotion starts from that
                            // step.
                            stepIndex = picker.getValue() - 1;
                            refreshCampaign(false);
                            dlg.dismiss();
                        }
                        catch (Exception ex) {
                            WalkMeLogger.logError(ex.getMessage());
                        }
                    }
                });
                startingDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dlg, int sumthin) {
                        dlg.dismiss();
                    }
                });

                showTitledDialog(startingDialogBuilder, "Go to Step", null);
            }
        } catch (Exception ex){
            WalkMeLogger.logError("failed to createStartingStepDialog " + ex.getMessage());
        }
    }


    /**
     * Fetches the language list with the device id and token, then builds the chooser on the main
     * looper. Picking a language stores its name and code. The campaign is refreshed only after
     * the translation fetch succeeds; a failure is just logged and the preview is left as it was.
     */
    private void showLanguageDialog(){
        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
            PromotionApi promotionApi = new PromotionApi();
            promotionApi.getLanguages(sdkContext.getDataStore().getDeviceId(), sdkContext.getDataStore().getToken(), new PromotionApi.LanguagesCallback() {
                @Override
                public void onFailure(@Nullable Error error) {
                    // An error whose message is exactly "403" ends the flow silently; any other
                    // error gets a message dialog.
                    if (error != null && "403".equals(error.getMessage())) {
                        return;
                    } else {
                        showMessageDialog("Failed to get languages");
                    }
                }

                @Override
                public void onLanguages( final HashMap<String,String> languages) {
                    // Posted to the main looper so the dialog is built and shown on the UI thread,
                    // whatever thread delivered the languages.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            languageMap = languages;
                            // The array follows the HashMap's iteration order. The click handler
                            // reads finalLanguageNames by the same index, so tapped row and name
                            // always agree within one dialog.
                            SpannableString[] languageNames = new SpannableString[languageMap.size()];
                            int i = 0;
                            for (String key : languageMap.keySet()){
                                languageNames[i] = new SpannableString(key);
                                if(key.equals(selectedLanguage)){
                                    languageNames[i].setSpan(new ForegroundColorSpan(Color.parseColor(DialogTheme.ACCENT_COLOR)), 0, languageNames[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                i++;
                            }

                            final SpannableString[] finalLanguageNames = languageNames;
                            builder.setItems(languageNames, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(@NonNull DialogInterface dlg, int idx) {
                                    try {
                                        if (languageMap != null){
                                            // The code is looked up by the plain display text.
                                            // selectedLanguage is updated even when no code is
                                            // found, but then no fetch is made.
                                            languageCode = languageMap.get(finalLanguageNames[idx].toString());
                                            selectedLanguage = finalLanguageNames[idx].toString();
                                            if (languageCode != null){
                                                AnalyticsManager.getInstance().getAppLanguages(languageCode, new ResponseCallback() {
                                                    @Override
                                                    public void onFailure(@Nullable JSONObject json, @Nullable Error error) {
                                                        WalkMeLogger.logError("Fetching multi language map - httpCallCompletedWithError");
                                                    }

                                                    @Override
                                                    public void onSuccess(@Nullable JSONObject json, Map<String, List<String>> headerFields) {
                                                        WalkMeLogger.logDebug("Fetching multi language map - httpCallCompletedWithOk");
                                                        if (json != null){
                                                            TranslationManager.getInstance().load(json);
                                                        }
                                                        refreshCampaign(false);
                                                    }
                                                });
                                            }
                                        }
                                        dlg.dismiss();
                                    } catch (Exception ex){
                                        WalkMeLogger.logError(ex.getMessage());
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NonNull DialogInterface dlg, int sumthin) {
                                    dlg.dismiss();
                                }
                            });

                            showTitledDialog(builder, "Change Language", null);
                        }
                    });
                }
            });
        } catch (Exception ex){
            WalkMeLogger.logError("");
        }
    }

    /**
     * Offers two ways to restart the app in simulate mode. The promotion and goal id lists were
     * already saved by onEvent before this dialog opened. Cancel clears both stored lists and the
     * goal names, then returns to IdleScreen, so no simulate settings remain.
     */
    private void showSimulateDialog(){
        try {
            String[] simulateItems = {"Simulate as new user", "Simulate my past activity"};

            Activity activity = AppContext.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);

            builder.setItems(simulateItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dlg, int idx) {
                    switch (idx) {
                        case 0:
                            try {
                                JSONObject json = new JSONObject();
                                json.put("action", "simulate_as_new_user");
                                PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
                            } catch (Exception ex) {
                                WalkMeLogger.logError(ex.getMessage());
                            }
                            WalkMeLogger.logDebug("Simulate as new user");
                            // A new random id is stored as the simulate device id, so the
                            // relaunched app acts as an unseen user. "Simulate my past activity"
                            // writes no id.
                            String id = "simulate_" + UUID.randomUUID().toString();
                            PromoStore.getInstance().putCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID", id);
                            (new Handler()).postDelayed(new Runnable() {
                                public void run() {
                                    Activity activity = AppContext.getInstance().getCurrentActivity();
                                    resetAppForSimulate(activity);
                                }
                            }, 150);

                            break;
                        case 1:
                            try {
                                JSONObject json = new JSONObject();
                                json.put("action", "simulate_past_activity");
                                PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
                            } catch (Exception ex) {
                                WalkMeLogger.logError(ex.getMessage());
                            }
                            WalkMeLogger.logDebug("Simulate my past activity");
                            Activity activity = AppContext.getInstance().getCurrentActivity();
                            resetAppForSimulate(activity);
                            break;
                        default:
                            break;
                    }
                    dlg.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dlg, int sumthin) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("action", "cancel_simulate");
                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
                    } catch (Exception ex){
                        WalkMeLogger.logError(ex.getMessage());
                    }
                    PromoStore.getInstance().removeCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                    PromoStore.getInstance().removeCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                    PromoStore.getInstance().clearGoalNames();
                    dlg.dismiss();
                    switchController(new IdleScreen(sdkContext));
                }
            });

            showTitledDialog(builder, "Simulate", "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.");
        } catch (Exception ex){
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    /**
     * Picks one of three entries into editing. A currently active walkthrough gets the published
     * warning, and a disabled data store gets the caution warning. Otherwise the edit menu opens
     * directly; both warnings also lead to showEditMenu when confirmed.
     */
    private void editWalkThru() {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }

        boolean isActive = false;
        if (sdkContext != null) {
            isActive = isWalkThruActive();
        }

        if (isActive) {
            showPublishedWarning(activity);
        } else if (sdkContext != null && !sdkContext.getDataStore().isEnabled()) {
            showEditWarning(activity);
        } else {
            showEditMenu(activity);
        }
    }

    /**
     * Reports the current CampaignDecider step as not found, with a one-based step number in the
     * title; the local variable shadows the promotion field. The analytics event describes the
     * field, not the decider's campaign. An edit button is offered only when canEditWalkThru()
     * passes, and it repeats editWalkThru's three-way choice using this dialog's context.
     */
    private void showStepNotFoundDialog() {
        final Context context = AppContext.getInstance().getCurrentActivity();
        if(context == null){
            return;
        }

        WMPromotionObject promotion = promotionManager.getCurrentPromotion();
        if(promotion instanceof StepPromotion){
            AlertDialog.Builder builder  = new AlertDialog.Builder(context, DialogTheme.DIALOG_THEME);
            builder.setTitle("Can't Find Step - " + (((StepPromotion) promotion).getCurrentStepIndex() + 1));
            PromotionStep step = ((StepPromotion) promotion).getCurrentStep();
            // The message is added only when the step has a current element, so its filter view
            // and label can be shown; otherwise the dialog has only a title.
            if (step != null && step.getCurrentElement() != null) {
                builder.setMessage("Screen: " + step.getFilterView() + "\n" + "Text: " + step.getCurrentElement().getLabel());
            }
            try {
                JSONObject json = new JSONObject();
                json.put("action", "step_cant_be_found");
                WMPromotionObject promo = this.promotion;
                if (promo != null) {
                    json.put("promotion_id", promo.getPromotionId());
                    json.put("promotion_type", promo.getCls() != null ? promo.getCls().getTypeName() : "" );
                    json.put("promotion_revision_id", promo.getPromotionRevisionId());
                    json.put("wt_edit_available", canEditWalkThru());
                }
                PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
            } catch (Exception ex) {
                WalkMeLogger.logError(ex.getMessage());
            }

            if (canEditWalkThru()) {
                builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("action", "edit_wt");
                            if (PowerModePresenter.this.promotion != null && PowerModePresenter.this.promotion.isWalkthrough()) {
                                StepPromotion walkthrough = (StepPromotion) PowerModePresenter.this.promotion;
                                json.put("promotion_id", walkthrough.getPromotionId());
                                json.put("promotion_revision_id", walkthrough.getPromotionRevisionId());
                                json.put("step_idx", walkthrough.getCurrentStepIndex());
                                json.put("origin", "cant_find_step_dialog");
                            }
                            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
                        } catch (Exception ex) {
                            WalkMeLogger.logError(ex.getMessage());
                        }

                        if (sdkContext != null && isWalkThruActive()) {
                            showPublishedWarning(context);
                        } else if (sdkContext != null && !sdkContext.getDataStore().isEnabled()) {
                            showEditWarning(context);
                        } else {
                            showEditMenu(context);
                        }
                    }
                });
            }

            // The empty handler relies on AlertDialog closing itself when a button is pressed.
            builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            showDialog(builder);
        }

    }

    /**
     * Shown after a delay for a step reported as pending capture. Capture is offered only when the
     * user may edit the walkthrough and the data store allows editing. The step index is captured
     * when the dialog is built, so a later step change does not move the capture target.
     */
    private void showPendingCaptureDialog() {
        final Activity activity = AppContext.getInstance().getCurrentActivity();
        if(activity == null){
            return;
        }

        if(promotionManager.getCurrentPromotion() instanceof StepPromotion){
            AlertDialog.Builder builder  = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
            builder.setTitle("This Step is Pending Capture");
            PromotionStep step = ((StepPromotion) promotionManager.getCurrentPromotion()).getCurrentStep();
            if (step != null) {
                builder.setMessage("Capture an element for the step with text <<" + step.getDisplayText() + ">>");
            }
            if (canEditWalkThru()) {
                int finalStepIndex = ((StepPromotion) promotionManager.getCurrentPromotion()).getCurrentStepIndex();
                if(sdkContext.getDataStore().canEdit()){
                    builder.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NonNull DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(promotion != null){
                                int index = finalStepIndex;
                                // Same index as start and target with type 1, the type that
                                // showEditMenu uses for "Recapture step".
                                switchController(new WalkthroughCaptureController(sdkContext, (StepPromotion)promotion, index,  index, 1, null));
                                hideUi();
                            }
                        }
                    });
                }
            }
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            showDialog(builder);
        }
    }

    /**
     * Fetches every campaign (null id) and caches them, then opens WMPromotionsActivity in state
     * 1. That is the same state value onEvent treats as a preview selection when the list reports
     * back. Labels are fetched in parallel into the cache as hybrid steps, and their failure is
     * ignored.
     */
    private void loadCampaigns() {
        if (sdkContext == null) {
            return;
        }
        final PromotionApi promotionApi = new PromotionApi();
        promotionApi.getPromotions(null, sdkContext.getDataStore().getDeviceId(), sdkContext.getDataStore().getToken(), new PromotionApi.PromotionsCallback() {
            @Override
            public void onFailure(@Nullable Error error) {
                // A "403" error message is ignored; anything else shows a failure dialog on the
                // main looper.
                if (error != null && "403".equals(error.getMessage())) {
                    return;
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showMessageDialog("Failed to get campaigns");
                        }
                    });
                }
            }

            @Override
            public void onPromotions(ArrayList<WMPromotionObject> promotions) {
                PromotionCache.getInstance().setPromotions(promotions);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Context context = AppContext.getInstance().getCurrentActivity();
                        if(context != null){
                            boolean isAllowToEdit = sdkContext.getDataStore().canEdit();
                            Intent intent = new Intent(context, WMPromotionsActivity.class);
                            intent.putExtra("activity_state", 1);
                            intent.putExtra("is_allow_to_edit", isAllowToEdit);
                            context.startActivity(intent);
                        }
                        // This presenter is replaced by a new one with no campaign, which then
                        // waits for the list to send BUS_KEY_PROMOTION_CHOSEN.
                        switchController(new PowerModePresenter(sdkContext));
                    }
                });
            }
        });

        promotionApi.getLabels(sdkContext.getDataStore().getDeviceId(), sdkContext.getDataStore().getToken(), new PromotionApi.LabelsCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onLabels(ArrayList<BubbleInfo> labels){
                    PromotionCache.getInstance().setHybridSteps(labels);
                }
        });
    }

    /**
     * Builds the dialog subtitle as the quoted name, plus a one-based position for walkthroughs.
     * For example, step index 1 of 5 gives "\"Tour\" (2/5) " with a trailing space. If getName()
     * throws, only the opening quote is returned.
     */
    @NonNull
    private String getPromotionLabel(@NonNull WMPromotionObject promotion) {
        StringBuilder label = new StringBuilder();
        label.append("\"");
        try {
            label.append(promotion.getName());
            label.append("\"");

            if (promotion.isWalkthrough()) {
                StepPromotion walkthrough = (StepPromotion) promotion;
                label.append(" (");
                label.append(walkthrough.getCurrentStepIndex() + 1);
                label.append("/");
                label.append(walkthrough.getStepCount());
                label.append(") ");
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }

        return label.toString();
    }

    /**
     * Delegates to startFromStep and ignores whether it reports a restore.
     */
    private void saveStepIndex(StepPromotion promotion, int stepIndex) {
        CampaignDecider.getInstance().startFromStep(promotion, stepIndex);
    }

    /**
     * Starts or restarts the preview. It rebuilds the SWT panel, applies the auto-pause choice,
     * and asks CampaignDecider to resume from a step or present the campaign. If no restore
     * happens, it falls back to the initial or first step. Last, it registers for walkthrough
     * callbacks and sets the bubble. canResume is passed through into the bubble's ElementData.
     */
    private void startPromotion(@NonNull WMPromotionObject promotion, boolean canResume) {
        final Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity != null) {
            // The SWT test reads the promotion field, not the parameter, and a fresh panel is
            // built on every call, then moved to stepIndex when one is set.
            if (this.promotion != null && this.promotion.getCls() == PromotionType.PromotionClass.SWT) {
                try {
                    walkThruView = new PreviewCampaignView(activity, promotion, this, canEditCampaign());
                    if (stepIndex != null) {
                        ((PreviewCampaignView) walkThruView).selectItem(stepIndex);
                    }
                } catch (Exception ex) {
                    WalkMeLogger.logError(ex.getMessage());
                }
            }
        }

        // Resetting here makes the step-not-found threshold of 20 count from this start rather
        // than from an earlier run.
        changeCount = 0;
        updatePromotionTriggers(promotion);

        // Copies autoPause onto every automation-enabled step of the field's campaign; steps
        // without automation are left untouched.
        if (promotion instanceof StepPromotion && this.promotion != null) {
            StepPromotion mStepPromotion = (StepPromotion) this.promotion;
            if (mStepPromotion != null) {
                for (PromotionStep promotionStep : mStepPromotion.getSteps()) {
                    if (promotionStep.isAutomationEnabled()) {
                        promotionStep.setAutomationPaused(autoPause);
                    }
                }
            }
        }

        boolean isRestore = false;
        // SWT walkthroughs and walkthroughs with a picked step go through startFromStep, in the
        // SWT case possibly with a null stepIndex. Every other campaign is presented with its
        // events type. Either call's result decides whether a restore happened.
        if ((promotion instanceof StepPromotion && promotion.isSWT()) || (promotion instanceof StepPromotion && stepIndex != null)) {
            isRestore = CampaignDecider.getInstance().startFromStep((StepPromotion) promotion, stepIndex);
        } else {
            isRestore = CampaignDecider.getInstance().presentCampaign(promotion, promotion.getPromotionEventsData().getType());
        }

        ElementData elementData = null;
        if (promotion.isWalkthrough() && promotion instanceof StepPromotion) {
            StepPromotion stepPromotion = (StepPromotion) promotion;
            // With no restore, an SWT walkthrough starts at its initial step id and any other
            // walkthrough at index 0.
            if (!isRestore) {
                if (stepPromotion.isSWT()) {
                    CampaignDecider.getInstance().startFromStep(stepPromotion, stepPromotion.getInitialStepId());
                } else {
                    CampaignDecider.getInstance().startFromStep(stepPromotion, 0);
                }
            }

            elementData = new ElementData(stepPromotion, false, this.isNotSwtStep(stepPromotion), canResume);
            // Registering here is what routes onStepShown, onStepTransition and the other
            // callbacks to this presenter.
            CampaignDecider.getInstance().setWalkthroughListener(PowerModePresenter.this);
        }

        BubbleState state;
        // While the SWT panel is shown, the bubble stays hidden so the two do not overlap.
        if (walkThruView != null && walkThruView.isShown()) {
            state = ScreenFactory.createHidden();
        } else {
            state = ScreenFactory.createWithElement(elementData);
        }

        setBubbleState(state);
    }

    // Resets app for power mode simulate. If SDK is running on Android version greater than
    // 28 then notification is created to restart the app when clicked. Otherwise, AlarmManager is used to
    // restart the app after a short delay.
    private void resetAppForSimulate(@Nullable Activity activity) {
        // Each missing piece (activity, package manager, launch intent) makes it return without
        // restarting, and the app keeps running.
        try {
            if (activity == null) {
                return;
            }
            PackageManager pmgr = activity.getPackageManager();
            if (pmgr == null) {
                return;
            }
            // Zero is used as the small icon when the Application cannot be found.
            int icon = 0;
            Intent intent = pmgr.getLaunchIntentForPackage(activity.getPackageName());
            if (intent == null) {
                return;
            }

            // Clear status of additional activities created in the current session
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Create pending intent
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 223344, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // The channel must exist before notifying on newer platforms, and its id must
                // equal the one given to the builder below.
                createNotificationChannel(activity);
                Application app = AbbiCore.findApplication();
                if (app != null) {
                    icon = app.getApplicationInfo().icon;
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, "WalkMeSDK")
                        .setSmallIcon(icon)
                        .setContentTitle("Start Simulate")
                        .setContentText("Tap to open the app in Simulate mode")
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
                // Random id in 0..999, so a new simulate notification usually does not replace an
                // earlier one.
                int notificationId = (int) (Math.random() * 1000);
                notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                if (mgr != null) {
                    // RTC alarm 100 ms from now that fires the launch intent after the process has
                    // exited.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100L, pendingIntent);
                }
            }

            // The process ends here, so nothing after this call runs; relaunching depends entirely
            // on the notification or alarm set above. Any exception before it is logged and the
            // app stays open.
            activity.finish();
            Runtime.getRuntime().exit(0);
        } catch (Exception ex) {
            WalkMeLogger.logError("Error reset app for simulate: " + ex.getMessage());
        }
    }

    /**
     * "Got it" sets the data store enabled flag before opening the edit menu. Later editWalkThru
     * calls therefore skip this warning. The dialog is posted to the main looper.
     */
    private void showEditWarning(final Context context) {
        final AlertDialog.Builder explanationDialogBuilder = new AlertDialog.Builder(context, DialogTheme.DIALOG_THEME);
        explanationDialogBuilder.setTitle("Edit with Caution!");
        explanationDialogBuilder.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");
        explanationDialogBuilder.setPositiveButton("Got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                try {
                    sdkContext.getDataStore().setEnabled(true);
                    dialog.dismiss();
                    showEditMenu(context);
                } catch (Exception ex) {
                    WalkMeLogger.logError(ex.getMessage());
                }
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(explanationDialogBuilder);
            }
        });
    }

    /**
     * Reaches NumberPicker's private divider field by reflection and replaces it with an
     * accent-colored drawable. Each failure is logged, and the picker keeps its default divider.
     */
    private void styleSelectionDivider(@NonNull NumberPicker numberPicker) {
        int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                Field selectionDivider = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                selectionDivider.setAccessible(true);
                selectionDivider.set(numberPicker, new ColorDrawable(Color.parseColor(DialogTheme.ACCENT_COLOR)));
                numberPicker.invalidate();
            } catch (Exception ex) {
                WalkMeLogger.logError("Error while trying to access mSelectionDivider via Reflection. error: %s", ex.getMessage());
            }
        }
    }

    /**
     * Receives the comma-terminated id list from onEvent; ids 12 and 34 arrive as "12,34,", and no
     * ids as an empty string.
     */
    private void saveSimulatePromotions(String promoIdsString) {
        PromoStore.getInstance().putCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS", promoIdsString);
    }

    /**
     * Hides the UI and hands control to a capture controller for one step with type 1. It casts
     * the field to StepPromotion, so it is only meant for walkthroughs.
     */
    private void goToStep(int index) {
        if(promotion != null){
            hideUi();
            switchController(new WalkthroughCaptureController(sdkContext, (StepPromotion)promotion, index, index, 1, null));
        }
    }

    /**
     * Collects the campaign's own id plus the ids the loaded promo data set links to it through
     * plain links and action links. When no data set is loaded, the set holds only the campaign's
     * own id.
     */
    private void updatePromotionTriggers(@NonNull WMPromotionObject promo) {
        Set<Long> promotionIdsForEvent = new HashSet<>();
        promotionIdsForEvent.add(promo.getPromotionId());
        PromoDataSet promoSet = PromotionManager.getInstance().getPromoSet();
        if(promoSet != null){
            promoSet.collectLinks(promo, promotionIdsForEvent);
            promoSet.collectActionLinks(promo, promotionIdsForEvent);
        }
    }

    /**
     * Calling this again for an existing id creates no duplicate channel.
     */
    private void createNotificationChannel(@NonNull Activity activity) {
        // Creates Notification Channel required by devices running on Android version 26 and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "WMSimulate";
            String description = "Examplesoft start simulate mode";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("WalkMeSDK", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null){
                notificationManager.createNotificationChannel(channel);
            }
        }

    }

    /**
     * OK opens the edit menu and Cancel only closes. The dialog is posted to the main looper, like
     * the caution warning.
     */
    private void showPublishedWarning(final Context context) {
        final AlertDialog.Builder publishedDialogBuilder = new AlertDialog.Builder(context, DialogTheme.DIALOG_THEME);
        publishedDialogBuilder.setTitle("This Walk-Thru is published.");
        publishedDialogBuilder.setMessage("Any edits you make to it will be available to end users as soon as you save them here.");
        publishedDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    showEditMenu(context);
                } catch (Exception ex) {
                    WalkMeLogger.logError(ex.getMessage());
                }
            }
        });

        publishedDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    WalkMeLogger.logError(ex.getMessage());
                }
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(publishedDialogBuilder);
            }
        });
    }

    /**
     * Same comma-terminated format as the promotion ids, stored under its own key.
     */
    private void saveGoalIds(String goalIdsString) {
        PromoStore.getInstance().putCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS", goalIdsString);
    }

    /**
     * Works on CampaignDecider's current campaign, cast to StepPromotion, and returns if there is
     * none. An SWT campaign jumps straight to capture at the current step. Otherwise a menu offers
     * recapture or inserting a step before or after; the recapture entry appears only when
     * isCurrentStepWT() is true.
     */
    private void showEditMenu(Context context) {
        if (promotionManager.getCurrentPromotion() == null) {
            return;
        }

        final int stepIndex = ((StepPromotion)promotionManager.getCurrentPromotion()).getCurrentStepIndex();

        if (promotionManager.getCurrentPromotion().isSWT()) {
            goToStep(stepIndex);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, DialogTheme.DIALOG_THEME);
            String[] selectActionArray = {"Recapture step", "Add step before", "Add step after"};

            if (!promotionManager.getCurrentPromotion().isCurrentStepWT()) {
                // Drops the first entry, so the list becomes "Add step before", "Add step after"
                // at indexes 0 and 1.
                selectActionArray = Arrays.copyOfRange(selectActionArray, 1, 3);
            }

            builder.setItems(selectActionArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dlg, int idx1) {
                    try {
                        int finalStepIndex = stepIndex;
                        WMPromotionObject promotion = promotionManager.getCurrentPromotion();
                        int type = 0;

                        if (promotion != null) {
                            if (!promotion.isCurrentStepWT()) {
                                // in such case Recapture step option does not appear
                                idx1++;
                            }

                            // Type 1 recaptures in place, type 2 inserts at the current index, and
                            // type 3 inserts at index + 1. A type of 0 remains only when no
                            // campaign is current.
                            switch (idx1) {
                                case 0:
                                    WalkMeLogger.logDebug("Recapture step");
                                    type = 1;
                                    break;
                                case 1:
                                    WalkMeLogger.logDebug("Add step before");
                                    type = 2;
                                    break;
                                case 2:
                                    WalkMeLogger.logDebug("Add step after");
                                    finalStepIndex++;
                                    type = 3;
                                    break;
                                default:
                                    break;
                            }
                        }

                        dlg.dismiss();
                        if (PowerModePresenter.this.promotion != null) {
                            WalkthroughCaptureController controller;
                            // The SWT state is checked again at click time; an SWT campaign always
                            // gets a recapture of stepIndex, whatever was tapped.
                            if (promotionManager.getCurrentPromotion() != null && promotionManager.getCurrentPromotion().isSWT()) {
                                controller = new WalkthroughCaptureController(sdkContext, (StepPromotion) PowerModePresenter.this.promotion, stepIndex, stepIndex, 1, null);
                            } else {
                                // The first index is always the step shown when the menu opened;
                                // the second is where the edit applies.
                                controller = new WalkthroughCaptureController(sdkContext, (StepPromotion) PowerModePresenter.this.promotion, stepIndex, finalStepIndex, type, null);
                            }
                            switchController(controller);
                            hideUi();
                        }
                    }
                    catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dlg, int sumthin) {
                    dlg.dismiss();
                }
            });

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The subtitle comes from the promotion field and is empty when none is set.
                    String promotionLabel = "";
                    if (promotion != null) {
                        promotionLabel = getPromotionLabel(promotion);
                    }
                    showTitledDialog(builder, "Edit", promotionLabel);
                }
            });
        }
    }

    // Performs simple dialog construction and display
    private void showMessageDialog(String title) {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        AlertDialog.Builder builder  = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
        builder.setTitle(title);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dlg, int sumthin) {
                dlg.dismiss();
            }
        });

        showDialog(builder);
    }

    /**
     * Sends analytics, hides the UI and any highlight, then refetches only this campaign by id
     * (all campaigns when none is set) behind a progress indicator. On success the matching copy
     * replaces the field and the cache entry. Success and most failures both continue on the main
     * looper, with the AutoSteps dialog when the campaign has auto steps and isNeedShowDialog is
     * true, or with startPromotion otherwise.
     */
    private void refreshCampaign(final boolean isNeedShowDialog) {

        try {
            JSONObject json = new JSONObject();
            json.put("action", "refresh_campaign");
            WMPromotionObject promotion = this.promotion;
            if (promotion != null) {
                json.put("promotion_id", promotion.getPromotionId());
                json.put("promotion_type", promotion.getCls() != null ? promotion.getCls().getTypeName() : "");
                json.put("promotion_revision_id", promotion.getPromotionRevisionId());
            }
            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }

        hideUi();
        clearHighlight();

        final PromotionApi promotionApi = new PromotionApi();
        showProgress();
        // The id is read when the request is made; a promotion assigned later does not change what
        // is fetched.
        promotionApi.getPromotions(promotion != null ? String.valueOf(promotion.getPromotionId()) : null, sdkContext.getDataStore().getDeviceId(), sdkContext.getDataStore().getToken(), new PromotionApi.PromotionsCallback() {
            @Override
            public void onFailure(@Nullable Error error) {
                hideProgress();
                // With a "403" message, the progress indicator is hidden and the preview is not
                // restarted.
                if (error != null && "403".equals(error.getMessage())) {
                    return;
                } else {
                    Activity activity = AppContext.getInstance().getCurrentActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The toast uses the Application from AbbiCore.findApplication(),
                                // not the activity.
                                Toast.makeText(AbbiCore.findApplication(), "Failed to refresh campaign", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // After a failed fetch, the copy already held is restarted, so the
                            // preview continues with the previous data.
                            if (promotion != null) {
                                if (promotion.isCampaignHasAutoSteps() && isNeedShowDialog) {
                                    showAutoStepsDialog(true);
                                } else {
                                    startPromotion(promotion, true);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onPromotions(@NonNull final ArrayList<WMPromotionObject> promotions) {
                hideProgress();
                for ( WMPromotionObject promo : promotions) {
                    // Only the entry with the same id is used. If none matches, the field keeps
                    // the old copy and nothing in the cache is updated.
                    if ( promotion != null && promo.getPromotionId() == promotion.getPromotionId()) {
                        PromotionCache.getInstance().updatePromotion(promo);
                        promotion = promo;
                        break;
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (promotion != null) {
                            if (promotion.isCampaignHasAutoSteps() && isNeedShowDialog) {
                                showAutoStepsDialog(true);
                            } else {
                                startPromotion(promotion, true);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the given walkthrough is not SWT and the promotion field is null or
     * also not SWT. For example, a non-SWT step while an SWT campaign is previewed gives false,
     * and a null argument gives false.
     */
    private boolean isNotSwtStep(@Nullable StepPromotion stepPromotion) {
        if(stepPromotion != null && stepPromotion.getCls() != PromotionType.PromotionClass.SWT){

            return promotion == null || promotion.getCls() != PromotionType.PromotionClass.SWT;
        }
        return false;
    }

    /**
     * Row 0 clears autoPause and row 1 sets it; the choice is logged, and the campaign is then
     * started with canResume equal to isNeedShowCancel. Without a cancel button (first selection
     * from the list) a mode must be picked. With one (refresh), cancelling leaves the campaign not
     * restarted.
     */
    final void showAutoStepsDialog(final boolean isNeedShowCancel) {
        try {
            String[] powerModeItems = {"AutoSteps mode: Play automatically", "AutoSteps mode: Auto pause"};

            Activity activity = AppContext.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);

            builder.setItems(powerModeItems, new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dlg, int idx) {
                    switch (idx) {
                        case 0:
                            autoPause = false;
                            break;
                        case 1:
                            autoPause = true;
                            break;
                        default:
                            break;
                    }
                    try {
                        JSONObject json = new JSONObject();
                        json.put("action", autoPause ? "preview_auto_step_pause" : "preview_auto_step_dont_pause");
                        if (promotion != null) {
                            json.put("promotion_id", promotion.getPromotionId());
                        }
                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
                    } catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }
                    dlg.dismiss();
                    if (promotion != null) {
                        startPromotion(promotion, isNeedShowCancel);
                    }

                }
            });
            if(isNeedShowCancel) {
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dlg, int sumthin) {
                        dlg.dismiss();
                    }
                });
            }
            showTitledDialog(builder, "Choose AutoSteps preview mode", "");

        } catch (Exception ex){
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    /**
     * Safe to call repeatedly; the field is nulled so the next call does nothing.
     */
    private void clearHighlight() {
        if (highlightView != null) {
            ViewUtils.removeViewFromParent(highlightView);
            highlightView = null;
        }
    }

    /**
     * True only when all of these hold: the data store allows editing, and CampaignDecider's
     * current campaign is a walkthrough whose events data is not connected. campaignInfo must also
     * be loaded. Finally, the walkthrough must not be active while the account requires approval
     * or the role is CONTENT_EDITOR. Any exception thrown while evaluating yields false.
     */
    private boolean canEditWalkThru() {
        boolean isCan = false;
        try {
            WMPromotionObject promotion = promotionManager.getCurrentPromotion();
            isCan = sdkContext.getDataStore().canEdit() && promotion != null && promotion.isWalkthrough() && !((StepPromotion)promotion).getPromotionEventsData().isConnected()
                    && campaignInfo != null && !((campaignInfo.isAccountApproval() || sdkContext.getDataStore().getRole().equals(UserSession.UserRole.CONTENT_EDITOR)) && isWalkThruActive());
        }
        catch (Exception ex) {
            WalkMeLogger.logError(ex.getLocalizedMessage());
        }
        return isCan;
    }

    /**
     * Same rule as canEditWalkThru, but applied to the promotion field and isPromotionActive; it
     * decides the edit flag given to the SWT panel.
     */
    private boolean canEditCampaign() {
        boolean isCan = false;
        try {
            isCan = sdkContext.getDataStore().canEdit() && promotion != null && promotion.isWalkthrough() && !promotion.getPromotionEventsData().isConnected()
                    && campaignInfo != null && !((campaignInfo.isAccountApproval() || sdkContext.getDataStore().getRole().equals(UserSession.UserRole.CONTENT_EDITOR)) && isPromotionActive());
        }
        catch (Exception ex) {
            WalkMeLogger.logError(ex.getLocalizedMessage());
        }
        return isCan;
    }

    /**
     * Active means a walkthrough that reports isActive(); other campaign types always give false.
     */
    private boolean isWalkThruActive() {
        boolean isActive = false;
        try {
            WMPromotionObject promotion = promotionManager.getCurrentPromotion();
            if (promotion != null && promotion.isWalkthrough() && promotion.isActive()) {
                isActive = true;
            }
        }
        catch (Exception ex) {
            WalkMeLogger.logError(ex.getLocalizedMessage());
        }
        return isActive;
    }

    /**
     * Same test as isWalkThruActive, applied to the promotion field instead of the decider's
     * campaign.
     */
    private boolean isPromotionActive() {
        boolean isActive = false;
        try {
            if (promotion != null && promotion.isWalkthrough() && promotion.isActive()) {
                isActive = true;
            }
        }
        catch (Exception ex) {
            WalkMeLogger.logError(ex.getLocalizedMessage());
        }
        return isActive;
    }

    /**
     * Logs the menu opening, then builds one of four menus. With edit rights and multiple
     * languages it has 6 entries; with edit rights only, 5. Without edit rights, multiple
     * languages give 4 entries and a single language 3. "Go to Step" appears only with edit
     * rights.
     */
    private void showPreviewMenu() {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "open_preview_menu");
            WMPromotionObject promotion = this.promotion;
            if (promotion != null) {
                json.put("promotion_type", promotion.getCls() != null ? promotion.getCls().getTypeName() : "");
                if (promotion.isWalkthrough()) {
                    json.put("wt_edit_available", canEditWalkThru());
                }
            }
            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }

        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);

            if (campaignInfo != null && campaignInfo.isMultiLanguage()){
                // The refresh label gets the one-based step when one is chosen; stepIndex 4 gives
                // "Refresh Campaign (step 5)".
                menuItems = new String[] { "Edit Walk-Thru", "Refresh Campaign" + (stepIndex != null ? " (step " + (stepIndex + 1) + ")" : ""),  "Go to Step", "Change Language", "Preview Another Campaign", "Stop Preview"};
            } else {
                menuItems = new String[] { "Edit Walk-Thru", "Refresh Campaign" + (stepIndex != null ? " (step " + (stepIndex + 1) + ")" : ""),  "Go to Step", "Preview Another Campaign", "Stop Preview"};
            }

            if(!canEditWalkThru()){
                if (campaignInfo != null && campaignInfo.isMultiLanguage()){
                    menuItems = new String[] { "Refresh Campaign" + (stepIndex != null ? " (step " + (stepIndex + 1) + ")" : ""),  "Change Language", "Preview Another Campaign", "Stop Preview"};
                } else {
                    menuItems = new String[] { "Refresh Campaign" + (stepIndex != null ? " (step " + (stepIndex + 1) + ")" : ""), "Preview Another Campaign", "Stop Preview"};
                }
            }

            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dlg, int idx) {
                    try {
                        if (menuItems != null){
                            // Dispatch is by label text. The refresh entry is not a case because
                            // its label varies, so it is matched by prefix below.
                            switch (menuItems[idx]) {
                                case "Preview Another Campaign":
                                    WalkMeLogger.logDebug("showSelectAdminActionDialog - Back to Campaigns");
                                    backToCampaigns();
                                    break;
                                case "Change Language":
                                    WalkMeLogger.logDebug("Change Language");
                                    showLanguageDialog();
                                    break;
                                case "Stop Preview":
                                    stopPreview2();
                                    break;
                                case "Go to Step":
                                    showStartingStepDialog();
                                    break;
                                case "Edit Walk-Thru":
                                    try {
                                        JSONObject json = new JSONObject();
                                        json.put("action", "edit_wt");
                                        if (promotion != null && promotion.isWalkthrough()) {
                                            StepPromotion walkthrough = (StepPromotion) promotion;
                                            json.put("promotion_id", walkthrough.getPromotionId());
                                            json.put("promotion_revision_id", walkthrough.getPromotionRevisionId());
                                            json.put("step_idx", walkthrough.getCurrentStepIndex());
                                            json.put("origin", "preview_menu");
                                        }
                                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
                                    } catch (Exception ex) {
                                        WalkMeLogger.logError(ex.getMessage());
                                    }
                                    editWalkThru();
                                    break;
                            }

                            if (menuItems[idx].startsWith("Refresh Campaign")) {
                                WalkMeLogger.logDebug("showSelectAdminActionDialog - Refresh campaign");
                                fetchLanguageAndRefresh();
                            }
                        }
                        dlg.dismiss();
                    }
                    catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dlg, int sumthin) {
                    dlg.dismiss();
                }
            });
            showTitledDialog(builder, "Preview", promotion != null ? getPromotionLabel(promotion) : "");
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    /**
     * Returns the bubble to the ready state and reopens the campaigns list. On a successful fetch,
     * loadCampaigns replaces this presenter.
     */
    private void backToCampaigns() {
        hideUi();
        BubbleState state = ScreenFactory.createReady();
        setBubbleState(state);

        loadCampaigns();
    }

    /**
     * Logs the stop with the campaign's id, type and revision, hides the UI and ends the preview
     * by switching to IdleScreen.
     */
    private void stopPreview2() {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "stop_preview");
            WMPromotionObject promotion = this.promotion;
            if (promotion != null) {
                json.put("promotion_id", promotion.getPromotionId());
                json.put("promotion_type", promotion.getCls() != null ? promotion.getCls().getTypeName() : "");
                json.put("promotion_revision_id", promotion.getPromotionRevisionId());
            }
            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
        WalkMeLogger.logDebug("Stop preview");
        hideUi();

        switchController(new IdleScreen(sdkContext));
    }

    /**
     * The presenter registers for bus events only when an activity is attached. If a campaign is
     * loaded and the campaigns list is not in front, the bubble shows with no element. The
     * language fields are then taken from the app configuration.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {
            sdkContext.getSession().register(this);
            Activity activity = AppContext.getInstance().getCurrentActivity();

            if(promotion != null && !(activity instanceof WMPromotionsActivity)) {
                setBubbleState(ScreenFactory.createWithElement(null));
            }
        }
        // update language meta data
        campaignInfo = AppContext.getInstance().getAppConfig();
        if (campaignInfo != null) {
            selectedLanguage = campaignInfo.getMultilangName();
            languageCode = campaignInfo.getMultilangUrl();
        }
    }

    @Override
    public void onWalkthroughCompleted(StepPromotion promotion) {

    }

    /**
     * Acts only while this controller is active. Type three and four steps show the toggle unless
     * the panel is visible, and the pending-capture step type opens its dialog after a delay. At
     * exactly 20 shows without a transition, the not-found dialog appears once; counts above 20 do
     * nothing until onStepTransition resets the counter. Other steps show the toggle unless the
     * panel is visible.
     */
    @Override
    public void onStepShown(StepPromotion promotion, @NonNull PromotionStep step) {
        changeCount++;
        BaseCampaignPanel panel;
        if(isActive()){
            if (step.isTypeThreeStep() || step.isTypeFourStep()) {
                panel = walkThruView;
                if(panel != null && panel.isShown()){
                    return;
                }
                setBubbleState(ScreenFactory.createToggle(true));
            } else if (step.getStepType() == 6) {
                // step is pending capture
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 500 ms after the step is shown.
                        showPendingCaptureDialog();
                    }
                }, 500);

            } else if (changeCount >= 20){
                if (changeCount == 20) {
                    panel = walkThruView;
                    if (panel == null || !panel.isShown()) {
                        setBubbleState(ScreenFactory.createToggle(false));
                    }
                    // The dialog is shown even when the panel is visible; only the toggle bubble
                    // is skipped.
                    showStepNotFoundDialog();
                }
            } else {
                panel = walkThruView;
                if(panel != null && panel.isShown()) return;
                setBubbleState(ScreenFactory.createToggle(true));
            }
        }
    }

    /**
     * Resets the not-found counter on every transition. A highlight is drawn only when there is a
     * candidate and an activity, and only for an automation-enabled step that is paused. A tap
     * inside the element removes the overlay and resumes the automatic step.
     */
    @Override
    public void onStepTransition(StepPromotion promotion, PromotionStep previousStep, @NonNull final PromotionStep currentStep, @Nullable ElementHighlight highlightCandidate) {
        final Activity activity = AppContext.getInstance().getCurrentActivity();
        changeCount = 0;
        if (highlightCandidate == null || activity == null){

            return;
        }
        try {
            if (currentStep.isAutomationEnabled() && currentStep.isAutomationPaused()) {
                final Rect rect  = new Rect();
                // A web element's bounds come from its snapshot frame; a native element's come
                // from its global visible rectangle.
                if (highlightCandidate.usesDescription()){
                    CampaignItem campaignItem = highlightCandidate.getElement();
                    if (campaignItem != null) {
                        ElementDescription elemDesc = campaignItem.getExperienceData();
                        if (elemDesc != null) {
                            ElementSnapshot snapshot = elemDesc.getWebElemDesc();
                            if (snapshot != null){
                                snapshot.getFrame().round(rect);
                            }
                        }
                    }
                }
                else if(highlightCandidate.getView() != null){
                    highlightCandidate.getView().getGlobalVisibleRect(rect);
                }
                final boolean isScrollView = ViewUtils.hasFrontView();


                ViewGroup parent = null;
                // Over a front popup, the overlay goes into that popup's view and the rectangle is
                // shifted into the top-level view's window coordinates. For example, global left
                // 300 with the view at x 100 becomes left 200.
                if(isScrollView && highlightCandidate.getView() != null){
                    parent = (ViewGroup) ViewUtils.getFrontPopupView();
                    View view = ViewUtils.getTopLevelView(highlightCandidate.getView());
                    int[] loc = new int[2];
                    view.getLocationInWindow(loc);
                    rect.left -= loc[0];
                    rect.right -= loc[0];
                    rect.top -= loc[1];
                    rect.bottom -= loc[1];
                    highlightView = new HighlightView(activity, rect, view.getWidth(), view.getHeight(), null, true);
                    highlightView.setLayoutParams(new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight()));
                }
                else{
                    // Otherwise the overlay spans the decor view, and the rectangle stays in
                    // global coordinates.
                    parent = (ViewGroup) ViewUtils.getDecorView2(activity);
                    if(parent != null){
                        highlightView = new HighlightView(activity, rect, parent.getWidth(), parent.getHeight(), null, true);
                    }
                }

                if(parent != null){
                    parent.addView(highlightView);
                }
                View view = highlightView;
                if(view != null) {

                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, @NonNull MotionEvent motionEvent) {
                            // Raw screen coordinates match the global rectangle. When a front view
                            // is used, local coordinates are also tried, because that rectangle
                            // was shifted. Returning false lets the tap reach the element beneath.
                            if(rect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY()) || (isScrollView && rect.contains((int)motionEvent.getX(), (int)motionEvent.getY()))){

                                clearHighlight();
                                CampaignDecider.getInstance().resumeAutoStep();
                                return false;
                            }
                            // touches outside the highlighted element are consumed
                            return true;
                        }
                    });
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    /**
     * Runs only when no steps were edited. A non-empty title is handed to handleConnectCta, and an
     * empty one triggers the campaign's post actions.
     */
    @Override
    public void onStepTitleChanged(@NonNull StepPromotion promotion, @Nullable String title) {
        try {
            if (promotion.countEditedSteps() == 0) {
                if (!TextUtils.isEmpty(title)) {
                    CampaignDecider.getInstance().handleConnectCta(title, promotion);
                } else {
                    CampaignDecider.getInstance().runPostActions(promotion);
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("Failed to handle post actions: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onWalkthroughClosed(StepPromotion promotion, boolean finished) {

    }

    /**
     * Called by the preview panel; the chosen step becomes the restart point for a refresh that
     * may show the AutoSteps dialog.
     */
    @Override
    public void onStepSelected(Integer stepIndex) {
        this.stepIndex = stepIndex;
        fetchLanguageAndRefresh();
    }

    /**
     * The base class handles the event first; every case here catches its own errors, so one
     * failing case does not affect the others.
     */
    @Override
    public void onEvent(@NonNull String key, @NonNull Bundle data) {
        super.onEvent(key, data);

        try {
            long promotionId;
            BubbleState state;
            switch (key) {
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    try {
                        int promotionsState = data.getInt("state");
                        JSONObject json = new JSONObject();
                        // State 1 is the preview list and any other value is treated as the
                        // simulate list, matching the activity_state that loadCampaigns passes.
                        json.put("action", promotionsState == 1 ? "preview_screen_exit" : "simulate_screen_exit");
                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
                    } catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }

                    try {
                        switchController(new IdleScreen(sdkContext));
                    } catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }
                    break;
                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    try {
                        // Returning here leaves onEvent early, which has the same effect as break
                        // because nothing follows the switch.
                        if (walkThruView == null || promotion == null || promotion.getCls() != PromotionType.PromotionClass.SWT)
                            return;
                        walkThruView.refreshLayout();
                    } catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }
                    break;
                case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN":
                    try {
                        final long[] promotionIds = data.getLongArray("promotions");
                        final long[] goalIds = data.getLongArray("goals");
                        int promotionsState = data.getInt("state");
                        Handler h;
                        Runnable r;
                        // State 2 saves the chosen promotion and goal ids, then opens the simulate
                        // dialog. State 1 previews a single campaign. Any other state is ignored.
                        // Both states run their work 500 ms later.
                        switch (promotionsState) {
                            case 2:

                                // This handler uses the current thread's looper, while the preview
                                // branch posts explicitly to the main looper.
                                h = new Handler();
                                r = new Runnable() {
                                    public void run() {
                                        try {
                                            ArrayList<WMPromotionObject> promotions = PromotionCache.getInstance().getPromotions();
                                            JSONObject json = new JSONObject();
                                            json.put("action", "start_simulate");
                                            json.put("num_of_available_promotions", promotions != null ? promotions.size() : 0);
                                            if (promotionIds != null) {
                                                json.put("num_of_promotions", promotionIds.length);
                                            }
                                            if (goalIds != null) {
                                                json.put("num_of_goals", goalIds.length);
                                            }
                                            List<ScreenItem> availableGoals = PromotionCache.getInstance().getEventList();
                                            if (availableGoals != null) {
                                                json.put("num_of_available_goals", availableGoals.size());
                                            }
                                            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
                                        } catch (Exception ex) {
                                            WalkMeLogger.logError(ex.getMessage());
                                        }

                                        StringBuilder promoIdsStringBuilder = new StringBuilder();
                                        if (promotionIds != null) {
                                            for (long promoId : promotionIds) {
                                                promoIdsStringBuilder.append(promoId).append(",");
                                            }
                                        }
                                        saveSimulatePromotions(promoIdsStringBuilder.toString());

                                        StringBuilder goalIdsStringBuilder = new StringBuilder();
                                        if (goalIds != null) {
                                            for (long goalId : goalIds) {
                                                goalIdsStringBuilder.append(goalId).append(",");
                                            }
                                        }
                                        saveGoalIds(goalIdsStringBuilder.toString());

                                        showSimulateDialog();
                                    }
                                };
                                break;

                            case 1:

                                // Preview needs exactly one id and a loaded promo data set;
                                // otherwise the event is dropped before the bubble changes.
                                if (promotionIds == null || promotionIds.length != 1) {
                                    return;
                                }
                                if (PromotionManager.getInstance().getPromoSet() == null) return;
                                state = ScreenFactory.createActive();
                                setBubbleState(state);

                                h = new Handler(Looper.getMainLooper());
                                r = new Runnable() {
                                    public void run() {
                                        // The campaign is looked up in the cache that
                                        // loadCampaigns filled. A first selection shows the
                                        // AutoSteps dialog without a cancel button, or starts with
                                        // canResume false.
                                        promotion = PromotionCache.getInstance().findPromotion(promotionIds[0]);

                                        try {
                                            JSONObject json = new JSONObject();
                                            json.put("action", "preview_selected");
                                            if (promotion != null) {
                                                json.put("promotion_id", promotion.getPromotionId());
                                                json.put("promotion_type", promotion.getCls() != null ? promotion.getCls().getTypeName() : "");
                                                json.put("promotion_revision_id", promotion.getPromotionRevisionId());
                                            }
                                            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
                                        } catch (Exception ex) {
                                            WalkMeLogger.logError(ex.getMessage());
                                        }

                                        if (promotion != null) {
                                            if (promotion.isCampaignHasAutoSteps()) {
                                                showAutoStepsDialog(false);
                                            } else {
                                                startPromotion(promotion, false);
                                            }
                                        }
                                    }
                                };
                                break;
                            default:
                                return;
                        }
                        h.postDelayed(r, 500);
                    } catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }
                    break;
                case "walkme.sdk.KEY_SHOUTOUT_STARTED":
                    try {
                        promotionId = data.getLong("walkme.sdk.PROMOTION_ID");
                        // A missing id reads as 0 and is ignored.
                        if (promotionId == 0) {
                            return;
                        }
                        final WMPromotionObject onChosePromotion = PromotionCache.getInstance().findPromotion(promotionId);
                        // For a walkthrough, the panel moves to its current step and this
                        // presenter registers for its callbacks; the bubble gets that
                        // walkthrough's element data unless the panel is visible. Other campaigns
                        // get an element-less bubble.
                        if (onChosePromotion != null && onChosePromotion.isWalkthrough()) {
                            if(walkThruView != null && walkThruView instanceof PreviewCampaignView && onChosePromotion instanceof StepPromotion) {
                                PromotionStep currentStep = ((StepPromotion)onChosePromotion).getCurrentStep();
                                if (currentStep != null) {
                                    ((PreviewCampaignView) walkThruView).selectItem(currentStep.getStepUuid());
                                }
                            }
                            CampaignDecider.getInstance().setWalkthroughListener(PowerModePresenter.this);
                            StepPromotion walkthrough = (StepPromotion) onChosePromotion;
                            final ElementData elementData = new ElementData(walkthrough, false, isNotSwtStep(walkthrough), true);

                            if(walkThruView != null && walkThruView.isShown()){
                                state = ScreenFactory.createHidden();
                            } else {
                                state = ScreenFactory.createWithElement(elementData);
                            }
                        } else {
                            if(walkThruView != null && walkThruView.isShown()){
                                state = ScreenFactory.createHidden();
                            } else {
                                state = ScreenFactory.createWithElement(null);
                            }
                        }

                        setBubbleState(state);

                        // A connected campaign is also handed to the panel, but only when the
                        // panel is a PreviewCampaignView.
                        if(onChosePromotion != null && onChosePromotion.getPromotionEventsData().isConnected()){
                            if(walkThruView != null && walkThruView instanceof PreviewCampaignView){
                                PreviewCampaignView previewCampaignView = ((PreviewCampaignView) walkThruView);
                                previewCampaignView.setConnectedPromotion(onChosePromotion);
                            }
                        }
                    } catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }
                    break;
                case "walkme.sdk.IS_APP_FOREGROUND":
                    try {
                        // A missing flag counts as foreground. Going to the background closes a
                        // visible panel.
                        boolean isForeground = data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                        if (!isForeground) {
                            if (walkThruView != null && walkThruView.isShown()) {
                                walkThruView.close();
                            }
                        }
                    } catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }
                    break;
            }
        } catch (Exception ex){
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    /**
     * Removes any highlight, then loads the translations kept in OfflineCache back into
     * TranslationManager; the language and refresh paths load other sets into the same manager.
     */
    @Override
    public void onStop() {
        super.onStop();
        clearHighlight();
        JSONObject translations = OfflineCache.getInstance().getJson("TRANSLATION_DATA");
        if(translations != null){
            TranslationManager.getInstance().load(translations);
        }
    }

    /**
     * Moves the panel to the started step. When the panel is not visible, the toggle bubble is
     * shown at once. On the next main-looper pass the bubble gets the step's element data with
     * canResume false, or stays hidden while the panel is visible.
     */
    @Override
    public void onStepStarted(@NonNull StepPromotion mrtPromotion) {
        final ElementData elementData = new ElementData(mrtPromotion, false, isNotSwtStep(mrtPromotion), false);

        if (walkThruView != null && walkThruView instanceof PreviewCampaignView) {
            PromotionStep currentStep = mrtPromotion.getCurrentStep();
            if (currentStep != null) {
                ((PreviewCampaignView) walkThruView).selectItem(currentStep.getStepUuid());
            }
        }
        if(walkThruView == null || !walkThruView.isShown()){
            setBubbleState(ScreenFactory.createToggle(false));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BubbleState state;
                if(walkThruView != null && walkThruView.isShown()){
                    state = ScreenFactory.createHidden();
                } else {
                    state = ScreenFactory.createWithElement(elementData);
                }
                setBubbleState(state);
            }
        });
    }

    /**
     * The index is ignored; editWalkThru works from CampaignDecider's current step.
     */
    @Override
    public void onEditRequested(Integer stepIndex) {
        editWalkThru();
    }

    /**
     * Does nothing beyond the base class when there is no activity or the campaigns list is in
     * front. An SWT campaign outside compact mode hides the bubble and shows the panel, building
     * it on first use with the data store's edit flag. Everything else opens the preview menu.
     */
    @Override
    public void show() {
        super.show();
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if( !(activity instanceof WMPromotionsActivity) && activity != null){
            if(promotion != null && promotion.getCls() == PromotionType.PromotionClass.SWT && !ViewUtils.isCompactMode()) {
                setBubbleState(ScreenFactory.createHidden());
                if (walkThruView == null) {
                    boolean isAllowToEdit = sdkContext.getDataStore().canEdit();
                    walkThruView = new PreviewCampaignView(activity, promotion, this, isAllowToEdit);
                }
                walkThruView.show();
            } else {
                showPreviewMenu();
            }
        }
    }

    /**
     * Acts only when CampaignDecider's current campaign is a walkthrough. It logs the step info,
     * then shows the bubble with element data flagged true and indexed by the current changeCount.
     */
    @Override
    public void onBubbleLongClicked() {
        super.onBubbleLongClicked();
        WMPromotionObject promotion = CampaignDecider.getInstance().getCurrentPromotion();
        if(promotion != null && promotion.isWalkthrough()){
            StepPromotion walkthrough = (StepPromotion)promotion;
            try {
                JSONObject json = new JSONObject();
                json.put("action", "wt_step_info");
                json.put("promotion_id", promotion.getPromotionId());
                json.put("promotion_revision_id", promotion.getPromotionRevisionId());
                if (walkthrough.getCurrentStep() != null) {
                    json.put("step_type", walkthrough.getCurrentStep().getStepType());
                }
                json.put("step_idx", walkthrough.getCurrentStepIndex());
                json.put("origin", "preview");
                PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, json);
            } catch (Exception ex) {
                WalkMeLogger.logError(ex.getMessage());
            }

            ElementData elementData = new ElementData(walkthrough, true, isNotSwtStep(walkthrough), false);
            elementData.setIndex(changeCount);
            setBubbleState(ScreenFactory.createWithElement(elementData));
        }
    }

    /**
     * Clears a picked step when CampaignDecider has moved to a different campaign than the one
     * previewed, so the refresh does not apply an index from the other campaign.
     */
    @Override
    public void refreshCampaign() {
        WMPromotionObject promotionObject = CampaignDecider.getInstance().getCurrentPromotion();
        if (promotion != null && promotionObject != null && promotion.getPromotionId() != promotionObject.getPromotionId()) {
            stepIndex = null;
        }
        fetchLanguageAndRefresh();
    }

    @Override
    public void stopPreview() {
        stopPreview2();
    }

    /**
     * When the panel is dismissed, the bubble returns with no element unless the panel still
     * reports shown.
     */
    @Override
    public void onDismissed() {
        BubbleState state;
        if (walkThruView != null && walkThruView.isShown()) {
            state = ScreenFactory.createHidden();
        } else {
            state = ScreenFactory.createWithElement(null);
        }

        setBubbleState(state);
    }

    /**
     * A visible panel consumes the back press and is dismissed; otherwise the base class decides.
     */
    @Override
    public boolean onBackPressed() {
        if (walkThruView != null && walkThruView.isShown()) {
            walkThruView.dismiss(true);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Restores the bubble first, then opens the language chooser.
     */
    @Override
    public void changeLanguage() {
        onDismissed();
        showLanguageDialog();
    }

    @Override
    public void previewAnotherCampaign() {
        backToCampaigns();
    }

}
