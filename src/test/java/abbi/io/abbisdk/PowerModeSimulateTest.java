/*
 * Chooses Simulate, checks the screen title, checks the campaign at row 1 and taps the toolbar's
 * simulate icon. That finishes the screen. Once the screen is closed, the chosen id is stored
 * under the common value the test reads, and a dialog offers the ways to simulate.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Simulate lists the campaigns with check boxes; the checked ones are stored for the app's
 * restart in simulate mode, and the admin is asked how to simulate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModeSimulateTest extends HostTest {
    @Test
    public void simulateKeepsTheChosenCampaignsForTheRestart() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.choose("Simulate");
        ActivityController<WMPromotionsActivity> screen = PowerModeAdmin.openStartedScreen(host);
        assertEquals("Simulate", PowerModeAdmin.title(screen));
        ListView campaigns = PowerModeAdmin.find(screen.get().getWindow().getDecorView(), ListView.class, null);
        // The item is read before the tap so its id can be compared with what gets stored.
        ScreenItem chosen = (ScreenItem) campaigns.getAdapter().getItem(1);
        Shadows.shadowOf(campaigns).performItemClick(1);

        Shadows.shadowOf(screen.get()).clickMenuItem(R.id.abbi_walk_power_mode_simulate_toolbar_icon);
        // The simulate icon finishes the list screen at once.
        assertTrue(screen.get().isFinishing());
        PowerModeAdmin.closeScreen(screen, host);
        PowerModeRun.awaitAdvancing("simulate chosen", () -> PromoStore.getInstance().getCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS") != null);
        // Each id is stored followed by a comma, so one chosen campaign gives its id and a
        // trailing comma.
        assertEquals(chosen.getId() + ",", PromoStore.getInstance().getCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS"));
        // The first option of the dialog that follows asks to simulate as a new user.
        assertEquals("Simulate as new user", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }
}
