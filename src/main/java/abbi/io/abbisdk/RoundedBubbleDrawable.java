package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.Nullable;

/**
 * This drawable helps display a rounded corner background with an optional arrow pointing to a
 * target point.
 */
class RoundedBubbleDrawable extends Drawable {
    private final Path path;

    private final float cornerRadius;
    private final float arrowScale;

    @Nullable
    private final Paint fillPaint;

    @Nullable
    private final Paint strokePaint;

    private final RectF bounds;

    @Nullable
    private Tooltip.ArrowSide anchorSide;
    /** Position of the arrow tip, relative to the inset left and top edges. */
    private final Point arrowTip = new Point();
    /** Reused rect for the outline. */
    private final Rect insetBounds = new Rect();
    /** Distance from the edge */
    private int borderInset = 0;
    /** Half the width of the arrow base. */
    private int arrowSize = 0;
    @Nullable private Point anchorPoint;

    public RoundedBubbleDrawable(Context context,  abbi.io.abbisdk.BubbleModel.BubbleConfig config) {
        // Arrow base half-width is the border inset divided by this, so an inset of 14 gives a
        // half-width of 10.
        arrowScale = 1.4f;

        cornerRadius = config.cornerRadius;

        int fillColor = config.fillColor;


        bounds = new RectF();

        // A gradient takes precedence over a solid fill color. If the shader can't be built, the
        // paint still fills but has no shader.
        if (config.gradient != null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);

            Shader gradientShader = createShader(config, config.gradient);
            if (gradientShader != null) {
                fillPaint.setShader(gradientShader);
            }
        } else if (fillColor != 0) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(fillColor);
            fillPaint.setStyle(Paint.Style.FILL);
        } else {
            fillPaint = null;
        }

        // Stroke is never configured here, so draw() and setAlpha() only ever act on the fill
        // paint.
        strokePaint = null;

        path = new Path();
    }

    @Nullable
    private Shader createShader(BubbleModel.BubbleConfig config, PromotionStyle.Gradient g) {
        Shader newShader = null;
        try {
            if (g.getType() != null && g.getColors() != null) {
                int[] colors = g.getColors();
                if (g.getType().equals("linear")) {
                    // parsed must hold at least four values (x0, y0, x1, y1) resolved against the
                    // configured width and height.
                    int[] parsed = ViewUtils.parseGradientPoints(g.getStart(), config.width, config.height);
                    newShader = new LinearGradient(
                            parsed[0], parsed[1],
                            parsed[2], parsed[3], colors, null, Shader.TileMode.CLAMP
                    );
                } else if (g.getType().equals("radial") && g.getCenter() != null) {
                    int[] center = ViewUtils.parseGradientPoints(g.getCenter(), config.width, config.height);
                    // The radius is based on the shorter side. With a 200x100 bubble it is 100, or
                    // 150 when the center is anything other than "center", so edges stay inside
                    // the gradient.
                    int radius = Math.min(config.width, config.height);
                    if (g.getCenter() != null && g.getCenter().equals("center")) {
                        newShader =  new RadialGradient(
                                center[0], center[1],
                                radius, colors, null, Shader.TileMode.CLAMP
                        );
                    } else {
                        newShader =  new RadialGradient(
                                center[0], center[1],
                                (int)(radius * 1.5), colors, null, Shader.TileMode.CLAMP
                        );
                    }
                }

            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to create gradient color " + e.getMessage());
        }
        return newShader;
    }

    /**
     * Y is clamped with else-if since min and max can't both apply. X uses two independent checks,
     * so if minX > maxX, x ends at maxX.
     */
    private static void clampPoint(int minX, int minY, int maxX, int maxY, Point point) {
        if (point.y < minY) {
            point.y = minY;
        } else if (point.y > maxY) {
            point.y = maxY;
        }
        if (point.x < minX) {
            point.x = minX;
        }
        if (point.x > maxX) {
            point.x = maxX;
        }
    }

    private void buildBubblePath(
            Rect originalBounds,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final float bottomLeftX,
            final float bottomRightX,
            final float topRightY,
            final float topLeftY) {
        // The tip is computed first, because the path segments below offset from arrowTip and need
        // its final value.
        boolean isArrowValid =
                anchorPoint != null
                        && clampArrowTip(left, top, right, bottom, bottomLeftX, bottomRightX, topRightY, topLeftY, arrowTip, anchorPoint, anchorSide, arrowSize);
        // Keeps the tip inside the inset rectangle even when the arrow is invalid, so no stray
        // coordinates remain in arrowTip.
        clampPoint(left, top, right, bottom, arrowTip);

        path.reset();
        // The path runs clockwise from the top-left corner end. Each side's arrow is spliced in
        // while the pen is on that side's straight segment.
        path.moveTo(left + cornerRadius, top);

        // A BOTTOM-side bubble points upward, so the tip reaches the outer (non-inset) top edge.
        if (isArrowValid && anchorSide == Tooltip.ArrowSide.BOTTOM) {
            path.lineTo(left + arrowTip.x - arrowSize, top);
            path.lineTo(left + arrowTip.x, originalBounds.top);
            path.lineTo(left + arrowTip.x + arrowSize, top);
        }
        path.lineTo(right - cornerRadius, top);
        path.quadTo(right, top, right, top + cornerRadius);

        // LEFT means the bubble sits left of its target, so the arrow comes out of the right edge.
        if (isArrowValid && anchorSide == Tooltip.ArrowSide.LEFT) {
            path.lineTo(right, top + arrowTip.y - arrowSize);
            path.lineTo(originalBounds.right, top + arrowTip.y);
            path.lineTo(right, top + arrowTip.y + arrowSize);
        }
        path.lineTo(right, bottom - cornerRadius);
        path.quadTo(right, bottom, right - cornerRadius, bottom);

        // TOP means the bubble sits above its target, so the arrow leaves through the bottom edge.
        if (isArrowValid && anchorSide == Tooltip.ArrowSide.TOP) {
            path.lineTo(left + arrowTip.x + arrowSize, bottom);
            path.lineTo(left + arrowTip.x, originalBounds.bottom);
            path.lineTo(left + arrowTip.x - arrowSize, bottom);
        }
        path.lineTo(left + cornerRadius, bottom);
        path.quadTo(left, bottom, left, bottom - cornerRadius);

        // RIGHT means the bubble sits right of its target, so the arrow comes out of the left
        // edge.
        if (isArrowValid && anchorSide == Tooltip.ArrowSide.RIGHT) {
            path.lineTo(left, top + arrowTip.y + arrowSize);
            path.lineTo(originalBounds.left, top + arrowTip.y);
            path.lineTo(left, top + arrowTip.y - arrowSize);
        }
        path.lineTo(left, top + cornerRadius);
        path.quadTo(left, top, left + cornerRadius, top);
    }

    /**
     * Given the insets, the final size and an anchor point, this function will calculate where the
     * arrow tip should be placed on the border so it correctly points to the anchor point.
     *
     * @param left left bound for the arrow, used to constrain to the view dimensions.
     * @param top top bound for the arrow, used to constrain to the view dimensions.
     * @param right right bound for the arrow, used to constrain to the view dimensions.
     * @param bottom bottom bound for the arrow, used to constrain to the view dimensions.
     * @param bottomLeftX lowest x where the arrow may sit on the top or bottom border.
     * @param bottomRightX highest x where the arrow may sit on the top or bottom border.
     * @param topRightY highest y where the arrow may sit on a side border.
     * @param topLeftY lowest y where the arrow may sit on a side border.
     * @param arrowTip point object where the result will be written.
     * @param anchorPoint the desired anchor point to use. Generally, a view location on the screen.
     * @param arrowSide the side of the view where the arrow is placed.
     * @param arrowSize the arrow size expected.
     * @return a boolean confirming whether can place an arrow with the given settings.
     */
    private static boolean clampArrowTip(
            final int left,
            final int top,
            final int right,
            final int bottom,
            final float bottomLeftX,
            final float bottomRightX,
            final float topRightY,
            final float topLeftY,
            Point arrowTip,
            Point anchorPoint,
            @Nullable Tooltip.ArrowSide arrowSide,
            int arrowSize) {

        // The result starts at the anchor's raw coordinates and is then pulled inward so that the
        // arrow base clears the rounded corners.
        arrowTip.set(anchorPoint.x, anchorPoint.y);

        if (arrowSide == Tooltip.ArrowSide.RIGHT || arrowSide == Tooltip.ArrowSide.LEFT) {
            // side arrows.
            if (arrowTip.y < top || arrowTip.y > bottom) {
                return false;
            } else if (arrowTip.y + top + arrowSize > topRightY) {
                arrowTip.y = (int) (topRightY - arrowSize - top);
            } else if (arrowTip.y + top - arrowSize < topLeftY) {
                arrowTip.y = (int) (topLeftY + arrowSize - top);
            }
        } else {
            // bottom/top arrows
            if (arrowTip.x < left || arrowTip.x > right) {
                return false;
            } else if (arrowTip.x < left || arrowTip.x > right) {
                return false;
            } else if (arrowTip.x + left + arrowSize > bottomRightX) {
                arrowTip.x = (int) (bottomRightX - arrowSize - left);
            } else if (arrowTip.x + left - arrowSize < bottomLeftX) {
                arrowTip.x = (int) (bottomLeftX + arrowSize - left);
            }
        }
        return true;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Draws the arrow on the background, given the position where it should end and the side where
     * it appear.
     *
     * @param arrowSide the side of the view which the arrow will go in. Must be one of
     *     {@link Tooltip.ArrowSide}.
     * @param arrowSize the number of pixels it will point out of the sides of bubble.
     * @param endPoint the point in pixels where the arrow tip should go. A null value will disable
     *     the arrow.
     */
    public void setArrow(Tooltip.ArrowSide arrowSide, int arrowSize, @Nullable Point endPoint) {
        // Equal settings return early, so no path rebuild or invalidate happens. borderInset keeps
        // the unscaled size, which is what this compares against.
        if (arrowSide == this.anchorSide
                && arrowSize == this.borderInset
                && PointUtils.isEqual(this.anchorPoint, endPoint)) {
            return;
        }
        this.anchorSide = arrowSide;
        this.borderInset = arrowSize;
        this.arrowSize = (int) (arrowSize / arrowScale);
        // Copies the point so that later changes to the caller's Point don't move the arrow.
        this.anchorPoint = endPoint != null ? new Point(endPoint) : null;

        // Before bounds are set there is nothing to lay out. onBoundsChange builds the path later.
        if (!getBounds().isEmpty()) {
            updateBubblePath(getBounds());
            invalidateSelf();
        }
    }

    /**
     * Insets every edge by borderInset, which leaves room for the arrow to stick out into the
     * original bounds.
     */
    void updateBubblePath(Rect bounds) {
        int left = bounds.left + borderInset;
        int top = bounds.top + borderInset;
        int right = bounds.right - borderInset;
        int bottom = bounds.bottom - borderInset;

        float bottomLeftX = left + cornerRadius;
        float bottomRightX = right - cornerRadius;
        float topRightY = bottom - cornerRadius;
        float topLeftY = top + cornerRadius;
        // With no anchor or no side, the drawable is a plain rounded rectangle. this.bounds is
        // only updated on this branch.
        if (anchorPoint == null || anchorSide == null) {
            this.bounds.set(left, top, right, bottom);
            path.reset();
            path.addRoundRect(this.bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        } else {
            buildBubblePath(bounds, left, top, right, bottom, bottomLeftX, bottomRightX, topRightY, topLeftY);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (fillPaint != null) {
            canvas.drawPath(path, fillPaint);
        }
        if (strokePaint != null) {
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public int getAlpha() {
        // Returns 1 rather than 255 when there is no fill, so getOutline treats the bubble as
        // translucent.
        return fillPaint != null ? fillPaint.getAlpha() : 1;
    }

    @Override
    public void setAlpha(int i) {
        if (fillPaint != null) {
            fillPaint.setAlpha(i);
        }
        if (strokePaint != null) {
            strokePaint.setAlpha(i);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBubblePath(bounds);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void getOutline(Outline outline) {
        // The outline uses the inset rectangle without the arrow, so shadows follow the bubble
        // body only.
        copyBounds(insetBounds);
        insetBounds.inset(borderInset, borderInset);

        outline.setRoundRect(insetBounds, getCornerRadius());
        // Translucent bubbles get a transparent outline
        if (getAlpha() < 255) {
            outline.setAlpha(0);
        }
    }
}
