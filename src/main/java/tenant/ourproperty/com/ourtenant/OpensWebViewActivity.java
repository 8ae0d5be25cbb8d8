/*
 * Gives WebViewActivity, through the pageUrl override, the address of the open-homes page:
 * ApiEndPoint.SERVER followed by OPEN_HOMES_PATH.
 */
package tenant.ourproperty.com.ourtenant;

/**
 * Shows the portal's open-homes page. Links open in the same view.
 */
public class OpensWebViewActivity extends WebViewActivity {
    /**
     * The page's address below ApiEndPoint.SERVER.
     */
    public static final String OPEN_HOMES_PATH = "index.php?option=com_jentlacontent&view=openhomes&tmpl=component";

    @Override
    protected String pageUrl() {
        return ApiEndPoint.SERVER + OPEN_HOMES_PATH;
    }
}
