/*
 * Runs an edit session over a step-based promotion. The constructor registers the promotion,
 * builds a hint overlay for SWT promotions, and tells CampaignDecider to start at a chosen step.
 * Playback events then arrive here and drive the floating bubble, the hint overlay and a highlight
 * overlay for paused automated steps. Menu and dialog choices send pm_action events and hand
 * control to a capture, save or presenter controller through switchController, passing the same
 * walkthrough and asset map along. While the hint overlay is showing, the bubble is set to hidden.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements both listener interfaces, so one instance receives playback events from
 * CampaignDecider and callbacks from the SWT hint overlay.
 */
public class WalkthroughEditController extends BaseCaptureController implements WalkthroughPlayer.WalkthroughListener, SwtHintOverlay.OverlayListener {

    /**
     * Stays null when the one-argument constructor is used, so every action that switches
     * controllers checks it first.
     */
    @Nullable
    private StepPromotion walkthrough = null;
    /**
     * Incremented on every onStepShown call and never reset here. Reaching exactly 20 shows the
     * can't-find dialog once, and onBubbleLongClicked passes the current value on as the bubble
     * data's index.
     */
    private int notFoundCount = 0;
    /**
     * The same singleton that other methods reach through CampaignDecider.getInstance().
     */
    private CampaignDecider stateManager = CampaignDecider.getInstance();
    /**
     * Created in onStepTransition for paused automated steps and cleared by dismissOverlay, which
     * also nulls it so repeated calls do nothing.
     */
    @Nullable
    private HighlightView highlightOverlay = null;
    /**
     * The full constructor replaces this empty default with the caller's map, and that map is
     * handed unchanged to every capture and save controller, so assets carry across controller
     * switches.
     */
    private HashMap<String, byte[]> assetCache = new HashMap<>();

    /**
     * Set only for SWT promotions when an activity exists. While it is null, the step-display
     * paths fall back to the bubble, and onResume opens the step menu instead.
     */
    private BaseCampaignPanel hintOverlay;


    public WalkthroughEditController(SdkContext sdkContext) {
        super(sdkContext);
    }

    /**
     * Order matters: the overlay is built and optionally opened at startingPosition first, then
     * the promotion is registered, and only then is the decider moved to startingPosition with
     * this controller as listener.
     */
    public WalkthroughEditController(SdkContext sdkContext, StepPromotion walkthrough, int startingPosition, boolean show_dlg, HashMap<String, byte[]> assetCache) {
        this(sdkContext);
        this.walkthrough = walkthrough;
        this.assetCache=assetCache;
        Activity act = AppContext.getInstance().getCurrentActivity();

            if ((act!=null)&&(walkthrough.isSWT())&& this.walkthrough !=null) {
                // Edit rights from the data store decide whether the overlay is built in edit
                // mode.
                boolean isEditMode = this.sdkContext.getDataStore().canEdit();
                this.hintOverlay = new SwtHintOverlay(act, this.walkthrough, this, isEditMode);
                if (show_dlg) {
                    ((SwtHintOverlay) this.hintOverlay).openAtStep(startingPosition,0);
                }
            }
        this.registerPromotion(walkthrough);
        applyStepIndex(walkthrough, startingPosition);
    }

    /**
     * Moves CampaignDecider to the given step and re-registers this controller as its listener, so
     * events for the jumped-to step come here.
     */
    private void applyStepIndex(StepPromotion walkthrough, int step) {
        CampaignDecider.getInstance().startFromStep(walkthrough, step);
        CampaignDecider.getInstance().setWalkthroughListener(this);
    }

    /**
     * Seeds a local id set with the promotion's own id and lets the current promo data set add
     * linked and action-linked promotions to it. If there is no promo set, nothing is collected,
     * and the set is not kept after the call.
     */
    private void registerPromotion(WMPromotionObject walkthrough) {
        Set<Long> suppressIds = new HashSet<>();
        suppressIds.add(walkthrough.getPromotionId());
        PromoDataSet campaign = PromotionManager.getInstance().getPromoSet();
        if (campaign != null) {
            campaign.collectLinks(walkthrough, suppressIds);
            campaign.collectActionLinks(walkthrough, suppressIds);
        }
    }

