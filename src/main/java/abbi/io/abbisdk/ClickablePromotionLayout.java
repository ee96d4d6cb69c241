/*
 * A RelativeLayout that turns any click into onCtaClicked on its CtaListener, passing itself so
 * the listener can read the cta text, cta id and promotion id it carries. Those values are only
 * stored here, and a click with no listener set does nothing.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Clickable promotion container that reports clicks, and optionally accessibility clicks, to its
 * CTA listener.
 */
public class ClickablePromotionLayout extends RelativeLayout implements CtaView, Enableable {

    private long promotionId;

    @Nullable
    private CtaView.CtaListener ctaListener;
    private long ctaId;

    @Nullable
    private String cta;
    private boolean accessibilityEnabled;


    public ClickablePromotionLayout(Context context) {
        super(context);
        // The click handler is set once here; setCtaListener only changes which CtaListener it
        // calls, since the handler reads the field at click time.
        setupClickListener();
    }


    private void setupClickListener() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(ClickablePromotionLayout.this);
                }
            }
        });
    }


    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
        // Accessibility clicks are reported as CTA clicks only when app accessibility is enabled
        // and the API level is above 24. Otherwise the event is not marked consumed.
        super.dispatchPopulateAccessibilityEvent(event);
        // The base class still fills the event, but its return value is dropped; the result is
        // true only after the listener has been called.
        boolean consumed = false;

        if (accessibilityEnabled) {
            if (ctaListener != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    ctaListener.onCtaClicked(ClickablePromotionLayout.this);
                    consumed = true;
                }
            }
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


    public long getPromotionId() {
        return promotionId;
    }

    public void setAppAccessibilityEnabled(boolean accessibilityEnabled) {
        this.accessibilityEnabled = accessibilityEnabled;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaView.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    /**
     * A disabled layout is dimmed to 40% opacity as well as disabled.
     */
    @Override
    public void setIsEnabled(boolean enabled) {
        setEnabled(enabled);
        // For example, setIsEnabled(false) leaves alpha at 0.4, and setIsEnabled(true) restores
        // full opacity.
        setAlpha(enabled ? 1f : 0.4f);
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }
}
