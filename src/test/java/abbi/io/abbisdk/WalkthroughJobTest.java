package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.info.WMCampaignInfo;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * The sample walkthrough (campaign 1007) plays over the example host: triggered through ABBI, its
 * first step's tooltip shows over the title, a tap on the title moves to the second step over the
 * button, a tap on the button ends it; the stand-in receives the walkthrough's events and the
 * host's campaign listener hears it shown and done. ABBI.dismissCampaign ends it midway. A copy
 * of it (1009) whose first tooltip has a shadow without a colour still shows that tooltip. The
 * Smart Walk-Thru (campaign 1008), replaced by another trigger before its delayed start, never
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WalkthroughJobTest {
    private static BackendServer backend;
    /** Events before this index belong to an earlier test of this class. */
    private static int firstEvent;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = CampaignTargetingTest.startBackend(json -> {
            JSONArray list = json.getJSONArray("*");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getInt("_id") == 1007) {
                    JSONObject entry = new JSONObject(list.getJSONObject(i).toString()).put("_id", 1009).put("key", "shadow_walkthrough");
                    entry.getJSONObject("content").put("_id", 1009).put("key", "shadow_walkthrough").getJSONArray("steps").getJSONObject(0)
                            .getJSONObject("canvas").getJSONObject("0").getJSONObject("style")
                            .put("shadow", new JSONObject("{show: true, radius: 4, distance: 2}"));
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

    /** The walkthrough overlay on the host's window, or null. */
    static WalkthroughChromeView overlay(HostActivity host) {
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof WalkthroughChromeView) {
                return (WalkthroughChromeView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A user's tap at the middle of the view, delivered to the window as the system does. */
    private static void tap(HostActivity host, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        host.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        host.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits as HostRun.await does, letting the main looper's clock run on for delayed steps. */
    static void play(String what, BooleanSupplier condition) {
        HostRun.await(what, () -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The walkthrough's events of one type that the stand-in received. */
    private static List<JSONObject> events(String type) {
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> received = backend.received("events");
        for (JSONObject event : received.subList(firstEvent, received.size())) {
            if (event.optLong("promotion_id") == 1007 && event.optString("type").equals(type)) {
                found.add(event);
            }
        }
        return found;
    }

    private static String stepIds(String type) {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject event : events(type)) {
            ids.add(event.optInt("step_id"));
        }
        Collections.sort(ids);
        return ids.toString();
    }

    /** Starts the host's screen and waits until the campaign with this key is fetched. */
    private static HostActivity hostWithCampaign(String key) {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostRun.await("campaigns fetched", () -> PromotionManager.getInstance().hasPromoData()
                && PromotionManager.getInstance().getPromoSet().getPromotionsByKey().containsKey(key));
        return host;
    }

    /** Starts the host's screen, triggers the walkthrough through ABBI and waits for its step 1. */
    private static HostActivity hostWithFirstStep(String key) {
        HostActivity host = hostWithCampaign(key);
        firstEvent = backend.received("events").size();
        ABBI.trigger(key);
        play("step 1 tooltip", () -> overlay(host) != null && shows(overlay(host), "Step 1 of 2"));
        return host;
    }

    @Test
    public void walkthroughPlaysOverHostAndEndsOnTargetTaps() {
        List<String> told = new ArrayList<>();
        ABBI.setCampaignInfoListener(new ABBI.WMCampaignInfoListener() {
            @Override
            public void onCampaignPresented(WMCampaignInfo info) {
                if (info.getCampaignId().equals("1007")) {
                    told.add("presented");
                }
            }

            @Override
            public void onCampaignDismissed(WMCampaignInfo info) {
                if (info.getCampaignId().equals("1007")) {
                    told.add("dismissed " + info.getCampaignCta());
                }
            }
        });
        HostActivity host = hostWithFirstStep("demo_walkthrough");
        View title = host.findViewById(android.R.id.title);
        assertSame(title, overlay(host).targetView);
        tap(host, title);

        play("step 2 tooltip", () -> overlay(host) != null && shows(overlay(host), "Step 2 of 2"));
        View button = host.findViewById(android.R.id.button1);
        assertSame(button, overlay(host).targetView);
        tap(host, button);

        play("walkthrough done", () -> overlay(host) == null && CampaignDecider.getInstance().mWalkthroughPlayer == null);
        HostRun.await("walkthrough events", () -> events("promo_clk").size() == 1);
        assertEquals("[1, 2]", stepIds("step_imp"));
        assertEquals("[1, 2]", stepIds("step_clk"));
        assertEquals(1, events("promo_imp").size());
        assertEquals("abbi://ok", events("promo_clk").get(0).optString("cta"));
        assertEquals(List.of("presented", "dismissed abbi://ok"), told);
    }

    @Test
    public void dismissCampaignEndsPlayingWalkthrough() {
        HostActivity host = hostWithFirstStep("demo_walkthrough");
        ABBI.dismissCampaign();
        play("walkthrough dismissed", () -> overlay(host) == null && CampaignDecider.getInstance().mWalkthroughPlayer == null);
        HostRun.await("cancel sent", () -> !events("promo_clk").isEmpty());
        assertEquals("abbi://cancel", events("promo_clk").get(0).optString("cta"));
    }

    @Test
    public void smartWalkthroughReplacedBeforeItsDelayedStartStaysOff() {
        HostActivity host = hostWithCampaign("demo_swt");
        ABBI.trigger("demo_swt");
        // HostRun.await leaves the main looper's clock still, so the Smart Walk-Thru's start,
        // posted 100 ms ahead, is still pending when the popup's trigger dismisses it
        HostRun.await("smart walkthrough started", () -> CampaignDecider.getInstance().getCurrentPromotion() != null
                && CampaignDecider.getInstance().getCurrentPromotion().getPromotionId() == 1008);
        ABBI.trigger("demo_popup");
        HostRun.await("popup in its place", () -> shows(host.getWindow().getDecorView(), "Welcome to the demo"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(overlay(host));
        assertTrue(shows(host.getWindow().getDecorView(), "Welcome to the demo"));
    }

    @Test
    public void tooltipWithShadowWithoutColourStillShows() {
        HostActivity host = hostWithFirstStep("shadow_walkthrough");
        assertSame(host.findViewById(android.R.id.title), overlay(host).targetView);
    }
}
