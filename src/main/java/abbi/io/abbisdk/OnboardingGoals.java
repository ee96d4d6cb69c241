/*
 * Stores goal completions and onboarding-list progress as two JSON documents held by one lazily
 * created instance, and writes them back to user storage after every change. sendGoal appends a
 * timestamped entry and forwards the goal to analytics. It then walks the current promotion set's
 * onboarding-list keys and calls recordCompletion for every item waiting on that goal.
 * recordCompletion adds an item at most once, reports it and republishes the list attribute that
 * getAttributeValue builds. Instance methods lock on the instance around the JSON, while
 * getInstance and reset lock on a separate static object.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Records the goals the app sends and the onboarding-list items they complete. Each goal keeps the
 * time, session and attributes of every completion; each onboarding list keeps the goal ids of
 * its completed items, which are also published as the user attribute "oblist_&lt;promotion id&gt;".
 * Both are kept in the user's preferences under prefsName.
 */
public class OnboardingGoals {
    @NonNull
    public static String prefsName = "ABBI_SDK_ONBOARDING_GOALS";
    @NonNull
    private static final String GOALS_KEY = "goals";
    @NonNull
    private static final String LISTS_KEY = "lists";

    /**
     * Guards only the static instance reference; the JSON documents are guarded by synchronizing
     * on the instance itself.
     */
    private static final Object lock = new Object();
    @Nullable
    private static OnboardingGoals instance = null;

    /**
     * goal name -> array of {"time", "session", "attributes"}
     */
    @NonNull
    private final JSONObject goals;
    /**
     * promotion id -> array of completed item goal ids
     */
    @NonNull
    private final JSONObject lists;

    private OnboardingGoals() {
        // Both documents are read from storage only here; afterwards memory is authoritative and
        // each save overwrites the stored string with the whole document.
        goals = load(GOALS_KEY);
        lists = load(LISTS_KEY);
    }

    @NonNull
    public static OnboardingGoals getInstance() {
        synchronized (lock) {
            // Checked and created inside the lock, so threads racing on first use all get the same
            // instance.
            if (instance == null) {
                instance = new OnboardingGoals();
            }
            return instance;
        }
    }

    /**
     * Drops the instance, so the next getInstance reads the stored data again (for example for a
     * new user).
     */
    public static void reset() {
        synchronized (lock) {
            // An instance fetched before this call keeps its in-memory data and keeps saving it
            // under the same keys.
            instance = null;
        }
    }

