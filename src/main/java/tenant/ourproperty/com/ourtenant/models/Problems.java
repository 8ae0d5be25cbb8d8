/*
 * Describes the problems table, whose rows carry an id, a name, an area_id and the name_zh and
 * name_vi columns. BIND turns each server JSON row into an insert for those five columns, and
 * PROJECTION reads the same five columns back. One shared instance is reached through getInstance.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import org.json.JSONObject;

public class Problems extends Model {

    public final static String COLUMN_NAME_ID = "id";
    public final static String COLUMN_NAME_NAME = "name";
    public final static String COLUMN_NAME_AREA_ID= "area_id";
    public final static String COLUMN_NAME_NAME_ZH = "name_zh";
    public final static String COLUMN_NAME_NAME_VI = "name_vi";


    public Long id;
    public String name;
    public String area_id;
    public String name_zh;
    public String name_vi;


    private static final Problems ourInstance = new Problems();

    public static Problems getInstance() {
        return ourInstance;
    }

    private Problems() {
    }

    /**
     * Returns null, so no key column is named for this model.
     */
    @Override
    public String PRIMARY_KEY() {return null;
    }

    @Override
    public String DIR_NAME() {
        return "problems";
    }

    @Override
    public String TABLE_NAME() {
        return "problems";
    }

    @Override
    public String ITEM_NAME() {
        return "problems";
    }

    /**
     * Each value is read with a typed JSONObject getter, so a row that lacks any of the five keys
     * throws a JSONException. The cursor argument is not used.
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject row, Cursor cursor) throws Exception {
        return builder
                .withValue(COLUMN_NAME_ID, row.getLong(COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_NAME, row.getString(COLUMN_NAME_NAME))
                .withValue(COLUMN_NAME_AREA_ID,row.getString(COLUMN_NAME_AREA_ID))
                .withValue(COLUMN_NAME_NAME_ZH,row.getString(COLUMN_NAME_NAME_ZH))
                .withValue(COLUMN_NAME_NAME_VI,row.getString(COLUMN_NAME_NAME_VI))
                .build();
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{
                COLUMN_NAME_ID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_AREA_ID,
                COLUMN_NAME_NAME_ZH,
                COLUMN_NAME_NAME_VI
        };
    }
}
