/*
 * Builds a fixed-size step card once in the constructor, then repaints it from a ChoiceCell each
 * time setObject runs. The child views stay the same; only their text, colours, visibility and
 * backgrounds change. Taps on the whole cell reach onClick, which forwards the bound cell's grid
 * position to the listener. setObject must run before any tap is reported, because an unbound view
 * ignores taps.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * The view of a step cell ({@link ChoiceCell}) in the flow grid: a card with the step's icon,
 * number and label. A tap reports the cell's grid position to the {@link CellListener}.
 */
@SuppressLint("ViewConstructor")
public class FlowContainer extends RelativeLayout implements View.OnClickListener {

    @Nullable
    private final CellListener listener;
    /**
     * Fixed for the view's lifetime; it only decides whether the tap-again hint may show.
     */
    private final boolean expanded;
    /**
     * Null until the first setObject. Rebinding replaces it, so a reused view reports the newest
     * cell.
     */
    @Nullable
    private ChoiceCell cell;

    @NonNull
    private final RelativeLayout cardView;
    @NonNull
    private final ImageView iconView;
    @NonNull
    private final TextView indexView;
    @NonNull
    private final TextView automationView;
    @NonNull
    private final TextView labelView;
    @NonNull
    private final TextView hintView;

    /**
     * @param expanded true when a second tap on a selected step opens it for editing; the card
     *                 then says so while it is selected
     */
    public FlowContainer(Context context, @Nullable CellListener listener, boolean expanded) {
        super(context);
        this.listener = listener;
        this.expanded = expanded;

        // Same size as the blank cells (NodeView), so the grid's columns and rows line up.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewUtils.dpToPx(136), ViewUtils.dpToPx(96)));
        setOnClickListener(this);

        cardView = new RelativeLayout(context);
        // The 8 dp margins around the card leave a 120x80 dp card inside the 136x96 dp cell, with
        // 6 dp of padding inside the card.
        int padding = ViewUtils.dpToPx(6);
        cardView.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int margin = ViewUtils.dpToPx(8);
        cardParams.setMargins(margin, margin, margin, margin);
        addView(cardView, cardParams);

        iconView = new ImageView(context);
        // These small ids only need to be unique within the card, where they anchor the RIGHT_OF,
        // BELOW and ABOVE rules. automationView gets no id because no rule refers to it.
        iconView.setId(1);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(20), ViewUtils.dpToPx(20));
        iconParams.addRule(ALIGN_PARENT_TOP);
        iconParams.addRule(ALIGN_PARENT_LEFT);
        cardView.addView(iconView, iconParams);

