/*
 * Runs a RecyclerView layout that places every item in a cell of fixed width and keeps its own
 * vertical scroll state. onLayoutChildren rebuilds every view and records contentHeight.
 * scrollVerticallyBy uses that height to clamp verticalOffset, and the two methods share these
 * fields.
 */
package abbi.io.abbisdk.powermode.ui.sideViews.graph;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays the items out on a grid with a fixed number of equal-width columns, row by row. A row is
 * as high as its tallest item, and the grid scrolls vertically when it is taller than the list.
 * Every item is laid out, which suits the small grids of a promotion.
 */
public class WMFixedGridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount = 1;
    /**
     * Pixels scrolled from the top of the content; 0 is the top.
     */
    private int verticalOffset = 0;
    /**
     * Full grid height including padding, set by each layout pass.
     */
    private int contentHeight = 0;

    /**
     * Values below 1 are treated as one column.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = Math.max(1, spanCount);
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every pass detaches all views and lays out all items again, from position 0.
        detachAndScrapAttachedViews(recycler);
        if (getItemCount() == 0) {
            contentHeight = 0;
            verticalOffset = 0;
            return;
        }

        // Integer division. Example: 961 px of usable width over 3 columns gives cells of 320,
        // with 1 px left unused on the right.
        int cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / spanCount;
        int top = getPaddingTop();
        int rowHeight = 0;
        Rect insets = new Rect();
        for (int i = 0; i < getItemCount(); i++) {
            int column = i % spanCount;
            // A row ends when the column wraps to 0. Example: with 3 columns, item 3 starts a new
            // row below the tallest of items 0 to 2.
            if (column == 0 && i > 0) {
                top += rowHeight;
                rowHeight = 0;
            }
            View child = recycler.getViewForPosition(i);
            addView(child);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            calculateItemDecorationsForChild(child, insets);
            // The child fills its cell less decorations and margins, never below 0.
            int width = Math.max(0, cellWidth - insets.left - insets.right - lp.leftMargin - lp.rightMargin);
            int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                    getPaddingTop() + getPaddingBottom() + insets.top + insets.bottom + lp.topMargin + lp.bottomMargin,
                    lp.height, true);
            child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
            int height = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            int left = getPaddingLeft() + column * cellWidth;
            // Items are placed shifted up by verticalOffset, so a new layout pass keeps the
            // current scroll position.
            layoutDecoratedWithMargins(child, left, top - verticalOffset, left + cellWidth, top - verticalOffset + height);
            rowHeight = Math.max(rowHeight, height);
        }
        contentHeight = top + rowHeight + getPaddingBottom();

        // Keeps the scroll position inside the new content, e.g. after items were removed.
        int maxOffset = Math.max(0, contentHeight - getHeight());
        // Example: content shrinks to 1200 in a 1000-high list, so maxOffset is 200; an offset of
        // 350 moves the children down 150 and becomes 200.
        if (verticalOffset > maxOffset) {
            offsetChildrenVertical(verticalOffset - maxOffset);
            verticalOffset = maxOffset;
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        // Example: contentHeight 1500, height 1000, so maxOffset is 500; offset 450 with dy 100
        // targets 500 and consumes only 50.
        int target = Math.min(maxOffset, Math.max(0, verticalOffset + dy));
        int consumed = target - verticalOffset;
        verticalOffset = target;
        // Children move opposite to the scroll direction by exactly the consumed amount.
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
