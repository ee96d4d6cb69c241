/*
 * Manages a JavaScript bridge inside one attached WebView, held through a weak reference.
 * attachWebView resets state and enables JavaScript on the main thread, which starts a monitor
 * that every second asks the page whether the bridge is loaded, injects the bridge scripts while
 * it is not, and on first success marks the app hybrid, posts a bus event, opens a message channel
 * and turns on page timers and logging. Element lookups, tracking and click capture call page
 * functions whose JSON results become snapshots attached to campaign items. Once the view is gone
 * or detached from its window, the monitor stops and the bridge is killed.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridgeManager {

    /**
     * Eager singleton; all callers share one attached view and its bridge state.
     */
    private static final WebBridgeManager instance = new WebBridgeManager();

    public static @NonNull WebBridgeManager getInstance() {
        return instance;
    }

    private @Nullable Runnable bridgeCheckTask;
    private @Nullable BackgroundWorker workHandler;
    private @Nullable WeakReference<WebView> webViewRef;
    private @Nullable WMJsBridgeInterface jsBridge;
    /**
     * Our end of the message channel on API 23 and above; replaced each time the bridge becomes
     * loaded again.
     */
    private @Nullable WebMessagePort messagePort;
    /**
     * True once timers were requested or confirmed; reset whenever the bridge is found unloaded or
     * a new view is attached.
     */
    private boolean timersEnabled = false;
    /**
     * Result of the latest monitor check; public requests return early or report empty while it is
     * false.
     */
    private boolean bridgeLoaded = false;

    /**
     * Receives either a campaign with the found element attached, or a signal that nothing was
     * found or the bridge is not ready.
     */
    public interface ElementCallback {
        void onResult(@Nullable CampaignItem campaign);

        void onEmpty();
    }

    /**
     * Feeds the plan's web rule, when present, into the element description and stores the element
     * in the plan's experience data, returning the same plan; either input null gives null.
     */
    private @Nullable
    CampaignItem attachElement(@Nullable CampaignItem plan, @Nullable ElementSnapshot element) {
        if (plan == null || element == null) {
            return null;
        }
        if (plan.getFeatureFlags() != null &&
            plan.getFeatureFlags().getWebRule() != null) {
            element.updateDescription(plan.getFeatureFlags().getWebRule());
        }
        if (plan.getExperienceData() != null) {
            plan.getExperienceData().setWebElemDesc(element);
        }
        return plan;
    }

    /**
     * Any result other than the text true, including null when no view is attached, counts as not
     * loaded.
     */
    private void checkBridgeLoaded(final @Nullable ValueCallback<Boolean> onLoaded) {
        evaluateScript("isBridgeLoaded", null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String isBridgeLoaded) {
                boolean isLoaded = false;
                if (!TextUtils.isEmpty(isBridgeLoaded)) {
                    isLoaded = Boolean.parseBoolean(isBridgeLoaded);
                }
                if (onLoaded != null) {
                    onLoaded.onReceiveValue(isLoaded);
                }
            }
        });
    }


    /**
     * Runs a page function with the argument's string form on the main thread; findElement with
     * {"elemKey":"5"} becomes try{ findElement({"elemKey":"5"}); }catch(e){}, and isBridgeLoaded
     * with no argument becomes try{ isBridgeLoaded(); }catch(e){}. The callback gets null when the
     * view is gone, before or after the hop to the main thread, or when evaluation throws.
     */
    private void evaluateScript(final String script, final @Nullable Object argument, @Nullable final ValueCallback<String> callback) {
        if (webViewRef == null || webViewRef.get() == null) {
            if (callback != null) {
                callback.onReceiveValue(null);
            }
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webViewRef == null || webViewRef.get() == null) {
                        if (callback != null) {
                            callback.onReceiveValue(null);
                        }
                        return;
                    }
                    // Below API 19 the bare function name is loaded as a javascript: URL without
                    // its argument, and no result reaches the callback.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        webViewRef.get().loadUrl("javascript:" + script);
                        return;
                    }

                    // The try/catch wrapper swallows page errors, so callers see the WebView's
                    // result text and treat empty or "null" as no result.
                    String scriptInvocation = String.format(
                            "try{ %s(%s); }catch(e){}",
                            script,
                            argument != null ? argument.toString() : "" );

                    webViewRef.get().evaluateJavascript(scriptInvocation, new ValueCallback<String>() {
                        public void onReceiveValue(String s) {
                            WalkMeLogger.logDebug(script + " = " + s);
                            if (callback != null) {
                                callback.onReceiveValue(s);
                            }
                        }
                    });
                } catch (Exception ex) {
                    WalkMeLogger.logError(ex.toString());
                    if (callback != null) {
                        callback.onReceiveValue(null);
                    }
                }
            }
        });
    }

    /**
     * WebView settings are changed on the main thread, and the monitor starts only after they are
     * applied, so its first check runs with JavaScript enabled.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (webViewRef == null || webViewRef.get() == null) {
                    return;
                }
                webViewRef.get().getSettings().setJavaScriptEnabled(true);
                webViewRef.get().getSettings().setDomStorageEnabled(true);
                webViewRef.get().getSettings().setBuiltInZoomControls(false);
                webViewRef.get().getSettings().setAllowFileAccess(true);
                webViewRef.get().getSettings().setAppCacheEnabled(true);
                startBridgeMonitor();
            }
        });
    }

    @SuppressLint("AddJavascriptInterface")
    @TargetApi(Build.VERSION_CODES.M)
    private void setupMessageChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                if (messagePort != null) {
                    messagePort.close();
                    messagePort= null;
                }

                if (webViewRef == null || webViewRef.get() == null) {
                    return;
                }

                // Setup a message channel to receive messages from the webview on the looper thread
                WebMessagePort []ports = webViewRef.get().createWebMessageChannel();
                messagePort = ports[0];

                // Messages are delivered on the monitor's worker thread when it has a handler;
                // otherwise on the looper of the calling thread, which is the main thread because
                // this runs from a script result callback.
                Handler handler;
                if (workHandler != null && workHandler.getHandler() != null) {
                    handler = workHandler.getHandler();
                } else {
                    handler = new Handler();
                }
                messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(WebMessagePort port, @NonNull WebMessage message) {
                        // Each message body is parsed as a JSON object and handed to the bridge;
                        // malformed bodies are only logged.
                        if (message.getData() != null) {
                            try {
                                JSONObject msg = new JSONObject(message.getData());
                                if (jsBridge != null) {
                                    jsBridge.handleMessage(msg);
                                }
                            } catch (Exception ex) {
                                WalkMeLogger.logError(ex.toString());
                            }
                        }
                    }
                }, handler);

                // Send the other end to the javascript.
                // It will receive it in the message event.
                if (webViewRef != null && webViewRef.get() != null) {
                    webViewRef.get().postWebMessage(new WebMessage("_WM", new WebMessagePort[]{ports[1]}), Uri.EMPTY);
                }
            } else  {
                if (webViewRef != null && webViewRef.get() != null) {
                    webViewRef.get().addJavascriptInterface(jsBridge, "WMJsBridgeInterface");
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }
    }

    /**
     * Creates the worker if needed and posts a self-rescheduling check; each result arrives on the
     * main thread and the next run is queued on the worker one second later.
     */
    private void startBridgeMonitor() {

        if (workHandler == null)
            workHandler = new BackgroundWorker("WMJsBridge");

        bridgeCheckTask =  new Runnable() {
            @Override
            public void run() {
                // Kept so the result callback can tell whether this loop is still the current one.
                final Runnable self = this;
                WebBridgeManager.this.checkBridgeLoaded(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean isLoaded) {
                        // While the page lacks the bridge the scripts are reinjected on every tick
                        // and timers are marked off, so they are enabled again after a later
                        // successful load.
                        if (!isLoaded) {
                            injectScripts();
                            timersEnabled = false;
                        } else if (!bridgeLoaded) {
                            SdkSettings.setHybridApp(true);
                            EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED", null);
                            setupMessageChannel();
                        }

                        bridgeLoaded = isLoaded;
                        if (webViewRef == null || webViewRef.get() ==  null ||
                            !ScreenUtils.isAttachedToWindow(webViewRef.get())) {
                            stopBridgeMonitor();
                            killBridge();
                            return;
                        }

                        // Repeated each tick until the page confirms timers; the page's logging is
                        // set to match the current logger flag.
                        if (!timersEnabled && isLoaded) {
                            enableTimers();
                            evaluateScript("enableLogging", WalkMeLogger.isEnabled(), null);
                        }
                        // A stopped monitor nulls bridgeCheckTask and a restarted one replaces it,
                        // so an older loop stops rescheduling itself here.
                        if (workHandler != null && bridgeCheckTask == self)
                            workHandler.postDelayed(bridgeCheckTask, 1000);


                    }
                });
            }
        };

        if (workHandler != null)
            workHandler.post(bridgeCheckTask);

    }

    /**
     * Quits the worker thread and drops the task reference, which ends the rescheduling loop.
     */
    private void stopBridgeMonitor() {
        if (workHandler != null) {
            workHandler.quit();
        }
        workHandler = null;
        bridgeCheckTask = null;

    }

    /**
     * Loads four scripts by key using the application context, falling back to the shared app
     * context, then evaluates them on the view's thread.
     */
    private void injectScripts() {
        try {

            if (webViewRef == null || webViewRef.get() == null) {
                return;
            }

            Context ctx = ABBI.getApp();
            if (ctx != null) {
                ctx = ctx.getApplicationContext();
            } else {
                ctx = AppContext.getInstance().getContext();
            }
            if (ctx == null) {
                return;
            }

            final String utilsLib = ConfigStore.getContent(ctx, "wmm_js_utils_lib");
            final String appPlugin = ConfigStore.getContent(ctx, "wm_js_app_plugin");
            final String walkmeWeb = ConfigStore.getContent(ctx, "wm_js_walkme_web");
            final String nativeBridge = ConfigStore.getContent(ctx, "wm_js_native_bridge_android");
            webViewRef.get().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Nothing is injected unless both the utilities library and the main web
                        // script are present; they run first, in that order, followed by the
                        // optional plugin and native bridge scripts, each skipped when empty or
                        // the text null.
                        if (TextUtils.isEmpty(walkmeWeb) || walkmeWeb.equals("null") ||
                            TextUtils.isEmpty(utilsLib) || utilsLib.equals("null"))  {
                            return;
                        }

                        if (webViewRef == null || webViewRef.get() == null) {
                            return;
                        }

                        ViewUtils.evaluateJs(webViewRef.get(), utilsLib);
                        ViewUtils.evaluateJs(webViewRef.get(), walkmeWeb);

                        if (!TextUtils.isEmpty(appPlugin) && !appPlugin.equals("null") && webViewRef.get() != null){
                            ViewUtils.evaluateJs(webViewRef.get(), appPlugin);
                        }

                        if (!TextUtils.isEmpty(nativeBridge) && !nativeBridge.equals("null") && webViewRef.get() != null){
                            ViewUtils.evaluateJs(webViewRef.get(), nativeBridge);
                        }
                    } catch (Exception ex) {
                        WalkMeLogger.logError("failed to handle with function run " + ex.getMessage());
                    }

                }
            });
        } catch (Exception ex) {
            WalkMeLogger.logError("failed to inject all scripts " + ex.getMessage());
        }
    }

    /**
     * The flag is set before the asynchronous call so repeated calls do not resend it; the page's
     * answer then decides it, and anything but "true", or a null result that throws inside the
     * try, leaves it false.
     */
    private void enableTimers() {
        if (timersEnabled) {
            return;
        } else {
            timersEnabled = true;
        }
        evaluateScript("enableTimers", true, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(@NonNull String s) {
                try {
                    timersEnabled = s.equals("true");
                } catch (Exception ex) {
                    WalkMeLogger.logError(ex.toString());
                    timersEnabled = false;
                }
            }
        });
    }

    /**
     * Asks the page to tear the bridge down, then clears the view reference and tells the bridge
     * object it was unloaded; with no view attached the callback runs at once with null and still
     * does this.
     */
    private void killBridge() {
        evaluateScript("killBridge", null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                WalkMeLogger.logDebug("killBridge: " +s);
                webViewRef = null;
                if (jsBridge != null)
                    jsBridge.onBridgeUnloaded();
            }
        });
    }

    /**
     * Coordinates are converted from pixels to dp before being sent, and a fresh campaign with an
     * empty element description is built so the snapshot has somewhere to be stored.
     */
    public void requestElementAtTouch(int x, int y, @NonNull final WebBridgeManager.ElementCallback callback) {
        if (!bridgeLoaded) {
            callback.onEmpty();
            return;
        }
        try {
            JSONObject request = new JSONObject();
            int pX = ViewUtils.pxToDp(x);
            int pY = ViewUtils.pxToDp(y);
            request.put("x", pX);
            request.put("y", pY);
            evaluateScript("elementDescriptionForTouch", request, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(@NonNull String msg) {
                    if (TextUtils.isEmpty(msg) || msg.equals("null")) {
                        callback.onEmpty();
                    } else {
                        // The snapshot combines the page's JSON with the view's position in its
                        // window.
                        ElementSnapshot snapshot = new ElementSnapshot(msg, ScreenUtils.getLocationInWindowSafe(webViewRef));
                        CampaignItem plan = new CampaignItem();
                        plan.setExperienceData(new ElementDescription());
                        plan = attachElement(plan, snapshot);
                        callback.onResult(plan);
                    }
                    WalkMeLogger.logDebug("elementDescriptionForTouch: " + msg);
                }
            });
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.toString());
        }
    }

    /**
     * The key travels as a string and the stored description is sent only when the plan has one; a
     * JSON error is logged and the request still goes out with the fields already added.
     */
    public void findElement(final long elemKey, @NonNull final CampaignItem plan, boolean scrollAllowed, @NonNull final WebBridgeManager.ElementCallback callback) {
        if (!bridgeLoaded) {
            callback.onEmpty();
            return;
        }

        JSONObject request = new JSONObject();
        try {
            if (plan.getExperienceData() != null &&
                    plan.getExperienceData().getWebElemDesc() != null) {
                request.put("elemDesc", plan.getExperienceData().getWebElemDesc().getDesc());
            }
            request.put("elemKey", Long.toString(elemKey));
            request.put("scrollAllowed", scrollAllowed);
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.toString());
        }
        evaluateScript("findElement", request, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(@NonNull String msg) {
                try {
                    if (TextUtils.isEmpty(msg) || msg.equals("null")) {
                        callback.onEmpty();
                    } else {
                        ElementSnapshot rs = new ElementSnapshot(msg, ScreenUtils.getLocationInWindowSafe(webViewRef));
                        CampaignItem result = attachElement(plan, rs);
                        callback.onResult(result);
                        WalkMeLogger.logDebug("found Element: " + msg);
                    }
                } catch (Exception ex) {
                    WalkMeLogger.logError(ex.toString());
                }
            }
        });
    }

    /**
     * Requires a loaded bridge, a non-null element and a non-null key; otherwise returns without
     * registering the listener.
     */
    public void trackElement(@Nullable ElementSnapshot element, @NonNull WMJsBridgeInterface.ElementListener listener) {
        if (!bridgeLoaded || jsBridge == null) {
            return;
        }
        if (element == null) return;
        try {
            String key = element.getKey();
            if (key == null) return;

            // add this script only when we have no listeners
            if (jsBridge.getElementListenersCount(key) == 0) {
                evaluateScript("trackElement", element.toJson(), null);
            }
            jsBridge.addElementListener(key, listener);
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.toString());
        }
    }

    /**
     * The step callback gets onFinished when the bridge is not loaded or the page returns nothing;
     * otherwise it gets the snapshot and the hasParent flag read from the same JSON, defaulting to
     * true.
     */
    public void requestParentElement(@NonNull final StepNavigator.WebStepCallback callback) {
        if (!bridgeLoaded) {
            callback.onFinished();
            return;
        }
        try {
            evaluateScript("parentElementDescriptionForLastCapturedElement", null,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(@NonNull String msg) {
                            try {
                                if (TextUtils.isEmpty(msg) || msg.equals("null")) {
                                    callback.onFinished();
                                } else {
                                    ElementSnapshot snapshot = new ElementSnapshot(msg, ScreenUtils.getLocationInWindowSafe(webViewRef));
                                    JSONObject description = new JSONObject(msg);
                                    callback.onStep(snapshot, description.optBoolean("hasParent", true));
                                }
                            } catch (Exception ex) {
                                WalkMeLogger.logError(ex.getMessage());
                            }
                            WalkMeLogger.logDebug("elementDescriptionForTouch: " + msg);
                        }
                    });
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.toString());
        }
    }

    public void addClickListener(WMJsBridgeInterface.ClickListener listener) {
        if (jsBridge != null) {
            jsBridge.addClickListener(listener);
        }
    }
    public void addScreenListener(@NonNull WMJsBridgeInterface.ScreenListener listener) {
        if (jsBridge != null) {
            jsBridge.addScreenListener(listener);
        }
    }


    /**
     * A null view or the one already attached is ignored; a new view replaces the weak reference
     * and bridge object, clears both flags and starts configuration, which starts a new monitor.
     */
    public void attachWebView(@Nullable WebView webView) {
        if (webView == null) {
            return;
        }
        if (webViewRef != null && webView == webViewRef.get()) {
            return;
        }

        webViewRef = new WeakReference<>(webView);
        jsBridge = new WMJsBridgeInterface(webView);
        bridgeLoaded = false;
        timersEnabled = false;
        configureWebView();
    }

    /**
     * Like findElement but flags the request for segmentation; it calls back only when the page
     * returns an element, staying silent when the bridge is not loaded or nothing is found.
     */
    public void findElementByKey(String key, @NonNull final CampaignItem plan, @NonNull final WebBridgeManager.ElementCallback callback) {
        if (!bridgeLoaded) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            if (plan.getExperienceData() != null &&
                    plan.getExperienceData().getWebElemDesc() != null) {
                request.put("elemDesc", plan.getExperienceData().getWebElemDesc().getDesc());
            }
            request.put("elemKey", key);
            request.put("usedForSegmentation", true);
            evaluateScript("findElement", request, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(@NonNull String msg) {
                    if (TextUtils.isEmpty(msg) || msg.equals("null")) {
                        return;
                    }
                    ElementSnapshot snapshot = new ElementSnapshot(msg, ScreenUtils.getLocationInWindowSafe(webViewRef));
                    CampaignItem newPlan = attachElement(plan, snapshot);
                    callback.onResult(newPlan);
                    WalkMeLogger.logDebug("found Element: " + msg);
                }
            });
        } catch (JSONException ex) {
            WalkMeLogger.logError(ex.toString());
        }
    }

    /**
     * Mirrors trackElement: the page is told to stop tracking only once the last listener for a
     * non-null key has been removed.
     */
    public void removeElementListener(@Nullable String key, @NonNull WMJsBridgeInterface.ElementListener listener) {
        if (!bridgeLoaded || jsBridge == null) {
            return;
        }
        try {
            jsBridge.removeElementListener(key, listener);
            if (key != null && jsBridge.getElementListenersCount(key) == 0) {
                JSONObject request = new JSONObject();
                request.put("elemKey", key);
                evaluateScript("untrackElement", request, null);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.toString());
        }
    }

    /**
     * Sends the boolean straight to the page; the result is only logged.
     */
    public void setCaptureClicks(final boolean capture) {
        try {
            evaluateScript("captureClicks", capture, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    try {
                        WalkMeLogger.logDebug("captureClicks set to " + capture);
                    } catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.toString());
        }
    }

    public void removeClickListener(WMJsBridgeInterface.ClickListener listener) {
        if (jsBridge != null) {
            jsBridge.removeClickListener(listener);
        }
    }

    public void removeScreenListener(@NonNull WMJsBridgeInterface.ScreenListener listener) {
        if (jsBridge != null) {
            jsBridge.removeScreenListener(listener);
        }
    }

}
