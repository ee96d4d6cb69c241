/*
 * Makes an entire SpannableString one clickable region and forwards each click to a CtaListener,
 * passing this item so the listener can read the CTA text and id stored through the setters. The
 * span is attached in the constructor, but the listener is read only when a click happens, so it
 * can be set afterwards.
 */
package abbi.io.abbisdk;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * handles spannable items which require click listener
 */
public class ClickableCtaItem implements CtaView {

    @Nullable
    private CtaView.CtaListener ctaListener;
    private long ctaId;
    private long promotionId;

    @Nullable
    private String cta;


    public ClickableCtaItem(@NonNull SpannableString spannableString) {
        addClickSpan(spannableString);
    }


    private void addClickSpan(@NonNull SpannableString spannableString) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // With no listener set, the click is ignored.
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(ClickableCtaItem.this);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour applied by the superclass but removes the default
                // underline.
                ds.setUnderlineText(false);
            }
        };

        // Covers the full text, and exclusive bounds mean text inserted later at either end is not
        // clickable.
        spannableString.setSpan(clickableSpan,0,spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }


    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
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


}
