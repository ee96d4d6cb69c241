/*
 * Shows a dimmed spotlight over a touched view and lets the user either pick that view or move the
 * spotlight up to its parent. showCaptureOverlay measures the view relative to its top-level
 * window. It adds a dim layer to the decor group and a full-screen overlay, with the spotlight
 * drawn as its background, to the content group. It then places a round plus button next to the
 * spotlight. A touch inside the spotlight removes all three views, tags the view with dialogTagKey
 * and passes it to the subclass through handleElementTouch. The plus button instead removes them
 * and rebuilds the overlay on the view's parent. The nullable fields hold the current overlay so
 * that these listeners and removeOverlayViews can reach it, and onEvent forwards resume and pause
 * bus events to the lifecycle callbacks.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manager for overlay.
 */
public abstract class AbstractCaptureOverlay implements EventBus.BusListener, ActivityLifecycleListener {
    @Nullable
    protected CaptureCallback listener;
    /**
     * Used as the button's width, height and offset, and halved for its corner radius, so the
     * button is drawn as a circle.
     */
    private int buttonSize = ViewUtils.dpToPx(30);
    /**
     * Set to true on a view once the user picks it inside the spotlight; ElementCaptureOverlay
     * reads this tag to decide between capturing at once and reopening the overlay.
     */
    protected final int dialogTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;
    @Nullable
    private SpotlightTarget highlight;
    @Nullable
    private RelativeLayout overlayLayout;
    @Nullable
    private RelativeLayout dimLayout;
    @Nullable
    private ViewGroup parentGroup;
    /**
     * Null means no button exists; showCaptureOverlay only creates one when this is null, so each
     * listener that removes the button also clears this field.
     */
    @Nullable
    private ImageButton captureButton;

    /**
     * Capture callback.
     */
    public interface CaptureCallback {
        /**
         * Capture element.
         *
         * @param elementDescription description of captured element.
         * @param view               view of the captured element.
         */
        void onElementCaptured(@Nullable ElementDescription elementDescription, View view);

        /**
         * Capture data.
         *
         * @param elementTags elements with data.
         * @param svgMap      data by key.
         */
        void onDataCaptured(@Nullable ArrayList<WalkthroughElement> elementTags, HashMap<String, byte[]> svgMap);

        /**
         * Capture started.
         */
        void onCaptureStarted();

        /**
         * Capture finished.
         */
        void onCaptureFinished();
    }

    /**
     * Constructor.
     *
     * @param captureCallback capture event listener.
     */
    public AbstractCaptureOverlay(CaptureCallback captureCallback) {
        listener = captureCallback;
    }

    /**
     * Centres the button horizontally on the spotlight and places it below the spotlight, two
     * radii away, if it fits within the root height, and above it otherwise. Example: size 30,
     * centerX 150, top 100, bottom 200, radius 10, root height 220 gives x 135; 200+30+20=250 is
     * not below 220, so y = 100-30-20 = 50.
     */
    private void positionCaptureButton(@NonNull View captureButton, @NonNull Rect highlightRect, @NonNull View rootView) {
        float targetX = highlightRect.centerX() - (this.buttonSize / 2);
        int btnOffset = (highlight != null ? highlight.getRadius() : 0) * 2;
        float targetY = ((highlightRect.bottom + this.buttonSize) + btnOffset) < rootView.getHeight() ? highlightRect.bottom + btnOffset : (highlightRect.top - this.buttonSize) - btnOffset;
        captureButton.setX(targetX);
        captureButton.setY(targetY);
    }

    /**
     * Register receiver for activity scope event subscriptions.
     */
    public void registerForEvents() {
        // Only these two keys reach onEvent; unregisterForEvents drops the subscription again.
        EventBus.getInstance().subscribe(this, "walkme.sdk.ACTIVITY_RESUMED", "walkme.sdk.ACTIVITY_PAUSED");
    }

