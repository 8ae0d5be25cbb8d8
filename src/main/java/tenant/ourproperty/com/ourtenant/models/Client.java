/*
 * Holds the app's client id, client secret and access token with its expiry for the "clients"
 * table. BIND turns a server reply into a provider write, storing the expiry as an absolute
 * timestamp. The two bind methods fill this object's fields from a stored row or from JSON.
 * isValid and isEmpty then judge what was loaded.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.Utils;

public class Client extends Model {
    public static Client getInstance() {
        return ourInstance;
    }

    private static final Client ourInstance = new Client();

    private Client() {
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // expires_in arrives as a number of seconds and is stored as now plus that many seconds,
        // formatted "yyyy-MM-dd HH:mm:ss". For example, 3600 received at 10:00:00 is stored as
        // 11:00:00 the same day.
        return builder
                .withValue(COLUMN_NAME_ID, item.getLong("id"))
                .withValue(COLUMN_NAME_CLIENT_ID, item.getString("client_id"))
                .withValue(COLUMN_NAME_CLIENT_SECRET, item.getString("client_secret"))
                .withValue(COLUMN_NAME_ACCESS_TOKEN, item.getString("access_token"))
                .withValue(COLUMN_NAME_EXPIRES_IN, Utils.formatDate(Utils.addSecondsToDate(item.getInt("expires_in"), new Date()), "yyyy-MM-dd HH:mm:ss"))
                .build();
    }

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_CLIENT_ID = "client_id";
    public static final String COLUMN_NAME_CLIENT_SECRET = "client_secret";
    public static final String COLUMN_NAME_ACCESS_TOKEN = "access_token";
    public static final String COLUMN_NAME_EXPIRES_IN = "expires_in";

    public Long id;
    public String client_id;
    public String client_secret;
    /**
     * Starts as an empty string, so isValid fails on the empty check until a token is bound.
     */
    public String access_token = "";
    /**
     * Holds an absolute expiry time, not the seconds count the JSON key carries.
     */
    public Date expires_in;

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{
                COLUMN_NAME_ID,
                COLUMN_NAME_CLIENT_ID,
                COLUMN_NAME_CLIENT_SECRET,
                COLUMN_NAME_ACCESS_TOKEN,
                COLUMN_NAME_EXPIRES_IN
        };
    }

    /**
     * An object whose id was never bound keeps null and counts as empty, as does a zero or
     * negative id.
     */
    public boolean isEmpty() {
        if (null == this.id)
            return true;
        return this.id <= 0L;
    }

    /**
     * Passes only with a non-empty token and an expiry not earlier than now. An expiry exactly
     * equal to the current instant still passes.
     */
    public boolean isValid() {
        if (null == this.access_token)
            return false;
        if (null == this.expires_in)
            return false;

        if (this.access_token.isEmpty())
            return false;

        Date date = new Date();
        if (this.expires_in.before(date))
            return false;

        return true;
    }

    /**
     * Any exception, such as a missing column from getColumnIndexOrThrow, is swallowed. Fields
     * bound before it keep their new values and later ones stay unchanged. The expiry text must
     * match the "yyyy-MM-dd HH:mm:ss" pattern that BIND writes.
     */
    public void bind(Cursor cursor) {
        try {
            int index = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            this.id = Common.clong(cursor.getLong(index));

            index = cursor.getColumnIndexOrThrow(COLUMN_NAME_CLIENT_ID);
            this.client_id = Common.cstring(cursor.getString(index));

            index = cursor.getColumnIndexOrThrow(COLUMN_NAME_CLIENT_SECRET);
            this.client_secret = Common.cstring(cursor.getString(index));

            index = cursor.getColumnIndexOrThrow(COLUMN_NAME_ACCESS_TOKEN);
            this.access_token = Common.cstring(cursor.getString(index));

            index = cursor.getColumnIndexOrThrow(COLUMN_NAME_EXPIRES_IN);
            String expires = Common.cstring(cursor.getString(index));
            if (expires != null) {
                this.expires_in = Utils.parseDate(expires, "yyyy-MM-dd HH:mm:ss");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only keys present in the JSON overwrite fields, so a partial reply keeps earlier values.
     * expires_in is again turned from seconds into a Date relative to the current time.
     */
    public void bind(JSONObject item) {
        try {
            if (item.has("id"))
                this.id = Common.clong(item.getLong("id"));

            if (item.has("client_id"))
                this.client_id = Common.cstring(item.getString("client_id"));

            if (item.has("client_secret"))
                this.client_secret = Common.cstring(item.getString("client_secret"));

            if (item.has("access_token"))
                this.access_token = Common.cstring(item.getString("access_token"));

            if (item.has("expires_in")) {
                Date date = new Date();
                int seconds = item.getInt("expires_in");
                this.expires_in = Utils.addSecondsToDate(seconds, date);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public String TABLE_NAME() {
        return "clients";
    }

    @Override
    public String DIR_NAME() {
        return "clients";
    }

    @Override
    public String ITEM_NAME() {
        // The item name is singular while the table and directory names are plural.
        return "client";
    }
}
