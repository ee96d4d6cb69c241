/*
 * An image view that carries a promotion's CTA text, CTA id and promotion id, and hands itself to
 * a CTA listener when clicked so the listener can read getCta and getCtaId back. The listener, the
 * ids and the accessibility flag are all set after construction, and until setCtaListener is
 * called a click does nothing. The style is fixed at construction and decides whether
 * setImageBitmap rounds the bitmap before showing it.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image of a promotion that acts as a CTA: a click, or an accessibility click when app
 * accessibility is enabled, is reported to its CTA listener. With a style, loaded bitmaps are
 * clipped to the style's rounded corners.
 */
@SuppressLint("ViewConstructor")
public class PromotionMarker extends AppCompatImageView implements CtaView {

    @Nullable
    private final PromotionStyle style;
    @Nullable
    private CtaView.CtaListener ctaListener;
    @Nullable
    private String cta;
    private long ctaId;
    private long promotionId;
    private boolean accessibilityEnabled;

    /**
     * A null style means bitmaps are shown exactly as given.
     */
    public PromotionMarker(@NonNull Context context, @Nullable PromotionStyle style) {
        super(context);
        this.style = style;
        // ctaListener is read at click time, not when this listener is registered, so a CTA
        // listener set later still gets the clicks.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(PromotionMarker.this);
                }
            }
        });
    }

    @Override
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        if (bitmap != null && style != null) {
            try {
                // If rounding throws, bitmap keeps the value it was passed, so the unrounded image
                // is still shown.
                bitmap = PromotionItemViewFactory.applyRoundedCorners(bitmap, style);
            } catch (Exception e) {
                WalkMeLogger.logError("failed to round image corners " + e.getMessage());
            }
        }
        super.setImageBitmap(bitmap);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
        // As in ClickablePromotionLayout: accessibility clicks count as CTA clicks only when app
        // accessibility is enabled and the API level is above 24.
        super.dispatchPopulateAccessibilityEvent(event);
        // The result of the super call is dropped; true is returned only when the click was handed
        // to the CTA listener.
        boolean consumed = false;
        if (accessibilityEnabled && ctaListener != null
                && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            ctaListener.onCtaClicked(this);
            consumed = true;
        }
        return consumed;
    }

    @Nullable
    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public void setAppAccessibilityEnabled(boolean accessibilityEnabled) {
        this.accessibilityEnabled = accessibilityEnabled;
    }

    public void setCtaListener(@Nullable CtaView.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }
}