    @NonNull
    private static JSONObject load(@NonNull String key) {
        try {
            String stored = PromoStore.getInstance().getUserString(prefsName, key);
            // Missing, empty or unparsable data all end with an empty object; a parse failure is
            // logged, and the stored string is replaced at the next save of that key.
            if (!TextUtils.isEmpty(stored)) {
                return new JSONObject(stored);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to load onboarding goals: " + e.getMessage());
        }
        return new JSONObject();
    }

    private void save(@NonNull String key, @NonNull JSONObject value) {
        // Always writes the full document as one string; callers hold the instance lock, so the
        // string reflects a consistent state.
        PromoStore.getInstance().putUserValue(prefsName, key, value.toString());
    }

    /**
     * Records the goal, sends it to the server and completes the onboarding-list items that wait
     * for it.
     */
    public void sendGoal(@NonNull String goal, @NonNull Map attributes, @Nullable String publicKey) {
        JSONObject attributesJson = new JSONObject();
        try {
            // Keys are turned into strings and values are put as given; e.g. an Integer key 5
            // becomes "5".
            for (Object key : attributes.keySet()) {
                attributesJson.put(String.valueOf(key), attributes.get(key));
            }
            JSONObject completion = new JSONObject();
            completion.put("time", System.currentTimeMillis());
            // Each entry keeps the time in milliseconds, the session id current at the call and
            // the attribute copy, which are the three fields countCompletions filters on.
            completion.put("session", UserData.getInstance().getSessionId());
            completion.put("attributes", attributesJson);
            synchronized (this) {
                JSONArray completions = goals.optJSONArray(goal);
                // The first completion of a goal creates its array; later ones append, so entries
                // stay in call order.
                if (completions == null) {
                    completions = new JSONArray();
                    goals.put(goal, completions);
                }
                completions.put(completion);
                save(GOALS_KEY, goals);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to record goal " + goal + ": " + e.getMessage());
        }

        // Analytics receives the attribute copy even when recording failed, possibly only partly
        // filled.
        AnalyticsManager.getInstance().sendGoal(goal, attributesJson, publicKey);

        try {
            PromoDataSet promoSet = PromotionManager.getInstance().getPromoSet();
            if (promoSet != null) {
                // Each key is a map from item goal id to the goal that completes it, and its value
                // is the list's promotion id; one goal can complete several items in several
                // lists, and each match is recorded separately.
                for (Map.Entry<Map<String, String>, Long> list : promoSet.getOnboardingListKeys().entrySet()) {
                    for (Map.Entry<String, String> item : list.getKey().entrySet()) {
                        if (goal.equals(item.getValue())) {
                            recordCompletion(list.getValue(), goal, item.getKey());
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to update onboarding lists for goal " + goal + ": " + e.getMessage());
        }
    }

    /**
     * Counts the recorded completions of goal. scope "session" counts only the current session,
     * any other scope all of them; fromTime and toTime (milliseconds, inclusive) and attributes
     * (each must match) narrow the count when given.
     */
    public int countCompletions(@Nullable String goal, @Nullable String scope, @Nullable Long fromTime,
                                @Nullable Long toTime, @Nullable Map<String, Object> attributes) {
        // A null goal counts as zero without looking at the stored data.
        if (goal == null) {
            return 0;
        }
        int count = 0;
        synchronized (this) {
            JSONArray completions = goals.optJSONArray(goal);
            if (completions == null) {
                return 0;
            }
            // Only the exact scope "session" filters; a null or other scope, or a null current
            // session id, counts entries from every session.
            String sessionId = "session".equals(scope) ? UserData.getInstance().getSessionId() : null;
            for (int i = 0; i < completions.length(); i++) {
                JSONObject completion = completions.optJSONObject(i);
                if (completion == null) {
                    continue;
                }
                // An entry without a time reads as 0, so it fails any positive fromTime.
                long time = completion.optLong("time");
                if (sessionId != null && !sessionId.equals(completion.optString("session"))) {
                    continue;
                }
                // Both bounds are inclusive; e.g. fromTime 1000 and toTime 2000 keep times 1000
                // and 2000 but drop 999 and 2001.
                if ((fromTime != null && time < fromTime) || (toTime != null && time > toTime)) {
                    continue;
                }
                if (attributes != null && !matches(completion.optJSONObject("attributes"), attributes)) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Every requested attribute must be present in the entry and equal by string form; e.g. a
     * recorded 5 matches a requested "5". An empty map matches every entry, even one with no
     * attributes.
     */
    private boolean matches(@Nullable JSONObject recorded, @NonNull Map<String, Object> attributes) {
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            Object value = recorded != null ? recorded.opt(attribute.getKey()) : null;
            if (value == null || !String.valueOf(value).equals(String.valueOf(attribute.getValue()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the item goalId of the promotion's onboarding list as completed by completionGoal. The
     * first time only, it reports the completion and updates the list's user attribute.
     */
    public void recordCompletion(long promotionId, @Nullable String completionGoal, @NonNull String goalId) {
        try {
            synchronized (this) {
                String key = String.valueOf(promotionId);
                JSONArray completed = lists.optJSONArray(key);
                if (completed == null) {
                    completed = new JSONArray();
                    lists.put(key, completed);
                }
                // A linear scan; an item already recorded returns before any save, report or
                // attribute update, so a repeated goal changes nothing for that list.
                for (int i = 0; i < completed.length(); i++) {
                    if (goalId.equals(completed.optString(i))) {
                        return;
                    }
                }
                completed.put(goalId);
                save(LISTS_KEY, lists);
            }
            // The report and the attribute update run outside the lock, after the save.
            AnalyticsManager.getInstance().sendObGoalCompleted(goalId, promotionId, completionGoal);
            // The attribute is rebuilt from the whole list, so it carries every completed item,
            // not only the new one.
            ABBI.setUserAttribute("oblist_" + promotionId, getAttributeValue(promotionId));
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to record completion of " + goalId + ": " + e.getMessage());
        }
    }

    /**
     * The value of the "oblist_&lt;promotion id&gt;" user attribute: the goal ids of the completed
     * items, comma separated ("" when none).
     */
    @NonNull
    public String getAttributeValue(long promotionId) {
        // e.g. completed ids ["a", "b"] give "a,b"; an unknown promotion id gives "".
        StringBuilder value = new StringBuilder();
        synchronized (this) {
            JSONArray completed = lists.optJSONArray(String.valueOf(promotionId));
            if (completed != null) {
                for (int i = 0; i < completed.length(); i++) {
                    if (value.length() > 0) {
                        value.append(',');
                    }
                    value.append(completed.optString(i));
                }
            }
        }
        return value.toString();
    }
}
