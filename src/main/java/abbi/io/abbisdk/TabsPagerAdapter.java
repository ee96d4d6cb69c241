/*
 * Supplies a two-tab pager. Page 0 is an ItemListFragment titled "ELEMENTS"; page 1 is a
 * CampaignsListFragment titled "SCREENS", which also receives the allowEdit flag given to the
 * constructor.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabsPagerAdapter extends FragmentPagerAdapter {


    private final int pageCount = 2;
    private boolean allowEdit;
    /**
     * Indexed by page position, so it must stay in step with pageCount and createPage.
     */
    private String titles[] = new String[] {"ELEMENTS","SCREENS"};

    public TabsPagerAdapter(FragmentManager fragmentManager, boolean allowEdit) {
        super(fragmentManager);
        this.allowEdit = allowEdit;
    }

    public BaseListFragment createPage(int position){
        BaseListFragment baseListFragment;
        Bundle bundle = new Bundle();
        // Any position other than 0 gives the campaigns page, and each page gets its own "state"
        // argument.
        if (position == 0) {
            baseListFragment = new ItemListFragment();
            bundle.putInt("state", 6);
        } else {
            baseListFragment = new CampaignsListFragment();
            bundle.putBoolean("isAllowToEdit", allowEdit);
            bundle.putInt("state", 7);
        }
        baseListFragment.setArguments(bundle);
        return baseListFragment;
    }


    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the position is already in the
        // manager.
        return createPage(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
