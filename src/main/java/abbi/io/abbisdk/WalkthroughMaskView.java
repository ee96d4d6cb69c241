/*
 * Mask drawn over a previous window during an anchored walkthrough step. It parses the current
 * step's canvas style, fixes its vertical alignment, and walks the step's components. A promotion
 * component adds a PromotionLayout unless the step has a tooltip, and a mask component turns the
 * mask on and sets its colour. PromotionViewFactory keeps the view only when removeFromParent
 * reports the mask enabled. The step's animation, or else the walkthrough's, is applied last.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.util.List;

@SuppressLint("ViewConstructor")
public class WalkthroughMaskView extends BaseOverlayView {

    private boolean maskEnabled;


    public WalkthroughMaskView(Context context, WMPromotionObject promotion, final @NonNull RelativeLayout.LayoutParams layoutParams) {
        super(context, layoutParams);

        PromotionStyle style;

        StepPromotion walkthrough = (StepPromotion)promotion;
        PromotionStep step = walkthrough.getCurrentStep();
        if (step != null) {

            JSONObject promotionCanvasJson = step.getPromotionCanvasJson();
            // Without canvas JSON the view stays empty with the mask off, so the factory drops it.
            if (promotionCanvasJson == null)
                return;

            style = ViewStyleParser.parseStyle(promotionCanvasJson);

            // "top" in any case gives top alignment and any other non-empty text gives bottom.
            // With no text, an empty alignment defaults to bottom and an alignment that is already
            // set is kept.
            if (!TextUtils.isEmpty(style.getText())) {
                if (style.getText().equalsIgnoreCase("top"))
                    style.setVAlign("top");
                else
                    style.setVAlign("bottom");
            } else if (TextUtils.isEmpty(style.getVAlign())) {
                style.setVAlign("bottom");
            }

            int color = DialogTheme.defaultColor;

            List<ComponentElement> components = step.getComponents();
            if (components != null) {
                for (ComponentElement component : components) {
                    LayoutConfig canvas = null;
                    PromotionStyle canvasStyle = null;

                    int canvasId = component.getCanvasId();

                    // The component's canvas style is parsed only when that canvas exists and has
                    // a style.
                    canvas = step.getCanvas().get(canvasId);
                    if (canvas != null && canvas.getStyle() != null)
                        canvasStyle = ViewStyleParser.parseStyle(canvas.getStyle());

                    switch (component.getType()) {
                        case COMPONENT_TYPE_PROMOTION:
                            if (step.getHasTooltip())
                                break;

                            promotionContainer = new PromotionLayout(context, step, style, false, this.layoutParams, null);
                            this.addView(promotionContainer);
                            break;
                        case COMPONENT_TYPE_MASK:
                            this.maskEnabled = true;
                            // Each mask component resets the colour, so the last one wins.
                            color = DialogTheme.defaultColor;
                            if (canvasStyle != null && canvasStyle.getVAlignAnchor() != null) {
                                try {

                                    // The anchor value is read as a colour string and the
                                    // font-family value as a float alpha scale; if either parse
                                    // fails, the default colour stays.
                                    color = ViewUtils.scaleColorAlpha(Color.parseColor(canvasStyle.getVAlignAnchor()),
                                            Float.parseFloat(canvasStyle.getFontFamily()));
                                } catch (Exception e) {
                                }
                            }
                            break;


                    }
                }
            }

            if (this.maskEnabled)
                this.setBackgroundColor(color);

            // animation may already be set by BaseOverlayView; only when it is null do the step's
            // and then the walkthrough's animations fill it.
            if (this.animation == null) {
                this.animation = step.getAnimation();
                if (this.animation == null)
                    this.animation = walkthrough.getAnimation();
            }
            applyAnimation(this.animation);
        }
    }

    /**
     * Returns the mask flag; the factory adds this view to the list only when it is true.
     */
    public boolean removeFromParent() {
        return this.maskEnabled;
    }
}
