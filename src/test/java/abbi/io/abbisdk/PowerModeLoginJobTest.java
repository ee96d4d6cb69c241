/*
 * Runs the full sign-in from the hold to the idle menu and checks what the backend received. There
 * are two login requests, the first carrying the username and the second the MFA code as a number,
 * plus a request on the MFA auth path. It also checks that the state machine is active and that
 * the kept token holds a user object.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The admin's hold on the host screen opens the power-mode login; user, password and MFA code
 * sign in against the stand-in, and the idle menu opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModeLoginJobTest extends HostTest {
    @Test
    public void holdSignsInWithMfaAndOpensTheIdleMenu() {
        ActivityController<HostActivity> host = PowerModeRun.openHost();
        PowerModeRun.hold(host.get());
        PowerModeRun.signIn("editor@example.com", "standin-pass");
        PowerModeRun.enterMfa("246810");
        HostRun.await("idle menu", () -> PowerModeRun.current() instanceof IdleScreen
                && "What would you like to do?".equals(PowerModeRun.latestDialogTitle()));

        assertTrue(ConnectionStateMachine.getInstance().isActive());
        // The login requests in the order sent: the credentials first, then the code.
        List<JSONObject> logins = backend.received("logins");
        assertEquals("editor@example.com", logins.get(0).optString("username"));
        // The code is sent as a number, so optInt reads 246810 from the second login request.
        assertEquals(246810, logins.get(1).optInt("code"));
        // At least one request's path starts with the MFA auth prefix.
        assertTrue(backend.received("requests").stream().anyMatch(r -> r.optString("path").startsWith("/api/auth/mfa/")));
        assertNotNull(OfflineCache.getInstance().getJson("POWER_MODE_TOKEN").optJSONObject("user"));
    }
}
