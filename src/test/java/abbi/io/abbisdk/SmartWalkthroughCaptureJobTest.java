/*
 * Drives the power-mode admin through recording two host views as a Smart Walk-Thru and naming it
 * in the save dialog, then checks what the backend received. The capture request must carry
 * convertToSWT. Each upload path is cut at the app segment and gathered in a sorted set, so the
 * check ignores upload order and any path prefix.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Capture Smart Walk-Thru: the admin records two host views as steps and saves the Smart
 * Walk-Thru; the stand-in creates the campaign and each step's screenshot is uploaded under the
 * new campaign's id and the step's id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SmartWalkthroughCaptureJobTest extends HostTest {
    @Test
    public void savedSmartWalkthroughUploadsAScreenshotPerStep() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.recordButtonAndInput(host, "Capture Smart Walk-Thru");
        PowerModeAdmin.awaitDialog("Smart Walk-Thru Recorded");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Names the walkthrough in the dialog's text field; the positive button then saves it.
        PowerModeAdmin.find(prompt.getWindow().getDecorView(), EditText.class, null).setText("Booking tour");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        PowerModeRun.awaitAdvancing("step screenshots uploaded", () -> backend.received("uploads").size() >= 2);
        assertTrue(backend.received("captures").get(0).getBoolean("convertToSWT"));
        Set<String> steps = new TreeSet<>();
        for (JSONObject upload : backend.received("uploads")) {
            String path = upload.getString("path");
            // Keeps the path from /apps/demo-app-key/ onward and drops any prefix in front of it.
            steps.add(path.substring(path.indexOf("/apps/demo-app-key/")));
            // Each screenshot must have a non-zero size.
            assertTrue(upload.getInt("size") > 0);
        }
        // Promotion 1000 is the id of the new campaign, and its steps are numbered 1 and 2.
        assertEquals(Set.of("/apps/demo-app-key/promotion/1000/step/1", "/apps/demo-app-key/promotion/1000/step/2"), steps);
    }
}
