package abbi.io.abbisdk;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Result of an http request made through ApiClient / HttpTask.
 */
public interface ResponseCallback {
    /**
     * Called with the parsed answer and the response headers when the request went well.
     */
    void onSuccess(JSONObject payload, Map<String, List<String>> headers);

    /**
     * Called when the request failed. The error message holds the status code when there is one.
     */
    void onFailure(@Nullable JSONObject payload, @Nullable Error error);
}
