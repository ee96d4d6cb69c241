/*
 * Runs one step at a time through the handler chosen for its type and turns the handler's answer
 * into a StepListener call. scheduleStep posts a runnable after a delay, and the handler answers
 * through a StepCallback. onStepResult ends the step and dispatches by step type; onStepDone
 * counts down the attempts and reposts the same runnable until they run out. pendingRunnable is
 * the shared busy marker: while it is set, new requests are dropped.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Schedules a step to be played, retrying while its handler reports that
 * the step could not be done yet and retries remain.
 */
public class StepScheduler {

    public interface StepCallback {
        void onStepDone();
        void onStepResult(@Nullable Outcome result);
        @Nullable
        PromotionStep getNextStep();
        @Nullable
        String getCurrentScreen();
    }

    public interface StepListener {
        void onStepAction(@Nullable Outcome highlight);
        void onStepFinished(boolean keepOpen);
        void onExternalAction(@Nullable Outcome highlight);
        void onStepSkipped();
        void onWalkthroughEnd();
        void onFollowUp();
        @Nullable
        PromotionStep getNextStep();
    }

    /**
     * Delay passed to ThreadRunner.postDelayed before the first attempt and before each retry; it
     * comes from the handler's getMaxWait.
     */
    private int delayMs;
    /**
     * Attempts left, taken from the handler's getPollInterval.
     */
    private int pendingCount;
    private @Nullable Runnable pendingRunnable;
    /**
     * The StepListener that receives every outcome; the StepCallback built for each run is a
     * separate object.
     */
    private StepListener callback;
    private @Nullable String currentScreen = null;

    public StepScheduler(StepListener callback) {
        this.callback = callback;
    }

    /**
     * Only drops the reference, which lets scheduleStep accept a new step; it makes no call to
     * ThreadRunner, so a runnable already posted still runs.
     */
    public void cancel() {
        pendingRunnable = null;
    }

    public synchronized void scheduleStep(@NonNull PromotionStep nextStep) {

        // ignore calls while a step is already scheduled
        if (pendingRunnable != null) {
            return;
        }

        final PromotionHandler handler = HandlerFactory.create(nextStep.getStepType());

        // Steps for which isTypeSixStep is true get zero for both values, so they run without
        // delay and a single onStepDone ends them.
        this.pendingCount = nextStep.isTypeSixStep() ? 0 : handler.getPollInterval();
        this.delayMs = nextStep.isTypeSixStep() ? 0 : handler.getMaxWait();

        this.pendingRunnable = new Runnable() {
            @Override
            public void run() {

                final PromotionStep step = nextStep;

                try {
                    handler.execute(step, new StepCallback() {
                        // called by the step handler when the step could not be done
                        @Override
                        public void onStepDone() {

                            // Example: with 40 attempts, the first miss leaves 39 and reposts, and
                            // the fortieth miss leaves 0 and ends the step. A handler with 0 ends
                            // at the first miss, with the count at -1.
                            pendingCount--;
                            boolean shouldPostpone = pendingCount > 0;

                            if (shouldPostpone && pendingRunnable != null) {
                                ThreadRunner.postDelayed(pendingRunnable, delayMs);
                            } else {
                                cancel();
                            }
                            // Called on every miss: keepOpen is true while retries remain and
                            // false once the step is given up.
                            callback.onStepFinished(shouldPostpone);
                        }

                        // called by the step handler with the step result; dispatched by step type
                        @Override
                        public void onStepResult(@Nullable Outcome result) {

                            // Recorded before dispatch, so getCurrentScreen reports the screen
                            // that was current when the result arrived.
                            currentScreen = AnalyticsManager.getInstance().getCurrentViewName();

                            // A result ends the step, so the scheduler can accept the next step
                            // even from inside the listener calls below.
                            cancel();

                            // Any other type value gets no listener call.
                            switch (step.getStepType()) {
                                case 0:
                                case 1: {
                                    callback.onStepAction(result);
                                    break;
                                }
                                case 2: {
                                    callback.onStepSkipped();
                                    break;
                                }
                                case 3:
                                case 4: {
                                    callback.onWalkthroughEnd();
                                    break;
                                }
                                case 5: {
                                    callback.onExternalAction(result);
                                    break;
                                }
                                case 7: {
                                    callback.onFollowUp();
                                    break;
                                }
                            }
                        }

                        @Nullable
                        @Override
                        public PromotionStep getNextStep() {
                            // Lets a handler look ahead at the walkthrough's next step through the
                            // listener.
                            return callback.getNextStep();
                        }

                        @Nullable
                        @Override
                        public String getCurrentScreen() {
                            // Shared across steps: it holds the screen from the latest
                            // onStepResult and is null before the first one.
                            return currentScreen;
                        }
                    });
                } catch (Exception e){
                    WalkMeLogger.logError(e.toString());
                    // Only this step's runnable is cleared; a next step scheduled before the
                    // exception keeps its own.
                    if (pendingRunnable == this) {
                        cancel();
                    }
                }
            }
        };

        ThreadRunner.postDelayed(pendingRunnable, delayMs);
    }
}
