package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * This class builds an ElementDescription for a view, or for a web element at a given
 * set of coordinates.
 */
public class ElementCapture {

    /**
     * This utility method is for finding the position in a collection of a given view reference.
     * @param container The collection view in which the view resides
     * @param view The view we are looking for
     * @return The relative position of the view in the collection, or 0 if it can't be found
     */
    private static int getChildPosition(View container, @NonNull View view) {

        try {

            View childOfContainer = view;
            ViewParent parent = view.getParent();

            while (parent != null) {

                if (container == parent) {
                    break;
                }

                childOfContainer = (View) parent;
                parent = childOfContainer.getParent();
            }

            if (container instanceof AdapterView) {
                return ((AdapterView) container).getPositionForView(childOfContainer);
            }

            if ((container instanceof RecyclerView) || ViewUtils.isRecyclerView(container)) {
                // Calls the method through reflection so it also works for classes that ViewUtils
                // treats as recycler views without their being a RecyclerView subclass.
                Object result = container.getClass().getMethod("getChildLayoutPosition", View.class).invoke(container, childOfContainer);
                return result instanceof Integer ? (int) result : (int) result;
            }
        } catch (Exception e) {

            WalkMeLogger.logError(e.getMessage());
        }

        return 0;
    }

    /**
     * Builds an ElementDescription for the given View, using the element finding method
     * set in the feature flags.
     * @param view The View we are analyzing
     * @param isOnDialog If the View resides in a DialogFragment
     * @return The element description, or null if none could be built
     */
    @Nullable
    public static ElementDescription describeView(@NonNull View view, boolean isOnDialog) {

        try {

            Activity activity = AppContext.getInstance().getCurrentActivity();
            if (activity == null) {

                return null;
            }

            ElementDescription descriptor = null;
            int version = ScreenIgnoreConfig.DEFAULT_FE_METHOD;

            // Feature flags may be missing; keep the default method then
            try {
                AppDefinitionModel model = AppContext.getInstance().getAppConfig();
                ScreenIgnoreConfig ignoreConfig = model != null ? model.getFeatureFlags() : null;

                if (ignoreConfig != null) {
                    ScreenIgnoreConfig.NativeElementRule nativeConfig = ignoreConfig.getNativeRule();
                    if (nativeConfig != null) {

                        version = nativeConfig.getFeMethod();
                    }
                }
            } catch (Exception e) {

                // no flags - no update
            }

            boolean useNewVersion = version == 1;
            if (useNewVersion) {
                JSONObject viewDescriptor = new ViewPathBuilder(view, activity, isOnDialog).getDescriptor().toJson();
                descriptor = new ElementDescription(viewDescriptor);

            } else if (version == 2) {

                int viewId = view.getId();
                CharSequence contentDesc = view.getContentDescription();

                String accessibilityId = !TextUtils.isEmpty(contentDesc) ? contentDesc.toString() : null;
                String activityName = ViewUtils.getClassName(activity.getClass());
                String text = ViewUtils.getViewText(new WeakReference<View>(view));
                String className = ViewUtils.getClassName(view.getClass());
                String idName = null;

                try {
                    if (viewId != View.NO_ID) {
                        idName = view.getContext().getResources().getResourceEntryName(viewId);
                    }
                } catch (Exception ignored) {}

                // For example, an id of 42 is stored as -1. The id name lookup above already ran
                // on the raw id.
                if (viewId < 100) { // ids below 100 are treated as unset

                    viewId = -1;
                }

                // Fixing indexOnParent to -1 if not found

                ViewParent parent = view.getParent();
                int indexOnParent = (parent instanceof ViewGroup) ? ((ViewGroup) parent).indexOfChild(view) : -1;

                ElementDescription listDescriptor = null;
                View listElement = findListContainer(view);
                int viewPositionInList = -1;
                if (listElement != null) {

                    // Describes the enclosing collection recursively. It is always passed false
                    // for the dialog flag, and may nest again if collections are nested.
                    listDescriptor = describeView(listElement, false);
                    viewPositionInList = getChildPosition(listElement, view);
                }

                // The dialog flag comes from a view tag set at touch time; the isOnDialog
                // parameter is not used on this path.
                boolean onDialog = view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) != null ? (boolean) view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) : false;
                descriptor = new ElementDescription(activityName, null, text, viewId, accessibilityId, idName, className, indexOnParent, onDialog, ViewPathHelper.buildPath(view), listDescriptor, viewPositionInList);
            }

