/*
 * On and off colors for a switch widget, read from a JSON object.
 */
package abbi.io.abbisdk;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class SwitchColors {

    @Nullable
    public String getOnColor() {
        return onColor;
    }

    @Nullable
    public String getOffColor() {
        return offColor;
    }

    @Nullable
    private String onColor;
    @Nullable
    private String offColor;

    public SwitchColors(JSONObject switchColors) {
        // A null object leaves both colors null; missing keys give empty strings.
        if(switchColors!=null){
            onColor = switchColors.optString("on-color");
            offColor = switchColors.optString("off-color");
        }
    }
}
