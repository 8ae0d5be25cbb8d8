/*
 * Describes the ledgers table and adds one query used by the payment screen. getLedgerNotifyCount
 * collects the user's active properties through Property and drops the current one. It then builds
 * a count statement with Common.getNotificationCountQuery, runs it through this model's content
 * URI and reads back a single cnt value. The other members give the provider and sync the table
 * name, columns and record binding.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

/**
 * Maps the "ledgers" table: the rent ledger lines of the tenant's properties. The sync clears the
 * table on the first page and inserts what the server sends, so the key is only used for item
 * URIs.
 */
public class Ledgers extends Model {
    public static final String COLUMN_NAME_ID_ = "id as _id";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_PROPERTY_ID = "property_id";
    public static final String COLUMN_NAME_CREATED = "created";
    public static final String COLUMN_NAME_DESCRIPTION = "description";
    public static final String COLUMN_NAME_AMOUNT = "amount";
    public static final String COLUMN_NAME_BALANCE = "balance";

    private static final Ledgers ourInstance = new Ledgers();

    public static Ledgers getInstance() {
        return ourInstance;
    }

    private Ledgers() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{
                COLUMN_NAME_ID_,
                COLUMN_NAME_ID,
                COLUMN_NAME_PROPERTY_ID,
                COLUMN_NAME_CREATED,
                COLUMN_NAME_DESCRIPTION,
                COLUMN_NAME_AMOUNT,
                COLUMN_NAME_BALANCE
        };
    }

    @Override
    public String TABLE_NAME() {
        return "ledgers";
    }

    @Override
    public String DIR_NAME() {
        return "ledgers";
    }

    @Override
    public String ITEM_NAME() {
        return "ledgers";
    }

    /**
     * id is required (getLong throws without it); the other keys default to "".
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        return builder
                .withValue(COLUMN_NAME_ID, item.getLong(COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_PROPERTY_ID, Common.getJSONItem(item, COLUMN_NAME_PROPERTY_ID))
                .withValue(COLUMN_NAME_CREATED, Common.getJSONItem(item, COLUMN_NAME_CREATED))
                .withValue(COLUMN_NAME_DESCRIPTION, Common.getJSONItem(item, COLUMN_NAME_DESCRIPTION))
                .withValue(COLUMN_NAME_AMOUNT, Common.getJSONItem(item, COLUMN_NAME_AMOUNT))
                .withValue(COLUMN_NAME_BALANCE, Common.getJSONItem(item, COLUMN_NAME_BALANCE))
                .build();
    }

    /**
     * Returns "cnt" of the "LEDGER" count query (the most days owed) over the user's active
     * properties (Property.getTenantProperty) other than this one, or 0 when there is no other
     * property or no row comes back. A value above 0 marks the change-property button of the
     * payment screen.
     */
    public int getLedgerNotifyCount(Context context, int property_id) {
        int count = 0;
        ContentResolver resolver = context.getContentResolver();

        ArrayList<Integer> others = Property.getInstance().getTenantProperty(context);
        // Integer.valueOf makes this remove(Object), so it deletes the value rather than the
        // element at that index. For properties [3, 7, 9] and property_id 7 the list becomes [3,
        // 9], whereas remove(7) would throw. Only the first matching entry is removed.
        others.remove(Integer.valueOf(property_id));
        // Returning early skips the query, so a user whose only property is the current one never
        // gets a marked button.
        if (others.isEmpty()) {
            return 0;
        }
        // The list is copied into a plain int array because getNotificationCountQuery takes int[];
        // the copy keeps the list's order.
        int[] property_ids = new int[others.size()];
        for (int i = 0; i < property_ids.length; i++) {
            property_ids[i] = others.get(i);
        }

        String strRawQuery = Common.getNotificationCountQuery("LEDGER", property_ids);
        // The whole statement travels as the selection, and the marker "__RAW_QUERY__" goes in the
        // sort-order slot. Projection and selection arguments are null because the statement
        // carries its own columns and values.
        Cursor cursor = resolver.query(
                this.CONTENT_URI(),
                null,
                strRawQuery,
                null,
                "__RAW_QUERY__");
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row is read. getColumnIndexOrThrow throws if the result has no
                // cnt column.
                count = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow("cnt")));
            }
            cursor.close();
        }
        return count;
    }
}
