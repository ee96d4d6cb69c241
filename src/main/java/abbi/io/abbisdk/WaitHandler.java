/*
 * Decides whether a wait step may proceed. execute looks up the step's filter expression and
 * preprocesses it, then expandTemplate replaces each built-in condition call with true or false
 * before ExpressionEvaluator decides. A true result reports onStepResult(null), and anything else
 * reports onStepDone. Condition progress lives in stateMap and in the sleep countdown on this
 * instance, so repeated execute calls on the same handler advance timers and keep latched results.
 * Step-visibility conditions run a separate StepScheduler whose listener flips the state to true.
 * The interaction condition listens for touches and keyboard toggles until the first one arrives.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WaitHandler
    implements PromotionHandler, TouchEventDispatcher.TouchListener, CrashMonitor.ActivityListener {
  @NonNull private static String SLEEP_KEY = "SLEEP";
  @NonNull private static String NEXT_STEP_VISIBLE_KEY = "NEXT_STEP_VISIBLE";
  @NonNull private static String STEP_ELEMENT_VISIBLE_KEY = "STEP_ELEMENT_VISIBLE";
  @NonNull private static String SCREEN_CHANGED_KEY = "SCREEN_WAS_CHANGED";
  @NonNull private static String SCREEN_INTERACTED_KEY = "SCREEN_WAS_INTERACTED";
  /**
   * SLEEP counts each evaluation as one poll of this length. getPollInterval reports 100 ms more
   * (600), and getMaxWait reports this value.
   */
  private static int POLL_INTERVAL_MS = 500;
  private @Nullable String lastScreen = null;
  /**
   * Set from the SLEEP argument on the first match and lowered by 500 on every match, including
   * that first one.
   */
  private double remainingSleepMs = 0;
  private @NonNull WeakReference<StepScheduler.StepCallback> callbackRef = new WeakReference<>(null);
  private Long promotionId = 0L;

  /**
   * Keys are the bare condition names, except for STEP_ELEMENT_VISIBLE, which is keyed by the full
   * matched text such as "STEP_ELEMENT_VISIBLE(12)". A missing key means the condition has not
   * started, false means pending, and true means met.
   */
  private HashMap<String, Boolean> stateMap = new HashMap<>();

  WaitHandler() {}

  private @NonNull String expandTemplate(@NonNull String expr) {
    String sleepExpr = expr;
    Matcher m;
    if (sleepExpr.contains(SLEEP_KEY)) {
      // SLEEP(seconds) counts down by the poll interval on every evaluation
      String k = SLEEP_KEY + "\\((.*?)\\)";
      Pattern p = Pattern.compile(k);
      m = p.matcher(sleepExpr);
      while (m.find()) {
        // Example: SLEEP(2) sets 2000 ms, and subtraction then gives 1500, 1000, 500, then 0, so
        // it becomes true on the fourth evaluation. Every SLEEP in one expression shares this
        // countdown, and each occurrence subtracts another 500 ms.
        if (getState(SLEEP_KEY) == null) {
          String matched = m.group();
          double duration = Double.parseDouble(extractArgument(SLEEP_KEY, matched));
          remainingSleepMs = duration * 1000;
          stateMap.put(SLEEP_KEY, false);
        }
        remainingSleepMs -= POLL_INTERVAL_MS;
        if (remainingSleepMs <= 0) {
          stateMap.put(SLEEP_KEY, true);
        }
        // replaceFirst swaps the leftmost remaining SLEEP call while the matcher keeps walking the
        // unmodified text, so the number of replacements equals the number of calls.
        sleepExpr = sleepExpr.replaceFirst(k, String.valueOf(getState(SLEEP_KEY)));
      }
    }
    String nextStepExpr = sleepExpr;
    if (nextStepExpr.contains(NEXT_STEP_VISIBLE_KEY)) {
      // The next step is scheduled only on the first evaluation; without a callback or a next
      // step, the condition stays false.
      if (getState(NEXT_STEP_VISIBLE_KEY) == null) {
        if (callbackRef.get() != null) {
          PromotionStep nextStep = callbackRef.get().getNextStep();
          if (nextStep != null) {
            waitForStep(nextStep, NEXT_STEP_VISIBLE_KEY);
          }
        }
        stateMap.put(NEXT_STEP_VISIBLE_KEY, false);
      }
      String k = NEXT_STEP_VISIBLE_KEY + "\\(\\)";
      Pattern p = Pattern.compile(k);
      m = p.matcher(nextStepExpr);
      while (m.find()) {
        nextStepExpr = nextStepExpr.replaceFirst(k, String.valueOf(getState(NEXT_STEP_VISIBLE_KEY)));
      }
    }
    String stepElementExpr = nextStepExpr;
    if (stepElementExpr.contains(STEP_ELEMENT_VISIBLE_KEY)) {
      // extract STEP_ELEMENT_VISIBLE
      String k = STEP_ELEMENT_VISIBLE_KEY + "\\((.*?)\\)";
      Pattern p = Pattern.compile(k);
      m = p.matcher(stepElementExpr);
      while (m.find()) {
        String matched = m.group();
        // The first time a given call is seen, its argument is parsed as a step id in this
        // handler's promotion, and that step is scheduled so its listener can mark the call true.
        // A non-numeric argument throws, which is logged by execute.
        if (getState(matched) == null) {
          stateMap.put(matched, false);
          Integer stepId =
              Integer.valueOf(
                  matched.substring(
                      STEP_ELEMENT_VISIBLE_KEY.length() + 1, matched.lastIndexOf(')')));

          StepPromotion promotion;
          if (ConnectionStateMachine.getInstance().isConnected()) {
            promotion =
                (StepPromotion) PromotionCache.getInstance().findPromotion(promotionId);
          } else {
            promotion = (StepPromotion) PromotionManager.getInstance().getPromotion(promotionId);
          }

          if (promotion != null && promotion.getStepById(stepId) != null) {
            PromotionStep step = promotion.getStepById(stepId);
            if (step != null) {
              waitForStep(step, matched);
            }
          }
        }

        stepElementExpr = stepElementExpr.replaceFirst(k, String.valueOf(getState(matched)));
      }
    }
    String screenChangedExpr = stepElementExpr;
    if (screenChangedExpr.contains(SCREEN_CHANGED_KEY)) {
      String k = SCREEN_CHANGED_KEY + "\\(\\)";
      Pattern p = Pattern.compile(k);
      m = p.matcher(screenChangedExpr);
      while (m.find()) {
        screenChangedExpr =
            screenChangedExpr.replaceFirst(k, String.valueOf(isScreenChanged()));
      }
    }
    String interactedExpr = screenChangedExpr;
    if (interactedExpr.contains(SCREEN_INTERACTED_KEY)) {
      String k = SCREEN_INTERACTED_KEY + "\\(\\)";
      Pattern p = Pattern.compile(k);
      m = p.matcher(interactedExpr);
      while (m.find()) {
        interactedExpr =
            interactedExpr.replaceFirst(k, String.valueOf(isInteracted()));
      }
    }
    return interactedExpr;
  }

  /**
   * For "SLEEP(2.5)" with key "SLEEP", returns "2.5": the text between the key's opening
   * parenthesis and the last closing one.
   */
  @NonNull
  private String extractArgument(@NonNull String key, @NonNull String expr) {
    return expr.substring(key.length() + 1, expr.lastIndexOf(')'));
  }

  private void waitForStep(@NonNull PromotionStep nextStep, final String key) {
    // The listener treats any action, skip, walkthrough end or follow-up as the step having
    // appeared. onStepFinished alone leaves the state unchanged, and the listener reports no next
    // step.
    StepScheduler scheduler =
        new StepScheduler(
            new StepScheduler.StepListener() {
              @Override
              public void onStepAction(@Nullable Outcome outcome) {
                stateMap.put(key, true);
              }

              @Override
              public void onStepFinished(boolean success) {}

              @Override
              public void onExternalAction(@Nullable Outcome outcome) {
                stateMap.put(key, true);
              }

              @Override
              public void onStepSkipped() {
                stateMap.put(key, true);
              }

              @Override
              public void onWalkthroughEnd() {
                stateMap.put(key, true);
              }

              @Override
              public void onFollowUp() {
                stateMap.put(key, true);
              }

              @Override
              public @Nullable PromotionStep getNextStep() {
                return null;
              }
            });
    scheduler.scheduleStep(nextStep);
  }

  private @Nullable Boolean getState(String key) {
    // Distinguishes a missing key (null) from a stored false.
    return !stateMap.containsKey(key) ? null : stateMap.get(key);
  }

  /**
   * The first call registers touch and activity listeners and reports false; later it reports true
   * once a touch arrives or the soft keyboard shows.
   */
  private boolean isInteracted() {
    if (getState(SCREEN_INTERACTED_KEY) == Boolean.TRUE) {
      return true;
    }

    if (getState(SCREEN_INTERACTED_KEY) == null) {
      stateMap.put(SCREEN_INTERACTED_KEY, false);
      TouchEventDispatcher.getInstance().addListener(this);
      WeakReference<Activity> target =
          new WeakReference<>(AppContext.getInstance().getCurrentActivity());
      CrashMonitor.addListener(target, this);
    }

    return false;
  }

  /**
   * The first call records the screen to compare against, preferring the callback's current screen
   * over the analytics view name, and reports false. Later calls compare against it, and once a
   * change is seen the result stays true.
   */
  private boolean isScreenChanged() {
    if (getState(SCREEN_CHANGED_KEY) == Boolean.TRUE) {
      return true;
    }

    String screenName = AnalyticsManager.getInstance().getCurrentViewName();

    if (lastScreen != null) {
      boolean value = !AnalyticsManager.getInstance().isCurrentScreen(lastScreen);
      // Stores false as well, so only a true result is latched by the check above.
      stateMap.put(SCREEN_CHANGED_KEY, value);
      return value;
    }

    if (callbackRef.get() != null) {
      lastScreen = callbackRef.get().getCurrentScreen();
    }

    if (lastScreen == null) {
      lastScreen = screenName;
    }

    return false;
  }

  /**
   * Detaches both listeners after the first interaction, since the latched true needs no further
   * updates.
   */
  private void markInteracted() {
    stateMap.put(SCREEN_INTERACTED_KEY, true);
    CrashMonitor.removeListener(this);
    TouchEventDispatcher.getInstance().removeListener(this);
  }

  @Override
  public int getPollInterval() {
    return POLL_INTERVAL_MS + 100;
  }

  @Override
  public void execute(@NonNull PromotionStep step, @NonNull StepScheduler.StepCallback callback) {
    try {
      // Held weakly so this handler does not keep the callback alive; NEXT_STEP_VISIBLE and
      // SCREEN_WAS_CHANGED read it during expansion.
      this.callbackRef = new WeakReference<>(callback);
      promotionId = step.getPromotionId();

      WMPromotionObject obj;
      if (ConnectionStateMachine.getInstance().isConnected()) {
        obj = PromotionCache.getInstance().findPromotion(promotionId);
      } else {
        obj = PromotionManager.getInstance().getPromotion(promotionId);
      }
      // A missing promotion reports onStepDone, the same as a false condition.
      if (obj == null) {
        WalkMeLogger.logError("failed to eval promotion: promoId is empty");
        callback.onStepDone();
        return;
      }
      JSONObject stepFilters = ((StepPromotion) obj).getStepsFilter();
      boolean valid = false;

      if (stepFilters != null) {
        // An empty expression calls onStepDone and returns without evaluating.
        String expr = stepFilters.optString(step.getFilterId(), "");
        if (TextUtils.isEmpty(expr)) {
          callback.onStepDone();
          return;
        }
        // Preprocessing runs before expansion. Expansion runs on every call, which is what
        // advances SLEEP countdowns and first starts the listeners and nested schedulers.
        String filtered = expandTemplate(Preprocessor.getInstance().process(expr));
        if (filtered != null) {
          if (Boolean.parseBoolean(ExpressionEvaluator.evaluate(filtered))) {
            valid = true;
            callback.onStepResult(null);
          }
        }
      }

      if (!valid) {
        callback.onStepDone();
      }

    } catch (Exception e) {
      WalkMeLogger.logError("failed to handle with wait for step " + e.getMessage());
    }
  }

  @Override
  public void onTouchDispatched(MotionEvent event) {
    // Only the initial finger-down counts, so one touch marks the screen interacted once.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      markInteracted();
    }
  }

  @Override
  public void onFocusChanged(boolean hasFocus) {

  }

  @Override
  public void onToggle(boolean visible) {
    // The soft keyboard coming up counts as an interaction; the first report (hidden) does not.
    if (visible) {
      markInteracted();
    }
  }

  @Override
  public int getMaxWait() {
    return POLL_INTERVAL_MS;
  }
}
