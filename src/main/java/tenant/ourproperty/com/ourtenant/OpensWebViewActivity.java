package tenant.ourproperty.com.ourtenant;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the portal's open-homes page. Links open in the same view.
 */
public class OpensWebViewActivity extends OurTenantActivity {
    /**
     * The page's address below ApiEndPoint.SERVER.
     */
    public static final String OPEN_HOMES_PATH = "index.php?option=com_jentlacontent&view=openhomes&tmpl=component";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        WebView webView = (WebView) findViewById(R.id.webview_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ApiEndPoint.SERVER + OPEN_HOMES_PATH);
    }
}
