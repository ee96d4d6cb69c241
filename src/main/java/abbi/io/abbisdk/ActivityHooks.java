/*
 * Wraps an activity's window callback so that touches, back releases, panel preparation and focus
 * changes become analytics events and inputs to the connection state machine before the wrapped
 * callback sees them. The constructor builds a LayoutWatcher, which registers this object with the
 * singleton ViewMapper, so touches on mapped views come back through onViewTouched. The watcher is
 * attached when an activity starts and detached when it ends. Touch reporting relies on two fields
 * shared by setCurrentView and reportView: the last touched view, and whether a text interaction
 * was already sent for the current touch.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import abbi.io.abbisdk.AnalyticsManager.InteractionType;

public class ActivityHooks extends WindowCallbackWrapper implements ViewMapper.Callback
{
    private LayoutWatcher layoutWatcher;
    private final TouchEventHandler touchHandler;
    /**
     * Held weakly so a remembered view does not keep a finished screen in memory; it is compared
     * with the next touched view in setCurrentView.
     */
    @Nullable private WeakReference<View> currentView;
    /**
     * Written by setCurrentView and read right after it in onViewTouched, so one touch never
     * produces both a text interaction and a reportView interaction.
     */
    private boolean textInteractionSent;

    public ActivityHooks(Point size, TrackingCallback tracker) {
        touchHandler = new TouchEventHandler();
        // The watcher adds this object as a ViewMapper callback and keeps the tracker only as a
        // weak reference.
        layoutWatcher = new LayoutWatcher(size, this, tracker);
    }

    /**
     * Exceptions from the touch handler are logged and swallowed, so dispatchTouchEvent still
     * reaches the state machine and the wrapped callback.
     */
    private void forwardTouch(MotionEvent event) {
        try {
            touchHandler.handleTouch(event);
        } catch (Exception e) {
            WalkMeLogger.logError("dispatchTouchEvent() exception at: %s", e.getMessage());
        }
    }

    /**
     * Text and button views are reported by their displayed text, with the view name as the
     * element. Any other type sends the view name as the event and the simple class name as the
     * element; for example, an ImageView that fromView puts in neither group sends "ImageView" as
     * its element.
     */
    private void reportView(@Nullable View view) {
        if (view != null) {
            InteractionType interactionType = InteractionType.fromView(view);
            String eventName;
            String elementName;

            if (interactionType != InteractionType.TEXT && interactionType != InteractionType.BUTTON) {
                eventName = ViewUtils.getViewName(view);
                elementName = view.getClass().getSimpleName();
            } else {
                eventName  = ViewUtils.getViewText(new WeakReference<>(view));
                elementName = ViewUtils.getViewName(view);
            }

            AnalyticsManager.getInstance().sendInteraction(interactionType, eventName, elementName);
        }
    }

    private void setCurrentView(@Nullable View view) {
        // The flag is cleared first so a true left over from an earlier touch cannot suppress this
        // touch's report.
        textInteractionSent = false;
        // a text view touched after another view is reported as a text interaction
        if (view != null && currentView != null && currentView.get() != null &&
                !currentView.get().equals(view))
        {
            InteractionType interactionType = InteractionType.fromView(view);
            if (interactionType == InteractionType.TEXT) {
                TextView textView = (TextView) view;
                String eventName = ViewUtils.getViewText(new WeakReference<>(textView));
                String elementName = ViewUtils.getViewName(textView);
                AnalyticsManager.getInstance().sendInteraction(interactionType, eventName, elementName);
                textInteractionSent = true;
            }
        }

        // Stored even when the view is null, so the next touch then finds no previous view and
        // sends no text interaction here.
        currentView = new WeakReference<>(view);
    }

    @Override
    public void onActivityStarting(Activity activity) {
        super.onActivityStarting(activity);
        // Starting to listen also triggers an immediate screen scan, so the new screen's views get
        // the mapper's touch listener.
        layoutWatcher.startListening(activity);
    }

    @Override
    public boolean onViewTouched(View view, int x, int y, boolean isTouch) {
        WalkMeLogger.logDebug("on mapped view touch");
        boolean result = false;
        WeakReference<View> reference = new WeakReference<>(view);

        try {
            if (reference.get() instanceof ViewPager) {
                AnalyticsManager.getInstance().sendTabbedViewTransition(((ViewPager) reference.get()).getCurrentItem());
                result = true;
            }
            else if (reference.get() instanceof AdapterView) {
                AnalyticsManager.getInstance().sendListOrRecyclerViewTransition(((AdapterView) reference.get()).getSelectedItemPosition());
                result = true;
            }
            else if (reference.get() instanceof WebView) {

                // The URL read is posted to the main looper, and the runnable calls get() again
                // because the web view may have been collected by the time it runs.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reference.get() != null) {
                            WebView webView = (WebView) reference.get();
                            String optionalValue = webView.getUrl();
                            AnalyticsManager.getInstance().sendInteraction(InteractionType.WEBVIEW, optionalValue, "");
                        }
                    }
                });

                result = true;
            }

            // This runs for pagers, adapter views and web views as well, not only for plain
            // touches.
            ElementStateManager.getInstance().updateStateForView(reference, x, y);

            if (isTouch && !result) {
                setCurrentView(reference.get());
                // Skipped when setCurrentView has just sent a text interaction for this same view.
                if (!textInteractionSent) {
                    reportView(reference.get());
                }
                WalkMeLogger.logDebug("onMappedViewTouch() called. new current View: %s", AnalyticsManager.getInstance().getCurrentViewName());
            }

        } catch (Exception e) {
            WalkMeLogger.logError("onMappedViewTouch() exception at: %s", e.getMessage());
        }

        return false;
    }

    @Override
    public void onActivityEnding(Activity activity) {
        super.onActivityEnding(activity);
        layoutWatcher.stopListening(activity);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back key release while the app is in the foreground is intercepted; key presses
        // and other keys go straight to the wrapped callback.
        if (AppContext.getInstance().isInForeground() &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP){
            // While the connection machine is ready, back releases go to the current power-mode
            // state and never reach the activity.
            if (ConnectionStateMachine.getInstance().isReady()) {
                ConnectionStateMachine.getInstance().getCurrent().onBackPressed();
                return true;
            }
            // When the machine is not ready, a view transition is sent first. The release is
            // consumed only if campaign back handlers exist; otherwise it still reaches the
            // activity.
            AnalyticsManager.getInstance().sendViewTransition();

            if(CampaignDecider.getInstance().hasBackHandlers()) {
                EventBus.getInstance().postEvent("walkme.sdk.BACK_BUTTON_PRESSED", null);

                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The SDK dispatcher, touch handler, impression cooldown and power-mode state all see the
        // event before the wrapped callback does.
        TouchEventDispatcher.getInstance().dispatchTouchEvent(event);
        forwardTouch(event);
        // a touch is the user's activity: happy moments wait until the user has been idle again
        RealtimeSampler.getInstance().clearImpressionCooldown();
        // the current power-mode state sees the touches too (the idle state watches for its hold)
        BaseCaptureController state = ConnectionStateMachine.getInstance().getCurrent();
        if (state != null) state.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        if (AppContext.getInstance().isInForeground()) {
            // Preparing a panel, such as an options menu, counts as a view transition only while
            // the app is in the foreground.
            AnalyticsManager.getInstance().sendViewTransition();
        }

        return super.onPreparePanel(featureId, v, menu);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        WalkMeLogger.logDebug("on window focus");

        // Focus work runs on the main thread. Losing focus makes the watcher rescan views and
        // notify the tracker, while gaining focus in the foreground sends a view transition.
        ThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!hasFocus) {
                    layoutWatcher.onLayoutStable();
                }
                else if (AppContext.getInstance().isInForeground()) {
                    AnalyticsManager.getInstance().sendViewTransition();
                }
            }
        });

        // The focus change is forwarded only while a current activity is known.
        if(AppContext.getInstance().getCurrentActivity() != null) {
            TouchEventDispatcher.getInstance().dispatchFocusChanged(hasFocus);
        }
    }
}
