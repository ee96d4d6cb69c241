/*
 * Draws a five-pointed star in a given colour, either filled or as an outline. The path and paint
 * are built once, on the first onDraw, from the view's size at that moment. After that,
 * setIsFilled only switches the paint style and requests a redraw.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import androidx.annotation.Nullable;

@SuppressWarnings("deprecation")
public class StarView extends View {
    @Nullable
    private Path starPath;
    @Nullable
    private Paint paint;

    private boolean filled = false;

    private int color;

    public StarView(Context context, int color) {
        super(context);
        this.color = color;
    }

    @Override
    @SuppressWarnings({ "checkstyle:MagicNumber", "SuspiciousNameCombination" })
    protected void onDraw(final Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
            paint.setColor(color);
            paint.setStrokeWidth(ViewUtils.dpToPx(2));
            // Applies any fill state that was set before the first draw.
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

            starPath = new Path();
            starPath.reset();
            float width = getWidth();
            float height = getHeight();

            // Ten vertices, alternating outer points and inner corners, run clockwise from the top
            // centre and are scaled to the view's width and height.
            starPath.moveTo(width / 2, 0);
            starPath.lineTo(width * 0.652f, height * 0.314f);
            starPath.lineTo(width, height * 0.3625f);
            starPath.lineTo(width * 0.75f, height * 0.639f);
            starPath.lineTo(width * 0.81f, height);
            starPath.lineTo(width / 2, height * 0.829f);
            starPath.lineTo(width * 0.2f, height);
            starPath.lineTo(width * 0.268f, height * 0.639f);
            starPath.lineTo(0, height * 0.3625f);
            starPath.lineTo(width * 0.347f, height * 0.314f);
            starPath.lineTo(width / 2, 0);
            starPath.close();
        }
        if (paint != null && starPath != null) {
            canvas.drawPath(starPath, paint);
        }
        super.onDraw(canvas);
    }

    public void setIsFilled(boolean isFilled) {
        filled = isFilled;
        // Before the first draw there is no paint yet; the flag is applied when the paint is
        // built.
        if (paint != null) {
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        }
        invalidate();
    }
}
