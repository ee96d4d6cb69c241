/*
 * Checks that ABBI.start refuses bad credentials without starting the SDK, by looking for the
 * SDK's refusal messages in Robolectric's captured log. Methods run in name order, and neither
 * leaves the SDK started. logged is shared with other test classes through a static import.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostRun;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.backend.BackendServer;

/**
 * The start's key checks. Ordered: a refused start leaves the SDK unstarted, a started one would
 * make later starts no-ops.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Returns true when any captured log entry's message contains text as a substring; entries
     * with a null message are skipped rather than failing on contains.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_emptyKeyIsRefused() {
        ABBI.start("", "secret", RuntimeEnvironment.getApplication());
        HostRun.await("refusal", () -> logged("Can't start SDK with empty app key or secret"));
    }

    @Test
    public void b_unknownKeyIsRefusedByTheBackendAndNothingIsStored() throws Exception {
        BackendServer backend = HostRun.startBackend();
        try {
            // This overload takes the backend URL, so the key is checked by the running local
            // server, which does not know "no-such-key".
            ABBI.start("no-such-key", "secret", backend.url(), RuntimeEnvironment.getApplication());
            // The disabled-data message marks the end of the refused start; only after it are the
            // key message, the null config and the empty cache checked, proving nothing was
            // applied or stored.
            HostRun.await("refusal", () -> logged("Can't get data because SDK is disabled"));
            assertTrue(logged("Application key not found"));
            assertNull(AppContext.getInstance().getAppConfig());
            assertNull(OfflineCache.getInstance().getJson("APP_DEF"));
        } finally {
            backend.stop();
        }
    }
}
