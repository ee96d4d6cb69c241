/*
 * Runs the SDK against a backend whose campaign list is rewritten before it is served. The app
 * entry of the `__ctx__` block is removed, campaign 1001 gets trigger 0, and 1004 gets trigger -1.
 * The test then opens the host and waits until `PromotionManager` lists a dynamic promotion. For
 * four seconds it keeps dispatching touch moves to the host's decor view and asserts after each
 * one that no `PromotionOverlayView` shows. Finally it waits for the overlay and checks the
 * realtime sampler's happy-moment counter.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignJobTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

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
 * A happy-moment campaign (trigger 0): the backend turns the sample popup into one and the
 * launcher into a triggered campaign. The popup waits while the user touches the host, shows
 * once the user has been idle for a while, and counts as a happy-moment impression.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HappyMomentJobTest {
    /**
     * Started once for the whole class and stopped after all its tests.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = CampaignTargetingTest.startBackend(json -> {
            json.getJSONObject("__ctx__").remove("app");
            JSONArray list = json.getJSONArray("*");
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                // 1001 gets trigger 0 and 1004 gets -1; every other entry keeps its own trigger.
                // The value is written both on the entry and inside its content, so the two copies
                // agree.
                int trigger = entry.getInt("_id") == 1001 ? 0 : entry.getInt("_id") == 1004 ? -1 : entry.getInt("trigger");
                entry.put("trigger", trigger);
                entry.getJSONObject("content").put("trigger", trigger);
            }
        });
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void theHappyMomentShowsOnceTheUserIsIdle() throws Exception {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostRun.await("happy moment listed", () -> PromotionManager.getInstance().getDynamicPromo() != null);
        // the user touches the host every 0.1 s for 4 s, over several of the decider's 1 s ticks
        long busyUntil = System.currentTimeMillis() + 4000;
        // Wall-clock time bounds the loop, while the event times come from `uptimeMillis`, the
        // clock `MotionEvent` expects.
        while (System.currentTimeMillis() < busyUntil) {
            long now = SystemClock.uptimeMillis();
            host.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 5, 0));
            HostRun.await("the touch handled", () -> true);
            // Checked after every touch, so a popup that appears at any point during the busy
            // period fails the test.
            assertFalse("shown while the user is busy", shows(host, PromotionOverlayView.class));
            Thread.sleep(100);
        }

        HostRun.await("happy moment shown", () -> shows(host, PromotionOverlayView.class));
        // Exactly one happy-moment impression is counted for the single showing.
        assertEquals(1, RealtimeSampler.getInstance().getCounters().getHappyMomentImpressions());
    }
}
