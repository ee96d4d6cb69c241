/*
 * Builds and runs a tooltip bubble that points at an anchor. Builder collects settings that
 * TooltipView reads throughout its life. make only constructs the view; show attaches it full size
 * to a container, and after the show delay appear makes it visible, animates it and starts the
 * close timeout. Each layout pass finds the anchor rectangle, moves the bubble to the opposite
 * side when it would not fit on the requested one, and clamps it inside the screen margin. It then
 * rebuilds the background drawables if the size changed and gives them the arrow side and point.
 * hide is the only path to removal: it fades the view when it can, removes it, and calls the
 * dismiss callback once.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * A bubble with an arrow, shown next to an anchor view or an anchor rectangle. Configure it with
 * a {@link Builder}, create it with {@link #make(Activity, Builder)} and show it with
 * {@link TooltipView#show(View, AnimationSettings)}.
 */
public final class Tooltip {

    /**
     * Never instantiated; callers use only the nested types and make.
     */
    private Tooltip() {
    }

    /**
     * Where the bubble sits relative to its anchor. The arrow comes out of the opposite edge: TOP
     * puts the bubble above the anchor with the arrow on its bottom edge.
     */
    public enum ArrowSide {
        /**
         * Also passed to the fill and shadow drawables, which draw the arrow for the side actually
         * used.
         */
        LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * Told when the tooltip has appeared.
     */
    public interface ShowListener {
        void onShown();
    }

    /**
     * Told when the tooltip has been hidden and removed.
     */
    public interface DismissCallback {
        void onHidden();
    }

    /**
     * Which touches close the tooltip.
     */
    public static final class Options {
        /**
         * Both flags stay false until closeOn is called, and dispatchTouchEvent reads them on
         * every touch.
         */
        private boolean closeInside;
        private boolean closeOutside;

        /**
         * @param inside  a touch on the bubble closes the tooltip
         * @param outside a touch anywhere else closes the tooltip; the touch still reaches the
         *                views below
         */
        @NonNull
        public Options closeOn(boolean inside, boolean outside) {
            // "inside" closes when the finger lifts over the bubble; "outside" closes as soon as a
            // finger goes down anywhere else.
            this.closeInside = inside;
            this.closeOutside = outside;
            return this;
        }
    }

    /**
     * Settings of one tooltip. Sizes are in pixels.
     */
    public static final class Builder {
        /**
         * Used as the TooltipView's view id.
         */
        private final int id;
        @Nullable
        private View customLayout;
        @Nullable
        private WeakReference<View> anchorView;
        @NonNull
        private ArrowSide arrowSide = ArrowSide.TOP;
        /**
         * Added to the bubble's left edge for TOP and BOTTOM and to its top edge for LEFT and
         * RIGHT, before the bubble is clamped to the screen.
         */
        private int alignOffset;
        @Nullable
        private Rect anchorBounds;
        @Nullable
        private Options closePolicy;
        /**
         * Milliseconds, counted from the moment appear runs.
         */
        private long closeTimeout;
        private boolean overlay;
        @Nullable
        private WMPromotionObject promotion;
        @Nullable
        private CharSequence text;
        @Nullable
        private Typeface typeface;
        @Nullable
        private String fontFamily;
        @Nullable
        private Integer fontWeight;
        private double textSize;
        /**
         * Used for the fade-in when no animation is given, and always for the fade-out.
         */
        private long fadeDuration = 200;
        /**
         * False by default, so unless animated(true) is called the tooltip appears and goes away
         * without any animation.
         */
        private boolean animated;
        private float anchorOffset;
        private long showDelay;
        @Nullable
        private DismissCallback dismissCallback;
        @Nullable
        private ShowListener showListener;
        @Nullable
        private PromotionStyle.Gradient gradient;
        private int maxWidth;
        private int maxHeight;

        /** Corner radius of the bubble. */
        public float cornerRadius;
        /** Shadow under the bubble, or null for none. */
        @Nullable
        public PromotionStyle.Shadow shadowStyle;

        /**
         * @param id the id given to the tooltip view
         */
        public Builder(int id) {
            this.id = id;
        }

        /**
         * A view shown in the bubble instead of the text.
         */
        @NonNull
        public Builder customLayout(@Nullable View layout) {
            this.customLayout = layout;
            return this;
        }

