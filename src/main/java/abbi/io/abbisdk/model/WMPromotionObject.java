/*
 * Models one promotion parsed from a JSON definition: id, trigger, cap and in-session cap, class,
 * revision ids, actions, labels, accessibility and direction. promotionWithData chooses the
 * concrete subtype from "cls", and the subtypes' constructors parse into these shared fields.
 * Capping combines the lifetime impression count kept in PromoStore with a per-session display
 * counter, which callers advance through increaseDisplayCount. Class checks such as isWalkthrough
 * decide when the object is cast to StepPromotion for step-level queries. toJson writes back a
 * subset of the parsed fields.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.ActionConfig;
import abbi.io.abbisdk.AnimationSettings;
import abbi.io.abbisdk.OverlayAnnouncement;
import abbi.io.abbisdk.PromoStore;
import abbi.io.abbisdk.PromotionAction;
import abbi.io.abbisdk.PromotionStep;
import abbi.io.abbisdk.PromotionType;
import abbi.io.abbisdk.StepPromotion;
import abbi.io.abbisdk.WalkMeLogger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMPromotionObject {
    /**
     * Replaced by a fresh list in the JSON constructor. The empty initial list keeps the no-arg
     * constructor's object non-null for getActions and toJson.
     */
    @NonNull
    private List<PromotionAction> mActions = new ArrayList<PromotionAction>();
    @Nullable
    protected PromotionType.PromotionClass mCls;
    @Nullable
    protected PromotionType.PromotionKind mTrigger;
    @Nullable
    private String mUrl;
    private int mPriority;
    protected long mPromotionId;
    protected int mCap;
    /**
     * Displays allowed within one session. It stays 1 unless the JSON's frequency.inSession has
     * type "impressions", and -1 there becomes Integer.MAX_VALUE, meaning unlimited.
     */
    private int mInSessionCap = 1;
    private int mDisplayCount;
    @Nullable
    private String mName;
    private String mDirection = "ltr";
    private boolean mIsActive;
    private boolean mWasImpressionSent;
    private long mPromotionRevisionId;
    private String mRevisionId = "-1";
    private String mCampaignRevisionId = "";
    @Nullable
    private String mLastCta;
    private long mLastCtaId;
    @NonNull
    private ArrayList<Long> mLabels = new ArrayList<>();

    /**
     * Created by the field initializer before any constructor body runs. parseTrigger can
     * therefore set its type while the constructor is still parsing.
     */
    private ActionConfig mPromotionEventsData = new ActionConfig();
    @Nullable
    private Boolean mIsRequestAccessibilityFocus;
    @Nullable
    private String mUiType;

    public WMPromotionObject(){
    }

    public WMPromotionObject(@NonNull JSONObject jData) {
        this();
        mPromotionId = jData.optLong("_id");
        // Besides returning the kind, parseTrigger sets the matching ActionConfig type on
        // mPromotionEventsData.
        mTrigger = parseTrigger(jData.optInt("trigger"));
        mUrl = jData.optString("url");
        // Priority and cap default to 1 when the keys are missing.
        mPriority = jData.optInt("priority", 1);
        mCap = jData.optInt("cap", 1);

        // in-session cap
        try {
            JSONObject frequencyData = jData.optJSONObject("frequency");
            if (null != frequencyData) {
                JSONObject inSessionData = frequencyData.optJSONObject("inSession");
                // Anything but type "impressions", or a missing block, keeps the default of 1. A
                // parse failure is only logged, and the rest of the promotion still loads.
                if (null != inSessionData && inSessionData.optString("type").equals("impressions")) {
                    mInSessionCap = inSessionData.optInt("interval", 1);
                    if (mInSessionCap == -1)
                        mInSessionCap = Integer.MAX_VALUE;
                }
            }
        } catch (Exception ex){
            WalkMeLogger.logError(ex.getMessage() + "");
        }

        // -1 means uncapped and becomes Integer.MAX_VALUE, so the impressionCount >= mCap
        // comparison is never true.
        if (mCap == -1) {
            mCap = Integer.MAX_VALUE;
        }
        mName = jData.optString("name");
        mIsActive = jData.optBoolean("enabled");
        mCls = parseCls(jData.optString("cls"));
        mPromotionEventsData.setText(jData.optString("key", ""));
        mCampaignRevisionId = jData.optString("campaign_revision_id");
        mPromotionRevisionId = jData.optLong("promotion_revision_id", 1);
        mRevisionId = jData.optString("revision_id", "-1");
        mUiType = jData.optString("ui_type");
        // A malformed action is logged and skipped, and later actions are still parsed. One bad
        // entry therefore shortens the list instead of failing the promotion.
        mActions = new ArrayList<PromotionAction>();
        JSONArray jActions = jData.optJSONArray("actions");
        if (null != jActions) {
            for (int i = 0; i < jActions.length(); i++) {
                try {
                    JSONObject jAction = jActions.getJSONObject(i);
                    mActions.add(new PromotionAction(jAction));
                } catch (JSONException e) {
                    WalkMeLogger.logError("Can't add action object from JSON - " + e.getMessage());
                }
            }
        }
        if (mName == null) {
            mName = jData.optString("name");
        }
        // An "_id" that is missing or 0 falls back to "promotionID".
        if (mPromotionId == 0) {
            mPromotionId = jData.optLong("promotionID");
        }
        JSONObject jAccessibility = jData.optJSONObject("accessibility");
        // Three states: null when there is no "accessibility" block, otherwise that block's flag,
        // with false if the flag is missing.
        mIsRequestAccessibilityFocus = jAccessibility != null ? jAccessibility.optBoolean("requestAccessibilityFocus") : null;
        mDirection = jData.optString("direction", "ltr");
        //set promotion labels
        setLabels (jData);
    }

    @Nullable
    private static PromotionType.PromotionClass parseCls(@NonNull String cls) {
        switch (cls) {
            case "PROMOTION_BUILDER":
                return PromotionType.PromotionClass.PROMOTION;
            case "SWT":
                return PromotionType.PromotionClass.SWT;
            case "SWT_CONNECTED":
                return PromotionType.PromotionClass.CONNECTED;
            case "SWT_PENDING":
                return PromotionType.PromotionClass.PENDING;
            case "SWT_SPLIT":
                return PromotionType.PromotionClass.SPLIT;
            case "WALKTHROUGH":
                return PromotionType.PromotionClass.WALKTHROUGH;
            case "LAUNCHER":
                return PromotionType.PromotionClass.LAUNCHER;
            case "SURVEY":
                return PromotionType.PromotionClass.SURVEY;
            case "NATIVE_SURVEY":
                return PromotionType.PromotionClass.NATIVE_SURVEY;
            case "WM_DATA":
                return PromotionType.PromotionClass.DATA;
            case "WAIT_FOR":
                return PromotionType.PromotionClass.WAIT_FOR;
        }
        return null;
    }


    @Nullable
    private PromotionType.PromotionKind parseTrigger(int trigger) {
        switch (trigger) {
            case 1:
               mPromotionEventsData.setType(ActionConfig.ActionType.STATIC);
               return PromotionType.PromotionKind.STATIC;
            case 0:
                mPromotionEventsData.setType(ActionConfig.ActionType.HAPPY_MOMENT);
                return PromotionType.PromotionKind.HAPPY_MOMENT;
            case -1:
                mPromotionEventsData.setType(ActionConfig.ActionType.TRIGGER_API);
                return PromotionType.PromotionKind.TRIGGER_API;
        }
        return null;
    }


    @Nullable
    public static WMPromotionObject promotionWithData(@NonNull JSONObject jData) {
        int version = jData.optInt("version");
        PromotionType.PromotionClass cls = parseCls(jData.optString("cls"));

        if (cls != null) {
            switch (cls) {
                case PROMOTION:
                    return new PromotionStep(jData, version, 0);
                case SURVEY:
                    return new PromotionStep(jData, version, 0);
                case LAUNCHER:
                    return new OverlayAnnouncement(jData, version, 0);
                case WALKTHROUGH:
                    return new StepPromotion(jData, version);
                case SWT:
                    return new StepPromotion(jData, version);
                case NATIVE_SURVEY:
                    return new PromotionStep(jData, version, 0);
            }
        }
        return null;
    }

    /**
     * Appends each "campaign_labels" entry as a long. A non-numeric entry throws, stops the loop
     * and is logged, so labels read before it are kept.
     */
    private void setLabels(@NonNull JSONObject jData) {
        try {
            JSONArray labels = jData.optJSONArray("campaign_labels");
            if (labels != null) {
                for (int i=0; i < labels.length(); i++) {
                    mLabels.add(labels.getLong(i));
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to handle with promotion label " + e.getMessage());
        }
    }

    /**
     * The lifetime count comes from PromoStore, and a missing store counts as 0 impressions. For
     * example, with cap 3 this returns true once PromoStore reports 3 impressions.
     */
    public boolean didReachCappingLimit() {
        PromoStore store = PromoStore.getInstance();
        int impressionCount = store != null ? store.getImpressionCount(mPromotionId) : 0;
        return impressionCount >= mCap;
    }

    /**
     * Compares with one less than the cap. With mInSessionCap 3 it returns true once mDisplayCount
     * reaches 2. With the default of 1 it returns true even at 0 displays. Integer.MAX_VALUE - 1
     * does not overflow.
     */
    public boolean didReachInSessionCappingLimit() {
        return mDisplayCount >= mInSessionCap - 1;
    }

    @NonNull
    public List<PromotionAction> getActions() {
        return mActions;
    }

    public String getCampaignRevisionId() {
        return mCampaignRevisionId;
    }

    public int getCap() {
        return mCap;
    }

    @Nullable
    public PromotionType.PromotionClass getCls() {
        return mCls;
    }

    public String getDirection() {
        return mDirection;
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    @Nullable
    public Boolean getIsRequestAccessibilityFocus() {
        return mIsRequestAccessibilityFocus;
    }

    @NonNull
    public ArrayList<Long> getLabels() {
        return mLabels;
    }

    @Nullable
    public String getLastCta() {
        return mLastCta;
    }

    public long getLastCtaId() {
        return mLastCtaId;
    }

    @Nullable
    public String getName() {
        return mName;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * Uses the same PromoStore lookup as didReachCappingLimit and gives 0 when there is no store.
     */
    public int getPromotionCount( ) {
        PromoStore store = PromoStore.getInstance();
        return store != null ? store.getImpressionCount(mPromotionId) : 0;
    }

    public ActionConfig getPromotionEventsData() {
        return mPromotionEventsData;
    }

    public long getPromotionId() {
        return mPromotionId;
    }

    public long getPromotionRevisionId() {
        return mPromotionRevisionId;
    }

    @Nullable
    public PromotionType.PromotionKind getTrigger() {
        return mTrigger;
    }

    @Nullable
    public String getUrl() {
        return mUrl;
    }

    public void increaseDisplayCount() {
        mDisplayCount++;
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * The cast relies on walkthrough and SWT objects being StepPromotion instances, as
     * promotionWithData builds them. The result is true if any step has automation enabled.
     */
    public boolean isCampaignHasAutoSteps() {
        if (!isWalkthrough()) {
            return false;
        } else {
            for (PromotionStep step : ((StepPromotion)this).getSteps()) {
                if (step.isAutomationEnabled()) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isCurrentStepWT() {
        try {
            // The cast comes before the isWalkthrough check. For an object that is not a
            // StepPromotion, the ClassCastException is caught and logged, and the method returns
            // false.
            StepPromotion promotion = (StepPromotion) this;
            PromotionStep step = promotion.getCurrentStep();
            return isWalkthrough() && step != null && step.isOverlayStep();
        } catch (Exception e){
            WalkMeLogger.logError(e.getMessage() + "");
        }
        return false;
    }

    public boolean isLauncher() {
        return mCls == PromotionType.PromotionClass.LAUNCHER;
    }

    public boolean isNativeSurvey() {
        return mCls == PromotionType.PromotionClass.NATIVE_SURVEY;
    }

    public boolean isSWT() {
        return mCls == PromotionType.PromotionClass.SWT;
    }


    public boolean isShoutout() {
        return mCls == PromotionType.PromotionClass.PROMOTION;
    }

    public boolean isWalkthrough() {
        // SWT counts as a walkthrough, so the step-based methods also apply to SWT promotions.
        return mCls == PromotionType.PromotionClass.WALKTHROUGH || mCls == PromotionType.PromotionClass.SWT;
    }

    public void setCls(PromotionType.PromotionClass mCls) {
        this.mCls = mCls;
    }

    public void setImpressionSent() {
        mWasImpressionSent = true;
    }

    public void setLastCta(String mLastCta) {
        this.mLastCta = mLastCta;
    }

    public void setLastCtaId(long mLastCtaId) {
        this.mLastCtaId = mLastCtaId;
    }

    public void setPromotionId(long promotionId) {
        this.mPromotionId = promotionId;
    }

    /**
     * A walkthrough uses its current step's animation and falls back to the promotion-level
     * animation. Other PromotionStep objects use their own. With no animation found, it defaults
     * to animating.
     */
    public boolean shouldAnimate() {
        AnimationSettings animation = null;
        if (isWalkthrough()) {
            StepPromotion promotion = (StepPromotion) this;
            PromotionStep currentStep = promotion.getCurrentStep();
            animation = currentStep != null ? currentStep.getAnimation() : null;
            animation = animation == null ? promotion.getAnimation() : animation;
        } else if (this instanceof PromotionStep) {
            animation = ((PromotionStep) this).getAnimation();
        }
        // a duration of -1 disables the animation
        return (animation == null || animation.getDuration() != -1);
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            if (mCls != null) {
                obj.put("cls", mCls.getTypeName());
            }
            if (mTrigger != null) {
                obj.put("trigger", Integer.toString(mTrigger.getValue()));
            }
            obj.put("key", mPromotionEventsData.getText());
            obj.put("_id", mPromotionId);
            obj.put("url", mUrl);
            obj.put("priority", mPriority);
            obj.put("cap", mCap);
            obj.put("name", mName);
            obj.put("enabled", mIsActive);
            obj.put("promotion_revision_id", mPromotionRevisionId);
            obj.put("direction", mDirection);
            obj.put("revision_id", mRevisionId);
            if (mUiType != null){
                obj.put("ui_type", mUiType);
            }
            JSONArray jActions = new JSONArray();
            // Actions are written in list order at matching indexes, so the array mirrors
            // mActions.
            if (mActions != null) {
                for (int i = 0; i < mActions.size(); i++) {
                    PromotionAction action = mActions.get(i);
                    jActions.put(i, action.toJson());
                }
                obj.put("actions", jActions);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage() + "");
        }
        return obj;
    }

    @NonNull
    @Override
    public String toString() {
        return "WMPromotionObject {" +
                "mPromotionId=" + mPromotionId +
                ", mTrigger='" + mTrigger + '\'' +
                ", mUrl=" + mUrl + '\'' +
                ", mPriority=" + mPriority + '\'' +
                ", mCap=" + mCap + '\'' +
                ", mName=" + mName +
                '}';
    }

    /**
     * Set only by setImpressionSent and never cleared here. It lasts for the object's lifetime.
     */
    public boolean wasImpressionSent() {
        return mWasImpressionSent;
    }
}
