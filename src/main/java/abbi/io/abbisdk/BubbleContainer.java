/*
 * Builds the bubble group entirely in code: the main bubble is the anchor, and RelativeLayout
 * rules place the secondary and navigate bubbles in a column beneath it, the badge on its
 * top-right corner and the precise capture row to its right. Only the three bubbles start visible;
 * the badge and the capture row stay hidden until a state shows them through the getters. The
 * nested PreciseCaptureLayout turns button taps into calls on two listeners and takes two integer
 * states that separately decide which buttons show and which respond.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The draggable power-mode bubble group: the main bubble with its badge, the secondary and the
 * navigate bubbles below it, and the precise capture buttons to its right. All parts are direct
 * children, so their hit rectangles are in this container's coordinates.
 *
 * @see ScreenFactory for the states that configure it
 */
public class BubbleContainer extends RelativeLayout {

    /**
     * Told when the precise capture scan is started or dismissed from the bubble.
     */
    public interface BubbleLayoutListener {
        void onHintClicked();

        void onHintDismissed();
    }

    @NonNull
    private final MainBubbleView mainBubbleView;
    @NonNull
    private final SecondaryBubbleView secondaryBubbleView;
    @NonNull
    private final NavigateBubbleView navigateBubbleView;
    @NonNull
    private final TextView editWtBadge;
    @NonNull
    private final PreciseCaptureLayout preciseCaptureButtonsLayout;

    public BubbleContainer(@NonNull Context context, @NonNull BubbleLayoutListener listener) {
        super(context);
        // Wraps its content, so its size follows the visible children.
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Children may draw outside the container's bounds instead of being cut off at its edge.
        setClipChildren(false);

        mainBubbleView = new MainBubbleView(context);
        // Generated ids let the RelativeLayout rules below refer to this bubble; the secondary
        // bubble gets one for the same reason, while the navigate bubble and the badge need none
        // because no rule points at them.
        mainBubbleView.setId(View.generateViewId());
        int mainSize = ViewUtils.dpToPx(MainBubbleView.SIZE_DP);
        addView(mainBubbleView, new LayoutParams(mainSize, mainSize));

        // Small bubbles are centred under the main bubble.
        int sideMargin = ViewUtils.dpToPx((MainBubbleView.SIZE_DP - SecondaryBubbleView.SIZE_DP) / 2);
        secondaryBubbleView = new SecondaryBubbleView(context);
        secondaryBubbleView.setId(View.generateViewId());
        int secondarySize = ViewUtils.dpToPx(SecondaryBubbleView.SIZE_DP);
        LayoutParams secondaryParams = new LayoutParams(secondarySize, secondarySize);
        secondaryParams.addRule(RelativeLayout.BELOW, mainBubbleView.getId());
        secondaryParams.leftMargin = sideMargin;
        // An 8 dp gap separates the main and secondary bubbles; the navigate bubble keeps the same
        // gap below the secondary one.
        secondaryParams.topMargin = ViewUtils.dpToPx(8);
        addView(secondaryBubbleView, secondaryParams);

        navigateBubbleView = new NavigateBubbleView(context);
        int navigateSize = ViewUtils.dpToPx(NavigateBubbleView.SIZE_DP);
        LayoutParams navigateParams = new LayoutParams(navigateSize, navigateSize);
        navigateParams.addRule(RelativeLayout.BELOW, secondaryBubbleView.getId());
        // Reuses the margin computed from the secondary size, so the navigate bubble lines up with
        // the secondary bubble's left edge.
        navigateParams.leftMargin = sideMargin;
        navigateParams.topMargin = ViewUtils.dpToPx(8);
        addView(navigateBubbleView, navigateParams);

        editWtBadge = new TextView(context);
        editWtBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        editWtBadge.setGravity(Gravity.CENTER);
        // At least 18 dp wide and exactly 18 dp high, so a single digit sits in a square badge and
        // longer text widens it.
        editWtBadge.setMinWidth(ViewUtils.dpToPx(18));
        // The bubble states set the badge's text, colours and background.
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(18));
        badgeParams.addRule(RelativeLayout.ALIGN_TOP, mainBubbleView.getId());
        // Aligning the top and right edges with the main bubble puts the badge inside its
        // top-right corner.
        badgeParams.addRule(RelativeLayout.ALIGN_RIGHT, mainBubbleView.getId());
        addView(editWtBadge, badgeParams);
        editWtBadge.setVisibility(View.GONE);

