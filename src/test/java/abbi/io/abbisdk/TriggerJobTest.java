/*
 * Drives ABBI.trigger through three cases in one ordered sequence on a started host. The first
 * trigger is issued before any Activity exists and before the campaigns are fetched, and the
 * survey appears only after they arrive. The unknown key is checked in the log, with the survey
 * still on screen. The last trigger replaces the survey with the carousel campaign and also
 * launches an ACTION_VIEW Intent for the given URL. shows comes from CampaignJobTest and logged
 * from StartTest.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignJobTest.shows;
import static abbi.io.abbisdk.StartTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * ABBI.trigger over the example host: a trigger key shows its campaign (once the campaigns are
 * fetched, and in place of the one on screen), an unknown key is reported and changes nothing,
 * and a key with a URL also opens the URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class TriggerJobTest extends HostTest {
    @Test
    public void triggerShowsTheNamedCampaignReportsAnUnknownKeyAndOpensAGivenUrl() {
        ABBI.setFlag(1739); // the SDK's logs, where it reports unknown keys
        // Triggered before the campaigns are fetched: the trigger waits for them.
        ABBI.trigger("demo_survey");
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostRun.await("survey shown", () -> shows(host, PromotionFormView.class));
        // Checked after the survey is on screen, as evidence that the trigger really ran ahead of
        // the campaign data and was held until it came.
        assertTrue(logged("Downloading Promotions, Can't show promotion yet"));

        ABBI.trigger("no_such_key");
        HostRun.await("reported", () -> logged("Can't show campaign with key no_such_key because key does not exist"));
        // The unknown key leaves the survey in place.
        assertTrue(shows(host, PromotionFormView.class));

        ABBI.trigger("demo_carousel", "https://example.com/offer");
        HostRun.await("carousel in place of the survey", () -> shows(host, PromotionOverlayView.class) && !shows(host, PromotionFormView.class));
        // The decider's current promotion id confirms which campaign replaced the survey, not just
        // that some overlay is showing.
        assertEquals(1005, CampaignDecider.getInstance().getCurrentPromotion().getPromotionId());
        // Robolectric records Activity starts instead of performing them, and
        // getNextStartedActivity returns the next Intent the host started.
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offer", opened.getDataString());
    }
}
