/*
 * Describes one remotely hosted config by its url and version and downloads it into a
 * SharedPreferences file. fetch keeps only a weak reference to the target preferences and runs
 * RemoteConfigTask on the AsyncTask thread pool. The task reads the body in the background, then
 * on the main thread hands non-empty text to saveContent, which writes url, version and content
 * together. If the preferences object has been collected by then, nothing is saved.
 */
package abbi.io.abbisdk;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RemoteConfig {
  private final String url;
  private final int version;
  private WeakReference<SharedPreferences> prefsRef = new WeakReference<>(null);

  protected RemoteConfig(JSONObject json) {
    // A missing version falls back to a fixed sentinel, which ConfigStore compares like any other
    // version. A missing url becomes an empty string.
    version = json.optInt("version", -532);
    url = json.optString("url");
  }

  public int getVersion() {
    return version;
  }

  public void fetch(SharedPreferences prefs) {
    prefsRef = new WeakReference<>(prefs);
    RemoteConfigTask task = new RemoteConfigTask(this, url);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void saveContent(String content) {
    WalkMeLogger.logDebug("sendPurchaseEvent Success: %s", content);
    if (prefsRef.get() != null) {
      SharedPreferences.Editor ed = prefsRef.get().edit();
      ed.putString("url", url);
      ed.putInt("version", version);
      ed.putString("content", content);
      ed.apply();
    }
  }

  static class RemoteConfigTask extends AsyncTask<Void, Void, String> {

    private final String url;
    private RemoteConfig owner;

    RemoteConfigTask(RemoteConfig owner, String url) {
      this.url = url;
      this.owner = owner;
    }

    protected String doInBackground(Void... none) {
      InputStream input = null;
      HttpURLConnection urlConnection = null;
      BufferedReader reader = null;
      StringBuilder result = new StringBuilder();
      try {
        if (url != null) {
          URL parsedUrl = new URL(url);
          urlConnection = (HttpURLConnection) parsedUrl.openConnection();

          // Any status other than 200 leaves the result empty, so nothing is saved.
          if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            input = new BufferedInputStream(urlConnection.getInputStream());
            reader = new BufferedReader(new InputStreamReader(input));
            String line;
            // readLine drops line breaks, so a body "a\nb" is stored as "ab".
            while ((line = reader.readLine()) != null) {
              result.append(line);
            }
            input.close();
          }
        }
      } catch (Exception error) {
        WalkMeLogger.logError("Failed to request data. error: %s", error.getMessage());
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
        try {
          if (reader != null) {
            reader.close();
          }
          if (input != null) {
            input.close();
          }
        } catch (Exception e) {
          // no-op
        }
      }

      return result.toString();
    }

    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // An empty result is not saved, so the stored content is kept.
      if (result.isEmpty() && url != null) {
        WalkMeLogger.logError("Url '%s' returned empty.", url);
        return;
      }
      owner.saveContent(result);
    }
  }
}
