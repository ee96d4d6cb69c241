/*
 * Fetches promotions, campaign labels, languages, segmentations and goals from the app's backend,
 * and posts capture, recapture, login and upload requests. Each fetch method builds a URL from the
 * shared client's app URL and wraps the caller's callback in a ResponseCallback. Most fetches go
 * through sendRequest, which posts the current user data with auth fields added. On success the
 * wrapper parses the payload and hands the result to the caller; on failure it forwards the error.
 * Promotions, labels and languages live in instance fields: each fetch swaps in an empty
 * collection before sending, and its callback fills and reports whatever collection the field
 * holds when the response arrives.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionApi {
    /**
     * Receives the list built by getPromotions, which may contain null entries for campaigns that
     * could not be built; onFailure gets the transport error, which may be null.
     */
    public interface PromotionsCallback {
        void onPromotions(ArrayList<WMPromotionObject> campaigns);

        void onFailure(@Nullable Error error);
    }

    /**
     * Unlike the other callbacks, failure here carries no error object.
     */
    public interface LabelsCallback {
        void onLabels(ArrayList<BubbleInfo> labels);

        void onFailure();
    }

    public interface LanguagesCallback {
        void onLanguages(HashMap<String, String> labels);

        void onFailure(@Nullable Error error);
    }

    public interface SegmentationCallback {
        void onSegmentations(List<CampaignItem> elements, List<ScreenLabels> views);

        void onFailure(@Nullable Error error);
    }

    public interface GoalsCallback {
        void onGoals(List<BaseGoal> elements);

        void onFailure(@Nullable Error error);
    }

    /**
     * Shared by the capture, recapture, segmentation-capture and login calls; sendReCaptureResult
     * also reports a status-101 success response through onFailure.
     */
    public interface CaptureCallback {
        void onSuccess(@Nullable JSONObject payload);

        void onFailure(@Nullable Error error);
    }

    /**
     * Only a success or failure signal; the whoAmI response payload is not passed on.
     */
    public interface WhoAmICallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Each of these three collections is replaced by its fetch method before the request and
     * filled by the matching parse method in the response callback.
     */
    private ArrayList<WMPromotionObject> promotions = new ArrayList<>();
    private ArrayList<BubbleInfo> labels = new ArrayList<>();
    private HashMap<String, String> languages = new HashMap<String, String>();

    /**
     * Base64-decodes the element's "content" into JSON, falling back to an empty object when
     * decoding gives null, merges in the campaign metadata, and copies across the labels, context
     * and revision id. It returns null if the merge returns null or if any step throws.
     */
    @Nullable
    public static WMPromotionObject createPromotion(@NonNull final JSONObject element) {
        WMPromotionObject promotionObject = null;

        try {
            JSONObject contentObject = SdkUtils.decodeJsonBase64(element.optString("content"));

            if (contentObject == null) {
                contentObject = new JSONObject();
            }

            JSONObject startObject = PromoDataSet.mergeCampaignMetadata(element, contentObject);

            if (startObject != null) {
                // opt* lookups return null for missing keys, and org.json's put with a null value
                // leaves the key out, so absent labels or context are simply not copied.
                startObject.put("campaign_labels", element.optJSONArray("campaign_labels"));
                startObject.put("context", element.optJSONObject("context"));
                // The source key is "revision_id" but it is stored as "campaign_revision_id"; a
                // missing id is stored as an empty string.
                startObject.put("campaign_revision_id", element.optString("revision_id"));
            }

            if (startObject != null) {
                promotionObject = WMPromotionObject.promotionWithData(startObject);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to create WMPromotionObject " + e.getMessage());
        }

        return promotionObject;
    }

    /**
     * Posts the user data JSON with "auth" and "qsrc"="sdk" added, plus "x-abbi-key" only when
     * apiKey is non-null. If adding a field throws, the error is logged and the partly filled JSON
     * is still posted; if the user data JSON is null, a null body is posted.
     */
    private void sendRequest(String url, @Nullable String apiKey, @Nullable String auth, @NonNull ResponseCallback responseCallback) {
        JSONObject json = UserData.getInstance().toJson();

        if (json != null) {
            try {
                json.put("auth", auth);
                json.put("qsrc", "sdk");
                if (apiKey != null) {
                    json.put("x-abbi-key", apiKey);
                }
            } catch (Exception e) {
                WalkMeLogger.logError(e.toString());
            }
        }

        AnalyticsManager.getInstance().getApi().post4(json, url, false, responseCallback);
    }

    private void parseCampaigns(@Nullable JSONObject body) {
        try {
            if (body != null) {
                WalkMeLogger.logDebug("==========getAllCampaigns Success.");

                // Two response shapes are accepted. For {"data":[{"promotions":[a,b]}]} the nested
                // array is used. For {"data":[a,b]}, data[0] has no "promotions", so the data
                // array itself is treated as the campaign list.
                JSONArray campaignsArray = body
                        .optJSONArray("data")
                        .getJSONObject(0)
                        .optJSONArray("promotions");

                if (campaignsArray == null) {
                    campaignsArray = body.optJSONArray("data");
                }

                for (int i = 0; i < campaignsArray.length(); i++) {
                    final JSONObject campaignJson = campaignsArray.getJSONObject(i);
                    // createPromotion returns null for a campaign it cannot build, and that result
                    // is added as is.
                    final WMPromotionObject promotionObject = createPromotion(campaignJson);

                    promotions.add(promotionObject);
                }

                // Posted only after the whole array has been parsed; an exception partway through
                // skips it, and the campaigns added before the failure stay in the list.
                EventBus.getInstance().postEvent("walkme.sdk.START_POWER_USER_MODE", null);
            } else {
                WalkMeLogger.logError("content promotion of id %s returned empty.");
            }

        } catch (Exception e) {
            WalkMeLogger.logError("===ERR getAllCampaigns " + e.getLocalizedMessage());
        }
    }

    /**
     * Reads only data[0].campaignLabels[0], an object keyed by label name, and turns each key and
     * value into a BubbleInfo. Any exception is logged, and labels added before it stay in the
     * list.
     */
    private void parseLabels(@Nullable JSONObject body) {
        try {
            if (body != null) {
                WalkMeLogger.logDebug("==========getAllLabels Success.");

                JSONArray campaignsArray = body.optJSONArray("data");

                if (campaignsArray != null) {
                    JSONArray campaignLabelsArray = campaignsArray.getJSONObject(0).optJSONArray("campaignLabels");

                    if (campaignLabelsArray.length() > 0) {
                        JSONObject campaignLabels = campaignLabelsArray.getJSONObject(0);

                        if (campaignLabels != null) {
                            Iterator<String> keys = campaignLabels.keys();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                BubbleInfo bubbleInfo = new BubbleInfo(key, campaignLabels.optJSONObject(key));
                                labels.add(bubbleInfo);
                            }
                        }
                    }
                }
            } else {
                WalkMeLogger.logError("content promotion of id %s returned empty.");
            }
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR getAllCampaigns " + e.getLocalizedMessage());
        }
    }

    /**
     * Maps each languages[i].name to its url. A repeated name keeps the last url, and missing
     * fields become empty strings.
     */
    private void parseLanguages(@Nullable JSONObject body) {
        try {
            if (body != null) {
                WalkMeLogger.logDebug("==========GetAllLanguages Success.");

                JSONArray languageArray = body.optJSONArray("languages");

                if (languageArray != null) {
                    for (int i = 0; i < languageArray.length(); i++) {
                        // A non-object entry fails this cast; the catch then ends parsing, and the
                        // entries read so far are kept.
                        JSONObject languageObj = (JSONObject) languageArray.get(i);

                        if (languageObj != null) {
                            languages.put(languageObj.optString("name"), languageObj.optString("url"));
                        }
                    }
                }
            } else {
                WalkMeLogger.logError("languages returned empty.");
            }
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR getAllLanguages " + e.getLocalizedMessage());
        }
    }

    /**
     * Turns each value of data[0].elements into a CampaignItem, in the order the JSONObject
     * iterates its keys. Any failure, including a missing data array, is logged, and the items
     * collected so far are returned, possibly none.
     */
    @NonNull
    private List<CampaignItem> parseElements(@NonNull final JSONObject body) {
        List<CampaignItem> elements = new LinkedList<CampaignItem>();

        try {
            JSONObject elementsObject = body.optJSONArray("data").optJSONObject(0).optJSONObject("elements");

            if (elementsObject != null) {
                Iterator<String> keys = elementsObject.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject elementObj = elementsObject.optJSONObject(key);
                    CampaignItem element = new CampaignItem(elementObj);
                    elements.add(element);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }

        return elements;
    }


    /**
     * Maps each data[0].views entry to ScreenLabels: id to footer, name to title, data to
     * subtitle. optString returns a nested object as its JSON text. On any exception the views
     * built so far are returned.
     */
    @NonNull
    private List<ScreenLabels> parseViews(@NonNull final JSONObject body) {
        List<ScreenLabels> views = new LinkedList<>();

        try {
            JSONArray viewsArray = body.optJSONArray("data").optJSONObject(0).optJSONArray("views");

            if (viewsArray != null && viewsArray.length() != 0) {
                for (int i = 0; i < viewsArray.length(); i++) {
                    ScreenLabels view = new ScreenLabels();
                    view.setFooter(viewsArray.optJSONObject(i).optString("id"));
                    view.setTitle(viewsArray.optJSONObject(i).optString("name"));
                    view.setSubtitle(viewsArray.optJSONObject(i).optString("data"));
                    views.add(view);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return views;
    }

    /**
     * Sends a GET to private/whoAmI/<appKey> with the same key as the auth query parameter, and
     * reduces the result to success or failure.
     */
    public void checkWhoAmI(@NonNull WhoAmICallback whoAmICallback, String appKey) {
        String url = AnalyticsManager.getInstance().getApi().getAppUrl() + "private/whoAmI/" + appKey + "?auth=" + appKey;

        AnalyticsManager.getInstance().getApi().get((JSONObject) null, url, true, new ResponseCallback() {
            @Override
            public void onFailure(@Nullable JSONObject payload, @Nullable Error error) {
                whoAmICallback.onFailure();
            }

            @Override
            public void onSuccess(JSONObject payload, Map<String, List<String>> headers) {
                whoAmICallback.onSuccess();
            }
        });
    }


    /**
     * Does nothing unless both url and file are non-null; base64 and auth are passed through as
     * given, even when null.
     */
    public void uploadFile(@Nullable String url, @Nullable File file, @Nullable String base64, @Nullable String auth) {
        if (url != null && file != null) {
            AnalyticsManager.getInstance().getApi().uploadLogs(url, file, base64, auth);
        }
    }

    /**
     * Requests the element and view categories in one call and parses both lists from the same
     * payload. Each parser falls back independently to an empty list, so one failing does not
     * block the other. A null appId leaves the path segment empty.
     */
    public void getSegmentations(@Nullable String appId, @Nullable String auth, @NonNull SegmentationCallback callback) {
        String url = AnalyticsManager.getInstance().getApi().getAppUrl() + "private/apps/" + (appId == null ? "" : appId)
                + "/segmentations?qsrc=sdk&categories=[\"element\",\"view\"]";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onFailure(@Nullable JSONObject payload, @Nullable Error error) {
                WalkMeLogger.logDebug("getPromotions httpCallCompletedWithOk");
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(@NonNull JSONObject payload, Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("getPromotions httpCallCompletedWithOk");
                List<CampaignItem> elements = parseElements(payload);
                List<ScreenLabels> views = parseViews(payload);
                callback.onSegmentations(elements, views);
            }
        };

        promotions = new ArrayList<>();
        sendRequest(url, null, auth, responseCallback);
    }

    /**
     * Uses the same segmentations endpoint as getSegmentations but requests only the goal
     * category, and parses the payload with parseGoals.
     */
    public void getGoals(String appId, @Nullable String auth, @NonNull GoalsCallback callback) {
        String url = AnalyticsManager.getInstance().getApi().getAppUrl() + "private/apps/" + appId
                + "/segmentations?qsrc=sdk&categories=[\"goal\"]";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onFailure(@Nullable JSONObject payload, @Nullable Error error) {
                WalkMeLogger.logDebug("getPromotions httpCallCompletedWithOk");
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(@NonNull JSONObject payload, Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("getPromotions httpCallCompletedWithOk");
                List<BaseGoal> elements = parseGoals(payload);
                callback.onGoals(elements);
            }
        };

        promotions = new ArrayList<>();
        sendRequest(url, null, auth, responseCallback);
    }

    /**
     * The callback receives the labels field itself, so the caller holds the same list the next
     * getLabels call will replace.
     */
    public void getLabels(@Nullable String apiKey, @Nullable String auth, @NonNull LabelsCallback callback) {
        String url = AnalyticsManager.getInstance().getApi().getAppUrl() + "protected/campaignlabels";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onFailure(@Nullable JSONObject payload, @Nullable Error error) {
                callback.onFailure();
            }

            @Override
            public void onSuccess(JSONObject payload, Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("getLabels httpCallCompletedWithOk");
                parseLabels(payload);
                callback.onLabels(labels);
            }
        };

        labels = new ArrayList<>();
        sendRequest(url, apiKey, auth, responseCallback);
    }

    /**
     * As with labels, the caller receives the languages map instance stored in the field.
     */
    public void getLanguages(@Nullable String apiKey, @Nullable String auth, @NonNull LanguagesCallback callback) {
        String url = AnalyticsManager.getInstance().getApi().getAppUrl() + "protected/languages";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onFailure(@Nullable JSONObject payload, @Nullable Error error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject payload, Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("getLanguages httpCallCompletedWithOk");
                parseLanguages(payload);
                callback.onLanguages(languages);
            }
        };

        languages = new HashMap<String, String>();

        sendRequest(url, apiKey, auth, responseCallback);
    }

    /**
     * The id is appended as a path segment only when present: id "42" gives
     * <appUrl>protected/promotions/42, and null gives <appUrl>protected/promotions.
     */
    public void getPromotions(@Nullable String id, @Nullable String apiKey, @Nullable String auth, @NonNull PromotionsCallback callback) {
        StringBuilder builder = new StringBuilder();

        builder.append(AnalyticsManager.getInstance().getApi().getAppUrl());
        builder.append("protected/promotions");

        if (id != null) {
            builder.append("/");
            builder.append(id);
        }

        String url = builder.toString();

        ResponseCallback callbackResponse = new ResponseCallback() {
            @Override
            public void onFailure(@Nullable JSONObject payload, @Nullable Error error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject payload, Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("getPromotions httpCallCompletedWithOk");
                parseCampaigns(payload);
                callback.onPromotions(promotions);
            }
        };

        promotions = new ArrayList<>();
        sendRequest(url, apiKey, auth, callbackResponse);
    }

    /**
     * Unlike the fetch methods, posts the given JSON as is through post3, without merging in user
     * data or auth fields.
     */
    public void sendCaptureResult(String url, JSONObject json, @NonNull CaptureCallback callback) {
        AnalyticsManager.getInstance().getApi().post3((Object) json, url, new ResponseCallback() {
            @Override
            public void onFailure(@Nullable JSONObject payload, @Nullable Error error) {
                WalkMeLogger.logError("sendCaptureResult FAILED");
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject payload, Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("sendCaptureResult Success");
                callback.onSuccess(payload);
            }
        });
    }

    /**
     * Does nothing unless url and data are non-null. The bytes are decoded into a sampled bitmap
     * before the screenshot upload.
     */
    public void uploadBytes(@Nullable String url, @Nullable byte[] data, String base64Data, @Nullable String auth, @Nullable String desc) {
        if (url != null && data != null) {
            AnalyticsManager.getInstance().getApi().uploadScreenshot(url, SdkUtils.decodeSampledBitmap(data), base64Data, auth, desc);
        }
    }

    /**
     * Posts the body to the given url, or to <appUrl>auth when url is null, and passes the raw
     * success payload to the callback.
     */
    public void powerModeLogin(@Nullable JSONObject body, @NonNull CaptureCallback callback, @Nullable String url) {
        String privateUrl = AnalyticsManager.getInstance().getApi().getAppUrl();
        String authUrl = privateUrl + "auth";
        String requestUrl = url == null ? authUrl : url;
        AnalyticsManager.getInstance().getApi().post4((Object) body, requestUrl, true, new ResponseCallback() {
            @Override
            public void onFailure(@Nullable JSONObject payload, @Nullable Error error) {
                WalkMeLogger.logError("getPowerModeLogin FAILED");
                // A null payload gives an empty message. A payload without a "data" object throws
                // on the lookup below, leaving the default retry text. Otherwise data.msg is used,
                // or an empty string if it is missing.
                String msg = "";
                if (payload != null) {
                    msg = "connection failed please try again";
                    try {
                        JSONObject data = payload.optJSONObject("data");
                        msg = data.optString("msg");
                    } catch (Exception ignored) {
                    }
                }
                callback.onFailure(new Error(msg));
            }

            @Override
            public void onSuccess(JSONObject payload, Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("getPowerModeLogin Success");
                callback.onSuccess(payload);
            }
        });
    }

    /**
     * Maps each data[0].goals entry to a BaseGoal: id to id, name to goalId, type to label, and
     * enabled to completed. parseBoolean is true only for "true" in any letter case, so a missing
     * or different value gives false.
     */
    @NonNull
    public List<BaseGoal> parseGoals(@NonNull JSONObject body) {
        List<BaseGoal> goals = new LinkedList<>();

        try {
            JSONArray goalsArray = body.optJSONArray("data").optJSONObject(0).optJSONArray("goals");

            if (goalsArray != null && goalsArray.length() != 0) {
                for (int i = 0; i < goalsArray.length(); i++) {
                    BaseGoal goal = new BaseGoal();
                    goal.setId(goalsArray.optJSONObject(i).optString("id"));
                    goal.setGoalId(goalsArray.optJSONObject(i).optString("name"));
                    goal.setLabel(goalsArray.optJSONObject(i).optString("type"));
                    goal.setCompleted(Boolean.parseBoolean(goalsArray.optJSONObject(i).optString("enabled")));
                    goals.add(goal);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return goals;
    }

    public void sendReCaptureResult(String url, JSONObject json, @NonNull CaptureCallback callback) {
        AnalyticsManager.getInstance().getApi().post3(json, url, new ResponseCallback() {
            @Override
            public void onFailure(@Nullable JSONObject payload, @Nullable Error error) {
                WalkMeLogger.logError("sendReCaptureResult FAILED");
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(@Nullable JSONObject payload, Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("sendReCaptureResult Success");

                // optInt returns 0 when status is missing, so only an explicit 101 turns a
                // successful response into onFailure with message "101".
                if (payload != null && payload.optInt("status") == 101) {
                    callback.onFailure(new Error("101"));
                } else {
                    callback.onSuccess(payload);
                }
            }
        });
    }

    public void sendSegmentationCapture(@NonNull String url, JSONObject json, @NonNull CaptureCallback callback) {
        // String.replace swaps every occurrence: ".../apps/7/segmentations" becomes
        // ".../apps/7/promotions".
        String promotionUrl = url.replace("segmentations", "promotions");

        AnalyticsManager.getInstance().getApi().post3(json, promotionUrl, new ResponseCallback() {
            @Override
            public void onFailure(@Nullable JSONObject payload, @Nullable Error error) {
                WalkMeLogger.logError("sendCaptureResult FAILED");
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject payload, Map<String, List<String>> headers) {
                WalkMeLogger.logDebug("sendCaptureResult Success");
                callback.onSuccess(payload);
            }
        });
    }
}
