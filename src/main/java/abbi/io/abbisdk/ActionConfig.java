/*
 * Holds the settings of one campaign action: its id, text, timeout, delay, priority, type, skip
 * level, request time, source, order, and whether it was skipped or tracked. Two nested enums map
 * the action type to a string label and the skip level to an integer. Callers fill it through
 * setters and read derived answers from resolveSkipLevel, getTypeName, isLaunchLike and
 * isAccepted. isPreview reads no field and asks the ConnectionStateMachine singleton instead.
 */
package abbi.io.abbisdk;

import androidx.annotation.Nullable;

public class ActionConfig {
    @Nullable
    private String actionId;
    @Nullable
    private String text;
    private long timeout;
    private int priority = 0;
    private boolean skippable = false;
    private int delay = 0;
    private ActionType type = ActionType.DEFAULT;
    private SkipLevel skipLevel = SkipLevel.DEFAULT;
    private long timestamp;
    @Nullable
    private String source;
    private int order = 0;
    private boolean skipped = false;
    private boolean tracked = false;

    /**
     * Integer levels 0 to 5, which resolveSkipLevel reports through getValue.
     */
    public enum SkipLevel {
        DEFAULT(0),
        GROUP_STEP(1),
        SKIPPABLE(2),
        RELEVANT(3),
        SELECTED_STEP(4),
        AUTOMATE_STEP(5);

        private final int value;

        SkipLevel(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each constant carries the label that getTypeName returns.
     */
    public enum ActionType
    {
        DEFAULT("auto"),
        LINKED_PROMOTION("linked"),
        TRIGGER_API("trigger_API"),
        LAUNCHER("launcher"),
        STATIC("static"),
        HAPPY_MOMENT("happy_moment"),
        SAFE_START("safe_start"),
        CONNECT_TO_CAMPAIGN("connected");

        public final String label;
        ActionType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setSkipLevel(SkipLevel skipLevel) {
        this.skipLevel = skipLevel;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSkippable(boolean isSkippable) {
        this.skippable = isSkippable;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setActionId(@Nullable String actionId) {
        this.actionId = actionId;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public int getDelay() {
        return delay;
    }

    public ActionType getType() {
        return type;
    }

    // A skippable action always reports the SKIPPABLE level
    public int resolveSkipLevel() {
        if (isSkippable()) {
            // The field itself is overwritten, so the level stays SKIPPABLE even if
            // setSkippable(false) is called later. For example, a skippable action returns 2.
            skipLevel = SkipLevel.SKIPPABLE;
        }
        return skipLevel.getValue();
    }

    public String getTypeName() {
        // setType allows a null type, and a null type reports the same text as the DEFAULT label.
        if (type == null) {
            return "auto";
        }
        // Every current constant is listed and returns its own label, so only an unlisted value
        // reaches the default branch and gets the DEFAULT text.
        switch(type) {
            case HAPPY_MOMENT:
            case SAFE_START:
            case LINKED_PROMOTION:
            case TRIGGER_API:
            case DEFAULT:
            case STATIC:
            case LAUNCHER:
            case CONNECT_TO_CAMPAIGN:
                return type.getLabel();
            default:
                return "auto";
        }
    }

    @Nullable
    public String getText() {
        return this.text;
    }

    public long getTimeout() {
        return this.timeout;
    }

    @Nullable
    public String getActionId() {
        return this.actionId;
    }

    /**
     * DEFAULT, STATIC, TRIGGER_API, HAPPY_MOMENT and a null type all give false.
     */
    public boolean isLaunchLike(){
        return (type == ActionType.SAFE_START || type == ActionType.LINKED_PROMOTION || type == ActionType.CONNECT_TO_CAMPAIGN || type == ActionType.LAUNCHER);
    }

    public boolean isTriggerApi() {
        return type == ActionType.TRIGGER_API;
    }

    /**
     * True when the campaign was opened as a connected campaign.
     */
    public boolean isConnected() {
        return type == ActionType.CONNECT_TO_CAMPAIGN;
    }

    /**
     * True while power mode previews campaigns; shows then do not count.
     */
    public boolean isPreview() {
        // This reads global connection state rather than any field, so every config gives the same
        // answer at a given moment.
        return ConnectionStateMachine.getInstance().isConnected();
    }

    /**
     * When the campaign was asked for.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The class of the campaign that linked to this one, or "".
     */
    @Nullable
    public String getSource() {
        return source;
    }

    public void setSource(@Nullable String source) {
        this.source = source;
    }

    /**
     * The order of the step among the steps shown, raised on each move.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    /**
     * A step is accepted unless the user skipped it.
     */
    public boolean isAccepted() {
        // skipped starts false, so a new config counts as accepted until setSkipped(true) is
        // called.
        return !skipped;
    }

    public boolean isTracked() {
        return tracked;
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }
}
