package abbi.io.abbisdk;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class I8bExploreTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = HostRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static void dump(View v, String ind, StringBuilder sb) {
        sb.append(ind).append(v.getClass().getName()).append(" vis=").append(v.getVisibility())
          .append(" ").append(v.getWidth()).append("x").append(v.getHeight())
          .append(" en=").append(v.isEnabled()).append(" a=").append(v.getAlpha());
        if (v instanceof TextView) sb.append(" text='").append(((TextView) v).getText()).append("' hint='").append(((TextView) v).getHint()).append("' color=").append(Integer.toHexString(((TextView) v).getCurrentTextColor()));
        sb.append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ", sb);
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        HostRun.await("campaigns fetched", () -> PromotionManager.getInstance().hasPromoData());
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        HostRun.await("x", () -> true);
        String key = System.getProperty("i8bkey", "demo_popup");
        ABBI.trigger(key);
        for (int i = 0; i < 30; i++) HostRun.await("x", () -> true);
        Thread.sleep(1000);
        HostRun.await("x", () -> true);
        StringBuilder sb = new StringBuilder();
        dump(host.get().getWindow().getDecorView(), "", sb);
        System.out.println("TREE\n" + sb);
        for (org.json.JSONObject e : backend.received("events")) System.out.println("EVT " + e.optString("type") + " " + e.optString("promotion_id") + " " + e.optString("cta_id") + " " + e.optString("cta") + " " + e.optString("trigger"));
        for (org.json.JSONObject e : backend.received("users")) System.out.println("USR " + e);
    }
}
