/*
 * A call-to-action button that carries the action text, its id and its promotion id, reports
 * clicks to a CtaListener, and can show a bitmap icon on its left or right. The constructor
 * centers the label, clears padding and installs the click handler once. The icon is laid out only
 * when setIcon runs, and only if an Icon style is already set, so setStyle must come before
 * setIcon. Disabling through setIsEnabled also dims the button.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

public class CtaButton extends AppCompatButton implements CtaView, Enableable {

    @Nullable
    private Icon style;

    /**
     * Stores the style only and does not redraw, so an icon already set keeps its old placement
     * until setIcon is called again.
     */
    public void setStyle(Icon style) {
        this.style = style;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
        updateIconBounds();
    }

    @Nullable
    private Bitmap icon;

    public CtaButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateIcon();
    }

    private void updateIcon() {

        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);

        // The listener is read at click time, so one set later with setCtaListener still gets
        // clicks; with none set, a click does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCtaClicked(CtaButton.this);
                }
            }
        });
    }

    private void updateIconBounds() {

        try {
            if (icon != null && style != null) {
                // Any direction other than "left" puts the icon on the right.
                final boolean isLeftIcon = style.getDirection().equals("left");
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), icon);
                final int iconSize = ViewUtils.dpToPx(style.getSize());
                final int leftPad = ViewUtils.dpToPx(style.getPaddingLeft());
                final int rightPad = ViewUtils.dpToPx(style.getPaddingRight());

                // The inset adds the horizontal padding around the bitmap, and the overridden
                // sizes make the compound drawable follow the style's size instead of the
                // bitmap's. For example, size 16 with paddings 4 and 8 gives a width of those
                // three converted to pixels and summed, and a height of only the converted 16.
                final InsetDrawable insetDrawable = new InsetDrawable(bitmapDrawable, leftPad, 0, rightPad, 0) {
                    @Override
                    public int getIntrinsicHeight() {
                        return iconSize;
                    }

                    @Override
                    public int getIntrinsicWidth() {
                        return iconSize + leftPad + rightPad;
                    }
                };

                if (isLeftIcon) {
                    this.setCompoundDrawablesWithIntrinsicBounds(insetDrawable, null, null, null);
                } else {
                    this.setCompoundDrawablesWithIntrinsicBounds(null, null, insetDrawable, null);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Nullable
    public String getCta() {
        return cta;
    }

    public long getCtaId() {
        return ctaId;
    }

    @Nullable
    private CtaListener listener;
    @Nullable
    private String cta;
    private long ctaId, promotionId;

    public long getPromotionId() {
        return promotionId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.listener = ctaListener;
    }

    public void setIsEnabled(boolean value) {
        super.setEnabled(value);
        // Disabled buttons are drawn at 40% opacity and enabled ones fully opaque.
        this.setAlpha(value ? 1 : .4f);
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }
}
