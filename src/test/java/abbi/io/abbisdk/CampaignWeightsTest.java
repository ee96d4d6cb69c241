/*
 * Checks how happy-moment campaigns are drawn. They are drawn in proportion to priority, and a
 * draw still happens on a screen pair that has statistics. The class-level startBackend edits the
 * sample data so that campaigns 1005, 1006 and 1003 become trigger-0 campaigns with priorities 1,
 * 3 and 0. Each of them also gets a "Cart|Checkout" statistics entry. The methods run in name
 * order on one shared SDK, so the weight draws happen before the second method moves the host to
 * Checkout.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

/**
 * Weights of the happy-moment (dynamic) campaigns: each is drawn in proportion to its priority,
 * and one of priority 0 never. The backend turns three sample campaigns into happy moments of
 * priorities 1, 3 and 0, and leaves out the session length, so no draw comes back empty. It also
 * gives each of them statistics for the screen Checkout reached from Cart. Ordered: the
 * methods go on with one SDK, and the draws by weight are taken before the host reaches Checkout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignWeightsTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = CampaignTargetingTest.startBackend(json -> {
            // Dropping the "app" entry removes the app definition's session-length limit, which
            // the class comment ties to draws never coming back empty.
            json.getJSONObject("__ctx__").remove("app");
            // Pairs of campaign id and priority: 1005 gets 1, 1006 gets 3 and 1003 gets 0.
            int[][] priorities = {{1005, 1}, {1006, 3}, {1003, 0}};
            JSONArray list = json.getJSONArray("*");
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                for (int[] priority : priorities) {
                    if (entry.getInt("_id") == priority[0]) {
                        // The list entry and its content both get the same trigger and priority,
                        // so the two copies agree.
                        entry.put("trigger", 0).put("priority", priority[1]);
                        entry.getJSONObject("content").put("trigger", 0).put("priority", priority[1]);
                        // A top-level key named by the campaign id holds statistics for the
                        // Cart-to-Checkout screen pair, with ctr 0.05 and median 1800.
                        json.put("" + priority[0], new JSONObject().put("Cart|Checkout",
                                new JSONObject().put("ctr", 0.05).put("median", 1800)));
                    }
                }
            }
        });
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void happyMomentsAreDrawnInProportionToTheirPriority() {
        HostRun.await("happy moments listed", () -> PromotionManager.getInstance().getDynamicPromo() != null);
        Map<Long, Integer> draws = new HashMap<>();
        // An empty draw is tallied under key 0, so it lowers the 1005 plus 1006 sum and fails the
        // next assertion.
        for (int i = 0; i < 4000; i++) {
            WMPromotionObject drawn = PromotionManager.getInstance().getDynamicPromo();
            draws.merge(drawn != null ? drawn.getPromotionId() : 0L, 1, Integer::sum);
        }

        // All 4000 draws must land on 1005 or 1006. So the priority-0 campaign 1003 and empty
        // draws never occur.
        assertEquals(4000, draws.getOrDefault(1005L, 0) + draws.getOrDefault(1006L, 0));
        // The expected share is 3 / (1 + 3) = 0.75, or 3000 of 4000. The 0.68 to 0.82 window
        // allows ±280 draws, about ten standard deviations (√(4000·0.75·0.25) ≈ 27), so chance
        // alone will not fail it.
        double share = draws.get(1006L) / 4000.0;
        assertTrue("priority 3 of 4 drew " + share, share > 0.68 && share < 0.82);
    }

    @Test
    public void onAScreenWithStatisticsAHappyMomentIsStillDrawn() {
        HostRun.await("happy moments listed", () -> PromotionManager.getInstance().getDynamicPromo() != null);
        // Cart and then Checkout produce the transition that the statistics key names. Waiting
        // until the backend has received Checkout means the SDK has processed the screen before
        // the draws.
        ABBI.setScreenID("Cart");
        ABBI.setScreenID("Checkout");
        HostRun.await("screen sent", () -> !HostRun.screensSent(backend, "Checkout").isEmpty());

        int drawn = 0;
        // The test passes if even one of the 200 draws returns a campaign.
        for (int i = 0; i < 200; i++) {
            drawn += PromotionManager.getInstance().getDynamicPromo() != null ? 1 : 0;
        }
        assertTrue("drawn " + drawn + " of 200 early in the session", drawn > 0);
    }
}
