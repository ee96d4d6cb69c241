/*
 * Plays a one-step walkthrough whose target is a button inside the host's WebView page and checks
 * the tooltip against the page's reports. The class starts a backend whose campaign list gains a
 * copy of campaign 1007, as web_walkthrough, holding only its first step, re-targeted to the pay
 * button. The test waits for that campaign, enables debug mode before building the web host, then
 * reports the bridge loaded and triggers the walkthrough. The page answers the element lookup, and
 * the test then posts a frame change and a visibility change from the bridge thread. The tooltip's
 * text must move, and the tooltip must become INVISIBLE.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PromotionKindsJobTest.find;
import static abbi.io.abbisdk.WalkthroughJobTest.play;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.PageWebView;
import abbi.io.abbisdk.host.WebHostActivity;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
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
 * A walkthrough step on a web element of the host's page: its tooltip follows the element when
 * the page reports a new frame and hides when the page reports it invisible. The reports come on
 * the SDK's bridge thread, as on a device. The backend adds a one-step walkthrough (the sample
 * walkthrough's first step) on the page's pay button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WebElementTooltipTest {
    /**
     * Shared by all tests of the class: started once before them and stopped after them.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The native part finds the PageWebView as the only child in its path, while webElemDesc,
        // held as a JSON string, names the page element by key pay-7 with a BUTTON tag.
        JSONObject payButton = new JSONObject().put("version", 2).put("activity", WebHostActivity.class.getName())
                .put("screen", "WebHostActivity").put("id", -1).put("class_name", PageWebView.class.getName())
                .put("text", "").put("index_on_parent", 0).put("isOnDialog", false).put("isInput", false)
                .put("path", new JSONArray().put(new JSONObject().put("idName", "").put("viewClassCanonicalName", PageWebView.class.getName())
                        .put("id", -1).put("indexOfChild", 0).put("suspectType", 1).put("listType", -1)))
                .put("webElemDesc", new JSONObject().put("elemKey", "pay-7").put("elemDesc", "{\"tag\":\"BUTTON\"}").toString());
        // Edits the campaign list the backend serves and returns after the first match, so one
        // web_walkthrough is added at most.
        backend = CampaignTargetingTest.startBackend(json -> {
            JSONArray list = json.getJSONArray("*");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getInt("_id") == 1007) {
                    // Copied through a string, so campaign 1007 itself is served unchanged next to
                    // the new 1009.
                    JSONObject entry = new JSONObject(list.getJSONObject(i).toString()).put("_id", 1009).put("key", "web_walkthrough");
                    JSONObject step = entry.getJSONObject("content").put("_id", 1009).put("key", "web_walkthrough")
                            .getJSONArray("steps").getJSONObject(0).put("filter_view", "WebHostActivity");
                    // Without next_step_id the step is the walkthrough's last, and element 701's
                    // data now points at the pay button.
                    step.remove("next_step_id");
                    step.getJSONObject("elements").getJSONObject("701").put("data", payButton.toString());
                    entry.getJSONObject("content").put("steps", new JSONArray().put(step));
                    list.put(entry);
                    return;
                }
            }
        });
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void theTooltipFollowsTheReportedFrameAndVisibility() throws Exception {
        HostRun.await("campaigns fetched", () -> PromotionManager.getInstance().hasPromoData()
                && PromotionManager.getInstance().getPromoSet().getPromotionsByKey().containsKey("web_walkthrough"));
        // Set before the host is built, so its WebView is handed to the bridge.
        ABBI.setFlag(ABBIFlags.DEBUG.getValue());
        WebHostActivity host = Robolectric.buildActivity(WebHostActivity.class).setup().get();
        host.page.answer("isBridgeLoaded", "true");
        HostRun.await("hybrid app", SdkSettings::isHybridApp);
        ABBI.trigger("web_walkthrough");
        play("element looked up in the page", () -> host.page.calls("findElement") > 0);
        // Visible at y 300, which places the tooltip; the later reports use the same key.
        host.page.answer("findElement", new JSONObject().put("elemKey", "pay-7").put("visibleState", 1)
                .put("elemFrame", "{10,300,100,40}").put("elemDesc", "{\"tag\":\"BUTTON\"}").toString());
        play("step tooltip", () -> find(host.getWindow().getDecorView(), Tooltip.TooltipView.class, null) != null);
        Tooltip.TooltipView tooltip = find(host.getWindow().getDecorView(), Tooltip.TooltipView.class, null);
        TextView text = find(tooltip, TextView.class, null);
        // The text's screen position before the move; the following check only needs the y to
        // change.
        int[] before = new int[2];
        text.getLocationOnScreen(before);

        // The new y of 600 must move the tooltip's text on screen.
        host.page.postFromBridgeThread("onTrackElementChangedFrame", new JSONObject().put("elemKey", "pay-7").put("elemFrame", "{10,600,100,40}"));
        play("tooltip moved", () -> {
            int[] at = new int[2];
            text.getLocationOnScreen(at);
            return at[1] != before[1];
        });
        // visibleState 0 reads as INVISIBLE, the state the tooltip must take.
        host.page.postFromBridgeThread("onTrackElementChangedVisibility", new JSONObject().put("elemKey", "pay-7").put("visibleState", 0));
        play("tooltip hidden", () -> tooltip.getVisibility() == View.INVISIBLE);
    }
}
