/*
 * Keeps one shared list of weakly held listeners and forwards each touch event and each window
 * focus change to all of them. addListener and removeListener change the list while holding the
 * list's own monitor. The dispatch methods instead call listeners on a copy taken by snapshot,
 * outside that lock, so a callback may add or remove listeners without deadlock or concurrent
 * modification. Cleared references stay in the list until removeListener walks past them. A
 * listener that throws is logged and the remaining listeners are still called.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that passes the touch events and window focus changes of the current
 * activity on to its listeners.
 */
public class TouchEventDispatcher {

    public interface TouchListener {
        void onTouchDispatched(MotionEvent event);

        void onFocusChanged(boolean hasFocus);
    }

    /**
     * Guards only the creation of instance; the listener list is locked on its own monitor.
     */
    private final static Object lock = new Object();
    @Nullable
    private static volatile TouchEventDispatcher instance;

    /**
     * Listeners are held weakly, so a listener that is never removed does not stay alive.
     */
    private final List<WeakReference<TouchListener>> listeners = new ArrayList<>();

    @NonNull
    public static TouchEventDispatcher getInstance() {
        // Double-checked locking: the volatile field is read once into a local, then checked again
        // under the lock, so two racing threads still create only one instance.
        TouchEventDispatcher localInstance = instance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new TouchEventDispatcher();
                }
            }
        }
        return localInstance;
    }

    private TouchEventDispatcher() {
    }

    public void addListener(@Nullable TouchListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            for (WeakReference<TouchListener> existing : listeners) {
                // Compared by identity, so adding the same object twice keeps a single entry,
                // while a distinct but equal object gets its own entry.
                if (existing.get() == listener) return;
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    public void removeListener(@Nullable TouchListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            // Walks backwards so removing index i does not shift the entries that have not been
            // visited yet.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                TouchListener existing = listeners.get(i).get();
                // cleared references are dropped on the way
                if (existing == null || existing == listener) {
                    listeners.remove(i);
                }
            }
        }
    }

    /**
     * A copy of the live listeners, so a listener may remove itself while being called.
     */
    @NonNull
    private List<TouchListener> snapshot() {
        List<TouchListener> result = new ArrayList<>();
        synchronized (listeners) {
            for (WeakReference<TouchListener> reference : listeners) {
                if (reference.get() != null) {
                    result.add(reference.get());
                }
            }
        }
        return result;
    }

    /**
     * Listeners run on the calling thread, in registration order, without holding the list lock.
     */
    public void dispatchTouchEvent(@Nullable MotionEvent event) {
        if (event == null) return;
        for (TouchListener listener : snapshot()) {
            try {
                listener.onTouchDispatched(event);
            } catch (Exception e) {
                WalkMeLogger.logError("dispatchTouchEvent() exception at: %s", e.getMessage());
            }
        }
    }

    public void dispatchFocusChanged(boolean hasFocus) {
        for (TouchListener listener : snapshot()) {
            try {
                listener.onFocusChanged(hasFocus);
            } catch (Exception e) {
                WalkMeLogger.logError("dispatchFocusChanged() exception at: %s", e.getMessage());
            }
        }
    }
}
