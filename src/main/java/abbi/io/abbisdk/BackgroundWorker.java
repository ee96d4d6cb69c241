/*
 * Runs tasks on one named HandlerThread through a Handler bound to that thread's looper, and
 * restarts the thread when a post finds it dead. In coalescing mode, a queued empty message 999
 * serves as a busy marker, and posts made while it is pending are dropped.
 */
package abbi.io.abbisdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.Nullable;

public class BackgroundWorker {
    private final String threadName;
    @Nullable
    private HandlerThread thread;
    @Nullable
    private Handler handler;
    private boolean coalesce = false;

    public BackgroundWorker(String threadName) {
        this.threadName = threadName;
        startThread();
    }

    public BackgroundWorker(String threadName, boolean coalescedWorker) {
        this(threadName);
        this.coalesce = coalescedWorker;
    }

    /**
     * Replaces both thread and handler, so anything still queued on the old handler is not carried
     * over.
     */
    private void startThread() {
        try {
            thread = new HandlerThread(this.threadName);
            thread.start();
            handler = new Handler(thread.getLooper());
        } catch (Exception e) {
            WalkMeLogger.logError("failed to init " + e.getMessage());
        }
    }

    public void quit() {
        if (thread != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // quitSafely lets messages that are already due finish and drops delayed ones,
                // while quit drops everything. A later post finds the thread dead and starts a new
                // one.
                thread.quitSafely();
            } else {
                thread.quit();
            }
        }
    }

    public void post(Runnable runnable) {
        if (thread != null && handler != null) {
            if (!thread.isAlive()) {
                WalkMeLogger.logInfo("HandlerThread of '%s' was dead. recreating.", threadName);
                startThread();
            }

            // in coalescing mode a pending message 999 means a task is already queued
            if (coalesce) {
                if (!handler.hasMessages(999)) {
                    handler.post(runnable);
                    // The marker is queued behind the runnable, so it clears only after the looper
                    // has run the runnable; posts made until then are dropped.
                    handler.sendEmptyMessage(999);
                }
            } else {
                handler.post(runnable);
            }
        }
    }

    public void postDelayed(Runnable runnable, int delay) {
        if (thread != null && handler != null) {
            if (!thread.isAlive()) {
                WalkMeLogger.logInfo("HandlerThread of '%s' was dead. recreating.", threadName);
                startThread();
            }

            if (coalesce) {
                if (!handler.hasMessages(999)) {
                    handler.postDelayed(runnable, delay);
                    // The marker is sent without delay here, so it can clear before the delayed
                    // runnable runs, and a second post can get through within the delay.
                    handler.sendEmptyMessage(999);
                }
            } else {
                handler.postDelayed(runnable, delay);
            }
        }
    }

    @Nullable
    public Handler getHandler() {
        return this.handler;
    }
}
