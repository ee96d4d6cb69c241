/*
 * A process-wide singleton holds the current promotion data set plus one pending launcher promo
 * and one pending regular promo. setPromoData2 builds the PromoDataSet and caches the JSON.
 * setPromoSetup then starts sampling and fills the dynamic promo list from that set, so the data
 * must be set first for dynamic promos to load. pausePromos marks the pending promos undelivered,
 * and showPendingPromos presents each one once through CampaignDecider.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class PromotionManager {
    private static final PromotionManager instance = new PromotionManager();
    @Nullable
    private WMPromotionObject pendingRegularPromo;
    @Nullable
    private WMPromotionObject pendingLauncherPromo;
    private JSONObject promoData = new JSONObject();
    private boolean paused = false;
    /**
     * The delivered flags start true, so nothing pending is shown until pausePromos clears them.
     */
    private boolean launcherDelivered = true;
    private boolean blocked = false;
    private boolean regularDelivered = true;
    @Nullable
    private PromoDataSet promoSet;
    @Nullable
    private PromotionContext currentSetup;
    @Nullable
    private DynamicPromoList dynamicPromos = new DynamicPromoList();

    private PromotionManager() {}

    @NonNull
    public static PromotionManager getInstance() {
        return PromotionManager.instance;
    }

    private void showPromo(@Nullable WMPromotionObject promo) {
        if (promo != null) {
            // Launcher promos are dropped while CampaignDecider reports launchers blocked. The
            // caller still marks the promo delivered, so it is not tried again.
            if (promo.isLauncher() && CampaignDecider.getInstance().isLauncherBlocked()) {
                return;
            }

            CampaignDecider.getInstance().presentCampaign(promo, promo.getPromotionEventsData().getType());
        }
    }

    private void refreshAndFetch() {
        RealtimeSampler.getInstance().startSampling();
        this.refreshDynamicPromos();
    }

    @Nullable
    public WMPromotionObject getPromotion(long id) {
        return promoSet != null ? promoSet.getPromotionById(id) : null;
    }

    public void setPromoSetup(PromotionContext promoSetup) {
        Preprocessor.getInstance().setPromoSetup(promoSetup);
        WalkMeLogger.logWarning("====================== DEFAULT  MODE ====================");
        if (ConnectionStateMachine.getInstance().isRetrying()){
            WalkMeLogger.logWarning("====================== SIMULATE  MODE ====================");
        }
        this.refreshAndFetch();
        // The event is posted after the refresh, so listeners see the dynamic promos already
        // rebuilt.
        EventBus.getInstance().postEvent("walkme.sdk.DATA_FETCHED",null);
    }

    public void setPendingLauncherPromo(@Nullable WMPromotionObject promo) {
        this.pendingLauncherPromo = promo;
    }

    /**
     * Shares the instance lock with refreshDynamicPromos. The JSON is cached under
     * "PROMOTION_DATA" only when the connection is not retrying. If building the set throws,
     * promoData is already replaced but promoSet and currentSetup keep their old values.
     */
    public synchronized void setPromoData2(@NonNull JSONObject promoData, boolean isCached) {
        try {
            this.promoData = promoData;
            promoSet = new PromoDataSet(promoData, isCached);
            currentSetup = promoSet.getWalkthroughConfig();
            if(!ConnectionStateMachine.getInstance().isRetrying())
                OfflineCache.getInstance().saveSecured("PROMOTION_DATA", promoData.toString());
        } catch (Exception ex) {
            WalkMeLogger.logError("setPromoData() crashed. error: " + ex.getMessage());
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Clears the data and setup only; the pending promos, delivery flags and dynamic list stay as
     * they are.
     */
    public void reset() {
        promoData = new JSONObject();
        promoSet = null;
        currentSetup = null;
    }

    public void dismissPromo(long promoId) {
        if (promoSet != null) {
            promoSet.removePromo(promoId);
        }
    }

    public void setPendingRegularPromo(@Nullable WMPromotionObject pendingRegularPromo) {
        if (pendingRegularPromo == null) {
            this.clearPendingRegularPromo();
        } else {
            this.pendingRegularPromo = pendingRegularPromo;
        }
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void restartPromoData2() {
        try {
            // Rebuilds from the last stored JSON and marks it as not cached; after reset that JSON
            // is an empty object.
            promoSet = new PromoDataSet(promoData, false);
        } catch (Exception ex) {
            WalkMeLogger.logError("restartPromoData() crashed. error: " + ex.getMessage());
        }
    }

    @Nullable
    public WMPromotionObject getDynamicPromo() {
        return this.dynamicPromos != null ? this.dynamicPromos.selectPromotion() : null;
    }

    /**
     * Needs both the dynamic list and a data set; if either is missing, it only logs.
     */
    public synchronized void refreshDynamicPromos() {
        if (dynamicPromos != null && promoSet != null) {
            dynamicPromos.setDynamicPromotions(promoSet);
        } else {
            WalkMeLogger.logVerbose("==WARN setDynamicPromotionsList  : " + this.dynamicPromos + " , " + this.promoSet);
        }

    }

    public void showPendingLauncherPromo() {
        if (!launcherDelivered) {
            showPromo(pendingLauncherPromo);
            // The flag is set even when the pending promo is null, so a null promo still uses up
            // this delivery.
            launcherDelivered = true;
        }

    }

    public void showPendingRegularPromo() {
        if (!regularDelivered) {
            showPromo(pendingRegularPromo);
            regularDelivered = true;
        }

    }

    @Nullable
    public PromoDataSet getPromoSet() {
        return promoSet;
    }

    public boolean hasPromoData() {
        return promoSet != null;
    }

    public void clearPendingRegularPromo() {
        pendingRegularPromo = null;
    }

    public void clearPendingLauncherPromo() {
        pendingLauncherPromo = null;
    }

    private boolean isLauncherDelivered() {
        return launcherDelivered;
    }

    private boolean isPaused() {
        return paused;
    }

    private boolean isRegularDelivered() {
        return regularDelivered;
    }

    private boolean isBlocked() {
        return blocked;
    }

    @Nullable
    public WMPromotionObject getPendingRegularPromo() {
        return pendingRegularPromo;
    }

    @Nullable
    public PromotionContext getPromoSetup() {
        return this.currentSetup;
    }

    public void showPendingPromos() {
        if (!isLauncherDelivered()) {
            this.showPendingLauncherPromo();
        }

        if (!isRegularDelivered()) {
            this.showPendingRegularPromo();
        }

    }

    /**
     * Neither flag stops display directly: each one keeps its kind marked delivered, so the next
     * showPendingPromos skips it. For example, setBlocked(true) followed by pausePromos re-shows
     * only the launcher promo.
     */
    public void pausePromos() {
        if (!isPaused()) {
            launcherDelivered = false;
        }

        if (!isBlocked()) {
            regularDelivered = false;
        }

    }

    public void clearDynamicPromos() {
        dynamicPromos = null;
    }
}