        preciseCaptureButtonsLayout = new PreciseCaptureLayout(context, listener);
        // As tall as the main bubble, so with centred gravity the capture buttons line up with its
        // middle.
        LayoutParams preciseParams = new LayoutParams(LayoutParams.WRAP_CONTENT, mainSize);
        preciseParams.addRule(RelativeLayout.RIGHT_OF, mainBubbleView.getId());
        preciseParams.leftMargin = ViewUtils.dpToPx(8);
        addView(preciseCaptureButtonsLayout, preciseParams);
        // GONE, so it takes no room and the container wraps only the bubbles.
        preciseCaptureButtonsLayout.setVisibility(View.GONE);
    }

    @NonNull
    public MainBubbleView getMainBubbleView() {
        return mainBubbleView;
    }

    @NonNull
    public SecondaryBubbleView getSecondaryBubbleView() {
        return secondaryBubbleView;
    }

    @NonNull
    public NavigateBubbleView getNavigateBubbleView() {
        return navigateBubbleView;
    }

    /**
     * The badge on the main bubble, e.g. the number of edited walkthrough steps.
     */
    @NonNull
    public TextView getEditWtBadge() {
        return editWtBadge;
    }

    @NonNull
    public PreciseCaptureLayout getPreciseCaptureButtonsLayout() {
        return preciseCaptureButtonsLayout;
    }

    /**
     * The precise capture buttons: scan, retry, next level and close. Button state 0 shows only
     * the scan button; any other state shows the other three. Level states: 4 nothing found yet,
     * 5 the top level was found, 6 a deeper level was found, 7 no deeper level was found.
     */
    public static class PreciseCaptureLayout extends LinearLayout {
        /**
         * Alpha for disabled capture buttons; enabled ones are fully opaque.
         */
        private static final float DISABLED_ALPHA = 0.4f;

        @NonNull
        private final BubbleLayoutListener layoutListener;
        /**
         * Null until setPreciseCaptureListener is called; every button checks it, so taps before
         * then reach only layoutListener.
         */
        @Nullable
        private PageEventListener preciseCaptureListener;
        @NonNull
        private final ImageView scanButton;
        @NonNull
        private final ImageView retryButton;
        @NonNull
        private final ImageView nextButton;
        @NonNull
        private final ImageView closeButton;

        public PreciseCaptureLayout(@NonNull Context context, @NonNull BubbleLayoutListener listener) {
            super(context);
            this.layoutListener = listener;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);

            scanButton = createButton(context, IconKeys.CAPTURE_PLUS, DialogTheme.CAPTURE_BUTTON);
            scanButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // layoutListener hears about the scan before the page listener opens it; the
                    // close button follows the same order below.
                    layoutListener.onHintClicked();
                    if (preciseCaptureListener != null) {
                        preciseCaptureListener.onOpen();
                    }
                }
            });
            retryButton = createButton(context, IconKeys.ICON_REFRESH, DialogTheme.SECONDARY_COLOR);
            retryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preciseCaptureListener != null) {
                        preciseCaptureListener.onRetry();
                    }
                }
            });
            nextButton = createButton(context, IconKeys.EXPANDED_ICON, DialogTheme.MAIN_COLOR);
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preciseCaptureListener != null) {
                        preciseCaptureListener.onNext();
                    }
                }
            });
            closeButton = createButton(context, IconKeys.CLOSE, DialogTheme.SECONDARY_COLOR);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutListener.onHintDismissed();
                    if (preciseCaptureListener != null) {
                        preciseCaptureListener.onClose();
                    }
                }
            });
            // Start state: only the scan button shows, and next and retry are dimmed and disabled.
            setPreciseCaptureButtonsState(0);
            setPreciseCaptureLevelsState(4);
        }

        @NonNull
        private ImageView createButton(@NonNull Context context, @NonNull String iconKey, @NonNull String color) {
            ImageView button = new ImageView(context);
            // A 36 dp circle with 8 dp padding leaves a 20 dp area for the icon; 6 dp separates
            // neighbouring buttons.
            int size = ViewUtils.dpToPx(36);
            LayoutParams params = new LayoutParams(size, size);
            params.rightMargin = ViewUtils.dpToPx(6);
            button.setLayoutParams(params);
            int padding = ViewUtils.dpToPx(8);
            button.setPadding(padding, padding, padding, padding);
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            // Color.parseColor throws for a malformed DialogTheme colour.
            circle.setColor(Color.parseColor(color));
            ViewUtils.setViewBackground(button, circle);
            ImageLoader.getInstance().loadImage(iconKey, button);
            addView(button);
            return button;
        }

        public void setPreciseCaptureListener(@Nullable PageEventListener listener) {
            this.preciseCaptureListener = listener;
        }

        public void setPreciseCaptureButtonsState(int state) {
            // Any non-zero state counts as scanning, not only one specific value.
            boolean scanning = state != 0;
            scanButton.setVisibility(scanning ? View.GONE : View.VISIBLE);
            retryButton.setVisibility(scanning ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(scanning ? View.VISIBLE : View.GONE);
            closeButton.setVisibility(scanning ? View.VISIBLE : View.GONE);
        }

        public void setPreciseCaptureLevelsState(int state) {
            // Levels: 4 disables both, 5 enables only next, 6 enables both, 7 enables only retry,
            // and any other value disables both. Visibility is set separately, so in button state
            // 0 these buttons stay hidden whatever the level.
            setButtonEnabled(nextButton, state == 5 || state == 6);
            setButtonEnabled(retryButton, state == 6 || state == 7);
        }

        private void setButtonEnabled(@NonNull View button, boolean enabled) {
            // Disabled views do not fire their click listeners, so the dimmed alpha matches
            // buttons that no longer respond.
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1f : DISABLED_ALPHA);
        }
    }
}
