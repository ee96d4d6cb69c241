/*
 * Resolves a font family to a Typeface once, through the current activity, and sets it on the
 * paint for both measuring and drawing. When the paint's previous style asks for bold or italic
 * that the new font lacks, that style is faked.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Span that applies a font found through FontCache. The font is looked up once, at
 * construction.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    @Nullable
    private Typeface typeface;

    public CustomTypefaceSpan(String family) {
        super(family);

        // Without a current activity the typeface stays null, and both update methods then leave
        // the paint unchanged.
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity != null) {
            typeface = FontCache.getInstance().getTypeface(activity, family);
        }
    }

    private static void applyTypeface(@Nullable Paint paint, @Nullable Typeface tf) {
        if (paint != null && tf != null) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }

            // Style bits set on the old font but missing from the new one are simulated. For
            // example, an old BOLD_ITALIC (3) over a plain font (0) gives fake 3, so both fake
            // bold and a -0.25 skew are applied.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25F);
            }

            paint.setTypeface(tf);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        applyTypeface(ds, this.typeface);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint paint) {
        applyTypeface(paint, this.typeface);
    }
}
