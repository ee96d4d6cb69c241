/*
 * Turns a server response into indexed promotion sets, keeping them in lists, maps and counters
 * that other SDK classes read through the getters. The constructor reads the "__ctx__" context and
 * applies its element and session settings, logs and filters the received campaigns, then loads
 * each campaign's content from the offline cache or from the server. Each loaded content passes
 * through applyPromotionData, which sorts it into the launcher, dynamic or static list and indexes
 * it by id, priority and event key. Links found in widgets, actions and steps start further
 * fetches for linked campaigns. When the shared fetchCounter reaches the batch size, the lists are
 * sorted, URI statistics are rebuilt, the content cache is saved and the context is handed to
 * PromotionManager.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 Handle the promotions received from the server.
 */
public class PromoDataSet {

    /**
     * Promotions grouped by the text of their events data; filled by indexByEventKey, which allows
     * the same promotion to appear twice under one key.
     */
    @NonNull
    private Map<String, List<WMPromotionObject>> promotionsByEventKey = new HashMap<>();
    /**
     * Every loaded promotion by campaign id, including linked campaigns that go into no list;
     * getPromotionById reads it.
     */
    @NonNull
    private LongSparseArray<WMPromotionObject> promotionsById = new LongSparseArray<>();
    /**
     * Promotions grouped by priority value; addByPriority skips a promotion already in its bucket.
     */
    @NonNull
    private LongSparseArray<List<WMPromotionObject>> promotionsByPriority = new LongSparseArray<>();
    /**
     * URI statistics per campaign id, built from the per-campaign objects of the response in
     * buildUriStatistics.
     */
    @NonNull
    private LongSparseArray<List<UriStatistic>> uriStatisticsById = new LongSparseArray<>();

    /**
     * Happy-moment promotions that had not reached their capping limit when loaded; sorted by
     * descending priority once the batch completes.
     */
    @NonNull
    private List<WMPromotionObject> dynamicPromos = Collections.synchronizedList(new ArrayList<WMPromotionObject>());
    /**
     * Static-trigger promotions that had not reached their capping limit when loaded; removePromo
     * drops entries once they are capped in session or answered "never" or "maybe".
     */
    @NonNull
    private List<WMPromotionObject> staticPromos = Collections.synchronizedList(new ArrayList<WMPromotionObject>());
    /**
     * Promotions of the launcher class, whatever their trigger.
     */
    @NonNull
    private List<WMPromotionObject> launcherPromos = Collections.synchronizedList(new ArrayList<WMPromotionObject>());

    /**
     * Counts loaded or failed contents in the current batch; applyPromotionData compares it with
     * the batch size to detect that the batch is complete. It is never reset, so it counts across
     * the life of this instance.
     */
    private AtomicInteger fetchCounter = new AtomicInteger();
    /**
     * Raw content objects in load order; saveOfflinePromoData writes them, keyed by
     * "promotion_id", as the whole "PROMOTION_CONTENT" cache.
     */
    @NonNull
    private List<JSONObject> fetchedJson = new ArrayList<>();
    /**
     * Parsed "__ctx__" object of the response; null if the constructor failed before parsing it.
     */
    @Nullable
    private PromotionContext walkthroughConfig;
    /**
     * The full response, kept so the URI statistics can be rebuilt once dynamicPromos is filled.
     */
    @Nullable
    private JSONObject statisticsSource;

    /**
     * Maps each onboarding list's goal map (item id to completion goal) to the campaign that owns
     * it.
     */
    private final Map<Map<String, String>, Long> onboardingListKeys = new HashMap<>();

    /**
     * Campaigns chosen for loading; fetchLinkedPromotion checks it so a linked campaign already in
     * the batch is not fetched again.
     */
    @NonNull
    private List<JSONObject> activeCampaigns = new ArrayList<>();

    /**
     * isCache asks for content from the offline cache instead of the server, which is honored only
     * while the connection is not retrying. A response without "__ctx__" throws at the first read,
     * so the error is logged and nothing else is loaded.
     */
    PromoDataSet(@NonNull final JSONObject responseJson, boolean isCache) {
        // After construction the three lists are plain ArrayList instances, not the synchronized
        // wrappers created by the field initializers.
        try {
            promotionsByEventKey = new HashMap<>();
            promotionsByPriority = new LongSparseArray<>();
            promotionsById = new LongSparseArray<>();
            uriStatisticsById = new LongSparseArray<>();
            dynamicPromos = new ArrayList<>();
            staticPromos = new ArrayList<>();
            launcherPromos = new ArrayList<>();

            JSONObject ctx = responseJson.getJSONObject("__ctx__");
            this.walkthroughConfig = new PromotionContext(ctx);

            // Both settings read walkthroughConfig, so they must run after it is assigned.
            applyElementConfig();
            applySessionTimeout();

            JSONArray arr = responseJson.optJSONArray("*");
            if (arr != null) {
                List<JSONObject> promises = new ArrayList<>();
                StringBuilder campaignsInfo = new StringBuilder();
                campaignsInfo.append("List of campaigns received:\n");
                // Every received campaign is logged and kept in promises, before any filtering.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject promotionJson = arr.getJSONObject(i);
                    campaignsInfo.append(describeCampaign(i, promotionJson));
                    promises.add(promotionJson);
                }
                if (!promises.isEmpty()) {
                    WalkMeLogger.logWarning(campaignsInfo.toString());
                }
                // Campaigns with an API trigger key are added back even if the frequency filter
                // dropped them; the merge removes duplicates but does not keep the received order.
                activeCampaigns = filterByFrequency(promises);
                activeCampaigns = mergeCampaigns(activeCampaigns, filterKeyedCampaigns(promises));
                // An empty batch posts the data-fetched event right away, since no load will ever
                // complete it.
                if (activeCampaigns.isEmpty()) {
                    notifyDataFetched();
                } else if (isCache && !ConnectionStateMachine.getInstance().isRetrying()) {
                    applyCachedPromotions(activeCampaigns);
                } else {
                    fetchPromotions(activeCampaigns);
                }

                // This first pass only sees promotions already in dynamicPromos, such as those
                // loaded synchronously from the cache; applyPromotionData rebuilds the statistics
                // from statisticsSource once the batch is complete.
                List<UriStatistic> tmpURIHistoricalData = buildUriStatistics(responseJson);
                if (tmpURIHistoricalData == null) {
                    WalkMeLogger.logError("init() stopped. tempURIHistoricalData=null.");
                    return;
                }

                for (UriStatistic u : tmpURIHistoricalData) {
                    addUriStatistic(u.getId(), u);
                }
                statisticsSource = responseJson;
                // Uses the full received list, so onboarding attributes of campaigns removed by
                // filtering are kept.
                removeStaleOnboardingAttributes(promises);
            } else {
                // A response without a "*" array is treated as having no campaigns.
                notifyDataFetched();
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("failed to get data " + ex.getMessage());
        }
    }

