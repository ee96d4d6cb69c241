package abbi.io.abbisdk.host;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A hybrid screen of the example host: its content is one WebView showing the host's web page.
 */
public class WebHostActivity extends Activity {
    public static final String PAGE_URL = "file:///android_asset/shop/cart.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(PAGE_URL);
    }
}
