/*
 * Builds a horizontal panel that slides in from the right edge over the current activity's
 * content. On the left is a dark strip with an X button; on the right is a white area with a
 * header (icon, title, one-line body, hidden close button) above an empty bottom area. Subclasses
 * supply the header icon and title through abstract methods called during construction, and may
 * fill menuContainer using createMenu. show detaches the panel from any old parent, starts the
 * slide-in and adds it to the content root, while dismiss slides it out and removes it when the
 * animation ends; the showing flag links the two. refreshLayout recomputes the sizes that depend
 * on orientation.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import java.util.List;

/**
 * Base sliding panel view for campaigns on screen.
 */
public abstract class BaseCampaignPanel extends LinearLayout {
    @Nullable
    protected TextView titleView;
    @Nullable
    protected TextView bodyView;
    @Nullable
    protected ImageButton closeButton;
    /**
     * True when the screen is wider than it is tall. It is set in the constructor and again in
     * refreshLayout, and the builders read it to choose between landscape and portrait sizes.
     */
    protected boolean landscape;
    /**
     * Next view id to hand out. Each builder takes one with idCounter++ so that RelativeLayout
     * rules such as RIGHT_OF and BELOW can refer to sibling views. During construction the close
     * bar gets 1, the header 2, the icon 3 and the title 4, and subclasses keep counting from
     * there.
     */
    protected int idCounter = 1;
    @Nullable
    protected LinearLayout menuContainer;
    @Nullable
    protected RelativeLayout containerLayout;
    @Nullable
    protected RelativeLayout bottomLayout;
    /**
     * True from the start of show until dismiss begins. dismiss clears it before animating, so the
     * callback at the end of the animation can tell whether show was called again in the meantime;
     * isShown reports it.
     */
    private boolean showing;

    /**
     * Notified only when a dismissal was requested with userClicked true and the panel was
     * actually removed from its parent.
     */
    private DismissListener listener;
    @Nullable
    private View dividerView;
    @Nullable
    private ImageView iconView;

