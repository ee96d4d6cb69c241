/*
 * Walks one started host through the guards of stop and restart in a fixed sequence. Both public
 * calls are refused while the session is under a minute old. AbbiCore.restart(false) is then
 * called directly, first with the current connection state's data store enabled, which is refused
 * as power mode. With the store disabled, the same call resets the SDK and makes a second "apps"
 * request. Each step depends on the state the previous one left, so the order must be kept.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.StartTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ABBI.stop and ABBI.restart on a started host: both are refused within the first 60 s and a
 * restart is refused in power mode; otherwise a restart resets the SDK and fetches again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StopRestartTest extends HostTest {
    @Test
    public void refusalsThenARestartFetchesAgain() {
        HostRun.await("started", () -> PromotionManager.getInstance().hasPromoData());

        ABBI.stop();
        assertTrue(logged("stop SDK is possible only after 60 seconds"));
        ABBI.restart();
        HostRun.await("restart refused", () -> logged("Restart SDK is possible only after 60 seconds"));

        // Calling AbbiCore.restart directly gets past the 60-second refusal that stopped
        // ABBI.restart above; the enabled data store is what produces the power-mode message
        // instead.
        ConnectionStateMachine.getInstance().getCurrent().sdkContext.getDataStore().setEnabled(true);
        AbbiCore.restart(false);
        HostRun.await("power-mode refusal", () -> logged("Can't restart SDK when power mode is on"));
        // Still one request, so neither refused restart reached the backend.
        assertEquals(1, backend.received("apps").size());

        ConnectionStateMachine.getInstance().getCurrent().sdkContext.getDataStore().setEnabled(false);
        AbbiCore.restart(false);
        // A total of two means exactly one new fetch, from the allowed restart.
        HostRun.await("fetched again", () -> backend.received("apps").size() == 2);
        HostRun.await("applied again", () -> AppContext.getInstance().getAppConfig() != null);
    }
}
