/*
 * Decides whether a campaign may show again, based on the state PromoStore keeps for it and on the
 * app config. For a "maybe" answer, getMaybeTime gives the time to store, and isMaybePeriodOver
 * later reads it back. With the "random" frequency the stored time is the end of the waiting
 * period; with any other type it is the start, and the interval is counted from it. Units are
 * reduced to a singular word and turned into milliseconds. Sessions are compared with PromoStore's
 * session counter instead.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Random;

/**
 * Capping rules between sessions: when a campaign answered "maybe" may come back, and whether
 * enough time or sessions have passed since a campaign's last answer. Frequency types name their
 * unit ("session", "minute", "hour", "day", "week", "month", singular or plural); an unknown type
 * sets no limit.
 */
public class ImpressionPolicy {
    /**
     * Durations in milliseconds. Week and month are built from DAY in unitMillis, with a month
     * taken as 30 days.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /**
     * With the "random" maybe frequency the campaign comes back after 1 to this many days.
     */
    private static final int RANDOM_MAX_DAYS = 7;

    /**
     * The time stored with a "maybe" answer. With the "random" maybe frequency it is moved forward
     * by a random number of days, so the maybe period ends at that time.
     */
    public static long getMaybeTime() {
        long now = System.currentTimeMillis();
        AppDefinitionModel config = AppContext.getInstance().getAppConfig();
        // Without a config, or with any type other than "random", the stored time is simply now.
        if (config != null && "random".equals(config.getMaybeFrequencyType())) {
            // nextInt(7) returns 0 to 6, so 1 to 7 days are added. A draw of 2 gives now + 3 *
            // 86,400,000 ms.
            return now + (1 + new Random().nextInt(RANDOM_MAX_DAYS)) * DAY;
        }
        return now;
    }

    /**
     * True once the app's maybe frequency has passed since the campaign's "maybe" answer, or when
     * there is no answer or no config.
     */
    public static boolean isMaybePeriodOver(long campaignId) {
        AppDefinitionModel config = AppContext.getInstance().getAppConfig();
        if (config == null) {
            return true;
        }
        String type = config.getMaybeFrequencyType();
        if ("random".equals(type)) {
            // For "random" the stored time is already the end of the period, so it is compared
            // with now directly and not with an interval.
            TimedState state = PromoStore.getInstance().getPromos().get(campaignId);
            return state == null || state.getTime() == null || System.currentTimeMillis() >= state.getTime();
        }
        // Any other type counts the config interval from the stored answer time.
        return hasPassed(campaignId, config.getMaybeFrequencyInterval(), type);
    }

    /**
     * True when interval units of type have passed since the campaign's last answer, or when it has
     * none.
     */
    public static boolean isWithinFrequency(long campaignId, int interval, @Nullable String type) {
        return hasPassed(campaignId, interval, type);
    }

    private static boolean hasPassed(long campaignId, int interval, @Nullable String type) {
        PromoStore store = PromoStore.getInstance();
        TimedState state = store.getPromos().get(campaignId);
        // A campaign with no stored state, or a null type, is never held back.
        if (state == null || type == null) {
            return true;
        }
        // Removes a single trailing "s" after lower-casing, so "Days" becomes "day" and "weeks"
        // becomes "week".
        String unit = type.toLowerCase();
        if (unit.endsWith("s")) {
            unit = unit.substring(0, unit.length() - 1);
        }
        if (unit.equals("session")) {
            Integer sessions = store.getSessionCounters().get(campaignId);
            // A missing counter counts as 0. So an interval of 0 always passes, and an interval of
            // 3 passes from the third counted session.
            return (sessions != null ? sessions : 0) >= interval;
        }
        long unitMillis = unitMillis(unit);
        // An unknown unit maps to 0 and sets no limit. So does a missing answer time.
        if (unitMillis <= 0 || state.getTime() == null) {
            return true;
        }
        // The int interval is widened to long before multiplying. Interval 2 with unit "hour"
        // needs 7,200,000 ms since the answer.
        return System.currentTimeMillis() - state.getTime() >= interval * unitMillis;
    }

    private static long unitMillis(@NonNull String unit) {
        switch (unit) {
            case "minute":
                return MINUTE;
            case "hour":
                return HOUR;
            case "day":
                return DAY;
            case "week":
                return 7 * DAY;
            case "month":
                return 30 * DAY;
            default:
                return 0;
        }
    }
}
