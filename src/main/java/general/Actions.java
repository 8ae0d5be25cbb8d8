/*
 * Holds the intent action strings that the app's components broadcast to signal each other. They
 * cover the sync start and end, user sync, activity restart, payment refresh and close, payment
 * method change, screen refreshes, network found or lost, and the maintenance submit sync. Each
 * constant is a fixed string, so a sender and a receiver meet only when both use the same
 * constant.
 */
package general;

/**
 * Broadcast action names sent inside the app. Each value is distinct and carries the app package
 * as its prefix.
 */
public class Actions {
    /**
     * Every action carries this prefix, which keeps these names apart from system actions and from
     * other apps' broadcasts with the same short name.
     */
    private static final String PREFIX = "tenant.ourproperty.com.ourtenant.";

    public static final String ACTION_SYNC_START = PREFIX + "ACTION_SYNC_START";
    public static final String ACTION_SYNC_END = PREFIX + "ACTION_SYNC_END";
    public static final String ACTION_SYNC_USERS = PREFIX + "ACTION_SYNC_USERS";
    public static final String ACTION_RESTART_ACTIVITY = PREFIX + "ACTION_RESTART_ACTIVITY";

    /**
     * EDDRWebviewActivity broadcasts ACTION_PAYMENT_CLOSE_REFRERSH once the direct-debit form is
     * done. An IntentFilter matches the whole string, so receivers must use these constants
     * exactly as spelled.
     */
    public static final String ACTION_PAYMENT_REFRERSH = PREFIX + "ACTION_PAYMENT_REFRERSH";
    public static final String ACTION_PAYMENT_CLOSE_REFRERSH = PREFIX + "ACTION_PAYMENT_CLOSE_REFRERSH";
    public static final String ACTION_NOTIFY_PAYMENT_METHOD = PREFIX + "ACTION_NOTIFY_PAYMENT_METHOD";

    public static final String ACTION_REFRESH_ROUTINE_INSPECTION_COUNT = PREFIX + "ACTION_REFRESH_ROUTINE_INSPECTION_COUNT";
    public static final String ACTION_REFRESH_MENU = PREFIX + "ACTION_REFRESH_MENU";
    public static final String ACTION_REFRESHPHTOGALLERY = PREFIX + "ACTION_REFRESHPHTOGALLERY";
    public static final String ACTION_REFRESH_PROPERTY = PREFIX + "ACTION_REFRESH_PROPERTY";
    public static final String ACTION_REFRESH_MAINTENANCE = PREFIX + "ACTION_REFRESH_MAINTENANCE";

    public static final String ACTION_NETWORK_CONNECTION_FOUND = PREFIX + "ACTION_NETWORK_CONNECTION_FOUND";
    public static final String ACTION_NETWORK_CONNECTION_NOT_FOUND = PREFIX + "ACTION_NETWORK_CONNECTION_NOT_FOUND";

    /**
     * A separate start and end pair for the sync that submits maintenance, so receivers can tell
     * it from the general sync pair above.
     */
    public static final String ACTION_SUBMIT_MAINTENANCE_SYNC_START = PREFIX + "ACTION_SUBMIT_MAINTENANCE_SYNC_START";
    public static final String ACTION_SUBMIT_MAINTENANCE_SYNC_END = PREFIX + "ACTION_SUBMIT_MAINTENANCE_SYNC_END";
}
