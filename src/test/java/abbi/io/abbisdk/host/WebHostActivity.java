package abbi.io.abbisdk.host;

import android.app.Activity;
import android.os.Bundle;

/**
 * A hybrid screen of the example host: its content is one WebView showing the host's web page.
 */
public class WebHostActivity extends Activity {
    public static final String PAGE_URL = "file:///android_asset/shop/cart.html";
    public PageWebView page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new PageWebView(this);
        setContentView(page);
        page.loadUrl(PAGE_URL);
    }
}
