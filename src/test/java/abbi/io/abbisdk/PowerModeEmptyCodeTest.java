/*
 * Checks that the MFA dialog rejects bad codes without calling the backend. After an empty code
 * and then an eleven-digit code, the main looper is idled, the dialog title is checked and the
 * backend's login count is checked. Each time it must still hold only the one login from the
 * password step. A six-digit code then reaches the idle menu and leaves the connection state
 * machine active.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * LOGIN in the MFA dialog with no code, or with one too long to be a number, sends nothing and
 * asks for the code again; the right code then signs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModeEmptyCodeTest extends HostTest {
    @Test
    public void emptyCodeAsksForTheCodeAgain() {
        ActivityController<HostActivity> host = PowerModeRun.openHost();
        PowerModeRun.hold(host.get());
        PowerModeRun.signIn("editor@example.com", "standin-pass");
        PowerModeRun.enterMfa("");
        // Idling the main looper runs anything the LOGIN press queued, so the assertions see its
        // final effect.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Multi Factor Authentication", PowerModeRun.latestDialogTitle());
        // The single login is the one from signIn; a second one would mean the empty code was
        // sent.
        assertEquals(1, backend.received("logins").size());

        PowerModeRun.enterMfa("24681024681");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Multi Factor Authentication", PowerModeRun.latestDialogTitle());
        assertEquals(1, backend.received("logins").size());

        PowerModeRun.enterMfa("246810");
        // The accepted code finishes asynchronously, so the test polls until the current screen is
        // the idle screen.
        HostRun.await("idle menu", () -> PowerModeRun.current() instanceof IdleScreen);
        assertTrue(ConnectionStateMachine.getInstance().isActive());
    }
}
