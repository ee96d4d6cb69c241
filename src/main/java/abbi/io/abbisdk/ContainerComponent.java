/*
 * Parses a group item's class and children from JSON, then keeps the children in step with the
 * container. toJson writes them back under "children", and setPromotionId and resetState pass down
 * to every child, so a nested container carries the call through its whole subtree.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONObject;

/**
 * A "group" item: a container of child items. Its class ("list", "list-item", "onboarding-list",
 * "onboarding-list-item", "survey-item", "carousel"...) says how it is laid out.
 */
public class ContainerComponent extends PromotionItem {

    @Nullable
    private String containerType;
    @NonNull
    private List<PromotionItem> children;

    public ContainerComponent(@NonNull JSONObject json, long promotionId) {
        super(json, promotionId);
        // optString with a null fallback leaves containerType null when "class" is absent.
        containerType = json.optString("class", null);
        children = parseItems(json, "children", promotionId);
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        // The base class writes the item's own fields first, and the children are added to that
        // same object.
        JSONObject result = super.toJson();
        putItems(result, "children", children);
        return result;
    }

    @Override
    public void resetState() {
        for (PromotionItem child : children) {
            child.resetState();
        }
    }

    @Override
    public void setPromotionId(long promotionId) {
        super.setPromotionId(promotionId);
        for (PromotionItem child : children) {
            child.setPromotionId(promotionId);
        }
    }

    /**
     * The container's class, for example "onboarding-list" or "onboarding-list-item".
     */
    @Nullable
    public String getContainerType() {
        return containerType;
    }

    @NonNull
    public List<PromotionItem> getChildren() {
        return children;
    }
}
