package abbi.io.abbisdk;

/** Encapsulates how a walkthrough step is executed and when it can proceed. */
public interface PromotionHandler {
  /**
   * Delay used between polling attempts for this step.
   */
  int getPollInterval();

  void execute(PromotionStep step, StepScheduler.StepCallback callback);

  /**
   * Upper bound the scheduler waits for this handler.
   */
  int getMaxWait();
}
