/*
 * Tracks rule-based goals from the app definition. Each "send_goal" action with a goal id becomes
 * a RuleBasedGoal, and element ids referenced by action expressions are passed to
 * ElementStateManager. While sampling, a Timer fires every second and posts one shared Runnable to
 * a background worker. That worker expands and evaluates each goal's expression and sends the goal
 * when it turns from unmatched to matched. Foreground and background events on the EventBus start
 * and stop sampling; the sampling flag makes queued runs return early after a stop, and the
 * running flag skips a run while another is still evaluating.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalTracker implements EventBus.BusListener {

  private @NonNull ArrayList<RuleBasedGoal> rules = new ArrayList<>();
  private BackgroundWorker goalRunner;
  private @Nullable Timer sampleTimer;
  private @Nullable Runnable sampleTask = null;
  private AtomicBoolean sampling = new AtomicBoolean(false);
  private AtomicBoolean running = new AtomicBoolean(false);
  private AppDefinitionModel config;

  public GoalTracker(AppDefinitionModel appConfig) {
    EventBus.getInstance().subscribe(this, "walkme.sdk.IS_APP_FOREGROUND");
    this.config = appConfig;
    loadRules();
    registerRules();
    goalRunner = new BackgroundWorker("RuleBasedGoal");
    // Sampling starts here only when loadRules found at least one goal; a later foreground event
    // still calls startSampling.
    if (!rules.isEmpty()) {
      startSampling();
    }
  }

  private @Nullable String resolveValue(@NonNull String value) {
    String getter = "";
    try {
      // For "$ATT_42" the id is "42", the text after the first underscore. A value with no
      // underscore throws, is logged, and yields an empty string.
      String attributeId = value.split("_")[1];
      ArrayList<ElementInfo> attributes = config.getAttributes();
      if (attributes != null) {
        for (int j = 0; j < attributes.size(); j++) {
          ElementInfo att = attributes.get(j);
          String attId = att.getId();
          if (attId != null && attId.equals(attributeId)) {
            String goalGetter = att.getGetter();
            if (goalGetter != null) {
              getter = goalGetter;
              // APP_PUBLIC is tested before APP because every APP_PUBLIC getter also starts with
              // APP. A matching getter with none of these prefixes is returned as written.
              if (goalGetter.startsWith("ABBI")) {
                return StringUtils.resolveSdkValue(String.valueOf(goalGetter));
              } else if (goalGetter.startsWith("APP_PUBLIC")) {
                return StringUtils.resolveAppPublic(String.valueOf(goalGetter));
              } else if (goalGetter.startsWith("APP")) {
                return StringUtils.resolveApp(String.valueOf(goalGetter));
              }
            }
          }
        }
      }
    } catch (Exception e) {
      WalkMeLogger.logError("stopSampling#run() error: " + e.getMessage());
    }

    return getter;
  }

  /**
   * Returns an empty map when the goal has no attributes, and null when any attribute lookup throws.
   */
  private @Nullable HashMap<String, Object> buildAttributes(@NonNull RuleBasedGoal goal) {
    try {
      if (goal.getAttributes() == null) {
        return new HashMap<>();
      }

      Iterator<String> attKeys = goal.getAttributes().keys();
      HashMap<String, Object> goalAttributes = new HashMap<>();
      while (attKeys.hasNext()) {
        String key = attKeys.next();
        String raw = goal.getAttributes().getString(key);
        String attributeValue;

        // Uses the same prefix order as resolveValue. "$ATT" values go through an attribute
        // lookup, and any other value is sent unchanged.
        if (raw.startsWith("ABBI")) {
          attributeValue = StringUtils.resolveSdkValue(String.valueOf(raw));
        } else if (raw.startsWith("APP_PUBLIC")) {
          attributeValue = StringUtils.resolveAppPublic(String.valueOf(raw));
        } else if (raw.startsWith("APP")) {
          attributeValue = StringUtils.resolveApp(String.valueOf(raw));
        } else if (raw.startsWith("$ATT")) {
          attributeValue = resolveValue(raw);
        } else {
          attributeValue = raw;
        }

        goalAttributes.put(key, attributeValue);
      }

      return goalAttributes;
    } catch (Exception e) {
      WalkMeLogger.logError(e.toString());
    }

    return null;
  }

  private void updateGoalState(Boolean newState, @NonNull RuleBasedGoal goal) {
    try {
      // A goal is sent only on a transition into the matched state. Because matched is reset
      // whenever the expression is false, the states false, true, true, false, true send the goal
      // twice.
      if (!goal.isMatched() && newState) {
        Map attributes = buildAttributes(goal);
        Map<String, Object> ud = UserData.getInstance().getAttributes().getAttributes();
        if (attributes != null) {
          // If an attribute lookup failed, the goal is still marked matched without sending anything.
          attributes.put("users", ud);

          AbbiCore.sendGoal(goal.getGoalId(), attributes, "RBG");
          String str = attributes.toString();
          WalkMeLogger.logDebug(
              "Rule Base Goals Event Sent, goal-id:" + goal.getGoalId() + " Attribute: " + str);
        }
      }

      // Also stores false, which re-arms the goal for its next true evaluation.
      goal.setMatched(newState);
    } catch (Exception e) {
      WalkMeLogger.logError(e.toString());
    }
  }

  private void loadRules() {
    try {
      JSONArray actions = config.getActions();
      if (actions != null) {
        for (int i = 0; i < actions.length(); i++) {
          JSONObject val = actions.getJSONObject(i);
          // Only actions typed "send_goal" with a non-empty goal_id become rules; other actions
          // are ignored here but still scanned by registerRules.
          if (val.optString("type").equals("send_goal")
              && !TextUtils.isEmpty(val.optString("goal_id"))) {
            RuleBasedGoal goal = new RuleBasedGoal(val);
            rules.add(goal);
            WalkMeLogger.logWarning(
                "Start tracking rule-based goal from server: \nID: "
                    + goal.getGoalId()
                    + " ; Expression: "
                    + (goal.getExpression() != null ? goal.getExpression() : "")
                    + " ; Atts: "
                    + (goal.getAttributes() != null ? goal.getAttributes() : ""));
          }
        }
      }
    } catch (Exception e) {
      WalkMeLogger.logError("setRuleBaseArrayList, " + e.toString());
    }
  }

  private void registerRules() {
    List allIds = new ArrayList<>();
    JSONArray rulesTemp = config.getActions();
    // Walks every action, not only goals. An action without an "expression" throws inside the loop
    // and is logged, and the remaining actions are still read.
    for (int i = 0; i < rulesTemp.length(); i++) {
      try {
        String expression = rulesTemp.getJSONObject(i).getString("expression");
        allIds.addAll(SdkUtils.extractInteractedElements(expression));
      } catch (Exception e) {
        WalkMeLogger.logError(e.getMessage());
      }
    }
    // Hands the collected ids and the config's elements to ElementStateManager in one call,
    // including when no ids were found.
    ElementStateManager.getInstance().applyElementConfig(allIds, config.getElements(), 0);
  }

  private void evaluateAll() {
    // An exception from expansion or evaluation ends this tick for the remaining goals; the next
    // tick starts again from the first goal.
    try {
      for (RuleBasedGoal goal : rules) {
        String expression = goal.getExpression();
        if (expression == null) {
          continue;
        }
        // Expanded again on every tick before evaluation; a goal with no expression is never
        // evaluated or sent.
        expression = StringUtils.expand(expression);
        Boolean newGoalState = Boolean.valueOf(ExpressionEvaluator.evaluate(expression));
        updateGoalState(newGoalState, goal);
      }
    } catch (Exception e) {
      WalkMeLogger.logError("evalExpr, " + e.toString());
    }
  }

  private synchronized void startSampling() {
    try {
      // lazy load
      if (sampleTask == null) {
        sampleTask =
            new Runnable() {
              @Override
              public void run() {

                if (!sampling.get()) {
                  return;
                }
                // Skips this run when another evaluation has not yet cleared the running flag.
                if (!running.compareAndSet(false, true)) {
                  return;
                }
                evaluateAll();
                running.set(false);
              }
            };
      }
      // Only the call that flips sampling from false to true schedules the timer, so repeated
      // foreground events do not stack timers.
      if (sampling.compareAndSet(false, true)) {
        if (sampleTimer == null) {
          sampleTimer = new Timer();
        }
        // The first run is immediate, then java.util.Timer repeats it every 1000 ms measured from
        // the previous run's start (fixed-delay). Each tick only posts the task to the worker.
        sampleTimer.schedule(
            new TimerTask() {
              @Override
              public void run() {
                if (sampleTask != null) goalRunner.post(sampleTask);
              }
            },
            new Date(),
            1000);
      }
    } catch (Exception e) {
      WalkMeLogger.logError("failed to start sample " + e.getMessage());
    }
  }

  /**
   * Reloads the rules afresh (not matched yet), so each goal can be reached once more in the new
   * session and no rule is held twice.
   */
  public void refresh() {
    rules.clear();
    loadRules();
    registerRules();
  }

  @Override
  public void onEvent(@NonNull String key, @NonNull Bundle data) {
    WalkMeLogger.logVerbose("onBroadcastEvent() called with key: %s", key);
    switch (key) {
      case "walkme.sdk.IS_APP_FOREGROUND":
        {
          // A missing flag counts as foreground.
          boolean isForeground = data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
          if (isForeground) {
            WalkMeLogger.logDebug("foreground startSample");
            startSampling();
          } else {
            WalkMeLogger.logDebug("background stopSampling");
            stopSampling();
          }
        }
    }
  }

  public void stopSampling() {
    try {
      // Cleared first so that tasks already queued on the worker return without evaluating.
      sampling.set(false);

      goalRunner.quit();
      if (sampleTimer != null) {
        // A cancelled Timer cannot be scheduled again, so it is dropped and startSampling creates
        // a new one.
        sampleTimer.cancel();
        sampleTimer = null;
      }
    } catch (Exception e) {
      WalkMeLogger.logError("failed to stop sample " + e.getMessage());
    }
  }
}
