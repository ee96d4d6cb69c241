package abbi.io.abbisdk;

import static abbi.io.abbisdk.StartTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

/**
 * Campaigns over the example host, as its user meets them: the static popup and the launcher show
 * by themselves, ABBI.dismissCampaign takes the popup away, ABBI.trigger shows a named campaign
 * (with a URL, the URL opens too), an unknown key is reported, and the campaign info listener
 * hears each showing and dismissal. Ordered: the methods go on with one SDK and one host screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignJobTest {
    private static BackendServer backend;
    private static Activity host;
    private static final List<WMCampaignInfo> presented = new CopyOnWriteArrayList<>();
    private static final List<WMCampaignInfo> dismissed = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = HostRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The first view of the given class in the host's window, or null. */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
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
    public void a_popupAndLauncherShowByThemselvesOverTheHostAndTheListenerHearsThem() {
        ABBI.setFlag(1739);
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
        host = Robolectric.buildActivity(HostActivity.class).setup().get();

        HostRun.await("popup and launcher", () -> shows(host, PromotionOverlayView.class) && shows(host, LauncherPromotionView.class));
        HostRun.await("listener told", () -> heard(presented, "1001") && heard(presented, "1004"));
        assertEquals("gold", presented.get(0).getUserData().getUserAttributes().get("plan"));
    }

    @Test
    public void b_dismissCampaignTakesThePopupAwayAndTellsTheListener() {
        ABBI.dismissCampaign();

        HostRun.await("popup gone", () -> !shows(host, PromotionOverlayView.class));
        assertTrue(shows(host, LauncherPromotionView.class));
        HostRun.await("listener told", () -> heard(dismissed, "1001"));
        WMCampaignInfo info = dismissed.get(0);
        assertEquals("abbi://cancel", info.getCampaignCta());
        assertNotNull(info.getUserData().getUserData().optString("sdk_ver", null));
    }

    @Test
    public void c_triggerShowsTheNamedCampaign() {
        ABBI.trigger("demo_survey");

        HostRun.await("survey shown", () -> shows(host, PromotionFormView.class));
        HostRun.await("listener told", () -> heard(presented, "1002"));
    }

    @Test
    public void d_anUnknownTriggerKeyIsReportedAndChangesNothing() {
        ABBI.trigger("no_such_key");

        HostRun.await("reported", () -> logged("Can't show campaign with key no_such_key because key does not exist"));
        assertTrue(shows(host, PromotionFormView.class));
    }

    @Test
    public void e_triggerWithUrlOpensTheUrlAndShowsTheCampaign() {
        ABBI.trigger("demo_carousel", "https://example.com/offer");

        HostRun.await("carousel shown", () -> heard(presented, "1005") && shows(host, PromotionOverlayView.class));
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offer", opened.getDataString());
        assertTrue(!shows(host, PromotionFormView.class));
    }
}