        /**
         * @param view   the view to point at; when null, the anchor bounds are used
         * @param side   where the bubble sits relative to the anchor
         * @param offset shift of the bubble along the anchor's edge, or null for none
         */
        @NonNull
        public Builder anchor(@Nullable View view, @NonNull ArrowSide side, @Nullable Integer offset) {
            // Only a weak reference is kept. Passing a null view clears any earlier anchor view.
            this.anchorView = view != null ? new WeakReference<>(view) : null;
            this.arrowSide = side;
            // A null offset becomes 0.
            this.alignOffset = offset != null ? offset : 0;
            return this;
        }

        /**
         * The rectangle to point at, in window coordinates, used when there is no anchor view.
         */
        @NonNull
        public Builder anchorBounds(@Nullable Rect bounds) {
            // The Rect is copied, so later changes to the caller's Rect do not move the tooltip.
            this.anchorBounds = bounds != null ? new Rect(bounds) : null;
            return this;
        }

        /**
         * @param options which touches close the tooltip
         * @param timeout after this many milliseconds on screen the tooltip closes; 0 keeps it
         */
        @NonNull
        public Builder closePolicy(@Nullable Options options, long timeout) {
            this.closePolicy = options;
            this.closeTimeout = timeout;
            return this;
        }

        /**
         * Shows the overlay marker on the anchor as well.
         */
        @NonNull
        public Builder overlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        /**
         * The promotion the tooltip belongs to; its settings can turn the animation off.
         */
        @NonNull
        public Builder promotion(@Nullable WMPromotionObject promotion) {
            this.promotion = promotion;
            return this;
        }

        @NonNull
        public Builder text(@Nullable CharSequence text) {
            this.text = text;
            return this;
        }

        @NonNull
        public Builder typeface(@Nullable Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        @NonNull
        public Builder radius(int radius) {
            // The int radius is stored as a float in the public field.
            this.cornerRadius = radius;
            return this;
        }

        /**
         * Text size in sp; 0 keeps the default.
         */
        @NonNull
        public Builder textSize(double textSize) {
            this.textSize = textSize;
            return this;
        }

        /**
         * Font family used when no typeface is given.
         */
        @NonNull
        public Builder fontFamily(@Nullable String fontFamily) {
            this.fontFamily = fontFamily;
            return this;
        }

        /**
         * Font weight (100-900) used when no typeface is given; 600 and above is bold.
         */
        @NonNull
        public Builder fontWeight(@Nullable Integer fontWeight) {
            this.fontWeight = fontWeight;
            return this;
        }

        @NonNull
        public Builder fadeDuration(long duration) {
            this.fadeDuration = duration;
            return this;
        }

        @NonNull
        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /**
         * Gap between the anchor and the arrow tip.
         */
        @NonNull
        public Builder anchorOffset(float offset) {
            this.anchorOffset = offset;
            return this;
        }

        /**
         * Milliseconds between show() and the tooltip appearing.
         */
        @NonNull
        public Builder showDelay(long delay) {
            this.showDelay = delay;
            return this;
        }

        @NonNull
        public Builder dismissCallback(@Nullable DismissCallback callback) {
            this.dismissCallback = callback;
            return this;
        }

        @NonNull
        public Builder showListener(@Nullable ShowListener listener) {
            this.showListener = listener;
            return this;
        }

        /**
         * Fill of the bubble; without one the bubble is white.
         */
        @NonNull
        public Builder gradient(@Nullable PromotionStyle.Gradient gradient) {
            this.gradient = gradient;
            return this;
        }

        @NonNull
        public Builder shadow(@Nullable PromotionStyle.Shadow shadow) {
            this.shadowStyle = shadow;
            return this;
        }

        /**
         * Largest bubble width; 0 or less means the width of the screen.
         */
        @NonNull
        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /**
         * Largest bubble height; 0 or less means the height of the screen.
         */
        @NonNull
        public Builder maxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        /**
         * Returns this same object, not a copy. TooltipView keeps a reference to it and reads
         * fields such as the anchor and close policy at layout and touch time, so later changes to
         * those fields reach a tooltip that already exists.
         */
        @NonNull
        public Builder build() {
            return this;
        }
    }

