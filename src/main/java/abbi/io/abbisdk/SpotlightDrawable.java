/*
 * Draws a dimming overlay with a transparent hole over a target view, to spotlight it. The overlay
 * is painted into an offscreen bitmap the size of the target's screen. On each draw the bitmap is
 * cleared and filled with the overlay colour, and then the SpotlightTarget draws its shape with a
 * CLEAR-mode paint to cut the hole. The bitmap is then copied onto the real canvas. setBounds and
 * refresh swap in a freshly measured target and reapply the config's padding, because a new target
 * starts without it.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Visual tutorial spotlighting...
 *
 */

public class SpotlightDrawable extends Drawable {
    @Nullable
    private Canvas bitmapCanvas;
    @Nullable
    private SpotlightTarget target;
    @Nullable
    private PromotionStyle config;
    @Nullable
    private Bitmap bitmap;
    @NonNull
    private final Paint clearPaint;

    /**
     * The view is held weakly so the drawable does not keep it alive; once it is gone, setBounds
     * and refresh no longer rebuild the target.
     */
    private WeakReference<View> targetView;

    /**
     * Constructor.
     */
    public SpotlightDrawable(SpotlightTarget target) {
        super();
        this.target = target;
        this.targetView = new WeakReference<>(this.target.getView());
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode makes whatever this paint draws fully transparent, which is how the hole is
        // cut.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public SpotlightDrawable(@NonNull SpotlightTarget target, PromotionStyle config) {
        super();
        this.target = target;
        this.targetView = new WeakReference<>(this.target.getView());
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.config = config;
        if (config != null) {
            // The config's horizontal and vertical align offsets become the hole's padding; the
            // target converts them from dp to px.
            target.setPaddingX(config.getHAlignOffset());
            target.setPaddingY(this.config.getVAlignOffset());
        }
    }

    public void setBounds(@Nullable RectF bounds) {
        if (this.target != null && this.target.getActivity() != null && bounds != null
            && this.targetView.get() != null) {
            // Rebuilds the target around explicit bounds instead of the view's own position.
            this.target = new SpotlightTarget(this.target.getActivity(), this.targetView.get(), bounds);
            applyConfigPadding();
            invalidateSelf();
        }
    }

    public boolean refresh() {
        if (this.target != null && this.target.getActivity() != null && this.targetView.get() != null) {
            try {
                this.target = new SpotlightTarget(this.target.getActivity(), this.targetView.get());
                applyConfigPadding();
                invalidateSelf();
                // Reports whether the remeasured target now fits entirely on screen.
                return this.target.isFullyOnScreen();
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
        //If we cannot check whether the target is on screen, return true
        return true;
    }

    private void applyConfigPadding() {
        if (this.config != null && this.target != null) {
            this.target.setPaddingX(this.config.getHAlignOffset());
            this.target.setPaddingY(this.config.getVAlignOffset());
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void draw(@Nullable Canvas canvas) {
        try {
            // A new bitmap is made on the first draw and whenever the canvas is null; a null
            // canvas therefore only rebuilds the bitmap and shows nothing.
            if (bitmap == null || canvas == null) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (this.target != null) {
                    bitmap = Bitmap.createBitmap(
                        target.getScreenWidth(), target.getScreenHeight(), Bitmap.Config.ARGB_8888);
                    bitmapCanvas = new Canvas(bitmap);
                }
            }

            if (bitmapCanvas != null) {
                // The bitmap is reused between draws, so the previous hole is cleared before
                // repainting.
                bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int colorDefault = DialogTheme.DEFAULT_OVERLAY_COLOR;
                try {
                    if (config != null && config.getVAlignAnchor() != null) {
                        // The overlay colour is the config's anchor string parsed as a colour,
                        // with its alpha scaled by the font family string read as a float; any
                        // parse failure keeps the default colour.
                        colorDefault = ViewUtils.scaleColorAlpha(
                            Color.parseColor(this.config.getVAlignAnchor()),
                            Float.parseFloat(this.config.getFontFamily())
                        );
                    }
                } catch (Exception e) {
                    //do nothing
                }
                bitmapCanvas.drawColor(colorDefault);
                if (this.target != null) {
                    // Cuts the spotlight shape out of the overlay.
                    target.draw(bitmapCanvas, clearPaint);
                }

            }
            if (canvas != null && bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        } catch (Exception exception) {
            WalkMeLogger.logError("Draw spotlight error: %s", exception.getMessage());
        }
    }

    /**
     * Alpha and colour filters are ignored, so the overlay is always drawn as built.
     */
    @Override
    public void setAlpha(int alpha) {
        //do nothing
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        //do nothing
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the overlay has a see-through hole.
        return PixelFormat.TRANSLUCENT;
    }
}
