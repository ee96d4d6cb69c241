/*
 * The constructor subscribes to the foreground key on the event bus, onEvent filters on that key
 * and gates the check on the connection state machine, and refreshToken hands the cached token to
 * the who-am-i call.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Checks the stored power-mode token each time the app comes to the foreground.
 *
 * <p>When the check fails a {@code BUS_KEY_TOKEN_EXPIRED} event is posted.
 */
public class PowerModeTokenRefresher implements EventBus.BusListener {

    public PowerModeTokenRefresher() {
        // Registers this instance for the foreground key as soon as it is built.
        EventBus.getInstance().subscribe(this, "walkme.sdk.IS_APP_FOREGROUND");
    }

    private void refreshToken(String token) {

        new PromotionApi().checkWhoAmI(new PromotionApi.WhoAmICallback() {
            @Override
            public void onSuccess() {
                WalkMeLogger.logDebug("Token is alive!");
            }

            @Override
            public void onFailure() {
                EventBus.getInstance().postEvent("BUS_KEY_TOKEN_EXPIRED", null);
            }
        }, token);
    }

    @Override
    public void onEvent(String key, Bundle bundle) {
        if (!"walkme.sdk.IS_APP_FOREGROUND".equals(key)) return;
        try {
            // A null bundle throws here and is caught below, which logs the message.
            boolean isForeground = bundle.getBoolean("walkme.sdk.IS_APP_FOREGROUND");
            if (isForeground && ConnectionStateMachine.getInstance().isActive()) {
                JSONObject jsonObject = OfflineCache.getInstance().getJson("POWER_MODE_TOKEN");
                // With no cached entry, the check is skipped.
                if (jsonObject != null) refreshToken(jsonObject.optString("token"));
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }
}
