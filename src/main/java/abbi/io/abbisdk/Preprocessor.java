/*
 * Keeps one shared promotion setup in a single instance. process(long) looks up the campaign's
 * filter expression, expands it with process(String) and hands the result to ExpressionEvaluator.
 * Any result other than the text "true" counts as a failure. setPromoSetup has to be called before
 * any campaign can pass, and an error at any step is logged and counts as not passing.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Checks campaigns against their filter expressions from the promotion setup before they are
 * presented. Expressions have their getters expanded to values, then go to ExpressionEvaluator.
 */
public class Preprocessor {
    private static final Object lock = new Object();
    @Nullable
    private static Preprocessor instance = null;

    @Nullable
    private PromotionContext promoSetup;

    private Preprocessor() {
    }

    @NonNull
    public static Preprocessor getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new Preprocessor();
            }
            return instance;
        }
    }

    public void setPromoSetup(@Nullable PromotionContext promoSetup) {
        this.promoSetup = promoSetup;
    }

    /**
     * True when the campaign passes its filter. A campaign without a filter expression passes;
     * without a promotion setup nothing passes.
     */
    public boolean process(long promotionId) {
        try {
            if (promoSetup == null) {
                WalkMeLogger.logVerbose("process() no promotion setup, campaign %s not shown", promotionId);
                return false;
            }
            JSONObject filter = promoSetup.getPromotionDataById2(promotionId).optJSONObject("filter");
            // optString gives "" for a missing key, so a filter without an expression passes just
            // like a campaign without a filter.
            String expression = filter != null ? filter.optString("expression") : null;
            if (TextUtils.isEmpty(expression)) {
                return true;
            }
            String expanded = process(expression);
            // Boolean.parseBoolean is true only for "true" in any letter case, so a null, "1" or
            // "yes" result fails.
            boolean result = expanded != null && Boolean.parseBoolean(ExpressionEvaluator.evaluate(expanded));
            WalkMeLogger.logVerbose("process() campaign %s filter result: %s", promotionId, result);
            return result;
        } catch (Exception e) {
            WalkMeLogger.logError("process() failed for campaign %s: %s", promotionId, e.getMessage());
        }
        return false;
    }

    /**
     * Returns the expression with its getters replaced by their current values, or null when it
     * cannot be expanded.
     */
    @Nullable
    public String process(@Nullable String expression) {
        // A null expression gives null, which process(long) reads as failing; that caller never
        // passes null, since it returns earlier for an empty expression.
        if (expression == null) {
            return null;
        }
        try {
            return StringUtils.expand(expression);
        } catch (Exception e) {
            WalkMeLogger.logError("process() failed to expand '%s': %s", expression, e.getMessage());
        }
        return null;
    }
}
