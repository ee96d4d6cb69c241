/*
 * Shows a row of tappable rating images and tracks which one was chosen. The constructor adds one
 * ImageView per step, tagged with its step number, and loads each normal icon and its selected
 * variant. Clicks and setValue both go through setSelectedImage, which switches the matching image
 * to its selected icon. Under style 2 only steps 2 and 4 exist, so values are doubled on the way
 * in and halved by getValue.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.annotation.Nullable;

@SuppressLint("ViewConstructor")
public class ImageRatingView extends LinearLayout implements RatingControl, View.OnClickListener {
    /**
     * -1 means nothing is chosen; otherwise this holds the raw image tag, so 2 or 4 under style 2.
     */
    private int value = -1;
    private int style;
    @Nullable
    private RatingBar.OnRatingBarChangeListener listener;

    @SuppressLint("ClickableViewAccessibility")
    public ImageRatingView(Context context, int style) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        this.style = style;
        int max = 5;
        int ratingInterval = 1;
        // style 2 shows only the images for 2 and 4, reported as 1 and 2
        if (style == 2) {
            max = 4;
            ratingInterval = 2;
            setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // In the default style i runs 1 to 5 and the content descriptions are 1 to 5; under style
        // 2 i runs 2 and 4, described as 1 and 2.
        for (int i = ratingInterval; i <= max; i += ratingInterval) {
            ImageView view = new ImageView(context);
            view.setContentDescription(Integer.toString(i / ratingInterval));
            String key = String.format(IconKeys.RATING_ICON_FORMAT, i);
            ImageLoader.getInstance().loadImage(key, view);
            // Other styles split the width equally by weight with 5 px margins; style 2 drops the
            // weight and uses fixed 16 dp side margins, so its two images sit centred.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.setMargins(5, 5, 5, 5);
            if (this.style == 2) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(ViewUtils.dpToPx(16), 0, ViewUtils.dpToPx(16), 0);
            }
            view.setTag(i);
            view.setOnClickListener(this);
            addView(view, params);
            // load selected image to cache in order to update faster on touch
            key = String.format(IconKeys.SELECTED_RATING_ICON_FORMAT, i);
            ImageLoader.getInstance().loadImage(key, (ImageView) null);
        }
    }

    /**
     * Only the image whose tag equals going shows its selected icon, so selection is not
     * cumulative; -1 matches no tag, so every image shows its normal icon.
     */
    private void setSelectedImage(int going) {
        //CHECKSTYLE:OFF
        for (int i = 0; i < getChildCount(); i += 1) {
            //CHECKSTYLE:ON
            ImageView view = (ImageView) getChildAt(i);
            int number = (Integer) view.getTag();
            String key = String.format((number == going) ? IconKeys.SELECTED_RATING_ICON_FORMAT : IconKeys.RATING_ICON_FORMAT, number);
            ImageLoader.getInstance().loadImage(key, view);
        }
    }

    @Override
    public int getValue() {
        if (style == 2 && value != -1) {
            return value / 2;
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        try {
            value = (Integer)v.getTag();
            if (listener != null) {
                // The listener gets the raw tag, for example 4 under style 2, rather than the
                // halved getValue result, and fromUser is passed as false.
                listener.onRatingChanged(null, value, false);
            }
            setSelectedImage(value);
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
        if (this.style == 2) {
            // Under style 2, setValue(2) stores 4 so that it matches the tag of the second image.
            this.value = value * 2;
        }
        setSelectedImage(this.value);
    }
}
