/*
 * Keeps general requests in the local requests table and sends new ones to the server. BIND turns
 * a server record into a row keyed by request_uniqueid and marks it sent. submitGeneralRequest
 * selects the rows whose sent is still empty, posts each as JSON with the stored access token, and
 * stamps sent on success. Because both paths write sent, a row leaves the upload queue when its
 * own upload succeeds or when the server's copy is bound over it.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.ApiEndPoint;
import tenant.ourproperty.com.ourtenant.common.Common;

/**
 * Maps the "requests" table of general requests. Rows are keyed by request_uniqueid, which the
 * app makes for a new request and sends with it, so the copy the server sends back updates the
 * same row. A row with an empty sent is waiting for upload.
 */
public class Requests extends Model {
    public static final String TAG = "Requests";

    public static final String COLUMN_NAME_ID_ = "id as _id";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_REQUEST_UNIQUEID = "request_uniqueid";
    public static final String COLUMN_NAME_USER_ID = "user_id";
    public static final String COLUMN_NAME_PROPERTY_ID = "property_id";
    public static final String COLUMN_NAME_TITLE = "title";
    public static final String COLUMN_NAME_DESCRIPTION = "description";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_CREATED = "created";
    public static final String COLUMN_NAME_SERVER_MODIFIED = "server_modified";
    /**
     * Empty or NULL means not yet uploaded. Otherwise it holds the device date-time from
     * Common.getCurrentDateTime at the moment the row was marked.
     */
    public static final String COLUMN_NAME_SENT = "sent";

    private static final Requests ourInstance = new Requests();

    public static Requests getInstance() {
        return ourInstance;
    }

