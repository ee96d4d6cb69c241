package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The "animation" settings of a promotion or step, used by AnimationUtil to build the entry and
 * exit animators.
 */
public class Animation2 {

    @Nullable
    private String type;
    private long duration;

    public Animation2(@NonNull JSONObject json) {
        type = json.optString("type", null);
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
