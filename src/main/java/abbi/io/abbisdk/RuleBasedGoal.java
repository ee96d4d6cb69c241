/*
 * Extends a goal with a rule expression and an attributes object, read from the same JSON as the
 * goal ids. It also has a matched flag that stays false until setMatched is called.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class RuleBasedGoal extends BaseGoal {
    @Nullable
    private String expression;
    @Nullable
    private JSONObject attributes;
    private boolean matched = false;


    public RuleBasedGoal(@NonNull JSONObject actionObject) {
        super(actionObject);

        try {
            this.expression = actionObject.optString("expression");
            // optJSONObject returns null when the key is missing or is not an object, so
            // attributes may be null, while expression is at worst empty.
            this.attributes = actionObject.optJSONObject("attributes");
        } catch (Exception e) {
            WalkMeLogger.logError("WMRuleBasedGoalObject "+e.getMessage());
        }

    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    @Nullable
    public JSONObject getAttributes() {
        return attributes;
    }

    public boolean isMatched() {
        return matched;
    }

    @Nullable
    public String getExpression() {
        return expression;
    }
}
