/*
 * Contract for a rating input: read or set the chosen value, and register a listener for the
 * user's picks.
 */
package abbi.io.abbisdk;

import android.widget.RatingBar;

/**
 * A rating input (stars, numbers or images) whose value is the chosen rating, -1 while none is
 * chosen.
 */
public interface RatingControl {
    int getValue();

    void setValue(int value);

    /**
     * The listener is told of every rating the user picks.
     */
    void setListener(RatingBar.OnRatingBarChangeListener listener);
}
