/*
 * Maps rows of the local translations table. BIND writes one server JSON translation into a
 * content-provider operation, and getList queries the stored translations by unique_sourceid. A
 * single shared instance, reached through getInstance, supplies the table description that both
 * use.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

public class Translation extends Model {
    public Long id;

    public String table_name;

    public String field;

    public String language;

    public String sourceid;

    public String unique_sourceid;

    public String value;


    /**
     * Single shared instance; the constructor is private, so getInstance is the only way to reach
     * it.
     */
    private static final Translation ourInstance = new Translation();

    public static Translation getInstance() {
        return ourInstance;
    }

    private Translation() {

    }

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_TABLE = "table_name";
    public static final String COLUMN_NAME_FIELD = "field";
    public static final String COLUMN_NAME_LANGUAGE = "language";
    public static final String COLUMN_NAME_SOURCE_ID = "sourceid";
    public static final String COLUMN_NAME_UNIQUE_SOURCE_ID = "unique_sourceid";
    public static final String COLUMN_NAME_VALUE = "value";

    /**
     * Every key is read with the strict JSONObject getters. If a translation lacks any of the
     * seven keys, or its id is not numeric, JSONException is thrown and no operation is built.
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject jsonObject, Cursor cursor) throws Exception {
        return builder
                .withValue(COLUMN_NAME_ID, jsonObject.getLong(COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_TABLE, jsonObject.getString(COLUMN_NAME_TABLE))
                .withValue(COLUMN_NAME_FIELD, jsonObject.getString(COLUMN_NAME_FIELD))
                .withValue(COLUMN_NAME_LANGUAGE, jsonObject.getString(COLUMN_NAME_LANGUAGE))
                .withValue(COLUMN_NAME_SOURCE_ID, jsonObject.getString(COLUMN_NAME_SOURCE_ID))
                .withValue(COLUMN_NAME_UNIQUE_SOURCE_ID, jsonObject.getString(COLUMN_NAME_UNIQUE_SOURCE_ID))
                .withValue(COLUMN_NAME_VALUE, jsonObject.getString(COLUMN_NAME_VALUE))

                .build();
    }


    @Override
    public String TABLE_NAME() {
        return "translations";
    }

    @Override
    public String[] PROJECTION() {
        // There is no _id alias here, so these cursors carry only the plain column names.
        return new String[]{
                COLUMN_NAME_ID,
                COLUMN_NAME_TABLE,
                COLUMN_NAME_FIELD,
                COLUMN_NAME_LANGUAGE,
                COLUMN_NAME_SOURCE_ID,
                COLUMN_NAME_UNIQUE_SOURCE_ID,
                COLUMN_NAME_VALUE,
        };
    }


    @Override
    public String ITEM_NAME() {
        return "translations";
    }

    @Override
    public String DIR_NAME() {
        return "translations";
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }


    /**
     * Selects translations whose unique_sourceid equals the given number; for example, 42 yields
     * the condition unique_sourceid=42. The caller must close the returned cursor.
     */
    public Cursor getList(Context context, int property_id) {
        ContentResolver cr = context.getContentResolver();
        String selection = COLUMN_NAME_UNIQUE_SOURCE_ID + "=" + property_id;
        Cursor cursor = cr.query(Translation.getInstance().CONTENT_URI(), Translation.getInstance().PROJECTION(), selection, null, null);
        return cursor;
    }

}
