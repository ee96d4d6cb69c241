/*
 * Coordinates the SDK lifecycle through static entry points, most of which queue their work on
 * ThreadRunner. Starting builds the single AbbiCore instance, fetches app data from
 * AnalyticsManager (or from the offline "APP_DEF" cache on failure), and hands the parsed
 * definition to AppContext. Static state shared by every call decides which calls take effect: the
 * application reference, the instance, the stopped flag, and a pending campaign key with its deep
 * link. Campaign triggers that arrive before promotion data exists are parked, then replayed when
 * the bus posts "walkme.sdk.DATA_FETCHED". stop sets stopped, so most later calls return early
 * until startWithOptions clears it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is kept, in the static instance field. It exists to receive bus events; all
 * other behaviour is static.
 */
public class AbbiCore implements EventBus.BusListener {

    /**
     * Guards only the lazy reflective lookup in findApplication, not the other static fields.
     */
    private static final Object lock = new Object();
    /**
     * Volatile so the unlocked first read in findApplication sees a value written by another
     * thread. It is written by the constructor, setApplication and the reflective lookup.
     */
    @Nullable private static volatile Application application;
    /**
     * Non-null once startSdk has built an instance. startSdk returns early while it is set and
     * stopped is false, and restart and stop refuse to run while it is null.
     */
    @Nullable private static AbbiCore instance;
    /**
     * Set true only at the end of a stop that completes. It is cleared by startWithOptions and by
     * startSdk after building a new instance, and most entry points check it first.
     */
    private static boolean stopped = false;


    /**
     * Set by triggerCampaignInternal when promotion data is not loaded yet. Only the latest
     * trigger is kept: a second early trigger overwrites the first. onEvent consumes and clears
     * it.
     */
    @Nullable
    private static String pendingCampaignKey;
    /**
     * Deep link paired with pendingCampaignKey; it is null when the parked trigger had none.
     */
    @Nullable private static String pendingDeepLink;

    /**
     * Called only from startSdk. The DATA_FETCHED subscription is what lets parked campaign
     * triggers be replayed in onEvent.
     */
    public AbbiCore(String key, String secret, @NonNull Application app) {
        application = app;
        Log.i(ABBI.class.getName(), "ABBI_SDK | Started with SDK (v" + UserData.getInstance().getSdkVersion() + ") with app " +
                UserData.getInstance().getAppName() + " (v" + UserData.getInstance().getAppVersion() + ") with app key " + key);
        AppContext.getInstance().startInspector(key, secret, app);
        EventBus.getInstance().subscribe(this, "walkme.sdk.DATA_FETCHED");
    }

    /**
     * Get the instance of the app..
     *
     * @return Application
     */
    @Nullable
    public static Application findApplication() {

        // Double-checked locking: the volatile field is read once without the lock, and the lock
        // is taken only when it is null.
        Application resultApp = application; // Re-use the volatile object variable.

        if (resultApp == null) {
            try {
                synchronized (lock) {
                    // Re-read under the lock so that two threads racing here do only one
                    // reflective lookup.
                    resultApp = application;

                    if (resultApp == null) {
                        application = resultApp = getApplicationReflectively();
                    }
                }
            } catch (Exception ex) {
                // Any reflection failure leaves application null and makes this call return null;
                // the next call tries the lookup again.
                WalkMeLogger.logWarning("Failed get APP from Reflection..");
            }
        }

        return resultApp;
    }

    /**
     * Calls the static ActivityThread.currentApplication through reflection, which is why the
     * receiver passed to invoke is null. It throws if the class or method is missing or the call
     * fails, and callers catch that.
     */
    @NonNull
    private static Application getApplicationReflectively() throws Exception {

        Class<?> cls = Class.forName("android.app.ActivityThread");
        Method method = cls.getMethod("currentApplication");

        return (Application) method.invoke(null, (Object[]) null);

    }

