package abbi.io.abbisdk;

import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.WebHostActivity;

import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class I11ExploreTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = HostRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        WalkMeLogger.enabled = true;
        HostRun.await("campaigns fetched", () -> PromotionManager.getInstance().hasPromoData());
        ABBI.setFlag(ABBIFlags.DEBUG.getValue());
        WebHostActivity host = Robolectric.buildActivity(WebHostActivity.class).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView sw = Shadows.shadowOf(web);
        for (int i = 0; i < 40; i++) { HostRun.await("x", () -> true); Thread.sleep(50); }
        System.out.println("JS=" + sw.getLastEvaluatedJavascript() + " cb=" + sw.getLastEvaluatedJavascriptCallback());
        System.out.println("JSenabled=" + web.getSettings().getJavaScriptEnabled());
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        System.out.println("hybrid=" + SdkSettings.isHybridApp() + " ports=" + sw.getCreatedPorts().size());
        for (int i = 0; i < 10; i++) { HostRun.await("x", () -> true); Thread.sleep(50); }
        System.out.println("JS2=" + sw.getLastEvaluatedJavascript());
        org.robolectric.fakes.RoboWebMessagePort page = sw.getCreatedPorts().get(0)[1];
        System.out.println("connected=" + page.getConnectedPort());
        page.postMessage(new android.webkit.WebMessage(new org.json.JSONObject().put("handler", "onScreenChange").put("data", "https://shop.example/cart?x=1").toString()));
        for (int i = 0; i < 30; i++) { HostRun.await("x", () -> true); Thread.sleep(50); }
        System.out.println("view=" + AnalyticsManager.getInstance().getCurrentViewName());
        for (org.json.JSONObject e : backend.received("events")) System.out.println("EV " + e.optString("type") + " " + (e.optString("type").equals("view_transition") ? e.toString() : ""));
    }
}
