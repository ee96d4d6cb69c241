/*
 * Builds and keeps a text path for the screen the user is on, from the current activity's simple
 * class name and the name of its visible fragment. refreshCurrentPath rebuilds the path from the
 * activity that AppContext reports. setTabbedPath and setListPath build a variant for a given
 * activity that adds a tab or list index. getPath returns the override path when one is set, and
 * otherwise the stored path with an optional web host suffix. All setters write plain fields with
 * no locking.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public final class ScreenPathTracker {
    private boolean webEnabled = false;
    @Nullable
    private String webHost;
    @Nullable
    private String overridePath;
    /**
     * This field holds AB_START until a path is first built or set successfully.
     */
    @Nullable
    private String currentPath = "AB_START";

    @SuppressLint("RestrictedApi")
    private String describeVisibleFragment(Activity activity) {
        String name = "";
        try {
            // For support activities every fragment is scanned, and the last one that is both
            // user-visible and visible wins. With two visible fragments, the later one in the list
            // names the screen.
            if (activity instanceof FragmentActivity) {
                List<Fragment> fragmentList = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                if (fragmentList != null && fragmentList.size() > 0) {
                    for (Fragment iFragment : fragmentList) {
                        if (iFragment != null && iFragment.getUserVisibleHint()) {
                            if (iFragment.isVisible()) {
                                name = iFragment.getClass().getSimpleName();
                            }
                        }
                    }
                }
            } else {
                // For platform activities only the first back stack entry, at index 0, is used. An
                // entry named ABCaptureViewFragment or ABPromotionFragment is passed over, which
                // leaves the name empty.
                FragmentManager fragmentManager = activity.getFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(0);
                    if (backEntry.getName() == null || (!backEntry.getName().contentEquals("ABCaptureViewFragment") && !backEntry.getName().contentEquals("ABPromotionFragment"))) {
                        // The entry's name, as given to addToBackStack; an unnamed entry adds none.
                        name = backEntry.getName() != null ? backEntry.getName() : "";
                    }
                }
            }
        } catch (Error e) {
            // Only Error is caught here, so an Exception propagates to the calling method's catch
            // block.
            WalkMeLogger.logError("===ERR getVisibleFragmentName " + e.getLocalizedMessage());
        }
        return name;
    }

    @Nullable
    private String buildCurrentPath() {
        try {
            Activity currentActivity = AppContext.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                String activityName = currentActivity.getClass().getSimpleName();
                String fragmentName = describeVisibleFragment(currentActivity);
                StringBuilder sb = new StringBuilder();
                sb.append(activityName);
                // For example, MainActivity with a visible HomeFragment gives
                // MainActivity#HomeFragment, and with no fragment it gives just MainActivity.
                if (!fragmentName.contentEquals("")) {
                    sb.append("#").append(fragmentName);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR getCurrentScreenFullPath " + e.getLocalizedMessage());
        }
        // Null means there is no current activity or the build failed.
        return null;
    }

    public void refreshCurrentPath() {
        String path = buildCurrentPath();
        // A null result leaves the last known path in place rather than clearing it.
        if (path != null) {
            currentPath = path;
        }
    }

    public void setTabbedPath(int index, @Nullable Activity activity) {
        if (activity != null) {
            try {
                String activityName = activity.getClass().getSimpleName();
                String fragmentName = describeVisibleFragment(activity);
                StringBuilder sb = new StringBuilder();
                sb.append(activityName);
                sb.append("/TabLayout");
                sb.append("#");
                sb.append(index);
                // For example, index 2 in MainActivity with HomeFragment gives
                // MainActivity/TabLayout#2/HomeFragment. The fragment is joined with a slash here,
                // unlike the # used by buildCurrentPath.
                if (!fragmentName.contentEquals("")) {
                    sb.append("/").append(fragmentName);
                }
                currentPath = sb.toString();
            } catch (Exception e) {
                WalkMeLogger.logError("===ERR setCurrViewPathTabbedActivity " + e.getLocalizedMessage());
            }
        }
    }

    public void setWebEnabled(Boolean enable) {
        // The argument is unboxed into a primitive field, so it must not be null.
        this.webEnabled = enable;
    }

    public void setOverridePath(String overridePath) {
        this.overridePath = overridePath;
    }

    // An override path wins; otherwise the current path, plus the web host when web is enabled
    @NonNull
    public String getPath() {
        // For example, current path MainActivity#HomeFragment with web enabled and host h gives
        // MainActivity#HomeFragment|www|h. An empty host or disabled web adds nothing.
        return TextUtils.isEmpty(overridePath) ? currentPath + (!TextUtils.isEmpty(webHost) && webEnabled ? "|www|" + this.webHost : "") : this.overridePath;
    }

    public void setListPath(int index, @Nullable Activity activity) {
        // A null activity leaves the stored path unchanged. Otherwise the result has the form
        // Activity/ListLayout#index, plus /Fragment when a fragment is visible.
        if (activity != null) {
            try {
                String activityName = activity.getClass().getSimpleName();
                String fragmentName = describeVisibleFragment(activity);
                StringBuilder sb = new StringBuilder();
                sb.append(activityName);
                sb.append("/ListLayout");
                sb.append("#");
                sb.append(index);
                if (!fragmentName.contentEquals("")) {
                    sb.append("/").append(fragmentName);
                }
                currentPath = sb.toString();
            } catch (Exception e) {
                WalkMeLogger.logError("===ERR setCurrViewPathListRecyclerActivity " + e.getLocalizedMessage());
            }
        }
    }

    public void setWebHost(@Nullable String host) {
        this.webHost = host;
    }

    @Nullable
    @Override
    public String toString() {
        return getPath();
    }
}
