package tenant.ourproperty.com.ourtenant;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the portal's help page. Links open in the same view.
 */
public class HelpWebviewActivity extends OurTenantActivity {
    /**
     * The page's address below ApiEndPoint.SERVER.
     */
    public static final String HELP_PATH = "help";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        WebView webView = (WebView) findViewById(R.id.webview_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ApiEndPoint.SERVER + HELP_PATH);
    }
}
