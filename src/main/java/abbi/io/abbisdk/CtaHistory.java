/*
 * Gives one shared access point to the per-campaign lists of interacted CTAs held in PromoStore.
 * reset clears them, and getInteractedCtas reads one campaign's list back, whether PromoStore
 * returns it as a JSONArray or as JSON text.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Keeps, per campaign, the CTAs the user interacted with. The lists live in the user's
 * preferences under prefsName, one JSON array per campaign id, and are cleared when a new session
 * starts.
 */
public class CtaHistory {
    /**
     * The field is not final, so it can be reassigned; reset and reads use whatever value it holds
     * at the time of the call.
     */
    @NonNull
    public static String prefsName = "ABBI_SDK_INTERACTED_CTAS";

    private static final Object lock = new Object();
    @Nullable
    private static CtaHistory instance = null;

    private CtaHistory() {
    }

    @NonNull
    public static CtaHistory getInstance() {
        // Lazy creation under a lock, so concurrent first calls still share one instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new CtaHistory();
            }
            return instance;
        }
    }

    /**
     * Removes every stored CTA list.
     */
    public void reset() {
        PromoStore.getInstance().removePref(null, prefsName);
    }

    /**
     * Returns the CTAs stored for the campaign, or an empty list when there are none.
     */
    @NonNull
    public ArrayList<String> getInteractedCtas(long campaignId) {
        ArrayList<String> ctas = new ArrayList<>();
        try {
            Object stored = PromoStore.getInstance().getUserValue(prefsName, String.valueOf(campaignId));
            if (stored == null) {
                return ctas;
            }
            // Text that is not a JSON array throws here; the catch logs it and the empty list is
            // returned. Entries are read with optString, so a numeric entry 5 comes back as "5".
            JSONArray array = stored instanceof JSONArray ? (JSONArray) stored : new JSONArray(stored.toString());
            for (int i = 0; i < array.length(); i++) {
                ctas.add(array.optString(i));
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to read interacted CTAs of campaign " + campaignId + ": " + e.getMessage());
        }
        return ctas;
    }
}
