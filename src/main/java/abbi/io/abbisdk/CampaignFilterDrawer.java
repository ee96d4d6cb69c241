/*
 * Builds a filter drawer that slides in from the right around a caller's content view, and reports
 * which filter texts the user has picked. The constructor wraps the content in a DrawerLayout and
 * fills filterItems from counts taken from PromotionCache. It then gives that list and the
 * selectedLabels list to ScreenFilterAdapter. Clicks either toggle entries in selectedLabels or
 * clear it. The selection goes to the FilterSelectionListener only when the drawer closes, as the
 * same list instance the click handler edits.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class CampaignFilterDrawer {

    private Context context;
    private DrawerLayout drawerLayout;
    private ListView listView;
    /**
     * Each pair holds a row key first ("Button", "Title", a campaign type or a color string) and
     * the display text second; the index of a pair is the row position the click handler receives.
     */
    private ArrayList<Pair<String, String>> filterItems = new ArrayList<>();
    /**
     * Holds display texts with their count suffix removed; toggling keeps each text in it at most
     * once.
     */
    private ArrayList<String> selectedLabels;
    private ScreenFilterAdapter filterAdapter;

    /**
     * content is added as a child of the new DrawerLayout, so it must not already have a parent,
     * or addView throws.
     */
    public CampaignFilterDrawer(@NonNull Context context, LinearLayout content) {
        this.context = context;
        this.selectedLabels = new ArrayList<>();

        drawerLayout = new DrawerLayout(this.context);


        DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // RIGHT gravity makes the menu a drawer opening from the right edge; the same params
        // object sizes both the menu and its list.
        layoutParams.gravity = Gravity.RIGHT;

        listView = new ListView(this.context);
        listView.setBackgroundColor(Color.WHITE);

        LinearLayout menuView = new LinearLayout(this.context);
        // A clickable menu takes touches on its empty area instead of letting them reach the
        // content beneath.
        menuView.setClickable(true);
        menuView.setLayoutParams(layoutParams);
        menuView.addView(listView, layoutParams);
        menuView.setOrientation(LinearLayout.VERTICAL);

        // The content must be the first child, because DrawerLayout treats its first child as the
        // main content and later children with gravity as drawers.
        drawerLayout.addView(content, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        drawerLayout.addView(menuView, layoutParams);
        drawerLayout.addDrawerListener(drawerListener);

        // Items are built before the adapter is created, since setupListView hands the already
        // filled list to it.
        buildFilterItems();
        setupListView();
    }

    /**
     * Bubble titles are parsed as numeric label ids and matched against each promotion's label
     * set. For example, promotions labelled {5,7} and {7} with titles "5","7" give [1,2]. A title
     * that is not a number throws NumberFormatException out to buildFilterItems.
     */
    @NonNull
    private int[] countPromotionsByLabel(@NonNull ArrayList<BubbleInfo> labels) {
        ArrayList<WMPromotionObject> promotions = PromotionCache.getInstance().getPromotions();
        int[] labelItemsInPromotions = new int[labels.size()];

        if (promotions == null) {
            return labelItemsInPromotions;
        }

        for (WMPromotionObject promotion: promotions) {
            for (int i = 0; i < labels.size(); i++) {
                if (promotion.getLabels() != null) {
                    if (promotion.getLabels().contains(Long.parseLong(labels.get(i).getTitle()))) {
                        labelItemsInPromotions[i]++;
                    }
                }
            }
        }
        return labelItemsInPromotions;
    }

    /**
     * Only onDrawerClosed acts, so listeners see one update per close rather than one per click.
     */
    @NonNull
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {

        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectedLabels);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * Registered on both the adapter and the ListView, so a click can arrive through either path.
     */
    @NonNull
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, @NonNull View view, int position, long id) {
            try {
                // Row 0 is the "Clear filters" button, as buildFilterItems adds it first.
                if (position == 0) {
                    selectedLabels.clear();
                    // getChildCount covers only the rows currently on screen, so rows scrolled out
                    // of view are not unchecked here.
                    int childCount = listView.getChildCount();

                    for (int i=0; i< childCount; i++) {

                        View childView = listView.getChildAt(i);
                        if (childView.findViewById(R.id.abbi_walk_power_mode_check_box_view) == null) {
                            continue;
                        }
                        CheckBox campaignTypeCheckbox = (CheckBox) listView.getChildAt(i).findViewById(R.id.abbi_walk_power_mode_check_box_view);
                        campaignTypeCheckbox.setChecked(false);
                    }

                    filterAdapter.refreshButtonColor();
                    return;
                }
                // Title rows have no check box and do nothing when clicked.
                if (view.findViewById(R.id.abbi_walk_power_mode_check_box_view) == null) {
                    return;
                }

                String selection = filterItems.get(position).second;
                // Strips the trailing count, which must be the last " (n)" in the text: "Published
                // (3)" gives "Published". indexOf finds the first "(", so a name that itself holds
                // "(" is cut short, and an item with no "(" is used whole.
                int parenIndex = selection.indexOf("(");
                selection = parenIndex > 0 ? selection.substring(0, parenIndex - 1) : selection;

                boolean isChecked = true;

                // A second click on the same text removes it, so each click flips both the list
                // entry and the check box.
                if (selectedLabels.contains(selection)) {
                    selectedLabels.remove(selection);
                    isChecked = false;
                } else {
                    selectedLabels.add(selection);
                }

                CheckBox campaignTypeCheckbox = (CheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
                campaignTypeCheckbox.setChecked(isChecked);
                // Called after every change to the selection so the adapter can reflect the new
                // state of selectedLabels.
                filterAdapter.refreshButtonColor();

            } catch (Exception ex) {
                WalkMeLogger.logError("failed to handle with itemClicked " + ex.getMessage());
            }
        }
    };

    /**
     * Any exception stops the build, leaving only the rows added before it. An empty hybrid step
     * list skips the Custom Labels section.
     */
    private void buildFilterItems() {
        try {
            filterItems.add(new Pair<>("Button", "Clear filters"));
            filterItems.add(new Pair<>("Title", "Campaign Types"));

            int[] countByTypes = countPromotionsByStatusAndType();

            filterItems.add(new Pair<>("WalkThru", "Walk-Thru (" + countByTypes[0] + ")"));
            filterItems.add(new Pair<>("ShoutOut", "ShoutOut (" + countByTypes[1] + ")"));
            filterItems.add(new Pair<>("Launcher", "Launcher (" + countByTypes[2] + ")"));
            filterItems.add(new Pair<>("Survey", "Survey (" + countByTypes[3] + ")"));

            // The Smart Walk-Thru row appears only when at least one such campaign exists; the
            // other type rows always appear, even at zero.
            if (countByTypes[4] > 0) {
                filterItems.add(new Pair<>("SWT", "Smart Walk-Thru (" + countByTypes[4] + ")"));
            }

            filterItems.add(new Pair<>("Title", "Campaign Status"));
            filterItems.add(new Pair<>("#FF00EB97", "Published (" + countByTypes[5] + ")"));
            filterItems.add(new Pair<>("#FFFF6060", "Not Published (" + countByTypes[6] + ")"));

            ArrayList<BubbleInfo> bubbles = PromotionCache.getInstance().getHybridSteps();

            if (!bubbles.isEmpty()) {
                int[] labelCounts = countPromotionsByLabel(bubbles);
                filterItems.add(new Pair<>("Title", "Custom Labels"));

                for (int j = 0; j < bubbles.size(); j++) {
                    // Label rows use the bubble color as their key and its name as text, while
                    // counts are matched by its title.
                    filterItems.add(new Pair<>(bubbles.get(j).getColor(),
                            bubbles.get(j).getName() +
                                    " (" + labelCounts[j] + ")"));
                }
            }
        } catch(Exception ex) {
            WalkMeLogger.logError(ex.getLocalizedMessage());
        }
    }

    private void setupListView() {
        // The adapter is given the same selectedLabels instance the click handler edits.
        filterAdapter = new ScreenFilterAdapter(context, filterItems, selectedLabels);
        filterAdapter.setOnItemClickListener(itemClickListener);
        listView.setAdapter(filterAdapter);
        listView.setDivider(new ColorDrawable(Color.WHITE));
        // A 2 pixel white divider draws white gaps between rows.
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(itemClickListener);
    }

    // Indices 0-4 count campaign types, 5 published and 6 not published campaigns.
    @NonNull
    private int[] countPromotionsByStatusAndType() {

        ArrayList<WMPromotionObject> promotions = PromotionCache.getInstance().getPromotions();
        // An active WALKTHROUGH and an inactive promotion with no class give [1,0,0,0,0,1,1].
        int[] ret = {0, 0, 0, 0, 0, 0, 0};

        if (promotions == null) return ret;

        for (WMPromotionObject promotion : promotions) {
            // Null entries are counted nowhere, neither by status nor by type.
            if (promotion == null) continue;

            if (promotion.isActive()) {
                ret[5]++;
            } else {
                ret[6]++;
            }

            // Status is counted before this check, so a promotion with no class still adds to
            // index 5 or 6.
            if (null == promotion.getCls()) continue;

            // NATIVE_SURVEY and SURVEY share index 3; any other class adds to no type index.
            switch (promotion.getCls()) {
                case WALKTHROUGH:
                    ret[0]++;
                    break;
                case PROMOTION:
                    ret[1]++;
                    break;
                case LAUNCHER:
                    ret[2]++;
                    break;
                case NATIVE_SURVEY:
                case SURVEY:
                    ret[3]++;
                    break;
                case SWT:
                    ret[4]++;
                    break;
            }
        }

        return ret;
    }

    /**
     * The caller must attach this returned view, which now holds the content passed to the
     * constructor.
     */
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public interface FilterSelectionListener {
        void onSelectionChanged(ArrayList<String> selectedItems);
    }
    /**
     * May be null or set at any time; it is read only when the drawer closes.
     */
    @Nullable
    private FilterSelectionListener selectionListener;
    public void setSelectionListener(FilterSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
