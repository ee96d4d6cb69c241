/*
 * Keeps remotely hosted configs in SharedPreferences. A manager preferences file records the last
 * requested version for each config key. Each config's body is stored under "content" in its own
 * per-key preferences file, which RemoteConfig.saveContent writes and getContent reads back.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ConfigStore {
  public static @Nullable String getContent(Context context, String key) {
    SharedPreferences prefs =
        context.getSharedPreferences("WalkMeSDK_" + key, Context.MODE_PRIVATE);
    String content = prefs.getString("content", null);
    return content;
  }

  public static void saveConfigs(Context context, JSONObject json) {
    try {
      SharedPreferences sp =
          context.getSharedPreferences("WalkMeSDK_Manager", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();
      Map<String, ?> allEntries = sp.getAll();

      if (json != null) {
        Iterator<String> keys = json.keys();
        Integer key;

        while (keys.hasNext()) {
          String currKey = keys.next();
          key = (Integer) allEntries.get(currKey);

          RemoteConfig remoteConfig = new RemoteConfig(json.getJSONObject(currKey));

          // Refetches when no version is stored, when the version differs (stored 3, server 4
          // fetches and records 4), or when the content is missing. The version is recorded before
          // the asynchronous download finishes, so the missing-content check is what retries a
          // first download that never saved.
          if (key == null ||
                  key != remoteConfig.getVersion() ||
                  context.getSharedPreferences("WalkMeSDK_" + currKey, Context.MODE_PRIVATE).getString("content", null) == null) {
            // fetch the new or missing config
            remoteConfig.fetch(
                context.getSharedPreferences(
                    "WalkMeSDK_" + currKey, Context.MODE_PRIVATE));
            editor.putInt(currKey, remoteConfig.getVersion());
          }
        }
      }

      editor.apply();
    } catch (Exception e) {
      WalkMeLogger.logError(e.getMessage());
    }
  }
}
