/*
 * Holds a step's automation flags and delay parsed from JSON, lets the enabled and paused flags
 * change, and writes all four back under the same keys through toJson.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "automation" settings of a step: whether the step plays by itself, after which delay,
 * whether it is paused and whether a tap effect is shown.
 */
public class Automation {

    private boolean enabled;
    private int delay;
    private boolean paused;
    private boolean tapEffect;

    /**
     * Missing keys read as false or 0, so an empty object gives a disabled, unpaused step with no
     * delay.
     */
    public Automation(@NonNull JSONObject json) {
        enabled = json.optBoolean("enabled");
        delay = json.optInt("delay");
        paused = json.optBoolean("paused");
        tapEffect = json.optBoolean("tap_effect");
    }

    /**
     * Uses the constructor's keys, so new Automation(toJson()) gives an equal copy, including
     * changes made through the setters.
     */
    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", enabled);
            json.put("delay", delay);
            json.put("paused", paused);
            json.put("tap_effect", tapEffect);
        } catch (JSONException e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
        return json;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isTapEffectEnabled() {
        return tapEffect;
    }

    public int getDelay() {
        return delay;
    }
}
