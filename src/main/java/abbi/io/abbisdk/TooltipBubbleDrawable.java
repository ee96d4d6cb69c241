/*
 * Draws a tooltip bubble as one path: a rounded rectangle, optionally with a triangular arrow on
 * one edge. The body is inset from the drawable's bounds by the arrow size on every side, and the
 * arrow tip reaches out to the bounds edge. onBoundsChange rebuilds the path, and setArrow does
 * too when its arguments change and bounds exist. draw fills the path with the shadow paint, which
 * also carries the shadow layer, and getOutline gives the body without the arrow for elevation.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Tooltip drawable consisting of a rounded rectangle with optional directional arrow.
 */
class TooltipBubbleDrawable extends Drawable {

  @NonNull private final Path bubblePath;
  @Nullable
  private final Paint shadowPaint;
  /**
   * Scratch point reused on every arrow build, holding the arrow position after clamping, offset
   * from the body's inset left and top.
   */
  private final Point clampedArrowPoint = new Point();
  private final float cornerRadius;
  private final float arrowWidthRatio;
  private final Rect contentBounds = new Rect();
  @NonNull private final RectF bubbleRect;
  /**
   * Set to the arrow size by setArrow; it is both the gap between bounds and body and how far the
   * arrow tip extends.
   */
  private int insetPadding = 0;
  @Nullable private Tooltip.ArrowSide arrowSide;
  @Nullable private Point arrowPoint;
  private int arrowHalfWidth = 0;

  public TooltipBubbleDrawable(@NonNull Tooltip.Builder config) {
    cornerRadius = config.cornerRadius;
    // An arrow size of 14 gives a half width of (int)(14 / 1.4) = 10, so a 20-pixel arrow base.
    arrowWidthRatio = 1.4f;
    bubbleRect = new RectF();
    // Without a shadow style the paint stays null and draw paints nothing.
    if (config.shadowStyle != null) {
      shadowPaint = new Paint();
      // With no color given, the paint keeps its default opaque black; the shadow layer uses
      // whatever color the paint ends with.
      if(config.shadowStyle.getColor()!=null) {
        shadowPaint.setColor(config.shadowStyle.getColor());
      }
      shadowPaint.setStyle(Paint.Style.FILL);
      shadowPaint.setShadowLayer(config.shadowStyle.getRadius(), config.shadowStyle.getOffsetX(), config.shadowStyle.getOffsetY(), shadowPaint.getColor());
    } else {
      shadowPaint = null;
    }
    bubblePath = new Path();
  }

  /**
   * Moves the point in place into the rectangle l..r by t..b; a point already inside is unchanged.
   */
  private static void clampPoint(int l, int t, int r, int b, @NonNull Point point) {
    if (point.y < t) {
      point.y = t;
    } else if (point.y > b) {
      point.y = b;
    }
    if (point.x < l) {
      point.x = l;
    }
    if (point.x > r) {
      point.x = r;
    }
  }

  /**
   * The arrow path is used only when both a point and a side are set; otherwise the body is a
   * plain rounded rectangle in the inset area.
   */
  private void buildPath(@NonNull Rect bubbleSize) {
    final int insetLeft = bubbleSize.left + insetPadding;
    final int insetTop = bubbleSize.top + insetPadding;
    final int insetRight = bubbleSize.right - insetPadding;
    final int insetBottom = bubbleSize.bottom - insetPadding;
    final float cornerInsetRight = insetRight - cornerRadius;
    final float cornerInsetBottom = insetBottom - cornerRadius;
    final float cornerInsetTop = insetTop + cornerRadius;
    final float cornerInsetLeft = insetLeft + cornerRadius;
    if (arrowPoint != null && arrowSide != null) {
      buildArrowPath(bubbleSize, insetLeft, insetTop, insetRight, insetBottom, cornerInsetRight, cornerInsetBottom,
          cornerInsetTop, cornerInsetLeft, arrowPoint);
    } else {
      // no arrow
      bubbleRect.set(insetLeft, insetTop, insetRight, insetBottom);
      bubblePath.reset();
      bubblePath.addRoundRect(bubbleRect, cornerRadius, cornerRadius, Path.Direction.CW);
    }
  }

