/*
 * Ends a step without a result; with zero retries, the scheduler's onStepDone stops and reports
 * the step finished with keepOpen false.
 */
package abbi.io.abbisdk;

public class DismissStep implements PromotionHandler {
    @Override
    public int getPollInterval() {
        return 0;
    }

    @Override
    public void execute(PromotionStep step, StepScheduler.StepCallback callback) {
        if (callback != null) {
            callback.onStepDone();
        }
    }

    @Override
    public int getMaxWait() {
        return 0;
    }
}
