/*
 * A draggable round marker for choosing a point on screen. Touches are taken in screen
 * coordinates, and the view is moved by converting them into its parent's coordinates. Moving
 * scans without notifying, and lifting the finger scans once with notify set. The listener does
 * the scanning.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

/**
 * Round pointer of the precise capture overlay. It moves to each touch on the overlay and can be
 * dragged; while dragged it asks its listener to scan under its centre, and on release it scans
 * once more with notification.
 */
public class MenuView extends View {
    /**
     * The square the pointer takes up. The ring is inset by its stroke width inside it.
     */
    private static final int SIZE_DP = 48;

    @NonNull
    private final HighlightListener listener;
    @NonNull
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @NonNull
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Receives the screen points to scan.
     */
    public interface HighlightListener {
        /**
         * @param x      screen x of the point to scan.
         * @param y      screen y of the point to scan.
         * @param notify true to report the scan result to the capture listener.
         */
        void scanAt(int x, int y, boolean notify);
    }

    public MenuView(@NonNull Context context, @NonNull HighlightListener listener) {
        super(context);
        this.listener = listener;
        int size = ViewUtils.dpToPx(SIZE_DP);
        setLayoutParams(new RelativeLayout.LayoutParams(size, size));

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ViewUtils.dpToPx(3));
        // Both paints use the theme's highlight colour. Color.parseColor throws
        // IllegalArgumentException on a string it cannot read.
        ringPaint.setColor(Color.parseColor(DialogTheme.highlightColor));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.parseColor(DialogTheme.highlightColor));
    }

    /**
     * Centres the pointer on the given screen point.
     */
    public void onTouchAt(int x, int y) {
        // Subtracting the parent's screen position turns screen coordinates into coordinates
        // within the parent. With the parent at (0, 100), a touch at (200, 300) and a 144 px view,
        // the pointer goes to (128, 128). With no ViewGroup parent the offset stays (0, 0).
        int[] parentLocation = new int[2];
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).getLocationOnScreen(parentLocation);
        }
        // getWidth and getHeight are 0 before layout, so an early call puts the pointer's corner,
        // not its centre, on the point.
        setX(x - parentLocation[0] - getWidth() / 2.0F);
        setY(y - parentLocation[1] - getHeight() / 2.0F);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        // ACTION_DOWN and other actions are ignored. The pointer moves only on move and up.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                onTouchAt(x, y);
                listener.scanAt(x, y, false);
                break;
            case MotionEvent.ACTION_UP:
                onTouchAt(x, y);
                listener.scanAt(x, y, true);
                break;
            default:
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the move and up events coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2.0F;
        float cy = getHeight() / 2.0F;
        // With a 144 px view and a 9 px stroke, the radius is 72 - 9 = 63. The stroke is centred
        // on that circle, so it stays inside the view.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // The centre dot has a fixed 4 dp radius whatever the view size.
        canvas.drawCircle(cx, cy, ViewUtils.dpToPx(4), dotPaint);
    }
}