  /**
   * Traces the outline clockwise from the top-left corner and inserts the arrow triangle into one
   * edge when the clamp allows it. The side names the opposite edge: BOTTOM puts the arrow on the
   * top edge, LEFT on the right, TOP on the bottom and RIGHT on the left. Corners are quadratic
   * curves with the inset corner points as control points.
   */
  private void buildArrowPath(@NonNull Rect bubbleSize, int insetLeft, int insetTop, int insetRight, int insetBottom,
                              float cornerInsetRight, float cornerInsetBottom, float cornerInsetTop,
                              float cornerInsetLeft, @NonNull Point arrowPoint) {
    final boolean clampedArrowMidpoint = clampArrowToEdge(insetLeft, insetTop, insetRight, insetBottom,
        cornerInsetRight, cornerInsetBottom, cornerInsetTop, cornerInsetLeft, clampedArrowPoint, arrowPoint, arrowSide, arrowHalfWidth);
    // After the corner adjustment the point is also bounded by the inset edges.
    clampPoint(insetLeft, insetTop, insetRight, insetBottom, clampedArrowPoint);
    bubblePath.reset();

    // top-left
    bubblePath.moveTo(insetLeft + cornerRadius, insetTop);

    // top edge
    // top, pointing up
    if (clampedArrowMidpoint && arrowSide == Tooltip.ArrowSide.BOTTOM) {
      bubblePath.lineTo(clampedArrowPoint.x + insetLeft - arrowHalfWidth, insetTop);
      bubblePath.lineTo(clampedArrowPoint.x + insetLeft, bubbleSize.top);
      bubblePath.lineTo(clampedArrowPoint.x + insetLeft + arrowHalfWidth, insetTop);
    }

    // top-right
    bubblePath.lineTo(insetRight - cornerRadius, insetTop);
    bubblePath.quadTo(insetRight, insetTop, insetRight, insetTop + cornerRadius);

    // right edge pointing right
    if (clampedArrowMidpoint && arrowSide == Tooltip.ArrowSide.LEFT) {
      bubblePath.lineTo(insetRight, clampedArrowPoint.y + insetTop - arrowHalfWidth);
      bubblePath.lineTo(bubbleSize.right, clampedArrowPoint.y + insetTop);
      bubblePath.lineTo(insetRight, clampedArrowPoint.y + insetTop + arrowHalfWidth);
    }

    // bottom-right
    bubblePath.lineTo(insetRight, insetBottom - cornerRadius);
    bubblePath.quadTo(insetRight, insetBottom, insetRight - cornerRadius, insetBottom);

    // bottom edge pointing down
    if (clampedArrowMidpoint && arrowSide == Tooltip.ArrowSide.TOP) {
      bubblePath.lineTo(clampedArrowPoint.x + insetLeft + arrowHalfWidth, insetBottom);
      bubblePath.lineTo(clampedArrowPoint.x + insetLeft, bubbleSize.bottom);
      bubblePath.lineTo(clampedArrowPoint.x + insetLeft - arrowHalfWidth, insetBottom);
    }

    // bottom left
    bubblePath.lineTo(insetLeft + cornerRadius, insetBottom);
    bubblePath.quadTo(insetLeft, insetBottom, insetLeft, insetBottom - cornerRadius);

    // left edge pointing left
    if (clampedArrowMidpoint && arrowSide == Tooltip.ArrowSide.RIGHT) {
      bubblePath.lineTo(insetLeft, clampedArrowPoint.y + insetTop + arrowHalfWidth);
      bubblePath.lineTo(bubbleSize.left, clampedArrowPoint.y + insetTop);
      bubblePath.lineTo(insetLeft, clampedArrowPoint.y + insetTop - arrowHalfWidth);
    }

    // top-left again
    bubblePath.lineTo(insetLeft, insetTop + cornerRadius);
    bubblePath.quadTo(insetLeft, insetTop, insetLeft + cornerRadius, insetTop);
  }

