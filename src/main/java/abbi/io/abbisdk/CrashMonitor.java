/*
 * Watches one activity's layout to tell whether the soft keyboard is showing, and reports each
 * change to a listener. addListener builds a monitor that finds the activity's content view and
 * registers itself for global layout callbacks. On each layout pass it measures the gap between
 * the root view's height and the visible window frame on a background thread, stores it in the
 * static keyboardHeight, and calls the listener on the main thread when the shown or hidden state
 * flips. The static listeners map holds at most one monitor per listener, and removeListener
 * detaches it.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(16)
public class CrashMonitor implements ViewTreeObserver.OnGlobalLayoutListener {
    private float density = 1.0F;
    /**
     * Keyboard height in pixels, shared by all monitors; it holds whatever the most recent layout
     * pass of any instance measured, and 0 before the first pass.
     */
    private static int keyboardHeight = 0;
    /**
     * Stays null until the first measurement, so the first layout pass always notifies the
     * listener, whether or not the keyboard is up.
     */
    @Nullable
    private AtomicBoolean lastState = null;
    @NonNull
    private static HashMap<ActivityListener, CrashMonitor> listeners = new HashMap<>();
    @Nullable
    private ActivityListener listener;
    @Nullable
    private WeakReference<View> contentView;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public CrashMonitor(@NonNull Activity activity, @Nullable ActivityListener listener) {
        ViewGroup contentView = null;
        this.listener = listener;
        View rootView = ViewUtils.getFrontRootView();
        // When a front view exists and there are two or more root views, the root just before the
        // last in getRootViews' order is used instead of the front root.
        if (ViewUtils.hasFrontView()) {
            List<View> views = ViewUtils.getRootViews();
            if (views.size() > 1) {
                rootView = views.get(views.size() - 2);
            }
        }
        boolean hasActionBar = SdkUtils.hasActionBar(activity);
        // With no action bar the content frame is looked up inside the chosen root; with an action
        // bar, or when the lookup fails, the root itself is cast and used.
        if (rootView != null && !hasActionBar) {
            contentView = rootView.findViewById(android.R.id.content);
        }
        if (contentView == null) {
            contentView = (ViewGroup) rootView;
        }
        // Last fallback: peekDecorView returns null rather than creating the decor, so a window
        // not yet set up yields no content view.
        if (contentView == null) {
            Window window = activity.getWindow();
            View decorView = window.peekDecorView();
            if (decorView != null) {
                contentView = decorView.findViewById(android.R.id.content);
            }
        }
        // With no content or an empty content frame nothing is registered, and the monitor never
        // receives callbacks.
        if (contentView != null && contentView.getChildCount() > 0) {
            this.contentView = new WeakReference<>(contentView.getChildAt(0));
            ViewTreeObserver obs;
            if (contentView.getViewTreeObserver() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                obs = contentView.getViewTreeObserver();
                obs.addOnGlobalLayoutListener(this);
            }
            // Converts the pixel height to dp in onGlobalLayout; it stays 1.0 when no content was
            // found.
            this.density = activity.getResources().getDisplayMetrics().density;
        }
    }

    public static int getKeyboardHeight() {
        return keyboardHeight;
    }

    public static void removeListener(ActivityListener listener) {
        WalkMeLogger.logDebug("KeyboardUtils() remove - KeyboardToggleListener");
        // Unknown listeners are ignored; a known one is detached from its view tree before its
        // entry is dropped.
        if (CrashMonitor.listeners.containsKey(listener)) {
            CrashMonitor.listeners.get(listener).detachListener();
            CrashMonitor.listeners.remove(listener);
        }

    }

    public static void hideKeyboard(@NonNull View view) {
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("forceCloseKeyboard " + ex.getMessage());
        }
    }

    public static void addListener(@NonNull WeakReference<Activity> activity, ActivityListener listener) {
        WalkMeLogger.logDebug("KeyboardUtils() add - KeyboardToggleListener");
        // Clears any earlier monitor first, so a second call re-targets the listener at the new
        // activity.
        removeListener(listener);
        // If the activity has been collected, the old monitor is still removed and no new one is
        // registered.
        if (activity.get() != null) {
            listeners.put(listener, new CrashMonitor(activity.get(), listener));
        }
    }


    public static void hideKeyboardOnCurrentActivity() {
        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            if (activity != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocusedView = activity.getCurrentFocus();
                if (currentFocusedView == null) {
                    // A new View is not attached to a window; it stands in only so the call has a
                    // view to take a token from.
                    currentFocusedView = new View(activity);
                }
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("forceCloseKeyboard " + ex.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void detachListener() {
        WalkMeLogger.logDebug("KeyboardUtils() remove - removeListener");
        // Cleared first so a notification already posted to the main thread finds a null listener
        // and does nothing after detach.
        this.listener = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (this.contentView != null && this.contentView.get() != null && this.contentView.get().getViewTreeObserver() != null) {
                ViewTreeObserver obs = this.contentView.get().getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        }

    }

    public void onGlobalLayout() {
        // Measurement moves off the layout callback onto AsyncTask's shared executor; only the
        // listener call returns to the main thread.
        ThreadRunner.execute(
                new Runnable() {
                    public void run() {
                        try {
                            if (CrashMonitor.this.contentView != null && CrashMonitor.this.contentView.get() != null) {
                                Rect r = ScreenUtils.getWindowVisibleFrame(CrashMonitor.this.contentView.get());
                                // Example: root height 2000 px, visible frame top 50 and bottom
                                // 1200, so 2000 - 1150 = 850 px; at density 2.625 that is about
                                // 324 dp, which counts as shown.
                                CrashMonitor.keyboardHeight = CrashMonitor.this.contentView.get().getRootView().getHeight() - (r.bottom - r.top);
                            }

                            // The keyboard counts as shown when it covers more than 200dp.
                            boolean visible = CrashMonitor.keyboardHeight / CrashMonitor.this.density > 200.0F;
                            // The listener hears only transitions; repeated passes with the same
                            // state post nothing.
                            if (CrashMonitor.this.lastState == null || CrashMonitor.this.lastState.get() != visible) {
                                if (CrashMonitor.this.lastState == null) {
                                    CrashMonitor.this.lastState = new AtomicBoolean(visible);
                                } else {
                                    CrashMonitor.this.lastState.set(visible);
                                }

                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(
                                        new Runnable() {
                                            public void run() {
                                                // Reads lastState when the post runs, so if the
                                                // state flipped again meanwhile, the listener
                                                // receives the newest value.
                                                if (CrashMonitor.this.listener != null && CrashMonitor.this.lastState != null) {
                                                    CrashMonitor.this.listener.onToggle(CrashMonitor.this.lastState.get());
                                                }

                                            }
                                        }
                                );
                            }
                        } catch (Exception ex) {
                            WalkMeLogger.logError("failed to getWindowVisibleDisplayFrame " + ex.getMessage());
                        }

                    }
                });
    }

    public interface ActivityListener {
        void onToggle(boolean visible);
    }
}