    /**
     * Called from the overlay's touch listener after the overlay, dim layer and button have been
     * removed, with the touch coordinates from the original showCaptureOverlay call.
     */
    abstract void handleElementTouch(int touchX, int touchY, View mappedView);

    /**
     * Without a current activity nothing is built and the previous overlay state is kept;
     * shouldConsume only affects what the spotlight touch listener returns.
     */
    protected void showCaptureOverlay(final int touchX, final int touchY, @NonNull final View mappedView, final boolean shouldConsume) {
        int sdkInt = Build.VERSION.SDK_INT;
        Activity currentActivity = AppContext.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        // The global visible rect is shifted by the window's position, so the spotlight matches
        // the overlay's coordinates. Example: a view with global left 300 in a window at x 40 gets
        // left 260.
        View windowView = ViewUtils.getTopLevelView(mappedView);
        int[] windowLocation = new int[2];
        windowView.getLocationInWindow(windowLocation);
        Rect rectangle = new Rect();
        mappedView.getGlobalVisibleRect(rectangle);
        rectangle.left -= windowLocation[0];
        rectangle.right -= windowLocation[0];
        rectangle.top -= windowLocation[1];
        rectangle.bottom -= windowLocation[1];
        this.highlight = new SpotlightTarget(currentActivity, mappedView, new RectF(rectangle));
        this.highlight.setLeft(rectangle.left);
        this.highlight.setTop(rectangle.top);
        final SpotlightDrawable spotlightDrawable = new SpotlightDrawable(this.highlight);
        this.overlayLayout = new RelativeLayout(currentActivity);
        this.overlayLayout.setTag("WALKME_VIEW");
        // Left-to-right direction is forced, so RTL locales do not mirror the overlay; it is only
        // tried on API 17 and above, and any failure is just logged.
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                this.overlayLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
        this.dimLayout = new RelativeLayout(currentActivity);
        this.dimLayout.setTag("WALKME_VIEW");
        // Black at alpha 200 of 255 dims the screen behind the spotlight.
        this.dimLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));
        // The dim layer goes into the decor group while the overlay goes into the content group;
        // if no decor group is found, the overlay is shown without dimming.
        ViewGroup contentGroup = ViewUtils.getDecorGroup(currentActivity);
        if (contentGroup != null) {
            contentGroup.addView(this.dimLayout);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                layoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
        this.overlayLayout.setLayoutParams(layoutParams);
        ViewUtils.setViewBackground(this.overlayLayout, spotlightDrawable);
        this.overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, @NonNull final MotionEvent event) {
                // Stays false unless the touch lands inside the spotlight bounds, and it feeds the
                // return value below.
                final boolean[] isUnderHighlight = new boolean[]{false};
                try {
                    // Touches outside the spotlight change nothing, so the overlay stays up until
                    // a touch inside it or a plus-button click.
                    if (parentGroup != null && highlight != null && highlight.getBounds().contains(event.getX(), event.getY())) {
                        if (overlayLayout != null && overlayLayout.getParent() != null) {
                            ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
                        }
                        if (dimLayout != null && dimLayout.getParent() != null) {
                            ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                        }
                        // The view is tagged before handleElementTouch runs, so the subclass
                        // already sees it as picked.
                        mappedView.setTag(dialogTagKey, true);
                        handleElementTouch(touchX, touchY, mappedView);
                        isUnderHighlight[0] = true;
                        if (captureButton != null) {
                            ((ViewGroup) captureButton.getParent()).removeView(captureButton);
                            captureButton = null;
                        }
                        ViewMapper.getInstance().markIgnored(event);
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
                // Returns false only when shouldConsume is set and the touch hit the spotlight;
                // with shouldConsume false the listener returns true for every touch.
                return !(shouldConsume && isUnderHighlight[0]);
            }
        });
        // When the overlay leaves the window for any reason, the dim layer is removed with it, so
        // it never stays on screen on its own.
        this.overlayLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (dimLayout != null && dimLayout.getParent() != null) {
                    ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                }
            }
        });
        this.parentGroup = ViewUtils.getContentGroup();
        if (this.parentGroup != null) {
            // Added as the last child and given elevation 100, so it draws above the activity's
            // own content.
            this.parentGroup.addView(this.overlayLayout, this.parentGroup.getChildCount());
            ViewCompat.setElevation(this.overlayLayout, 100.0f);
        }
        // Skipped while a button still exists, so repeated calls do not stack buttons on the
        // overlay.
        if (this.captureButton == null) {
            this.captureButton = SdkUtils.createImageButton(0, IconKeys.CAPTURE_PLUS, currentActivity.getApplicationContext());
            this.captureButton.setId(R.id.abbi_walk_me_capture_plus_button);
            this.captureButton.setTag("WALKME_VIEW");
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor(DialogTheme.CAPTURE_BUTTON));
            gradientDrawable.setCornerRadius((float) (this.buttonSize / 2));
            this.captureButton.setBackground(gradientDrawable);
            layoutParams = new RelativeLayout.LayoutParams(this.buttonSize, this.buttonSize);
            if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    layoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                } catch (Throwable e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
            this.captureButton.setLayoutParams(layoutParams);
            // Each click removes the current overlay and shows a new one around the highlighted
            // view's parent, widening the selection by one level. It does nothing once that view
            // has no parent, and exceptions are ignored.
            this.captureButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        if (highlight != null && highlight.getView() != null && highlight.getView().getParent() != null) {
                            if (dimLayout != null && dimLayout.getParent() != null) {
                                ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                            }
                            if (captureButton != null) {
                                ((ViewGroup) captureButton.getParent()).removeView(captureButton);
                            }
                            if (parentGroup != null) {
                                parentGroup.removeView(overlayLayout);
                            }
                            // Cleared before the recursive call so that showCaptureOverlay builds
                            // a fresh button for the parent's spotlight.
                            captureButton = null;
                            if (highlight.getView() != null) {
                                showCaptureOverlay(touchX, touchY, (View) highlight.getView().getParent(), shouldConsume);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
            if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    this.captureButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                } catch (Throwable e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
            // Placed against the top-level view's height, so the above-or-below choice uses the
            // window the view lives in.
            positionCaptureButton(this.captureButton, this.highlight.getRect(), windowView);
            // The button is a child of the overlay, so removing the overlay also takes the button
            // off screen.
            this.overlayLayout.addView(this.captureButton);
        }
    }

    /**
     * Set capture callback.
     *
     * @param captureCallback capture callback.
     */
    public void setListener(@Nullable CaptureCallback captureCallback) {
        this.listener = captureCallback;
    }

    /**
     * Default does nothing; subclasses override it when they need detection events.
     */
    public void onElementDetected(View view, @Nullable ElementDescription elementDescription, int x, int y, boolean isNative) {
    }

    /**
     * Ends the capture: the subclass removes what it shows and stops listening.
     */
    public abstract void onFinish();

    @Override
    public void onEvent(@NonNull String key, Bundle data) {
        switch (key) {
            case "walkme.sdk.ACTIVITY_RESUMED":
                onActivityResumed();
                return;
            case "walkme.sdk.ACTIVITY_PAUSED":
                onActivityPaused();
                return;
            default:
                return;
        }
    }

    /**
     * Dismiss activity scope event subscriptions.
     */
    public void unregisterForEvents() {
        EventBus.getInstance().unsubscribe(this);
    }

    /**
     * Removes the dim layer and the overlay only if they are still attached, so repeated calls do
     * nothing after the first; the fields keep their references.
     */
    protected void removeOverlayViews() {
        if (this.dimLayout != null && this.dimLayout.getParent() != null) {
            ((ViewGroup) this.dimLayout.getParent()).removeView(this.dimLayout);
        }
        if (this.parentGroup != null && this.overlayLayout != null && this.overlayLayout.getParent() != null) {
            this.parentGroup.removeView(this.overlayLayout);
        }
    }
}
