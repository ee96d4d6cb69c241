/*
 * Shows the cached event list with a checkbox per row and keeps a map of selected ids. After each
 * tap it reports the selection count to an optional listener. onCreate loads items, builds the
 * container and list through the base class, then attaches a ScreenCheckAdapter that receives the
 * same selectedItems map. getSelectedIds and getSelectedNames read that map for the caller. Item
 * ids must parse as long values; a non-numeric id throws NumberFormatException on tap or in
 * getSelectedNames.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectableListFragment extends BaseListFragment implements EventBus.BusListener, SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {
    private @Nullable
    PromotionsPagerAdapter.SelectionListener selectionListener;

    /**
     * Toggles the tapped row. An absent id becomes true, a true id is removed, and a false id
     * becomes true. For example, tapping id 7 twice adds 7 and then removes it, reporting counts 1
     * and then 0. When items or the row is null, the id defaults to 0.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            boolean selected = true;
            Long id2 = 0L;
            if (items != null && items.get(position) != null) {
                String id1 = items.get(position).getId();
                id2 = Long.parseLong(id1);
            }
            if (selectedItems.containsKey(id2)) {
                Boolean selectedState = selectedItems.get(id2);
                if (selectedState) {
                    selectedItems.remove(id2);
                } else {
                    selectedItems.put(id2, true);
                }
                selected = !selectedState;
            } else {
                selectedItems.put(id2, true);
            }
            // Sets the checkbox directly on the tapped row view instead of refreshing the whole
            // list.
            CheckBox box = view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
            box.setChecked(selected);
            if (selectionListener != null) {
                // Reports the map size after the toggle.
                selectionListener.onSelectionChanged(selectedItems.size());
            }
        }
    };

    private void setupAdapter() {
        if (items != null) {
            // Gives the adapter the same selectedItems map this fragment toggles.
            adapter = new ScreenCheckAdapter(context, (List<ScreenItem>) items, selectedItems);
        }
        if (listView != null) {
            if (adapter != null) {
                listView.setAdapter(adapter);
            }

            listView.setOnItemClickListener(itemClickListener);
        }
    }


    public void setSelectionListener(PromotionsPagerAdapter.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Collects the ids whose value is true into a primitive array, in the HashMap's iteration
     * order, which is not fixed. For example, the map {3=true, 9=false} gives [3].
     */
    public long[] getSelectedIds() {
        ArrayList<Long> selectedIds = new ArrayList<>();
        for (Map.Entry<Long, Boolean> entry : selectedItems.entrySet()) {
            if (entry.getValue()) {
                selectedIds.add(entry.getKey());
            }
        }

        long[] selection = new long[selectedIds.size()];
        for (int i = 0; i < selection.length; i++) {
            selection[i] = selectedIds.get(i);
        }
        return selection;
    }

    /**
     * Builds an id-to-title lookup from all items, then keeps only the selected ids. A selected id
     * that is no longer in items maps to null.
     */
    public HashMap<Long, String> getSelectedNames() {
        HashMap<Long, String> listNames = new HashMap<>();
        if (items != null) {
            for (ScreenItem item : items) {
                listNames.put(Long.parseLong(item.getId()), item.getTitle());
            }
        }
        HashMap<Long, String> selectedNames = new HashMap<>();

        for (Map.Entry<Long, Boolean> entry : selectedItems.entrySet()) {
            if (entry.getValue()) {
                selectedNames.put(entry.getKey(), listNames.get(entry.getKey()));
            }
        }
        return selectedNames;

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        try {
            listener = (PromotionsFragment.ItemSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            listener = (PromotionsFragment.ItemSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the cache's event list, not the element list that ItemListFragment shows.
        items = PromotionCache.getInstance().getEventList();

        setupContainer();
        refreshVisibility();
        setupAdapter();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (this.container == null) {
            return new View(getContext());
        }
        return this.container;
    }
}
