/*
 * Describes the status table, which maps each job_status key to its text in three languages for
 * lookup through the provider. BIND maps a record carrying the same four keys.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * Maps the "status" table: the display text of each job_status key, with one column per
 * language. The rows are seeded with the database; no sync fills them.
 */
public class Status extends Model {
    /**
     * Holds the job_status value a job row stores; "key" is the literal column name.
     */
    public static final String COLUMN_NAME_KEY = "key";
    public static final String COLUMN_NAME_VALUE = "value";
    public static final String COLUMN_NAME_VALUE_ZH = "value_zh";
    public static final String COLUMN_NAME_VALUE_VI = "value_vi";

    private static final Status ourInstance = new Status();

    public static Status getInstance() {
        return ourInstance;
    }

    private Status() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_KEY;
    }

    @Override
    public String[] PROJECTION() {
        // No _id alias, so this projection cannot back a CursorAdapter on its own.
        return new String[]{
                COLUMN_NAME_KEY,
                COLUMN_NAME_VALUE,
                COLUMN_NAME_VALUE_ZH,
                COLUMN_NAME_VALUE_VI
        };
    }

    @Override
    public String TABLE_NAME() {
        return "status";
    }

    @Override
    public String DIR_NAME() {
        return "status";
    }

    @Override
    public String ITEM_NAME() {
        return "status";
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // All four keys are read with getString, so a record lacking any of them throws
        // JSONException.
        return builder
                .withValue(COLUMN_NAME_KEY, item.getString(COLUMN_NAME_KEY))
                .withValue(COLUMN_NAME_VALUE, item.getString(COLUMN_NAME_VALUE))
                .withValue(COLUMN_NAME_VALUE_ZH, item.getString(COLUMN_NAME_VALUE_ZH))
                .withValue(COLUMN_NAME_VALUE_VI, item.getString(COLUMN_NAME_VALUE_VI))
                .build();
    }
}
