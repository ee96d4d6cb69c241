/*
 * Helpers that act as the admin on the host screen and read back what the SDK shows. openHost
 * waits for the app config and the idle state, hold sends the multi-finger gesture, and signIn and
 * enterMfa fill the two dialogs. signInToIdleMenu chains these in that order. Dialogs are always
 * read through ShadowAlertDialog's latest dialog, views are looked up by a depth-first find over a
 * view tree, and awaitAdvancing adds clock movement to HostRun.await for steps the SDK delays.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostRun;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the admin does to reach power mode in the example host: the hold gesture, the login and
 * MFA dialogs. Shared by the power-mode test classes.
 */
final class PowerModeRun {

    private PowerModeRun() {
    }

    /**
     * The controller the connection state machine is in, whose type the tests check to tell which
     * power-mode step is running.
     */
    static BaseCaptureController current() {
        return ConnectionStateMachine.getInstance().getCurrent();
    }

    /** Opens the host screen once the app definition has started power mode's idle state. */
    static ActivityController<HostActivity> openHost() {
        // Waits for the app config before the host is built, and returns only once the state
        // machine is in PowerModeIdleState, the state the later hold is sent in.
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        HostRun.await("power-mode idle state", () -> current() instanceof PowerModeIdleState);
        return host;
    }

    /** Holds the app definition's number of fingers on the host screen for its interval. */
    static void hold(Activity activity) {
        int fingers = AppContext.getInstance().getPowerModeTaps();
        // One pointer per finger. For example, with three fingers the pointers get ids 0 to 2 at x
        // 20, 50 and 80, all at y 420.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 20 + 30 * i;
            coords[i].y = 420;
        }
        long now = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        // DOWN is sent with one pointer and then MOVE with all of them, so the decor view sees
        // every finger down together.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, fingers, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // Running the looper's clock for the configured interval keeps the fingers down that long
        // before the UP.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppContext.getInstance().getPowerModeInterval()));
        // UP keeps the original down time but takes the advanced clock as its event time, so the
        // gesture lasts the whole interval.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Waits like HostRun.await while the main looper's clock runs on, for the SDK's delayed steps. */
    static void awaitAdvancing(String what, BooleanSupplier condition) {
        HostRun.await(what, () -> {
            // Each poll moves the main looper's clock on by 250 ms before testing, so posted
            // delays run out while the wait goes on.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** Types the user and password in the login dialog and taps its login button. */
    static void signIn(String user, String password) {
        // Waits for both LoginFlow and the Password field, so both fields exist before they are
        // filled.
        HostRun.await("login dialog", () -> current() instanceof LoginFlow && field("Password") != null);
        field("Username").setText(user);
        field("Password").setText(password);
        // The positive button is the dialog's login button, and clicking it submits the typed
        // values.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Types the code in the MFA dialog and taps its login button. */
    static void enterMfa(String code) {
        HostRun.await("MFA dialog", () -> "Multi Factor Authentication".equals(latestDialogTitle()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first EditText in the MFA dialog takes the code, and an empty string is typed as it
        // is.
        find(dialog.getWindow().getDecorView(), EditText.class, field -> true).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The admin's whole sign-in, up to the idle menu; returns the token power mode keeps. */
    static String signInToIdleMenu(Activity activity) {
        hold(activity);
        signIn("editor@example.com", "standin-pass");
        enterMfa("246810");
        // Waits for both the IdleScreen controller and the idle menu's dialog title.
        HostRun.await("idle menu", () -> current() instanceof IdleScreen && "What would you like to do?".equals(latestDialogTitle()));
        // Reads the token from the kept POWER_MODE_TOKEN entry, which the tests compare with what
        // later requests carry.
        return OfflineCache.getInstance().getJson("POWER_MODE_TOKEN").optString("token");
    }

    static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was made or the latest one is no longer showing, so a title
        // wait never matches a dismissed dialog.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        CharSequence title = Shadows.shadowOf(dialog).getTitle();
        return title != null ? title.toString() : null;
    }

    /** The field with the given hint in the dialog in front. */
    static EditText field(String hint) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog is showing. Otherwise it returns the first EditText whose
        // hint equals the text, such as Username or Password.
        return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), EditText.class, field -> hint.contentEquals(field.getHint())) : null;
    }

    /** The first view of the type under the view that matches. */
    static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        // Depth-first and pre-order: the view itself is tested before its children, and the
        // children in index order, so the first match in that order wins. Returns null when
        // nothing matches.
        if (type.isInstance(view) && match.test(type.cast(view))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
