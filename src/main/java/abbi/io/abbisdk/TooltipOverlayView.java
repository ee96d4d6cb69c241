/*
 * Image view that shows a TooltipOverlayDrawable built from its context and exposes a default
 * margin of 8 dp converted to pixels; its only constructor sets both up.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.TooltipOverlayDrawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class TooltipOverlayView extends AppCompatImageView {

    private int layoutMargin;

    public TooltipOverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setupView(context);
    }


    private void setupView(Context context){
        // overlay drawable
        Drawable maskDrawable = new TooltipOverlayDrawable(context);
        setImageDrawable(maskDrawable);

        // Default margin
        this.layoutMargin = ViewUtils.dpToPx(8);
    }

    public int getLayoutMargins() {
        return this.layoutMargin;
    }
}
