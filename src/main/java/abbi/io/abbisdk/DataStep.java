/*
 * Applies a step's data actions: each action of type set_user_attribute copies every key of its
 * attributes object, read as a string, into the user's local attributes, and then the scheduler
 * gets a null result. The handler reports zero for both retry values, so a failure is reported
 * once and not retried.
 */
package abbi.io.abbisdk;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataStep implements PromotionHandler {
    @Override
    public int getPollInterval() {
        return 0;
    }

    @Override
    public void execute(PromotionStep step, StepScheduler.StepCallback callback) {
        try {
            JSONArray stepActions = step.getStepActions();
            if (stepActions != null) {
                for (int i = 0; i < stepActions.length(); i++) {
                    JSONObject action = stepActions.getJSONObject(i);
                    switch (action.optString("type")) {
                        case "set_user_attribute":
                            JSONObject localAttributes = action.optJSONObject("attributes");
                            // A set_user_attribute action with no attributes object throws here,
                            // so the catch reports onStepDone instead of a result; attributes
                            // copied before that point stay set.
                            for (Iterator<String> attributes = localAttributes.keys(); attributes.hasNext(); ) {
                                String attribute = attributes.next();
                                UserData.getInstance().getAttributes().setLocalAttribute(attribute, localAttributes.optString(attribute));
                            }
                    }
                }
            }
            callback.onStepResult(null);
        } catch (Exception e) {
            WalkMeLogger.logError("DataStep exception: " + e.getMessage());
            if (callback != null) {
                callback.onStepDone();
            }
        }
    }

    @Override
    public int getMaxWait() {
        return 0;
    }
}
