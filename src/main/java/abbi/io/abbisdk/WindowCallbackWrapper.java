/*
 * Installs itself as a window callback and forwards every Window.Callback event it overrides to
 * the callback recorded for the view that ViewUtils.getFrontRootView returns, falling back to the
 * callback it displaced. attach and onActivityStarting record root views with their current
 * callbacks in viewRecords before installing this wrapper. Each event then finds its target
 * through findCallbackForCurrentView. onActivityEnding sets the recorded callbacks back on their
 * views, clears the records and restores the activity's earlier callback. Views and callbacks are
 * held weakly, so a collected callback simply stops receiving events.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class WindowCallbackWrapper implements Window.Callback {

    /**
     * Root views paired with the callback each had before this wrapper took over; filled by
     * refreshViewRecords and onActivityStarting, emptied only by onActivityEnding.
     */
    private List<ViewRecord> viewRecords = new ArrayList<>();
    /**
     * Fallback used when no record matches the front view. Once it is collected, boolean events
     * return false, object-returning ones return null and void events are dropped.
     */
    @Nullable
    private WeakReference<Window.Callback> originalCallback;

    /**
     * Linear scan for the first record whose live view equals the front root view; records with a
     * collected view or callback are skipped. If two records hold the same view, the earlier one
     * wins. Null sends the caller to originalCallback.
     */
    @Nullable
    private Window.Callback findCallbackForCurrentView() {
        View view = ViewUtils.getFrontRootView();
        for (ViewRecord vr : viewRecords) {
            if (vr.getView() != null && vr.getCallback2() != null && vr.getView().equals(view))
                return vr.getCallback2();
        }
        return null;
    }

    /**
     * Updates matching records in place and appends new ones; records for views that have gone are
     * never removed here, their view references just read null.
     */
    private void refreshViewRecords() {
        // collect the root views and remember the window callback of each one
        List<View> views = ViewUtils.getRootViews();

        if (!views.isEmpty()) {
            for (View v : views) {

                // Views tagged "WALKME_VIEW" are left out, so their callbacks are never recorded
                // or forwarded to.
                if (v.getTag() != null && v.getTag().equals("WALKME_VIEW"))
                    continue;

                boolean found = false;
                for (ViewRecord vr : viewRecords) {
                    if (vr.getView() != null && vr.getView().equals(v)) {
                        found = true;
                        // rebind keeps the stored callback when the view's callback is already
                        // this wrapper, so a second attach still forwards to the pre-wrapper
                        // callback instead of back into itself.
                        vr.rebind(v);
                        break;
                    }
                }
                if (!found) {
                    ViewRecord vr = new ViewRecord(v);
                    // A view with no callback, or only this wrapper, is not recorded, since
                    // forwarding to it would do nothing or recurse.
                    if (vr.getCallback2() != null && vr.getCallback2() != this) {
                        viewRecords.add(vr);
                    }
                }
            }
        }
    }

    /**
     * Records are refreshed before ViewUtils.replaceWindowCallback installs this wrapper, so they
     * capture the callbacks being replaced. The returned callback becomes the fallback unless it
     * is null or this wrapper, so a repeat attach can't make the wrapper its own fallback.
     */
    public void attach() {
        refreshViewRecords();
        // register the handler
        Window.Callback cb = ViewUtils.replaceWindowCallback(this);
        if (cb != null && !cb.equals(this)) {
            this.originalCallback = new WeakReference<>(cb);
        }
    }

    /**
     * Same capture-then-install order for one activity: its current callback becomes the fallback
     * unless it is already this wrapper. peekDecorView returns null before the decor view exists,
     * and then no record is added. The record is appended without checking for an existing one for
     * that view.
     */
    public void onActivityStarting(Activity activity) {
        if (activity.getWindow() != null) {
            if (activity.getWindow().getCallback() != null && !activity.getWindow().getCallback().equals(this)) {
                originalCallback = new WeakReference<>(activity.getWindow().getCallback());
            }
            View decorView = activity.getWindow().peekDecorView();
            if (decorView != null) {
                viewRecords.add(new ViewRecord(decorView));
            }

            activity.getWindow().setCallback(this);
        }
    }
    /**
     * Every record with a live view and callback has that callback set back on its view; then all
     * records are dropped, including those for other activities' views.
     */
    public void onActivityEnding(Activity activity) {

        // Any exception, such as from a null window, is logged and swallowed, leaving the later
        // steps undone.
        try {
            for (ViewRecord vr : viewRecords) {
                if (vr.getView() != null && vr.getCallback2() != null)
                    ViewUtils.setWindowCallback(vr.getView(), vr.getCallback2());
            }
            viewRecords.clear();

            // The window is reset only while this wrapper is still its callback, so a callback
            // installed later is not overwritten. A collected fallback leaves the window with a
            // null callback.
            if (activity != null && activity.getWindow().getCallback() != null && activity.getWindow().getCallback().equals(this)) {
                Window.Callback callback = (originalCallback != null && originalCallback.get() != null) ? originalCallback.get() : null;
                activity.getWindow().setCallback(callback);
            }

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Every override below follows this pattern: the front view's recorded callback if any, else
     * the live fallback; booleans default to false and returned objects to null when neither
     * exists.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.dispatchGenericMotionEvent(event);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.dispatchKeyEvent(event);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.dispatchKeyShortcutEvent(event);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.dispatchPopulateAccessibilityEvent(event);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.dispatchTouchEvent(event);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.dispatchTrackballEvent(event);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().dispatchTrackballEvent(event);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            realCB.onActionModeFinished(mode);
        else if (originalCallback != null && originalCallback.get() != null)
            originalCallback.get().onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            realCB.onActionModeStarted(mode);
        else if (originalCallback != null && originalCallback.get() != null)
            originalCallback.get().onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            realCB.onAttachedToWindow();
        else if (originalCallback != null && originalCallback.get() != null)
            originalCallback.get().onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            realCB.onContentChanged();
        else if (originalCallback != null && originalCallback.get() != null)
            originalCallback.get().onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.onCreatePanelMenu(featureId, menu);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().onCreatePanelMenu(featureId, menu);
    }

    @Override
    @Nullable
    public View onCreatePanelView(int featureId) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.onCreatePanelView(featureId);

        return (originalCallback != null && originalCallback.get() != null) ? originalCallback.get().onCreatePanelView(featureId) : null;
    }

    @Override
    public void onDetachedFromWindow() {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            realCB.onDetachedFromWindow();
        else if (originalCallback != null && originalCallback.get() != null)
            originalCallback.get().onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.onMenuItemSelected(featureId, item);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.onMenuOpened(featureId, menu);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            realCB.onPanelClosed(featureId, menu);
        else if (originalCallback != null && originalCallback.get() != null)
            originalCallback.get().onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.onPreparePanel(featureId, v, menu);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().onPreparePanel(featureId, v, menu);
    }

    @Override
    public boolean onSearchRequested() {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.onSearchRequested();

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().onSearchRequested();
    }

    @TargetApi(23)
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.onSearchRequested(searchEvent);

        return (originalCallback != null && originalCallback.get() != null) && originalCallback.get().onSearchRequested(searchEvent);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            realCB.onWindowAttributesChanged(attrs);
        else if (originalCallback != null && originalCallback.get() != null)
            originalCallback.get().onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            realCB.onWindowFocusChanged(hasFocus);
        else if (originalCallback != null && originalCallback.get() != null)
            originalCallback.get().onWindowFocusChanged(hasFocus);
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.onWindowStartingActionMode(callback);

        return (originalCallback != null && originalCallback.get() != null) ? originalCallback.get().onWindowStartingActionMode(callback) : null;
    }

    @Nullable
    @TargetApi(23)
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        Window.Callback realCB = findCallbackForCurrentView();
        if (realCB != null)
            return realCB.onWindowStartingActionMode(callback, type);

        return (originalCallback != null && originalCallback.get() != null) ? originalCallback.get().onWindowStartingActionMode(callback, type) : null;
    }

    /**
     * Pairs a root view with the callback it had when recorded. Both are held weakly, so a record
     * never keeps them alive, and its getters return null once they are collected.
     */
    class ViewRecord {

        private WeakReference<View>         viewRef;
        @Nullable
        private WeakReference<Window.Callback> callbackRef;

        /**
         * A self reference is stored as null, so findCallbackForCurrentView can never pick this
         * wrapper and recurse.
         */
        public ViewRecord(@NonNull View view) {
            this.viewRef = new WeakReference<>(view);
            Window.Callback cb = ViewUtils.getWindowCallback(view);
            if (cb != null && cb.equals(WindowCallbackWrapper.this))
                cb = null;
            this.callbackRef = new WeakReference<>(cb);
        }

        @Nullable
        public Window.Callback getCallback2() {
            return (this.callbackRef != null) ? this.callbackRef.get() : null;
        }

        /**
         * Always takes the new view. The callback is replaced unless the view now holds this
         * wrapper, even with null, which stops forwarding for that view until a later refresh
         * finds a real callback.
         */
        public void rebind(@NonNull View view) {
            this.viewRef = new WeakReference<>(view);
            Window.Callback cb = ViewUtils.getWindowCallback(view);
            if (cb != WindowCallbackWrapper.this)
                this.callbackRef = new WeakReference<>(cb);
        }

        @Nullable
        public View getView() {
            // Null once the view is collected; every caller checks for this before using the
            // record.
            return this.viewRef.get();
        }
    }
}
