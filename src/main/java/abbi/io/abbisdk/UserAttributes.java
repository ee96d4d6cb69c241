/*
 * Keeps the user's custom attributes in a memory map that is seeded from persistent storage when
 * the object is built. Writes through setAttribute or setAttributes go to three places: the memory
 * map, a pending map, and storage. buildUpdateJson later drains the pending map into a single
 * update payload. getAttribute reads dotted keys straight from storage and other keys from memory
 * first.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributes {
    @NonNull
    public static String storageKey = "SP_PUBLIC_ATTRIBUTE";
    @NonNull
    private static String spPackage = "com.walkme.sp";
    @NonNull
    private final Map<String, Object> publicAttributes = new HashMap<>();
    @NonNull
    private final Map<String, Object> pendingAttributes = new HashMap<>();
    @NonNull
    private final Map<String, Object> sessionAttributes = new HashMap<>();

    /**
     * Copies every stored entry into publicAttributes and logs the full list. Entries come back as
     * public attributes but not as pending, so they are not sent again.
     */
    public UserAttributes() {
        final Map<String, ?> storedAttributes = PromoStore.getInstance().getUserMap(storageKey);
        if (storedAttributes != null) {
            final StringBuilder sb = new StringBuilder();
            sb.append("List of public user attributes:\n");
            for (final String key : storedAttributes.keySet()) {
                sb.append("Key: ").append(key).append(" ; Value: ").append(storedAttributes.get(key)).append("\n");
                publicAttributes.put(key, storedAttributes.get(key));
            }
            WalkMeLogger.logWarning(sb.toString());
        }
    }

    @Nullable
    public Object getAttribute(@NonNull String key) {
        Object attribute = null;
        try {
            // A key is split at its first dot only. For example "prefs.theme.dark" reads sub-key
            // "theme.dark" from store "prefs".
            int delimetr = key.indexOf(".");
            if (!TextUtils.isEmpty(key) && delimetr != -1) {
                String sp = key.substring(0, delimetr);
                String subKey = key.substring(delimetr + 1);
                // Returns the stored value even when it is null, without looking at
                // publicAttributes.
                return PromoStore.getInstance().getPrefValue(sp, subKey);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("failed to handle with user's attribute" + ex.getMessage());
        }

        // containsKey is used, so a key set to null returns null instead of falling back to the
        // default store.
        if (publicAttributes.containsKey(key))
            return publicAttributes.get(key);
        else {
            attribute = PromoStore.getInstance().getPrefValue(spPackage, key);
        }
        return attribute;
    }

    @NonNull
    public Map<String, Object> getSessionAttributes() {
        return sessionAttributes;
    }

    @Nullable
    public JSONObject buildUpdateJson(@NonNull JSONObject jsonResponse) throws JSONException {
        JSONObject updateJson = null;
        if (!pendingAttributes.isEmpty()) {
            // Copies the response through its string form, so adding keys leaves the caller's
            // object unchanged.
            updateJson = new JSONObject(jsonResponse.toString());
            updateJson.put("__attributes__", new JSONObject(pendingAttributes));
            // Clearing here means each pending change goes into exactly one payload. Null is
            // returned when nothing is pending.
            pendingAttributes.clear();
            updateJson.put("type", "users");
        }
        return updateJson;
    }

    public void setAttribute(String name, @Nullable Object value) {
        publicAttributes.put(name, value);
        pendingAttributes.put(name, value);
        PromoStore.getInstance().putUserValue(storageKey, name, value);
    }

    public void setAttributes(@NonNull Map<String, Object> attributes) {
        publicAttributes.putAll(attributes);
        pendingAttributes.putAll(attributes);
        for (String key : attributes.keySet()) {
            PromoStore.getInstance().putUserValue(storageKey, key, attributes.get(key));
        }
    }

    @NonNull
    public Map<String, Object> getAttributes() {
        return publicAttributes;
    }

    /**
     * Changes only the memory map: the value is neither sent by buildUpdateJson nor persisted.
     */
    public void setLocalAttribute(String name, Object value) {
        publicAttributes.put(name, value);
    }

    public boolean isPendingEmpty() {
        return pendingAttributes.isEmpty();
    }
}
