/*
 * Represents one promotion step parsed from a step JSON object and written back to JSON. The JSON
 * constructor reads the target elements (keyed by numeric id), the scalar settings, automation and
 * animation. It then builds the components list and canvas map from the component/canvas format,
 * or translates the legacy widgets and style into the same model. The copy constructor builds a
 * captured step from an existing step plus a WalkthroughElement. Lookups such as getWidgets,
 * getDisplayText and getPromotionCanvasJson walk components in list order and resolve each one
 * through canvas by its canvas id. toJson writes the state back under mostly the keys the
 * constructor reads.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionStep extends WMPromotionObject {

    /**
     * Maps a canvas id to its layout; components refer into this map through getCanvasId, so a
     * component whose id has no entry is skipped by every lookup.
     */
    @NonNull
    private HashMap<Integer, LayoutConfig> canvas = new HashMap<>();
    /**
     * Kept in parse order; lookups take the first matching component, so reordering this list
     * changes which widgets and style are used.
     */
    private List<ComponentElement> components = new ArrayList<>();
    private String filterView;
    private String viewId;
    @Nullable
    private String segmentDisplayName;
    @Nullable
    private WalkthroughElement capture;
    /**
     * Keyed by the element's JSON key parsed as a long; the copy constructor stores only one
     * entry, under 0.
     */
    private HashMap<Long, StepElement> elementsById;
    /**
     * Selects the current element out of elementsById; the copy constructor never assigns it, so
     * it stays 0 and matches the single entry stored under key 0.
     */
    private long elementId;
    private String groupId;
    private String validation;
    private boolean highlight;
    private boolean hasTooltip;
    private boolean hasScroll = false;
    /**
     * 0 means no state (see hasState); setState treats 2 and 3 as final, and only resetCapture
     * clears them.
     */
    private int state;
    /**
     * optInt yields 0 when "step_uuid" is missing.
     */
    private Integer stepUuid;
    /**
     * Only created for step type 5; values are null where the JSON value was -1 or not an integer.
     */
    @Nullable
    private HashMap<String, Integer> nextStepMap;
    /**
     * Null when "next_step_id" is missing or -1; toJson writes it in preference to nextStepMap.
     */
    @Nullable
    private Integer nextStepId;
    @Nullable
    private AnimationSettings animation;
    @Nullable
    private String connectedCampaign;
    @Nullable
    private PromotionLinkParser.PromotionInfo campaignRef;
    @Nullable
    private String stepDisplayText;
    @Nullable
    private String connectedCls;
    @Nullable
    private String backcoverCta;
    @Nullable
    private String filterId;
    @Nullable
    private JSONArray stepActions;
    /**
     * -1 when "stepType" is missing, in which case the constructor may derive 0 or 1 after parsing
     * components.
     */
    private int stepType;
    @Nullable
    private Automation automation;
    /**
     * -1 means no start point; hasStartPoint and toJson both test against -1.
     */
    private Integer startPointSegmentId = -1;
    @Nullable
    private String startPointRepresentativeString;

    /**
     * Parses in a fixed order: elements and scalars first, then mPromotionId, then
     * components/canvas, and only then stepType derivation and next-step links, which depend on
     * the earlier results.
     */
    public PromotionStep(@NonNull JSONObject stepJson,int promotionFormat, long promotion_id) {

        super(stepJson);

        elementsById = new HashMap<>();
        JSONObject elements = stepJson.optJSONObject("elements");
        if (elements != null && elements.length() != 0) {
            Iterator<String> iter = elements.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    StepElement element = new StepElement(elements.getJSONObject(key), key);
                    // The key becomes both the element id and the map key, so element keys must be
                    // numeric strings.
                    elementsById.put(Long.valueOf(key), element);
                } catch (JSONException e) {
                    WalkMeLogger.logError("Can't add element object from JSON - " + e.getMessage());
                }
            }
        }
        elementId = stepJson.optLong("elementid");
        filterView = stepJson.optString("filter_view");
        viewId = stepJson.optString("view_id");
        groupId = stepJson.optString("group_id");
        validation = stepJson.optString("validation");
        highlight = stepJson.optBoolean("is_highlight", false);
        // The null fallback keeps these fields null rather than "" when the key is absent, which
        // lets toJson omit them.
        filterId = stepJson.optString("filter_id", null);
        stepType = stepJson.optInt("stepType", -1);
        stepActions = stepJson.optJSONArray("step_actions");
        connectedCampaign = stepJson.optString("connected_campaign", null);
        stepDisplayText = stepJson.optString("stepDisplayText", null);
        connectedCls = stepJson.optString("connectedCls", null);
        startPointSegmentId = stepJson.optInt("startPointSegmentId", -1);
        startPointRepresentativeString = stepJson.optString("startPointRepresentativeString", null);
        // Reads "text" when it is non-empty, else "segmentDisplayName". Example: {"text":"Hi"}
        // gives "Hi"; {"text":"","segmentDisplayName":"Seg"} gives "Seg"; with neither key present
        // it is "".
        segmentDisplayName = stepJson.optString(TextUtils.isEmpty(stepJson.optString("text")) ? "segmentDisplayName" : "text");

        JSONObject automationJson = stepJson.optJSONObject("automation");
        automation = automationJson != null ? new Automation(automationJson) : null;

        // A zero argument keeps whatever the superclass set. This runs before parsing because the
        // canvas and widget parsers receive getPromotionId().
        if (promotion_id != 0)
            mPromotionId = promotion_id;

        // The int format is compared with 1.0: format 1 or higher uses the component/canvas model;
        // 0 or below takes the legacy widgets path.
        if (promotionFormat >= 1.0) {
            parseComponents(stepJson);
            parseCanvas(stepJson);
        } else {
            parseLegacyWidgets(stepJson);
        }
        // Must follow parsing, since parseComponents sets hasTooltip. Example: no "stepType" and
        // two elements with a tooltip component gives 1; without one it gives 0. The legacy path
        // never sets hasTooltip, so legacy steps with elements get 0.
        if (stepType == -1 && elementsById.size() > 0) {
            stepType = hasTooltip? 1 : 0;
        }
        stepUuid = stepJson.optInt("step_uuid");
        // Type 5 branches through a keyed map of next steps; every other type has at most one next
        // step id.
        if (stepType == 5) {
            nextStepMap = new HashMap<>();
            parseNextStepMap(stepJson);
        } else {
            nextStepId = stepJson.optInt("next_step_id", -1);
            nextStepId = (nextStepId == -1) ? null : nextStepId;
        }
        // A malformed animation object leaves animation null and is only logged, so the step still
        // loads.
        try {
            JSONObject animation2Json = stepJson.optJSONObject("animation");
            animation = animation2Json != null ? new AnimationSettings(animation2Json) : null;
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage() + "");
        }
    }

    /**
     * Calls resetState on every widget of every layout that has a widget list; the copy
     * constructor applies it to the copied canvas for any type other than 1.
     */
    private void resetWidgets(@NonNull HashMap<Integer, LayoutConfig> canvas) {
        for (Map.Entry<Integer, LayoutConfig> entry : canvas.entrySet()) {
            if (entry.getValue().getWidgets()!=null) {
                for (int i=0; i<entry.getValue().getWidgets().size(); i++) {
                    entry.getValue().getWidgets().get(i).resetState();
                }
            }
        }
    }

    /**
     * Keys are kept as strings. Example: {"yes":4,"no":-1} gives {yes=4, no=null}, so a key with
     * no target is still present with a null value.
     */
    private void parseNextStepMap(@NonNull JSONObject stepJson) {
        try {
            JSONObject nextStepMapJson = stepJson.optJSONObject("next_step_map");
            if (nextStepMapJson != null) {
                // Creates the map when the caller has not done so already.
                if (nextStepMap == null) {
                    nextStepMap = new HashMap<>();
                }
                Iterator<String> iter = nextStepMapJson.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    int value = nextStepMapJson.optInt(key, -1);
                    nextStepMap.put(key, value != -1 ? value : null);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed tp parse Next Step Map " + e.getMessage());
        }
    }

    @NonNull
    private HashMap<Integer, LayoutConfig> copyCanvas(@NonNull HashMap<Integer, LayoutConfig> canvas) {
        HashMap<Integer, LayoutConfig> temp = new HashMap<>();
        for (Map.Entry<Integer, LayoutConfig> entry : canvas.entrySet()) {
            temp.put(entry.getKey(), new LayoutConfig(entry.getValue()));
        }
        return temp;
    }

    /**
     * Builds a captured step from an existing one. The stepType argument only chooses branches: 1
     * keeps widget state and the encoded id untouched and copies the start point. Any other value
     * resets widgets and tags the first text widget. Fields not assigned here, such as
     * connectedCampaign, filterId, segmentDisplayName, stepActions and animation, keep their
     * defaults.
     */
    public PromotionStep(@NonNull PromotionStep step, @NonNull WalkthroughElement capture, String encoded_id, int stepType) {
        mCls = step.getCls();
        mTrigger = step.getTrigger();
        // Takes the view currently reported by AnalyticsManager, not the source step's filter
        // view.
        filterView = AnalyticsManager.getInstance().getCurrentViewName();
        viewId = step.getViewId();
        canvas = copyCanvas(step.getCanvas());
        if (stepType != 1) {
            resetWidgets(canvas);
        }
        // The same list object as the source step's, so changes made to it show in both steps.
        components = step.getComponents();
        groupId = step.getGroupId();
        validation = step.getValidation();
        mCap = step.getCap();
        hasTooltip = step.getHasTooltip();
        highlight = step.getHighlight();
        this.capture = capture;
        state = step.getState();
        elementsById = new HashMap<>();
        // The source's current element is copied, overlaid with the capture's position, action and
        // element data, and stored under 0L.
        if (step.getCurrentElement() != null) {
            StepElement element = new StepElement(step.getCurrentElement());
            element.setCapturePosition(capture.getPosition());
            element.setAction(capture.getAction());
            element.setExperienceData(new ElementDescription(capture.getElementData()));
            elementsById.put(0L, element);
        }
        // Runs after canvas has been copied, so the encoded id is set on this step's widget.
        PromotionItem textWidget = findFirstTextWidget();
        if (textWidget != null && stepType != 1) {
            textWidget.setEncodedId(encoded_id);
        }
        if(stepType == 1) {
            startPointSegmentId = step.startPointSegmentId;
            startPointRepresentativeString = step.startPointRepresentativeString;
        }
        // Copied from the source, not from the stepType argument.
        this.stepType = step.getStepType();
        // Automation is rebuilt from the source's effective values. isAutomationEnabled also
        // requires SdkSettings.isSdkEnabled(), so with the SDK disabled no automation is carried
        // over.
        if (step.isAutomationEnabled()) {
            try {
                JSONObject automationJson = new JSONObject();
                automationJson.put("enabled", true);
                automationJson.put("delay", step.getAutomationDelay());
                automationJson.put("paused", step.isAutomationPaused());
                automationJson.put("tap_effect", step.isTapEffectEnabled());
                this.automation = new Automation(automationJson);
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage() + "");
            }
        }
        this.stepUuid = step.getStepUuid();
        this.nextStepId = step.getNextStepId();
        // The map is copied into a new HashMap, so edits to it do not reach the source step.
        this.nextStepMap = step.getNextStepMap() != null ? new HashMap<>(step.getNextStepMap()) : null;
    }

    @Nullable
    private PromotionItem findFirstTextWidget() {
        for (ComponentElement component : getComponents()) {
            if (component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_PROMOTION) {
                int canvasId = component.getCanvasId();
                LayoutConfig layoutConfig = getCanvas().get(canvasId);
                if (layoutConfig != null) {
                    List<PromotionItem> widgets = layoutConfig.getWidgets();
                    if (widgets != null) {
                        for (PromotionItem widget : widgets) {
                            if (((widget.getType()).equals("text") && !TextUtils.isEmpty(widget.getText()))) {
                                return widget;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces components and sets hasTooltip and hasScroll as matching types appear. Components
     * keep JSON key order and are not sorted.
     */
    private void parseComponents(@NonNull JSONObject stepJson) {
        components = new ArrayList<>();
        JSONObject componentsJson = stepJson.optJSONObject("components");
        if (componentsJson != null && componentsJson.length() != 0) {
            Iterator<String> iter = componentsJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    ComponentElement component = new ComponentElement(componentsJson.getJSONObject(key));
                    if (component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                        hasTooltip = true;
                    } else if (component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_SCROLL) {
                        hasScroll = true;
                        // Scroll components start hidden, so getPromotionCanvasJson skips them
                        // until they are made visible.
                        component.setVisible(false);
                    }
                    components.add(component);
                } catch (JSONException e) {
                    WalkMeLogger.logError("Can't add component object from JSON - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Canvas keys are sorted with ViewUtils.getNumericComparator() before parsing. Each key must
     * be an integer string, since it becomes both the map key and the id passed to LayoutConfig.
     */
    private void parseCanvas(@NonNull JSONObject stepJson) {
        canvas = new HashMap<>();
        JSONObject canvasJson = stepJson.optJSONObject("canvas");
        if (canvasJson != null && canvasJson.length() != 0) {
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iter = canvasJson.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                if (key != null) {
                    keys.add(key);
                }
            }

            Collections.sort(keys, ViewUtils.getNumericComparator());
            for (String key : keys) {
                try {
                    LayoutConfig layoutConfig = new LayoutConfig(canvasJson.getJSONObject(key), getPromotionId(), Integer.parseInt(key));
                    canvas.put(Integer.valueOf(key), layoutConfig);
                } catch (JSONException e) {
                    WalkMeLogger.logError("Can't add canvas object from JSON - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Translates the legacy format into the component/canvas model. Example: with close shown and
     * a first widget of type "mask", components become [MASK on canvas 0, PROMOTION on canvas 1].
     * Canvas 0 is then built from the mask widget's properties, and canvas 1 from the style plus
     * all widgets. Without close, a single PROMOTION component sits on canvas 0.
     */
    private void parseLegacyWidgets(@NonNull JSONObject stepJson) {
        try {
            components = new ArrayList<>();
            canvas = new HashMap<>();
            JSONObject styleJson = stepJson.optJSONObject("style");
            PromotionItem promotionWidget = null;
            List<PromotionItem> widgets = new ArrayList<>();
            JSONObject widgetsJson = stepJson.optJSONObject("widgets");
            if (widgetsJson != null && widgetsJson.length() != 0) {
                ArrayList<String> keys = new ArrayList<>();
                Iterator<String> iter = widgetsJson.keys();

                while (iter.hasNext()) {
                    String key = iter.next();
                    if (key != null) {
                        keys.add(key);
                    }
                }

                Collections.sort(keys, ViewUtils.getNumericComparator());
                for (String key : keys) {
                    try {
                        widgets.add(WidgetFactory.fromJson(widgetsJson.getJSONObject(key), getPromotionId()));
                    } catch (Exception e) {
                        WalkMeLogger.logError("Can't add widget object from JSON - " + e.getMessage());
                    }
                }
            }
            // The first widget after the key sort; only this one is checked for type "mask".
            promotionWidget = widgets.isEmpty() ? null : widgets.get(0);
            PromotionStyle styling = ViewStyleParser.parseStyle(styleJson);
            // Shadows the field; it stays 0 for a backcover and takes the field's value only for a
            // mask.
            long elementId = 0;
            int promotionCanvasId = 0;

            LayoutConfig maskConfig = null;
            if (styling.isShowClose()) {
                ComponentElement.ComponentType type;
                JSONObject style;
                if (promotionWidget != null && promotionWidget.getType().equals("mask")) {
                    type = ComponentElement.ComponentType.COMPONENT_TYPE_MASK;
                    style = promotionWidget.getProperties();
                    elementId = this.elementId;
                } else {
                    type = ComponentElement.ComponentType.COMPONENT_TYPE_BACKCOVER;
                    style = new JSONObject();
                }
                promotionCanvasId = 1;
                // The mask/backcover layout carries no widgets; the mask widget remains in the
                // promotion layout's widget list too.
                maskConfig = new LayoutConfig(style, null, 0);
                ComponentElement backcoverComponent = new ComponentElement(elementId, type, 0, false);
                components.add(backcoverComponent);
                canvas.put(0, maskConfig);
            }
            ComponentElement promotionComponent = new ComponentElement(this.elementId, ComponentElement.ComponentType.COMPONENT_TYPE_PROMOTION, promotionCanvasId, false);
            LayoutConfig promotionConfig = new LayoutConfig(styleJson, widgets, 0);
            components.add(promotionComponent);
            canvas.put(promotionCanvasId, promotionConfig);
            // Only the legacy path sets backcoverCta; optString without a fallback gives "" when
            // the key is missing.
            backcoverCta = stepJson.optString("backcover_cta");
        } catch (Exception e) {
            WalkMeLogger.logError("Parse to new model failed with exception: " + e.getMessage());
        }
    }

    /**
     * Types 0 and 1 are exactly the values the JSON constructor derives when "stepType" is
     * missing.
     */
    public boolean isOverlayStep() {
        return stepType == 0 || stepType == 1;
    }

    public boolean isAutomationEnabled() {
        // Needs an automation object, its own enabled flag and the global SDK switch; all three
        // must hold.
        return automation != null && automation.isEnabled() && SdkSettings.isSdkEnabled();
    }

    public boolean isAutomationPaused() {
        // False whenever automation is not enabled, even if a paused flag is stored.
        return isAutomationEnabled() && automation != null && automation.isPaused();
    }

    public boolean isTapEffectEnabled() {
        return isAutomationEnabled() && automation != null && automation.isTapEffectEnabled();
    }

    public int getAutomationDelay() {
        // Returns the stored delay even when automation is disabled, and 0 only when there is no
        // automation object.
        return automation != null ? automation.getDelay() : 0;
    }

    @Nullable
    public String getSegmentDisplayName() {
        return segmentDisplayName;
    }

    @Nullable
    public AnimationSettings getAnimation() {
        return animation;
    }

    @Nullable
    public JSONArray getStepActions() {
        return stepActions;
    }

    public Integer getStepUuid() {
        return stepUuid;
    }

    @Nullable
    public HashMap<String, Integer> getNextStepMap() {
        return nextStepMap;
    }

    @Nullable
    public Integer getNextStepId() {
        return nextStepId;
    }

    @Nullable
    public String getDisplayText() {
        try {
            if (!TextUtils.isEmpty(getSegmentDisplayName())) {
                return getSegmentDisplayName();
            }
            for (ComponentElement component : getComponents()) {
                if (component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_PROMOTION) {
                    int canvasId = component.getCanvasId();
                    LayoutConfig layoutConfig = getCanvas().get(canvasId);
                    if (layoutConfig != null) {
                            List<PromotionItem> widgets = layoutConfig.getWidgets();
                            if (widgets != null) {
                            for (PromotionItem widget : widgets) {
                                if (((widget.getType()).equals("text") && !TextUtils.isEmpty(widget.getText()))) {
                                    return widget.getText();
                                }
                            }
                        }
                    }
                }
            }
        }  catch (Exception e) {
            WalkMeLogger.logError(e.getMessage() + "");
        }
        return "";
    }

    @Nullable
    public String getConnectedCampaign() {
        return connectedCampaign;
    }

    @Nullable
    public PromotionLinkParser.PromotionInfo getCampaignRef() {
        // Resolved lazily and cached; a null result from resolveLink is tried again on the next
        // call.
        if (campaignRef==null && connectedCampaign != null) {
            campaignRef = PromotionLinkParser.resolveLink(connectedCampaign);
        }
        return campaignRef;
    }

    public boolean hasStartPoint() {
        // The null check guards unboxing; -1 and below mean no start point.
        return startPointSegmentId != null && startPointSegmentId > -1;
    }

    public void setState(int state) {
        // states 2 and 3 are final and are not overwritten
        if (this.state != 2 && this.state != 3) {
            this.state = state;
        }
    }

    public void setAutomationPaused(boolean pause) {
        try {
            if (automation != null) {
                automation.setPaused(pause);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage() + "");
        }
    }

    public void setStepType(int stepType) {
        this.stepType = stepType;
    }

    /**
     * Creates an Automation from an empty JSON object when none exists. isAutomationEnabled still
     * also requires the SDK to be enabled.
     */
    public void setAutomationEnabled(boolean enable) {
        try {
            if (automation == null) {
                automation = new Automation(new JSONObject());
            }
            automation.setEnabled(enable);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage() + "");
        }
    }

    public boolean hasState() {
        return state != 0;
    }

    public void resetCapture() {
        // Sets state directly, so this also clears the final states 2 and 3 that setState keeps.
        capture = null;
        state = 0;
    }

    @Nullable
    public List<PromotionItem> getWidgets() {
        List<PromotionItem> promotionWidgets = null;
        for (ComponentElement component : components) {
            LayoutConfig layoutConfig = canvas.get(component.getCanvasId());
            if (layoutConfig != null) {
                if (component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_PROMOTION || component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                    promotionWidgets = layoutConfig.getWidgets();
                    break;
                }
            }
        }
        return promotionWidgets;
    }

    @Nullable
    public JSONObject getPromotionCanvasJson() {
        int promotionCanvasId = -1;
        for (ComponentElement component : components) {
            if ((component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_PROMOTION ||
                    component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_TOOLTIP ||
                    component.getType() == ComponentElement.ComponentType.COMPONENT_TYPE_SCROLL) && component.isVisible()) {
                promotionCanvasId = component.getCanvasId();
                break;
            }
        }
        LayoutConfig promotionConfig = canvas.get(promotionCanvasId);
        return promotionCanvasId == -1 || promotionConfig == null ? null : promotionConfig.getStyle();
    }

    @Nullable
    public StepElement getCurrentElement() {
        if (!elementsById.isEmpty()) {
            return elementsById.get(elementId);
        }
        return null;
    }

    public String getFilterView() {
        return filterView;
    }

    public String getViewId() {
        return viewId;
    }

    @NonNull
    public HashMap<Integer, LayoutConfig> getCanvas() {
        return canvas;
    }

    public List<ComponentElement> getComponents() {
        return components;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getValidation() {
        return validation;
    }

    public boolean getHasTooltip() {
        return hasTooltip;
    }

    public boolean getHasScroll() {
        return hasScroll;
    }

    public boolean getHighlight() {
        return highlight;
    }

    public int getState() {
        return state;
    }

    @Nullable
    public String getBackcoverCta() {
        return backcoverCta;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject updateObject = new JSONObject();
        try {
            updateObject = super.toJson();
            if (!TextUtils.isEmpty(viewId)) {
                updateObject.put("view_id", Integer.valueOf(viewId));
            }
            if (elementsById != null) {
                StepElement element = elementsById.get(elementId);
                if (element != null) {
                    updateObject.put("elementid", element.getId());
                }
            }

            // type, showEdit and promotion_id are always written as fixed values, whatever the
            // step holds.
            updateObject.put("type", 0);
            updateObject.put("showEdit", false);
            if (canvas != null && canvas.entrySet().iterator().hasNext()) {
                LayoutConfig config = null;
                // In the map's iteration order, the last layout whose style has both width and
                // height supplies the top-level size.
                for (Map.Entry<Integer, LayoutConfig> entry : canvas.entrySet()) {
                    if (entry.getValue().getStyle() != null && !TextUtils.isEmpty(entry.getValue().getStyle().optString("width")) && !TextUtils.isEmpty(entry.getValue().getStyle().optString("height"))) {
                        config = entry.getValue();
                    }
                }
                if (config != null) {
                    updateObject.put("width", config.getStyle().optString("width"));
                    updateObject.put("height", config.getStyle().optString("height"));
                }
            }
            updateObject.put("promotion_id", 0);
            updateObject.put("stepType", stepType);
            updateObject.put("is_highlight", highlight);
            if (filterView != null) {
                updateObject.put("filter_view", filterView);
            }
            if (filterId != null) {
                updateObject.put("filter_id", filterId);
            }
            if (segmentDisplayName != null) {
                updateObject.put("segmentDisplayName", segmentDisplayName);
            }
            if (elementsById != null) {
                StepElement element = elementsById.get(elementId);
                if (element != null) {
                    JSONObject elementJson = new JSONObject();
                    // The element is nested under its own id, matching the "elements" layout the
                    // constructor reads.
                    elementJson.put(element.getId(), element.toJson());
                    updateObject.put("elements", elementJson);
                }
            }
            if (stepActions != null) {
                updateObject.put("step_actions", stepActions);
            }
            // Components are keyed by list index ("0", "1", ...), not by their original JSON keys.
            if (components != null && !components.isEmpty()) {
                JSONObject componentJson = new JSONObject();
                for (int i = 0; i < components.size(); i++) {
                    componentJson.put(String.valueOf(i), components.get(i).toJson());
                }
                updateObject.put("components", componentJson);
            }
            if (canvas != null) {
                JSONObject configJson = new JSONObject();
                for (Map.Entry<Integer, LayoutConfig> entry : canvas.entrySet()) {
                    LayoutConfig config = entry.getValue();
                    configJson.put(String.valueOf(entry.getKey()), config.toJson());
                }
                updateObject.put("canvas", configJson);
            }
            if (capture != null) {
                updateObject.put("capture_data", capture.toJson());
            }
            if (automation != null) {
                updateObject.put("automation", automation.toJson());
            }
            updateObject.put("step_uuid", stepUuid);
            // A single next step id wins; the map is written only when there is no id.
            if (nextStepId != null) {
                updateObject.put("next_step_id", nextStepId);
            } else if (nextStepMap != null) {
                JSONObject nextStepJson = new JSONObject();
                for (Map.Entry<String, Integer> entry : nextStepMap.entrySet()) {
                    nextStepJson.put(entry.getKey(), entry.getValue());
                }
                updateObject.put("next_step_map", nextStepJson);
            }
            if (connectedCampaign != null) {
                updateObject.put("connected_campaign", connectedCampaign);
            }
            if (stepDisplayText != null) {
                updateObject.put("stepDisplayText", stepDisplayText);
            }
            if (connectedCls != null) {
                updateObject.put("connectedCls", connectedCls);
            }
            // Written only when a start point is set, mirroring hasStartPoint.
            if (startPointSegmentId > -1) {
                updateObject.put("startPointSegmentId", startPointSegmentId);
            }
            if (startPointRepresentativeString != null) {
                updateObject.put("startPointRepresentativeString", startPointRepresentativeString);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage() + "");
        }
        return updateObject;
    }

    public int getStepType() {
        return stepType;
    }

    @Nullable
    public String getFilterId() {
        return filterId;
    }

    public boolean isTypeThreeStep() {
        // Each isTypeNStep check compares stepType with one literal value.
        return stepType == 3;
    }

    public boolean isTypeTwoStep() {
        return stepType == 2;
    }

    public boolean isTypeFourStep() {
        return stepType == 4;
    }

    public boolean isTypeSixStep() {
        return stepType == 6;
    }
}
