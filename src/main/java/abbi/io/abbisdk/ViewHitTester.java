/*
 * Answers two hit-test questions over a live view tree: which view counts as touched at a point,
 * and which views lie over a screen rect. Each public method first runs a recursive collector that
 * lists matching shown children depth-first, with a matched group replaced by its deeper matches.
 * It then trims that list around the smallest entry that contains the target. Views are passed and
 * returned as weak references, so every access checks again for null. The point collector tests
 * window locations, while findViewAt's trimming tests the same point against global visible rects.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/*
 * Finds the front-most views under a touch location or inside a rect.
 * It walks the children of a view group, collects the views over that location,
 * takes the smallest one that contains it and drops the views after it
 * that are not clickable and have no child at that location.
 */

public class ViewHitTester {

    /**
     * Depth-first in child order, collects shown children whose window bounds contain (x, y),
     * skipping WALKME_VIEW tags. Children with alpha at or below 0.3 are not listed, but their
     * children are still searched. A failing child is skipped; a failure in the loop itself
     * returns what was collected so far.
     */
    @NonNull
    private static ArrayList<WeakReference<View>> collectViewsAt(@NonNull WeakReference<ViewGroup> vgRef, int x, int y) {
        ArrayList<WeakReference<View>> result = new ArrayList<>();

        // A collected group yields an empty list.
        ViewGroup viewGroup = vgRef.get();
        if (viewGroup == null) {
            return result;
        }

        Rect cur = new Rect(0, 0, 0, 0);
        try{
            // The reference is read again on every pass, so if the group is collected mid-walk the
            // loop stops with what it has.
            for (int i = 0; vgRef.get() != null && i < vgRef.get().getChildCount(); i++) {
                View childView = vgRef.get().getChildAt(i);
                // isShown is false when the child or any ancestor is not visible, so hidden
                // subtrees are never entered.
                if (!childView.isShown() || (childView.getTag() != null && childView.getTag().equals("WALKME_VIEW"))) {
                    WalkMeLogger.logDebug("view is invisible, or WALKME_VIEW");
                    continue;
                }
                int[] location = ScreenUtils.getLocationInWindow(childView);
                int viewX = location[0];
                int viewY = location[1];
                int width = childView.getWidth();
                int height = childView.getHeight();
                // Example: a view at (100, 200) sized 50x40 gives Rect(100, 200, 150, 240).
                // contains() includes the left and top edges but not the right and bottom, so x =
                // 150 misses.
                cur.set(viewX, viewY, viewX + width, viewY + height);
                if (cur.contains(x, y) ) {
                    try {
                        // Example: a child at alpha 0.3 is not listed and one at 0.31 is, but both
                        // have their children searched.
                        if (childView.getAlpha() > 0.3) {
                            result.add(new WeakReference<View>(childView));
                        }
                        if (childView instanceof ViewGroup) {
                            ArrayList<WeakReference<View>> foundViews = collectViewsAt(new WeakReference<>((ViewGroup) childView), x, y);
                            // When something inside the group matched, the group is replaced by
                            // those deeper hits. It is removed only if it was listed.
                            if (foundViews.size() > 0) {
                                for (WeakReference<View> itemView : result) {
                                    if (itemView.get() != null && itemView.get().equals(childView)) {
                                        result.remove(itemView);
                                        break;
                                    }
                                }
                            }
                            // Deeper hits go after earlier siblings' hits, so later entries are
                            // deeper or drawn later; the trimming in the public methods depends on
                            // this order.
                            result.addAll(foundViews);
                        }
                    } catch (Exception exc){
                        // A failure on one child is logged and the walk goes on with the next
                        // child.
                        WalkMeLogger.logDebug("capture contains || intersect" + exc);
                    }
                }
            }
        } catch (Exception exc){
        }
        return result;
    }

