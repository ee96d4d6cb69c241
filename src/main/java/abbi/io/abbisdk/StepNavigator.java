package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages navigation through walkthrough steps during step editing.
 *
 * <p>Walks up the view hierarchy from a target element, capturing each ancestor
 * as a walkthrough step. Dispatches results to a {@link StepListener}.</p>
 */
public class StepNavigator {

    /**
     * Callback for web element steps delivered by the web bridge.
     */
    public interface WebStepCallback {
        void onFinished();

        void onStep(ElementSnapshot step, boolean shouldAddStep);
    }

    /**
     * Listener for step navigation actions.
     */
    public interface StepListener {
        /** Navigation has ended. */
        void onDone();
        /** A target view or highlight rect was found for the current step. */
        void onTargetFound(@NonNull WeakReference<View> view, @Nullable RectF rect, boolean shouldAddStep);
    }

    private StepListener listener;
    private @Nullable WeakReference<View> viewRef;
    private int depth;
    private @Nullable ElementDescription currentStep;
    private int stopDepth = -1;
    private List<ElementSnapshot> pendingSteps;

    /**
     * Creates a new StepNavigator.
     *
     * @param listener the listener to receive navigation callbacks
     */
    public StepNavigator(StepListener listener) {
        this.listener = listener;
        this.pendingSteps = new ArrayList<>();
    }

