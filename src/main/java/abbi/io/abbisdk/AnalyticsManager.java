/*
 * Tracks screen transitions and user interactions for an SDK singleton and posts them as JSON
 * analytics events, and also fetches promotions, app languages and the SDK-enabled state from the
 * server. Every screen-change entry point records the old path in pendingView, updates the
 * ScreenPathTracker, then calls sendViewTransitionData. That method stamps durations, extends the
 * capped view path, bumps per-view counts and sends a view_transition event. Each event merges
 * UserData's JSON with the current and previous view, both paths and the SDK mode, and sends a
 * users update afterwards. Events that fail to send go to an EventStore, which is drained batch by
 * batch when the bus delivers DATA_FETCHED.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives EventBus messages to drain stored events and, once the JS bridge loads, web screen
 * changes from WebBridgeManager; all analytics state lives in this one instance.
 */
public class AnalyticsManager implements EventBus.BusListener , WMJsBridgeInterface.ScreenListener{

    /**
     * Created anew on each init, so a restart replaces the client.
     */
    public ApiClient api;

    /**
     * Last 20 visited views as (checksum of path, seconds spent). Each entry is appended with
     * duration 0, and its duration is filled in when the next transition happens.
     */
    private ArrayList<PathEntry> viewPath;

    /**
     * Last 20 interactions as (interaction label, session duration at the time of the action).
     */
    private ArrayList<PathEntry> actionPath;
    /**
     * Visit count per raw view path; isViewSeenEnough reads it, and it is only reset by init.
     */
    private HashMap<String, Integer> viewCounts;

    private ScreenPathTracker currentView;
    /**
     * View left by the most recent transition (or by a web unload); starts as "" so
     * getViewsPathCrc returns "" until a real transition happens.
     */
    @Nullable
    private String previousView;
    /**
     * Path captured just before the tracker is changed; sendViewTransitionData compares it with
     * the new path to drop transitions to the same view.
     */
    @Nullable
    private String pendingView;

    /**
     * Incremented per appended view and decremented per trimmed one; startSession sets it back to
     * 0.
     */
    private int viewsCount;
    EventStore eventStore;
    /**
     * Shared by every stored-batch send; it is reset only when a batch succeeds.
     */
    private int retryCount = 0;

    /**
     * Until setEnabled(true), sendEventToServer drops every event, which also suppresses the users
     * update it triggers.
     */
    private boolean enabled = false;

    @Nullable
    private static AnalyticsManager instance = null;
    private final static Object lock = new Object();

    /**
     * Private so that getInstance and reset are the only ways to create the instance.
     */
    private AnalyticsManager() {
        init();
    }

