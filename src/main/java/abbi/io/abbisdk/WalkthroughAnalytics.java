/*
 * Turns promotion and step events into analytics events. Every public method builds a JSON
 * attribute set from promotionAttributes, adds step or CTA fields to it, and passes it to send.
 * send routes it to the AnalyticsManager singleton. A JSONException only logs and stops adding
 * keys, so an event may go out with fewer attributes. A failure inside send is also only logged,
 * so no reporting call throws to the caller.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import abbi.io.abbisdk.model.WMPromotionObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports promotion, walkthrough, step and CTA analytics through AnalyticsManager: impressions
 * as promo_imp, CTA clicks as promo_clk, step moves as step_imp and step results as step_clk.
 */
public class WalkthroughAnalytics {

    /**
     * Reports that a promotion was shown, and counts the impression for the campaign's limits:
     * in the store (across sessions) and in the realtime sampler (this session).
     */
    public static void sendImpression(@NonNull WMPromotionObject promotion) {
        // The impression is counted in the store and the sampler before the event is sent, so a
        // failed send still counts toward the campaign limits.
        PromoStore.getInstance().recordImpression(promotion.getPromotionId());
        RealtimeSampler.getInstance().updateLastImpressionTimestamp(promotion.getPromotionId(), promotion.getTrigger());
        send(AnalyticsManager.EventType.PROMO_IMP, promotionAttributes(promotion));
    }

    /**
     * Reports a CTA clicked in a promotion and keeps it as the promotion's last CTA.
     */
    public static void sendCtaClick(@NonNull WMPromotionObject promotion, long ctaId, @Nullable String cta) {
        // The promotion keeps the last CTA and its id even when building or sending the event
        // fails.
        promotion.setLastCta(cta);
        promotion.setLastCtaId(ctaId);
        JSONObject attributes = promotionAttributes(promotion);
        try {
            attributes.put("cta", cta);
            attributes.put("cta_id", ctaId);
        } catch (JSONException e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
        send(AnalyticsManager.EventType.PROMO_CLK, attributes);
    }

    /**
     * Reports a CTA that ends a walkthrough, such as its completion or its close button.
     */
    public static void sendWalkthroughCta(@NonNull StepPromotion walkthrough, @Nullable String cta) {
        // Walkthrough-ending CTAs always report cta_id -1.
        sendCtaClick(walkthrough, -1L, cta);
    }

    /**
     * Reports the move of a walkthrough to a step.
     */
    public static void sendStepMove(@NonNull StepPromotion walkthrough, @Nullable PromotionStep step, @Nullable PromotionStep previousStep) {
        // A null step or previous step reports -1 for its index and id.
        send(AnalyticsManager.EventType.STEP_IMP, stepAttributes(walkthrough, step, previousStep));
    }

    /**
     * Reports how a step ended; result is 1 when the step was accepted, 0 otherwise.
     */
    public static void sendStepResult(@NonNull StepPromotion walkthrough, @Nullable PromotionStep step, @Nullable PromotionStep lastStep, int result) {
        JSONObject attributes = stepAttributes(walkthrough, step, lastStep);
        try {
            // The result is added on top of the same step attributes that sendStepMove sends.
            attributes.put("result", result);
        } catch (JSONException e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
        send(AnalyticsManager.EventType.STEP_CLK, attributes);
    }

    /**
     * Reports the start of a step given by its indexes.
     */
    public static void reportStep(@NonNull WMPromotionObject promotion, @Nullable Integer previousStepId, @Nullable Integer promotionIndex, int stepType, int interactionType, int stepId) {
        // Unlike sendStepMove, the indexes are taken as given rather than looked up in the step
        // list; a null index reports -1.
        send(AnalyticsManager.EventType.STEP_IMP, reportAttributes(promotion, previousStepId, promotionIndex, stepType, interactionType, stepId));
    }

    /**
     * Reports the end of a step given by its indexes.
     */
    public static void reportStepEnd(@NonNull WMPromotionObject promotion, @Nullable Integer previousStepId, @Nullable Integer promotionIndex, int stepType, int interactionType, int stepId) {
        send(AnalyticsManager.EventType.STEP_CLK, reportAttributes(promotion, previousStepId, promotionIndex, stepType, interactionType, stepId));
    }

    @NonNull
    private static JSONObject promotionAttributes(@NonNull WMPromotionObject promotion) {
        JSONObject attributes = new JSONObject();
        try {
            ActionConfig eventsData = promotion.getPromotionEventsData();
            attributes.put("promotion_id", promotion.getPromotionId());
            attributes.put("promotion_revision_id", promotion.getPromotionRevisionId());
            attributes.put("campaign_revision_id", promotion.getCampaignRevisionId());
            // A promotion without a class reports an empty promotion_type.
            attributes.put("promotion_type", promotion.getCls() != null ? promotion.getCls().getTypeName() : "");
            attributes.put("trigger", eventsData.getTypeName());
            // This skip_level is the promotion's; stepAttributes overwrites it with the step's
            // when a step is given.
            attributes.put("skip_level", eventsData.resolveSkipLevel());
            attributes.put("source", eventsData.getSource());
            attributes.put("timestamp", eventsData.getTimestamp());
            attributes.put("tracked", eventsData.isTracked());
        } catch (JSONException e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
        return attributes;
    }

    @NonNull
    private static JSONObject stepAttributes(@NonNull StepPromotion walkthrough, @Nullable PromotionStep step, @Nullable PromotionStep previousStep) {
        JSONObject attributes = promotionAttributes(walkthrough);
        try {
            // indexOf also returns -1 for a step that is not in the walkthrough's list, so an
            // unknown step and a null step report the same index.
            attributes.put("step_index", step != null ? walkthrough.getSteps().indexOf(step) : -1);
            attributes.put("step_id", step != null ? step.getStepUuid() : -1);
            attributes.put("prev_step_index", previousStep != null ? walkthrough.getSteps().indexOf(previousStep) : -1);
            attributes.put("prev_step_id", previousStep != null ? previousStep.getStepUuid() : -1);
            // step_type and order are sent only when a step is given; otherwise the keys are
            // absent.
            if (step != null) {
                attributes.put("step_type", step.getStepType());
                attributes.put("order", step.getPromotionEventsData().getOrder());
                attributes.put("skip_level", step.getPromotionEventsData().resolveSkipLevel());
            }
        } catch (JSONException e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
        return attributes;
    }

    @NonNull
    private static JSONObject reportAttributes(@NonNull WMPromotionObject promotion, @Nullable Integer previousStepId, @Nullable Integer promotionIndex, int stepType, int interactionType, int stepId) {
        JSONObject attributes = promotionAttributes(promotion);
        try {
            attributes.put("prev_step_index", previousStepId != null ? previousStepId : -1);
            attributes.put("step_index", promotionIndex != null ? promotionIndex : -1);
            attributes.put("step_type", stepType);
            attributes.put("interaction_type", interactionType);
            attributes.put("step_id", stepId);
        } catch (JSONException e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
        return attributes;
    }

    /**
     * Catches every exception, not only JSONException, so an analytics failure never reaches the
     * calling flow.
     */
    private static void send(@NonNull AnalyticsManager.EventType type, @NonNull JSONObject attributes) {
        try {
            AnalyticsManager.getInstance().sendEvent(type, attributes);
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to send " + type.getValue() + " " + e.getMessage());
        }
    }
}
