/*
 * Previews the campaign at list row 0, whose text shows on the host, then opens the preview menu
 * from the main bubble and chooses Stop Preview. The idle menu dialog comes back, the text leaves
 * the host's view tree, and the decider reports neither a presented nor a current promotion.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Stop Preview: the admin previews the popup, opens the preview menu from the bubble and stops
 * the preview; the idle menu comes back and the popup is taken off the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PreviewStopJobTest extends HostTest {
    @Test
    public void stopPreviewTakesThePreviewedPopupOff() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.choose("Preview");
        PowerModeAdmin.pickFromList(host, 0);
        PowerModeRun.awaitAdvancing("popup previewed", () -> PowerModeAdmin.find(host.get().getWindow().getDecorView(),
                TextView.class, "Welcome to the demo") != null);

        PowerModeAdmin.tapBubble(host.get(), MainBubbleView.class);
        PowerModeAdmin.awaitEntry("Stop Preview");
        PowerModeAdmin.choose("Stop Preview");
        // Stop Preview returns to the idle menu dialog before the host's view is checked.
        PowerModeAdmin.awaitDialog(PowerModeAdmin.IDLE_MENU);
        PowerModeRun.awaitAdvancing("popup taken off", () -> PowerModeAdmin.find(host.get().getWindow().getDecorView(),
                TextView.class, "Welcome to the demo") == null);
        // After the stop, the decider reports neither a presented promotion nor a current one.
        assertFalse(CampaignDecider.getInstance().hasPresentedPromotion());
        assertNull(CampaignDecider.getInstance().getCurrentPromotion());
    }
}
