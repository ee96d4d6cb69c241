/*
 * Builds the whole layer in code at construction: a rounded bar pinned to the bottom and a hidden
 * panel stacked above it, both in the same FrameLayout. setData fills the three text views from an
 * ElementData, and the menu button toggles the panel through showMenu and hideMenu, which keep
 * menuShown and the MenuListener in step. hide always closes the panel first, so the listener
 * hears true before the layer disappears.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The actions layer of the bubble overlay: a bar at the bottom of the screen naming the
 * walkthrough being edited and its current step, with a menu button that opens a details panel
 * above the bar. The layer itself lets touches through to the app; only the bar and the panel
 * take them.
 */
public class BubbleActionView extends FrameLayout {

    /**
     * Told when the menu opens (false: the bubble state should not be re-applied while the user
     * reads it) and when it closes (true).
     */
    public interface MenuListener {
        void onListenerActiveChanged(boolean active);
    }

    @NonNull
    private final MenuListener menuListener;
    @NonNull
    private final LinearLayout actionBar;
    @NonNull
    private final TextView titleView;
    @NonNull
    private final TextView stepView;
    @NonNull
    private final LinearLayout menuPanel;
    @NonNull
    private final TextView editedStepsView;
    /**
     * Single source for the panel's state; the toggle, the guard in hideMenu and isMenuShown all
     * read it.
     */
    private boolean menuShown = false;

    public BubbleActionView(@NonNull Context context, @NonNull MenuListener listener) {
        super(context);
        this.menuListener = listener;
        int padding = ViewUtils.dpToPx(12);

        actionBar = new LinearLayout(context);
        actionBar.setOrientation(LinearLayout.HORIZONTAL);
        actionBar.setGravity(Gravity.CENTER_VERTICAL);
        actionBar.setPadding(padding, padding, padding, padding);
        // Clickable so taps on the bar's empty parts are consumed instead of falling through to
        // the app below; the panel does the same.
        actionBar.setClickable(true);
        ViewUtils.setViewBackground(actionBar, createRoundedBackground(DialogTheme.MAIN_COLOR));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        titleView = createText(context, DialogTheme.TITLE_TEXT_COLOR, DialogTheme.textSize);
        stepView = createText(context, DialogTheme.TITLE_TEXT_COLOR, DialogTheme.textSize - 2);
        texts.addView(titleView);
        texts.addView(stepView);
        // Zero width with weight 1 lets the texts take all the space the 32 dp menu button leaves.
        actionBar.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        ImageView menuButton = new ImageView(context);
        int buttonSize = ViewUtils.dpToPx(32);
        menuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageLoader.getInstance().loadImage(IconKeys.MENU_ICON, menuButton);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on menuShown, so the first tap opens the panel and the next one closes
                // it.
                if (menuShown) {
                    hideMenu();
                } else {
                    showMenu();
                }
            }
        });
        actionBar.addView(menuButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));

        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        int margin = ViewUtils.dpToPx(16);
        // A 16 dp margin on every side keeps the bar off the screen edges.
        barParams.setMargins(margin, margin, margin, margin);
        addView(actionBar, barParams);

        menuPanel = new LinearLayout(context);
        menuPanel.setOrientation(LinearLayout.VERTICAL);
        menuPanel.setPadding(padding, padding, padding, padding);
        menuPanel.setClickable(true);
        ViewUtils.setViewBackground(menuPanel, createRoundedBackground(DialogTheme.trackerBackgroundColor));
        editedStepsView = createText(context, DialogTheme.trackerTextColor, DialogTheme.textSize);
        menuPanel.addView(editedStepsView);
        LayoutParams panelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The extra 72 dp of bottom margin lifts the panel above the bar, which sits in the same
        // bottom slot.
        panelParams.setMargins(margin, margin, margin, margin + ViewUtils.dpToPx(72));
        addView(menuPanel, panelParams);
        // Hidden at start; only showMenu makes it visible.
        menuPanel.setVisibility(View.GONE);
    }

    @NonNull
    private static TextView createText(@NonNull Context context, @NonNull String color, float size) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.parseColor(color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // One ellipsized line, so a long walkthrough name cannot make the bar taller.
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    @NonNull
    private static GradientDrawable createRoundedBackground(@NonNull String color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(color));
        background.setCornerRadius(ViewUtils.dpToPx(12));
        return background;
    }

    /**
     * Fills the bar from the element: its name and "current step / step count", counted from 1.
     */
    public void setData(@Nullable ElementData data) {
        // A null element leaves the texts from the last call in place.
        if (data == null) {
            return;
        }
        titleView.setText(data.getName() != null ? data.getName() : "");
        // Example: getElementWidth() 0 and getElementHeight() 4 show "1 / 4"; getElementDepth()
        // fills the panel's edited-steps line.
        stepView.setText((data.getElementWidth() + 1) + " / " + data.getElementHeight());
        editedStepsView.setText("Edited steps: " + data.getElementDepth());
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Closes the menu too, so it is closed when the layer comes back.
     */
    public void hide() {
        // Without this, the panel would still be showing when show brings the layer back.
        hideMenu();
        setVisibility(View.GONE);
    }

    private void showMenu() {
        menuShown = true;
        menuPanel.setVisibility(View.VISIBLE);
        menuListener.onListenerActiveChanged(false);
    }

    public void hideMenu() {
        // The guard keeps the listener from hearing true twice, for example when hide is called
        // with the menu already closed.
        if (!menuShown) {
            return;
        }
        menuShown = false;
        menuPanel.setVisibility(View.GONE);
        menuListener.onListenerActiveChanged(true);
    }

    public boolean isMenuShown() {
        return menuShown;
    }
}
