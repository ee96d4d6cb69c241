/*
 * Writes three goal events to the event store, restarts the analytics, and resets the manager. It
 * then posts DATA_FETCHED on EventBus by hand, standing in for a completed fetch. The wait ends
 * once the backend holds at least three goals and the "events" directory under the app's files dir
 * is empty. The exact count of three is then checked, so a batch resent for each restart would
 * show as six or nine.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import abbi.io.abbisdk.host.HostRun;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

/**
 * Stored events are sent once per data fetch, however often the analytics were restarted or
 * rebuilt before it (as session restarts and SDK restarts do).
 */
@RunWith(RobolectricTestRunner.class)
public class StoredEventsResendTest {

    @Test
    public void storedBatchIsSentOnceAfterRestarts() throws Exception {
        BackendServer backend = HostRun.startBackend();
        try {
            ApiClient.setSelfHostedUrl(backend.url());
            AnalyticsManager analytics = AnalyticsManager.getInstance();
            for (int i = 0; i < 3; i++) {
                analytics.eventStore.addEvent(new JSONObject().put("type", "goal").put("goal_id", "stored-" + i));
            }
            // Flushed before both restarts, so the batch already exists when the analytics are
            // rebuilt.
            analytics.eventStore.flushEvents();
            analytics.restart();
            AnalyticsManager.reset();

            EventBus.getInstance().postEvent("walkme.sdk.DATA_FETCHED", null);
            File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "events");
            HostRun.await("batch sent and removed", () -> backend.received("goals").size() >= 3 && stored.list().length == 0);
            // Asserted after the wait, so more than three goals, from a repeated send, fails here.
            assertEquals(3, backend.received("goals").size());
        } finally {
            backend.stop();
        }
    }
}
