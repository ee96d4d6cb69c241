/*
 * Checks that Refresh Element brings a highlighted captured element back. A host button is
 * captured, saved, picked from Captured Items and highlighted. Choosing Refresh Element from the
 * bubble menu removes the highlight right away. The test then waits until the highlight returns,
 * or until the "Element no longer available" dialog appears.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Refresh Element: with a captured element picked in Captured Items and highlighted on the host,
 * the element menu's refresh fetches the elements again, finds this one by its name and
 * highlights it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ElementRefreshJobTest extends HostTest {
    @Test
    public void refreshElementFromTheElementMenuHighlightsTheElementAgain() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.captureHostButton(host);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PowerModeAdmin.awaitDialog(PowerModeAdmin.IDLE_MENU);
        PowerModeAdmin.choose("Captured Items");
        // Position 1 is where Captured Items lists the element just saved.
        PowerModeAdmin.pickFromList(host, 1);
        // Kept, because the same host window is searched before and after the refresh.
        View decor = host.get().getWindow().getDecorView();
        PowerModeRun.awaitAdvancing("element highlighted", () -> PowerModeAdmin.find(decor, HighlightView.class, null) != null);
        PowerModeAdmin.tapBubble(host.get(), MainBubbleView.class);
        PowerModeAdmin.awaitEntry("Refresh Element");

        PowerModeAdmin.choose("Refresh Element");
        // The highlight is gone straight after the choice, so its return below comes from the
        // refresh and not the earlier pick.
        assertNull(PowerModeAdmin.find(decor, HighlightView.class, null));
        // Waiting for either outcome means a lost element fails the next assertion at once instead
        // of running out the wait.
        PowerModeRun.awaitAdvancing("element refreshed", () -> PowerModeAdmin.find(decor, HighlightView.class, null) != null
                || "Element no longer available".equals(PowerModeRun.latestDialogTitle()));
        assertNotEquals("Element no longer available", PowerModeRun.latestDialogTitle());
        assertNotNull(PowerModeAdmin.find(decor, HighlightView.class, null));
    }
}
