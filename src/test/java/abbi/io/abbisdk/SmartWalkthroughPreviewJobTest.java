/*
 * Takes the admin from the idle menu to the campaign list and previews the smart walkthrough. It
 * then opens the walkthrough's flow grid on a tablet-sized screen, inspects one step, recaptures
 * it on the host title and saves. PowerModeRun.current is polled to follow the admin from capture
 * to edit. The saved content is base64 JSON whose steps are checked for their count, their link
 * and the recaptured element. cells counts grid cells by their content description.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Previewing a Smart Walk-Thru: a tap on the bubble opens its flow grid over the host, a cell a
 * step; tapping a cell shows that step's number and text in the panel, tapping it again edits:
 * the admin recaptures the step on a host view in the step panel and saves the walkthrough to the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SmartWalkthroughPreviewJobTest extends HostTest {
    @Test
    public void previewGridShowsTheTappedStepAndEditsIt() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.choose("Preview");
        ActivityController<WMPromotionsActivity> screen = PowerModeAdmin.openStartedScreen(host);
        ListView campaigns = PowerModeAdmin.find(screen.get().getWindow().getDecorView(), ListView.class, null);
        // The smart walkthrough is the eighth row, position 7, and the click below picks the same
        // position.
        assertEquals("Demo smart walkthrough", ((ScreenItem) campaigns.getAdapter().getItem(7)).getTitle());
        Shadows.shadowOf(campaigns).performItemClick(7);
        PowerModeAdmin.closeScreen(screen, host);
        // Preview counts as started once the decider holds a current promotion; the extra second
        // of main-looper time runs tasks posted with delays of up to a second before the bubble is
        // tapped.
        PowerModeRun.awaitAdvancing("smart walkthrough previewed", () -> CampaignDecider.getInstance().getCurrentPromotion() != null);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the admin's tablet: on a phone the bubble opens the preview menu instead of the grid
        RuntimeEnvironment.setQualifiers("+sw600dp");
        PowerModeAdmin.tapBubble(host.get(), MainBubbleView.class);
        PreviewCampaignView panel = PowerModeAdmin.find(host.get().getWindow().getDecorView(), PreviewCampaignView.class, null);
        RecyclerView grid = PowerModeAdmin.find(panel, RecyclerView.class, null);
        // Idles the looper so the grid lays out its cells before they are counted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Each step label must be on exactly one cell, so the sum is 1 + 1.
        assertEquals(2, cells(grid, "Smart step one: the screen title.") + cells(grid, "Smart step two: the Continue button."));
        // No step is selected yet, so the panel has no TEXT: label.
        assertNull(PowerModeAdmin.find(panel, TextView.class, "TEXT:"));

        // Picks the second step's cell by its content description rather than by its position.
        FlowContainer second = PowerModeRun.find(grid, FlowContainer.class, cell -> "Smart step two: the Continue button.".contentEquals(cell.getContentDescription()));
        second.performClick();
        // The labels' parents are the panel rows, so each value is found next to its label.
        View stepNumber = (View) PowerModeAdmin.find(panel, TextView.class, "STEP #:").getParent();
        View stepText = (View) PowerModeAdmin.find(panel, TextView.class, "TEXT:").getParent();
        assertNotNull(PowerModeAdmin.find(stepNumber, TextView.class, "2"));
        assertNotNull(PowerModeAdmin.find(stepText, TextView.class, "Smart step two: the Continue button."));

        // A second click on the selected cell starts editing, which first asks about the published
        // walkthrough.
        second.performClick();
        PowerModeAdmin.awaitDialog("This Walk-Thru is published.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PowerModeRun.awaitAdvancing("step recapture", () -> PowerModeRun.current() instanceof WalkthroughCaptureController);
        View title = host.get().findViewById(android.R.id.title);
        // Waits until the title view is attached and laid out, so the tap lands on it.
        PowerModeAdmin.awaitMapped(title);
        PowerModeAdmin.tap(title);
        PowerModeRun.awaitAdvancing("step edit", () -> PowerModeRun.current() instanceof WalkthroughEditController);
        SwtHintOverlay steps = PowerModeAdmin.find(host.get().getWindow().getDecorView(), SwtHintOverlay.class, null);
        ((View) PowerModeAdmin.find(steps, TextView.class, "SAVE & CLOSE").getParent()).performClick();
        PowerModeRun.awaitAdvancing("smart walkthrough saved", () -> !backend.received("captures").isEmpty());
        JSONObject saved = backend.received("captures").get(0);
        assertEquals(1008, saved.getLong("_id"));
        // The content field is base64 of UTF-8 JSON.
        JSONObject content = new JSONObject(new String(Base64.getDecoder().decode(saved.getString("content")), StandardCharsets.UTF_8));
        assertEquals("SWT", content.getString("cls"));
        assertEquals(2, content.getJSONArray("steps").length());
        // The first step links on to step id 2.
        assertEquals(2, content.getJSONArray("steps").getJSONObject(0).getInt("next_step_id"));
        boolean recaptured = false;
        for (int i = 0; i < 2; i++) {
            JSONObject step = content.getJSONArray("steps").getJSONObject(i);
            // Each step names its element through elementid, and that element's data JSON holds
            // the captured view id; at least one step must now point at android.R.id.title.
            JSONObject element = step.getJSONObject("elements").getJSONObject(step.getString("elementid"));
            recaptured |= new JSONObject(element.getString("data")).getInt("id") == android.R.id.title;
        }
        assertTrue(recaptured);
    }

    /**
     * Counts only children that are FlowContainer cells with exactly this label, so other child
     * views never add to the count; only cells currently laid out as children are seen.
     */
    private static int cells(RecyclerView grid, String label) {
        int count = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            count += grid.getChildAt(i) instanceof FlowContainer && label.contentEquals(grid.getChildAt(i).getContentDescription()) ? 1 : 0;
        }
        return count;
    }
}
