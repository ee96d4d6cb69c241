/*
 * Holds a step and a yes/no answer; getBranchIndex looks up "yes" or "no" in the step's next-step
 * map and gives -1 when the map or the key is absent.
 */
package abbi.io.abbisdk;

public class BranchOutcome implements Outcome {

  private boolean isYes;
  private PromotionStep step;

  public BranchOutcome(PromotionStep step, boolean isYes) {
    this.isYes = isYes;
    this.step = step;
  }

  public int getBranchIndex() {
    int result = -1;
    if (step.getNextStepMap() != null) {
      Integer indexToReturn = step.getNextStepMap().get(isYes ? "yes" : "no");
      if (indexToReturn != null) {
        result = indexToReturn;
      }
    }
    return result;
  }
}
