/*
 * Constants only: the backend path of each icon the SDK shows. Several names share one path, so
 * they name the same icon and the same cached file. The format constants are filled in with
 * String.format.
 */
package abbi.io.abbisdk;

/**
 * Keys of the SDK's icons. Each key is the icon's path on the backend; ImageLoader caches the
 * downloaded file under its last segment. The two rating formats take the rating number.
 */
public final class IconKeys {

    /**
     * Paths end in distinct file names, because the cache keys each file by its last segment.
     */
    public static final String BADGE_ICON = "sdk/icons/badge.png";
    public static final String CAPTURE_PLUS = "sdk/icons/capture_plus.png";
    /**
     * CLOSE, CLOSE_ICON and ICON_CLOSE hold the same path.
     */
    public static final String CLOSE = "sdk/icons/close.png";
    public static final String CLOSE_CIRCLE = "sdk/icons/close_circle.png";
    /**
     * Same path as CLOSE.
     */
    public static final String CLOSE_ICON = "sdk/icons/close.png";
    /**
     * Same path as collapsedIcon.
     */
    public static final String COLLAPSED_ICON = "sdk/icons/collapsed.png";
    /**
     * Same path as expandedIcon.
     */
    public static final String EXPANDED_ICON = "sdk/icons/expanded.png";
    public static final String ICON_APP_INFO = "sdk/icons/app_info.png";
    public static final String ICON_CAPTURED_ITEMS = "sdk/icons/captured_items.png";
    /**
     * Same path as CLOSE.
     */
    public static final String ICON_CLOSE = "sdk/icons/close.png";
    public static final String ICON_LANGUAGE = "sdk/icons/language.png";
    /**
     * Same path as LAUNCHER.
     */
    public static final String ICON_LAUNCHER = "sdk/icons/launcher.png";
    public static final String ICON_PLACEHOLDER = "sdk/icons/placeholder.png";
    public static final String ICON_PREVIEW = "sdk/icons/preview.png";
    /**
     * MainBubbleView does not use this key; it uses ICON_STOP, CAPTURE_PLUS, ICON_CAPTURED_ITEMS,
     * LOADING, ICON_WALKTHROUGH and MENU_ICON.
     */
    public static final String ICON_PROMOTION = "sdk/icons/promotion.png";
    public static final String ICON_REFRESH = "sdk/icons/refresh.png";
    public static final String ICON_SAVE = "sdk/icons/save.png";
    public static final String ICON_SIMULATE = "sdk/icons/simulate.png";
    public static final String ICON_STOP = "sdk/icons/stop.png";
    /**
     * Same path as SURVEY.
     */
    public static final String ICON_SURVEY = "sdk/icons/survey.png";
    /**
     * Same path as SWT.
     */
    public static final String ICON_SWT = "sdk/icons/swt.png";
    public static final String ICON_WALKTHROUGH = "sdk/icons/walkthrough.png";
    public static final String LAUNCHER = "sdk/icons/launcher.png";
    public static final String LOADING = "sdk/icons/loading.png";
    public static final String MENU_ICON = "sdk/icons/menu.png";
    public static final String OVERLAY_ICON = "sdk/icons/overlay.png";
    /**
     * There are ten preload icons, numbered 1 to 10. They are declared in string order, which is
     * why 10 follows 1.
     */
    public static final String PRELOAD_ICON_1 = "sdk/icons/preload_icon_1.png";
    public static final String PRELOAD_ICON_10 = "sdk/icons/preload_icon_10.png";
    public static final String PRELOAD_ICON_2 = "sdk/icons/preload_icon_2.png";
    public static final String PRELOAD_ICON_3 = "sdk/icons/preload_icon_3.png";
    public static final String PRELOAD_ICON_4 = "sdk/icons/preload_icon_4.png";
    public static final String PRELOAD_ICON_5 = "sdk/icons/preload_icon_5.png";
    public static final String PRELOAD_ICON_6 = "sdk/icons/preload_icon_6.png";
    public static final String PRELOAD_ICON_7 = "sdk/icons/preload_icon_7.png";
    public static final String PRELOAD_ICON_8 = "sdk/icons/preload_icon_8.png";
    public static final String PRELOAD_ICON_9 = "sdk/icons/preload_icon_9.png";
    /**
     * Takes an int. For example, String.format(RATING_ICON_FORMAT, 3) gives
     * "sdk/icons/rating_3.png".
     */
    public static final String RATING_ICON_FORMAT = "sdk/icons/rating_%d.png";
    /**
     * The selected variant of the rating icon. Rating 3 gives "sdk/icons/rating_3_selected.png".
     */
    public static final String SELECTED_RATING_ICON_FORMAT = "sdk/icons/rating_%d_selected.png";
    // Flow-grid step icons: by step type, and by campaign type (lower case) for campaign links.
    public static final String STEP_TYPE_ICON_FORMAT = "sdk/icons/step_type_%d.png";
    /**
     * The campaign type name fills %s. A name of "survey" gives "sdk/icons/campaign_survey.png".
     */
    public static final String CAMPAIGN_TYPE_ICON_FORMAT = "sdk/icons/campaign_%s.png";
    public static final String SHOUT_OUT = "sdk/icons/shout_out.png";
    /**
     * Same path as ICON_SURVEY.
     */
    public static final String SURVEY = "sdk/icons/survey.png";
    /**
     * Same path as ICON_SWT.
     */
    public static final String SWT = "sdk/icons/swt.png";
    public static final String WALK_THRU = "sdk/icons/walk_thru.png";
    public static final String checkedIcon = "sdk/icons/checked.png";
    /**
     * Same path as COLLAPSED_ICON.
     */
    public static final String collapsedIcon = "sdk/icons/collapsed.png";
    /**
     * Same path as EXPANDED_ICON.
     */
    public static final String expandedIcon = "sdk/icons/expanded.png";
    public static final String filterActiveIcon = "sdk/icons/filter_active.png";
    public static final String filterIcon = "sdk/icons/filter.png";
    public static final String navigationIcon = "sdk/icons/navigation.png";
    public static final String searchIcon = "sdk/icons/search.png";
    public static final String uncheckedIcon = "sdk/icons/unchecked.png";

    /**
     * The class only holds constants, so it cannot be instantiated.
     */
    private IconKeys() {
    }
}
