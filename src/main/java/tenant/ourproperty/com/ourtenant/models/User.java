/*
 * Represents a row of the local users table and holds one shared copy of it in memory. Sync data
 * arrives through the JSON form of BIND. load copies the row with a given id into the public
 * fields, and update writes those fields back through getContentValues to a second users_dummy
 * content URI. The field-based BIND builds an operation from the same fields. getShortLanguageName
 * and getLongLanguageName convert between locale tags and the short codes kept in language, and
 * getUserMail reads the email of the user whose id is Common.user_id.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.Utils;

public class User extends Model {
    /**
     * Shared instance: every caller of getInstance reads and writes the same fields.
     */
    private static final User ourInstance = new User();

    /**
     * Builds the users_dummy URI under the base provider URI, a separate path from CONTENT_URI;
     * update writes through it.
     */
    public Uri CONTENT_URI_DUMMY() {
        return BASE_CONTENT_URI.buildUpon().appendPath(DIR_NAME_DUMMY()).build();
    }

    /**
     * MIME types for the dummy path, following Android's vnd.android.cursor.dir and
     * vnd.android.cursor.item conventions.
     */
    public String CONTENT_TYPE_DUMMY() {
        return "vnd.android.cursor.dir/vnd.ourtenant." + DIR_NAME_DUMMY();
    }

    public String CONTENT_ITEM_TYPE_DUMMY() {
        return "vnd.android.cursor.item/vnd.ourtenant." + ITEM_NAME_DUMMAY();
    }

    /**
     * The fields hold the user copied in by load or set by callers. getContentValues and the
     * field-based BIND copy them out under the same column names.
     */
    public int id = 0;

    public String name = "";

    public String lastname = "";

    public String email = "";

    public String mobile = "";

    public String profile_picture = "";

    public String language = "";

    public String sent = "";

    public String payment_method = "";

    public String bank_accname = "";

    public String bank_accno = "";

    public String business_key = "";

    public String last_synced = "0000-00-00 00:00:00";

    public int parent_id = 0;

    public String warning_type = "";

    public String warning_content = "";

    public String warning_success = "";

    public static User getInstance() {
        return ourInstance;
    }

    private User() {
    }


    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_LASTNAME = "lastname";
    public static final String COLUMN_NAME_EMAIL = "email";
    public static final String COLUMN_NAME_MOBILE = "mobile";
    public static final String COLUMN_NAME_PICTURE = "profile_picture";
    public static final String COLUMN_NAME_LANGUAGE = "language";
    public static final String COLUMN_NAME_SENT = "sent";
    public static final String COLUMN_NAME_PAYMENTMETHOD = "payment_method";
    public static final String COLUMN_NAME_LASTSYNCED = "last_synced";
    public static final String COLUMN_NAME_PARENT_ID = "parent_id";
    public static final String COLUMN_NAME_WARNING_TYPE = "warning_type";
    public static final String COLUMN_NAME_WARNING_CONTENT = "warning_content";
    public static final String COLUMN_NAME_WARNING_SUCCESS = "warning_success";

    /**
     * Copies each user value from the server JSON through Common.getJSONItem, except sent. sent is
     * set to the device's current time in the yyyy-MM-dd HH:mm:ss pattern, so every operation
     * built here stamps the row with the moment it was built.
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject jsonObject, Cursor cursor) throws JSONException {
        return builder
                .withValue(COLUMN_NAME_ID, Common.getJSONItem(jsonObject, COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_NAME, Common.getJSONItem(jsonObject, COLUMN_NAME_NAME))
                .withValue(COLUMN_NAME_LASTNAME, Common.getJSONItem(jsonObject, COLUMN_NAME_LASTNAME))
                .withValue(COLUMN_NAME_EMAIL, Common.getJSONItem(jsonObject, COLUMN_NAME_EMAIL))
                .withValue(COLUMN_NAME_MOBILE, Common.getJSONItem(jsonObject, COLUMN_NAME_MOBILE))
                .withValue(COLUMN_NAME_PICTURE, Common.getJSONItem(jsonObject, COLUMN_NAME_PICTURE))
                .withValue(COLUMN_NAME_LANGUAGE, Common.getJSONItem(jsonObject, COLUMN_NAME_LANGUAGE))
                .withValue(COLUMN_NAME_SENT, Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"))
                .withValue(COLUMN_NAME_PAYMENTMETHOD, Common.getJSONItem(jsonObject, COLUMN_NAME_PAYMENTMETHOD))
                .withValue(COLUMN_NAME_LASTSYNCED, Common.getJSONItem(jsonObject, COLUMN_NAME_LASTSYNCED))
                .withValue(COLUMN_NAME_PARENT_ID, Common.getJSONItem(jsonObject, COLUMN_NAME_PARENT_ID))
                .withValue(COLUMN_NAME_WARNING_TYPE, Common.getJSONItem(jsonObject, COLUMN_NAME_WARNING_TYPE))
                .withValue(COLUMN_NAME_WARNING_CONTENT, Common.getJSONItem(jsonObject, COLUMN_NAME_WARNING_CONTENT))
                .withValue(COLUMN_NAME_WARNING_SUCCESS, Common.getJSONItem(jsonObject, COLUMN_NAME_WARNING_SUCCESS))
                .build();
    }

    /**
     * Builds an operation from the in-memory fields instead of JSON. language is converted with
     * getLongLanguageName: zh is stored as zh-CN, an empty code as en-GB, and any code other than
     * empty, zh and vi as an empty string.
     */
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, Cursor cursor) throws Exception {
        return builder
                .withValue(COLUMN_NAME_ID, id)
                .withValue(COLUMN_NAME_NAME, name)
                .withValue(COLUMN_NAME_LASTNAME, lastname)
                .withValue(COLUMN_NAME_EMAIL, email)
                .withValue(COLUMN_NAME_MOBILE, mobile)
                .withValue(COLUMN_NAME_PICTURE, profile_picture)
                .withValue(COLUMN_NAME_LANGUAGE, getLongLanguageName(language))
                .withValue(COLUMN_NAME_SENT, sent)
                .withValue(COLUMN_NAME_PAYMENTMETHOD, payment_method)
                .withValue(COLUMN_NAME_LASTSYNCED, last_synced)
                .withValue(COLUMN_NAME_PARENT_ID, parent_id)
                .withValue(COLUMN_NAME_WARNING_TYPE, warning_type)
                .withValue(COLUMN_NAME_WARNING_CONTENT, warning_content)
                .withValue(COLUMN_NAME_WARNING_SUCCESS, warning_success)
                .build();
    }

    @Override
    public String TABLE_NAME() {
        return "users";
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{
                COLUMN_NAME_ID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_LASTNAME,
                COLUMN_NAME_EMAIL,
                COLUMN_NAME_MOBILE,
                COLUMN_NAME_PICTURE,
                COLUMN_NAME_LANGUAGE,
                COLUMN_NAME_SENT,
                COLUMN_NAME_PAYMENTMETHOD,
                COLUMN_NAME_LASTSYNCED,
                COLUMN_NAME_PARENT_ID,
                COLUMN_NAME_WARNING_TYPE,
                COLUMN_NAME_WARNING_CONTENT,
                COLUMN_NAME_WARNING_SUCCESS
        };
    }


    @Override
    public String ITEM_NAME() {
        return "user";
    }

    public String ITEM_NAME_DUMMAY() {
        return "user_dummy";
    }

    @Override
    public String DIR_NAME() {
        return "users";
    }

    public String DIR_NAME_DUMMY() {
        return "users_dummy";
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }


    /**
     * Queries the users row with this id and copies its first row into the fields. If no row
     * matches, the fields keep their previous values. The cursor is closed before returning.
     */
    public void load(Context context, int id) {

        ContentResolver cr = context.getContentResolver();
        String selection = COLUMN_NAME_ID + "=" + id;//get user
        Cursor cursor = cr.query(User.getInstance().CONTENT_URI(),
                User.getInstance().PROJECTION(),
                selection,
                null,
                null
        );

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            this.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            this.name = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            this.email = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("email")));
            this.lastname = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("lastname")));
            this.mobile = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("mobile")));
            this.profile_picture = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("profile_picture")));
            this.language = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("language")));
            this.sent = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("sent")));
            this.payment_method = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("payment_method")));
            this.last_synced = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("last_synced")));
            this.parent_id = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow("parent_id")));
            this.warning_type = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("warning_type")));
            this.warning_content = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("warning_content")));
            this.warning_success = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("warning_success")));
        }
        cursor.close();
    }

    /**
     * Collects every field into ContentValues keyed by column name. Unlike the field-based BIND,
     * it stores language exactly as held, without long-name conversion.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(COLUMN_NAME_ID, id);
        values.put(COLUMN_NAME_NAME, name);
        values.put(COLUMN_NAME_LASTNAME, lastname);
        values.put(COLUMN_NAME_EMAIL, email);
        values.put(COLUMN_NAME_MOBILE, mobile);
        values.put(COLUMN_NAME_PICTURE, profile_picture);
        values.put(COLUMN_NAME_LANGUAGE, language);
        values.put(COLUMN_NAME_SENT, sent);
        values.put(COLUMN_NAME_PAYMENTMETHOD, payment_method);
        values.put(COLUMN_NAME_LASTSYNCED, last_synced);
        values.put(COLUMN_NAME_PARENT_ID, parent_id);
        values.put(COLUMN_NAME_WARNING_TYPE, warning_type);
        values.put(COLUMN_NAME_WARNING_CONTENT, warning_content);
        values.put(COLUMN_NAME_WARNING_SUCCESS, warning_success);

        return values;
    }

    /**
     * Writes all fields to the row whose id equals this object's id, through the dummy URI rather
     * than CONTENT_URI. Load or set id first; with the default of 0 the selection becomes id=0.
     */
    public void update(Context context) {
        ContentResolver cr = context.getContentResolver();
        String selection = COLUMN_NAME_ID + "=" + id;
        cr.update(User.getInstance().CONTENT_URI_DUMMY(), getContentValues(), selection, null);
    }


    /**
     * Maps a locale tag to the short code kept in language. en-GB becomes the empty string, zh-CN
     * becomes zh, and vi-VN or vi-rVN become vi; anything else is returned as given, so fr stays
     * fr. Comparisons are case-sensitive, so en-AU comes back unchanged, and a null argument
     * throws NullPointerException.
     */
    public String getShortLanguageName(String long_name) {
        String short_name = long_name;
        if (long_name.equals("en-GB")) {
            short_name = "";
        } else if (long_name.equals("zh-CN")) {
            short_name = "zh";
        } else if (long_name.equals("vi-rVN") || long_name.equals("vi-VN")) {
            short_name = "vi";
        } else {
            short_name = long_name;
        }

        // Runs after the mapping, so it also catches inputs that fell through the else branch
        // unchanged, turning en and en-au into the empty string.
        if (short_name.equals("en") || short_name.equals("en-au")) return "";

        return short_name;
    }

    /**
     * Inverse of getShortLanguageName for the three codes it knows: empty gives en-GB, zh gives
     * zh-CN and vi gives vi-VN. Any other input returns the empty string, so
     * getLongLanguageName(getShortLanguageName("zh-CN")) gives zh-CN again, while a code such as
     * fr becomes empty.
     */
    public String getLongLanguageName(String short_name) {
        String long_name = "";
        if (short_name.equals("")) {
            long_name = "en-GB";
        } else if (short_name.equals("zh")) {
            long_name = "zh-CN";
        } else if (short_name.equals("vi")) {
            long_name = "vi-VN";
        }

        return long_name;
    }


    /**
     * Looks up the email of the user whose id is Common.user_id and passes it through
     * Common.cString. Returns the empty string when the query gives null or no row, and closes any
     * cursor it gets.
     */
    public String getUserMail(Context context) {
        ContentResolver cr = context.getContentResolver();

        String selection = COLUMN_NAME_ID + "=" + Common.user_id;
        Cursor cursor = cr.query(User.getInstance().CONTENT_URI(), User.getInstance().PROJECTION(), selection, null, null);
        String email = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                email = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow(User.COLUMN_NAME_EMAIL)));
            }
            cursor.close();
        }
        return email;
    }
}
