/*
 * Process-wide cache of WebViews keyed by URL, so a promotion shown again reuses the same WebView
 * and its loaded page. obtainWebView creates or reuses a view and detaches it, detachFromParent
 * removes a view from its parent later on the main thread, and destroyWebView and destroyAll drop
 * entries for good. The map has no locking; destroyAll posts its work to the main thread.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

public class WebViewCache {
    @Nullable
    private static WebViewCache instance;

    /**
     * One WebView per exact URL string; URLs that differ in any character get separate views.
     */
    private HashMap<String, WebView> webViews = new HashMap<>();

    private WebViewCache() {
    }

    @NonNull
    public static WebViewCache getInstance() {
        // Created on first call; the instance then lives for the process.
        if (instance == null) {
            instance = new WebViewCache();
        }
        return (instance);
    }

    @NonNull public WebView obtainWebView(@NonNull String url, @NonNull Context context) {
        WebView webView = webViews.get(url);
        if (webView == null) {
            webView = new WebView(context);
            webViews.put(url, webView);
        } else if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }

        return webView;
    }

    @SuppressWarnings("ConstantConditions")
    public void detachFromParent(@NonNull WebView webView) {
        if (webView.getParent() == null)
            return;

        // Removal is posted to the main thread, so the view is still attached when this returns;
        // it is removed only from the parent it had here, not from a newer one.
        final ViewParent parent = webView.getParent();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (webView.getParent() == parent)
                    ((ViewGroup) parent).removeView(webView);
            }
        });
    }

    public void destroyWebView(@NonNull String url) {
        // Removing the entry first means a later obtainWebView for this URL builds a new WebView.
        WebView webView = webViews.remove(url);
        if (webView != null) {
            try {
                detachFromParent(webView);
                // Blanking and pausing stop the page while the detach is still pending on the main
                // thread.
                webView.loadUrl("about:blank");
                webView.onPause();
                webView.removeAllViews();
                webView.destroyDrawingCache();
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
    }

    public void destroyAll() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // iterate over a copy, destroyWebView removes entries from the map
                for (String url : new ArrayList<>(webViews.keySet())) {
                    destroyWebView(url);
                }
            }
        });
    }
}