    /**
     * Creates the tooltip view for the builder; nothing is shown until show is called.
     */
    @NonNull
    public static TooltipView make(@NonNull Activity activity, @NonNull Builder builder) {
        // The view is not attached to anything here, so it stays off screen until show is called.
        return new TooltipView(activity, builder);
    }

    /**
     * The tooltip on screen. It covers its parent so it can place the bubble anywhere and see
     * touches outside the bubble, which it never consumes.
     */
    @SuppressLint("ViewConstructor")
    public static class TooltipView extends FrameLayout {

        @NonNull
        private final Builder builder;
        @NonNull
        private final FrameLayout bubble;
        @Nullable
        private TooltipOverlayView overlayView;
        @Nullable
        private TooltipBubbleDrawable shadowDrawable;
        @Nullable
        private RoundedBubbleDrawable fillDrawable;
        /**
         * 10 dp for the arrow and 8 dp for the screen margin, converted to pixels once.
         */
        private final int arrowSize;
        private final int screenMargin;
        /**
         * The visibility that appear applies. setTooltipVisibility stores its value here before
         * the tooltip has appeared.
         */
        private int requestedVisibility = View.VISIBLE;
        /**
         * Set by appear and never cleared. hide needs it before fading, and setTooltipVisibility
         * needs it before applying anything.
         */
        private boolean shown;
        /**
         * Set only once. After that, appear does nothing and later hide calls return at once.
         */
        private boolean hiding;
        /**
         * Size of the last background that was built; -1 means none has been built yet.
         */
        private int backgroundWidth = -1;
        private int backgroundHeight = -1;
        /**
         * Both are reused on every layout pass instead of being allocated again.
         */
        private final Rect anchorRect = new Rect();
        private final Point arrowPoint = new Point();

        @NonNull
        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        TooltipView(@NonNull Context context, @NonNull Builder builder) {
            super(context);
            this.builder = builder;
            setId(builder.id);
            // Lets child views draw past their own bounds.
            setClipChildren(false);
            setClipToPadding(false);
            arrowSize = ViewUtils.dpToPx(10);
            screenMargin = ViewUtils.dpToPx(8);

            bubble = new FrameLayout(context);
            // The arrow sticks out into the padding; the content sits inside it.
            int contentPadding = arrowSize + ViewUtils.dpToPx(8);
            // With 10 dp arrows the padding is 18 dp on every side, and it counts toward the
            // bubble's measured size.
            bubble.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
            if (builder.shadowStyle != null) {
                // Paint shadow layers are drawn in software only.
                bubble.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // A custom layout replaces the text view entirely, so the text, font and size settings
            // are then unused.
            View content = builder.customLayout != null ? builder.customLayout : createTextView(context);
            // A view can have only one parent, and addView would throw if the content were still
            // attached elsewhere.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            bubble.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            if (builder.overlay) {
                // A 24 dp marker that onLayout centres on the anchor.
                overlayView = new TooltipOverlayView(context, null, 0);
                int size = ViewUtils.dpToPx(24);
                addView(overlayView, new FrameLayout.LayoutParams(size, size));
            }
            // Stays invisible until appear runs. Until then dispatchTouchEvent lets every touch
            // pass through.
            setVisibility(View.INVISIBLE);
        }

        @NonNull
        private TextView createTextView(@NonNull Context context) {
            TextView textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(Color.parseColor(DialogTheme.TEXT_COLOR));
            textView.setGravity(Gravity.CENTER);
            if (builder.textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) builder.textSize);
            }
            Typeface typeface = builder.typeface;
            // A weight of 600 or more gives BOLD; anything lower, or null, gives NORMAL. For
            // example, 500 stays normal and 700 becomes bold.
            int weightStyle = builder.fontWeight != null && builder.fontWeight >= 600 ? Typeface.BOLD : Typeface.NORMAL;
            // A typeface from the builder takes precedence; family and weight are used only when
            // no typeface is given.
            if (typeface == null && !TextUtils.isEmpty(builder.fontFamily)) {
                typeface = Typeface.create(builder.fontFamily, weightStyle);
            }
            // The weight style is applied even to a typeface given by the builder. With no
            // typeface at all, the default family is used in that style.
            textView.setTypeface(typeface, weightStyle);
            return textView;
        }

