/*
 * Records the path from a clicked view up through its ancestors as MappedView elements, with index
 * 0 being the clicked view. It then wraps the path, the activity, the matching fragment, the view
 * text and a dialog flag into an ElementDescription. findParentIndex adds ancestors recursively
 * until it reaches a list container (AdapterView, RecyclerView or bottom navigation) that yields a
 * usable position, or the top of the hierarchy. The path is then trimmed so it ends at the first
 * reliable-id ancestor above the list. The list's index in the path and the position from
 * findParentIndex are both passed to the description.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ViewPathBuilder extends ViewClassLookup {

    /**
     * Each element after index 0 is the parent of the one before it; trimming may replace the list
     * with a subList view.
     */
    private List<MappedView> mappedViews = new ArrayList<>();
    private final @NonNull ElementDescription descriptor;

    /**
     * findParentIndex must run first, since it fills mappedViews with the ancestors that
     * updateMappedViews or trimToLastListed then cut back. The dialog flag defaults to false when
     * the view tag is unset.
     */
    public ViewPathBuilder(@NonNull View clickedView, @NonNull Activity activity, boolean isListeningOnParent) {
        MappedView clickedMappedView = new MappedView(clickedView);
        mappedViews.add(clickedMappedView);
        int parentViewIndex = findParentIndex(clickedView);
        int viewIndex;
        if (isListeningOnParent) {
            viewIndex = updateMappedViews(clickedMappedView, parentViewIndex);
        } else {
            viewIndex = trimToLastListed();
        }
        Fragment activeFragment = findFragment(activity);
        String clickedViewPath = ViewUtils.getViewText(new WeakReference<>(clickedView));
        Object tag = clickedView.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog);
        boolean onDialog = tag != null ? (boolean) tag : false;
        this.descriptor = new ElementDescription(activity, activeFragment, mappedViews, viewIndex, parentViewIndex, clickedViewPath, onDialog);
    }

    /**
     * Drop-down lists keep the tracked position, and so do reliable-id lists unless the position
     * is -1. An unreliable-id list keeps climbing with findParentIndex, so the position comes from
     * an outer list. Anything else yields -1.
     */
    private int chooseIndex(int indexTrackedByEvent, @NonNull MappedView clickedView, @NonNull ViewGroup parent) {
        if (parent.getClass().toString().contains("DropDownListView")) {
            return indexTrackedByEvent;
        } else if (clickedView.isListBased() && indexTrackedByEvent != -1 && clickedView.isIdReliable()) {
            return indexTrackedByEvent;
        } else if (!clickedView.isIdReliable() && clickedView.isListBased()) {
            return findParentIndex(parent);
        } else {
            return -1;
        }
    }

    /**
     * With no position, a reliable clicked view keeps a one-element path, and an unreliable one is
     * cut just after the first reliable-id ancestor found from index 1. The whole path stays when
     * no ancestor is reliable. With a position, the path is trimmed around its list by
     * trimToLastListed.
     */
    private int updateMappedViews(@NonNull MappedView clickedSpinnerItem, int parentIndex) {
        boolean hasIndex = parentIndex != -1;
        if (clickedSpinnerItem.isIdReliable()) {
            if (!hasIndex) {
                mappedViews.clear();
                mappedViews.add(clickedSpinnerItem);
                return -1;
            } else {
                return trimToLastListed();
            }
        } else {
            if (!hasIndex) {
                for (int i = 1; i < mappedViews.size(); i++) {
                    if (mappedViews.get(i).isIdReliable()) {
                        mappedViews = mappedViews.subList(0, i + 1);
                        break;
                    }
                }
                return -1;
            } else {
                return trimToLastListed();
            }
        }
    }

    /**
     * Adds the parent as a new element storing the child's index within it. AdapterView parents
     * get code 10, RecyclerView parents code 20 with a reflected position, and bottom navigation
     * code 30 with the plain child index. Any other parent, or a failed reflection, recurses one
     * level up. Returns -1 when the parent is not a ViewGroup.
     */
    private int findParentIndex(@NonNull View clickedView) {
        ViewParent parent = clickedView.getParent();
        if (!(parent instanceof ViewGroup)) {
            return -1;
        }
        ViewGroup parentViewGroup = (ViewGroup) parent;
        MappedView mappedView;
        int indexOfChild = parentViewGroup.indexOfChild(clickedView);
        mappedView = new MappedView(parentViewGroup, indexOfChild);
        mappedViews.add(mappedView);
        if (parentViewGroup instanceof AdapterView) { //detecting old-style list view.
            mappedView.setListType(10);
            return chooseIndex(((AdapterView) parentViewGroup).getPositionForView(clickedView), mappedView, parentViewGroup);
        } else if (getRecyclerViewClass().isAssignableFrom(parentViewGroup.getClass())) { //detecting RecyclerView
            try {
                mappedView.setListType(20);
                int childPosition = reflectChildPosition(clickedView, parentViewGroup);
                WalkMeLogger.logDebug("inspectParentView() position of view inside recycler-adapter: %s", childPosition);
                return chooseIndex(childPosition, mappedView, parentViewGroup);
            } catch (Exception e) {
                WalkMeLogger.logError("inspectParentView() reflection error: " + e.getMessage());
            }
        } else if (getBottomNavClass().isAssignableFrom(parentViewGroup.getClass())) {
            mappedView.setListType(30);
            // When the clicked view is not a BaselineLayout but its parent is, the clicked element
            // is dropped, so the path starts at the BaselineLayout.
            if (!mappedViews.get(0).getClassName().equals("com.google.android.material.internal.BaselineLayout") && mappedViews.get(1).getClassName().equals("com.google.android.material.internal.BaselineLayout")) {
                mappedViews.remove(0);
            }
            return parentViewGroup.indexOfChild(clickedView);
        }
        // non list view, or the RecyclerView position could not be read
        return findParentIndex(parentViewGroup);
    }

    /**
     * Exceptions propagate to findParentIndex, which logs them and keeps climbing.
     */
    private int reflectChildPosition(View clickedView, @NonNull ViewGroup parentViewGroup) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method getChildLayoutPosition = parentViewGroup.getClass().getMethod("getChildLayoutPosition", View.class);
        return (int) getChildLayoutPosition.invoke(parentViewGroup, clickedView);
    }

    /**
     * Returns the first fragment with a view for which the topmost path element resolves through
     * findViewInFragment; fragments without a view are skipped.
     */
    private @Nullable Fragment findFragment(Activity currentActivity) {
        if (!(currentActivity instanceof FragmentActivity)) {
            return null;
        }
        FragmentActivity fragmentActivity = (FragmentActivity) currentActivity;
        Fragment retval = null;
        List<Fragment> fragments = fragmentActivity.getSupportFragmentManager().getFragments();
        if (fragments == null || fragments.size() <= 0) {
            return null;
        }
        MappedView mappedView = mappedViews.get(mappedViews.size() - 1);
        for (int i = 0; i < fragments.size(); i++) {
            Fragment childFragment = fragments.get(i);
            if (childFragment == null || childFragment.getView() == null) {
                continue;
            }
            View clickedView = mappedView.findViewInFragment(currentActivity, childFragment);
            if (clickedView != null) {
                return childFragment;
            }
        }
        return retval;
    }

    /**
     * Scans from index 1 upward, remembering the latest list-based element, and cuts the path just
     * after the first reliable-id element that follows a list. Returns the list's index, or -1 if
     * there is none. For example, [clicked, list, reliable A, reliable B] becomes [clicked, list,
     * A] and returns 1.
     */
    private int trimToLastListed() {
        int retval = -1;
        for (int i = 1; i < mappedViews.size() ; i++) {
            MappedView mappedView = mappedViews.get(i);
            if (mappedView.isListBased()) {
                retval = i;
            } else if (retval != -1 && mappedView.isIdReliable()) {
                mappedViews = mappedViews.subList(0, i + 1);
                break;
            }
        }
        return retval;
    }

    public @NonNull ElementDescription getDescriptor() {
        return descriptor;
    }
}
