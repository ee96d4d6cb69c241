/*
 * Starts the SDK against a live backend and waits until `OfflineCache` holds both `APP_DEF` and
 * `PROMOTION_DATA`. It then keeps the online app definition, stops the backend and restarts the
 * core. It expects a different definition object with the same fetch interval, loaded from the
 * cache, and campaign data present again.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @Test
    public void withTheBackendDownTheStoredDefinitionIsLoaded() throws Exception {
        BackendServer backend = HostRun.startBackend();
        ABBI.start(HostApplication.APP_KEY, HostApplication.APP_SECRET, backend.url(), RuntimeEnvironment.getApplication());
        // Both cache entries must be written before the backend goes down; otherwise the restart
        // would have nothing to load.
        HostRun.await("definition stored", () -> OfflineCache.getInstance().getJson("APP_DEF") != null);
        HostRun.await("campaigns stored", () -> OfflineCache.getInstance().getJson("PROMOTION_DATA") != null);
        AppDefinitionModel online = AppContext.getInstance().getAppConfig();
        backend.stop();

        AbbiCore.restart(false);
        // Waiting for an object other than `online` tells a freshly loaded definition apart from
        // the one already held.
        HostRun.await("stored definition applied", () -> AppContext.getInstance().getAppConfig() != online
                && AppContext.getInstance().getAppConfig() != null);
        assertNotSame(online, AppContext.getInstance().getAppConfig());
        // The fetch interval serves as a sample field to show the cached definition has the same
        // content.
        assertEquals(online.getFetchInterval(), AppContext.getInstance().getAppConfig().getFetchInterval());
        HostRun.await("stored campaigns loaded", () -> PromotionManager.getInstance().hasPromoData());
    }
}
