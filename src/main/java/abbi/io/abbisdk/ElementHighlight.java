/*
 * Records the outcome of searching for a campaign element's view. The view is held only weakly, so
 * this result never keeps the view alive by itself. As a result, isFound can become false later,
 * after the view is collected, even if it was true when the result was created.
 */
package abbi.io.abbisdk;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Result of an element lookup: the view that was found, if any, with the campaign element it was
 * searched for.
 */
public class ElementHighlight implements Outcome {

    @NonNull
    private final WeakReference<View> viewRef;
    @Nullable
    private final CampaignItem element;
    /**
     * Set by the finder in edit mode or after an async lookup; false until then.
     */
    private boolean visible = false;

    public ElementHighlight(@Nullable View view, @Nullable CampaignItem element) {
        // A null view still gets a WeakReference whose get returns null, so isFound reports false.
        this.viewRef = new WeakReference<>(view);
        this.element = element;
    }

    @Nullable
    public View getView() {
        return viewRef.get();
    }

    @Nullable
    public CampaignItem getElement() {
        return element;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * True when a view was found for the element.
     */
    public boolean isFound() {
        return getView() != null;
    }

    /**
     * True when the element is a web element: its place comes from the attached web element
     * description rather than from the view.
     */
    public boolean usesDescription() {
        // All three parts must be present: an element, its experience data and a web element
        // description. Any missing part gives false.
        return element != null && element.getExperienceData() != null && element.getExperienceData().hasWebElemDesc();
    }
}
