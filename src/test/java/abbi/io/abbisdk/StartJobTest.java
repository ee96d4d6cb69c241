/*
 * Runs on the host application set in @Config, whose start-up begins the SDK before the test body.
 * The test waits for start's stages in turn: config applied, definition cached under APP_DEF, and
 * campaigns fetched. It then opens a HostActivity to check that the SDK tracks it as the current
 * Activity. The backend shared through HostTest must count exactly one "apps" request, so an extra
 * fetch during start fails the test.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The host app starts the SDK with its self-hosted URL: the app definition comes from the
 * backend, is parsed and stored, and the SDK follows the host's Activities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StartJobTest extends HostTest {
    @Test
    public void hostStartFetchesStoresAndTracksActivities() {
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        // The count is read only after the config is applied, so the one fetch has surely
        // completed.
        assertEquals(1, backend.received("apps").size());
        HostRun.await("definition stored", () -> OfflineCache.getInstance().getJson("APP_DEF") != null);
        HostRun.await("campaigns fetched", () -> PromotionManager.getInstance().hasPromoData());

        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        assertSame(host.get(), AppContext.getInstance().getCurrentActivity());
        assertNotNull(OfflineCache.getInstance().getJson("APP_DEF").optJSONObject("__ctx__"));
    }
}
