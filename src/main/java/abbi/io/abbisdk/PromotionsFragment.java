/*
 * Lists the promotions held by PromotionCache as ScreenItem rows and lets the user filter them and
 * pick or check them. onCreate builds the rows and a ScreenCheckAdapter that is handed
 * selectedItems, the same map the tap handler writes and getSelectedPromotionIds reads.
 * applyFilter rebuilds the rows and the adapter but keeps that map, so checks survive a change of
 * filter. onAttach runs before onCreate in the fragment lifecycle, which is why context and
 * listener are set by the time the adapter is built.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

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
import java.util.List;
import java.util.Map;

/**
 * The campaigns list of the preview (state 1) and simulate (state 2) screens. In preview a tap
 * picks one campaign; in simulate taps check campaigns, read back with getSelectedPromotionIds.
 * The filter drawer narrows the list by type, publish status and custom label.
 */
public class PromotionsFragment extends BaseListFragment implements EventBus.BusListener, SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {

    /**
     * Implemented by the host activity of the power-mode lists.
     */
    public interface ItemSelectionListener {
        void onElementChosen(@NonNull ElementItem element);

        void onScreenChosen(@NonNull ScreenItem screen);

        void onPromotionsChosen(long[] promotions);
    }

    private static final String PUBLISHED = "Published";
    private static final String NOT_PUBLISHED = "Not Published";

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the current items, which applyFilter replaces, so a tap maps to a
            // row of the filtered list. A missing row or id leaves the tap ignored.
            if (items == null || items.get(position) == null || items.get(position).getId() == null) {
                return;
            }
            // buildItems wrote the id with String.valueOf of a long, so it parses back to the same
            // number.
            long promotionId = Long.parseLong(items.get(position).getId());
            if (state == 2) {
                // Simulate: toggles the campaign's check.
                boolean selected = !Boolean.TRUE.equals(selectedItems.get(promotionId));
                if (selected) {
                    selectedItems.put(promotionId, true);
                } else {
                    selectedItems.remove(promotionId);
                }
                // The row's checkbox is set directly so it changes at once, without rebinding the
                // adapter.
                CheckBox box = view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
                if (box != null) {
                    box.setChecked(selected);
                }
            } else if (listener != null) {
                // In any other state, the preview state 1 among them, one tap picks exactly one
                // campaign.
                listener.onPromotionsChosen(new long[]{promotionId});
            }
        }
    };

    /**
     * One row per campaign: id, name, display type, and active when published.
     */
    @NonNull
    private static List<ScreenItem> buildItems(@Nullable List<WMPromotionObject> promotions) {
        // A null input gives an empty list, never null, so callers can test isEmpty without a null
        // check.
        List<ScreenItem> list = new ArrayList<>();
        if (promotions == null) {
            return list;
        }
        for (WMPromotionObject promotion : promotions) {
            if (promotion == null) {
                continue;
            }
            ScreenItem item = new ScreenItem();
            item.setId(String.valueOf(promotion.getPromotionId()));
            item.setTitle(promotion.getName());
            item.setType(getTypeName(promotion));
            // isActive is the published flag; applyFilter maps it to "Published" or "Not
            // Published" by the same rule.
            item.setActive(promotion.isActive());
            list.add(item);
        }
        return list;
    }

    /**
     * The type as the filter drawer names it; both survey classes are "Survey".
     */
    @NonNull
    private static String getTypeName(@NonNull WMPromotionObject promotion) {
        // A promotion with no class gets a name that no drawer entry uses, so it passes the type
        // test only when no type is selected.
        if (promotion.getCls() == null) {
            return "";
        }
        if (promotion.getCls() == PromotionType.PromotionClass.NATIVE_SURVEY) {
            return PromotionType.PromotionClass.SURVEY.getDisplayName();
        }
        return promotion.getCls().getDisplayName();
    }

    /**
     * The adapter is made only when items exist, but the click listener is attached to the list
     * either way.
     */
    private void setupAdapter() {
        if (items != null) {
            adapter = new ScreenCheckAdapter(context, (List<ScreenItem>) items, selectedItems);
        }
        if (listView != null) {
            if (adapter != null) {
                listView.setAdapter(adapter);
            }
            listView.setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Shows only the campaigns that match the drawer's selection. Within each group (types,
     * status, custom labels) a campaign must match one selected entry; a group with nothing
     * selected lets every campaign through. An empty selection shows all campaigns.
     */
    public void applyFilter(@NonNull ArrayList<String> selected) {
        List<String> types = new ArrayList<>();
        List<String> statuses = new ArrayList<>();
        List<Long> labels = new ArrayList<>();
        List<String> typeNames = new ArrayList<>();
        // Every class's display name counts as a type selection, tested after the two status
        // names, so a custom label that shares one of these names is read as a type or status, not
        // as a label.
        for (PromotionType.PromotionClass cls : PromotionType.PromotionClass.values()) {
            typeNames.add(cls.getDisplayName());
        }
        // The bubbles are fetched once, before the loop over selections.
        ArrayList<BubbleInfo> bubbles = PromotionCache.getInstance().getHybridSteps();
        for (String selection : selected) {
            if (PUBLISHED.equals(selection) || NOT_PUBLISHED.equals(selection)) {
                statuses.add(selection);
            } else if (typeNames.contains(selection)) {
                types.add(selection);
            } else if (bubbles != null) {
                // A custom label is selected by its name; its id is the bubble title.
                for (BubbleInfo bubble : bubbles) {
                    // Every bubble with the selected name adds its id, so two bubbles sharing a
                    // name add two ids; a title that is not a number is logged and skipped.
                    if (selection.equals(bubble.getName())) {
                        try {
                            labels.add(Long.parseLong(bubble.getTitle()));
                        } catch (NumberFormatException e) {
                            WalkMeLogger.logError(e.getMessage());
                        }
                    }
                }
            }
        }

        List<WMPromotionObject> filtered = new ArrayList<>();
        ArrayList<WMPromotionObject> promotions = PromotionCache.getInstance().getPromotions();
        if (promotions != null) {
            for (WMPromotionObject promotion : promotions) {
                if (promotion == null) {
                    continue;
                }
                // Example: a selection of "Survey" and "Published" gives types [Survey], statuses
                // [Published] and no labels, so published surveys and published native surveys are
                // shown whatever their labels.
                boolean typeMatch = types.isEmpty() || types.contains(getTypeName(promotion));
                boolean statusMatch = statuses.isEmpty() || statuses.contains(promotion.isActive() ? PUBLISHED : NOT_PUBLISHED);
                boolean labelMatch = labels.isEmpty();
                // A promotion with no labels fails the label test whenever any label is selected.
                if (!labelMatch && promotion.getLabels() != null) {
                    for (Long label : labels) {
                        if (promotion.getLabels().contains(label)) {
                            labelMatch = true;
                            break;
                        }
                    }
                }
                if (typeMatch && statusMatch && labelMatch) {
                    filtered.add(promotion);
                }
            }
        }

        items = buildItems(filtered);
        // The new adapter gets the same selectedItems, so campaigns checked and then filtered out
        // stay checked and are still returned by getSelectedPromotionIds.
        adapter = new ScreenCheckAdapter(context, (List<ScreenItem>) items, selectedItems);
        if (listView != null) {
            listView.setAdapter(adapter);
            // The list and the empty view are always given opposite visibilities.
            listView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The checked campaign ids, in HashMap iteration order.
     */
    public long[] getSelectedPromotionIds() {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Boolean> entry : selectedItems.entrySet()) {
            // Entries whose value is not TRUE are skipped.
            if (Boolean.TRUE.equals(entry.getValue())) {
                ids.add(entry.getKey());
            }
        }
        // The boxed ids are copied into a primitive array because the listener's
        // onPromotionsChosen takes long[].
        long[] selection = new long[ids.size()];
        for (int i = 0; i < selection.length; i++) {
            selection[i] = ids.get(i);
        }
        return selection;
    }

    /**
     * The host activity must implement ItemSelectionListener.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // A host that does not implement the interface fails here, at attach, with a message
            // naming the interface it needs.
            listener = (ItemSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PromotionsFragment.ItemSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // items is built first because setupAdapter creates an adapter only when items is set.
        this.items = buildItems(PromotionCache.getInstance().getPromotions());
        setupContainer();
        refreshVisibility();
        setupAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container, an empty View is returned so the fragment still has a view to show.
        if (this.container == null) {
            return new View(getContext());
        }
        return this.container;
    }
}
