/*
 * Keeps per-user promotion state in memory: each promotion's status with a timestamp, impression
 * counts and session counters. It persists this state to SharedPreferences as nested JSON. Each
 * stored entry is a JSON string in a prefs file; user data goes in a file named after the current
 * user id, and shared data in the file named defaultPrefsName. The constructor first moves legacy
 * prefs files into this layout when the default file is empty, then resolves the user id, and only
 * then loads the three maps, because loading reads the user's file. Mutators update a map and then
 * rewrite it through saveMap.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PromoStore {
    /**
     * Guards only the creation of the singleton in getInstance.
     */
    private static final Object lock = new Object();
    @Nullable
    private static PromoStore instance = null;
    @NonNull
    public static String appPackage = "io.abbi.app";
    @NonNull
    public static String sdkPrefsName = "io.abbi.abbisdk";
    @NonNull
    public static String defaultPrefsName = "io.abbi.abbisdk.default";
    /**
     * Points to the default prefs file, which holds the "uuid" and "userId" strings beside JSON
     * entries. It stays null when no Application is available; loadUserId and setUserId then do
     * nothing, and getUserId returns null.
     */
    @Nullable
    private static SharedPreferences prefs = null;
    /**
     * Maps each promotion id to its last status and the time it was set; persisted under
     * "ABBI_SDK_PROMOS" in the user's data.
     */
    private Map<Long, TimedState> promos;
    /**
     * Maps each promotion id to the number of times it was shown; persisted under
     * "ABBI_SDK_PROMOTIONS_IMPRESSION".
     */
    private Map<Long, Integer> impressions;
    /**
     * Counts sessions per promotion since its status last changed. A promotion gets an entry only
     * once updatePromoStatus resets it.
     */
    private Map<Long, Integer> sessionCounters;
    /**
     * Names the current user's prefs file. It is taken from a simulated device id, then the stored
     * "userId", then the stored "uuid", in that order of preference.
     */
    @Nullable
    private String userId;

    @NonNull
    public static PromoStore getInstance() {
        // Reads without locking first, then checks again under the lock so that two racing callers
        // create only one instance.
        PromoStore result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null)
                    instance = result = new PromoStore();
            }
        }
        return result;
    }

    private PromoStore() {
        Application app = ABBI.getApp();

        if (app != null) {
            prefs = app.getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
        }
        promos = new HashMap<>();
        impressions = new HashMap<>();
        sessionCounters = new HashMap<>();
        migrateOldPrefs();
        loadUserId();
        loadPromos();
        loadImpressions();
        loadSessionCounters();
    }

    @Nullable
    private Object getJsonValue(@Nullable String spName, String key, String jsonKey) {
        try {
            JSONObject jsonObject = this.getJsonObject(spName, key);
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.optString(jsonKey))) return null;
            return (jsonObject.opt(jsonKey));
        } catch (Exception e) {
            WalkMeLogger.logError(String.format("Failed to get object : %s : %s , %s ", key, jsonKey, e.getMessage()));
        }
        return null;
    }

    /**
     * Copies only String values; every value written through putString in this class is a String.
     */
    private void copyStringPrefs(@NonNull SharedPreferences from, @NonNull SharedPreferences to) {
        SharedPreferences.Editor toEditor = to.edit();

        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof String) {
                toEditor.putString(key, (String) value);
            }
        }
        toEditor.apply();
    }

    /**
     * Reads the entry, sets jsonKey and writes the whole entry back. A null value removes jsonKey,
     * because org.json drops keys that are put with null.
     */
    private void putJsonValue(@Nullable String spName, String key, String jsonKey, @Nullable Object value) {
        try {
            JSONObject jsonObject;
            if (this.getJsonObject(spName, key) != null) {
                jsonObject = this.getJsonObject(spName, key);
            } else {
                jsonObject = new JSONObject();
            }
            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences sp = app.getSharedPreferences(spName, Context.MODE_PRIVATE);
                if (jsonObject != null) {
                    jsonObject.put(jsonKey, value);
                    // apply updates the in-memory prefs at once, so a later read in this process
                    // sees the new value before it reaches disk.
                    sp.edit().putString(key, jsonObject.toString()).apply();
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("something went wrong. spName: %s. key: %s. value: %s error: %s", key, jsonKey, value, e.getMessage());
        }
    }

    @Nullable
    private String getJsonString(@Nullable String spName, String key, String jsonKey) {
        try {
            JSONObject jsonObject = this.getJsonObject(spName, key);
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.optString(jsonKey))) return null;
            return jsonObject.optString(jsonKey);
        } catch (Exception e) {
            WalkMeLogger.logError(String.format("Failed to get String : %s : %s , %s ", spName, jsonKey, e.getMessage()));
        }
        return null;
    }

    @Nullable
    private JSONObject loadJsonObject(String key) {
        try {
            JSONObject jsonObject = this.getJsonObject(userId, PromoStore.sdkPrefsName);
            if (jsonObject == null) return null;
            String value = jsonObject.optString(key, "");
            return !TextUtils.isEmpty(value) ? new JSONObject(value) : null;
        } catch (Exception e) {
            WalkMeLogger.logError(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
            return null;
        }
    }

    @Nullable
    private Map<String, ?> getAllPrefs(String spName) {
        Map<String, ?> allPref = null;
        try {
            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences sp = app.getSharedPreferences(spName, Context.MODE_PRIVATE);
                if (sp != null) allPref = sp.getAll();
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return allPref;
    }

    /**
     * Restarts counting from zero and saves the counters; here it is called only from
     * updatePromoStatus.
     */
    private void resetSessionCounter(Long promotionId) {
        this.sessionCounters.put(promotionId, 0);
        this.saveMap(this.userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", this.sessionCounters);
    }

    @Nullable
    private JSONObject getJsonObject(@Nullable String spName, String key) {
        if (spName == null) return null;
        JSONObject jsonObject = new JSONObject();
        try {
            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences sp = app.getSharedPreferences(spName, Context.MODE_PRIVATE);
                if (sp.contains(key)) {
                    Object data = sp.getAll().get(key);
                    jsonObject = data instanceof String ? new JSONObject((String) data) : new JSONObject();
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Runs only when the default file is empty. The user id comes from APP_USER_ID in the legacy
     * "WalkMeUser" file, or else from "default_" plus a random UUID. It is saved as "uuid" so that
     * loadUserId finds it afterwards.
     */
    private void migrateOldPrefs() {
        try {
            if (prefs != null && prefs.getAll().isEmpty()) {
                Application app = ABBI.getApp();
                if (app != null) {
                    String defaultUserId = "default_" + UUID.randomUUID().toString();
                    SharedPreferences oldPrefs = app.getSharedPreferences("WalkMeUser", Context.MODE_PRIVATE);
                    userId = oldPrefs.getString("APP_USER_ID", defaultUserId);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uuid", userId);
                editor.apply();

                ArrayList<String> prefsToCopy = new ArrayList<>(Arrays.asList(sdkPrefsName,
                        "WalkMeUser",
                        UserAttributes.storageKey,
                        PromoStore.appPackage,
                        "APP_URL_REDIRECT_GDPR",
                        "ABBI_SDK_PROMOS_SEEN_TIMESTAMP",
                        CtaHistory.prefsName,
                        "OFFLINE_MODE_SP_NAME",
                        PromoStore.appPackage + ".fonts.cache",
                        PromoStore.appPackage + ".assets.cache",
                        OnboardingGoals.prefsName));


                ArrayList<String> keysToUserPrefs = new ArrayList<>(Arrays.asList("POWER_MODE_SIMULATE_PROMOTIONS",
                        "POWER_MODE_SIMULATE_GOALS_IDS",
                        "POWER_MODE_SIMULATE_GOALS_NAMES",
                        "POWER_MODE_SIMULATE_DEVICE_ID",
                        "debug_from_pm",
                        "POWER_MODE_USERNAME"
                ));

                ArrayList<String> keysToAppPrefs = new ArrayList<>(Arrays.asList("APP_DEF",
                        "PROMOTION_DATA",
                        "PROMOTION_CONTENT",
                        "POWER_MODE_TOKEN"
                ));

                // Each legacy key becomes a JSON key inside an entry named after its legacy file.
                // The listed keys go to the default file and all others go to the user's file.
                // Because putJsonValue re-reads the entry every time and apply updates memory at
                // once, successive keys build up in the same entry.
                for (String prefsName : prefsToCopy) {
                    Map<String, ?> prefMaps = getAllPrefs(prefsName);
                    if (prefMaps != null && !prefMaps.isEmpty()) {
                        for (String key : prefMaps.keySet()) {
                            //some prefs store properties for user other for app
                            if ((prefsName.equals("WalkMeUser") && keysToUserPrefs.contains(key)) ||
                                    (prefsName.equals(sdkPrefsName) && keysToAppPrefs.contains(key))) {
                                putCommonValue(prefsName, key, prefMaps.get(key));
                            } else {
                                putUserValue(prefsName, key, prefMaps.get(key));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to copy old sp to new sp " + e.getMessage());
        }
    }

    private void loadUserId() {
        // A simulated device id takes precedence over any stored id. When neither "userId" nor
        // "uuid" exists, a fresh "uuid" is stored but userId keeps its current value; the new id
        // is found only on a later load.
        if (prefs == null) return;
        String id;
        if (!TextUtils.isEmpty(getCommonString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
            id = this.getCommonString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        } else {
            String key = prefs.contains("userId") ? "userId" : prefs.contains("uuid") ? "uuid" : null;
            if (key == null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uuid", "default_" + UUID.randomUUID().toString());
                editor.apply();
                return;
            }
            id = this.prefs.getString(key, "");
        }

        userId = id;
    }

    private void loadPromos() {
        // Reads only String values, each parsed as TimedState JSON. A key that is not a number
        // makes Long.valueOf throw, which ends loading but keeps the promos already read.
        try {
            JSONObject jsonObject = this.loadJsonObject("ABBI_SDK_PROMOS");
            if (jsonObject != null) {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (jsonObject.opt(key) instanceof String) {
                        TimedState t = new TimedState();
                        JSONObject objToParse = new JSONObject(jsonObject.opt(key).toString());
                        t.fromJson(objToParse);
                        promos.put(Long.valueOf(key), t);
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    private void loadImpressions() {
        try {
            JSONObject jsonObject = this.loadJsonObject("ABBI_SDK_PROMOTIONS_IMPRESSION");
            if (jsonObject != null) {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keeps only Integer values; strings and other number types are skipped.
                    if (jsonObject.opt(key) instanceof Integer) {
                        impressions.put(Long.valueOf(key), (Integer) jsonObject.opt(key));
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    private void loadSessionCounters() {
        try {
            JSONObject jsonObject = this.loadJsonObject("ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER");
            if (jsonObject != null) {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (jsonObject.opt(key) instanceof Integer) {
                        sessionCounters.put(Long.valueOf(key), (Integer) jsonObject.opt(key));
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * A missing count starts at 0, so the first call stores 1; the whole map is rewritten on every
     * call.
     */
    public void recordImpression(Long promotionId) {
        int impressionsCount = this.getImpressionCount(promotionId) + 1;
        this.impressions.put(promotionId, impressionsCount);
        this.saveMap(this.userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_IMPRESSION", this.impressions);

    }

    public void updatePromoStatus(Long promotionId, @NonNull String promoStatus) {
        TimedState newValue = new TimedState();
        newValue.setState(promoStatus);
        newValue.setTime(promoStatus.equals("abbi://maybe") ? ImpressionPolicy.getMaybeTime() : Long.valueOf((new Date()).getTime()));
        resetSessionCounter(promotionId);
        promos.put(promotionId, newValue);
        WalkMeLogger.logDebug("Shared Preferences key updated promotionId: " + promotionId + " promoStatus : "
                + newValue);
        this.saveMap(userId, sdkPrefsName, "ABBI_SDK_PROMOS", this.promos);
    }

    /**
     * Does nothing while a simulated device id is set, for an empty id, or when the id equals the
     * current one.
     */
    public void setUserId(@NonNull String newUserId) {
        try {
            if (prefs != null) {
                String currentDeviceId = this.getCommonString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
                if (!TextUtils.isEmpty(currentDeviceId)) return;
                if (TextUtils.isEmpty(newUserId)) return;
                if (newUserId.equals(userId)) return;
                WalkMeLogger.logDebug("set new user id " + newUserId);
                SharedPreferences.Editor editor = prefs.edit();
                String legacyId = prefs.getString("userId", "");
                editor.putString("userId", newUserId);
                editor.apply();
                // When no "userId" was stored before, the String entries under the current id are
                // copied into the new user's file and the switch happens in place. Otherwise the
                // singleton is dropped and the core is restarted, so a fresh instance loads the
                // new user's data.
                if (TextUtils.isEmpty(legacyId)) {
                    Application app = ABBI.getApp();
                    if (app != null) {
                        SharedPreferences oldPrefs = app.getSharedPreferences(userId, Context.MODE_PRIVATE);
                        SharedPreferences newPrefs = app.getSharedPreferences(newUserId, Context.MODE_PRIVATE);
                        copyStringPrefs(oldPrefs, newPrefs);
                    }
                    userId = newUserId;
                } else {
                    PromoStore.instance = null;
                    AbbiCore.restart(false);
                }
            }

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }


    /**
     * A null file name targets the current user's file. This removes a whole entry, not a single
     * JSON key.
     */
    public void removePref(@Nullable String spName, String key) {
        try {
            if (spName == null) spName = userId;
            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences.Editor editor = app.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
                editor.remove(key);
                editor.apply();
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Writes into the current user's file; a null value removes jsonKey from the entry.
     */
    public void putUserValue(String key, String jsonKey, @Nullable Object val) {
        this.putJsonValue(userId, key, jsonKey, val);
    }

    /**
     * Stores the map as a JSON string under jsonKey inside entry key of file spName. Map entries
     * are merged into what is already stored, so ids missing from map keep their stored values.
     * For "ABBI_SDK_PROMOS" only TimedState values are written, each as its own JSON string, which
     * is the form loadPromos parses. A null map removes jsonKey.
     */
    public void saveMap(@Nullable String spName, String key, @NonNull String jsonKey, @Nullable Map map) {
        // The map is read inside the Runnable, so it is saved as it stands when the Runnable runs,
        // not as it was at this call.
        ThreadRunner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject;
                    if (PromoStore.this.getJsonObject(spName, key) != null) {
                        jsonObject = PromoStore.this.getJsonObject(spName, key);
                    } else {
                        jsonObject = new JSONObject();
                    }
                    JSONObject sdkPrefs;
                    if (jsonObject != null && jsonObject.opt(jsonKey) != null) {
                        sdkPrefs = new JSONObject(jsonObject.opt(jsonKey).toString());
                    } else {
                        sdkPrefs = new JSONObject();
                    }

                    Application app = ABBI.getApp();
                    if (app != null) {
                        SharedPreferences sp = app.getSharedPreferences(spName, Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sp.edit();
                        if (map != null) {
                            if (jsonKey.equals("ABBI_SDK_PROMOS")) {
                                // In this loop key is the map key; the entry name used after the
                                // loop is the method's key parameter.
                                for (Object key : map.keySet()) {
                                    if (map.get(key) instanceof TimedState) {
                                        sdkPrefs.put(key.toString(), ((TimedState) map.get(key)).toJson().toString());
                                    }
                                }
                            } else {
                                for (Object key : map.keySet()) {
                                    sdkPrefs.put(key.toString(), map.get(key));
                                }
                            }
                            if (jsonObject != null) {
                                jsonObject.put(jsonKey, sdkPrefs.toString());
                                editor.putString(key, jsonObject.toString());
                            }
                        } else {
                            if (jsonObject != null) {
                                jsonObject.put(jsonKey, null);
                                editor.putString(key, jsonObject.toString());
                            }
                        }
                        editor.apply();
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(" key: " + jsonKey + " spKey: " + key + " objectToWrite: " + map + e.getMessage());
                }
            }
        });

    }

    /**
     * Stored in the user's file, in entry sdkPrefsName.
     */
    public void setAppInBackground(boolean val) {
        try {
            this.putUserValue(PromoStore.sdkPrefsName, "APP_IN_BACKGROUND", val);
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to write data to shared preferences");
        }
    }

    @Nullable
    public Object getUserValue(String key, String jsonKey) {
        return this.getJsonValue(userId, key, jsonKey);
    }

    /**
     * Reads the stored "userId", not the userId field, so it gives "" until setUserId stores one,
     * even when the field holds a "uuid" or simulated id.
     */
    @Nullable
    public String getUserId() {
        return prefs != null ? this.prefs.getString("userId", "") : null;
    }

    @Nullable
    public String getPromoStatus(Long promotionId) {
        // Returns null for promotions with no recorded status.
        return promos.containsKey(promotionId) ? promos.get(promotionId).getState() : null;
    }

    @Nullable
    public Map<String, ?> getUserMap(String key) {
        try {
            Map<String, Object> ret = new HashMap<>();
            JSONObject jsonObject;
            if ((jsonObject = this.getJsonObject(userId, key)) == null) return null;
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String jsonKey = keys.next();
                ret.put(jsonKey, jsonObject.opt(jsonKey));
            }
            return ret;
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return null;
    }

    public void putCommonValue(String key, String jsonKey, @Nullable Object value) {
        this.putJsonValue(defaultPrefsName, key, jsonKey, value);
    }

    /**
     * Returns 0 for promotions never shown.
     */
    public int getImpressionCount(Long promotionId) {
        return this.impressions.containsKey(promotionId) ? this.impressions.get(promotionId) : 0;
    }

    @Nullable
    public Object getCommonValue(String key, String jsonKey) {
        return this.getJsonValue(defaultPrefsName, key, jsonKey);
    }

    /**
     * Increments only promotions that are already tracked. For example, a counter reset to 0 by
     * updatePromoStatus reads 3 after three calls.
     */
    public void incrementSessionCounters() {
        for (Long k : sessionCounters.keySet()) {
            Integer count = sessionCounters.get(k);
            if (count == null) {
                count = 0;
            }
            this.sessionCounters.put(k, count + 1);
        }
        this.saveMap(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", this.sessionCounters);
    }


    @Nullable
    public Object getPrefValue(String spName, String key) {
        try {
            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences sp = app.getSharedPreferences(spName, Context.MODE_PRIVATE);
                if (!sp.contains(key)) {
                    return null;
                }
                return sp.getAll().get(key);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(String.format("Failed to get object : %s : %s , %s ", spName, key, e.getMessage()));
        }
        return null;
    }

    /**
     * Returns the live map; changes made through it are saved only by a later saveMap of the
     * promos.
     */
    public Map<Long, TimedState> getPromos() {
        return promos;
    }

    @Nullable
    public String getUserString(String key, String jsonKey) {
        return getJsonString(userId, key, jsonKey);
    }

    public Map<Long, Integer> getSessionCounters() {
        return this.sessionCounters;
    }

    @Nullable
    public String getCommonString(String key, String jsonKey) {
        return this.getJsonString(defaultPrefsName, key, jsonKey);
    }

    @Nullable
    public HashMap<Long, String> getGoalNames() {
        try {
            HashMap<Long, String> ret = new HashMap<>();
            JSONObject jsonObject = this.getJsonObject(defaultPrefsName, PromoStore.sdkPrefsName);
            JSONObject result = null;
            if (jsonObject != null) {
                String names = jsonObject.optString("POWER_MODE_SIMULATE_GOALS_NAMES", "");
                if (!TextUtils.isEmpty(names)) {
                    result = new JSONObject(names);
                }
            }

            if (result != null) {
                Iterator<String> keys = result.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (result.opt(key) instanceof String) {
                        ret.put(Long.valueOf(key), (String) result.opt(key));
                    }
                }
            }
            return ret;

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return null;
    }

    public void clearGoalNames() {
        try {
            this.removeCommonValue(PromoStore.sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES");
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Writes null, which removes jsonKey from the entry because org.json drops keys put with null.
     */
    public void removeCommonValue(String key, String jsonKey) {
        try {
            this.putCommonValue(key, jsonKey, null);
        } catch (Exception e) {
            WalkMeLogger.logError(String.format("Failed to remove String : %s : %s , %s ", key, jsonKey, e.getMessage()));
        }
    }


    /**
     * This returns early when no simulated id is set. Past that check the id is set, so the
     * file that gets cleared is the one named by the simulated id.
     */
    public void clearSimulateData() {
        String currentDeviceId = this.getCommonString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        if (TextUtils.isEmpty(currentDeviceId)) return;
        try {
            //remove all user data
            Application app = ABBI.getApp();
            if (app != null) {
                // The simulated id itself is kept in the default file, which is not cleared here,
                // so loadUserId sets it as userId again.
                SharedPreferences userPrefs = app.getSharedPreferences(this.getCommonString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userPrefs.edit();
                editor.clear();
                editor.apply();
                this.loadUserId();
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to clean simulate sp " + e.getMessage());
        }
    }
}
