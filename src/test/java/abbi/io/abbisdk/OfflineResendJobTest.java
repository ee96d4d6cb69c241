/*
 * Starts a backend and a host session, then stops the backend and sends ten goals. It waits until
 * they sit as one file in the app's `events` directory. A new backend is then started on the same
 * port, and the host is stopped and started again to begin a new session. The test waits until
 * goals arrive and the file is gone, and checks that each goal is flagged offline and arrives only
 * once.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostRun;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.backend.BackendServer;

/**
 * Offline: events the backend can't take are kept, written to storage a batch at a time, and sent
 * once the backend answers again (when the next session fetches its data).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineResendJobTest {
    private BackendServer backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void eventsKeptOfflineAreSentWhenTheBackendIsBack() throws Exception {
        backend = HostRun.startBackend();
        ActivityController<HostActivity> host = HostRun.startWithNoSessionTimeout(backend);
        HostRun.await("session started", () -> !backend.received("sessions").isEmpty());

        // The port is kept so the new server answers at the URL the SDK already uses.
        int port = URI.create(backend.url()).getPort();
        backend.stop();
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "events");
        // The store was made before the app definition came, with its default batch of 10.
        for (int i = 0; i < 10; i++) {
            ABBI.sendGoal("offline-" + i, null);
        }
        // Ten goals fill exactly one batch, so exactly one file is expected.
        HostRun.await("a batch stored", () -> stored.list() != null && stored.list().length == 1);

        backend = BackendServer.start(port, new File("stubs/standin/data"));
        // Going through stop and start begins a new session, whose data fetch triggers the resend.
        host.pause().stop();
        host.start().resume();
        HostRun.await("stored events sent", () -> !backend.received("goals").isEmpty());
        // The stored file is deleted only after its events were sent.
        HostRun.await("stored file removed", () -> stored.list().length == 0);
        Set<String> names = new HashSet<>();
        for (JSONObject goal : backend.received("goals")) {
            // Every resent goal carries `offline` "1", and the set fails the test on any `goal_id`
            // seen twice.
            assertEquals("1", goal.getString("offline"));
            assertTrue("sent once: " + goal.getString("goal_id"), names.add(goal.getString("goal_id")));
        }
    }
}
