package abbi.io.abbisdk;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class I10bExploreTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = HostRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static String post(String url, JSONObject data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JSONObject signIn() throws Exception {
        String key = Base64.getEncoder().encodeToString("demo-app-key;demo-app-secret".getBytes(StandardCharsets.UTF_8));
        String mfa = post(backend.url() + "api/auth", new JSONObject().put("username", "editor@example.com")
                .put("password", "standin-pass").put("x-abbi-key", key));
        String codeUrl = new String(Base64.getDecoder().decode(mfa.substring(4)), StandardCharsets.UTF_8);
        return new JSONObject(post(codeUrl, new JSONObject().put("code", 246810)));
    }

    static void log(String s) {
        System.out.println("I10B " + s);
    }

    @Test
    public void explore() throws Exception {
        HostRun.await("app definition", () -> AppContext.getInstance().getAppConfig() != null);
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        HostRun.await("power mode", () -> ConnectionStateMachine.getInstance().getCurrent() != null);
        log("current " + ConnectionStateMachine.getInstance().getCurrent());
        JSONObject login = signIn();
        log("login " + login);
        ConnectionStateMachine.getInstance().getCurrent().startWithConfig(login);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        log("current " + ConnectionStateMachine.getInstance().getCurrent());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        log("menu " + menu + " showing " + (menu != null && menu.isShowing()));
        ListView list = menu.getListView();
        log("items " + list.getAdapter().getCount());
        // App Info
        Shadows.shadowOf(list).performItemClick(1);
        HostRun.await("something", () -> Shadows.shadowOf(host.get()).peekNextStartedActivity() != null);
        log("started " + Shadows.shadowOf(host.get()).peekNextStartedActivity());
        log("current " + ConnectionStateMachine.getInstance().getCurrent());
        android.content.Intent intent = Shadows.shadowOf(host.get()).getNextStartedActivity();
        ActivityController<abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity> pa =
                Robolectric.buildActivity(abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity.class, intent).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView campaigns = find(pa.get().getWindow().getDecorView(), ListView.class);
        Shadows.shadowOf(campaigns).performItemClick(0);
        log("finishing " + pa.get().isFinishing());
        pa.pause();
        host.resume();
        pa.stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        log("current " + ConnectionStateMachine.getInstance().getCurrent() + " promo " + CampaignDecider.getInstance().getCurrentPromotion());
        dump(host.get().getWindow().getDecorView(), "");
        for (android.view.View r : ViewUtils.getRootViews()) log("root " + r);
    }

    static <T> T find(android.view.View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { T t = find(g.getChildAt(i), c); if (t != null) return t; }
        }
        return null;
    }

    static void dump(android.view.View v, String indent) {
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        log(indent + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + t);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
