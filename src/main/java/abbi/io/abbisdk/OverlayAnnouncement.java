/*
 * Extends a promotion step with overlay display options. The docking value comes from the step
 * JSON's draggable object and the dismiss action from its dismissible object. The minimum and
 * maximum widths are only set and read through setters, and null means unset.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class OverlayAnnouncement extends PromotionStep {
    @Nullable
    private String docking = null;
    @Nullable
    private Float maxWidth = null;
    @Nullable
    private Float minWidth = null;
    @Nullable
    private String dismissAction = null;

    public OverlayAnnouncement(@NonNull JSONObject actionObject, int orderNumber, long autoDismissGoalId) {
        super(actionObject, orderNumber, autoDismissGoalId);

        // Each object is read in its own try block, so a failure in one still lets the other be
        // parsed.
        try {
            JSONObject draggableObject = actionObject.optJSONObject("draggable");
            if (draggableObject != null) {
                // An absent docking key gives an empty string, while a missing draggable object
                // leaves the field null.
                docking = draggableObject.optString("docking");
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        try {
            JSONObject dismissibleObject = actionObject.optJSONObject("dismissible");
            if (dismissibleObject != null) {
                dismissAction = dismissibleObject.optString("action");
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    // Returns the docking value of the draggable settings
    @Nullable
    public String findFirstTextWidget() {
        return docking;
    }

    public void setMinWidth(Float minWidth) {
        this.minWidth = minWidth;
    }

    @Nullable
    public String getDismissAction() {
        return dismissAction;
    }

    public void setMaxWidth(Float maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Nullable
    public Float getMinWidth() {
        return this.minWidth;
    }

    @Nullable
    public Float getMaxWidth() {
        return this.maxWidth;
    }
}
