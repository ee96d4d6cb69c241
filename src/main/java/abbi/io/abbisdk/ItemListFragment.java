/*
 * Lists cached screen elements and reports a tapped element to the host activity. The host must
 * implement the item-selection listener, or attaching throws. onCreate loads the items, builds the
 * container and views through the base class, and only then attaches a ScreenElementsAdapter and
 * the click handler.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import java.util.List;

public class ItemListFragment extends BaseListFragment implements EventBus.BusListener, SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {

    /**
     * Taps map to items by position. Rows whose id is null or "-1" are not passed to the listener.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (items != null) {
                ElementItem item = (ElementItem) items.get(position);
                if (listener != null && item.getId() != null && !item.getId().equals("-1")) {
                    listener.onElementChosen((ElementItem) items.get(position));
                }
            }
        }
    };

    private void setupAdapter() {
        if (items != null) {
            adapter = new ScreenElementsAdapter(context, items);
        }
        if (listView != null) {
            if (adapter != null) {
                listView.setAdapter(adapter);
            }

            listView.setOnItemClickListener(itemClickListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        try {
            // Both onAttach overloads rethrow a ClassCastException when the host does not
            // implement the listener, so attaching to an unsuitable activity fails right away.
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
        // Items are read once from the cache when the fragment is created.
        this.items = PromotionCache.getInstance().getItems();
        setupContainer();
        refreshVisibility();
        setupAdapter();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Placeholder view for the case where onCreate did not build the container.
        if (this.container == null) {
            return new View(getContext());
        }
        return this.container;
    }
}
