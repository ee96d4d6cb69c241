/*
 * Static helpers that read view positions, visibility rectangles and attachment state from Android
 * View calls. Where shown, they return a default value such as false, {0, 0} or an empty Rect
 * instead of throwing. CrashMonitor uses getWindowVisibleFrame to measure the keyboard.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

public class ScreenUtils {

    public static boolean isViewOnScreen(@Nullable Context context, @Nullable View view) {
        if (view == null) return false;
        Point size = new Point();
        // When a context is given, a failure reading its default display makes the result false.
        if (context != null) {

            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getSize(size);
            } catch (Exception e) {
                return false;
            }
        }

        int[] location = new int[2];
        // Only the view's top-left corner is tested against the real screen size. Example:
        // location (-10, 100) is off screen even if most of the view is visible.
        view.getLocationOnScreen(location);
        Point realSize = ViewUtils.getRealScreenSize();
        // Non-short-circuit & evaluates both comparisons; the result equals the && form.
        boolean onScreenX = location[0] >= 0 & location[0] < realSize.x;
        boolean onScreenY = location[1] >= 0 & location[1] < realSize.y;

        return onScreenX & onScreenY;
    }

    @NonNull
    public static int[] getLocationInWindow(@NonNull View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    @NonNull
    public static int[] getLocationInWindowSafe(@Nullable WeakReference<? extends View> view) {
        if (view != null && view.get() != null) {
            return getLocationInWindow(view.get());
        }
        // A cleared or missing reference gives the window origin, which callers cannot tell apart
        // from a view really at 0, 0.
        return new int[]{0, 0};
    }

    @NonNull
    public static int[] getLocationOnScreen(@NonNull View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    public static boolean isAttachedToWindow(@Nullable View view) {
        if (view == null) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return view.isAttachedToWindow();
        } else {
            return ViewCompat.isAttachedToWindow(view);
        }
    }

    public static Rect getGlobalVisibleRect(View view) {
        Rect r = new Rect();
        try {
            // The boolean result is ignored; the Rect is returned as the call left it, or empty if
            // it threw.
            view.getGlobalVisibleRect(r);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return r;
    }

    public static Rect getWindowVisibleFrame(View view) {
        Rect r = new Rect();
        try {
            // On failure an empty Rect comes back, so its height reads as 0.
            view.getWindowVisibleDisplayFrame(r);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return r;
    }

}
