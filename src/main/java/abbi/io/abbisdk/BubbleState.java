package abbi.io.abbisdk;

import androidx.annotation.NonNull;

/**
 * Interface representing the state of the bubble overlay UI.
 * Each state knows how to configure all the UI components for a specific bubble mode.
 *
 * @see ScreenFactory for state creation
 */
public interface BubbleState {

    /**
     * Configures the container and main bubble view.
     *
     * @param container The bubble container to configure
     */
    void applyToContainer(@NonNull BubbleContainer container);

    /**
     * Configures the highlight overlay.
     *
     * @param overlay The highlight overlay to configure
     */
    void applyToHighlightOverlay(@NonNull HighlightOverlay overlay);

    /**
     * Configures the progress tracker.
     *
     * @param tracker The progress tracker to configure
     */
    void applyToProgressTracker(@NonNull ProgressTrackerView tracker);

    /**
     * Configures the title view.
     *
     * @param title The title view to configure
     */
    void applyToTitle(@NonNull BubbleTitleView title);

    /**
     * Configures the action view for this state.
     */
    void applyToActions(@NonNull BubbleActionView actionView);

}
