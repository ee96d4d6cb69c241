/*
 * Holds constant theme values only: Android dialog style ids, colour strings, packed colour ints,
 * a text size and a few size numbers. The class cannot be instantiated. Several names share one
 * value, for example DIALOG_THEME and ALERT, or CHECKED_TINT_COLOR and checkedColor. Because they
 * are separate constants, changing one does not change its twin. FlowContainer reads the tracker,
 * step and divider colours here to paint step cards.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

/**
 * The SDK's colours and theme values, shared by the power-mode screens, the walkthrough tracker
 * and the campaign overlays. Colours given as strings are "#RRGGBB" (HighlightOverlay inserts an
 * alpha after the '#'), for Color.parseColor.
 */
public final class DialogTheme {

    // Dialog themes, passed to android.app.AlertDialog.Builder(Context, int).
    public static final int DIALOG_THEME = android.R.style.Theme_Material_Light_Dialog_Alert;
    public static final int ALERT = android.R.style.Theme_Material_Light_Dialog_Alert;
    /**
     * ALERT and DIALOG_THEME name the same light Material alert theme; ALERT_STYLE is the
     * non-light Material variant.
     */
    public static final int ALERT_STYLE = android.R.style.Theme_Material_Dialog_Alert;

    // Power-mode bubble.
    public static final String DEFAULT_COLOR = "#3393E0";
    public static final String MAIN_COLOR = "#1D6FB8";
    public static final String SECONDARY_COLOR = "#8A97A6";
    public static final String ACCENT_COLOR = "#E0403A";
    public static final String WALKTHROUGH_COLOR = "#2BA36B";
    public static final String BADGE_COLOR = "#FFFFFF";
    public static final String BADGE_TEXT_COLOR = "#1D6FB8";
    public static final String TITLE_TEXT_COLOR = "#FFFFFF";
    public static final String ICON_BACKGROUND = "#1D6FB8";
    public static final String CAPTURE_BUTTON = "#E0403A";

    // Lists and checkboxes.
    public static final String CHECKED_TINT_COLOR = "#1D6FB8";
    public static final String UNCHECKED_TINT_COLOR = "#8A97A6";
    /**
     * These lower-case names repeat the values of the constants above, but as separate fields.
     */
    public static final String checkedColor = "#1D6FB8";
    public static final String uncheckedColor = "#8A97A6";
    public static final String titleColor = "#222B36";
    public static final String valueColor = "#5C6773";
    public static final String buttonColor = "#1D6FB8";
    public static final String dividerColor = "#D9DEE3";
    public static final String secondaryTextColor = "#8A97A6";
    public static final float textSize = 14f;

    // Dialog input fields and buttons.
    public static final String TEXT_COLOR = "#222B36";
    public static final String HINT_COLOR = "#8A97A6";
    public static final String FOCUSED_COLOR = "#1D6FB8";
    public static final String UNFOCUSED_COLOR = "#C4CCD4";
    public static final String ENABLED_COLOR = "#1D6FB8";
    public static final String DISABLED_COLOR = "#B8C0C8";
    public static final String CANCEL_COLOR = "#5C6773";
    /**
     * The class applies no unit to these numbers; the code that reads them decides whether they
     * are pixels or dp.
     */
    public static final int INPUT_PADDING = 24;
    public static final int INPUT_MARGIN_SIDE = 48;
    public static final int INPUT_MARGIN_TOP = 16;

    // Power-mode activity.
    public static final String toolbarColor = "#1D6FB8";
    public static final String statusBarColor = "#155A96";
    public static final String tabIndicatorColor = "#FFFFFF";
    public static final String tabTextColor = "#FFFFFF";

    // Overlays and highlights.
    public static final int defaultColor = Color.parseColor("#3393E0");
    /**
     * Packed ARGB ints that are used as they are, unlike the string colours, which need
     * Color.parseColor first.
     */
    public static final int OVERLAY_COLOR = 0x99000000;
    public static final int DEFAULT_OVERLAY_COLOR = 0x99000000;
    public static final int defaultOverlayColor = Color.parseColor("#3393E0");
    public static final String highlightColor = "#3393E0";

    // Walkthrough progress tracker.
    public static final String trackerBackgroundColor = "#F2F4F6";
    /**
     * FlowContainer uses currentStepColor as the selected card's fill and currentStepStatusColor
     * for its text. markedStepColor marks stateful step numbers and highlighted borders, while
     * stepStatusColor and stepAlertColor colour the other step numbers.
     */
    public static final String trackerStatusBackgroundColor = "#222B36";
    public static final String trackerTextColor = "#222B36";
    public static final String currentStepColor = "#1D6FB8";
    public static final String currentStepStatusColor = "#FFFFFF";
    public static final String markedStepColor = "#2BA36B";
    public static final String stepStatusColor = "#8A97A6";
    public static final String stepAlertColor = "#E0403A";
    /**
     * Colour of the AUTO tag on step cards.
     */
    public static final String automationIconColor = "#F5A623";

    private DialogTheme() {
    }
}
