/*
 * Test helpers that act out a signed-in admin in power mode. `openIdleMenu` waits for the app
 * definition, opens the host and waits for power mode's current state. It then feeds that state
 * the login answer obtained by two POSTs to the backend and waits for the idle-menu dialog. Menu
 * helpers (`choose`, `awaitDialog`, `awaitEntry`) work on the latest `AlertDialog`. Capture
 * helpers tap host views only after `awaitMapped` sees the SDK's `ViewMapper` on them. Screens the
 * SDK starts are built from the recorded intent, with the host paused before and resumed after.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.BackendServer;

/**
 * What a signed-in admin does from the power-mode idle menu in the example host: the sign-in
 * answer of the stand-in handed to power mode, menu choices, taps on the host's views. Shared by
 * the power-mode screen, capture and walkthrough test classes.
 */
final class PowerModeAdmin {
    /**
     * The idle menu's dialog title, which `awaitDialog` matches exactly.
     */
    static final String IDLE_MENU = "What would you like to do?";

    private PowerModeAdmin() {
    }

    /** Signs the sample editor in at the stand-in (password, then MFA code): its login answer. */
    static JSONObject loginAnswer(BackendServer backend) throws Exception {
        // The key header is the Base64 of the app key and secret joined by a semicolon.
        String key = Base64.getEncoder().encodeToString("demo-app-key;demo-app-secret".getBytes(StandardCharsets.UTF_8));
        // The first POST answers "MFA=" followed by the Base64 of the URL that takes the code.
        String mfa = post(backend.url() + "api/auth", new JSONObject().put("username", "editor@example.com")
                .put("password", "standin-pass").put("x-abbi-key", key));
        // Strips the prefix and decodes the rest into the code URL.
        String codeUrl = new String(Base64.getDecoder().decode(mfa.substring("MFA=".length())), StandardCharsets.UTF_8);
        // The second POST, carrying the code, returns the login answer JSON that power mode starts
        // from.
        return new JSONObject(post(codeUrl, new JSONObject().put("code", 246810)));
    }

    /**
     * Opens the host screen and hands power mode's first state the stand-in's login answer;
     * returns once the idle menu shows on the host.
     */
    static ActivityController<HostActivity> openIdleMenu(BackendServer backend) throws Exception {
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        PowerModeRun.awaitAdvancing("power mode", () -> PowerModeRun.current() != null);
        PowerModeRun.current().startWithConfig(loginAnswer(backend));
        awaitDialog(IDLE_MENU);
        return host;
    }

