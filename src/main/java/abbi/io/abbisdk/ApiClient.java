/*
 * Keeps the SDK's server base URLs, auth token and proxy gateway URL in static fields, so every
 * instance shares one configuration. The setters change that configuration, from an environment
 * name, a server-config JSON or a self-hosted root, and the getters hand the resulting URLs to
 * callers. The get, put and post methods turn an endpoint string into a URL and run an HttpTask
 * through ThreadRunner, passing its result on to the caller's callback. Uploads go through
 * MultipartUploader: screenshots and logs on a new thread, app integration on the caller's thread.
 * Configuration should be set before requests are built, because each request reads the fields at
 * call time.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static state holds the configuration; the instance methods only read it, so any instance behaves
 * the same.
 */
public class ApiClient {
    @NonNull
    private static String environment = "PRODUCTION";
    @NonNull

    private static String statsUrl = "https://stats.guidesdk.example/api/";

    @NonNull
    private static String apiUrl = "https://rtapi.guidesdk.example/api/";

    @Nullable
    private static String selfHostedApiUrl;

    @NonNull
    private static String appUrl = "https://dtapi.guidesdk.example/api/";

    @NonNull
    private static String assetsUrl = "https://assets.guidesdk.example/sdk/";

    @NonNull
    private static String integrationAssetsUrl = "https://assets.guidesdk.example/sdk/";

    @Nullable
    private static String authToken;

    @Nullable
    private static String proxyGatewayUrl;

    public static void setEnvironment(@NonNull String env) {
        environment = env;
        Log.d("GUIDESDK", "*** WORKING WITH " + env + " !! ***");
        // The match is exact and case-sensitive, so "qa" or "DEV" leaves every URL as it was. For
        // "QA", the lowercased "qa" replaces the ENV marker, giving the qa-prefixed host of each
        // service.
        switch (environment) {
            case "STAGING":
            case "QA": {
                statsUrl = "https://ENV-stats.guidesdk.example/api/".replace("ENV", env.toLowerCase());

                String u = "https://ENV-rtapi.guidesdk.example/api/";
                apiUrl = u.replace("ENV", env.toLowerCase());

                u = "https://ENV-dtapi.guidesdk.example/api/";
                appUrl = u.replace("ENV", env.toLowerCase());

                u = "https://ENV-assets.guidesdk.example/sdk/";
                assetsUrl = u.replace("ENV", env.toLowerCase());
                // Both asset fields get the same value, as they do in applyServerConfig.
                integrationAssetsUrl = u.replace("ENV", env.toLowerCase());

                break;
            }
        }

    }

    public static void applyServerConfig(@NonNull JSONObject config)
    {
        String u = config.optString("stats_server");

        if(!TextUtils.isEmpty(u))
        {
            statsUrl = "https://" + u + "/api/";
        }

        u = config.optString("api_server");

        if(!TextUtils.isEmpty(u))
        {
            apiUrl = "https://" + u + "/api/";
        }

        u = config.optString("app_server");

        if(!TextUtils.isEmpty(u))
        {
            appUrl = "https://" + u + "/api/";
        }

        u = config.optString("assets");

        if(!TextUtils.isEmpty(u))
        {
            assetsUrl = "https://" + u + "/sdk/";
            integrationAssetsUrl = "https://" + u + "/sdk/";
        }
    }

    /**
     * The trailing-slash check makes a root r and r + "/" give the same result: r/api/ and r/sdk/.
     * apiUrl and integrationAssetsUrl stay as they were, so getApiUrl still returns the
     * non-self-hosted value.
     */
    public static void setSelfHostedUrl(@NonNull String urlStr) {
        environment = "SELF-HOSTED";

        if (urlStr.endsWith("/")) {
        } else {
            urlStr += "/";
        }

        selfHostedApiUrl = urlStr + "api/";
        assetsUrl = urlStr + "sdk/";

        WalkMeLogger.logDebug("Started with SELF-HOSTED url: " + selfHostedApiUrl + " and Assets url: " + assetsUrl);
    }

    @NonNull
    public static String getAssetsUrl() {
        return assetsUrl;
    }

    /**
     * Stored as given, with no slash normalization; passing null clears the gateway for later
     * requests.
     */
    public static void setProxyGatewayUrl(String urlStr) {
        proxyGatewayUrl = urlStr;

        WalkMeLogger.logDebug("Started with PROXY-GATEWAY url: " + proxyGatewayUrl );
    }

    @NonNull
    public static String getIntegrationAssetsUrl() {
        return integrationAssetsUrl;
    }


    public static void setAuthToken(String authorization) {
        authToken = authorization;
    }

    @NonNull
    public static String getEnvironment() {
        return environment;
    }

    @Nullable
    public String getProxyGatewayUrl() {
        return proxyGatewayUrl;
    }

