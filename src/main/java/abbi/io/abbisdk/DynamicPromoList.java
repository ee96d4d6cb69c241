/*
 * Keeps a weighted pool of promotions and picks one at random for the current screen and session.
 * setDynamicPromotions fills the pool, repeating each promotion not yet displayed in proportion to
 * its priority and its statistics for the current view. selectPromotion then draws from that pool.
 * Both methods read the current view identifier from the analytics singleton. Any Exception in
 * either method is logged and not rethrown, and selectPromotion then returns null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DynamicPromoList {
    @Nullable
    private PromoDataSet dynamicPromotions;
    /**
     * Each promotion appears once per unit of weight, so a uniform index draw favours promotions
     * with more copies; only setDynamicPromotions adds to it.
     */
    private ArrayList<WMPromotionObject> weightedPromotions;
    private AnalyticsManager segmentProvider;
    public DynamicPromoList() {
        weightedPromotions = new ArrayList();
        segmentProvider = AnalyticsManager.getInstance();
    }

    /**
     * Returns null when the pool is empty, when the draw lands past the pool end, when a
     * statistic's chance roll misses, or on any exception. After the draw, the first statistic of
     * the chosen promotion that matches the current view and whose maximum session length is still
     * ahead decides the result alone; matching statistics already past their length are skipped.
     */
    @Nullable
    public  WMPromotionObject selectPromotion() {
        try {
            double currentSessionLength = UserData.getInstance().getSessionDuration();
            double sessionMaxDuration = UserData.getInstance().getSessionTimeout();
            if (weightedPromotions.size()<=0){
                return null;
            }
            int max = weightedPromotions.size() - 1;
            long forceNum = 0;
            // forceNum widens the random range past the list end, and indexes past max return
            // null, so early in a session more draws return nothing. For example, with 11 entries
            // (max 10) halfway through the session, forceNum is 5 and nextInt(16) returns null for
            // 11..15. A zero timeout or an expired session gives forceNum 0.
            if (sessionMaxDuration > 0 && currentSessionLength < sessionMaxDuration) {
                double ratio = 1 - (currentSessionLength / sessionMaxDuration);
                forceNum = (long) (max * ratio);
            }
            int index = new Random().nextInt(max + 1 + (int) forceNum);
            if (index>max){
                return null;
            }
            long selectedPromotion = weightedPromotions.get(index).getPromotionId();
            String currentViewId = segmentProvider.getViewsPathCrc();
            PromoDataSet data = dynamicPromotions;
            if (data != null) {
                List<UriStatistic> segmentsForPromotion = data.getUriStatistics().get(selectedPromotion);
                if (segmentsForPromotion != null) {
                    for (UriStatistic uriStatistic : segmentsForPromotion) {
                        if (uriStatistic.getViewId().contentEquals(currentViewId)) {
                            double maxLength = uriStatistic.getMaxSessionLength();
                            if (currentSessionLength < maxLength) {
                                double ratio = 1 - (currentSessionLength / maxLength);
                                // The roll succeeds with chance 1/probability: with maxLength 100
                                // and session length 50, ratio is 0.5, probability is 6 and only
                                // hit 5 succeeds; near maxLength probability drops to 1 and the
                                // roll always hits.
                                int probability = (int) (ratio * 10 + 1);
                                int hit = new Random().nextInt(probability);
                                if (hit == probability - 1) {
                                    // The statistic's promotion index is applied to the weighted
                                    // pool; an index outside it throws, and the catch returns
                                    // null.
                                    return weightedPromotions.get(uriStatistic.getPromotionIndex());
                                } else {
                                    return null;
                                }
                            }
                        }
                    }
                }
            }
            return weightedPromotions.get(index);
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR getCurrentDynamicPromotion " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Each promotion with a display count below 1 is added priority × multiplier times, and
     * existing pool entries are kept, so repeated calls grow the pool. A null argument only logs.
     */
    public void setDynamicPromotions(@Nullable PromoDataSet data) {
        WalkMeLogger.logVerbose("setDynamicPromotionsList   ");
        try {
            if (data != null) {
                this.dynamicPromotions = data;
                String currentViewId = segmentProvider.getViewsPathCrc();
                for (WMPromotionObject tempEntry : dynamicPromotions.getDynamicPromos()) {
                    if (tempEntry.getDisplayCount() < 1) {
                        int multiplier = 1;
                        List<UriStatistic> segmentsForPromotion = dynamicPromotions.getUriStatistics().get(tempEntry.getPromotionId());
                        if (segmentsForPromotion != null) {
                            for (UriStatistic uriStatistic : segmentsForPromotion) {
                                if (currentViewId.contentEquals(uriStatistic.getViewId())) {
                                    // Adds the weight above 0.1 in tenths, truncated and never
                                    // negative: weight 0.75 adds 6, and weight 0.15 or below adds
                                    // 0. Priority 3 with one such 0.75 match gives 3 × 7 = 21
                                    // copies.
                                    multiplier += ((int) ((uriStatistic.getWeight() - 0.1) * 10)>0)? (int) ((uriStatistic.getWeight() - 0.1) * 10):0;
                                }
                            }

                        }
                        // A priority of 0 or less adds no copies, so that promotion is never
                        // drawn.
                        int imps = tempEntry.getPriority() * multiplier;
                        for (int i = 0; i < imps; i++) {
                            weightedPromotions.add(tempEntry);
                        }
                    }
                }
            } else {
                WalkMeLogger.logVerbose("===ERR setDynamicPromotionsList  , data is null");
            }
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR setDynamicPromotionsList " + e.getLocalizedMessage());
        }
    }
}
