/*
 * Checks the Preview screen's two ways to narrow its campaign list: the filter drawer, whose
 * choice takes effect once the drawer has closed, and the toolbar search. PowerModeAdmin opens the
 * idle menu, chooses Preview and builds the started screen. The test then finds the campaign list
 * and the drawer by type in the screen's view tree. Every drawer move is waited on with
 * awaitAdvancing, which lets the main looper's clock run, and settled steps the drawer's slide on
 * each poll.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostTest;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.util.Pair;
import android.view.Gravity;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The preview list's filter drawer keeps the campaigns of the checked type once it closes, and
 * "Clear filters" brings all back; the search narrows the list by name, in any case.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PowerModeFilterSearchTest extends HostTest {
    @Test
    public void filterDrawerAndSearchNarrowThePreviewList() throws Exception {
        ActivityController<HostActivity> host = PowerModeAdmin.openIdleMenu(backend);
        PowerModeAdmin.choose("Preview");
        ActivityController<WMPromotionsActivity> screen = PowerModeAdmin.openStartedScreen(host);
        ListView campaigns = PowerModeAdmin.find(screen.get().getWindow().getDecorView(), ListView.class, null);
        DrawerLayout drawer = PowerModeAdmin.find(screen.get().getWindow().getDecorView(), DrawerLayout.class, null);

        openFilters(screen, drawer);
        ListView filters = PowerModeAdmin.find(drawer.getChildAt(1), ListView.class, null);
        // Row 2 of the filter list is the walkthrough type, and its label carries the count of
        // matching campaigns, one here.
        Shadows.shadowOf(filters).performItemClick(2);
        assertEquals("Walk-Thru (1)", ((Pair<?, ?>) filters.getAdapter().getItem(2)).second);
        // Back closes the open drawer rather than the screen, as the isFinishing check below
        // confirms.
        screen.get().onBackPressed();
        PowerModeRun.awaitAdvancing("drawer closed", () -> settled(drawer) && !drawer.isDrawerOpen(Gravity.RIGHT));
        assertFalse(screen.get().isFinishing());
        // Of the eight campaigns, only one is left once the drawer has closed with the walkthrough
        // type checked.
        assertEquals(1, campaigns.getAdapter().getCount());
        assertEquals("Demo walkthrough", ((ScreenItem) campaigns.getAdapter().getItem(0)).getTitle());

        openFilters(screen, drawer);
        // Row 0 clears the filters, and once the drawer closes all eight campaigns are listed
        // again.
        Shadows.shadowOf(filters).performItemClick(0);
        screen.get().onBackPressed();
        PowerModeRun.awaitAdvancing("filter cleared", () -> settled(drawer) && campaigns.getAdapter().getCount() == 8);
        Toolbar toolbar = PowerModeAdmin.find(screen.get().getWindow().getDecorView(), Toolbar.class, null);
        // Expanding the menu item with id 123 puts its action view, found next as a
        // CampaignSearchView, into the toolbar's view tree.
        toolbar.getMenu().findItem(123).expandActionView();
        CampaignSearchView search = PowerModeAdmin.find(toolbar, CampaignSearchView.class, null);
        // An upper-case query that matches "Demo rating" shows that the search ignores case. false
        // means nothing is submitted, so the list narrows on the text change alone.
        search.setQuery("RATING", false);
        PowerModeRun.awaitAdvancing("search applied", () -> campaigns.getAdapter().getCount() == 1);
        assertEquals("Demo rating", ((ScreenItem) campaigns.getAdapter().getItem(0)).getTitle());
    }

    private static void openFilters(ActivityController<WMPromotionsActivity> screen, DrawerLayout drawer) {
        // Taps the toolbar's filter icon, then waits until the drawer has slid fully open on the
        // right.
        Shadows.shadowOf(screen.get()).clickMenuItem(R.id.abbi_walk_power_mode_filter_toolbar_icon);
        PowerModeRun.awaitAdvancing("drawer open", () -> settled(drawer) && drawer.isDrawerOpen(Gravity.RIGHT));
    }

    /** The drawer slides as it is drawn; nothing draws here, so its slide is moved on by hand. */
    private static boolean settled(DrawerLayout drawer) {
        // computeScroll moves the drawer's slide on one step. Returning true leaves the decision
        // to the rest of the caller's condition, so each poll of awaitAdvancing moves both the
        // clock and the slide.
        drawer.computeScroll();
        return true;
    }
}
