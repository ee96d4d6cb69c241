/*
 * Resolves a recorded element description back to a live view in an activity, running the whole
 * search in the constructor and caching the result for getView. The search checks that the
 * activity is still alive and the path is non-empty, then looks up the recorded fragment. If no
 * fragment is found and the activity class differs, it gives up unless the screen check is flagged
 * off. Paths that contain a list are resolved by finding the list container and then the item at
 * the recorded position; other paths are walked from their top element down by child indexes. An
 * optional text regex can then veto the result, and when a list item is not laid out a scroll may
 * be started while this search still returns null.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewFinder extends ViewClassLookup {

    /**
     * Held weakly so the finder does not keep the activity alive.
     */
    private final @NonNull WeakReference<Activity> activityRef;
    /**
     * Set by findView before either search path runs; both searches scope their id lookups to it.
     */
    private @Nullable Fragment fragment;
    /**
     * When true, a list item that is not found starts a scroll toward its position.
     */
    private boolean scrollToFind;
    private @Nullable View foundView;
    private int listType;
    /**
     * Set before an adapter scroll is posted and cleared inside the posted runnable on the UI
     * thread, so repeated misses before it runs post only one scroll.
     */
    private boolean isScrolling;
    private @Nullable ViewGroup listGroup;

    private CampaignItem elementDescription;

    /**
     * Runs the full search immediately; any exception leaves foundView null.
     */
    public ViewFinder(Activity activity, CampaignItem elementDescription, boolean scrollToFind) {
        activityRef = new WeakReference<>(activity);
        isScrolling = false;
        this.elementDescription = elementDescription;
        this.scrollToFind = scrollToFind;
        WalkMeLogger.logVerbose("JsonToView() starting search for: %s", elementDescription.getExperienceData() != null ? this.elementDescription.getExperienceData().toString() : "");
        try {
            foundView = findView();
        } catch (Exception e) {
            WalkMeLogger.logError("JsonToView() error: %s", e.getMessage());
        }
    }

    /**
     * Gets the row at the recorded position, then resolves the remaining path inside that row.
     */
    private @Nullable View findInList(final @NonNull ViewGroup listContainer) {
        View itemAtPosition = findItemAtPosition(listContainer);
        if (itemAtPosition == null) {
            ElementDescription data = elementDescription.getExperienceData();
            if (data != null) {
                WalkMeLogger.logInfo("Couldn't find item at position %s inside of list. data: %s", data.getViewPositionInList(), data.toString());
            } else {
                WalkMeLogger.logInfo("Couldn't find item at position inside of list. elementDescription is null");
            }
            return null;
        }
        return SdkUtils.findViewByPath(itemAtPosition, elementDescription.getExperienceData());
    }

    /**
     * Uses reflection: findViewHolderForAdapterPosition returns a holder only for an item
     * currently laid out, and the holder's public itemView field gives the row. Unless the native
     * rule disables text matching, a row lacking the recorded text is replaced by whichever view
     * under the list contains that text, so a row that moved to another position can still be
     * found. If no row is found and scrolling is allowed, a smooth scroll starts and null is
     * returned.
     */
    private @Nullable View findInRecycler(@NonNull ViewGroup listContainer, int position) {
        try {
            Method findViewHolderForAdapterPosition = listContainer.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
            findViewHolderForAdapterPosition.setAccessible(true);
            Object viewHolder = findViewHolderForAdapterPosition.invoke(listContainer, position);
            View itemView = null;
            if (viewHolder != null) {
                Field itemViewField = viewHolder.getClass().getField("itemView");
                if (itemViewField != null) {
                    itemView = (View) itemViewField.get(viewHolder);
                }
            }
            ElementDescription data = elementDescription.getExperienceData();
            if ((elementDescription.getFeatureFlags() == null || elementDescription.getFeatureFlags().getNativeRule() == null || !elementDescription.getFeatureFlags().getNativeRule().getIgnoreText()) && data != null && !TextUtils.isEmpty(data.getText()) && !ViewUtils.containsText(itemView, data.getText())) {
                View itemByName = ViewUtils.findViewByText(data.getText(), listContainer);
                itemView = itemByName != null ? itemByName : itemView;
            }
            if (itemView != null) {
                return itemView;
            }
            if (scrollToFind) {
                scrollRecyclerTo(listContainer, position);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Follows the same strategy for AdapterView lists: it takes the child for the position and
     * swaps in a text match when that child lacks the recorded text. If nothing is found, the
     * selected view is returned when the position is the current selection. Otherwise a scroll may
     * be posted and null is returned.
     */
    private @Nullable View findInAdapterView(final @NonNull AdapterView listContainer, final int position) {
        View itemViewWithoutScrolling = ViewUtils.getAdapterChildAt(position, listContainer);
        if ((elementDescription.getFeatureFlags() == null || elementDescription.getFeatureFlags().getNativeRule() == null || !elementDescription.getFeatureFlags().getNativeRule().getIgnoreText()) && elementDescription.getExperienceData() != null && !TextUtils.isEmpty(elementDescription.getExperienceData().getText()) && !ViewUtils.containsText(itemViewWithoutScrolling, elementDescription.getExperienceData().getText())) {
            View itemByName = ViewUtils.findViewByText(elementDescription.getExperienceData().getText(), listContainer);
            itemViewWithoutScrolling = itemByName != null ? itemByName : itemViewWithoutScrolling;
        }
        if (itemViewWithoutScrolling != null) {
            return itemViewWithoutScrolling;
        }
        if (listContainer.getSelectedItemPosition() == position) {
            return listContainer.getSelectedView();
        } else {
            if (!isScrolling && scrollToFind && activityRef.get() != null) {
                isScrolling = true;
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // AbsListView subclasses get a smooth scroll, while other adapter views
                        // jump there with setSelection.
                        if (listContainer instanceof AbsListView) {
                            ((AbsListView) listContainer).smoothScrollToPosition(position);
                        } else {
                            listContainer.setSelection(position);
                        }
                        isScrolling = false;
                    }
                });
            }
            return null;
        }
    }

    /**
     * A null view never passes. When a native rule has a text regex, the view's text must match
     * the whole pattern: "Pay.*" accepts "Pay now" but rejects "Click to Pay". Without such a
     * regex, any non-null view passes.
     */
    private boolean matchesFilter(@Nullable View view) {
        if (view == null) {
            return false;
        }
        if (elementDescription.getFeatureFlags() != null && elementDescription.getFeatureFlags().getNativeRule() != null) {
            ScreenIgnoreConfig.NativeElementRule rule = elementDescription.getFeatureFlags().getNativeRule();
            if (!TextUtils.isEmpty(rule.getTextMatchRegex())) {
                String viewPath = ViewUtils.getViewText(new WeakReference<>(view));
                Pattern pattern = Pattern.compile(rule.getTextMatchRegex());
                Matcher matcher = pattern.matcher(viewPath);
                return matcher.matches();
            }
        }
        return true;
    }

    /**
     * The list type is read from the path element at the list's index. 20 is handled as a
     * RecyclerView and 10 as an AdapterView, which requires the container to be one for the cast;
     * any other code yields null.
     */
    private @Nullable View findItemAtPosition(@NonNull ViewGroup listContainer) {
        ElementDescription elementDescription = this.elementDescription.getExperienceData();
        if (elementDescription == null || elementDescription.getPath() == null) {
            return null;
        }
        listType = elementDescription.getPath().get(elementDescription.getIndexOfListInPath()).getListType();
        int position = elementDescription.getViewPositionInList();
        View view;
        switch (listType) {
            case 20:
                view = findInRecycler(listContainer, position);
                break;
            case 10:
                view = findInAdapterView((AdapterView) listContainer, position);
                break;
            default:
                view = null;
                WalkMeLogger.logError("getItemAtPosition: not handled listType received: " + listType);
                break;
        }
        return view;
    }

    /**
     * Its reflective exceptions propagate to findInRecycler, which logs them and returns null.
     */
    private void scrollRecyclerTo(@NonNull ViewGroup listContainer, int position) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method smoothScrollToPosition = listContainer.getClass().getMethod("smoothScrollToPosition", int.class);
        smoothScrollToPosition.setAccessible(true);
        smoothScrollToPosition.invoke(listContainer, position);
    }

    private @Nullable View findView() {
        Activity currentActivity = activityRef.get();
        if (currentActivity == null) {
            WalkMeLogger.logDebug("calcFindView() stopped. activity reference returned null. data: %s", elementDescription.getExperienceData() != null ? elementDescription.getExperienceData().toString() : "");
            return null;
        }
        View view;
        ElementDescription elementDescription = this.elementDescription.getExperienceData();
        if (elementDescription == null || elementDescription.getPath() == null || elementDescription.getPath().isEmpty()) {
            WalkMeLogger.logDebug("calcFindView() stopped. wrapper is empty or null. data: %s", elementDescription != null ? elementDescription.toString() : "");
            return null;
        }
        fragment = findFragment();
        // With no matching fragment, the element must have been recorded in the same activity
        // class, compared by canonical name, unless the feature flags ask to ignore the screen.
        // For example, a recorded com.example.A opened while com.example.B is showing yields null.
        if (fragment == null && (this.elementDescription.getFeatureFlags() == null || !this.elementDescription.getFeatureFlags().getIgnoreScreen()) && !activityRef.get().getClass().getCanonicalName().equals(elementDescription.getActivity())) {
            WalkMeLogger.logInfo("calcFindView() View had no fragment/activity. data: %s", elementDescription.toString());
            return null;
        }
        // A path that records a list index goes through the list search; any other path is walked
        // from its top element.
        if (this.elementDescription.getExperienceData() != null && this.elementDescription.getExperienceData().hasIndexInPath()) {
            view = findViewOfList2();
        } else {
            view = findViewByPath();
        }
        return matchesFilter(view) ? view : null;
    }

    /**
     * Returns the first fragment in the support manager that is an instance of the recorded class,
     * subclasses included. It returns null when no name is recorded, the activity is not a
     * FragmentActivity, the class cannot be loaded or no instance is attached.
     */
    private @Nullable Fragment findFragment() {
        if (elementDescription.getExperienceData() == null || elementDescription.getExperienceData().getFragment() == null || elementDescription.getExperienceData().getFragment().isEmpty() || !(activityRef.get() instanceof FragmentActivity)) {
            return null;
        }
        Class<?> fragmentClass;
        try {
            fragmentClass = Class.forName(elementDescription.getExperienceData().getFragment());
        } catch (ClassNotFoundException e) {
            WalkMeLogger.logError("calcFindView() failed to find fragment named %s. error: %s", elementDescription.getExperienceData().getFragment() ,e.getMessage());
            return null;
        }
        FragmentActivity fragmentActivity = (FragmentActivity) activityRef.get();
        List<Fragment> fragments = fragmentActivity.getSupportFragmentManager().getFragments();
        if (fragments == null || fragments.isEmpty()) {
            return null;
        }
        for (Fragment candidateFragment : fragments) {
            if (fragmentClass.isInstance(candidateFragment)) {
                return candidateFragment;
            }
        }
        return null;
    }

    private @Nullable View findViewByPath() {
        View view;
        if (activityRef.get() == null || elementDescription.getExperienceData() == null || elementDescription.getExperienceData().getPath() == null) {
            return null;
        }
        // Index 0 is the clicked view and the last index is the topmost recorded ancestor; each
        // ancestor stores the index of the next-lower element within it.
        int i = elementDescription.getExperienceData().getPath().size() - 1;
        //start from top of the tree
        MappedView mappedView = elementDescription.getExperienceData().getPath().get(i);
        // Elements recorded on a dialog are searched in the front popup instead of the activity.
        mappedView.setForceLookup(elementDescription.getExperienceData().isOnDialog());
        view = mappedView.findViewInFragment(activityRef.get(), fragment);
        // A one-element path is just the clicked view, already resolved by id.
        if (i == 0) {
            return view;
        }
        // At step i, getChildAt moves from element i to element i-1, and the loop ends after i = 1
        // on the clicked view. A path of size 3 resolves element 2, takes its child to reach
        // element 1, then that element's child to reach element 0. A non-group view stops the walk
        // and is returned as is, and an out-of-range index gives null.
        do {
            mappedView = elementDescription.getExperienceData().getPath().get(i);
            if (view instanceof ViewGroup) {
                view = ((ViewGroup) view).getChildAt(mappedView.getIndexOfChild());
            } else {
                break;
            }
            i--;
        } while (i > 0);
        return view;
    }

    /**
     * Stores the container in listGroup, then searches for the item inside it.
     */
    private @Nullable View findViewOfList2() {
        listGroup = findListGroup();
        if (listGroup != null) {
            WalkMeLogger.logDebug("findViewOfList() found list. diving in.");
            return findInList(listGroup);
        } else {
            WalkMeLogger.logDebug("findViewOfList() couldn't find list instance. data: %s", elementDescription.getExperienceData() != null ? elementDescription.getExperienceData().toString() : "");
            return null;
        }
    }

    /**
     * Tries three ways to obtain the list container. First it resolves the list's own element when
     * its id is reliable. For a drop-down list it then tries a forced popup lookup followed by a
     * walk down from the popup root. Finally it resolves the ancestors above the list and steps
     * down by child indexes.
     */
    private @Nullable ViewGroup findListGroup() {
        ElementDescription wrapper = elementDescription.getExperienceData();
        if (wrapper == null) {
            return null;
        }
        List<MappedView> captureList = wrapper.getPath();
        if (captureList == null) {
            return null;
        }
        MappedView listMappedView = captureList.get(wrapper.getIndexOfListInPath());
        if (listMappedView.isIdReliable()) {
            listMappedView.setForceLookup(wrapper.isOnDialog());
            View listView = listMappedView.findViewInFragment(activityRef.get(), fragment);
            if (listView instanceof ViewGroup) {
                return (ViewGroup) listView;
            }
        }
        if (listMappedView.getClassName() != null && listMappedView.getClassName().endsWith("DropDownListView")) {
            //drop-down list
            try {
                // Forcing the lookup searches the front popup regardless of isOnDialog.
                listMappedView.setForceLookup(true);
                View listView = null;
                if (activityRef.get() != null) {
                    listView = listMappedView.findViewInFragment(activityRef.get(), fragment);
                }
                if (listView != null) {
                    return (ViewGroup) listView;
                } else if (ViewUtils.hasFrontView()) {
                    ViewGroup root = (ViewGroup) ViewUtils.getFrontPopupView();
                    if (root != null) {
                        ViewGroup child = (ViewGroup) root.getChildAt(0);
                        if (child != null) {
                            List<MappedView> path = wrapper.getPath();
                            if (path != null) {
                                int childIndex;
                                // The walk starts at the popup root's first child and takes one
                                // getChildAt per path element, from the top down to the list. Its
                                // first step uses the index stored by the element just above the
                                // list, or 0 when the list is the top element. A null or non-group
                                // child throws and is caught below.
                                if (wrapper.getIndexOfListInPath() == path.size() - 1) {
                                    childIndex = 0;
                                } else {
                                    childIndex = path.get(wrapper.getIndexOfListInPath() + 1).getIndexOfChild();
                                }
                                for (int i = path.size() - 1; i >= wrapper.getIndexOfListInPath(); i--) {
                                    child = (ViewGroup) child.getChildAt(childIndex);
                                    childIndex = path.get(i).getIndexOfChild();
                                }
                            }
                            // The walked view is kept only if its class name ends with
                            // DropDownListView.
                            if (child != null && child.getClass().toString().endsWith("DropDownListView")) {
                                return child;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
        View view = null;
        MappedView mappedView = null;
        // Walks from the top down to just above the list: each reliable-id element is re-resolved
        // in the activity, and unreliable ones are reached by child index from the last resolved
        // view.
        for (int i = captureList.size() - 1; i > wrapper.getIndexOfListInPath() ; i--) {
            mappedView = captureList.get(i);
            if (mappedView.isIdReliable()) {
                mappedView.setForceLookup(wrapper.isOnDialog());
                if (activityRef.get() != null) {
                    view = mappedView.findViewInActivity(activityRef.get());
                }
            } else if (view != null) {
                view = ((ViewGroup) view).getChildAt(mappedView.getIndexOfChild());
            }
        }
        // After the loop, mappedView is the element directly above the list, and its stored index
        // picks the list out of the last view. When the list is the topmost element, the loop
        // never runs and this returns null.
        if (mappedView != null && view != null) {
            return (ViewGroup) ((ViewGroup) view).getChildAt(mappedView.getIndexOfChild());
        } else {
            return null;
        }
    }

    /**
     * Returns the result cached by the constructor; it is not recomputed.
     */
    public final @Nullable View getView() {
        return foundView;
    }
}