    /**
     * Builds an edit menu for the decider's current step and shows it from a main-looper post,
     * titled with the promotion's name and position. Any exception is logged rather than thrown.
     */
    private void showStepMenu(Context context) {
        try {
            final AlertDialog.Builder menuBuilder = new AlertDialog.Builder(context, DialogTheme.ALERT);
            // Falls back to step 0 when the decider has no current promotion.
            int index = stateManager.getCurrentPromotion() != null ? ((StepPromotion)stateManager.getCurrentPromotion()).getCurrentStepIndex() : 0;

            String[] optionsAll = {
                    "Recapture step",
                    "Add step before",
                    "Add step after",
                    "Save all edits",
                    "Discard all edits"
            };

            // When the current step is not WT, the first option is dropped. For example, the menu
            // then has four entries starting at "Add step before".
            String[] noTypeSixOptions = stateManager.getCurrentPromotion() != null && !stateManager.getCurrentPromotion().isCurrentStepWT() ?
                    Arrays.copyOfRange(optionsAll, 1, optionsAll.length) : optionsAll;

            // Click action handler
            final int stepToChange = index;
            // The step index is captured when the menu is built, not when an entry is tapped.
            menuBuilder.setItems(noTypeSixOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int step = stepToChange;
                    int selected = which;
                    // Without the recapture option every index is shifted down by one
                    if (stateManager.getCurrentPromotion() != null && !stateManager.getCurrentPromotion().isCurrentStepWT()) {
                        // Example: in the four-entry menu, tapping "Save all edits" gives which =
                        // 2, which is shifted to 3 so it reaches the save case.
                        selected++;
                    }
                    // The last argument to WalkthroughCaptureController is 1 for recapture, 2 for
                    // add-before and 3 for add-after. Only the target step differs between these
                    // cases.
                    switch (selected) {
                        case 0:
                            WalkMeLogger.logDebug("Recapture step");
                            trackAction("recapture_step");
                            if (WalkthroughEditController.this.walkthrough != null) {
                                switchController(new WalkthroughCaptureController(sdkContext, walkthrough, stepToChange, step, 1, assetCache));
                            }
                            break;

                        case 1:
                            WalkMeLogger.logDebug("Add step before");
                            trackAction("add_step_before");
                            if (WalkthroughEditController.this.walkthrough != null) {
                                switchController(new WalkthroughCaptureController(WalkthroughEditController.this.sdkContext, walkthrough, stepToChange, step, 2, assetCache));
                            }
                            break;

                        case 2:
                            WalkMeLogger.logDebug("Add step after");
                            // For add-after, the target becomes index + 1 (for example, step 2
                            // becomes 3), while stepToChange still passes the original index.
                            step++;
                            trackAction("add_step_after");
                            if (WalkthroughEditController.this.walkthrough != null) {
                                switchController(new WalkthroughCaptureController(WalkthroughEditController.this.sdkContext, walkthrough, stepToChange, step, 3, assetCache));
                            }
                            break;

                        case 3:
                            WalkMeLogger.logDebug("Save all edits");
                            saveEdits();
                            dismissDialogs();
                            break;

                        case 4:
                            WalkMeLogger.logDebug("Discard all edits");
                            WalkthroughEditController.this.dismissDialogs();
                            // showUnsavedEdits posts its dialog to the main looper, so the
                            // dismissDialogs calls here and below run before that dialog is shown.
                            showUnsavedEdits();
                            break;
                    }

                    // Runs after every case: the menu, any other dialogs and the highlight overlay
                    // are all removed, even when a case has already dismissed dialogs.
                    dialog.dismiss();
                    WalkthroughEditController.this.dismissDialogs();
                    dismissOverlay();
                }
            });

