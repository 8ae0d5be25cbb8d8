/*
 * Describes the jobs table to the Model base class through its column names, projection, table and
 * path names and key column. One shared instance serves every caller. BIND turns one server JSON
 * record into a ContentProviderOperation from a builder that the caller prepares. updateSent and
 * getJobDetailsComment read and write single rows through the ContentResolver at CONTENT_URI(),
 * which Model supplies.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

/**
 * Maps the "jobs" table of maintenance jobs. Rows are keyed by job_uniqueid: an md5 for jobs made
 * in the app, the server job id for the others. The local id is an autoincrement row id.
 */
public class Job extends Model {
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_JOB_UNIQUEID = "job_uniqueid";
    public static final String COLUMN_NAME_PROPERTY_ID = "property_id";
    public static final String COLUMN_NAME_ROOM_TYPE_ID = "room_type_id";
    public static final String COLUMN_NAME_AREA_ID = "area_id";
    public static final String COLUMN_NAME_PROBLEM_ID = "problem_id";
    public static final String COLUMN_NAME_EMERGENCY_STATUS = "emergency_status";
    public static final String COLUMN_NAME_JOB_NAME = "job_name";
    public static final String COLUMN_NAME_JOB_DESCRIPTION = "job_description";
    public static final String COLUMN_NAME_JOB_DOGS = "job_dogs";
    public static final String COLUMN_NAME_JOB_STATUS = "job_status";
    public static final String COLUMN_NAME_JOB_ACCESS = "job_access";
    public static final String COLUMN_NAME_JOB_ACCESS_INSTRUCTIONS = "job_access_instructions";
    public static final String COLUMN_NAME_JOB_IMAGES = "job_images";
    public static final String COLUMN_NAME_CREATED = "created";
    public static final String COLUMN_NAME_MODIFIED = "modified";
    public static final String COLUMN_NAME_SERVER_MODIFIED = "server_modified";
    public static final String COLUMN_NAME_REQUEST_DATE = "request_date";
    public static final String COLUMN_NAME_SENT = "sent";
    public static final String COLUMN_NAME_JOB_DETAILS_COMMENT = "job_details_comment";
    public static final String COLUMN_NAME_TENANT_FEEDBACK = "tenant_feedback";
    public static final String COLUMN_NAME_TENANT_HOME_TIME1 = "tenant_home_time1";
    public static final String COLUMN_NAME_TENANT_HOME_TIME2 = "tenant_home_time2";
    public static final String COLUMN_NAME_CREATED_BY = "created_by";
    public static final String COLUMN_NAME_TEMP_NOTE = "temp_note";

    /**
     * Eager singleton: the private constructor keeps every caller on this one instance, and it
     * holds no per-row state.
     */
    private static final Job ourInstance = new Job();

    public static Job getInstance() {
        return ourInstance;
    }

    private Job() {
    }

    @Override
    public String PRIMARY_KEY() {
        // job_uniqueid, not the local id column, is the key this model reports;
        // getJobDetailsComment still looks rows up by id.
        return COLUMN_NAME_JOB_UNIQUEID;
    }

    @Override
    public String[] PROJECTION() {
        // A new array on every call, so a caller may change it; its order sets the cursor column
        // order for queries that use it.
        return new String[]{
                COLUMN_NAME_ID,
                COLUMN_NAME_JOB_UNIQUEID,
                COLUMN_NAME_PROPERTY_ID,
                COLUMN_NAME_ROOM_TYPE_ID,
                COLUMN_NAME_AREA_ID,
                COLUMN_NAME_PROBLEM_ID,
                COLUMN_NAME_EMERGENCY_STATUS,
                COLUMN_NAME_JOB_NAME,
                COLUMN_NAME_JOB_DESCRIPTION,
                COLUMN_NAME_JOB_DOGS,
                COLUMN_NAME_JOB_STATUS,
                COLUMN_NAME_JOB_ACCESS,
                COLUMN_NAME_JOB_ACCESS_INSTRUCTIONS,
                COLUMN_NAME_JOB_IMAGES,
                COLUMN_NAME_CREATED,
                COLUMN_NAME_MODIFIED,
                COLUMN_NAME_SERVER_MODIFIED,
                COLUMN_NAME_REQUEST_DATE,
                COLUMN_NAME_SENT,
                COLUMN_NAME_JOB_DETAILS_COMMENT,
                COLUMN_NAME_TENANT_FEEDBACK,
                COLUMN_NAME_TENANT_HOME_TIME1,
                COLUMN_NAME_TENANT_HOME_TIME2,
                COLUMN_NAME_CREATED_BY,
                COLUMN_NAME_TEMP_NOTE
        };
    }

    @Override
    public String TABLE_NAME() {
        return "jobs";
    }

    @Override
    public String DIR_NAME() {
        // Table, directory and item names are all the same string.
        return "jobs";
    }

    @Override
    public String ITEM_NAME() {
        return "jobs";
    }

