/*
 * Describes the "invoice" table of per-tenant charges with amount, received, amount due, due date
 * and a deleted flag. It turns one server JSON invoice into a provider write. One eager instance,
 * reached through getInstance, gives the Model base class the table, directory and item names, the
 * key and the projection.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import org.json.JSONObject;

public class Invoice extends Model {
    public static Invoice getInstance() {
        return ourInstance;
    }

    private static final Invoice ourInstance = new Invoice();

    private Invoice() {
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // id, tenant_id, company_id and deleted are read with getLong or getInt, and the money and
        // date fields with getString. So an amount such as 12.50 is stored as the text "12.50".
        // Any missing key throws, and no operation is built.
        return builder
                .withValue(COLUMN_NAME_ID, item.getLong(COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_TENANT_ID, item.getInt(COLUMN_NAME_TENANT_ID))
                .withValue(COLUMN_NAME_COMPANY_ID, item.getInt(COLUMN_NAME_COMPANY_ID))
                .withValue(COLUMN_NAME_DETAILS, item.getString(COLUMN_NAME_DETAILS))
                .withValue(COLUMN_NAME_AMOUNT, item.getString(COLUMN_NAME_AMOUNT))
                .withValue(COLUMN_NAME_RECEIVED, item.getString(COLUMN_NAME_RECEIVED))
                .withValue(COLUMN_NAME_AMOUNT_DUE, item.getString(COLUMN_NAME_AMOUNT_DUE))
                .withValue(COLUMN_NAME_DUE, item.getString(COLUMN_NAME_DUE))
                .withValue(COLUMN_NAME_CREATED, item.getString(COLUMN_NAME_CREATED))
                .withValue(COLUMN_NAME_MODIFIED, item.getString(COLUMN_NAME_MODIFIED))
                .withValue(COLUMN_NAME_DELETED, item.getInt(COLUMN_NAME_DELETED))
                .build();
    }

    /**
     * The _id alias gives cursors the column name Android cursor adapters require, alongside the
     * plain id column.
     */
    public static final String COLUMN_NAME_ID_ = "id as _id";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_TENANT_ID = "tenant_id";
    public static final String COLUMN_NAME_COMPANY_ID = "company_id";
    public static final String COLUMN_NAME_DETAILS = "details";
    public static final String COLUMN_NAME_AMOUNT = "amount";
    public static final String COLUMN_NAME_RECEIVED = "received";
    public static final String COLUMN_NAME_AMOUNT_DUE = "amount_due";
    public static final String COLUMN_NAME_DUE = "due";
    public static final String COLUMN_NAME_CREATED = "created";
    public static final String COLUMN_NAME_MODIFIED = "modified";
    /**
     * deleted is written and projected as a number, but nothing in this class filters on it.
     */
    public static final String COLUMN_NAME_DELETED = "deleted";

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String[] PROJECTION() {
        String[] projection = {
                COLUMN_NAME_ID_,
                COLUMN_NAME_ID,
                COLUMN_NAME_TENANT_ID,
                COLUMN_NAME_COMPANY_ID,
                COLUMN_NAME_DETAILS,
                COLUMN_NAME_AMOUNT,
                COLUMN_NAME_RECEIVED,
                COLUMN_NAME_AMOUNT_DUE,
                COLUMN_NAME_DUE,
                COLUMN_NAME_CREATED,
                COLUMN_NAME_MODIFIED,
                COLUMN_NAME_DELETED
        };
        return projection;
    }

    @Override
    public String TABLE_NAME() {
        return "invoice";
    }

    @Override
    public String DIR_NAME() {
        return "invoice";
    }

    @Override
    public String ITEM_NAME() {
        return "invoice";
    }
}
