/*
 * Session values live in static fields. Values that outlive the process sit in one private
 * preferences file, where ids are ints and other values are strings that default to "". Server
 * requests made here are multipart uploads with their JSON in the part "data". They carry
 * access_token as a Bearer header, and that header is read when the request is built. Log text
 * collects in synchronized StringBuilders and reaches disk only when the matching write method
 * appends it to a file in the files directory and empties the buffer.
 */
package tenant.ourproperty.com.ourtenant.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.text.ParseException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import android.database.Cursor;
import android.view.View;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import tenant.ourproperty.com.ourtenant.models.Client;
import general.Actions;
import tenant.ourproperty.com.ourtenant.MyApplication;
import tenant.ourproperty.com.ourtenant.R;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import tenant.ourproperty.com.ourtenant.ApiEndPoint;
import tenant.ourproperty.com.ourtenant.PaymentActivityNew;
import tenant.ourproperty.com.ourtenant.SyncAdapter;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.User;
import tenant.ourproperty.com.ourtenant.provider.TenantProvider;

/**
 * Static state and helpers shared by the whole app: the logged-in user and token, sync flags,
 * stored preferences, logging, notifications, null-safe converters, the home-screen count
 * queries and a few view and intent helpers.
 */
public class Common {
    /**
     * The logged-in user's id; 0 when nobody is logged in.
     */
    public static int user_id = 0;
    /**
     * writeFirebaseToken and setDebugRequest read this when they build a request, so it must hold
     * the current token before they are called.
     */
    public static String access_token = "";
    public static boolean IS_SYNC_PROGRESS = false;
    public static boolean IS_JOB_SUBMIT = false;
    /**
     * The app's files directory, ending in "/".
     */
    public static String FILES_PATH = "";
    /**
     * The app language in short form: "" (English), "zh" or "vi".
     */
    public static String APP_LANGUAGE = "";
    /**
     * True when the user logged in with a support password (the login answer's custom_password
     * is "1"); it shows the database viewer entry in the drawer.
     */
    public static boolean IS_CUSTOM_PASSWORD = false;
    /**
     * True when the tenant chose not to see the swipe hint of the maintenance form again.
     */
    public static boolean SWIPE_ALERT_HIDE = false;
    /**
     * Shared-preferences key: "1" once the home screen has opened for a user, "0" after logout.
     */
    public static String IS_LOGIN_SHARED = "IS_LOGIN";
    /**
     * Shared-preferences key of the email last registered with the support chat.
     */
    public static String SHARED_INTERCOM_USERMAIL = "INTERCOM_USERMAIL";
    /**
     * The logged-in user's full name and profile picture URL, as the home screen last read them.
     */
    public static String USER_NAME = "";
    public static String USER_IMAGE_URL = "";

    /**
     * Every getter and setter here shares this one file, so a new key must not reuse USER_ID,
     * PROPERTY_ID, FIREBASE_TOKEN or the public key names.
     */
    private static final String SHARED_PREFERENCES = "ourtenant";
    private static final String SHARED_USER_ID = "USER_ID";
    private static final String SHARED_PROPERTY_ID = "PROPERTY_ID";
    private static final String INSTANT_LOG_FILE = "instant_log.txt";
    /**
     * The id of the single channel all notifications here use; notificationManager creates it
     * under the app name.
     */
    private static final String NOTIFICATION_CHANNEL = "ourtenant";
    private static final String SHARED_FIREBASE_TOKEN = "FIREBASE_TOKEN";

    /**
     * Sync log text from appendLogFile; writeLog appends it to sync_log.txt and empties it. It is
     * also the lock that keeps an append from landing between that write and the emptying.
     */
    private static final StringBuilder logBuffer = new StringBuilder();

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app. The setters use apply(), which updates the
        // in-memory copy at once and writes to disk in the background, so a get right after a set
        // already sees the new value.
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The stored id of the logged-in user, or 0.
     */
    public static int getUserid(Context context) {
        return getPreferences(context).getInt(SHARED_USER_ID, 0);
    }

    public static void setUserid(Context context, int userId) {
        getPreferences(context).edit().putInt(SHARED_USER_ID, userId).apply();
    }

    /**
     * The stored id of the property the user picked last, or 0.
     */
    public static int getProperty(Context context) {
        return getPreferences(context).getInt(SHARED_PROPERTY_ID, 0);
    }

    public static void setProperty(Context context, int propertyId) {
        getPreferences(context).edit().putInt(SHARED_PROPERTY_ID, propertyId).apply();
    }