    /**
     * Uses clipped global visible rects instead of window location. Children that only partly
     * overlap findRect are searched but not listed.
     */
    @NonNull
    private static ArrayList<WeakReference<View>> collectViewsInRect(@NonNull WeakReference<ViewGroup> vgRef, Rect findRect) {
        ArrayList<WeakReference<View>> result = new ArrayList<>();

        ViewGroup viewGroup = vgRef.get();
        if (viewGroup == null) {
            return result;
        }

        Rect cur = new Rect(0, 0, 0, 0);
        try{
            for (int i = 0; vgRef.get() != null && i < vgRef.get().getChildCount(); i++) {
                View childView = vgRef.get().getChildAt(i);
                if (!childView.isShown() || (childView.getTag() != null && childView.getTag().equals("WALKME_VIEW"))) {
                    WalkMeLogger.logDebug("view is invisible, or WALKME_VIEW");
                    continue;
                }
                // cur is overwritten for each child; the boolean that getGlobalVisibleRect returns
                // is not checked.
                childView.getGlobalVisibleRect(cur);
                // intersect() shrinks cur to the overlap when it returns true. The later contains
                // check still passes only if the child fully covered findRect, because the overlap
                // then equals findRect.
                if (cur.intersect(findRect) || cur.contains(findRect)) {
                    try {
                        if (childView.getAlpha() > 0.3) {
                            // Example: with findRect (10,10,20,20), a child visible at (0,0,50,50)
                            // overlaps to (10,10,20,20) and is listed; one at (15,0,50,50)
                            // overlaps to (15,10,20,20), so it is only searched.
                            if (cur.contains(findRect)) {
                                result.add(new WeakReference<View>(childView));
                            }
                        }
                        if (childView instanceof ViewGroup ) {
                            // The same findRect is passed down, so nested groups are judged
                            // against the original rect.
                            ArrayList<WeakReference<View>> foundViews = collectViewsInRect(new WeakReference<>((ViewGroup) childView), findRect);
                            if (foundViews.size() > 0) {
                                for (WeakReference<View> itemView : result) {
                                    if (itemView.get() != null && itemView.get().equals(childView)) {
                                        result.remove(itemView);
                                        break;
                                    }
                                }
                            }
                            result.addAll(foundViews);
                        }
                    } catch (Exception exc){
                        WalkMeLogger.logError(exc.getMessage());
                    }
                }
            }
        } catch (Exception exc){
            // An error outside a single child's handling ends the walk and returns the children
            // listed so far.
            WalkMeLogger.logError(exc.getMessage());
        }
        return result;
    }

    /**
     * Takes the smallest-area view that contains findRect as the top. On equal area the earlier
     * one wins, e.g. 100x50 = 5000 beats 80x80 = 6400. A later entry is kept only if it is
     * clickable and focusable, or is a group with a child overlapping findRect that does not match
     * an ignored view. Entries whose view was collected are kept here.
     */
    @NonNull
    public static ArrayList<WeakReference<View>> listViewsInRect(@NonNull WeakReference<ViewGroup> vgRef, Rect findRect) {
        ArrayList<WeakReference<View>> foundViews = collectViewsInRect(vgRef, findRect);
        Rect cur = null;

        try {
            Rect topRect = null;
            // With zero or one entry nothing is trimmed and the collected list is returned as is.
            if (foundViews.size() > 1) {
                int topIndex = -1;
                // find the smallest view that contains the rect
                for (int i = 0; i < foundViews.size(); ++i) {
                    WeakReference<View> itemView = foundViews.get(i);
                    cur = new Rect();
                    if (itemView.get() != null) {
                        itemView.get().getGlobalVisibleRect(cur);
                        // Only entries whose visible rect contains findRect can become the top; if
                        // none does, topIndex stays -1 and no entry is removed.
                        if (cur.contains(findRect) && (topRect == null || cur.height() * cur.width() < topRect.height() * topRect.width())) {
                            topIndex = i;
                            topRect = cur;
                        }
                    }
                }
                // drop the views after it that are not clickable and have no child in the rect
                if (topIndex != -1) {
                    for (int j = topIndex + 1; j < foundViews.size() && j <= foundViews.size() - 1; j++) {
                        WeakReference<View> itemView = foundViews.get(j);
                        // Example: a plain non-clickable label after the top is dropped; a
                        // non-clickable layout whose child overlaps findRect is kept unless it
                        // matches an ignored view. Entries before topIndex are never removed.
                        if (itemView.get() != null && ((!itemView.get().isClickable() || !itemView.get().isFocusable()) &&
                                (!(itemView.get() instanceof ViewGroup) || !hasChildIntersecting((ViewGroup) itemView.get(), findRect) || isTrackedElement(itemView.get())))) {
                            // remove(Object) matches this exact reference, since WeakReference
                            // compares by identity. The decrement then re-examines the element
                            // that shifted into slot j.
                            foundViews.remove(itemView);
                            --j;
                        }
                    }
                }
            }
        } catch (Exception exc) {
            // An exception midway returns the list as far as it had been trimmed.
            WalkMeLogger.logError(exc.getMessage());
        }
        return foundViews;
    }

