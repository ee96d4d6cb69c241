/*
 * Builds the overlay for a launcher promotion from its parsed canvas style. It paints a backdrop
 * colour, adds an optional drop shadow and a PromotionLayout holding the content, then places that
 * content with margins taken from the campaign. The constructor does all the work, so the style
 * JSON, campaign widths and first-text-widget value must be ready when PromotionViewFactory
 * creates the view. A failure in shadow or placement is logged, and the container then keeps the
 * layout params PromotionLayout gave it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class LauncherPromotionView extends BaseOverlayView {


    public LauncherPromotionView(@NonNull Context context,
                                 final @NonNull RelativeLayout.LayoutParams layoutParams,
                                 @NonNull WMPromotionObject promotion,
                                 CtaView.CtaListener ctaListener) {

        super(context, layoutParams);

        // The cast means only OverlayAnnouncement instances can be passed; PromotionViewFactory
        // uses this view for the LAUNCHER class.
        OverlayAnnouncement campaign = (OverlayAnnouncement) promotion;

        JSONObject styleJson = campaign.getPromotionCanvasJson();

        // A null style means there was no canvas JSON; the view then keeps a transparent
        // background and gets no children.
        PromotionStyle style = (styleJson != null) ? ViewStyleParser.parseStyle(styleJson) : null;

        // The backdrop is painted only when the style shows a close control; otherwise the overlay
        // stays fully transparent (colour 0), so only the container is seen.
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

        if (style != null) {
            promotionContainer = new PromotionLayout(context, campaign, style, false,
                    getLayoutParams(), ctaListener);

            try {
                if (style.getShadow() != null) {
                    shadowView = new FrameLayout(context);
                    // The shadow frame is added before promotionContainer so that it is drawn
                    // beneath it.
                    PromotionItemViewFactory.addDropShadow(shadowView, this.layoutParams, style);
                    this.addView(shadowView);
                }
            } catch (Exception e) {
                WalkMeLogger.logError("failed to add shadow " + e.getMessage());
            }

            this.addView(promotionContainer);
            this.applyAnimation(campaign.getAnimation());
            try {
                if ((campaign.getMinWidth() != null) && (campaign.getMaxWidth() != null)) {
                    try {
                        // Both values are screen percentages turned into pixels: the first along x
                        // becomes the left margin and the second along y becomes the top margin.
                        int marginLeft = SdkUtils.percentOfScreen(campaign.getMinWidth(), "x");
                        int marginTop = SdkUtils.percentOfScreen(campaign.getMaxWidth(), "y");
                        // The content width comes from the style width, with this view's own
                        // layout width passed in as the reference.
                        int width = SdkUtils.parseDimension("width", style.getWidth(), getLayoutParams().width);

                        RelativeLayout.LayoutParams promotionParams =
                                new RelativeLayout.LayoutParams(promotionContainer.getLayoutParams());

                        // "horizontal" keeps only the top margin and snaps to the right edge when
                        // marginLeft is positive, else to the left. "vertical" fixes the
                        // horizontal span. Any other value, or null, uses both margins as an
                        // absolute offset.
                        if ((campaign.findFirstTextWidget() != null) && (campaign.findFirstTextWidget().equals("horizontal"))) {
                            promotionParams.topMargin = marginTop;
                            if (marginLeft > 0) {
                                promotionParams.addRule(ALIGN_PARENT_RIGHT);
                            } else {
                                promotionParams.addRule(ALIGN_PARENT_LEFT);
                            }
                        } else if ((campaign.findFirstTextWidget() != null) && (campaign.findFirstTextWidget().equals("vertical"))) {
                            promotionParams.leftMargin = marginLeft;
                            // For a 1080 px screen, marginLeft 100 and width 600 this gives 380,
                            // so the container spans exactly 100 to 700 px.
                            promotionParams.rightMargin = ViewUtils.getScreenSize().x - marginLeft - width;
                            if (marginTop > 0) {
                                // This rule is added to promotionParams, pinning the container to
                                // the bottom edge.
                                promotionParams.addRule(ALIGN_PARENT_BOTTOM);
                            }
                        } else {
                            promotionParams.leftMargin = marginLeft;
                            promotionParams.topMargin = marginTop;
                            promotionParams.rightMargin = ViewUtils.getScreenSize().x - marginLeft - width;
                        }

                        promotionContainer.setLayoutParams(promotionParams);
                    } catch (Exception e) {
                        WalkMeLogger.logError("failed to set view params " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
    }
}
