package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Factory for bubble overlay states.
 *
 * <p>Each factory method returns a BubbleState that configures the bubble container,
 * the highlight overlay, the progress tracker, the title and the action view for one scenario.
 *
 * @see BubbleContainer for the composite view structure
 */
public class ScreenFactory {
    /**
     * Titles longer than this many characters are cut to exactly this many, e.g. 60 characters
     * become the first 50.
     */
    private static int MAX_TEXT_LENGTH = 50;
    
    /** Base state: hides all views and resets the container. */
    static class BaseBubbleState implements BubbleState {
        private BaseBubbleState() {}

        /**
         * Color.parseColor throws IllegalArgumentException on a malformed color string, so each
         * theme color must parse.
         */
        @NonNull
        protected GradientDrawable createCircle(String color) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.parseColor(color));
            return drawable;
        }
        
        /**
         * Every state that calls super here starts from this reset, so views shown by an earlier
         * state do not remain visible.
         */
        @Override
        public void applyToContainer(@NonNull BubbleContainer container) {
            // Reset all visibility states to defaults
            container.getMainBubbleView().setVisibility(View.GONE);
            container.getMainBubbleView().setEnabled(true);
            container.getSecondaryBubbleView().setVisibility(View.GONE);
            container.getNavigateBubbleView().setVisibility(View.GONE);
            container.getEditWtBadge().setVisibility(View.GONE);
            container.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
            // Removing the transition stops layout animation; states that want animation set a new
            // one after calling super.
            container.setLayoutTransition(null);
        }
        
        @Override
        public void applyToHighlightOverlay(@NonNull HighlightOverlay overlay) {
            overlay.setVisibility(View.GONE);
        }
        
        @Override
        public void applyToProgressTracker(@NonNull ProgressTrackerView tracker) {
            tracker.setVisibility(View.GONE);
        }
        
        @Override
        public void applyToTitle(@NonNull BubbleTitleView title) {
            title.setVisibility(View.GONE);
        }
        
        @Override
        public void applyToActions(@NonNull BubbleActionView actionView) {
            actionView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a state where all bubble views are hidden.
     * 
     * @return BubbleState that hides all UI elements
     */
    @NonNull
    public static BubbleState createHidden() {
        return new BaseBubbleState();
    }
    
    /**
     * Creates the ready state: the main bubble is shown and the progress tracker is reset.
     *
     * @return BubbleState configured for ready state
     */
    @NonNull
    public static BubbleState createReady() {
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                // The reset must run first, because it hides the main bubble and that would undo
                // the VISIBLE set below.
                super.applyToContainer(container);
                MainBubbleView bubbleView = container.getMainBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                bubbleView.setMainBubbleState(0);
                ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.DEFAULT_COLOR));
            }
            
            @Override
            public void applyToProgressTracker(@NonNull ProgressTrackerView tracker) {
                super.applyToProgressTracker(tracker);
                tracker.reset();
            }
        };
    }

    /**
     * Creates a toggle state that shows the main bubble and toggles or hides the progress tracker.
     * 
     * @param isInitial true to toggle the tracker, false to hide it
     * @return BubbleState for toggle mode
     */
    @NonNull
    public static BubbleState createToggle(boolean isInitial) {
        // Does not call super on the container, so views shown by the previous state stay as they
        // were; only the main bubble is forced visible.
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                container.getMainBubbleView().setVisibility(View.VISIBLE);
            }
            
            @Override
            public void applyToProgressTracker(@NonNull ProgressTrackerView tracker) {
                // True toggles the tracker, false always hides it.
                if (isInitial) {
                    tracker.toggleHidden();
                }
                else {
                    tracker.hide();
                }
            }

            // Left empty so the action view keeps whatever state it already had.
            @Override
            public void applyToActions(BubbleActionView actionView) {

            }
        };
    }


    /**
     * Creates a state showing a specific element.
     * Displays the main bubble with the progress tracker bound to the element.
     *
     * @param element The element to display in the bubble
     * @return BubbleState for showing an element
     */
    @NonNull
    public static BubbleState createWithElement(@Nullable ElementData element) {
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                super.applyToContainer(container);
                MainBubbleView bubbleView = container.getMainBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                bubbleView.setMainBubbleState(4);
                ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.MAIN_COLOR));

                // Show the secondary bubble for walkthroughs
                WMPromotionObject promotion = CampaignDecider.getInstance().getCurrentPromotion();
                // The secondary bubble is shown only when the current promotion is a walkthrough
                // and the element is non-null, visible and not SWT; otherwise the reset leaves it
                // hidden.
                if (promotion != null && promotion.isWalkthrough()) {
                    if (element != null && element.isVisible()) {
                        // Only for non-SWT elements
                        if (element.getElementClass() != PromotionType.PromotionClass.SWT) {
                            SecondaryBubbleView secondaryBubble = container.getSecondaryBubbleView();
                            secondaryBubble.setVisibility(View.VISIBLE);
                            secondaryBubble.setState(3);
                        }
                    }
                }
            }
            
            @Override
            public void applyToProgressTracker(@NonNull ProgressTrackerView tracker) {
                super.applyToProgressTracker(tracker);
                if (element != null) {
                    // INVISIBLE rather than GONE, so the tracker still takes up its layout space.
                    if (element.getElementClass() == PromotionType.PromotionClass.SWT){
                        // For SWT, hide the progress tracker
                        tracker.setVisibility(View.INVISIBLE);
                    } else {
                        tracker.setVisibility(View.VISIBLE);
                        // The tracker is reset only for enabled elements, before new data is
                        // bound.
                        if (element.isEnabled()){
                            tracker.reset();
                        }
                        tracker.setData(element);
                    }
                }
            }
            
            @Override
            public void applyToActions(@NonNull BubbleActionView actionView) {
                super.applyToActions(actionView);
                if (element != null) {
                    // SWT elements never show actions, even when clickable.
                    if (!element.isClickable() || element.getElementClass() == PromotionType.PromotionClass.SWT) {
                        actionView.hide();
                    } else {
                        actionView.setData(element);
                        actionView.show();
                    }

                }
            }
        };
    }
    
    /**
     * Creates a focused state with the main, secondary and navigate bubbles.
     * 
     * @param isRecording selects the main bubble and navigate bubble states and hides the title when true
     * @return BubbleState for focused mode
     */
    @NonNull
    public static BubbleState createFocused(boolean isRecording) {
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                // No super call: the container is configured fully here, and the edit badge and
                // precise capture buttons are hidden directly.
                MainBubbleView bubbleView = container.getMainBubbleView();
                SecondaryBubbleView secondaryBubble = container.getSecondaryBubbleView();
                NavigateBubbleView selectElementOverlay = container.getNavigateBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                container.getEditWtBadge().setVisibility(View.GONE);
                // Reset precise capture buttons state
                container.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                container.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                int backgroundState;
                if (isRecording) {
                    selectElementOverlay.setState(3);
                    backgroundState = 10;
                } else {
                    selectElementOverlay.setState(2);
                    backgroundState = 9;
                }
                bubbleView.setMainBubbleState(backgroundState);
                ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.SECONDARY_COLOR));
                secondaryBubble.setVisibility(View.VISIBLE);
                secondaryBubble.setState(2);
            }
            
            @Override
            public void applyToHighlightOverlay(@NonNull HighlightOverlay overlay) {
                // The overlay is shown only outside compact mode and while not recording;
                // layoutMenu runs in either case.
                boolean shouldShowOverlay = !ViewUtils.isCompactMode() && !isRecording;
                overlay.setVisibility(shouldShowOverlay ? View.VISIBLE : View.GONE);
                overlay.layoutMenu();
            }
            
            @Override
            public void applyToTitle(@NonNull BubbleTitleView title) {
                // INVISIBLE keeps the title's space in the layout while recording.
                title.setVisibility(isRecording ? View.INVISIBLE : View.VISIBLE);
            }
        };
    }
    
    /**
     * Creates a state that displays text in the bubble title.
     * Has two layout modes: compact (secondary bubble and overlay hidden) and regular.
     * 
     * @param isRecording enables the main bubble in accent color when true
     * @param text The text to display
     * @param isCompact false to make the title multiline
     * @return BubbleState for text display mode
     */
    @NonNull
    public static BubbleState createWithText(boolean isRecording, @NonNull String text, boolean isCompact) {
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                // No super call, so the precise capture buttons keep their previous visibility;
                // only their state is reset to 0.
                MainBubbleView bubbleView = container.getMainBubbleView();
                SecondaryBubbleView secondaryBubble = container.getSecondaryBubbleView();
                NavigateBubbleView selectElementOverlay = container.getNavigateBubbleView();
                selectElementOverlay.setVisibility(View.VISIBLE);
                selectElementOverlay.setState(2);
                bubbleView.setVisibility(View.VISIBLE);
                container.getEditWtBadge().setVisibility(View.GONE);
                // Reset precise capture buttons state
                container.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                
                // Compact mode ignores isRecording for the bubble state and color and leaves the
                // bubble's enabled flag untouched.
                if (ViewUtils.isCompactMode()) {
                    bubbleView.setMainBubbleState(2);
                    ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.ACCENT_COLOR));
                    secondaryBubble.setVisibility(View.GONE);
                } else {
                    bubbleView.setMainBubbleState(isRecording ? 6 : 9);
                    ViewUtils.setViewBackground(bubbleView, createCircle(isRecording ? DialogTheme.ACCENT_COLOR : DialogTheme.SECONDARY_COLOR));
                    // Outside compact mode the main bubble is enabled only while recording.
                    bubbleView.setEnabled(isRecording);
                    secondaryBubble.setVisibility(View.VISIBLE);
                    secondaryBubble.setState(2);
                    container.setLayoutTransition(new LayoutTransition());
                }
            }
            
            @Override
            public void applyToHighlightOverlay(@NonNull HighlightOverlay overlay) {
                if (ViewUtils.isCompactMode()) {
                    overlay.setVisibility(View.GONE);
                } else {
                    overlay.setVisibility(View.VISIBLE);
                    // The menu is laid out only when not recording.
                    if (!isRecording) {
                        overlay.layoutMenu();
                    }
                }
            }
            
            @Override
            public void applyToTitle(@NonNull BubbleTitleView title) {
                title.setVisibility(View.VISIBLE);
                title.setMultiline(!isCompact);
                // Clips titles longer than MAX_TEXT_LENGTH, e.g. 60 characters show the first 50.
                title.setText(text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text);
            }
        };
    }
    
    /**
     * Creates the main bubble state with an optional "!" badge.
     * 
     * @param hasPassedWelcome true to show the "!" badge, false to hide it
     * @param isRecording selects the main bubble state
     * @return BubbleState for badge mode
     */
    @NonNull
    public static BubbleState createBadge(boolean hasPassedWelcome, boolean isRecording) {
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                super.applyToContainer(container);
                MainBubbleView bubbleView = container.getMainBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.MAIN_COLOR));
                TextView badge = container.getEditWtBadge();

                if (isRecording){
                    bubbleView.setMainBubbleState(1);
                }else{
                    bubbleView.setMainBubbleState(8);
                }
                // Show the "!" badge
                if (hasPassedWelcome) {
                    badge.setVisibility(View.VISIBLE);
                    badge.setTextColor(Color.parseColor(DialogTheme.BADGE_TEXT_COLOR));
                    badge.setTypeface(null, Typeface.BOLD);
                    badge.setText("!");
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(100);
                    gd.setColor(Color.parseColor(DialogTheme.BADGE_COLOR));

                    // View.setBackground exists only from API 16, so on older devices the badge
                    // keeps its existing background.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        badge.setBackground(gd);
                }else{
                    // The badge is hidden explicitly here, although the super call has already
                    // hidden it.
                    badge.setVisibility(View.GONE);
                }
            }
        };
    }
    
    /**
     * Creates the precise capture state with the precise capture buttons.
     *
     * @param isRecording enables the main bubble in accent color when true
     * @param hasPassedWelcome true to show the secondary bubble
     * @param text The text to display in the title
     * @param preciseCaptureState state passed to the precise capture buttons
     * @param isCompact false to make the title multiline
     * @return BubbleState for precise capture mode
     */
    @NonNull
    public static BubbleState createWithPreciseCapture(boolean isRecording, boolean hasPassedWelcome, @NonNull String text, int preciseCaptureState, boolean isCompact) {
        return new BaseBubbleState() {
            // Compact mode is read once when the state is created, so both the container and the
            // overlay use the same value even if the mode changes later.
            private boolean isCompactMode = ViewUtils.isCompactMode();
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                MainBubbleView bubbleView = container.getMainBubbleView();
                SecondaryBubbleView secondaryBubble = container.getSecondaryBubbleView();

                // Show main bubble
                bubbleView.setVisibility(View.VISIBLE);

                // Show navigate bubble
                NavigateBubbleView selectElementOverlay = container.getNavigateBubbleView();
                selectElementOverlay.setVisibility(View.VISIBLE);
                selectElementOverlay.setState(2);

                // The compact layout applies only in portrait; compact landscape uses the regular
                // layout, yet the overlay below still stays hidden.
                if (isCompactMode && !ViewUtils.isLandscape(container.getContext())) {
                    bubbleView.setMainBubbleState(3);
                    ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.ACCENT_COLOR));

                    // Hide secondary bubble
                    secondaryBubble.setVisibility(View.GONE);
                    // Hide precise capture buttons layout
                    container.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                } else {
                    // Setup normal visible bubble
                    int state = isRecording ? 3 : 9;
                    bubbleView.setMainBubbleState(state);
                    // Outside compact portrait the main bubble is enabled only while recording.
                    bubbleView.setEnabled(isRecording);
                    ViewUtils.setViewBackground(bubbleView, createCircle(isRecording ? DialogTheme.ACCENT_COLOR : DialogTheme.SECONDARY_COLOR));
                     // Setup secondary bubble
                    if (hasPassedWelcome) {
                        secondaryBubble.setVisibility(View.VISIBLE);
                        secondaryBubble.setState(2);
                    } else {
                        secondaryBubble.setVisibility(View.GONE);
                    }
                    // Animate layout changes
                    container.setLayoutTransition(new LayoutTransition());

                    // Configure precise capture buttons
                    container.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(preciseCaptureState);
                    // States 8 and 10 also set the levels state
                    if (preciseCaptureState == 8 ||
                            preciseCaptureState == 10) {
                        // Precise capture states 8 and 10 also set the levels state to 4; the
                        // overlay below hides for these same two states.
                        container.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(4);
                    }
                }

            }

            @Override
            public void applyToHighlightOverlay(@NonNull HighlightOverlay overlay) {
                if (isCompactMode){
                    overlay.setVisibility(View.GONE);
                }else{
                    // For states 8 and 10 the overlay is hidden but its menu is still laid out.
                    if (preciseCaptureState == 8 || preciseCaptureState == 10) {
                        overlay.setVisibility(View.GONE);
                        overlay.layoutMenu();
                    }else{
                        overlay.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void applyToTitle(@NonNull BubbleTitleView title) {
                title.setMultiline(!isCompact);
                title.setVisibility(View.VISIBLE);
                // Clips titles longer than MAX_TEXT_LENGTH, e.g. 60 characters show the first 50.
                title.setText(text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text);
            }
        };
    }
    
    /**
     * Creates the walkthrough state: shows the secondary bubble, the edited steps badge
     * and the progress tracker for non-SWT walkthroughs.
     * 
     * @param element The element bound to the progress tracker and action view
     * @return BubbleState for walkthrough mode
     */
    @NonNull
    public static BubbleState createWithWalkthroughElement(@Nullable ElementData element){
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                super.applyToContainer(container);
                MainBubbleView bubbleView = container.getMainBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                bubbleView.setMainBubbleState(7);
                ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.WALKTHROUGH_COLOR));
                // Show edited steps badge for walkthroughs
                Activity currentActivity = AppContext.getInstance().getCurrentActivity();
                TextView badge = container.getEditWtBadge();
                // While a WMPromotionsActivity is in front, the badge and secondary bubble stay
                // hidden.
                if (currentActivity instanceof WMPromotionsActivity) {
                    // remove badge
                    badge.setVisibility(View.GONE);
                }else {
                    WMPromotionObject wm = CampaignDecider.getInstance().getCurrentPromotion();
                    if (wm != null && wm.isWalkthrough()) {
                        if (wm.getCls() != PromotionType.PromotionClass.SWT) {
                            SecondaryBubbleView secondaryBubble = container.getSecondaryBubbleView();
                            secondaryBubble.setVisibility(View.VISIBLE);
                            secondaryBubble.setState(4);

                            // Assumes every walkthrough promotion is a Walkthrough; any other type
                            // makes this cast throw ClassCastException.
                            int editSteps = ((StepPromotion) wm).countEditedSteps();

                            // With zero edited steps the badge stays hidden from the reset above.
                            if (editSteps > 0) {
                                GradientDrawable gd = new GradientDrawable();
                                gd.setCornerRadius(100);
                                gd.setColor(Color.WHITE);
                                badge.setTextColor(Color.parseColor(DialogTheme.WALKTHROUGH_COLOR));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    badge.setBackground(gd);
                                badge.setVisibility(View.VISIBLE);
                                // The count is set on a later main-thread pass, so the badge shows
                                // its previous text until the posted task runs.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        badge.setText(String.valueOf(editSteps));
                                    }
                                });
                            }
                        }
                    }
                }
            }
            @Override
            public void applyToProgressTracker(@NonNull ProgressTrackerView tracker) {
                super.applyToProgressTracker(tracker);
                // Show the progress tracker for non-SWT walkthroughs
                WMPromotionObject wm = CampaignDecider.getInstance().getCurrentPromotion();
                // All four conditions must hold; otherwise the tracker stays hidden from super.
                if (wm != null && wm.isWalkthrough() && wm.getCls() != PromotionType.PromotionClass.SWT && element != null) {
                    tracker.setVisibility(View.VISIBLE);
                    tracker.setData(element);
                }
            }
            @Override
            public void applyToActions(@NonNull BubbleActionView actionView) {
                super.applyToActions(actionView);
                if (element != null) {
                    // Unlike createWithElement, SWT elements are not excluded here; only
                    // clickability decides.
                    if (element.isClickable()) {
                        actionView.setData(element);
                        actionView.show();
                    } else {
                        actionView.hide();
                    }

                }
            }
        };
    }

    @NonNull
    public static BubbleState createIdle(){
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                super.applyToContainer(container);
                MainBubbleView bubbleView = container.getMainBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                bubbleView.setMainBubbleState(1);
            }
            // Empty, so the tracker keeps its previous state instead of being hidden.
            @Override
            public void applyToProgressTracker(ProgressTrackerView tracker) {
            }
        };
    }

    @NonNull
    public static BubbleState createPaused(){
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                super.applyToContainer(container);
                MainBubbleView bubbleView = container.getMainBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                bubbleView.setMainBubbleState(6);
                ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.DEFAULT_COLOR));
            }
            // Empty, so the tracker keeps its previous state instead of being hidden.
            @Override
            public void applyToProgressTracker(ProgressTrackerView tracker) {
            }
        };
    }

    @NonNull
    public static BubbleState createInactive(){
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container){
                super.applyToContainer(container);
                MainBubbleView bubbleView = container.getMainBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                bubbleView.setMainBubbleState(6);
                ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.WALKTHROUGH_COLOR));
            }
        };
    }
    
    /**
     * Creates the active state.
     * Shows the main bubble; the progress tracker is hidden.
     * 
     * @return BubbleState for active tracking
     */
    @NonNull
    public static BubbleState createActive() {
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                super.applyToContainer(container);
                MainBubbleView bubbleView = container.getMainBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                bubbleView.setMainBubbleState(1);
                ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.MAIN_COLOR));
            }
            
            @Override
            public void applyToProgressTracker(@NonNull ProgressTrackerView tracker) {
                super.applyToProgressTracker(tracker);
            }
        };
    }
    
    /**
     * Creates an alert state that shows only the main bubble.
     * 
     * @return BubbleState for alert mode
     */
    @NonNull
    public static BubbleState createAlert() {
        return new BaseBubbleState() {
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                super.applyToContainer(container);
                MainBubbleView bubbleView = container.getMainBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                bubbleView.setMainBubbleState(5);
                ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.MAIN_COLOR));
            }
        };
    }

    /**
     * Creates a state with the main, secondary and navigate bubbles shown,
     * the highlight overlay hidden and the title invisible.
     *
     * @return BubbleState for SWT mode
     */
    @NonNull
    public static BubbleState createSwtState() {
        return new BaseBubbleState() {
            // No super call; the title and highlight overlay are handled below, and the navigate
            // bubble keeps its previous visibility.
            @Override
            public void applyToContainer(@NonNull BubbleContainer container) {
                MainBubbleView bubbleView = container.getMainBubbleView();
                SecondaryBubbleView secondaryBubble = container.getSecondaryBubbleView();
                NavigateBubbleView selectElementOverlay = container.getNavigateBubbleView();
                bubbleView.setVisibility(View.VISIBLE);
                container.getEditWtBadge().setVisibility(View.GONE);
                // Reset precise capture buttons state
                container.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                container.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);

                selectElementOverlay.setState(3);
                int backgroundState = 10;
                
                bubbleView.setMainBubbleState(backgroundState);
                ViewUtils.setViewBackground(bubbleView, createCircle(DialogTheme.SECONDARY_COLOR));
                secondaryBubble.setVisibility(View.VISIBLE);
                secondaryBubble.setState(2);
            }

            @Override
            public void applyToHighlightOverlay(@NonNull HighlightOverlay overlay) {
                // Highlight overlay is hidden
                overlay.setVisibility(View.GONE);
                // The menu is laid out even though the overlay is hidden.
                overlay.layoutMenu();
            }

            @Override
            public void applyToTitle(@NonNull BubbleTitleView title) {
                // Title is invisible
                title.setVisibility(View.INVISIBLE);
            }
        };
    }
}
