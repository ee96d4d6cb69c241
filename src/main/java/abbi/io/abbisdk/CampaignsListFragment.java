/*
 * Shows the cached screen items in the list built by the base class and reports taps to the host
 * activity. onAttach keeps the context and casts it to the selection listener. onCreate reads the
 * edit flag, takes the list from PromotionCache, then builds the container, visibility and adapter
 * in that order. onCreateView only hands back the container built there.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

/**
 * The screens page of the captured items: the captured screens, and, when editing is allowed
 * ("isAllowToEdit" argument, true by default), a tap picks a screen to capture again.
 */
public class CampaignsListFragment extends BaseListFragment implements EventBus.BusListener, SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {
    /**
     * When false, every tap is ignored, so the list is read-only.
     */
    private boolean allowEdit = true;

    /**
     * Rows with a null ID or the ID "-1" are not reported to the listener.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (items != null && allowEdit) {
                ScreenItem item = items.get(position);
                if (listener != null && item.getId() != null && !item.getId().equals("-1")) {
                    listener.onScreenChosen(item);
                }
            }
        }
    };

    /**
     * A new adapter is made only when items exist; the click listener is attached whenever the
     * list view exists, adapter or not.
     */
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

    /**
     * The host activity must implement PromotionsFragment.ItemSelectionListener.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            listener = (PromotionsFragment.ItemSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PromotionsFragment.ItemSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            allowEdit = getArguments().getBoolean("isAllowToEdit", true);
        }
        // The items are loaded before the container and adapter are set up, since setupAdapter
        // builds its adapter from them.
        this.items = PromotionCache.getInstance().getDataList();
        setupContainer();
        refreshVisibility();
        setupAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When no container was built, an empty View stands in so the fragment still has a view.
        if (this.container == null) {
            return new View(getContext());
        }
        return this.container;
    }
}
