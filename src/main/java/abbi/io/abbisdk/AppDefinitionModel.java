/*
 * Builds a typed view of an app-definition JSON payload: the constructor stores the raw object and
 * parses it once, and the getters then return the parsed fields as they are. Most settings sit
 * under "__ctx__" → "app", and each one is read by its own parse helper that keeps the field
 * default when a key is absent. "enabled" and "multilang" are read from the top level of the raw
 * payload instead. Parsing also changes shared singletons: it can turn on SDK debug mode, set
 * analytics enablement, install a crash handler and set event filters. Most helpers catch their
 * own failures, so the other settings still load.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Although it extends JSONObject, the model keeps its data in its own fields and never fills the
 * inherited map, so JSONObject accessors called on it see none of the parsed values.
 */
public class AppDefinitionModel extends JSONObject {
    /**
     * Null when built with the no-arg constructor, in which case nothing is parsed.
     */
    @Nullable
    private final JSONObject rawModel;
    /**
     * Starts as an empty object. It is replaced by "__ctx__.caps" when a context exists, which
     * gives null if that key is missing, and it receives default impression limits when there is
     * no context.
     */
    private JSONObject caps = new JSONObject();
    private JSONArray actions = new JSONArray();
    @NonNull
    private ArrayList<ElementInfo> attributes = new ArrayList<>();
    private ArrayList<ElementDescription> ignoredViews = new ArrayList<>();
    private JSONObject elements = new JSONObject();
    @Nullable
    private JSONObject context;
    @Nullable
    private JSONObject monitoring = null;
    @NonNull
    private ArrayList userGoals = new ArrayList();
    /**
     * Milliseconds, overwritten only when a "power_mode" object exists.
     */
    private int powerModeInterval = 5000;
    private int powerModeTaps = 5;
    private String passwordVersion = "1";
    private boolean enabled;
    private boolean accessibilityEnabled = false;
    private boolean accessibilityFocus = false;
    private boolean customBalloon = false;
    private boolean captureSwt = false;
    private boolean disablePromoCaching = false;
    @Nullable
    private String maybeFrequencyType;
    private int maybeFrequencyInterval;
    private boolean accountApproval = false;
    @Nullable
    private String multilangUrl;
    @Nullable
    private String multilangName;
    private boolean multiLanguage = false;
    /**
     * These stay 0 unless parseOfflineMode runs, and that happens only when "__ctx__.app" exists.
     */
    private int offlineDays;
    private int offlineFiles;
    private int offlineRecords;
    @Nullable
    private ScreenIgnoreConfig featureFlags = null;
    private String screenshotMode = "off";
    private long fetchInterval = 1800L;

    /**
     * Skips parsing entirely, so every field keeps its declared default, including enabled as
     * false and the offline limits as 0.
     */
    public AppDefinitionModel() {
        this.rawModel = null;
    }

    public AppDefinitionModel(@Nullable JSONObject rawModel) {
        this.rawModel = rawModel;
        parseAppDefinition();
    }

