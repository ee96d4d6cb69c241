package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Data class carrying bubble overlay information: a title and optional
 * name and color read from a JSON object.
 */
public class BubbleInfo {
    /** The bubble title */
    private String title;
    /** The "name" value of the JSON object, null when no object was given. */
    @Nullable
    private String name;
    /** The "color" value of the JSON object, null when no object was given. */
    @Nullable
    private String color;

    /**
     * Constructs a BubbleInfo with title and optional metadata.
     *
     * @param title The bubble title
     * @param theme JSON object with "name" and "color", or null
     */
    public BubbleInfo(@NonNull String title, @Nullable JSONObject theme) {
        // The title is stored as given.
        this.title = title;
        if (theme != null) {
            // optString returns an empty string for a missing key, so with a JSON object given
            // these fields are never null.
            this.name = theme.optString("name");
            this.color = theme.optString("color");
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null only when no JSON object was passed.
     */
    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getColor() {
        return color;
    }
}
