/*
 * Signs in through PowerModeRun, then checks the floating bubble and the six-entry idle menu. The
 * last entry ends power mode: the bubble goes, the state machine stops being active, the kept
 * token is removed and the state falls back to PowerModeIdleState. A final hold shows the gesture
 * opens the login again from that state.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signed in, the admin sees the bubble over the host screen and the idle menu; "Exit Power Mode"
 * removes both and drops the login, and the hold opens the login again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModeIdleMenuJobTest extends HostTest {
    /** The bubble, over the host screen or over the dialog in front of it. */
    private static BubbleContainer bubble() {
        // Walks each root view in turn and returns the first BubbleContainer found. It returns
        // null when no root holds one, which the removal wait below relies on.
        for (View root : ViewUtils.getRootViews()) {
            BubbleContainer bubble = PowerModeRun.find(root, BubbleContainer.class, view -> true);
            if (bubble != null) {
                return bubble;
            }
        }
        return null;
    }

    @Test
    public void menuAndBubbleShowAndExitEndsPowerMode() {
        ActivityController<HostActivity> host = PowerModeRun.openHost();
        PowerModeRun.signInToIdleMenu(host.get());
        HostRun.await("bubble on the host screen", () -> bubble() != null
                && bubble().getMainBubbleView().getVisibility() == View.VISIBLE);
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Six entries, with the exit entry last at index 5.
        assertEquals(6, menu.getCount());
        assertEquals("Exit Power Mode", menu.getItemAtPosition(5));

        Shadows.shadowOf(menu).performItemClick(5);
        HostRun.await("bubble removed", () -> bubble() == null);
        assertFalse(ConnectionStateMachine.getInstance().isActive());
        // Exiting removes the kept login token as well as ending the connection.
        assertNull(OfflineCache.getInstance().getJson("POWER_MODE_TOKEN"));
        assertTrue(PowerModeRun.current() instanceof PowerModeIdleState);

        PowerModeRun.hold(host.get());
        HostRun.await("login again", () -> PowerModeRun.current() instanceof LoginFlow);
    }
}
