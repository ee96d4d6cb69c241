/*
 * Holds static helpers with no state of their own. They work through the static
 * HostApplication.backendUrl, the SDK's singletons and the BackendServer that callers pass in.
 * startBackend has to run before the application exists, because HostApplication reads the URL
 * only once, in onCreate. Every other wait, here and in PageWebView, goes through await.
 */
package abbi.io.abbisdk.host;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AppContext;
import abbi.io.abbisdk.WMStartOptions;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.backend.BackendServer;

/**
 * Runs the example host against the backend stand-in: starts the stand-in on a free loopback port
 * with the sample data and points the host app at it (call it from @BeforeClass, before the host
 * app is created), and waits for the SDK's asynchronous work.
 */
public final class HostRun {

    private HostRun() {
    }

    /**
     * Starts the SDK against the backend with a session timeout of 0 (each return from the
     * background starts a new session), waits for its app definition and opens the host screen.
     */
    public static ActivityController<HostActivity> startWithNoSessionTimeout(BackendServer backend) {
        WMStartOptions options = new WMStartOptions(HostApplication.APP_KEY, HostApplication.APP_SECRET, RuntimeEnvironment.getApplication());
        options.setSelfHostedURL(backend.url());
        options.setSessionTimeout(0);
        ABBI.start(options);
        // The helper waits here, before building the activity, so the screen opens with the app
        // config already present instead of racing the definition request.
        await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        return Robolectric.buildActivity(HostActivity.class).setup();
    }

    public static BackendServer startBackend() throws IOException {
        // Port 0 lets the OS choose a free port. The data path is relative, so it resolves against
        // the JVM's working directory.
        BackendServer backend = BackendServer.start(0, new File("stubs/standin/data"));
        HostApplication.backendUrl = backend.url();
        return backend;
    }

    /** The sample app definition, to change for a data folder of one's own. */
    public static JSONObject sampleApp() throws Exception {
        // Reads the same file the backend serves for APP_KEY. A test can copy it, change fields
        // and save it into its own data folder with write.
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/standin/data/apps/demo-app-key.json").toPath()), "UTF-8"));
    }

    /** Writes a stand-in data file (e.g. "apps/demo-app-key.json") under the data folder. */
    public static void write(File dataDir, String path, JSONObject json) throws IOException {
        File file = new File(dataDir, path);
        // Missing folders are created first, so a nested path works in an empty data folder. An
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    /** The view transitions to the screen that the backend got. */
    public static List<JSONObject> screensSent(BackendServer backend, String screen) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : backend.received("events")) {
            // optString gives an empty string for a missing field, so an event without type or
            // to_view never matches and never throws.
            if (event.optString("type").equals("view_transition") && event.optString("to_view").equals(screen)) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Runs the main looper until the condition holds; the SDK's HTTP runs on background threads
     * and posts its results to the main looper.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 45000;
        while (System.currentTimeMillis() < end) {
            // Idling runs every task already posted to the main looper, which delivers results
            // handed over by background threads since the last pass. The condition is checked only
            // after that.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt restores the thread's flag and stops the wait, which falls through
                // to the timeout error.
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
