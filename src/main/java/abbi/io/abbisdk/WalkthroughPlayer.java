/*
 * Drives one walkthrough at a time: it picks a start step, plays steps through a StepScheduler,
 * and moves forward or back as the scheduler reports outcomes. start finds the starting point,
 * which is either the first relevant step by index or, for SWT walkthroughs, the furthest flow
 * node whose remote start expression holds. startAt then resets state and plays that step. The
 * scheduler's StepListener calls come back here to notify listeners, branch, finish or advance
 * through nextStep. In SWT mode, every index field and parameter holds a step id rather than a
 * position.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Plays the steps of a walkthrough one after another and reports progress to its listeners.
 */
public class WalkthroughPlayer implements StepScheduler.StepListener {

    private StepScheduler scheduler;
    private ArrayList<RemoteEvaluator> pendingLookups = new ArrayList<>();
    /**
     * The delayed step-id start; resetState clears it, so a stopped walkthrough does not start.
     */
    @Nullable
    private Runnable pendingStart;

    public interface WalkthroughListener {
        void onWalkthroughCompleted(StepPromotion walkthrough);
        void onStepStarted(StepPromotion walkthrough);
        void onStepTransition(StepPromotion walkthrough, PromotionStep finishedStep, PromotionStep nextStep, @Nullable ElementHighlight elementHighlight);
        void onStepShown(StepPromotion walkthrough, PromotionStep step);
        void onStepTitleChanged(StepPromotion walkthrough, @Nullable String title);
        void onWalkthroughClosed(StepPromotion walkthrough, boolean userEngaged);
    }

    @Nullable
    private StepPromotion walkthrough;
    private @Nullable
    PromotionStep previousStep;
    private @Nullable
    PromotionStep currentStep;

    private @NonNull
    ArrayList<WalkthroughListener> listeners = new ArrayList<>();

    /**
     * The index, or SWT id, the walkthrough started at; completion is reported only while
     * currentStepIndex still equals it.
     */
    private int startStepIndex;
    private int currentStepIndex;
    /**
     * Set once completion listeners have fired; passed to onWalkthroughClosed as userEngaged and
     * gates nextStep.
     */
    private boolean listenersNotified = false;
    /**
     * Set when nextStep finds no further step; cleared only by startAt, so later next
     * calls do nothing.
     */
    private boolean finished = false;
    /**
     * Copied from the walkthrough in startAt; it switches step lookups to ids.
     */
    private boolean isSwt = false;

    /**
     * Registers the first listener and creates the scheduler that calls back into this player.
     */
    WalkthroughPlayer(WalkthroughListener listener) {
        this.listeners.add(listener);
        previousStep = null;
        currentStep = null;
        scheduler = new StepScheduler(this);
    }

