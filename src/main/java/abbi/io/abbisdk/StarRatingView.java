/*
 * Shows a row of stars for a rating and fills every star up to the chosen one. layoutStars must be
 * called to create the stars, each tagged with its number starting at 1. Clicks and setValue
 * update value, and then updateFilledStars repaints which stars are filled. The star colour comes
 * from the config's on colour.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("deprecation")
public class StarRatingView extends LinearLayout implements RatingControl, View.OnClickListener {
    private int value = -1;

    /**
     * Stays 0, which is fully transparent, if the on colour is missing or fails to parse; every
     * StarView is built with this colour.
     */
    private int selectedColor;

    @Nullable
    private RatingBar.OnRatingBarChangeListener listener;

    public StarRatingView(Context context, @NonNull PromotionStyle config) {
        super(context);
        setOrientation(HORIZONTAL);
        try {
            if (config.getSwitchColors() != null) {
                SwitchColors colors = config.getSwitchColors();
                if (!TextUtils.isEmpty(colors.getOnColor())) {
                    selectedColor = Color.parseColor(colors.getOnColor());
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Stars are cumulative: value 3 fills stars 1 to 3 and empties the rest, while -1 leaves the
     * stars as they are.
     */
    private void updateFilledStars() {
        if (value == -1) {
            return;
        }
        //CHECKSTYLE:OFF
        for (int i = 0; i < getChildCount(); i++) {
            //CHECKSTYLE:ON
            StarView child = (StarView) getChildAt(i);
            child.setIsFilled((Integer) child.getTag() <= value);
        }
    }

    /**
     * Divide view to buttons according to number of buttons
     *
     * @param max maximum value of the ratings
     * @param width width to allocate for the buttons
     * @param height height to allocate for the buttons
     */
    public void layoutStars(int max, final int width, final int height) {
        int margin = ViewUtils.dpToPx(4);
        setGravity(Gravity.CENTER);
        // Each star gets an equal share of the width minus its margins, capped to fit the height;
        // for example 5 stars in 500 px give 100 minus two margins.
        int size = width / max;
        size = size - margin * 2;
        if (size > height) {
            size = height - margin * 2;
        }
        //CHECKSTYLE:OFF
        for (int i = 1; i <= max; i += 1) {
            //CHECKSTYLE:ON
            StarView button = new StarView(getContext(), selectedColor);
            button.setContentDescription(Integer.toString(i));
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            button.setTag(i);
            button.setOnClickListener(this);
            addView(button, params);
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void onClick(@NonNull View v) {
        value = (Integer) v.getTag();
        updateFilledStars();
        if (listener != null) {
            // Unlike the image and number rating views, this view passes fromUser as true.
            listener.onRatingChanged(null, value, true);
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        updateFilledStars();
    }
}
