/*
 * Keeps one in-memory map from translation keys to strings, filled by load. translate uses that
 * map to resolve a field of a translations object: it reads the field named by key as an object,
 * takes its "key" entry and returns the mapped string. It returns null when any of these steps
 * finds nothing.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TranslationManager {
    @NonNull
    private Map translations = new HashMap<>();

    @Nullable
    private static volatile TranslationManager instance = null;

    @NonNull
    public static TranslationManager getInstance() {
        if (instance == null) {
            instance = new TranslationManager();
        }
        return instance;
    }

    @Nullable
    private String lookup(String key) {
        // Empty keys and keys absent from the map give null. A stored value is returned as loaded,
        // even when it is empty.
        if (!TextUtils.isEmpty(key) && !this.translations.isEmpty() && this.translations.containsKey(key)) {
            return (String) this.translations.get(key);
        }
        return null;
    }

    @Nullable
    public String translate(@Nullable JSONObject translations, String key) {
        String clValue = null;
        try {
            if (translations != null) {
                JSONObject map = translations.optJSONObject(key);
                if (map != null) {
                    // For example, {"title": {"key": "t1"}} with key "title" looks up "t1". A
                    // missing "key" entry yields an empty string, which lookup rejects.
                    clValue = lookup(map.optString("key"));
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to translate" + e.getMessage());
        }
        return clValue;
    }

    public void load(@NonNull JSONObject translations) {
        try {
            Iterator keys = translations.keys();
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                // Non-string values are stored as their string form. A key loaded again takes the
                // newer value, and keys absent from a later load are kept.
                final String translation = translations.optString(key);
                this.translations.put(key, translation);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to create Language Map" + e.getMessage());
        }
    }
}
