/*
 * Records elements the user taps during capture, both native views and elements inside WebViews.
 * Native touches arrive through ViewMapper callbacks and are appended to captures, with an
 * optional screenshot keyed by the capture count just after the append. A WebView touch instead
 * turns on the web bridge's click capture, and the next reported click becomes a hybrid step.
 * Detected elements get a spotlight overlay added to the activity's content container; a tap
 * inside the spotlight removes it and tells the listener capture finished. onFinish hands captures
 * and screenshots to the listener, and unregisterForEvents detaches the overlay and drops the web
 * click and ViewMapper registrations.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A capture overlay that maps views under the user's touch.
 */
public class ViewCaptureMapper extends AbstractCaptureOverlay implements ViewMapper.Callback, WMJsBridgeInterface.ClickListener,View.OnTouchListener{

    @NonNull
    private final ArrayList<WalkthroughElement> captures = new ArrayList<>();
    /**
     * Keys are the decimal capture count at capture time, so the first element's screenshot is
     * "1"; entries exist only when the app config's screenshot mode is not "off".
     */
    @NonNull
    private final HashMap<String, byte[]> screenshots;
    @Nullable
    private SpotlightTarget highlight;
    @Nullable
    private RelativeLayout overlayLayout2;
    @Nullable
    private WeakReference<ViewGroup> parentRef;
    /**
     * Set when a WebView is touched and cleared on any other touch; onClicked records a web click
     * only while this still points at a live WebView.
     */
    @Nullable
    private WeakReference<WebView> webViewRef = null;
    /**
     * Activity from construction time; methods prefer it and fall back to the current activity
     * once it has been collected.
     */
    private WeakReference<Activity> activityRef=null;

    public ViewCaptureMapper(CaptureCallback listener) {
        super(listener);
        Activity activity = AppContext.getInstance().getCurrentActivity();
        this.activityRef = new WeakReference<>(activity);
        screenshots = new HashMap<>();
    }

    private final int touchOnDialogTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;

    private void handleHybridStep(@Nullable ElementDescription stepData, @NonNull WebView view, boolean showOverlay) {

        if (stepData == null) return;

        try {

            // The WebView's own context is used when it is an Activity, otherwise the tracked
            // current activity.
            Activity activity = view.getContext() instanceof Activity && view.getContext() != null?(Activity) view.getContext():AppContext.getInstance().getCurrentActivity();

            ElementSnapshot browserResult = stepData.getWebElemDesc();
            if (browserResult != null && activity != null) {
                WalkthroughElement mappedView = new WalkthroughElement(view, activity, browserResult, browserResult.getType(), browserResult.getLabel());
                captures.add(mappedView);
                // Save screenshot
                AppDefinitionModel config = AppContext.getInstance().getAppConfig();
                if (config != null) {
                    if (!config.getScreenshotMode().equals("off"))
                        screenshots.put(Integer.toString(this.captures.size()), SdkUtils.takeScreenshot(browserResult.getFrame()));
                }
                if (showOverlay)
                    showOverlay(view, browserResult.getFrame());
            }
            // The listener is notified for any non-null stepData, even when nothing was recorded
            // because the snapshot or activity was missing.
            if (listener != null) {
                listener.onElementCaptured(stepData, view);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Can't handle new hybrid step: " + e.getMessage());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showOverlay(@NonNull View view, @Nullable RectF highlightRect) {
        // Web click capture is switched off first, so no further web click is recorded while this
        // overlay is visible.
        unregisterListeners();

        final Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity == null) return;

        // Determine where on the screen the currentTouchedView is
        int[] loc = new int[2];
        view.getLocationInWindow(loc);

        // Create the highlight layer covering the current activity layout view
        if (highlightRect == null)
            highlight = new SpotlightTarget(activity, view);
        else
            highlight = new SpotlightTarget(activity, view, highlightRect);

        // The spotlight covers the whole view when no rect is given, otherwise only the given
        // rect, which for web elements is the element's frame.
        SpotlightDrawable sd = new SpotlightDrawable(highlight);

        overlayLayout2 = new RelativeLayout(activity);
        overlayLayout2.setTag("WALKME_VIEW");

        // parentRef is set before building the layout params so buildOverlayParams measures the
        // same container the overlay is added to.
        parentRef = new WeakReference<>(findContentContainer());
        overlayLayout2.setLayoutParams(buildOverlayParams());
        ViewUtils.setViewBackground(overlayLayout2, sd);

        overlayLayout2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {

                boolean handled = false;

                // A touch inside the highlight removes the overlay, marks the event ignored in
                // ViewMapper and returns false so it is not consumed; a touch outside returns true
                // and is swallowed.
                if (highlight != null && highlight.getBounds().contains(event.getX(), event.getY())) {
                    removeOverlay();
                    ViewMapper.getInstance().markIgnored(event);
                    handled = true;
                }
                //handle touch only if the views don't overlap.
                return !handled;
            }
        });