    private Requests() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_REQUEST_UNIQUEID;
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{
                COLUMN_NAME_ID_,
                COLUMN_NAME_ID,
                COLUMN_NAME_REQUEST_UNIQUEID,
                COLUMN_NAME_USER_ID,
                COLUMN_NAME_PROPERTY_ID,
                COLUMN_NAME_TITLE,
                COLUMN_NAME_DESCRIPTION,
                COLUMN_NAME_STATUS,
                COLUMN_NAME_CREATED,
                COLUMN_NAME_SERVER_MODIFIED,
                COLUMN_NAME_SENT
        };
    }

    @Override
    public String TABLE_NAME() {
        return "requests";
    }

    @Override
    public String DIR_NAME() {
        return "requests";
    }

    @Override
    public String ITEM_NAME() {
        return "requests";
    }

    /**
     * Builds a row from a server request. The server time comes in as modified and is kept in
     * server_modified; sent is stamped with the device time, so a fetched request is never
     * uploaded again. The local id is not touched.
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // getString throws when request_uniqueid is missing, so such a record fails the bind
        // instead of producing a row with no key.
        return builder
                .withValue(COLUMN_NAME_REQUEST_UNIQUEID, item.getString(COLUMN_NAME_REQUEST_UNIQUEID))
                .withValue(COLUMN_NAME_USER_ID, Common.getJSONItem(item, COLUMN_NAME_USER_ID))
                .withValue(COLUMN_NAME_PROPERTY_ID, Common.getJSONItem(item, COLUMN_NAME_PROPERTY_ID))
                .withValue(COLUMN_NAME_TITLE, Common.getJSONItem(item, COLUMN_NAME_TITLE))
                .withValue(COLUMN_NAME_DESCRIPTION, Common.getJSONItem(item, COLUMN_NAME_DESCRIPTION))
                .withValue(COLUMN_NAME_STATUS, Common.getJSONItem(item, COLUMN_NAME_STATUS))
                .withValue(COLUMN_NAME_CREATED, Common.getJSONItem(item, COLUMN_NAME_CREATED))
                .withValue(COLUMN_NAME_SERVER_MODIFIED, Common.getJSONItem(item, "modified"))
                .withValue(COLUMN_NAME_SENT, Common.getCurrentDateTime())
                .build();
    }

    /**
     * Uploads the requests not sent yet, one multipart "data" part each, and marks each one sent
     * when the server answers success "OK". request_id 0 uploads every unsent request, any other
     * value only the request with that local id. An error text from the server is shown as a
     * notification; a failed request stays unsent for the next sync.
     */
    public void submitGeneralRequest(Context context, int request_id) {
        ContentResolver cr = context.getContentResolver();
        // Both NULL and '' count as unsent. The parentheses matter once the id filter is appended:
        // the result is (sent IS NULL or sent='') and id=?. Without them AND would bind first, and
        // every row with a NULL sent would be selected whatever its id.
        String selection = "(" + COLUMN_NAME_SENT + " IS NULL or " + COLUMN_NAME_SENT + "='')";
        String[] selectionArgs = null;
        // Any value of 0 or below uploads all unsent rows, not only 0. A positive id is passed as
        // a bound argument rather than joined into the text.
        if (request_id > 0) {
            selection += " and " + COLUMN_NAME_ID + "=?";
            selectionArgs = new String[]{String.valueOf(request_id)};
        }

        Cursor submitRecordsCursor = cr.query(CONTENT_URI(), PROJECTION(), selection, selectionArgs, null);
        // With no cursor nothing is uploaded and neither log line is written.
        if (submitRecordsCursor == null) {
            return;
        }
        Common.appendLogFile("<<GeneralRequest Submit records Count:" + submitRecordsCursor.getCount() + ">>\n");

        // Looked up once before the loop, since every row posts to the same endpoint.
        String endPoint = ApiEndPoint.url("TenantRequestSubmit");
        while (submitRecordsCursor.moveToNext()) {
            String uniqueId = Common.cstring(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow(COLUMN_NAME_REQUEST_UNIQUEID)));
            String title = Common.cstring(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow(COLUMN_NAME_TITLE)));

            Map<String, String> postValues = new HashMap<>();
            postValues.put("Unique_id", uniqueId);
            // property_id is read with getInt and sent as its decimal text, so 12 becomes "12".
            postValues.put("Property", String.valueOf(submitRecordsCursor.getInt(submitRecordsCursor.getColumnIndexOrThrow(COLUMN_NAME_PROPERTY_ID))));
            postValues.put("Title", title);
            postValues.put("Description", Common.cstring(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow(COLUMN_NAME_DESCRIPTION))));
            postValues.put("Created", Common.cstring(submitRecordsCursor.getString(submitRecordsCursor.getColumnIndexOrThrow(COLUMN_NAME_CREATED))));
            // Gson writes the map as one JSON object of string values. HashMap gives no key order,
            // so the field order in the text can vary.
            String data = new Gson().toJson(postValues);

            try {
                ANRequest.MultiPartBuilder mb = AndroidNetworking.upload(endPoint);
                mb.addMultipartParameter("data", data);
                mb.addHeaders("Authorization", "Bearer " + Common.access_token);
                mb.setPriority(Priority.HIGH);
                // The parsed answer is used at once, so each row's answer is handled before the
                // next row is read.
                JSONObject submitResponse = Common.parseResponse(mb.build());
                // success must equal the String "OK". equals is called on the stored object, so a
                // non-string value never matches, and any other answer leaves sent empty.
                if (submitResponse.has("success") && submitResponse.get("success").equals("OK")) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_NAME_SENT, Common.getCurrentDateTime());
                    // Matches by request_uniqueid rather than the cursor position, so the update
                    // targets the row just posted while the cursor stays open.
                    cr.update(CONTENT_URI(), values, COLUMN_NAME_REQUEST_UNIQUEID + "=?", new String[]{uniqueId});
                    Common.appendLogFile("<<GeneralRequest upload done: " + title + ">>\n");
                } else if (submitResponse.has("data")) {
                    String errorMsg = submitResponse.get("data").toString();
                    // The server's data text, the request title and the local row id are passed to
                    // the notification.
                    Common.doNotification(context, errorMsg, title, submitRecordsCursor.getInt(submitRecordsCursor.getColumnIndexOrThrow(COLUMN_NAME_ID)));
                }
            } catch (Exception e) {
                Log.d(TAG, "Submit failed: " + e.getMessage());
                Common.appendLogFile("GeneralRequest Submit Exception:" + e.getMessage() + "\n");
            }
        }
        submitRecordsCursor.close();
        Common.appendLogFile("GeneralRequest Submit Done\n");
    }
}
