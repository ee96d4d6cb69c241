package abbi.io.abbisdk;

import androidx.annotation.Nullable;

/**
 * List item that wraps a CampaignItem, which may be null.
 */
public class ElementItem extends ScreenItem {

    @Nullable
    private CampaignItem element;

    public ElementItem(@Nullable CampaignItem element) {
        this.element = element;
    }

    @Nullable
    public CampaignItem getElement() {
        return element;
    }
}
