/*
 * Reads and writes single settings through the content provider, using the shared instance's name
 * and value fields as input and output. Set name first; then load fills value, or set value and
 * save writes it. Every caller shares the one instance, so a name set by one caller is what the
 * next load or save uses unless it is set again.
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
 * Maps the "settings" table of local name/value pairs (for example "VERSION_UPDATE_DATE" and
 * "SWIPE_ALERT_HIDE"). Callers set name, then load or save value through the shared instance.
 */
public class Settings extends Model {
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_VALUE = "value";

    /**
     * Both start empty, so load and save use whatever name holds at the time, including "" if none
     * was set.
     */
    public String name = "";
    public String value = "";

    private static final Settings ourInstance = new Settings();

    public static Settings getInstance() {
        return ourInstance;
    }

    private Settings() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_NAME;
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{
                COLUMN_NAME_NAME,
                COLUMN_NAME_VALUE
        };
    }

    @Override
    public String TABLE_NAME() {
        return "settings";
    }

    @Override
    public String DIR_NAME() {
        return "settings";
    }

    @Override
    public String ITEM_NAME() {
        return "settings";
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        return builder
                .withValue(COLUMN_NAME_NAME, item.getString(COLUMN_NAME_NAME))
                .withValue(COLUMN_NAME_VALUE, item.getString(COLUMN_NAME_VALUE))
                .build();
    }

    /**
     * Reads the value stored under name. value becomes "" when there is no such row, so a value
     * loaded earlier for another name does not remain.
     */
    public void load(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CONTENT_URI(), PROJECTION(), COLUMN_NAME_NAME + "=?", new String[]{name}, null);

        // Cleared before the result is checked, so a null cursor also leaves "".
        value = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                value = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_VALUE)));
            }
            cursor.close();
        }
    }

    /**
     * Stores value under name: updates the row of that name, or inserts one when none exists.
     */
    public void save(Context context) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_NAME, name);
        values.put(COLUMN_NAME_VALUE, value);

        // Update comes first. For a new name it touches 0 rows and the insert follows; for an
        // existing name one row changes and no duplicate is added.
        int rows = cr.update(CONTENT_URI(), values, COLUMN_NAME_NAME + "=?", new String[]{name});
        if (rows == 0) {
            cr.insert(CONTENT_URI(), values);
        }
    }
}
