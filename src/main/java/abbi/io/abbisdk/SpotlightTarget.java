/*
 * Measures a target view's rectangle on screen and works out the spotlight shape to cut around it:
 * a padded round rect for large or elongated targets, or an oval for small or near-square ones.
 * Both constructors set position, size and screen size, then derive roundRect, center, radius,
 * bounds and offset in that order, because offset reads bounds and roundRect reads the screen
 * size. setTop repeats that chain. The padding setters take dp and, once set, replace the computed
 * radius in draw and getAnchorOffset.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Target of the visual object over lay.
 *
 */

public class SpotlightTarget {
    /**
     * The view and activity are held weakly so a stored target does not keep them alive.
     */
    private WeakReference<View> viewRef;
    private WeakReference<Activity> activityRef;
    private int left;
    private int top;
    private int width;
    private int height;
    private int screenHeight;
    private int screenWidth;
    private int offset;
    private int radius;
    private Point center;
    private boolean roundRect;
    private RectF bounds;
    private int minPadding;
    @Nullable
    private Integer paddingX = null;
    @Nullable
    private Integer paddingY = null;


    public SpotlightTarget(@NonNull Activity activity, @NonNull View target) {
        activityRef = new WeakReference<>(activity);

        // The screen size is the decor container's size when that container is available,
        // otherwise the display size.
        ViewGroup mainContainer = ViewUtils.getDecorGroup(activity);
        if (mainContainer != null) {
            screenWidth = mainContainer.getWidth();
            screenHeight = mainContainer.getHeight();
        } else {
            Point point = ViewUtils.getScreenSize();
            screenWidth = point.x;
            screenHeight = point.y;
        }

        viewRef = new WeakReference<>(target);
        int[] positions = new int[2];
        target.getLocationInWindow(positions);

        Point point;
        // With an action bar, the window y is shifted up by the status bar offset; otherwise the
        // point is converted through screenPointToLocal.
        if (SdkUtils.hasActionBar(activity)) {
            point = new Point(positions[0], positions[1] - ViewUtils.getStatusBarTopOffset(activity));
        } else {
            point =  ViewUtils.screenPointToLocal(positions[0], positions[1]);
        }

        left = point.x;
        top = point.y;
        width = target.getWidth();
        height = target.getHeight();
        minPadding = ViewUtils.dpToPx(8);
        roundRect = shouldUseRoundRect();
        center = new Point(left + width / 2, top + height / 2);
        radius = computePadding();
        bounds = computeBounds();
        offset = computeOffset();
    }

    public SpotlightTarget(@NonNull Activity activity, View target, @NonNull RectF rectF) {
        // no top offset on devices with a permanent menu key
        activityRef = new WeakReference<>(activity);
        viewRef = new WeakReference<>(target);
        Point pointNew;
        if (SdkUtils.hasActionBar(activity) && !ViewConfiguration.get(
            activity.getApplicationContext()).hasPermanentMenuKey()) {
            pointNew = new Point((int) rectF.left, ((int) rectF.top) - ViewUtils.getStatusBarTopOffset(activity));
        } else {
            pointNew = ViewUtils.screenPointToLocal((int) rectF.left, (int) rectF.top);
        }

        left = pointNew.x;
        top = pointNew.y;
        width = (int) rectF.width();
        height = (int) rectF.height();
        minPadding = ViewUtils.dpToPx(8);

        ViewGroup mainContainer = ViewUtils.getDecorGroup(activity);
        if (mainContainer != null) {
            screenWidth = mainContainer.getWidth();
            screenHeight = mainContainer.getHeight();
        } else {
            Point point = ViewUtils.getScreenSize();
            screenWidth = point.x;
            screenHeight = point.y;
        }

        roundRect = shouldUseRoundRect();
        center = new Point(left + width / 2, top + height / 2);
        radius = computePadding();
        bounds = computeBounds();
        offset = computeOffset();
    }

    private int computePadding() {
        // Padding is a twentieth of the shorter side, but at least 8 dp; for example a 400x200 px
        // target gives max(10, 8 dp in px).
        return Math.max(Math.min(width, height) / 20, minPadding);
    }

    private boolean shouldUseRoundRect() {
        int avg = (width + height) / 2;
        int min = Math.min(screenHeight, screenWidth);
        // large item, must use roundRect
        if (avg > min / 10 * 4) {
            return  true;
        }
        // very small item, must use oval
        if (avg < ViewUtils.dpToPx(40)) {
            return  false;
        }

        // else check size: roughly square items use oval
        return !(width * 1.2 > height && height > width * 0.8) && !(height * 1.2 > width && width > height * 0.8);
    }

