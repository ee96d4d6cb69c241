/*
 * Sends power-mode analytics events through a lazily created singleton. It builds a JSON body from
 * the user data, the stored username, login time, session duration, main bubble position and event
 * type, merges the caller's metadata over it, and posts it to the stats endpoint. Event types on
 * the app config's blocked list are dropped before anything is built. Send failures are only
 * logged.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PowerModeEvents {

    @NonNull
    private ApiClient apiClient;

    @Nullable
    private static PowerModeEvents instance;

    private PowerModeEvents() {
        apiClient = new ApiClient();
    };

    @NonNull
    public static PowerModeEvents getInstance() {
        if(instance == null){
            instance = new PowerModeEvents();
        }
        return instance;
    }


    public void sendEvent(final String type, @NonNull SdkContext session, @Nullable JSONObject meta) {
        // The blocked list is checked only when an app config is loaded; with no config, every
        // type is sent.
        if(AppContext.getInstance().getAppConfig() != null){
            if(AppContext.getInstance().getBlockedEvents().contains(type)){
                return;
            }
        }
        JSONObject body = UserData.getInstance().toJson();
        try {
            if (!TextUtils.isEmpty(PromoStore.getInstance().getCommonString("WalkMeUser", "POWER_MODE_USERNAME"))) {
                body.put("username", PromoStore.getInstance().getCommonString("WalkMeUser", "POWER_MODE_USERNAME"));
            }

            body.put("pm_login_ts", session.getDataStore().getServerLoginTime());
            body.put("pm_session_duration", session.getDataStore().getSessionDuration());

            Point bblPosition = null;
            if (session.getSession() != null) {
                bblPosition = session.getSession().getMainBubbleCenter();
            }

            // Bubble coordinates are added only when a session exists and reports a center.
            if (bblPosition != null) {
                body.put("pm_bbl_pos_x", bblPosition.x);
                body.put("pm_bbl_pos_y", bblPosition.y);
            }
            body.put("type", type);


            // Metadata keys are copied last, so a key such as "type" or "username" in meta
            // overwrites the value set above.
            if (meta != null) {
                Iterator<String> keys = meta.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    body.put(key, meta.opt(key));
                }
            }

        } catch (Exception e) {
            // An exception while filling the body is logged, and the body built up to that point
            // is still posted.
            WalkMeLogger.logError(e.toString());
        }
        apiClient.post3(body, apiClient.getStatsUrl() + "pm_events", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("PowerMode event sent successfully");
            }

            @Override
            public void onFailure(@Nullable JSONObject data, @Nullable Error error) {
                WalkMeLogger.logError("sendPowerModeEvent FAILED");
            }
        });
    }
}
