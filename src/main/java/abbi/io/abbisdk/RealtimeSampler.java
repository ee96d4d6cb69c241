/*
 * Holds the process-wide impression state and drives the campaign decider. startSampling gets the
 * decider, clears any cooldown and starts a timer that calls decideNow about once a second.
 * stopSampling resets the decider, zeroes the timestamps, quits the background worker and cancels
 * the timer. updateLastImpressionTimestamp stamps the time and raises the per-kind and
 * per-promotion counts; reset swaps in a fresh counters object, while resetCounters clears only
 * the counts.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * RealtimeSampler manages staying within the impression constraints for the session.
 */
public class RealtimeSampler {
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    public static long resetIntervalMs = 12 * 60 * 60 * 1000; //(ms) 12 hours

    /**
     * Session time a dynamic campaign waits for before it can be shown, unless the algo is
     * bypassed.
     */
    public static double minTimeInApp = 0; //(s)

    /**
     * Periodically runs a tick of the {@link CampaignDecider} engine.
     */
    @Nullable
    private Timer samplingTimer;

    @Nullable
    private CampaignDecider promotionDecider;

    @NonNull
    private final BackgroundWorker logger = new BackgroundWorker("ABRealtimeData");

    /**
     * Created eagerly. The constructor is private, so getInstance is the only way to reach this
     * instance.
     */
    private static final RealtimeSampler instance = new RealtimeSampler();

    private ImpressionCounters counters = new ImpressionCounters();

    private boolean bypassed = false;

    private RealtimeSampler() {}

    @NonNull
    public static RealtimeSampler getInstance() {
        return instance;
    }

