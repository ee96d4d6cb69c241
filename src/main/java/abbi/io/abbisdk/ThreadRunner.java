/*
 * Provides one place to run work on or off the main thread. It uses a bounded thread pool for
 * tasks and AsyncTasks, AsyncTask's shared executor for execute, a five-thread scheduler for
 * delays, and a main-looper Handler for posts. All of these are created once and shared
 * statically.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadRunner {

    /**
     * Holds up to 128 waiting tasks; extra threads beyond the core count start only once it is
     * full.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        public Thread newThread(@NonNull Runnable r) {
            // Numbers pool threads from 1 in creation order.
            return new Thread(r, "SdkWorker AsyncTask #" + threadCount.getAndIncrement());
        }
    };
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ThreadPoolExecutor threadPool;
    private static ScheduledExecutorService scheduler;

    static {
        // Ten core and 24 maximum threads, idle ones ending after 30 s; when 24 threads are busy
        // and the queue is full, the default policy rejects the task with
        // RejectedExecutionException.
        threadPool = new ThreadPoolExecutor(10, 24, 30L, TimeUnit.SECONDS, workQueue, threadFactory);
        scheduler = Executors.newScheduledThreadPool(5);
    }

    public static void executeTask(AsyncTask<Void, Void, String> task) {
        // Lets even core threads end after 30 s idle; it is set again on every submission.
        threadPool.allowCoreThreadTimeOut(true);
        task.executeOnExecutor(threadPool);
    }

    public static void execute(Runnable r) {
        // Goes to AsyncTask's shared serial executor rather than threadPool, so these runnables
        // run one at a time, in order, alongside other AsyncTask work in the process.
        AsyncTask.execute(r);
    }

    public static void scheduleDelayed(Runnable r, long delayMillis) {
        scheduler.schedule(r, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void executeInPool(Runnable r) {
        threadPool.allowCoreThreadTimeOut(true);
        threadPool.execute(r);
    }

    public static void post(Runnable r) {
        // Always queues, even when already on the main thread; runOnMainThread runs at once in
        // that case.
        mainHandler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    /**
     * Runs on the main thread: at once when called there, otherwise posted to it.
     */
    public static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static void postAsync(Runnable r) {
        // Same as executeInPool.
        executeInPool(r);
    }
}
