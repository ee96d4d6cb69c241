/*
 * Draws a stroked rectangle over the whole parent overlay to outline one element. Callers set the
 * colour and the rectangle, and each setter triggers a redraw.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Full-size transparent view that strokes a rectangle around the element hit by a capture scan.
 * The rectangle is in the coordinates of the parent overlay.
 */
public class HighlightBorderView extends View {
    /**
     * Its stroke width comes from the constructor, and setBorderColor sets its colour. Android
     * centres a stroke on the rectangle's edges, so half the width falls outside the rectangle.
     */
    @NonNull
    private final Paint borderPaint;
    @Nullable
    private RectF rect;
    /**
     * A copy of the paint colour, so that getColor can return what was last set. It stays 0 until
     * setBorderColor is called.
     */
    @ColorInt
    private int color;

    public HighlightBorderView(@NonNull Context context, int borderWidth) {
        super(context);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        // Filling the parent puts this view's origin at the overlay's origin. That is why a
        // rectangle given in overlay coordinates is drawn in the right place.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBorderColor(@ColorInt int color) {
        this.color = color;
        borderPaint.setColor(color);
        // Without invalidate the new colour would only appear on the next redraw for some other
        // reason.
        invalidate();
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    /**
     * A null rectangle draws nothing.
     */
    public void setRect(@Nullable RectF rect) {
        this.rect = rect;
        invalidate();
    }

    @Nullable
    public RectF getRect() {
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until setRect is given a rectangle, or after it is given null, onDraw draws nothing and
        // the view stays fully transparent.
        if (rect != null) {
            canvas.drawRect(rect, borderPaint);
        }
    }
}
