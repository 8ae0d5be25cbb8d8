/*
 * Loads one page, whose address comes from pageUrl, into a WebView with JavaScript on. pageUrl
 * reads the "URL" extra by default, and a subclass can override it to show another address.
 */
package tenant.ourproperty.com.ourtenant;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page named by the String extra "URL". Links open in the same view.
 */
public class WebViewActivity extends OurTenantActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        WebView webView = (WebView) findViewById(R.id.webview_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, a tapped link would leave the app for the browser; the default
        // client keeps navigation in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(pageUrl());
    }

    /**
     * The address to show.
     */
    protected String pageUrl() {
        // Returns null when the extra is missing.
        return getIntent().getStringExtra("URL");
    }
}