    /**
     * True when a child's visible rect, clipped to the parent's, contains (x, y). intersect()
     * changes cur to that overlap.
     */
    private static boolean hasChildAt(@NonNull ViewGroup parent, int x, int y) {
        Rect myRect = new Rect();
        // The parent's own visible rect clips each child, so a child's part that lies outside the
        // parent does not count.
        parent.getGlobalVisibleRect(myRect);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            Rect cur = new Rect();
            childView.getGlobalVisibleRect(cur);
            // Example: a child visible at (0,0,100,100) inside a parent at (0,0,50,50) is clipped
            // to (0,0,50,50), so the point (70,20) misses.
            if (cur.intersect(myRect) && cur.contains(x ,y)) {
                return true;
            }
        }
        return false;
    }
    /**
     * True as soon as any child's visible rect overlaps parentRect at all.
     */
    private static boolean hasChildIntersecting(@NonNull ViewGroup parent, Rect parentRect) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            Rect cur = new Rect();
            childView.getGlobalVisibleRect(cur);
            // Rect.intersect needs a real overlap, so a child that only touches an edge of
            // parentRect does not count.
            if (cur.intersect(parentRect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the view's description equals an entry of getIgnoredViews(). False with no app
     * definition, an empty list, no description, or any exception.
     */
    private static boolean isTrackedElement(@NonNull View view) {
        try {
            AppDefinitionModel appDefinition = AppContext.getInstance().getAppConfig();
            if (appDefinition != null) {
                ArrayList<ElementDescription> ignoredViews = appDefinition.getIgnoredViews();
                // A null ignored-view list throws inside the try and ends as false.
                if (ignoredViews.size() == 0) {
                    return false;
                }
                ElementDescription viewDesc = ElementCapture.describeView(view, true);
                if (viewDesc != null){
                    for (ElementDescription elementDesc : ignoredViews) {
                        // Matching uses ElementDescription.equals, and the first match returns at
                        // once.
                        if (elementDesc.equals(viewDesc)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Same filtering as listViewsInRect, but for a point. Entries whose view was collected are
     * also dropped. The last surviving entry is returned, and with a single hit nothing is
     * filtered.
     */
    @Nullable
    public static View findViewAt(@NonNull WeakReference<ViewGroup> parentViewRef, int x, int y) {

        // scan for views under these coords
        ArrayList<WeakReference<View>> foundViews = collectViewsAt(parentViewRef, x, y);
        Rect cur = null;
        Rect topRect = null;
        View targetView2 = null;

        if (foundViews.size() > 1) {
            int topIndex = -1;
            // find the smallest view that contains the point
            for (int i = 0; i < foundViews.size(); ++i) {
                View itemView = foundViews.get(i).get();
                if (itemView != null) {
                    cur = new Rect();
                    itemView.getGlobalVisibleRect(cur);
                    // Example: a button 100x40 (area 4000) inside a layout 400x300 (area 120000),
                    // both containing the point, makes the button the top entry.
                    if (cur.contains(x, y) && (topRect == null || cur.height() * cur.width() < topRect.height() * topRect.width())) {
                        topIndex = i;
                        topRect = cur;
                    }
                }
            }
            // drop the views after it that are not clickable and have no child at the point
            if (topIndex != -1) {
                for (int j = topIndex + 1; j < foundViews.size() && j <= foundViews.size() - 1; j++) {
                    View itemView = foundViews.get(j).get();
                    // Unlike listViewsInRect, a cleared reference here is removed along with the
                    // unclickable entries.
                    if (itemView == null || ((!itemView.isClickable() || !itemView.isFocusable()) &&
                            (!(itemView instanceof ViewGroup) || !hasChildAt((ViewGroup) itemView, x, y) || isTrackedElement(itemView)))) {
                        // Removes at j, then steps back so the shifted element is checked next.
                        foundViews.remove(j--);
                    }
                }
            }
        }

        // An empty list, whether nothing was hit or everything was removed, returns null.
        if (foundViews.size() > 0) {
            // If the last entry's view was collected, null is returned even when earlier entries
            // are still alive.
            targetView2 = foundViews.get(foundViews.size() - 1).get();
        }

        return targetView2;
    }
}
