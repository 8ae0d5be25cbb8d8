/*
 * Describes the "inspections" table of per-property inspections with dates, type, report paths and
 * cleaning feedback, and builds provider writes from server JSON. Besides the shared singleton
 * used for table access, a public constructor makes plain value objects read back through the
 * getters. Two counters run count queries that Common builds for the "INSPECTIONS" and "CLEANING"
 * types. getScheduleId finds the schedule of the newest entry inspection before the latest routine
 * report.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

public class Inspections extends Model {
    public static Inspections getInstance() {
        return ourInstance;
    }

    private static final Inspections ourInstance = new Inspections();

    private Inspections() {
    }

    /**
     * Builds a separate value object rather than the shared instance. completed_date fills the
     * completed field and due_date fills due.
     */
    public Inspections(int id, int schedule_id, String ins_date, String type, String completed_date, String due_date) {
        this._id = id;
        this.ins_date = ins_date;
        this.type = type;
        this.completed = completed_date;
        this.schedule_id = schedule_id;
        this.due = due_date;
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // Only id uses a strict JSONObject getter, which throws if the key is missing. The other
        // eleven fields are fetched with Common.getJSONItem and passed through Common.cstring
        // before storage.
        return builder
                .withValue(COLUMN_NAME_ID, item.getLong(COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_INS_DATE, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_INS_DATE)))
                .withValue(COLUMN_NAME_TYPE, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_TYPE)))
                .withValue(COLUMN_NAME_COMPLETED, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_COMPLETED)))
                .withValue(COLUMN_NAME_MODIFIED, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_MODIFIED)))
                .withValue(COLUMN_NAME_PROPERTY_ID, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_PROPERTY_ID)))
                .withValue(COLUMN_NAME_SCHEDULE_ID, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_SCHEDULE_ID)))
                .withValue(COLUMN_NAME_PDF_PATH, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_PDF_PATH)))
                .withValue(COLUMN_NAME_CLEANING_PATH, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_CLEANING_PATH)))
                .withValue(COLUMN_NAME_FEEDBACK, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_FEEDBACK)))
                .withValue(COLUMN_NAME_CLEANING_SEEN, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_CLEANING_SEEN)))
                .withValue(COLUMN_NAME_DUE, Common.cstring(Common.getJSONItem(item, COLUMN_NAME_DUE)))
                .build();
    }

    /**
     * The _id alias gives cursors the column name Android cursor adapters require, while id is
     * also selected under its own name.
     */
    public static final String COLUMN_NAME_ID_ = "id as _id";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_INS_DATE = "ins_date";
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String COLUMN_NAME_COMPLETED = "completed";
    public static final String COLUMN_NAME_MODIFIED = "modified";
    public static final String COLUMN_NAME_PROPERTY_ID = "property_id";
    public static final String COLUMN_NAME_SCHEDULE_ID = "schedule_id";
    public static final String COLUMN_NAME_PDF_PATH = "pdf_path";
    public static final String COLUMN_NAME_CLEANING_PATH = "cleaning_path";
    public static final String COLUMN_NAME_FEEDBACK = "feedback";
    public static final String COLUMN_NAME_CLEANING_SEEN = "cleaning_seen";
    public static final String COLUMN_NAME_DUE = "due";

    /**
     * These fields serve objects built by the public constructor; BIND and the query methods never
     * read or set them.
     */
    public int _id = 0;
    public int schedule_id = 0;
    public String ins_date = "";
    public String completed = "";
    public String type = "";
    /**
     * Only the shared instance keeps this zero date-time text, because the public constructor
     * always overwrites it with due_date.
     */
    public String due = "0000-00-00 00:00:00";

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String[] PROJECTION() {
        String[] projection = {
                COLUMN_NAME_ID_,
                COLUMN_NAME_ID,
                COLUMN_NAME_INS_DATE,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_COMPLETED,
                COLUMN_NAME_MODIFIED,
                COLUMN_NAME_PROPERTY_ID,
                COLUMN_NAME_SCHEDULE_ID,
                COLUMN_NAME_PDF_PATH,
                COLUMN_NAME_CLEANING_PATH,
                COLUMN_NAME_FEEDBACK,
                COLUMN_NAME_CLEANING_SEEN,
                COLUMN_NAME_DUE
        };
        return projection;
    }

    @Override
    public String TABLE_NAME() {
        return "inspections";
    }

    @Override
    public String DIR_NAME() {
        return "inspections";
    }

    @Override
    public String ITEM_NAME() {
        return "inspections";
    }

    public int getId() {
        return this._id;
    }

    public int getScheduleId() {
        return this.schedule_id;
    }

    public String getInsDate() {
        return this.ins_date;
    }

    public String getCompletedDate() {
        return this.completed;
    }

    public String getType() {
        return this.type;
    }

    public String getDueDate() {
        return this.due;
    }

    /**
     * Uses the "INSPECTIONS" type. It reads "cnt" from the first row through Common.cint and
     * returns 0 for a null cursor or no rows.
     */
    public int getInspectionsNotifyCount(Context context, int... property_ids) {
        int count = 0;
        ContentResolver resolver = context.getContentResolver();

        String strRawQuery = Common.getNotificationCountQuery("INSPECTIONS", property_ids);
        Cursor cursor = resolver.query(
                this.CONTENT_URI(),
                null,
                strRawQuery,
                null,
                "__RAW_QUERY__");
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow("cnt")));
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Same flow as getInspectionsNotifyCount but with the "CLEANING" type, still queried against
     * this table's URI.
     */
    public int getCleaningListNotifyCount(Context context, int... property_ids) {
        int count = 0;
        ContentResolver resolver = context.getContentResolver();

        String strRawQuery = Common.getNotificationCountQuery("CLEANING", property_ids);
        Cursor cursor = resolver.query(
                this.CONTENT_URI(),
                null,
                strRawQuery,
                null,
                "__RAW_QUERY__");
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow("cnt")));
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the schedule id of the newest 'Entry' inspection for the property dated before a
     * cutoff, or "" when there is none. The cutoff is the latest ins_date among 'Routine'
     * inspections whose pdf_path ends in ".pdf", or today's date if none exist. Example: with
     * entries two days and one day before the latest routine report and another after it, the one
     * from one day before is picked.
     */
    public String getScheduleId(Context context, long property_id) {
        String schedule_id = "";
        ContentResolver resolver = context.getContentResolver();

        // Latest routine inspection date with a PDF report, or today if there is none
        String subQuery = "SELECT IFNULL(MAX(ins_date), DATE('now')) FROM inspections WHERE pdf_path LIKE '%.pdf' " +
                "AND type='Routine' " +
                "AND property_id=" + property_id;

        String strRawQuery = "select " + COLUMN_NAME_SCHEDULE_ID;
        strRawQuery += " from " + this.TABLE_NAME();
        strRawQuery += " where " + COLUMN_NAME_PROPERTY_ID + "=" + property_id;
        strRawQuery += " and " + COLUMN_NAME_TYPE + "='Entry' ";
        // ins_date is stored as text, so this comparison and the ordering below follow text order.
        // They match calendar order only for year-first values like the output of DATE('now').
        strRawQuery += " and " + COLUMN_NAME_INS_DATE + "<(" + subQuery + ")";
        strRawQuery += " order by " + COLUMN_NAME_INS_DATE + " desc";
        // Descending order with limit 1 keeps just the latest qualifying entry.
        strRawQuery += " limit 1";

        Cursor cursor = resolver.query(
                this.CONTENT_URI(),
                null,
                strRawQuery,
                null,
                "__RAW_QUERY__");
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                schedule_id = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Inspections.COLUMN_NAME_SCHEDULE_ID)));
            }
            cursor.close();
        }
        return schedule_id;
    }
}
