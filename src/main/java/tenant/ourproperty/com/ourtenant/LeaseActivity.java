/*
 * Shows the tenant's leases through TenantListActivity. The loader's projection computes both
 * displayed columns in SQL, so the adapter maps them straight onto the two text lines and needs no
 * binder.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Lease;

/**
 * Lists the current tenant's leases (tenant_id), latest start first: the property's address and
 * the lease's start and end. The list reloads when the table changes.
 */
public class LeaseActivity extends TenantListActivity {
    /**
     * Alias names of the computed columns. The projection's AS clauses and the adapter's
     * from-columns must use these same strings, or the adapter finds no such column.
     */
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_LEASE_PERIOD = "lease_period";

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{COLUMN_ADDRESS, COLUMN_LEASE_PERIOD},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        showList(R.layout.activity_tenant_list, R.string.screen_lease, adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Lease lease = Lease.getInstance();
        // The address comes from a correlated subquery on properties that matches
        // lease.property_id. In SQL a || with a null side gives null, so a missing property, or a
        // null address1 or suburb, shows as an empty string through IFNULL. Each end of the period
        // is wrapped separately, so a lease with no end shows its start followed by " - ".
        String[] projection = {
                Lease.COLUMN_NAME_ID_,
                "IFNULL((SELECT property_address1 || ', ' || property_suburb FROM properties"
                        + " WHERE properties.id=lease.property_id), '') AS " + COLUMN_ADDRESS,
                "IFNULL(lease_start, '') || ' - ' || IFNULL(lease_end, '') AS " + COLUMN_LEASE_PERIOD
        };
        return new CursorLoader(this, lease.CONTENT_URI(), projection,
                Lease.COLUMN_NAME_TENANT_ID + "=?",
                new String[]{String.valueOf(Common.getUserid(getApplicationContext()))},
                Lease.COLUMN_NAME_LEASE_START + " desc");
    }
}
