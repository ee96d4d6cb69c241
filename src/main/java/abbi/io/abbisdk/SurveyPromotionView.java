/*
 * Overlay for the SURVEY class. It applies the same backdrop rule as the launcher view from the
 * step's canvas style and fills itself with a PromotionWebLayout showing the step's URL widget. No
 * component is passed, so the web layout has no URL pattern to watch.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class SurveyPromotionView extends BaseOverlayView {

    public SurveyPromotionView(Context context,
                               final @NonNull RelativeLayout.LayoutParams layoutParams,
                               WMPromotionObject promotion, CtaView.CtaListener listener) {

        super(context, layoutParams);

        PromotionStep screen = (PromotionStep)promotion;

        JSONObject promotionCanvasJson = null;
        PromotionStyle style = null;
        if (screen != null) {
            promotionCanvasJson = screen.getPromotionCanvasJson();
            if (promotionCanvasJson != null)
                style = ViewStyleParser.parseStyle(promotionCanvasJson);
        }

        // The backdrop is shown only with a close control; otherwise the view is transparent.
        if ((style != null) && (style.isShowClose())) {
            int color = DialogTheme.defaultColor;
            if (style.getBackcoverColor() != null) {
                try {

                    color = style.getBackcoverColor();
                } catch (Exception e) {
                }
            }
            this.setBackgroundColor(color);
        } else {
            this.setBackgroundColor(0);
        }

        // Without a parsed style the view stays empty.
        if (style != null) {
            PromotionWebLayout webLayout = new PromotionWebLayout(context, screen, style, null, listener);
            this.addView(webLayout);
        }
    }
}
