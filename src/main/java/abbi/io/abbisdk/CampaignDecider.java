/*
 * Decides which campaign is on screen and drives it there, running on the sampler's worker thread.
 * decideNow() posts decide(), which does nothing until promotion data has been fetched. It then
 * refreshes launchers, starts a walkthrough parked by startFromStep(), yields to a running
 * walkthrough, and tries a request stored by setPending() before static and then dynamic
 * campaigns. Every presentation goes through presentCampaign() and presentPromotion(), which keep
 * one regular controller and one launcher controller in separate fields. Walkthrough steps come
 * back through the WalkthroughListener callbacks, and user actions come back through onAction(),
 * which routes them via LinkMatcher. Bus events are posted to the same worker and change the same
 * fields that decide() reads.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Orchestrates when campaigns (static, dynamic, walkthrough) are shown.
 */
public class CampaignDecider implements WalkthroughPlayer.WalkthroughListener, EventBus.BusListener, PromotionController.PromotionListener {
    /**
     * Lazily created singleton. It is volatile so that getInstance() can read it without taking
     * the lock.
     */
    @Nullable private static volatile CampaignDecider instance;
    private static final Object lock = new Object();

    /**
     * The controller of the non-launcher promotion or walkthrough step now on screen.
     * presentPromotion() dismisses the old one before it replaces it, so only one is held at a
     * time. Several decide() gates test this field for null.
     */
    @Nullable private PromotionController mPresentedPromotion;
    /**
     * The launcher controller, kept apart from mPresentedPromotion so a launcher can stay up while
     * a regular promotion is shown. It is replaced only through dismissLauncher().
     */
    @Nullable private PromotionController mLauncherPromotion;
    /**
     * The action type of the request stored by setPending(). isPendingCampaignReady() presents
     * only when both this and mPendingPromotionId are set.
     */
    @Nullable private ActionConfig.ActionType mPendingKind;
    /**
     * Timestamp passed to setPending(), copied into the promotion's event data just before the
     * pending campaign is presented.
     */
    private long mPendingTimestamp;
    @Nullable private String mPendingSource;
    /**
     * A walkthrough that startFromStep() could not start because a promotion was presented.
     * decide() starts it on the first pass in which nothing is presented.
     */
    @Nullable private StepPromotion mPendingWalkthrough;
    /**
     * The running walkthrough. A non-null value is what isWalkthroughActive() means, and while it
     * is set decide() does not start new regular campaigns. It is released by dismissCurrent(), or
     * by runPostActions() for the same walkthrough.
     */
    @Nullable WalkthroughPlayer mWalkthroughPlayer;
    /**
     * True until data is available. The constructor sets it from whether a promo set already
     * exists, and the DATA_FETCHED event clears it. decide() returns at once while it is true.
     */
    private AtomicBoolean mDataNotFetched = new AtomicBoolean(false);
    @Nullable private ABBI.WMCampaignInfoListener mCampaignInfoListener;
    /**
     * Set by the configuration-changed event. The next decide() pass calls showPendingPromos()
     * once and then clears it.
     */
    private boolean mConfigChanged = false;
    /**
     * Id of the launcher last presented by refreshPresentation(). While that launcher is up, the
     * id is run through the Preprocessor again on each pass to decide whether it stays.
     */
    private long mLastPromotionId;
    /**
     * Marks a static promotion as being presented, and blocks tryPresentStatic() from presenting
     * another. It is cleared by onAction(), dismissCurrent(), the pause and destroy events, and an
     * error in isPendingCampaignReady().
     */
    private boolean mIsDrawingPromotion = false;
    /**
     * The last regular promotion or walkthrough handed out. setPending() reads it to report a
     * cancel before dismissCurrent() clears it.
     */
    @Nullable private WMPromotionObject mCurrentPromotion;
    /**
     * Id of the campaign requested through setPending(). Zero means no request, as
     * hasPendingCampaign() checks.
     */
    private long mPendingPromotionId;
    /**
     * Optional step to start a pending walkthrough at. applySelectedStep() ignores null and
     * negative values. It is cleared after a pending campaign is presented, or on an error.
     */
    @Nullable private Integer mPendingStepIndex = null;

    /**
     * Subscribes before checking the promo set, so a DATA_FETCHED event posted after this point
     * still clears the flag. If data already exists, decide() may run at once.
     */
    public CampaignDecider() {
        subscribeToBus();
        mDataNotFetched.set(PromotionManager.getInstance().getPromoSet() == null);
    }

    @NonNull
    public static CampaignDecider getInstance() {
        // Double-checked lazy init. The field is volatile, so the instance is safely published.
        CampaignDecider instance = CampaignDecider.instance;
        if (instance == null) {
            synchronized (lock) {
                instance = CampaignDecider.instance;
                if (instance == null) {
                    instance = new CampaignDecider();
                    CampaignDecider.instance = instance;
                }
            }
        }
        return instance;
    }

    /**
     * Shows a walkthrough step anchored to a live view. A spotlight target is set only when there
     * is both a current activity and a view; otherwise the step is shown without a target. Any
     * exception is logged, and then the step is not shown.
     */
    private void showWithHighlight(@NonNull final StepPromotion walkthrough, @NonNull final ElementHighlight highlight) {
        try {
            final View view = highlight.getView();
            final ElementDescription element = highlight.getElement().getExperienceData();
            Activity activity = AppContext.getInstance().getCurrentActivity();

            if (activity != null && view != null) {
                walkthrough.setTargetHolder(new SpotlightTarget(activity, view));
            }

            walkthrough.setStepConfig(element);
            presentPromotion(walkthrough);
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }
    }

