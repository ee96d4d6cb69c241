/*
 * Builds the power-mode panel on top of BaseCampaignPanel. The constructor routes the base class's
 * dismiss callback to the listener, fills in the body text, builds the entry list and adds the
 * resulting menu to the container. Each entry's click handler first dismisses the panel, then maps
 * its action code to one listener method. The title and icon come from the two overridden methods.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Power-mode action panel, shown in overlay mode in place of the action menu dialog. Each menu
 * entry slides the panel out and then reports the choice; capturing needs edit rights, so the
 * capture entry is left out without them.
 */
public class PowerModeOverlay extends BaseCampaignPanel {
    /**
     * The codes only route clicks inside this class; the order of the add calls below, not these
     * values, sets the on-screen order.
     */
    private static final int ACTION_CAPTURE = 0;
    private static final int ACTION_PREVIEW = 1;
    private static final int ACTION_SIMULATE = 2;
    private static final int ACTION_CAPTURED_ITEMS = 3;
    private static final int ACTION_APP_INFO = 4;
    private static final int ACTION_EXIT = 5;

    /**
     * Used by the click handlers; the dismiss callback captures the constructor parameter instead,
     * and both refer to the same listener.
     */
    @Nullable
    private OverlayListener overlayListener;

    /**
     * Constructs a new PowerModeOverlay instance.
     *
     * @param activity      {@link Activity} the panel is shown on.
     * @param listener      {@link OverlayListener} instance.
     * @param isAllowToEdit true when the user may capture.
     */
    public PowerModeOverlay(@NonNull Activity activity, @Nullable final OverlayListener listener, boolean isAllowToEdit) {
        // The callback captures the parameter because a field cannot be assigned before the super
        // call returns.
        super(activity, new DismissListener() {
            @Override
            public void onDismissed() {
                if (listener != null) {
                    listener.onOverlayDismissed();
                }
            }
        });
        this.overlayListener = listener;

        // bodyView and containerLayout are null-checked, so a base panel without them still
        // builds, just without the text or the menu.
        if (bodyView != null) {
            bodyView.setText("What would you like to do?");
        }

        List<MenuEntry> menuEntryList = new ArrayList<>();
        // Without edit rights the menu starts at PREVIEW; the other five entries are always added,
        // in this order.
        if (isAllowToEdit) {
            menuEntryList.add(createEntry("CAPTURE", IconKeys.CAPTURE_PLUS, ACTION_CAPTURE));
        }
        menuEntryList.add(createEntry("PREVIEW", IconKeys.ICON_PREVIEW, ACTION_PREVIEW));
        menuEntryList.add(createEntry("SIMULATE", IconKeys.ICON_SIMULATE, ACTION_SIMULATE));
        menuEntryList.add(createEntry("CAPTURED ITEMS", IconKeys.ICON_CAPTURED_ITEMS, ACTION_CAPTURED_ITEMS));
        menuEntryList.add(createEntry("APP INFO", IconKeys.ICON_APP_INFO, ACTION_APP_INFO));
        menuEntryList.add(createEntry("EXIT", IconKeys.ICON_STOP, ACTION_EXIT));

        menuContainer = createMenu(activity, menuEntryList);
        if (containerLayout != null) {
            containerLayout.addView(menuContainer);
        }
    }

    /**
     * Creates a menu entry that slides the panel out and then reports the action.
     */
    @NonNull
    private MenuEntry createEntry(String title, String iconKey, final int action) {
        return new MenuEntry(title, iconKey, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // false: choosing an action is not a user dismissal of the panel.
                dismiss(false);
                // With no listener the entry still closes the panel; only the report is skipped.
                if (overlayListener == null) {
                    return;
                }
                switch (action) {
                    case ACTION_CAPTURE:
                        overlayListener.onCaptureSelected();
                        break;
                    case ACTION_PREVIEW:
                        overlayListener.onPreviewSelected();
                        break;
                    case ACTION_SIMULATE:
                        overlayListener.onSimulateSelected();
                        break;
                    case ACTION_CAPTURED_ITEMS:
                        overlayListener.onCapturedItemsSelected();
                        break;
                    case ACTION_APP_INFO:
                        overlayListener.onAppInfoSelected();
                        break;
                    case ACTION_EXIT:
                        overlayListener.onExitSelected();
                        break;
                    // createEntry is only given the six codes above, so this branch is not reached
                    // by this class's entries.
                    default:
                        break;
                }
            }
        });
    }

    @Override
    @NonNull
    protected ImageView createIcon(Context context) {
        return createRoundIcon(context, IconKeys.OVERLAY_ICON);
    }

    @Override
    @NonNull
    protected String getMainTitle() {
        return "POWER MODE";
    }

    /**
     * The actions chosen from the panel, and its dismissal by the user.
     */
    public interface OverlayListener {
        void onAppInfoSelected();

        void onCaptureSelected();

        void onCapturedItemsSelected();

        void onPreviewSelected();

        void onSimulateSelected();

        void onExitSelected();

        void onOverlayDismissed();
    }
}
