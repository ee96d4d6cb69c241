/*
 * Runs the SDK against the example host app under Robolectric and checks the campaigns as the user
 * would meet them. The helpers search the activity's view tree for overlay classes and scan
 * listener records for campaign ids. The test sets a user attribute and a listener before
 * launching the host, waits for the campaigns to show, then dismisses and checks what stays on
 * screen and what the listener heard.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;
import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Campaigns over the example host, as its user meets them: the static popup and the launcher show
 * by themselves over the host's screen, ABBI.dismissCampaign takes the popup away (the launcher
 * stays), and the campaign info listener hears each showing and the dismissal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CampaignJobTest extends HostTest {
    /** The first view of exactly the given class under the given one, or null. */
    static View find(View view, Class<?> type) {
        // The match is on the exact class, so subclasses of type are not found; the search is
        // depth-first in child order.
        if (view.getClass() == type) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(Activity activity, Class<?> type) {
        // Searching from the decor view covers anything added to the activity window.
        return find(activity.getWindow().getDecorView(), type) != null;
    }

    static boolean heard(List<WMCampaignInfo> infos, String campaignId) {
        for (WMCampaignInfo info : infos) {
            if (info.getCampaignId().equals(campaignId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void popupAndLauncherShowOverTheHostAndDismissCampaignTakesThePopupAway() {
        // Copy-on-write lists let the listener add entries while heard iterates, without a
        // ConcurrentModificationException.
        List<WMCampaignInfo> presented = new CopyOnWriteArrayList<>();
        List<WMCampaignInfo> dismissed = new CopyOnWriteArrayList<>();
        // Set before the activity launches, so the attribute is present when the campaigns are
        // shown and can be checked in the listener data.
        ABBI.setUserAttribute("plan", "gold");
        ABBI.setCampaignInfoListener(new ABBI.WMCampaignInfoListener() {
            @Override
            public void onCampaignPresented(WMCampaignInfo info) {
                presented.add(info);
            }

            @Override
            public void onCampaignDismissed(WMCampaignInfo info) {
                dismissed.add(info);
            }
        });
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();

        HostRun.await("popup and launcher", () -> shows(host, PromotionOverlayView.class) && shows(host, LauncherPromotionView.class));
        HostRun.await("listener told", () -> heard(presented, "1001") && heard(presented, "1004"));
        // Checks the first presented campaign's user attributes, whichever campaign that is.
        assertEquals("gold", presented.get(0).getUserData().getUserAttributes().get("plan"));

        ABBI.dismissCampaign();

        HostRun.await("popup gone", () -> !shows(host, PromotionOverlayView.class));
        // Only the popup goes away; the launcher is still shown after the dismissal.
        assertTrue(shows(host, LauncherPromotionView.class));
        HostRun.await("listener told", () -> heard(dismissed, "1001"));
        WMCampaignInfo info = dismissed.get(0);
        assertEquals("abbi://cancel", info.getCampaignCta());
        // Only one dismissal is reported, so the launcher was not dismissed along with the popup.
        assertEquals(1, dismissed.size());
    }
}
