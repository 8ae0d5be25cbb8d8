/*
 * Describes the "arrears" table, which holds days owed per property and tenant, and turns server
 * JSON into provider writes for it. getDaysOwedMap reads the table back through the content
 * provider with a raw SQL statement and returns days owed keyed by property id for one tenant. One
 * eager instance is shared via getInstance.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

public class Arrears extends Model {
    public static final String COLUMN_NAME_PROPERTY_ID = "property_id";
    public static final String COLUMN_NAME_TENANT_ID = "tenant_id";
    public static final String COLUMN_NAME_DAYS_OWED = "days_owed";
    public static final String COLUMN_NAME_MODIFIED = "modified";

    private static final Arrears ourInstance = new Arrears();

    public static Arrears getInstance() {
        return ourInstance;
    }

    private Arrears() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_PROPERTY_ID;
    }

    @Override
    public String[] PROJECTION() {
        String[] projection = {
                COLUMN_NAME_PROPERTY_ID,
                COLUMN_NAME_TENANT_ID,
                COLUMN_NAME_DAYS_OWED,
                COLUMN_NAME_MODIFIED,
        };
        return projection;
    }

    @Override
    public String TABLE_NAME() {
        return "arrears";
    }

    @Override
    public String DIR_NAME() {
        return "arrears";
    }

    @Override
    public String ITEM_NAME() {
        return "arrears";
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // The three ids are read with getInt and modified with getString; a missing key throws,
        // and the catch only rethrows the same exception.
        try {
            return builder
                    .withValue(COLUMN_NAME_TENANT_ID, item.getInt(COLUMN_NAME_TENANT_ID))
                    .withValue(COLUMN_NAME_PROPERTY_ID, item.getInt(COLUMN_NAME_PROPERTY_ID))
                    .withValue(COLUMN_NAME_DAYS_OWED, item.getInt(COLUMN_NAME_DAYS_OWED))
                    .withValue(COLUMN_NAME_MODIFIED, item.getString(COLUMN_NAME_MODIFIED))
                    .build();

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Runs "select property_id,days_owed from arrears where tenant_id=<id>". For tenant 7 with
     * rows (3, 12) and (5, 0) it returns {3=12, 5=0}. A later row with the same property id
     * overwrites the earlier value, and a null cursor or no rows gives an empty map.
     */
    public HashMap<Integer, Integer> getDaysOwedMap(
            Context context,
            int tenant_id) {

        HashMap<Integer, Integer> map = new HashMap<>();
        ContentResolver resolver = context.getContentResolver();

        String strRawQuery = "select " + COLUMN_NAME_PROPERTY_ID + "," + COLUMN_NAME_DAYS_OWED;
        strRawQuery += " from " + this.TABLE_NAME();
        strRawQuery += " where " + Arrears.COLUMN_NAME_TENANT_ID + "=" + tenant_id;

        // The whole statement travels in the selection argument with a null projection, so the
        // columns come from its own select list; the "__RAW_QUERY__" literal fills the sort-order
        // slot.
        Cursor cursor = resolver.query(
                this.CONTENT_URI(),
                null,
                strRawQuery,
                null,
                "__RAW_QUERY__");
        if (null != cursor) {
            while (cursor.moveToNext()) {
                // Both values go through Common.cint before use as map key and value.
                int property_id = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_PROPERTY_ID)));
                int days_owed = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_DAYS_OWED)));

                map.put(property_id, days_owed);
            }
            cursor.close();
        }
        return map;
    }
}
