/*
 * Holds one rating control, chosen by setupInput, and exposes it as a form input of type "rate".
 * setupInput must run before the widget can report a value. It builds a star, numeric or smiley
 * view, adds it as a child and registers this widget as that control's listener. Rating changes
 * update the answered flag and notify the weakly held callback, then the form widget. getValue and
 * setValue pass through to the control.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.lang.ref.WeakReference;

public class RatingWidget extends LinearLayout implements InputWidget, RatingBar.OnRatingBarChangeListener {
    private boolean mandatory = false;
    private boolean answered = false;
    private long ctaId;
    /**
     * Null until setupInput matches a known type. An unknown questionType adds no view and leaves
     * this null, so getValue returns null.
     */
    @Nullable private RatingControl inputControl;
    @Nullable private WeakReference<FormWidget> widget;
    @Nullable private WeakReference<WidgetCallback> listener;

    public RatingWidget(Context context) {
        super(context);
    }

    /**
     * Calling this again adds another child view and replaces inputControl, so only the latest
     * control is read and written.
     */
    public void setupInput(String questionType,int iconColor, int iconSelectedColor, int count, int width, PromotionStyle style) {
        switch(questionType) {
            case "stars":
                StarRatingView starRatingView = new StarRatingView(getContext(),style);
                starRatingView.layoutStars(5, count, width);
                inputControl = starRatingView;
                addView(starRatingView);
                break;
            case "numeric":
                NumberRatingView numberRatingView = new NumberRatingView(getContext(),style);
                inputControl = numberRatingView;
                addView(numberRatingView, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
                numberRatingView.layoutButtons(iconColor, iconSelectedColor, count, width);
                break;
            case "smileys":
                ImageRatingView smileysRatingView = new ImageRatingView(getContext(),iconSelectedColor);
                inputControl = smileysRatingView;
                addView(smileysRatingView, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
                break;
        }
        // The guard skips registration when no type matched.
        if(inputControl!=null) {
            inputControl.setListener(this);
        }
    }


    @Override
    public boolean isValid() {
        return !mandatory || answered;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "rate";
    }

    @Nullable
    @Override
    public Object getValue() {
        if (inputControl != null) {
            return inputControl.getValue();
        } else {
            return null;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A null bar counts as answered, while a bar reporting 0 does not: a rating of 3 sets
        // answered to true, and 0 sets it to false.
        answered = ratingBar == null || rating > 0;
        if (listener != null && listener.get() != null) {
            listener.get().onInputChanged(this);
        }
        if (widget != null && widget.get() != null) {
            widget.get().onValueChanged(getValue());
        }
    }

    public void setCtaId(long id) {
        ctaId = id;
    }

    @Override
    public void setListener(WidgetCallback listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(@Nullable Object value) {
        if(value==null) {
            return;
        }
        try {
            int i = Integer.parseInt(value.toString());
            // This method notifies no listener itself, so answered is set here directly. "4" marks
            // the input answered and "-1" unanswered; text that is not an integer is logged and
            // changes nothing.
            answered = i != -1;
            if (inputControl != null) {
                inputControl.setValue(i);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    @Override
    public void setWidget(FormWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}
