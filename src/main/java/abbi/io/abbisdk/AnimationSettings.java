/*
 * Parses a step's animation type and duration once, at construction, and only reads them
 * afterwards.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The "animation" settings of a promotion or step, used by AnimationUtil to build the entry and
 * exit animators.
 */
public class AnimationSettings {

    @Nullable
    private String type;
    private long duration;

    public AnimationSettings(@NonNull JSONObject json) {
        // A missing "type" stays null, which AnimationUtil treats as the fade.
        type = json.optString("type", null);
        // A missing duration reads as 0, which AnimationUtil replaces with 300 ms.
        duration = json.optLong("duration");
    }

    /**
     * The kind of animation, or null for the default one.
     */
    @Nullable
    public String getType() {
        return type;
    }

    /**
     * The duration in milliseconds; -1 means the animation is disabled.
     */
    public long getDuration() {
        return duration;
    }
}