    /**
     * Starts step navigation from a target view.
     * Dispatches a web element query or restarts native traversal based on view type.
     *
     * @param viewRef    the starting view to traverse from
     * @param x          touch x coordinate (used for web element lookup)
     * @param y          touch y coordinate (used for web element lookup)
     * @param shouldAddStep whether to include the current step in results
     */
    public void startFrom(WeakReference<View> viewRef, int x, int y, final boolean shouldAddStep) {
        this.viewRef = viewRef;
        this.depth = 0;

        try {
            View view = viewRef.get();
            if (view instanceof WebView) {
                int[] loc = ScreenUtils.getLocationInWindowSafe(viewRef);
                WebBridgeManager.getInstance().requestElementAtTouch(x - loc[0], y - loc[1], new WebBridgeManager.ElementCallback() {
                    @Override
                    public void onEmpty() {
                        listener.onDone();
                    }

                    @Override
                    public void onResult(@Nullable CampaignItem elemInfo) {
                        try {
                            if (elemInfo != null && elemInfo.getExperienceData() != null) {
                                beginStep(elemInfo.getExperienceData().getWebElemDesc(), true);
                                // Without shouldAddStep the cached web steps are discarded, so
                                // later moves ask the bridge again.
                                if (shouldAddStep) {
                                    pendingSteps.add(elemInfo.getExperienceData().getWebElemDesc());
                                } else {
                                    pendingSteps.clear();
                                }
                                RectF bounds = (elemInfo.getExperienceData().getWebElemDesc() != null)
                                        ? elemInfo.getExperienceData().getWebElemDesc().getFrame() : null;
                                listener.onTargetFound(new WeakReference<View>(null), bounds, shouldAddStep);
                            }
                        } catch (Exception ignored) {}
                    }
                });
            } else {
                // A view with no View parent is the top, so stopDepth is pinned at 0.
                boolean canContinue = (view != null && view.getParent() != null && view.getParent() instanceof View);

                if (!canContinue) {
                    this.stopDepth = this.depth;
                }

                listener.onTargetFound(this.viewRef, null, shouldAddStep);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Prepares the target view by resolving the view hierarchy.
     *
     * @return true if preparation succeeded
     */
    public boolean prepare() {
        if (this.viewRef == null || this.viewRef.get() == null)
            return false;

        if (this.viewRef.get() instanceof WebView && this.currentStep == null)
            return false;

        View target = findTargetView(false);
        if (target == null) return false;

        if (!(target instanceof WebView)) {
            try {
                this.currentStep = ElementCapture.describeView(target, true);
            } catch (Exception e) {
                WalkMeLogger.logError(e.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the View at the current traversal depth, or null.
     */
    @Nullable
    public View getTargetView() {
        return findTargetView(false);
    }

    /**
     * Returns the current step description, or null if none was created.
     */
    @Nullable
    public ElementDescription getCurrentStep() {
        return this.currentStep;
    }

    /**
     * Moves to the next deeper element in the view hierarchy.
     */
    public void moveNext() {
        // Web steps are served from pendingSteps by depth and fetched from the bridge when the
        // list runs out; native steps walk up parents.
        this.depth += 1;

        if (this.currentStep != null && this.currentStep.hasWebElemDesc()) {
            advance();
        } else {
            findTargetView(true);
        }
    }

    /**
     * Moves to the previous (shallower) element in the view hierarchy.
     */
    public void movePrevious() {
        this.depth -= 1;

        if (this.currentStep != null && this.currentStep.hasWebElemDesc()) {
            advance();
        } else {
            findTargetView(true);
        }
    }

    /**
     * Returns the current traversal depth.
     */
    public int getDepth() {
        return this.depth;
    }

    /**
     * Whether navigation can continue past the current depth.
     * Returns false if the traversal has reached the end of the view tree.
     */
    public boolean canContinue() {
        // A stopDepth of -1 means no end has been found yet.
        return (this.stopDepth == -1 || this.depth < this.stopDepth);
    }

    /**
     * Resets all internal state for a new navigation session.
     */
    public void reset() {
        this.viewRef = null;
        this.currentStep = null;
        this.depth = 0;
        this.stopDepth = -1;
        this.pendingSteps.clear();
    }

    /**
     * Advances to the next web element step.
     * If there are more pending steps, starts the next one.
     * Otherwise, requests the next step from the web bridge.
     */
    private void advance() {
        // Runs when no view was set or the view is still alive; it stops only once a set view has
        // been collected.
        if ((this.viewRef == null || this.viewRef.get() != null)) {

            if (this.depth < this.pendingSteps.size()) {
                ElementSnapshot item = this.pendingSteps.get(this.depth);
                beginStep(item, (this.stopDepth == -1 || this.depth < this.stopDepth));

                RectF bounds = item.getFrame();
                listener.onTargetFound(new WeakReference<View>(null), bounds, true);
            } else {
                WebBridgeManager.getInstance().requestParentElement(new WebStepCallback() {
                    @Override
                    public void onFinished() {
                        listener.onDone();
                    }

                    @Override
                    public void onStep(@Nullable ElementSnapshot step, boolean shouldAddStep) {
                        if (step != null) {
                            beginStep(step, shouldAddStep);

                            pendingSteps.add(step);

                            RectF bounds = step.getFrame();
                            listener.onTargetFound(new WeakReference<View>(null), bounds, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates a new ElementDescription from the given web element snapshot.
     */
    public void beginStep(@Nullable ElementSnapshot item, boolean shouldAddStep) {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        this.currentStep = new ElementDescription();
        this.currentStep.setWebElemDesc(item);
        if (activity != null) {
            this.currentStep.setActivity(activity.getClass().getCanonicalName());
        }
        String currentViewName = AnalyticsManager.getInstance().getCurrentViewName();
        this.currentStep.setScreen(currentViewName);

        // Recording the current depth as stopDepth makes canContinue false from here on.
        if (!shouldAddStep)
            this.stopDepth = this.depth;
    }

    /**
     * Walks up the view hierarchy from the target view to the current depth.
     * Returns null if the hierarchy ends before the current depth is reached.
     * A web view is returned as is.
     *
     * @param shouldAddStep whether to notify the listener of the found view
     * @return the view found at the current depth, or null
     */
    @Nullable
    private View findTargetView(boolean shouldAddStep) {
        View view = null;
        if(this.viewRef!=null) {
             view = this.viewRef.get();
        }

        if (view != null && !(view instanceof WebView)) {
            int i = 0;
            try {
                while (i < this.depth) {
                    if (view == null || view.getParent() == null)
                        return null;
                    view = (View) view.getParent();
                    i++;
                }
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }

            // Reaching a parent that is not a View fixes the end of the hierarchy at this depth.
            boolean canContinue = (view.getParent() != null && view.getParent() instanceof View);

            if (!canContinue) {
                this.stopDepth = this.depth;
            }
        }

        if (shouldAddStep) {
            listener.onTargetFound(new WeakReference<>(view), null, true);
        }

        return view;
    }
}
