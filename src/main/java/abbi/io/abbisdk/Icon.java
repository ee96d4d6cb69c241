/*
 * Holds how a button icon is drawn, read once from a JSON object: its side, image url, size, left
 * and right padding in dp, and an accessibility label.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class Icon {
    private String direction = "left";

    public String getDirection() {
        return direction;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    private String url;

    public int getSize() {
        return size;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    @Nullable
    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    private int size;
    private int paddingLeft;
    private int paddingRight;
    @Nullable
    private String accessibilityLabel;

    public Icon(@NonNull JSONObject icon) {
        try {
            // Missing keys give "left" for the direction, an empty string for the url and label,
            // and 0 for the size and paddings; errors are logged and leave the remaining fields
            // unset.
            direction = icon.optString("direction","left");
            url = icon.optString("url");
            size = icon.optInt("size");
            paddingLeft = icon.optInt("padding-left");
            paddingRight = icon.optInt("padding-right");
            accessibilityLabel = icon.optString("accessibilityLabel");
        } catch (Exception e) {
            WalkMeLogger.logError(""+e.getMessage());
        }
    }
}