    @NonNull
    public static AnalyticsManager getInstance(){
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) instance = new AnalyticsManager();
            }
        }
        return instance;
    }

    /**
     * Joins entries as "label:duration" separated by '|': entries (a1,0) and (b2,7) give
     * "a1:0|b2:7". The trailing '|' is trimmed, an empty list gives "", and an exception returns
     * whatever was built so far.
     */
    private String pathToString(ArrayList<PathEntry> path) {
        StringBuilder pathString = new StringBuilder();

        try {
            for (int i = 0; i < path.size(); i++) {
                PathEntry pathEntry = path.get(i);
                pathString.append(pathEntry.getLabel())
                        .append(':')
                        .append(pathEntry.getDuration())
                        .append('|');
            }
            if (pathString.length() > 1)
                pathString.setLength(pathString.length() - 1);

        } catch (Exception e) {
            WalkMeLogger.logError("Failed to getCodedUserPath" + e.getLocalizedMessage());
        }
        return pathString.toString();
    }

    /**
     * Empty or null labels are not recorded, so such interactions are still sent as events but
     * leave no trace in action_path.
     */
    private void addActionToPath(InteractionType type, @Nullable String label) {
        if (label == null || label.isEmpty()) {
            return;
        }

        try {
            // Entries record the session duration at the time of the action, not time spent on it.
            int duration = (int) UserData.getInstance().getSessionDuration();
            PathEntry patheEntry = new PathEntry(createInteractionLabel(type, label), duration);
            actionPath.add(patheEntry);
            // Keeps at most 20 entries by dropping the oldest after each add.
            if (actionPath.size() > 20) {
                actionPath.remove(0);
            }
        } catch (Exception e) {
            WalkMeLogger.logDebug("===ERR addActionToPath "+ e.getLocalizedMessage());
        }
    }

    /**
     * Posts one batch loaded from eventStore. On success its file is deleted, the retry counter
     * is reset, and the next batch is loaded, so batches drain one after another until
     * readOldestEvents returns null.
     */
    private void sendStoredEvents(final JSONArray events) {
        // A failure with a null response, or after five retries of the same batch, stops the
        // drain; the batch file stays and is retried the next time DATA_FETCHED arrives.
        api.post3(events, api.getStatsUrl() + "events", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                eventStore.deleteOldestFile();
                retryCount = 0;
                sendStoredEventsAsync();
            }
            @Override
            public void onFailure(@Nullable JSONObject response, @Nullable Error error) {
                if (response != null && retryCount < 5) {
                    retryCount++;
                    sendStoredEvents(events);
                }
            }
        });
    }

    private String createInteractionLabel(InteractionType type, String label) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            if (currentView.getPath() != null) {
                String hashedViewPath = HashUtils.checksum(currentView.getPath());
                stringBuilder.append(hashedViewPath);
            }

            stringBuilder.append(type.getTag());

            if (label != null) {
                String hashedLabel = HashUtils.checksum(label);
                stringBuilder.append(hashedLabel);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("==ERR Failed to createInteractionLabel " + e.getLocalizedMessage());
        }
        return stringBuilder.toString();
    }

    /**
     * Unsubscribes the old instance before dropping it so the bus keeps no listener for an
     * orphaned manager; the new instance subscribes itself in init.
     */
    public static void reset() {
        if (instance != null) EventBus.getInstance().unsubscribe(instance);
        instance = null;
        getInstance();
    }

    /**
     * Builds one event from UserData's JSON plus view and path state and posts it to the stats
     * "events" endpoint; if the post fails, the object is kept in eventStore. Disabled managers
     * and event types in the app's blocked list send nothing.
     */
    private void sendEventToServer(final AnalyticsManager.EventType type, @Nullable JSONObject keyValue) {
        if(!enabled) return ;

        // The block list is consulted only when an app config has been loaded; without one every
        // type passes.
        if(AppContext.getInstance().getAppConfig() != null && AppContext.getInstance().getBlockedEvents().contains(type.getValue())){
            return;
        }

        final JSONObject object= UserData.getInstance().toJson();

        try {
            // The first matching connection state wins, so a connected state reports pm_preview
            // even if it is also active; with none of the three the mode stays "player".
            String sdkMode = "player";
            if (ConnectionStateMachine.getInstance().isConnected()) {
                sdkMode = "pm_preview";
            } else if (ConnectionStateMachine.getInstance().isRetrying()) {
                sdkMode = "pm_simulate";
            } else if (ConnectionStateMachine.getInstance().isActive()) {
                sdkMode = "pm";
            }
            object.put("mode", sdkMode);

            object.put("type", type.getValue());
            object.put("to_view", currentView.getPath());
            // from_view is only updated by transitions and onUnloaded, so non-transition events
            // report the last view left.
            object.put("from_view", previousView);
            object.put("views_cnt", viewsCount);
            object.put("path", pathToString(viewPath));
            object.put("action_path", pathToString(actionPath));
            object.put("session_id", UserData.getInstance().getSessionId());

            // Single quotes are stripped here, while sendErrorLog sends the quoted value
            // unchanged.
            String pdr = UserData.getInstance().getQuotedPdr().replace("'","");
            object.put("pdr", pdr);
            object.put("ssid", UserData.getInstance().getSsid());
            object.put("timezone", UserData.getInstance().getTimezone());
            object.put("network", UserData.getInstance().getNetwork());
            object.put("goals", SdkUtils.joinLastItems(UserData.getInstance().getPendingEvents().getUserGoals(), 20, "|"));
            // Time since the baseline in UserData's session count, i.e. time spent in the current
            // view; see getViewDuration.
            object.put("view_duration", getViewDuration());
            object.put("offline", "0");
            AppDefinitionModel appConfig = AppContext.getInstance().getAppConfig();
            if(appConfig != null){
                object.put("multi_lang", appConfig.getMultilangName());
            }
            // Caller keys are written last, so they overwrite any base field with the same name,
            // for example a caller-supplied "type".
            if (keyValue != null) {
                Iterator<String> keys = keyValue.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = keyValue.opt(key);
                    object.put(key, value);
                }
            }

        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }

        api.post3(object,api.getStatsUrl() + "events", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                ThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        WalkMeLogger.logWarning("\"%s\" event was sent to server", type.getValue());
                        // A background event flushes the store whether it succeeded or not, so
                        // events queued earlier are flushed before the app may be stopped.
                        if (type == EventType.APP_ENTERED_BG) {
                            eventStore.flushEvents();
                        }
                    }
                });
            }

            @Override
            public void onFailure(@Nullable JSONObject response, @Nullable Error error) {
                ThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        WalkMeLogger.logError("Couldn't send \"%s\" event to server", type.getValue());
                        // Stores the full built object so the later batch send repeats exactly
                        // what failed.
                        eventStore.addEvent(object);
                        if (type == EventType.APP_ENTERED_BG) {
                            eventStore.flushEvents();
                        }
                    }
                });
            }
        });
        
        // Every event that gets past the enabled and block-list checks also sends a users update.
        sendUsers(null);
    }

    /**
     * Treats a missing or non-positive count as 0: the first visit to "Main" stores 1, the second
     * stores 2.
     */
    private void incrementViewCount(String path) {
        Integer count = viewCounts.get(path);

        if (count == null || count < 1) {
            viewCounts.put(path, 1);
        } else {
            viewCounts.put(path, count + 1);
        }
    }

    /**
     * Runs from the constructor and from restart. It replaces the client, paths, counts and
     * tracker, but keeps an existing eventStore so stored events survive a restart.
     */
    private void init()
    {
        api = new ApiClient();

        viewPath = new ArrayList<>();
        actionPath = new ArrayList<>();
        viewCounts = new HashMap<>();

        currentView = new ScreenPathTracker();
        // Counts the tracker's initial path as visited, so isViewSeenEnough needs a second visit
        // before it returns true for that view while it is current.
        incrementViewCount(currentView.getPath());
        previousView = "";
        viewsCount = 0;
        retryCount = 0;

        EventBus.getInstance().unsubscribe(this); // restart runs init again: one subscription
        EventBus.getInstance().subscribe(this, "walkme.sdk.DATA_FETCHED","walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
        if(eventStore == null){
            initEventStore();
        }
    }

    /**
     * Passes the three offline settings from AppContext to the EventStore constructor in that
     * order.
     */
    private void initEventStore(){
        int maxEvents = AppContext.getInstance().getOfflineDays();
        int batchSize = AppContext.getInstance().getOfflineFiles();
        int maxRetries = AppContext.getInstance().getOfflineRecords();

        eventStore = new EventStore(maxEvents, batchSize, maxRetries);
    }

    /**
     * Reads the oldest batch on the ThreadRunner thread; a null batch means nothing is stored and
     * ends the drain.
     */
    private void sendStoredEventsAsync() {
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(eventStore == null) return;
                    final JSONArray listEvent = eventStore.readOldestEvents();
                    if (listEvent != null) {
                        sendStoredEvents(listEvent);
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("failed to sendEventsStored " + e.getMessage());
                }
            }
        });
    }

    /**
     * Synchronized because the transition entry points may be called from different threads and
     * each step reads and writes the shared path state. Callers must set pendingView and update
     * currentView first.
     */
    private synchronized void sendViewTransitionData() {
        try {

            // A null pendingView means no caller captured a previous path, so previousView is left
            // as it was.
            if (pendingView != null) {
                if (pendingView.equals(currentView.getPath())) //Avoid double view transition to the same view
                {
                    return;
                }
                previousView = pendingView;
            }


            RealtimeSampler.getInstance().updateSamplingTimestamp();

            // Runs before addViewToPath so the duration lands on the entry for the view being
            // left, not on the new one.
            updatePreviewTime();
            addViewToPath();
            if (currentView.getPath() != null) {
                incrementViewCount(currentView.getPath());
            }
            // view_duration in this event still measures the view being left, because the baseline
            // is only reset by updateTimeInView on the next line.
            sendEventToServer(EventType.VIEW_TRANSITION, null);
            // Example: session duration 50 and baseline 30 give view_duration 20 in the event; the
            // baseline then becomes 50, so the new view starts at 0.
            updateTimeInView();
            PromotionManager.getInstance().refreshDynamicPromos();

        } catch (Exception e) {
            WalkMeLogger.logError("===ERR sendViewTransitionDataToServer " + e.getMessage());
        }
    }

    /**
     * Skips null trackers and empty paths so unnamed screens never enter path or views_cnt.
     */
    private void addViewToPath() {
        try{
            if(currentView == null){
                return;
            }
            if(TextUtils.isEmpty(currentView.getPath())){
                return;
            }
            String hashedViewPath = HashUtils.checksum(currentView.getPath());
            PathEntry pathEntry = new PathEntry(hashedViewPath, 0);
            viewPath.add(pathEntry);
            viewsCount++;
            // Once 20 entries exist, each append drops the oldest and the decrement cancels the
            // increment, so viewsCount stays unchanged.
            if (viewPath.size() > 20) {
                viewPath.remove(0);
                viewsCount--;
            }
        }catch (Exception e){
            WalkMeLogger.logError("===ERR addViewToPath " + e.getLocalizedMessage());
        }

    }

    /**
     * Writes the current view duration into the newest viewPath entry; with an empty path there is
     * nothing to update.
     */
    private void updatePreviewTime() {
        try {
            int lastIndex = viewPath.size() - 1;
            if (lastIndex == -1) {
                return;
            }
            final int timeInView = getViewDuration();
            viewPath.get(lastIndex).setDuration(timeInView);

        } catch (Exception e) {
            WalkMeLogger.logError("===ERR updatePreviewTime " + e.getLocalizedMessage());
        }
    }

    /**
     * Stores the current session duration as the baseline that getViewDuration subtracts, which
     * restarts the per-view timer.
     */
    private void updateTimeInView() {
        try {
            final int mTimeInView = (int) UserData.getInstance().getSessionDuration();
            UserData.getInstance().setSessionCount(mTimeInView);
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR updateTimeInView " + e.getLocalizedMessage());
        }
    }

    /**
     * Captures the old path before setListPath changes it, so the same-view check in
     * sendViewTransitionData compares before and after.
     */
    public void sendListOrRecyclerViewTransition(int index) {
        try {
            Activity currentActivity = AppContext.getInstance().getCurrentActivity();
            pendingView = currentView.getPath();
            currentView.setListPath(index, currentActivity);
            sendViewTransitionData();
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR sendListOrRecyclerViewTransition"+ e.getMessage());
        }
    }

    /**
     * Requests one promotion revision and hands the callback the decoded promotion JSON, enriched
     * with the response's revision_id (default "-1") and, when present, steps_filter, start_point
     * and elements.
     */
    public void getPromotionById(final long id, final String rev, final ResponseCallback callback) {
        final JSONObject object = UserData.getInstance().toJson();
        try {
            object.put("revision_id", rev);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        final String url = api.getActiveApiUrl() + "promotions/" + id;

        api.post4(object,url, false, new ResponseCallback() {
            @Override
            public void onSuccess(final JSONObject response, final Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("getPromotions Success");
                ThreadRunner.postAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // optString gives "" for a missing field, which decodes to empty bytes
                            // and fails to parse, so a missing content field ends in
                            // callback.onFailure.
                            final String base_64_content = response.optString("content");
                            if (base_64_content != null) {
                                byte[] decodeBytes = Base64.decode(base_64_content.getBytes(), Base64.DEFAULT);
                                String decodedString = new String(decodeBytes, "UTF-8");
                                JSONObject promotionJson = new JSONObject(decodedString);
                                promotionJson.put("revision_id", response.optString("revision_id", "-1"));
                                final JSONObject stepFilters = response.optJSONObject("steps_filter");

                                if (stepFilters != null) {
                                    promotionJson.put("steps_filter", stepFilters);
                                }
                                JSONObject start_point = response.optJSONObject("start_point");
                                if (start_point != null) {
                                    promotionJson.put("start_point", start_point);
                                }
                                JSONObject elements = response.optJSONObject("elements");
                                if (elements != null) {
                                    promotionJson.put("elements", elements);
                                }

                                callback.onSuccess(promotionJson, headers);
                            }
                        } catch (Exception e) {
                            WalkMeLogger.logError(e.getMessage());
                            // Decode and parse errors report the raw server response with a null
                            // Error.
                            callback.onFailure(response, null);
                        }
                    }
                });
            }
            @Override
            public void onFailure(final JSONObject response, final Error error) {
                ThreadRunner.postAsync(new Runnable() {
                    @Override
                    public void run() {
                        WalkMeLogger.logError("getPromotions FAILED");
                        callback.onFailure(response, error);
                    }
                });
            }
        });
    }

    /**
     * Posts the attribute update from buildUpdateJson to the stats "users" endpoint. A null update
     * or a blocked "users" type posts nothing and never calls the callback.
     */
    public void sendUsers(@Nullable final ResponseCallback callback){
        final JSONObject object= UserData.getInstance().toJson();
        try {

            final JSONObject users = UserData.getInstance().getAttributes().buildUpdateJson(object);

            if (users != null && !AppContext.getInstance().getBlockedEvents().contains("users")) {
                api.post3(users, api.getStatsUrl() + "users", new ResponseCallback() {
                    @Override
                    public void onSuccess(final JSONObject response, final Map<String, List<String>> headers) {
                        ThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                WalkMeLogger.logWarning("\"users\" event was sent to server (atts: %s)", UserData.getInstance().getAttributes().getAttributes());
                                if (callback != null) {
                                    callback.onSuccess(response, headers);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(@Nullable final JSONObject response, @Nullable final Error error) {
                        ThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                WalkMeLogger.logError("send \"users\" FAILED");
                                // The failed users payload goes to the same store as events and is
                                // resent with the next batches.
                                eventStore.addEvent(users);
                                if (callback != null) {
                                    // Failure passes a null response to the callback even when the
                                    // server returned one.
                                    callback.onFailure(null, error);
                                }
                            }
                        });
                    }
                });
            }
        }
        catch (Exception e)
        {
            WalkMeLogger.logError(e.toString());
        }
    }

    /**
     * The label is recorded in action_path only when non-empty, but the interaction event is sent
     * either way with its checksum label and the plain description.
     */
    public void sendInteraction(AnalyticsManager.InteractionType interactionType, @Nullable String label, @Nullable String description) {
        this.addActionToPath(interactionType, label);
        try
        {
            JSONObject subJason = new JSONObject();
            subJason.put("element", interactionType);
            subJason.put("label", createInteractionLabel(interactionType, label));
            subJason.put("loc_label", description);

            sendEventToServer(EventType.INTERACTION, subJason);
        }
        catch (Exception e)
        {
            WalkMeLogger.logException(e);
        }
    }

    /**
     * Same as sendEventWithAttributes: both only forward to sendEventToServer.
     */
    public void sendEvent(EventType event,JSONObject attribute)
    {
        sendEventToServer(event,attribute);
    }

    /**
     * Same capture-change-send order as the list variant, using the tab index.
     */
    public void sendTabbedViewTransition(int index) {
        try {
            Activity topActivity = AppContext.getInstance().getCurrentActivity();
            pendingView = currentView.getPath();
            currentView.setTabbedPath(index, topActivity);
            sendViewTransitionData();
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR sendTabbedViewTransition" + e.getMessage());
        }
    }

    /**
     * The request body is the user JSON; self-hosted clients use a different endpoint name. The
     * callback always runs on the async ThreadRunner.
     */
    public void getPromotions(final ResponseCallback callback) {
        final JSONObject object = UserData.getInstance().toJson();

        // If Self hosted support
        String url = api.getActiveApiUrl() + "promotions";
        if (api.isSelfHosted()) {
            url = api.getActiveApiUrl() + "promotionsSelfHosted";
        }

        WalkMeLogger.logDebug("getPromotions Event-manager");
        api.post4(object, url, false, new ResponseCallback() {
            @Override
            public void onSuccess(final JSONObject response, final Map<String, List<String>> headers) {
                ThreadRunner.postAsync(new Runnable() {
                    @Override
                    public void run() {
                        WalkMeLogger.logWarning("getPromotions Success Event-manager");
                        callback.onSuccess(response, headers);
                    }
                });
            }

            @Override
            public void onFailure(final JSONObject response, final Error error) {
                ThreadRunner.postAsync(new Runnable() {
                    @Override
                    public void run() {
                        WalkMeLogger.logError("getPromotions FAILED Event-manager");
                        callback.onFailure(response, error);
                    }
                });
            }
        });
    }

    public void sendEventWithAttributes(EventType event,JSONObject attribute){
        sendEventToServer(event,attribute);
    }

    /**
     * True only when the stored seen time is earlier than this session's start time; an equal time
     * or no record gives false.
     */
    public boolean isPromoSeenBefore(long promoId)
    {
        long startTime = UserData.getInstance().getStartTime();
        Long promoTimestamp = (Long)PromoStore.getInstance().getUserValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoId));

        if(promoTimestamp != null && promoTimestamp < startTime) return true;

        return false;
    }

    /**
     * The current view's own visit is already counted, so it needs more than 1; any other view
     * needs at least 1. Example: current "A" with count 1 gives false, other "B" with count 1
     * gives true.
     */
    public boolean isViewSeenEnough(String viewName) {

        if (TextUtils.isEmpty(viewName)) {
            return false;
        }

        boolean isInCurrentView = viewName.equals(currentView.getPath());

        if (viewCounts.get(viewName) != null){
            int viewCount = viewCounts.get(viewName) != null ? viewCounts.get(viewName) : 0;

            if (isInCurrentView) {
                return viewCount>1;
            } else {
                return viewCount >= 1;
            }
        }

        return false;
    }

    /**
     * init gives fresh empty paths, so addViewToPath then seeds viewPath with the new tracker's
     * initial view, if it has a path.
     */
    public void restart() {
        init();
        addViewToPath();
    }

    /**
     * Before asking the "apps" endpoint, applies any server locations saved from an earlier
     * redirect, so later requests go to the saved servers.
     */
    public void getIsSDKEnabled(final ResponseCallback callback)
    {
        final JSONObject object= UserData.getInstance().toJson();
        try {
            PromoStore promoStore = PromoStore.getInstance();
            String res = promoStore.getUserString("APP_URL_REDIRECT_GDPR", "env");
            if(!TextUtils.isEmpty(res)) {
                JSONObject jsonUrlRedir = new JSONObject(res);
                ApiClient.applyServerConfig(jsonUrlRedir);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }
        api.post4(object, api.getActiveApiUrl() + "apps", false,new ResponseCallback() {
            @Override
            public void onSuccess(final JSONObject response, final Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("getIsSDKEnabled Success");

                ThreadRunner.postAsync(new Runnable() {
                    @Override
                    public void run() {
                        // optString returns "" rather than null, so only the two listed error
                        // codes are logged; the callback receives every success response.
                        String sErr = response.optString("err");
                        if (sErr != null) {
                            if (sErr.equals("200814")) {
                                Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                                WalkMeLogger.logError("ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                            } else if (sErr.equals("090218")) {
                                Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Application key not found");
                                WalkMeLogger.logError("ABBI_SDK | Error | Application key not found");
                            }
                        }

                        callback.onSuccess(response, headers);
                    }
                });


            }

            @Override
            public void onFailure(@Nullable final JSONObject response, @Nullable final Error error) {
                WalkMeLogger.logError("getIsSDKEnabled FAILED");
                ThreadRunner.postAsync(new Runnable() {
                    public void run() {
                        try {
                            if (response == null) {
                                callback.onFailure(response, error);

                            } else {

                                // A failure response with "locations" is saved for later launches,
                                // applied, and the request repeated. A response without it ends
                                // here and does not call the callback.
                                JSONObject locations = response.optJSONObject("locations");
                                if (locations != null) {
                                    PromoStore promoStore = PromoStore.getInstance();
                                    promoStore.putUserValue("APP_URL_REDIRECT_GDPR", "env", locations.toString());
                                    ApiClient.applyServerConfig(locations);

                                    // retry with the redirected server locations
                                    getIsSDKEnabled(callback);
                                }
                            }
                        }
                        catch (Exception e) {
                            WalkMeLogger.logError("getIsSDKEnabled FAILED "+e.getLocalizedMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Return true when the current view equals viewClassName
     * @param viewClassName
     * @return boolean true if view name is the current view
     */
    public boolean isInView2(String viewClassName) {
        // A null or empty name is never the current view, even when the tracker's path is empty.
        if (TextUtils.isEmpty(viewClassName)) {
            return false;
        }

        boolean isInCurrentView = viewClassName.equals(currentView.getPath());

        WalkMeLogger.logDebug(" Eval : isInView() mCurrentView [ "+ currentView.getPath() +"] viewClassName [" + viewClassName + "] ==> isInCurrentView [" + isInCurrentView + "]");
        return isInCurrentView;
    }

    /**
     * Replaces only the tracker and counts its initial path; paths, previousView and pendingView
     * are kept.
     */
    public void resetCurrentView() {
        currentView = new ScreenPathTracker();
        incrementViewCount(currentView.getPath());
    }

    /**
     * Forces the tracker to viewName and tells ElementStateManager before sending, so element
     * state matches the reported screen.
     */
    public void sendViewTransitionToView(String viewName) {
        pendingView = currentView.getPath();
        currentView.setOverridePath(viewName);
        ElementStateManager.getInstance().setCurrentScreen(currentView.getPath());
        sendViewTransitionData();
    }

    public String getCurrentViewName() {
        return currentView.getPath();
    }

    @Override
    public void onScreenElementClicked2(String elementId) {

    }

    @Override
    public void onScreenChanged(String url) {
        if (url != null ) {
            String screenName = SdkUtils.getScreenNameFromUrl(url);
            pendingView = currentView.getPath();
            currentView.setWebHost(screenName);
            currentView.setWebEnabled(true);
            ElementStateManager.getInstance().setCurrentScreen(currentView.getPath());
            sendViewTransitionData();
        }
    }

    @Override
    public void onElementsVisibilityChanged(HashMap<String, WMJsBridgeInterface.ElementVisibility> hashMap) {
    }

    public ApiClient getApi() {
        return api;
    }

    public void startSession() {
        viewsCount = 0;
        sendEventToServer(EventType.SESSION_STARTED, null);
    }

    public void stopSession() {
        sendEventToServer(EventType.SESSION_STOPPED, null);
    }

    public void onAppBackground() {
        sendEventToServer(EventType.APP_ENTERED_BG, null);
    }

    public void onAppForeground() {
        sendEventToServer(EventType.APP_ENTERED_FG, null);
    }

    public void sendViewTransition() {
        try {
            pendingView = currentView.getPath();
            currentView.refreshCurrentPath();
            ElementStateManager.getInstance().setCurrentScreen(currentView.getPath());
            sendViewTransitionData();
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR sendViewTransition"+ e.getMessage());
        }
    }

    /**
     * Returns "previous|current" as plain text, or "" when either part is empty.
     */
    public String getViewsPathCrc() {
        String res = "";
        try {
            if (TextUtils.isEmpty(currentView.getPath()) || TextUtils.isEmpty(previousView)) {
                return "";
            }

            res = previousView + '|' + currentView.getPath();
        }
        catch (Exception e)
        {
            WalkMeLogger.logError("Failed to getCurrentViewsPathCRC32" + e.getLocalizedMessage());
        }

        return res;
    }

    /**
     * Whole seconds as cast by (int), minus the baseline set by updateTimeInView, so it restarts
     * at each transition.
     */
    public int getViewDuration() {
        return (int) UserData.getInstance().getSessionDuration() - UserData.getInstance().getSessionCount();
    }

    @Override
    public void onUnloaded() {
        previousView = currentView.getPath();
        currentView.setWebHost(null);
    }

    /**
     * Sends an OB item completed event carrying promotion_id, goal_id and trigger as extra keys.
     */
    public void sendObGoalCompleted(String id, Long promotionId, String trigger) {
        JSONObject keyValue;

        try {
            keyValue = new JSONObject();
            keyValue.put("promotion_id", promotionId);
            keyValue.put("goal_id", id);
            keyValue.put("trigger", trigger);

            sendEventToServer(EventType.OB_ITM_COMPLETED, keyValue);
        } catch (Exception e) {
            WalkMeLogger.logError("failed to send OB event " + e.getMessage());
        }
    }

    /**
     * In the retrying connection state also posts a simulate-goal message on the bus, then sends a
     * goal event and records the goal id.
     */
    public void sendGoal(String id, JSONObject properties,String trigger) {
        try {

            if (ConnectionStateMachine.getInstance().isRetrying()) {
                Bundle data = new Bundle();
                data.putString("goalName", id);
                EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", data);
            }

            if (properties == null) properties = new JSONObject();

            // Collects the fields first so the loop below copies __attributes__ as an object and
            // every other field as a string.
            final JSONObject selectedItem = new JSONObject();
            selectedItem.put("__attributes__", properties);
            selectedItem.put("goal_id", id);
            if (trigger != null) selectedItem.put("trigger", trigger);

            final JSONObject object= UserData.getInstance().toJson();

            Iterator<String> keys = selectedItem.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if(key.equals("__attributes__")){
                    object.put("__attributes__",selectedItem.optJSONObject("__attributes__"));
                }else {
                    object.put(key, selectedItem.optString(key, "-1"));
                }
            }

            // The goal id is added to the user goals only after the send, so this event's goals
            // field omits it and later events include it.
            sendEventToServer(EventType.GOAL, object);
            if (UserData.getInstance().getPendingEvents() != null) {
                UserData.getInstance().getPendingEvents().getUserGoals().add(id);
            }
        }
        catch (Exception e)
        {
            WalkMeLogger.logError(e.toString());
        }
    }

    /**
     * Posts a crash or error report to the stats "logs" endpoint. It ignores the enabled flag and
     * the block list, and a failed post is only logged, not stored.
     */
    public void sendErrorLog(Thread thread, Throwable error) {
        final JSONObject object = UserData.getInstance().toJson();

        try {
            object.put("thread", thread);
            object.put("log_type", "Error");
            object.put("msg_type", error.getClass().getName());
            object.put("msg_name", error.getMessage());
            object.put("pdr", UserData.getInstance().getQuotedPdr());
            object.put("ssid", UserData.getInstance().getSsid());
            object.put("timezone", UserData.getInstance().getTimezone());
            object.put("network", UserData.getInstance().getNetwork());
            object.put("view_duration", getViewDuration());

            StringBuilder messageFeed = new StringBuilder();
            // At most the first 20 frames, each followed by "-->", for example
            // "a.b(X.java:1)-->c.d(Y.java:2)-->".
            for (int i = 0; i < 20 && i < error.getStackTrace().length; i++) {
                messageFeed.append(error.getStackTrace()[i]).append("-->");
            }
            object.put("msg_content", messageFeed.toString());

            object.put("cur_view", currentView.getPath());
            object.put("prev_view", previousView);
            object.put("path", pathToString(viewPath));
            object.put("action_path", pathToString(actionPath));

        } catch (Exception e) {
            WalkMeLogger.logException(e);
            WalkMeLogger.logError("==ERR Failed to send error log " + error.getLocalizedMessage());
        }

        api.post3(object, api.getStatsUrl() + "logs", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                WalkMeLogger.logWarning("sendErrorLog Success");
            }
            @Override
            public void onFailure(@Nullable JSONObject response, @Nullable Error error) {
                WalkMeLogger.logError("sendErrorLog FAILED");
            }
        });
    }


    /**
     * Only gates sendEventToServer; requests made by other methods are unaffected.
     */
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    /**
     * Counterpart of isPromoSeenBefore: true only when the stored seen time is later than the
     * session start.
     */
    public boolean isPromoSeenAfter(long promoId) {
        long startTime = UserData.getInstance().getStartTime();
        Long promoTimestamp = (Long)PromoStore.getInstance().getUserValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP",String.valueOf(promoId));

        if(promoTimestamp != null && promoTimestamp > startTime) return true;

        return false;
    }

    public boolean isCurrentScreen(@Nullable String aScreenName) {

        try {
            if (!TextUtils.isEmpty(aScreenName)) {
                return aScreenName.equals(getCurrentViewName());
            }
        }
        catch (Exception e)
        {
            WalkMeLogger.logError("failed to check screen " + e.getMessage());
        }

        return false;
    }

    /**
     * An empty URL returns without calling the callback. The request has no body and passes true
     * to post4, unlike the other fetches.
     */
    public void getAppLanguages(final String url,final ResponseCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        api.post4(null, url, true, new ResponseCallback() {
            @Override
            public void onSuccess(final JSONObject response, final Map<String, List<String>> headers) {
                ThreadRunner.postAsync(new Runnable() {
                    @Override
                    public void run() {
                        WalkMeLogger.logWarning("getAppLanguages Success Event-manager");
                        callback.onSuccess(response, headers);
                    }
                });
            }

            @Override
            public void onFailure(final JSONObject response, final Error error) {
                ThreadRunner.postAsync(new Runnable() {
                    @Override
                    public void run() {
                        WalkMeLogger.logError("getAppLanguages FAILED Event-manager");
                        callback.onFailure(response, error);
                    }
                });
            }
        });
    }

    @Override
    public void onEvent(String aEvent, Bundle aData) {

        switch (aEvent) {
            case "walkme.sdk.DATA_FETCHED":

                        sendStoredEventsAsync();

                break;

            case "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED":
            {
                WebBridgeManager.getInstance().addScreenListener(this);
            }
        }
    }

    /**
     * Toggles web mode on the tracker without sending a transition.
     */
    public void setViewFlag(Boolean aBool)
    {
        currentView.setWebEnabled(aBool);
    }

    /**
     * Each constant carries the string sent as the event "type" and matched against the app's
     * blocked events.
     */
    public enum EventType {
        SESSION_STARTED("session_started"),
        SESSION_STOPPED("session_stopped"),
        APP_ENTERED_FG("app_entered_fg"),
        APP_ENTERED_BG("app_entered_bg"),
        PROMO_IMP("promo_imp"),
        PROMO_CLK("promo_clk"),
        STEP_IMP("step_imp"),
        STEP_CLK("step_clk"),
        INTERACTION("interaction"),
        GOAL("goal"),
        VIEW_TRANSITION("view_transition"),
        MONITORING_VIEW("monitoring_view"),
        MONITORING_ELEMENT("monitoring_element"),
        OB_ITM_COMPLETED("ob_itm_completed");


        private final String mValue;

        EventType(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Each constant carries a tag that getTag wraps in '@' for interaction labels.
     */
    public enum InteractionType {
        BUTTON("b"),
        IMAGE("i"),
        TEXT("t"),
        WEBVIEW("W"),
        VIEW("v");

        private final String tag;
        InteractionType(String label) {
            tag = label;
        }

        /**
         * Button is checked inside the TextView branch because Button extends TextView. An
         * EditText therefore gives TEXT, an ImageButton gives IMAGE as an ImageView, and any other
         * view gives VIEW.
         */
        public static InteractionType fromView(View view) {
            if (view instanceof TextView) {
                if (view instanceof Button) {
                    return BUTTON;
                } else {
                    return TEXT;
                }
            } else if (view instanceof ImageView) {
                return IMAGE;
            } else if (view instanceof WebView) {
                return WEBVIEW;
            }
            return VIEW;
        }

        public String getTag() {
            return "@" + tag + "@";
        }
    }

}
