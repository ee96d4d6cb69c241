/*
 * Sorts a CTA string into step navigation, campaign links, SDK closing commands or outside links,
 * and acts on it. handleCta is the entry point. Campaign and SWT links go through openLink to
 * setPending, which parses the id and registers it with CampaignDecider. Safe-start links are
 * parsed by StartPointParser and may first open a URL through openUrl. Outside links also go to
 * openUrl as an ACTION_VIEW intent, sent from the current activity when there is one.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Tells the kinds of CTA and campaign links apart and carries them out: the SDK's own commands
 * ("abbi://close", "abbi://wt/step", ...), links to other campaigns ("abbi://promotion/ID",
 * "abbi://safestart/TOKEN", "abbi://swt/ID") and outside links, which open as the app's intent.
 */
public class LinkMatcher {

    private static final String SAFE_START = "abbi://safestart/";
    private static final String PROMOTION = "abbi://promotion/";
    private static final String SWT = "abbi://swt/";
    private static final String NEXT_STEP = "abbi://wt/step";
    private static final String PREVIOUS_STEP = "abbi://wt/back";
    /**
     * The generic prefix. Any link with it that none of the exact or specific prefixes matched is
     * treated as a closing command.
     */
    private static final String SDK_SCHEME = "abbi://";
    private static final String NONE = "abbi://none";

    /**
     * What a CTA turned out to be.
     */
    public interface CtaCallback {
        /** The CTA acted (a link was opened or a campaign connected). */
        void onAction(@NonNull String newCta);

        void onPreviousStep();

        void onNextStep();

        /** The CTA is one of the SDK's closing commands (close, cancel, never, maybe, ...). */
        void onDismiss(@NonNull String cta);
    }

    /**
     * Null-tolerant: a null link is never a safe-start link. The same holds for the other is...
     * checks.
     */
    public static boolean isSafeStart(@Nullable String link) {
        return link != null && link.startsWith(SAFE_START);
    }

    /**
     * A deep link into a campaign is a safe-start link, whose token names the campaign.
     */
    public static boolean isDeepLink(@Nullable String link) {
        return isSafeStart(link);
    }

    public static boolean isLinkedPromotion(@Nullable String link) {
        return link != null && link.startsWith(PROMOTION);
    }

    /**
     * Same check as isLinkedPromotion.
     */
    public static boolean isPromotionLink(@Nullable String link) {
        return isLinkedPromotion(link);
    }

    /**
     * Does not include SWT links; those are checked separately with isSwtLink.
     */
    public static boolean isCampaignLink(@Nullable String link) {
        return isSafeStart(link) || isLinkedPromotion(link);
    }

    public static boolean isSwtLink(@Nullable String link) {
        return link != null && link.startsWith(SWT);
    }

    /**
     * Carries out the CTA of a campaign and reports through the callback what it was.
     */
    public static void handleCta(long ctaId, @Nullable String cta, @NonNull WMPromotionObject promotion, @NonNull CtaCallback callback) {
        if (TextUtils.isEmpty(cta) || cta.equals(NONE)) {
            // No action: the views mark "abbi://none" areas as offering none.
            return;
        } else if (cta.equals(NEXT_STEP)) {
            callback.onNextStep();
        } else if (cta.equals(PREVIOUS_STEP)) {
            callback.onPreviousStep();
        } else if (isCampaignLink(cta) || isSwtLink(cta)) {
            // A campaign without a class passes "" as the source.
            PromotionType.PromotionClass cls = promotion.getCls();
            openLink(cta, ActionConfig.ActionType.CONNECT_TO_CAMPAIGN, promotion.getPromotionId(), cls != null ? cls.getTypeName() : "");
            callback.onAction(cta);
        } else if (cta.startsWith(SDK_SCHEME)) {
            callback.onDismiss(cta);
        } else {
            openLink(cta, ActionConfig.ActionType.DEFAULT, promotion.getPromotionId(), "");
            callback.onAction(cta);
        }
        WalkMeLogger.logDebug("handleCta() cta %s (%s) of campaign %s", cta, ctaId, promotion.getPromotionId());
    }

    /**
     * Opens a link: a campaign link asks the decider to show that campaign, any other link opens
     * as a view intent.
     */
    public static void openLink(@NonNull String link, ActionConfig.ActionType kind, long sourcePromotionId, String source) {
        // Checked in this order; the three kinds of link have different prefixes, so at most one
        // branch matches.
        if (isCampaignLink(link)) {
            connectToCampaign(link, kind, sourcePromotionId, source);
        } else if (isSwtLink(link)) {
            connectToSwt(link, kind, sourcePromotionId, source);
        } else {
            openUrl(link, null);
        }
    }

    /**
     * Shows the campaign a promotion or safe-start link names. A safe-start link first opens its
     * URL, and may start a walkthrough at a given step.
     */
    public static void connectToCampaign(@NonNull String link, ActionConfig.ActionType kind, long sourcePromotionId, String source) {
        String promotionId;
        Integer stepIndex = null;
        if (isSafeStart(link)) {
            // Takes the campaign id, an optional step index and an optional URL and package from
            // the link.
            StartPointParser params = new StartPointParser(link);
            promotionId = params.getPromotionId();
            // A negative step id means none is given, so stepIndex stays null.
            if (params.getStepId() >= 0) {
                stepIndex = params.getStepId();
            }
            // The URL is opened before the campaign is made pending.
            if (!TextUtils.isEmpty(params.getUrl())) {
                openUrl(params.getUrl(), params.getCtaInternalPackage());
            }
        } else {
            promotionId = link.substring(PROMOTION.length());
        }
        setPending(promotionId, kind, sourcePromotionId, source, stepIndex);
    }

    public static void connectToSwt(@NonNull String link, ActionConfig.ActionType kind, long sourcePromotionId, String source) {
        setPending(link.substring(SWT.length()), kind, sourcePromotionId, source, null);
    }

    private static void setPending(@Nullable String promotionId, ActionConfig.ActionType kind, long sourcePromotionId, String source, @Nullable Integer stepIndex) {
        try {
            // Long.parseLong throws NumberFormatException for null or non-numeric ids. Such an id
            // is only logged, and no campaign is made pending.
            long id = Long.parseLong(promotionId);
            WalkMeLogger.logDebug("Campaign %s connects to campaign %s", sourcePromotionId, id);
            CampaignDecider.getInstance().setPending(id, kind, System.currentTimeMillis(), source, stepIndex);
        } catch (NumberFormatException e) {
            WalkMeLogger.logError("Can't connect to campaign with id " + promotionId);
        }
    }

    private static void openUrl(@NonNull String url, @Nullable String internalPackage) {
        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            // Falls back to the application context when no activity is current. If neither is
            // found, nothing opens.
            Context context = activity != null ? activity : AbbiCore.findApplication();
            if (context == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A package restricts the intent to that app.
            if (!TextUtils.isEmpty(internalPackage)) {
                intent.setPackage(internalPackage);
            }
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            WalkMeLogger.logError("Can't open link " + url + " " + e.getMessage());
        }
    }
}