  /**
   * Copies arrowPoint into outClamped and returns whether an arrow is drawn. For LEFT or RIGHT the
   * y value must lie between insetTop and insetBottom, for any other side x must lie between
   * insetLeft and insetRight; outside that range it returns false. Inside it, the coordinate is
   * shifted so the arrow base stays clear of the corner curves.
   */
  private static boolean clampArrowToEdge(int insetLeft, int insetTop, int insetRight, int insetBottom,
                                          float cornerInsetRight, float cornerInsetBottom,
                                          float cornerInsetTop, float cornerInsetLeft,
                                          @NonNull Point outClamped, @NonNull Point arrowPoint,
                                          @Nullable Tooltip.ArrowSide side, int arrowHalfWidth) {
    outClamped.set(arrowPoint.x, arrowPoint.y);
    if (side == Tooltip.ArrowSide.RIGHT || side == Tooltip.ArrowSide.LEFT) {
      if (outClamped.y >= insetTop && outClamped.y <= insetBottom) {
        // Example in a tall bubble with insetTop 10, corner radius 8 (cornerInsetTop 18) and half
        // width 5: y 12 gives 12 + 10 - 5 = 17 < 18, so y becomes 18 + 5 - 10 = 13 and the base
        // spans 18..28.
        if (insetTop + outClamped.y + arrowHalfWidth > cornerInsetBottom) {
          outClamped.y = (int) (cornerInsetBottom - arrowHalfWidth - insetTop);
        } else if (outClamped.y + insetTop - arrowHalfWidth < cornerInsetTop) {
          outClamped.y = (int) (cornerInsetTop + arrowHalfWidth - insetTop);
        }
        return true;
      }
    } else {
      if (outClamped.x >= insetLeft && outClamped.x <= insetRight && outClamped.x >= insetLeft && outClamped.x <= insetRight) {
        if (insetLeft + outClamped.x + arrowHalfWidth > cornerInsetRight) {
          outClamped.x = (int) (cornerInsetRight - arrowHalfWidth - insetLeft);
        } else if (outClamped.x + insetLeft - arrowHalfWidth < cornerInsetLeft) {
          outClamped.x = (int) (cornerInsetLeft + arrowHalfWidth - insetLeft);
        }
        return true;
      }
    }
    return false;
  }

  public float getCornerRadius() {
    return cornerRadius;
  }

  public void setArrow(Tooltip.ArrowSide side, int arrowSize, @Nullable Point arrowLocation) {
    // Only a change of side, size or location rebuilds; with empty bounds the path waits for
    // onBoundsChange.
    if (side != arrowSide || arrowSize != insetPadding || !PointUtils.isEqual(arrowPoint, arrowLocation)) {
      arrowSide = side;
      insetPadding = arrowSize;
      arrowHalfWidth = (int) (arrowSize / arrowWidthRatio);
      // The location is copied, so later changes to the caller's Point do not move the arrow.
      arrowPoint = null != arrowLocation ? new Point(arrowLocation) : null;
      if (!getBounds().isEmpty()) {
        this.buildPath(getBounds());
        invalidateSelf();
      }
    }
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    // Draw the rounded-rectangle + arrow.
   if(shadowPaint !=null) {
      canvas.drawPath(bubblePath, shadowPaint);
   }
  }

  @Override
  public int getAlpha() {
    // Without a shadow paint this reports 1, which getOutline treats as translucent.
    return shadowPaint !=null ? shadowPaint.getAlpha():1;
  }

  @Override
  public void setAlpha(int i) {
    if ( shadowPaint !=null) {
      shadowPaint.setAlpha(i);
    }
  }

  @Override
  public void setColorFilter(@Nullable ColorFilter colorFilter) {
    // Do nothing
  }

  /** @return {@link PixelFormat#TRANSLUCENT} */
  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @TargetApi(21)
  @Override
  public void getOutline(@NonNull Outline outline) {
    // The outline is the bounds shrunk by the arrow padding, so it covers the body and not the
    // arrow.
    copyBounds(contentBounds);
    contentBounds.inset(insetPadding, insetPadding);
    outline.setRoundRect(contentBounds, getCornerRadius());
    // Any alpha below 255, including the 1 reported without a shadow paint, sets the outline alpha
    // to 0, which removes the elevation shadow.
    if (getAlpha() < 255) {
      outline.setAlpha(0f);
    }
  }

  @Override
  protected void onBoundsChange(@NonNull Rect bounds) {
    super.onBoundsChange(bounds);
    buildPath(bounds);
  }

}
