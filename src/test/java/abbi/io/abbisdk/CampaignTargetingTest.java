/*
 * Checks that a filter on a user attribute holds back the static popup. The popup shows only after
 * the host sets the attribute to a passing value. startBackend copies the sample data into a
 * temporary folder and lets a caller edit its campaign JSON. It then serves the folder and points
 * HostApplication at the server. CampaignWeightsTest reuses it with its own edit.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignJobTest.shows;
import static abbi.io.abbisdk.CampaignLimitsTest.decisionPass;
import static org.junit.Assert.assertFalse;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

/**
 * Targeting: the backend gives the static popup a filter on a user attribute; the popup waits
 * until the host app sets the attribute to a value that passes the filter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CampaignTargetingTest {
    /**
     * Started once before the class's tests and stopped once after them all.
     */
    private static BackendServer backend;

    /**
     * Callback that edits the parsed campaign file in place before it is written back. It may
     * throw, so lambdas need no try/catch around JSON calls.
     */
    interface Edit {
        void apply(JSONObject campaigns) throws Exception;
    }

    /**
     * Starts the backend stand-in on a copy of the sample data whose campaign list the given edit
     * changed, and points the host app at it.
     */
    static BackendServer startBackend(Edit editCampaigns) throws Exception {
        Path from = Paths.get("stubs/standin/data");
        // Each call gets a fresh temporary copy, so an edit never touches the sample files or
        // another test class's data.
        Path data = Files.createTempDirectory("campaign-data");
        // Files.walk yields a directory before its contents, so every folder is created before the
        // files inside it are copied. The root relativizes to an empty path and resolves to data
        // itself; createDirectories accepts that existing folder.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        Path campaigns = data.resolve("campaigns/demo-app-key.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(campaigns), "UTF-8"));
        editCampaigns.apply(json);
        Files.write(campaigns, json.toString().getBytes("UTF-8"));
        // Port 0 lets the server pick a free port. Its URL has to go into
        // HostApplication.backendUrl before any host activity starts the SDK.
        BackendServer backend = BackendServer.start(0, data.toFile());
        HostApplication.backendUrl = backend.url();
        return backend;
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        // Promotion 1001 is the static popup in the sample data. Its filter becomes "level at
        // least 3".
        backend = startBackend(json -> json.getJSONObject("__ctx__").getJSONObject("promotions").getJSONObject("1001")
                .getJSONObject("filter").put("expression", "APP_PUBLIC(level) >= 3"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void thePopupWaitsForTheUserAttributeItsFilterAsksFor() {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostRun.await("launcher", () -> shows(host, LauncherPromotionView.class));
        // Level 2 fails the filter because 2 >= 3 is false. Two passes then present nothing.
        ABBI.setUserAttribute("level", 2);
        decisionPass();
        decisionPass();
        assertFalse(CampaignDecider.getInstance().hasPresentedPromotion());

        // Level 5 passes the filter, so a later decision shows the popup without any explicit
        // pass.
        ABBI.setUserAttribute("level", 5);
        HostRun.await("popup", () -> shows(host, PromotionOverlayView.class));
    }
}
