package abbi.io.abbisdk;

import androidx.annotation.Nullable;

/**
 * List item that wraps an ElementInfo, which may be null.
 */
public class ElementItem extends ScreenItem {

    @Nullable
    private ElementInfo element;

    public ElementItem(@Nullable ElementInfo element) {
        this.element = element;
    }

    @Nullable
    public ElementInfo getElement() {
        return element;
    }
}
