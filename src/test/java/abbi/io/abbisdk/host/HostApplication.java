/*
 * Starts the SDK when the application is created, using the fixed key and secret and the static
 * backendUrl; while backendUrl is null, the SDK is never started.
 */
package abbi.io.abbisdk.host;

import abbi.io.abbisdk.ABBI;

import android.app.Application;

/**
 * The example host app: it starts the SDK with its app key and the backend's URL, as a host app
 * does in its onCreate. The URL is set before the app is created (the backend stand-in's).
 */
public class HostApplication extends Application {
    public static final String APP_KEY = "demo-app-key";
    public static final String APP_SECRET = "demo-app-secret";
    /**
     * It is static and not final so it can be set before Robolectric creates the application, and
     * onCreate reads it only once.
     */
    public static String backendUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        if (backendUrl != null) {
            ABBI.start(APP_KEY, APP_SECRET, backendUrl, this);
        }
    }
}
