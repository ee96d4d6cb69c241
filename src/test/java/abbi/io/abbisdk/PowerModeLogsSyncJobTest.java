/*
 * Signs in, then uses three App Info buttons in turn and checks what each one sends to the
 * backend. Track Logs turns the SDK logger on. Sending the app to the background then writes the
 * log file, and coming back checks the token with a whoami request. Send Logs uploads on the logs
 * route and Sync on the integrate route, both with the kept token as the auth query value. Sync
 * passes through IntegrationState before the idle menu returns, and appInfoButton makes the round
 * trip to App Info each time.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * From the idle menu's App Info screen the admin tracks and sends the SDK logs and syncs the
 * app; both reach the stand-in with the admin's token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModeLogsSyncJobTest extends HostTest {
    /** Opens App Info from the idle menu, taps the button with the given text and comes back. */
    private static void appInfoButton(ActivityController<HostActivity> host, String text) {
        HostRun.await("idle menu", () -> "What would you like to do?".equals(PowerModeRun.latestDialogTitle()));
        // Entry 4 of the idle menu opens App Info as a newly started activity.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(4);
        // Pauses the host before building the started screen, and later pauses that screen before
        // resuming the host, in the order an activity switch takes.
        host.pause();
        Intent started = Shadows.shadowOf(host.get()).getNextStartedActivity();
        ActivityController<WMPromotionsActivity> info = Robolectric.buildActivity(WMPromotionsActivity.class, started).setup();
        ListView rows = PowerModeRun.find(info.get().getWindow().getDecorView(), ListView.class, list -> true);
        Button button = null;
        // The buttons sit in list rows, so each row's view is built through the adapter and
        // searched until a button shows the text. If no row has that text, button stays null and
        // the click below throws.
        for (int i = 0; button == null && i < rows.getCount(); i++) {
            button = PowerModeRun.find(rows.getAdapter().getView(i, null, rows), Button.class, b -> text.contentEquals(b.getText()));
        }
        button.performClick();
        info.pause();
        host.resume();
        // The info screen is stopped and destroyed only after the host is back in front.
        info.stop().destroy();
    }

    @Test
    public void logsAndSyncReachTheStandIn() throws Exception {
        ActivityController<HostActivity> host = PowerModeRun.openHost();
        String token = PowerModeRun.signInToIdleMenu(host.get());

        appInfoButton(host, "Track Logs");
        // Track Logs turns the logger on at once, before any log file is written.
        assertTrue(WalkMeLogger.isEnabled());
        // the app goes to the background, which writes the tracked lines to the log file
        host.pause().stop();
        File log = new File(host.get().getFilesDir(), "WMLogger.txt");
        HostRun.await("log file", log::exists);
        host.start().resume();
        // Coming back to the foreground sends the kept token to the backend's whoami check.
        HostRun.await("token checked on foreground", () -> !backend.received("whoami").isEmpty());
        assertEquals(token, backend.received("whoami").get(0).optString("token"));

        appInfoButton(host, "Send Logs");
        HostRun.await("logs upload", () -> !backend.received("uploads").isEmpty());
        JSONObject logs = backend.received("uploads").get(0);
        assertEquals("logs", logs.optString("route"));
        assertEquals(token, logs.getJSONObject("query").optString("auth"));

        appInfoButton(host, "Sync");
        // Sync moves the state machine to IntegrationState, and the clock has to run for it to get
        // there and back to the idle menu.
        PowerModeRun.awaitAdvancing("integration", () -> PowerModeRun.current() instanceof IntegrationState);
        HostRun.await("sync upload", () -> backend.received("uploads").size() > 1);
        // The second upload is the sync, sent after the logs upload.
        assertEquals("integrate", backend.received("uploads").get(1).optString("route"));
        assertEquals(token, backend.received("uploads").get(1).getJSONObject("query").optString("auth"));
        PowerModeRun.awaitAdvancing("idle menu again", () -> PowerModeRun.current() instanceof IdleScreen
                && "What would you like to do?".equals(PowerModeRun.latestDialogTitle()));
    }
}
