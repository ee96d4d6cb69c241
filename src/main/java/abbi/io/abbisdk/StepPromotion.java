/*
 * Turns a promotion JSON into a list of PromotionStep objects and, in SWT mode, also a map of
 * those steps keyed by step uuid, then tracks which step is current. The current-step field is
 * read as a uuid in SWT mode and as a list position otherwise, so getCurrentStep, getStepConfig
 * and the serializers all branch on isSWT(). Facts about the spotlight target (navigation-menu
 * ancestry, scrollability, element version and index flag) are cached in fields and recomputed
 * when setTargetHolder is called. The steps are written back either as an index-keyed object
 * (toJson) or as a versioned array (toJsonWithSteps), and two helpers decide target visibility
 * from on-screen Y coordinates.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepPromotion extends WMPromotionObject {
    /**
     * Holds every step that parsed, in JSON order, in both modes; it is assigned only here and
     * never reassigned, so it is never null.
     */
    private List<PromotionStep> steps = new ArrayList<>();
    /**
     * Filled only in SWT mode and only for steps with a non-null uuid; a repeated uuid keeps the
     * later step in the map while both stay in the list.
     */
    private HashMap<Integer, PromotionStep> stepsById = new HashMap<>();
    private Integer initialStepId;
    /**
     * Holds a step uuid in SWT mode and a list position otherwise.
     */
    private int currentStepIndex;
    @Nullable
    private SpotlightTarget targetHolder;
    private boolean inNavigationMenu;
    @Nullable
    private ViewGroup startView;
    private int pendingIndex;
    @Nullable
    private ViewGroup scrollView;
    private boolean scrollable;
    private int elementSize;
    private boolean elementActive;
    private JSONObject stepsFilter;
    private JSONObject startPoint;
    @Nullable
    private AnimationSettings animation;
    private JSONObject context;
    @Nullable
    private Class navigationViewClass;
    @Nullable
    private Class navigationMenuViewClass;

    public StepPromotion(@NonNull JSONObject promotionJson, int promotionType) {
        super(promotionJson);
        JSONArray stepsJsonArray = promotionJson.optJSONArray("steps");
        if (stepsJsonArray != null && stepsJsonArray.length() != 0) {
            for (int i = 0; i < stepsJsonArray.length(); i++) {
                try {
                    PromotionStep step = new PromotionStep(stepsJsonArray.getJSONObject(i), promotionType, getPromotionId());
                    steps.add(step);
                    // Steps without a uuid are still added to the list, so in SWT mode
                    // getStepCount can exceed the map size.
                    if (step.getStepUuid() != null && isSWT()) stepsById.put(step.getStepUuid(), step);
                }
                catch (JSONException e) {
                    // A bad step entry is logged and skipped, so later steps still load and list
                    // positions shift down by one.
                    WalkMeLogger.logError("Can't add step object from JSON - " + e.getMessage());
                }
            }
        }

        // optInt gives 0 when the key is absent or not numeric, so initialStepId is never null
        // after construction.
        initialStepId = promotionJson.optInt("initial_step_id");
        // In SWT mode the walk starts at the step whose uuid equals initial_step_id; in list mode
        // the index keeps its default of 0, the first step.
        if (isSWT()) currentStepIndex = initialStepId;

        if (getTargetHolder() != null) {
            inNavigationMenu = isTargetInNavigationMenu();
            scrollable = isTargetScrollable();

            if (getCurrentStep() != null && getCurrentStep().getCurrentElement() != null && getCurrentStep().getCurrentElement().getExperienceData() != null) {
                elementSize = getCurrentStep().getCurrentElement().getExperienceData().getVersion();
                elementActive = getCurrentStep().getCurrentElement().getExperienceData().hasIndexInPath();
            }
        }

        stepsFilter = promotionJson.optJSONObject("steps_filter");
        // The same elements object is configured twice, first from the ids named in steps_filter
        // and then from those in start_point.
        applyFilterToElements(promotionJson.optJSONObject("elements"), stepsFilter);

        startPoint = promotionJson.optJSONObject("start_point");
        applyFilterToElements(promotionJson.optJSONObject("elements"), startPoint);

        try {
            JSONObject animations = promotionJson.optJSONObject("animation");
            // A missing animation key leaves animation null; a failure while building the settings
            // is only logged and also leaves it null.
            animation = animations == null ? null : new AnimationSettings(animations);
        }
        catch (Exception e) {
            WalkMeLogger.logError(e.getMessage() + "");
        }
        context = promotionJson.optJSONObject("context");
    }

    /**
     * Returns true only when the target view has an ancestor of either navigation class; any
     * exception during the lookup gives false.
     */
    private boolean isTargetInNavigationMenu() {
        boolean result;
        try {
            Class navigationView = getNavigationViewClass();
            Class navigationMenu = getNavigationMenuViewClass();

            result = targetHolder != null && targetHolder.getView() != null && navigationMenu != null
                    && navigationView != null
                    && ViewUtils.getAncestorOfTypes(targetHolder.getView(), new Class[] {navigationMenu, navigationView})
                    != null;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * True when the target has a ScrollView or NestedScrollView ancestor, or is itself a WebView;
     * with no target or target view it is false.
     */
    private boolean isTargetScrollable() {
        if (targetHolder != null && targetHolder.getView() != null) {
            View targetView = targetHolder.getView();

            return ViewUtils.getAncestorOfTypes(targetView, new Class[] {ScrollView.class, NestedScrollView.class})
                    != null || targetView instanceof WebView;
        }
        return false;
    }

    @NonNull
    private int[] getScrollViewLocation() {
        // Stays {0, 0} when there is no scroll view.
        int[] scrollViewLocation = new int[2];
        if (getScrollView() != null) {
            getScrollView().getLocationOnScreen(scrollViewLocation);
            WalkMeLogger.logError("Current location of scroll view on screen: x: "+ scrollViewLocation[0] + " y: " + scrollViewLocation[1]);
        }
        return scrollViewLocation;
    }

    @Nullable
    private Class getNavigationViewClass() {
        // The class is looked up by reflection once and cached, so the lookup is tried only on the
        // first call.
        if(navigationViewClass == null) {
            try {
                navigationViewClass = Class.forName("com.google.android.material.navigation.NavigationView");
            } catch (Exception e) {
                WalkMeLogger.logError("Couldn't find AppBarLayout class. error: " + e.getMessage());
                // When the class can't be loaded, TextView.class is cached in its place, so later
                // calls skip the lookup and never return null.
                navigationViewClass = TextView.class;
            }
        }

        return navigationViewClass;
    }

    @Nullable
    private Class getNavigationMenuViewClass() {
        // Cached the same way as getNavigationViewClass, with TextView.class stored when loading
        // fails.
        if(navigationMenuViewClass == null) {
            try {
                navigationMenuViewClass = Class.forName("com.google.android.material.internal.NavigationMenuView");
            } catch (Exception e) {
                WalkMeLogger.logError("Couldn't find AppBarLayout class. error: " + e.getMessage());
                navigationMenuViewClass = TextView.class;
            }
        }

        return navigationMenuViewClass;
    }

    /**
     * Gathers the element ids found in every value of the filter and applies the element config to
     * them in one call; any exception aborts the whole call, so no ids from that filter are
     * applied.
     */
    private void applyFilterToElements(@Nullable JSONObject promouElements, @Nullable JSONObject filter) {
        if (promouElements != null && filter != null) {
            List<String> promouElementIds = new ArrayList<>();
            try {
                for (Iterator<String> iterator = filter.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    promouElementIds.addAll(SdkUtils.extractInteractedElements(filter.optString(key)));
                }
                ElementStateManager.getInstance().applyElementConfig(promouElementIds, promouElements, 0);
            } catch (Exception e) {
                WalkMeLogger.logError("" + e.getMessage());
            }
        }
    }

    @NonNull
    private JSONObject buildStepsJson() {
        JSONObject formattedPromotion = new JSONObject();
        try {
            // Starts from the base promotion JSON, so step data is added on top of the common
            // fields.
            formattedPromotion = super.toJson();
            if (formattedPromotion != null && isSWT() && stepsById != null) {
                JSONArray gridArray = new JSONArray();
                // HashMap iteration order is not guaranteed, so in SWT mode the array order need
                // not match the JSON order of the steps.
                for (HashMap.Entry<Integer, PromotionStep> stepElement : stepsById.entrySet()) {
                    // Written once per step with the same empty value; with no steps no style key
                    // is written.
                    formattedPromotion.put("style", new JSONObject());
                    gridArray.put(stepElement.getValue().toJson());
                }
                formattedPromotion.put("steps", gridArray);
                formattedPromotion.put("version", 1);
                // Only the SWT branch adds initial_step_id, since there it names the uuid the walk
                // starts from.
                if (initialStepId != null) formattedPromotion.put("initial_step_id", initialStepId);
            } else if (formattedPromotion != null && steps != null) {
                JSONArray gridArray = new JSONArray();
                for (int i = 0; i < steps.size(); i++) {
                    formattedPromotion.put("style", new JSONObject());
                    gridArray.put(steps.get(i).toJson());
                }
                formattedPromotion.put("steps", gridArray);
                formattedPromotion.put("version", 1);
            }
        }  catch (Exception e) {
            // On an exception the partly filled object is still returned.
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
        return formattedPromotion;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; unlike getCurrentStep it
     * does no range check.
     */
    public PromotionStep getStep(int index) {
        return steps.get(index);
    }

    @Nullable
    public PromotionStep getStepById(Integer uuid) {
        return stepsById.get(uuid);
    }

    @NonNull
    public JSONObject toJsonWithSteps() {
        JSONObject formattedStep = new JSONObject();
        try {
            formattedStep = super.toJson();
            // steps is never null, so this branch always runs and the result comes from
            // buildStepsJson, the array form.
            if (steps != null || stepsById != null) formattedStep = buildStepsJson();
        } catch (Exception e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
        return formattedStep;
    }

    public void setStepConfig(@Nullable ElementDescription step) {
        // With no current step or element the config is dropped without notice.
        if (getCurrentStep() != null && getCurrentStep().getCurrentElement() != null) getCurrentStep().getCurrentElement().setExperienceData(step);
    }

    public void setTargetHolder(SpotlightTarget target) {
        this.targetHolder = target;
        // Recomputes the cached target facts whenever a new target is set; if the current step has
        // no config, the earlier elementSize and elementActive values are kept.
        if (getTargetHolder() != null) {
            inNavigationMenu = isTargetInNavigationMenu();
            scrollable = isTargetScrollable();
            ElementDescription config = getStepConfig();
            if (config != null) {
                elementSize = config.getVersion();
                elementActive = config.hasIndexInPath();
            }
        }
    }

    public void setInNavigationMenu(boolean inNavMenu) {
        this.inNavigationMenu = inNavMenu;
    }

    /**
     * Only the Y entry [1] of each location is used. Example: targetY 300, height 100, startY 50,
     * delta 400 gives isAbovePoint true and isTooFar true; a scroll view at Y 0 with height 250
     * then makes it hidden, since 300 >= 250, while height 500 keeps it visible.
     */
    public boolean isTargetVisibleInScrollView(int[] targetViewLocation, int targetViewHeight, int[] startPointLocation, int scrollDeltaY) {
        boolean isTargetVisible = true;

        boolean isAbovePoint = scrollDeltaY > targetViewLocation[1];
        boolean isTooFar = targetViewHeight - targetViewLocation[1] <= 0;
        boolean isAboveTop = targetViewHeight - startPointLocation[1] < targetViewLocation[1];
        // If neither condition holds together with isAbovePoint, the target is reported hidden
        // without looking at the scroll view.
        if ((isTooFar || isAboveTop) && isAbovePoint) {
            ViewGroup scrollView = getScrollView();
            // With no scroll view, passing the first test alone counts as visible.
            if (scrollView != null) {
                int[] currentScrollViewLocation = getScrollViewLocation();
                int scrollViewHeight = scrollView.getHeight();
                if (targetViewLocation[1] >= currentScrollViewLocation[1] + scrollViewHeight)
                    isTargetVisible = false;
            }
        } else {
            isTargetVisible = false;
        }

        WalkMeLogger.logError("TargetView: is targetView visible: " + isTargetVisible);
        return isTargetVisible;
    }

    /**
     * All tests must pass. Example: startY 100, endY 600, targetY 200, delta 250, start view
     * height 300 gives isTooFar true, isAbovePoint true and 400 > 200 for the start view, so the
     * target is visible.
     */
    public boolean isTargetViewVisible(int[] targetViewLocation, int[] startPointViewLocation, int[] endPointViewLocation, int scrollDeltaY) {
        boolean isTargetVisible = true;

        boolean isTooFar = startPointViewLocation[1] - targetViewLocation[1] <= 0;
        boolean isAboveTop = startPointViewLocation[1] - endPointViewLocation[1] < targetViewLocation[1];
        boolean isAbovePoint = scrollDeltaY > targetViewLocation[1];

        // A missing start view makes this false, so the target is then always reported hidden.
        boolean isStartViewVisible = startView != null && startPointViewLocation[1] + startView.getHeight() > targetViewLocation[1];

        if (!((isTooFar || isAboveTop) && isAbovePoint && isStartViewVisible)) isTargetVisible = false;

        WalkMeLogger.logDebug("TargetView: is targetView visible: " + isTargetVisible);
        return isTargetVisible;
    }

    /**
     * The caller must pass a uuid in SWT mode and a list position otherwise; no range check is
     * done here.
     */
    public void setCurrentStepIndex(int index) {
        currentStepIndex = index;
    }

    /**
     * True only when the current step's element reports getHybrid(); a missing step or element, or
     * an exception, gives false.
     */
    public boolean hasActiveElement() {
        boolean hasActiveElement = false;
            try {
                if (getCurrentStep() != null && getCurrentStep().getCurrentElement() != null && getCurrentStep().getCurrentElement().getHybrid()) {
                    hasActiveElement = true;
                }
            } catch (Exception e) {
                //nothing happen
            }
        return hasActiveElement;
    }

    @Nullable
    public PromotionStep getCurrentStep() {
        // In SWT mode a missing uuid gives null. In list mode an out-of-range index also gives
        // null.
        return isSWT() ? stepsById.get(currentStepIndex)
                : (currentStepIndex >= 0 && currentStepIndex < steps.size() ? steps.get(currentStepIndex) : null);
    }

    @NonNull
    public int[] getTargetViewSize() {
        // Filled as {width, height}; stays {0, 0} when there is no target or target view.
        int[] viewSize = new int[2];
        if(targetHolder != null && targetHolder.getView() != null) {
            viewSize[0] = targetHolder.getView().getWidth();
            viewSize[1] = targetHolder.getView().getHeight();
            WalkMeLogger.logDebug("Current target view size: width" + viewSize[0] + " height: " + viewSize[1]);
        }

        return viewSize;
    }

    @NonNull
    public int[] getStartViewLocation() {
        // Stays {0, 0} when there is no start view.
        int[] startLocation = new int[2];
        if (getStartView() != null) getStartView().getLocationOnScreen(startLocation);
        return startLocation;
    }

    public int countEditedSteps() {
        int count = 0;
        // In SWT mode only steps in the map are counted, so edited steps without a uuid are not
        // included.
        if (isSWT() && stepsById != null) {
            for (HashMap.Entry<Integer, PromotionStep> stepEntry : stepsById.entrySet()) {
                if (stepEntry.getValue().hasState()) {
                    WalkMeLogger.logDebug("step " + stepEntry.getKey() + " was edited");
                    count += 1;
                }
            }
        } else if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).hasState()) {
                    WalkMeLogger.logDebug("step " + i + " was edited");
                    count += 1;
                }
            }
        }

        return count;
    }

    public void clearStepEdits() {
        // Walks the list in both modes, so every parsed step is reset, including steps without a
        // uuid.
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).hasState()) {
                    steps.get(i).resetCapture();
                    WalkMeLogger.logDebug("step " + i + " clear edit");
                }
            }
        }
    }

    public List<PromotionStep> getSteps() {
        // Returns the live list, so changes made by callers change this promotion's steps.
        return steps;
    }

    public int getStepCount() {
        // Counts the list, which in SWT mode can include steps that are missing from the map.
        return steps.size();
    }

    public HashMap<Integer, PromotionStep> getStepsById() {
        // Returns the live map, not a copy.
        return stepsById;
    }

    public int getCurrentStepIndex() {
        return currentStepIndex;
    }

    @Nullable
    public SpotlightTarget getTargetHolder() {
        return targetHolder;
    }

    @Nullable
    public ElementDescription getStepConfig() {
        // Null when there is no current step or it has no current element.
        return getCurrentStep() != null && getCurrentStep().getCurrentElement() != null ? getCurrentStep().getCurrentElement().getExperienceData() : null;
    }

    public boolean isInNavigationMenu() {
        return inNavigationMenu;
    }

    @Nullable
    public ViewGroup getStartView() {
        return startView;
    }

    public int getPendingIndex() {
        return pendingIndex;
    }

    @Nullable
    public ViewGroup getScrollView() {
        return scrollView;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public boolean isElementActive() {
        return elementActive;
    }

    public int getElementSize() {
        return elementSize;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject formattedStep = new JSONObject();
        try {
            // Unlike toJsonWithSteps, steps are nested as {"0": {"0": step}, "1": {"1": step}},
            // each step wrapped again under its own key.
            formattedStep = super.toJson();
            if (formattedStep != null && isSWT() && stepsById != null) {
                JSONObject stepsGroup = new JSONObject();
                int index = 0;
                // Keys count from 0 in map iteration order, so in SWT mode they are positions in
                // that order, not step uuids.
                for (HashMap.Entry<Integer, PromotionStep> element : stepsById.entrySet()) {
                    JSONObject stepsObject = new JSONObject();
                    stepsObject.put(String.valueOf(index), element.getValue().toJson());
                    stepsGroup.put(String.valueOf(index), stepsObject);
                    index++;
                }
                formattedStep.put("steps", stepsGroup);
            } else if (formattedStep != null && steps != null) {
                JSONObject stepsGroup = new JSONObject();
                for (int i = 0; i < steps.size(); i++) {
                    JSONObject stepsObject = new JSONObject();
                    stepsObject.put(String.valueOf(i), steps.get(i).toJson());
                    stepsGroup.put(String.valueOf(i), stepsObject);
                }
                formattedStep.put("steps", stepsGroup);
            }
            // Written in both modes, unlike buildStepsJson, which adds it only in SWT mode.
            if (formattedStep != null) formattedStep.put("initial_step_id", initialStepId);
        } catch (Exception e) {
            // On an exception the partly built object is returned.
            WalkMeLogger.logError("" + e.getMessage());
        }
        return formattedStep;
    }

    public JSONObject getStepsFilter() {
        return stepsFilter;
    }

    /**
     * Holds the raw start_point object; its ids were already applied to the elements in the
     * constructor.
     */
    public JSONObject getStartPoint() {
        return startPoint;
    }

    @Nullable
    public AnimationSettings getAnimation() {
        return animation;
    }

    public JSONObject getContext() {
        return context;
    }

    public Integer getInitialStepId() {
        // Never null after construction, because optInt supplies 0 for a missing key.
        return initialStepId;
    }
}
