/*
 * Turns a promotion's container item into an Android view, choosing a builder from the container's
 * type string. Lists and onboarding lists become a DividerRecyclerView fed by an adapter. List
 * rows, survey items and any other type become a RelativeLayout with one view per child, and a
 * carousel becomes a TabbedSlider pager. Each builder first styles its root with
 * PromotionItemViewFactory.applyBackground against the parent's params, then passes the params
 * that call left on the root to the children or the adapter. Child views come from
 * PromotionItemViewFactory.createView, and any exception while building is logged and yields null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.json.JSONObject;

/**
 * Stateless: every method is static and builds a new view tree on each call.
 */
public class ContainerViewFactory {

    /**
     * Returns null, after logging, when item is not a ContainerComponent (the cast throws) or when
     * any builder throws, so callers must handle a null view. The style is parsed once from the
     * container's properties and handed to whichever builder runs, and itemListener is passed
     * through unchanged to children and adapters.
     */
    @Nullable
    public static View createView(@NonNull Context context, @NonNull WMPromotionObject promotion, PromotionItem item, RelativeLayout.LayoutParams parentLayout, @Nullable CtaView.CtaListener itemListener) {
        View createdView = null;
        try {
            ContainerComponent container = (ContainerComponent) item;
            PromotionStyle viewStyle = ViewStyleParser.parseStyle(container.getProperties());
            // A null type falls through to the default plain container layout.
            String str = container.getContainerType() != null ? container.getContainerType() : "";
            // Matching uses String equality, so it is exact and case-sensitive; an unlisted value
            // such as "List" or "grid" gets the default plain container.
            switch (str) {
                case "onboarding-list":
                    createdView = buildOnboardingList(context, promotion, container, parentLayout, itemListener, viewStyle);
                    break;
                case "list":
                    createdView = buildList(context, promotion, container, parentLayout, itemListener, viewStyle);
                    break;
                // Onboarding rows, list headers and plain list rows all share the buildListItem
                // layout.
                case "onboarding-list-item":
                case "list-header":
                case "list-item":
                    createdView = buildListItem(context, promotion, container, parentLayout, itemListener, viewStyle);
                    break;
                case "survey-item":
                    createdView = buildSurveyItem(context, promotion, container, parentLayout, itemListener, viewStyle);
                    break;
                case "carousel":
                    createdView = buildCarousel(context, promotion, container, parentLayout, itemListener, viewStyle);
                    break;
                default: {
                    RelativeLayout relativeLayout = new RelativeLayout(context);
                    PromotionItemViewFactory.applyBackground(relativeLayout, parentLayout, viewStyle);
                    List<PromotionItem> items = container.getChildren();
                    if (items != null) {
                        for (PromotionItem child : items) {
                            // Children are laid out against this container's params as set by
                            // applyBackground, so applyBackground must run first.
                            relativeLayout.addView(PromotionItemViewFactory.createView(context, promotion, child, (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(), false, itemListener));
                        }
                    }
                    createdView = relativeLayout;
                    break;
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
            createdView = null;
        }
        return createdView;
    }

    /**
     * Builds a scrolling list: a DividerRecyclerView that uses the style's outline as its divider,
     * with a PromotionAdapter over the children. When the container has no children, no adapter is
     * set and the list stays empty.
     */
    @NonNull
    private static View buildList(Context context, @NonNull WMPromotionObject promotion, @NonNull ContainerComponent container, RelativeLayout.LayoutParams parentLayoutParams, @Nullable CtaView.CtaListener itemClickListener, @NonNull PromotionStyle viewStyle) {
        // 2 and 1 are passed as the scrollbar position. Right-to-left promotions use 1 so the
        // scrollbar sits on the opposite side.
        int direction = 2;
        DividerRecyclerView recyclerView = new DividerRecyclerView(context);
        // A failure in any call of this block skips its remaining styling steps, but the
        // background and the adapter are still applied below.
        try {
            if (viewStyle.getOutline() != null) {
                recyclerView.setDivider(viewStyle.getOutline());
            }
            recyclerView.setVerticalScrollBarEnabled(true);
            // Any direction other than exactly "rtl" gets 2, including "RTL". A null direction
            // throws here and is caught, so the scrollbar position is never set.
            if (!promotion.getDirection().equals("rtl")) {
                direction = 2;
            } else {
                direction = 1;
            }
            recyclerView.setVerticalScrollbarPosition(direction);
        } catch (Throwable throwable) {
            WalkMeLogger.logError(throwable.getMessage());
        }
        PromotionItemViewFactory.applyBackground(recyclerView, parentLayoutParams, viewStyle);
        if (container.getChildren() != null) {
            // The adapter receives the params set by applyBackground just above, so the order
            // matters.
            recyclerView.setAdapter(new PromotionAdapter(context, container.getChildren(), promotion, (RelativeLayout.LayoutParams) recyclerView.getLayoutParams(), itemClickListener));
        }
        return recyclerView;
    }

    /**
     * Builds a checklist: a RelativeLayout holding an optional status TextView, an optional
     * horizontal ProgressBar and a DividerRecyclerView placed below them. The list's
     * ChecklistAdapter receives both views, null when hidden, together with the raw container
     * properties. The progress settings are read from the "progressBar" object in those
     * properties.
     */
    @NonNull
    private static View buildOnboardingList(Context context, @NonNull WMPromotionObject promotion, @NonNull ContainerComponent container, RelativeLayout.LayoutParams parentLayoutParams, @Nullable CtaView.CtaListener itemClickListener, @NonNull PromotionStyle viewStyle) {
        TextView actualOnborading;
        ProgressBar progressBar;
        RelativeLayout parentContainer = new RelativeLayout(context);
        boolean showText = false;
        PromotionItemViewFactory.applyBackground(parentContainer, parentLayoutParams, viewStyle);
        // Re-sets the params that applyBackground already assigned. This changes nothing, but the
        // params are required below.
        parentContainer.setLayoutParams((RelativeLayout.LayoutParams) parentContainer.getLayoutParams());

        // bar_offset becomes the list's top margin as given, in pixels, with no dp conversion
        // here; missing keys leave 0 and false.
        int barOffset = 0;
        boolean showProgress = false;
        try {
            // A null properties object throws on the next line; the catch keeps the defaults, so
            // both the text and the bar stay hidden.
            JSONObject properties = container.getProperties();
            JSONObject progressBarObj = properties.optJSONObject("progressBar");
            if (progressBarObj != null) {
                showProgress = progressBarObj.optBoolean("show");
                showText = progressBarObj.optBoolean("showText");
                barOffset = progressBarObj.optInt("bar_offset");
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to get progress Bar params " + e.getMessage());
        }

        // The text and bar views are created only when enabled. The adapter is given null for any
        // that were hidden.
        if (showText) {
            actualOnborading = new TextView(context);
            // The fixed ids let the list's BELOW rule refer to these views.
            actualOnborading.setId(R.id.abbi_walk_onBoarding_text);
            parentContainer.addView(actualOnborading);

        } else {
            actualOnborading = null;
        }
        if (showProgress) {
            // The horizontal style gives a bar that can show progress; the default ProgressBar
            // style is a spinner.
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(R.id.abbi_walk_onBoarding_progressBar);
            parentContainer.addView(progressBar);
        } else {
            progressBar = null;
        }

        // -2 is WRAP_CONTENT for both dimensions. The list is offset below the progress bar if
        // present, otherwise below the text.
        RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
        // With the bar shown and bar_offset 12, the list sits 12 px below the bar. When neither
        // view is shown, no BELOW rule is added and the list sits 12 px from the container's top.
        listLayoutParams.topMargin = barOffset;
        if (progressBar != null) {
            listLayoutParams.addRule(RelativeLayout.BELOW, progressBar.getId());
        } else if (actualOnborading != null) {
            listLayoutParams.addRule(RelativeLayout.BELOW, actualOnborading.getId());
        }

        // Same divider and scrollbar setup as buildList; a null direction is likewise caught and
        // logged.
        DividerRecyclerView recyclerView = new DividerRecyclerView(context);
        try {
            if (viewStyle.getOutline() != null) {
                recyclerView.setDivider(viewStyle.getOutline());
            }
            recyclerView.setVerticalScrollBarEnabled(true);
            recyclerView.setVerticalScrollbarPosition(!promotion.getDirection().equals("rtl") ? 2 : 1);
        } catch (Throwable throwable) {
            WalkMeLogger.logError(throwable.getMessage());
        }
        // applyBackground assigns the list's params, which the adapter reads. setLayoutParams
        // later replaces them for placement inside the parent.
        PromotionItemViewFactory.applyBackground(recyclerView, parentLayoutParams, viewStyle);
        // Without children no adapter is set, but any text and bar views created above remain in
        // the layout.
        if (container.getChildren() != null) {
            recyclerView.setAdapter(new ChecklistAdapter(context, container.getChildren(), promotion, (RelativeLayout.LayoutParams) recyclerView.getLayoutParams(), itemClickListener, actualOnborading, progressBar, container.getProperties()));
        }
        // After this the style's own size and margins no longer apply to the list view itself: it
        // is WRAP_CONTENT in both dimensions, and only the adapter holds the styled params.
        recyclerView.setLayoutParams(listLayoutParams);
        parentContainer.addView(recyclerView);
        return parentContainer;
    }

    /**
     * Builds one list row: a RelativeLayout with zero margins whose children are each created and
     * then styled again against the row's params. A child whose view comes back null is skipped
     * rather than added.
     */
    @NonNull
    private static View buildListItem(Context context, WMPromotionObject promotion, @NonNull ContainerComponent container, RelativeLayout.LayoutParams parentLayoutParams, @Nullable CtaView.CtaListener itemClickListener, @NonNull PromotionStyle viewStyle) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        PromotionItemViewFactory.applyBackground(relativeLayout, parentLayoutParams, viewStyle);
        // The cast and setMargins need applyBackground to have left RelativeLayout.LayoutParams on
        // the row; otherwise the exception reaches createView, which then returns null.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        // Margins are cleared so list rows sit flush inside the list regardless of the style's
        // margins.
        layoutParams.setMargins(0, 0, 0, 0);
        // Setting the params again makes the row request a new layout with the cleared margins.
        relativeLayout.setLayoutParams(layoutParams);
        List<PromotionItem> children = container.getChildren();
        if (children != null) {
            for (PromotionItem item : children) {
                // Each child's style is applied a second time after creation, using this row's
                // params.
                PromotionStyle style = ViewStyleParser.parseStyle(item.getProperties());
                View createView = PromotionItemViewFactory.createView(context, promotion, item, (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(), false, itemClickListener);
                if (createView != null) {
                    PromotionItemViewFactory.applyBackground(createView, (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(), style);
                    relativeLayout.addView(createView);
                }
            }
        }
        return relativeLayout;
    }

    /**
     * Builds a survey item as a RelativeLayout of its children. Unlike buildListItem, it keeps the
     * style's margins and applies no second styling to the children.
     */
    @NonNull
    private static View buildSurveyItem(Context context, WMPromotionObject promotion, @NonNull ContainerComponent container, RelativeLayout.LayoutParams parentLayoutParams, @Nullable CtaView.CtaListener itemClickListener, @NonNull PromotionStyle viewStyle) {
        RelativeLayout parent = new RelativeLayout(context);
        PromotionItemViewFactory.applyBackground(parent, parentLayoutParams, viewStyle);
        List<PromotionItem> children = container.getChildren();
        if (children != null) {
            for (PromotionItem item : children) {
                // Form widgets inherit the container's screen size before creation so they can
                // size themselves from it.
                if (item instanceof FormWidget) {
                    item.setScreenSize(container.getScreenSize());
                }
                parent.addView(PromotionItemViewFactory.createView(context, promotion, item, (RelativeLayout.LayoutParams) parent.getLayoutParams(), false, itemClickListener));
            }
        }
        return parent;
    }

    /**
     * Builds a carousel: a RelativeLayout holding a TabbedSlider pager whose PromotionPagerAdapter
     * gets the carousel's children. The promotion's direction is passed to both the slider and the
     * adapter.
     */
    @NonNull
    private static View buildCarousel(@NonNull Context context, @NonNull WMPromotionObject promotion, ContainerComponent container, RelativeLayout.LayoutParams parentLayoutParams, @Nullable CtaView.CtaListener itemClickListener, @NonNull PromotionStyle viewStyle) {
        RelativeLayout parent = new RelativeLayout(context);
        PromotionItemViewFactory.applyBackground(parent, parentLayoutParams, viewStyle);
        // A "carousel" type must be a CarouselComponent, otherwise the cast throws and createView
        // returns null.
        CarouselComponent carousel = (CarouselComponent) container;
        ViewPager pager = new TabbedSlider(context, promotion.getDirection(), carousel, itemClickListener);
        // The pager is added before its adapter is set; without children it stays without an
        // adapter.
        parent.addView(pager);
        if (carousel.getChildren() != null) {
            pager.setAdapter(new PromotionPagerAdapter(context, carousel.getChildren(), promotion, (RelativeLayout.LayoutParams) parent.getLayoutParams(), itemClickListener, promotion.getDirection()));
        }
        return parent;
    }
}
