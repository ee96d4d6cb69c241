/*
 * Opens the host with the default sample backend and waits until the backend has received one
 * `promo_imp` event for campaign 1001. It then checks that the same showing is counted once in
 * `PromoStore` and once in the realtime sampler's per-campaign map. It also checks that the
 * sampler's static-impression total equals all `promo_imp` events the backend received.
 * `impressionsSent` counts those events from the `backend` field inherited from `HostTest`.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Impression limits: each campaign the host shows is reported and counted, in the store (its cap
 * across sessions) and in the realtime sampler (the session's limits).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ImpressionJobTest extends HostTest {
    /**
     * The campaign id that the popup's impression events carry.
     */
    private static final long POPUP = 1001L;
    @Test
    public void shownCampaignIsCountedForItsLimits() {
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        Robolectric.buildActivity(HostActivity.class).setup();
        // The wait is on what the backend received rather than on the view, so the counters are
        // read only after the impression was reported.
        HostRun.await("popup shown", () -> impressionsSent(POPUP) == 1);

        assertEquals(1, PromoStore.getInstance().getImpressionCount(POPUP));
        RealtimeSampler.ImpressionCounters counters = RealtimeSampler.getInstance().getCounters();
        assertEquals(Integer.valueOf(1), counters.getImpressionCountMap().get(POPUP));
        // Every impression the backend got is counted as static. For example, one popup event
        // makes both sides 1.
        assertEquals(impressionsSent(null), counters.getStaticImpressions());
    }

    /** The promo_imp events the backend got, for one campaign or (null) for all. */
    private static int impressionsSent(Long campaign) {
        int count = 0;
        for (JSONObject event : backend.received("events")) {
            // `optString` gives "" when `type` is missing, so such events are skipped without an
            // exception. `optLong` gives 0 when `promotion_id` is missing.
            if (event.optString("type").equals("promo_imp") && (campaign == null || event.optLong("promotion_id") == campaign)) {
                count++;
            }
        }
        return count;
    }
}