            if (descriptor != null) {

                // Activity and screen are set after construction so that both methods end with the
                // same activity naming and the current screen name.
                descriptor.setActivity(ViewUtils.getClassName(activity.getClass()));
                descriptor.setScreen(AnalyticsManager.getInstance().getCurrentViewName());
            }

            return descriptor;
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }

        return null;
    }

    @Nullable
    private static View findListContainer(@NonNull View view) {

        if (view.getParent() == null) {

            return null;
        }

        // Any non-null parent is cast to ViewGroup. The walk stops at the first parent that is not
        // a View, such as the view root.
        ViewGroup parent = (ViewGroup) view.getParent();
        while (parent != null) {

            if (parent instanceof AdapterView || parent instanceof RecyclerView || ViewUtils.isRecyclerView(parent)) {

                return parent;
            }

            parent = (parent.getParent() != null && parent.getParent() instanceof View) ? (ViewGroup) parent.getParent() : null;
        }

        return null;
    }

    /**
     * This method separates the logic for WebView and native views.
     * @param x The X position of where to look
     * @param y The Y position of where to look
     * @param of The view in which we are looking for the element
     * @param isOnDialog If the found element resides inside a DialogFragment
     * @param callback This is the callback which will be triggered with the result
     */
    public static void captureView(int x, int y, View of, boolean isOnDialog, @Nullable CaptureCallback callback) {

        // WebViews answer asynchronously through the bridge; native views call back right away,
        // with null when no description could be built.
        if (of instanceof WebView) {

            captureWebView(x, y, (WebView) of, callback);

        } else {

            ElementDescription elementDescription = describeView(of, isOnDialog);
            if (callback != null) {
                callback.onResult(elementDescription);
            }
        }
    }

    /**
     * Asks the web bridge for the web element located at the given position.
     * @param x The X position of where to look
     * @param y The Y position of where to look
     * @param of The WebView in which we are looking for the element
     * @param callback This is the callback which will be triggered with the result
     */
    public static void captureWebView(int x, int y, WebView of, @Nullable CaptureCallback callback) {

        // The activity is read once, before the asynchronous request, so the result is tagged with
        // the activity that was current at touch time.
        Activity activity = AppContext.getInstance().getCurrentActivity();
        WebBridgeManager.getInstance().requestElementAtTouch(x, y, new WebBridgeManager.ElementCallback() {
            @Override
            public void onResult(@Nullable CampaignItem element) {

                // When an element comes back without a web description, neither onResult nor
                // onFailure is called.
                if (element != null && element.getExperienceData() != null && element.getExperienceData().getWebElemDesc() != null) {
                    ElementDescription elementDescription = new ElementDescription();
                    elementDescription.setWebElemDesc(element.getExperienceData().getWebElemDesc());
                    if (activity != null) {
                        elementDescription.setActivity(ViewUtils.getClassName(activity.getClass()));
                    }
                    elementDescription.setScreen(AnalyticsManager.getInstance().getCurrentViewName());

                    if (callback != null) {
                        callback.onResult(elementDescription);
                    }
                }
            }

            @Override
            public void onEmpty() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    public interface CaptureCallback {

        /**
         * Called with the description of the captured element.
         * @param descriptor The ElementDescription of the found view
         */
        void onResult(@Nullable ElementDescription descriptor);

        /**
         * Called when no web element was found in the given location.
         */
        void onFailure();
    }
}
