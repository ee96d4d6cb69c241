/*
 * Holds one walkthrough step for the flow grid. The step data passed to the constructor is final,
 * while the index, the selected, dimmed and highlighted flags and the display state are set
 * afterwards. isSelectable and isToggleable derive, from the fixed data only, whether a cell may
 * start the walkthrough and whether it may be edited again.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A step of a walkthrough as a cell of the {@link FlowGrid}.
 */
public class ChoiceCell extends FlowCell {

    private final int stepType;
    @NonNull
    private final String label;
    private final boolean entry;
    private final boolean automationEnabled;
    @NonNull
    private final Point position;
    /**
     * A boxed Integer, so a step without an id can carry null.
     */
    private final Integer stepId;
    private int displayState;
    private final boolean hasState;
    @Nullable
    private final String promotionType;
    private final boolean multiEngages;
    private final boolean hasStartPoint;

    /**
     * 0 until setIndex is called.
     */
    private int index;
    /**
     * These flags are presentation state only; none of them affects isSelectable or isToggleable.
     */
    private boolean selected;
    private boolean dimmed;
    private boolean highlighted;

    /**
     * @param stepType      the step's type (0 and 1 element steps, 5 a condition, 6 a step pending
     *                      capture, 7 a link to another campaign, ...)
     * @param displayText   the label shown in the cell
     * @param isEntry       true for the walkthrough's first step
     * @param pos           the cell's column and row in the grid
     * @param stepUuid      the step's id
     * @param displayState  how the cell is shown, see {@link #getDisplayState()}
     * @param hasState      true when the step carries a state of its own (e.g. a capture)
     * @param promoType     for a step linking another campaign, that campaign's type
     * @param multiEngages  true when the walkthrough may be engaged from any of its steps
     * @param hasStartPoint true when the step has a start point of its own
     */
    public ChoiceCell(int stepType, @Nullable String displayText, boolean isEntry, boolean automationEnabled,
                      @NonNull Point pos, Integer stepUuid, int displayState, boolean hasState,
                      @Nullable String promoType, boolean multiEngages, boolean hasStartPoint) {
        this.stepType = stepType;
        // A null label becomes an empty string, which keeps getLabel non-null.
        this.label = displayText == null ? "" : displayText;
        this.entry = isEntry;
        this.automationEnabled = automationEnabled;
        this.position = pos;
        this.stepId = stepUuid;
        // displayState is the only constructor value that can change later, through
        // setDisplayState.
        this.displayState = displayState;
        this.hasState = hasState;
        this.promotionType = promoType;
        this.multiEngages = multiEngages;
        this.hasStartPoint = hasStartPoint;
    }

    public int getStepType() {
        return stepType;
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    public boolean isEntry() {
        return entry;
    }

    public boolean isAutomationEnabled() {
        return automationEnabled;
    }

    @NonNull
    public Point getPosition() {
        return position;
    }

    public Integer getStepId() {
        return stepId;
    }

    /**
     * 0 is the plain state; the grid's owner may set others through FlowGrid.setStateById.
     */
    public int getDisplayState() {
        return displayState;
    }

    public void setDisplayState(int displayState) {
        this.displayState = displayState;
    }

    public boolean hasState() {
        return hasState;
    }

    @Nullable
    public String getPromotionType() {
        return promotionType;
    }

    /**
     * The reading-order number of the cell in its grid, starting at 1.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * A step can be chosen when the walkthrough can start from it: the entry step, a step with its
     * own start point, or any step when multi-engages are enabled.
     */
    public boolean isSelectable() {
        // For example, a middle step with no start point, in a walkthrough without multi-engages,
        // gives false; the same step with multiEngages true gives true.
        return entry || hasStartPoint || multiEngages;
    }

    /**
     * Only steps bound to a captured element (types 0 and 1, and 6 while pending capture) can be
     * opened again for editing.
     */
    public boolean isToggleable() {
        // A condition step (type 5) or a campaign link (type 7) gives false.
        return stepType == 0 || stepType == 1 || stepType == 6;
    }
}