        indexView = new TextView(context);
        indexView.setId(2);
        indexView.setTextSize(12);
        indexView.setTypeface(Typeface.DEFAULT_BOLD);
        indexView.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams indexParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(20));
        indexParams.addRule(RIGHT_OF, iconView.getId());
        indexParams.leftMargin = ViewUtils.dpToPx(4);
        cardView.addView(indexView, indexParams);

        automationView = new TextView(context);
        automationView.setTextSize(10);
        automationView.setTypeface(Typeface.DEFAULT_BOLD);
        automationView.setGravity(Gravity.CENTER_VERTICAL);
        automationView.setText("AUTO");
        automationView.setTextColor(Color.parseColor(DialogTheme.automationIconColor));
        RelativeLayout.LayoutParams automationParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(20));
        automationParams.addRule(ALIGN_PARENT_TOP);
        automationParams.addRule(ALIGN_PARENT_RIGHT);
        cardView.addView(automationView, automationParams);

        hintView = new TextView(context);
        hintView.setId(3);
        hintView.setTextSize(10);
        hintView.setGravity(Gravity.CENTER);
        hintView.setSingleLine(true);
        hintView.setText("Tap again to edit");
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The hint is pinned to the bottom; the label fills the space between the icon and the
        // hint and is ellipsized after two lines.
        hintParams.addRule(ALIGN_PARENT_BOTTOM);
        cardView.addView(hintView, hintParams);

        labelView = new TextView(context);
        labelView.setTextSize(12);
        labelView.setGravity(Gravity.CENTER);
        labelView.setMaxLines(2);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        labelParams.addRule(BELOW, iconView.getId());
        labelParams.addRule(ABOVE, hintView.getId());
        cardView.addView(labelView, labelParams);
    }

    /**
     * Binds the view to a cell; called again by the adapter whenever the grid changes.
     */
    public void setObject(@NonNull ChoiceCell cell) {
        // Stored so that onClick reports the most recently bound cell.
        this.cell = cell;

        // A step linking another campaign shows that campaign's type, any other step its own type.
        String iconKey = cell.getStepType() == 7 && !TextUtils.isEmpty(cell.getPromotionType()) ?
                String.format(IconKeys.CAMPAIGN_TYPE_ICON_FORMAT, cell.getPromotionType().toLowerCase(Locale.US)) :
                String.format(Locale.US, IconKeys.STEP_TYPE_ICON_FORMAT, cell.getStepType());
        // A type-7 step whose promotion type is "Survey" formats "survey" into
        // CAMPAIGN_TYPE_ICON_FORMAT. A type-7 step with an empty promotion type uses the step-type
        // format with 7.
        ImageLoader.getInstance().loadImage(iconKey, iconView);

        indexView.setText(String.valueOf(cell.getIndex()));
        labelView.setText(cell.getLabel());
        // GONE lets the tag take no space when automation is off.
        automationView.setVisibility(cell.isAutomationEnabled() ? VISIBLE : GONE);

        // A selected cell uses currentStepStatusColor for its label, hint and number, drawn on the
        // currentStepColor fill set below.
        int textColor = Color.parseColor(cell.isSelected() ? DialogTheme.currentStepStatusColor : DialogTheme.trackerTextColor);
        labelView.setTextColor(textColor);
        hintView.setTextColor(textColor);
        // A step with a state of its own has its number in the marked colour; a non-plain display
        // state shows it in the alert colour.
        String indexColor = DialogTheme.stepStatusColor;
        if (cell.hasState()) {
            indexColor = DialogTheme.markedStepColor;
        }
        // Checked after hasState so the alert colour wins when both apply: a stateful step with
        // display state 2 shows stepAlertColor. Selection overrides both on the next line.
        if (cell.getDisplayState() != 0) {
            indexColor = DialogTheme.stepAlertColor;
        }
        indexView.setTextColor(cell.isSelected() ? textColor : Color.parseColor(indexColor));
        // INVISIBLE keeps the hint's space, so the label, which is laid out above the hint, keeps
        // the same height whether the hint shows or not.
        hintView.setVisibility(expanded && cell.isSelected() && cell.isToggleable() ? VISIBLE : INVISIBLE);

        // A new drawable is made on every bind, so nothing carries over from the previously bound
        // cell when the view is reused.
        GradientDrawable card = new GradientDrawable();
        card.setShape(GradientDrawable.RECTANGLE);
        card.setCornerRadius(ViewUtils.dpToPx(8));
        card.setColor(cell.isSelected() ? Color.parseColor(DialogTheme.currentStepColor) : Color.WHITE);
        // The current step gets a thick border; the entry step a border in the main colour.
        if (cell.isHighlighted()) {
            card.setStroke(ViewUtils.dpToPx(2), Color.parseColor(DialogTheme.markedStepColor));
        } else {
            card.setStroke(ViewUtils.dpToPx(1), Color.parseColor(cell.isEntry() ? DialogTheme.MAIN_COLOR : DialogTheme.dividerColor));
        }
        ViewUtils.setViewBackground(cardView, card);

        // A dimmed cell is drawn at 40% opacity but still receives taps.
        setAlpha(cell.isDimmed() ? 0.4f : 1f);
        setContentDescription(cell.getLabel());
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored when there is no listener or no cell has been bound yet.
        if (listener != null && cell != null) {
            listener.onCellTapped(cell.getPosition());
        }
    }

    /**
     * Told of taps on the grid's cells.
     */
    public interface CellListener {
        /**
         * @param point the tapped step's grid position, or null for a tap outside any step
         */
        void onCellTapped(@Nullable Point point);
    }
}