            // Cancel only reports a cancel_pm_menu event with origin "edit" and closes the menu.
            // No controller switch happens.
            menuBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        JSONObject body = new JSONObject();
                        body.put("action", "cancel_pm_menu");
                        body.put("origin", "edit");
                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, body);
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.getMessage());
                    }

                    dialog.dismiss();
                }
            });

            // The title is built when the post runs, so it shows the step position at that moment.
            // Nothing is shown if the walkthrough is null.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (walkthrough != null) {
                        showTitledDialog(menuBuilder, "Edit", describePromotion(walkthrough));
                    }
                }
            });
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Sends a pm_action event carrying the action and, when a walkthrough exists, its id,
     * revision, current step index and edited-step count. JSON or send failures are logged, not
     * propagated.
     */
    private void trackAction(String action) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", action);

            if (this.walkthrough != null) {
                body.put("promotion_id", this.walkthrough.getPromotionId());
                if (this.walkthrough.getCls()!= null) {
                    // The type name is added only when the promotion class is set.
                    body.put("promotion_type",this.walkthrough.getCls().getTypeName());
                }
                body.put("promotion_revision_id", this.walkthrough.getPromotionRevisionId());
                body.put("step_idx", this.walkthrough.getCurrentStepIndex());
                body.put("num_of_edits", this.walkthrough.countEditedSteps());
            }

            PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, body);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Example: a walkthrough named Tour at step index 2 of 5 gives "\"Tour\" (3/5) ". A
     * non-walkthrough gives only the opening quote, and an exception leaves whatever part was
     * already appended.
     */
    private String describePromotion(WMPromotionObject promo) {
        StringBuilder strTitle = new StringBuilder();
        strTitle.append("\"");
        try {
            if (promo.isWalkthrough()) {
                StepPromotion wt = (StepPromotion) promo;
                strTitle.append(promo.getName());
                strTitle.append("\"");
                strTitle.append(" (");
                // The index is shown one-based.
                strTitle.append(wt.getCurrentStepIndex() + 1);
                strTitle.append("/");
                strTitle.append(wt.getStepCount());
                strTitle.append(") ");
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }
        return strTitle.toString();
    }

    private void dismissOverlay() {
        if (this.highlightOverlay != null) {
            ViewUtils.removeViewFromParent(this.highlightOverlay);
            this.highlightOverlay = null;
        }
    }

    /**
     * The save_edits event is sent even when the handoff is skipped. The handoff to
     * ElementSaveController needs both a walkthrough and a name.
     */
    private void saveEdits() {
        trackAction("save_edits");
        try {
            if (this.walkthrough != null && this.walkthrough.getName() != null) {
                switchController(new ElementSaveController(sdkContext, this.walkthrough.getName(), this.walkthrough.getPromotionId(), this.walkthrough, this.assetCache));
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to save edits: %s", e.getMessage());
        }
    }


    /**
     * Does nothing when there is no current activity.
     */
    private void showMenuForActivity() {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity != null) {
            showStepMenu(activity);
        }
    }

    /**
     * Asks the user to capture an element for the decider's current step. The Capture button is
     * added only with edit rights, and it switches to a recapture (mode 1) at that step's index.
     */
    private void showPendingCapture() {
        final Activity activity = AppContext.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.ALERT);
        builder.setTitle("This Step is Pending Capture");

        // wt is null when the current promotion is not a StepPromotion. The index then falls back
        // to 0 and the dialog has no message.
        StepPromotion wt = stateManager.getCurrentPromotion() instanceof StepPromotion ? (StepPromotion) stateManager.getCurrentPromotion() : null;
        PromotionStep step = null;
        if (wt != null) {
            step = wt.getCurrentStep();
        }

        if (step != null) {
            builder.setMessage("Capture an element for the step with text <<" + step.getDisplayText() + ">>");
        }

        int selectedStepIndex = wt != null ? wt.getCurrentStepIndex() : 0;
        if (sdkContext.getDataStore().canEdit()) {
            // Copied into a final local so the click listener can use it.
            final int capturedIndex = selectedStepIndex;
            builder.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (walkthrough != null) {
                        switchController(new WalkthroughCaptureController(sdkContext, walkthrough, capturedIndex, capturedIndex, 1, assetCache));
                    }
                    dismissDialogs();
                }
            });
        }

        // Cancel only closes the dialog, leaving this controller active.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        });

        this.showDialog(builder);
    }

    /**
     * Shows the one-based step number, and the screen filter and element label when the step has a
     * current element. Returns without a dialog when there is no activity or the current promotion
     * is not a StepPromotion.
     */
    private void showCantFindStep() {
        final Context context = AppContext.getInstance().getCurrentActivity();
        if (context == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, DialogTheme.ALERT);
        StepPromotion wt = stateManager.getCurrentPromotion() instanceof StepPromotion ? (StepPromotion) stateManager.getCurrentPromotion() : null;

        if (wt != null) {
            builder.setTitle("Can't Find Step - " + (wt.getCurrentStepIndex() + 1));
            PromotionStep step = wt.getCurrentStep();
            if (step != null && step.getCurrentElement()!=null) {
                builder.setMessage("Screen: " + step.getFilterView() + "\nText: " + step.getCurrentElement().getLabel());
            }

            if (sdkContext.getDataStore().canEdit()) {
                // Shown only with edit rights. It reopens the edit menu in the same context.
                builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showStepMenu(context);
                    }
                });
            }

            builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing.
                }
            });

            this.showDialog(builder);
        }
    }

    /**
     * Save runs saveEdits. Discard sends a discard_edits event and switches to PowerModePresenter
     * for the same walkthrough, without passing the asset map along.
     */
    private void showUnsavedEdits() {
        final Activity activity = AppContext.getInstance().getCurrentActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.ALERT);
        builder.setTitle("You Have Unsaved Edits");
        builder.setMessage("Save your changes before you go. Unsaved changes will be lost");

        builder.setPositiveButton("save edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveEdits();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("discard edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackAction("discard_edits");
                if (walkthrough != null) {
                    switchController(new PowerModePresenter(sdkContext, walkthrough));
                }
                dialog.dismiss();
            }
        });

        // Posted rather than shown directly, so it appears after the dismissDialogs calls that
        // onLeave and the menu's discard case make right before or after calling here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * Acts only when there is an activity. It re-registers as the decider's listener and then
     * refreshes either the bubble or the hint overlay for the current step.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            CampaignDecider.getInstance().setWalkthroughListener(this);
            Activity activity = AppContext.getInstance().getCurrentActivity();
            // Skips the display update while the promotions list screen is in front.
            if (this.walkthrough != null &&  !(activity instanceof WMPromotionsActivity)) {
                WMPromotionObject promotion = CampaignDecider.getInstance().getCurrentPromotion();
                ElementData data = null;
                if (promotion != null && promotion.isWalkthrough()) {
                    data = new ElementData((StepPromotion) promotion,false,true,false);
                }
                // When the SWT overlay can show the current step, the element data is dropped and
                // the overlay displays the step by its uuid instead.
                if ((this.hintOverlay!=null)&&(this.hintOverlay instanceof SwtHintOverlay)&& this.walkthrough.getCurrentStep()!=null){
                    data = null;
                   ((SwtHintOverlay) this.hintOverlay).showStep(this.walkthrough.getCurrentStep().getStepUuid());
                }

                // The bubble is hidden whenever the hint overlay is visible, to avoid showing both
                // at once; the same rule recurs in onStepStarted and onBubbleLongClicked.
                setBubbleState(this.hintOverlay!=null && this.hintOverlay.isShown() ? ScreenFactory.createHidden() : ScreenFactory.createWithWalkthroughElement(data));
            }
        }
    }

    @Override
    public void onWalkthroughCompleted(StepPromotion promo) {

    }

    /**
     * Counts every call, including those for type three and four steps, which show a toggle and
     * return before the threshold check. Type 6 steps also schedule the pending-capture dialog 500
     * ms later on the main thread.
     */
    @Override
    public void onStepShown(StepPromotion promo, PromotionStep step) {
        notFoundCount += 1;
        if (isActive()) {
            if (step.isTypeThreeStep() || step.isTypeFourStep()) {
                setBubbleState(ScreenFactory.createToggle(true));
                return;
            } else if (step.getStepType()==6){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPendingCapture();
                    }
                }, 500);
            }

            // Example: calls 1 to 19 show toggle(true) unless the overlay is showing. Call 20
            // shows toggle(false) and the can't-find dialog. Calls 21 onward change nothing.
            if (notFoundCount >= 20) {
                if (notFoundCount == 20) {
                    if (this.hintOverlay == null || !this.hintOverlay.isShown()) {
                        setBubbleState(ScreenFactory.createToggle(false));
                    }
                    showCantFindStep();
                }
            } else {
                if (this.hintOverlay == null || !this.hintOverlay.isShown()) {
                    setBubbleState(ScreenFactory.createToggle(true));
                }
            }
        }
    }

    /**
     * The bubble toggle is turned off on every transition unless the hint overlay is showing. The
     * highlight overlay is built only when the target step has automation enabled and paused.
     */
    @Override
    public void onStepTransition(StepPromotion promotion, PromotionStep fromStep, PromotionStep toStep, @Nullable ElementHighlight elem) {
        if ((this.hintOverlay == null || !this.hintOverlay.isShown())){
            this.setBubbleState(ScreenFactory.createToggle(false));
        }
        try {
            if (toStep.isAutomationEnabled() && toStep.isAutomationPaused()) {
                final Activity activity = AppContext.getInstance().getCurrentActivity();
                if (activity == null) {
                    return;
                }

                final Rect bounds = new Rect();

                // Bounds come from the web element description's frame (rounded) or from the
                // view's global visible rect. With no element, the Rect stays empty.
                if (elem != null) {
                    if (elem.usesDescription()) {
                        if ((elem.getElement() != null) && (elem.getElement().getExperienceData() != null) && (elem.getElement().getExperienceData().getWebElemDesc() != null)) {
                            elem.getElement().getExperienceData().getWebElemDesc().getFrame().round(bounds);
                        }
                    } else if (elem.getView() != null) {
                        elem.getView().getGlobalVisibleRect(bounds);
                    }
                }

                ViewGroup parent = null;

                // When a front popup exists, the overlay goes into that popup and bounds are made
                // relative to the element's top-level view. Example: global left 300 with the
                // window x at 100 gives left 200.
                final boolean useDialog = ViewUtils.hasFrontView();
                if (useDialog) {
                    if (elem != null && elem.getView() != null) {
                        parent = (ViewGroup) ViewUtils.getFrontPopupView();
                        View realView = ViewUtils.getTopLevelView(elem.getView());
                        int[] location = new int[2];
                        realView.getLocationInWindow(location);

                        bounds.left -= location[0];
                        bounds.right -= location[0];
                        bounds.top -= location[1];
                        bounds.bottom -= location[1];

                        int viewWidth = realView.getWidth();
                        int viewHeight = realView.getHeight();

                        // Create overlay.
                        this.highlightOverlay = new HighlightView(activity, bounds, viewWidth, viewHeight, null, true);
                        // The overlay is sized to the top-level view it covers.
                        this.highlightOverlay.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, viewHeight));
                    }
                } else {
                    // Without a popup, the overlay covers the activity's decor group at the
                    // group's current size.
                    parent = ViewUtils.getDecorGroup(activity);

                    if (parent != null) {
                        this.highlightOverlay = new HighlightView(activity, bounds, parent.getWidth(), parent.getHeight(), null, true);
                    }
                }

                // In the popup case with no element view, no overlay is created, so nothing is
                // added and no touch handling is set.
                if (parent != null && this.highlightOverlay != null) {
                    parent.addView(this.highlightOverlay);
                }

                if (this.highlightOverlay != null) {
                    // The first test uses raw screen coordinates, which match the global bounds of
                    // the decor case. The second accepts view-local coordinates in the popup case,
                    // where bounds were shifted into window space.
                    this.highlightOverlay.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Swallow touches outside the highlighted element
                            if (!bounds.contains((int) event.getRawX(), (int) event.getRawY()) && !(useDialog && bounds.contains((int) event.getX(), (int) event.getY()))) {
                                return true;
                            }

                            // A touch on the element removes the overlay and resumes the automated
                            // step. Returning false leaves the touch unconsumed.
                            dismissOverlay();
                            CampaignDecider.getInstance().resumeAutoStep();
                            return false;
                        }
                    });
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Runs only while no step has been edited. A non-empty title goes to handleConnectCta, and an
     * empty or null title runs post actions for the current promotion.
     */
    @Override
    public void onStepTitleChanged(StepPromotion promo, @Nullable String stepTitle) {
        try {
            if (promo.countEditedSteps() == 0) {
                if (!TextUtils.isEmpty(stepTitle)) {
                    CampaignDecider.getInstance().handleConnectCta(stepTitle, promo);
                } else {
                    CampaignDecider.getInstance().runPostActions(stateManager.getCurrentPromotion());
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to handle post actions: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onWalkthroughClosed(StepPromotion p, boolean done) {

    }

    /**
     * Clears dialogs and the highlight, moves the decider to the selected step, and keeps the SWT
     * overlay's selection in step with it.
     */
    @Override
    public void onStepSelected(Integer selected) {
        dismissDialogs();
        dismissOverlay();
        if (walkthrough != null) {
            applyStepIndex(walkthrough, selected);
        }
        if ((this.hintOverlay!=null)&&(this.hintOverlay instanceof SwtHintOverlay)){
            ((SwtHintOverlay) this.hintOverlay).selectStep(selected);
        }
    }

    /**
     * The base class handles the event first, and then this controller applies its own handling
     * for the two keys below.
     */
    @Override
    public void onEvent(String evt, Bundle params) {
        super.onEvent(evt, params);

        switch (evt) {
            case "walkme.sdk.IS_APP_FOREGROUND":
                // A missing key counts as foreground, so the overlay is closed only on an explicit
                // false.
                boolean foreground = params.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                if (!foreground) {
                    if (hintOverlay != null && hintOverlay.isShown()) {
                        hintOverlay.close();
                    }
                }
                break;

            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                try {
                    Activity act = AppContext.getInstance().getCurrentActivity();
                    if (act==null){
                        return;
                    }
                    // After a configuration change, a new overlay is built for the current
                    // activity and replaces the old reference, then shows the current step. With
                    // no activity, the method returns early.
                    if ((this.walkthrough!=null)&&(this.walkthrough.getCls()== PromotionType.PromotionClass.SWT)&&(this.walkthrough.getCurrentStep() !=null)){
                        boolean isEditMode = sdkContext.getDataStore().canEdit();
                        this.hintOverlay = new SwtHintOverlay(act, this.walkthrough, this, isEditMode);
                        ((SwtHintOverlay) this.hintOverlay).showStep(this.walkthrough.getCurrentStep().getStepUuid());
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());

                }
                break;
        }
    }


    /**
     * The highlight overlay is removed whenever the screen pauses. A later paused-automation
     * transition creates a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissOverlay();
    }

    /**
     * Mirrors onStart: element data for the bubble unless the SWT overlay takes over the current
     * step, with the bubble hidden while the overlay is shown.
     */
    @Override
    public void onStepStarted(StepPromotion promotion) {
        ElementData data = new ElementData(promotion,false,true,false);

        if ((this.hintOverlay!=null)&&(this.hintOverlay instanceof SwtHintOverlay) && promotion.getCurrentStep()!=null){
            data = null;
            ((SwtHintOverlay) this.hintOverlay).showStep(promotion.getCurrentStep().getStepUuid());
        }
        setBubbleState(this.hintOverlay!=null&&this.hintOverlay.isShown() ? ScreenFactory.createHidden() : ScreenFactory.createWithWalkthroughElement(data));
    }

    /**
     * Retrying a step switches to a recapture (mode 1) of that step after clearing dialogs and the
     * highlight.
     */
    @Override
    public void onStepRetry(Integer stepIdx) {
        dismissDialogs();
        dismissOverlay();
        if (walkthrough != null) {
            switchController(new WalkthroughCaptureController(sdkContext, walkthrough, stepIdx, stepIdx, 1, assetCache));
        }
    }

    /**
     * In compact mode, or with no hint overlay, every resume reopens the edit menu for the current
     * activity instead of the overlay.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ((this.hintOverlay !=null)&&(!ViewUtils.isCompactMode())){
            setBubbleState(ScreenFactory.createHidden());
            this.hintOverlay.show();
        } else {
            showMenuForActivity();
        }
    }



    /**
     * Reports a wt_step_info event for the current walkthrough step, then shows element data whose
     * index is the notFoundCount tally. Only walkthrough promotions get either.
     */
    @Override
    public void onBubbleLongClicked() {
        super.onBubbleLongClicked();

        WMPromotionObject obj = CampaignDecider.getInstance().getCurrentPromotion();
        if (obj != null && obj.isWalkthrough()) {
            StepPromotion wt = (StepPromotion) obj;
            try {
                JSONObject body = new JSONObject();
                body.put("action", "wt_step_info");
                body.put("promotion_id", obj.getPromotionId());
                body.put("promotion_revision_id", obj.getPromotionRevisionId());
                if (wt.getCurrentStep() != null) {
                    body.put("step_type", wt.getCurrentStep().getStepType());
                }
                body.put("step_idx", wt.getCurrentStepIndex());
                body.put("origin", "edit");
                PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, body);
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }

            ElementData data = new ElementData(wt, true,false,false);
            data.setIndex(notFoundCount);
            setBubbleState(this.hintOverlay!=null&&this.hintOverlay.isShown() ? ScreenFactory.createHidden() : ScreenFactory.createWithWalkthroughElement(data));
        }
    }

    /**
     * Asks about unsaved edits. The dialog is posted, so it appears after the dismissDialogs call
     * made just before.
     */
    @Override
    public void onLeave() {
        dismissDialogs();
        showUnsavedEdits();
        dismissOverlay();
    }

    @Override
    public void onSaveAndClose() {
        saveEdits();
        dismissDialogs();
        dismissOverlay();
    }

    /**
     * Resets the bubble to a walkthrough element with no data.
     */
    @Override
    public void onDismiss() {
        setBubbleState(ScreenFactory.createWithWalkthroughElement(null));
    }

    /**
     * Back is consumed only to dismiss a visible hint overlay. Otherwise the base class decides.
     */
    @Override
    public boolean onBackPressed() {
        if (hintOverlay !=null  && hintOverlay.isShown()){
            hintOverlay.dismiss(true);
            return true;
        }else {
            return super.onBackPressed();
        }
    }
}
