/*
 * Lazily loads the RecyclerView and BottomNavigationView classes by name, once per instance, so
 * subclasses can test views against them with isAssignableFrom. When a class cannot be loaded, the
 * field is set to TextView.class instead, so the getters never return null and the load is not
 * retried.
 */
package abbi.io.abbisdk;

import android.widget.TextView;

import androidx.annotation.Nullable;

public abstract class ViewClassLookup {
    @Nullable
    private Class recyclerViewClass;
    @Nullable private Class bottomNavClass;

    protected Class getRecyclerViewClass() {
        if (recyclerViewClass == null) {
            try {
                recyclerViewClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
            } catch (Exception e) {
                WalkMeLogger.logError("Couldn't find RecyclerView class. error: %s", e.getMessage());
                recyclerViewClass = TextView.class;
            }
        }
        return recyclerViewClass;
    }

    protected Class getBottomNavClass() {
        if (bottomNavClass == null) {
            try {
                bottomNavClass = Class.forName("com.google.android.material.bottomnavigation.BottomNavigationView");
            } catch (Exception e) {
                WalkMeLogger.logError("Couldn't find RecyclerView class. error: %s", e.getMessage());
                bottomNavClass = TextView.class;
            }
        }
        return bottomNavClass;
    }
}
