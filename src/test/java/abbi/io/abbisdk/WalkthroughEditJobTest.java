/*
 * Previews the sample walkthrough 1007 from the campaigns screen and opens its edit flow from the
 * main bubble. It recaptures the current first step on the host's edit field, then saves. The
 * saved body is checked for the walkthrough's id and category, and for its content: Base64-encoded
 * JSON whose first step now targets the edit field, with still two steps. The flow then returns to
 * PowerModePresenter. Each admin action waits for its menu entry or dialog before choosing it.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Editing a walkthrough in preview: the preview menu's Edit Walk-Thru recaptures the current step
 * on another host view, and Save all edits sends the walkthrough with its new steps to the
 * stand-in; the preview then goes on with the saved version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WalkthroughEditJobTest extends HostTest {
    @Test
    public void recapturedStepIsSavedAsTheWalkthroughsNewRevision() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.choose("Preview");
        ActivityController<WMPromotionsActivity> screen = PowerModeAdmin.openStartedScreen(host);
        ListView campaigns = PowerModeAdmin.find(screen.get().getWindow().getDecorView(), ListView.class, null);
        // Row 6 is the walkthrough in the served campaign list; the title check stops a reordered
        // list from silently previewing another campaign.
        assertEquals("Demo walkthrough", ((ScreenItem) campaigns.getAdapter().getItem(6)).getTitle());
        Shadows.shadowOf(campaigns).performItemClick(6);
        PowerModeAdmin.closeScreen(screen, host);
        // Closing the campaigns screen returns to the host, where the preview starts as the
        // decider's current promotion.
        PowerModeRun.awaitAdvancing("walkthrough previewed", () -> CampaignDecider.getInstance().getCurrentPromotion() != null);

        // Advances the main looper's clock by one second, so delayed work posted by the preview
        // runs before the bubble is tapped.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PowerModeAdmin.tapBubble(host.get(), MainBubbleView.class);
        PowerModeAdmin.awaitEntry("Edit Walk-Thru");
        PowerModeAdmin.choose("Edit Walk-Thru");
        PowerModeAdmin.awaitDialog("This Walk-Thru is published.");
        // The published-walkthrough notice must be confirmed before the edit menu offers Recapture
        // step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PowerModeAdmin.awaitEntry("Recapture step");
        PowerModeAdmin.choose("Recapture step");
        View input = host.get().findViewById(android.R.id.edit);
        // The tap waits until the input is mapped, since the tap position comes from its place on
        // screen.
        PowerModeAdmin.awaitMapped(input);
        PowerModeAdmin.tap(input);
        PowerModeRun.awaitAdvancing("edit menu", () -> PowerModeRun.current() instanceof WalkthroughEditController);
        PowerModeAdmin.awaitEntry("Save all edits");
        PowerModeAdmin.choose("Save all edits");

        PowerModeRun.awaitAdvancing("walkthrough saved", () -> !backend.received("captures").isEmpty());
        JSONObject saved = backend.received("captures").get(0);
        assertEquals(1007, saved.getLong("_id"));
        assertEquals("walkthrough", saved.getString("category"));
        // The content is Base64 of UTF-8 JSON text, decoded with the JDK decoder before parsing.
        JSONObject content = new JSONObject(new String(Base64.getDecoder().decode(saved.getString("content")), StandardCharsets.UTF_8));
        JSONObject firstStep = content.getJSONArray("steps").getJSONObject(0);
        // A step names its target through "elementid", a key into its "elements" object, and that
        // element's "data" is again a JSON string.
        JSONObject element = firstStep.getJSONObject("elements").getJSONObject(firstStep.getString("elementid"));
        assertEquals("edit", new JSONObject(element.getString("data")).getString("id_name"));
        // The recapture replaced the step instead of adding one, so the walkthrough still has two
        // steps.
        assertEquals(2, content.getJSONArray("steps").length());
        PowerModeRun.awaitAdvancing("preview goes on", () -> PowerModeRun.current() instanceof PowerModePresenter);
    }
}
