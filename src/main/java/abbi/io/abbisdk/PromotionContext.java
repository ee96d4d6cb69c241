/*
 * Reads values out of one configuration JSON: the app's median time and element map, per-promotion
 * data, the user's session count, and the element references found in promotion filter
 * expressions. Median time and session count are read once and kept in fields. A failed read is
 * logged and returns null without filling the cache, so the next call tries again. The other
 * getters read the JSON on every call.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionContext {

    private final JSONObject configJson;
    @Nullable private Double cachedMedianTime;
    @Nullable private String cachedSessionCountText;

    public PromotionContext(JSONObject configJson) {
        this.configJson = configJson;
    }

    /**
     *
     * @return the application's sd_median value, or null if missing or invalid
     */
    @Nullable
    public Double getMedianTime2() {
        if (cachedMedianTime != null) {
            return cachedMedianTime;
        }

        try {
            // The value is read as a string and then parsed, so "12.5" gives 12.5; the assignment
            // inside the return fills the cache.
            return cachedMedianTime = Double.parseDouble(configJson.getJSONObject("app").getString("sd_median"));
        } catch (NumberFormatException e) {
            WalkMeLogger.logError("getMedianTime() NumberFormatException error: %s", e.getMessage());
        } catch (JSONException e) {
            WalkMeLogger.logError("getMedianTime() JSONException error: %s", e.getMessage());
        }

        return null;
    }

    public JSONObject getPromotionDataById2(long promotionId) {
        try {
            return configJson.getJSONObject("promotions").getJSONObject(String.valueOf(promotionId));
        } catch (JSONException e) {
            WalkMeLogger.logError("getPromotionDataById() JSONException error: %s", e.getMessage());
        }

        // Missing promotions or an unknown id give a new empty object rather than null.
        return new JSONObject();
    }

    @Nullable
    public String getSessionCount() {
        if (cachedSessionCountText != null) {
            return cachedSessionCountText;
        }

        try {
            return cachedSessionCountText = configJson.getJSONObject("user").getString("SESSION_CNT");
        } catch (JSONException e) {
            WalkMeLogger.logError("getSessionCNT() JSONException error: %s", e.getMessage());
        }

        return null;
    }

    @Nullable
    public JSONObject getElements2() {
        try {
            // Returns null when app.elements is absent or is not an object, and also when app
            // itself is missing.
            if (configJson.getJSONObject("app").optJSONObject("elements") != null) {
                return configJson.getJSONObject("app").optJSONObject("elements");
            }
        } catch (Exception e) {
            WalkMeLogger.logError("getElements() JSONException error: %s", e.getMessage());
        }
        return null;
    }

    @NonNull
    public List getFilterExpressions() {
        List elements = new ArrayList<>();

        try {
            JSONObject promotions = configJson.getJSONObject("promotions");
            for (Iterator<String> it = promotions.keys(); it.hasNext(); ) {
                // An entry that is not a JSON object makes optJSONObject return null, which throws
                // here; the catch then returns only what was gathered from earlier entries.
                JSONObject filter = promotions.optJSONObject(it.next()).optJSONObject("filter");
                if (filter!=null) {
                    String expression = filter.optString("expression");
                    // A filter without an expression gives optString's empty string, which is
                    // still passed to extractInteractedElements.
                    elements.addAll(SdkUtils.extractInteractedElements(expression));
                }
            }

        } catch (Exception e) {
            WalkMeLogger.logError("getPromotionDataById() JSONException error: %s", e.getMessage());
        }
        return elements;
    }

    @Override
    public String toString() {
        return configJson.toString();
    }
}