    /**
     * The per-key helpers must run before parseMultilang, because parseAccountSettings sets
     * multiLanguage and parseMultilang checks it. Calling them in the other order would never load
     * the multilang URL or name.
     */
    private void parseAppDefinition() {
        try {
            this.context = this.rawModel != null ? this.rawModel.optJSONObject("__ctx__") : null;
            // Type stays 10 both when "app" is missing and when it has no "type"; only 11 changes
            // anything in handleType.
            int type = 10;
            if (this.context != null) {
                this.caps = this.context.optJSONObject("caps");
                JSONObject appDefData = this.context.optJSONObject("app");
                if (appDefData != null) {
                    // optJSONArray and optJSONObject return null for a missing key, so getActions
                    // and getElements can return null even though these fields start non-null.
                    this.actions = appDefData.optJSONArray("actions");
                    this.elements = appDefData.optJSONObject("elements");
                    type = appDefData.optInt("type", 10);
                    parseAttributes(appDefData);
                    parseIgnoredViews(appDefData);
                    parsePowerMode(appDefData);
                    parseRuntimeConfig(appDefData);
                    parseOfflineMode(appDefData);
                    parseAccessibility(appDefData);
                    parseCustomBalloon(appDefData);
                    parseMaybeFrequency(appDefData);
                    parseAccountSettings(appDefData);
                    parseFeFlags(appDefData);
                    this.monitoring = appDefData.optJSONObject("monitoring");
                    this.captureSwt = appDefData.optBoolean("capture_swt");
                    this.screenshotMode = appDefData.optString("screenshotMode", "off");
                    this.disablePromoCaching = appDefData.optBoolean("disable_promo_caching", false);
                }
            } else {
                // Without a context, the initial empty caps object gets 30000 for imps_delta and
                // 10 for max_session_imps.
                this.caps.put("imps_delta", 30000).put("max_session_imps", 10);
            }
            // A missing raw payload or a missing "enabled" key both leave the model disabled.
            this.enabled = this.rawModel != null && this.rawModel.optBoolean("enabled", false);
            parseMultilang();
            handleType(type);
            parseUserGoals();
        } catch (Exception e) {
            WalkMeLogger.logError("=== ERR Failed parse app def model");
        }
    }

