/*
 * Checks that a static campaign is held back while the session's static-impression count sits at
 * the app definition's cap, and is shown once the count is reset below it. Two helpers do the
 * work, and other campaign tests reuse them. decisionPass runs one decision and blocks until the
 * sampler's worker has drained it. staticImpressions records impressions until the counter reaches
 * a target.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignJobTest.shows;
import static org.junit.Assert.assertFalse;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Session limits of the campaign decision: static campaigns stop once the session holds the app
 * definition's number of static impressions (its caps; 10 in the sample data).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CampaignLimitsTest extends HostTest {
    /** Runs one decision pass on the decider's worker and waits for its end. */
    static void decisionPass() {
        // The marker task is posted after decideNow, so the flag only turns true once work queued
        // ahead of it on the RealtimeSampler worker has run. This holds only while the decision
        // itself is queued on that same worker.
        AtomicBoolean done = new AtomicBoolean();
        CampaignDecider.getInstance().decideNow();
        RealtimeSampler.getInstance().getWorker().post(() -> done.set(true));
        HostRun.await("a decision pass", done::get);
    }

    /** Brings the session's static impressions up to the count (never down). */
    static void staticImpressions(int count) {
        // The loop only counts upward, so a counter already at or above count is left alone. Each
        // call with kind STATIC must raise the counter by one, or the loop never ends.
        while (RealtimeSampler.getInstance().getCounters().getStaticImpressions() < count) {
            RealtimeSampler.getInstance().updateLastImpressionTimestamp(1L, PromotionType.PromotionKind.STATIC);
        }
    }

    @Test
    public void theStaticPopupWaitsWhileTheSessionHoldsTheAppDefinitionsStaticCap() {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The session (and its counters) starts before the campaigns come; from then on it holds
        // 10 static impressions.
        HostRun.await("launcher", () -> {
            // Topping up inside the polled predicate re-applies the 10 on every poll. The count
            // therefore stands at the cap whenever the launcher appears, even if the session's
            // counters were set up after an earlier poll.
            staticImpressions(10);
            return shows(host, LauncherPromotionView.class);
        });
        // Two full passes that present nothing show the cap is holding the popup back, not that
        // one pass came too early.
        decisionPass();
        decisionPass();
        assertFalse(CampaignDecider.getInstance().hasPresentedPromotion());

        // After the reset, 3 impressions is under the cap of 10, so the popup may show on the next
        // decision.
        RealtimeSampler.getInstance().resetCounters();
        staticImpressions(3);
        HostRun.await("popup", () -> shows(host, PromotionOverlayView.class));
    }
}