    /**
     * The stored text under key, or "" when none is stored.
     */
    public static String getSharedValues(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void setSharedValues(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * The support chat email stored under key, or "" when none is stored.
     */
    public static String getSharedIntercomMail(Context context, String key) {
        return getSharedValues(context, key);
    }

    /**
     * The push token last registered with the server, or "" when none is.
     */
    public static String getFirebaseToken(Context context) {
        return getSharedValues(context, SHARED_FIREBASE_TOKEN);
    }

    public static void removeFirebaseToken(Context context) {
        // This only clears the stored copy and sends nothing; to unregister with the server, call
        // writeFirebaseToken with flag "0".
        setSharedValues(context, SHARED_FIREBASE_TOKEN, "");
    }

    /**
     * Registers (flag "1") or unregisters (flag "0") the push token with the server: a multipart
     * POST to TenantPush whose part "data" is JSON of id (the stored user id), token, register
     * (the flag) and android_device_id, sent in the background. A token the server took for
     * registering becomes the stored one.
     */
    public static void writeFirebaseToken(final Context context, final String flag, final String token) {
        Map<String, String> params = new HashMap<>();
        // The id comes from preferences, not the static user_id, so setUserid must have run before
        // this call.
        params.put("id", String.valueOf(getUserid(context)));
        // cstring turns a null token into "", so the JSON always holds a text value.
        params.put("token", cstring(token));
        params.put("register", flag);
        params.put("android_device_id", getDeviceId(context));
        ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(ApiEndPoint.url("TenantPush"));
        builder.addMultipartParameter("data", new Gson().toJson(params));
        builder.addHeaders("Authorization", "Bearer " + access_token);
        builder.setPriority(Priority.HIGH);
        // getAsJSONObject queues the request and returns at once; the listener runs later, once
        // the server answers or the request fails.
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                appendLogFile("TenantPush " + flag + ":" + response + "\n");
                // Only a register that got an answer changes the stored token. An unregister or an
                // error leaves it as it was, so getFirebaseToken still gives the token last
                // accepted for registering.
                if ("1".equals(flag)) {
                    setSharedValues(context, SHARED_FIREBASE_TOKEN, cstring(token));
                }
            }

            @Override
            public void onError(ANError anError) {
                appendLogFile("TenantPush " + flag + " error:" + anError.getMessage() + "\n");
            }
        });
    }

    /**
     * Adds text to the in-memory log.
     */
    public static void appendLogFile(String text) {
        // This locks the same object as writeBuffer, so an append made during a write waits and
        // goes into the next write instead of being wiped by setLength(0).
        synchronized (logBuffer) {
            logBuffer.append(text);
        }
    }

    /**
     * Adds text to the in-memory log; with withTime the line starts with the current date and
     * time and "::".
     */
    public static void appendLogFile(String text, boolean withTime) {
        // With withTime, "sync start\n" becomes "<date time>::sync start\n"; callers add the line
        // end themselves.
        appendLogFile(withTime ? getCurrentDateTime() + "::" + text : text);
    }

    /**
     * Appends text at once to the file instant_log.txt in the app's files directory. A failed
     * write is dropped.
     */
    public static void appendInstantLogFile(Context context, String text) {
        // Unlike appendLogFile, nothing is buffered: each call opens the file in append mode,
        // writes and closes it, so the text is on disk even if writeLog never runs.
        File file = new File(context.getFilesDir(), INSTANT_LOG_FILE);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        } catch (IOException e) {
        }
    }

    /**
     * Sends a broadcast. "START", "STOP" and "RESTART" stand for ACTION_SYNC_START,
     * ACTION_SYNC_END and ACTION_RESTART_ACTIVITY; any other text is the action itself.
     */
    public static void sendSyncBoradcast(Context context, String action) {
        // The constant comes first in these equals calls, so a null action passes through without
        // throwing here.
        if ("START".equals(action)) {
            action = Actions.ACTION_SYNC_START;
        } else if ("STOP".equals(action)) {
            action = Actions.ACTION_SYNC_END;
        } else if ("RESTART".equals(action)) {
            action = Actions.ACTION_RESTART_ACTIVITY;
        }
        context.sendBroadcast(new Intent(action));
    }

    /**
     * Opens the device's mail app on a new message to the address, with the subject filled in.
     */
    public static void sendEmail(Context context, String to, String subject) {
        // The mailto: URI limits ACTION_SENDTO to mail apps. NEW_TASK lets a context that is not
        // an activity, such as the application, start it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows a status-bar notification with the title and message. A later call with the same
     * notificationId replaces it.
     */
    public static void doNotification(Context context, String message, String title, int notificationId) {
        NotificationManager manager = notificationManager(context);
        // On Android 8 and later the builder's channel must exist, which notificationManager makes
        // sure of. BigTextStyle lets a long message expand instead of stopping at one line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        manager.notify(notificationId, builder.build());
    }

    /**
     * The notification manager, with the app's channel made.
     */
    private static NotificationManager notificationManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 (O). Creating a channel whose id is already
        // registered does not make a second one, so repeating this before every notification keeps
        // just one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

    /**
     * The text, or "" for null.
     */
    public static String cstring(String value) {
        return value == null ? "" : value;
    }

    /**
     * The same as cstring.
     */
    public static String cString(String value) {
        return cstring(value);
    }

    public static int cint(int value) {
        return value;
    }

    /**
     * The whole number in the text, or 0 when the text is null or not a whole number.
     */
    public static int cint(String value) {
        try {
            // trim lets " 42 " parse. "4.2", "" and null all end in the catch and give 0, the same
            // result as a real "0".
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long clong(long value) {
        return value;
    }

    public static double cdouble(double value) {
        return value;
    }

    /**
     * The value under key as text, or "" when the object is null or the key is missing or null.
     */
    public static String getJSONItem(JSONObject item, String key) {
        try {
            // has and isNull are checked first, so a missing key or a JSON null gives "".
            // getString turns numbers and booleans into text, so 5 comes back as "5".
            if (item == null || !item.has(key) || item.isNull(key)) {
                return "";
            }
            return item.getString(key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentDateTime() {
        return Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * The text as an SQL string literal: in single quotes, with each quote doubled. Null gives ''.
     */
    public static String tosql(String value) {
        // Doubling quotes keeps the literal whole: O'Brien gives 'O''Brien', which SQLite reads
        // back as O'Brien.
        return "'" + cstring(value).replace("'", "''") + "'";
    }

    /**
     * Sets up the action bar of a screen that returns with its home button: the up arrow shows,
     * and the screen's onOptionsItemSelected handles android.R.id.home.
     */
    public static void showCustomActionBar(ActionBar actionBar, Activity activity) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sets up the home screen's action bar: its toolbar holds its own user label, so the app title
     * is not shown.
     */
    public static void showActionBar(ActionBar actionBar, Activity activity) {
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Pixels for a length in dp on this device.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The scale is densityDpi over the 160 dpi baseline, so at 480 dpi, 10 dp gives 30 px. The
        // float cast matters, because 240/160 in int arithmetic would give 1 instead of 1.5.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Tints the image with a colour given as "#RRGGBB".
     */
    public static void setColorFilter(ImageView imageView, String hexColor) {
        // parseColor throws IllegalArgumentException on text it can't read, such as a colour
        // without the leading '#'; "#AARRGGBB" with alpha is accepted too.
        imageView.setColorFilter(Color.parseColor(hexColor));
    }

    /**
     * Shows a dialog with the title and an OK button. The message may hold HTML such as
     * &lt;font color='red'&gt;.
     */
    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(context.getString(R.string.OK), null)
                .show();
    }

    /**
     * Tells the tenant what an emergency request means before a reason is chosen.
     */
    public static void showEmergencyAlert(Context context) {
        showAlert(context, context.getString(R.string.Emergency), context.getString(R.string.Emergency_alert_text));
    }

    /**
     * Sets the media grid to one column per 120 dp of screen width, at least 2, so that turning
     * the device or a larger screen gives more columns.
     */
    public void setMediaGridColumns(GridView gridView, Context context, Resources resources) {
        // Integer division rounds down: a screen 411 dp wide gives 3 columns, while one 200 dp
        // wide gives 1, which max raises to 2.
        gridView.setNumColumns(Math.max(2, resources.getConfiguration().screenWidthDp / 120));
    }

    /**
     * One Picasso per application object, built on its picassoLruCache.
     */
    private static Picasso picasso;
    /**
     * The application the cached Picasso was built for. Comparing it with the one passed in
     * rebuilds Picasso only on the first call, when this is null, or when a different application
     * object arrives.
     */
    private static MyApplication picassoApplication;

    /**
     * Loads an image into the view with Picasso through the app's memory cache and hides the
     * progress bar, if any, when done. path is a URL, or a local file; a path under "/stories/"
     * is on the media host. A video (.mp4) shows its thumbnail &lt;dir&gt;/thumb/&lt;name&gt;.png. The two
     * flags are passed as false by every caller and change nothing.
     */
    public static void downloadImagePicasso(Context context, MyApplication myApplication, ImageView imageView, String path,
                                            boolean flag1, final ProgressBar progressBar, boolean flag2) {
        if (picassoApplication != myApplication) {
            // Built on the application's own LruCache, so decoded images stay in memory across
            // screens for as long as that cache lives.
            picasso = new Picasso.Builder(context).memoryCache(myApplication.picassoLruCache).build();
            picassoApplication = myApplication;
        }
        if (path.endsWith(".mp4")) {
            // The thumbnail rewrite runs before the source is chosen, so it applies to URLs and
            // files alike: /media/a/clip.mp4 becomes /media/a/thumb/clip.png.
            int slash = path.lastIndexOf('/');
            path = path.substring(0, slash) + "/thumb/" + path.substring(slash + 1).replace(".mp4", ".png");
        }
        RequestCreator request;
        // Scheme is tested first, so a full URL that also contains /stories/ loads as it is; only
        // paths without a scheme get the MEDIA prefix.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            request = picasso.load(path);
        } else if (path.contains("/stories/")) {
            request = picasso.load(ApiEndPoint.MEDIA + path);
        } else {
            request = picasso.load(new File(path));
        }
        // Both outcomes hide the progress bar, so a failed load never leaves it spinning.
        request.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (progressBar != null) {
                    progressBar.setVisibility(android.view.View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {
                if (progressBar != null) {
                    progressBar.setVisibility(android.view.View.GONE);
                }
            }
        });
    }

    /**
     * The seven-argument form with the kind of image last; callers pass 2 for a user's photo. An
     * empty path (a user without a photo) shows the nophoto image instead.
     */
    public static void downloadImagePicasso(Context context, MyApplication myApplication, ImageView imageView, String path,
                                            boolean flag1, ProgressBar progressBar, boolean flag2, int imageType) {
        // cstring makes null count as empty, so a user without a photo gets the nophoto image at
        // once and no load starts.
        if (cstring(path).isEmpty()) {
            imageView.setImageResource(R.drawable.nophoto);
            return;
        }
        downloadImagePicasso(context, myApplication, imageView, path, flag1, progressBar, flag2);
    }

    /**
     * The members of a flat JSON object as text, for example {"name":"a.jpg","state":"0"}.
     */
    public static HashMap<String, String> jsonToMap(String json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        // Throws JSONException when the text is not a JSON object. The map is a HashMap, so the
        // keys do not keep their JSON order.
        JSONObject object = new JSONObject(json);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    public static boolean fileEXISTS(String path) {
        return new File(path).exists();
    }

    public static void deleteFILE(String path) {
        // File.delete returns false, without throwing, when the file is missing or can't be
        // removed; that result is not used.
        new File(path).delete();
    }

    /**
     * The "address1,suburb" text of a property as shown: "12 Main St, Springfield".
     */
    public static String formatPropertyAddress(String address) {
        // Only commas change: "12 Main St,Springfield" gains a space after the comma, and null
        // gives "".
        return cstring(address).replace(",", ", ");
    }

    /**
     * The text padded on the left with zeros to the width: ("5", 2) gives "05".
     */
    public static String prefixZeros(String value, int width) {
        StringBuilder padded = new StringBuilder(value);
        // Text already at or past the width comes back unchanged: ("123", 2) stays "123".
        while (padded.length() < width) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    /**
     * True when the text is a whole number that fits an int.
     */
    public static boolean isInteger(String value) {
        try {
            // There is no trim here, unlike cint, so " 5" gives false. Null and out-of-range text
            // such as "2147483648" also throw NumberFormatException and give false.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A full SELECT whose first row holds the home-screen count of a type in the column cnt.
     * It covers the given properties, or with none given every property whose property_tenant
     * list holds user_id.
     * <ul>
     * <li>ENTRYNOTICE: entry notices to the user that start in the future.</li>
     * <li>INSPECTIONS: upcoming routine inspections (ins_date today or later, schedule_id > 0, no
     * pdf_path and no cleaning_path) of properties with show_tenant_routines = 1.</li>
     * <li>CLEANING: inspections with a cleaning list the user has not seen (cleaning_seen NULL,
     * '' or '0000-00-00 00:00:00').</li>
     * <li>MAINTENANCE: jobs that wait on the tenant: info-request, or complete/manager-approval
     * without tenant_feedback.</li>
     * <li>INVOICE: the user's invoices, not deleted, with an amount due and the due time
     * passed.</li>
     * <li>LEDGER: the most days owed among the user's arrears rows (0 when none); a number of
     * days, not a count.</li>
     * <li>LEASE: the user's lease rows of those properties.</li>
     * </ul>
     * INVOICE has no property column, so it ignores the ids. Any other type gives 0. user_id and the property ids are ints, so they go into the text as
     * digits only.
     */
    public static String getNotificationCountQuery(String type, int... propertyIds) {
        String properties;
        // A null array and an empty argument list both fall through to the subquery, so callers
        // may pass no ids at all.
        if (propertyIds != null && propertyIds.length > 0) {
            StringBuilder ids = new StringBuilder();
            for (int propertyId : propertyIds) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                // Ids 3 and 7 build the list "3,7", so the queries below test property_id IN
                // (3,7).
                ids.append(propertyId);
            }
            properties = ids.toString();
        } else {
            // Putting commas around property_tenant matches whole ids only. With user 5, "3,15"
            // becomes ",3,15," and does not match '%,5,%', while "5,9" becomes ",5,9," and does.
            // user_id is read at call time.
            properties = "SELECT id FROM properties WHERE (',' || property_tenant || ',') LIKE '%," + user_id + ",%'";
        }

        // A switch on a String throws NullPointerException when type is null.
        switch (type) {
            case "ENTRYNOTICE":
                return "SELECT COUNT(*) AS cnt FROM entrynotice"
                        + " WHERE to_id=" + user_id
                        + " AND DATETIME(start) > DATETIME('now','localtime')"
                        + " AND property_id IN (" + properties + ")";
            case "INSPECTIONS":
                return "SELECT COUNT(*) AS cnt FROM inspections"
                        + " WHERE type='Routine'"
                        + " AND IFNULL(pdf_path,'')=''"
                        + " AND IFNULL(cleaning_path,'')=''"
                        + " AND schedule_id>0"
                        + " AND DATE(ins_date) >= DATE('now','localtime')"
                        + " AND property_id IN (SELECT id FROM properties WHERE show_tenant_routines=1 AND id IN (" + properties + "))";
            case "CLEANING":
                return "SELECT COUNT(*) AS cnt FROM inspections"
                        + " WHERE IFNULL(cleaning_path,'')<>''"
                        + " AND (cleaning_seen IS NULL OR cleaning_seen='' OR cleaning_seen='0000-00-00 00:00:00')"
                        + " AND property_id IN (" + properties + ")";
            case "MAINTENANCE":
                return "SELECT COUNT(*) AS cnt FROM jobs"
                        + " WHERE (job_status='info-request'"
                        + " OR (job_status IN ('complete','manager-approval') AND IFNULL(tenant_feedback,'')=''))"
                        + " AND property_id IN (" + properties + ")";
            case "INVOICE":
                return "SELECT COUNT(*) AS cnt FROM invoice"
                        + " WHERE tenant_id=" + user_id
                        + " AND amount_due>0 AND deleted=0"
                        + " AND DATETIME(due) < DATETIME('now','localtime')";
            case "LEDGER":
                // MAX over no rows is NULL; IFNULL turns that into 0, so cnt is always a number.
                return "SELECT IFNULL(MAX(days_owed),0) AS cnt FROM arrears"
                        + " WHERE tenant_id=" + user_id
                        + " AND property_id IN (" + properties + ")";
            case "LEASE":
                return "SELECT COUNT(*) AS cnt FROM lease"
                        + " WHERE tenant_id=" + user_id
                        + " AND property_id IN (" + properties + ")";
            default:
                // The result keeps the same shape, one row with cnt = 0, so callers read unknown
                // types the same way.
                return "SELECT 0 AS cnt";
        }
    }

    private static final String PAYMENT_LOG_FILE = "payment_log.html";

    private static final StringBuilder paymentLogBuffer = new StringBuilder();
    private static final String SYNC_LOG_FILE = "sync_log.txt";
    private static final String CRASH_LOG_FILE = "crash_log.txt";
    private static final String PAYMENT_CONSOLIDATE_LOG_FILE = "payment_consolidate_log.txt";
    private static final StringBuilder crashLogBuffer = new StringBuilder();
    private static final StringBuilder paymentConsolidateLogBuffer = new StringBuilder();

    /**
     * The access token of the stored client row, or "" when there is none.
     */
    public static String getAccessToken(Context context) {
        Client client = Client.getInstance();
        // The Client instance is shared, and bind copies the first row into its fields. query can
        // return null, so the cursor is checked before use and closed after.
        Cursor cursor = context.getContentResolver().query(client.CONTENT_URI(), client.PROJECTION(), null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                client.bind(cursor);
            }
            cursor.close();
        }
        return cstring(client.access_token);
    }

    /**
     * The device's ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        // cstring gives "" if the setting comes back null.
        return cstring(android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID));
    }

    /**
     * The API level as text, for example "34".
     */
    public static String getAndroidVersion(int sdkInt) {
        return String.valueOf(sdkInt);
    }

    /**
     * The number of characters in a card holder's name that are not letters, spaces, '.', '\''
     * or '-'; 0 means the name is acceptable.
     */
    public static int countInvalidCardNameChars(String name) {
        int count = 0;
        for (char c : cstring(name).toCharArray()) {
            // Character.isLetter accepts letters of any script, so accented names count 0, while
            // "J. O'Neil 2" counts 1 for the digit.
            if (!Character.isLetter(c) && c != ' ' && c != '.' && c != '\'' && c != '-') {
                count++;
            }
        }
        return count;
    }

    /**
     * Compares two "dd/MM/yyyy" dates: true when the first is after the second, or on the same day
     * when inclusive. A date that does not parse gives false.
     */
    public static boolean compareDates(String first, String second, boolean inclusive) {
        try {
            Date date1 = Utils.parseDate(first, "dd/MM/yyyy");
            Date date2 = Utils.parseDate(second, "dd/MM/yyyy");
            // !before means "on or after", so two equal dates give true only when inclusive. Null
            // or unparsable text ends in the catch.
            return inclusive ? !date1.before(date2) : date1.after(date2);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Today plus the number of days, in the pattern.
     */
    public static String getNextDate(String pattern, int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, and a negative count goes back in time.
        calendar.add(Calendar.DATE, days);
        return Utils.formatDate(calendar.getTime(), pattern);
    }

    /**
     * Money text with thousands separators and two decimals: 1234.5 gives "1,234.50".
     */
    public static String formatAmount(double amount) {
        // Locale.US fixes ',' for thousands and '.' for decimals whatever the device language.
        // DecimalFormat rounds half-even, so 0.125 gives "0.12".
        DecimalFormat format = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        format.applyPattern("#,##0.00");
        return format.format(amount);
    }

    /**
     * formatAmount of a number given as text ("1234.5" or "1,234.5"); text that is no number
     * comes back as it is.
     */
    public static String stringformatAmount(String amount) {
        try {
            // Commas are stripped first, so formatted text formats again: "1,234.5" becomes 1234.5
            // and then "1,234.50". Null becomes "", which fails to parse and comes back as "".
            return formatAmount(Double.parseDouble(cstring(amount).replace(",", "").trim()));
        } catch (NumberFormatException e) {
            return cstring(amount);
        }
    }

    /**
     * The date text in another pattern, for example ("2024-05-01", "yyyy-MM-dd", "dd/MM/yyyy")
     * gives "01/05/2024". Text that does not match the first pattern comes back as it is.
     */
    public static String formatDate(String value, String fromPattern, String toPattern) {
        try {
            SimpleDateFormat from = new SimpleDateFormat(fromPattern, Locale.ENGLISH);
            // Non-lenient parsing rejects impossible values such as month 13 instead of rolling
            // them over. parse reads from the start and ignores trailing text, so a date followed
            // by a time still matches "yyyy-MM-dd". Locale.ENGLISH keeps month names readable on
            // any device.
            from.setLenient(false);
            return Utils.formatDate(from.parse(cstring(value)), toPattern);
        } catch (Exception e) {
            return cstring(value);
        }
    }

    /**
     * The value rounded half up to the number of decimal places.
     */
    public static double round(double value, int places) {
        // Going through Double.toString keeps the printed digits: 2.675 becomes 2.68, whereas new
        // BigDecimal(2.675) holds 2.67499… and would round to 2.67.
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Visibility of the reward icon. Nothing in the app's data offers a reward, so it is hidden.
     */
    public static int showReWard() {
        return View.GONE;
    }

    /**
     * The reward icon is hidden (showReWard), so there is no reward screen to open.
     */
    public static void openReward() {
    }

    private static AlertDialog paymentMethodAlert;

    /**
     * Asks the tenant to set up a payment method when rent can be paid in the app for one of their
     * active properties (Property.getUserPropertyPaymentMapCount, payment_map above 0) and the user
     * row holds no payment_method. "Set up" opens the rent screen. An activity shows one such
     * alert at a time.
     */
    public static void showPaymentMethodAlert(final Activity activity) {
        // Checked first, so a repeat call from the same screen while the dialog is up returns
        // without touching the database. A dialog still showing over another activity does not
        // stop a new one.
        if (paymentMethodAlert != null && paymentMethodAlert.isShowing() && paymentMethodAlert.getOwnerActivity() == activity) {
            return;
        }
        // The property test comes before the user load, so tenants who can't pay in the app never
        // query the user row.
        if (Property.getInstance().getUserPropertyPaymentMapCount() == 0) {
            return;
        }
        User user = User.getInstance();
        // The stored user id picks the row, and load fills the shared User instance.
        user.load(activity, getUserid(activity));
        if (!cstring(user.payment_method).isEmpty()) {
            return;
        }
        // The static field keeps the last dialog so the check above can find it; "Later" just
        // dismisses it.
        paymentMethodAlert = new AlertDialog.Builder(activity)
                .setTitle(R.string.payment_method_alert_title)
                .setMessage(R.string.payment_method_alert_message)
                .setPositiveButton(R.string.payment_method_alert_setup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, PaymentActivityNew.class));
                    }
                })
                .setNegativeButton(R.string.Later, null)
                .show();
    }

    /**
     * A multipart upload of the local database for debugging to TenantSqlite, built and not sent:
     * the file part is named by the user id, and the part "data" is JSON of UUID (the device id),
     * debug "1", version (the database version) and build_version.
     */
    public static ANRequest setDebugRequest() {
        Context context = MyApplication.context;
        // getDatabasePath only gives the path of the TenantProvider database file; it does not
        // open it.
        File databaseFile = context.getDatabasePath(TenantProvider.TenantDatabase.DATABASE_NAME);
        Map<String, String> params = new HashMap<>();
        params.put("UUID", getDeviceId(context));
        params.put("debug", "1");
        params.put("version", String.valueOf(TenantProvider.TenantDatabase.DATABASE_VERSION));
        params.put("build_version", "1.0.57");
        ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(ApiEndPoint.url("TenantSqlite"));
        // The part name is the static user_id, so that must be set before this is built.
        builder.addMultipartFile(String.valueOf(user_id), databaseFile);
        builder.addMultipartParameter("data", new Gson().toJson(params));
        builder.addHeaders("Authorization", "Bearer " + access_token);
        builder.setPriority(Priority.HIGH);
        // build() only prepares the request; SqliteTask sends it through parseResponse on its
        // worker thread.
        return builder.build();
    }

    /**
     * Sends setDebugRequest in the background, then tells the user in a toast whether the server
     * took it (success "OK"). caller names the screen that started it, for the log.
     */
    public static class SqliteTask extends AsyncTask<Void, Void, String> {
        /**
         * The activity is kept for its strings and as the toast's context in onPostExecute.
         */
        private final Activity activity;
        private final String caller;

        public SqliteTask(Activity activity, String caller) {
            this.activity = activity;
            this.caller = caller;
        }

        /**
         * null when the server took the report, else the reason it failed.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Runs on the AsyncTask worker thread, because parseResponse blocks until the
                // server answers.
                JSONObject response = parseResponse(setDebugRequest());
                appendLogFile(caller + "::debug report:" + response + "\n", true);
                // Any success value other than "OK" is a failure; the answer's data item, or ""
                // when it is absent, becomes the reason.
                return "OK".equals(getJSONItem(response, "success")) ? null : getJSONItem(response, "data");
            } catch (Exception e) {
                appendLogFile(caller + "::debug report failed:" + e.getMessage() + "\n", true);
                // An exception without a message gives "" as the reason; that is still not null,
                // so the failure toast shows.
                return cstring(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // Runs on the main thread, where a toast may be shown. null picks the sent text, and
            // any other value fills the failed string's placeholder.
            String message = error == null ? activity.getString(R.string.debug_report_sent)
                    : activity.getString(R.string.debug_report_failed, error);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the message in a dialog over the activity, with the title and an OK button.
     */
    public static void showAlertActivity(Activity activity, String title, String message) {
        showAlert(activity, title, message);
    }

    /**
     * Sends the request on the calling thread and returns its JSON answer; the sync's
     * {@link SyncAdapter#parseResponse}, which throws the connection error or the error body's
     * error_description.
     */
    public static JSONObject parseResponse(ANRequest request) throws Exception {
        return SyncAdapter.parseResponse(request);
    }

    /**
     * The same as parseResponse, for the card gateways' token requests.
     */
    public static JSONObject parseJsonToken(ANRequest request) throws Exception {
        return parseResponse(request);
    }

    /**
     * Adds the label and the map to the log; withTime as in appendLogFile.
     */
    public static void appendLogFileHash(Map<String, String> map, String label, boolean withTime) {
        appendLogFile(label + ":" + map + "\n", withTime);
    }

    /**
     * Adds one line of a payment action (user, action, result) to the log, after the date and
     * time.
     */
    public static void appendPaymentConsolidateLog(String text) {
        synchronized (paymentConsolidateLogBuffer) {
            // No line end is added, so callers end their text with "\n" to keep one action per
            // line.
            paymentConsolidateLogBuffer.append(getCurrentDateTime()).append("::").append(text);
        }
    }

    /**
     * Adds HTML to the payment log kept in memory until writePaymentLog.
     */
    public static void appendPaymentLogFile(String html) {
        synchronized (paymentLogBuffer) {
            // Uses the same lock that writeBuffer takes, so appends made during a flush wait for
            // it to finish.
            paymentLogBuffer.append(html);
        }
    }

    /**
     * Appends the payment log kept in memory to payment_log.html in the app's files directory and
     * empties it. A failed write is dropped.
     */
    public static void writePaymentLog(Context context) {
        writeBuffer(context, PAYMENT_LOG_FILE, paymentLogBuffer);
    }

    /**
     * Appends the sync log kept in memory to sync_log.txt in the app's files directory and
     * empties it.
     */
    public static void writeLog(Context context) {
        writeBuffer(context, SYNC_LOG_FILE, logBuffer);
    }

    /**
     * Appends the errors saved by saveErrorLog to crash_log.txt and empties their buffer.
     */
    public static void writeCrashLog(Context context) {
        writeBuffer(context, CRASH_LOG_FILE, crashLogBuffer);
    }

    /**
     * Appends the payment actions of appendPaymentConsolidateLog to payment_consolidate_log.txt
     * and empties their buffer.
     */
    public static void writePaymentConsolidateLog(Context context) {
        writeBuffer(context, PAYMENT_CONSOLIDATE_LOG_FILE, paymentConsolidateLogBuffer);
    }

    /**
     * Keeps an error line for the crash log: the date and time, the message and, when a file is
     * given, its path and size.
     */
    public static void saveErrorLog(String message, File file) {
        synchronized (crashLogBuffer) {
            crashLogBuffer.append(getCurrentDateTime()).append("::").append(message);
            if (file != null) {
                // File.length() is 0 for a file that doesn't exist, so a missing file shows as
                // size:0.
                crashLogBuffer.append(" file:").append(file.getPath()).append(" size:").append(file.length());
            }
            crashLogBuffer.append('\n');
        }
    }

    private static void writeBuffer(Context context, String fileName, StringBuilder buffer) {
        // The buffer stays locked through the write and the reset, so no append lands between
        // them. It is emptied even when the write fails, so that text never reaches disk.
        synchronized (buffer) {
            // FileWriter in append mode adds to the file on each flush instead of replacing it.
            try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), fileName), true)) {
                writer.write(buffer.toString());
            } catch (IOException e) {
            }
            buffer.setLength(0);
        }
    }

    /**
     * The kind of the active connection for the log ("WIFI", "MOBILE", ...), or "No Connection".
     */
    public static String checkNetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network; getTypeName gives names
        // such as "WIFI" or "MOBILE".
        return info != null && info.isConnected() ? info.getTypeName() : "No Connection";
    }

    /**
     * Whole days from today to the date of dateTime ("yyyy-MM-dd..."): 1 is tomorrow, negative is
     * past. An unreadable date gives Long.MIN_VALUE.
     */
    public static long getDateDifference(String dateTime) {
        try {
            Date date = Utils.parseDate(cstring(dateTime), "yyyy-MM-dd");
            // Formatting now and parsing it back drops the time of day, so both dates start at the
            // beginning of their day.
            Date today = Utils.parseDate(Utils.formatDate(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
            // Dividing as a double and rounding absorbs daylight-saving days: a 23-hour gap gives
            // 0.96 and rounds to 1, where integer division would give 0.
            return Math.round((date.getTime() - today.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            // Only ParseException is caught; null text has already become "" through cstring,
            // fails to parse and gives this value.
            return Long.MIN_VALUE;
        }
    }

    /**
     * One notification that lists the lines under the title; a later call with the same id
     * replaces it.
     */
    public static void doInboxNotification(Context context, String title, List<Spanned> lines, int notificationId) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
        for (Spanned line : lines) {
            style.addLine(line);
        }
        NotificationManager manager = notificationManager(context);
        manager.notify(notificationId, new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(lines.get(0))
                .setNumber(lines.size())
                .setStyle(style)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Writes the files into a new zip at zipPath, each under its own name. A file that can't be
     * read is left out.
     */
    public static void zipFiles(String[] files, String zipPath) {
        // Any existing file at zipPath is replaced. Closing the stream in try-with-resources
        // writes the zip directory, so the archive is complete only after the block ends.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : files) {
                File file = new File(path);
                // Folders and missing paths are skipped, so they don't stop the zip.
                if (!file.isFile()) {
                    continue;
                }
                // Entries use only the file name, so two files with the same name collide:
                // ZipOutputStream throws ZipException for the duplicate, and the catch below ends
                // the loop.
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            // The zip keeps whatever was written before the error; the crash log records the
            // message with the zip's path and size so far.
            saveErrorLog("zipFiles:" + e.getMessage(), new File(zipPath));
        }
    }

    /**
     * True when the file opens as a zip archive.
     */
    public static boolean isValidZIP(File file) {
        // Opening reads the archive's central directory. ZipException is an IOException, so a
        // damaged or non-zip file gives false, and the resource block closes the file at once.
        try (ZipFile zip = new ZipFile(file)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
