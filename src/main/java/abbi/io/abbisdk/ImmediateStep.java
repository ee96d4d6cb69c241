/*
 * Reports a null result at once, so the scheduler dispatches the step by its type without any
 * element lookup.
 */
package abbi.io.abbisdk;

public class ImmediateStep implements PromotionHandler {
    @Override
    public int getPollInterval() {
        return 0;
    }

    @Override
    public void execute(PromotionStep step, StepScheduler.StepCallback callback) {
        callback.onStepResult(null);
    }

    @Override
    public int getMaxWait() {
        return 0;
    }
}
