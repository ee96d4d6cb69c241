/*
 * Checks that a trigger link in the intent that opens a host screen shows its campaign. A first
 * host activity is used only to wait until the campaigns are ready. A second one is then opened
 * with a view intent whose link names the survey by trigger. The test expects the survey form and
 * campaign 1002 as the current promotion.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignJobTest.shows;
import static org.junit.Assert.assertEquals;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A deep link in the intent that opens a host screen triggers a campaign, which then shows over
 * that screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class DeepLinkJobTest extends HostTest {
    @Test
    public void aTriggerLinkInTheIntentOfAHostScreenShowsItsCampaign() {
        Activity first = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The popup showing proves the campaigns have been fetched, so the link is not handled
        // before they exist.
        HostRun.await("campaigns ready (the popup shows)", () -> shows(first, PromotionOverlayView.class));

        // The handler takes links whose scheme is "com.<the SDK's maker>.<app secret>".
        String maker = WalkMeLogger.class.getSimpleName().replace("Logger", "").toLowerCase();
        // The "sdk/trigger_campaign/" path names the campaign by its trigger name, here
        // "demo_survey".
        Uri link = Uri.parse("com." + maker + "." + HostApplication.APP_SECRET + "://sdk/trigger_campaign/demo_survey");
        // The link arrives as ACTION_VIEW data on the intent that starts the new host screen.
        Activity host = Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();

        HostRun.await("survey shown", () -> shows(host, PromotionFormView.class));
        // "demo_survey" resolves to promotion 1002 in the sample data.
        assertEquals(1002, CampaignDecider.getInstance().getCurrentPromotion().getPromotionId());
    }
}