        ViewGroup parentGroup = parentRef.get();
        // When no container was found, the overlay is built but never attached.
        if (parentGroup != null) {
            parentGroup.addView(overlayLayout2);
        }
    }

    @Override
    public void registerForEvents() {
        super.registerForEvents();
        ViewMapper.getInstance().addCallback(this);
    }

    @Override
    void handleElementTouch(int x, int y, View v) {
        captureView(v,true);
    }

    private void captureView(View v,boolean isNative) {
        Activity activity;
        if (this.activityRef.get() != null) {
            activity = this.activityRef.get();
        } else {
            activity = AppContext.getInstance().getCurrentActivity();
        }
        if (activity == null) {
            return;
        }
        try {
            // onViewTouched passes false because it has already recorded the element and scheduled
            // its screenshot, so such a call only notifies the listener.
            if ( isNative) {
                final WalkthroughElement mappedView = new WalkthroughElement(v, activity);
                this.captures.add(mappedView);
                // Save screenshot
                AppDefinitionModel config = AppContext.getInstance().getAppConfig();

                if (config != null) {
                    if (!config.getScreenshotMode().equals("off"))
                    screenshots.put(Integer.toString(this.captures.size()), SdkUtils.takeScreenshot(ViewUtils.getViewRectF(v)));
                }
            }
            if (listener != null) {
                listener.onElementCaptured(null, v);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s", e.getMessage());
        }
    }
    /**
     * Removes the capture overlay and notifies the listener.
     */
    private void removeOverlay() {
        // Unlike detachOverlay, this also fires onCaptureFinished.
        if (parentRef != null && parentRef.get() != null) {
            (parentRef.get()).removeView(overlayLayout2);
        }
        if (listener != null) {
            listener.onCaptureFinished();
        }
    }

    private void detachOverlay() {
        if (parentRef != null && parentRef.get() != null && overlayLayout2 != null) {
            parentRef.get().removeView(overlayLayout2);
        }
    }

    @Nullable
    private ViewGroup findContentContainer() {
        ViewGroup viewGroup = null;
        try {

            View rootView = ViewUtils.getFrontRootView();
            Activity activity = null;
            if (activityRef.get()!=null){
                activity=activityRef.get();
            }else{
                activity = AppContext.getInstance().getCurrentActivity();
            }
            if (activity == null)
                return null;

            // With an action bar the front root view itself is the container; without one the
            // lookup narrows to android.R.id.content, which yields null if that id is absent.
            // Errors keep the value reached so far.
            boolean hasActionBar = SdkUtils.hasActionBar(activity);

            if (rootView == null)
                return null;

            viewGroup = (ViewGroup) rootView;

            if (!hasActionBar) {
                try {
                    viewGroup = rootView.findViewById(android.R.id.content);
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return viewGroup;
    }

    @NonNull
    private ViewGroup.LayoutParams buildOverlayParams() {
        Activity activity = null;
        if (activityRef.get()!=null){
            activity=activityRef.get();
        }else{
            activity = AppContext.getInstance().getCurrentActivity();
        }
        View rootView = ViewUtils.getFrontRootView();
        boolean hasActionBar = SdkUtils.hasActionBar(activity);
        ViewGroup container = parentRef != null && parentRef.get() != null ? parentRef.get() : findContentContainer();
        if (container == null)
            container = (ViewGroup) rootView;

        Point size = ViewUtils.getUsableSize(container);
        int topMargin = 0;

        // Example: a usable size of 1080x1920 and a 72 pixel offset give 1080x1992 with no margin
        // for a FrameLayout container on Android 6.0 or lower, and 1080x1920 with a 72 top margin
        // otherwise; without an action bar the offset is 0.
        if (hasActionBar)
            topMargin = ViewUtils.getStatusBarTopOffset(activity);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
        if (container instanceof FrameLayout && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            params = new RelativeLayout.LayoutParams(size.x, size.y + topMargin);
        } else {
            params.topMargin = topMargin;
        }

        return params;
    }

    /**
     * The click listener is added before capture is switched on, and unregisterListeners switches
     * capture off before removing the listener.
     */
    private void registerListeners() {
        WebBridgeManager.getInstance().addClickListener(this);
        WebBridgeManager.getInstance().setCaptureClicks(true);
    }

    private void unregisterListeners() {
        WebBridgeManager.getInstance().setCaptureClicks(false);
        WebBridgeManager.getInstance().removeClickListener(this);
    }

    @Override
    public void onClicked(@Nullable ElementSnapshot result) {
        // The step carries the capture activity's class name and the current analytics screen
        // name, and is recorded without an overlay.
        if (result != null && webViewRef != null && webViewRef.get() != null) {
            ElementDescription stepData = new ElementDescription();
            stepData.setWebElemDesc(result);
            //Attach the captured activity name

            if(activityRef.get()!=null){
                stepData.setActivity(activityRef.get().getClass().getCanonicalName());
            }
            String currentViewName = AnalyticsManager.getInstance().getCurrentViewName();
            stepData.setScreen(currentViewName);


            handleHybridStep(stepData, webViewRef.get(), false);
        }
        // Listeners are dropped after every reported click, so each WebView touch yields at most
        // one web capture.
        unregisterListeners();
    }

    @Override
    public void onElementDetected(View v, @Nullable ElementDescription stepData, int x, int y, boolean isNative) {
        // A WebView becomes a hybrid step with its spotlight; any other view is recorded natively
        // and spotlighted using its own bounds.
        if (v instanceof WebView) {
            handleHybridStep(stepData, (WebView) v, true);
        } else {
            WalkMeLogger.logInfo("onMappedViewTouch() current activity returned null.");
            captureView(v, true);
            showOverlay(v, null);
        }
    }

    @Override
    public boolean onViewTouched(@NonNull View v,int x,int y,boolean isNative) {

        // Touches tagged as on a dialog are consumed here and skip recording.
        if (v.getTag(touchOnDialogTagKey) != null && (boolean) v.getTag(touchOnDialogTagKey))
        {
            showCaptureOverlay(x,y, v,true);
            return true;
        }

        final Activity activity = AppContext.getInstance().getCurrentActivity();

        if (activity == null) {
            WalkMeLogger.logInfo("onMappedViewTouch() current activity returned null.");
            return false;
        }

        // Returning false lets the touch reach the WebView, whose resulting click the web bridge
        // reports to onClicked.
        if (v instanceof WebView) {
            webViewRef = new WeakReference<>((WebView) v);
            registerListeners();
            return false;
        } else {
            webViewRef = null;
        }

        try {
                final WalkthroughElement mappedView = new WalkthroughElement(v, activity);
                captures.add(mappedView);
                final RectF bounds = ViewUtils.getViewRectF(v);
                // The key is fixed now, before the screenshot is posted to the main thread, so
                // captures appended before it runs cannot change which entry it fills.
                final String key = Integer.toString(this.captures.size());
                // Save screenshot
                AppDefinitionModel config = AppContext.getInstance().getAppConfig();
                if(config!=null) {
                    if (!config.getScreenshotMode().equals("off")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    screenshots.put(key, SdkUtils.takeScreenshot(bounds));
                                } catch (Exception e) {
                                    WalkMeLogger.logError("failed to take a screenshot " + e.getMessage());
                                }
                            }
                        });
                    }
                }
            captureView(v,false);
        } catch (Exception e) {
            WalkMeLogger.logError("message: " + e.getMessage());
        }

        return false;
    }

    @Override
    public void unregisterForEvents() {
        super.unregisterForEvents();
        // The overlay is removed without calling onCaptureFinished before the remaining
        // registrations are dropped.
        detachOverlay();
        removeOverlayViews();
        unregisterListeners();
        ViewMapper.getInstance().removeCallback(this);
    }

    @Override
    protected void removeOverlayViews() {
        super.removeOverlayViews();
    }

    @Override
    public void onActivityPaused() {
        // No implementation.
    }

    @Override
    public void onActivityResumed() {
        // No implementation.
    }

    @Override
    public void onFinish() {
        removeOverlayViews();
        if (listener != null) {
            // Passes the live list and map, not copies.
            listener.onDataCaptured(this.captures, this.screenshots);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
