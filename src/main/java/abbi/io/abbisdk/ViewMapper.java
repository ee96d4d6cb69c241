/*
 * Singleton that walks the front root view, and any front popup view, on a background worker. It
 * puts itself in as the touch listener of each leaf view and each web view, then sends a first
 * touch to registered callbacks before handing the event to the view's earlier listener. The
 * earlier listener and a dialog flag are kept in view tags. A queue of at most 20 recent keys
 * filters repeated down events and lets markIgnored hide an event time from the callbacks. Pagers
 * get a page listener whose idle state sends a view transition, and the presence of a web view is
 * reported after each scan.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class ViewMapper implements ViewPager.OnPageChangeListener, View.OnTouchListener
{
    public interface Callback
    {
        boolean onViewTouched(View view, int x, int y, boolean isTouch);
    }

    private final static Object lock = new Object();
    @Nullable
    private static volatile ViewMapper instance;

    private final int viewIdTag = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch;
    private final int dialogIdTag = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;

    /**
     * Weak references, so cleared entries can stay in the list; addCallback, removeCallback and
     * onTouch skip them.
     */
    private ArrayList<WeakReference<Callback>> callbacks = new ArrayList<>();
    /**
     * Capacity 20; when it is full, the oldest key is polled out before a new one is offered.
     */
    private Queue<String> recentKeys = new ArrayBlockingQueue<>(20);
    /**
     * Reset and set on the worker during a scan, then passed to the analytics flag at the end of
     * the scan.
     */
    private volatile boolean webViewFound = false;
    private BackgroundWorker worker = new BackgroundWorker("ViewsMapper");

    /**
     * Double-checked locking. The field is volatile, so the instance is safely published.
     */
    @NonNull
    public static ViewMapper getInstance() {
      ViewMapper localInstance = instance;
      if (localInstance == null) {
        synchronized (lock) {
          localInstance = instance;
          if (localInstance == null) {
            instance  = localInstance = new ViewMapper();
          }
        }
      }
      return localInstance;
    }

    private ViewMapper() {

    }

    /**
     * Uses the view id, or toString when the view has none, joined with event time and action; for
     * example, id 2131230890 with a down event at 51234 gives "2131230890_51234_0".
     */
    private String buildEventKey(View view, MotionEvent event) {
        StringBuilder key = new StringBuilder();
        if (view.getId() != View.NO_ID) {
            key.append(view.getId());
        } else {
            key.append(view.toString());
        }
        key.append("_").append(event.getEventTime()).append("_").append(event.getAction());
        return key.toString();
    }

    /**
     * Views tagged "WALKME_VIEW", and views whose listener is already this mapper, are skipped, so
     * a rescan never wraps the mapper in itself. The listener is read on the calling thread, but
     * the tags and the new listener are set on the main thread.
     */
    private void attachListener(final View view, final boolean isOnDialog) {

        if (view != null && view.getTag() != null && view.getTag() instanceof String && view.getTag().equals("WALKME_VIEW")) {
            return;
        }

        final View.OnTouchListener originalListener = ViewUtils.getOnTouchListener2(view);
        if (originalListener != null && originalListener.equals(this)) return;

        final WeakReference<View> reference = new WeakReference<>(view);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (reference.get() != null) {
                        reference.get().setTag(dialogIdTag, isOnDialog);

                        // With no earlier listener, the tag is left as it is, and onTouch returns
                        // only the callbacks' result.
                        if (originalListener != null) {
                            reference.get().setTag(viewIdTag, originalListener);
                        }

                        reference.get().setOnTouchListener(ViewMapper.this);
                    }
                } catch(Exception exception) {
                    WalkMeLogger.logError(exception.getMessage());
                }
            }
        });
    }

    /**
     * Recurses depth first through child groups. Only views that are not groups get a listener,
     * plus web views, which fall through to attachListener without being descended into.
     */
    private void scanViewTree(WeakReference<ViewGroup> viewGroup, boolean isDialog) {
        try {
            if (viewGroup.get() == null) return;
            if (viewGroup.get().getTag() != null && viewGroup.get().getTag() instanceof String && viewGroup.get().getTag().equals("WALKME_VIEW")) return;
            // The reference is checked on every step because the tree is read off the main thread
            // and may be released during the walk.
            for (int i = 0; viewGroup.get() != null && i < viewGroup.get().getChildCount(); i++) {
                View view = viewGroup.get().getChildAt(i);

                if (view instanceof ViewGroup) {
                    if (view instanceof WebView) {
                        if (SdkSettings.isDebugMode()) {
                            WebBridgeManager.getInstance().attachWebView((WebView) view);
                        }

                        webViewFound = true;
                    } else {
                        WeakReference<ViewGroup> weakGroup;
                        if (view instanceof ViewPager) {
                            ViewPager pager = (ViewPager) view;
                            // The page listener is removed before being added, so a pager holds
                            // at most one registration across scans.
                            pager.removeOnPageChangeListener(this);
                            pager.addOnPageChangeListener(this);
                            weakGroup = new WeakReference<>((ViewGroup) view);
                        } else {
                            weakGroup = new WeakReference<>((ViewGroup) view);
                        }
                        scanViewTree(weakGroup, isDialog);
                        continue;
                    }
                }

                attachListener(view, isDialog);
            }
        } catch(Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    void rescanDelayed() {
        // Scans once now and, in debug mode only, again 2000 ms later on the worker.
        scanScreen();
        if (SdkSettings.isDebugMode()) {
            worker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanScreen();
                }
            }, 2000);
        }
    }

    void onScreenChanged() {
        scanScreen();
    }

    private void scanScreen() {
        // The whole scan runs on the worker thread. If there is no root view it returns before the
        // analytics flag is updated.
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webViewFound = false;
                    ViewGroup rootView = (ViewGroup)ViewUtils.getFrontRootView();
                    if (rootView == null) {
                        return;
                    }

                    WeakReference<ViewGroup> view = new WeakReference<>(rootView);
                    scanViewTree(view, false);

                    View dialogRoot = ViewUtils.getFrontPopupView();
                    if (dialogRoot instanceof ViewGroup) {
                        WeakReference<ViewGroup> dialogGroup = new WeakReference<>((ViewGroup) dialogRoot);
                        // Views found in the popup are marked as being on a dialog.
                        scanViewTree(dialogGroup, true);
                    }

                    AnalyticsManager.getInstance().setViewFlag(webViewFound);
                } catch (Exception e) {
                    WalkMeLogger.logError("error: %s", e.getMessage());
                }
            }
        });
    }

    public void addCallback(Callback cb) {
        // A null callback, or one already in the list (by equals), is ignored, and exceptions are
        // swallowed.
        if (cb == null) return;

        try {
            for (WeakReference<Callback> existing : callbacks) {
                if (existing.get() != null && existing.get().equals(cb)) return;
            }

            callbacks.add(new WeakReference<>(cb));
        } catch(Exception e) {}

    }

    public void removeCallback(Callback cb) {
        if (cb == null) return;

        try {
            for (WeakReference<Callback> existing : callbacks) {
                if (existing.get() != null && existing.get().equals(cb)) {
                    // The loop breaks right after removing, so the for-each iterator does not
                    // advance past the change.
                    callbacks.remove(existing);
                    break;
                }
            }
        } catch(Exception e) {}

    }
 
    public void markIgnored(MotionEvent event) {
        // onTouch builds the same key for any view's down event with this event time, so every
        // view then skips its callbacks for that event.
        String eventKey = "IGNORE_" + event.getEventTime();
        if (recentKeys.contains(eventKey)) return;

        if (!recentKeys.offer(eventKey)) {
            recentKeys.poll();
            recentKeys.offer(eventKey);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // A Handler built with no arguments uses the current thread's looper; the transition
            // is sent 100 ms after the pager settles.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnalyticsManager.getInstance().sendViewTransition();
                }
            }, 100);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;

        try {

            Object originalListener = view.getTag(viewIdTag);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                String eventKey = buildEventKey(view, event);
                String ignoreKey = "IGNORE_" + event.getEventTime();

                if (recentKeys.contains(eventKey) || recentKeys.contains(ignoreKey)) {
                    handled = false;
                } else {

                    if (!recentKeys.offer(eventKey)) {
                        recentKeys.poll();
                        recentKeys.offer(eventKey);
                    }

                    Iterator<WeakReference<Callback>> iter = callbacks.iterator();
                    while (iter.hasNext()) {
                        WeakReference<Callback> monitor = iter.next();
                        try {
                            if (monitor.get() != null) {
                                handled = monitor.get().onViewTouched(view, (int) event.getX(), (int) event.getY(), true);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            if (!handled && originalListener instanceof View.OnTouchListener) {
                View.OnTouchListener listener = (View.OnTouchListener) originalListener;
                // Skips a stored listener that is this mapper, so onTouch cannot call itself.
                if (listener != this) {
                    return listener.onTouch(view, event);
                }
            }
        } catch(Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return handled;
    }
}