    /**
     * Builds one log entry for a campaign. For index 0, "_id" 42, "cap" 3, no "key" and "priority"
     * 2 it starts "1. \tCampaign 42 with impression limit 3 with priority 2", followed by the
     * stored impression count and, when present, lines for a previous-session sighting and
     * interacted CTAs.
     */
    private String describeCampaign(int index, @NonNull JSONObject promotionJson) {
        StringBuilder campaignsInfo = new StringBuilder();
        Long campaignId = promotionJson.optLong("_id");
        // A missing cap counts as 1 and -1 means unlimited, matching filterByFrequency.
        int cap = promotionJson.optInt("cap", 1);
        String capCaption = cap == -1 ? "unlimited impressions" : "impression limit " + cap;
        campaignsInfo.append(index + 1)
                .append(". \tCampaign ")
                .append(campaignId)
                .append(" with ")
                .append(capCaption);
        String campaignApiTriggerKey = promotionJson.optString("key");
        campaignsInfo.append(TextUtils.isEmpty(campaignApiTriggerKey) ? "" :" with API trigger key " + campaignApiTriggerKey)
                .append(" with priority " + promotionJson.optInt("priority", 1));

        int campaignSeenCount = PromoStore.getInstance().getImpressionCount(campaignId);
        campaignsInfo.append(" was seen ").append(campaignSeenCount).append(" times").append("\n");

        if (AnalyticsManager.getInstance().isPromoSeenBefore(campaignId)) {
            campaignsInfo.append("\tCampaign ").append(campaignId)
                    .append(" was seen in a previous session")
                    .append("\n");
        }

        ArrayList<String> interactedCTAs = CtaHistory.getInstance().getInteractedCtas(campaignId);
        if(!interactedCTAs.isEmpty()) {
            campaignsInfo.append("\tCampaign ").append(campaignId)
                    .append(" was interacted by these CTAs: ").append(interactedCTAs)
                    .append("\n");
        }
        return campaignsInfo.toString();
    }

    @NonNull
    private List<JSONObject> filterKeyedCampaigns(@NonNull List<JSONObject> campaigns) {
        List<JSONObject> keyedPromos = new ArrayList<>();
        for (JSONObject campaign : campaigns) {
            String campaignApiTriggerKey = campaign.optString("key");
            if (!TextUtils.isEmpty(campaignApiTriggerKey)) {
                keyedPromos.add(campaign);
            }
        }
        return keyedPromos;
    }

    @NonNull
    private List<JSONObject> mergeCampaigns(List<JSONObject> listOne, List<JSONObject> listTwo) {
        Set<JSONObject> uniqueCampaigns = new HashSet<>();
        uniqueCampaigns.addAll(listOne);
        uniqueCampaigns.addAll(listTwo);
        return new ArrayList<>(uniqueCampaigns);
    }

    @NonNull
    private List<UriStatistic> buildUriStatistics(@NonNull JSONObject responseJson) {
        List<UriStatistic> URIStaticalList = new LinkedList<>();
        for (final WMPromotionObject promo : dynamicPromos) {
            JSONObject obj;
            try {
                obj = responseJson.optJSONObject("" + promo.getPromotionId());
                if (obj == null) {
                    // The first dynamic promotion with no entry ends the whole scan, so promotions
                    // after it contribute no statistics.
                    break;
                }

                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String uri = keys.next();
                    // A value that is not an object throws here; the catch logs it and the scan
                    // moves on to the next promotion, skipping the remaining URIs of this one.
                    JSONObject stats = obj.getJSONObject(uri);
                    // Each URI key becomes one statistic, carrying its "ctr" and "median" values
                    // and the owning promotion's id and priority.
                    if (stats != null) {
                        double ctr = stats.optDouble("ctr");
                        double median = stats.optDouble("median");
                        URIStaticalList.add(new UriStatistic(promo.getPromotionId(), uri, ctr, median, promo.getPriority()));
                    }
                }
            } catch (Exception ex) {
                WalkMeLogger.logError("===ERR generateURIStaticalList : " + ex.getLocalizedMessage());
            }
        }

