/*
 * Calls ABBI.setApp before a start that carries ABBIFlags.LOGS_ENABLED. It then checks that the
 * flag takes effect at once, that the definition is fetched from the local backend, and that ABBI
 * still reports the Application given to setApp.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartWithFlagsTest {

    @Test
    public void setAppThenStartWithFlagsAppliesTheFlagAndFetches() throws Exception {
        BackendServer backend = HostRun.startBackend();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ApiClient.setSelfHostedUrl(backend.url());
            ABBI.setApp(app);
            ABBI.start(HostApplication.APP_KEY, HostApplication.APP_SECRET, ABBIFlags.LOGS_ENABLED, app);
            // Asserted without waiting, so the flag must already be applied when start returns,
            // unlike the fetch awaited below.
            assertTrue(WalkMeLogger.isEnabled());
            HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
            assertSame(app, ABBI.getApp());
        } finally {
            backend.stop();
        }
    }
}
