/*
 * Checks the bridge's rules at the message level, with no page script, at density 2.
 * ElementSnapshot turns page JSON into a frame in pixels offset by an origin, plus a key, a label,
 * an input flag, a view visibility and a description. WMJsBridgeInterface.handleMessage sends each
 * handler name to element listeners by key, to screen listeners or to the click listener.
 * WebBridgeManager answers empty until the page reports the bridge loaded, and afterwards sends
 * requests whose answers fill in the campaign item. Page-side tracking is asked for once per key
 * and ends only when the key's last listener is removed.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.PageWebView;
import abbi.io.abbisdk.host.WebHostActivity;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface.ElementVisibility;

import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the JS bridge's parsing rests on: what the page's JSON becomes (ElementSnapshot), how
 * page messages are routed to listeners, and what the SDK asks the page and makes of its answers.
 * The SDK is not started here (the host app has no backend URL); density 2 (xhdpi).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "xhdpi")
public class WebBridgeRulesTest {

    /**
     * Page JSON for one element; the label is always "L-" plus the key, and a props type of
     * "input" marks an input.
     */
    private static String element(String key, String frame, String desc, int visibleState, String type) throws Exception {
        return new JSONObject().put("elemKey", key).put("elemFrame", frame).put("elemDesc", desc)
                .put("visibleState", visibleState)
                .put("elemProps", new JSONObject().put("label", "L-" + key).put("type", type)).toString();
    }

    @Test
    public void snapshotReadsFrameInDpFromTheWebViewOriginDescriptionAndState() throws Exception {
        // With origin {5,7} and density 2: left = 5 + 10×2 = 25 (10.7 is cut to 10), top = 7 +
        // 20×2 = 47, right = 25 + 100×2 = 225, bottom = 47 + "50"×2 = 147, so a quoted number is
        // read too.
        ElementSnapshot input = new ElementSnapshot(
                element("k1", "{10.7,20,100,\"50\"}", "{\"tag\":\"INPUT\",\"IsIgnoreId\":false}", -1, "input"), new int[]{5, 7});
        assertEquals(new RectF(25, 47, 225, 147), input.getFrame());
        assertEquals("k1", input.getKey());
        assertEquals("L-k1", input.getLabel());
        assertTrue(input.isInput());
        // visibleState -1 becomes View.GONE; further down, 0 gives INVISIBLE and 1 gives VISIBLE.
        assertEquals(View.GONE, input.getVisibleState());
        JSONObject desc = new JSONObject(input.getDesc());
        assertEquals("INPUT", desc.getString("tag"));
        assertTrue("the SDK's identification flags override the page's", desc.getBoolean("IsIgnoreId"));

        // After updating with this rule the description holds IsIgnoreId false and both text flags
        // true, replacing the values set before.
        input.updateDescription(new ScreenIgnoreConfig.WebElementRule(true, true, false));
        desc = new JSONObject(input.getDesc());
        assertFalse(desc.getBoolean("IsIgnoreId"));
        assertTrue(desc.getBoolean("IsIdentifyByText") && desc.getBoolean("IsIgnoreText"));

        // Three numbers give an empty frame, an empty description gives null, and a props type
        // other than "input" is not an input.
        ElementSnapshot button = new ElementSnapshot(element("k2", "{1,2,3}", "", 0, "button"), null);
        assertEquals("a frame of fewer than four numbers is empty", new RectF(), button.getFrame());
        assertNull(button.getDesc());
        assertFalse(button.isInput());
        assertEquals(View.INVISIBLE, button.getVisibleState());
        assertEquals(View.VISIBLE, new ElementSnapshot(element("k3", "", "{}", 1, ""), null).getVisibleState());
    }

    @Test
    public void pageMessagesReachTheListenersOfTheirHandlerAndKey() throws Exception {
        WebHostActivity host = Robolectric.buildActivity(WebHostActivity.class).setup().get();
        // The bridge is built directly on the page's WebView, with no manager involved, so only
        // handleMessage feeds the listeners.
        WMJsBridgeInterface bridge = new WMJsBridgeInterface(host.page);
        List<String> heard = new ArrayList<>();
        AtomicReference<HashMap<String, ElementVisibility>> visibility = new AtomicReference<>();
        // These callbacks hear only messages whose elemKey is "a".
        bridge.addElementListener("a", new WMJsBridgeInterface.ElementListener() {
            public void onEditorAction2(ElementSnapshot e) { heard.add("editor " + e.getKey()); }
            public void onFocusOut(ElementSnapshot e) { heard.add("focusOut " + e.getKey()); }
            public void onFrameChanged(ElementSnapshot e) { heard.add("frame " + e.getKey() + " " + e.getFrame().left); }
            public void onTrackClicked(ElementSnapshot e) { heard.add("clicked " + e.getKey()); }
            public void onVisibilityChanged(ElementSnapshot e) { heard.add("visibility " + e.getKey() + " " + e.getVisibleState()); }
        });
        bridge.addScreenListener(new WMJsBridgeInterface.ScreenListener() {
            public void onElementsVisibilityChanged(HashMap<String, ElementVisibility> changes) { visibility.set(changes); }
            public void onScreenChanged(String screenName) { heard.add("screen " + screenName); }
            public void onScreenElementClicked2(String identifier) { heard.add("screenElement " + identifier); }
            public void onUnloaded() { heard.add("unloaded"); }
        });
        bridge.addClickListener(e -> heard.add("click " + e.getKey() + " " + e.getLabel()));

        // The frame's left of 4 page units is reported as 8.0 pixels at density 2.
        String a = element("a", "{4,0,1,1}", "{}", 1, "input");
        // onTrackElementClicked for "b" reaches no one, since only "a" has an element listener.
        // The click listener hears only onElementClicked. The unknown and empty handler names are
        // dropped without an error.
        String[][] messages = {
                {"onTrackElementChangedFrame", a}, {"onTrackElementChangedVisibility", a},
                {"onTrackElementClicked", a}, {"onTrackElementEditorAction", a}, {"onTrackElementFocusOut", a},
                {"onTrackElementClicked", element("b", "", "{}", 1, "")}, {"onElementClicked", a},
                {"onScreenChange", "cart"}, {"onScreenElementClicked", "pay"},
                {"onScreenElementsChangedVisibility", "{\"v\":1,\"i\":0,\"g\":-1,\"x\":7}"},
                {"noSuchHandler", "x"}, {"", "x"}};
        for (String[] message : messages) {
            bridge.handleMessage(new JSONObject().put("handler", message[0]).put("data", message[1]));
        }
        // A message with no data at all, which still reaches onUnloaded.
        bridge.handleMessage(new JSONObject().put("handler", "onBridgeUnloaded"));

        assertEquals(List.of("frame a 8.0", "visibility a 0", "clicked a", "editor a", "focusOut a",
                "click a L-a", "screen cart", "screenElement pay", "unloaded"), heard);
        HashMap<String, ElementVisibility> expected = new HashMap<>();
        expected.put("v", ElementVisibility.VISIBLE);
        expected.put("i", ElementVisibility.INVISIBLE);
        expected.put("g", ElementVisibility.GONE);
        // Any value other than 1, 0 or -1, such as 7, is read as GONE.
        expected.put("x", ElementVisibility.GONE);
        assertEquals(expected, visibility.get());
    }

    @Test
    public void sdkAsksThePageAndReadsItsAnswers() throws Exception {
        PageWebView page = Robolectric.buildActivity(WebHostActivity.class).setup().get().page;
        WebBridgeManager manager = WebBridgeManager.getInstance();
        List<Object> results = new ArrayList<>();
        WebBridgeManager.ElementCallback collect = new WebBridgeManager.ElementCallback() {
            public void onResult(CampaignItem campaign) { results.add(campaign); }
            public void onEmpty() { results.add("empty"); }
        };
        // The id has 18 digits, beyond the 2^53 limit that JSON numbers in a page's JavaScript
        // hold exactly; the campaign's web flags set IsIgnoreId false and IsIdentifyByText true.
        CampaignItem plan = new CampaignItem(new JSONObject().put("id", "123456789012345678")
                .put("data", new JSONObject().put("webElemDesc", element("old", "", "{\"tag\":\"A\"}", 1, "")).toString())
                .put("fe_flags", new JSONObject().put("web", new JSONObject().put("IsIgnoreId", false).put("IsIdentifyByText", true))));

        // Before attachWebView and the loaded report, both requests answer onEmpty at once.
        manager.findElement(123456789012345678L, plan, true, collect);
        manager.requestElementAtTouch(60, 80, collect);
        assertEquals("before the page reports the bridge loaded", List.of("empty", "empty"), results);
        results.clear();

        manager.attachWebView(page);
        page.answer("isBridgeLoaded", "true");

        manager.requestElementAtTouch(60, 80, collect);
        // The page answers "null", which ends in onEmpty; the request's x and y are 60 and 80 px
        // divided by density 2.
        JSONObject touch = new JSONObject(page.answer("elementDescriptionForTouch", "null"));
        assertEquals("touch px go to the page in dp", 30, touch.getInt("x"));
        assertEquals(40, touch.getInt("y"));
        assertEquals(List.of("empty"), results);
        results.clear();

        // The third argument is sent to the page as scrollAllowed.
        manager.findElement(123456789012345678L, plan, true, collect);
        JSONObject find = new JSONObject(page.answer("findElement", element("found", "{0,0,10,10}", "{\"tag\":\"A\"}", 1, "")));
        assertEquals("the key goes as text, unrounded", "123456789012345678", find.get("elemKey"));
        assertTrue(find.getBoolean("scrollAllowed"));
        assertEquals("A", new JSONObject(find.getString("elemDesc")).getString("tag"));
        assertEquals(1, results.size());
        // The callback gets the same item back, with the page's element stored as its web element
        // description.
        assertSame(plan, results.get(0));
        ElementSnapshot found = plan.getExperienceData().getWebElemDesc();
        assertEquals("found", found.getKey());
        JSONObject desc = new JSONObject(found.getDesc());
        assertFalse("the campaign's web rule overrides the flags", desc.getBoolean("IsIgnoreId"));
        assertTrue(desc.getBoolean("IsIdentifyByText"));

        WMJsBridgeInterface.ElementListener first = new NoElementListener();
        WMJsBridgeInterface.ElementListener second = new NoElementListener();
        // Two listeners for one key: the page is asked to track "found" only on the first.
        manager.trackElement(found, first);
        manager.trackElement(found, second);
        JSONObject track = new JSONObject(page.answer("trackElement", null));
        assertEquals("found", track.getString("elemKey"));
        // Removing one of two listeners keeps page-side tracking.
        manager.removeElementListener("found", first);
        // The condition is true at once; the await only gives calls already posted to the page the
        // chance to run before they are counted.
        HostRun.await("posted page calls run", () -> true);
        assertEquals("page-side tracking is asked once per key", 1, page.calls("trackElement"));
        assertEquals("and ends with the last listener", 0, page.calls("untrackElement"));
        manager.removeElementListener("found", second);
        assertEquals("found", new JSONObject(page.answer("untrackElement", null)).getString("elemKey"));
    }

    /**
     * Listener that ignores every report; used only to count track and untrack calls.
     */
    private static class NoElementListener implements WMJsBridgeInterface.ElementListener {
        public void onEditorAction2(ElementSnapshot e) { }
        public void onFocusOut(ElementSnapshot e) { }
        public void onFrameChanged(ElementSnapshot e) { }
        public void onTrackClicked(ElementSnapshot e) { }
        public void onVisibilityChanged(ElementSnapshot e) { }
    }
}
