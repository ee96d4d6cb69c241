/*
 * Starts a local backend and a host activity with a zero session timeout, then sends the activity
 * to the background and back, waiting each time on the events the backend logs. Session ids are
 * read from session_started events and compared with the SDK's current id. received filters the
 * backend's events by type for these counts.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostRun;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.backend.BackendServer;

/**
 * Sessions: the host starts the SDK with a session timeout of 0, so every return from the
 * background after it starts a new session.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest {
    private BackendServer backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void returnFromBackgroundAfterTheTimeoutStartsANewSession() throws Exception {
        backend = HostRun.startBackend();
        ActivityController<HostActivity> host = HostRun.startWithNoSessionTimeout(backend);
        HostRun.await("session started", () -> received("session_started").size() == 1);
        String firstSession = received("session_started").get(0).getString("session_id");

        host.pause().stop();
        HostRun.await("background sent", () -> received("app_entered_bg").size() == 1);
        host.start().resume();
        HostRun.await("foreground sent", () -> received("app_entered_fg").size() == 1);
        HostRun.await("new session started", () -> received("session_started").size() == 2);
        String secondSession = received("session_started").get(1).getString("session_id");
        // The two session_started events must carry different ids, and the SDK must now hold the
        // second one.
        assertNotEquals(firstSession, secondSession);
        assertEquals(secondSession, UserData.getInstance().getSessionId());
        // The resume reports HostActivity again, so two of its screen events are expected in all.
        HostRun.await("resumed screen reported", () -> HostRun.screensSent(backend, "HostActivity").size() == 2);
        assertEquals("HostActivity", AnalyticsManager.getInstance().getCurrentViewName());
    }

    private List<JSONObject> received(String type) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : backend.received("events")) {
            if (event.optString("type").equals(type)) {
                events.add(event);
            }
        }
        return events;
    }
}