    private void startTimer() {
        // The null check keeps repeated startSampling calls to one timer. The first tick runs at
        // once, then every 1000 ms on the timer's own thread; a tick does nothing while
        // promotionDecider is null.
        if (samplingTimer == null) {
            samplingTimer = new Timer();
            samplingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (promotionDecider != null) {
                        promotionDecider.decideNow();
                    }
                }
            }, new Date(), 1000);
        }
    }

    private void increaseImpressionsCounter( long promoAction, PromotionType.PromotionKind promotionKind) {

        // Only STATIC and HAPPY_MOMENT raise a kind counter; any other kind still adds to the
        // per-promotion count below.
        if (promotionKind == PromotionType.PromotionKind.STATIC) {
            counters.staticImpressions++;
            WalkMeLogger.logVerbose("increaseImpressionsCounter() -- promotion : %d , static, increase capping. cap= %d",promoAction, counters.staticImpressions);

        } else if (promotionKind == PromotionType.PromotionKind.HAPPY_MOMENT) {
            counters.happyImpressions++;
            WalkMeLogger.logVerbose("increaseImpressionsCounter() -- promotion : %d , happy, increase capping. cap= %d",promoAction, counters.happyImpressions);
        }

        //handle impression count per promotion id
        int count= 0;
        if(counters.getImpressionCountMap().containsKey(promoAction)){
            count = counters.getImpressionCountMap().get(promoAction);
        }
        // Pre-increment stores the new count: the first impression of promotion 7 reads 0 and
        // stores 1, and the next stores 2.
        counters.getImpressionCountMap().put(promoAction,++count);
    }

    /**
     * Sets the impression cooldown.
     * @param cooldown interval from now until which impression cannot be served.
     */
    public void setImpressionCooldown(long cooldown) {
        // cooldown is added to ViewUtils.currentTimeSeconds(), so it must use the same unit. A
        // clock of 1000 and a cooldown of 60 store 1060.
        counters.cooldownUntil = ViewUtils.currentTimeSeconds() + cooldown;
    }


    /**
     * Updates the last impression timestamp, meant to track the alignment to the delays between impressions.
     */
    public void updateLastImpressionTimestamp(long promoAction, PromotionType.PromotionKind promotionKind) {
        counters.lastImpressionTimestamp = ViewUtils.currentTimeSeconds();
        WalkMeLogger.logVerbose("updateLastImpressionTimestamp() new timestamp: %s",counters.lastImpressionTimestamp);

        // The only caller of increaseImpressionsCounter, so every recorded impression moves both
        // the timestamp and the counts.
        increaseImpressionsCounter( promoAction, promotionKind);
    }

    /**
     * Replaces all realtime collected counters with fresh ones.
     */
    public void reset() {
        // Replaces the whole object, timestamps included; a reference taken earlier from
        // getCounters keeps the old values.
        counters = new ImpressionCounters();
    }

    @NonNull
    public BackgroundWorker getWorker() {
        return logger;
    }

    public ImpressionCounters getCounters() {
        return counters;
    }

    public void startSampling() {
        try {
            if (promotionDecider == null) {
                promotionDecider = CampaignDecider.getInstance();
            }
            WalkMeLogger.logDebug("startSampling() called.");
            clearImpressionCooldown();
            startTimer();
        } catch (Exception ex){
            WalkMeLogger.logDebug("startSampling#run() error: " + ex.getMessage());
        }
    }

    public void stopSampling() {
        try {

            if (promotionDecider != null) {
                promotionDecider.reset();

                WalkMeLogger.logDebug("stopSampling() called. Stopping PromotionDecider.");
            } else {
                WalkMeLogger.logDebug("stopSampling() called. Couldn't stop PromotionDecider because it wasn't initialized.");
            }

            // Clear the local timestamps.
            counters.cooldownUntil = 0;
            counters.lastSamplingTimestamp = 0;
            counters.lastImpressionTimestamp = 0;

            // Stop the logger thread as well.
            logger.quit();
        } catch (Exception ex) {
            WalkMeLogger.logError("stopSampling#run() error: " + ex.getMessage());
        }

        // This sits outside the try, so the timer is cancelled even when the steps above throw.
        // Nulling it lets a later startSampling create a new timer.
        if (samplingTimer != null) {
            samplingTimer.cancel();
            samplingTimer = null;
        }
    }

    /**
     * Bypasses the Real Time Algo
     */
    public void bypassRealtimeAlgo()
    {
        // No method in this class sets it back to false.
        bypassed = true;
        WalkMeLogger.logWarning("bypassRealtimeAlgo TRUE" );
    }

    /**
     * Lets new impressions to be served, by clearing the {@link RealtimeSampler#setImpressionCooldown(long)} timestamp.
     */
    public void clearImpressionCooldown() {
        // A zero cooldown puts cooldownUntil at the current time, not 0; stopSampling stores 0
        // instead.
        setImpressionCooldown(0);
    }

    /**
     * Updates the last sampling timestamp.
     */
    public void updateSamplingTimestamp() {
        counters.lastSamplingTimestamp = ViewUtils.currentTimeSeconds();
    }

    public boolean isBypassed() {
        return bypassed;
    }

    public void resetCounters() {
        // Unlike reset, this keeps the timestamps, the cooldown and the same object, so earlier
        // references see the cleared counts.
        counters.staticImpressions = 0;
        counters.happyImpressions = 0;
        counters.getImpressionCountMap().clear();

    }

    /**
     * Has no setters; RealtimeSampler writes its private fields directly, and the private
     * constructor means only RealtimeSampler creates instances.
     */
    public static class ImpressionCounters {
        private int staticImpressions;
        private int happyImpressions;
        private long lastImpressionTimestamp;
        private long cooldownUntil;
        private long lastSamplingTimestamp;
        //impression count per promotion id
        @NonNull
        private Map<Long, Integer> impressionCountByPromotion = new HashMap<>();

        private ImpressionCounters() {}

        @NonNull
        public Map<Long, Integer> getImpressionCountMap() {
            return impressionCountByPromotion;
        }

        public int getStaticImpressions() {
            return staticImpressions;
        }

        public int getHappyMomentImpressions() {
            return happyImpressions;
        }

        public long getCooldownUntil() {
            return cooldownUntil;
        }

        public long getLastSamplingTimestamp() {
            return lastSamplingTimestamp;
        }
    }
}