    /**
     * For SWT walkthroughs, returns the initial step id rather than an index. Otherwise, returns
     * the first index whose step is scheduled (ignoreScreen set, counted only when
     * onlyScheduledSteps is true), is filtered to the current screen, or is of type two. That step
     * must also be either not an overlay or have a dialog flag that matches
     * ViewUtils.hasFrontView(). Returns null when nothing matches or on an exception.
     */
    @Nullable
    static Integer findRelevantStepIndex(@NonNull StepPromotion walkthrough, boolean onlyScheduledSteps) {
        try {
            if (walkthrough.isSWT()) {
                return walkthrough.getInitialStepId();
            }
            for (int i = 0; i < walkthrough.getStepCount(); i++) {
                PromotionStep step = walkthrough.getStep(i);
                boolean isScheduledStep = step != null && step.getCurrentElement() != null
                        && step.getCurrentElement().getFeatureFlags() != null && step.getCurrentElement().getFeatureFlags().getIgnoreScreen();
                if (step != null
                        && (
                        (onlyScheduledSteps && isScheduledStep)
                                || (step.getFilterView() != null && AnalyticsManager.getInstance().isCurrentScreen(step.getFilterView()))
                                || step.isTypeTwoStep()
                )
                        && (!step.isOverlayStep()
                        || (step.getCurrentElement() != null && step.getCurrentElement().getExperienceData() != null
                        && ViewUtils.hasFrontView() == step.getCurrentElement().getExperienceData().isOnDialog()))) {
                    return i;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return null;
    }

    private void playStepAtIndex2(int index) {
        if (walkthrough == null) {
            WalkMeLogger.logError("playStepAtIndex() called with empty step object at index: " + index);
            return;
        }

        // In SWT mode the index is a step id, so the step is looked up by id.
        PromotionStep step = isSwt ? walkthrough.getStepById(index) : walkthrough.getStep(index);

        if (step != null) {
            // The skip level is written on the step being left, before the index changes; nothing
            // plays when the walkthrough reports no current step.
            if (walkthrough != null && walkthrough.getCurrentStep() != null) {
                walkthrough.getCurrentStep().getPromotionEventsData().setSkipLevel(
                        walkthrough.getCurrentStep().getPromotionEventsData().isSkippable() ? ActionConfig.SkipLevel.SKIPPABLE : ActionConfig.SkipLevel.DEFAULT
                );
                currentStepIndex = index;
                walkthrough.setCurrentStepIndex(index);
                playStep(step);
            }
        }
    }

    /**
     * Non-SWT: the current index plus or minus one, so 3 gives 4 or 2. SWT: next gives the current
     * step's next id or -1, and previous gives currentStep's uuid, which previousStep() has
     * already swapped to the earlier step.
     */
    private int getAdjacentStepIndex(boolean next) {
        if (isSwt) {
            if (next) {
                if (walkthrough != null && walkthrough.getCurrentStep() != null) {
                    return walkthrough.getCurrentStep().getNextStepId() != null ? walkthrough.getCurrentStep().getNextStepId() : -1;
                }
            }
            return currentStep != null ? currentStep.getStepUuid() : -1;
        }
        return next ? currentStepIndex + 1 : currentStepIndex - 1;
    }


    private void startFromRelevantStep(@NonNull final StepPromotion walkthrough) {
        try {
            if (walkthrough.isSWT()) {
                // The start waits 100 and runs only if pendingStart still holds this runnable;
                // resetState, reached through stop, start or startAt, clears it first.
                ThreadRunner.postDelayed(pendingStart = new Runnable() {
                    @Override
                    public void run() {
                        if (pendingStart == this) {
                            startFromStepId(walkthrough);
                        }
                    }
                }, 100);
            } else {
                // Only this path passes true, so steps flagged to ignore the screen count as
                // relevant.
                Integer startStepIndex = WalkthroughPlayer.findRelevantStepIndex(walkthrough, true);
                if (startStepIndex != null) {
                    WalkMeLogger.logWarning("Walkthrough will start from relevant step index (%s)", startStepIndex + 1);
                    // A start past the first step is marked RELEVANT; when no step matches,
                    // nothing starts.
                    walkthrough.getStep(startStepIndex).getPromotionEventsData().setSkipLevel(
                            startStepIndex > 0 ? ActionConfig.SkipLevel.RELEVANT : ActionConfig.SkipLevel.DEFAULT
                    );
                    startAt(walkthrough, startStepIndex);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to getStartStep " + e.getMessage());
        }
    }

    private void startFromStepId(@NonNull final StepPromotion walkthrough) {
        try {
            final HashMap<String, Boolean> results = new HashMap<>();
            // Snapshot of the start token; a reset or another start replaces pendingStart, and any
            // results that arrive after that are ignored.
            final Runnable start = pendingStart;
            final JSONObject stepsMap = walkthrough.getStartPoint();
            if (stepsMap != null) {
                final List<Integer> nodes = new FlowGrid(walkthrough.getStepsById(), walkthrough.getInitialStepId(), 0, walkthrough.getPromotionEventsData().isLaunchLike()).getNodeIds();
                for (Integer nodeId : nodes) {
                    // stepsMap maps a node id to a start expression; a node without an entry sends
                    // a null expression to its evaluator.
                    String expression = stepsMap.optString(String.valueOf(nodeId), null);
                    RemoteEvaluator evaluator = new RemoteEvaluator(expression, String.valueOf(nodeId), new RemoteEvaluator.EvalCallback() {
                        @Override
                        public void onResult(String expression, String tag) {
                            if (pendingStart != start) {
                                return;
                            }
                            results.put(tag, Boolean.parseBoolean(ExpressionEvaluator.evaluate(expression)));
                            // A decision is made only once every node has answered. Nodes are
                            // scanned from last to first, so with nodes 1, 4 and 9 and true
                            // results for 1 and 4, the walkthrough starts at 4; if none is true,
                            // it starts at the initial step id.
                            if (results.size() == nodes.size()) {
                                for (int i = nodes.size() - 1; i >= 0; i--) {
                                    Boolean result = results.get(String.valueOf(nodes.get(i)));
                                    if (result != null && result) {
                                        startAt(walkthrough, nodes.get(i));
                                        return;
                                    }
                                }
                                startAt(walkthrough, walkthrough.getInitialStepId());
                            }
                        }
                    });
                    pendingLookups.add(evaluator);
                    evaluator.evaluate(walkthrough.getPromotionId());

                }
            } else {
                // Without start points, or after any exception below, the walkthrough starts at
                // its initial step id.
                startAt(walkthrough, walkthrough.getInitialStepId());
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to getStartFromStepId " + e.getMessage());
            startAt(walkthrough, walkthrough.getInitialStepId());
        }
    }

    /**
     * Clears the pending scheduled step, a pending step-id start and step history; walkthrough,
     * isSwt and finished are kept.
     */
    private void resetState() {
        scheduler.cancel();
        pendingStart = null;
        currentStep = null;
        previousStep = null;
        startStepIndex = 0;
        currentStepIndex = 0;
        listenersNotified = false;
    }

    private void completeWalkthrough() {
        if (walkthrough == null) {
            return;
        }
        // Completion fires only while the walkthrough is still on its starting step;
        // listenersNotified is set inside the loop, so it changes only when a listener exists.
        if (currentStepIndex == startStepIndex) {
            for (WalkthroughListener listener : listeners) {
                listener.onWalkthroughCompleted(walkthrough);
                listenersNotified = true;
            }
        }

        WalkthroughAnalytics.sendStepResult(walkthrough, currentStep, previousStep, 0);

        // Moves on after an end step; nextStep finishes the walkthrough if no step follows.
        nextStep();
    }

    /**
     * Replays the current step; playStep then copies it into previousStep, so afterwards both
     * refer to the same step.
     */
    void reload() {
        if (currentStep != null) {
            playStep(currentStep);
        }
    }

    /**
     * Adds walkthrough listener to player. Multiple listeners can be added;
     * a listener that is already registered is not added again.
     *
     * @param listener change listener
     */
    public void addListener(@Nullable WalkthroughListener listener) {
        if (listener == null) {
            return;
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Called by the step scheduler with the result of the current step.
     */
    @Override
    public void onStepAction(@Nullable Outcome highlight) {
        if (walkthrough == null) {
            return;
        }


        if (currentStepIndex == startStepIndex) {
            for (WalkthroughListener listener : listeners) {
                listener.onWalkthroughCompleted(walkthrough);
                listenersNotified = true;
            }
        }

        // No transition is reported until a previous step exists. After startAt, both fields hold
        // the start step, so the first result reports a transition from that step to itself.
        for (WalkthroughListener listener : listeners) {
            if (previousStep != null && currentStep != null) {
                // highlight is cast to ElementHighlight, so any other Outcome type throws here.
                listener.onStepTransition(walkthrough, previousStep, currentStep, (ElementHighlight) highlight);
            }
        }
    }

    protected void playStep(@Nullable PromotionStep step) {
        if (step == null || walkthrough == null) {
            WalkMeLogger.logError("PlayStep() called with empty step object or mWtPromotionObject is null");
            return;
        }

        // Only one step of history is kept; the old previous step is overwritten.
        previousStep = currentStep;
        currentStep = step;

        // Step-move analytics are sent only for types 3, 4, 5 and 7, and before scheduling.
        if (currentStep.getStepType() == 3 ||
                currentStep.getStepType() == 4 ||
                currentStep.getStepType() == 5 ||
                currentStep.getStepType() == 7) {

            WalkthroughAnalytics.sendStepMove(walkthrough, currentStep, previousStep);
        }

        // The scheduler ignores this while a step is still pending; listeners below get
        // onStepStarted either way.
        scheduler.scheduleStep(currentStep);

        for (WalkthroughListener listener : listeners) {
            listener.onStepStarted(walkthrough);
        }
    }

    /**
     * Starts the walkthrough from its relevant step.
     *
     * @param promotionObject promotion with walkthrough to start.
     */
    public void start(@Nullable StepPromotion promotionObject) {
        // Clears any earlier pending step and delayed start before a new starting point is chosen.
        resetState();

        if (promotionObject != null) {
            try {
                startFromRelevantStep(promotionObject);
            } catch (Exception e) {
                WalkMeLogger.logError("failed to start walkthrough " + e.getMessage());
            }
        } else {
            WalkMeLogger.logError("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    public void startAt(@Nullable StepPromotion promotionObject, Integer stepIndex) {
        resetState();

        if (promotionObject != null) {
            // stepIndex is a step id when the walkthrough is SWT; finished is cleared so that
            // nextStep works again.
            isSwt = promotionObject.isSWT();
            finished = false;
            walkthrough = promotionObject;
            currentStepIndex = stepIndex;
            startStepIndex = stepIndex;
            // currentStep is set before playStep, which then copies it into previousStep as well.
            currentStep = isSwt ? walkthrough.getStepById(stepIndex) : walkthrough.getStep(stepIndex);
            walkthrough.setCurrentStepIndex(stepIndex);
            playStep(currentStep);
        } else {
            WalkMeLogger.logError("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    @Override
    public void onStepFinished(boolean keepOpen) {
        if (walkthrough == null) {
            return;
        }

        // onStepShown fires on every miss, including retries, not just once per step.
        for (WalkthroughListener listener : listeners) {
            if (currentStep != null) {
                listener.onStepShown(walkthrough, currentStep);
            }
        }

        // When the scheduler gives up, listeners learn whether completion was reported, and then
        // all step state is cleared.
        if (!keepOpen) {
            for (WalkthroughListener listener : listeners) {
                listener.onWalkthroughClosed(walkthrough, listenersNotified);
            }

            resetState();
        }
    }

    /**
     * Steps back by swapping current and previous; playStep then copies the restored step into
     * previousStep too, so the step just left can no longer be reached through this history.
     */
    public void previousStep() {
        if (this.previousStep != null) {
            PromotionStep temp = this.currentStep;
            currentStep = previousStep;
            previousStep = temp;
            Integer stepIndex = getAdjacentStepIndex(false);
            if (stepIndex != null) {
                currentStepIndex = stepIndex;
            }
            if (walkthrough != null) {
                walkthrough.setCurrentStepIndex(currentStepIndex);
            }
            playStep(currentStep);
        }
    }

    @Override
    public void onExternalAction(@Nullable Outcome highlight) {
        if (walkthrough == null) {
            return;
        }

        if (currentStepIndex == startStepIndex) {
            for (WalkthroughListener listener : listeners) {
                listener.onWalkthroughCompleted(walkthrough);
                listenersNotified = true;
            }
        }

        WalkthroughAnalytics.sendStepResult(walkthrough, currentStep, previousStep, 0);

        if (highlight != null) {
            // The outcome is cast to BranchOutcome, and its branch index (a step id in SWT mode)
            // selects the step to play; a null outcome records the result but plays nothing.
            playStepAtIndex2(((BranchOutcome) highlight).getBranchIndex());
        }
    }

    @Override
    public void onStepSkipped() {
        // A skip counts as an action without a highlight.
        onStepAction(null);
    }

    @Override
    public void onWalkthroughEnd() {
        completeWalkthrough();
    }

    @Override
    public void onFollowUp() {
        if (walkthrough == null) {
            return;
        }

        // The current step's connected campaign becomes the title; the title is null when no step
        // is current.
        String title = currentStep != null ? currentStep.getConnectedCampaign() : null;
        for (WalkthroughListener listener : listeners) {
            listener.onStepTitleChanged(walkthrough, title);
        }
    }

    public void nextStep() {
        if (walkthrough == null) {
            return;
        }
        if (finished) {
            return;
        }
        if (!listenersNotified && currentStep != null) {
            //a walkthrough step was returned but the step hasn't been played yet. Play the current step.
            playStep(currentStep);
            return;
        }
        int nextIndex;
        // Example: with five steps, index 3 advances to 4, while index 4 finishes. SWT
        // walkthroughs advance when the current step has a next-step map or a positive next id.
        if ((!isSwt && currentStepIndex < walkthrough.getStepCount() - 1)) {
            //non-swt normal flow - play next step
            nextIndex = currentStepIndex + 1;
        } else if (isSwt && walkthrough.getCurrentStep() != null && (walkthrough.getCurrentStep().getNextStepMap() != null || (walkthrough.getCurrentStep().getNextStepId() != null && walkthrough.getCurrentStep().getNextStepId() > 0))) {
            nextIndex = getAdjacentStepIndex(true);
        } else {
            //the currently shown walkthrough has no further steps - finish it
            for (WalkthroughListener listener : listeners) {
                listener.onStepTitleChanged(walkthrough, null);
            }
            finished = true;
            resetState();
            return;
        }
        // Set here and again inside playStepAtIndex2, which may decline to play the step.
        currentStepIndex = nextIndex;
        playStepAtIndex2(nextIndex);
    }

    public void stop() {
        // The walkthrough itself is kept, so getNextStep and getPromotionId still answer after
        // stopping.
        resetState();
    }

    @Nullable
    public PromotionStep getCurrentStep() {
        return currentStep;
    }

    @Nullable
    public PromotionStep getLastStep() {
        return previousStep;
    }

    @Override
    @Nullable
    public PromotionStep getNextStep() {
        if (walkthrough == null) {
            return null;
        }

        if (!isSwt) {
            // Uses the walkthrough's own current index rather than currentStepIndex, and returns
            // null past the last step.
            int nextIndex = walkthrough.getCurrentStepIndex() + 1;

            if (nextIndex >= walkthrough.getStepCount()) {
                return null;
            }
            return walkthrough.getStep(nextIndex);
        } else {
            PromotionStep step = walkthrough.getCurrentStep();
            if (step != null) {
                int nextStepId = step.getNextStepId() != null ? step.getNextStepId() : -1;
                // SWT: only a positive next id is followed; a next-step map alone gives null here.
                if (nextStepId > 0) {
                    return walkthrough.getStepById(nextStepId);
                }
            }
        }
        return null;
    }

    public long getPromotionId() {
        // The walkthrough is read as a WMPromotionObject; -1 means no walkthrough has been set.
        WMPromotionObject promotion = walkthrough;
        if (promotion == null) {
            return -1;
        }
        return promotion.getPromotionId();
    }
}
