/*
 * Preview-mode campaign panel built on GridPromotionView. Its header holds either a two-item menu
 * (refresh campaign, stop preview) or a step layout showing the selected step's number and text,
 * and onSelectionChanged swaps between them. The close button, made visible while the menu shows,
 * opens a popup with two more actions. Every action ends in a PreviewCallback method. Refresh
 * calls dismiss(true), while stop, the popup actions and close call dismiss(false). menuContainer
 * and stepLayout share one slot in the header, so at most one of them is attached after
 * showStepLayout runs.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * View that is shown when the SDK is in preview step mode.
 */
public class PreviewCampaignView extends GridPromotionView {
    @Nullable
    private TextView stepNumberView;
    @Nullable
    private TextView stepTextView;
    @Nullable
    private View dividerView2;
    /**
     * The same object passed to the superclass, kept here as a PreviewCallback to reach the
     * preview-only actions.
     */
    private PreviewCallback listener3;

    private RelativeLayout stepLayout;
    @Nullable
    private PopupMenu popupMenu;

    /**
     * Never attached to the layout. They only hold the loaded icons, whose drawables are copied
     * into the popup menu items.
     */
    private ImageView languageIcon;
    private ImageView previewIcon;

    /**
     * Constructs a new PreviewCampaignView instance.
     *
     * @param context       {@link Context} instance.
     * @param promotion     {@link WMPromotionObject} instance.
     * @param listener      {@link PreviewCallback} instance.
     * @param createOverlay {@link Boolean} flag passed to the parent view.
     */
    public PreviewCampaignView(@NonNull Context context, @NonNull WMPromotionObject promotion, PreviewCallback listener, boolean createOverlay) {
        super(context, promotion, listener, createOverlay);
        this.listener3 = listener;

        List<MenuEntry> menuEntryList = new ArrayList<>();

        // Refresh dismisses with true, so the dismiss listener is notified when the slide-out
        // ends, and then asks the callback to refresh.
        menuEntryList.add(new MenuEntry("REFRESH CAMPAIGN", IconKeys.ICON_REFRESH, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
                if (listener3 != null) {
                    listener3.refreshCampaign();
                }
            }
        }));

        // Stop dismisses with false, so only stopPreview reports it.
        menuEntryList.add(new MenuEntry("STOP PREVIEW", IconKeys.ICON_STOP, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(false);
                if (listener3 != null) {
                    listener3.stopPreview();
                }
            }
        }));

        // menuContainer must exist before showStepLayout(false), which attaches it to the header.
        // updatePadding then gives the close button its popup action.
        menuContainer = createMenu(context, menuEntryList);
        stepLayout = createStepLayout(context);
        showStepLayout(false);
        updatePadding();

        languageIcon = new ImageView(context);
        previewIcon = new ImageView(context);

        ImageLoader.getInstance().loadImage(IconKeys.ICON_LANGUAGE, languageIcon);
        ImageLoader.getInstance().loadImage(IconKeys.ICON_PREVIEW, previewIcon);
    }

    /**
     * Creates layout that shows the current step number and text.
     *
     * @param context {@link Context} instance.
     */
    @NonNull
    private RelativeLayout createStepLayout(Context context) {
        RelativeLayout stepLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams closeBarLayoutParams;
        // Uses the same size and placement as the menu from createMenu, so the two can take turns
        // in one slot.
        if (landscape) {
            closeBarLayoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(240), ViewUtils.dpToPx(64));
            closeBarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            closeBarLayoutParams.rightMargin = ViewUtils.dpToPx(48);
        } else {
            closeBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(72));
            closeBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        closeBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        stepLayout.setLayoutParams(closeBarLayoutParams);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout relativeLayout2 = new RelativeLayout(context);
        // Builds two rows, each 24dp tall, with the second 8dp below the first. Each row has a
        // label 80dp wide and 16dp from the left, then a 200dp value to its right. The label ids
        // come from idCounter so the value views can sit RIGHT_OF them.
        TextView stepTitleView = new TextView(context);
        stepTitleView.setText("STEP #:");
        stepTitleView.setTextColor(Color.parseColor("#aabed2"));
        stepTitleView.setTextSize(13.0f);
        stepTitleView.setId(this.idCounter++);
        int numberViewId = stepTitleView.getId();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(80), -1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = ViewUtils.dpToPx(16);
        relativeLayout.addView(stepTitleView, layoutParams);
        TextView stepTextTitleView = new TextView(context);
        stepTextTitleView.setText("TEXT:");
        stepTextTitleView.setTextColor(Color.parseColor("#aabed2"));
        stepTextTitleView.setTextSize(13.0f);
        stepTextTitleView.setId(this.idCounter++);
        int textViewId = stepTextTitleView.getId();
        relativeLayout2.addView(stepTextTitleView, layoutParams);
        this.stepNumberView = new TextView(context);
        this.stepNumberView.setTextColor(Color.parseColor("#202225"));
        this.stepNumberView.setTextSize(15.0f);
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), -1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, numberViewId);
        relativeLayout.addView(this.stepNumberView, layoutParams);
        this.stepTextView = new TextView(context);
        this.stepTextView.setTextColor(Color.parseColor("#202225"));
        this.stepTextView.setTextSize(15.0f);
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), -1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, textViewId);
        relativeLayout2.addView(this.stepTextView, layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(-1, ViewUtils.dpToPx(24));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        stepLayout.addView(relativeLayout, layoutParams);
        // The first row needs an id for the second row's BELOW rule. It is set after addView,
        // which works because RelativeLayout resolves rules when it measures.
        relativeLayout.setId(this.idCounter++);
        layoutParams = new RelativeLayout.LayoutParams(-1, ViewUtils.dpToPx(24));
        layoutParams.addRule(RelativeLayout.BELOW, relativeLayout.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.topMargin = ViewUtils.dpToPx(8);
        stepLayout.addView(relativeLayout2, layoutParams);
        // A 1dp vertical line on the left edge separates the step layout from the header text. It
        // shows only in landscape, where the layout sits beside the text, and refreshLayout keeps
        // it in step with orientation.
        this.dividerView2 = new View(context);
        this.dividerView2.setBackgroundColor(Color.parseColor("#7f7f7f"));
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(1), -1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        stepLayout.addView(this.dividerView2, layoutParams);
        this.dividerView2.setVisibility(this.landscape ? View.VISIBLE : View.INVISIBLE);
        return stepLayout;
    }

    private void updateStep(int step, String text) {
        // Writes the step as a plain decimal, so step 3 shows "3"; does nothing before the step
        // layout exists.
        if (stepLayout != null) {
            if (stepNumberView != null) {
                stepNumberView.setText(String.format("%d", step));
            }
            if (stepTextView != null) {
                stepTextView.setText(text);
            }
        }
    }

    /**
     * Swaps the menu and the step layout inside the header container.
     *
     * @param slideStep true to show the step layout, false to show the menu.
     */
    private void showStepLayout(boolean slideStep) {
        // With slideStep true the step layout replaces the menu; with false the menu comes back.
        // Each view is added only when it has no parent, so repeated calls with the same value
        // never add it twice.
        View bottomContainer = slideStep ? this.stepLayout : this.menuContainer;
        View topContainer = slideStep ? this.menuContainer : this.stepLayout;

        if (topContainer != null) {
            if (topContainer.getParent() != null) {
                ((ViewGroup) topContainer.getParent()).removeView(topContainer);
            }
        }

        if (containerLayout != null && bottomContainer != null) {
            if (bottomContainer.getParent() == null) {
                containerLayout.addView(bottomContainer);
            }
        }

        // The close button is hidden while a step shows, keeping its space, and shown with the
        // menu. This replaces the GONE set when the header was built.
        if (closeButton != null) {
            closeButton.setVisibility(slideStep ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Makes the close button open a popup menu with the preview actions.
     */
    private void updatePadding() {
        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    // Each tap dismisses any earlier popup and builds a new one anchored to the
                    // button; item ids 0 and 1 are what the switch below dispatches on. If an icon
                    // has not been loaded yet, its drawable is null and that item shows no icon.
                    if (popupMenu != null) {
                        popupMenu.dismiss();
                    }
                    popupMenu = new PopupMenu(getContext(), v);
                    popupMenu.getMenu().add(Menu.NONE, 0, Menu.NONE, "Preview Another Campaign")
                            .setIcon(previewIcon.getDrawable());
                    popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Change Campaign Language")
                            .setIcon(languageIcon.getDrawable());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(@NonNull MenuItem item) {
                            // With a callback, the panel closes first (dismiss with false, popup
                            // dismissed) and then the chosen action runs. Without one, the tap is
                            // still consumed.
                            if (listener3 != null) {
                                close();
                                switch (item.getItemId()) {
                                    case 0:
                                        listener3.previewAnotherCampaign();
                                        break;
                                    case 1:
                                        listener3.changeLanguage();
                                        break;
                                }
                            }

                            return true;
                        }
                    });

                    // MenuBuilder's setOptionalIconsVisible is invoked by reflection so the popup
                    // shows its item icons. If that fails, the message is logged and the menu is
                    // shown without them.
                    if (popupMenu.getMenu() instanceof MenuBuilder) {
                        try {
                            Method menuMethod = popupMenu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                            menuMethod.setAccessible(true);
                            menuMethod.invoke(popupMenu.getMenu(), true);
                        } catch (Exception e) {
                            WalkMeLogger.logError(e.getMessage());
                        }
                    }

                    popupMenu.show();
                }
            });
        }
    }

    @Override
    protected int getGridMode() {
        return 0;
    }

    @Override
    @NonNull
    protected ImageView createIcon(Context context) {
        // Runs from the base constructor, so it uses only a static helper and no fields of this
        // class.
        return createRoundIcon(context, IconKeys.ICON_PLACEHOLDER);
    }

    @Override
    protected void onSelectionChanged(int selectedStep, @Nullable String stepText) {
        // A step shows only when selectedStep is not -1 and stepText is not null. For example, (2,
        // "Tap here") shows step 2, while (-1, anything) or (2, null) brings back the menu and
        // leaves the earlier step text in place.
        boolean hasStep = selectedStep != -1 && stepText != null;
        if (hasStep) {
            updateStep(selectedStep, stepText);
        }
        showStepLayout(hasStep);
    }

    @Override
    public void onCellTapped(@Nullable Point position) {
        super.onCellTapped(position);
    }

    @Override
    public void show() {
        // After the inherited show, the menu is restored, so a panel reopened after a step
        // selection starts with its menu and close button.
        super.show();
        showStepLayout(false);
    }

    @Override
    public void close() {
        // Unlike the base close, this dismisses with false, so the dismiss listener is not
        // notified, and it also closes any open popup. The base detach listener reaches this
        // version.
        super.dismiss(false);
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Triggered when layout is refreshed.
     */
    @Override
    public void refreshLayout() {
        super.refreshLayout();
        // The base refresh places only menuContainer, so the step layout's params are rebuilt here
        // with the same rules.
        if (stepLayout != null) {
            RelativeLayout.LayoutParams params;

            if (landscape) {
                params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(240), ViewUtils.dpToPx(64));
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.rightMargin = ViewUtils.dpToPx(48);
            } else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(72));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            stepLayout.setLayoutParams(params);
        }

        if (dividerView2 != null) {
            dividerView2.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    @NonNull
    protected String getMainTitle() {
        // Returned as a constant because it is read from the base constructor.
        return "PREVIEWING";
    }

    /**
     * Actions raised by this view: refreshCampaign and stopPreview come from the menu items, and
     * previewAnotherCampaign and changeLanguage come from the close-button popup.
     */
    public interface PreviewCallback extends GridPromotionView.PromotionListener {
        void refreshCampaign();

        void stopPreview();

        void changeLanguage();

        void previewAnotherCampaign();
    }
}
