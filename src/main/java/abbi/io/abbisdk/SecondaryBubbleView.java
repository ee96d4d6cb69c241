/*
 * A circular image view whose colour and icon follow an integer state. Every setState call builds
 * a new oval drawable and reloads the icon. The constructor pads the image by 9 dp and applies
 * state 2, so the view is drawn before any caller sets a state.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * The small bubble under the main bubble. Tapping it hides the power-mode toggle. States: 2 close,
 * 3 an element is shown, 4 a walkthrough is being edited.
 */
public class SecondaryBubbleView extends ImageView {
    public static final int SIZE_DP = 36;

    private int state = 2;

    public SecondaryBubbleView(@NonNull Context context) {
        super(context);
        int padding = ViewUtils.dpToPx(9);
        setPadding(padding, padding, padding, padding);
        setScaleType(ScaleType.FIT_CENTER);
        setState(2);
    }

    public void setState(int state) {
        this.state = state;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // Only state 4 changes the colour and only state 2 shows the close icon, so state 3 gets
        // the secondary colour with the save icon.
        circle.setColor(Color.parseColor(state == 4 ? DialogTheme.WALKTHROUGH_COLOR : DialogTheme.SECONDARY_COLOR));
        ViewUtils.setViewBackground(this, circle);
        ImageLoader.getInstance().loadImage(state == 2 ? IconKeys.CLOSE_CIRCLE : IconKeys.ICON_SAVE, this);
    }

    public int getState() {
        return state;
    }
}
