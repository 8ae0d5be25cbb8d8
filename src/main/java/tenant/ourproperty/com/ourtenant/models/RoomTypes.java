/*
 * Describes the room_types table so the provider can serve the room list with its three language
 * columns. BIND maps a record whose keys match the column names one to one.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * Maps the "room_types" table: the rooms a maintenance job can be placed in, with one name column
 * per language. The rows are seeded with the database; no sync fills them.
 */
public class RoomTypes extends Model {
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_ROOM_NAME = "room_name";
    public static final String COLUMN_NAME_ROOM_NAME_ZH = "room_name_zh";
    public static final String COLUMN_NAME_ROOM_NAME_VI = "room_name_vi";

    private static final RoomTypes ourInstance = new RoomTypes();

    public static RoomTypes getInstance() {
        return ourInstance;
    }

    private RoomTypes() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String[] PROJECTION() {
        // There is no "id as _id" alias here, unlike the synced tables, so a cursor from this
        // projection has no _id column for a CursorAdapter.
        return new String[]{
                COLUMN_NAME_ID,
                COLUMN_NAME_ROOM_NAME,
                COLUMN_NAME_ROOM_NAME_ZH,
                COLUMN_NAME_ROOM_NAME_VI
        };
    }

    @Override
    public String TABLE_NAME() {
        return "room_types";
    }

    @Override
    public String DIR_NAME() {
        return "room_types";
    }

    @Override
    public String ITEM_NAME() {
        return "room_types";
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // Every key is read with getLong or getString, so a record missing any of the four throws
        // JSONException rather than storing a default.
        return builder
                .withValue(COLUMN_NAME_ID, item.getLong(COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_ROOM_NAME, item.getString(COLUMN_NAME_ROOM_NAME))
                .withValue(COLUMN_NAME_ROOM_NAME_ZH, item.getString(COLUMN_NAME_ROOM_NAME_ZH))
                .withValue(COLUMN_NAME_ROOM_NAME_VI, item.getString(COLUMN_NAME_ROOM_NAME_VI))
                .build();
    }
}
