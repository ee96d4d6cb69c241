/*
 * Shows a promotion's steps as a scrollable grid of cells and turns taps into step selection, edit
 * requests or selection-change callbacks. The constructor preloads icons and binds the promotion:
 * it treats it as a StepPromotion, builds a FlowGrid from its steps, wraps that in a
 * PromotionGridAdapter, then lays out a RecyclerView inside bottomLayout, wrapped in a
 * SwipeRefreshLayout in grid mode 0. Cell taps arrive through onCellTapped, and short taps on the
 * list background are sent there with a null point. The grid, adapter and selected cell are state
 * shared by show, selectItem, updateCellValue and refreshLayout, and each of these calls
 * notifyDataSetChanged so the adapter redraws.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.sideViews.graph.WMFixedGridLayoutManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

public abstract class GridPromotionView extends BaseCampaignPanel implements FlowContainer.CellListener {

    private PromotionListener listener;

    /**
     * Gates edit requests in onCellTapped and is passed to the adapter as its expanded flag.
     */
    private boolean dismissible;

    private WMPromotionObject promotionObject;

    @Nullable
    private FlowGrid grid;

    /**
     * Last cell tapped. A second tap on the same cell confirms it; show clears it.
     */
    @Nullable
    private ChoiceCell selectedCell;

    @Nullable
    private SwipeRefreshLayout refreshLayout;

    @Nullable
    private RecyclerView recyclerView;

    @Nullable
    private PromotionGridAdapter adapter;

    // to filter onClick from swipe gesture
    private Point touchDownPoint;
    /**
     * Set on ACTION_DOWN together with touchDownPoint. An ACTION_UP within 500 ms and under 100 px
     * on both axes counts as a background tap.
     */
    private long lastTouchTime;
    /**
     * Running sum of vertical scroll deltas that drives the divider. In mode 0 it starts at 40dp,
     * so the divider appears after about 40dp more scrolling; the threshold is 80dp.
     */
    private int scrollOffset;

    public GridPromotionView(@NonNull Context context,
                             @NonNull WMPromotionObject promotionObject,
                             final PromotionListener listener,
                             boolean dismissible) {
        super(context, listener);

        this.listener = listener;
        this.dismissible = dismissible;

        // bodyView comes from the base panel and may be null.
        if (bodyView != null) {
            bodyView.setText(promotionObject.getName());
        }

        preloadImages();
        bindPromotion(context, promotionObject);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindPromotion(@NonNull Context context, final WMPromotionObject promotionObject) {

        this.promotionObject = promotionObject;

        // Any failure is logged and the rest is skipped. For example, a promotion that is not a
        // StepPromotion fails the cast and leaves grid and adapter unchanged.
        try {
            StepPromotion walkthrough = (StepPromotion) promotionObject;

            int initialStepId = walkthrough.getInitialStepId();

            grid = new FlowGrid(walkthrough.getStepsById(), initialStepId, getGridMode(), walkthrough.getPromotionEventsData().isLaunchLike());
            // Marks the walkthrough's current step index in the grid.
            grid.highlightId(walkthrough.getCurrentStepIndex());

            adapter = new PromotionGridAdapter(context, grid, this, this.dismissible);

            // Must run after grid and adapter are set, because the layout code reads both.
            createCloseBar(context);

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    private void loadImage(@NonNull String url, ImageView imageView) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.loadImage(url, imageView);
    }

    /**
     * Rebuilds the grid views from scratch. It is called when binding and again from
     * refreshLayout, so each call discards the previous RecyclerView and refresh wrapper.
     */
    private void createCloseBar(@NonNull Context context) {

        try {
            // Empties bottomLayout and drops the old view references, so the new views are not
            // stacked on top of the old ones.
            clearViews();

            // nothing to lay out without a promotion
            if (promotionObject == null) {
                return;
            }

            // init recycler + adapter
            WMFixedGridLayoutManager layoutManager = new WMFixedGridLayoutManager();

            if (grid != null) {
                // The span count equals the grid width, so each RecyclerView row is one grid row.
                // This matches the adapter's position-to-cell mapping.
                layoutManager.setSpanCount(grid.getWidth());
            }

            recyclerView = new RecyclerView(context);
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new ConnectedCampaignDecoration(promotionObject != null ? promotionObject.getCampaignRevisionId() : ""));
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            // Seeds the offset that onScrolled adds to: 40dp in mode 0, 0 in other modes.
            scrollOffset = ViewUtils.dpToPx(getGridMode() == 0 ? 40 : 0);

            // container layout settings
            RelativeLayout.LayoutParams rvParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rvParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            View addedView = recyclerView;
            int marginSum;

            // In mode 0 the list is wrapped in a SwipeRefreshLayout unless the promotion is
            // launch-like. In every case the outer view gets fresh params below.
            if (getGridMode() == 0) {

                if (!promotionObject.getPromotionEventsData().isLaunchLike()) {
                    refreshLayout = new SwipeRefreshLayout(context);
                    // The first rvParams object now belongs to the RecyclerView inside the
                    // wrapper, which is why new params are built for the view added to
                    // bottomLayout.
                    refreshLayout.addView(recyclerView, rvParams);

                    try { // hide the refresh indicator
                        // Reads the library's private field "mCircleView" by reflection. If that
                        // field is absent, the error is logged and the indicator stays visible.
                        Field mCircleView = refreshLayout.getClass().getDeclaredField("mCircleView");
                        mCircleView.setAccessible(true);
                        ((ImageView)mCircleView.get(refreshLayout)).setAlpha(0f);
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.getMessage());
                    }

                    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // A pull only collapses the wrapper; nothing is reloaded.
                            hideRefreshIndicator();
                        }
                    });

                    addedView = refreshLayout;
                }

                rvParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                rvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rvParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The negative top margin lifts the list by 70dp in mode 0 and by 108dp otherwise.
                marginSum = ViewUtils.dpToPx(70);

            } else {
                marginSum = ViewUtils.dpToPx(100 + 8);
            }

            rvParams.topMargin = -marginSum;

            // If bottomLayout is null, the grid is built but never attached.
            if (bottomLayout != null) {
                bottomLayout.addView(addedView, rvParams);
            }

            // Runs after the RecyclerView exists, since the padding is set on it.
            updatePadding();

            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, @NonNull MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastTouchTime = System.currentTimeMillis();
                        touchDownPoint = new Point((int) event.getX(), (int) event.getY());
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (System.currentTimeMillis() - lastTouchTime < 500
                                && touchDownPoint != null
                                && Math.abs((int) event.getX() - touchDownPoint.x) < 100
                                && Math.abs((int) event.getY() - touchDownPoint.y) < 100) {
                            // Reports the background tap with a null point, so onCellTapped
                            // handles it as a tap on no particular cell.
                            onCellTapped(null);
                        }
                    }

                    // Returning false lets the RecyclerView still scroll and deliver the tap to
                    // its child views.
                    return false;
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollOffset += dy;
                    // Toggles the divider each time the accumulated offset crosses the mode's
                    // threshold.
                    setDividerVisible(scrollOffset > ViewUtils.dpToPx(getGridMode() == 0 ? 80 : 0));
                }
            });

        } catch (Exception e ) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Adds header views for a connected promotion to bottomLayout: a label at the top and a 160dp
     * icon 100dp down, with the icon chosen by promotion class.
     */
    private void addConnectedPromotionViews(Context context, @NonNull WMPromotionObject promotionObject) {
        if (bottomLayout == null) {
            return;
        }

        ImageView imageView = new ImageView(context);
        // Gives the icon a fresh id so the walkthrough step text can be placed BELOW it.
        imageView.setId(idCounter ++);
        RelativeLayout.LayoutParams ivLayoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(160), ViewUtils.dpToPx(160));
        ivLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ivLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ivLayoutParams.topMargin = ViewUtils.dpToPx(100);
        bottomLayout.addView(imageView, ivLayoutParams);

        TextView labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        labelView.setTextColor(Color.parseColor("#01b768"));
        labelView.setTextSize(14);
        labelView.setText(String.format("CONNECTED CAMPAIGN:\n%s", promotionObject.getName()));

        RelativeLayout.LayoutParams tvLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvLayoutParams.topMargin = ViewUtils.dpToPx(6);
        bottomLayout.addView(labelView, tvLayoutParams);

        // If the class is null, no icon is loaded and the ImageView stays empty.
        String url = "";
        PromotionType.PromotionClass cls = promotionObject.getCls();
        if (cls != null) {
            switch (cls) {
                case PROMOTION:
                    url = IconKeys.ICON_PROMOTION;
                    break;

                case SWT:
                    // SWT shows only the icon, so the label is hidden and the method returns
                    // before the shared loadImage call.
                    url = IconKeys.ICON_SWT;
                    // fill whole view
                    labelView.setVisibility(View.GONE);
                    loadImage(url, imageView);
                    return;

                case LAUNCHER:
                    url = IconKeys.ICON_LAUNCHER;
                    break;

                case NATIVE_SURVEY:
                case SURVEY:
                    url = IconKeys.ICON_SURVEY;
                    break;

                case WALKTHROUGH:
                    url = IconKeys.ICON_WALKTHROUGH;
                    loadImage(url, imageView);

                    // The cast assumes a WALKTHROUGH promotion is a StepPromotion; this method has
                    // no catch around it.
                    StepPromotion walkthrough = (StepPromotion) promotionObject;
                    TextView stepTextView = new TextView(context);
                    // The index is zero-based, so current index 0 with 5 steps reads "STEP 1 of
                    // 5".
                    String stepInfo = String.format("STEP %d of %d", walkthrough.getCurrentStepIndex() + 1, walkthrough.getStepCount());
                    stepTextView.setText(stepInfo);
                    stepTextView.setTextColor(Color.parseColor("#202225"));
                    stepTextView.setTextSize(15F);
                    stepTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    RelativeLayout.LayoutParams stepLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(24));
                    stepLayoutParams.addRule(RelativeLayout.BELOW, imageView.getId());
                    stepLayoutParams.topMargin = ViewUtils.dpToPx(24);
                    bottomLayout.addView(stepTextView, stepLayoutParams);

                    return;

                default:
                    // Any other class gets no icon.
                    return;
            }

            loadImage(url, imageView);
        }
    }

    /**
     * Converts a (column x, row y) cell to the row-major adapter position. For example, width 3
     * and point (2,1) give position 5.
     */
    private void scrollToPoint(@Nullable Point point) {
        if (point != null && recyclerView != null && grid != null) {
            recyclerView.smoothScrollToPosition(point.y * grid.getWidth() + point.x);
        }
    }

    /**
     * Centres the grid inside 86% of the screen width, counting 152dp per column. Example: width 2
     * gives 304dp, which is 912 px at 3x density. On a 1080 px screen max is 928.8, so the padding
     * is (928 - 912) / 2 = 8 px. A grid wider than max gets a 15dp padding instead.
     */
    private void updatePadding() {
        if (recyclerView != null && grid != null) {
            Point screenSize = ViewUtils.getScreenSize();
            int gridWidth = ViewUtils.dpToPx(grid.getWidth() * 152);
            float max = screenSize.x * 0.86F;

            int padding = gridWidth < max ?
                    ((int) max - gridWidth) / 2 :
                    ViewUtils.dpToPx(15);
            recyclerView.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Slides the refresh wrapper to a -30dp top margin over 200 ms, then stops the spinner and
     * disables the wrapper. The pull gesture therefore works once per layout build.
     */
    private void hideRefreshIndicator() {
        if (refreshLayout != null) {
            try {
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (refreshLayout != null) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                            layoutParams.topMargin = -ViewUtils.dpToPx(30);
                            refreshLayout.setLayoutParams(layoutParams);
                        }
                    }
                };
                animation.setDuration(200);
                refreshLayout.setAnimation(animation);
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
    }

    /**
     * Also nulls the view references, so code that checks them afterwards skips work until
     * createCloseBar runs again.
     */
    private void clearViews() {
        if (bottomLayout != null && bottomLayout.getChildCount() > 0) {
            bottomLayout.removeAllViews();
        }

        refreshLayout = null;
        recyclerView = null;
    }

    /**
     * Requests each icon with no target view, so loading starts before any view needs it.
     */
    private void preloadImages() {
        ImageLoader.getInstance().loadImage(IconKeys.PRELOAD_ICON_1, null);
        ImageLoader.getInstance().loadImage(IconKeys.PRELOAD_ICON_2, null);
        ImageLoader.getInstance().loadImage(IconKeys.PRELOAD_ICON_3, null);
        ImageLoader.getInstance().loadImage(IconKeys.PRELOAD_ICON_4, null);
        ImageLoader.getInstance().loadImage(IconKeys.PRELOAD_ICON_5, null);
        ImageLoader.getInstance().loadImage(IconKeys.PRELOAD_ICON_6, null);
        ImageLoader.getInstance().loadImage(IconKeys.PRELOAD_ICON_8, null);
        ImageLoader.getInstance().loadImage(IconKeys.PRELOAD_ICON_7, null);
        ImageLoader.getInstance().loadImage(IconKeys.PRELOAD_ICON_9, null);
        ImageLoader.getInstance().loadImage(IconKeys.PRELOAD_ICON_10, null);
    }

    /* ABSTRACT METHODS */

    protected abstract void onSelectionChanged(int tag, @Nullable String info);

    /**
     * Subclasses return 0 for the swipe-wrapped layout with 40dp and 80dp offsets. Any other value
     * gives the 108dp lift and no offsets.
     */
    protected abstract int getGridMode();

    /* GRID ADAPTER CELL TAP LISTENER */

    @Override
    public void onCellTapped(@Nullable Point point) {
        if (this.grid == null) {
            return;
        }

        // The point may be null when the tap came from the background listener.
        ChoiceCell newSelectedCell = grid.getCellAt(point);

        // filter non-selectable
        if (newSelectedCell != null && !newSelectedCell.isSelectable()) {
            // Clearing point too makes grid.selectCell below drop the selection instead of
            // selecting a disabled cell.
            newSelectedCell = null;
            point = null;
        }

        // tapping the already selected cell confirms or toggles it
        if (newSelectedCell != null && newSelectedCell == selectedCell) {
            if (listener != null) {
                // An edit is requested only if the cell is already selected, toggleable and the
                // panel is dismissible. Otherwise the tap confirms the step. dismiss gets false or
                // true accordingly.
                if (selectedCell.isSelected() && selectedCell.isToggleable() && dismissible) {
                    dismiss(false);
                    listener.onEditRequested(selectedCell.getStepId());
                } else {
                    dismiss(true);
                    listener.onStepSelected(selectedCell.getStepId());
                }
            }
        } else {
            if (newSelectedCell != null) {
                onSelectionChanged(newSelectedCell.getIndex(), newSelectedCell.getLabel());
            } else {
                // -1 with null info tells the subclass that nothing is selected.
                onSelectionChanged(-1, null);
            }
        }

        // Runs in both branches, so after a confirming tap the same cell stays selected.
        selectedCell = newSelectedCell;
        grid.selectCell(point);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void selectItem(@Nullable final Integer id) {

        if (id == null)
            return;

        // Posted to the main looper, so this may be called from any thread; the id is captured as
        // final for the Runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((grid != null) && (adapter != null)) {
                        grid.highlightId(id);
                        adapter.notifyDataSetChanged();

                        Point position = grid.getPosition(id);
                        // Scrolls only when the grid knows a position for the id; scrollToPoint
                        // ignores a null point.
                        scrollToPoint(position);
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * Unlike selectItem, this updates on the caller's thread. It is skipped when no grid was
     * built.
     */
    public void updateCellValue(Integer id, int value) {
        if (grid != null) {
            grid.setStateById(id, value);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void show() {
        super.show();
        if (grid != null && adapter != null) {
            // The cast selects the Point overload, clearing the grid selection each time the panel
            // is shown.
            grid.selectCell((Point) null);
            adapter.notifyDataSetChanged();
        }
        selectedCell = null;
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();
        // Rebuilds the RecyclerView after the base panel has refreshed its own layout.
        createCloseBar(getContext());
    }

    /**
     * Replaces the current views with header views for the connected promotion. A null promotion
     * is ignored.
     */
    public void setConnectedPromotion(@Nullable WMPromotionObject promotionObject) {
        if (promotionObject == null) {
            return;
        }

        clearViews();

        PromotionType.PromotionClass cls = promotionObject.getCls();
        if (cls != null) {
            switch (cls) {
                case SWT:
                    addConnectedPromotionViews(getContext(), promotionObject);
                    // For SWT the panel also rebinds to that promotion, which rebuilds the grid
                    // through createCloseBar.
                    bindPromotion(getContext(), promotionObject);
                    // The decoration at index 0 is the ConnectedCampaignDecoration added in
                    // createCloseBar.
                    if (recyclerView != null && recyclerView.getItemDecorationCount() > 0) {
                        ((ConnectedCampaignDecoration) recyclerView.getItemDecorationAt(0)).setCampaignName(promotionObject.getName());
                        recyclerView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;

                default:
                    addConnectedPromotionViews(getContext(), promotionObject);
                    break;
            }
        }
    }

    /**
     * Receives the confirmed step id or an edit request from onCellTapped, along with the dismiss
     * callbacks of DismissListener.
     */
    public interface PromotionListener extends DismissListener {
        void onStepSelected(Integer id);
        void onEditRequested(Integer id);
    }
}
