/*
 * Chooses Preview from the idle menu, checks the started screen's title and its eight campaigns,
 * and taps the first campaign. The tap finishes the screen. After PowerModeAdmin closes it, the
 * campaign's text shows on the host, the state machine's current controller is PowerModePresenter,
 * and the decider's current promotion has id 1001.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * From the power-mode idle menu, Preview opens the campaigns screen with the stand-in's campaigns;
 * the one the admin picks starts on the host under the preview presenter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModePreviewJobTest extends HostTest {
    @Test
    public void previewListStartsTheChosenCampaignOnTheHost() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.choose("Preview");
        ActivityController<WMPromotionsActivity> screen = PowerModeAdmin.openStartedScreen(host);
        assertEquals("Preview", PowerModeAdmin.title(screen));
        ListView campaigns = PowerModeAdmin.find(screen.get().getWindow().getDecorView(), ListView.class, null);
        assertEquals(8, campaigns.getAdapter().getCount());
        // The list rows are drawn, with a campaign title readable as a TextView.
        assertNotNull(PowerModeAdmin.find(screen.get().getWindow().getDecorView(), TextView.class, "Demo popup"));
        Shadows.shadowOf(campaigns).performItemClick(0);
        // Picking a campaign finishes the list screen, and the preview is then waited for on the
        // host.
        assertTrue(screen.get().isFinishing());
        PowerModeAdmin.closeScreen(screen, host);

        PowerModeRun.awaitAdvancing("campaign previewed", () -> PowerModeAdmin.find(host.get().getWindow().getDecorView(),
                TextView.class, "Welcome to the demo") != null);
        // While a campaign is previewed, the state machine's current controller is the preview
        // presenter.
        assertTrue(PowerModeRun.current() instanceof PowerModePresenter);
        assertEquals(1001, CampaignDecider.getInstance().getCurrentPromotion().getPromotionId());
    }
}
