/*
 * An image button for the main power-mode bubble. Each state number maps to an icon key, and
 * ImageLoader loads that icon into this view.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * The main power-mode bubble: a round button whose icon follows the bubble state. The circle
 * behind it is set by the bubble states.
 *
 * <p>States: 0 ready, 1 and 6 recording, 2 and 3 element selection, 4 element shown,
 * 5 loading, 7 walkthrough, 8 and 9 idle.
 */
public class MainBubbleView extends ImageView {
    public static final int SIZE_DP = 56;

    /**
     * Starts at 0, and the constructor loads the icon for state 0.
     */
    private int mainBubbleState = 0;

    public MainBubbleView(@NonNull Context context) {
        super(context);
        // About 14 dp of padding on each side of the 56 dp bubble leaves the icon about 28 dp
        // wide.
        int padding = ViewUtils.dpToPx(14);
        setPadding(padding, padding, padding, padding);
        setScaleType(ScaleType.FIT_CENTER);
        setMainBubbleState(0);
    }

    public void setMainBubbleState(int state) {
        this.mainBubbleState = state;
        // The state is stored first, then loading for the new icon starts.
        ImageLoader.getInstance().loadImage(getIconKey(state), this);
    }

    public int getMainBubbleState() {
        return mainBubbleState;
    }

    @NonNull
    private static String getIconKey(int state) {
        switch (state) {
            case 1:
            case 6:
                return IconKeys.ICON_STOP;
            case 2:
            case 3:
                return IconKeys.CAPTURE_PLUS;
            case 4:
                return IconKeys.ICON_CAPTURED_ITEMS;
            case 5:
                return IconKeys.LOADING;
            case 7:
                return IconKeys.ICON_WALKTHROUGH;
            // States outside 0 to 9 also get the menu icon.
            case 0:
            case 8:
            case 9:
            default:
                return IconKeys.MENU_ICON;
        }
    }
}