    /**
     * Enter a Special action command to execute the special action given.
     *
     * @param command integer object.
     */
    public static void applyDebugCommand(int command) {
        // The stopped check happens when this is called, so commands applied after a stop are
        // ignored.
        if (stopped) {
            return;
        }
        String environment;
        // Only codes 1111 and 0 break out of the switch to set an environment; every other known
        // code does its own action and returns, and unknown codes do nothing. For example, 1739
        // sets WalkMeLogger.enabled and returns without touching the environment.
        switch (command) {
            case 1111:
                environment = "STAGING";
                break;
            case 0:
                environment = "QA";
                break;
            case 9999:
                WalkMeLogger.logWarning("ABBI_SDK | Happy moment flag enabled");
                RealtimeSampler.getInstance().bypassRealtimeAlgo();
                return;
            case 8888:
                AppContext.getInstance().resetSession();
                return;
            case 1739:
                WalkMeLogger.enabled = true;
                WalkMeLogger.logWarning("ABBI_SDK | Logs enabled");
                return;
            case 1578:
                SdkSettings.setDebugMode(true);

                return;

            default:
                return;
        }
        // Reached only from the 1111 ("STAGING") and 0 ("QA") cases.
        ApiClient.setEnvironment(environment);
    }

    /**
     * Sets the listener that is notified about campaign info.
     *
     * @param infoListener WMCampaignInfoListener object.
     */
    static void setCampaignInfoListener(final ABBI.WMCampaignInfoListener infoListener) {
        // The listener is set inside a posted task, so stopped is checked when the task runs, not
        // when this method is called.
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                WalkMeLogger.logWarning("ABBI_SDK | Campaign info delegate was set");
                CampaignDecider.getInstance().setCampaignInfoListener(infoListener);
            }
        });
    }

    /**
     * Start SDK
     *
     * @param options WMStartOptions object.
     */
    public static void startWithOptions(@NonNull final WMStartOptions options) {
        // Cleared synchronously before posting, so the setters queued by the task below pass their
        // own stopped checks when they run.
        stopped = false;
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                // Options are applied before the start call so that the environment, URLs and
                // settings are in place when startSdk posts its own task. Each option that is null
                // is skipped.
                if (options.getApplicationType() != null) {
                    applyDebugCommand(options.getApplicationType().getValue());
                }
                if (options.getCampaignInfoListener() != null) {
                    setCampaignInfoListener(options.getCampaignInfoListener());
                }
                if (options.getEventFilters() != null) {
                    setEventFilters(options.getEventFilters());
                }
                // A self-hosted URL takes precedence. The proxy gateway is used only when no
                // self-hosted URL is given, and the certificate option only matters together with
                // a self-hosted URL.
                if (options.getSelfHostedURL() != null) {
                    if (options.shouldAcceptSelfSignedCertificate()) {
                        TrustAllCertificates.installTrustAll();
                    }
                    ApiClient.setSelfHostedUrl(options.getSelfHostedURL());
                } else if (options.getProxyGatewayURL() != null) {
                    ApiClient.setProxyGatewayUrl(options.getProxyGatewayURL());
                }
                if (options.getAutomationEnabled() != null) {
                    SdkSettings.setSdkEnabled(options.getAutomationEnabled());
                }
                if (options.isPowerModeEnabled() != null) {
                    AppContext.getInstance().setPromoEnabled(options.isPowerModeEnabled());
                }
                if (options.getSessionTimeout() != null) {
                    SdkSettings.setFetchInterval(options.getSessionTimeout());
                }
                // getApp wins over getActivity. If neither is set, the options are applied but the
                // SDK is not started.
                if (options.getApp() != null) {
                    startSdk(options.getAppKey(), options.getAppSecret(), options.getApp());
                } else if (options.getActivity() != null) {
                    startWithActivity(options.getAppKey(), options.getAppSecret(), options.getActivity());
                }
            }
        });
    }

    /**
     * The cast throws ClassCastException if the context is not an Application. This method
     * synchronizes on the class, not on lock.
     */
    public static synchronized void setApplication(Context context) {
        application = (Application) context;
    }

    /**
     * Triggers the campaign registered under the given key.
     *
     * @param campaignKey string object.
     */
    public static void triggerCampaign(final String campaignKey) {
        if (stopped) {
            return;
        }
        // Only the stopped check runs synchronously; the lookup and launch happen later in a
        // posted task.
        triggerCampaignInternal(campaignKey, null);
    }

    /**
     * No stopped check, so attributes are still recorded after a stop.
     */
    static void setUserAttribute(final String attributeKey, @Nullable final Object attributeObject) {
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                WalkMeLogger.logWarning("ABBI_SDK | User attribute was set\nKey = " + attributeKey + "\nValue = " +
                        (attributeObject != null ? attributeObject.toString() : "null"));
                UserData.getInstance().getAttributes().setAttribute(attributeKey, attributeObject);
            }
        });
    }

    /**
     * Triggers the campaign registered under the given key with a deep link.
     *
     * @param campaignKey string object.
     * @param deepLink    string object.
     */
    public static void triggerCampaignWithUrl(final String campaignKey, final String deepLink) {
        if (stopped) {
            return;
        }
        triggerCampaignInternal(campaignKey, deepLink);
    }

    /**
     * The activity is recorded before startSdk posts its task, so AppContext already knows the
     * current activity when the start runs.
     */
    public static void startWithActivity(@NonNull String appKey, @NonNull String appSecret, @NonNull Activity activity) {
        AppContext.getInstance().setCurrentActivity(activity);
        startSdk(appKey, appSecret, activity.getApplication());
    }

    public static void startSdk(@NonNull final String key, @NonNull final String secret, @NonNull final Application app) {

        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {

                // Managed app restrictions are read first. wmSDKDisabled set to true aborts the
                // whole start, and a non-empty wmSDKOrg is recorded both as an attribute and as
                // the SDK origin. Any exception, for example a missing service, is logged and the
                // start continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        RestrictionsManager myRestrictionsMgr = (RestrictionsManager) app.getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
                        Bundle restrictions = myRestrictionsMgr.getApplicationRestrictions();
                        if (restrictions.getBoolean("wmSDKDisabled", false)) {
                            return;
                        }

                        String WMSDKOrg = restrictions.getString("wmSDKOrg", null);
                        if (!TextUtils.isEmpty(WMSDKOrg)) {
                            // setUserAttribute posts another task, so this attribute is written
                            // after the current start task finishes.
                            setUserAttribute("wmSDKOrg", WMSDKOrg);
                            UserData.getInstance().setSdkOrigin(WMSDKOrg);
                        }

                    } catch (Exception ex) {
                        WalkMeLogger.logError(ex.getMessage());
                    }
                }

                // A live instance makes repeated starts no-ops. After a stop, stopped is true, so
                // a fresh instance is built.
                if (instance != null && stopped == false)
                    return;
                if (key.isEmpty() || secret.isEmpty()) {
                    Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't start SDK with empty app key or secret");
                    return;
                }

                // The constructor subscribes to DATA_FETCHED before the fetch starts, and stopped
                // is cleared only after both steps.
                instance = new AbbiCore(key, secret, app);
                fetchAppData();
                stopped = false;

            }
        });


    }

    /**
     * The URL is set synchronously, before startSdk posts its task, so the fetch already uses it.
     */
    public static void startSdkWithUrl(@NonNull String key, @NonNull String secret, @NonNull String url, @NonNull Application app) {
        ApiClient.setSelfHostedUrl(url);
        startSdk(key, secret, app);
    }

    /**
     * A null attribute map becomes an empty HashMap before it reaches OnboardingGoals; null or
     * empty goals are logged and dropped.
     */
    public static void sendGoal(@Nullable final String goal, @Nullable final Map attributes, String publicKey) {
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                if (goal == null || goal.isEmpty()) {
                    Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Can't send empty goal");

                    WalkMeLogger.logWarning("ABBI_SDK | Error | Can't send empty goal");

                    return;
                }
                WalkMeLogger.logWarning("ABBI_SDK | Send goal with name: " + goal);
                OnboardingGoals.getInstance().sendGoal(goal, attributes == null ? new HashMap<String, String>() : attributes, publicKey);
            }
        });
    }

    static void setEventFilters(final List<String> events) {
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                WalkMeLogger.logWarning("ABBI_SDK | setEventsFilter : " + events);
                AppContext.getInstance().setEventFilters(events);
                if (stopped) {
                    return;
                }
                WalkMeLogger.logWarning("ABBI_SDK | setEventsFilter : " + events);
                AppContext.getInstance().setEventFilters(events);
            }
        });
    }

    /**
     * Sets several user attributes at once.
     *
     * @param objectMap map of objects.
     */
    static void setUserAttributes(@Nullable final Map<String, Object> objectMap) {
        // A null map is only logged; nothing is stored.
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                WalkMeLogger.logWarning("ABBI_SDK | User attributes were set\nAttributes = " + (objectMap != null ? objectMap.toString() : "null"));
                if (objectMap != null) {
                    UserData.getInstance().getAttributes().setAttributes(objectMap);
                }
            }
        });
    }

    /**
     * Teardown and refetch without a new instance, so the existing bus subscription stays in
     * place.
     */
    public static void restart(final boolean checkPageTime) {

        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                if (instance == null) {
                    Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart because SDK is not enabled yet");
                    return;
                }
                // pageDuration is compared against 60.0. Passing checkPageTime false, as
                // setLanguage does, skips this wait.
                if (UserData.getInstance().getPageDuration() < 60.0 && checkPageTime) {
                    Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Restart SDK is possible only after 60 seconds from app start");
                    return;
                }

                // Blocks while power mode is active, unless the connection state machine is
                // retrying.
                if (ConnectionStateMachine.getInstance().isActive() && !ConnectionStateMachine.getInstance().isRetrying()) {
                    Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart SDK when power mode is on");
                    return;
                }


                Log.i(ABBI.class.getName(), "ABBI_SDK | Restarting SDK");
                // Sampling stops first, then context and singletons are reset and the connection
                // stopped. fetchAppData then starts a new fetch, and the sampler is reset last.
                RealtimeSampler.getInstance().stopSampling();
                AppContext.getInstance().shutdown();
                UserData.reset();
                AnalyticsManager.reset();
                OnboardingGoals.reset();
                PromotionManager.getInstance().reset();
                ConnectionStateMachine.getInstance().stop();
                ElementStateManager.resetInstance();
                fetchAppData();
                RealtimeSampler.getInstance().reset();
            }
        });
    }




    /**
     * Returns the field as it stands, without the reflective fallback that findApplication uses.
     */
    @Nullable
    public static Application getApplication() {
        return application;
    }

    private static void fetchAppData() {
        try {
            // On success the response goes to processAppData together with its headers. On failure
            // the cached definition is loaded only when the failure carries no JSON body.
            AnalyticsManager.getInstance().getIsSDKEnabled(new ResponseCallback() {

                @Override
                public void onSuccess(@NonNull JSONObject appData, @NonNull Map<String, List<String>> headers) {
                    processAppData(appData, headers, false);
                }

                @Override
                public void onFailure(@Nullable JSONObject obj, @Nullable Error error) {
                    WalkMeLogger.logError("Offline mode, loading app data from file");
                    if (obj == null) {
                        loadOfflineAppData();
                    }
                }
            });
        } catch (Exception exception) {
            WalkMeLogger.logError("Failed. error: %s", exception.getMessage());
        }
    }

    /**
     * Reads the last stored definition. A read error or a missing entry leaves nothing to process.
     */
    private static void loadOfflineAppData() {
        JSONObject lastAppDef = null;
        try {
            lastAppDef = OfflineCache.getInstance().getJson("APP_DEF");
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }

        if (lastAppDef != null) {
            // Offline data has no headers, and isOfflineFile true is passed through to AppContext.
            processAppData(lastAppDef, null, true);
        }

    }

    /**
     * Builds the definition model, stores resource configs, applies debug settings from headers
     * and the promo store, then either applies the config or shuts the inspector down when the app
     * is disabled. The outer catch logs any failure, including one from the model constructor.
     */
    private static void processAppData(@NonNull final JSONObject appData, @Nullable Map<String, List<String>> headers, boolean isOfflineFile) {
        try{
        final AppDefinitionModel appConfig = new AppDefinitionModel(appData);
        // Pending events are set before the enabled check, so they are recorded even for a
        // disabled config.
        UserData.getInstance().setPendingEvents(appConfig);

        try {
            Application application = findApplication();
            if (application != null) {
                // getJSONObject throws JSONException when "__ctx__" is missing, which the catch
                // below logs. resources may be null because optJSONObject returns null for an
                // absent key.
                JSONObject resources = appData.getJSONObject("__ctx__").optJSONObject("resources");

                ConfigStore.saveConfigs(application, resources);
            }

        } catch (JSONException e) {
            WalkMeLogger.logException(e);
            WalkMeLogger.logError("Failed to parse resources: %s", e.getMessage());
        }

        try {

            String debug = HeaderUtils.getHeader(headers, "x-abbi-debug");
            String ucls = HeaderUtils.getHeader(headers, "x-abbi-ucls");

            if (ucls != null) {
                UserData.getInstance().setUserClass(ucls);
            }

            // The presence of the x-abbi-debug header, whatever its value, runs the 9999 command
            // and then the 1739 command.
            if (debug != null) {
                applyDebugCommand(9999);
                applyDebugCommand(1739);
            }

            // The cast throws ClassCastException if the stored value is not a Boolean, which the
            // surrounding catch logs.
            Boolean debugFromPm = (Boolean) PromoStore.getInstance().getCommonValue("WalkMeUser", "debug_from_pm");

            if (debugFromPm != null && debugFromPm) {
                applyDebugCommand(1739);
            }

        } catch (Exception e) {
            WalkMeLogger.logException(e);
            WalkMeLogger.logError("Failed to parse resources: %s", e.getMessage());
        }


        if (appConfig.isEnabled()) {
            WalkMeLogger.logWarning("SDK is enabled. Start gathering data..");

            // Pending user attributes are sent first unless "users" events are blocked.
            // applyAppData runs from both callbacks, so the config is applied whether or not the
            // send succeeds.
            if (!UserData.getInstance().getAttributes().isPendingEmpty() && !AppContext.getInstance().getBlockedEvents().contains("users")) {
                AnalyticsManager.getInstance().sendUsers(new ResponseCallback() {
                    @Override
                    public void onSuccess(@Nullable JSONObject object, Map<String, List<String>> responseHeaders) {
                        applyAppData(appConfig, isOfflineFile, appData);
                    }

                    @Override
                    public void onFailure(@Nullable JSONObject object, @Nullable Error error) {
                        applyAppData(appConfig, isOfflineFile, appData);
                    }
                });
            } else {
                applyAppData(appConfig, isOfflineFile, appData);
            }

        } else {
            AppContext.getInstance().stopInspector();
            // This refers to the static field, because the local application variable above
            // belongs to the earlier try block.
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(AppContext.getInstance());
            }

            //noinspection ConstantConditions
            if (appData.getJSONObject("__ctx__") != null) {
                Log.i(ABBI.class.getName(), "ABBI_SDK | Error | Can't get data because SDK is disabled");
                WalkMeLogger.logError("ABBI_SDK | Error | Can't get data because SDK is disabled");
            }

        }
        }catch (Exception ex){
            WalkMeLogger.logError("Failed. error: %s", ex.getMessage());
        }


    }

    /**
     * The raw JSON is saved under "APP_DEF" after every application, including data that itself
     * came from the cache, so a later offline start uses the last definition applied.
     */
    private static void applyAppData(AppDefinitionModel appConfig, boolean isOfflineFile, @NonNull JSONObject appData) {
        AppContext.getInstance().setAppData(appConfig, isOfflineFile);
        OfflineCache.getInstance().saveSecured("APP_DEF", appData.toString());
    }


    /**
     * No stopped check; the identity is set even after a stop.
     */
    static void setUserId(@NonNull final String userId) {
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                WalkMeLogger.logWarning("ABBI_SDK | User ID was set to: " + userId);
                UserData.getInstance().identifyUser(userId);
            }
        });
    }

    /**
     * Writes straight into the session attribute map, without logging and without a stopped check.
     */
    static void setPrivateUserAttribute(final String attributeKey, @Nullable final Object attributeObject) {
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                UserData.getInstance().getAttributes().getSessionAttributes().put(attributeKey, attributeObject);
            }
        });
    }

    /**
     * Runs on ThreadRunner. Without promotion data it parks the trigger for onEvent; otherwise it
     * launches the first promotion listed under the key.
     */
    private static void triggerCampaignInternal(final String campaignKey, final @Nullable String deepLink) {
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                WalkMeLogger.logWarning("ABBI_SDK | Triggered campaign with key: " + campaignKey);
                try {
                    // Promotions are not loaded yet, so the trigger is parked. A later trigger
                    // overwrites an earlier parked one.
                    if (!PromotionManager.getInstance().hasPromoData()) {

                            WalkMeLogger.logDebug("Downloading Promotions, Can't show promotion yet");
                        pendingCampaignKey = campaignKey;
                        pendingDeepLink = deepLink;
                        return;
                    }

                    PromoDataSet promoSet = PromotionManager.getInstance().getPromoSet();

                    // Also returns while the connection state machine is active and not retrying.
                    if (TextUtils.isEmpty(campaignKey) || (ConnectionStateMachine.getInstance().isActive() && !ConnectionStateMachine.getInstance().isRetrying())) {
                        WalkMeLogger.logError("ABBI_SDK | Error | Can't show campaign with empty trigger");
                        return;
                    }

                    if (promoSet == null || !promoSet.getPromotionsByKey().containsKey(campaignKey)) {
                        WalkMeLogger.logError("ABBI_SDK | Error | Can't show campaign with key " + campaignKey + " because key does not exist");
                        return;
                    }

                    // Only the first promotion under the key is used.
                    List<WMPromotionObject> promotionObjects = promoSet.getPromotionsByKey().get(campaignKey);

                    if (promotionObjects == null || promotionObjects.isEmpty()) {
                        return;
                    }


                    if (!TextUtils.isEmpty(deepLink)) {

                        WalkMeLogger.logWarning("Campaign %s triggered with key %s with deep link %s",promotionObjects.get(0).getPromotionId(), campaignKey, deepLink);
                        JSONObject startObject = new JSONObject()
                                .put("promotion_id", promotionObjects.get(0).getPromotionId())
                                .put("url", deepLink);

                        String safeStartToken = SdkUtils.base64Encode(startObject.toString());

                        String uri = "abbi://safestart/" + safeStartToken;

                        LinkMatcher.openLink(uri, ActionConfig.ActionType.TRIGGER_API,0L, "");


                    } else {
                        // Without a deep link, the promotion is queued directly on CampaignDecider
                        // as a trigger-API action.
                        WalkMeLogger.logWarning("Campaign %s triggered with key %s",promotionObjects.get(0).getPromotionId(), campaignKey);
                        CampaignDecider.getInstance().setPending(promotionObjects.get(0).getPromotionId(), ActionConfig.ActionType.TRIGGER_API,0L, "", null);
                    }

                } catch (Exception e) {
                    // Covers JSONException from building the start object as well as failures in
                    // the managers.
                    WalkMeLogger.logWarning("ABBI_SDK | Error | Failed to launch trigger API campaign with key " + campaignKey);
                }
            }
        });
    }

    /**
     * Each key is posted as its own task. The values are read from the map now, when this method
     * is called.
     */
    static void setPrivateUserAttributes(@NonNull final Map<String, Object> objectMap) {
        try {
            for (final String key : objectMap.keySet()) {
                setPrivateUserAttribute(key, objectMap.get(key));
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to setPrivateUserAttributes " + " " + ", err " + e.getLocalizedMessage());
        }
    }

    /**
     * Runs synchronously, unlike most entry points. It requires an instance, at least 60 seconds
     * of page duration, and power mode being off.
     */
    public static void stop() {
        if(instance==null) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't stop because SDK is not enabled yet");
            return;
        }
        if(UserData.getInstance().getPageDuration() < 60.0) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | stop SDK is possible only after 60 seconds from app start");
            return;
        }
        try {

            // Any active state blocks the stop, even while retrying, which restart would allow.
            if (ConnectionStateMachine.getInstance().isActive()) {
                Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't stop SDK when power mode is on");
                return;
            }
            Log.i(ABBI.class.getName(), "ABBI_SDK | Stopping SDK");
            AnalyticsManager.getInstance().stopSession();
            // The destroy events are posted before user data and state are cleared.
            EventBus.getInstance().postEvent("walkme.sdk.DESTROY_ALL_CAMPAIGNS", null);
            EventBus.getInstance().postEvent("walkme.sdk.DESTROY_LAUNCHER_PROMOTION", null);
            UserData.clearInstance();
            ConnectionStateMachine.getInstance().stop();
            ElementStateManager.clearInstance();
            RealtimeSampler.getInstance().reset();
            AppContext.getInstance().stopInspector();
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(AppContext.getInstance());
            }
            // Set only after the whole teardown runs; an exception partway through leaves stopped
            // false.
            stopped = true;
            // Also switches logging off, which applyDebugCommand 1739 can turn back on only after
            // a new start.
            WalkMeLogger.enabled = false;
        } catch (Exception e) {
            WalkMeLogger.logError("ABBI_SDK | Failed to stop SDK " + e.getMessage());
        }
    }

    static void setScreenId(final String screenId) {
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                // The screen change is reported as a view transition through AnalyticsManager.
                WalkMeLogger.logWarning("ABBI_SDK | setScreenID : " + screenId);
                AnalyticsManager.getInstance().sendViewTransitionToView(screenId);
            }
        });
    }

    static void clearPrivateAttributes() {
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears only session (private) attributes; there is no stopped check.
                    UserData.getInstance().getAttributes().getSessionAttributes().clear();
                } catch (Exception e) {
                    WalkMeLogger.logError("Can't clearPrivateAttributes" + ", err " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * The parameter named screenId carries the language value. After storing it, restart(false) is
     * posted, which skips the 60-second wait.
     */
    static void setLanguage(final String screenId) {
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                WalkMeLogger.logWarning("ABBI_SDK | setLanguage : " + screenId);
                UserData.getInstance().setLanguage(screenId);
                restart(false);
            }
        });
    }

    /**
     * The stopped check and the bus post both happen synchronously on the caller's thread.
     */
    static void dismissCampaign() {
        if (stopped) {
            return;
        }
        WalkMeLogger.logWarning("ABBI_SDK | dismissCampaign");
        EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_STOP_CAMPAIGN", null);
    }

    @Override
    public void onEvent(@NonNull String key, Bundle bundle) {
        try {
            if (key.equals("walkme.sdk.DATA_FETCHED")) {
                // The parked trigger is replayed through triggerCampaignInternal and the fields
                // are cleared after it is queued. If promotion data is still missing when that
                // task runs, it parks the trigger again.
                if (pendingCampaignKey != null) {
                    triggerCampaignInternal(pendingCampaignKey, pendingDeepLink);
                    pendingCampaignKey = null;
                    pendingDeepLink = null;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("error handle broadcast Event " + e);
        }

    }
}
