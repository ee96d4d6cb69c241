/*
 * Drives the power-mode admin flow to the App Info screen and checks what it lists. One public and
 * one private user attribute are set, the idle menu is opened against the test backend, App Info
 * is chosen, and the screen's ListView is read. That list's adapter items are label/value pairs.
 * The three private helpers all locate a row by label through position, then read the pair's value
 * or build the row's view to read its title colour. Clicking the User Attributes row swaps the
 * list, so the test waits for the title to change before searching the window again.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.graphics.Color;
import android.util.Pair;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * App Info shows the app's facts (version, key) and opens the user attributes, public ones
 * above the private ones, each name in the dialog theme's title colour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModeAppInfoTest extends HostTest {
    @Test
    public void appInfoShowsTheAppAndOpensItsUserAttributes() throws Exception {
        // Both attributes are set before the menu opens, so they already exist when the attributes
        // list is built.
        ABBI.setUserAttribute("plan", "gold");
        ABBI.setPrivateUserAttribute("email", "ann@example.com");
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.choose("App Info");
        ActivityController<WMPromotionsActivity> screen = PowerModeAdmin.openStartedScreen(host);
        assertEquals("App Info", PowerModeAdmin.title(screen));
        // With null text, find returns the first ListView in the window's view tree.
        ListView rows = PowerModeAdmin.find(screen.get().getWindow().getDecorView(), ListView.class, null);
        assertEquals("2.8.2", row(rows, "SDK version"));
        assertEquals(HostApplication.APP_KEY, row(rows, "App key"));
        assertEquals(Color.parseColor(DialogTheme.titleColor), titleColor(rows, "App key"));

        Shadows.shadowOf(rows).performItemClick(position(rows, "User Attributes"));
        // Without this wait, the search below could still find the App Info list instead of the
        // attributes list.
        PowerModeRun.awaitAdvancing("user attributes", () -> "User Attributes".equals(PowerModeAdmin.title(screen)));
        ListView attributes = PowerModeAdmin.find(screen.get().getWindow().getDecorView(), ListView.class, null);
        assertEquals("gold", row(attributes, "plan"));
        assertEquals("ann@example.com", row(attributes, "email"));
        // The row labelled Private separates the two groups: a public attribute sits above it and
        // a private one below.
        assertTrue(position(attributes, "plan") < position(attributes, "Private"));
        assertTrue(position(attributes, "email") > position(attributes, "Private"));
        assertEquals(Color.parseColor(DialogTheme.titleColor), titleColor(attributes, "plan"));
    }

    @SuppressWarnings("unchecked")
    private static int position(ListView list, String label) {
        // Linear scan over the adapter; if two rows share a label, the first one wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((Pair<String, String>) list.getAdapter().getItem(i)).first)) {
                return i;
            }
        }
        // A missing label fails the test here, so row and titleColor never read a position of -1.
        throw new AssertionError("no row " + label);
    }

    private static int titleColor(ListView list, String label) {
        // Passing null as the convertView makes the adapter build a fresh row view for the label's
        // position.
        TextView title = list.getAdapter().getView(position(list, label), null, list)
                .findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
        return title.getCurrentTextColor();
    }

    @SuppressWarnings("unchecked")
    private static String row(ListView list, String label) {
        return ((Pair<String, String>) list.getAdapter().getItem(position(list, label))).second;
    }
}
