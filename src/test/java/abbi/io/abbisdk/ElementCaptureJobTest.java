/*
 * Follows a whole Capture Element round trip through power mode. A captured host button is saved
 * from the prompt. Then the element record and its screenshot upload reach the backend. The
 * element appears in Captured Items, and picking it highlights the view on the host. The element
 * menu then shows the element's name beside its Stop Element View entry.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Capture Element: the admin taps a host view, names it in the save prompt, and the element goes
 * to the stand-in with the view's screenshot; Captured Items then lists it, and picking it there
 * highlights the view on the host under the element's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ElementCaptureJobTest extends HostTest {
    @Test
    public void tappedViewIsSavedListedInCapturedItemsAndHighlightedWhenPicked() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.captureHostButton(host);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt is saved without typing, so the name "Continue" checked below is the one the
        // prompt already held.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the upload is awaited. Reading captures.get(0) right after needs the element record
        // to arrive no later than the screenshot.
        PowerModeRun.awaitAdvancing("screenshot uploaded", () -> !backend.received("uploads").isEmpty());
        JSONObject element = backend.received("captures").get(0);
        assertEquals("element", element.getString("category"));
        assertEquals("Continue", element.getString("name"));
        assertEquals("button1", element.getJSONObject("client_ctx").getString("id_name"));
        JSONObject upload = backend.received("uploads").get(0);
        // The upload path ends in the app key and the element's id 1000.
        assertTrue(upload.getString("path").endsWith("/apps/demo-app-key/element/1000"));
        // A size above zero shows that the screenshot bytes were sent.
        assertTrue(upload.getInt("size") > 0);

        PowerModeAdmin.awaitDialog(PowerModeAdmin.IDLE_MENU);
        PowerModeAdmin.choose("Captured Items");
        ActivityController<WMPromotionsActivity> screen = PowerModeAdmin.openStartedScreen(host);
        assertEquals("Captured Items", PowerModeAdmin.title(screen));
        ListView elements = PowerModeAdmin.find(screen.get().getWindow().getDecorView(), ListView.class, null);
        // The captured element is expected at adapter position 1.
        assertEquals("Continue", ((ScreenItem) elements.getAdapter().getItem(1)).getTitle());

        // The pick happens on position 1. Closing the screen then returns to the host, where the
        // highlight is awaited.
        Shadows.shadowOf(elements).performItemClick(1);
        PowerModeAdmin.closeScreen(screen, host);
        PowerModeRun.awaitAdvancing("element highlighted", () -> PowerModeAdmin.find(host.get().getWindow().getDecorView(),
                HighlightView.class, null) != null);
        // Tapping the main bubble opens the element menu. Its Stop Element View entry, and the
        // element's name in the same dialog, confirm the host is viewing that element.
        PowerModeAdmin.tapBubble(host.get(), MainBubbleView.class);
        PowerModeAdmin.awaitEntry("Stop Element View");
        assertNotNull(PowerModeAdmin.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), TextView.class, "Continue"));
    }
}
