/*
 * One buffered log record, formatted as the line the file log writes.
 */
package abbi.io.abbisdk;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One log line kept for the file log: its priority, text and time.
 */
public class LogEntry {
    private final int priority;
    @Nullable
    private final String line;
    private final long timeMillis;

    public LogEntry(int priority, @Nullable String line, long timeMillis) {
        this.priority = priority;
        this.line = line;
        this.timeMillis = timeMillis;
    }

    /**
     * The line as written to the log file: time, priority letter and text.
     */
    @NonNull
    @Override
    public String toString() {
        // A new formatter is made on each call, so no formatter is shared between threads. The
        // output looks like "yyyy-MM-dd HH:mm:ss.SSS D/text".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
        // A null line prints as "null" after the slash.
        return time + " " + priorityLetter() + "/" + line;
    }

    @NonNull
    private String priorityLetter() {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                // Priorities that are not android.util.Log levels print as their number. For
                // example, 10 gives "10/text".
                return String.valueOf(priority);
        }
    }
}
