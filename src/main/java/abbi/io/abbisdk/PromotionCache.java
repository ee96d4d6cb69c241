/*
 * Holds the SDK's in-memory promotions, element items, screen data and event lists and hybrid
 * steps in one lazily created shared instance. Setters keep the caller's list itself rather than a
 * copy, so later changes to that list show through the getters. Lookups scan linearly and return
 * the first match.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton cache of promotions and related lists.
 */
public class PromotionCache {
    @Nullable
    private static PromotionCache instance;

    @Nullable
    private ArrayList<WMPromotionObject> promotions;
    @Nullable
    private List<ElementItem> items;
    @Nullable
    private List<ScreenItem> dataList;
    @Nullable
    private List<ScreenItem> eventList;
    /**
     * Starts as an empty list, unlike the other lists, which stay null until set.
     */
    private ArrayList<BubbleInfo> hybridSteps = new ArrayList<>();

    @NonNull
    public static PromotionCache getInstance() {
        // Created on the first call and returned unchanged afterwards.
        if(instance==null) {
            instance = new PromotionCache();
        }

        return instance;
    }

    @Nullable
    public ElementItem findItemByName(@Nullable String label) {
        // Matching is exact and case-sensitive on the title; a null label or unset list returns
        // null. Items are read as ScreenItem, so ElementItem is a ScreenItem subtype.
        if(label == null )return null;

        if(items!=null) {
            for (int i = 0; i < items.size(); i++) {
                ScreenItem item = items.get(i);
                if (item != null && item.getTitle() != null && item.getTitle().equals(label)) {
                    return items.get(i);
                }
            }
        }
        return null;
    }

    @Nullable
    public WMPromotionObject findPromotion(long id) {
        // Returns null when no list is set; otherwise the first promotion whose id equals the
        // argument.
        if(promotions==null) return null;

        for (WMPromotionObject promotion: promotions) {
            if(promotion.getPromotionId()==id) {
                return promotion;
            }
        }
        return null;
    }

    /**
     * Replaces only the first entry with the same id, in place; if the list is unset or no id
     * matches, nothing is added or changed.
     */
    public void updatePromotion(WMPromotionObject promotion) {
        if(promotions == null) return;

        for (int i = 0; i < promotions.size(); i++) {
             if (promotions.get(i).getPromotionId()==promotion.getPromotionId()) {
                 promotions.set(i, promotion);
                 break;
             }
        }
    }


    public void setPromotions(@Nullable ArrayList<WMPromotionObject> value) {
        this.promotions = value;
    }

    public void setItems(@Nullable List<ElementItem> value) {
        this.items = value;
    }

    @Nullable
    public ArrayList<WMPromotionObject> getPromotions() {
        return promotions;
    }

    public void setHybridSteps(ArrayList<BubbleInfo> steps) {
        hybridSteps = steps;
    }

    public void setDataList(List<ScreenItem> dataList) {
        this.dataList=dataList;
    }

    @Nullable
    public List<ElementItem> getItems() {
        return items;
    }

    public void setEventList(List<ScreenItem> json) {
        this.eventList = json;
    }

    @Nullable
    public List<ScreenItem> getDataList() {
        return dataList;
    }

    @Nullable
    public List<ScreenItem> getEventList() {
        return eventList;
    }

    public ArrayList<BubbleInfo> getHybridSteps() {
        return hybridSteps;
    }
}
