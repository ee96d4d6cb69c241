/*
 * Shows that stopping the SDK removes the start-up popup from the host, and that starting again
 * brings it back. The popup appears from the host application's own start. The test backdates
 * UserData's private pageStartTime by reflection so the one-minute guard on stop passes. It then
 * stops, starts again with HostTest's backend URL, and waits for the second "apps" request before
 * the popup returns.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignJobTest.shows;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import android.app.Activity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ABBI.stop while the start-up popup shows takes it away, and a new ABBI.start fetches the
 * campaigns again and shows the popup again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StopStartJobTest extends HostTest {
    @Test
    public void aStartAfterAStopShowsTheStartUpPopupAgain() throws Exception {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostRun.await("popup", () -> shows(host, PromotionOverlayView.class));
        // a stop is refused in the first minute of page time: the page began a minute ago
        Field pageStart = UserData.class.getDeclaredField("pageStartTime");
        pageStart.setAccessible(true);
        // 61000 ms is one second past the 60-second limit; with a clock at 1,000,000 the field
        // becomes 939,000.
        pageStart.setLong(UserData.getInstance(), System.currentTimeMillis() - 61000);

        ABBI.stop();
        HostRun.await("popup taken away", () -> !shows(host, PromotionOverlayView.class));
        ABBI.start(HostApplication.APP_KEY, HostApplication.APP_SECRET, backend.url(), RuntimeEnvironment.getApplication());
        HostRun.await("fetched again", () -> backend.received("apps").size() == 2);
        HostRun.await("popup shown again", () -> shows(host, PromotionOverlayView.class));
    }
}
