/*
 * Supplies the two pages of the simulate screen. The page count and titles both come from the
 * titles array, so adding a page needs a title there and a matching branch in getItem. Each
 * getItem call builds a new fragment and marks it with state 2.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The two simulate tabs: the campaigns at position 0 and the goals, with checkboxes, at
 * position 1.
 */
public class PromotionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Told the number of selected goals whenever a goal is checked or unchecked.
     */
    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    private final String[] titles = new String[] {"CAMPAIGNS", "GOALS"};

    public PromotionsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    /**
     * Both pages are built in simulate state (2).
     */
    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gets the goals list.
        BaseListFragment fragment = (position == 0) ? new PromotionsFragment() : new SelectableListFragment();
        Bundle bundle = new Bundle();
        // State 2 is the simulate state, so the campaigns page toggles checks instead of picking a
        // single campaign.
        bundle.putInt("state", 2);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
