/*
 * Holds the action, type and cta strings of one promotion action read from JSON, and writes them
 * back under the same keys in toJson.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionAction {
    @Nullable
    private String action;
    @Nullable
    private String type;
    @Nullable
    private String cta;


    public PromotionAction(@NonNull JSONObject actionObject) {
        try {
            // Missing keys give empty strings, so the fields are non-null after this constructor.
            this.action = actionObject.optString("action");
            this.type = actionObject.optString("type");
            this.cta = actionObject.optString("cta");
        } catch (Exception e) {
            WalkMeLogger.logError("WMPromotionsActionsObject "+e.getMessage());
        }
    }

    public JSONObject toJson(){

        JSONObject object = new JSONObject();
        try {
            // The keys match the ones the constructor reads, so the output of toJson can rebuild
            // an equal action.
            object.put("action", this.action);
            object.put("type", this.type);
            object.put("cta", this.cta);
        } catch (JSONException e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }

        return object;
    }

    @Nullable
    public String getAction() {
        return action;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public String getCta() {
        return cta;
    }
}