    /** Opens the power-mode screen the SDK started from the host; the host pauses under it. */
    static ActivityController<WMPromotionsActivity> openStartedScreen(ActivityController<HostActivity> host) {
        // `getNextStartedActivity` removes the intent it returns, so a later call sees only
        // activities started after this one.
        PowerModeRun.awaitAdvancing("power-mode screen started", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The host is paused before the screen is set up, following the order Android uses when
        // one activity covers another.
        host.pause();
        return Robolectric.buildActivity(WMPromotionsActivity.class, intent).setup();
    }

    /** The title of the power-mode screen's toolbar. */
    static String title(ActivityController<WMPromotionsActivity> screen) {
        // A screen without a `Toolbar` throws here; a null title comes back as the string "null".
        return String.valueOf(find(screen.get().getWindow().getDecorView(), Toolbar.class, null).getTitle());
    }

    /** Closes the power-mode screen after it finished, and the host comes back. */
    static void closeScreen(ActivityController<WMPromotionsActivity> screen, ActivityController<HostActivity> host) {
        // Pause the screen, resume the host, then stop and destroy the screen: the order Android
        // uses when returning to the activity below.
        screen.pause();
        host.resume();
        screen.stop().destroy();
    }

    static void awaitDialog(String title) {
        PowerModeRun.awaitAdvancing("dialog " + title, () -> title.equals(PowerModeRun.latestDialogTitle()));
    }

    /** Waits for a dialog whose list offers the entry (for dialogs with a header of their own). */
    static void awaitEntry(String label) {
        PowerModeRun.awaitAdvancing("menu entry " + label, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // No dialog, a dismissed one, or one without a list counts as not yet, and polling
            // goes on.
            if (dialog == null || !dialog.isShowing() || dialog.getListView() == null) {
                return false;
            }
            for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
                // Entries are compared through `String.valueOf`, so any item type matches by its
                // `toString`.
                if (label.equals(String.valueOf(dialog.getListView().getAdapter().getItem(i)))) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * From the idle menu: Capture, Capture Element, a tap on the host's button, up to the save
     * prompt.
     */
    static View captureHostButton(ActivityController<HostActivity> host) {
        choose("Capture");
        awaitDialog("Capture");
        choose("Capture Element");
        // The host's button, found by the platform id `android.R.id.button1`.
        View button = host.get().findViewById(android.R.id.button1);
        // Tapping before the mapper is attached would not be captured, so the wait comes first.
        awaitMapped(button);
        tap(button);
        awaitDialog("Element Captured");
        return button;
    }

    /** Picks the campaign at the position in the list screen the SDK opened, back to the host. */
    static void pickFromList(ActivityController<HostActivity> host, int position) {
        ActivityController<WMPromotionsActivity> screen = openStartedScreen(host);
        ListView campaigns = find(screen.get().getWindow().getDecorView(), ListView.class, null);
        Shadows.shadowOf(campaigns).performItemClick(position);
        closeScreen(screen, host);
    }

    /**
     * From the idle menu: Capture, the given walkthrough capture, taps on the host's button and
     * input as its two steps, and the main bubble that ends the recording.
     */
    static void recordButtonAndInput(ActivityController<HostActivity> host, String capture) {
        choose("Capture");
        awaitDialog("Capture");
        choose(capture);
        View button = host.get().findViewById(android.R.id.button1);
        View input = host.get().findViewById(android.R.id.edit);
        awaitMapped(button);
        awaitMapped(input);
        tap(button);
        tap(input);
        // The bubble title is read live; the wait ends once it reads "2 steps captured" after the
        // two taps.
        TextView bubbleTitle = find(host.get().getWindow().getDecorView(), BubbleTitleView.class, null);
        PowerModeRun.awaitAdvancing("steps counted", () -> "2 steps captured".contentEquals(bubbleTitle.getText()));
        tapBubble(host.get(), MainBubbleView.class);
    }

    /** Taps the entry with this label in the list of the dialog on screen. */
    static void choose(String label) {
        // Does not wait: the caller must already have waited for the dialog. It fails with an
        // `AssertionError` when the label is absent, and throws when there is no dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                Shadows.shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** A finger down and up in the middle of the view, as the window hands them to it. */
    static void tap(View view) {
        // The centre in the view's own coordinates, the frame `dispatchTouchEvent` expects.
        tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Taps one of the power-mode bubbles (main, secondary, navigate) on the activity. */
    static void tapBubble(Activity activity, Class<? extends View> bubble) {
        View container = find(activity.getWindow().getDecorView(), BubbleContainer.class, null);
        View view = find(container, bubble, null);
        // `getX` and `getY` are relative to the bubble's parent, so the tap lands on the bubble's
        // centre when the bubble is a direct child of the container. Sending it to the container
        // lets the container's own touch handling run.
        tapAt(container, view.getX() + view.getWidth() / 2f, view.getY() + view.getHeight() / 2f);
    }

    private static void tapAt(View view, float x, float y) {
        // Both events share the down time `now`; the up event comes 50 ms later, which keeps it a
        // tap rather than a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits until the SDK's view mapper watches the touches of the host view. */
    static void awaitMapped(View view) {
        // The check passes once the view's touch listener, read through
        // `ViewUtils.getOnTouchListener2`, is the mapper singleton itself.
        PowerModeRun.awaitAdvancing("view mapped", () -> ViewUtils.getOnTouchListener2(view) == ViewMapper.getInstance());
    }

    /** The first view of the class under root, showing the text when one is given. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first, parent before children. A text is matched only on `TextView` subclasses
        // such as `Button` and `CheckBox`; a null text takes the first view of the type. The
        // result is null when nothing matches.
        if (type.isInstance(root) && (text == null
                || (root instanceof TextView && text.contentEquals(((TextView) root).getText())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String post(String url, JSONObject data) throws Exception {
        // The body is the given data wrapped under a `data` key. `getInputStream` throws an
        // `IOException` on an HTTP error status, which fails the calling test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
