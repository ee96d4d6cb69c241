/*
 * Signs in, then restarts the state machine twice. The first restart sends the kept token to the
 * backend's whoami check and returns to the idle menu without a login. After the backend is made
 * to expire tokens, the second restart removes the kept token and leaves the machine inactive in
 * PowerModeIdleState. From that state a hold opens the login again.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The next start of power mode (as a restart of the SDK starts it) checks the kept token with the
 * stand-in: a live one resumes the idle menu without a login, an expired one is refused and
 * dropped, and the hold opens the login again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModeTokenRulesTest extends HostTest {
    private static void restartPowerMode() {
        // Stopping and then starting, in that order, makes the machine run its start-up check on
        // the kept token.
        ConnectionStateMachine.getInstance().stop();
        ConnectionStateMachine.getInstance().start();
    }

    @Test
    public void keptTokenResumesAndExpiredTokenIsRefused() {
        ActivityController<HostActivity> host = PowerModeRun.openHost();
        String token = PowerModeRun.signInToIdleMenu(host.get());

        restartPowerMode();
        // Exactly one whoami request, so the sign-in itself sent none.
        HostRun.await("token checked", () -> backend.received("whoami").size() == 1);
        assertEquals(token, backend.received("whoami").get(0).optString("token"));
        HostRun.await("idle menu resumed", () -> PowerModeRun.current() instanceof IdleScreen
                && "What would you like to do?".equals(PowerModeRun.latestDialogTitle()));
        assertTrue(ConnectionStateMachine.getInstance().isActive());

        // From here the backend refuses the token it accepted before.
        backend.expireTokens();
        restartPowerMode();
        HostRun.await("expired token dropped", () -> OfflineCache.getInstance().getJson("POWER_MODE_TOKEN") == null);
        // The second restart made the second whoami check.
        assertEquals(2, backend.received("whoami").size());
        assertTrue(PowerModeRun.current() instanceof PowerModeIdleState);
        assertFalse(ConnectionStateMachine.getInstance().isActive());

        PowerModeRun.hold(host.get());
        HostRun.await("login again", () -> PowerModeRun.current() instanceof LoginFlow);
    }
}
