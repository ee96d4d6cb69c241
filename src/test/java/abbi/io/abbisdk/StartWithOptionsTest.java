/*
 * Starts the SDK through a WMStartOptions object instead of separate arguments, carrying the
 * backend URL, one event filter, and power mode off. Once the definition is applied, the filtered
 * name must appear among AppContext's blocked events, and ConnectionStateMachine must have no
 * current state.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartWithOptionsTest {

    @Test
    public void optionsPointAtTheBackendAndTheirSettingsHold() throws Exception {
        BackendServer backend = HostRun.startBackend();
        try {
            WMStartOptions options = new WMStartOptions(HostApplication.APP_KEY, HostApplication.APP_SECRET, RuntimeEnvironment.getApplication());
            options.setSelfHostedURL(backend.url());
            options.setEventFilters(Collections.singletonList("users"));
            options.setPowerModeEnabled(false);
            ABBI.start(options);
            HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
            assertTrue(AppContext.getInstance().getBlockedEvents().contains("users"));
            // Checked after the definition is applied, so a state entered during start would
            // already be visible here.
            assertNull("power mode stays off", ConnectionStateMachine.getInstance().getCurrent());
        } finally {
            backend.stop();
        }
    }
}
