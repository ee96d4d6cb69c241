/*
 * Reads the outline flag and colour once at construction; both are fixed afterwards and fall back
 * to the dialog theme's default colour.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * An absent JSON object leaves the outline off; a present one is on unless "show" is false.
 */
public class OutlineSettings {
    private boolean enabled =false;
    private String color = DialogTheme.DEFAULT_COLOR;

    public OutlineSettings(JSONObject outline) {
        if(outline!=null){
            enabled = outline.optBoolean("show",true);

            color = outline.optString("color",DialogTheme.DEFAULT_COLOR);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getColor() {
        return color;
    }
}
