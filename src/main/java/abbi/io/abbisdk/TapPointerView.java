/*
 * Draws a tap marker over the whole area it is given. The constructor sizes the view to match its
 * parent and builds two paints from the theme highlight color; setPoint moves the marker, and
 * animateTap drives a scale field that onDraw applies to the inner circle only. Every change calls
 * invalidate so the next frame shows it, and the view never adds or removes itself.
 */
package abbi.io.abbisdk;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * Full-size transparent view that shows where an automated tap lands: a filled circle with a
 * ring around it, drawn at a point in the view's own coordinates. animateTap shrinks the circle
 * and lets it spring back, like a finger press.
 */
public class TapPointerView extends View {
    /**
     * Radius of both circles in dp, converted to pixels on each draw. The ring stays at this
     * radius while the fill shrinks.
     */
    private static final int RADIUS_DP = 18;
    /**
     * Length of the whole press, down and back up, in milliseconds.
     */
    private static final long TAP_DURATION = 500L;

    @NonNull
    private final Paint fillPaint;
    @NonNull
    private final Paint ringPaint;
    private int pointX;
    private int pointY;
    /**
     * Factor applied to the fill radius, 1 at rest; animateTap moves it from 1 to 0.6 and back to
     * 1.
     */
    private float scale = 1f;

    public TapPointerView(@NonNull Activity activity, int x, int y) {
        super(activity);
        // parseColor throws on a value it cannot read, and that failure escapes the constructor.
        int color = Color.parseColor(DialogTheme.highlightColor);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        // The fill uses the highlight color at half its alpha, and the ring uses it at full alpha.
        fillPaint.setColor(ViewUtils.scaleColorAlpha(color, 0.5f));
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ViewUtils.dpToPx(2));
        ringPaint.setColor(color);
        // Match-parent size, so any point inside the parent area can be drawn.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setPoint(x, y);
    }

    public void setPoint(int x, int y) {
        this.pointX = x;
        this.pointY = y;
        // Only a redraw is needed, because the view's size does not depend on the point.
        invalidate();
    }

    /**
     * Plays the press once; the caller removes the view when the tap has been sent.
     */
    public void animateTap() {
        // Three evenly spaced keyframes. Halfway through, at 250 ms, the fill is at 0.6 of its
        // size, about 10.8 of the 18 dp radius.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0.6f, 1f);
        animator.setDuration(TAP_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                scale = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // Each call starts its own animator, so overlapping calls all write to the same scale
        // field.
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = ViewUtils.dpToPx(RADIUS_DP);
        // Only the fill is scaled, so the ring keeps marking the full size while the press shrinks
        // inside it.
        canvas.drawCircle(pointX, pointY, radius * scale, fillPaint);
        canvas.drawCircle(pointX, pointY, radius, ringPaint);
    }
}
