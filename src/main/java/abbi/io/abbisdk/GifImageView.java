/*
 * Downloads the GIF on a new thread started from the constructor, reads all bytes into memory and
 * decodes them with Movie. The result is then posted to the UI thread, which sets movie, resets
 * the clock and requests layout and redraw. Until then the view measures and draws as a plain
 * image view. Each draw picks the frame from the elapsed time modulo the duration, then scales and
 * offsets it by the ImageView scale type. It clips the frame to the style's corners and keeps
 * scheduling redraws while the GIF animates.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Image view that downloads an animated GIF from a URL and plays it in a loop, scaled to the view
 * and clipped to the style's rounded corners.
 */
@SuppressLint("ViewConstructor")
public class GifImageView extends AppCompatImageView {

    @Nullable
    private final PromotionStyle style;
    /**
     * onMeasure and onDraw read this once into a local, so one pass always uses the same instance.
     */
    @Nullable
    private volatile Movie movie;
    /**
     * Zero means the loop clock has not started; the first draw sets it.
     */
    private long movieStart = 0;
    /**
     * Reused on every draw instead of being allocated there.
     */
    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();

    public GifImageView(@NonNull Context context, @Nullable AttributeSet attrs, @Nullable PromotionStyle style, @NonNull String url) {
        super(context, attrs);
        this.style = style;
        // Movie frames are drawn in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        load(url);
    }

    private void load(@NonNull final String url) {
        // Network access runs off the main thread, which Android does not allow it on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    byte[] data = out.toByteArray();
                    final Movie decoded = Movie.decodeByteArray(data, 0, data.length);
                    // On a decode failure the view stays a plain, empty image view.
                    if (decoded == null) {
                        WalkMeLogger.logError("failed to decode gif " + url);
                        return;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            movie = decoded;
                            // Resetting the clock makes a newly loaded GIF start from its first
                            // frame.
                            movieStart = 0;
                            // A layout pass is needed because the measured size depends on the
                            // GIF's dimensions.
                            requestLayout();
                            invalidate();
                        }
                    });
                } catch (Exception e) {
                    WalkMeLogger.logError("failed to load gif " + url + " " + e.getMessage());
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Movie current = movie;
        if (current == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Wrap-content sizes take the GIF's own size.
        int width = resolveSize(current.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(current.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        Movie current = movie;
        // A zero-size movie is excluded because the scale below divides by its width and height.
        if (current == null || current.width() <= 0 || current.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = current.duration();
        // For example, a 1000 ms GIF, 2500 ms after the start, shows the frame at 500 ms. A zero
        // duration always shows the first frame.
        current.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);

        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float scaleX = availableWidth / current.width();
        float scaleY = availableHeight / current.height();
        float dx = 0;
        float dy = 0;
        switch (getScaleType()) {
            // FIT_XY stretches each axis on its own to fill the padded area.
            case FIT_XY:
                break;
            case CENTER:
                // CENTER draws at natural size, centred, and a larger GIF spills past the clip.
                scaleX = scaleY = 1f;
                dx = (availableWidth - current.width()) / 2f;
                dy = (availableHeight - current.height()) / 2f;
                break;
            case FIT_START:
                // FIT_START uses the smaller uniform scale, anchored top-left.
                scaleX = scaleY = Math.min(scaleX, scaleY);
                break;
            default:
                // Every other scale type acts like fit-centre. For example, a 100x100 GIF in a
                // 200x100 area gets scale 1 with dx 50 and dy 0.
                scaleX = scaleY = Math.min(scaleX, scaleY);
                dx = (availableWidth - current.width() * scaleX) / 2f;
                dy = (availableHeight - current.height() * scaleY) / 2f;
                break;
        }

        // Saving and restoring keeps the clip, translation and scale from affecting later drawing
        // on this canvas.
        int saved = canvas.save();
        clipToCorners(canvas);
        canvas.translate(getPaddingLeft() + dx, getPaddingTop() + dy);
        canvas.scale(scaleX, scaleY);
        current.draw(canvas, 0, 0);
        canvas.restoreToCount(saved);

        if (duration > 0) {
            // Only an animated GIF keeps requesting frames; a still one draws once.
            postInvalidateOnAnimation();
        }
    }

    private void clipToCorners(@NonNull Canvas canvas) {
        if (style == null) {
            return;
        }
        float[] radii = null;
        // Per-corner radii take precedence over the single border radius. Path.addRoundRect reads
        // eight values, an x/y pair for each corner, over the full view bounds including padding.
        if (style.getCornerRadii() != null) {
            radii = style.getCornerRadii().getRadii();
        } else if (style.getBorderRadius() != 0) {
            float corner = style.getBorderRadius();
            radii = new float[]{corner, corner, corner, corner, corner, corner, corner, corner};
        }
        if (radii == null) {
            return;
        }
        clipRect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(clipRect, radii, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
