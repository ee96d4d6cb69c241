/*
 * A page-by-page carousel over a CarouselComponent's children that counts how many times each page
 * has been shown and reports every change to a CtaListener. Pages change by swiping, detected in
 * onPageScrolled, or by navigate-button events from the EventBus. Both paths run the same
 * sequence: report the old page left, shift previousPage and currentPage, count the new page, and
 * report it shown. When attached, it jumps to the start page, mirrors itself for right-to-left,
 * and can add a row of dot indicators whose alpha tracks the current page.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabbedSlider extends ViewPager implements EventBus.BusListener, CtaView, ViewPager.OnPageChangeListener {

    /**
     * Weak, so the slider does not keep the component alive; the current slide is written back
     * only while the component is still reachable.
     */
    private WeakReference<CarouselComponent> slideDataRef;
    private String direction;
    private Boolean swipeEnabled;
    private CtaView.CtaListener ctaListener;
    private ArrayList<Integer> pageViewCounts;
    /**
     * Starts at -1, so the first shown report has no previous page.
     */
    private Integer previousPage = -1;
    private Integer currentPage;
    private Boolean showIndicators;
    @Nullable
    private Integer indicatorColor;
    private int startPage;
    @Nullable
    private TabLayout tabLayout;


    public TabbedSlider(@NonNull Context context, String direction, @NonNull CarouselComponent carouselComponent, @Nullable CtaView.CtaListener ctaListener) {
        super(context);
        slideDataRef = new WeakReference<CarouselComponent>(carouselComponent);
        this.direction = direction;
        this.swipeEnabled = carouselComponent.isSwipeEnabled();

        int length = 0;
        List<PromotionItem> childElements = carouselComponent.getChildren();
        if (childElements != null) {
            length = carouselComponent.getChildren().size();
        }


        pageViewCounts = new ArrayList<>();
        // One view counter per child element, and at least one so that page 0 can always be
        // counted.
        for (int i = 0; i < Math.max(length, 1); i++) {
            pageViewCounts.add(i, 0);
        }
        currentPage = 0;
        EventBus.getInstance().subscribe(this, "walkme.sdk.NAVIGATE_BUTTON_PRESSED");
        // Page 0 is counted as viewed at construction, so the first report carries a count of 1.
        pageViewCounts.set(currentPage, pageViewCounts.get(currentPage) + 1);
        this.showIndicators = carouselComponent.hasIndicators();
        this.indicatorColor = carouselComponent.getIndicatorColor();
        this.startPage = carouselComponent.getStartPage();


        if (ctaListener != null) {
            setCtaListener(ctaListener);
        }

        // Reports page 0 as shown, with previous -1 and count 1, only when a listener was passed
        // in; setCtaListener just stores the listener and reports nothing.
        notifyPageSelected();

    }


    /**
     * Writes the current page back to the component first, then hands the listener the current
     * page, previous page and that page's view count.
     */
    private void notifyPageSelected() {
        if (slideDataRef.get() != null) {
            slideDataRef.get().setCurrentSlide(currentPage);
        }
        if (ctaListener != null) {
            ctaListener.onSlideShown(currentPage, previousPage, pageViewCounts.get(currentPage));
        }
    }

    private void updateTabAlpha(int position) {
        try {
            if (showIndicators && tabLayout != null) {
                // The TabLayout's first child is read as the container holding the tab views.
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View tab = vg.getChildAt(i);

                    if (position == i) {
                        tab.setAlpha(1f);
                    } else {
                        tab.setAlpha(0.4f);
                    }

                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("Cant update tab layout indicators");
        }
    }

    private void notifyPageLeft() {
        if (ctaListener != null) {
            ctaListener.onSlideLeft(currentPage, previousPage, pageViewCounts.get(currentPage));
        }
    }

    @Override
    public void onEvent(@NonNull String eventName, @NonNull Bundle data) {
        try {


            // For example, on page 0 with counts [1, 0, 0], Next reports page 0 left, moves to
            // page 1, makes the counts [1, 1, 0] and reports page 1 shown with previous 0 and
            // count 1. Any slide value other than Previous moves forward, and a missing value
            // throws and is only logged.
            if (eventName.equals("walkme.sdk.NAVIGATE_BUTTON_PRESSED")) {
                notifyPageLeft();
                previousPage = currentPage;

                String whichEvent = data.getString("Slide");
                if (whichEvent.equals("Previous")) {
                    setCurrentItem(getCurrentItem() - 1);
                } else {
                    setCurrentItem(getCurrentItem() + 1);
                }
                // currentPage is read back from the pager rather than computed. Setting it here
                // means that when the scroll settles, onPageScrolled sees no change and does not
                // count the page again.
                currentPage = getCurrentItem();
                updateTabAlpha(currentPage);
                pageViewCounts.set(currentPage, pageViewCounts.get(currentPage) + 1);
                notifyPageSelected();
            }

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

    }

    /**
     * The slider has no CTA of its own, so its text is empty and its ids are zero.
     */
    @Override
    public String getCta() {
        return "";
    }

    @Override
    public long getCtaId() {
        return 0;
    }

    public long getPromotionId() {
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Jumps to the configured start page each time the view is attached.
        setCurrentItem(startPage);

        final String pageDirection = direction;
        if (pageDirection != null && pageDirection.equals("rtl")) {
            // Right-to-left carousels are mirrored by rotating 180 degrees around the Y axis; the
            // indicator row gets the same rotation so its dots line up with the pages.
            this.setRotationY(180f);
        }

        try {
            if (showIndicators) {
                // The parent must be a RelativeLayout; otherwise the cast throws, is logged, and
                // no indicators appear.
                RelativeLayout root = (RelativeLayout) getParent();

                TabLayout tLayout = new TabLayout(getContext());
                tLayout.setTabGravity(TabLayout.GRAVITY_CENTER);


                tLayout.setSelectedTabIndicatorHeight(0);
                // An 18dp-tall row pinned to the bottom centre of the parent.
                RelativeLayout.LayoutParams coords = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(18));
                coords.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                coords.addRule(RelativeLayout.CENTER_HORIZONTAL);

                root.addView(tLayout, coords);
                tLayout.setupWithViewPager(this, true);
                if (pageDirection != null && pageDirection.equals("rtl")) {
                    tLayout.setRotationY(180f);
                }
                setTabLayout(tLayout);
            }
        } catch (Throwable t) {
            WalkMeLogger.logError(t.getMessage());
        }
    }


    /**
     * With swiping disabled, neither interception nor touch handling consumes anything, so pages
     * change only through navigate events.
     */
    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        try {
            // A page change is recognised only when the scroll rests exactly on a page (offset 0)
            // other than currentPage, so in-between scroll frames are ignored.
            if ((position != currentPage) && positionOffset == 0) {
                //this is the page changing

                updateTabAlpha(position);
                notifyPageLeft();
                previousPage = currentPage;
                currentPage = position;
                pageViewCounts.set(currentPage, pageViewCounts.get(currentPage) + 1);
                notifyPageSelected();

            }
        } catch (Exception e) {
            WalkMeLogger.logException(e);
        }
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setTabLayout(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
        setTabLayoutIndicator(0);
    }

    /**
     * Each tab becomes an 8dp circle with 4dp margins. Both states share one colour and differ
     * only in alpha: 1 for the selected dot and 0.4 for the rest.
     */
    private void setTabLayoutIndicator(int defaultIndex) {
        try {
            if (showIndicators && tabLayout != null) {
                ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
                ShapeDrawable circleDrawableDisabled = new ShapeDrawable(new OvalShape());
                if (indicatorColor != null) {

                    circleDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                    circleDrawableDisabled.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                }


                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View tab = vg.getChildAt(i);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(8), ViewUtils.dpToPx(8));
                    layoutParams.setMargins(ViewUtils.dpToPx(4), ViewUtils.dpToPx(4), ViewUtils.dpToPx(4), ViewUtils.dpToPx(4));
                    tab.setLayoutParams(layoutParams);

                    if (defaultIndex == i) {
                        tab.setAlpha(1f);
                        tab.setBackground(circleDrawable);
                    } else {
                        tab.setAlpha(0.4f);
                        tab.setBackground(circleDrawableDisabled);
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Cant draw tab layout indicators");
        }
    }
}
