/*
 * Checks which user data the SDK sends to the backend and which stays on the device. The first
 * test sets an id, public attributes singly and as a map, private attributes both ways, and a
 * screen id. It merges every "users" update the backend received into one map: public keys must be
 * there, private ones absent, and the user id must travel with the update and the screen event.
 * The second test sends two invalid goals and one valid one, and checks that only the valid one
 * arrives, with its trigger and attributes. Both tests use the backend shared through HostTest.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The host app names its user, sets public and private attributes and sends goals: the backend
 * gets the user id with every event, the public attributes as a "users" update, the goals with
 * their attributes and source; private attributes stay on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class UserIdentityJobTest extends HostTest {
    @Test
    public void userIdAndPublicAttributesGoWithTheNextEvent() {
        // Both tests begin this way, so every user call is made on an SDK with an applied
        // definition and a current Activity.
        startHost();
        ABBI.setUserId("user-42");
        ABBI.setUserAttribute("plan", "gold");
        Map<String, Object> more = new HashMap<>();
        more.put("age", 33);
        ABBI.setUserAttributes(more);
        ABBI.setPrivateUserAttribute("email", "user@host.test");
        ABBI.setPrivateUserAttributes(Collections.singletonMap("phone", "555"));
        ABBI.setScreenID("Profile");
        // The public attributes may arrive across several updates, so the wait uses the merged map
        // and needs both keys.
        HostRun.await("attributes sent", () -> sentAttributes().containsKey("plan") && sentAttributes().containsKey("age"));

        Map<String, Object> sent = sentAttributes();
        assertEquals("gold", sent.get("plan"));
        // The literal is boxed to Integer, so this passes only when the parsed JSON value is an
        // Integer, which org.json gives for a small whole number.
        assertEquals(33, sent.get("age"));
        assertFalse("private attributes stay on the device", sent.containsKey("email") || sent.containsKey("phone"));
        // Only the first "users" update is checked, so the id set before any attribute must
        // already be on it.
        assertEquals("user-42", backend.received("users").get(0).optString("app_user_id"));
        HostRun.await("screen event", () -> !HostRun.screensSent(backend, "Profile").isEmpty());
        assertEquals("user-42", HostRun.screensSent(backend, "Profile").get(0).optString("app_user_id"));

        // Private attributes are read back from the session attributes held on the device.
        UserAttributes attributes = UserData.getInstance().getAttributes();
        assertEquals("user@host.test", attributes.getSessionAttributes().get("email"));
        assertEquals("555", attributes.getSessionAttributes().get("phone"));
        ABBI.clearPrivateUserAttributes();
        // Clearing is awaited, and the public "plan" value must survive it.
        HostRun.await("private attributes cleared", () -> attributes.getSessionAttributes().isEmpty());
        assertEquals("gold", attributes.getAttribute("plan"));
    }

    @Test
    public void goalReachesTheBackendWithItsAttributesAndSource() throws Exception {
        startHost();
        // The empty-named and null-named goals go first, so the single goal that arrives must be
        // the named one sent last.
        ABBI.sendGoal("", Collections.singletonMap("refused", true));
        ABBI.sendGoal(null, null);
        ABBI.sendGoal("checkout", Collections.singletonMap("sum", 10));
        HostRun.await("goal sent", () -> !backend.received("goals").isEmpty());

        List<JSONObject> goals = backend.received("goals");
        assertEquals("the empty names are refused", 1, goals.size());
        assertEquals("checkout", goals.get(0).getString("goal_id"));
        // Goals sent through ABBI carry "API" as their trigger.
        assertEquals("API", goals.get(0).getString("trigger"));
        // The goal's attributes travel nested under "__attributes__" with their types kept.
        assertEquals(10, goals.get(0).getJSONObject("__attributes__").getInt("sum"));
    }

    /**
     * The common start for both tests: wait until the definition is applied, then open a
     * HostActivity.
     */
    private static void startHost() {
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        Robolectric.buildActivity(HostActivity.class).setup();
    }

    /** The public attributes of every "users" update the backend got. */
    private static Map<String, Object> sentAttributes() {
        // Each update's keys are put into the same map in order of receipt, so a later value wins;
        // "plan" sent as "silver" and then as "gold" reads back as "gold".
        Map<String, Object> all = new HashMap<>();
        for (JSONObject users : backend.received("users")) {
            JSONObject attributes = users.optJSONObject("__attributes__");
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                all.put(key, attributes.opt(key));
            }
        }
        return all;
    }
}
