/*
 * Describes one view in a recorded path so the same view can be found again later. It keeps the
 * view's numeric id, the id's resource entry name, its concrete class name, its index inside its
 * parent and a list-type code, and converts to and from JSON. One constructor builds an element
 * from a live view and another restores it from JSON. findViewInView resolves the view both by
 * numeric id and by the id re-resolved from the entry name, and uses the recorded class and child
 * index to choose when the two disagree. findViewInFragment and findViewInActivity pick the root
 * to search, and forceLookup redirects the search to the front popup instead.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MappedView {
    /**
     * 0 marks an id judged reliable at capture (see isIdReliable), 1 marks any other view; the
     * JSON form may carry whatever value was stored.
     */
    private int suspectType;
    /**
     * List-type code: 10 and 20 count as list-based in isListBased, and ViewPathBuilder also sets
     * 30. It stays 0 for elements built from a View and becomes -1 when the key is missing from
     * JSON.
     */
    private int listType;
    /**
     * -1 means no index was recorded; equals and findViewInView treat it as a wildcard.
     */
    @IntRange(from = -1)
    private int indexOfChild;
    /**
     * Null when the id was not judged reliable at capture, and empty when the name lookup failed.
     */
    @Nullable
    private String idName;
    private int viewId;
    private String className;

    /**
     * When true, findViewInFragment ignores the fragment and activity and searches only the front
     * popup.
     */
    private boolean forceLookup = false;

    public MappedView(@NonNull View view) {
        this(view, -1);
    }

    public MappedView(@NonNull View view, int indexOfChild) {
        viewId = view.getId();
        // The id is trusted only when it is set, exceeds 1000, and the first match for it under
        // the root view is this very view, so no earlier view shares it. An id of 5 is treated as
        // suspect even if unique. findViewInView runs here with only viewId assigned; idName is
        // still null, so this check relies on the numeric id alone.
        if (viewId != View.NO_ID && findViewInView(view.getRootView()) == view && viewId > 1000) {
            this.suspectType = 0;
            idName = lookupIdName(view.getContext(), viewId);
        } else {
            this.suspectType = 1;
        }
        this.indexOfChild = indexOfChild;
        className = view.getClass().getCanonicalName();
    }

    /**
     * Missing keys fall back to listType -1, indexOfChild 0, an empty idName and NO_ID.
     * suspectType defaults to 0 when an id is present and 1 otherwise.
     */
    public MappedView(@NonNull JSONObject jsonObject) {
        listType = jsonObject.optInt("listType", -1);
        indexOfChild = jsonObject.optInt("indexOfChild", 0);
        idName = jsonObject.optString("idName", "");
        viewId = jsonObject.optInt("id", View.NO_ID);
        suspectType = jsonObject.optInt("suspectType", viewId != View.NO_ID ? 0 : 1);
        className = jsonObject.optString("viewClassCanonicalName", null);
        WalkMeLogger.logDebug("findViewById() initialized MappedView with data: %s", this.toString());
    }

    /**
     * Looks the name up in the app's resources first, then in the system resources. It returns 0
     * when neither knows the name, and -1 when the name is null or a lookup throws.
     */
    private static int lookupIdByName(@NonNull Context context, @Nullable String name) {
        int viewId;
        try {
            if (name == null) {
                WalkMeLogger.logDebug("resource name returned null. stopping.");
                // This throw is caught just below, so a null name yields -1.
                throw new NullPointerException("ID name is null.");
            }
            viewId = context.getResources().getIdentifier(name, "id", context.getPackageName());
            if (viewId == 0) {
                viewId = Resources.getSystem().getIdentifier(name, "id", context.getPackageName());
            }
        } catch (Exception e) {
            viewId = -1;
            WalkMeLogger.logError("ERR  getResourceInt , Couldn't find id of resource name");
        }
        return viewId;
    }

    /**
     * Returns only the entry part of the resource name, or an empty string when the id has no
     * resource and the lookup throws.
     */
    private static String lookupIdName(@NonNull Context context, @IdRes int viewId) {
        String resourceName;
        try {
            resourceName = context.getResources().getResourceEntryName(viewId);
        } catch (Exception e) {
            WalkMeLogger.logError("ERR getResourceName ,Couldn't find id of resource name" + e.getLocalizedMessage());
            resourceName = "";
        }
        return resourceName;
    }

    /**
     * Builds one element per array entry, in order; an entry that is not an object makes
     * getJSONObject throw JSONException.
     */
    public static @NonNull List<MappedView> fromJsonArray(@NonNull JSONArray jsonArray) throws JSONException {
        ArrayList<MappedView> retval = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            MappedView mappedView = new MappedView(jsonObject);
            retval.add(mappedView);
        }
        return retval;
    }

    /**
     * Inverse of fromJsonArray; the output order matches the list order.
     */
    public static @NonNull JSONArray toJsonArray(@NonNull List<MappedView> list) throws JSONException {
        JSONArray retval = new JSONArray();
        for (MappedView mappedView : list) {
            JSONObject viewPathElement = mappedView.toJson();
            retval.put(viewPathElement);
        }
        return retval;
    }

    /**
     * Returns null when the activity has no decor view group.
     */
    public @Nullable View findViewInActivity(@NonNull Activity context) {
        View rootView = ViewUtils.getDecorGroup(context);
        View view = (rootView != null) ? findViewInView(rootView) : null;
        return view;
    }

    /**
     * A null activity yields null even when forceLookup is set. Otherwise the fragment's view is
     * searched first, and the whole activity is searched when the fragment or its view is missing
     * or the view is not inside it.
     */
    public @Nullable View findViewInFragment(@Nullable Activity activity, @Nullable Fragment fragment) {
        if (activity == null) {
            return null;
        }
        View view;
        if (forceLookup) {
            view = findInCurrentList();
        } else if (fragment == null || fragment.getView() == null) {
            view = findViewInActivity(activity);
        } else {
            view = findViewInView(fragment.getView());
            if (view == null) {
                view = findViewInActivity(activity);
            }
        }
        return view;
    }

    /**
     * A single hit from either lookup wins, and so does a view both lookups agree on. When they
     * return different views, the one whose class is assignable to the recorded className wins. If
     * both qualify, the name-based view is preferred unless only the numeric one sits at
     * indexOfChild in its parent.
     */
    public @Nullable View findViewInView(@NonNull View rootView) {
        try {
            View viewFromInt = rootView.findViewById(viewId);
            View viewFromString = null;
            if (idName != null) {
                try {
                    viewFromString = rootView.findViewById(lookupIdByName(rootView.getContext(), idName));
                } catch (Exception e) {
                    WalkMeLogger.logDebug("ERR findViewById(getResourceInt " + e.getLocalizedMessage());
                }
            }
            // A miss under the given root is retried in the current activity's decor view, so a
            // search scoped to a fragment can still find a numeric-id match elsewhere in the
            // window. Only the numeric lookup gets this retry.
            if (viewFromInt == null) {
                WalkMeLogger.logDebug("findViewById()  viewFromInt is null try getDecorView");
                Activity currentActivity = AppContext.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    View decorView2 = currentActivity.getWindow().peekDecorView();
                    if (decorView2 != null) {
                        viewFromInt = decorView2.findViewById(viewId);
                    }
                }
            }
            // When both lookups miss, this returns null through viewFromString.
            if (viewFromInt == null) {
                WalkMeLogger.logDebug("findViewById() viewFromInt is null.");
                return viewFromString;
            } else if (viewFromString == null) {
                WalkMeLogger.logDebug("findViewById() viewFromInt and viewFromString are null.");
                return viewFromInt;
            } else if (viewFromInt == viewFromString) {
                WalkMeLogger.logDebug("findViewById() both view options are the same. found view: %s", viewFromString.toString());
                return viewFromInt;
            } else {
                // Class.forName throws for an unknown or null className, and the catch below then
                // returns the name-based view.
                try {
                    Class clazz = Class.forName(className);
                    if (clazz != null) {
                        boolean byStringHasClass = clazz.isAssignableFrom(viewFromString.getClass());
                        boolean byIntHasClass = clazz.isAssignableFrom(viewFromInt.getClass());
                        WalkMeLogger.logDebug("findViewById() both types of views were found with different view pointers. string-view class: %s, int-view class: %s. recorded view class: %s", viewFromString.getClass().getCanonicalName(), viewFromInt.getClass().getCanonicalName(), className);
                        if (byStringHasClass) {
                            if (!byIntHasClass) {
                                WalkMeLogger.logDebug("findViewById() view-string has the same class, view-int doesn't.");
                                return viewFromString;
                            }
                            WalkMeLogger.logDebug("findViewById() both views had the same classes. searching via index");
                            // With no recorded index there is nothing to break the tie, so the
                            // name-based view is returned.
                            if (indexOfChild == -1) {
                                return viewFromString;
                            }
                            // For example, with indexOfChild 2, a name-based view at position 0
                            // and a numeric-id view at position 2 of their parents, the numeric-id
                            // view is returned.
                            if ((viewFromString.getParent() instanceof ViewGroup) && ((ViewGroup) viewFromString.getParent()).indexOfChild(viewFromString) == indexOfChild) {
                                WalkMeLogger.logDebug("findViewById() view-string has the right index of %s", indexOfChild);
                                return viewFromString;
                            } else if ((viewFromInt.getParent() instanceof ViewGroup) && ((ViewGroup) viewFromInt.getParent()).indexOfChild(viewFromInt) == indexOfChild) {
                                WalkMeLogger.logDebug("findViewById() view-int has the right index of", indexOfChild);
                                return viewFromInt;
                            } else {
                                WalkMeLogger.logDebug("findViewById() no view had the right index. returning default view-string.");
                                return viewFromString;
                            }
                        } else if (byIntHasClass) {
                            WalkMeLogger.logDebug("findViewById() view-int has the right class.");
                            return viewFromInt;
                        } else {
                            WalkMeLogger.logDebug("findViewById() both views have the wrong type of class. returning view-string");
                            return viewFromString;
                        }
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("Failed to get proper view in findViewById#1. error: %s", e.getMessage());
                    return viewFromString;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to get proper view in findViewById#2. error: %s", e.getMessage());
        }
        // Reached when the outer lookup throws.
        return null;
    }

    /**
     * Writes every field except forceLookup under the keys the JSON constructor reads;
     * JSONObject.put drops the key when idName or className is null.
     */
    public @NonNull JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            retval.put("suspectType", suspectType);
            retval.put("listType", listType);
            retval.put("indexOfChild", indexOfChild);
            retval.put("idName", idName);
            retval.put("id", viewId);
            retval.put("viewClassCanonicalName", className);
        } catch (Exception e) {
            WalkMeLogger.logError("failed to create json object " + e.getMessage());
        }
        return retval;
    }

    public void setForceLookup(boolean forceLookup) {
        this.forceLookup = forceLookup;
    }

    public boolean matchesId(int id) {
        return id == viewId;
    }

    /**
     * Searches only when a popup is reported frontmost; otherwise returns null without searching.
     */
    public @Nullable View findInCurrentList() {
        View popupRoot = ViewUtils.getFrontPopupView();
        return (ViewUtils.isPopupFront() && popupRoot != null) ? findViewInView(popupRoot) : null;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public final boolean isIdReliable() {
        return suspectType == 0;
    }

    /**
     * 10 and 20 are the codes ViewPathBuilder sets for AdapterView and RecyclerView parents.
     */
    public final boolean isListBased() {
        return listType == 20 || listType == 10;
    }

    public int getListType() {
        return listType;
    }

    /**
     * Two elements match when id, suspectType and listType agree, when the child indexes match or
     * either side is -1 (the index is ignored entirely for list-based elements), and when idName
     * and className are equal. An element whose idName is null is never equal to any object.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MappedView)) {
            return false;
        }
        MappedView other = (MappedView) obj;
        if (viewId == other.viewId && suspectType == other.suspectType && listType == other.listType && (isListBased() || indexOfChild == other.indexOfChild || other.indexOfChild == -1 || indexOfChild == -1)) {
            if (idName == null || !idName.equals(other.idName) || (className == null ? other.className != null : !className.equals(other.className))) {
                return false;
            }
            return true;
        }
        return false;
    }

    public int getIndexOfChild() {
        return indexOfChild;
    }

    public String getClassName() {
        return className;
    }
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public @NonNull String toString() {
        return "MappedView{" +
                "type=" + suspectType +
                ", listType=" + listType +
                ", indexOfChild=" + indexOfChild +
                ", id=" + viewId +
                ", idName='" + idName + '\'' +
                ", className='" + className + '\'' +
                '}';
    }
}