        /**
         * Adds the tooltip to the parent (or, when the parent is not a view group, to the
         * activity's content) and shows it after the show delay, animated with the given
         * animation, or a fade of the fade duration when there is none.
         */
        public void show(@NonNull View parent, @Nullable final AnimationSettings animation) {
            ViewGroup container = null;
            if (parent instanceof ViewGroup) {
                container = (ViewGroup) parent;
            } else if (getContext() instanceof Activity) {
                // When the parent is not a view group, the activity's content frame is used
                // instead.
                container = ((Activity) getContext()).findViewById(android.R.id.content);
            }
            if (container == null) {
                WalkMeLogger.logError("no container to show the tooltip in");
                return;
            }
            // The view is added only once. A second show call does not add it again, but it does
            // schedule another appear.
            if (getParent() == null) {
                container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    appear(animation);
                }
            }, Math.max(0, builder.showDelay));
        }

        private void appear(@Nullable AnimationSettings animation) {
            // A hide that starts before the delay ends, or removal from the parent, stops the
            // tooltip from appearing.
            if (hiding || getParent() == null) {
                return;
            }
            // Applies any visibility requested before the tooltip appeared.
            setVisibility(requestedVisibility);
            shown = true;
            ObjectAnimator animator = null;
            // Animating needs animated(true) and, when a promotion is set, its shouldAnimate to
            // return true.
            boolean animate = builder.animated && (builder.promotion == null || builder.promotion.shouldAnimate());
            if (animate) {
                if (animation != null) {
                    // A given animation replaces the default fade. If createAnimator returns null,
                    // the tooltip appears without animation and the listener is told at once.
                    animator = AnimationUtil.createAnimator(bubble, animation, true);
                } else {
                    // Only the bubble fades in; the overlay marker shows immediately.
                    animator = ObjectAnimator.ofFloat(bubble, View.ALPHA, 0f, 1f);
                    animator.setDuration(builder.fadeDuration);
                }
            }
            if (animator != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {
                        // The show listener runs when the animation ends, or at once if there is
                        // no animation.
                        notifyShown();
                    }
                });
                animator.start();
            } else {
                notifyShown();
            }
            if (builder.closeTimeout > 0) {
                // The timeout counts from this point, not from the show call.
                postDelayed(hideRunnable, builder.closeTimeout);
            }
        }

        private void notifyShown() {
            if (builder.showListener != null) {
                builder.showListener.onShown();
            }
        }

        /**
         * Fades the tooltip out, removes it and tells the dismiss callback. Safe to call more than
         * once.
         */
        public void hide() {
            if (hiding) {
                return;
            }
            hiding = true;
            // Cancels any pending timeout, since the tooltip is already going away.
            removeCallbacks(hideRunnable);
            // Fades out only when it has appeared, animation is on and it is visible; otherwise it
            // is removed at once. The fade covers the whole view, overlay included.
            if (shown && builder.animated && getVisibility() == View.VISIBLE) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 0f);
                animator.setDuration(builder.fadeDuration);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {
                        remove();
                    }
                });
                animator.start();
            } else {
                remove();
            }
        }

        private void remove() {
            try {
                // A failed removal is only logged, and the dismiss callback still runs.
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(this);
                }
            } catch (Exception e) {
                WalkMeLogger.logError("failed to remove tooltip " + e.getMessage());
            }
            if (builder.dismissCallback != null) {
                builder.dismissCallback.onHidden();
            }
        }

        /**
         * Points the tooltip at a new rectangle, in window coordinates.
         */
        public void updateTargetBounds(@Nullable final Rect bounds) {
            // the page's reports come on the bridge's thread; the view is laid out on the UI thread
            ThreadRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Replaces the bounds used when there is no attached anchor view; the new
                    // layout pass moves the bubble and its arrow.
                    builder.anchorBounds = bounds != null ? new Rect(bounds) : null;
                    requestLayout();
                }
            });
        }

        /**
         * Shows or hides the tooltip without removing it. Before it has appeared, the visibility
         * is kept and applied when it does.
         */
        public void setTooltipVisibility(final int visibility) {
            ThreadRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    requestedVisibility = visibility;
                    // Before the tooltip appears, or once hiding has begun, only the request is
                    // stored.
                    if (shown && !hiding) {
                        setVisibility(visibility);
                    }
                }
            });
        }

        @Override
        public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
            // A hidden tooltip, or one that has not appeared yet, passes every touch to the views
            // below.
            if (getVisibility() != View.VISIBLE) {
                return false;
            }
            // Hit test against the bubble's laid-out box in this view's coordinates, arrow padding
            // included.
            boolean inside = event.getX() >= bubble.getLeft() && event.getX() < bubble.getRight()
                    && event.getY() >= bubble.getTop() && event.getY() < bubble.getBottom();
            Options policy = builder.closePolicy;
            if (!inside) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && policy != null && policy.closeOutside) {
                    hide();
                }
                // Returns false so touches outside the bubble are never consumed, even when they
                // close it.
                return false;
            }
            // A touch inside the bubble goes to the bubble's content first.
            boolean handled = super.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP && policy != null && policy.closeInside) {
                hide();
                return true;
            }
            // With closeInside set, the whole gesture is claimed from ACTION_DOWN on, so the
            // ACTION_UP that closes the tooltip reaches this view. Otherwise only what the content
            // handled counts.
            return handled || (policy != null && policy.closeInside);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the full size the parent offers, whatever the measure mode; show adds the view
            // with match-parent params.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            // For example, a 1080 px wide view with a 16 px margin gives a cap of 1048 px, or the
            // builder's maximum if that is smaller.
            int maxWidth = width - 2 * screenMargin;
            if (builder.maxWidth > 0) {
                maxWidth = Math.min(maxWidth, builder.maxWidth);
            }
            int maxHeight = height - 2 * screenMargin;
            if (builder.maxHeight > 0) {
                maxHeight = Math.min(maxHeight, builder.maxHeight);
            }
            // AT_MOST lets the bubble wrap its content up to the cap. max(0) keeps the size from
            // going negative when the view is smaller than twice the margin.
            bubble.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(Math.max(0, maxHeight), MeasureSpec.AT_MOST));
            if (overlayView != null) {
                ViewGroup.LayoutParams lp = overlayView.getLayoutParams();
                // The marker is measured at exactly its 24 dp params size.
                overlayView.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            int bubbleWidth = bubble.getMeasuredWidth();
            int bubbleHeight = bubble.getMeasuredHeight();
            boolean hasAnchor = findAnchorRect(anchorRect);
            if (!hasAnchor) {
                // Without any anchor, the rect collapses to the centre point, so the bubble sits
                // next to the middle of the view.
                anchorRect.set(width / 2, height / 2, width / 2, height / 2);
            }
            int offset = (int) builder.anchorOffset;
            int left;
            int top;
            // Without room on the asked side the bubble goes to the opposite side, so that keeping
            // it on screen never lays it over its anchor (where it would take the anchor's taps).
            ArrowSide side = builder.arrowSide;
            // Example: for TOP with anchorRect.top 100, offset 0, a 200 px bubble and a 16 px
            // margin, 100 - 200 < 16, so the bubble moves to BOTTOM. Only one flip is tried;
            // clamping below handles a bubble that fits on neither side.
            if (side == ArrowSide.TOP && anchorRect.top - offset - bubbleHeight < screenMargin) {
                side = ArrowSide.BOTTOM;
            } else if (side == ArrowSide.BOTTOM && anchorRect.bottom + offset + bubbleHeight > height - screenMargin) {
                side = ArrowSide.TOP;
            } else if (side == ArrowSide.LEFT && anchorRect.left - offset - bubbleWidth < screenMargin) {
                side = ArrowSide.RIGHT;
            } else if (side == ArrowSide.RIGHT && anchorRect.right + offset + bubbleWidth > width - screenMargin) {
                side = ArrowSide.LEFT;
            }
            switch (side) {
                case BOTTOM:
                    // Example: with an anchor centred at x 500, a 300 px bubble and no align
                    // offset, left is 350, centring the bubble under the anchor.
                    left = anchorRect.centerX() - bubbleWidth / 2 + builder.alignOffset;
                    top = anchorRect.bottom + offset;
                    break;
                case LEFT:
                    left = anchorRect.left - offset - bubbleWidth;
                    top = anchorRect.centerY() - bubbleHeight / 2 + builder.alignOffset;
                    break;
                case RIGHT:
                    left = anchorRect.right + offset;
                    top = anchorRect.centerY() - bubbleHeight / 2 + builder.alignOffset;
                    break;
                case TOP:
                default:
                    left = anchorRect.centerX() - bubbleWidth / 2 + builder.alignOffset;
                    top = anchorRect.top - offset - bubbleHeight;
                    break;
            }
            // Keeps the bubble on screen.
            left = Math.max(screenMargin, Math.min(left, width - screenMargin - bubbleWidth));
            // When the bubble is taller than the room left, max wins and the top stays at the
            // margin; the left edge behaves the same way.
            top = Math.max(screenMargin, Math.min(top, height - screenMargin - bubbleHeight));
            bubble.layout(left, top, left + bubbleWidth, top + bubbleHeight);

            // Runs before the arrow is set, because it may replace both drawables.
            updateBackground(bubbleWidth, bubbleHeight);
            // The arrow point is relative to the bubble body, which is inset by the arrow size.
            arrowPoint.set(anchorRect.centerX() - left - arrowSize, anchorRect.centerY() - top - arrowSize);
            // With only the centre fallback there is no real anchor, so the drawables get null
            // instead of a point. Example: an anchor centred at (500, 120), a bubble at (350, 150)
            // and a 20 px arrow give the point (130, -50).
            Point arrow = hasAnchor ? arrowPoint : null;
            if (fillDrawable != null) {
                fillDrawable.setArrow(side, arrowSize, arrow);
            }
            if (shadowDrawable != null) {
                shadowDrawable.setArrow(side, arrowSize, arrow);
            }

            if (overlayView != null) {
                int size = overlayView.getMeasuredWidth();
                // Centres the marker on the anchor, independent of where the bubble ends up.
                int x = anchorRect.centerX() - size / 2;
                int y = anchorRect.centerY() - size / 2;
                overlayView.layout(x, y, x + size, y + size);
            }
        }

        /**
         * The anchor view's rectangle while it is attached, otherwise the anchor bounds, both in
         * this view's coordinates.
         */
        private boolean findAnchorRect(@NonNull Rect out) {
            View anchor = builder.anchorView != null ? builder.anchorView.get() : null;
            int[] own = new int[2];
            // A detached anchor has no valid screen position, so in that case the code falls back
            // to anchorBounds.
            if (anchor != null && anchor.isAttachedToWindow()) {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                getLocationOnScreen(own);
                // Subtracting this view's screen position from the anchor's gives the rect
                // relative to this view.
                out.set(location[0] - own[0], location[1] - own[1],
                        location[0] - own[0] + anchor.getWidth(), location[1] - own[1] + anchor.getHeight());
                return true;
            }
            if (builder.anchorBounds != null) {
                // The bounds are in window coordinates, so they are shifted by this view's window
                // location, not its screen location.
                getLocationInWindow(own);
                out.set(builder.anchorBounds);
                out.offset(-own[0], -own[1]);
                return true;
            }
            return false;
        }

        /**
         * The bubble's fill (gradient or white) over its optional shadow; rebuilt when its size
         * changes, since the gradient depends on it.
         */
        private void updateBackground(int bubbleWidth, int bubbleHeight) {
            // If the size is unchanged, the drawables are kept, so layouts that only move the
            // bubble do not rebuild them.
            if (fillDrawable != null && backgroundWidth == bubbleWidth && backgroundHeight == bubbleHeight) {
                return;
            }
            backgroundWidth = bubbleWidth;
            backgroundHeight = bubbleHeight;
            BubbleModel.BubbleConfig config = new BubbleModel.BubbleConfig();
            config.cornerRadius = builder.cornerRadius;
            // White is the base fill; the gradient, if any, is passed along with it.
            config.fillColor = Color.WHITE;
            config.gradient = builder.gradient;
            config.width = bubbleWidth;
            config.height = bubbleHeight;
            fillDrawable = new RoundedBubbleDrawable(getContext(), config);
            Drawable background;
            if (builder.shadowStyle != null) {
                // The shadow drawable is built from the builder and layered under the fill, so the
                // fill is drawn on top of it.
                shadowDrawable = new TooltipBubbleDrawable(builder);
                background = new LayerDrawable(new Drawable[]{shadowDrawable, fillDrawable});
            } else {
                background = fillDrawable;
            }
            bubble.setBackground(background);
        }
    }
}
