/*
 * Starts the SDK with an Activity as its context instead of the Application, after pointing
 * ApiClient at a local backend. It checks that the definition is still fetched and that the passed
 * Activity becomes the SDK's current Activity. The backend is stopped in finally so a failed await
 * does not leave its server running.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertSame;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartWithActivityTest {

    @Test
    public void startFromAnActivityFetchesTheDefinitionAndKeepsTheActivity() throws Exception {
        BackendServer backend = HostRun.startBackend();
        try {
            // Must precede start, because this start overload takes no URL.
            ApiClient.setSelfHostedUrl(backend.url());
            HostActivity activity = Robolectric.setupActivity(HostActivity.class);
            ABBI.start(HostApplication.APP_KEY, HostApplication.APP_SECRET, activity);
            HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
            assertSame(activity, AppContext.getInstance().getCurrentActivity());
        } finally {
            backend.stop();
        }
    }
}
