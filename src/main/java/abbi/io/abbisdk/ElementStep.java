/*
 * Locates a step's target element and reports whether it was found. execute stores the scheduler
 * callback and then takes one of two paths. An element that carries a web element description is
 * matched asynchronously and then resolved again in the current activity. Any other element is
 * looked up directly in the current activity. A match goes to onStepResult, and a miss goes to
 * onStepDone, which lets the scheduler retry.
 */
package abbi.io.abbisdk;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Step handler that looks for the step's target element.
 */
public class ElementStep implements PromotionHandler {

    /**
     * Held weakly and replaced on every execute, so a late asynchronous answer goes to the most
     * recent callback, and results are dropped once the callback has been collected.
     */
    @Nullable private WeakReference<StepScheduler.StepCallback> callbackRef;

    private void findInActivity(@NonNull PromotionStep nextStep) {
        try {
            StepElement globalElement = nextStep.getCurrentElement();
            // When the step has no element, nothing is reported to the scheduler, and an exception
            // below is only logged.
            if (globalElement != null) {
                // The lookup uses whichever activity AppContext reports as current at the moment
                // of this call.
                ElementHighlight found = ElementFinder.findElement(new WeakReference<Activity>(AppContext.getInstance().getCurrentActivity()), globalElement, !nextStep.getHasScroll(), true);
                if (found != null && found.isFound()) {
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onStepResult(found);
                    }
                } else {
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onStepDone();
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }
    }

    private void findAsyncAndReport(@NonNull final PromotionStep nextStep) {
        final CampaignItem campaign = nextStep.getCurrentElement();
        if (campaign == null) {
            return;
        }

        ElementFinder.findElementAsync(campaign, !nextStep.getHasScroll(), new ElementFinder.FindCallback() {
            @Override
            public void onFound(@Nullable ElementHighlight highlight) {
                try {
                    if (highlight != null) {
                        if (!highlight.isFound()) {
                            // element not found
                            if (callbackRef != null && callbackRef.get() != null) {
                                callbackRef.get().onStepDone();
                            }
                            return;
                        }

                        // copy the matched web element description onto the step element
                        ElementDescription document = campaign.getExperienceData();
                        ElementDescription domNode = highlight.getElement().getExperienceData();
                        // The matched node's description is copied only when both sides have one,
                        // so the second lookup below runs with the matched description.
                        if (document != null && domNode != null) {
                            document.setWebElemDesc(domNode.getWebElemDesc());
                        }
                        StepElement globalElement = nextStep.getCurrentElement();
                        if (globalElement != null) {
                            // The result of this second lookup is reported even when it is null or
                            // not found.
                            ElementHighlight highlight2 = ElementFinder.findElement(new WeakReference<Activity>(AppContext.getInstance().getCurrentActivity()), globalElement, !nextStep.getHasScroll(), true);
                            if (callbackRef != null && callbackRef.get() != null) {
                                callbackRef.get().onStepResult(highlight2);
                            }
                        }
                    } else {
                        if (callbackRef != null && callbackRef.get() != null) {
                            callbackRef.get().onStepDone();
                        }
                    }
                } catch (Exception e) {
                    // Any failure while handling the match counts as a miss, so the scheduler may
                    // retry.
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onStepDone();
                    }
                }
            }
        });
    }

    @Override
    public int getPollInterval() {
        // StepScheduler reads this as the number of attempts, so an element is tried up to 40
        // times.
        return 40;
    }

    @Override
    public void execute(@NonNull PromotionStep nextStep, StepScheduler.StepCallback callback) {
        callbackRef = new WeakReference<>(callback);
        final CampaignItem campaign = nextStep.getCurrentElement();
        if (campaign != null) {
            ElementDescription document = campaign.getExperienceData();

            // Only elements with a web element description take the asynchronous path.
            if (document != null && document.hasWebElemDesc()) {
                findAsyncAndReport(nextStep);
            } else {
                findInActivity(nextStep);
            }
        }
    }

    @Override
    public int getMaxWait() {
        // StepScheduler reads this as the delay before each attempt. With 40 attempts, an element
        // that is never found is retried every 500 (the scheduler's delayMs) until about 20000
        // have passed, and then the step closes.
        return 500;
    }
}
