/*
 * Holds a state string and a time value, and converts both to and from a JSONObject with the keys
 * "state" and "time".
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

import org.json.JSONObject;

public class TimedState implements Serializable {
    @Nullable
    private String state;
    @Nullable
    private Long time;

    @Nullable
    public String getState() {
        return this.state;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Nullable
    public Long getTime() {
        return this.time;
    }

    public void fromJson(@NonNull JSONObject json) {
        try {
            // A missing key never leaves a field null here: an absent state becomes an empty
            // string and an absent time becomes 0.
            this.state = json.optString("state");
            this.time = json.optLong("time");
        } catch (Exception e) {
            WalkMeLogger.logError("" + e.getMessage());
        }
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("state", this.state);
            // Putting a null value removes the key, so a null state or time is left out of the
            // JSON and reads back as "" or 0.
            json.put("time", this.time);
        } catch (Exception e) {
            WalkMeLogger.logError("" + e.getMessage());
        }
        return json;

    }
}
