/*
 * Keeps the signed-in SDK user's token, account, role, device id and service URLs, filled from a
 * login JSON response. updateFromJson passes the token to ApiClient and persists the whole
 * response through OfflineCache under one secured key, which getStoredToken reads back and
 * clearStoredToken deletes. The role defaults to super admin until a response sets it, and canEdit
 * allows editing for super admins and content editors.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class UserSession {

    private boolean enabled = false;
    @Nullable
    private String appId;
    @Nullable
    private String accountId;
    @Nullable
    private String deviceId;
    @Nullable
    private String appUrl;
    @Nullable
    private String captureUrl;
    @Nullable
    private String integrationUrl;
    /**
     * With this default, canEdit returns true until updateFromJson sets another role.
     */
    private UserRole role = UserRole.SUPER_ADMIN;
    @Nullable
    private String token;
    @Nullable
    private String extraToken;
    private long serverLoginTime;
    private long localLoginTime;

    public enum UserRole {
        ADMIN("admin"),
        PUBLISHER("publisher"),
        CONTENT_EDITOR("contentEditor"),
        SUPER_ADMIN("superAdmin"),
        UNKNOWN("unknown");

        private final String label;
        UserRole(String string) {
            this.label = string;
        }
    }

    /**
     * The full response JSON is stored, not only the token field; a save failure is only logged.
     */
    private void saveToken(@NonNull JSONObject json) {
        try {
            String tokenString = json.toString();
            if (!TextUtils.isEmpty(tokenString)) {
                OfflineCache.getInstance().saveSecured("POWER_MODE_TOKEN", tokenString);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }
    }

    @NonNull
    private UserRole parseRole(String value) {
        // A missing role reaches here as "" from optString and maps to SUPER_ADMIN; an
        // unrecognized value such as "viewer" maps to UNKNOWN, which canEdit rejects.
        switch (value) {
            case "publisher":
                return UserRole.PUBLISHER;
            case "admin":
                return UserRole.ADMIN;
            case "contentEditor":
                return UserRole.CONTENT_EDITOR;
            case "":
            case "superAdmin":
                return UserRole.SUPER_ADMIN;
            default:
                return UserRole.UNKNOWN;
        }
    }

    @Nullable
    public String getExtraToken() {
        return extraToken;
    }

    public void setDeviceId(String value) {
        deviceId = value;
    }

    public void updateFromJson(@NonNull JSONObject json) {
        try {
            // The token is set and passed to ApiClient first, so if "user" is missing,
            // getJSONObject throws and the account, role, URLs, login times and saved response
            // keep their previous values while the new token is already in use.
            token = json.optString("token");
            ApiClient.setAuthToken(token);
            JSONObject userInfo = json.getJSONObject("user");
            accountId = userInfo.optString("account_id");
            JSONObject userSection = json.getJSONObject("user");
            if (userSection != null) {
                role = parseRole(userSection.optString("role"));
                JSONObject sdkInfo = userSection.optJSONObject("sdk");
                if (sdkInfo != null) {
                    // A missing capture_url or app_id becomes "", while app_url and
                    // integration_url default to null, so getAppUrl can return null and
                    // getIntegrationUrl turns null into "".
                    captureUrl = sdkInfo.optString("capture_url");
                    appId = sdkInfo.optString("app_id");
                    appUrl = sdkInfo.optString("app_url", null);
                    integrationUrl = sdkInfo.optString("integration_url", null);
                }
            }
            serverLoginTime = json.optLong("login_time");
            // Local clock time of the login, used by getSessionDuration; serverLoginTime stays 0
            // when login_time is absent.
            localLoginTime = System.currentTimeMillis();
            saveToken(json);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    @Nullable
    public String getDeviceId() {
        // Computed once on first use and cached; setDeviceId replaces it.
        if (deviceId == null) {
            deviceId = SdkUtils.encodeIdentity();
        }
        return deviceId;
    }

    public void setExtraToken(String value) {
        extraToken = value;
    }

    @Nullable
    public String getToken() {
        return token;
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getAccountId() {
        return accountId;
    }

    @Nullable
    public String getCaptureUrl() {
        return captureUrl;
    }

    @Nullable
    public String getAppUrl() {
        return appUrl;
    }

    @NonNull
    public String getIntegrationUrl() {
        return integrationUrl != null ? integrationUrl : "";
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Nullable
    public JSONObject getStoredToken() {
        try {
            return OfflineCache.getInstance().getJson("POWER_MODE_TOKEN");
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }
        return null;
    }

    public void clearStoredToken() {
        try {
            OfflineCache.getInstance().deleteSecured("POWER_MODE_TOKEN");
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }
    }

    public long getServerLoginTime() {
        return serverLoginTime;
    }

    public long getSessionDuration() {
        // Before any login localLoginTime is 0, so this returns the full current epoch time in
        // milliseconds.
        return System.currentTimeMillis() - localLoginTime;
    }

    public UserRole getRole() {
        return role;
    }

    public boolean canEdit() {
        return role.equals(UserRole.SUPER_ADMIN) || role.equals(UserRole.CONTENT_EDITOR);
    }
}
