/*
 * Checks the intent's action before posting, so any other broadcast delivered here is dropped; the
 * intent's extras, possibly null, travel as the event's payload.
 */
package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the system's configuration changes (rotation, locale, ...) and posts them on the
 * SDK's event bus, where the overlays and the user data listen for them.
 */
public class ConfigChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", intent.getExtras());
        }
    }
}