    /**
     * Builds a row from a server job. The property comes in as job_property and the server time
     * as modified, which is kept in server_modified. sent is stamped with the device time, so a
     * fetched job is never uploaded again. job_images is taken when the record has it (the portal's
     * media, in the column's format); temp_note and the local id are not touched.
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // Set on the builder before the chained values. When the key is absent, the column is left
        // out of the operation, so an update keeps the job_images already stored.
        if (item.has(COLUMN_NAME_JOB_IMAGES)) {
            builder.withValue(COLUMN_NAME_JOB_IMAGES, Common.getJSONItem(item, COLUMN_NAME_JOB_IMAGES));
        }
        // getString and getInt throw JSONException when job_uniqueid or job_property is missing,
        // and BIND passes that on through its throws clause; every other field goes through
        // Common.getJSONItem.
        return builder
                .withValue(COLUMN_NAME_JOB_UNIQUEID, item.getString(COLUMN_NAME_JOB_UNIQUEID))
                .withValue(COLUMN_NAME_PROPERTY_ID, item.getInt("job_property"))
                .withValue(COLUMN_NAME_ROOM_TYPE_ID, Common.getJSONItem(item, COLUMN_NAME_ROOM_TYPE_ID))
                .withValue(COLUMN_NAME_AREA_ID, Common.getJSONItem(item, COLUMN_NAME_AREA_ID))
                .withValue(COLUMN_NAME_PROBLEM_ID, Common.getJSONItem(item, COLUMN_NAME_PROBLEM_ID))
                .withValue(COLUMN_NAME_EMERGENCY_STATUS, Common.getJSONItem(item, COLUMN_NAME_EMERGENCY_STATUS))
                .withValue(COLUMN_NAME_JOB_NAME, Common.getJSONItem(item, COLUMN_NAME_JOB_NAME))
                .withValue(COLUMN_NAME_JOB_DESCRIPTION, Common.getJSONItem(item, COLUMN_NAME_JOB_DESCRIPTION))
                .withValue(COLUMN_NAME_JOB_DOGS, Common.getJSONItem(item, COLUMN_NAME_JOB_DOGS))
                .withValue(COLUMN_NAME_JOB_STATUS, Common.getJSONItem(item, COLUMN_NAME_JOB_STATUS))
                .withValue(COLUMN_NAME_JOB_ACCESS, Common.getJSONItem(item, COLUMN_NAME_JOB_ACCESS))
                .withValue(COLUMN_NAME_JOB_ACCESS_INSTRUCTIONS, Common.getJSONItem(item, COLUMN_NAME_JOB_ACCESS_INSTRUCTIONS))
                .withValue(COLUMN_NAME_JOB_DETAILS_COMMENT, Common.getJSONItem(item, COLUMN_NAME_JOB_DETAILS_COMMENT))
                .withValue(COLUMN_NAME_TENANT_FEEDBACK, Common.getJSONItem(item, COLUMN_NAME_TENANT_FEEDBACK))
                .withValue(COLUMN_NAME_TENANT_HOME_TIME1, Common.getJSONItem(item, COLUMN_NAME_TENANT_HOME_TIME1))
                .withValue(COLUMN_NAME_TENANT_HOME_TIME2, Common.getJSONItem(item, COLUMN_NAME_TENANT_HOME_TIME2))
                .withValue(COLUMN_NAME_REQUEST_DATE, Common.getJSONItem(item, COLUMN_NAME_REQUEST_DATE))
                .withValue(COLUMN_NAME_CREATED, Common.getJSONItem(item, COLUMN_NAME_CREATED))
                .withValue(COLUMN_NAME_MODIFIED, Common.getJSONItem(item, COLUMN_NAME_MODIFIED))
                .withValue(COLUMN_NAME_SERVER_MODIFIED, Common.getJSONItem(item, COLUMN_NAME_MODIFIED))
                .withValue(COLUMN_NAME_SENT, Common.getCurrentDateTime())
                .build();
    }

    /**
     * Marks the job with this unique id as uploaded, stamping sent with the device time.
     */
    public void updateSent(Context context, String job_uniqueid) {
        // Rows match on job_uniqueid, so every row with that value is stamped; when none match,
        // update changes no row and raises no error.
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_SENT, Common.getCurrentDateTime());
        cr.update(CONTENT_URI(), values, COLUMN_NAME_JOB_UNIQUEID + "=?", new String[]{job_uniqueid});
    }

    /**
     * Returns the job_details_comment of the local job with this id, or "" when there is none.
     */
    public String getJobDetailsComment(Context context, int job_id) {
        ContentResolver cr = context.getContentResolver();
        // Looks the row up by the local id column, not job_uniqueid, with the id passed as a
        // selection argument, e.g. job_id 7 becomes "7".
        Cursor cursor = cr.query(CONTENT_URI(),
                new String[]{COLUMN_NAME_JOB_DETAILS_COMMENT},
                COLUMN_NAME_ID + "=?",
                new String[]{String.valueOf(job_id)},
                null);

        String comment = "";
        // ContentResolver.query can return null, for example when no provider serves the URI; the
        // empty default is then returned.
        if (cursor != null) {
            // If more than one row matched, only the first is read.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The projection names only this column, so the index lookup finds it;
                // Common.cstring gets the raw value, which is null when the column holds no value.
                comment = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_JOB_DETAILS_COMMENT)));
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return comment;
    }
}
