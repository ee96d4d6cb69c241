/*
 * Holds one target element of a step, read from element JSON or copied from another StepElement,
 * and written back by toJson. The fields cover label, type, action, call to action, capture
 * position, gesture options and next-step trigger flags. The key passed to the JSON constructor
 * becomes the element's id through setId after parsing. Swipe sensitivity is stored inverted (100
 * minus the JSON value) and inverted again on output. Swipe fields are written only when the
 * action is "swipe".
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class StepElement extends CampaignItem {
    @Nullable
    private String label;
    @Nullable
    private String type;
    @Nullable
    private String action;
    @Nullable
    private String cta;
    @Nullable
    private String capturePosition;
    private int ctaId;
    private boolean hybrid;
    private boolean inputAutoFocus;
    private boolean skippable;
    private boolean ignoreScreen;
    private boolean dismissOnAnyTap = false;
    private String swipeDirection = "any_side";
    /**
     * Stored inverted: JSON 30 is kept as 70 and written back as "30"; a missing value gives 50
     * either way.
     */
    private int swipeSensitivity;
    // next step trigger
    private boolean triggerOnKeyboardClosed = true;
    private boolean triggerOnFocusLost = true;
    private boolean triggerOnEnterClicked = true;

    @Nullable
    private String uuid;

    /**
     * A parse failure is logged and leaves the fields already read; setId(key) still runs
     * afterwards, so the id is always the key.
     */
    public StepElement(@NonNull JSONObject elementJSON, String key) {
        super(elementJSON);
        try {
            label = elementJSON.optString("label");
            type = elementJSON.optString("type");
            action = elementJSON.optString("action");
            cta = elementJSON.optString("cta");
            // An empty or missing cta falls back to the default step link.
            cta = TextUtils.isEmpty(cta) ? "abbi://wt/step" : cta;
            capturePosition = elementJSON.optString("capture_position");
            ctaId = elementJSON.optInt("cta_id");
            hybrid = elementJSON.optBoolean("is_hybrid");
            inputAutoFocus = elementJSON.optBoolean("input_auto_focus", true);
            skippable = elementJSON.optBoolean("skippable", false);
            dismissOnAnyTap = elementJSON.optBoolean("dismiss_on_any_tap", false);
            ignoreScreen = elementJSON.optBoolean("ignore_screen", false);
            swipeSensitivity = (100 - elementJSON.optInt("swipe_sensitivity", 50));
            swipeDirection = elementJSON.optString("swipe_direction", "any_side");
            // optString gives "" when "uuid" is missing, so toJson then writes an empty uuid
            // rather than omitting it.
            uuid = elementJSON.optString("uuid");
            JSONObject triggerOptions = elementJSON.optJSONObject("next_step_trigger");
            if (triggerOptions != null && triggerOptions.length() != 0) {
                triggerOnKeyboardClosed = triggerOptions.optBoolean("keyboard_closed", true);
                triggerOnFocusLost = triggerOptions.optBoolean("focus_lost", true);
                triggerOnEnterClicked = triggerOptions.optBoolean("keyboard_enter_clicked", true);
            }
        } catch (Exception e) {
           WalkMeLogger.logError("Couldn't parse element object: " + e.toString());
        }
        setId(key);
    }

    /**
     * dismissOnAnyTap, swipeDirection, swipeSensitivity and uuid are not copied. They keep false,
     * "any_side", 0 and null, so a copied swipe element writes sensitivity "100".
     */
    public StepElement(@NonNull StepElement element) {
        super(element);
        label = element.getLabel();
        type = element.getType();
        action = element.getAction();
        cta = element.getCta();
        cta = TextUtils.isEmpty(cta) ? "abbi://wt/step" : cta;
        capturePosition = element.getCapturePosition();
        ctaId = element.getCtaId();
        hybrid = element.getHybrid();
        inputAutoFocus = element.getInputAutoFocus();
        skippable = element.getSkippable();
        ignoreScreen = element.getIgnoreScreen();
        triggerOnKeyboardClosed = element.getTriggerOnKeyboardClosed();
        triggerOnFocusLost = element.getTriggerOnFocusLost();
        triggerOnEnterClicked = element.getTriggerOnEnterClicked();
    }

    public void setSwipeSensitivity(int swipeSensitivity) {
        this.swipeSensitivity = swipeSensitivity;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setCapturePosition(String capturePosition) {
        this.capturePosition = capturePosition;
    }

    public void setDismissOnAnyTap(boolean dismissOnAnyTap) {
        this.dismissOnAnyTap = dismissOnAnyTap;
    }

    public void setAction(@Nullable final String action) {
        this.action = action;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    @Override
    public JSONObject toJson() {

        JSONObject result = new JSONObject();
        try {
            result = super.toJson();
            // The experience data goes in as a JSON string, not as a nested object.
            result.put("data", getExperienceData() != null ? getExperienceData().toJson().toString() : null);
            result.put("label", getLabel());
            result.put("type", getType());
            result.put("action", getAction());
            if (isSwipeType()) {
                result.put("swipe_direction", swipeDirection);
                // Undoes the inversion from parsing, turning the stored 70 back into "30".
                result.put("swipe_sensitivity", Integer.toString((100 - swipeSensitivity)));
            }
            if (uuid != null) {
                result.put("uuid", uuid);
            }
            result.put("cta", getCta());
            result.put("capture_position", getCapturePosition());
            result.put("cta_id", getCtaId());
            result.put("elementid", getId());
            result.put("is_hybrid", getHybrid());
            result.put("input_auto_focus", getInputAutoFocus());
            result.put("skippable", getSkippable());
            result.put("dismiss_on_any_tap", getDismissOnAnyTap());

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return result;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public String getAction() {
        return action;
    }

    @Nullable
    public String getCta() {
        return cta;
    }

    @Nullable
    public String getCapturePosition() {
        return capturePosition;
    }

    public int getCtaId() {
        return ctaId;
    }

    public boolean getHybrid() {
        return hybrid;
    }

    public boolean getInputAutoFocus() {
        return inputAutoFocus;
    }

    public boolean isInputType() {
        // isInputType and isSwipeType use exact, case-sensitive matches on the action; a null
        // action gives false.
        return action != null && action.equals("input");
    }

    public boolean isSwipeType() {
        return action != null && action.equals("swipe");
    }

    public boolean getSkippable() {
        return skippable;
    }

    public boolean getDismissOnAnyTap() {
        return dismissOnAnyTap;
    }

    public int getSwipeSensitivity() {
        return swipeSensitivity;
    }

    public String getSwipeDirection() {
        return swipeDirection;
    }

    public boolean getTriggerOnKeyboardClosed() {
        return triggerOnKeyboardClosed;
    }

    public boolean getTriggerOnFocusLost() {
        return triggerOnFocusLost;
    }

    public boolean getTriggerOnEnterClicked() {
        return triggerOnEnterClicked;
    }

    public boolean getIgnoreScreen() {
        return ignoreScreen;
    }

}
