package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Handles caching offline promotions and configuration data
 * */
public class OfflineCache {

    @Nullable
    private static OfflineCache instance = null;
    @Nullable
    private StringCipher cipher;

    private OfflineCache() {
        if (getContext() != null) {
            // Without a context no cipher is created here; it is created on first use once a
            // context is available.
            this.cipher = new StringCipher(getContext());
        }
    }

    @NonNull
    synchronized public static OfflineCache getInstance() {
        // Lazy creation guarded by the synchronized method, so concurrent first calls build only
        // one instance.
        if (instance == null) {
            instance = new OfflineCache();
        }
        return instance;
    }

    @Nullable
    private Context getContext() {
        // Prefers the current activity and falls back to the application context; returns null
        // when neither is available.
        Context context = AppContext.getInstance().getCurrentActivity();
        if (context == null) {
            final Application application = ABBI.getApp();
            context = application != null ? application.getApplicationContext() : null;
        }
        return context;
    }

    @Nullable
    private synchronized StringCipher getCipher() {
        if (this.cipher == null) {
            final Context context = getContext();
            if (context != null) {
                this.cipher = new StringCipher(context);
            }
        }
        return this.cipher;
    }


    /**
     * Returns String of offline cache
     *
     * @param key : the key of the entry requested to return
     * */
    @Nullable
    private String getSecured(String key)
    {
        try {
            final String encrypted = (String) PromoStore.getInstance().getCommonValue(PromoStore.sdkPrefsName, key);
            final StringCipher cipher = getCipher();
            return cipher != null ? cipher.decrypt(encrypted) : null;
        }
        catch (Exception e)
        {
            WalkMeLogger.logError("get secured string " + key + " " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Returns JSONObject of offline cache for a given key
     *
     * @param key : the key of the entry requested to return
     * */
    @Nullable
    public JSONObject getJson(@NonNull String key){
        JSONObject ret = null;
        try {
            AppDefinitionModel config = AppContext.getInstance().getAppConfig();
            // When promotion caching is disabled in the config, these three keys are never read
            // from the cache, so callers see them as absent.
            if (config != null && config.isDisablePromoCaching() && (
                    key.equals("PROMOTION_CONTENT") ||
                    key.equals("PROMOTION_DATA") ||
                    key.equals("TRANSLATION_DATA"))) {
                return null;
            }
            String content = this.getSecured(key);
            if (content != null) {
                // Stored text that is not valid JSON throws here; the exception is logged and null
                // is returned.
                ret = new JSONObject(content);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("getJsonFromFile " + e.getMessage());
        }
        return ret;
    }

    /**
     * Encrypts and saves a String/JSON offline data
     *
     * @param key : the string reference to the data
     * @param content : the data to be saved
     * */
    public void saveSecured(@NonNull String key, String content)
    {
        try {
            AppDefinitionModel config = AppContext.getInstance().getAppConfig();
            // Mirrors the check in getJson: while promotion caching is disabled, these keys are
            // never written.
            if (config != null && config.isDisablePromoCaching() && (
                    key.equals("PROMOTION_CONTENT") ||
                    key.equals("PROMOTION_DATA") ||
                    key.equals("TRANSLATION_DATA"))) {
                return;
            }
            // With no cipher, null is stored under the key instead of the content.
            final StringCipher cipher = getCipher();
            final String encrypted = cipher != null ? cipher.encrypt(content) : null;
            PromoStore.getInstance().putCommonValue(PromoStore.sdkPrefsName, key, encrypted);
        }
        catch (Exception e)
        {
            WalkMeLogger.logError("save secured string " + key + e.getLocalizedMessage());
        }
    }

    /**
     * Removes an entry from offline storage
     *
     * @param key : the string reference to the data
     * */
    public void deleteSecured(String key)
    {
        try {
            PromoStore.getInstance().removeCommonValue(PromoStore.sdkPrefsName, key);
        }
        catch (Exception e)
        {
            WalkMeLogger.logError("delete secured string " + key + e.getLocalizedMessage());
        }
    }
}
