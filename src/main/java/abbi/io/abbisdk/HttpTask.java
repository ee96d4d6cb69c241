/*
 * Runs one HTTP request on an AsyncTask background thread and hands the parsed JSON back to a
 * ResponseCallback when it finishes. doInBackground picks one of two fetch variants by the mfa
 * flag. Each variant opens the connection, adds the cached API key and the optional auth and
 * origin headers, writes a {"data": body} payload for POST and PUT, and reads the response text.
 * The fetch methods leave their outcome in instance fields (error, errorJson, responseHeaders,
 * originalUrl), which onPostExecute then reads to choose between onSuccess and onFailure. The
 * apiKey field is static, so its value is shared by every task.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * <p>
 * AsyncTask responsible for http requests to the server
 * </p>
 */

public class HttpTask extends AsyncTask<Void, Void, String> {
    /**
     * Computed lazily from SdkUtils.encodeIdentity on the first request, then reused by every
     * later task because the field is static.
     */
    @Nullable
    private static String apiKey;

    /**
     * Selects fetchResponseWithHeaders instead of fetchResponse, and makes onPostExecute accept a
     * name=value MFA reply as well as JSON.
     */
    private boolean mfa;
    /**
     * Target address. fetchResponse replaces it with redirectUrl for non-GET requests, and
     * fetchResponseWithHeaders replaces it for every request, so after a fetch it may no longer
     * hold the address passed in.
     */
    @NonNull
    private URL url;
    private HttpMethod method;
    @Nullable
    private Object body;
    private ResponseCallback callback;
    /**
     * Holds the HTTP status code as text, for example "403" or "204", when a fetch ends without a
     * result; it is passed to onFailure.
     */
    @Nullable
    private Error error = null;
    /**
     * JSON body of a failed response. fetchResponse fills it only on a 301;
     * fetchResponseWithHeaders fills it on any status other than 200 or 201 and on exceptions.
     * Otherwise it stays null.
     */
    @Nullable
    private JSONObject errorJson = null;
    /**
     * When set, the connection goes to this address and the intended address travels in the origin
     * URL header.
     */
    @Nullable
    private String redirectUrl;
    /**
     * Address the request would have used without redirectUrl; it is only assigned when
     * redirectUrl is non-null.
     */
    @Nullable
    private String originalUrl;
    @Nullable
    private String authToken;
    /**
     * Starts empty and is replaced only by fetchResponseWithHeaders after a 200 or 201, so the
     * non-MFA path always passes an empty map to onSuccess.
     */
    private Map<String, List<String>> responseHeaders = new HashMap<>();


    /**
     * Only stores the arguments; nothing is sent until the task is executed.
     */
    protected HttpTask(@NonNull URL url,
                       @Nullable String redirectUrl,
                       @Nullable Object body,
                       HttpMethod httpMethod,
                       boolean mfa,
                       @Nullable String authToken,
                       ResponseCallback callback) {

        this.body = body;
        this.method = httpMethod;
        this.callback = callback;
        this.mfa = mfa;
        this.url = url;
        this.redirectUrl = redirectUrl;
        this.authToken = authToken;
    }

    /**
     * Fetch response from the server
     *
     * @return String
     */

