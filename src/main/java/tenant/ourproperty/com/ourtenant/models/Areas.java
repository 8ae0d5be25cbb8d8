/*
 * Maps one server JSON area record onto a content-provider write for the "areas" table. It also
 * supplies the column names, projection and table, directory and item names that the Model base
 * class asks for. One eager instance is shared through getInstance.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import org.json.JSONObject;

public class Areas extends Model {

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // All five fields use strict JSONObject getters, so a missing key throws out of BIND and
        // no operation is built. room_type_id is read and stored as a string.
        return builder
                .withValue(COLUMN_NAME_ID, item.getLong("id"))
                .withValue(COLUMN_NAME_NAME, item.getString("name"))
                .withValue(COLUMN_NAME_ROOM_TYPE_ID, item.getString("room_type_id"))
                .withValue(COLUMN_NAME_NAME_ZH, item.getString("name_zh"))
                .withValue(COLUMN_NAME_NAME_VI, item.getString("name_vi"))
                .build();
    }

    public static Areas getInstance() {
        return ourInstance;
    }

    /**
     * Created once when the class loads; the private constructor below keeps it the only instance.
     */
    private static final Areas ourInstance = new Areas();

    private Areas() {
    }

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_ROOM_TYPE_ID = "room_type_id";
    public static final String COLUMN_NAME_NAME_ZH = "name_zh";
    public static final String COLUMN_NAME_NAME_VI = "name_vi";

    public Long id;
    public String room_type_id;
    public String name;
    public String name_zh;
    public String name_vi;

    @Override
    public String PRIMARY_KEY() {
        return null;
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{
                COLUMN_NAME_ID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_ROOM_TYPE_ID,
                COLUMN_NAME_NAME_ZH,
                COLUMN_NAME_NAME_VI
        };
    }

    @Override
    public String TABLE_NAME() {
        return "areas";
    }

    @Override
    public String DIR_NAME() {
        return "areas";
    }

    @Override
    public String ITEM_NAME() {
        return "areas";
    }
}
