/*
 * Shows a full-screen power-mode activity whose content depends on an integer mode read from the
 * launching intent: 1 preview, 2 simulate, 3 app info and 5 captured items. onCreate reads the
 * mode, builds the search view and then, through registerIcons, requests six icons and builds the
 * window: a main layout (wrapped in a filter drawer for modes 1 and 2), a toolbar and the status
 * bar colour. The mode's content is added when onCreateOptionsMenu first runs, as a tabbed
 * ViewPager or a single fragment in the main layout. The search view's query listener is
 * re-pointed at whichever fragment is visible, and filter drawer selections go to the promotions
 * fragment. Selections and back presses post a Bundle carrying the mode to the EventBus under
 * string keys; the selection callbacks also finish the activity.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.R;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.DialogTheme;
import abbi.io.abbisdk.IconKeys;
import abbi.io.abbisdk.WalkMeLogger;
import abbi.io.abbisdk.PromoStore;
import abbi.io.abbisdk.TabsPagerAdapter;
import abbi.io.abbisdk.ElementItem;
import abbi.io.abbisdk.PromotionsPagerAdapter;
import abbi.io.abbisdk.ScreenItem;
import abbi.io.abbisdk.AppInfoFragment;
import abbi.io.abbisdk.ItemListFragment;
import abbi.io.abbisdk.SelectableListFragment;
import abbi.io.abbisdk.PromotionsFragment;
import abbi.io.abbisdk.CampaignsListFragment;
import abbi.io.abbisdk.CampaignFilterDrawer;
import abbi.io.abbisdk.CampaignSearchView;
import abbi.io.abbisdk.ImageLoader;
import abbi.io.abbisdk.IconHolder;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * PromotionsFragment calls back into onElementChosen, onScreenChosen and onPromotionsChosen
 * through the listener interface implemented here.
 */
public class WMPromotionsActivity extends AppCompatActivity implements PromotionsFragment.ItemSelectionListener {

    /**
     * Vertical root layout with the id R.id.abbi_walk_power_mode_main_activity_layout. The toolbar
     * and pager are added to it, and modes 3 and 1 use that id as the fragment container.
     */
    @Nullable
    private LinearLayout mainLayout;

    /**
     * Created in onCreate, before any menu or content exists. It serves as the search item's
     * action view, and its query listener is reassigned whenever the visible fragment changes.
     */
    @Nullable
    private CampaignSearchView searchView;

    @Nullable
    private Toolbar toolbar;

    /**
     * Menu items stay null until onCreateOptionsMenu runs. The filter item exists only in modes 1
     * and 2, and the simulate item only in mode 2.
     */
    @Nullable
    private MenuItem searchMenuItem;

    @Nullable
    private MenuItem simulateMenuItem;

    @Nullable
    private MenuItem filterMenuItem;

    /**
     * Each holder is passed to ImageLoader.loadIcon in registerIcons, and its bitmap is read
     * later, whenever a toolbar or menu icon is built from it.
     */
    @Nullable
    private IconHolder expandedIcon;

    @Nullable
    private IconHolder collapsedIcon;

    @Nullable
    private IconHolder searchIcon;

    @Nullable
    private IconHolder navigationIcon;

    /**
     * Mode taken from the "activity_state" extra, defaulting to 0. Values other than 1, 2, 3 and 5
     * give a toolbar with no title and no content.
     */
    private int state;

    @Nullable
    private ViewPager viewPager;

    /**
     * Assigned only by setupPromotionsPager (mode 2). Mode 5 keeps its TabsPagerAdapter in a
     * local, so a non-null value here means the promotions pager is in use.
     */
    @Nullable
    private PagerAdapter pagerAdapter;

    /**
     * Set only by setupDrawer (modes 1 and 2); while it is null, back presses and the filter item
     * ignore the drawer.
     */
    @Nullable
    private DrawerLayout drawerLayout;

    @Nullable
    private IconHolder filterIcon;

