package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class PromotionWebLayout extends RelativeLayout implements EventBus.BusListener {
    private PromotionStep promotion;
    private @Nullable WebView webView;
    private boolean dismissed;
    private @Nullable PromotionItem component;
    /**
     * Held weakly so this view does not keep the listener reachable.
     */
    private @Nullable WeakReference<CtaView.CtaListener> listenerRef;

    public PromotionWebLayout(Context context, PromotionStep campaign,
                              @NonNull PromotionStyle style,
                              @Nullable PromotionItem component,
                              @Nullable CtaView.CtaListener listener) {
        super(context);
        // Any failure here leaves a partly built layout and is only logged.
        try {
            this.promotion = campaign;
            this.dismissed = false;
            this.component = component;
            this.listenerRef = new WeakReference<>(listener);

            RelativeLayout.LayoutParams thisViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            Point screenSize = ViewUtils.getScreenSize();
            // The layout is sized to the screen in pixels, replacing MATCH_PARENT, and centred in
            // its parent.
            thisViewLayoutParams.width = screenSize.x;
            thisViewLayoutParams.height = screenSize.y;
            thisViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            this.setLayoutParams(thisViewLayoutParams);
            PromotionItemViewFactory.applyBackground(this, (LayoutParams) this.getLayoutParams(), style);
            setClickable(true);

            // createWebView must run first; loadUrl does nothing while webView is null.
            createWebView(context);
            loadUrl();

            EventBus.getInstance().subscribe(this, "walkme.sdk.PROMOTION_DESTROYED");
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to create promotion");
        }


    }

    private void loadUrl() {
        // make sure url is valid
        String url = getUrl();
        if (url != null) {
            if (!url.contains("http"))
                url = "http://" + url;
            // A cached WebView that already loaded this URL keeps its page instead of reloading.
            if (webView != null && !url.equals(webView.getOriginalUrl())) {
                webView.loadUrl(url);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView(Context context) {
        String url = getUrl();
        // With no URL no WebView is made, and the layout shows only its background.
        if ((webView == null) && (url != null)) {
            webView = WebViewCache.getInstance().obtainWebView(url, context);
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, @NonNull String url) {
                    super.onPageFinished(view, url);
                    // dismissed makes the match fire once, even if later pages also match.
                    if (dismissed)
                        return;
                    WalkMeLogger.logDebug("did finish loading url " + url);

                    String componentUrlPattern;
                    // urlPattern is a Java regex that must match the whole finished URL, since
                    // String.matches tests the entire string.
                    if (component != null && ((componentUrlPattern = component.getUrlPattern()) != null) &&
                            (url.matches(componentUrlPattern))) {
                        long promotionId = promotion.getPromotionId();
                        if (listenerRef != null && (listenerRef.get() != null))
                            listenerRef.get().onCtaClick(component.getId(),
                                    "abbi://ok",
                                    promotionId);
                        EventBus.getInstance().postEvent("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                        dismissed = true;
                    }
                }
            };
            // These settings stay on the cached WebView, so they also apply when the same URL is
            // shown again.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new WebChromeClient());
            RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(webViewLayoutParams);

            addView(webView);
        }
    }

    private void releaseWebView() {
        if (webView != null) {
            // The WebView stays in the cache under its URL; only its link to the parent view is
            // removed, later, on the main thread.
            WebViewCache.getInstance().detachFromParent(webView);
        }
        webView = null;
    }

    private @Nullable String getUrl() {
        if (component != null) {
            return component.getValue();
        } else {
            // Layouts are scanned in the canvas map's iteration order, and the first widget of
            // type "url" supplies the value.
            for (LayoutConfig layout : promotion.getCanvas().values()) {
                if (layout.getWidgets() != null) {
                    for (PromotionItem contentElement : layout.getWidgets()) {
                        if (contentElement.getType().equals("url")) {
                            return contentElement.getValue();
                        }
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void onEvent(String key, @Nullable Bundle bundle) {
        // Events for other promotions are ignored; the bundle key matches the one
        // PromotionController.dismiss writes.
        if ("walkme.sdk.PROMOTION_DESTROYED".equals(key)) {
            if (bundle != null) {
                long promotionId = bundle.getLong("promotion_id");
                if (promotionId == promotion.getPromotionId()) {
                    releaseWebView();
                }
            }
        }
    }

}
