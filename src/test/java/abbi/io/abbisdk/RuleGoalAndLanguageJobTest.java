/*
 * Runs the host app against a local backend whose app definition carries two send_goal actions and
 * a French language entry, then checks what the SDK sends back. startBackend writes the definition
 * and the translations file into the temporary folder before any test runs. The backend.received
 * lists grow over the whole class, so a later test sees what earlier ones caused, such as one
 * earlier apps fetch and one earlier translations fetch.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

/**
 * An app whose definition has a rule goal and a translated language: the goal is sent by the SDK
 * once its expression holds, and the language the host sets goes to the backend and brings its
 * translations. Methods run in name order, since they share one SDK and its sent goals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RuleGoalAndLanguageJobTest {
    /**
     * As a class rule the folder exists before startBackend uses its root and is deleted after
     * stopBackend.
     */
    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(0, data.getRoot());
        HostApplication.backendUrl = backend.url();
        JSONObject app = HostRun.sampleApp();
        // definition is the nested object inside app, so edits to it end up in the written file.
        JSONObject definition = app.getJSONObject("__ctx__").getJSONObject("app");
        // The first goal's attribute values are expressions; the second goal has no attributes,
        // which the second test relies on.
        definition.put("actions", new JSONArray().put(new JSONObject()
                .put("type", "send_goal")
                .put("goal_id", "big-spender")
                .put("expression", "APP_PUBLIC(purchases) > 2")
                .put("attributes", new JSONObject().put("plan", "APP_PUBLIC(plan)").put("kind", "rule")))
                .put(new JSONObject()
                .put("type", "send_goal")
                .put("goal_id", "explorer")
                .put("expression", "APP_PUBLIC(level) > 5")));
        // Turns on multi-language so the SDK fetches translations from the multilang url.
        definition.getJSONObject("account_settings").put("multi_language_enabled", true);
        // The url is built from backend.url(), so translation requests reach this same backend.
        app.put("multilang", new JSONObject().put("name", "French").put("url", backend.url() + "api/translations/fr"));
        HostRun.write(data.getRoot(), "apps/demo-app-key.json", app);
        HostRun.write(data.getRoot(), "translations/fr.json", new JSONObject().put("greeting", "Bonjour"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void ruleGoalIsSentOnceItsExpressionHolds() throws Exception {
        // Waits for the definition so its actions exist before any attribute changes.
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        ABBI.setUserAttribute("plan", "gold");
        // 3 > 2 makes the big-spender expression true; plan is set first so the goal's plan
        // attribute reads gold.
        ABBI.setUserAttribute("purchases", 3);
        HostRun.await("rule goal sent", () -> !backend.received("goals").isEmpty());

        List<JSONObject> goals = backend.received("goals");
        // Only one goal, since level is still unset here and explorer's expression stays false.
        assertEquals(1, goals.size());
        assertEquals("big-spender", goals.get(0).getString("goal_id"));
        assertEquals("RBG", goals.get(0).getString("trigger"));
        JSONObject attributes = goals.get(0).getJSONObject("__attributes__");
        assertEquals("gold", attributes.getString("plan"));
        assertEquals("rule", attributes.getString("kind"));
    }

    @Test
    public void ruleGoalWithoutAttributesIsSentToo() throws Exception {
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        // 9 > 5 fulfils explorer's expression; anyMatch is used because big-spender from the
        // earlier test is in the list too.
        ABBI.setUserAttribute("level", 9);
        HostRun.await("goal without attributes sent", () -> backend.received("goals").stream()
                .anyMatch(goal -> "explorer".equals(goal.optString("goal_id"))));
    }

    @Test
    public void languageGoesToTheBackendAndBringsItsTranslations() throws Exception {
        // Waiting for the first fetch keeps the exact counts below meaningful.
        HostRun.await("translations fetched", () -> backend.received("translations").size() == 1);
        ABBI.setLanguage("fr");
        // A second apps request shows setLanguage refetched the definition; get(1) is that
        // request.
        HostRun.await("definition fetched in the language", () -> backend.received("apps").size() == 2);
        assertEquals("fr", backend.received("apps").get(1).getString("language"));
        HostRun.await("translations fetched again", () -> backend.received("translations").size() == 2);
        JSONObject translations = new JSONObject().put("text", new JSONObject().put("key", "greeting"));
        // translate resolves the entry's key, greeting, through the fetched French file.
        assertEquals("Bonjour", TranslationManager.getInstance().translate(translations, "text"));
    }
}
