/*
 * Static front end for logging: each call, when enabled, tags the message with the calling class
 * and method, prints it to the Android log, passes it to an optional listener and queues it for
 * the file logger. Exporting and clearing the log file are delegated to the single FileLogger
 * created with the class.
 */
package abbi.io.abbisdk;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;

public class WalkMeLogger {

    public interface LogListener {
        void onLog(int type, String tag, String msg);
    }

    private static FileLogger fileLogger = new FileLogger();

    public static @Nullable LogListener listener;

    public static boolean enabled = false;

    /**
     * Null messages are dropped; a message with arguments is treated as a format string, so
     * logDebug("x=%d", 5) called from Foo.bar prints "bar(): x=5" under a tag ending in Foo.
     */
    private static void log(int priority, @Nullable String msg, @Nullable Object... args) {
        if (msg == null) return;

        if(enabled) {
            try {
                // Scanning starts at index 2 and takes the first frame whose class is not this one
                // as the caller; if no such frame exists nothing is logged.
                int idx = 2;

                String TAG = "WalkMeSDK: ";
                String MSG = "noMethodFound() ";

                StackTraceElement cls = null;

                StackTraceElement []elements = Thread.currentThread().getStackTrace();
                if (elements.length > idx) {
                    /*search for the first class that is not WalkMeLogger */
                    for (int i=idx;i<elements.length;i++)
                    {
                        if(!elements[i].getClassName().equals(WalkMeLogger.class.getCanonicalName()))
                        {
                            cls = elements[i];
                            break;
                        }
                    }
                    if (cls == null) return;
                    TAG += cls.getClassName();
                    MSG = cls.getMethodName() + "(): ";
                }

                String message = MSG + msg;
                if (args != null && args.length > 0) {
                    Log.println(priority,TAG,String.format(message, args));
                } else {
                    Log.println(priority,TAG, message);
                }
                if (listener != null) {
                    // The listener receives the unformatted message, whereas the console and the
                    // file get the formatted one.
                    listener.onLog(priority, TAG, message);
                }
                // File lines are the tag, a colon and the formatted message, stamped with the
                // current time.
                String line = TAG + ": ";
                if (args != null && args.length > 0)
                    line += String.format(message, args);
                else line += message;
                LogEntry log = new LogEntry(priority, line, System.currentTimeMillis());
                fileLogger.addEntry(log);
            } catch (Exception ex) {
                // Any failure, such as a format string that does not match its arguments, is
                // reported straight to the Android log instead.
                Log.e("WalkMeSDK: ", "Failed to show log.\npriority: " + priority + ".\nmsg: " + msg + ".\nerror: " + ex.getMessage());
            }
        }
    }

   public static void logVerbose(@Nullable String msg, @Nullable Object... args) {
       log(Log.VERBOSE, msg, args);
   }
    public static void logDebug(@Nullable String msg, @Nullable Object... args) {
        log(Log.DEBUG, msg, args);
    }
    public static void logInfo(@Nullable String msg, @Nullable final Object... args) {
        log(Log.INFO, msg, args);
    }
    public static void logWarning(@Nullable String msg, @Nullable final Object... args) {
        log(Log.WARN, msg, args);
    }
    public static void logError(@Nullable String msg, @Nullable final Object... args) {
        log(Log.ERROR, msg, args);
    }
    public static void logException(final Exception ex) {

        if(enabled)
            ex.printStackTrace();
    }
    public static void logThrowable(final Throwable tw) {
        if(enabled)
            tw.printStackTrace();
    }

    public static boolean isEnabled() {
        return enabled;
    }
    public static  @Nullable File getLogFile() {
        File tmp = fileLogger.exportLogFile();
        return tmp;
    }
    public static void clearLog() {
        fileLogger.clearEntries();
    }
}
