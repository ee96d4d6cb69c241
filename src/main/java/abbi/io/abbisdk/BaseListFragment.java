/*
 * Shared base for power-mode list fragments. Each fragment shows a vertical container holding an
 * empty-state text and a list, and whether items is empty decides which of the two is visible.
 * Search text is forwarded to the adapter as a filter. Subclasses fill items and adapter and call
 * setupContainer before refreshVisibility, so the two views are added to the container. They
 * refresh again when the event bus delivers the power-user-mode start key. The selection map and
 * listener fields are shared state that subclasses use.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.List;

public class BaseListFragment extends Fragment implements EventBus.BusListener, SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {
    /**
     * Read from the "state" argument in onCreate; stays 0 when no arguments are supplied.
     */
    protected int state;
    @Nullable
    protected ElementListAdapter adapter;

    protected Context context;

    @Nullable
    protected List<? extends ScreenItem> items;

    @Nullable
    protected TextView emptyView;

    @Nullable
    protected ListView listView;

    @Nullable
    protected LinearLayout container;

    /**
     * Maps item ids to their selection state; subclasses read and change it.
     */
    protected HashMap<Long, Boolean> selectedItems = new HashMap<>();

    @Nullable
    protected PromotionsFragment.ItemSelectionListener listener;

    /**
     * Creates the empty view and list view on the first call and appends them to the container.
     * Subclasses attach their adapter to listView only after the first call.
     */
    protected void refreshVisibility() {
        // The views must exist before their visibility is set. With items null or empty, the list
        // is hidden and the text is shown.
        setupEmptyView();
        if (items == null || items.isEmpty()) {
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onEvent(String key, Bundle bundle) {
        switch (key) {
            // Refreshes when power user mode starts, reusing the list view created earlier.
            case "walkme.sdk.START_POWER_USER_MODE":
                refreshVisibility();
                break;
        }
    }


    protected void setupContainer() {
        this.container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);
    }

    protected void setupEmptyView() {
        // Skips rebuilding only when both views exist and the text already has a parent. Without a
        // container the text never gets a parent, so each call builds new views.
        if (emptyView != null && listView != null && emptyView.getParent() != null) {
            return;
        }
        emptyView = new TextView(context);
        emptyView.setText("\nNothing here yet");
        emptyView.setTextSize(20);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(Color.parseColor(DialogTheme.secondaryTextColor));
        listView = new ListView(context);
        listView.setDivider(new ColorDrawable(Color.parseColor(DialogTheme.dividerColor)));
        listView.setDividerHeight(2);
        if (this.container != null) {
            container.addView(emptyView);
            container.addView(listView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (getArguments() != null) {
            state = getArguments().getInt("state");
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter != null) {
            // Null and empty queries both become an empty filter string.
            if (TextUtils.isEmpty(query)) {
                adapter.filter("");
            } else {
                adapter.filter(query);
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns true without acting, because filtering already happens on every text change.
        return true;
    }
}