    /**
     * Plays an automated step by tapping its element for the user. A paused step is skipped
     * entirely, and resumeAutoStep() only clears that flag. The tap is posted to the main looper
     * after getAutomationDelay() milliseconds.
     */
    private void scheduleAutomatedStep(@NonNull final StepPromotion walkthrough, @NonNull final PromotionStep promotionStep, @NonNull final ElementHighlight highlight) {
        if (promotionStep.isAutomationPaused()) {
            return;
        }
        // Wait for the step's automation delay before tapping
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The point stays at (0,0) when no frame or view is available, and the tap
                    // then lands at the top-left corner.
                    float screenPointX = 0, screenPointY = 0;

                    // Calculate point by elementInfo description rect
                    if (highlight.usesDescription()) {
                        // For a described element, the target is the centre of its snapshot frame.
                        // For example, a frame from (100,200) to (300,260) gives (200,230).
                        ElementDescription description = highlight.getElement().getExperienceData();
                        if (description != null) {
                            ElementSnapshot elementInfo2 = description.getWebElemDesc();
                            if (elementInfo2 != null) {
                                RectF rect = elementInfo2.getFrame();
                                if (rect != null) {
                                    screenPointX = rect.centerX();
                                    screenPointY = rect.centerY();
                                }
                            }
                        }
                    } else { // Calculate point by view rect
                        // getGlobalVisibleRect() fills in screen coordinates of the visible part.
                        // If the view is null, the rect stays empty and its centre is (0,0).
                        Rect rect = new Rect();
                        View currentView = highlight.getView();
                        if (currentView != null) {
                            currentView.getGlobalVisibleRect(rect);
                        }
                        screenPointX = rect.centerX();
                        screenPointY = rect.centerY();
                    }

                    // Dispatch Click on best ViewGroup for Drawer Type Views or normal activity
                    View viewForDispatchTouchEvent;
                    // Steps in a navigation menu are tapped through the front root view rather
                    // than the activity's decor view.
                    boolean isDrawerForClick = walkthrough.isInNavigationMenu();
                    if (!isDrawerForClick) {
                        viewForDispatchTouchEvent = ViewUtils.getDecorView2(AppContext.getInstance().getCurrentActivity());
                    } else {
                        viewForDispatchTouchEvent = ViewUtils.getFrontRootView();
                    }

                    // Send Dispatch Touch Events at point
                    if (viewForDispatchTouchEvent != null) {
                        // Without the tap effect, the tap is sent at once and the player moves on.
                        // The step result is reported before nextStep(), so it uses the player's
                        // last step before the move.
                        if (!promotionStep.isTapEffectEnabled()) {
                            TouchDispatcher.dispatchTap(viewForDispatchTouchEvent, screenPointX, screenPointY);
                            if (mWalkthroughPlayer != null) {
                                WalkthroughAnalytics.sendStepResult(walkthrough, promotionStep, mWalkthroughPlayer.getLastStep(), 5);
                                mWalkthroughPlayer.nextStep();
                            }
                        } else {
                            Activity topActivity = AppContext.getInstance().getCurrentActivity();
                            if (topActivity != null) {
                                // With the tap effect, a pointer is drawn at the target and
                                // animated first. The real tap follows 600 ms later.
                                final TapPointerView pointerView = new TapPointerView(topActivity, (int) screenPointX, (int) screenPointY);
                                // Drawer View animation setup
                                if (isDrawerForClick && highlight.getView() != null) {
                                    // In a drawer, the pointer is placed inside the drawer's
                                    // top-level view. The point is therefore shifted into that
                                    // view's window position: a point of (200,230) with the view
                                    // at (0,50) becomes (200,180). The shifted point is also used
                                    // for the delayed tap below.
                                    ViewGroup viewGroup = (ViewGroup) ViewUtils.getFrontRootView();
                                    View viewForDrawerAnimation = ViewUtils.getTopLevelView(highlight.getView());
                                    int[] viewWindowPoint = new int[2];
                                    viewForDrawerAnimation.getLocationInWindow(viewWindowPoint);
                                    screenPointX -= viewWindowPoint[0];
                                    screenPointY -= viewWindowPoint[1];
                                    pointerView.setPoint((int) screenPointX, (int) screenPointY);
                                    pointerView.setLayoutParams(new RelativeLayout.LayoutParams(viewForDrawerAnimation.getWidth(), viewForDrawerAnimation.getHeight()));
                                    if (viewGroup != null) {
                                        viewGroup.addView(pointerView);
                                    }
                                } else {
                                    // Outside a drawer, the pointer goes straight onto the decor
                                    // of the top activity.
                                    ViewUtils.addViewToDecor(topActivity,pointerView, true);
                                }
                                // Copies for the inner Runnable, because screenPointX and
                                // screenPointY change above and cannot be captured.
                                final float finalScreenPointX = screenPointX;
                                final float finalScreenPointY = screenPointY;
                                pointerView.animateTap();

                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PromoDataSet promotionSet = PromotionManager.getInstance().getPromoSet();

                                        // Preview runs are never marked as shown, so they do not
                                        // count against the real display state.
                                        if (promotionSet != null && !walkthrough.getPromotionEventsData().isPreview()) {
                                            promotionSet.markShown(walkthrough.getPromotionId());
                                        }
                                        // Remove pointer view
                                        ViewUtils.removeViewFromParent(pointerView);

                                        // The pointer is removed before the tap is sent, so the
                                        // tap reaches the app's view and not the overlay.
                                        TouchDispatcher.dispatchTap(viewForDispatchTouchEvent, finalScreenPointX, finalScreenPointY);

                                        if (mWalkthroughPlayer != null) {
                                            WalkthroughAnalytics.sendStepResult(walkthrough, promotionStep, mWalkthroughPlayer.getLastStep(), 5);
                                            mWalkthroughPlayer.nextStep();
                                        }
                                    }
                                }, 600L);
                            }
                        }
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        }, promotionStep.getAutomationDelay());
    }

    @WorkerThread
    private void decide(@NonNull RealtimeSampler.ImpressionCounters counters) {
        if (mDataNotFetched.get()) {
            WalkMeLogger.logVerbose("decide() stopped. data wasn't fetched yet.");
            return;
        }
        refreshPresentation();

        // A walkthrough parked by startFromStep, because a promotion was on screen, starts
        // only once nothing is presented. It returns either way, so nothing else is decided in the
        // same pass.
        if (mPendingWalkthrough != null && mPresentedPromotion == null) {
            if (applySelectedStep(mPendingWalkthrough)) {
                mPendingWalkthrough = null;
            }
            return;
        }
        if (isWalkthroughActive()) {
            WalkMeLogger.logVerbose("decide() stopped. walkthrough running.");
            return;
        }


        // A request from setPending() is cleared only when it was presented. If it was not ready,
        // it stays and the pass goes on to static and dynamic campaigns.
        if (mPresentedPromotion == null && hasPendingCampaign() && isPendingCampaignReady()) {
            mPendingPromotionId = 0;
            mPendingKind = null;
            mPendingStepIndex = null;
            return;
        }

        if (mConfigChanged) {
            PromotionManager.getInstance().showPendingPromos();
            mConfigChanged = false;
        }

        if (mPresentedPromotion == null && !tryPresentStatic()) {
            if (tryPresentDynamic(counters)) {
                WalkMeLogger.logVerbose("Dynamic mPromotion shown");
            }
        }
    }

    /**
     * Recursively resets the interactive state of widgets so a promotion shows afresh next time.
     * Carousels return to slide 0 and form widgets are cleared. Items of type "group" are cast to
     * ContainerComponent and their children are reset. An exception is logged and stops the rest
     * of the walk.
     */
    private void resetWidgetStates(@Nullable List<PromotionItem> items) {
        try {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    PromotionItem item = items.get(i);
                    if (item instanceof CarouselComponent)
                        ((CarouselComponent) item).setCurrentSlide(0);
                    if (item instanceof FormWidget) {
                        ((FormWidget) item).setValue("");
                    }

                    if (item.getType().equals("group")) {
                        ContainerComponent container = (ContainerComponent) item;
                        resetWidgetStates(container.getChildren());
                    }
                }
            }
        }
        catch (Exception e) {
            WalkMeLogger.logError("failed to clean Widget State " + e.getMessage());
        }
    }

    private boolean hasNoRecentActivity(long lastSampling, long cooldownUntil) {
        // Example: now = 10, cooldownUntil = 8, lastSampling = 9. The cooldown gap is 2, which is
        // at least 1.5, but the sampling gap is 1, so the result is false.
        long now = ViewUtils.currentTimeSeconds();
        // Both times are compared in the unit returned by ViewUtils.currentTimeSeconds(), against a
        // threshold of 1.5. A zero for either time means it was never recorded, and then the
        // answer is always false, so dynamic campaigns wait until both times are set.
        return 0 != cooldownUntil && 0 != lastSampling && now - cooldownUntil >= 1.5 && now - lastSampling >= 1.5;
    }

    /**
     * Checks the session cap for the campaign's kind and the per-campaign cap. The caps come from
     * the app config's caps JSON, with defaults when a key is missing. No app config returns
     * false, and any exception is logged and returns true.
     */
    private boolean isWithinSessionLimits(@NonNull WMPromotionObject promotion, @NonNull RealtimeSampler.ImpressionCounters counters) {
        PromotionType.PromotionKind kind = promotion.getTrigger();
        ActionConfig.ActionType actionType = promotion.getPromotionEventsData().getType();
        long impressions = 0;
        try {
            if (kind == PromotionType.PromotionKind.STATIC) {
                // Only static and happy-moment kinds have a session count. Every other kind starts
                // from zero impressions.
                impressions = counters.getStaticImpressions();
            } else if (kind == PromotionType.PromotionKind.HAPPY_MOMENT) {
                impressions = counters.getHappyMomentImpressions();
            }
            Integer countToPositionByTime;
            int countToPosition = 0;
            // The per-campaign count defaults to 0 when the id is absent or maps to null.
            if (counters.getImpressionCountMap().containsKey(promotion.getPromotionId())) {
                countToPositionByTime =  counters.getImpressionCountMap().get(promotion.getPromotionId());
                countToPosition = countToPositionByTime != null ? countToPositionByTime : 0;
            }

            AppDefinitionModel appConfig = AppContext.getInstance().getAppConfig();

            if (appConfig == null) {
                return false;
            }

            JSONObject json = appConfig.getCaps();

            // By default a campaign may be counted once. TRIGGER_API campaigns use
            // max_session_api_imps, which is 100000 when missing. A static campaign replaces both
            // caps with max_session_static_imps, which defaults to 3.
            long maxImpressionsPerPromotionAllowed = actionType == ActionConfig.ActionType.TRIGGER_API ?
                    json.optInt("max_session_api_imps", 100000) : 1;
            long maxImpressionsPerSessionAllowed = 1;
            if (kind == PromotionType.PromotionKind.STATIC) {
                maxImpressionsPerSessionAllowed = json.optInt("max_session_static_imps", 3);
                maxImpressionsPerPromotionAllowed = maxImpressionsPerSessionAllowed;
            } else if (kind == PromotionType.PromotionKind.HAPPY_MOMENT) {
                maxImpressionsPerSessionAllowed = json.optInt("max_session_happy_moment_imps", 1);

            }
            // The session test is strict and the per-campaign test is inclusive. For a static
            // campaign with default caps, 2 session impressions and a count of 3 passes (2 < 3 and
            // 3 <= 3), while a count of 4 fails.
            return impressions < maxImpressionsPerSessionAllowed &&
                    countToPosition <= maxImpressionsPerPromotionAllowed;
        } catch (Exception e) {
            WalkMeLogger.logError("error for mPromotion type: %s. error: %s", promotion.getCls(), e.getMessage());
        }
        return true;
    }

    /**
     * Shows a step whose target comes from an element description. It runs 300 ms after the
     * transition. The spotlight uses the snapshot frame only when the snapshot, the activity and
     * the view all exist. The step is presented even when the description is missing.
     */
    private void showWithElement(@NonNull final StepPromotion walkthrough, @NonNull final ElementHighlight highlight) {
        try {
            final ElementDescription element = highlight.getElement().getExperienceData();
            Activity activity = AppContext.getInstance().getCurrentActivity();

            if (element != null) {
                walkthrough.setStepConfig(element);

                ElementSnapshot elementInfo = element.getWebElemDesc();

                if (elementInfo != null && activity != null && highlight.getView() != null) {
                    walkthrough.setTargetHolder(new SpotlightTarget(activity, highlight.getView(),
                            elementInfo.getFrame()));
                }
            }
            presentPromotion(walkthrough);
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }
    }

    /**
     * Puts a promotion on screen and records it. Launchers and regular promotions replace only
     * their own slot. After show(), it marks the promotion shown unless it is a preview and posts
     * the started event with its id. It records an impression for anything but a walkthrough, and
     * always stores the seen time.
     */
    private void presentPromotion(@NonNull WMPromotionObject promotion) {
        PromotionController controller;
        if (promotion.isLauncher()) {
            dismissLauncher();
            controller = new PromotionController(promotion, this);
            mLauncherPromotion = controller;
        } else {
            if (mPresentedPromotion != null) {
                mPresentedPromotion.dismiss();
                mPresentedPromotion = null;
            }
            controller = new PromotionController(promotion, this);
            mPresentedPromotion = controller;
        }
        controller.show();


        PromoDataSet promotionSet = PromotionManager.getInstance().getPromoSet();

        if (promotionSet != null && !promotion.getPromotionEventsData().isPreview()) {
            promotionSet.markShown(promotion.getPromotionId());
        }

        Bundle bundle = new Bundle();
        bundle.putLong("walkme.sdk.PROMOTION_ID", promotion.getPromotionId());
        EventBus.getInstance().postEvent("walkme.sdk.KEY_SHOUTOUT_STARTED", bundle);

        // Walkthrough impressions are sent once, from onWalkthroughCompleted(), and not for each
        // step presented here.
        if (!promotion.isWalkthrough())
            recordImpression(promotion);
        saveSeenTimestamp(promotion);
    }

    /**
     * Acts only on the close CTA while a launcher is up. It removes the launcher from the promo
     * set and clears the pending regular promo, so refreshPresentation() does not bring it back at
     * once, then dismisses it.
     */
    private void dismissLauncherIfClosed(@NonNull String cta, @NonNull WMPromotionObject promotion) {
        try {
            if (mLauncherPromotion != null && cta.equals("abbi://close")) {
                PromoDataSet promotionSet = PromotionManager.getInstance().getPromoSet();
                if (promotionSet != null) {
                    promotionSet.removeLauncherPromo(promotion.getPromotionId());
                }
                PromotionManager.getInstance().clearPendingRegularPromo();
                dismissLauncher();
            }
        }
        catch (Exception e) {
            WalkMeLogger.logError("Can't check If Need To Dismiss Launcher, error is: " + e.getMessage());
        }
    }

    /**
     * Attempt to present a dynamic campaign via Preprocessor.
     *
     * @return true if a campaign was presented
     */
    private boolean tryPresentDynamic(@NonNull RealtimeSampler.ImpressionCounters counters) {
        // Each gate below returns false and logs why. The order is session limits, idle time, a
        // single view root, the Preprocessor, time in the app unless sampling is bypassed, and the
        // keyboard. The Preprocessor runs before the time and keyboard checks, so it is called
        // even when a later gate stops the campaign.
        try {
            WMPromotionObject promotion = PromotionManager.getInstance().getDynamicPromo();
            if (promotion == null) {
                return false;
            }

            boolean isLessThanMaxPromotionsAllowedInSession = isWithinSessionLimits(promotion, counters);
            if (!isLessThanMaxPromotionsAllowedInSession) {
                WalkMeLogger.logVerbose("tryPresentingDynamicCampaigns() stopped. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                return false;
            }

            boolean hadNoActivityAtAll = hasNoRecentActivity(counters.getLastSamplingTimestamp(), counters.getCooldownUntil());
            if (!hadNoActivityAtAll) {
                WalkMeLogger.logVerbose("tryPresentingDynamicCampaigns() stopped. hadNoActivityAtAll=%s.", hadNoActivityAtAll);
                return false;
            }

            int viewRootsCount = AppContext.getInstance().getViewRootViewsCount();
            // More than one view root on screen, for example 2, stops dynamic campaigns.
            if (viewRootsCount > 1) {
                WalkMeLogger.logVerbose("tryPresentingDynamicCampaigns() stopped. viewRootCount=%s. max allowed is %s", viewRootsCount, 1);
                return false;
            }
            boolean isSuccess = Preprocessor.getInstance().process(promotion.getPromotionId());
            if (!isSuccess) {
                WalkMeLogger.logVerbose("tryPresentingDynamicCampaigns() stopped. unsuccessful result.");
                return false;
            }

            boolean didUserSpentEnoughTimeInApp = UserData.getInstance().getSessionDuration() > RealtimeSampler.minTimeInApp;

            if (!didUserSpentEnoughTimeInApp && !RealtimeSampler.getInstance().isBypassed()) {
                WalkMeLogger.logDebug("startSampling() stopped before sampling. didUserSpentEnoughTimeInApp='false' && mShouldBypassAlgo='false'.");
                return false;
            }

            boolean isKeyboardVisible = AppContext.getInstance().isKeyboardVisible();
            if (!isKeyboardVisible) {
                // A dynamic campaign that passes every gate is presented with the HAPPY_MOMENT
                // action type.
                presentCampaign(promotion, ActionConfig.ActionType.HAPPY_MOMENT);
                return true;
            }
            return false;
        } catch (Exception e) {
            WalkMeLogger.logError("tryPresentingDynamicCampaigns() error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Walkthroughs and launchers send one impression per object, guarded by its sent flag. Other
     * promotions send one each time they are presented. Errors are swallowed.
     */
    private void recordImpression(@NonNull WMPromotionObject promotion) {
        try {
            if (promotion.isWalkthrough() || promotion.isLauncher()) {
                if (promotion.wasImpressionSent()) return;
                promotion.setImpressionSent();
            }
            WalkthroughAnalytics.sendImpression(promotion);
        } catch (Exception e) { /* ignored */ }
    }

    /**
     * Start the walkthrough, from the pending step index when one is set.
     *
     * @return always true
     */
    private boolean applySelectedStep(@NonNull StepPromotion walkthrough) {
        // Split walkthroughs look the step up by id, the others by position. Either way the found
        // step is marked SELECTED_STEP. A null or negative index starts from the walkthrough's
        // first relevant step.
        Integer optionalStep = null;
        if (mPendingStepIndex != null && mPendingStepIndex >= 0) {
            WMPromotionObject promotionStep;
            if (walkthrough.isSWT()) {
                promotionStep = walkthrough.getStepById(mPendingStepIndex);
                if (promotionStep != null) {
                    promotionStep.getPromotionEventsData().setSkipLevel(ActionConfig.SkipLevel.SELECTED_STEP);
                }
            } else {
                promotionStep = walkthrough.getStep(mPendingStepIndex);
                if (promotionStep != null) {
                    promotionStep.getPromotionEventsData().setSkipLevel(ActionConfig.SkipLevel.SELECTED_STEP);
                }
            }
            // The index is passed on even when no step matched it. The result of startFromStep()
            // is not returned, so callers always see true.
            optionalStep = mPendingStepIndex;
        }

        startFromStep(walkthrough, optionalStep);
        return true;
    }

    private void saveSeenTimestamp(@NonNull WMPromotionObject promotion) {
        // Stores the show time in milliseconds since the epoch, keyed by the promotion id as a
        // string.
        long currentTimestamp = System.currentTimeMillis();
        PromoStore.getInstance().putUserValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promotion.getPromotionId()), currentTimestamp);
    }

    /**
     * Reports a dismissal to the app listener only when there is user data and a last CTA. The
     * attribute maps are copied into new HashMaps, so the listener's maps are separate from the
     * user data.
     */
    private void notifyDismissed(@NonNull WMPromotionObject promotion) {
        if (null != mCampaignInfoListener) {
            JSONObject userDataJson = UserData.getInstance().toJson();
            if (userDataJson != null && promotion.getLastCta() != null) {
                WMCampaignInfo campaignInfo = new WMCampaignInfo(
                        userDataJson,
                        promotion.getLastCta(),
                        String.valueOf(promotion.getLastCtaId()),
                        String.valueOf(promotion.getPromotionId()),
                        new HashMap<>(UserData.getInstance().getAttributes().getAttributes()),
                        new HashMap<>(UserData.getInstance().getAttributes().getSessionAttributes()));
                mCampaignInfoListener.onCampaignDismissed(campaignInfo);
            }
        }
    }

    /**
     * Reports a presentation to the app listener. No CTA is known yet, so both CTA fields are
     * null.
     */
    private void notifyPresented(@NonNull WMPromotionObject promotion) {
        if (null != mCampaignInfoListener) {
            JSONObject userDataJson = UserData.getInstance().toJson();
            WMCampaignInfo campaignInfo = new WMCampaignInfo(userDataJson, null, null, String.valueOf(promotion.getPromotionId()),
                    new HashMap<>(UserData.getInstance().getAttributes().getAttributes()), new HashMap<>(UserData.getInstance().getAttributes().getSessionAttributes()));
            mCampaignInfoListener.onCampaignPresented(campaignInfo);
        }
    }

    /**
     * Resets widgets for a single step, or for every step of a StepPromotion. Other promotion
     * types are left as they are.
     */
    private void resetObjectWidgets(WMPromotionObject promotion) {
        try {
            if (promotion instanceof PromotionStep) {
                PromotionStep step = (PromotionStep) promotion;
                resetWidgetStates(step.getWidgets());
            } else if (promotion instanceof StepPromotion) {
                StepPromotion swt = (StepPromotion) promotion;
                List<PromotionStep> steps = swt.getSteps();
                for (PromotionStep step : steps) {
                    resetWidgetStates(step.getWidgets());
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to getPromotion widgets " + e.getMessage());
        }
    }

    /**
     * Every subscribed event is handled in onEvent(), on the sampler worker.
     */
    private void subscribeToBus() {
        EventBus.getInstance().subscribe(this,
                "walkme.sdk.UI_CHANGED",
                "walkme.sdk.WALKTHROUGH_CALL_DISMISS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED",
                "walkme.sdk.BUS_KEY_FINISHED_TRANSITION",
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.ACTIVITY_PAUSED",
                "walkme.sdk.DESTROY_ALL_CAMPAIGNS",
                "walkme.sdk.PROMOTION_DESTROYED",
                "walkme.sdk.PROMOTION_CALL_DISMISS");
    }

    private void dismissLauncher() {
        if (mLauncherPromotion != null) {
            mLauncherPromotion.dismiss();
            mLauncherPromotion = null;
        }
    }

    /**
     * @return true if a pending campaign id is set
     */
    private boolean hasPendingCampaign() {
        return mPendingPromotionId != 0;
    }

    /**
     * Presents the campaign stored by setPending(). When connected, the cache lookup replaces the
     * manager's result, even when it is null. The stored timestamp and source are written into the
     * promotion before presenting, and the result of presentCampaign() is returned.
     */
    private boolean isPendingCampaignReady() {
        try {
            if (mPendingPromotionId != 0) {
                WMPromotionObject promotion = PromotionManager.getInstance().getPromotion(mPendingPromotionId);
                if (ConnectionStateMachine.getInstance().isConnected()) {
                    promotion = PromotionCache.getInstance().findPromotion(mPendingPromotionId);
                }
                if (promotion != null && mPendingKind != null) {
                    promotion.getPromotionEventsData().setTimestamp(mPendingTimestamp);
                    promotion.getPromotionEventsData().setSource(mPendingSource);
                    return presentCampaign(promotion, mPendingKind);
                }
            }
        } catch (Exception e) {
            // On an error, the pending id, drawing flag and step index are cleared, so a failing
            // request is not retried on every pass. mPendingKind is kept.
            WalkMeLogger.logError("Error: " + e.getMessage());
            mPendingPromotionId = 0;
            mIsDrawingPromotion = false;
            mPendingStepIndex = null;
        }
        return false;
    }

    /**
     * Attempt to present a static campaign from the promo set.
     *
     * @return true if a campaign was presented
     */
    private boolean tryPresentStatic() {
        // Walks the static promos in order and presents the first that fits. Over-cap and
        // Preprocessor-rejected campaigns are skipped. The whole search stops as soon as something
        // is presented, the keyboard is visible, or a drawing is in progress.
        try {
            PromoDataSet promotionSet = PromotionManager.getInstance().getPromoSet();
            if (promotionSet == null) {
                return false;
            }

            List<WMPromotionObject> promotions = promotionSet.getStaticPromos();
            if (promotions.isEmpty()) {
                return false;
            }

            for (int i = 0; i < promotions.size(); i++) {
                WMPromotionObject promotion = promotions.get(i);
                // The counters are read afresh for each candidate.
                RealtimeSampler.ImpressionCounters counters = RealtimeSampler.getInstance().getCounters();
                boolean isLessThenMaxPromotionsAllowedInSession = isWithinSessionLimits(promotion, counters);
                if (!isLessThenMaxPromotionsAllowedInSession) {
                    WalkMeLogger.logVerbose("tryPresentingStaticCampaigns() skip mPromotion. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                    continue;
                }

                boolean isSuccess = Preprocessor.getInstance().process(promotion.getPromotionId());
                if (!isSuccess) {
                    WalkMeLogger.logDebug("tryPresentingStaticCampaigns() stopped. unsuccessful result.");
                    continue;
                }

                boolean isKeyboardVisible = AppContext.getInstance().isKeyboardVisible();
                if (mPresentedPromotion != null || isKeyboardVisible || mIsDrawingPromotion) {
                    WalkMeLogger.logDebug("decide() stopped. %s is set to true.",
                            "ABPromotionFragment.isRunning() || mIsKeyboardVisible = " + isKeyboardVisible + " || mIsInProcessOfDrawingPromotion = " + mIsDrawingPromotion);
                    return false;
                }

                // A regular campaign sets the drawing flag before it is presented, so a concurrent
                // pass cannot present a second one.
                if (!promotion.isWalkthrough()) {
                    mIsDrawingPromotion = true;
                    presentCampaign(promotion, ActionConfig.ActionType.STATIC);
                    return true;
                }

                StepPromotion walkthrough = (StepPromotion) promotion;
                boolean hasSteps = walkthrough.getStepCount() > 0;
                if (!hasSteps) {
                    continue;
                }
                // A walkthrough is tried only if it has steps and a relevant starting step. The
                // index found here only gates the attempt; applySelectedStep() starts from
                // mPendingStepIndex.
                Integer initialStep = WalkthroughPlayer.findRelevantStepIndex(walkthrough, false);
                if (initialStep == null) {
                    continue;
                }
                boolean applied = applySelectedStep(walkthrough);
                if (applied) {
                    return true;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("tryPresentingStaticCampaigns() error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Keeps the launcher slot in step with the data. With no launcher up, it first presents the
     * pending regular promo when connected, using its own action type. Otherwise it presents the
     * first launcher the Preprocessor accepts, as STATIC. With a launcher up, if no pending promo
     * is active and the last launcher now fails the Preprocessor, promotions are blocked and the
     * launcher is dismissed.
     */
    private void refreshPresentation() {
        try {
            PromoDataSet promotionSet = PromotionManager.getInstance().getPromoSet();
            if (promotionSet == null) {
                return;
            }

            List<WMPromotionObject> promotions = promotionSet.getLauncherPromos();
            boolean isConnected = ConnectionStateMachine.getInstance().isConnected();
            // With no launchers and no connection, there is nothing to refresh.
            if (promotions.isEmpty() && !isConnected) {
                return;
            }

            if (mLauncherPromotion == null) {
                if (isPendingLauncherActive()) {
                    WMPromotionObject promotion = PromotionManager.getInstance().getPendingRegularPromo();
                    if (promotion != null) {
                        presentCampaign(promotion, promotion.getPromotionEventsData().getType());
                    }
                    return;
                } else {
                    for (int i = 0; i < promotions.size(); i++) {
                        WMPromotionObject promotion = promotions.get(i);
                        boolean isSuccess = Preprocessor.getInstance().process(promotion.getPromotionId());
                        if (isSuccess) {
                            mLastPromotionId = promotion.getPromotionId();
                            presentCampaign(promotion, ActionConfig.ActionType.STATIC);
                            return;
                        }
                    }
                }
            } else if (!isPendingLauncherActive() && !Preprocessor.getInstance().process(mLastPromotionId)) {
                PromotionManager.getInstance().setBlocked(true);
                dismissLauncher();
            }
        } catch (Exception e) { /* ignored */ }

    }

    private boolean isPendingLauncherActive() {
        // Active only while connected, even if a pending promo is stored.
        return PromotionManager.getInstance().getPendingRegularPromo() != null && ConnectionStateMachine.getInstance().isConnected();
    }

    private boolean isWalkthroughActive() {
        return mWalkthroughPlayer != null;
    }

    /**
     * Stores a request for the next decide() pass and clears the screen for it. For TRIGGER_API, a
     * regular promotion still current is reported as cancelled first. That report must come before
     * dismissCurrent(), which clears mCurrentPromotion and also stops any walkthrough.
     */
    public void setPending(long promotionId, ActionConfig.ActionType kind, long timestamp, String source, @Nullable Integer index) {
        mPendingPromotionId = promotionId;
        mPendingKind = kind;
        mPendingTimestamp = timestamp;
        mPendingSource = source;
        mPendingStepIndex = index;
        if (ActionConfig.ActionType.TRIGGER_API == kind ){
            if (mCurrentPromotion != null && !mCurrentPromotion.isWalkthrough()) {
                WalkthroughAnalytics.sendCtaClick(mCurrentPromotion, -1L, "abbi://cancel");
            }
        }
        dismissCurrent();
    }


    public void setCampaignInfoListener(ABBI.WMCampaignInfoListener campaignInfoListener) {
        this.mCampaignInfoListener = campaignInfoListener;
    }

    /**
     * Reaches only a player that already exists. With no walkthrough running, the listener is
     * dropped.
     */
    public void setWalkthroughListener(WalkthroughPlayer.WalkthroughListener listener) {
        if (mWalkthroughPlayer != null)
            mWalkthroughPlayer.addListener(listener);
    }

    @Override
    public void onStepShown(StepPromotion walkthrough, PromotionStep mPromotionStep) {}

    @Override
    public void onWalkthroughCompleted(@NonNull StepPromotion walkthrough) {
        recordImpression(walkthrough);
        if (!ConnectionStateMachine.getInstance().isConnected()) {
            notifyPresented(walkthrough);
        }
    }

    @Override
    public void onStepStarted(StepPromotion mWalkthrough) {
        WalkMeLogger.logWarning("WT onTryPlayingStep");
    }

    @Override
    public void onStepTransition(@NonNull final StepPromotion walkthrough, final PromotionStep previousStep, @NonNull final PromotionStep nextStep, @Nullable final ElementHighlight highlightedView) {
        if(highlightedView != null) {
            if (nextStep.isAutomationEnabled()) {
                nextStep.getPromotionEventsData().setSkipLevel(ActionConfig.SkipLevel.AUTOMATE_STEP);
                scheduleAutomatedStep(walkthrough, nextStep, highlightedView);
            } else if(highlightedView.usesDescription()) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showWithElement(walkthrough, highlightedView);
                    }
                }, 300);
            } else if (highlightedView.getView() != null) {
                showWithHighlight(walkthrough, highlightedView);
            } else {
                WalkMeLogger.logError("onMoveFromStepToStepWithElement(): failed to play step !!!");
            }
            int currentOrder = nextStep.getPromotionEventsData().getOrder();
            nextStep.getPromotionEventsData().setOrder(currentOrder + 1);
            WalkthroughAnalytics.sendStepMove(walkthrough, nextStep, previousStep);
        } else {
            if (nextStep.getStepType() == 2) {
                WalkthroughAnalytics.sendStepMove(walkthrough, nextStep, previousStep);
                presentPromotion(walkthrough);
            }
        }
    }

    @Override
    public void onStepTitleChanged(@NonNull StepPromotion walkthrough, @Nullable String cta) {
        // Sent first: it records the walkthrough's last CTA, which the dismissed notice carries.
        WalkthroughAnalytics.sendWalkthroughCta(walkthrough, "abbi://ok");
        // Runs only when disconnected. The dismissal is reported first; then a non-empty CTA is
        // routed, and otherwise the post actions run.
        try {
            if (!ConnectionStateMachine.getInstance().isConnected()) {
                notifyDismissed(walkthrough);
                if (!TextUtils.isEmpty(cta)) {
                    handleConnectCta(cta, walkthrough);
                }
                else {
                    runPostActions(walkthrough);
                }
            }
        }
        catch (Exception e) {
            WalkMeLogger.logError("Failed to handle post actions: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onWalkthroughClosed(@NonNull StepPromotion mWalkthrough, boolean isCommandClick) {
        // When disconnected, closing the walkthrough also clears the screen and releases the
        // player. A command click additionally sends the DISMISS_602 CTA.
        if (!ConnectionStateMachine.getInstance().isConnected()) {
            dismissCurrent();
        }
        if (isCommandClick) {
            WalkthroughAnalytics.sendWalkthroughCta(mWalkthrough, "DISMISS_602");
        }
    }

    public void runPostActions(@Nullable final WMPromotionObject promotion) {
        // Runs after a delay of 500 through ThreadRunner. Each post_action entry whose action is
        // SAFE_START has its CTA routed through handleConnectCta(). The player is released only
        // when it is running this same walkthrough, which lets decide() resume.
        ThreadRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (promotion != null) {
                        for(int i = 0; i < promotion.getActions().size(); i++) {
                            PromotionAction action = promotion.getActions().get(i);
                            if (action.getType() != null && action.getType().equals("post_action")) {
                                long promotionId = promotion.getPromotionId();
                                String actionText = action.getAction();

                                if (actionText != null && actionText.equals("SAFE_START")) {
                                    String cta = action.getCta();
                                    WalkMeLogger.logWarning("Campaign %s has post action CTA %s", promotionId, cta);
                                    if (cta != null) {
                                        handleConnectCta(cta, promotion);
                                    }
                                }
                            }
                        }
                        if (mWalkthroughPlayer != null && promotion.isWalkthrough() && promotion.getPromotionId() == mWalkthroughPlayer.getPromotionId()) {
                            mWalkthroughPlayer = null;
                        }
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        }, 500);
    }

    public void trackStep(@NonNull WMPromotionObject promotion, int stepType, int interactionType, int stepId) {
        Integer previousStepId = null;
        Integer promotionIndex = null;

        if (promotion.isWalkthrough()) {
            StepPromotion walkthrough = (StepPromotion) promotion;
            if (mWalkthroughPlayer != null) {
                // Positions come from List.indexOf(), so a step not in the walkthrough gives -1.
                // Both positions stay null when no player is running or the promotion is not a
                // walkthrough.
                previousStepId = walkthrough.getSteps().indexOf(mWalkthroughPlayer.getCurrentStep());
                promotionIndex = walkthrough.getSteps().indexOf(mWalkthroughPlayer.getLastStep());
            }
        }
        WalkthroughAnalytics.reportStep(promotion, previousStepId, promotionIndex, stepType, interactionType, stepId);
    }

    public void trackStepEnd(@NonNull WMPromotionObject promotion, int stepType, int interactionType, int stepId) {
        Integer previousStepId = null;
        Integer promotionIndex = null;

        if (promotion.isWalkthrough()) {
            StepPromotion walkthrough = (StepPromotion) promotion;
            if (mWalkthroughPlayer != null) {
                // Same position lookup as trackStep(), reported as the end of the step.
                previousStepId = walkthrough.getSteps().indexOf(mWalkthroughPlayer.getCurrentStep());
                promotionIndex = walkthrough.getSteps().indexOf(mWalkthroughPlayer.getLastStep());
            }
        }
        WalkthroughAnalytics.reportStepEnd(promotion, previousStepId, promotionIndex, stepType, interactionType, stepId);
    }

    @Override
    public void onAction(@NonNull final WMPromotionObject promotion, String originalCta, final long ctaId) {
        // Clears the drawing flag and resets widgets before the CTA is resolved, so a promotion
        // shown again starts fresh. LinkMatcher then calls exactly one of the four callbacks
        // below.
        mIsDrawingPromotion = false;
        resetObjectWidgets(promotion);
        LinkMatcher.handleCta(ctaId, originalCta, promotion, new LinkMatcher.CtaCallback() {
            @Override
            public void onAction(@NonNull String newCta) {
                try {
                    if (promotion.isWalkthrough() && mWalkthroughPlayer != null)
                        WalkthroughAnalytics.sendStepResult((StepPromotion) promotion, mWalkthroughPlayer.getCurrentStep(), mWalkthroughPlayer.getLastStep(), 0);
                }
                catch (Exception e) {
                    WalkMeLogger.logError("Failed to send Step Clk " + e.getMessage());
                }

                // The CTA click is sent with the resolved CTA. Only the regular controller is
                // dismissed, and the launcher stays.
                WalkthroughAnalytics.sendCtaClick(promotion, ctaId, newCta);
                if (mPresentedPromotion != null) {
                    mPresentedPromotion.dismiss();
                    mPresentedPromotion = null;
                }
                if (mCampaignInfoListener != null && (promotion.isShoutout() || promotion.isNativeSurvey() || promotion.isLauncher())) {
                    notifyDismissed(promotion);
                }
            }

            @Override
            public void onPreviousStep() {
                // Previous and next steps apply only to walkthroughs. The step's view is dismissed
                // before the player moves, so the old step is gone when the new one is shown.
                if (promotion.isWalkthrough()) {
                    try {
                        if (mWalkthroughPlayer != null)
                            WalkthroughAnalytics.sendStepResult((StepPromotion) promotion, mWalkthroughPlayer.getCurrentStep(), mWalkthroughPlayer.getLastStep(), 0);
                    }
                    catch (Exception e) { /* ignored*/
                    }

                    if (mPresentedPromotion != null) {
                        mPresentedPromotion.dismiss();
                        mPresentedPromotion = null;
                    }

                    if (mWalkthroughPlayer != null)
                        mWalkthroughPlayer.previousStep();
                }
            }

            @Override
            public void onNextStep() {
                if (promotion.isWalkthrough()) {
                    try {
                        if (mWalkthroughPlayer != null) {
                            StepPromotion swt = (StepPromotion)promotion;
                            PromotionStep step = mWalkthroughPlayer.getCurrentStep();

                            if (step != null) {
                                // The accepted flag of the step becomes the result state: 1 when
                                // accepted, otherwise 0.
                                int acceptedState = step.getPromotionEventsData().isAccepted() ? 1 : 0;
                                WalkthroughAnalytics.sendStepResult(swt, step, mWalkthroughPlayer.getLastStep(), acceptedState);
                            }
                        }
                    }
                    catch (Exception e) { /* ignored*/
                    }
                    if (mPresentedPromotion != null) {
                        mPresentedPromotion.dismiss();
                        mPresentedPromotion = null;
                    }

                    if (mWalkthroughPlayer != null)
                        mWalkthroughPlayer.nextStep();
                }
            }

            @Override
            public void onDismiss(@NonNull String cta) {
                try {
                    if (promotion.isWalkthrough() && mWalkthroughPlayer != null)
                        WalkthroughAnalytics.sendStepResult((StepPromotion) promotion, mWalkthroughPlayer.getCurrentStep(), mWalkthroughPlayer.getLastStep(), 0);
                }
                catch (Exception e) {
                    WalkMeLogger.logError("Failed to send Step Clk " + e.getMessage());
                }

                // A close CTA on a launcher removes it for good. dismissCurrent() then also stops
                // any walkthrough.
                if (mLauncherPromotion != null) {
                    dismissLauncherIfClosed(cta, promotion);
                }
                dismissCurrent();

                WalkthroughAnalytics.sendCtaClick(promotion, ctaId, cta);
                PromoDataSet promotionSet = PromotionManager.getInstance().getPromoSet();
                if (promotionSet != null && !promotion.getPromotionEventsData().isPreview()) {
                    // Only the "never" and "maybe" CTAs mark the campaign as shown. Other
                    // dismissals leave it eligible, and previews are never marked.
                    if (cta.equals("abbi://never") ||
                            cta.equals("abbi://maybe")) {
                        promotionSet.markShown(promotion.getPromotionId());
                    }
                }

                if (mCampaignInfoListener != null && (promotion.isShoutout() || promotion.isNativeSurvey() || promotion.isLauncher())) {
                    notifyDismissed(promotion);
                }
            }
        });
    }

    /**
     * Routes a campaign or split-walkthrough link to its target, after clearing the screen. The
     * source campaign's class name goes with a campaign link, and a missing class skips the
     * connect after the dismissal. Any other CTA is ignored.
     */
    public void handleConnectCta(@NonNull String cta, @NonNull WMPromotionObject promotion) {
        if (LinkMatcher.isCampaignLink(cta)) {
            dismissCurrent();
            PromotionType.PromotionClass cls = promotion.getCls();
            if (cls != null) {
                LinkMatcher.connectToCampaign(cta, ActionConfig.ActionType.CONNECT_TO_CAMPAIGN, promotion.getPromotionId(), cls.getTypeName());
            }
        } else if (LinkMatcher.isSwtLink(cta)) {
            dismissCurrent();
            LinkMatcher.connectToSwt(cta, ActionConfig.ActionType.CONNECT_TO_CAMPAIGN, promotion.getPromotionId(), PromotionType.PromotionClass.SWT.getTypeName());
        }
    }

    @Override
    public void onShown() {}


    @Override
    public void onClosed() {
        if (mPresentedPromotion != null) {
            mPresentedPromotion.dismiss();
            mPresentedPromotion = null;
        }

        if (mWalkthroughPlayer != null) {
            mWalkthroughPlayer.reload();
        }
    }

    @Override
    public void onEvent(@NonNull final String event, final Bundle bundle) {
        RealtimeSampler.getInstance().getWorker().post(new Runnable() {
            @Override
            public void run() {
                WalkMeLogger.logDebug("onBroadcastEvent() run() = called with key: %s", event);
                switch (event) {
                    case "walkme.sdk.UI_CHANGED":
                        WalkMeLogger.logDebug("onBroadcastEvent() called with event: Events.BUS_KEY_UI_CHANGED");
                        break;
                    case "walkme.sdk.DATA_FETCHED":
                        mDataNotFetched.set(false);
                        break;
                    case "walkme.sdk.WALKTHROUGH_CALL_DISMISS":
                        WalkMeLogger.logDebug("onBroadcastEvent() called with event: Events.BUS_KEY_WALKTHROUGH_CALL_DISMISS");
                        dismissCurrent();
                        break;
                    case "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED":
                        WalkMeLogger.logDebug("onBroadcastEvent() called with event: Events.BUS_KEY_SAFE_START_URL_EXECUTED");
                        break;
                    case "walkme.sdk.BUS_KEY_FINISHED_TRANSITION":
                        WalkMeLogger.logDebug("onBroadcastEvent() called with event: Events.BUS_KEY_FINISHED_TRANSITION");
                        break;
                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                        WalkMeLogger.logDebug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");
                        // A configuration change removes both controllers. A running walkthrough
                        // is reloaded; otherwise pending promos are paused, and the next decide()
                        // shows them again through mConfigChanged.
                        mConfigChanged = true;
                        if (mPresentedPromotion != null) {
                            mPresentedPromotion.dismiss();
                            mPresentedPromotion = null;
                        }
                        dismissLauncher();
                        if (mWalkthroughPlayer != null) {
                            mWalkthroughPlayer.reload();
                        } else {
                            PromotionManager.getInstance().pausePromos();
                        }
                        break;
                    case "walkme.sdk.PROMOTION_CALL_DISMISS":
                        if (mPresentedPromotion != null) {
                            mPresentedPromotion.dismiss();
                            mPresentedPromotion = null;
                        }
                        break;
                    case "walkme.sdk.ACTIVITY_PAUSED":
                        WalkMeLogger.logDebug("onBroadcastEvent() called with event: Events.BUS_KEY_ACTIVITY_PAUSED");
                        if (mPresentedPromotion != null) {
                            // The controller is paused, then dismissed and released, and the
                            // drawing flag is cleared so static campaigns can be drawn again.
                            mPresentedPromotion.pause();
                            if(mPresentedPromotion != null) {
                                mPresentedPromotion.dismiss();
                            }
                            mPresentedPromotion = null;
                            mIsDrawingPromotion = false;
                        }
                        dismissLauncher();
                        break;
                    case "walkme.sdk.DESTROY_ALL_CAMPAIGNS":
                        try {
                            // Waits 100 ms on the worker before tearing down. It then dismisses
                            // the controller, destroys all cached web views and dismisses the
                            // launcher. A running walkthrough is not stopped here.
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) { }
                        if (mPresentedPromotion != null) {
                            mPresentedPromotion.dismiss();
                            mPresentedPromotion = null;
                        }
                        mIsDrawingPromotion = false;
                        WebViewCache.getInstance().destroyAll();
                        dismissLauncher();
                        break;
                    case "walkme.sdk.PROMOTION_DESTROYED":
                        break;
                    default:
                        WalkMeLogger.logDebug("onBroadcastEvent() called with event: Events.DEFAULT");
                        break;
                }
            }
        });
    }

    /**
     * Start a walkthrough, at the given step index when one is given.
     */
    public boolean startFromStep(StepPromotion walkthrough, @Nullable Integer stepId) {
        // While a promotion is presented, it clears the screen and parks the walkthrough for
        // decide(), returning false. This dismissCurrent() also stops any current player. A
        // walkthrough is started only when no player exists; if one is running, the call returns
        // false.
        try {
            if (mPresentedPromotion != null) {
                dismissCurrent();
                mPendingWalkthrough = walkthrough;
            } else if (mWalkthroughPlayer == null) {
                mWalkthroughPlayer = new WalkthroughPlayer(this);
                if (stepId == null) {
                    mWalkthroughPlayer.start(walkthrough);
                } else {
                    mWalkthroughPlayer.startAt(walkthrough, stepId);
                }
                mCurrentPromotion = walkthrough;
                return true;
            }

            return false;
        }
        catch (Exception e) {
            WalkMeLogger.logError(" failed to start at step : " + stepId + " with error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Present a campaign immediately.
     */
    public boolean presentCampaign(@NonNull WMPromotionObject promotion, ActionConfig.ActionType actionType) {
        // The action type is written first, so analytics and the pending slots see it.
        // Walkthroughs go through applySelectedStep().
        promotion.getPromotionEventsData().setType(actionType);
        if (promotion.isWalkthrough()) {
            StepPromotion walkthrough = (StepPromotion) promotion;
            boolean applied = applySelectedStep(walkthrough);
            if (!applied && promotion.getPromotionEventsData().isPreview()) {
                return startFromStep(walkthrough, 0);
            }
            return applied;
        }

        // A launcher is stored with setPendingRegularPromo(), which refreshPresentation() reads. A
        // regular campaign is stored with setPendingLauncherPromo() and becomes the current
        // promotion. When disconnected, the app listener is told before the campaign is shown.
        if (promotion.isLauncher()) {
            PromotionManager.getInstance().setPendingRegularPromo(promotion);
        } else {
            PromotionManager.getInstance().setPendingLauncherPromo(promotion);
            mCurrentPromotion = promotion;
        }

        if (!ConnectionStateMachine.getInstance().isConnected()) {
            notifyPresented(promotion);
        }

        presentPromotion(promotion);
        return true;
    }

    /**
     * Lets the current walkthrough step play by itself again after a pause.
     */
    public void resumeAutoStep() {
        // Only clears the paused flag of the current step. Nothing is rescheduled here.
        WalkthroughPlayer player = mWalkthroughPlayer;
        if (player != null && player.getCurrentStep() != null) {
            player.getCurrentStep().setAutomationPaused(false);
        }
    }

    /**
     * True while a presented promotion handles the back button.
     */
    public boolean hasBackHandlers() {
        return mPresentedPromotion != null;
    }

    /**
     * Launchers are not shown while a walkthrough runs.
     */
    public boolean isLauncherBlocked() {
        return isWalkthroughActive();
    }

    /**
     * Reports that a slide of a carousel in the promotion was shown.
     */
    public void sendSlideClick(@NonNull WMPromotionObject promotion, int slide, @Nullable Integer previousSlide, int slideViews) {
        // Sent as a STEP_IMP event.
        sendSlideEvent(AnalyticsManager.EventType.STEP_IMP, promotion, slide, previousSlide, slideViews);
    }

    /**
     * Reports that the user moved away from a slide of a carousel in the promotion.
     */
    public void sendTransferSlide(@NonNull WMPromotionObject promotion, int slide, @Nullable Integer previousSlide, int slideViews) {
        // Sent as a STEP_CLK event.
        sendSlideEvent(AnalyticsManager.EventType.STEP_CLK, promotion, slide, previousSlide, slideViews);
    }

    /**
     * Builds the slide attributes, with -1 for a missing previous slide. For example, slide 2
     * reached from 1 after 3 views gives slide=2, prev_slide=1, slide_views=3. Errors are logged
     * and the event is dropped.
     */
    private void sendSlideEvent(@NonNull AnalyticsManager.EventType type, @NonNull WMPromotionObject promotion, int slide, @Nullable Integer previousSlide, int slideViews) {
        try {
            JSONObject attributes = new JSONObject();
            attributes.put("promotion_id", promotion.getPromotionId());
            attributes.put("slide", slide);
            attributes.put("prev_slide", previousSlide != null ? previousSlide : -1);
            attributes.put("slide_views", slideViews);
            AnalyticsManager.getInstance().sendEvent(type, attributes);
        } catch (Exception e) {
            WalkMeLogger.logError("failed to send slide event " + e.getMessage());
        }
    }

    public void decideNow() {
        // Fetches the counters and runs decide() on the sampler worker, as its worker-thread
        // annotation requires.
        RealtimeSampler.getInstance().getWorker().post(new Runnable() {
            @Override
            public void run() {
                RealtimeSampler.ImpressionCounters countersMap = RealtimeSampler.getInstance().getCounters();
                decide(countersMap);
            }
        });
    }

    public void reset() {}

    /**
     * Clears the whole regular presentation: the controller, the current promotion, the drawing
     * flag and the walkthrough player. Each field is read into a local first and only then nulled.
     * The launcher and a parked walkthrough are not touched.
     */
    public void dismissCurrent() {
        PromotionController current = mPresentedPromotion;
        if (current != null) {
            current.dismiss();
            mPresentedPromotion = null;
        }
        mCurrentPromotion = null;
        mIsDrawingPromotion = false;
        WalkthroughPlayer walkthrough = mWalkthroughPlayer;
        if (walkthrough != null) {
            walkthrough.stop();
            mWalkthroughPlayer = null;
        }
    }

    /**
     * Drops a walkthrough parked by startFromStep(), so decide() will not start it.
     */
    public void clearPendingWalkthrough() {
        mPendingWalkthrough = null;
    }

    public void goToNextStep() {
        // Does nothing when no walkthrough is running.
        WalkthroughPlayer player = mWalkthroughPlayer;
        if (player != null) {
            player.nextStep();
        }
    }

    @Nullable
    public WMPromotionObject getCurrentPromotion() {
        return mCurrentPromotion;
    }

    /**
     * True while a regular promotion or step is on screen. Launchers are not counted.
     */
    public boolean hasPresentedPromotion() {
        return mPresentedPromotion != null;
    }

    public boolean hasLauncherPromotion() {
        return mLauncherPromotion != null;
    }
}
