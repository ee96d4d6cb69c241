package abbi.io.abbisdk;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class I10bExplore2Test {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = HostRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static void log(String s) {
        System.out.println("I10B " + s);
    }

    static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    @Test
    public void explore() throws Exception {
        ActivityController<HostActivity> host = PowerModeRun.openHost();
        PowerModeRun.hold(host.get());
        PowerModeRun.signIn("editor@example.com", "standin-pass");
        PowerModeRun.enterMfa("246810");
        HostRun.await("idle menu", () -> PowerModeRun.current() instanceof IdleScreen);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        log("menu " + PowerModeRun.latestDialogTitle());
        Shadows.shadowOf(menu.getListView()).performItemClick(0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        log("capture menu " + PowerModeRun.latestDialogTitle());
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        log("current " + PowerModeRun.current());
        View button = host.get().findViewById(android.R.id.button1);
        HostRun.await("mapper on button", () -> ViewUtils.getOnTouchListener2(button) == ViewMapper.getInstance());
        tap(button);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        log("current " + PowerModeRun.current() + " dialog " + PowerModeRun.latestDialogTitle());
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        log("add enabled " + save.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostRun.await("capture", () -> !backend.received("captures").isEmpty());
        log("captures " + backend.received("captures"));
        HostRun.await("upload", () -> !backend.received("uploads").isEmpty());
        log("uploads " + backend.received("uploads").toString().replaceAll("\"content\":\"[^\"]*\"", "content"));
        HostRun.await("idle again", () -> PowerModeRun.current() instanceof IdleScreen);
        log("current " + PowerModeRun.current() + " dialog " + PowerModeRun.latestDialogTitle());
    }
}
