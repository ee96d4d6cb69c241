/*
 * A round image button that uses the navigation icon. Its state picks the circle colour behind it:
 * state 3 uses the accent colour, and any other state uses the secondary colour.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * The "navigate" bubble: while it is active, taps go to the app so the user can move to another
 * screen before selecting an element. State 3 is active, state 2 inactive.
 */
public class NavigateBubbleView extends ImageView {
    public static final int SIZE_DP = 36;
    /**
     * Only this value counts as active; every other state number is inactive.
     */
    private static final int STATE_ACTIVE = 3;

    private int state = 2;

    public NavigateBubbleView(@NonNull Context context) {
        super(context);
        // About 9 dp of padding on each side of the 36 dp bubble leaves the icon about 18 dp wide.
        int padding = ViewUtils.dpToPx(9);
        setPadding(padding, padding, padding, padding);
        setScaleType(ScaleType.FIT_CENTER);
        ImageLoader.getInstance().loadImage(IconKeys.navigationIcon, this);
        // Starts inactive, with the secondary colour.
        setState(2);
    }

    public void setState(int state) {
        this.state = state;
        // A new oval drawable is built on each call and set as the background, replacing the
        // previous one.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor(isActive() ? DialogTheme.ACCENT_COLOR : DialogTheme.SECONDARY_COLOR));
        ViewUtils.setViewBackground(this, circle);
    }

    public boolean isActive() {
        return state == STATE_ACTIVE;
    }
}
