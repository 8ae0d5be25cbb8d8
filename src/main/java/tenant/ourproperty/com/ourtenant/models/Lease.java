/*
 * Describes the lease table to the provider and sync code: its columns, its projection, and the
 * path "lease" used for the table, directory and item. It also turns one server record into a
 * content operation. The one instance is created when the class loads and handed out by
 * getInstance; it holds no state, so every caller gets the same constant answers.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

/**
 * Maps the "lease" table: the tenant's lease records shown on the lease screen. It is not
 * tenant_lease (TenantLease), which holds the payment side of a lease. The sync clears this table
 * and inserts what the server sends, so the key is only used for item URIs.
 */
public class Lease extends Model {
    /**
     * Exposes id a second time under the name _id, which Android's CursorAdapter needs. PROJECTION
     * lists both this alias and the plain id, so readers can use either name.
     */
    public static final String COLUMN_NAME_ID_ = "id as _id";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_TENANT_ID = "tenant_id";
    public static final String COLUMN_NAME_PROPERTY_ID = "property_id";
    public static final String COLUMN_NAME_LEASE_START = "lease_start";
    public static final String COLUMN_NAME_LEASE_END = "lease_end";
    public static final String COLUMN_NAME_RENT = "rent";
    public static final String COLUMN_NAME_PERIOD = "period";
    public static final String COLUMN_NAME_CREATED = "created";
    public static final String COLUMN_NAME_MODIFIED = "modified";

    /**
     * Created eagerly with the class, so getInstance never returns null and needs no locking.
     */
    private static final Lease ourInstance = new Lease();

    public static Lease getInstance() {
        return ourInstance;
    }

    private Lease() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String[] PROJECTION() {
        // A new array is built on each call, so a caller that changes it does not affect later
        // queries.
        return new String[]{
                COLUMN_NAME_ID_,
                COLUMN_NAME_ID,
                COLUMN_NAME_TENANT_ID,
                COLUMN_NAME_PROPERTY_ID,
                COLUMN_NAME_LEASE_START,
                COLUMN_NAME_LEASE_END,
                COLUMN_NAME_RENT,
                COLUMN_NAME_PERIOD,
                COLUMN_NAME_CREATED,
                COLUMN_NAME_MODIFIED
        };
    }

    @Override
    public String TABLE_NAME() {
        return "lease";
    }

    @Override
    public String DIR_NAME() {
        return "lease";
    }

    @Override
    public String ITEM_NAME() {
        return "lease";
    }

    /**
     * id is required (getLong throws without it); the other keys default to "".
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        // The cursor argument is ignored, so an insert and an update of the same record bind
        // identical values. Values are looked up by the column constants, so a server field is
        // stored only when it carries exactly its column's name.
        return builder
                .withValue(COLUMN_NAME_ID, item.getLong(COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_TENANT_ID, Common.getJSONItem(item, COLUMN_NAME_TENANT_ID))
                .withValue(COLUMN_NAME_PROPERTY_ID, Common.getJSONItem(item, COLUMN_NAME_PROPERTY_ID))
                .withValue(COLUMN_NAME_LEASE_START, Common.getJSONItem(item, COLUMN_NAME_LEASE_START))
                .withValue(COLUMN_NAME_LEASE_END, Common.getJSONItem(item, COLUMN_NAME_LEASE_END))
                .withValue(COLUMN_NAME_RENT, Common.getJSONItem(item, COLUMN_NAME_RENT))
                .withValue(COLUMN_NAME_PERIOD, Common.getJSONItem(item, COLUMN_NAME_PERIOD))
                .withValue(COLUMN_NAME_CREATED, Common.getJSONItem(item, COLUMN_NAME_CREATED))
                .withValue(COLUMN_NAME_MODIFIED, Common.getJSONItem(item, COLUMN_NAME_MODIFIED))
                .build();
    }
}
