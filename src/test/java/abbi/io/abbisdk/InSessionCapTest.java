/*
 * Serves the sample data with an in-session frequency of two impressions added to campaign 1001.
 * The test counts presentations of campaign 1001 through the SDK's campaign-info listener. It
 * closes the popup through its Close CTA twice, waiting each time for the overlay to leave the
 * decor view. Then it runs two more decision passes and expects still only two presentations.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignLimitsTest.decisionPass;
import static abbi.io.abbisdk.PromotionKindsJobTest.find;
import static org.junit.Assert.assertEquals;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

/**
 * A static campaign's in-session cap: the backend caps the sample popup at 2 impressions a
 * session; closed each time, it shows twice and not a third time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class InSessionCapTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // An `inSession` cap of type `impressions` with an interval of 2 per session.
        JSONObject frequency = new JSONObject().put("inSession", new JSONObject().put("type", "impressions").put("interval", 2));
        backend = CampaignTargetingTest.startBackend(json -> {
            JSONArray list = json.getJSONArray("*");
            for (int i = 0; i < list.length(); i++) {
                // Only campaign 1001 gets the cap; the other entries are served unchanged.
                if (list.getJSONObject(i).getInt("_id") == 1001) {
                    list.getJSONObject(i).getJSONObject("content").put("frequency", frequency);
                }
            }
        });
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void aPopupCappedAtTwoShowsTwiceInTheSession() {
        // A copy-on-write list, so the listener's additions and the final stream read need no
        // locking.
        List<String> presented = new CopyOnWriteArrayList<>();
        ABBI.setCampaignInfoListener(new ABBI.WMCampaignInfoListener() {
            @Override
            public void onCampaignPresented(WMCampaignInfo info) {
                presented.add(info.getCampaignId());
            }

            @Override
            public void onCampaignDismissed(WMCampaignInfo info) {
            }
        });
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        for (int shown = 1; shown <= 2; shown++) {
            // Each round waits for the Close CTA, taps it, and waits until no overlay is left, so
            // the next round sees a new showing.
            HostRun.await("popup shown", () -> find(host.getWindow().getDecorView(), CtaButton.class, "Close") != null);
            find(host.getWindow().getDecorView(), CtaButton.class, "Close").performClick();
            HostRun.await("popup closed", () -> find(host.getWindow().getDecorView(), PromotionOverlayView.class, null) == null);
        }
        // Two extra passes give the decider the chance to show a third time, which the cap must
        // refuse.
        decisionPass();
        decisionPass();
        // Campaign ids come back as strings, hence the comparison with "1001".
        assertEquals(2, presented.stream().filter("1001"::equals).count());
    }
}
