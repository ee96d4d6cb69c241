/*
 * Holds a single shared snapshot of device, app, session and user state, and serializes it with
 * toJson for outgoing requests. Building the instance subscribes it to configuration changes and
 * starts a session. It then resolves the user id and creates the installation id and creation
 * timestamp on first run. initSession refreshes the network, permission, notification,
 * accessibility, orientation and locale values, which the getters then return unchanged. Most
 * getters read these stored values. getAccessibilityState is the exception, because it recomputes
 * the value on every call. identifyUser and setLanguage write changes back to PromoStore so the
 * next instance reloads them.
 */
package abbi.io.abbisdk;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserData implements EventBus.BusListener {

    @Nullable
    private static volatile UserData instance;
    private static final Object LOCK = new Object();
    /**
     * Set by initSession and identifyUser. It stays 0 when no application context was available,
     * and getSessionDuration then reports 0.
     */
    private long startTime;
    private long pageStartTime;
    private double sessionTimeout;
    private int sessionCount;
    @Nullable
    private String orientation;
    @Nullable
    private String locale;
    @Nullable
    private String sessionId;
    @Nullable
    private String appUserId;
    @NonNull
    private volatile String pdr = "STATIC";
    private String osVersion = "-1";
    private String appVersion = "NO VERSION";
    private String sdkVersion = "-1";
    private String userClass = "-1";
    @NonNull
    private String isNewUser = "false";
    @NonNull
    private String pushEnabled = "false";
    private String timezone = "-1";
    @NonNull
    private String network = "NA";
    /**
     * Starts as a checksum so that it has the same hashed form updateNetworkState stores for a
     * WiFi SSID.
     */
    private String ssid = HashUtils.checksum("NA");
    @NonNull
    private String locationName = "NA";
    @NonNull
    private String latitude = "-1";
    @NonNull
    private String longitude = "-1";

    private String uid;
    private String appName;
    private String deviceModel;
    private AppDefinitionModel pendingEvents = new AppDefinitionModel();
    @NonNull
    private String cameraEnabled = "false";
    @NonNull
    private String contactsEnabled = "false";
    @NonNull
    private String locationEnabled = "false";
    @NonNull
    private String installationIdValue = "-1";
    private long userCreationTs;
    private String powerModeData;
    private String bundleId;
    private String sdkOrigin = "";
    private String appSessionId;
    @NonNull
    private String accessibilityState = "unknown";
    @NonNull
    private String biometricState = "not_supported";
    @NonNull
    private final UserAttributes attributes = new UserAttributes();
    private String language;

    private UserData() {
        try {
            // Subscribes before initSession so orientation updates are delivered for the life of
            // this instance.
            EventBus.getInstance().subscribe(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
            initSession();
            appUserId = PromoStore.getInstance().getUserId();
            final Application app = ABBI.getApp();
            final Context context = app != null ? app.getApplicationContext() : AppContext.getInstance().getContext();
            // ANDROID_ID is used only when no app user id is stored and a context exists.
            // Otherwise uid takes appUserId, even when it is null.
            uid = TextUtils.isEmpty(appUserId) && context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : appUserId;
            // A stored simulated device id overrides both sources above.
            String id = getSimulatedDeviceId();
            if (id != null) {
                uid = id;
            }
            appSessionId = UUID.randomUUID().toString();
            PromoStore.getInstance().incrementSessionCounters();
            // A missing installation id marks the first run, so isNewUser becomes "true" only
            // then.
            if (PromoStore.getInstance().getUserValue("WalkMeUser", "installation_id") == null) {
                isNewUser = "true";
                PromoStore.getInstance().putUserValue("WalkMeUser", "installation_id", UUID.randomUUID().toString());
                // startTime comes from initSession above. If that returned early it is still 0,
                // and 0 is stored.
                PromoStore.getInstance().putUserValue("WalkMeUser", "user_creation_ts", Long.valueOf(startTime));
            }

            String installationId = (String) PromoStore.getInstance().getUserValue("WalkMeUser", "installation_id");
            if (installationId != null) {
                installationIdValue = installationId;
            }
            Object userCreationTsObject = PromoStore.getInstance().getUserValue("WalkMeUser", "user_creation_ts");
            // Anything that is not a Long, including a missing value, gives 0. getUserCreationAge
            // then returns the full current epoch time.
            userCreationTs = userCreationTsObject instanceof Long ? ((Long) userCreationTsObject).longValue() : 0L;

            sdkVersion = "2.8.2";
            deviceModel = Build.MODEL;
            osVersion = Build.VERSION.RELEASE;
            if (context != null) {
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    appVersion = pInfo.versionName;
                } catch (Exception e) {
                    appVersion = "NO VERSION";
                }
            }
            powerModeData = getPowerModeSimulation();
            if (context != null) {
                bundleId = context.getPackageName();
                appName = readAppName(context);
            }

            language = (String) PromoStore.getInstance().getUserValue("WalkMeUser", "language");
        } catch (Exception e) {
            WalkMeLogger.logDebug("ABUserData error. message: %s", e.getMessage());
        }
    }

    // Builds the simulation payload when promotions or goals to simulate are stored.
    @Nullable
    private String getPowerModeSimulation() {
        String powerModeData = null;
        Object promotions = PromoStore.getInstance().getCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
        Object goals = PromoStore.getInstance().getCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
        // Either list alone is enough. A missing list is passed as an empty string and becomes an
        // empty JSON array.
        if (promotions != null || goals != null) {
            powerModeData = buildSimulationParams(promotions != null ? promotions.toString() : "", goals != null ? goals.toString() : "");
            // The debug commands are applied only when the payload was built; a parse failure
            // returns null and skips them.
            if (powerModeData != null) {
                WalkMeLogger.logWarning("====================== SIMULATE  MODE power mode ====================");
                AbbiCore.applyDebugCommand(9999);
                AbbiCore.applyDebugCommand(1739);
            }
        }
        return powerModeData;
    }

    @Nullable
    private String getSimulatedDeviceId() {
        String id = null;
        try {
            id = PromoStore.getInstance().getCommonString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
        return id;
    }

    @NonNull
    public static UserData getInstance() {
        // Double-checked locking: the volatile field is read once on the fast path and read again
        // under LOCK, so only one instance is created.
        UserData current = instance;
        if (current == null) {
            synchronized (LOCK) {
                current = instance;
                if (current == null) {
                    current = new UserData();
                    instance = current;
                }
            }
        }
        return current;
    }

    @NonNull
    private String checkPermissionState(@NonNull Context context, @NonNull String permissionId) {
        String state = "unknown";
        try {
            int accessFineLocation = ContextCompat.checkSelfPermission(context, permissionId);
            if (accessFineLocation == PackageManager.PERMISSION_GRANTED) {
                state = "approved";
            } else if (accessFineLocation == PackageManager.PERMISSION_DENIED) {
                state = "not_approved";
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return state;
    }

    @Nullable
    private String buildSimulationParams(@NonNull String promotions, @NonNull String goals) {
        try {
            final JSONObject obj = new JSONObject();
            JSONArray actionIdsArr = new JSONArray();
            if (!TextUtils.isEmpty(promotions)) {
                // Entries must be bare numbers. For example "12,34" gives [12,34], but "12, 34"
                // makes Long.valueOf throw on " 34", and the whole method returns null.
                String[] actions = promotions.split(",");
                Long[] actionsIds = new Long[actions.length];
                for (int i = 0; i < actions.length; i++) {
                    actionsIds[i] = Long.valueOf(actions[i]);
                    actionIdsArr.put(actionsIds[i]);
                }
            }

            JSONArray goalActionArr = new JSONArray();
            if (!TextUtils.isEmpty(goals)) {
                String[] goalAction = goals.split(",");
                Long[] goalActionsIds = new Long[goalAction.length];
                for (int j = 0; j < goalAction.length; j++) {
                    goalActionsIds[j] = Long.valueOf(goalAction[j]);
                    goalActionArr.put(goalActionsIds[j]);
                }
            }

            // Goal ids are stored under "action_ids" and promotion ids under "promotion_ids".
            obj.put("action_ids", goalActionArr);
            obj.put("promotion_ids", actionIdsArr);
            obj.put("mode", "simulate");
            String param = obj.toString();
            try {
                // NO_WRAP keeps the encoded value on one line. If UTF-8 were unsupported, the
                // plain JSON string would be returned instead.
                param = Base64.encodeToString(param.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException unsupported) {
                WalkMeLogger.logException(unsupported);
            }
            return param;

        } catch (Exception ex) {
            WalkMeLogger.logDebug("parsing error. message: %s", ex.getMessage());
        }
        return null;
    }

    private void refreshNetworkState(@NonNull Context context) {
        // Without ACCESS_NETWORK_STATE the network fields keep their previous values, which are
        // "NA" and the hashed "NA" on a fresh instance.
        if (SdkUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            updateNetworkState(context);
        }
    }

    public static void reset() {
        // Builds the replacement immediately, which starts a new session with new session and
        // app-session ids. clearInstance below defers creation until the next getInstance call.
        instance = null;
        getInstance();
    }

    private void updateNetworkState(@NonNull Context context) {
        final ConnectivityManager connectivityManager;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                if (activeNetwork != null) {
                    switch (activeNetwork.getType()) {
                        // Network types other than mobile or WiFi leave network unchanged.
                        case ConnectivityManager.TYPE_MOBILE:
                            network = "3G";
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            network = "WIFI";
                            String ssid1 = activeNetwork.getExtraInfo();
                            if (ssid1 != null) {
                                // Surrounding quotes are stripped before hashing, so "\"Home\"" is
                                // hashed as Home. An SSID that is empty after stripping is stored
                                // as an empty string, not as a checksum.
                                ssid1 = ssid1.replaceAll("\"", "");
                                ssid = TextUtils.isEmpty(ssid1) ? ssid1 : HashUtils.checksum(ssid1);
                            }
                            break;
                    }
                } else {
                    // No active network is reported as "OFFLINE". "NA" is reserved for an
                    // exception.
                    network = "OFFLINE";
                }
            }
        } catch (Exception e) {
            network = "NA";
            WalkMeLogger.logError("Failed to Update Network State");
        }
    }

    public static void clearInstance() {
        instance = null;
    }

    private void refreshFingerprintState(@NonNull Context context) {
        // Either permission is enough. Without both, biometricState stays "not_supported".
        if (SdkUtils.hasPermission(context, Manifest.permission.USE_FINGERPRINT) || SdkUtils.hasPermission(context, Manifest.permission.USE_BIOMETRIC)) {
            updateFingerprintState(context);
        }
    }

    @SuppressLint("MissingPermission")
    private void updateFingerprintState(@NonNull Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null) {
                    // Enrolled fingerprints give "enabled". Hardware with nothing enrolled gives
                    // "disabled". No hardware, or an API level below M, leaves the current value.
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        biometricState = "enabled";
                    } else if (fingerprintManager.isHardwareDetected()) {
                        biometricState = "disabled";
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to check fingerprint state " + e.getMessage());
        }
    }

    @NonNull
    private String checkNotificationsEnabled(Context context) {
        String state = "unknown";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                NotificationManagerCompat nmc = NotificationManagerCompat.from(context.getApplicationContext());
                // The result is the string "true" or "false". "unknown" remains only before KitKat
                // or on an exception.
                state = nmc.areNotificationsEnabled() ? "true" : "false";
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to check if notifications enabled or disabled " + e.getMessage());
        }
        return state;
    }

    private void updatePermissionStates(@NonNull Context context) {
        cameraEnabled = checkPermissionState(context, Manifest.permission.CAMERA);
        contactsEnabled = checkPermissionState(context, Manifest.permission.READ_CONTACTS);
        locationEnabled = checkPermissionState(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void updateAccessibilityState(@NonNull Context context) {
        try {
            final AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            final List<AccessibilityServiceInfo> enabledServiceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            boolean isAccessibilityEnabled = false;
            for (AccessibilityServiceInfo service : enabledServiceList) {
                // Only TalkBack or Select to Speak services count. Other enabled accessibility
                // services still give "disabled".
                if (service.getId().contains("TalkBackService") ||
                        service.getId().contains("SelectToSpeakService")) {
                    isAccessibilityEnabled = true;
                    break;
                }
            }
            accessibilityState = isAccessibilityEnabled ? "enabled" : "disabled";
        } catch (Exception ex) {
            WalkMeLogger.logError("failed to check if accessibility is on");
            accessibilityState = "unknown";
        }
    }

    @Nullable
    private static String readAppName(@NonNull Context context) {
        String appName = null;
        try {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            final int stringId = applicationInfo.labelRes;
            // A label resource id of 0 means the label is stored inline. Any exception leaves the
            // name null.
            appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Exception ignored) {
        }
        return appName;

    }

    public long getStartTime() {
        return startTime;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean hasPendingEvents() {
        return pendingEvents.hasTrackActivityCallback();
    }

    public String getPowerModeData() {
        return powerModeData;
    }

    @Nullable
    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    @Nullable
    public String getAppUserId() {
        return appUserId;
    }

    @NonNull
    public String isCameraEnabled() {
        return cameraEnabled;
    }

    @NonNull
    public String isContactsEnabled() {
        return contactsEnabled;
    }

    @NonNull
    public String isLocationEnabled() {
        return locationEnabled;
    }

    @NonNull
    public String getAccessibilityState() {
        // Unlike the other getters, this re-reads the live setting whenever the application is
        // available. Otherwise it returns the last stored value.
        final Application app = ABBI.getApp();
        if (app != null) {
            final Context context = app.getApplicationContext();
            if (context != null) {
                updateAccessibilityState(context);
            }
        }
        return accessibilityState;
    }

    public void setSessionTimeout(double timeout) {
        sessionTimeout = timeout;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setPendingEvents(AppDefinitionModel events) {
        // Resets the page timer, so getPageDuration measures from the moment these events were
        // set.
        pageStartTime = System.currentTimeMillis();
        pendingEvents = events;
    }

    public void setUserClass(String _uc) {
        userClass = _uc;
    }

    @Override
    public void onEvent(@NonNull String key, Bundle params) {
        try {
            WalkMeLogger.logDebug("onBroadcastEvent() called with key: %s", key);
            // Only configuration changes are handled; other keys are ignored.
            switch (key) {
                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    updateOrientation();
                    break;
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    public void setSdkOrigin(String sdkOrigin) {
        this.sdkOrigin = sdkOrigin;
    }

    public void identifyUser(@NonNull String id) {
        // Ignored while a simulated device id is stored, for an empty id, or for the id already in
        // use.
        if (TextUtils.isEmpty(getSimulatedDeviceId()) && !TextUtils.isEmpty(id) && !id.equals(appUserId)) {
            appUserId = id;
            uid = id;
            PromoStore.getInstance().setUserId(uid);
            isNewUser = "true";
            // The same installation id is written back, so a user switch keeps the installation
            // but restarts the user's creation time.
            PromoStore.getInstance().putUserValue("WalkMeUser", "installation_id", installationIdValue);
            // Restarts session duration. sessionId and sessionCount are not touched.
            startTime = System.currentTimeMillis();
            userCreationTs = startTime;
            PromoStore.getInstance().putUserValue("WalkMeUser", "user_creation_ts", Long.valueOf(startTime));
        }
    }

    @NonNull
    public UserAttributes getAttributes() {
        return attributes;
    }

    public void setLanguage(String language) {
        this.language = language;
        // Persisted so the constructor reloads it on the next launch.
        PromoStore.getInstance().putUserValue("WalkMeUser", "language", this.language);
    }

    @NonNull
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        // An exception stops filling partway, and the partly built object is still returned. Null
        // field values are left out, because org.json removes a key that is put with null.
        try {
            jsonObject.put("uid", uid);
            jsonObject.put("device_model", deviceModel);
            jsonObject.put("system_name", "Android");
            jsonObject.put("osid", osVersion);
            jsonObject.put("did", deviceModel);
            jsonObject.put("appvid", appVersion);
            jsonObject.put("appn", appName);
            jsonObject.put("dorien", orientation);
            jsonObject.put("locale", locale);
            jsonObject.put("sdk_ver", sdkVersion);
            jsonObject.put("user_cls", userClass);
            jsonObject.put("session_id", sessionId);
            jsonObject.put("app_session_id", appSessionId);
            jsonObject.put("is_new_user", isNewUser);
            jsonObject.put("is_push_enabled", pushEnabled);
            // Sent as strings. user_creation_ts and session_duration are in milliseconds and
            // seconds respectively.
            jsonObject.put("user_creation_ts", "" + userCreationTs);
            jsonObject.put("api_ver", BuildConfig.API_VERSION);
            jsonObject.put("session_duration", String.valueOf(getSessionDuration()));
            jsonObject.put("network", network);
            jsonObject.put("ssid", getSsid());
            jsonObject.put("timezone", timezone);
            jsonObject.put("user_pdr", pdr);
            jsonObject.put("location_lat", latitude);
            jsonObject.put("location_long", longitude);
            jsonObject.put("bundle_id", bundleId);
            jsonObject.put("client_ts", Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
            jsonObject.put("is_camera_enabled", cameraEnabled);
            jsonObject.put("is_contacts_enabled", contactsEnabled);
            jsonObject.put("is_location_enabled", locationEnabled);
            jsonObject.put("installation_id", installationIdValue);
            jsonObject.put("wmSDKOrg", sdkOrigin);
            jsonObject.put("accessibility", accessibilityState);
            jsonObject.put("is_biometric_enabled", biometricState);
            // These keys appear only when set, so the server sees their absence rather than an
            // empty value.
            if (!TextUtils.isEmpty(language)) {
                jsonObject.put("language", language);
            }
            if (!TextUtils.isEmpty(appUserId)) {
                jsonObject.put("app_user_id", appUserId);
            }
            if (powerModeData != null) {
                jsonObject.put("x-abbi-pmode", powerModeData);
            }

        } catch (Exception ex) {
            WalkMeLogger.logDebug("parsing error. message: %s", ex.getMessage());
        }

        return jsonObject;
    }

    public double getPageDuration() {
        double duration = 0.0;
        if (pageStartTime > 0) {
            // Elapsed seconds with a fraction: events set 1500 ms ago give 1.5. It is 0 if
            // setPendingEvents was never called.
            duration = (double) (System.currentTimeMillis() - pageStartTime) / 1000;
        }
        return duration;
    }

    public double getSessionDuration() {
        double duration = 0.0;
        if (startTime > 0) {
            duration = (double) (System.currentTimeMillis() - startTime) / 1000;
        }
        return duration;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public long getUserCreationAge() {
        // Milliseconds since the user was created or last switched by identifyUser.
        return System.currentTimeMillis() - userCreationTs;
    }

    public void updateOrientation() {
        final Application app = ABBI.getApp();
        if (app == null) {
            return;
        }
        final Context context = app.getApplicationContext();
        if (context != null) {
            // Any orientation other than portrait, including undefined, is stored as "LSL".
            orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "PRT_REG" : "LSL";
        }
    }

    public void initSession() {
        final Application app = ABBI.getApp();
        // Without an application context nothing is refreshed, and every field keeps its previous
        // value.
        if (app == null) {
            return;
        }
        Context context = app.getApplicationContext();
        if (context == null) {
            return;
        }
        // Starts a new session: the timer, the CTA history, a new session id and a zero session
        // count. appSessionId stays the same for the life of the instance.
        startTime = System.currentTimeMillis();
        CtaHistory.getInstance().reset();
        sessionId = UUID.randomUUID().toString();
        sessionCount = 0;
        locale = Locale.getDefault().toString();
        refreshNetworkState(context);
        refreshFingerprintState(context);
        pushEnabled = checkNotificationsEnabled(context);
        timezone = TimeZone.getDefault().getID();
        updateOrientation();
        updatePermissionStates(context);
        updateAccessibilityState(context);
    }

    @NonNull
    public String getQuotedPdr() {
        // Wraps the value in single quotes, so "STATIC" becomes "'STATIC'".
        return "'" + pdr + "'";
    }

    public double getSessionTimeout() {
        return sessionTimeout;
    }

    @Nullable
    public String getUserId() {
        return uid;
    }

    @Nullable
    public String getAppName() {
        return appName;
    }

    @Nullable
    public String getLocale() {
        return locale;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    public String getTimezone() {
        return timezone;
    }

    @NonNull
    public String getNetwork() {
        return network;
    }

    @NonNull
    public String getOrientation() {
        // Maps the stored code back to a word. A null orientation, from before any update, reads
        // as "landscape".
        return orientation != null && orientation.equals("PRT_REG") ? "portrait" : "landscape";
    }

    public String getSsid() {
        return ssid;
    }

    @NonNull
    public String getQuotedLocationName() {
        // Wraps the value in single quotes, as getQuotedPdr does.
        return "'" + locationName + "'";
    }

    @NonNull
    public String getPushEnabled() {
        return pushEnabled;
    }

    @NonNull
    public String getBiometricState() {
        return biometricState;
    }

    public AppDefinitionModel getPendingEvents() {
        return pendingEvents;
    }

}
