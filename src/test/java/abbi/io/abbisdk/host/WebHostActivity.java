/*
 * Shows a single PageWebView as the whole content and keeps it in the public page field, so tests
 * can play the page's side without looking the view up. The page URL is loaded only after the view
 * is attached.
 */
package abbi.io.abbisdk.host;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A hybrid screen of the example host: its content is one WebView showing the host's web page.
 */
public class WebHostActivity extends AppCompatActivity {
    public static final String PAGE_URL = "file:///android_asset/shop/cart.html";
    public PageWebView page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // an app's screens have an AppCompat theme, which the SDK's AppCompat widgets need
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        page = new PageWebView(this);
        setContentView(page);
        page.loadUrl(PAGE_URL);
    }
}
