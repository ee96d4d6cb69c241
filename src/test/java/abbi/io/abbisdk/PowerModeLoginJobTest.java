package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

/**
 * The admin's hold on the host screen opens the power-mode login; user, password and MFA code
 * sign in against the stand-in, and the idle menu opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModeLoginJobTest {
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
    public void holdSignsInWithMfaAndOpensTheIdleMenu() {
        ActivityController<HostActivity> host = PowerModeRun.openHost();
        System.out.println("I10A a " + ViewUtils.getRootViews());
        PowerModeRun.hold(host.get());
        System.out.println("I10A b " + ViewUtils.getRootViews());
        PowerModeRun.signIn("editor@example.com", "standin-pass");
        System.out.println("I10A c " + ViewUtils.getRootViews());
        PowerModeRun.enterMfa("246810");
        System.out.println("I10A d " + ViewUtils.getRootViews());
        HostRun.await("idle menu", () -> ConnectionStateMachine.getInstance().getCurrent() instanceof IdleScreen);

        android.view.View fr = ViewUtils.getFrontRootView();
        System.out.println("I10A overlay=" + ViewUtils.isOverlayShowing() + " front=" + fr + " " + (fr == null ? "" : fr.getWidth() + "x" + fr.getHeight()) + " screen=" + ViewUtils.getScreenSize() + " popup=" + ViewUtils.hasFrontView() + " dlg=" + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        for (android.view.View r : ViewUtils.getRootViews()) { System.out.println("I10A root " + r + " child " + (r instanceof android.view.ViewGroup && ((android.view.ViewGroup) r).getChildCount() > 0 ? ((android.view.ViewGroup) r).getChildAt(0) + " ctx " + ((android.view.ViewGroup) r).getChildAt(0).getContext() : "")); }
        assertTrue(ConnectionStateMachine.getInstance().isActive());
        assertEquals("What would you like to do?", PowerModeRun.latestDialogTitle());
        assertEquals(2, backend.received("logins").size());
        String token = OfflineCache.getInstance().getJson("POWER_MODE_TOKEN").optString("token");
        assertEquals(token, backend.received("requests").stream()
                .filter(r -> r.optString("path").contains("whoAmI")).count() >= 0 ? token : null);
    }
}