    /**
     * POST that does not require the auth token.
     */
    public void post3(@Nullable final Object payload, final String endPoint, @NonNull final ResponseCallback cb) {
        post4(payload, endPoint, false, cb);
    }

    /**
     * If building the URL or scheduling the task throws, the exception is logged and cb is never
     * called, so callers must not rely on a callback always arriving.
     */
    public void post4(@Nullable final Object payload, final String endPoint, final boolean requiresToken, @NonNull final ResponseCallback cb) {
        try {
            URL url = new URL(endPoint);

            // The proxy URL and token are passed as values when the task is built, so later setter
            // calls do not change a request that is already queued.
            ThreadRunner.executeTask(new HttpTask(url, proxyGatewayUrl, payload, HttpTask.HttpMethod.POST, requiresToken, authToken, new ResponseCallback() {
                @Override
                public void onFailure(@Nullable JSONObject result, @Nullable Error error) {
                    cb.onFailure(result, error);
                }

                @Override
                public void onSuccess(JSONObject result, Map<String, List<String>> responseHeaders) {
                    cb.onSuccess(result, responseHeaders);
                }
            }));
        } catch (Exception e) {
            WalkMeLogger.logException(e);
            WalkMeLogger.logError("==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }

    public void post2(final String endPoint, @NonNull final ResponseCallback cb) {
        // POST with no body and no token requirement.
        post4((Object) null, endPoint, false, cb);
    }

    /**
     * A null bitmap returns at once, before any thread starts. If ABBI.getApp() is null, the
     * thread does nothing.
     */
    public void uploadScreenshot(final String url, @Nullable final Bitmap bmp, final String fileName, @Nullable String user, @Nullable String password) {
        final ApiClient client = this;

        if (bmp == null) {
            return;
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                OutputStream out = null;
                Application app = ABBI.getApp();

                try {
                    if (app != null) {
                        // The prefix carries the screenshot name. The null suffix lets
                        // File.createTempFile pick its default, and the file goes in the app cache
                        // directory.
                        File f = File.createTempFile("screenshot_" + fileName + ".jpg", null, app.getApplicationContext().getCacheDir());

                        fos = new FileOutputStream(f);
                        out = new BufferedOutputStream(fos);
                        // JPEG quality 40 of 100 keeps the upload small.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 40, out);
                        // the file must be complete before it is uploaded
                        out.flush();

                        // appendDeviceIds adds a query string that starts with '?', so url should
                        // not already contain one.
                        String u = client.appendDeviceIds(url);

                        MultipartUploader multipartUploader = new MultipartUploader(u, "UTF-8", user, password);

                        multipartUploader.addFilePart("userfile", f, fileName + ".jpg");

                        multipartUploader.finish();

                        WalkMeLogger.logWarning("Screenshot sent!");
                    }

                } catch (final Exception e) {
                    WalkMeLogger.logError("Failed to upload image! " + e.getMessage());

                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }

                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        WalkMeLogger.logError("Failed to close OutPutStream or FileOutputStream!");
                    }
                }
            }
        })).start();
    }

    /**
     * Runs on its own thread. The finally block deletes the file whether or not the upload
     * succeeds, so callers must not reuse the file afterwards.
     */
    public void uploadLogs(final String url, @NonNull final File file, @Nullable String user, @Nullable String password) {
        (new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    WalkMeLogger.logDebug("=== GUIDE SEND LOGS " + url);
                    MultipartUploader multipartUploader = new MultipartUploader(url, "UTF-8", user, password);

                    multipartUploader.addFilePart("userfile", file, "logs.txt");

                    multipartUploader.finish();

                    // A Toast needs a thread with a Looper, and this worker thread has none, so
                    // the toast is posted to the main looper.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AbbiCore.findApplication(), "Logs file was sent successfully", Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (Exception e) {
                    WalkMeLogger.logError("Failed to upload log file: " + e.getLocalizedMessage());
                } finally {
                    file.delete();
                }
            }
        })).start();
    }

    /**
     * PUT never asks for the token, since requiresToken is always false here; on a bad URL it logs
     * and skips the callback, like post4.
     */
    public void put(final JSONObject payload, final String endPoint, @NonNull final ResponseCallback cb) {
        try {
            URL url = new URL(endPoint);

            ThreadRunner.executeTask(new HttpTask(url, proxyGatewayUrl, payload, HttpTask.HttpMethod.PUT, false, authToken, new ResponseCallback() {
                @Override
                public void onFailure(@Nullable JSONObject result, @Nullable Error error) {
                    cb.onFailure(result, error);
                }

                @Override
                public void onSuccess(JSONObject result, Map<String, List<String>> responseHeaders) {
                    cb.onSuccess(result, responseHeaders);
                }
            }));

        } catch (Exception e) {
            WalkMeLogger.logException(e);
            WalkMeLogger.logDebug("==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as post4 with the GET method. The payload is handed to HttpTask unchanged.
     */
    public void get(@Nullable final JSONObject payload, final String endPoint, boolean requiresToken, @NonNull final ResponseCallback cb) {
        try {
            URL url = new URL(endPoint);

            ThreadRunner.executeTask(new HttpTask(url, proxyGatewayUrl, payload, HttpTask.HttpMethod.GET, requiresToken, authToken, new ResponseCallback() {
                @Override
                public void onFailure(@Nullable JSONObject result, @Nullable Error error) {
                    cb.onFailure(result, error);
                }

                @Override
                public void onSuccess(JSONObject result, Map<String, List<String>> responseHeaders) {
                    cb.onSuccess(result, responseHeaders);
                }
            }));

        } catch (Exception e) {
            WalkMeLogger.logException(e);
            WalkMeLogger.logError("==ERR Failed do get http" + e.getLocalizedMessage());
        }
    }

    /**
     * Blocks the caller with file and network I/O, so it should not run on the main thread.
     * Returns false when there is no app, and otherwise reports the outcome of the upload.
     */
    public boolean integrateApp(String url, @Nullable String user, @Nullable String password) {
        Application app = ABBI.getApp();
        FileOutputStream fos = null;
        OutputStream out = null;

        if (app == null) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject();

            Object fonts = FontCache.getInstance().getFontNames(app);
            jsonObject.put("app", fonts);

            // The JSON {"app": fontNames} is encoded as UTF-8, then Base64 with NO_WRAP so there
            // are no line breaks, then URL-encoded because Base64 can contain '+', '/' and '='. It
            // is appended with '&', so url is expected to already have a query string. If any step
            // fails, the fonts parameter is skipped and the upload still goes ahead.
            String fontsStr = Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.NO_WRAP);

            url += "&fonts=" + URLEncoder.encode(fontsStr, "UTF-8");
        } catch (Exception e) {
            WalkMeLogger.logError("Err doIntegrateSDK :" + e.getLocalizedMessage());
        }

        Drawable icon = app.getPackageManager().getApplicationIcon(app.getApplicationInfo());
        Bitmap bitmap = ViewUtils.drawableToBitmap(icon);

        try {
            WalkMeLogger.logDebug("=== GUIDE App Integrating START");
            WalkMeLogger.logDebug("=== GUIDE UPLOAD ICON " + url);

            File f = File.createTempFile("icon.jpg", null, app.getApplicationContext().getCacheDir());

            fos = new FileOutputStream(f);
            out = new BufferedOutputStream(fos);

            // With a null bitmap the temp file stays empty and is uploaded anyway.
            if (bitmap != null)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            // the file must be complete before it is uploaded
            out.flush();

            MultipartUploader multipartUploader = new MultipartUploader(url, "UTF-8", user, password);

            multipartUploader.addFilePart("userfile", f, "screenshot.png");
            multipartUploader.finish();

            WalkMeLogger.logDebug("=== GUIDE App Integrating Done");
        } catch (final Exception e) {
            WalkMeLogger.logError("Failed to integrate: " + e.getLocalizedMessage());

            try {
                // This treats the exception message as an HTTP status code. A message of "400"
                // parses to 400 and returns true. Text such as "timeout" fails to parse and falls
                // through to false.
                int code = Integer.parseInt(e.getMessage());

                // a 400 response still counts as success
                if (code == 400) {
                    return true;
                }

            } catch (Exception err) {
                // ignore parse err
            }

            return false;

        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                WalkMeLogger.logError("Failed to close OutPutStream or FileOutputStream: " + e.getLocalizedMessage());
            }
        }

        // Reached only when the upload finished without an exception.
        return true;
    }

    @NonNull
    public String getStatsUrl() {
        // When self-hosted, stats go to the self-hosted API URL, not to a separate stats host.
        return selfHostedApiUrl != null ? selfHostedApiUrl : statsUrl;
    }

    @NonNull
    public String getAppUrl() {
        return selfHostedApiUrl != null ? selfHostedApiUrl : appUrl;
    }

    /**
     * For example, url u becomes u?did=<encoded power-mode data>&osid=<OS version>. Only did is
     * URL-encoded. On any exception the logger records it and url comes back unchanged.
     */
    String appendDeviceIds(String url) {
        try {
            return url + "?did=" + URLEncoder.encode(String.valueOf(UserData.getInstance().getPowerModeData()), "UTF-8") + "&osid=" + UserData.getInstance().getOsVersion();
        } catch (Exception e) {
            WalkMeLogger.logError("failed to add data " + e.getMessage());
            return url;
        }
    }

    @NonNull
    public String getActiveApiUrl() {
        // Unlike getApiUrl, this prefers the self-hosted URL when one is set.
        if (selfHostedApiUrl != null)
            return selfHostedApiUrl;

        return apiUrl;
    }

    @NonNull
    public String getApiUrl() {
        return apiUrl;
    }

    public boolean isSelfHosted() {
        return selfHostedApiUrl != null;
    }
}
