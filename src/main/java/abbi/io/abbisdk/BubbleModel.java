/*
 * Plain data holder with no logic: an untouched BubbleConfig keeps Java's defaults, so its radius,
 * fill colour, width and height are 0 and its gradient is null, which by the rule above means no
 * fill.
 */
package abbi.io.abbisdk;

import androidx.annotation.Nullable;

/**
 * Settings of a rounded bubble background, as drawn by RoundedBubbleDrawable. The arrow side is
 * a {@link Tooltip.ArrowSide}.
 */
public class BubbleModel {

    /**
     * Fill and size of one bubble. A gradient takes precedence over the fill colour; a fill colour
     * of 0 with no gradient leaves the bubble unfilled. Width and height, in pixels, place the
     * gradient.
     */
    public static class BubbleConfig {
        public float cornerRadius;
        public int fillColor;
        @Nullable
        public PromotionStyle.Gradient gradient;
        public int width;
        public int height;
    }
}