    private void parseMultilang() {
        try {
            // Runs only after account settings have turned multi-language on. optString gives ""
            // for a missing url or name.
            if (this.rawModel != null && multiLanguage == true) {
                JSONObject data = this.rawModel.optJSONObject("multilang");
                if (data != null) {
                    this.multilangUrl = data.optString("url");
                    this.multilangName = data.optString("name");
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("");
        }
    }

    /**
     * The throwing getters are used here, so a missing "user" object or "goals" key lands in the
     * catch and userGoals stays the empty list.
     */
    private void parseUserGoals() {
        try {
            if (this.context != null) {
                JSONObject user = this.context.getJSONObject("user");
                if (user != null) {
                    String commaSepGoals = user.getString("goals");
                    if (commaSepGoals != null) {
                        // Splits on a literal "|": for example, "a|b|c" gives [a, b, c], and ""
                        // gives a one-element list holding "".
                        this.userGoals = new ArrayList(Arrays.asList(commaSepGoals.split("\\|")));
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("=== ERR Failed to get user goals");
        }
    }

    /**
     * Only type 11 has an effect, and it only turns debug mode on; other types never turn it off,
     * so an earlier true remains.
     */
    private void handleType(int type) {
        switch (type) {
            case 11:
                SdkSettings.setDebugMode(true);
                return;
            default:
                return;
        }
    }

    /**
     * Each entry of capture_config.ignored_views is a string holding JSON, which is parsed a
     * second time, and empty strings are skipped. A bad entry stops the loop, but the views
     * already added stay in the list.
     */
    private void parseIgnoredViews(JSONObject appDefData) {
        try {
            JSONObject captureConfig = appDefData.optJSONObject("capture_config");
            if (captureConfig != null) {
                JSONArray ignoredElements = captureConfig.optJSONArray("ignored_views");
                if (ignoredElements != null) {
                    for(int i = 0; i < ignoredElements.length(); ++i) {
                        String ignoredDefinition = ignoredElements.getString(i);
                        if (!TextUtils.isEmpty(ignoredDefinition)) {
                            JSONObject ignoredJson = new JSONObject(ignoredDefinition);
                            this.ignoredViews.add(new ElementDescription(ignoredJson));
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a local list and assigns it only after every entry parses, so a bad entry or a
     * missing "attributes" array leaves the previous list, which is empty by default.
     */
    private void parseAttributes(@NonNull JSONObject appDefData) {
        try {
            ArrayList<ElementInfo> elementInfos = new ArrayList();
            JSONArray data = appDefData.optJSONArray("attributes");

            for(int i = 0; i < data.length(); ++i) {
                JSONObject attributeJson = data.getJSONObject(i);
                ElementInfo attr = new ElementInfo(attributeJson);
                elementInfos.add(attr);
            }

            this.attributes = elementInfos;
        } catch (Exception ex) {
        }

    }

    /**
     * The whole block is skipped when runtime_config is absent: then fetchInterval keeps its
     * default, analytics enablement is untouched and no crash handler is installed.
     */
    private void parseRuntimeConfig(@NonNull JSONObject appDefData) {
        try {
            JSONObject runtimeConfig = appDefData.optJSONObject("runtime_config");
            if (runtimeConfig != null) {
                // the interval is read from the app definition itself, not from runtime_config
                this.fetchInterval = appDefData.optLong("fetch_interval", 1800L);
                JSONObject events = runtimeConfig.optJSONObject("events");
                if (events != null) {
                    // A missing events.enabled key counts as true.
                    AnalyticsManager.getInstance().setEnabled(events.optBoolean("enabled", true));
                }

                JSONObject errorHandling = runtimeConfig.optJSONObject("error_handling");
                // The crash handler is installed unless error_handling exists with enabled set to
                // false.
                if (errorHandling == null || errorHandling.optBoolean("enabled", true)) {
                    AppContext.getInstance().installCrashHandler();
                }

                parseEventsToIgnore(runtimeConfig);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }

    }

    private void parsePowerMode(@NonNull JSONObject appDefData) {
        JSONObject powerMode = appDefData.optJSONObject("power_mode");
        if (powerMode != null) {
            int intervalInSecs = powerMode.optInt("interval", -1);
            // The interval is given in seconds and stored in milliseconds: 3 gives 3000, while 0,
            // a negative value or a missing key gives 5000.
            this.powerModeInterval = intervalInSecs > 0 ? intervalInSecs * 1000 : 5000;
            this.powerModeTaps = powerMode.optInt("num_of_taps", 5);
            this.passwordVersion = powerMode.optString("password_version", "1");
        }
    }

    /**
     * The else-branch defaults apply only when the object is absent. When the object exists, each
     * missing key gives 0 from optInt.
     */
    private void parseOfflineMode(@NonNull JSONObject appDefData) {
        JSONObject offlineMode = appDefData.optJSONObject("offline_mode");
        if (offlineMode != null) {
            this.offlineDays = offlineMode.optInt("num_of_days");
            this.offlineFiles = offlineMode.optInt("num_of_files");
            this.offlineRecords = offlineMode.optInt("num_of_records");
        } else {
            this.offlineDays = 5;
            this.offlineFiles = 1000;
            this.offlineRecords = 10;
        }
    }

    private void parseAccessibility(@NonNull JSONObject appDefData) {
        try {
            JSONObject accessibilityData = appDefData.optJSONObject("accessibility");
            if (accessibilityData != null) {
                this.accessibilityEnabled = accessibilityData.optBoolean("enabled", false);
                this.accessibilityFocus = accessibilityData.optBoolean("requestAccessibilityFocus", false);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("parseAccessibility failed");
        }

    }

    private void parseCustomBalloon(@NonNull JSONObject appDefData) {
        try {
            JSONObject customBalloonData = appDefData.optJSONObject("custom_balloon");
            if (customBalloonData != null) {
                this.customBalloon = customBalloonData.optBoolean("enabled", false);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("parseCustomBalloon failed");
        }

    }

    /**
     * Receives the runtime_config object, not the app definition. Filters are replaced only for a
     * non-empty array, so an empty or missing array leaves whatever AppContext already holds.
     */
    private void parseEventsToIgnore(@NonNull JSONObject appDefData) {
        List<String> eventsToIgnore = new ArrayList();

        try {
            JSONArray data = appDefData.optJSONArray("filtered_sdk_events");
            if (data != null && data.length() > 0) {
                for(int i = 0; i < data.length(); ++i) {
                    String eventName = data.getString(i);
                    eventsToIgnore.add(eventName);
                }

                AppContext.getInstance().setEventFilters(eventsToIgnore);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("parseEventsToIgnore failed " + ex.getMessage());
        }

    }

    private void parseMaybeFrequency(@NonNull JSONObject appDefData) {
        try {
            JSONObject maybe = appDefData.optJSONObject("maybe_frequency");
            if (maybe != null) {
                // optString gives "" for a missing type, so the comparison never sees null and a
                // missing type counts as non-random.
                this.maybeFrequencyType = maybe.optString("type");
                if (!this.maybeFrequencyType.equals("random")) {
                    // For "random", the interval keeps its previous value, which is 0 by default.
                    this.maybeFrequencyInterval = maybe.optInt("interval");
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("parseMaybeFrequency failed " + ex.getMessage());
        }

    }

    private void parseAccountSettings(@NonNull JSONObject appDefData) {
        try {
            JSONObject accountSettings = appDefData.optJSONObject("account_settings");
            if (accountSettings != null) {
                // Missing keys give false for both flags.
                this.accountApproval = accountSettings.optBoolean("account_approval_enabled");
                this.multiLanguage = accountSettings.optBoolean("multi_language_enabled");
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("parseMaybeFrequency failed " + ex.getMessage());
        }

    }

    private void parseFeFlags(@NonNull JSONObject appDefData) {
        try {
            JSONObject accountSettings = appDefData.optJSONObject("fe_flags");
            // fe_flags is passed on even when absent, in which case it is null. If the constructor
            // throws, featureFlags stays null.
            this.featureFlags = new ScreenIgnoreConfig(accountSettings);
        } catch (Exception ex) {
        }

    }

    public long getFetchInterval() {
        return this.fetchInterval;
    }

    public JSONObject getCaps() {
        return this.caps;
    }

    public JSONArray getActions() {
        return this.actions;
    }

    /**
     * Scans the actions in order and returns true at the first one named
     * "track_activity_callback". Null or empty actions give false. An entry that is not an object
     * throws, which also gives false, even if a later entry would match.
     */
    public boolean hasTrackActivityCallback() {
        try {
            if (this.actions != null && this.actions.length() > 0) {
                for(int i = 0; i < this.actions.length(); ++i) {
                    JSONObject action = this.actions.getJSONObject(i);
                    String name = action.optString("name");
                    if (!TextUtils.isEmpty(name) && name.equals("track_activity_callback")) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }

        return false;
    }

    @NonNull
    public ArrayList<ElementInfo> getAttributes() {
        return this.attributes;
    }

    public JSONObject getElements() {
        return this.elements;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Holds the String pieces split from "goals", or is empty when no goals were found.
     */
    @NonNull
    public ArrayList getUserGoals() {
        return this.userGoals;
    }

    public int getPowerModeInterval() {
        return this.powerModeInterval;
    }

    public int getPowerModeTaps() {
        return this.powerModeTaps;
    }

    public int getOfflineDays() {
        return this.offlineDays;
    }

    public int getOfflineFiles() {
        return this.offlineFiles;
    }

    public int getOfflineRecords() {
        return this.offlineRecords;
    }

    public boolean isAccessibilityEnabled() {
        return this.accessibilityEnabled;
    }

    public boolean isAccessibilityFocus() {
        return this.accessibilityFocus;
    }

    public boolean isCustomBalloon() {
        return this.customBalloon;
    }

    @Nullable
    public String getMaybeFrequencyType() {
        return this.maybeFrequencyType;
    }

    public int getMaybeFrequencyInterval() {
        return this.maybeFrequencyInterval;
    }

    public boolean isAccountApproval() {
        return this.accountApproval;
    }

    @Nullable
    public String getMultilangUrl() {
        return this.multilangUrl;
    }

    @Nullable
    public String getMultilangName() {
        return this.multilangName;
    }

    public boolean isMultiLanguage() {
        return this.multiLanguage;
    }

    @Nullable
    public ScreenIgnoreConfig getFeatureFlags() {
        return this.featureFlags;
    }

    public String getScreenshotMode() {
        return this.screenshotMode;
    }

    public boolean isDisablePromoCaching() {
        return this.disablePromoCaching;
    }

    public String getPasswordVersion() {
        return this.passwordVersion;
    }

    @NonNull
    public ArrayList<ElementDescription> getIgnoredViews() {
        return this.ignoredViews;
    }
}