    /**
     * Constructs a new BaseCampaignPanel instance.
     *
     * @param context  {@link Context} instance.
     * @param listener {@link DismissListener} instance.
     */
    public BaseCampaignPanel(Context context, DismissListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(LinearLayout.HORIZONTAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        setTag("WALKME_VIEW");

        // All building happens inside one try. On any exception the message is logged and the
        // panel stays partly built, with later fields left null, which is why the other methods
        // check them for null.
        try {
            Point screenSize = ViewUtils.getScreenSize();
            landscape = screenSize.x > screenSize.y;

            LinearLayout.LayoutParams params;

            // The close bar is added first, so it is the leftmost child of this horizontal layout.
            // With zero widths, its weight of 1 against the content area's 6.5 gives it 1/7.5 of
            // the panel width, about 13%.
            addView(createCloseBar(context));

            containerLayout = createHeaderLayout(context);

            // A 1dp grey line along the bottom of the header, inset 15dp on both sides.
            dividerView = new View(context);
            dividerView.setBackgroundColor(Color.parseColor("#7f7f7f"));
            RelativeLayout.LayoutParams dividerParams =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1));
            dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dividerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            dividerParams.leftMargin = ViewUtils.dpToPx(15);
            dividerParams.rightMargin = ViewUtils.dpToPx(15);
            containerLayout.addView(dividerView, dividerParams);

            // Passing false shows the line and leaves the header at elevation 0; see
            // setDividerVisible.
            setDividerVisible(false);

            RelativeLayout contentLayout = new RelativeLayout(context);
            contentLayout.setBackgroundColor(Color.WHITE);

            params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 6.5f;
            addView(contentLayout, params);

            // The header keeps the RelativeLayout params set in createHeaderLayout (full width,
            // top-aligned), and its id lets the bottom area be placed below it.
            contentLayout.addView(containerLayout);

            bottomLayout = new RelativeLayout(context);
            bottomLayout.setBackgroundColor(Color.WHITE);

            // The bottom area fills the rest of the content area below the header, down to 1dp
            // above the bottom edge.
            RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            bottomLayoutParams.addRule(RelativeLayout.BELOW, containerLayout.getId());
            bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bottomLayoutParams.leftMargin = ViewUtils.dpToPx(0);
            bottomLayoutParams.bottomMargin = ViewUtils.dpToPx(1);

            contentLayout.addView(bottomLayout, bottomLayoutParams);
            setClickable(true);

            ViewCompat.setElevation(this, 10);

            // If the panel is detached from its window while still marked as showing, close runs
            // so the dismissal path clears the flag. Subclasses that override close get their own
            // version called here.
            this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (showing) {
                        close();
                    }
                }
            });
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    /**
     * Creates menu item view with the icon.
     *
     * @param context       {@link Context} instance.
     * @param title         item title.
     * @param iconUrl       icon key.
     * @param clickListener {@link OnClickListener} instance.
     */
    @NonNull
    private RelativeLayout createMenuItem(Context context, String title, @NonNull String iconUrl, @Nullable OnClickListener clickListener) {
        // Each item stacks a 24dp icon, 10dp from the top, over a 14dp-tall centred title 8dp
        // above the bottom. The zero width with weight 1 makes every item in a menu share its
        // width equally, so two items in the 240dp landscape menu get 120dp each.
        RelativeLayout bottomMenuItem = new RelativeLayout(context);
        TextView menuItemTitle = new TextView(context);
        menuItemTitle.setText(title);
        menuItemTitle.setTextColor(Color.parseColor("#202225"));
        menuItemTitle.setTextSize(11.0f);
        menuItemTitle.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(14));
        layoutParams.bottomMargin = ViewUtils.dpToPx(8);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomMenuItem.addView(menuItemTitle, layoutParams);

        ImageView imageView = new ImageView(context);
        layoutParams =
                new RelativeLayout.LayoutParams(ViewUtils.dpToPx(24), ViewUtils.dpToPx(24));
        layoutParams.topMargin = ViewUtils.dpToPx(10);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomMenuItem.addView(imageView, layoutParams);
        ImageLoader.getInstance().loadImage(iconUrl, imageView);

        bottomMenuItem.setOnClickListener(clickListener);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;

        bottomMenuItem.setLayoutParams(params);
        return bottomMenuItem;
    }

    /**
     * Creates the side bar with the close button.
     *
     * @param context {@link Context} instance.
     */
    @NonNull
    private RelativeLayout createCloseBar(Context context) {
        RelativeLayout closeBar = new RelativeLayout(context);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        closeBar.setLayoutParams(layoutParams);

        closeBar.setBackgroundColor(ViewUtils.scaleColorAlpha(Color.BLACK, 0.7f));
        closeBar.setId(idCounter++);
        // The X button sits 34dp from the top and spans the bar's width. Tapping it calls
        // dismiss(true), so the dismiss listener is notified once the slide-out ends.
        Button button = new Button(context);
        button.setText("X");
        button.setTextColor(Color.parseColor("#aabed2"));
        button.setTextSize(20.0f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
        RelativeLayout.LayoutParams layoutParams2 =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams2.topMargin = ViewUtils.dpToPx(34);
        closeBar.addView(button, layoutParams2);
        return closeBar;
    }

    /**
     * Creates slide animator for this panel.
     *
     * @param openState indicate whether view is intended to be opened or
     *                  closed.
     */
    @Nullable
    private ObjectAnimator createSlideAnimator(boolean openState) {
        try {
            Point screenSize = ViewUtils.getScreenSize();
            // Slides along the X axis between the screen width and 0. On a 1080px-wide screen,
            // opening goes from 1080 to 0 and closing from 0 to 1080, over 300ms with a
            // decelerating curve. Any exception is logged and null is returned, and callers then
            // start no animation.
            PropertyValuesHolder translationAnimation =
                    PropertyValuesHolder.ofFloat(LinearLayout.TRANSLATION_X, openState ? screenSize.x : 0.0f, openState ? 0.0f : screenSize.x);
            ObjectAnimator ret = ObjectAnimator.ofPropertyValuesHolder(this, translationAnimation);
            ret.setDuration(300);
            ret.setInterpolator(new LinearOutSlowInInterpolator());
            return ret;
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }

        return null;
    }

    /**
     * Creates header layout.
     *
     * @param context {@link Context} instance.
     */
    @NonNull
    private RelativeLayout createHeaderLayout(Context context) {
        RelativeLayout ret = new RelativeLayout(context);
        ret.setId(idCounter++);
        // Header height depends on orientation: 96dp in landscape and 200dp in portrait.
        // refreshLayout later updates this same height.
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(landscape ? 96 : 200));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ret.setLayoutParams(layoutParams);
        ret.setBackgroundColor(Color.WHITE);

        layoutParams =
                new RelativeLayout.LayoutParams(ViewUtils.dpToPx(64), ViewUtils.dpToPx(64));

        // The 64dp icon is centred vertically in the short landscape header but pinned 40dp from
        // the top in portrait; refreshLayout rebuilds these same params.
        if (landscape) {
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.topMargin = ViewUtils.dpToPx(40);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = ViewUtils.dpToPx(16);
        // createIcon and, below, getMainTitle are abstract and run from the base constructor.
        // Subclass overrides therefore run before the subclass's own fields are assigned and must
        // not depend on them. Tapping the icon dismisses the panel as a user dismissal.
        iconView = this.createIcon(context);
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });

        iconView.setId(idCounter++);
        ret.addView(iconView, layoutParams);
        titleView = new TextView(context);
        titleView.setId(idCounter++);
        titleView.setTextColor(Color.parseColor("#aabed2"));
        titleView.setTextSize(20.0f);
        titleView.setText(getMainTitle());
        // The title is 200dp by 24dp beside the icon with their top edges aligned. The body goes
        // under it with the same left edge, on one line, ellipsized at the end.
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), ViewUtils.dpToPx(24));
        layoutParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
        layoutParams.leftMargin = ViewUtils.dpToPx(5);
        ret.addView(titleView, layoutParams);
        bodyView = new TextView(context);
        bodyView.setTextColor(Color.BLACK);
        bodyView.setTextSize(24.0f);
        bodyView.setTypeface(null, Typeface.BOLD);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        bodyView.setMaxLines(1);
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), ViewUtils.dpToPx(40));
        layoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
        ret.addView(bodyView, layoutParams);

        // The close button starts GONE; only subclasses make it visible and give it a click
        // action. Its -9dp right margin pushes it partly past the header's right edge, and its top
        // margin depends on orientation (6dp in landscape, 24dp in portrait).
        closeButton = new ImageButton(context);
        closeButton.setVisibility(View.GONE);
        closeButton.setBackground(null);
        ImageLoader.getInstance().loadImage(IconKeys.ICON_CLOSE, closeButton);

        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(66), ViewUtils.dpToPx(66));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.topMargin = ViewUtils.dpToPx(landscape ? 6 : 24);
        layoutParams.rightMargin = ViewUtils.dpToPx(-9);
        ret.addView(closeButton, layoutParams);
        return ret;
    }

    /**
     * Creates icon view for the header.
     *
     * @param context {@link Context} instance.
     */
    @NonNull
    protected abstract ImageView createIcon(Context context);

    /**
     * A header icon: the SDK icon under the given key, centred on a round background.
     */
    @NonNull
    protected static ImageView createRoundIcon(Context context, String iconKey) {
        ImageView view = SdkUtils.createImageView(ViewUtils.dpToPx(1), iconKey, null, context);
        // The image view gets an oval background in the theme's icon colour, and CENTER_INSIDE
        // keeps the icon centred and no larger than the view.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor(DialogTheme.ICON_BACKGROUND));
        ViewUtils.setViewBackground(view, shape);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return view;
    }

    /**
     * Creates horizontal menu.
     *
     * @param ctx         {@link Context} instance.
     * @param menuEntries list of {@link MenuEntry} instances.
     */
    @NonNull
    protected LinearLayout createMenu(Context ctx, @NonNull List<MenuEntry> menuEntries) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Items are added left to right in list order, and an empty list gives an empty layout.
        // The layout is returned unattached.
        for (MenuEntry item : menuEntries) {
            RelativeLayout menuItem = createMenuItem(ctx, item.getTitle(), item.getIconKey(), item.getListener());
            layout.addView(menuItem);
        }

        RelativeLayout.LayoutParams params;

        // Landscape gives a 240dp by 64dp strip centred vertically, 48dp from the right; portrait
        // gives a full-width 72dp strip at the header's bottom. refreshLayout repeats this choice
        // for menuContainer.
        if (landscape) {
            params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(240), ViewUtils.dpToPx(64));
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.rightMargin = ViewUtils.dpToPx(48);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(72));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.setLayoutParams(params);

        return layout;
    }

    public void dismiss(final boolean userClicked) {
        // Clears showing first, then slides the panel out. When the animation ends, the panel is
        // removed only if show was not called meanwhile (showing still false) and it still has a
        // parent. The listener is notified only when userClicked is true and that removal
        // happened.
        showing = false;

        try {
            ObjectAnimator animator = createSlideAnimator(false);
            if (animator != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!showing && getParent() != null) {
                            ((ViewGroup) getParent()).removeView(BaseCampaignPanel.this);

                            if (userClicked && listener != null) {
                                listener.onDismissed();
                            }
                        }
                    }
                });
                animator.start();
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    /**
     * Attaches view to the root view.
     */
    public void show() {
        try {
            // Removing the panel from any old parent first lets show be called again without
            // addView failing because the view already has a parent.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }

            // Set before any animation, so a pending dismiss callback sees it and leaves the panel
            // in place.
            showing = true;

            ViewGroup rootView = ViewUtils.getContentGroup();
            if (rootView != null) {
                Activity activity = AppContext.getInstance().getCurrentActivity();

                Point screenSize = ViewUtils.getUsableSize(rootView);
                // The panel is pushed down by the status bar height only when the current activity
                // has an action bar; otherwise it starts at the top of the root.
                int statusBarTop = 0;

                if (SdkUtils.hasActionBar(activity)) {
                    statusBarTop = ViewUtils.getStatusBarHeight(activity);
                }

                // The animator sets translationX to the screen width at its start, so the panel
                // enters off-screen to the right and slides to 0 once added.
                ObjectAnimator animator = createSlideAnimator(true);
                if (animator != null) {
                    animator.start();
                }

                MarginLayoutParams params;
                // A FrameLayout root on API 23 or lower gets FrameLayout params; any other root
                // gets RelativeLayout params aligned to the top. In both cases the panel takes the
                // root's usable size, for example 1080 by 1794 px, shifted down by the status bar
                // height when one applies.
                if (rootView instanceof FrameLayout && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    params = new FrameLayout.LayoutParams(screenSize.x, screenSize.y);
                    ((FrameLayout.LayoutParams) params).topMargin = statusBarTop;
                } else {
                    params = new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);
                    ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.topMargin = statusBarTop;
                }

                rootView.addView(this, params);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    protected void setDividerVisible(boolean visible) {
        // Acts only when visible differs from the line's current hidden state. With visible true
        // the line is hidden and the header is raised to elevation 20; with false the line shows
        // and the elevation returns to 0. Nothing happens before the header and line exist.
        if (containerLayout != null && dividerView != null) {
            try {
                if (visible != (dividerView.getVisibility() == View.INVISIBLE)) {
                    dividerView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                    ViewCompat.setElevation(containerLayout, visible ? 20.0f : 0.0f);
                }
            } catch (Exception ex) {
                WalkMeLogger.logError(ex.getMessage());
            }
        }
    }

    @Override
    public boolean isShown() {
        return showing;
    }

    /**
     * Behaves like a user dismissal: the listener is notified once the panel is removed. The
     * detach listener calls this.
     */
    public void close() {
        dismiss(true);
    }

    /**
     * Re-reads the screen size and reapplies each size that depends on orientation: icon position,
     * close button top margin, header height and menu placement. The close button and header
     * params are changed in place, while the icon and menu get new params objects.
     */
    public void refreshLayout() {
        Point screenSize = ViewUtils.getScreenSize();
        landscape = screenSize.x > screenSize.y;

        if (iconView != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewUtils.dpToPx(64), ViewUtils.dpToPx(64));

            if (landscape) {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.topMargin = ViewUtils.dpToPx(40);
            }

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.leftMargin = ViewUtils.dpToPx(16);
            iconView.setLayoutParams(layoutParams);
        }

        if (closeButton != null) {
            // The cast holds because the button was added to the header with RelativeLayout
            // params.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            layoutParams.topMargin = ViewUtils.dpToPx(landscape ? 6 : 24);
        }

        if (containerLayout != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
            layoutParams.height = ViewUtils.dpToPx(landscape ? 96 : 200);
        }

        if (menuContainer != null) {
            RelativeLayout.LayoutParams params;

            if (landscape) {
                params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(240), ViewUtils.dpToPx(64));
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.rightMargin = ViewUtils.dpToPx(48);
            } else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(72));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            menuContainer.setLayoutParams(params);
        }
    }

    @NonNull
    protected abstract String getMainTitle();

    /**
     * Class that represents menu entry.
     */
    public static class MenuEntry {
        private String title;
        private String iconKey;
        /**
         * Passed straight to the item's setOnClickListener; may be null.
         */
        @Nullable
        private OnClickListener listener;

        /**
         * Constructs a new MenuEntry instance.
         *
         * @param title    menu entry title.
         * @param iconKey  menu entry icon key.
         * @param listener menu entry click listener.
         */
        public MenuEntry(String title, String iconKey, @Nullable OnClickListener listener) {
            this.title = title;
            this.iconKey = iconKey;
            this.listener = listener;
        }

        /**
         * Gets the title.
         *
         * @return the title.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Gets the iconKey.
         *
         * @return the iconKey.
         */
        public String getIconKey() {
            return iconKey;
        }

        /**
         * Gets the listener.
         *
         * @return the listener.
         */
        @Nullable
        public OnClickListener getListener() {
            return listener;
        }
    }

    /**
     * Listener notified when the panel is dismissed.
     */
    public interface DismissListener {
        /**
         * Called after the panel has been removed by a dismissal made with userClicked true.
         */
        void onDismissed();
    }
}
