package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * This is a snapshot of a promoted element, taken at construction; later changes to the source
 * element are not reflected, except through the list and node it shares.
 */
public class ElementData {
    @Nullable
    private PromotionType.PromotionClass elementClass;
    @Nullable
    private String elementName;
    private ActionConfig.ActionType promotionData;
    private long promotionEventTime;
    @Nullable
    private PromotionStep elementNode;
    private int elementWidth;
    private int elementHeight;
    @Nullable
    private List<PromotionStep> childNodes;
    private int elementDepth;
    private boolean isClickable;
    private boolean isVisible;
    private boolean isEnabled;
    /**
     * The index stays 0 until setIndex is called.
     */
    private int index = 0;

    /**
     * The element and its promotion events data must not be null; the flags are passed in
     * separately and not read from the element.
     */
    public ElementData(@NonNull StepPromotion element, boolean clickable, boolean visible, boolean enabled) {
        this.elementName = element.getName();
        this.promotionData = element.getPromotionEventsData().getType();
        this.promotionEventTime = element.getPromotionEventsData().getTimestamp();
        this.elementNode = element.getCurrentStep();
        this.elementWidth = element.getCurrentStepIndex();
        this.elementHeight = element.getStepCount();
        // The children list is stored as the reference returned, not copied.
        this.childNodes = element.getSteps();
        this.elementDepth = element.countEditedSteps();
        this.isClickable = clickable;
        this.isVisible = visible;
        this.isEnabled = enabled;
        this.elementClass = element.getCls();
    }

    /**
     * Return class of node.
     *
     * @return class.
     */
    @Nullable
    public PromotionType.PromotionClass getElementClass() {
        return elementClass;
    }

    public void setIndex(int i) {
        this.index = i;
    }

    /**
     * Return name of element node.
     *
     * @return name.
     */
    @Nullable
    public String getName() {
        return elementName;
    }

    /**
     * Return type of element data.
     *
     * @return type.
     */
    public ActionConfig.ActionType getPromotionData() {
        return promotionData;
    }

    /**
     * Return time for event on promotion.
     *
     * @return time.
     */
    public long getPromotionEventTime() {
        return promotionEventTime;
    }

    /**
     * Return node related to element.
     *
     * @return node.
     */
    @Nullable
    public PromotionStep getElementNode() {
        return elementNode;
    }

    /**
     * Return width of element.
     *
     * @return width.
     */
    public int getElementWidth() {
        return elementWidth;
    }

    /**
     * Return height of element.
     *
     * @return height.
     */
    public int getElementHeight() {
        return elementHeight;
    }

    /**
     * Return child of element.
     *
     * @return nodes.
     */
    @Nullable
    public List<PromotionStep> getChildNodes() {
        return childNodes;
    }

    /**
     * Return depth level of element.
     *
     * @return level.
     */
    public int getElementDepth() {
        return elementDepth;
    }

    /**
     * Check if element clickable.
     *
     * @return true if clickable.
     */
    public boolean isClickable() {
        return isClickable;
    }

    /**
     * Check if element visible.
     *
     * @return true if visible.
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Check if element enabled.
     *
     * @return true if enabled.
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Return the index of element.
     *
     * @return index.
     */
    public int getIndex() {
        return index;
    }
}
