/*
 * Describes the "entrynotice" table of notices tied to a property, with start and end times,
 * sender and recipient ids and email and SMS fields. It builds provider writes from server JSON.
 * getEntryNoticeNotifyCount gets a count query for these notices from Common, runs it through the
 * content provider and returns the count. One shared instance comes from getInstance.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

public class EntryNotice extends Model {

    /**
     * The projection selects id twice, once aliased as _id, the column name Android cursor
     * adapters require, and once under its own name.
     */
    public static final String COLUMN_NAME_ID_ = "id as _id";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_START = "start";
    public static final String COLUMN_NAME_END = "end";
    public static final String COLUMN_NAME_CONTENT_TYPE = "content_type";
    public static final String COLUMN_NAME_CONTENT_ID = "content_id";
    public static final String COLUMN_NAME_PROPERTY_ID = "property_id";
    public static final String COLUMN_NAME_TITLE = "title";
    public static final String COLUMN_NAME_CREATED = "created";
    public static final String COLUMN_NAME_MODIFIED = "modified";
    public static final String COLUMN_NAME_TO_ID = "to_id";
    public static final String COLUMN_NAME_FROM_ID = "from_id";
    public static final String COLUMN_NAME_EMAIL = "email";
    public static final String COLUMN_NAME_SMS = "sms";

    private static final EntryNotice ourInstance = new EntryNotice();

    public static EntryNotice getInstance() {
        return ourInstance;
    }

    private EntryNotice() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String[] PROJECTION() {
        String[] projection = {
                COLUMN_NAME_ID_,
                COLUMN_NAME_ID,
                COLUMN_NAME_START,
                COLUMN_NAME_END,
                COLUMN_NAME_CONTENT_TYPE,
                COLUMN_NAME_CONTENT_ID,
                COLUMN_NAME_PROPERTY_ID,
                COLUMN_NAME_TITLE,
                COLUMN_NAME_CREATED,
                COLUMN_NAME_MODIFIED,
                COLUMN_NAME_TO_ID,
                COLUMN_NAME_FROM_ID,
                COLUMN_NAME_EMAIL,
                COLUMN_NAME_SMS,
        };
        return projection;
    }

    @Override
    public String TABLE_NAME() {
        return "entrynotice";
    }

    @Override
    public String DIR_NAME() {
        return "entrynotice";
    }

    @Override
    public String ITEM_NAME() {
        return "entrynotice";
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // Every field after id is read with getString, so numeric JSON values such as content_id
        // or property_id are stored in their text form. A missing key throws, and the catch
        // rethrows it unchanged.
        try {
            return builder
                    .withValue(COLUMN_NAME_ID, item.getLong(COLUMN_NAME_ID))
                    .withValue(COLUMN_NAME_START, item.getString(COLUMN_NAME_START))
                    .withValue(COLUMN_NAME_END, item.getString(COLUMN_NAME_END))
                    .withValue(COLUMN_NAME_CONTENT_TYPE, item.getString(COLUMN_NAME_CONTENT_TYPE))
                    .withValue(COLUMN_NAME_CONTENT_ID, item.getString(COLUMN_NAME_CONTENT_ID))
                    .withValue(COLUMN_NAME_PROPERTY_ID, item.getString(COLUMN_NAME_PROPERTY_ID))
                    .withValue(COLUMN_NAME_TITLE, item.getString(COLUMN_NAME_TITLE))
                    .withValue(COLUMN_NAME_CREATED, item.getString(COLUMN_NAME_CREATED))
                    .withValue(COLUMN_NAME_MODIFIED, item.getString(COLUMN_NAME_MODIFIED))
                    .withValue(COLUMN_NAME_TO_ID, item.getString(COLUMN_NAME_TO_ID))
                    .withValue(COLUMN_NAME_FROM_ID, item.getString(COLUMN_NAME_FROM_ID))
                    .withValue(COLUMN_NAME_EMAIL, item.getString(COLUMN_NAME_EMAIL))
                    .withValue(COLUMN_NAME_SMS, item.getString(COLUMN_NAME_SMS))
                    .build();

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * property_ids is varargs, so callers may pass any number of ids, including none, which gives
     * an empty array. How they filter is decided by Common.getNotificationCountQuery, called with
     * the "ENTRYNOTICE" type.
     */
    public int getEntryNoticeNotifyCount(Context context, int... property_ids) {
        int count = 0;
        ContentResolver resolver = context.getContentResolver();

        String strRawQuery = Common.getNotificationCountQuery("ENTRYNOTICE", property_ids);
        // The generated statement goes in the selection argument and "__RAW_QUERY__" in the
        // sort-order slot, with a null projection.
        Cursor cursor = resolver.query(
                this.CONTENT_URI(),
                null,
                strRawQuery,
                null,
                "__RAW_QUERY__");
        if (null != cursor) {
            // The result must have a column named "cnt", and only its first row is read. A null
            // cursor or an empty result leaves the count at 0. Unlike the Inspections counters,
            // the value is not passed through Common.cint.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
            }
            cursor.close();
        }
        return count;
    }
}
