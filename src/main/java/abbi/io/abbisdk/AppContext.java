/*
 * Acts as the SDK's single process-wide hub. It is a lazily created singleton that registers for
 * activity lifecycle callbacks and counts started activities to detect moves between foreground
 * and background, which it reports to the session tracker. App configuration arrives through
 * setAppData, which starts supporting services, rebuilds the goal tracker and filters, and creates
 * a new session tracker. setAppData then either restores promotions and translations from the
 * offline cache or fetches translations and then promotions from the server. startInspector must
 * run before lifecycle tracking begins, and shutdown undoes the session, inspector and
 * crash-handler setup.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppContext implements SessionTracker.SessionListener,
                            CrashMonitor.ActivityListener,
                            Application.ActivityLifecycleCallbacks {
    /**
     * getInstance reads this once into a local; volatile makes a fully built instance visible to
     * every thread that reads it.
     */
    @Nullable
    private static volatile AppContext instance = null;
    private static final Object mLock = new Object();
    /**
     * Started-minus-stopped activity count shared through a static field; -1 means no activity has
     * started yet, and reaching 0 on a stop marks the app as backgrounded.
     */
    private static int sessionDepth = -1;
    @Nullable
    private ActivityTracker inspector;
    @Nullable
    private AppDefinitionModel dataObject;
    @Nullable
    private GoalTracker powerMode;
    @NonNull
    private SimpleArrayMap<String, Boolean> activityFlags = new SimpleArrayMap<>();
    @Nullable
    private PromotionManager promotionManager = null;
    // receiver for configuration changes
    @NonNull
    private BroadcastReceiver configReceiver = new ConfigChangeReceiver();
    private boolean started = false;
    /**
     * True only between onSessionResumed and onSessionPaused; the crash handler sends an error log
     * only while it is true.
     */
    private boolean crashed = false;
    /**
     * Recorded from isChangingConfigurations on each pause, so the stop and start of a recreated
     * activity do not flip the background state.
     */
    private boolean changingConfigurations = false;
    private boolean inBackground = false;
    private boolean keyboardVisible = false;
    /**
     * When false, setAppData does not start the ConnectionStateMachine.
     */
    private boolean promoEnabled = true;
    /**
     * Captured in the constructor, before installCrashHandler replaces it, so crashes can be
     * passed on to it and shutdown can restore it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Nullable
    private SessionTracker sessionTracker = null;
    @NonNull
    private List <String> extraTriggers = new ArrayList<>();
    @NonNull
    private List<String> blockedEvents = new ArrayList<>();
    /**
     * Weak, so keeping the current activity does not hold it in memory; get() may return null at
     * any time.
     */
    @NonNull
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private AppContext () {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @NonNull
    public static AppContext getInstance() {
        // Fast path without locking; the second read under the lock stops two threads from both
        // constructing an instance.
        AppContext result = instance;
        if (result == null) {
            synchronized (mLock) {
                result = instance;
                if (result == null) {
                    instance = result = new AppContext();
                }
            }
        }

        return result;
    }

    // report the crash if needed, then pass it on to the previous handler
    private void handleUncaughtException(Thread thread, @NonNull Throwable throwable) {
        // Logging runs before anything else, so the throwable is recorded even if sending fails.
        WalkMeLogger.logThrowable(throwable);
        WalkMeLogger.logError("==ERR Failed to init handleUncaughtException "+throwable.getLocalizedMessage());
        try {
            if (crashed) {

                AnalyticsManager.getInstance().sendErrorLog(thread, throwable);
            }
            // Waits one second whether or not anything was sent; an interruption or send failure
            // jumps to the catch, and finally still runs.
            Thread.sleep(1000);
        } catch (final Exception e) {
            // the default handler is called below in any case
        } finally {
            // The crash is always passed on, either to the handler that existed when the singleton
            // was built or, if there was none, by ending the process with status 1.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            } else {
                System.exit(1);
            }
        }
    }

    /**
     * Collects the messages of promotions filtered by PMODE and posts them
     * for the simulate dialog.
     */
    private void showSimulateDialog(@NonNull JSONObject data) {
        try {
            // If "__ctx__" or "promotions" is absent, optJSONObject returns null and the chained
            // call throws; the outer catch logs it and nothing is posted.
            JSONObject JSONpromotions = data
                    .optJSONObject("__ctx__")
                    .optJSONObject("promotions");
            StringBuilder debugMessage = new StringBuilder();
            // A promotion without a "filter" object throws inside this try and ends the scan, but
            // messages collected up to that point are still posted.
            try {
                // go on all promotions, and for each that has PMODE filter with status: FILTER
                JSONArray keys = JSONpromotions.names();
                if (keys != null) {
                    for (int i = 0; i < keys.length(); i++) {
                        JSONObject promotion = JSONpromotions.optJSONObject((String) keys.get(i));
                        JSONObject filter = promotion.optJSONObject("filter")
                                .optJSONObject("pmode");
                        if (filter != null) {
                            String status = filter.optString("status");
                            // optString returns an empty string for a missing status, so equals
                            // cannot throw and only "FILTER" counts.
                            if (status.equals("FILTER")) {
                                String msg = filter.optString("msg");
                                // Each entry is "- " plus the message and two line separators; for
                                // example, two filtered promotions with messages a and b give "-
                                // a\n\n- b\n\n" on a "\n" platform.
                                debugMessage.append("- ").append(msg).append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WalkMeLogger.logException(e);
            }
            WalkMeLogger.logDebug("simulate dialog \n" + debugMessage);
            // No event is posted when no promotion was filtered.
            if (debugMessage.length() != 0) {
                Bundle bundle = new Bundle();
                bundle.putString("message", debugMessage.toString());
                EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", bundle);
            }

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }


    // breadth-first search of the view tree for a dialog title
    private boolean hasDialogTitle(View rootView) {
        List<View> viewsToCheck = new ArrayList<>();
        viewsToCheck.add(rootView);
        while (true) {
            // Takes the head of the list and appends children at the tail, so views are visited
            // level by level; the root itself is never tested, only its descendants.
            View view = viewsToCheck.remove(0);
            if (view instanceof ViewGroup) {
                ViewGroup v = (ViewGroup) view;
                for (int i = 0; i < v.getChildCount(); i++) {
                    View child = v.getChildAt(i);

                    // Matches on the child's toString text, which for a View starts with its class
                    // name.
                    if (child.toString().contains("com.android.internal.widget.DialogTitle")) {
                        return true;
                    }
                    viewsToCheck.add(child);
                }
            }
            if (viewsToCheck.isEmpty()) {
                break;
            }
        }
        return false;
    }

    /**
     * Only stops tracking; the inspector object is kept.
     */
    private void resetInspector() {
        if (this.inspector != null) {
            this.inspector.stopTracking();
        }
    }

    private void fetchMultiLanguage() {
        // Translations are requested only for a multi-language config with a URL; every path (no
        // request, failure or success) ends in fetchCampaigns, so promotions are always requested
        // after translations are settled.
        if (  dataObject != null &&
              dataObject.isMultiLanguage() &&
              dataObject.getMultilangUrl() != null) {
            WalkMeLogger.logWarning("Fetching multi language map");
            AnalyticsManager
                    .getInstance()
                    .getAppLanguages(dataObject.getMultilangUrl(), new ResponseCallback() {
                        @Override
                        public void onFailure(@Nullable JSONObject result, @Nullable Error error) {
                                WalkMeLogger.logError("Fetching multi language map - httpCallCompletedWithError");
                                // if something went wrong, let's try to get promos
                                fetchCampaigns();
                        }
                        @Override
                        public void onSuccess(@Nullable JSONObject result,
                                      Map<String, List<String>> headers) {
                            WalkMeLogger.logDebug("Fetching multi language map - httpCallCompletedWithOk");
                            if (result != null) {
                                // Assigned here so that a later failed promotions request can
                                // still reach its data set.
                                promotionManager = PromotionManager.getInstance();
                                TranslationManager.getInstance().load(result);
                                if (!ConnectionStateMachine.getInstance().isActive()) {
                                    // The translation response is cached only while the connection
                                    // state machine reports inactive.
                                    OfflineCache.getInstance().saveSecured("TRANSLATION_DATA", result.toString());
                                }
            	            }
                            fetchCampaigns();
                        }
                    });
        }
        else {
            fetchCampaigns();
        }
    }

    private void fetchCampaigns() {
        WalkMeLogger.logWarning("Fetching campaigns from server (getPromotions)");
        AnalyticsManager
                .getInstance()
                .getPromotions(new ResponseCallback() {
                @Override
                public void onFailure(@Nullable JSONObject result, @Nullable Error error) {
                    // A failure may arrive without a body; the empty object keeps the log line
                    // below from throwing.
                    if (result == null) {
                        result = new JSONObject();
                    }
                    WalkMeLogger.logError("httpCallCompletedWithError() promotion request went wrong. error: "+ result.toString());
                    // The data set is told fetching has finished even though no data came; this
                    // only happens if a PromotionManager was obtained earlier.
                    if (promotionManager != null) {
                        PromoDataSet campaingManager = promotionManager.getPromoSet();
                        if (campaingManager != null) {
                            campaingManager.notifyDataFetched();
                        }
                    }
                }
                @Override
                public void onSuccess(@NonNull JSONObject result,
                              Map<String, List<String>> headers) {
                    // Filter messages are posted before the data is applied; false marks server
                    // data, and the cache path in setAppData passes true.
                    showSimulateDialog(result);
                    promotionManager = PromotionManager.getInstance();
                    promotionManager.setPromoData2(result, false);
                }
            });
    }

    private void logAppData() {
        if (dataObject == null) {
            return;
        }
        // Each cap falls back to "Unknown" when the key is missing.
        String imps = dataObject
                .getCaps()
                .optString("max_session_imps", "Unknown");

        String tapi = dataObject
                .getCaps()
                .optString("max_session_api_imps", "Unknown");

        String timps = dataObject
                .getCaps()
                .optString("max_session_static_imps", "Unknown");

        String impsEVS = dataObject
                .getCaps()
                .optString("max_session_happy_moment_imps", "Unknown");

        WalkMeLogger.logWarning("App data loaded successfully:"
                + "\nMax impressions in a session: " + imps
                + "\nMax impressions of trigger API in a session: " + tapi
                + "\nMax impressions of static campaigns in a session: " + timps
                + "\nMax impressions of happy moment campaigns in a session: " + impsEVS
                + "\nPower mode number of taps: " + dataObject.getPowerModeTaps()
                + "\nPower mode duration of tap: " +  dataObject.getPowerModeInterval() + "\n");
    }


    /**
     * Each call replaces the config and the session tracker, and restarts or reloads the promotion
     * data.
     */
    public void setAppData(@NonNull AppDefinitionModel responseData, boolean cameFromCache) {
        dataObject = responseData;
        logAppData();
        if (promoEnabled)	{
            ConnectionStateMachine.getInstance().start();
        }
        ImageLoader.getInstance().init();
        FontCache.getInstance().initCache();
        // The goal tracker and filters are rebuilt only when the config has actions; otherwise any
        // earlier powerMode stays in place and is handed to the new session tracker.
        if (dataObject.getActions() != null) {
            // replace the previous power mode, if any
            if (this.powerMode != null) {
                // The old tracker stops sampling before it is dropped, so only one tracker samples
                // at a time.
                this.powerMode.stopSampling();
                this.powerMode = null;
            }
            // init power mode
            this.powerMode = new GoalTracker(dataObject);
            FilterBuilder filterBuilder = new FilterBuilder();
            filterBuilder.build(dataObject.getActions(), dataObject.getAttributes());
        }
        long sessionInterval = SdkSettings.getFetchInterval();
        long appConfigInterval = dataObject.getFetchInterval();
        sessionTracker = new SessionTracker(this, sessionInterval, appConfigInterval, powerMode);
        // Cached promotions are used only for a cached config while the connection machine is not
        // retrying; any other case fetches from the network and starts a new analytics session.
        if (cameFromCache && !ConnectionStateMachine.getInstance().isRetrying()) {
        	try {
	            JSONObject promoData = OfflineCache.getInstance().getJson("PROMOTION_DATA");
	            if (promoData != null) {
	                promotionManager = PromotionManager.getInstance();
	                // Cached translations are loaded before cached promotions are applied, the
	                // same order the network path follows.
	                JSONObject languages = OfflineCache.getInstance().getJson("TRANSLATION_DATA");
	                if (languages != null) {
	                    TranslationManager.getInstance().load(languages);
	                }
	                promotionManager.setPromoData2(promoData, true);
	            }
        	} catch (Exception e) {
        		// A failed cache read is only logged; no network fetch follows in that case.
        		WalkMeLogger.logError(e.getLocalizedMessage());
        	}
        } else {
            // get translations, then promos
            fetchMultiLanguage();
            AnalyticsManager.getInstance().startSession();
        }
    }

    public void setCurrentActivity(@Nullable Activity activity) {
        // A null argument is ignored, so the earlier reference is kept.
        if (activity != null) {
            currentActivity = new WeakReference<>(activity);
        }
    }

    /**
     * Registers this object for lifecycle callbacks and the configuration-change receiver, and
     * marks the SDK as started.
     */
    public void startInspector(String appId, String accountId, @NonNull Application app) {
        WalkMeLogger.logWarning("App Inspector Started");
        inspector = new ActivityTracker();
        app.registerActivityLifecycleCallbacks(this);
        started = true;
        // update SdkInfo with our account info
        SdkSettings.setIds(appId, accountId);
        app.registerReceiver(
                configReceiver,
                new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
        );
        // replay the lifecycle callbacks for an activity that is already known
        if (currentActivity.get() != null) {
            // Calls start before resume, the lifecycle order, so the activity is counted in
            // sessionDepth before the inspector starts tracking it.
            onActivityStarted(currentActivity.get());
            onActivityResumed(currentActivity.get());
        }
    }

    public void addExtraTriggers(List <String> extras) {
        // Appends to the existing list; duplicates are kept and nothing is ever removed here.
        extraTriggers.addAll(extras);
    }

    @Override
    public void onToggle(boolean inBackground) {
        // Stores the reported value as keyboard visibility, which isKeyboardVisible returns.
        this.keyboardVisible = inBackground;
    }

    public void stopInspector(){
        if (inspector != null) {
            inspector.stopTracking();
        }
    }

    public void setPromoEnabled(boolean promoEnabled) {
        this.promoEnabled = promoEnabled;
    }

    public void installCrashHandler() {
        // Replaces the process-wide default handler; the new handler chains to the one captured in
        // the constructor, not to whatever was installed at the time of this call.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, @NonNull Throwable throwable) {
                handleUncaughtException(thread, throwable);
            }
        });
    }

    @Nullable
    public AppDefinitionModel getAppConfig() {
        return dataObject;
    }

    @Nullable
    public Activity getCurrentActivity() {
        Activity result;
        // When the weak reference has been cleared, SdkUtils supplies the activity, and a non-null
        // result is cached for later calls.
        if (currentActivity.get() != null) {
            result = currentActivity.get();
        } else {
            result = SdkUtils.getCurrentActivity();
            setCurrentActivity(result);
        }
        return result;
    }

    /**
     * Counts one for the activity window plus one for each window root that contains a dialog
     * title; for example, an activity with one open dialog gives 2. It reads the window manager's
     * private fields by reflection to reach the list of root views.
     */
    public int getViewRootViewsCount() {
        int count = 1;
        try {
            Application app = ABBI.getApp();
            if (app != null) {
                Object windowManagerService = app.getSystemService(Context.WINDOW_SERVICE);

                if (windowManagerService != null) {
                    // Any missing field or access failure is caught below and leaves the count at
                    // whatever it reached, 1 at minimum.
                    Field windowManagerServiceFields = windowManagerService.getClass().getDeclaredField("mGlobal");
                    windowManagerServiceFields.setAccessible(true);
                    Object windowManagerServiceInstance = windowManagerServiceFields.get(windowManagerService);

                    Field windowManagerFields = windowManagerServiceInstance.getClass().getDeclaredField("mViews");
                    windowManagerFields.setAccessible(true);
                    Object windowManagerViews = windowManagerFields.get(windowManagerServiceInstance);

                    int size;
                    if ((windowManagerViews != null)) {
                        // Handles both an array and an ArrayList; any other type leaves the count
                        // at 1.
                        if (windowManagerViews instanceof Object[]) {
                            Object[] genericArray = (Object[]) windowManagerViews;
                            size = genericArray.length;
                            for (int i = 0; i < size; i++) {
                                // A non-View element fails the cast, ends the loop in the generic
                                // catch, and keeps the increments made so far.
                                if (hasDialogTitle((View) genericArray[i])) {
                                    count++;
                                }
                            }
                        } else if (windowManagerViews instanceof ArrayList) {
                            ArrayList list = (ArrayList) windowManagerViews;
                            size = list.size();
                            for (int i = 0; i < size; i++) {
                                if (hasDialogTitle((View) list.get(i))) {
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            WalkMeLogger.logError("===ERR NoSuchFieldException on getViewRootViewsCount "+e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            WalkMeLogger.logError("===ERR IllegalAccessException on getViewRootViewsCount "+e.getLocalizedMessage());
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR Exception on getViewRootViewsCount "+e.getLocalizedMessage());
        }
        return count;
    }

    public boolean isStarted() {
        return started;
    }

    public void shutdown() {
        // Stops and drops the session tracker, stops inspector tracking, drops the goal tracker
        // and restores the original crash handler; lifecycle callbacks and the receiver stay
        // registered.
        if (sessionTracker != null) {
            sessionTracker.stopSession();
            sessionTracker = null;
        }
        started = false;
        resetInspector();
        powerMode = null;
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    public boolean isInBackground() { return inBackground; }

    public boolean isInForeground() {
        return !inBackground;
    }

    /**
     * The keyboard monitor reports through onToggle, whose flag this reads.
     */
    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    @Nullable
    public Context getContext() {
        return AbbiCore.findApplication();
    }

    public boolean isDebuggable() {
        Context context = getContext();
        // Returns false when no application context can be found.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Events named here are not sent: set by the app (ABBI.setEventsFilter) or by the app
     * definition's filtered_sdk_events.
     */
    public void setEventFilters(@Nullable List<String> events) {
        // Copies the argument, so later changes by the caller have no effect; null clears the
        // filter.
        blockedEvents = events != null ? new ArrayList<>(events) : new ArrayList<String>();
    }

    @NonNull
    public List<String> getBlockedEvents() {
        // Returns the live list, not a copy.
        return blockedEvents;
    }

    /**
     * Starts a new session: the user data and the analytics session begin again.
     */
    public void resetSession() {
        UserData.reset();
        AnalyticsManager.getInstance().restart();
    }

    /**
     * This getter and the four below return fixed defaults until a config has been loaded, then
     * always read the config.
     */
    public int getPowerModeInterval () {
        if (dataObject != null) {
            return dataObject.getPowerModeInterval();
        }
        return 5000;
    }

    public int getPowerModeTaps(){
        if (dataObject != null) {
            return dataObject.getPowerModeTaps();
        }
        return 5;
    }

    public int getOfflineDays() {
        if (dataObject == null) {
            return 5;
        }
        return dataObject.getOfflineDays();
    }

    public int getOfflineFiles() {
        if (dataObject == null) {
            return 1000;
        }
        return dataObject.getOfflineFiles();
    }

    public int getOfflineRecords() {
        if (dataObject == null) {
            return 10;
        }
        return dataObject.getOfflineRecords();
    }

    @NonNull
    public List <String> getExtraTriggers() {
        return extraTriggers;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        WalkMeLogger.logWarning("onActivityCreated : " + activity.getClass().getName());
        // Set at creation as well as resume, so getCurrentActivity can see the activity before it
        // resumes.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        WalkMeLogger.logWarning("onActivityDestroyed : " + activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        try {
            String activityName = activity.getClass().getCanonicalName();
            WalkMeLogger.logDebug("onActivityPaused() for activity: %s", activityName);
            // The paused event is posted before the inspector is told, and ad activities are
            // skipped by the inspector just as they are on resume.
            EventBus.getInstance().postEvent("walkme.sdk.ACTIVITY_PAUSED", null);
            if(!"com.google.android.gms.ads.AdActivity".equals(activityName)) {
                if (inspector != null) {
                    inspector.activityEnding(activity);
                }
            }
            // Read by onActivityStopped and onActivityStarted to ignore recreation; reset on the
            // next resume.
            changingConfigurations = activity.isChangingConfigurations();
        } catch (Exception e ) {
            WalkMeLogger.logError("Error: %s", e.toString());
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        try {
            // Each resume overwrites the current activity, so the most recently resumed one is
            // always current.
            currentActivity = new WeakReference<>(activity);
            String activityName = activity.getClass().getCanonicalName();
            WalkMeLogger.logDebug("onActivityResumed -- sessionDepth :  " + sessionDepth);
            // Google ads activities are not inspected
            if(!"com.google.android.gms.ads.AdActivity".equals(activityName)) {
                if (inspector != null) {
                    inspector.activityStarting(activity);
                }
            }

            AnalyticsManager.getInstance().sendViewTransition();
            EventBus.getInstance().postEvent("walkme.sdk.ACTIVITY_RESUMED", null);
            WalkMeLogger.logDebug("onActivityResumed-- sessionDepth :  " + sessionDepth);
            // Any recreation has finished once an activity resumes, so the flag is cleared here.
            changingConfigurations = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Registered only from API 16; the listener calls back into onToggle.
                CrashMonitor.addListener(currentActivity, this);
            }
        } catch (Exception e ) {
            WalkMeLogger.logError("Error: %s", e.toString());
        }
    }
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, Bundle outState) {
        WalkMeLogger.logWarning("onActivitySaveInstanceState : " + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        WalkMeLogger.logWarning("onActivityStarted : " + activity.getClass().getName());
        try {
            String activityName = activity.getClass().getSimpleName();
            // A start while the depth is 0 outside a configuration change means a return from
            // background. On the first launch the depth is -1, so this is skipped, the depth is
            // set to 0 and then raised to 1.
            if (sessionTracker != null &&
                !changingConfigurations &&
                sessionDepth == 0 ) {
                sessionTracker.setAppInBackground(false);
                inBackground = false;
            }
            // reset the initial session depth on the first activity start
            if (sessionDepth < 0) {
                sessionDepth = 0;
            }
            activityFlags.put(activityName, true);
            sessionDepth +=1;
            WalkMeLogger.logDebug("onActivityResumed-- sessionDepth :  "+sessionDepth);
            // The marker extra is added after handling, so starting the same activity again with
            // the same intent does not replay the deep link.
            if (!activity.getIntent().hasExtra("wm__DONE")) {
                DeepLinkHandler.handleIntent(activity.getIntent());
                activity.getIntent().putExtra("wm__DONE", 0);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("cant handle with getIntent " + e);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        try {
            String activityName = activity.getClass().getSimpleName();
            // The depth drops only if this class's start was counted, so a stop with no counted
            // start leaves the depth unchanged.
            if (  activityFlags != null &&
                  activityFlags.containsKey(activityName) &&
                  activityFlags.get(activityName)) {
                sessionDepth -=1;
                activityFlags.put(activityName, false);
            }
            WalkMeLogger.logDebug("onActivityStopped-- sessionDepth : "+sessionDepth);
            // The app is marked backgrounded only when the depth reaches 0 and the stopped
            // activity matches the current one by toString.
            if (sessionTracker != null &&
                !changingConfigurations &&
                sessionDepth == 0 &&
                currentActivity.get() != null &&
                activity.toString().equals(currentActivity.get().toString()) ) {
                sessionTracker.setAppInBackground(true);
                inBackground = true;
            }
            WalkMeLogger.logWarning("onActivityStopped : " + activity.getClass().getName());
        } catch (Exception e ) {
            WalkMeLogger.logError("Error: %s", e.toString());
        }
    }

    public void refreshPowerMode() {
        if (powerMode != null) {
            // Stops sampling but keeps the tracker reference; setAppData replaces it.
            powerMode.stopSampling(); // stop sampling
        }
    }

    @Override
    public void onSessionResumed() {
        // Enables crash reporting for the active session.
        crashed = true;
    }

    @Override
    public void onSessionPaused() {
        // remove current activity reference
        currentActivity = new WeakReference<>(null);
        // The cleared reference makes the next getCurrentActivity call fall back to SdkUtils.
        crashed = false;
    }
}
