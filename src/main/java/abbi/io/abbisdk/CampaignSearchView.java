/*
 * An AppCompat SearchView with two optional callbacks: each override first lets the base class
 * expand or collapse the action view, then calls the matching listener if one is set.
 */
package abbi.io.abbisdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

/**
 * Search view for the power-mode campaign lists that tells a listener when it is expanded from or
 * collapsed back into its menu item.
 */
public class CampaignSearchView extends SearchView {

    public interface SearchCollapsedListener {
        void onSearchViewCollapsed();
    }

    public interface SearchExpandedListener {
        void onSearchViewExpanded();
    }

    @Nullable
    private SearchCollapsedListener collapsedListener;
    @Nullable
    private SearchExpandedListener expandedListener;

    public CampaignSearchView(@NonNull Context context) {
        super(context);
    }

    /**
     * Each listener has one slot: a later call replaces the earlier listener, and null removes it.
     */
    public void setOnSearchViewCollapsedEventListener(@Nullable SearchCollapsedListener listener) {
        this.collapsedListener = listener;
    }

    public void setOnSearchViewExpandedEventListener(@Nullable SearchExpandedListener listener) {
        this.expandedListener = listener;
    }

    @Override
    public void onActionViewCollapsed() {
        // The base class runs first, so the listener sees the view already collapsed.
        super.onActionViewCollapsed();
        if (collapsedListener != null) {
            collapsedListener.onSearchViewCollapsed();
        }
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        if (expandedListener != null) {
            expandedListener.onSearchViewExpanded();
        }
    }
}