    @Nullable
    private IconHolder filterActiveIcon;

    /**
     * Set only in preview mode. When it is non-null, filter selections go to it instead of page 0
     * of the pager.
     */
    @Nullable
    private PromotionsFragment filterFragment;

    /**
     * From the "is_allow_to_edit" extra, defaulting to true, and passed to TabsPagerAdapter.
     */
    private boolean allowEdit;

    /**
     * Ensures showContent runs once per activity instance even if the options menu is created
     * again.
     */
    private boolean contentShown;

    /**
     * The holders must exist before initViews, because setupToolbar's delayed task reads
     * navigationIcon. Any exception from loading, parsing a theme colour or building views is
     * caught and discarded, so later steps in the block are skipped silently.
     */
    private void registerIcons() {
        try {
            this.expandedIcon = new IconHolder();
            this.collapsedIcon = new IconHolder();
            this.searchIcon = new IconHolder();
            this.navigationIcon = new IconHolder();
            this.filterIcon = new IconHolder();
            this.filterActiveIcon = new IconHolder();
            ImageLoader.getInstance().loadIcon(IconKeys.expandedIcon, this.expandedIcon);
            ImageLoader.getInstance().loadIcon(IconKeys.collapsedIcon, this.collapsedIcon);
            ImageLoader.getInstance().loadIcon(IconKeys.searchIcon, this.searchIcon);
            ImageLoader.getInstance().loadIcon(IconKeys.navigationIcon, this.navigationIcon);
            ImageLoader.getInstance().loadIcon(IconKeys.filterIcon, this.filterIcon);
            ImageLoader.getInstance().loadIcon(IconKeys.filterActiveIcon, this.filterActiveIcon);
            initViews();
        } catch (Exception e) {

        }
    }

