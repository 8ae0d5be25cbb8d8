/*
 * onCreate reads the form fields, adds the token and posts the encoded form. Everything after that
 * is driven by the WebView client's page-finished callback. formBody is the only encoder of the
 * posted bytes, and the token must be in the map before it runs. The server's pages decide when
 * the flow ends, by loading a URL that contains DONE_URL_PART.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import general.Actions;
import tenant.ourproperty.com.ourtenant.common.Common;

/**
 * The server's direct-debit request form for a new bank account. The "MAP_PARAMS" extra (a
 * HashMap of String to String) is posted form-encoded to ApiEndPoint.url("TenantDDRequest"), with
 * the access token as the access_token field (a WebView post carries no Authorization header),
 * and the answer shown in a WebView. The form is done when the WebView has loaded a page whose URL
 * contains DONE_URL_PART: the activity then asks for a sync, which brings the signed account,
 * broadcasts ACTION_PAYMENT_CLOSE_REFRERSH, which makes the payment screen reload, and closes.
 */
public class EDDRWebviewActivity extends OurTenantActivity {
    public static final String DONE_URL_PART = "TenantDDRequestDone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eddr_webview);

        @SuppressWarnings("unchecked")
        HashMap<String, String> params = (HashMap<String, String>) getIntent().getSerializableExtra("MAP_PARAMS");
        // Added to the map before formBody runs, so the token travels as one more form field. An
        // access_token key already in the extra is overwritten.
        params.put("access_token", Common.getAccessToken(getApplicationContext()));

        WebView webView = (WebView) findViewById(R.id.eddr_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // isFinishing turns true once finish has run, so a later finished load of a done
                // URL does not sync or broadcast a second time.
                if (url.contains(DONE_URL_PART) && !isFinishing()) {
                    SyncUtils.TriggerRefresh();
                    sendBroadcast(new Intent(Actions.ACTION_PAYMENT_CLOSE_REFRERSH));
                    finish();
                }
            }
        });
        webView.postUrl(ApiEndPoint.url("TenantDDRequest"), formBody(params));
    }

    /**
     * The map as application/x-www-form-urlencoded bytes; a null value is sent empty.
     */
    private static byte[] formBody(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        try {
            // Fields are joined with '&' in the map's iteration order. For a map with name set to
            // "a b", the body is name=a+b, because URLEncoder writes a space as '+'.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(Common.cstring(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }
}
