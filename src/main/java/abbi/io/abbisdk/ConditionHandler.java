/*
 * Resolves a condition step to a yes/no BranchOutcome. It finds the step's promotion, reads the
 * filter expression stored under the step's filter id, and passes it to a RemoteEvaluator. The
 * evaluator's callback runs the returned source through ExpressionEvaluator and reports the
 * outcome. A missing or non-step promotion, an empty expression, an empty source, or an exception
 * thrown inside execute reports the "no" branch.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import androidx.annotation.Nullable;

/** Evaluates a conditional branch declared by a walkthrough and emits a branch outcome. */
public class ConditionHandler implements PromotionHandler {
  /**
   * Replaced on each execute call that reaches the evaluator; it keeps the latest evaluator
   * referenced by this handler.
   */
  private @Nullable RemoteEvaluator evaluator;

  ConditionHandler() {}

  @Override
  public int getPollInterval() {
    return 0;
  }

  @Override
  public void execute(final PromotionStep step, final StepScheduler.StepCallback callback) {
    try {
      WMPromotionObject obj;
      // Uses the promotion cache while connected and PromotionManager otherwise, the same lookup
      // WaitHandler uses.
      if (ConnectionStateMachine.getInstance().isConnected()) {
        obj = PromotionCache.getInstance().findPromotion(step.getPromotionId());
      } else {
        obj = PromotionManager.getInstance().getPromotion(step.getPromotionId());
      }
      if (!(obj instanceof StepPromotion)) {
        callback.onStepResult(new BranchOutcome(step, false));
        return;
      }
      String expr =
          ((StepPromotion) obj).getStepsFilter().optString(step.getFilterId(), null);
      if (TextUtils.isEmpty(expr)) {
        callback.onStepResult(new BranchOutcome(step, false));
        return;
      }
      String uid = step.getFilterId();
      if (uid != null) {
        evaluator = new RemoteEvaluator(
            expr,
            uid,
            new RemoteEvaluator.EvalCallback() {
              @Override
              public void onResult(String source, String result) {
                if (source != null && !TextUtils.isEmpty(source)) {
                  BranchOutcome outCome =
                      new BranchOutcome(step, Boolean.parseBoolean(ExpressionEvaluator.evaluate(source)));
                  callback.onStepResult(outCome);
                } else {
                  BranchOutcome outCome = new BranchOutcome(step, false);
                  callback.onStepResult(outCome);
                }
              }
            });
        evaluator.evaluate(step.getPromotionId());
      }
    } catch (Exception ex) {
      callback.onStepResult(new BranchOutcome(step, false));
    }
  }

  @Override
  public int getMaxWait() {
    return 0;
  }
}
