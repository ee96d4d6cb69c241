/*
 * Walks a sign-in through two refusals. A wrong password brings the failure dialog, leaves the
 * machine inactive with no kept token, and reopens the credentials dialog with the username kept.
 * A wrong code brings the failure dialog and then only the MFA dialog again. refused waits for the
 * failure title, checks its message and taps OK, so the login can go on to its next dialog.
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

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The stand-in refuses a wrong password and a wrong MFA code: the login shows its message, asks
 * again (the credentials, or only the code) and signs in once the right values are given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModeLoginRulesTest extends HostTest {
    /** Waits for the login failure dialog, checks its message and taps OK. */
    private static void refused(String message) {
        HostRun.await("login failure", () -> "Failed to Login".equals(PowerModeRun.latestDialogTitle()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The failure message tells which step was refused: the credentials or the code.
        assertEquals(message, Shadows.shadowOf(dialog).getMessage().toString());
        // Tapping OK dismisses the failure dialog and lets the login go on to its next dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void wrongPasswordAndWrongCodeAreRefusedAndAskedAgain() {
        ActivityController<HostActivity> host = PowerModeRun.openHost();
        PowerModeRun.hold(host.get());
        PowerModeRun.signIn("editor@example.com", "wrong-pass");
        refused("Wrong email or password");
        assertFalse(ConnectionStateMachine.getInstance().isActive());
        assertNull(OfflineCache.getInstance().getJson("POWER_MODE_TOKEN"));

        // Waits until the credentials dialog is showing again with the username already filled in.
        HostRun.await("login asked again, with the user kept", () -> PowerModeRun.field("Username") != null
                && "editor@example.com".equals(PowerModeRun.field("Username").getText().toString()));
        PowerModeRun.signIn("editor@example.com", "standin-pass");
        PowerModeRun.enterMfa("135790");
        refused("Wrong MFA code");
        // only the code is asked again
        PowerModeRun.enterMfa("246810");
        HostRun.await("idle menu", () -> PowerModeRun.current() instanceof IdleScreen);
        assertTrue(ConnectionStateMachine.getInstance().isActive());
        // Four login requests in all: the wrong password, the right password, the wrong code and
        // the right code.
        assertEquals(4, backend.received("logins").size());
    }
}
