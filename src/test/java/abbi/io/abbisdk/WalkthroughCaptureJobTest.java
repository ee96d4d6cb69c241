/*
 * Records a walkthrough through the power-mode admin flow, starting from the idle menu.
 * PowerModeAdmin drives the menus and taps, and PowerModeRun advances until the backend holds a
 * capture. After two steps are recorded, a button and then an edit field, the name prompt's
 * positive button stays disabled until a name is typed. Saving sends one "captures" body, whose
 * category, name and two ordered steps are checked. The flow then returns to IdleScreen.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Capture Walk-Thru: each host view the admin taps becomes a step, the bubble counts them, the
 * main bubble ends the recording, and the named walkthrough goes to the stand-in with its steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WalkthroughCaptureJobTest extends HostTest {
    @Test
    public void tappedViewsAreRecordedAsStepsAndSaved() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        // The steps checked below, "button1" and then "edit", are the ones recorded here, in that
        // order.
        PowerModeAdmin.recordButtonAndInput(host, "Capture Walk-Thru");
        PowerModeAdmin.awaitDialog("Walk-Thru Recorded");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Checked before typing: an unnamed walkthrough cannot be saved.
        assertFalse(prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        PowerModeAdmin.find(prompt.getWindow().getDecorView(), EditText.class, null).setText("Sign-up tour");
        // Typing a name is what enables the positive button.
        assertTrue(prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        PowerModeRun.awaitAdvancing("walkthrough saved", () -> !backend.received("captures").isEmpty());
        JSONObject walkthrough = backend.received("captures").get(0);
        assertEquals("walkthrough", walkthrough.getString("category"));
        assertEquals("Sign-up tour", walkthrough.getString("name"));
        // A plain capture is sent with convertToSWT false.
        assertFalse(walkthrough.getBoolean("convertToSWT"));
        JSONArray steps = walkthrough.getJSONArray("client_ctx");
        assertEquals(2, steps.length());
        // Each step's artifact_data is itself a JSON string, so it is parsed again to read
        // id_name.
        assertEquals("button1", new JSONObject(steps.getJSONObject(0).getString("artifact_data")).getString("id_name"));
        assertEquals("edit", new JSONObject(steps.getJSONObject(1).getString("artifact_data")).getString("id_name"));
        // After the save the flow is back on IdleScreen, the menu it started from.
        PowerModeRun.awaitAdvancing("back to the menu", () -> PowerModeRun.current() instanceof IdleScreen);
    }
}
