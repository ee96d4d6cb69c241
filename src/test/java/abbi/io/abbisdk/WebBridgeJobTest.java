/*
 * Drives a hybrid host screen end to end against the backend that HostTest provides. The page
 * answers the bridge-loaded query, so the SDK marks the app hybrid. The page then posts a screen
 * change, which reaches the backend as a view_transition event, and app data, which becomes user
 * attributes. Next, capture asks the page for the element under a touch. Finally a walkthrough
 * item built from that capture is found again through the page's findElement answer. Each
 * page.answer returns the SDK's request and replies to it, so the callbacks here have run by the
 * time it returns.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;
import abbi.io.abbisdk.host.PageWebView;
import abbi.io.abbisdk.host.WebHostActivity;

import android.graphics.RectF;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A hybrid host screen: the SDK (in debug mode, which hands the host's WebViews to the bridge)
 * sets up its JS bridge in the host's WebView; the page's script reports the bridge loaded, a
 * screen change and the app's data, and answers the element lookups of the capture code and of
 * the walkthrough (which finds the captured element again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WebBridgeJobTest extends HostTest {
    @Test
    public void pageAndSdkTalkThroughTheHostsWebView() throws Exception {
        // Waits for the app definition so the SDK is configured before the host screen is built.
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        // Set before the activity is built, so the page's WebView is handed to the bridge when it
        // appears.
        ABBI.setFlag(ABBIFlags.DEBUG.getValue());
        PageWebView page = Robolectric.buildActivity(WebHostActivity.class).setup().get().page;

        page.answer("isBridgeLoaded", "true");
        HostRun.await("hybrid app", SdkSettings::isHybridApp);

        page.post("onScreenChange", WebHostActivity.PAGE_URL + "?step=2");
        // The web screen name joins the activity's short name, "www" and the URL-encoded page URL
        // with "|"; it is expected both in the event and on the capture.
        String webScreen = "WebHostActivity|www|" + URLEncoder.encode(WebHostActivity.PAGE_URL, "utf-8");
        HostRun.await("web screen reported", () -> backend.received("events").stream().anyMatch(
                e -> e.optString("type").equals("view_transition") && e.optString("to_view").equals(webScreen)));

        // The email ends up in the session attributes and the plan in the public attributes; only
        // the plan is checked on the backend.
        page.post("onAppDataLoaded", new JSONObject().put("plan", "gold").put("email", "user@host.test"));
        HostRun.await("private attribute kept", () -> "user@host.test".equals(
                UserData.getInstance().getAttributes().getSessionAttributes().get("email")));
        HostRun.await("public attribute set", () -> "gold".equals(UserData.getInstance().getAttributes().getAttributes().get("plan")));
        // users go out with the next event
        ABBI.sendGoal("web_data_loaded", null);
        HostRun.await("public attribute sent", () -> backend.received("users").stream().anyMatch(
                u -> "gold".equals(u.optJSONObject("__attributes__").opt("plan"))));

        AtomicReference<ElementDescription> captured = new AtomicReference<>();
        // The capture at (30, 40) doesn't finish on its own; it completes when the page answers
        // elementDescriptionForTouch below.
        ElementCapture.captureView(30, 40, page, false, new ElementCapture.CaptureCallback() {
            @Override
            public void onResult(ElementDescription descriptor) {
                captured.set(descriptor);
            }

            @Override
            public void onFailure() {
            }
        });
        page.answer("elementDescriptionForTouch", new JSONObject().put("elemKey", "pay-7")
                .put("elemFrame", "{10,20,100,40}").put("elemDesc", "{\"tag\":\"BUTTON\"}").toString());
        // The frame {10,20,100,40} is x, y, width and height on the page, moved by the page's
        // window position: right is 10 + 100 and bottom is 20 + 40, with no scaling at this
        // default density.
        ElementSnapshot element = captured.get().getWebElemDesc();
        assertEquals("pay-7", element.getKey());
        int[] at = new int[2];
        page.getLocationInWindow(at);
        assertEquals(new RectF(10 + at[0], 20 + at[1], 110 + at[0], 60 + at[1]), element.getFrame());
        assertEquals(webScreen, captured.get().getScreen());

        // The walkthrough finds the captured element again: the WebView natively, the element in the page.
        ElementDescription step = ElementCapture.describeView(page, false);
        step.setWebElemDesc(element);
        CampaignItem stepElement = new CampaignItem(new JSONObject().put("id", "77").put("data", step.toJson().toString()));
        AtomicReference<ElementHighlight> found = new AtomicReference<>();
        // The result arrives through found::set once the page answers the findElement request.
        ElementFinder.findElementAsync(stepElement, false, found::set);
        // The answer reports the element at y 300 and visible. answer returns the SDK's request,
        // whose elemDesc must carry the captured BUTTON tag.
        String find = page.answer("findElement", new JSONObject().put("elemKey", "pay-7").put("visibleState", 1)
                .put("elemFrame", "{10,300,100,40}").put("elemDesc", "{\"tag\":\"BUTTON\"}").toString());
        assertEquals("BUTTON", new JSONObject(new JSONObject(find).getString("elemDesc")).getString("tag"));
        assertSame(page, found.get().getView());
        assertTrue(found.get().isVisible());
        // The frame in the found item's experience data is replaced by the newly reported one,
        // offset by the page's window position like the capture frame.
        assertEquals(new RectF(10 + at[0], 300 + at[1], 110 + at[0], 340 + at[1]),
                found.get().getElement().getExperienceData().getWebElemDesc().getFrame());
    }
}
