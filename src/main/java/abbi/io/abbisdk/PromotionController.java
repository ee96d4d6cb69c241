/*
 * Drives one promotion from show to dismiss. show subscribes to back-button and stop-campaign bus
 * events and posts view creation to the main thread through PromotionViewFactory, passing itself
 * as both CTA and dismiss listener. CTA clicks and cancel events then reach
 * PromotionListener.onAction through notifyListener. dismiss tears the views down on the main
 * thread, drops the listener, unsubscribes and posts PROMOTION_DESTROYED with the promotion id,
 * which PromotionWebLayout uses to release its WebView. slideViews is written only inside those
 * two main-thread runnables.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Runs one promotion: builds its views on the main thread, forwards CTA actions to the listener
 * and tears everything down in dismiss.
 */
public class PromotionController implements
        EventBus.BusListener,
        CtaView.CtaListener, DismissListener {

    private WMPromotionObject promotion;
    @Nullable
    private PromotionListener listener;
    /**
     * Null until the posted creation has run, and again after dismiss; it also stays null when
     * PromotionViewFactory returns null.
     */
    @Nullable
    private List<BaseOverlayView> slideViews;



    public interface PromotionListener {
        void onAction(WMPromotionObject promotion, String script, long componentId);
        void onShown();
        void onClosed();
    }

    public PromotionController(WMPromotionObject promotion, PromotionListener listener) {
        this.promotion = promotion;
        this.listener = listener;
    }

    /**
     * Actions without a script are dropped. After dismiss the listener is null, so later actions
     * are ignored; exceptions thrown by the listener are swallowed here.
     */
    private void notifyListener(long componentId, @Nullable String script) {
        try {
            if (listener != null && script != null)
                listener.onAction(promotion, script, componentId);
        } catch (Exception e) {
        }
    }

    public void show() {
        // Subscribing before the views exist means a back press right after show is already routed
        // to onEvent.
        EventBus.getInstance().subscribe(this,
                "walkme.sdk.BACK_BUTTON_PRESSED",
                "walkme.sdk.BUS_KEY_STOP_CAMPAIGN");

        // create the views on the UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    slideViews = PromotionViewFactory.createViews(promotion,
                            PromotionController.this,
                            PromotionController.this);

                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }

            }
        });
        // onShown runs right after the post, so the listener is told before the views have been
        // built.
        if (listener != null)
            listener.onShown();
    }



    /**
     * Reported to CampaignDecider as a slide click with the widget id, type and slide index.
     */
    @Override
    public void onSlideShown(int widgetId, Integer type,
                               int slide) {
        try {
            CampaignDecider.getInstance().sendSlideClick(promotion,
                    widgetId,
                    type, slide);
        } catch (Exception e) {
            WalkMeLogger.logError("failed to send slide clicked " + e);
        }
    }

    @Override
    public void onCtaClick(long componentId, @Nullable String script,
                                  long afterDelay) {
        notifyListener(componentId, script);
    }

    @Override
    public void onCtaClicked(@NonNull CtaView ctaView) {
        notifyListener(ctaView.getCtaId(), ctaView.getCta());
    }

    @Override
    public void onEvent(@NonNull String key, Bundle bundle) {
        try {
            WalkMeLogger.logDebug("onBroadcastEvent() called with key: %s", key);
            switch (key) {
                case "walkme.sdk.BACK_BUTTON_PRESSED":
                case "walkme.sdk.BUS_KEY_STOP_CAMPAIGN": {
                    if (!promotion.isLauncher())
                        notifyListener(-1, "abbi://cancel");

                }
                break;
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    public void dismiss() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Null when creation failed or returned null, or when dismiss already ran; a
                // second dismiss then does nothing to the views.
                if (slideViews != null) {
                    for (BaseOverlayView view: slideViews) {
                        try {
                            AppDefinitionModel config = AppContext.getInstance().getAppConfig();
                            if (config != null && config.isAccessibilityEnabled() &&
                                    UserData.getInstance().getAccessibilityState().
                                    equals("enabled")) {
                                // The first child of the parent is the app content that
                                // PromotionViewFactory hid from accessibility. Setting it back to
                                // AUTO lets screen readers reach it again, and focusing it after
                                // 300 ms moves the reader back to the app.
                                final View slide = ((ViewGroup)view.getParent()).getChildAt(0);
                                slide.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            slide.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                        } catch (Exception e) {
                                            WalkMeLogger.logError("failed to sendAccessibilityEvent " + e.getMessage());
                                        }
                                    }
                                }, 300);
                            }
                        } catch (Exception e) {
                            WalkMeLogger.logError("failed to setImportantForAccessibility " + e.getMessage());
                        }
                        // view.dismiss still runs if the accessibility step threw.
                        view.dismiss();
                    }
                    slideViews.clear();
                    slideViews = null;
                }
            }
        });
        // These run at once, before the posted teardown, so CTA callbacks arriving after dismiss
        // find no listener.
        listener = null;
        EventBus.getInstance().unsubscribe(this);
        Bundle data = new Bundle();
        data.putLong("promotion_id", promotion.getPromotionId());
        EventBus.getInstance().postEvent("walkme.sdk.PROMOTION_DESTROYED", data);

    }

    /**
     * Reported to CampaignDecider as a slide transfer with the component id, type and slide index.
     */
    @Override
    public void onSlideLeft(int componentId, Integer type,
                                int slide) {
        try {
            CampaignDecider.getInstance().sendTransferSlide(promotion,
                    componentId, type, slide);
        } catch (Exception e) {
            WalkMeLogger.logError("failed to send transfer slide" + e);
        }

    }

    // notifies the listener that the promotion was closed
    @Override
    public void onDismiss() {
        if (listener != null)
            listener.onClosed();
    }
    /**
     * Calls onShown on each current slide view; nothing happens before creation or after dismiss.
     */
    public void pause() {
      if (slideViews != null)
          for (BaseOverlayView view: slideViews) {
              view.onShown();
          }
    }

}
