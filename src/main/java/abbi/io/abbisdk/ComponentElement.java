/*
 * Holds one record that ties an element id to a component kind, a canvas id, a hide-on-tap flag
 * and a visibility flag. Instances are built from values or from a JSON object, and toJson writes
 * id, type, canvasid and hideOnTap back but not visibility.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentElement {

    private long elementId;
    private ComponentType type;
    private int canvasId;
    private boolean hideOnTap;
    /**
     * Defaults to true, so the value-based constructor, which never sets it, always yields a
     * visible element.
     */
    private boolean visible = true;

    public enum ComponentType {

        COMPONENT_TYPE_TOOLTIP("tooltip"),
        COMPONENT_TYPE_MASK("mask"),
        COMPONENT_TYPE_BACKCOVER("backcover"),
        COMPONENT_TYPE_PROMOTION("promotion"),
        COMPONENT_TYPE_SCROLL("scroll");

        private final String value;

        ComponentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public ComponentElement(long elementID, ComponentType type, int canvasID, boolean hideOnTap) {

        this.elementId = elementID;
        this.type = type;
        this.canvasId = canvasID;
        this.hideOnTap = hideOnTap;
    }

    public ComponentElement(JSONObject jsonData) {

        // The opt getters never throw, so a missing elementid or canvasid reads as 0 and a missing
        // hideOnTap reads as false.
        this.elementId = jsonData.optLong("elementid");
        String type = jsonData.optString("type");
        // A missing "type" key reads as an empty string, which matches no case in parseType and
        // becomes the promotion type.
        this.type = parseType(type);
        this.canvasId = jsonData.optInt("canvasid");
        this.hideOnTap = jsonData.optBoolean("hideOnTap");
        // Only an explicit false hides the element; an absent key gives true, the same as the
        // field default.
        this.visible = jsonData.optBoolean("isVisible", true);
    }

    private ComponentType parseType(String stringType) {

        switch (stringType) {
            case "tooltip":
                return ComponentType.COMPONENT_TYPE_TOOLTIP;
            case "mask":
                return ComponentType.COMPONENT_TYPE_MASK;
            case "backcover":
                return ComponentType.COMPONENT_TYPE_BACKCOVER;
            case "promotion":
                return ComponentType.COMPONENT_TYPE_PROMOTION;
            case "scroll":
                return ComponentType.COMPONENT_TYPE_SCROLL;
        }

        // Any unknown or misspelled type string, such as "Tooltip", lands here as promotion rather
        // than failing.
        return ComponentType.COMPONENT_TYPE_PROMOTION;
    }

    public JSONObject toJson() {

        JSONObject toJsonResult = new JSONObject();
        try {
            toJsonResult.put("elementid", elementId);
            toJsonResult.put("type", type.getValue());
            toJsonResult.put("canvasid", canvasId);
            toJsonResult.put("hideOnTap", hideOnTap);
        }
        catch (JSONException ex) {

            WalkMeLogger.logError("JSONException: " + ex.getMessage());
        }

        return toJsonResult;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public ComponentType getType() {
        return type;
    }

    public int getCanvasId() {
        return canvasId;
    }

    public boolean isHideOnTap() {
        return hideOnTap;
    }

    public boolean isVisible() {
        return visible;
    }
}
