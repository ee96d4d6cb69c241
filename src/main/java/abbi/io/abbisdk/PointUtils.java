/*
 * Stateless point helpers; the private constructor keeps the class from being instantiated, and
 * comparison works on coordinates rather than object identity.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import androidx.annotation.Nullable;

/**
 * Static helpers for {@link Point}s.
 */
public final class PointUtils {

    private PointUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a point are not, and two points are
     * equal when both coordinates match.
     */
    public static boolean isEqual(@Nullable Point first, @Nullable Point second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.x == second.x && first.y == second.y;
    }
}
