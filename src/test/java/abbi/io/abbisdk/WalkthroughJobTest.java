package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WalkthroughJobTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = HostRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getName() + t + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void walkthroughPlays() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        WalkMeLogger.enabled = true;
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostRun.await("campaigns fetched", () -> PromotionManager.getInstance().hasPromoData() && PromotionManager.getInstance().getPromoSet().getPromotionsByKey().containsKey("demo_walkthrough"));
        ABBI.trigger("demo_walkthrough");
        try { HostRun.await("player", () -> CampaignDecider.getInstance().mWalkthroughPlayer != null); } catch (AssertionError e) { System.out.println("no player"); }
        for (int i = 0; i < 50; i++) { HostRun.await("x", () -> true); try { Thread.sleep(50);} catch (Exception e) {} org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);}
        dump(host.getWindow().getDecorView(), "");
        View title = host.findViewById(android.R.id.title);
        int[] loc = new int[2]; title.getLocationOnScreen(loc);
        float x = loc[0] + title.getWidth() / 2f, y = loc[1] + title.getHeight() / 2f;
        System.out.println("TAP at " + x + "," + y);
        long t = android.os.SystemClock.uptimeMillis();
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        WalkthroughChromeView chrome = (WalkthroughChromeView) decor.getChildAt(decor.getChildCount() - 1);
        android.view.MotionEvent ev = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.graphics.Rect r = new android.graphics.Rect(); title.getGlobalVisibleRect(r);
        System.out.println("INSIDE " + chrome.isTouchInside(ev) + " target=" + chrome.targetView + " rect=" + r + " ctaL=" + chrome.ctaListener + " cfg=" + chrome.promotionConfig + " el=" + (chrome.promotionConfig == null ? null : chrome.promotionConfig.getCurrentElement()) + " kb=" + chrome.requiresKeyboard);
        if (chrome.promotionConfig != null && chrome.promotionConfig.getCurrentElement() != null) System.out.println("CTA " + chrome.promotionConfig.getCurrentElement().getCta() + " id=" + chrome.promotionConfig.getCurrentElement().getCtaId());
        boolean c1 = host.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        boolean c2 = host.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        System.out.println("TAPPED " + c1 + " " + c2);
        for (int i = 0; i < 50; i++) { HostRun.await("x", () -> true); try { Thread.sleep(50);} catch (Exception e) {} org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);}
        dump(host.getWindow().getDecorView(), "");
    }
}
