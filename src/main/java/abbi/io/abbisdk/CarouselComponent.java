/*
 * Parses carousel options from the same JSON as its container: swipe and indicators default to
 * true, and an indicator colour is kept only if it is given and parseable. currentSlide is the one
 * value that changes after parsing; setCurrentSlide records it, and resetState returns it to the
 * first slide.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A container of class "carousel": its children are slides. It keeps the slide shown last, so a
 * carousel built again starts where the user left it.
 */
public class CarouselComponent extends ContainerComponent {

    private boolean swipeEnabled;
    private boolean indicators;
    @Nullable
    private Integer indicatorColor;
    private int currentSlide;

    public CarouselComponent(@NonNull JSONObject json, long promotionId) {
        super(json, promotionId);
        swipeEnabled = json.optBoolean("swipe_enabled", true);
        indicators = json.optBoolean("indicators", true);
        // optString gives an empty string for a missing key, so no colour leaves indicatorColor
        // null; an unparseable colour is logged and also left null.
        String color = json.optString("indicator_color");
        if (!color.isEmpty()) {
            try {
                indicatorColor = Color.parseColor(color);
            } catch (Exception e) {
                WalkMeLogger.logError("Can't parse indicator color " + color);
            }
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        currentSlide = 0;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public boolean hasIndicators() {
        return indicators;
    }

    @Nullable
    public Integer getIndicatorColor() {
        return indicatorColor;
    }

    /**
     * The slide to start on: the one shown last.
     */
    public int getStartPage() {
        return currentSlide;
    }

    public void setCurrentSlide(int currentSlide) {
        this.currentSlide = currentSlide;
    }
}
