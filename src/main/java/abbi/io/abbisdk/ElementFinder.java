/*
 * Finds the on-screen Android view that matches a stored element description and can scroll that
 * view into sight. findElement is the entry point. It checks that the activity is still alive and
 * picks a search by description version: version 1 goes to ViewFinder and version 2 to
 * findElementV2. findElementV2 tries a fixed chain of strategies, from the containing list and the
 * accessibility id down to the view id, then class and text, then the view path. findElementAsync
 * first asks WebBridgeManager for a web-element snapshot and then reruns findElement. The static
 * scrollPending flag is shared by every scroll path, so only one posted scroll is outstanding at a
 * time; the posted runnable clears it on the main thread.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ElementFinder {

    /**
     * Set before a scroll is posted to the main looper and cleared by that runnable, or directly
     * when no scroll is started. While it is true, findInAdapterView and scrollToView post nothing
     * new.
     */
    private static boolean scrollPending = false;

    /**
     * Returns the first match from a chain of strategies, or null. Any exception is caught and
     * logged and gives null. The search root starts as the front root view and is narrowed to a
     * list item when the description names a containing list.
     */
    @Nullable
    private static ElementHighlight findElementV2(@NonNull CampaignItem elementInfo, boolean scroll) {
        try {
            WalkMeLogger.logDebug("FE: using V2 with desc: " + elementInfo);
            // Held weakly, so every stage re-reads root.get() and returns null if the view has
            // been collected.
            WeakReference<View> root = new WeakReference<>(ViewUtils.getFrontRootView());
            if (root.get() != null && elementInfo.getExperienceData() != null) {
                ElementDescription elementDescription = elementInfo.getExperienceData();
                ScreenIgnoreConfig featureFlags = elementInfo.getFeatureFlags();
                String elemText = elementDescription.getText();
                ScreenIgnoreConfig.NativeElementRule rule = null;
                // Merges the app-wide native rule with the campaign's own rule. If that throws,
                // rule becomes null, and the defaults below apply: id lookup on, class name and
                // text checked, exact text comparison.
                try {
                    AppDefinitionModel definitionModel = AppContext.getInstance().getAppConfig();
                    rule = rule.merge(definitionModel != null && definitionModel.getFeatureFlags() != null ? definitionModel.getFeatureFlags().getNativeRule() : null,
                            featureFlags != null ? featureFlags.getNativeRule() : null);
                } catch (Exception exc) {
                    WalkMeLogger.logError(exc.getMessage());
                    rule = null;
                }
                boolean enableXpathDiff = false;
                boolean ignoreId = false;
                boolean matchById = false;
                boolean ignoreText = false;
                boolean ignoreClassName = false;
                String matchText = null;

                if (rule != null) {
                    enableXpathDiff = rule.getEnableXpathDiff();
                    ignoreId = rule.getIgnoreId();
                    matchById = rule.getMatchAccessibilityId();
                    ignoreText = rule.getIgnoreText();
                    ignoreClassName = rule.getIgnoreClassName();
                    // A regex is used only when non-empty; when set, it replaces exact text
                    // equality in the later stages.
                    if (!TextUtils.isEmpty(rule.getTextMatchRegex())) {
                        matchText = rule.getTextMatchRegex();
                    }
                }
                // Resolve the containing list first and search inside its item
                if (elementDescription.getListDesc() != null) {
                    // The list itself is located by the same chain, called recursively with a
                    // CampaignItem that has no feature flags. If the list is not found, the search
                    // stays on the whole screen. If the list is found but its item is not, nothing
                    // is returned.
                    ElementHighlight listDescFind = findElementV2(new CampaignItem(elementDescription.getListDesc(), null), scroll);
                    if (listDescFind != null) {
                        if (listDescFind.getView() != null) {
                            ViewGroup list = (ViewGroup) listDescFind.getView();
                            View listElem = findInContainer(list, elementDescription.getViewPositionInList(), elementDescription.getText(), featureFlags, scroll);
                            if (listElem == null) {
                                return null;
                            }
                            root = new WeakReference<>(listElem);
                        }
                    }
                }
                // Check for Accessibility ID
                if (matchById) {
                    // When accessibility-id matching is on, it is the only strategy: a
                    // content-description match is returned, and anything else returns null
                    // without trying id, type or path.
                    WalkMeLogger.logDebug("FE: Trying to find by accessibility id..");
                    if (!TextUtils.isEmpty(elementDescription.getAccessibilityId())) {
                        if (root.get() == null) return null;
                        View targetView = findByAccessibilityId(root, elementDescription.getAccessibilityId());
                        if (targetView != null) {
                            WalkMeLogger.logDebug("FE: Found by accessibility id!");
                            return new ElementHighlight(targetView, elementInfo);
                        }
                    }
                    WalkMeLogger.logDebug("FE: Failed to find by accessibility id");
                    return null;
                }

                if (!ignoreId) {
                    WalkMeLogger.logDebug("FE: Trying to find by id..");
                    View idTarget = null;
                    // An id of -1 means no id was recorded, so only the ancestor path below can
                    // supply a target.
                    if (elementDescription.getId() != -1) {
                        if (root.get() == null) return null;
                        idTarget = root.get().findViewById(elementDescription.getId());
                    }

                    // Resolve the view through the nearest xPath ancestor that has an id, following the index path
                    if (elementDescription.getXpath() != null && elementDescription.getXpath().getNodes() != null && elementDescription.getXpath().getNodes().size() > 1) {
                        // Walks up from the target's parent (the second-to-last node) to the
                        // nearest node with an id, then descends by the index path from the next
                        // level. Example: with index path [0,2,1,3] and node 1 the nearest node
                        // with an id, the code takes getChildAt(1) and then getChildAt(3). Only
                        // that one ancestor is tried, because every path through the loop body
                        // ends in break.
                        try {
                            List<ViewPathNode> nodes = elementDescription.getXpath().getNodes();
                            List<Integer> idxPath = elementDescription.getXpath().getIndexPath();
                            for (int i = nodes.size() - 2; i >= 0; i--) {
                                ViewPathNode node = nodes.get(i);
                                if (node.getId() == -1) continue;
                                if (root.get() == null) return null;
                                View nodeIdTarget = root.get().findViewById(node.getId());
                                for (int childIdx = i + 1; childIdx < idxPath.size(); childIdx++) {
                                    if (nodeIdTarget instanceof ViewGroup) {
                                        // If the descent reaches a view that is not a ViewGroup,
                                        // the remaining indices are skipped and that view is kept.
                                        // An index out of range gives null, and the direct id
                                        // target then stays.
                                        nodeIdTarget = ((ViewGroup) nodeIdTarget).getChildAt(idxPath.get(childIdx));
                                    }
                                }
                                if (nodeIdTarget != null) {
                                    if (idTarget != null && (nodeIdTarget.getId() != idTarget.getId())) {
                                        break;   // The ancestor path leads to a different view than the direct id lookup
                                    }
                                    idTarget = nodeIdTarget;
                                }
                                break;
                            }
                        } catch (Exception exception) {
                            WalkMeLogger.logError(exception.getMessage());
                        }
                    }

                    // The id stage accepts a target when its class name matches the recorded one
                    // case-insensitively, or class names are ignored, and when the regex, if any,
                    // fully matches its text. Exact recorded text is not compared here.
                    if (idTarget != null && (ignoreClassName || (ViewUtils.getClassName(idTarget.getClass()) != null && ViewUtils.getClassName(idTarget.getClass()).equalsIgnoreCase(elementDescription.getClassName()))) &&
                            (matchText == null || matchesPattern(matchText, ViewUtils.getViewText(new WeakReference<>(idTarget))))) {
                        WalkMeLogger.logDebug("FE: Found by id!");
                        return new ElementHighlight(idTarget, elementInfo);
                    }
                }

                WalkMeLogger.logDebug("FE: Trying to find by type..");
                if (root.get() == null) return null;
                // Collects every view under root with the recorded class name, or every view when
                // class names are ignored, in depth-first order.
                List<WeakReference<View>> viewsOfType = collectMatchingViews(root, ignoreClassName ? null : elementDescription.getClassName());
                List<WeakReference<View>> filteredViews = new ArrayList<>();
                // With text checked, a view is kept when the regex fully matches its text, or,
                // without a regex, when its text equals the recorded text. A null recorded text
                // then keeps nothing.
                if (!ignoreText) {
                    for (WeakReference<View> item : viewsOfType) {
                        String text = ViewUtils.getViewText(item);
                        if (matchText != null) {
                            if (matchesPattern(matchText, text)) {
                                filteredViews.add(item);
                            }
                        } else {
                            if (elemText != null && elemText.equals(text)) {
                                filteredViews.add(item);
                            }
                        }
                    }
                } else {
                    filteredViews.addAll(viewsOfType);
                }

                // A single candidate is returned without any path check.
                if (filteredViews.size() == 1) {
                    WalkMeLogger.logDebug("FE: Found by type, one element: " + filteredViews.get(0));
                    return new ElementHighlight(filteredViews.get(0).get(), elementInfo);
                } else if (filteredViews.size() > 1) {
                    // Several candidates are disambiguated by view path. Without a recorded path,
                    // the xPath stage below also finds nothing, so the result is null.
                    if (elementDescription.getXpath() != null) {
                        WalkMeLogger.logDebug("FE: Found by type number of elements: " + filteredViews);
                        String xPathStr = elementDescription.getXpath().toPathString();
                        View bestMatch = null;
                        int diff = -1;
                        for (WeakReference<View> view : filteredViews) {
                            if (view.get() == null) continue;
                            ElementPath viewXpath = ViewPathHelper.buildPath(view.get());
                            viewXpath.setMatchById(ignoreClassName);
                            // In fuzzy mode, a candidate is skipped when its path depth differs by
                            // more than 5 or it has no size or is not shown. Among the rest, the
                            // smallest edit distance between path strings wins. Because the
                            // comparison is <=, ties go to the later candidate: distances 3, 1, 1
                            // select the third.
                            if (enableXpathDiff) {
                                boolean diffInRange = Math.abs(viewXpath.getDepth() - elementDescription.getXpath().getDepth()) <= 5;
                                if (!diffInRange || (view.get() != null && view.get().getWidth() <= 0) || view.get().getHeight() <= 0 || !view.get().isShown() || view.get().getVisibility() != View.VISIBLE)
                                    continue;

                                int levDiff = levenshteinDistance(viewXpath.toPathString(), xPathStr);

                                if (diff == -1 || levDiff <= diff) {
                                    bestMatch = view.get();
                                    diff = levDiff;
                                }
                            } else {
                                // Without fuzzy mode, the first candidate whose path equals the
                                // recorded path is returned; if none is equal, the search falls
                                // through to the xPath stage.
                                if (viewXpath.equals(elementDescription.getXpath())) {
                                    WalkMeLogger.logDebug("FE: Found by type with matching xPath");
                                    return new ElementHighlight(view.get(), elementInfo);
                                }
                            }
                        }

                        if (bestMatch != null) {
                            return new ElementHighlight(bestMatch, elementInfo);
                        }
                    }
                }


                WalkMeLogger.logDebug("FE: Trying to find by xPath..");
                if (elementDescription.getXpath() != null) {
                    View viewByXpath = null;
                    if (root.get() == null) return null;
                    // When class names are ignored, the path is followed by child indices only;
                    // otherwise findViewByPath is used.
                    if (ignoreClassName) {
                        viewByXpath = ViewPathHelper.findViewByIndices(root.get(), elementDescription.getXpath());
                    } else {
                        viewByXpath = ViewPathHelper.findViewByPath(root.get(), elementDescription.getXpath());
                    }
                    if (viewByXpath != null) {
                        if (ignoreText) {
                            WalkMeLogger.logDebug("FE: Found by xPath with ignore text");
                            return new ElementHighlight(viewByXpath, elementInfo);
                        } else {
                            String text = ViewUtils.getViewText(new WeakReference<>(viewByXpath));
                            // A view found by path is accepted on a full regex match, on both
                            // texts being null, or on exact equality. A regex mismatch still
                            // passes when the text equals the recorded text exactly.
                            if (matchText != null && matchesPattern(matchText, text)) {
                                WalkMeLogger.logDebug("FE: Found by xPath with matching text: " + matchText);
                                return new ElementHighlight(viewByXpath, elementInfo);
                            } else if (text == null && elemText == null ||
                                    (elemText != null && elemText.equals(text))) {
                                WalkMeLogger.logDebug("FE: Found by xPath with identical text: " + elemText);

                                return new ElementHighlight(viewByXpath, elementInfo);
                            }
                        }
                    }
                }
            }
        } catch (Exception exc) {
            WalkMeLogger.logError(exc.getMessage());
        }
        return null;
    }

    /**
     * Returns null when the activity reference is null, collected or finishing. Version 1 always
     * wraps ViewFinder's view, even a null one; other versions besides 2 leave the result null.
     * Visibility is computed only in edit mode, and that check may start a scroll. Exceptions are
     * logged and give null.
     */
    @Nullable
    public static ElementHighlight findElement(@Nullable WeakReference<Activity> activityWeakReference, @NonNull CampaignItem elementInfo, boolean scroll, boolean isEdit) {
        ElementHighlight result = null;
        try {

            if (activityWeakReference == null || activityWeakReference.get() == null || activityWeakReference.get().isFinishing())
                return result;
            if (elementInfo.getExperienceData() != null) {
                if (elementInfo.getExperienceData().getVersion() == 1) {
                    ViewFinder finder = new ViewFinder(activityWeakReference.get(), elementInfo, scroll);
                    result = new ElementHighlight(finder.getView(),elementInfo);
                } else if (elementInfo.getExperienceData().getVersion() == 2) {
                    result = findElementV2(elementInfo, scroll);
                }
            }
            // The activity is checked again after the search; if it is gone or finishing by then,
            // the result is returned without the visibility check.
            if (activityWeakReference.get() == null || activityWeakReference.get().isFinishing())
                return result;
            if (isEdit && result != null && result.getView() != null) {
                result.setVisible(isVisibleOnScreen(result.getView(), scroll));
            }
            return result;
        } catch (Exception exc) {
            WalkMeLogger.logException(exc);
        }
        return null;
    }

    /**
     * Only AdapterView and RecyclerView containers are searched. For views that ViewUtils reports
     * as RecyclerView, the code still casts to RecyclerView. Any other container gives null.
     */
    @Nullable
    private static View findInContainer(ViewGroup viewGroup, int position, @Nullable String filterText, @Nullable ScreenIgnoreConfig featureFlags, boolean scroll) {
        if (viewGroup instanceof AdapterView) {
            return findInAdapterView((AdapterView) viewGroup, position, filterText, featureFlags, scroll);
        } else if (viewGroup instanceof RecyclerView || ViewUtils.isRecyclerView(viewGroup)) {
            return findInRecyclerView((RecyclerView) viewGroup, position, filterText, featureFlags, scroll);
        }
        return null;
    }

    /**
     * Takes the child at the adapter position. If text filtering is not turned off by the
     * campaign's own flags, and that child lacks the recorded text, it searches the whole adapter
     * view for the text. If that fails it keeps the positional child. If there is still no view,
     * the selected view is used when its position matches. Otherwise a scroll is posted and null
     * is returned, so a later call has to find the view.
     */
    @Nullable
    private static View findInAdapterView(@NonNull final AdapterView adapterView, final int position, @Nullable String filterText, @Nullable ScreenIgnoreConfig featureFlags, boolean scroll) {
        View result = ViewUtils.getAdapterChildAt(position, adapterView);
        // If we are in filtered list
        if ((featureFlags == null || featureFlags.getNativeRule() == null || !featureFlags.getNativeRule().getIgnoreText()) &&
                !TextUtils.isEmpty(filterText) && !ViewUtils.containsText(result, filterText)) {
            View filteredResult = ViewUtils.findViewByText(filterText, adapterView);
            result = filteredResult != null ? filteredResult : result;
        }

        if (result != null) {
            return result; // found by position by text or by reusing
        } else if (adapterView.getSelectedItemPosition() == position) {
            return adapterView.getSelectedView();
        } else if (!scrollPending && scroll) { // not found - scroll to it
            // The flag is set before posting, so calls made before the runnable runs do not queue
            // more scrolls. AbsListView scrolls smoothly; other adapter views jump with
            // setSelection.
            scrollPending = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if (adapterView instanceof AbsListView) {
                        ((AbsListView) adapterView).smoothScrollToPosition(position);
                    } else {
                        adapterView.setSelection(position);
                    }

                    scrollPending = false;
                }
            });
        }
        return null;
    }

    /**
     * Looks up the view holder for the adapter position, which only yields items that are laid
     * out. If the lookup throws, it falls back to the child at that index among attached children.
     * Text filtering then works as in findInAdapterView. A scroll here does not touch
     * scrollPending, and the call still returns null after scrolling.
     */
    @Nullable
    private static View findInRecyclerView(@NonNull RecyclerView listView, int position, @Nullable String filterText, @Nullable ScreenIgnoreConfig featureFlags, boolean scroll) {
        try {
            RecyclerView.ViewHolder holder = null;
            View result = null;
            try {
                holder = listView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    result = holder.itemView;
                }
            } catch (Throwable exc) {
                if (position < listView.getChildCount()) {
                    result = listView.getChildAt(position);
                }
            }

            // If we are in filtered list
            if ((featureFlags == null || featureFlags.getNativeRule() == null || !featureFlags.getNativeRule().getIgnoreText()) &&
                    !TextUtils.isEmpty(filterText) && !ViewUtils.containsText(result, filterText)) {
                View filteredResult = ViewUtils.findViewByText(filterText, listView);
                result = filteredResult != null ? filteredResult : result;
            }

            if (result != null) {
                return result; // found by position by text or by reusing
            } else  if (scroll){
                scrollRecyclerTo(listView, position);
                return result;
            } else {
                return result;
            }
        } catch (Exception exc) {
            WalkMeLogger.logError("Error while trying to access RecyclerView via Reflection. error: %s", exc.getMessage());
        }
        return null;
    }

    /**
     * Loads the Material AppBarLayout class by name, so a missing library gives null instead of a
     * link error. Only direct children of the given layout are checked, and the first instance is
     * returned.
     */
    @Nullable
    private static Object findAppBarLayout(@Nullable ViewGroup coordinatorLayout) {
        Class<?> appBarLayoutClass = null;
        try {
            appBarLayoutClass = Class.forName("com.google.android.material.appbar.AppBarLayout");
        } catch (Throwable e) {
        }
        if (appBarLayoutClass == null) {
            try {
                appBarLayoutClass = Class.forName("com.google.android.material.appbar.AppBarLayout");
            } catch (Throwable e) {
            }
        }
        if (appBarLayoutClass != null && coordinatorLayout != null) {
            try {
                //Try all children to find View of type AppBarLayout
                for (int i = 0; i < coordinatorLayout.getChildCount(); i++) {
                    View child = coordinatorLayout.getChildAt(i);
                    if (appBarLayoutClass.isInstance(child)) {
                        return child;
                    }
                }
            } catch (Throwable e) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order collection: a view that matches is added before its descendants.
     * ViewGroup children recurse, which tests the group itself at the top of the call; other
     * children are tested directly. A null type matches every view.
     */
    @NonNull
    private static List<WeakReference<View>> collectMatchingViews(@NonNull WeakReference<View> myRoot, @Nullable String type) {
        List<WeakReference<View>> result = new ArrayList<>();
        if (myRoot.get() == null) return result;
        try {
            if (matchesClassName(myRoot.get(), type)) {
                result.add(myRoot);
            }
            for (int i = 0, cc = ((ViewGroup) myRoot.get()).getChildCount(); i < cc; i++) {
                if (myRoot.get() == null) break;
                View child = ((ViewGroup) myRoot.get()).getChildAt(i);
                if (child instanceof ViewGroup) {
                    result.addAll(collectMatchingViews(new WeakReference<>(child), type));
                } else if (matchesClassName(child, type)) {
                    result.add(new WeakReference<>(child));
                }
            }
        } catch (Exception exception) {
            WalkMeLogger.logError(exception.getMessage());
        }

        return result;
    }

    /**
     * Receives the located highlight, or null when the bridge, the snapshot or the native search
     * yields nothing, or when an error occurs.
     */
    public interface FindCallback {
        void onFound(@Nullable ElementHighlight result);
    }

    public static void findElementAsync(@NonNull CampaignItem elementInfo, boolean scroll, @Nullable FindCallback callback) {
        // The element id must parse as a long, or parseLong throws before any request is made.
        WebBridgeManager.getInstance().findElement(Long.parseLong(elementInfo.getId()), elementInfo, scroll, new WebBridgeManager.ElementCallback() {
            @Override
            public void onResult(@Nullable CampaignItem info) {
                try {
                    if (info == null) {
                        if (callback != null) {
                            callback.onFound(null);
                        }
                        return;
                    }

                    ElementSnapshot info2 = info.getExperienceData() != null ? info.getExperienceData().getWebElemDesc() : null;
                    if (info2 == null) {
                        if (callback != null) {
                            callback.onFound(null);
                        }
                        return;
                    }

                    // intersect replaces screenRect with the overlap. The element counts as on
                    // screen when that overlap covers at least 10% of its frame. Example: a
                    // 100x200 frame has area 20000; an overlap of 100x30 is 3000, which is at
                    // least 2000, so it counts. With no overlap the value stays false.
                    Point screenSize = ViewUtils.getScreenSize();
                    RectF elemFrame = info2.getFrame();
                    RectF screenRect = new RectF(0, 0, screenSize.x, screenSize.y);
                    boolean isIntersectedScreen = false;
                    if (screenRect.intersect(elemFrame)) {
                        if (screenRect.intersect(elemFrame)) {
                            double visibleArea = screenRect.width() * screenRect.height();
                            double elementArea = elemFrame.width() * elemFrame.height();
                            if ((visibleArea >= elementArea * 0.1)) {
                                isIntersectedScreen = true;
                            }
                        } else {
                            isIntersectedScreen = true;
                        }
                    }
                    ElementDescription elementDescription = info.getExperienceData();
                    if (elementDescription != null) {
                        // The snapshot is stored on the description before the native search runs,
                        // so that search sees it.
                        elementDescription.setWebElemDesc(info2);
                    }
                    // isEdit is false, so no native visibility check or scroll happens. Visibility
                    // comes from the snapshot's visible state, which must be 0, together with the
                    // screen overlap.
                    ElementHighlight result = ElementFinder.findElement(new WeakReference<>(AppContext.getInstance().getCurrentActivity()), info, scroll, false);
                    if (result != null) {

                        result.setVisible((info2.getVisibleState() == 0) && isIntersectedScreen);
                    }

                    if (callback != null) {
                        callback.onFound(result);
                    }
                } catch (Exception exception) {
                    WalkMeLogger.logError(exception.toString());
                    if (callback != null) {
                        callback.onFound(null);
                    }
                }
            }

            @Override
            public void onEmpty() {
                if (callback != null) {
                    callback.onFound(null);
                }
            }
        });
    }

    private static void scrollToView(@NonNull View target) {
        // While a scroll is pending this call does nothing. If no scrolling ancestor is found,
        // the flag is cleared here; otherwise the posted scroll clears it.
        if (scrollPending) return;

        scrollPending = true;
        try {
            ViewParent parent = target.getParent();
            Class<?> coordinatorLayoutClass = null;
            try {
                // The CoordinatorLayout class is loaded by name so that a missing library leaves
                // it null. The ancestor walk stops at the first ScrollView or NestedScrollView. A
                // NestedScrollView goes through collapseAppBarForView, which collapses any app bar
                // before scrolling.
                coordinatorLayoutClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
            } catch (Throwable e) {
            }
            if (coordinatorLayoutClass == null) {
                try {
                    coordinatorLayoutClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
                } catch (Throwable e) {
                }
            }
            boolean scrolled = false;
            while (parent != null) {
                if (parent instanceof ScrollView) { //Native Scroll View
                    scrollGroupToView((ScrollView) parent, target);
                    scrolled = true;
                }

                if (parent instanceof NestedScrollView || parent.getClass().getCanonicalName().equals("androidx.core.widget.NestedScrollView")) {
                    collapseAppBarForView((View) parent, target); //If necessary collapse the app bar containing header first
                    scrolled = true;
                }

                if (!scrolled && coordinatorLayoutClass != null && coordinatorLayoutClass.isInstance(parent)) { //Coordinator Layout
                    findAppBarLayout((ViewGroup) parent);
                }

                if (scrolled) {
                    break;
                }
                parent = parent.getParent();
            }
            if (!scrolled) {
                // No scrolling ancestor was found, so no posted runnable will clear the flag, and
                // it is cleared here.
                scrollPending = false;
            }
        } catch (Throwable e) {
            scrollPending = false;
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Looks for the nearest CoordinatorLayout above the nested scroll view and that layout's
     * AppBarLayout child. If one is found, it collapses the bar and then scrolls the scroll view
     * to the target. When the CoordinatorLayout class cannot be loaded, it clears scrollPending
     * because nothing will be posted.
     */
    private static void collapseAppBarForView(@NonNull View nestedScrollView, @NonNull View target) {
        Class<?> coordinatorLayoutClass = null;
        try {
            coordinatorLayoutClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
        } catch (Throwable e) {
        }
        if (coordinatorLayoutClass == null) {
            try {
                coordinatorLayoutClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
            } catch (Throwable e) {
            }
        }
        if (coordinatorLayoutClass == null) {
            scrollPending = false;
            return;
        }
        try {
            Object coordinatorLayout = null;
            ViewParent parent = nestedScrollView.getParent();
            while (parent != null) {
                if (coordinatorLayoutClass.isInstance(parent)) {
                    coordinatorLayout = (parent);
                    break;
                }
                parent = parent.getParent();
            }
            Object appBarLayout = coordinatorLayout != null ? findAppBarLayout((ViewGroup) coordinatorLayout) : null;
            if (appBarLayout != null) {
                //Collapsing AppBar header using Reflection
                collapseAppBarReflective(nestedScrollView, appBarLayout, coordinatorLayout);
            }
            scrollGroupToView((ViewGroup) nestedScrollView, target);
        } catch (Throwable e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Gets the app bar's layout params and their behavior by reflection and looks up the public
     * onNestedPreScroll(coordinator, View, View, dx, dy, consumed). getMethod needs exact
     * parameter types, and the first one is the coordinator's runtime class. It then posts a call
     * with dx 0 and dy 1000 to the main thread, asking the behavior to take up a large upward
     * pre-scroll so the bar collapses.
     */
    private static void collapseAppBarReflective(@NonNull View nestedScrollView, @Nullable Object appBarLayout, @Nullable Object coordinatorLayout) {
        Class<?> appBarLayoutClass = null;
        try {
            appBarLayoutClass = Class.forName("com.google.android.material.appbar.AppBarLayout");
        } catch (Throwable e) {
        }
        if (appBarLayoutClass == null) {
            try {
                appBarLayoutClass = Class.forName("com.google.android.material.appbar.AppBarLayout");
            } catch (Throwable e) {
            }
        }
        if (appBarLayoutClass == null) return;
        try {
            if (appBarLayout != null && coordinatorLayout != null && appBarLayoutClass.isInstance(appBarLayout)) {
                //Collapse AppBar
                Method getLParams = appBarLayout.getClass().getMethod("getLayoutParams");
                getLParams.setAccessible(true);
                Object lParams = getLParams.invoke(appBarLayout);
                if (lParams != null) {
                    Method getBehavior = lParams.getClass().getMethod("getBehavior");
                    getBehavior.setAccessible(true);
                    Object behavior = getBehavior.invoke(lParams);
                    if (behavior != null) {

                        Class<?> behClass = behavior.getClass();
                        final Method scrollMethod = behClass.getMethod("onNestedPreScroll", coordinatorLayout.getClass(), View.class, View.class, int.class, int.class, int[].class);
                        scrollMethod.setAccessible(true);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    scrollMethod.invoke(behavior, coordinatorLayout, appBarLayout, nestedScrollView, 0, 1000, new int[2]);
                                } catch (Throwable e) {
                                    WalkMeLogger.logDebug("handleAppBarLayoutCollapseUsingReflection Exception: " + e);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logDebug("handleAppBarLayoutCollapseUsingReflection Exception: " + e);
        }
    }

    /**
     * The offset is computed right away on the calling thread; the scroll itself is posted. Only
     * the vertical offset is used. The runnable clears scrollPending whatever the group type,
     * which ends the scroll started in scrollToView.
     */
    private static void scrollGroupToView(final ViewGroup group, @NonNull View target) {
        final Point offsetWithin = getOffsetWithin(group, target);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (group instanceof ScrollView) {
                    group.scrollTo(0, offsetWithin.y);
                } else if (group instanceof NestedScrollView || group.getClass().getCanonicalName().equals("androidx.core.widget.NestedScrollView")) {
                    group.scrollTo(0, offsetWithin.y);
                }
                scrollPending = false;
            }
        });
    }

    /**
     * Starts a smooth scroll and returns at once; it does not wait for the item to be laid out.
     */
    private static void scrollRecyclerTo(@NonNull RecyclerView recyclerView, final int index) {
        try {
            recyclerView.smoothScrollToPosition(index);
        } catch (Throwable e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Compares class names exactly and case-sensitively, unlike the id stage's case-insensitive
     * check. A null type accepts every view.
     */
    private static boolean matchesClassName(View view, @Nullable String type) {
        if (type == null) return true;
        return ViewUtils.getClassName(view.getClass()) != null && (ViewUtils.getClassName(view.getClass())).equals(type);
    }

    /**
     * Counts a view as visible when it has a positive size, is VISIBLE and has a global visible
     * rect. Its width and height must each be clipped by at most 30%, or the view must be larger
     * than the usable screen in either dimension. It must also be topmost, or a popup must be in
     * front. Example: a view 200 tall with 150 visible has delta 50, which is within 60.
     * Otherwise, with scroll set, it starts a scroll and still returns false, so the caller has to
     * check again later.
     */
    private static boolean isVisibleOnScreen(@Nullable View view, boolean scroll) {
        try {
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0 && view.getVisibility() == View.VISIBLE) {
                View rootView = view.getRootView();
                Rect visibleRect = new Rect();
                boolean ignoreZOrder = ViewUtils.isPopupFront();
                Point realResolution = ViewUtils.getUsableSize(rootView);
                boolean isVisible = view.getGlobalVisibleRect(visibleRect);
                int deltaX = Math.abs(view.getWidth() - visibleRect.width());
                int deltaY = Math.abs(view.getHeight() - visibleRect.height());
                if (isVisible && ((deltaY <= view.getHeight() * 0.3f && deltaX <= view.getWidth() * 0.3f) ||
                        realResolution.x < view.getWidth() || realResolution.y < view.getHeight()) && (ignoreZOrder || (rootView != null && isTopmostAt(new WeakReference<>(view), new WeakReference<>(rootView))))) {
                    return true;
                } else if (scroll) {
                    try {
                        scrollToView(view);
                    } catch (Exception e) {
                        WalkMeLogger.logError("Crashed while tyring to scroll. error: %s", e.getMessage());
                    }
                }
            }
        } catch (Exception exc) {
            WalkMeLogger.logError(exc.getMessage());
        }
        return false;
    }

    /**
     * Needs a full-string match, not a substring find, and compiles the pattern on every call. A
     * null text never matches.
     */
    private static boolean matchesPattern(@NonNull String pattern, @Nullable String text) {
        if (text == null) return false;
        final Pattern regex = Pattern.compile(pattern);
        return regex.matcher(text).matches();
    }

    /**
     * Lists the views under root inside the item's visible rect and treats the last entry as
     * topmost. The match is by id, not by identity, so any view with the same id also counts.
     */
    private static boolean isTopmostAt(@NonNull WeakReference<View> item, WeakReference<View> root) {
        try {
            boolean result = false;
            Rect visibleRect = new Rect();
            if (item.get() != null) {
                item.get().getGlobalVisibleRect(visibleRect);
                ArrayList<WeakReference<View>> ws = ViewHitTester.listViewsInRect(new WeakReference<>((ViewGroup) root.get()), visibleRect);
                if (ws.size() > 0) {
                    View topMostView = ws.get(ws.size() - 1).get();
                    if (topMostView != null) {
                        if (topMostView.getId() == item.get().getId()) {
                            result = true;
                        }
                    }
                }
            }
            return result;
        } catch (Exception exc) {
            WalkMeLogger.logError(exc.getMessage());
        }
        return false;
    }

    private static int levenshteinDistance(@NonNull String lhs, @NonNull String rhs) {
        // Two-row dynamic programming: before each outer step, cost[i] holds the distance between
        // the first i chars of lhs and the rhs prefix so far. This takes O(n·m) time and memory
        // for one row. An empty rhs skips the loop and returns lhs's length; "abc" against "abd"
        // gives 1.
        int len0 = lhs.length() + 1;
        int len1 = rhs.length() + 1;

        // the array of distances
        int[] cost = new int[len0];
        int[] newcost = new int[len0];

        // initial cost of skipping prefix in String s0
        for (int i = 0; i < len0; i++)
            cost[i] = i;

        // dynamicaly computing the array of distances

        // transformation cost for each letter in s1
        for (int j = 1; j < len1; j++) {
            // initial cost of skipping prefix in String s1
            newcost[0] = j;

            // transformation cost for each letter in s0
            for (int i = 1; i < len0; i++) {
                // matching current letters in both strings
                int match = (lhs.charAt(i - 1) == rhs.charAt(j - 1)) ? 0 : 1;

                // computing cost for each transformation
                int cost_replace = cost[i - 1] + match;
                int cost_insert = cost[i] + 1;
                int cost_delete = newcost[i - 1] + 1;

                // keep minimum cost
                newcost[i] = Math.min(Math.min(cost_insert, cost_delete),
                        cost_replace);
            }

            // swap cost/newcost arrays
            int[] swap = cost;
            cost = newcost;
            newcost = swap;
        }

        // the distance is the cost for transforming all letters in both strings
        return cost[len0 - 1];
    }

    /**
     * Adds the child's left and top to those of every intermediate parent until the scroll parent
     * is reached; the scroll parent's own position is not added. Example: a child at top 40 inside
     * a LinearLayout at top 300 inside the ScrollView gives y 340. If the walk fails before
     * reaching the scroll parent, the offset summed so far is returned.
     */
    @NonNull
    private static Point getOffsetWithin(ViewGroup scrollParent, @NonNull View child) {
        Point offset = new Point(child.getLeft(), child.getTop());

        try {
            ViewGroup container = ((ViewGroup) child.getParent());
            while (!container.equals(scrollParent)) {
                offset.x += container.getLeft();
                offset.y += container.getTop();

                container = (ViewGroup) container.getParent();
            }
        } catch (Exception exc) {
            WalkMeLogger.logError(exc.getMessage());
        }

        return offset;
    }

    /**
     * Depth-first pre-order search for a child whose content description equals the id; the root
     * itself is never tested. The first match wins, and the loop stops as soon as a recursive call
     * returns a view.
     */
    @Nullable
    private static View findByAccessibilityId(@NonNull WeakReference<View> currentRoot, @Nullable String elementID) {
        View result = null;
        if (currentRoot.get() == null) return result;
        if (!(currentRoot.get() instanceof ViewGroup)) {
            return result;
        }

        int chCount = ((ViewGroup) currentRoot.get()).getChildCount();

        try {
            if (!TextUtils.isEmpty(elementID)) {
                for (int i = 0; i < chCount && result == null; i++) {
                    if (currentRoot.get() == null) break;
                    if (!(currentRoot.get() instanceof ViewGroup)) continue;
                    View child = (((ViewGroup) currentRoot.get())).getChildAt(i);
                    String contentDescription = null;

                    CharSequence sequence = child.getContentDescription(); //Check if matches Content Description
                    if (sequence != null) {
                        contentDescription = sequence.toString();
                    }

                    if (elementID.equals(contentDescription)) {
                        return child;
                    } else if (child instanceof ViewGroup) {
                        result = findByAccessibilityId(new WeakReference<>(child), elementID);//Recurse
                    }
                }

            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to find element by accessibility Id " + e.getMessage());
        }
        return result;
    }
}
