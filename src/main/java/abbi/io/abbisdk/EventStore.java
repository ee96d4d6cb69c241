/*
 * Buffers offline events in memory and writes them in batches to encrypted files under the app's
 * files/events directory, to be read back oldest first. addEvent tags each event and flushes when
 * the buffer reaches batchSize. flushEvents serializes the buffer to a JSON array, encrypts it
 * with StringCipher and writes it to a new file. readOldestEvents returns the oldest file's events
 * and deleteOldestFile removes that same oldest file. Housekeeping runs on short-lived background
 * threads: age expiry at construction and a file-count cap before each flush. The directory path
 * is static and shared by all instances.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {
    @Nullable
    private StringCipher encryptor;
    /**
     * Used only to read the current time; it is a single static instance shared by every
     * EventStore.
     */
    private static final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private ArrayList<JSONObject> pendingEvents;
    private int maxAgeDays;
    private int maxFiles;
    private int batchSize;
    private boolean disabled;

    /**
     * Static: each constructed instance that finds a context overwrites it, and while it is unset
     * every file listing returns null.
     */
    @Nullable
    private static String eventsDirectory;


    public EventStore(int maxAgeDays, int maxFiles, int batchSize) {
        Application app = ABBI.getApp();
        Context appContext;
        // Prefers the application context; falls back to the current activity, which may also be
        // null.
        if (app != null) {
            appContext = app.getApplicationContext();
        } else {
            appContext = AppContext.getInstance().getCurrentActivity();
        }

        if (appContext != null) {
            this.encryptor = new StringCipher(appContext);
            eventsDirectory = appContext.getFilesDir().toString() + "/events";
        }
        this.pendingEvents = new ArrayList<>();
        this.maxAgeDays = maxAgeDays;
        this.maxFiles = maxFiles;
        this.batchSize = batchSize;


        // A zero file cap or batch size turns offline storage off: existing files are wiped in the
        // background and addEvent ignores every event.
        if (maxFiles == 0 || batchSize == 0) {
            deleteAllFiles();
            disabled = true;
        } else {
            deleteExpiredFiles();
        }
    }

    private void writeEventsFile(@NonNull String path, @NonNull String events) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));
            writer.write(events);
            // The buffer is cleared only once the write has succeeded; if writing throws, the
            // events stay buffered for the next flush.
            this.pendingEvents = new ArrayList<>();
            writer.close();
            WalkMeLogger.logWarning("Offline - flushed events to file successfully");
        } catch (IOException e) {
            WalkMeLogger.logError("Couldn't write events to file: " + e.getLocalizedMessage());
        }
    }

    private boolean isOlderThanMaxDays(@NonNull File file) {
        Date fileDate = new Date(file.lastModified());
        utcCalendar.setTime(new Date());
        // Both times become whole UTC day numbers since the epoch. Example: maxAgeDays 7, file
        // written 8 days ago gives diff 8, expired; written 7 days ago gives 7, kept.
        int diff = (int) (utcCalendar.getTime().getTime() / (1000 * 60 * 60 * 24));
        diff -= (int) (fileDate.getTime() / (1000 * 60 * 60 * 24));
        return diff > this.maxAgeDays;

    }

    private void deleteAllFiles() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WalkMeLogger.logWarning("Offline - feature flag - delete all files");
                    File[] files = listEventFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }
                    for (File file : files) {
                        file.delete();
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();

    }

    private void deleteExpiredFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] files = listEventFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }
                    for (File file : files) {
                        if (isOlderThanMaxDays(file)) {
                            file.delete();
                            WalkMeLogger.logWarning("Offline - deleted a file older than max days allowed");
                        }
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();

    }

    private static class EventDateComparator implements Comparator<File> {
        @Override
        public int compare(@NonNull File file1, @NonNull File file2) {
            // Ascending by last-modified time, so index 0 is always the oldest file.
            return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
        }
    }

    private String serializePendingEvents() {
        return new JSONArray(this.pendingEvents).toString();
    }

    @Nullable
    private File[] listEventFiles() {
        // Null, not an empty array, for an unset path, a missing directory or an empty one;
        // callers check both.
        if (TextUtils.isEmpty(eventsDirectory)) {
            return null;
        }
        File dir = new File(eventsDirectory);
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }

        // Sorting here is what lets every caller treat files[0] as the oldest.
        Arrays.sort(files, new EventDateComparator());
        return files;
    }

    private synchronized void deleteOldestIfOverLimit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Deletes at most one file per call. Example: maxFiles 10 and 11 files gives
                    // 11 > 10, so the oldest is removed.
                    if (isOverSizeLimit()) {
                        File[] files = listEventFiles();
                        if (files != null && files.length > 0) {
                            files[0].delete();
                            WalkMeLogger.logWarning("Offline - deleted a file after reaching max size allowed");
                        }
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();


    }

    private boolean isOverSizeLimit() {
        File[] files = listEventFiles();
        if (files == null) {
            return false;
        }
        // Strictly greater than, so exactly maxFiles files is still within the limit.
        return files.length > this.maxFiles;
    }

    public synchronized void flushEvents() {
        if (this.pendingEvents.isEmpty()) {
            return;
        }
        // Runs on its own thread, so its count may see the directory before or after this flush's
        // new file appears.
        deleteOldestIfOverLimit();
        try {
            if (!TextUtils.isEmpty(eventsDirectory)) {
                // Created lazily on the first flush; mkdirs does nothing when the directory
                // already exists.
                new File(eventsDirectory).mkdirs();
            }
            utcCalendar.setTime(new Date());
            // Names start with the second and end with a unique part, so batches flushed in the
            // same second are kept apart rather than written over one another.
            String timestamp = Long.toString(utcCalendar.getTimeInMillis() / 1000);
            String events = this.serializePendingEvents();
            if (this.encryptor != null) {
                String encryptedEvents = this.encryptor.encrypt(events);
                // An empty ciphertext or missing directory skips the write, and the buffer then
                // keeps its events.
                if (!TextUtils.isEmpty(encryptedEvents) && !TextUtils.isEmpty(eventsDirectory))
                    writeEventsFile(File.createTempFile(timestamp + "-", "", new File(eventsDirectory)).getPath(), encryptedEvents);
            }
        } catch (JSONException e) {
            WalkMeLogger.logError("Couldn't create events directory: " + e.getLocalizedMessage());
        } catch (Exception e) {
            WalkMeLogger.logError("Couldn't encrypt events file: " + e.getLocalizedMessage());
        }
    }

    public void addEvent(@NonNull JSONObject eventObject) {
        try {
            if (this.disabled) {
                return;
            }
            // Every stored event carries "offline": "1", so it is marked as such when it is later
            // read back.
            eventObject.put("offline", "1");
            this.pendingEvents.add(eventObject);
            WalkMeLogger.logWarning("Offline - added event of type: " + eventObject.optString("type"));
            // Triggers on reaching exactly batchSize, so each file holds one batch.
            if (this.pendingEvents.size() == this.batchSize) {
                this.flushEvents();
            }
        } catch (JSONException e) {
            WalkMeLogger.logError("Could not add offline event: " + e.getLocalizedMessage());
        }
    }


    @Nullable
    public JSONArray readOldestEvents() {
        try {
            File[] files = listEventFiles();
            // No file, or no directory path, yields null, the same value callers get on any read
            // failure.
            if (files == null || files.length == 0 || TextUtils.isEmpty(eventsDirectory)) {
                return null;
            }
            File file = files[0];
            String fileName = file.getName();
            // Reads the whole file in one buffer sized from its length; the bytes are the
            // encrypted text.
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            try (FileInputStream in = new FileInputStream(eventsDirectory + "/" + fileName)) {
                in.read(bytes);
            }
            String decRes = new String(bytes);

            if (this.encryptor != null) {
                // Without an encryptor nothing is parsed, and execution falls through to return
                // null.
                String plain = this.encryptor.decrypt(decRes);
                return new JSONArray(plain);
            }

        } catch (IOException | JSONException e) {
            WalkMeLogger.logError("Couldn't read events from file: " + e.getLocalizedMessage());

        } catch (Exception e) {
            WalkMeLogger.logError("Couldn't decrypt events file: " + e.getLocalizedMessage());
        }

        // Reached on any failure or when no encryptor exists; null means nothing readable, not
        // necessarily no files.
        return null;
    }

    public void deleteOldestFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] files = listEventFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }
                    // The delete runs on the caller's thread, so a readOldestEvents call right after
                    // reads the next file.
                    files[0].delete();
                } catch (Exception e) {
                    WalkMeLogger.logError("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).run();

    }
}
