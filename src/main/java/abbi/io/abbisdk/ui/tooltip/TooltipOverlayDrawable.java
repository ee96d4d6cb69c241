/*
 * Paints a marker sized from its bounds. The constructor sets up two paints in the theme colour,
 * draw fits both circles to the current bounds, and setAlpha and setColorFilter change both paints
 * together so the disc and the ring stay matched.
 */
package abbi.io.abbisdk.ui.tooltip;

import abbi.io.abbisdk.DialogTheme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Marker drawn over a tooltip's anchor: a translucent disc inside a ring, in the SDK's default
 * colour, centred in the bounds.
 */
public class TooltipOverlayDrawable extends android.graphics.drawable.Drawable {

    @NonNull
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @NonNull
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float ringWidth;
    private int alpha = 255;

    public TooltipOverlayDrawable(@NonNull Context context) {
        // A 2 dp stroke, in pixels for this display.
        ringWidth = 2 * context.getResources().getDisplayMetrics().density;
        int color = DialogTheme.defaultColor;
        fillPaint.setStyle(Paint.Style.FILL);
        // The disc uses the theme colour at alpha 0x66 out of 255.
        fillPaint.setColor(Color.argb(0x66, Color.red(color), Color.green(color), Color.blue(color)));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(color);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is reduced by the ring width so the stroke, which is centred on the circle,
        // stays inside the bounds. Example: bounds 100x60 at density 2 give a ring width of 4, a
        // radius of 26 and a disc radius of 15.6.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - ringWidth;
        // Bounds too small for the ring draw nothing.
        if (radius <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, radius * 0.6f, fillPaint);
        canvas.drawCircle(cx, cy, radius, ringPaint);
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        // The disc keeps its ratio to the ring. Example: alpha 128 gives the disc 128*102/255 =
        // 51.
        fillPaint.setAlpha(alpha * 0x66 / 255);
        ringPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        ringPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the disc is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
