/*
 * Builds the Smart Walk-Thru step panel on top of GridPromotionView. The constructor gives the
 * parent a PanelListener that turns grid events into OverlayListener calls, then adds a header
 * menu with LEAVE and, in edit mode only, SAVE & CLOSE in front of it. openAtStep and showStep
 * post their work to the main looper, so they can be called from any thread; both select the step
 * through selectStep, which hands it to the parent's selectItem. The parent calls
 * onSelectionChanged to rewrite the header title and body, and the getMainTitle, createIcon and
 * getGridMode overrides give the panel its fixed look. The same OverlayListener is held twice: by
 * the PanelListener for grid events and in overlayListener for the menu buttons.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Step panel shown while a Smart Walk-Thru is edited. It shows the walkthrough's step flow as a
 * grid: a first tap on a step names it in the header, a second tap selects it. In edit mode a
 * second tap on a step that is already selected asks to recapture it instead. The header menu
 * saves and closes the edit, or leaves it.
 */
public class SwtHintOverlay extends GridPromotionView {

    @Nullable
    private OverlayListener overlayListener;
    @NonNull
    private StepPromotion walkthrough;

    /**
     * Constructs a new SwtHintOverlay instance.
     *
     * @param activity    {@link Activity} the panel is shown on.
     * @param walkthrough {@link StepPromotion} being edited.
     * @param listener    {@link OverlayListener} instance.
     * @param isEditMode  true when steps can be recaptured and edits saved.
     */
    public SwtHintOverlay(@NonNull Activity activity, @NonNull StepPromotion walkthrough, @Nullable OverlayListener listener, boolean isEditMode) {
        // In edit mode a tap on the selected step deselects it, which asks for a recapture.
        super(activity, walkthrough, new PanelListener(listener), isEditMode);
        this.overlayListener = listener;
        this.walkthrough = walkthrough;

        // The list order is the menu order, so SAVE & CLOSE, when present, comes before LEAVE.
        List<MenuEntry> menuEntryList = new ArrayList<>();
        // Saving needs edit rights, so view-only sessions only get the way out.
        if (isEditMode) {
            menuEntryList.add(new MenuEntry("SAVE & CLOSE", IconKeys.ICON_SAVE, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false: closing for a save is not a user dismissal of the panel.
                    dismiss(false);
                    // With no listener, the buttons still close the panel and nothing else
                    // happens.
                    if (overlayListener != null) {
                        overlayListener.onSaveAndClose();
                    }
                }
            }));
        }

        menuEntryList.add(new MenuEntry("LEAVE", IconKeys.ICON_STOP, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the same way as SAVE & CLOSE; the two buttons differ only in which
                // listener method they call.
                dismiss(false);
                if (overlayListener != null) {
                    overlayListener.onLeave();
                }
            }
        }));

        // The menu is built only after the parent constructor has run. If containerLayout is null,
        // the menu is kept in menuContainer but not added to any view.
        menuContainer = createMenu(activity, menuEntryList);
        if (containerLayout != null) {
            containerLayout.addView(menuContainer);
        }
    }

    /**
     * Opens the panel with the given step selected. A Smart Walk-Thru names its steps by id, so
     * the step is the one {@link StepPromotion#getStepById(Integer)} returns.
     *
     * @param stepId      step id, as given by {@link PromotionStep#getStepUuid()}.
     * @param delayMillis delay before the panel opens; 0 opens it at once.
     */
    public void openAtStep(final int stepId, int delayMillis) {
        // Runs on the main thread after the delay and always calls show, without the isShown check
        // that showStep makes, before selecting the step.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    show();
                    // The int is boxed to Integer for selectStep.
                    selectStep(stepId);
                } catch (Exception e) {
                    // Any failure while opening is logged and dropped, so the caller never sees an
                    // exception.
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        }, delayMillis);
    }

    /**
     * Opens the panel, unless it is already shown, and selects the given step.
     *
     * @param stepUuid step id, as given by {@link PromotionStep#getStepUuid()}.
     */
    public void showStep(@Nullable final Integer stepUuid) {
        // Even with no delay the work is posted, so a call made on the main thread selects the
        // step on a later pass of the looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The check keeps a panel that is already open from being shown a second time.
                    if (!isShown()) {
                        show();
                    }
                    selectStep(stepUuid);
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * Highlights the given step in the grid and scrolls to it; null does nothing.
     *
     * @param stepUuid step id, as given by {@link PromotionStep#getStepUuid()}.
     */
    public void selectStep(@Nullable Integer stepUuid) {
        selectItem(stepUuid);
    }

    @Override
    protected int getGridMode() {
        // Called from the parent constructor, so it cannot depend on fields of this class. The
        // step panel uses the same grid layout as the preview panel.
        return 0;
    }

    @Override
    protected void onSelectionChanged(int selectedStep, @Nullable String stepText) {
        // A tapped but not yet confirmed step is named in the header; -1 restores the
        // walkthrough name.
        if (titleView != null) {
            // For example, a selectedStep of 3 gives the title "STEP 3"; -1 gives "EDITING"
            // through getMainTitle.
            titleView.setText(selectedStep != -1 ? "STEP " + selectedStep : getMainTitle());
        }
        if (bodyView != null) {
            // The body falls back to the walkthrough name when no step is tapped or the tapped
            // step has no text.
            bodyView.setText(selectedStep != -1 && stepText != null ? stepText : walkthrough.getName());
        }
    }

    @Override
    @NonNull
    protected ImageView createIcon(Context context) {
        // The round icon comes from the parent, built from the Smart Walk-Thru icon key.
        return createRoundIcon(context, IconKeys.ICON_SWT);
    }

    @Override
    @NonNull
    protected String getMainTitle() {
        return "EDITING";
    }

    /**
     * Passes the grid's cell and dismiss callbacks on as step callbacks. It is a separate object
     * because the parent constructor needs the listener before this panel exists.
     */
    private static class PanelListener implements GridPromotionView.PromotionListener {
        @Nullable
        private final OverlayListener listener;

        PanelListener(@Nullable OverlayListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStepSelected(Integer id) {
            if (listener != null) {
                listener.onStepSelected(id);
            }
        }

        /**
         * The grid's edit request is reported to the listener as a step retry, meaning a recapture
         * of that step.
         */
        @Override
        public void onEditRequested(Integer id) {
            if (listener != null) {
                listener.onStepRetry(id);
            }
        }

        /**
         * The only route by which OverlayListener.onDismiss is called.
         */
        @Override
        public void onDismissed() {
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    /**
     * Step and menu actions of the panel.
     */
    public interface OverlayListener {
        /**
         * A step was chosen in the grid.
         */
        void onStepSelected(Integer stepId);

        /**
         * The chosen step is to be captured again.
         */
        void onStepRetry(Integer stepId);

        /**
         * The user asked to leave the edit.
         */
        void onLeave();

        /**
         * The user asked to save the edits and close.
         */
        void onSaveAndClose();

        /**
         * The user closed the panel.
         */
        void onDismiss();
    }
}
