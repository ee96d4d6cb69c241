/*
 * Previews the walkthrough at list row 6, then picks the one at row 7 through the bubble's preview
 * menu. playing reads the id that the decider's walkthrough player runs, first 1007 and then 1008,
 * and the decider's current promotion follows the second pick.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Preview Another Campaign: while a walkthrough is previewed, the admin goes back to the campaigns
 * list from the preview menu and picks another walkthrough; the first one is stopped and the
 * picked one plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PreviewAnotherCampaignJobTest extends HostTest {
    @Test
    public void secondPickedWalkthroughReplacesThePlayingOne() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.choose("Preview");
        PowerModeAdmin.pickFromList(host, 6);
        PowerModeRun.awaitAdvancing("walkthrough previewed", () -> playing() == 1007);
        // Runs the clock one more second past the start of the first walkthrough before the bubble
        // is tapped.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PowerModeAdmin.tapBubble(host.get(), MainBubbleView.class);
        // Tapping the main bubble opens the preview menu, and the entry is waited for before it is
        // chosen.
        PowerModeAdmin.awaitEntry("Preview Another Campaign");
        PowerModeAdmin.choose("Preview Another Campaign");
        PowerModeAdmin.pickFromList(host, 7);
        PowerModeRun.awaitAdvancing("smart walkthrough playing", () -> playing() == 1008);
        assertEquals(1008, CampaignDecider.getInstance().getCurrentPromotion().getPromotionId());
    }

    /** The id of the walkthrough the decider's player runs, or 0 with none. */
    private static long playing() {
        // Reads the decider's player field directly. A null player gives 0, which neither awaited
        // id equals.
        WalkthroughPlayer player = CampaignDecider.getInstance().mWalkthroughPlayer;
        return player != null ? player.getPromotionId() : 0;
    }
}
