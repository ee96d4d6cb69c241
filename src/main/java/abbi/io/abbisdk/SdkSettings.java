/*
 * Keeps process-wide SDK settings in static fields with plain getters and setters, shared across
 * the SDK. AppDefinitionModel.handleType turns debug mode on for definition type 11.
 */
package abbi.io.abbisdk;

public class SdkSettings {
    private static boolean debugMode;
    private static boolean sdkEnabled = true;
    /**
     * Defaults to 1800, matching AppDefinitionModel's fetchInterval default; nothing here copies
     * the model's value over.
     */
    private static long fetchInterval = 1800L;
    /**
     * Both ids stay "-1" until setIds runs, and setIds stores its accountId argument as the app id
     * that getAppId returns.
     */
    private static String sessionId = "-1";
    private static String appId = "-1";
    private static boolean hybridApp;

    public static String getSessionId() {
        return sessionId;
    }

    public static void setFetchInterval(long interval) {
        fetchInterval = interval;
    }

    public static void setIds(String id, String accountId) {
        sessionId = id;
        appId = accountId;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setSdkEnabled(boolean enabled) {
        sdkEnabled = enabled;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public static long getFetchInterval() {
        return fetchInterval;
    }

    /**
     * True once a WebView of the app has loaded the SDK's JS bridge.
     */
    public static boolean isHybridApp() {
        return hybridApp;
    }

    public static void setHybridApp(boolean hybrid) {
        hybridApp = hybrid;
    }
}
