/*
 * Immutable value holding one promotion's statistics for one view, set once by the constructor and
 * read back through getters. The constructor's parameters map to differently named fields: uri
 * becomes viewId, ctr the weight, median the max session length and priority the promotion index.
 * Equality compares all five fields, with the doubles compared through Double.compare.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The historical statistics of one promotion on one view: its click-through rate, used as the
 * weight, and its median session length, with the promotion's priority.
 */
public class UriStatistic {

    private final long id;
    @NonNull
    private final String viewId;
    private final double weight;
    private final double maxSessionLength;
    private final int promotionIndex;

    public UriStatistic(long promotionId, @NonNull String uri, double ctr, double median, int priority) {
        this.id = promotionId;
        this.viewId = uri;
        this.weight = ctr;
        this.maxSessionLength = median;
        this.promotionIndex = priority;
    }

    /**
     * The id of the promotion the statistic belongs to.
     */
    public long getId() {
        return id;
    }

    @NonNull
    public String getViewId() {
        return viewId;
    }

    public double getWeight() {
        return weight;
    }

    public double getMaxSessionLength() {
        return maxSessionLength;
    }

    public int getPromotionIndex() {
        return promotionIndex;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UriStatistic)) {
            return false;
        }
        UriStatistic other = (UriStatistic) o;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
        return id == other.id && viewId.equals(other.viewId)
                && Double.compare(weight, other.weight) == 0
                && Double.compare(maxSessionLength, other.maxSessionLength) == 0
                && promotionIndex == other.promotionIndex;
    }

    @Override
    public int hashCode() {
        // Hashes only id and viewId, a subset of what equals checks, so equal objects always hash
        // alike. Example: id 5 gives (5 ^ 0) = 5, so the result is 5 * 31 + viewId.hashCode().
        return (int) (id ^ (id >>> 32)) * 31 + viewId.hashCode();
    }
}
