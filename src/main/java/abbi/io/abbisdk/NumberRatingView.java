/*
 * Lays out circular number buttons for a rating scale and highlights the one picked. The
 * constructor takes colours from the config's switch colours; layoutButtons must then be called to
 * create the buttons, either in one row or split across two nested rows. Clicks and setValue both
 * call setSelectedNumber. It walks the direct children, and the buttons inside any row, and
 * restyles each through updateButton.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

@SuppressWarnings("FieldCanBeLocal")
public class NumberRatingView extends LinearLayout implements RatingControl, View.OnClickListener {
    private int value = -1;
    /**
     * Used for every button's outline and for the selected button's text; it is taken from the off
     * colour.
     */
    private int selectedColor = Color.WHITE;
    /**
     * Used for unselected text and for the selected button's fill and outline; it is taken from
     * the on colour.
     */
    private int textColor = Color.BLUE;
    private final int strokeWidth = ViewUtils.dpToPx(1);

    @Nullable
    private RatingBar.OnRatingBarChangeListener listener;

    public NumberRatingView(final Context context, final PromotionStyle config) {
        super(context);
        // A parse failure is logged and ends parsing, so if the off colour fails the on colour is
        // skipped and its default stays.
        try {
            if (config.getSwitchColors() != null) {
                SwitchColors colors = config.getSwitchColors();
                if (!TextUtils.isEmpty(colors.getOffColor())) {
                    selectedColor = Color.parseColor(colors.getOffColor());
                }
                if (!TextUtils.isEmpty(colors.getOnColor())) {
                    textColor = Color.parseColor(colors.getOnColor());
                }

            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Builds a new oval with a 1 dp outline on each call, so no two buttons share a drawable.
     */
    private Drawable createBackground(int color, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        shape.setStroke(strokeWidth, strokeColor);
        return shape;
    }

    /**
     * Adds buttons numbered i through number inclusive to view. Each is size by size px with
     * margin on every side and is tagged with its number for click handling.
     */
    private void addButtons(int i, int number, int size, int margin, LinearLayout view) {
        //CHECKSTYLE:OFF
        for (; i <= number; i += 1) {
            //CHECKSTYLE:ON
            Button button = new Button(getContext());
            button.setText(String.valueOf(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            button.setTag(i);
            button.setOnClickListener(this);
            button.setTextColor(textColor);

            // The label auto-sizes between 10 and the button's current text size, in steps of 1.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                button, 10, (int) (button.getTextSize()), 1, TypedValue.COMPLEX_UNIT_DIP);

            ViewUtils.setViewBackground(button, createBackground(Color.TRANSPARENT, selectedColor));
            view.addView(button, params);
        }
    }

    /**
     * Unselected buttons get textColor text on a transparent fill with a selectedColor outline;
     * the button tagged number inverts this, with selectedColor text on a textColor fill and
     * outline.
     */
    private void updateButton(Button child, int number) {
        int textColor = ((Integer)child.getTag() != number) ? this.textColor : this.selectedColor;
        child.setTextColor(textColor);
        int backgroundColor = ((Integer)child.getTag() != number) ? Color.TRANSPARENT : this
            .textColor;
        int strokeColor = ((Integer)child.getTag() != number) ? this.selectedColor :
            this.textColor;
        ViewUtils.setViewBackground(child, createBackground(backgroundColor, strokeColor));
    }

    /**
     * After a one-row layout the direct children are buttons, and after a two-row layout they are
     * row layouts, so both cases are handled; -1 leaves every button unselected.
     */
    private void setSelectedNumber(int number) {
        //CHECKSTYLE:OFF
        for (int i = 0; i < getChildCount(); i++) {
            //CHECKSTYLE:ON
            if (getChildAt(i) instanceof Button) {
                updateButton((Button) getChildAt(i), number);
            } else {
                //do another loop for another layout
                LinearLayout layout = (LinearLayout) getChildAt(i);
                for (int j = 0; j < layout.getChildCount(); j++) {
                    updateButton((Button) layout.getChildAt(j), number);
                }
            }
        }
    }

    /**
     * Divide view to buttons according to number of buttons
     *
     * @param number minimum value of the ratings
     * @param max maximum value of the ratings
     * @param width width to allocate for the buttons
     * @param height height to allocate for the buttons
     */
    public void layoutButtons(int number, int max, final int width, final int height) {
        try {
            int margin = ViewUtils.dpToPx(4);
            int size;
            // diff is the number of buttons; for example number 1 and max 5 give 5.
            int diff = max + 1 - number;
            if (diff < 7) {//can draw in one line
                setOrientation(HORIZONTAL);
                setGravity(Gravity.CENTER);
                // Each button gets an equal share of the width minus its two margins, capped to
                // fit the height; for example width 600 with 5 buttons gives 120 minus two
                // margins.
                size = width / diff;
                size = size - margin * 2;

                if (size > height) {
                    size = height - margin * 2;
                }
                addButtons(number, max, size, margin, this);
            } else { //can draw in two lines
                setOrientation(VERTICAL);
                LinearLayout secondRow = new LinearLayout(getContext());
                secondRow.setOrientation(HORIZONTAL);
                secondRow.setGravity(Gravity.CENTER);
                secondRow.setLayoutParams(new LayoutParams(width, height / 2));
                // The count is split with the top row taking the extra button: number 0 and max 10
                // give diff 11, so 6 per row, and size is width/6 minus two margins, capped to
                // half the height.
                size = width / (diff % 2 == 0 ? diff / 2 : diff / 2 + 1);
                size = size - margin * 2;
                if (size > height / 2) { //do not go out of the layout
                    size = height / 2 - margin * 2;
                }
                // The row named secondRow is added first, so it sits on top in the vertical layout
                // and holds the lower numbers, here 0 to 5.
                addButtons(number, number + (diff % 2 == 0 ? diff / 2 : diff / 2 + 1) - 1, size,
                    margin, secondRow
                );
                addView(secondRow);
                LinearLayout firstRow = new LinearLayout(getContext());
                firstRow.setOrientation(HORIZONTAL);
                firstRow.setGravity(Gravity.CENTER);
                firstRow.setLayoutParams(new LayoutParams(width, height / 2));
                // firstRow is added second and holds the remaining numbers, here 6 to 10.
                addButtons(number + (diff % 2 == 0 ? diff / 2 : diff / 2 + 1), max, size, margin, firstRow);
                addView(firstRow);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void onClick(View v) {
        try {
            // The selection is redrawn before the listener runs, and the listener gets fromUser
            // false.
            value = (Integer) v.getTag();
            setSelectedNumber(value);
            if (listener != null) {
                listener.onRatingChanged(null, value, false);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        setSelectedNumber(value);
    }
}
