/*
 * Holds one form input parsed from a JSON object: the constructor reads its input type, mandatory
 * flag, hint, label, rating bounds and nested option items, and toJson adds the options back onto
 * the parent's JSON. The user's answer lives in the inherited value field as text. onValueChanged
 * and setValue store it, and resetState clears it, so a view rebuilt from this object can show the
 * last answer.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONObject;

/**
 * An "input" item: a checkbox list, radio list, text field or rating. It keeps the value the user
 * gave, so an input built again shows it.
 */
public class FormWidget extends PromotionItem {

    @NonNull
    private String inputType;
    private boolean mandatory;
    @NonNull
    private String hint;
    @NonNull
    private String label;
    private int ratingStart;
    private int ratingEnd;
    @NonNull
    private List<PromotionItem> options;

    public FormWidget(@NonNull JSONObject json, long promotionId) {
        super(json, promotionId);
        // Missing keys fall back to the org.json defaults: "" for the strings, false for mandatory
        // and 0 for both rating bounds.
        inputType = json.optString("input_type");
        mandatory = json.optBoolean("mandatory");
        hint = json.optString("hint");
        label = json.optString("label");
        ratingStart = json.optInt("rating_start");
        ratingEnd = json.optInt("rating_end");
        // The option items get this widget's promotionId.
        options = parseItems(json, "options", promotionId);
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject result = super.toJson();
        putItems(result, "options", options);
        return result;
    }

    @Override
    public void resetState() {
        value = null;
    }

    /**
     * Called by the input when the user changes it.
     */
    public void onValueChanged(@Nullable Object value) {
        setValue(value);
    }

    /**
     * Keeps the value as text; null or "" clears it.
     */
    public void setValue(@Nullable Object value) {
        // For example, an Integer 4 is stored as "4". Both null and "" leave value null, so an
        // emptied text field counts as no answer.
        this.value = value == null || value.toString().isEmpty() ? null : value.toString();
    }

    /**
     * The kind of input: "checkbox", "radio", "text" or "rate".
     */
    @NonNull
    public String getInputType() {
        return inputType;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    @NonNull
    public String getHint() {
        return hint;
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    public int getRatingStart() {
        return ratingStart;
    }

    public int getRatingEnd() {
        return ratingEnd;
    }

    /**
     * The choices of a checkbox or radio input.
     */
    @NonNull
    public List<PromotionItem> getOptions() {
        return options;
    }
}
