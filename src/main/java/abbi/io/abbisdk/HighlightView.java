/*
 * Draws a tinted overlay with a transparent hole over a target rectangle. The constructor chooses
 * the hole shape and sizes from the target and the optional style. onDraw paints a private ARGB
 * bitmap the size of the parent, then erases the hole with a CLEAR-mode paint and copies the
 * bitmap onto the view canvas. startAnimation fades the tint in by animating overlayAlpha and
 * redrawing each frame.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HighlightView extends View {
    /**
     * Target area in the same coordinates as the overlay bitmap; getRect returns this same object.
     */
    private Rect targetRect;
    private boolean useRoundRect;
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private int screenWidth, screenHeight;
    private int targetWidth, targetHeight, defaultRadius, circleRadius;
    private float overlayAlpha = 0f, backAlpha;
    private int minRadius = ViewUtils.dpToPx(8);
    @Nullable
    private String backColorName, backAlphaText;
    @Nullable
    private Integer horizontalPadding, verticalPadding;

    private boolean drawEnabled;

    public HighlightView(Context context, Rect rect, int parentWidth, int parentHeight,
                         @Nullable PromotionStyle style, boolean drawEnabled) {
        super(context);
        this.horizontalPadding = null;
        this.verticalPadding = null;
        this.drawEnabled = drawEnabled;
        this.paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        // CLEAR mode makes every shape drawn with this paint erase bitmap pixels to transparent,
        // which cuts the spotlight hole.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Point pt = ViewUtils.getScreenSize();
        screenWidth = pt.x;
        screenHeight = pt.y;
        this.targetRect = rect;
        this.bitmap = Bitmap.createBitmap(parentWidth, parentHeight, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);
        targetWidth = targetRect.right - targetRect.left;
        targetHeight = targetRect.bottom - targetRect.top;
        // Shape, corner radius and circle radius are fixed here from the constructor's rect; later
        // changes to that Rect object do not recompute them.
        useRoundRect = isRoundRectFit(targetWidth, targetHeight, screenWidth, screenHeight);
        defaultRadius = calculateMinRadius(targetWidth, targetHeight);
        circleRadius = calculateRadius(new RectF(targetRect.left, targetRect.top,
                targetRect.right, targetRect.bottom));

        if (style != null) {
            horizontalPadding = style.getHAlignOffset();
            verticalPadding = style.getVAlignOffset();
            backColorName = style.getVAlignAnchor();
            backAlphaText = style.getFontFamily();
        }

        // Without alpha text the final tint strength is 0.2.
        backAlpha = backAlphaText != null ? Float.parseFloat(backAlphaText) : .2f;
    }

    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private int calculateMinRadius(int width, int height) {
        int size = Math.min(width, height) / (20);
        return size < minRadius ? minRadius : size;
    }

    private int calculateRadius(@NonNull RectF bounds) {
        int width = (int) bounds.width();
        int height = (int) bounds.height();

        // Equals the larger half-side times the square root of 2, the circle around a square of
        // that side; e.g. 200x100 gives 100 * 1.414 = 141.
        return (int) (Math.max(width / 2, height / 2) * (Math.sqrt((double) 2) / 2) * 2);
    }

    /**
     * Updates overlayAlpha over 500 ms and invalidates on each frame so onDraw uses the new value.
     */
    private void animateCover(float start, float end) {
        ValueAnimator coverAnimator = ObjectAnimator.ofFloat(start, end);
        coverAnimator.setDuration(500);
        coverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                overlayAlpha = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        coverAnimator.start();
    }

    /**
     * Chooses a rounded rectangle (true) or an oval (false) for the hole.
     */
    private boolean isRoundRectFit(int width, int height, int screenWidth, int screenHeight) {
        int radius = (width + height) / 2;
        // Large targets always get a rounded rectangle; the limit is 4/10 of the shorter screen
        // side, after integer division by 10.
        if (radius > (Math.min(screenHeight, screenWidth) / 10) * 4) {
            return true;
        }

        // Small targets (mean side under 40dp) always get an oval.
        if (radius < ViewUtils.dpToPx(40)) {
            return false;
        }

        // Mid-sized targets get an oval when nearly square (sides within 0.8 to 1.2 of each
        // other); e.g. 200x190 gives an oval and 300x100 a rounded rectangle.
        return !((width * 1.2) > height && height > width * .8) &&
                !(1.2 * height > width && width > height * .8);

    }

    public void startAnimation() {
        animateCover(0f, backAlpha);
    }

    /**
     * Uses the final backAlpha rather than the animated value, and the theme default when the
     * color is missing or cannot be parsed.
     */
    public int getBackCoverColor() {
        if (backColorName != null) {
            try {
                return ViewUtils.scaleColorAlpha(Color.parseColor(backColorName), backAlpha);
            } catch (Exception e) {
                // do nothing, return default value
            }
        }
        return DialogTheme.defaultColor;
    }

    public Rect getRect() {
        return targetRect;
    }

    @Override
    protected void onDraw(@Nullable Canvas canvas) {
        super.onDraw(canvas);
        if (!drawEnabled) {
            return;
        }
        // The bitmap is reused between frames, so it is erased before the tint is drawn again.
        this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int backColor = DialogTheme.defaultColor;
        // The animated overlayAlpha only affects a style-provided color; the theme default is
        // drawn unscaled.
        if (backColorName != null) {
            try {
                backColor = ViewUtils.scaleColorAlpha(Color.parseColor(backColorName), overlayAlpha);
            } catch (Exception e) {
                // do nothing, return default value
                backColor = DialogTheme.defaultColor;
            }
        }
        this.canvas.drawColor(backColor);
        if (useRoundRect) {
            int radiusX = horizontalPadding != null ? horizontalPadding : defaultRadius;
            int radiusY = verticalPadding != null ? verticalPadding : defaultRadius;
            // The hole is widened by the padding on an axis only if that stays inside the screen
            // on both sides; otherwise that axis is the exact target size.
            boolean addExtraX = (targetRect.left - radiusX > 0)
                    && (targetRect.left + radiusX + targetWidth < screenWidth);
            boolean addExtraY = (targetRect.top - radiusY > 0)
                    && (targetRect.top + radiusY + targetHeight < screenHeight);

            int left = addExtraX ? targetRect.left - radiusX : targetRect.left;
            left = left < 0 ? 0 : left;
            int top = addExtraY ? targetRect.top - radiusY : targetRect.top;
            top = top < 0 ? 0 : top;
            // When not widened, right and bottom are measured from the clamped left and top.
            int right = addExtraX ? targetRect.left + targetWidth + radiusX : left + targetWidth;
            int bottom = addExtraY ? targetRect.top + targetHeight + radiusY : top + targetHeight;
            RectF rect = new RectF(left, top, right, bottom);
            this.canvas.drawRoundRect(rect, radiusX, radiusY, paint);
            WalkMeLogger.logDebug("Spotlight: " + "Left: " + left + "; Top: " + top
                    + "; Right: " + right + "; Bottom: " + bottom);
        } else {
            int centerX = targetRect.centerX();
            int centerY = targetRect.centerY();

            // The oval's half-axes are the circle radius plus padding, or half the corner radius
            // when no padding is set.
            int radiusX = circleRadius +
                    (horizontalPadding != null ? horizontalPadding : (defaultRadius / 2));
            int radiusY = circleRadius +
                    (verticalPadding != null ? verticalPadding : (defaultRadius / 2));

            RectF rect = new RectF(centerX - radiusX, centerY - radiusY,
                    centerX + radiusX, centerY + radiusY);
            this.canvas.drawOval(rect, paint);
        }
        // The view's canvas may be null here; the off-screen bitmap is still prepared.
        if (canvas != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
    }
}
