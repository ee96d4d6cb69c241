/*
 * Checks a rule goal across a session restart with a zero session timeout. The goal is sent at
 * start and again once the new session reloads the rules. After that it is sent only once more,
 * when the expression goes false and then true again. Log lines, gathered into logs through
 * WalkMeLogger.listener, show when each evaluation has run, since the goal count alone cannot
 * prove that a later evaluation sent nothing.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostRun;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.backend.BackendServer;

/**
 * A rule goal is reached again in a new session, and then sent once each time its expression
 * turns true, however many sessions reloaded its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleGoalSessionTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    /**
     * Copy-on-write, so logged can iterate while the listener adds messages from another thread
     * without a concurrent modification error.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();

    @Test
    public void ruleGoalIsSentOncePerTransitionAfterASessionRestart() throws Exception {
        // Port 0 lets the server pick a free port; the finally block stops it even when an await
        // fails.
        BackendServer backend = BackendServer.start(0, data.getRoot());
        try {
            JSONObject app = HostRun.sampleApp();
            app.getJSONObject("__ctx__").getJSONObject("app").put("actions", new JSONArray().put(new JSONObject()
                    .put("type", "send_goal").put("goal_id", "has-items").put("expression", "APP_PUBLIC(items) > 0")
                    .put("attributes", new JSONObject())));
            HostRun.write(data.getRoot(), "apps/demo-app-key.json", app);
            WalkMeLogger.enabled = true;
            WalkMeLogger.listener = (type, tag, message) -> logs.add(message);
            ActivityController<HostActivity> host = HostRun.startWithNoSessionTimeout(backend);

            ABBI.setUserAttribute("items", 1);
            HostRun.await("goal reached", () -> backend.received("goals").size() == 1);
            // Pausing and stopping, then starting again with no timeout, begins a new session in
            // which the still-true expression sends a second goal.
            host.pause().stop();
            host.start().resume();
            HostRun.await("goal reached in the new session", () -> backend.received("goals").size() == 2);

            ABBI.setUserAttribute("items", 0);
            // Waits for the logged evaluation of 0 > 0 instead of sleeping, so the false state is
            // known to have been seen before items goes to 2.
            HostRun.await("expression evaluated false", () -> logged("[0 > 0 , res : false]"));
            ABBI.setUserAttribute("items", 2);
            HostRun.await("goal reached again", () -> backend.received("goals").size() >= 3);
            // Cleared so that the next match must come from an evaluation after the third goal,
            // not from an earlier log line.
            logs.clear();
            HostRun.await("a later evaluation", () -> logged("[2 > 0 , res : true]"));
            // A screen event sent after that evaluation marks a later point; the count must still
            // be 3, so the true-to-true evaluation sent nothing.
            ABBI.setScreenID("Later");
            HostRun.await("a later event sent", () -> !HostRun.screensSent(backend, "Later").isEmpty());
            assertEquals(3, backend.received("goals").size());
        } finally {
            backend.stop();
        }
    }

    /**
     * True if any gathered message contains the text as a substring.
     */
    private boolean logged(String text) {
        for (String message : logs) {
            if (message.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
