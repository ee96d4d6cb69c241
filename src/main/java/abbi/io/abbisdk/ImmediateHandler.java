package abbi.io.abbisdk;

/** Completes the step right away, without an outcome. */
public class ImmediateHandler implements PromotionHandler {
  @Override
  public int getPollInterval() {
    // Poll interval is 40, and execute never polls anyway.
    return 40;
  }

  @Override
  public void execute(PromotionStep step, StepScheduler.StepCallback callback) {
    // Passes no outcome, so the step is reported as finished without a branch choice.
    callback.onStepResult(null);
  }

  @Override
  public int getMaxWait() {
    return 500;
  }
}
