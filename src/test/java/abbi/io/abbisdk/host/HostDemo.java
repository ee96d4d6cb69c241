/*
 * Opens the host screen with the SDK already started by HostApplication, then waits until the
 * backend has been asked for at least one campaign's content. It fires the demo_popup trigger and
 * prints a report: the context keys of the stored app definition, the campaign shown (if any),
 * every request the backend recorded, and the tree of windows and views. The backend is started in
 * a class hook, so its URL is in place before Robolectric creates the application for the test.
 */
package abbi.io.abbisdk.host;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.CampaignDecider;
import abbi.io.abbisdk.OfflineCache;
import abbi.io.abbisdk.ViewUtils;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

/**
 * The README's start command: runs the example host under Robolectric against the backend
 * stand-in and prints what the SDK did. Not part of the test suite (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostDemo {
    private static BackendServer backend;

    @org.junit.BeforeClass
    public static void startBackend() throws Exception {
        backend = HostRun.startBackend();
        System.out.println("backend stand-in at " + backend.url());
    }

    @Test
    public void run() throws Exception {
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);
        HostRun.await("campaigns", () -> backend.received("promotion").size() > 0);
        System.out.println("app definition stored: " + OfflineCache.getInstance().getJson("APP_DEF").optJSONObject("__ctx__").names());
        ABBI.trigger("demo_popup");
        // If the trigger shows nothing, the await ends in its AssertionError after the 45-second
        // limit. The error is caught so the rest of the report still prints.
        try {
            HostRun.await("a campaign on screen", () -> CampaignDecider.getInstance().hasPresentedPromotion());
            System.out.println("campaign shown: " + CampaignDecider.getInstance().getCurrentPromotion().getPromotionId());
        } catch (AssertionError e) {
            System.out.println("no campaign shown");
        }
        System.out.println("requests the SDK made:");
        for (JSONObject request : backend.received("requests")) {
            System.out.println("  " + request);
        }
        System.out.println("windows over the host's screen:");
        for (View root : ViewUtils.getRootViews()) {
            System.out.println("  " + root.getClass().getSimpleName());
            if (root instanceof ViewGroup) {
                print((ViewGroup) root, "    ");
            }
        }
        backend.stop();
    }

    /**
     * Walks the tree depth-first and prints each child's class, indented two more spaces per
     * level. Any view not VISIBLE (INVISIBLE or GONE) is marked hidden.
     */
    private static void print(ViewGroup group, String indent) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            System.out.println(indent + child.getClass().getSimpleName() + (child.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            if (child instanceof ViewGroup) {
                print((ViewGroup) child, indent + "  ");
            }
        }
    }
}