    /**
     * Branches on the field this.state, not on the parameter. The parameter is used only in the
     * preview fragment's arguments, and the one caller passes the same value. For example, mode 2
     * builds the pager and then attaches the promotions adapter to it.
     */
    private void showContent(int state) {
        FragmentTransaction transaction;
        switch (this.state) {
            case 5: // captured items
                // setupViewPager must come first, because both pager setups attach their adapter
                // to the viewPager it creates.
                setupViewPager();
                setupFragmentPager();
                break;
            case 2: // simulate
                setupViewPager();
                setupPromotionsPager();
                break;
            case 3: // app info
                // Skips the add when a fragment already occupies the container, such as one
                // restored by the fragment manager, so that two copies are never stacked.
                if (getSupportFragmentManager().findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout) == null) {
                    transaction = getSupportFragmentManager().beginTransaction().
                            add(R.id.abbi_walk_power_mode_main_activity_layout, new AppInfoFragment(), "");
                    transaction.commit();
                }
                break;
            case 1: // preview
                // Whatever fragment sits in the container is cast to PromotionsFragment. One is
                // created with the mode in its "state" argument only if the container is empty.
                this.filterFragment = (PromotionsFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout);
                if (this.filterFragment == null) {
                    this.filterFragment = new PromotionsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("state", state);
                    filterFragment.setArguments(bundle);
                    transaction = getSupportFragmentManager().beginTransaction().
                            add(R.id.abbi_walk_power_mode_main_activity_layout, this.filterFragment);
                    transaction.commit();
                }
                // Search queries in preview mode always go to this single fragment.
                if (this.searchView != null) {
                    searchView.setOnQueryTextListener(this.filterFragment);
                }
                break;
            default:
        }
    }

    /**
     * CampaignFilterDrawer wraps the given layout, and its DrawerLayout becomes the content view
     * with the drawer on the right. On each selection change the filter icon becomes the plain
     * icon when nothing is selected and the active icon otherwise. The selection is then applied
     * to the preview fragment or to page 0 of the promotions pager. Exceptions are logged, not
     * thrown.
     */
    private void setupDrawer(@NonNull LinearLayout view) {
        try {
            CampaignFilterDrawer campaignFilterDrawer = new CampaignFilterDrawer(this, view);
            this.drawerLayout = campaignFilterDrawer.getDrawerLayout();
            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT;
            setContentView(this.drawerLayout, params);
            campaignFilterDrawer.setSelectionListener(new CampaignFilterDrawer.FilterSelectionListener() {
                @Override
                public void onSelectionChanged(@NonNull ArrayList<String> selected) {
                    if (filterMenuItem != null) {
                        if (selected.isEmpty()) {
                            if (filterIcon != null) {
                                filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
                            }
                        } else {
                            if (filterActiveIcon != null) {
                                filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterActiveIcon.getBitmap()));
                            }
                        }
                    }
                    // The preview fragment takes priority. In simulate mode filterFragment is
                    // null, so the pager's first page, which must be a PromotionsFragment,
                    // receives the filter.
                    if (filterFragment != null) {
                        filterFragment.applyFilter(selected);
                    } else if (pagerAdapter != null && viewPager != null) {
                        PromotionsFragment promotionsFragment =
                                (PromotionsFragment) pagerAdapter.instantiateItem(viewPager, 0);
                        promotionsFragment.applyFilter(selected);
                    }
                }
            });
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to create filter view" + e.getMessage());
        }
    }

    /**
     * requestWindowFeature must run before setContentView, which happens inside setupMainLayout.
     * The toolbar is then added to mainLayout, which therefore has to exist first.
     */
    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupMainLayout();
        setupToolbar();
        configureStatusBar();
    }

    /**
     * Applies only on API 21 and above. Color.parseColor throws IllegalArgumentException for a
     * malformed theme string, and registerIcons' catch absorbs it.
     */
    private void configureStatusBar(){
        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(DialogTheme.statusBarColor));
        }
    }

    /**
     * Builds the toolbar, titles it by mode and installs it as the support action bar, so
     * onCreateOptionsMenu fills it. The navigation button calls onBackPressed, so it closes an
     * open drawer first, just like the hardware back key.
     */
    @NonNull
    private void setupToolbar() {
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.toolbar = new Toolbar(this);
        toolbar.setId(R.id.abbi_walk_power_mode_searchtoolbar);
        toolbar.setBackgroundColor(Color.parseColor(DialogTheme.toolbarColor));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setLayoutParams(relativeLayoutParams);
        // The navigation icon is applied 10 ms later on the main thread, reading the holder's
        // bitmap then rather than now; the null check covers a holder that is still missing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null && navigationIcon != null) {
                    toolbar.setNavigationIcon( new BitmapDrawable(getResources(), navigationIcon.getBitmap()));
                }
            }
        }, 10);

        // Mode 1 gives "Preview" and mode 5 gives "Captured Items"; any mode not listed leaves the
        // title unset.
        switch (state) {
            case 1:
                toolbar.setTitle("Preview");
                break;
            case 2:
                toolbar.setTitle("Simulate");
                break;
            case 3:
                toolbar.setTitle("App Info");
                break;
            case 5:
                toolbar.setTitle("Captured Items");
                break;
        }
        ViewCompat.setElevation( toolbar, 1.0f );
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Added right after setupMainLayout, so the toolbar is the first child and sits above the
        // pager that showContent appends later.
        if (this.mainLayout != null) {
            mainLayout.addView(toolbar);
        }
    }

    /**
     * The fixed id makes this layout the container for fragments added in showContent. Modes 1 and
     * 2 hand it to the drawer, which sets the content view. Other modes set it directly with
     * full-size params.
     */
    private void setupMainLayout() {
        this.mainLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams linearLayoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(0xFFFFFFFF);
        mainLayout.setId(R.id.abbi_walk_power_mode_main_activity_layout);
        // simulate and preview screens host the filter drawer
        if (state == 2 || state == 1) {
            setupDrawer(mainLayout);
        } else {
            mainLayout.setLayoutParams(linearLayoutParams);
            setContentView(mainLayout);
        }
    }

    /**
     * Collapsing the search view gives a blue toolbar with the collapsed icon, and expanding it
     * gives a white toolbar with the expanded icon. setHeaderStyle changes the simulate item's
     * icon only in mode 2. Runs each time the menu is created.
     */
    private void setupSearchListeners() {
        if (this.searchView != null) {
            searchView.setOnSearchViewCollapsedEventListener(new CampaignSearchView.SearchCollapsedListener() {
                @Override
                public void onSearchViewCollapsed() {
                    if (collapsedIcon != null) {
                        setHeaderStyle(Color.parseColor("#FF0084FF"),
                                new BitmapDrawable(WMPromotionsActivity.this.getResources(),
                                collapsedIcon.getBitmap()));
                    }
                }
            });
            searchView.setOnSearchViewExpandedEventListener(new CampaignSearchView.SearchExpandedListener() {
                @Override
                public void onSearchViewExpanded() {
                    if (expandedIcon != null) {
                        setHeaderStyle(Color.WHITE, new BitmapDrawable(WMPromotionsActivity.this.getResources(),
                                expandedIcon.getBitmap()));
                    }
                }
            });
        }
    }

    /**
     * Called in onCreate before registerIcons, so the search view exists by the time showContent
     * binds a query listener to it.
     */
    private void createSearchView() {
        this.searchView = new CampaignSearchView(this);
        searchView.setQueryHint("Search Campaigns");
        searchView.setSubmitButtonEnabled(false);
    }

    /**
     * Wraps a new ViewPager in a full-size vertical layout and appends it to mainLayout. The pager
     * needs a fixed id because fragment pager adapters use the container id to tag their
     * fragments. Tab styling errors are logged, and the pager is still added without tabs.
     */
    private void setupViewPager() {
        LinearLayout linearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams layParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(layParams);

        this.viewPager = new ViewPager(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(layoutParams);
        viewPager.setId(R.id.abbi_walk_power_mode_view_pager);
        try {
            TabLayout tabLayout = new TabLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tabLayout.setBackgroundColor(Color.parseColor(DialogTheme.toolbarColor));
            tabLayout.setLayoutParams(lp);
            // Kept in its own try so that a failed text colour still leaves the indicator colour
            // set and the tabs attached.
            try {
                tabLayout.setTabTextColors(Color.parseColor(DialogTheme.tabTextColor), Color.parseColor(DialogTheme.tabTextColor));
            } catch (Throwable e) {
                WalkMeLogger.logError(e.getMessage());
            }
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(DialogTheme.tabIndicatorColor));
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.height = ViewPager.LayoutParams.WRAP_CONTENT;
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.TOP;
            // A TabLayout added as a direct child of a ViewPager binds itself to that pager when
            // attached, so no explicit setupWithViewPager call is needed.
            viewPager.addView(tabLayout, params);
        } catch (Throwable e) {
            WalkMeLogger.logError(e.getMessage());
        }
        linearLayout.addView(viewPager);
        if (this.mainLayout != null) {
            this.mainLayout.addView(linearLayout);
        }
    }

    /**
     * Page 0 of the captured-items tabs is treated as an ItemListFragment and every other page as
     * a CampaignsListFragment. Search follows the selected page.
     */
    private void setupFragmentPager() {
        final TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager(),
                allowEdit);
        if (this.viewPager != null) {
            viewPager.setAdapter(adapter);
        }
        // Runs even when viewPager is null, where it only refreshes an adapter nothing displays.
        adapter.notifyDataSetChanged();

        final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (searchView != null) {
                    searchView.setOnQueryTextListener(position == 0 ?
                            (ItemListFragment) adapter.instantiateItem(viewPager, position) :
                            (CampaignsListFragment) adapter.instantiateItem(viewPager, position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        if (this.viewPager != null) {
            viewPager.addOnPageChangeListener(listener);
            // A newly added listener is not called for the page that is already current, so the
            // first binding is posted to run after the pager is set up. For example, current item
            // 0 binds search to the item list.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (viewPager != null) {
                        listener.onPageSelected(viewPager.getCurrentItem());
                    }
                }
            });
        }
    }

    /**
     * Page 0 is a PromotionsFragment and shows the filter item; other pages are
     * SelectableListFragments and hide it. simulateSelectedGoals relies on this layout, reading
     * page 1 as the goals list.
     */
    private void setupPromotionsPager() {
        this.pagerAdapter = new PromotionsPagerAdapter(getSupportFragmentManager());
        if (this.viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
        }
        pagerAdapter.notifyDataSetChanged();

        final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    if (searchView != null && pagerAdapter != null) {
                        searchView.setOnQueryTextListener(
                                (PromotionsFragment) pagerAdapter.instantiateItem(viewPager,
                                        position));
                    }

                    // The search binding above still runs when the menu is not yet built; only the
                    // filter visibility is skipped.
                    if (filterMenuItem == null) {
                        return;
                    }

                    filterMenuItem.setVisible(true);
                } else {
                    if (searchView != null && pagerAdapter != null) {
                        searchView.setOnQueryTextListener(
                                (SelectableListFragment) pagerAdapter.instantiateItem(viewPager,
                                        position));
                    }

                    if (filterMenuItem == null) {
                        return;
                    }

                    filterMenuItem.setVisible(false);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        if (this.viewPager != null) {
            viewPager.addOnPageChangeListener(listener);
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (viewPager != null) {
                        listener.onPageSelected(viewPager.getCurrentItem());
                    }
                }
            });
        }
    }

    /**
     * Reads selected promotion ids from page 0 and goal ids from page 1 and acts only if either is
     * non-empty. For example, 0 promotions and 2 goals finish with an empty promotions array and
     * both goals. If both are empty, nothing happens and the activity stays open.
     */
    private void simulateSelectedGoals() {
        if (pagerAdapter != null) {
            PromotionsFragment promotionsFragment =
                    (PromotionsFragment) pagerAdapter.instantiateItem(viewPager, 0);
            SelectableListFragment selectableListFragment =
                    (SelectableListFragment) pagerAdapter.instantiateItem(viewPager, 1);
            if (selectableListFragment.getSelectedIds().length > 0 ||
                    promotionsFragment.getSelectedPromotionIds().length > 0) {
                finishWithPromotionsAndGoals(promotionsFragment.getSelectedPromotionIds(),
                        selectableListFragment.getSelectedIds());

                // finish only schedules closing the activity, so the goal names are still saved
                // after the event is posted.
                PromoStore.getInstance().saveMap(PromoStore.defaultPrefsName,
                        PromoStore.sdkPrefsName,
                        "POWER_MODE_SIMULATE_GOALS_NAMES",
                        selectableListFragment.getSelectedNames());
            }
        }
    }

    /**
     * Posts to the UI thread so callers on any thread can use it. The toolbar colour always
     * changes, but the icon goes to the simulate item only in mode 2.
     */
    public void setHeaderStyle(final int color, final Drawable icon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null) {
                    toolbar.setBackgroundColor(color);
                }
                if (state == 2) {
                    if (simulateMenuItem != null) {
                        simulateMenuItem.setIcon(icon);
                    }
                }
            }
        });
    }

    /**
     * Finishes the activity, then posts the element title and the mode 200 ms later on the main
     * thread. Exceptions are logged.
     */
    @Override
    public void onElementChosen(@NonNull final ElementItem element) {
        try {
            finish();
            final Bundle bundle = new Bundle();
            bundle.putString("element", element.getTitle());
            bundle.putInt("state", state);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", bundle);
                }
            }, 200);
            WalkMeLogger.logDebug("Start Find Element for: " + element);
        } catch (Exception e) {
            WalkMeLogger.logError("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as onElementChosen, but with the screen id and the recapture key.
     */
    @Override
    public void onScreenChosen(@NonNull final ScreenItem screen) {
        try {
            finish();
            final Bundle bundle = new Bundle();
            bundle.putString("screen", screen.getId());
            bundle.putInt("state", state);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", bundle);
                }
            }, 200);
        } catch (Exception e) {
            WalkMeLogger.logError("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Catches only Error, so an Exception thrown here reaches the caller.
     */
    public void setToolbarTitle(String title) {
        try {
            if (toolbar != null) {
                toolbar.setTitle(title);
            }
        } catch (Error e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Unlike the element and screen callbacks, the event is posted at once, with no delay.
     */
    @Override
    public void onPromotionsChosen(long[] promotions) {
        try {
            finish();
            final Bundle bundle = new Bundle();
            bundle.putLongArray("promotions", promotions);
            bundle.putInt("state", state);
            EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", bundle );
        } catch (Exception e) {
            WalkMeLogger.logError("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts the same event key as onPromotionsChosen, with the selected goal ids added under
     * "goals".
     */
    public void finishWithPromotionsAndGoals(long[] promotions, long[] goals) {
        try {
            finish();
            final Bundle bundle = new Bundle();
            bundle.putLongArray("promotions", promotions);
            bundle.putInt("state", state);
            bundle.putLongArray("goals", goals);
            EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", bundle );
        } catch (Exception e) {
            WalkMeLogger.logError("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    /**
     * The first back press closes an open right-hand drawer. Otherwise the activity posts the gone
     * event with the mode before the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null &&
                drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            final Bundle bundle = new Bundle();
            bundle.putInt("state", state);
            EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE", bundle);
            super.onBackPressed();
        }
    }

    /**
     * The extras are read before any view is built, because every later step branches on state.
     * requestWindowFeature is also called here, ahead of initViews' own call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Intent intent = getIntent();
        state = intent.getIntExtra("activity_state", 0);
        allowEdit = intent.getBooleanExtra("is_allow_to_edit",
                true);
        createSearchView();
        registerIcons();
    }

    /**
     * Mode 3 adds no items. Mode 1 gets search and filter, mode 2 gets search, filter and
     * simulate, and modes 5 and 0 get search only. Content is shown after the items exist, so the
     * promotions pager's posted first selection can find filterMenuItem.
     */
    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        if (state != 3) {
            this.searchMenuItem = menu.add(Menu.NONE,
                    123, Menu.NONE, "Search");
            if (searchIcon != null) {
                searchMenuItem.setIcon(new BitmapDrawable(getResources(), searchIcon.getBitmap()));
            }
            // COLLAPSE_ACTION_VIEW shows the search view as an icon that expands when tapped,
            // which fires the expand and collapse listeners set just below.
            searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchMenuItem.setActionView(searchView);
            setupSearchListeners();

            if (state == 2 || state == 1) {
                this.filterMenuItem = menu.add(Menu.NONE,
                        R.id.abbi_walk_power_mode_filter_toolbar_icon, Menu.NONE, "Filter");
                if (filterIcon != null) {
                    filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
                }
                filterMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            if (state == 2) {
                this.simulateMenuItem = menu.add(Menu.NONE,
                        R.id.abbi_walk_power_mode_simulate_toolbar_icon, Menu.NONE, "Simulate");
                if (collapsedIcon != null) {
                    simulateMenuItem.setIcon(new BitmapDrawable(getResources(), collapsedIcon.getBitmap()));
                }
                simulateMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        // The content is added the first time the menu is created, for the four known modes only.
        if (!contentShown && (state == 1 || state == 2
                || state == 3 || state == 5)) {
            contentShown = true;
            showContent(state);
        }

        return true;
    }

    /**
     * The simulate item submits the selections, and the filter item opens the right-hand drawer.
     * The search item (id 123) and all others fall through to the superclass, whose result is
     * returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.abbi_walk_power_mode_simulate_toolbar_icon) {
            simulateSelectedGoals();
        } else if (id == R.id.abbi_walk_power_mode_filter_toolbar_icon) {
            if (drawerLayout != null) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
