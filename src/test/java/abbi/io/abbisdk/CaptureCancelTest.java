/*
 * Checks the save prompt's Cancel in Capture Element. After power mode captures a host button, the
 * negative button must bring back the idle menu. The backend must also get no captured element and
 * no screenshot upload.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Cancel on the save prompt drops the captured element: power mode returns to the idle menu and
 * the stand-in gets neither the element nor its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CaptureCancelTest extends HostTest {
    @Test
    public void cancelOnTheSavePromptSavesNothing() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.captureHostButton(host);
        // The latest AlertDialog is the save prompt that captureHostButton left open. Its negative
        // button is the cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The empty checks run only after the idle menu is back. So they cover everything the
        // capture flow sent until then.
        PowerModeAdmin.awaitDialog(PowerModeAdmin.IDLE_MENU);
        assertTrue(backend.received("captures").isEmpty());
        assertTrue(backend.received("uploads").isEmpty());
    }
}