        return URIStaticalList;
    }

    @Nullable
    private JSONObject getCachedPromoContent(String id) {
        JSONObject cachedContent;
        JSONObject res;
        try {
            cachedContent = OfflineCache.getInstance()
                    .getJson("PROMOTION_CONTENT");
            if (cachedContent != null) {
                res = cachedContent.optJSONObject(id);
                return res;
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Copies the campaign metadata into the promotion content object.
     */
    @Nullable
    public static JSONObject mergeCampaignMetadata(@NonNull JSONObject promotionJson, @NonNull JSONObject promotionData) {
        try {
            promotionData.put("cap", promotionJson.optInt("cap"));
            promotionData.put("priority", promotionJson.optInt("priority"));
            promotionData.put("trigger", promotionJson.optInt("trigger"));
            promotionData.put("type", promotionJson.optInt("type"));
            promotionData.put("_id", promotionJson.optLong("_id"));
            promotionData.put("name", promotionJson.optString("name"));
            promotionData.put("enabled", promotionJson.optBoolean("enabled"));
            if (promotionData.optJSONArray("actions") == null) {
                promotionData.put("actions", promotionJson.optJSONArray("actions"));
            }
            if (promotionJson.optJSONObject("steps_filter") != null) {
                promotionData.put("steps_filter", promotionJson.optJSONObject("steps_filter"));
            }

            if (promotionJson.optJSONObject("start_point") != null) {
                promotionData.put("start_point", promotionJson.optJSONObject("start_point"));
            }

            if (promotionJson.optJSONObject("elements") != null) {
                promotionData.put("elements", promotionJson.optJSONObject("elements"));
            }
            return promotionData;
        } catch (JSONException ex) {
            WalkMeLogger.logError("Problem inserting promotion meta data to promotion object: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Registers an onboarding list: each direct child of type "onboarding-list-item" maps its item
     * id to its "completionGoal", defaulting to "". Each child is cast to ContainerComponent, so a
     * child of another class throws and the catch skips registering this list.
     */
    private void parseOnboardingGoals(long promoId, PromotionItem component) {
        try {
            if (component instanceof ContainerComponent) {
                String type = ((ContainerComponent) component).getContainerType();
                if (type != null && type.equals("onboarding-list")) {
                    List<PromotionItem> childComponents = ((ContainerComponent) component).getChildren();
                    Map<String, String> goalMap = new HashMap<>();
                    if (childComponents != null) {
                        for (PromotionItem component1 : childComponents) {
                            String c = ((ContainerComponent) component1).getContainerType();
                            if (c != null && c.equals("onboarding-list-item")) {
                                goalMap.put(component1.getItemId(), component1.getProperties().optString("completionGoal", ""));
                            }
                        }
                    }
                    onboardingListKeys.put(goalMap, promoId);
                    // Sets the "oblist_" attribute only when the user does not have it yet, so
                    // stored progress is not overwritten on each load.
                    if (UserData.getInstance().getAttributes().getAttribute("oblist_" + promoId) == null){
                        ABBI.setUserAttribute("oblist_" + promoId, OnboardingGoals.getInstance().getAttributeValue(promoId));
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to parse goals " + e.getMessage());
        }
    }

    /**
     * Adds the statistic to its campaign's bucket, creating the bucket on first use and skipping a
     * statistic the bucket already contains.
     */
    private synchronized void addUriStatistic(long id, UriStatistic URIStaticObject3) {
        List<UriStatistic> uriStatisticList = uriStatisticsById.get(id);
        if (uriStatisticList == null) {
            List<UriStatistic> uriStatistics = new ArrayList<>();
            uriStatistics.add(URIStaticObject3);
            uriStatisticsById.put(id, uriStatistics);
        } else if (!uriStatisticList.contains(URIStaticObject3)) {
            uriStatisticList.add(URIStaticObject3);
        }
    }

    /**
     * Scans a step's widgets, including nested children, for links to other campaigns in rich text
     * ops and CTAs, and preloads image and button icon URLs. Widgets are copied first so the scan
     * is not affected by changes to the step's own list.
     */
    private void collectStepLinks(PromotionStep promotionOrStep, Set<Long> linkedIds) {
        try {
            List<PromotionItem> widgets = promotionOrStep.getWidgets();
            List<PromotionItem> tmpWidgets;
            if (widgets != null) {
                tmpWidgets = new ArrayList<>(widgets);
            } else {
                tmpWidgets = new ArrayList<>();
            }
            if (!tmpWidgets.isEmpty()) {
                List<PromotionItem> flattenWidgets = flattenItems(tmpWidgets);
                for (PromotionItem w : flattenWidgets) {
                    String id = w.getCta();
                    if (w.getSpans() != null) {
                        try {
                            JSONArray arr = w.getSpans().optJSONArray("ops");
                            if (arr != null) {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject op = arr.getJSONObject(i);
                                    JSONObject attr = op.optJSONObject("attributes");
                                    if (attr != null && !attr.optString("link").isEmpty()) {
                                        collectLink(attr.optString("link"), linkedIds);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A failure in one widget's rich text is logged and the scan continues
                            // with its CTA.
                            WalkMeLogger.logError("failed to get link from rich text " + ex.getMessage());
                        }
                    }
                    collectLink(id, linkedIds);

                    // A widget with a null type throws here, and the outer catch stops the scan
                    // for the rest of the step.
                    if (w.getType().equals("img")) {
                        String imageUrl = w.getImageUrl();
                        if (!TextUtils.isEmpty(imageUrl)) {
                            ImageLoader.getInstance().loadImage(imageUrl, (ImageView) null);
                        }
                    } else if (w.getType().equals("btn")) {
                        try {
                            // A button without an "icon" object throws a NullPointerException,
                            // which is ignored so the scan goes on.
                            String btnImgLink = w.getProperties().optJSONObject("icon").optString("url");
                            if (!TextUtils.isEmpty(btnImgLink)) {
                                ImageLoader.getInstance().loadImage(btnImgLink, (ImageView) null);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("Error: %s"+ ex.getMessage());
        }
    }

    /**
     * Applies collectStepLinks to each step of a walkthrough, sharing the same set of seen ids.
     */
    private void collectWalkthroughLinks(StepPromotion pr, Set<Long> linkedIds) {
        List<PromotionStep> steps = pr.getSteps();
        if (steps != null) {
            for (PromotionStep promotionOrStep : steps) {
                collectStepLinks(promotionOrStep, linkedIds);
            }
        }
    }

    /**
     * Groups promotions by event text; unlike addByPriority, it does not check whether the
     * promotion is already in its group.
     */
    private void indexByEventKey(@NonNull WMPromotionObject promotion) {
        String key = promotion.getPromotionEventsData().getText();
        if (promotionsByEventKey.containsKey(key)) {
            promotionsByEventKey.get(key).add(promotion);
        } else {
            List<WMPromotionObject> promotions = new LinkedList<>();
            promotions.add(promotion);
            promotionsByEventKey.put(key, promotions);
        }
    }

    /**
     * The Integer priority is used as the long key of the sparse array; a promotion already in the
     * bucket is not added twice.
     */
    private synchronized void addByPriority(Integer priority, WMPromotionObject promotion) {
        List<WMPromotionObject> promotionsList = promotionsByPriority.get(priority);
        if (promotionsList == null) {
            List<WMPromotionObject> promotionsByPriorityList = new ArrayList<>();
            promotionsByPriorityList.add(promotion);
            promotionsByPriority.put(priority, promotionsByPriorityList);
        } else if (!promotionsList.contains(promotion)) {
            promotionsList.add(promotion);
        }
    }

    /**
     * Extracts a campaign id from a linked-promotion or safe-start link and fetches it once. For a
     * linked promotion the id is the text after "promotion/", so "x/promotion/123" gives 123; a
     * safe start uses StartPointParser.
     */
    private void collectLink(@Nullable String text, @NonNull Set<Long> linkedIds) {
        if (text == null || (!LinkMatcher.isLinkedPromotion(text) && !LinkMatcher.isSafeStart(text))) {
            return;
        }
        ActionConfig.ActionType actionType;
        String promotionId = "";
        if (LinkMatcher.isLinkedPromotion(text)) {
            actionType = ActionConfig.ActionType.LINKED_PROMOTION;
            String[] parts = text.split("promotion/");
            if (parts.length > 1) {
                promotionId = parts[1];
            }
        } else {
            actionType = ActionConfig.ActionType.SAFE_START;
            StartPointParser deepLink = new StartPointParser(text);
            if (deepLink.getPromotionId() != null) {
                promotionId = deepLink.getPromotionId();
            }
        }
        // An empty or non-numeric id makes Long.valueOf throw NumberFormatException, which reaches
        // the caller's catch block.
        long campaignId = Long.valueOf(promotionId);
        // Adding the id before fetching means a chain of campaigns that link back to each other
        // stops at ids already in the set.
        if (campaignId > 0 && !linkedIds.contains(campaignId)) {
            linkedIds.add(campaignId);
            fetchLinkedPromotion(linkedIds, campaignId, actionType);
        }
    }

    /**
     * Loads a linked campaign unless it is already in the current batch. A cached revision id is
     * sent when present, otherwise "-1"; on failure the cached content, if any, is used instead.
     */
    private void fetchLinkedPromotion(final Set<Long> linkedIds, final long campaignId, final ActionConfig.ActionType eventKey) {
        try {
            // Skip if already exists
            for (JSONObject campaign : activeCampaigns) {
                if (campaign.optLong("_id") == campaignId) {
                    return;
                }
            }
            String revisionId= "-1";
            JSONObject cachedContent = OfflineCache.getInstance().getJson("PROMOTION_CONTENT");
            if (cachedContent != null) {
                JSONObject cachedCampaign = cachedContent.optJSONObject(String.valueOf(campaignId));
                if (cachedCampaign != null) {
                    revisionId = cachedCampaign.optString("revision_id");
                }
            }
            AnalyticsManager.getInstance().getPromotionById(campaignId, revisionId, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject, Map<String, List<String>> headers) {
                    applyLinkedPromotion(jsonObject, linkedIds, campaignId, eventKey, false);
                }

                @Override
                public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                    WalkMeLogger.logError("Couldn't get promotion: %d", campaignId);
                    JSONObject cachedCampaign = getCachedPromoContent(String.valueOf(campaignId));
                    if (cachedCampaign != null) {
                        applyLinkedPromotion(cachedCampaign, linkedIds, campaignId, eventKey, true);
                    }
                }
            });
        } catch (Exception e) {
            WalkMeLogger.logException(e);
            WalkMeLogger.logError("==ERR Failed to parse linked promotion" + e
                    .getLocalizedMessage());
        }
    }

    /**
     * Loads one campaign's content, first from the cache when its revision matches, otherwise from
     * the server with revision "-1". Every path that reaches applyPromotionData advances
     * fetchCounter, including a server failure, which passes null content.
     */
    private void fetchPromotion(@NonNull final JSONObject promotionJson, final int promotionsCount) {
            try {
                final long campaignId = promotionJson.optLong("_id");
                if (loadCachedPromotion(campaignId, promotionJson, promotionsCount)) {
                    WalkMeLogger.logDebug("got the campaign from the cache: " + campaignId);
                    return;
                } else {
                    WalkMeLogger.logDebug("promotion : " + campaignId +
                            " has new revisionId, taking promotion from the server");
                }

                AnalyticsManager.getInstance().getPromotionById(campaignId, "-1", new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, Map<String, List<String>> headers) {
                        applyPromotionData(jsonObject, promotionJson, promotionsCount, false);
                    }

                    @Override
                    public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                        WalkMeLogger.logError("getPromotionContent#httpCallCompletedWithError() error. res: "
                                + (jsonObject == null ? "no json" : jsonObject.toString()));

                        applyPromotionData(null, promotionJson, promotionsCount, false);
                    }
                });
            } catch (Exception e) {
                WalkMeLogger.logException(e);
                WalkMeLogger.logError("==ERR Failed to parse promotion" + e
                        .getLocalizedMessage());
            }
    }

    /**
     * Indexes a linked campaign by id only: it is not added to any list, priority bucket or event
     * key. Its links are followed recursively with the same id set, and content from the network
     * is also saved to the cache.
     */
    private synchronized void applyLinkedPromotion(@Nullable JSONObject jsonObject, @NonNull Set<Long> linkedIds, long campaignId, ActionConfig.ActionType eventKey, boolean isCached) {
        try {
            if (jsonObject != null) {
                // The requested id overrides any ids in the content, so cache keys and lookups use
                // the id that was asked for.
                jsonObject.put("_id", campaignId);
                jsonObject.put("promotion_id", campaignId);
                WMPromotionObject p = WMPromotionObject.promotionWithData(jsonObject);
                if (p != null) {
                    p.setPromotionId(campaignId);
                    p.getPromotionEventsData().setType(eventKey);
                    promotionsById.put(campaignId, p);
                    collectLinks(p, linkedIds);
                    collectActionLinks(p, linkedIds);
                    fetchedJson.add(jsonObject);
                    if (!isCached) {
                        saveOfflinePromoData();
                    }
                }
            } else {
                WalkMeLogger.logError("content promotion of id %s returned empty.", campaignId);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("Get promotion data by ID error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Synchronized because server callbacks and cached loads can call it from different threads,
     * and all of them update the shared lists, maps and counter.
     */
    private synchronized void applyPromotionData(@Nullable JSONObject jsonObject, @NonNull JSONObject promotionJson,
                                    int numberOfPromotions, boolean isCached) {
        WMPromotionObject p;
        List<WMPromotionObject> attachedList = null;

        // Null content still counts toward the batch so the completion block can run after a
        // failed load.
        if (jsonObject == null) {
            fetchCounter.incrementAndGet();
        } else {
        try {
            // The id is written as a string so saveOfflinePromoData can key the cache with it;
            // getCachedPromoContent and loadCachedPromotion look it up with String.valueOf of the
            // long id.
            jsonObject.put("promotion_id", promotionJson.optString("_id"));
            JSONObject promotionObj = mergeCampaignMetadata(promotionJson, jsonObject);
            if (promotionObj != null) {
                p = WMPromotionObject.promotionWithData(promotionObj);
            } else {
                p = null;
            }

            if (p != null) {
                // Launchers go to their own list whatever their trigger; happy-moment and static
                // campaigns are listed only while below their capping limit, and other triggers
                // are listed nowhere but still indexed below.
                if (p.getCls() == PromotionType.PromotionClass.LAUNCHER) {
                    if (!launcherPromos.contains(p)) {
                        attachedList = launcherPromos;
                    }
                } else {
                    if (p.getTrigger() == PromotionType.PromotionKind.HAPPY_MOMENT) {
                        if (!p.didReachCappingLimit()) {
                            attachedList = this.dynamicPromos;
                        }
                    } else if (p.getTrigger() == PromotionType.PromotionKind.STATIC) {
                        if (!p.didReachCappingLimit()) {
                            attachedList = staticPromos;
                        }
                    }
                }
                if (attachedList != null) {
                    attachedList.add(p);
                }

                Set<Long> linkedIds = new HashSet<>();
                // The campaign's own id is marked as seen so a link back to it does not fetch it
                // again.
                linkedIds.add(p.getPromotionId());
                addByPriority(p.getPriority(), p);

                promotionsById.put(p.getPromotionId(), p);
                indexByEventKey(p);

                collectLinks(p, linkedIds);
                registerOnboardingGoals(p);

                collectActionLinks(p, linkedIds);

                // Accumulate the data
                fetchedJson.add(jsonObject);
                WalkMeLogger.logWarning("Campaign "+ p.getPromotionId()+ " was fetched from server:\n"
                        + "Campaign type - " + (p.getCls() != null? p.getCls().getDisplayName() : "")+" ; "
                        + "Campaign trigger - " + (p.getTrigger() != null ? p.getTrigger().getDisplayName() : "") + "\n");
            }

            // An exception before this line leaves the counter unchanged, so this content does not
            // count toward the batch total.
            fetchCounter.incrementAndGet();
        } catch (Exception ex) {
            WalkMeLogger.logError("===ERR getPromotionContent " + ex.getLocalizedMessage());
        }
        }

        // Completion step, run by whichever load brings the counter up to the batch size; with
        // three campaigns it runs on the third call, whether that call carried content or null.
        if (fetchCounter.get() == numberOfPromotions) {
            sortByPriority(staticPromos);
            sortByPriority(dynamicPromos);
            sortByPriority(launcherPromos);

            try {
                // Moves any launcher-class entries out of the static list into the launcher list,
                // removing them through the iterator.
                Iterator<WMPromotionObject> iter = staticPromos.iterator();
                while (iter.hasNext()) {
                    WMPromotionObject promotion = iter.next();
                    if (promotion != null) {
                        if (promotion.getCls() == PromotionType.PromotionClass.LAUNCHER) {
                            launcherPromos.add(promotion);
                            iter.remove();
                        }
                    }
                }
            } catch (Exception ex) {
                WalkMeLogger.logError("===ERR set launcher promotions " + ex.getLocalizedMessage());
            }

            // Rebuilds the statistics now that dynamicPromos holds every loaded happy-moment
            // promotion of the batch.
            if (statisticsSource != null) {
                uriStatisticsById.clear();
                for (UriStatistic u : buildUriStatistics(statisticsSource)) {
                    addUriStatistic(u.getId(), u);
                }
            }

            // Content that came from the cache is not written back.
            if (!isCached) {
                saveOfflinePromoData();
            }

            if (walkthroughConfig != null) {
                PromotionManager.getInstance().setPromoSetup(walkthroughConfig);
            }
        }
    }

    /**
     * Returns true only after applying cached content for this campaign. The campaign must be in
     * the cached "PROMOTION_DATA" array with the same "revision_id" string; two missing revision
     * ids both read as "" and count as equal. Cached content that is missing returns false so the
     * caller goes to the server.
     */
    private boolean loadCachedPromotion(long campaignId, @NonNull JSONObject promotionJson, int numberOfCampaigns) {
        try {
            JSONObject cachedCampaignsData = OfflineCache.getInstance()
                    .getJson("PROMOTION_DATA");

            if (cachedCampaignsData != null) {
                JSONArray cachedCampaignsJson = cachedCampaignsData.optJSONArray("*");
                JSONObject cachedContent = OfflineCache.getInstance()
                        .getJson("PROMOTION_CONTENT");
                if (cachedContent != null) {
                    // A cached data object without a "*" array throws here, and the catch returns
                    // false.
                    for (int i = 0; i < cachedCampaignsJson.length(); i++) {
                        JSONObject cachedPromoJson = (JSONObject) cachedCampaignsJson.get(i);
                        if (campaignId == cachedPromoJson.optLong("_id")) {
                            if (promotionJson.optString("revision_id")
                                    .equals(cachedPromoJson.optString("revision_id"))) {
                                WalkMeLogger.logDebug("promotion : " + campaignId +
                                        " has the same revisionId, taking promotion from the cache");
                                JSONObject promotionData = cachedContent.
                                        optJSONObject(String.valueOf(campaignId));
                                if (promotionData == null) {
                                    return false;
                                }
                                applyPromotionData(promotionData, promotionJson, numberOfCampaigns, true);
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("Failed to handle with cached promotion");
        }
        return false;
    }

    @NonNull
    private List<JSONObject> filterByFrequency(@NonNull List<JSONObject> promotionJsonObjects) {
        if (ConnectionStateMachine.getInstance().isConnected()) {
            return promotionJsonObjects;
        }
        List<JSONObject> filteredPromotions = new ArrayList<>();
        for (JSONObject promotionJson : promotionJsonObjects) {
            if (ConnectionStateMachine.getInstance().isRetrying() || promotionJson.optBoolean("enabled", false)) {
                long campaignId = promotionJson.optLong("_id");
                // A missing cap counts as 1 and -1 as unlimited; for cap 3 and 3 stored
                // impressions the campaign is dropped.
                int maxImpressions = promotionJson.optInt("cap", 1);
                if (maxImpressions == -1) {
                    maxImpressions = Integer.MAX_VALUE;
                }
                // Without a "betweenSessions" object the interval stays 1 and the type stays "".
                int frequencyInterval = 1;
                String frequencyType = "";
                try {
                    JSONObject frequencyLimitJson = promotionJson.optJSONObject("frequency");
                    if (frequencyLimitJson != null) {
                        JSONObject betweenSessionsLimitJson = frequencyLimitJson.optJSONObject("betweenSessions");
                        if (betweenSessionsLimitJson != null) {
                            frequencyInterval = betweenSessionsLimitJson.optInt("interval");
                            frequencyType = betweenSessionsLimitJson.optString("type");
                        }
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("" + e.getMessage());
                }

                PromoStore store = PromoStore.getInstance();
                String status = store.getPromoStatus(campaignId);
                int impressionsCount = store.getImpressionCount(campaignId);
                // A campaign with no stored status is kept without checking its cap or frequency.
                if (status != null) {
                    switch (status) {
                        case "abbi://maybe":
                            if (!ImpressionPolicy.isMaybePeriodOver(campaignId)) {
                                WalkMeLogger.logWarning(String.format("Campaign %s will not be shown because it is waiting for maybe period to pass",
                                        campaignId));
                                // Inside the switch, continue moves to the next campaign, skipping
                                // the add at the end of the loop.
                                continue;
                            }
                            if (impressionsCount >= maxImpressions || !ImpressionPolicy.isWithinFrequency(campaignId, frequencyInterval, frequencyType)) {
                                WalkMeLogger.logWarning(String.format("Campaign %s will not be shown because it reached its impression limit",
                                        campaignId));
                                continue;
                            }
                            break;
                        // A "never" answer drops the campaign in every case.
                        case "abbi://never":
                            WalkMeLogger.logWarning(String.format("Campaign %s will not be shown because CTA never was tapped",
                                    campaignId));
                            continue;
                        default:
                            if (impressionsCount >= maxImpressions || !ImpressionPolicy.isWithinFrequency(campaignId, frequencyInterval, frequencyType)) {
                                WalkMeLogger.logWarning(String.format("Campaign %s will not be shown because it reached its impression limit",
                                        campaignId));
                                continue;
                            }
                            break;
                    }
                }
                filteredPromotions.add(promotionJson);
            }
        }
        return filteredPromotions;
    }

    /**
     * Walkthroughs are scanned step by step and other promotions as one step; only top-level
     * widgets are passed, so parseOnboardingGoals finds a list that is a widget itself and the
     * items that are its direct children.
     */
    private void registerOnboardingGoals(@NonNull WMPromotionObject promotionObject) {
        try {
            if (promotionObject.isWalkthrough()) {
                List<PromotionStep> steps = ((StepPromotion) promotionObject).getSteps();
                for (PromotionStep step : steps) {
                    if (step.getWidgets()!= null) {
                        for (PromotionItem component : step.getWidgets()) {
                            parseOnboardingGoals(promotionObject.getPromotionId(), component);
                        }
                    }
                }
            } else {
                List<PromotionItem> components = ((PromotionStep) promotionObject).getWidgets();
                if (components != null) {
                    for (PromotionItem component : components) {
                        parseOnboardingGoals(promotionObject.getPromotionId(), component);
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to handle with OnBoarding Goals " + e.getMessage());
        }
    }

    /**
     * Each fetch gets the full batch size so the completion step in applyPromotionData runs once
     * every campaign has been loaded or has failed.
     */
    private void fetchPromotions(@NonNull List<JSONObject> promotions) {
        for (JSONObject promotionJson : promotions) {
            fetchPromotion(promotionJson, promotions.size());
        }
    }

    /**
     * Bubble sort by descending priority over n passes; elements swap only when the later one is
     * strictly higher, so equal priorities keep their order. Priorities 1, 3, 2 become 3, 2, 1.
     */
    private void sortByPriority(@NonNull List<WMPromotionObject> promotionsList) {
        int i, j;
        int n = promotionsList.size();
        for (i = 0; i < n; i++) {
            for (j = 0; j < n - 1; j++) {
                if (promotionsList.get(j + 1).getPriority() > promotionsList.get(j).getPriority()) {
                    WMPromotionObject temp = promotionsList.get(j + 1);
                    promotionsList.set(j + 1, promotionsList.get(j));
                    promotionsList.set(j, temp);
                }
            }
        }
    }

    @NonNull
    private List<PromotionItem> flattenItems(@NonNull List<PromotionItem> items) {
        List<PromotionItem> flattenItems = new ArrayList<>(items);
        for (PromotionItem w : items) {
            if (w instanceof ContainerComponent) {
                List<PromotionItem> children = ((ContainerComponent) w).getChildren();
                if (children != null) {
                    flattenItems.addAll(flattenItems(children));
                }
            }
        }
        return flattenItems;
    }

    /**
     * Applies cached content for the whole batch synchronously. If the content cache is missing,
     * nothing is applied and the counter does not move, so the completion step does not run.
     */
    private void applyCachedPromotions(@NonNull List<JSONObject> promotions) {
        JSONObject cachedContent;
        try {
            cachedContent = OfflineCache.getInstance()
                    .getJson("PROMOTION_CONTENT");
            if (cachedContent != null) {
                for (JSONObject campaignJson : promotions) {
                    JSONObject promotionDataJson = cachedContent.optJSONObject(String.valueOf(campaignJson.optLong("_id")));
                    // Content that is missing from the cache arrives as null and is skipped by
                    // applyPromotionData, which still advances the counter.
                    applyPromotionData(promotionDataJson, campaignJson, promotions.size(), true);
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getLocalizedMessage());
        }
    }

    /**
     * Runs on a new thread. Removes each "oblist_" user attribute whose campaign id is not in the
     * received list; with attributes oblist_5 and oblist_9 and only campaign 5 received, oblist_9
     * is set to null.
     */
    private void removeStaleOnboardingAttributes(@NonNull final List<JSONObject> promotions) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!promotions.isEmpty()) {
                        Map<String, Object> attributesMap =
                                UserData.getInstance().getAttributes().getAttributes();
                        Set<String> onboardingAttreibutes = new HashSet<>();
                        if (!attributesMap.isEmpty()) {
                            Set<String> attrs = attributesMap.keySet();
                            boolean campFound = false;
                            for (String key : attrs) {
                                if (key.startsWith("oblist_")) {
                                    campFound = true;
                                    String[] arr = key.split("oblist_");
                                    if (arr.length > 1) {
                                        onboardingAttreibutes.add(arr[1]);
                                    }
                                }
                            }
                            if (campFound) {
                                Set<String> stringIds = new HashSet<>();
                                for (JSONObject campaign : promotions) {
                                    stringIds.add(Long.toString(campaign.optLong("_id")));
                                }

                                for (String id : onboardingAttreibutes) {
                                    if (!stringIds.contains(id)) {
                                        ABBI.setUserAttribute("oblist_".concat(id), null);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("failed to remove unnecessary onBoarding attribute "
                            + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Uses the context's session timeout value when present; otherwise the current timeout is left
     * as it is.
     */
    private void applySessionTimeout() {
        if (this.walkthroughConfig != null && this.walkthroughConfig.getMedianTime2() != null) {
            UserData.getInstance().setSessionTimeout(this.walkthroughConfig.getMedianTime2());
        }
    }

    /**
     * Passes the context's filter expressions and elements to ElementStateManager; failures are
     * logged and do not stop the constructor.
     */
    private void applyElementConfig(){
        try {
            if (this.walkthroughConfig != null && this.walkthroughConfig.getElements2() != null) {
                ElementStateManager.getInstance().applyElementConfig(this.walkthroughConfig.getFilterExpressions(), this.walkthroughConfig.getElements2(), 0);
            }

        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }
    }

    /**
     * Replaces the whole "PROMOTION_CONTENT" cache with the contents this instance has loaded, so
     * entries from earlier loads that are not in fetchedJson are dropped. Nothing is saved while
     * the connection is retrying.
     */
    private void saveOfflinePromoData() {
        if (ConnectionStateMachine.getInstance().isRetrying()) {
            return;
        }
        JSONObject cachedContent = new JSONObject();
        try {
            for (int i = 0; i < fetchedJson.size(); i++) {
                cachedContent.put(fetchedJson.get(i).optString("promotion_id"), fetchedJson.get(i));
            }
            OfflineCache.getInstance()
                    .saveSecured("PROMOTION_CONTENT", cachedContent.toString());
            WalkMeLogger.logDebug("save Promotion Data When Loading Finished for offline");
        } catch (Exception e) {
            WalkMeLogger.logError("savePromotionDataWhenLoadingFinished");
        }
    }

    @Nullable
    public PromotionContext getWalkthroughConfig() {
        return walkthroughConfig;
    }

    /**
     * Returns null when no loaded or linked promotion has this id.
     */
    public WMPromotionObject getPromotionById(long id) {
        return promotionsById.get(id);
    }

    /**
     * Dispatches on the promotion's shape: walkthroughs are scanned step by step, anything else as
     * a single step.
     */
    public void collectLinks(@NonNull WMPromotionObject promotion, @NonNull Set<Long> linkedIds) {
        if (promotion.isWalkthrough()) {
            collectWalkthroughLinks((StepPromotion) promotion, linkedIds);
        } else {
            collectStepLinks((PromotionStep) promotion, linkedIds);
        }
    }

    @NonNull
    public LongSparseArray<List<UriStatistic>> getUriStatistics() {
        return uriStatisticsById;
    }

    /**
     * Counts one display on the first matching dynamic promotion, else on the first matching
     * static one; launcher promotions are not counted here.
     */
    public void recordDisplay(long id) {
        for (WMPromotionObject promo : dynamicPromos) {
            if (promo.getPromotionId() == id) {
                promo.increaseDisplayCount();
                return;
            }
        }
        for (WMPromotionObject promo : staticPromos) {
            if (promo.getPromotionId() == id) {
                promo.increaseDisplayCount();
                return;
            }
        }
    }

    /**
     * Follows campaign links from action CTAs, from a step's back-cover CTA, and for SWT
     * promotions from the connected campaign of steps whose type is 7. Errors are logged and stop
     * the remaining links of this promotion.
     */
    public void collectActionLinks(@NonNull WMPromotionObject promotion, @NonNull Set<Long> linkedIds) {
        try {
            List<PromotionAction> actions = promotion.getActions();
            if (actions != null) {
                for (PromotionAction action : actions) {
                    String cta = action.getCta();
                    if (cta != null) {
                        collectLink(cta, linkedIds);
                    }
                }
            }
            if (promotion instanceof PromotionStep && ((PromotionStep) promotion).getBackcoverCta() != null) {
                collectLink(((PromotionStep) promotion).getBackcoverCta(), linkedIds);
            }
            if (promotion.isSWT()) {
                List<PromotionStep> steps = ((StepPromotion) promotion).getSteps();
                for (PromotionStep step : steps) {
                    if (step.getStepType() == 7) {
                        collectLink(step.getConnectedCampaign(), linkedIds);
                    }
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("Error: %s" + ex.getMessage());
        }
    }

    @NonNull
    public Map<String, List<WMPromotionObject>> getPromotionsByKey() {
        return promotionsByEventKey;
    }

    /**
     * Counts a display of the promotion and drops it from the static list once it is capped for
     * the session or was answered "never" or "maybe". The cap is checked before the count goes up,
     * as didReachInSessionCappingLimit expects.
     */
    public void markShown(long id) {
        removePromo(id);
        recordDisplay(id);
    }

    /**
     * Removes the last launcher entry with this id, if any; other entries with the same id stay.
     */
    public void removeLauncherPromo(long id) {
        try {
            for (int i = launcherPromos.size() - 1; i >= 0; i--) {
                if (launcherPromos.get(i).getPromotionId() == id) {
                    launcherPromos.remove(i);
                    return;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Can't remove promotion from list: " + e.toString());
        }
    }

    @NonNull
    public List<WMPromotionObject> getDynamicPromos() {
        return dynamicPromos;
    }

    /**
     * Removes at most one entry and returns. In the static list, the condition on a "never" or
     * "maybe" CTA does not check the id, so the last such entry is removed even for another
     * campaign. The dynamic list is searched only when nothing static was removed.
     */
    public void removePromo(long id) {
        try {
            for (int i = staticPromos.size() - 1; i >= 0; i--) {
                String status = staticPromos.get(i).getLastCta();
                if ((staticPromos.get(i).getPromotionId() == id &&  staticPromos.get(i).didReachInSessionCappingLimit()) || (status != null && (status.equals("abbi://never") || status.equals("abbi://maybe")))) {
                    staticPromos.remove(i);
                    return;
                }
            }
            for (int i = dynamicPromos.size() - 1; i >= 0; i--) {
                if (dynamicPromos.get(i).getPromotionId() == id) {
                    dynamicPromos.remove(i);
                    return;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Can't remove promotion from list: " + e.toString());
        }
    }

    @NonNull
    public List<WMPromotionObject> getStaticPromos() {
        return staticPromos;
    }

    @NonNull
    public List<WMPromotionObject> getLauncherPromos() {
        return launcherPromos;
    }

    @NonNull
    public Map<Map<String, String>, Long> getOnboardingListKeys() {
        return onboardingListKeys;
    }

    /**
     * Empties the three lists and PromotionManager's dynamic promotions; the id, priority and
     * event-key maps keep their entries.
     */
    public void clearPromotionArrays() {
        try {
            PromotionManager.getInstance().clearDynamicPromos();
            dynamicPromos.clear();
            staticPromos.clear();
            launcherPromos.clear();
        } catch (Exception e) {
            WalkMeLogger.logError("Couldn't clearAllPromotionArrays %s", e
                    .getMessage());
        }
    }

    /**
     * Posts the data-fetched event with no payload; in the constructor it is posted only when the
     * batch has no campaigns.
     */
    public void notifyDataFetched(){
        EventBus.getInstance().postEvent("walkme.sdk.DATA_FETCHED", null);
    }
}