    private int computeOffset() {
        int rectWidth = (int) bounds.width() / 2;
        int rectHeight = (int) bounds.height() / 2;
        // The result is the larger half-side times sqrt 2, which is the corner distance of a
        // square with that half-side; for example bounds of 100x40 give 50 * 1.414 = 70.
        double milX = Math.max(rectWidth, rectHeight) * Math.sqrt(2) / 2 * 2;
        return  (int) milX;
    }
    @NonNull
    private RectF computeBounds() {
        // The unpadded target rectangle, also used by getRect and isFullyOnScreen.
        return new RectF(left, top, left + width, top + height);
    }


    private boolean isRoundRect() {
        return roundRect;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void draw(@NonNull Canvas canvas, @NonNull Paint paint) {
        if (isRoundRect()) {
            int rx = paddingX != null ? paddingX : radius;
            int ry = paddingY != null ? paddingY : radius;

            // Padding is applied on an axis only if the padded shape stays strictly inside the
            // screen on both sides; otherwise that axis hugs the target edges. The result is then
            // clamped to the screen.
            boolean fitHorizontal = left - rx > 0 && left + rx + width < screenWidth;
            boolean fitVertical = top - ry > 0 && top + ry + height < screenHeight;

            int l = fitHorizontal ? left - rx : left;
            int t = fitVertical ? top - ry : top;
            int r = fitHorizontal ? left + width + rx : l + width;
            int b = fitVertical ? top + height + ry : t + height;
            if (l < 0) {
                l = 0;
            }
            if (t < 0) {
                t = 0;
            }
            if (r > screenWidth) {
                r = screenWidth;
            }
            if (b > screenHeight) {
                b = screenHeight;
            }
            canvas.drawRoundRect(new RectF(l, t, r, b), rx, ry, paint);
        } else {
            int cX = center.x;
            int cY = center.y;
            // Each half-axis of the oval is the padding, or half the radius, plus offset; for
            // example a 100x40 target with radius 8 gives 4 + 70 = 74 each way, a circle 148
            // across.
            int dX = (paddingX != null ? paddingX : radius / 2) + offset;
            int dY = (paddingY != null ? paddingY : radius / 2) + offset;
            canvas.drawOval(new RectF(cX - dX, cY - dY, cX + dX, cY + dY), paint);
        }
    }

    public void setPaddingX(@Nullable Integer paddingX) {
        // Stored in px; null brings back the computed radius.
        this.paddingX = paddingX != null ? ViewUtils.dpToPx(paddingX) : null;
    }

    @NonNull
    public Rect getRect() {
        Rect rect = new Rect();
        bounds.round(rect);
        return  rect;
    }

    /**
     * Recomputes every derived field, because shape, center, bounds and offset all depend on top.
     */
    public void setTop(int top) {
        this.top = top;
        this.roundRect = shouldUseRoundRect();
        this.center = new Point(left + width / 2, this.top + height / 2);
        this.radius = computePadding();
        this.bounds = computeBounds();
        this.offset = computeOffset();
    }

    public void setPaddingY(@Nullable Integer paddingY) {
        this.paddingY = paddingY != null ? ViewUtils.dpToPx(paddingY) : null;
    }

    @Nullable
    public View getView() {
        return viewRef.get();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    @Nullable
    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * How far the drawn spotlight reaches above and below the target, so an anchored tooltip can
     * keep clear of it: the vertical padding for a round rect, and for an oval the part of its
     * vertical radius beyond half the target height.
     */
    public int getAnchorOffset() {
        int dY = paddingY != null ? paddingY : (isRoundRect() ? radius : radius / 2);
        if (isRoundRect()) {
            return dY;
        }
        // For a 100x40 oval target with radius 8 and no paddingY this gives 4 + 70 - 20 = 54; the
        // result is clamped at 0 when the oval stays within the target's height.
        return Math.max(0, dY + offset - height / 2);
    }

    public boolean isFullyOnScreen() {
        Rect screenRect = new Rect(0, 0, screenWidth, screenHeight);
        // Checks the unpadded bounds against the screen, so padding that draw clips does not
        // count.
        return screenRect.contains(getRect());
    }
}
