/*
 * Full-screen overlay for a promotion step: it parses the canvas style, colours the back cover and
 * intercepts its touches when a close button is shown, and builds the container, close marker and
 * shadow unless the caller asks it not to. For skippable two-step promotions it also listens to
 * the web bridge. A screen change or the overlay being shown makes skipOrDismiss either skip to
 * the next step through the CTA listener or report a dismiss. dismiss unregisters that bridge
 * listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PromotionOverlayView extends BaseOverlayView {
    @Nullable protected PromotionStyle style;
    protected PromotionStep promotion;
    @Nullable private WMJsBridgeInterface.ScreenListener bridgeListener;
    protected CtaView.CtaListener actionListener;

    public PromotionOverlayView(@NonNull Context context, RelativeLayout.LayoutParams payload, @NonNull WMPromotionObject promotion, CtaView.CtaListener ctaListener) {
        // Builds and adds the views by default; passing false to the five-argument form leaves
        // that to the caller.
        this(context, payload, promotion, ctaListener, true);
    }

    public PromotionOverlayView(@NonNull Context context, RelativeLayout.LayoutParams payload, @NonNull WMPromotionObject promotion, CtaView.CtaListener ctaListener, boolean shouldAdd) {
        super(context, payload);
        // The promotion must be a PromotionStep; other types fail this cast.
        this.promotion = (PromotionStep) promotion;
        this.actionListener = ctaListener;
        this.style = null;

        // With no canvas JSON the style stays null, which means no back cover, no container and no
        // shadow.
        JSONObject json = this.promotion.getPromotionCanvasJson();
        if (json != null) {
            this.style = ViewStyleParser.parseStyle(json);
        }

        if (this.style != null && this.style.isShowClose()) {
            int overlayColor = DialogTheme.OVERLAY_COLOR;
            if (this.style.getBackcoverColor() != null) {
                try {
                    // The back cover colour with its opacity; if the colour fails to parse, the
                    // default overlay colour stays.
                    overlayColor = this.style.getBackcoverColor();
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
            this.setBackgroundColor(overlayColor);
            final String backCta = TextUtils.isEmpty(this.promotion.getBackcoverCta()) ? "abbi://none" : this.promotion.getBackcoverCta();
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, @NonNull MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!backCta.equals("abbi://none") && actionListener != null) {
                            actionListener.onCtaClick(-1L, backCta, promotion.getPromotionId());
                        }
                    }
                    return true;
                }
            });
        } else {
            // Transparent and with no touch listener, so this overlay does not consume touches on
            // its own.
            this.setBackgroundColor(Color.TRANSPARENT);
        }

        if (shouldAdd) {
            if (this.style != null) {
                promotionContainer = new PromotionLayout(context, this.promotion, this.style, this.promotion.getHasTooltip(), payload, ctaListener);
                // The close marker is placed inside the container when the style has a border.
                if (this.style.isBorder()) {
                    PromotionMarker marker = PromotionItemViewFactory.createCloseButton(context, promotion.getPromotionId(), ctaListener);
                    promotionContainer.addView(marker);
                }
            }

            try {
                if (this.style != null && this.style.getShadow() != null) {
                    this.shadowView = new FrameLayout(context);
                    PromotionItemViewFactory.addDropShadow(this.shadowView, this.layoutParams, this.style);
                    this.addView(this.shadowView);
                }
            } catch (Exception e) {
                WalkMeLogger.logError("failed to add shadow " + e.getMessage());
            }

            // With no style, promotionContainer may still be null here, so it is only added when built.
            if (promotionContainer != null) {
                this.addView(promotionContainer);
            }

            // Runs after the container and shadow are added so both are animated.
            applyAnimation(this.promotion.getAnimation());
        }

        // register the jsbridge listener only for skippable steps
        if (this.promotion.isTypeTwoStep() && this.promotion.getCurrentElement() != null && this.promotion.getCurrentElement().getSkippable()) {
            bridgeListener = new WMJsBridgeInterface.ScreenListener() {
                @Override
                public void onElementsVisibilityChanged(HashMap<String, WMJsBridgeInterface.ElementVisibility> elements) {
                }

                @Override
                public void onScreenChanged(String screenName) {
                    skipOrDismiss();
                }

                @Override
                public void onScreenElementClicked2(String message) {
                }

                @Override
                public void onUnloaded() {
                }
            };

            // Registered with the shared bridge manager; dismiss removes it again.
            WebBridgeManager.getInstance().addScreenListener(bridgeListener);
        }
    }

    /**
     * Acts only for two-step promotions. A skippable current element is marked skipped and its CTA
     * id is sent to the CTA listener with the step action; without that listener nothing happens.
     * A non-skippable element reports a dismiss to the dismiss listener, if one is set.
     */
    private void skipOrDismiss() {
        if (promotion != null && promotion.isTypeTwoStep()) {
            if (promotion.getCurrentElement() != null && promotion.getCurrentElement().getSkippable()) {
                // If current step is skippable, then trigger the next event
                StepElement currentElement = promotion.getCurrentElement();
                if (actionListener != null) {
                    promotion.getPromotionEventsData().setSkipped(true);
                    actionListener.onCtaClick(currentElement.getCtaId(), "abbi://wt/step", promotion.getPromotionId());
                }
            } else {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        }
    }
    /**
     * Being shown runs the same skip or dismiss as a screen change.
     */
    @Override
    public void onShown() {
        super.onShown();
        skipOrDismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Unregisters the bridge listener so later screen changes no longer reach this overlay.
        if (bridgeListener != null) {
            WebBridgeManager.getInstance().removeScreenListener(bridgeListener);
        }
    }
}
