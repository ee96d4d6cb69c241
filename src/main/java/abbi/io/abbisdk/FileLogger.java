/*
 * Buffers formatted log lines in memory and appends them in batches to a text file in the app's
 * files directory. Each entry is queued on a background worker by addEntry; after 200 entries, or
 * when a foreground event reports the app went to the background while logging is enabled, the
 * buffer is handed to an AsyncTask and replaced with an empty one. A single-permit static
 * semaphore serialises the writer task, the export copy and the delete, so these three never touch
 * the file at the same time.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class FileLogger implements EventBus.BusListener {

    /**
     * Appends one batch to the end of the log file, one line per entry, creating the file first if
     * it does not exist.
     */
    static class SaveLogTask extends AsyncTask<String[], Integer, Void> {
        private SaveLogTask() {}

        @Nullable
        @Override
        protected Void doInBackground(String[]... params) {
            String[] entries = params[0];
            if (entries == null) return null;
            Context context = AbbiCore.findApplication();
            if (context != null) {
                try {
                    // A failure after acquire still releases the lock and closes the streams.
                    fileLock.acquire();
                    try {
                        File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
                        if (!logFile.exists())
                            logFile.createNewFile();
                        OutputStream out = new FileOutputStream(logFile, true);
                        OutputStreamWriter writer = new OutputStreamWriter(out);
                        try {
                            for (String cur : entries) {
                                // Slots past the last filled index stay null when a partially
                                // filled buffer is flushed, so they are skipped.
                                if (cur != null) {
                                    writer.append(cur).append("\n");
                                }
                            }
                        } finally {
                            writer.close();
                            out.close();
                        }
                    } finally {
                        fileLock.release();
                    }
                } catch (Exception ex) {
                    Log.e("WalkMe","Problem on writing to log file: " + ex.getMessage());
                }
            }
            return null;
        }
    }

    private int maxEntries = 200;
    /**
     * Serves both as the fill level of entries and as the next index to write into.
     */
    private AtomicInteger entryCount = new AtomicInteger(0);
    /**
     * Upper bound on the size of an exported copy; only the last bytes of the log up to this limit
     * are copied.
     */
    private long maxLogBytes = 5000000L;
    private @Nullable BackgroundWorker handler = null;
    private static @NonNull Semaphore fileLock = new Semaphore( 1 );

    private String[] entries = new String[maxEntries];

    private static @NonNull String LOG_FILE_NAME = "WMLogger.txt";

    public FileLogger() {
        EventBus.getInstance().subscribe(this, "walkme.sdk.IS_APP_FOREGROUND");
    }

    /**
     * Seeks so that at most maxLogBytes remain, then copies to dest in 1024-byte chunks; a
     * 7,000,000-byte log starts at byte 2,000,000 and copies 5,000,000, while a smaller log is
     * copied whole from offset 0.
     */
    private void copyLogTail( File src, @NonNull File dest ) {
        try {
            int size = 1024;
            byte[] buffer = new byte[size];
            RandomAccessFile srcLog = new RandomAccessFile( src, "r");
            srcLog.seek( srcLog.length() - maxLogBytes > 0 ? srcLog.length() - maxLogBytes : 0 );
            OutputStream out = new FileOutputStream( dest );
            int length = 0;
            while((length = srcLog.read(buffer)) > 0){
                out.write(buffer, 0, length);
            }
            out.close();
            srcLog.close();

        } catch (Exception ex) {
            Log.e("WalkMe", "Problem on copying log file: " + ex.getMessage());
        }
    }



    /**
     * The task receives the current array and a fresh one is swapped in afterwards, so lines added
     * later cannot overwrite the batch still being written.
     */
    private void flushEntries() {
        // write them all!
        SaveLogTask saveLogTask = new SaveLogTask();
        saveLogTask.execute(entries);
        entries = new String[maxEntries];
        entryCount.set(0);
    }

    /**
     * Flushes pending entries, then under the lock copies the tail of the log to a second file
     * with a copy_ prefix and returns that file; with no context it returns null.
     */
    public @Nullable File exportLogFile() {

        File logCopy = null;
        try {
            flushEntries();
            fileLock.acquire();
            Context context = AppContext.getInstance().getContext();
            if (context != null) {
                File log = new File(context.getFilesDir(), LOG_FILE_NAME);
                logCopy = new File(context.getFilesDir(), "copy_" + LOG_FILE_NAME);
                copyLogTail( log, logCopy );

            }
        } catch (Exception ex) {
            Log.e("WalkMe","Problem on getting log file: " + ex.getMessage());
        } finally {
            fileLock.release();
        }

        return logCopy;
    }

    public void addEntry( @NonNull final LogEntry entry ) {
        // The worker is created on the first entry; every later entry runs on it in posting order.
        if (handler == null) handler = new BackgroundWorker("FileLogger");
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    entries[entryCount.getAndIncrement()] = entry.toString();
                    // Reaching maxEntries (200) flushes, which resets the count to 0 before the
                    // next posted entry runs.
                    if (entryCount.get() == maxEntries)
                        flushEntries();
                } catch (Exception ex) {
                    WalkMeLogger.logError(ex.getMessage());
                }

            }
        });
    }

    @Override
    public void onEvent(@NonNull String name, @NonNull Bundle bundle) {
        if (name.equals("walkme.sdk.IS_APP_FOREGROUND")) {
            // A missing key defaults to true, so only an explicit background signal triggers a
            // flush.
            boolean isForeground = bundle.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
            if (!isForeground && WalkMeLogger.isEnabled()) {
                try {
                    flushEntries();
                } catch (Exception ex) {
                    Log.e("WalkMe", "Problem on saveAllEntries: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Deletes the log file and drops buffered entries while holding the lock; with no context
     * neither happens.
     */
    public void clearEntries() {
        try {
            fileLock.acquire();
            Context context = AppContext.getInstance().getContext();
            if (context != null) {
                File log = new File(context.getFilesDir(), LOG_FILE_NAME);
                log.delete();
                entries = new String[maxEntries];
                entryCount.set(0);
            }
        } catch (Exception ex) {
            Log.e("WalkMe", "Problem on getting log file: " + ex.getMessage());
        } finally {
            fileLock.release();
        }
    }
}