    @Nullable
    private String fetchResponse() {
        HttpURLConnection connection = null;
        OutputStreamWriter wr = null;
        InputStream is = null;
        BufferedReader rd = null;
        StringBuilder sb;
        String result = null;

        try {


            sb = new StringBuilder();
            // For GET, a JSONObject body becomes a query string instead of a request body. A GET
            // with any other body type takes the else branch, so the body is ignored and the url
            // is used unchanged.
            if (method == HttpMethod.GET && body != null && body instanceof JSONObject) {
                JSONObject json = (JSONObject) body;
                Iterator<String> it = json.keys();

                while (it.hasNext()) {

                    if (sb.length() == 0 && !url.toString().contains("?")) {

                        sb.append("?");

                    } else {

                        sb.append("&");
                    }

                    String key = it.next();

                    try {

                        // URLEncoder turns spaces into '+', and the replace rewrites them to %20.
                        // A literal '+' in the value is already encoded as %2B by URLEncoder, so
                        // the replace only affects spaces.
                        String encodeValue = URLEncoder.encode(json.get(key).toString(), "utf-8").replace("+", "%20");

                        sb.append(key);
                        sb.append("=");
                        sb.append(encodeValue);

                        // A session_id parameter is followed by a crc parameter.
                        // HashUtils.checksum computes it from the encoded id, a semicolon and the
                        // current time in milliseconds, so its value changes on every request.
                        if (key != null && key.equals("session_id")) {

                            sb.append("&");
                            sb.append("crc");
                            sb.append("=");
                            sb.append(HashUtils.checksum(encodeValue + ";" + System.currentTimeMillis()));
                        }


                    } catch (Exception e) {

                        // A key whose value can't be read or encoded is logged, and the loop moves
                        // on to the next key.
                        WalkMeLogger.logError("error when trying to decode: %s\nkey: %s", e.getMessage(), key);
                    }
                }


                String requestUrl = url.toString() + sb.toString();

                WalkMeLogger.logDebug("HTTP " + method.getVerb() + " : " + requestUrl);

                // A second pass over the whole URL, including the base url passed in, so raw
                // spaces and '+' signs there are escaped too.
                requestUrl = requestUrl.replaceAll(" ", "%20").replaceAll("\\+", "%2B");

                final String tmpUrl;

                // With a redirect, the full URL with its query is kept only as the origin header.
                // The connection goes to redirectUrl as given, without the query string.
                if (redirectUrl != null) {

                    originalUrl = requestUrl;
                    tmpUrl = redirectUrl;
                } else {

                    tmpUrl = requestUrl;
                }

                connection = (HttpURLConnection) new URL(tmpUrl).openConnection();

            } else {

                // Non-GET redirects overwrite the url field, so the later log line and the whoAmI
                // check see the redirect address.
                if (redirectUrl != null) {
                    originalUrl = url.toString();
                    url = new URL(redirectUrl);
                }

                connection = (HttpURLConnection) url.openConnection();

                // Output is enabled for every method except GET. A GET with a non-JSON body also
                // lands here and stays read-only.
                connection.setDoOutput(method != HttpMethod.GET);

            }

            if (connection == null) {

                return null;
            }

            // Redirect responses are returned to this code instead of being followed, so a 3xx
            // reaches the status checks below.
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);

            if (apiKey == null) {

                apiKey = SdkUtils.encodeIdentity();
            }

            if(!TextUtils.isEmpty(authToken)){

                connection.setRequestProperty("auth", authToken);
            }

            if(!TextUtils.isEmpty(originalUrl)){

                connection.setRequestProperty("WM-Origin-Url", originalUrl);
            }

            connection.setRequestProperty("X-ABBI-KEY", apiKey);
            // Because gzip is requested explicitly, HttpURLConnection no longer decompresses the
            // response transparently. That is why the stream is wrapped in a GZIPInputStream below
            // when the server answers with gzip.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestMethod(method.getVerb());
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.connect();

            // The body is sent as {"data": body}; for example, body {"x":1} is written as
            // {"data":{"x":1}}. A null body yields {} because JSONObject.put removes a key set to
            // null.
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {

                wr = new OutputStreamWriter(connection.getOutputStream());
                JSONObject json = new JSONObject();
                json.put("data", body);

                final String jsonString = json.toString();
                wr.write(jsonString);
                wr.flush();
                wr.close();

                WalkMeLogger.logDebug("HTTP " + method.getVerb() + " URL: " + url + " JSON: " + jsonString);
            }

            // A 403 from any address not containing whoAmI posts the re-login event on the
            // EventBus. The task then ends with error "403" and no errorJson.
            if (connection.getResponseCode() == 403 && !url.toString().contains("whoAmI")) {

                EventBus.getInstance().postEvent("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN", null);
                error = new Error(String.valueOf(connection.getResponseCode()));

                return null;
            } else {

                // Status codes of 400 and above make getInputStream throw, so those responses,
                // apart from the 403 handled above, end in the catch block with a null result.
                String contentEncoding = connection.getContentEncoding();
                is = connection.getInputStream();

                if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")){

                    is = new GZIPInputStream(is);
                }

                // A missing stream or a 204 (no content) both end as failures carrying the status
                // code, so onPostExecute calls onFailure rather than reporting an empty success.
                if (is == null) {

                    WalkMeLogger.logError("run() input stream became null. request stopped.");
                    error = new Error(String.valueOf(connection.getResponseCode()));

                    return null;

                } else if (connection.getResponseCode() == 204) {

                    WalkMeLogger.logDebug("run() http result returned without content.");
                    error = new Error(String.valueOf(connection.getResponseCode()));
                    is.close();

                    return null;
                }

                // Lines are concatenated without separators, which keeps JSON text intact; the
                // reader uses the platform default charset.
                rd = new BufferedReader(new InputStreamReader(is));
                String line;
                sb = new StringBuilder();

                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();

                is.close();

                // A non-200 status that still has a readable body, such as a 301, is parsed as
                // JSON and reported as a failure. Only a 301 keeps that JSON in errorJson for the
                // callback.
                if (connection.getResponseCode() != 200) {

                    final JSONObject responseJson = new JSONObject(result);

                    WalkMeLogger.logError("run() http result didn't went well. result: %s. request stopped.", connection.getResponseCode());
                    error = new Error(String.valueOf(connection.getResponseCode()));

                    if(connection.getResponseCode() == 301){

                        errorJson = responseJson;
                    }

                    is.close();

                    return null;
                }

            }

        } catch (Exception ex) {

            // Failures are logged with the url and body. result keeps whatever value it had, which
            // is null unless the body was already read.
            WalkMeLogger.logException(ex);
            WalkMeLogger.logError("Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, body, ex.getMessage());

        } finally {

            // close connection resource
            try {

                // Each resource is closed in its own try, so a failure closing one does not skip
                // the others; streams already closed above are simply closed again.
                if (connection != null) connection.disconnect();

            } catch (Exception e) {
            }

            // close buffered reader resource
            try {

                if (rd != null) rd.close();

            } catch (Exception e) {
            }

            // close output stream resource
            try {

                if (wr != null) wr.close();

            } catch (Exception e) {
            }

            // close input stream resource
            try {

                if (is != null) is.close();

            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Request variant used for MFA: reads the error stream on failure and keeps the response headers.
     */
    @Nullable
    private String fetchResponseWithHeaders() {
        HttpURLConnection connection = null;
        OutputStreamWriter wr = null;
        InputStream is = null;
        BufferedReader rd = null;
        StringBuilder sb;
        String result = null;

        try {

            // Unlike fetchResponse, the redirect applies to GET as well, and a GET body is never
            // turned into query parameters.
            if (redirectUrl != null) {

                originalUrl = url.toString();
                url = new URL(redirectUrl);
            }

            if (method == HttpMethod.GET) {

                connection = (HttpURLConnection) new URL(url.toString()).openConnection();

            } else {

                connection = (HttpURLConnection) url.openConnection();
                // Every non-GET method gets output enabled. This path sets no auth header and no
                // Accept-Encoding.
                connection.setDoOutput(true);
            }

            if (apiKey == null) {

                apiKey = SdkUtils.encodeIdentity();
            }

            if(!TextUtils.isEmpty(originalUrl)){

                connection.setRequestProperty("WM-Origin-Url", originalUrl);
            }

            connection.setRequestProperty("X-ABBI-KEY", apiKey);
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestMethod(this.method.getVerb());
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.connect();

            // Uses the same {"data": body} wrapping as fetchResponse.
            if (this.method == HttpMethod.POST || this.method == HttpMethod.PUT) {

                wr = new OutputStreamWriter(connection.getOutputStream());
                JSONObject json = new JSONObject();
                json.put("data", this.body);
                wr.write(json.toString());
                wr.flush();
                wr.close();

                boolean logUrl = true;

                if (body instanceof JSONObject && ((JSONObject) body).optString("password") != null) {

                    logUrl = false;
                }

                if (logUrl) {

                    WalkMeLogger.logDebug("HTTP " + method.getVerb() + " URL: " + url + " JSON: " + json);
                } else {

                    WalkMeLogger.logDebug("HTTP " + method.getVerb() + " URL: " + url);
                }
            }

            // 200 and 201 count as success. For any other status the error stream is read instead,
            // because getInputStream would throw, so the server's error body can come back in
            // errorJson.
            int responseCode = connection.getResponseCode();

            if (connection.getResponseCode() == 200 || responseCode == 201) {

                is = connection.getInputStream();
            } else {

                is = connection.getErrorStream();
            }

            // getErrorStream can be null when the server sent no error body; the task then fails
            // with only the status code.
            if (is == null) {

                WalkMeLogger.logError("run() input stream became null. request stopped.");
                error = new Error(String.valueOf(connection.getResponseCode()));

                return null;
            }

            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            sb = new StringBuilder();

            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }

            result = sb.toString();

            is.close();

            // A body that is not JSON still yields an empty errorJson, so onFailure receives a
            // non-null object on this path.
            if (connection.getResponseCode() != 200 && connection.getResponseCode() != 201) {

                WalkMeLogger.logError("run() http result didn't went well. result: %s. request stopped.", connection.getResponseCode());

                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(result);
                } catch (Exception e) {
                    responseJson = new JSONObject();
                }

                errorJson = responseJson;
                error = new Error(String.valueOf(connection.getResponseCode()));
                is.close();

                return null;
            } else {

                // Headers are kept only on success and are handed to onSuccess alongside the
                // parsed body.
                responseHeaders = connection.getHeaderFields();
            }

        } catch (Exception ex) {

            // An exception also leaves an empty errorJson, but error stays null if it was not set
            // before the exception.
            WalkMeLogger.logError("Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, body, ex.getMessage());

            try {
                errorJson = new JSONObject();
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }

        } finally {

            // close connection resource
            try {

                if (connection != null) connection.disconnect();

            } catch (Exception e) {
            }

            // close buffered reader resource
            try {

                if (rd != null) rd.close();

            } catch (Exception e) {
            }

            // close output stream resource
            try {

                if (wr != null) wr.close();

            } catch (Exception e) {
            }

            // close input stream resource
            try {

                if (is != null) is.close();

            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Runs off the main thread and only picks the fetch variant; a null return sends onPostExecute
     * to the failure callback.
     */
    @Override
    @Nullable
    protected String doInBackground(Void... voids) {

        String result = null;

        try {

            if (mfa) {

                result = fetchResponseWithHeaders();
            } else {

                result = fetchResponse();
            }

        } catch (Exception e) {

            WalkMeLogger.logError("error when trying to inspect dt/rt apis: : %s", e.getMessage());
        }

        return result;
    }

    /**
     * Runs on the main thread after doInBackground and reads the fields the fetch left behind. A
     * null result calls onFailure with errorJson and error; otherwise the text is parsed as JSON,
     * with a Base64 retry if parsing fails.
     */
    @Override
    protected void onPostExecute(String resultAsJson) {
        super.onPostExecute(resultAsJson);

        if (resultAsJson == null) {

            callback.onFailure(errorJson, error);

        } else {
            JSONObject json;

            try {

                if (mfa) {

                    // An MFA reply of the form name=value is split on '='; for example, "MFA=abc"
                    // gives {"mfa":"MFA","b64":"abc"}. With no '=', reading fields[1] throws, the
                    // error is logged, and onSuccess still receives the partial object.
                    if (resultAsJson.contains("MFA")) {

                        json = new JSONObject();
                        String[] fields = resultAsJson.split("=");

                        try {
                            json.put("mfa", fields[0]);
                            json.put("b64", fields[1]);
                        } catch (Exception ex) {
                            WalkMeLogger.logDebug("parsing error. message: %s", ex.getMessage());
                        }

                    } else {

                        json = new JSONObject(resultAsJson);
                    }

                    callback.onSuccess(json, responseHeaders);

                } else {

                    json = new JSONObject(resultAsJson);
                    WalkMeLogger.logDebug("Finished Request(" + method.getVerb() + ") to " + url + " with JSON: " + json.toString());
                    callback.onSuccess(json, responseHeaders);
                }


            } catch (Exception e) {

                // If parsing fails, or onSuccess itself throws, the text is treated as
                // Base64-encoded JSON. If that also fails, onFailure gets null for both arguments,
                // so the status code is not passed on.
                try {

                    WalkMeLogger.logDebug("Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", e.getMessage(), resultAsJson);

                    byte[] decodedBytes = Base64.decode(resultAsJson.getBytes(), Base64.DEFAULT);
                    String decodedString = new String(decodedBytes, "UTF-8");
                    json = new JSONObject(decodedString);

                    callback.onSuccess(json, responseHeaders);

                } catch (Exception e2) {

                    callback.onFailure((JSONObject) null, (Error) null);
                }
            }
        }
    }

    /**
     * HTTP verbs the task supports; getVerb supplies the string passed to setRequestMethod and
     * used in log lines.
     */
    public enum HttpMethod {

        GET("GET"),
        POST("POST"),
        PUT("PUT");

        private String verb;

        HttpMethod(String httpVerb) {

            this.verb = httpVerb;
        }

        public String getVerb() {
            return this.verb;
        }
    }
}
