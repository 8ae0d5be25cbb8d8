/*
 * Supplies WebViewActivity with the address of the portal's help page, built from the server root
 * and HELP_PATH.
 */
package tenant.ourproperty.com.ourtenant;

/**
 * Shows the portal's help page. Links open in the same view.
 */
public class HelpWebviewActivity extends WebViewActivity {
    /**
     * The page's address below ApiEndPoint.SERVER.
     */
    public static final String HELP_PATH = "help";

    @Override
    protected String pageUrl() {
        return ApiEndPoint.SERVER + HELP_PATH;
    }
}
