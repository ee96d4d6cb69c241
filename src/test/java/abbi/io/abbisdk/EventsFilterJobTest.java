/*
 * Checks setEventsFilter. With "goal" filtered, a goal is dropped while a screen event still
 * reaches the backend. An empty list then lets goals through again. The count of received goals
 * proves the first one was never sent.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * setEventsFilter: the events the host names are filtered out (not sent), the others go on; an
 * empty list lets them all through again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class EventsFilterJobTest extends HostTest {
    @Test
    public void namedEventsAreFilteredOut() throws Exception {
        // The test waits for the app definition before setting the filter, so the events below are
        // sent under a loaded config.
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        ABBI.setEventsFilter(Collections.singletonList("goal"));
        ABBI.sendGoal("filtered", null);
        ABBI.setScreenID("Filtered");
        // The screen arriving proves events still flow. It also gives the filtered goal time to
        // have arrived if it were not dropped.
        HostRun.await("other events still sent", () -> !HostRun.screensSent(backend, "Filtered").isEmpty());

        ABBI.setEventsFilter(Collections.emptyList());
        ABBI.sendGoal("sent", null);
        HostRun.await("goal sent", () -> !backend.received("goals").isEmpty());
        List<JSONObject> goals = backend.received("goals");
        // Exactly one goal, "sent", means the goal sent while filtered never arrived.
        assertEquals(1, goals.size());
        assertEquals("sent", goals.get(0).getString("goal_id"));
    }
}
