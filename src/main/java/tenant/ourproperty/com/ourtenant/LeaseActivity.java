package tenant.ourproperty.com.ourtenant;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.widget.Toolbar;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Lease;

/**
 * Lists the current tenant's leases (tenant_id), latest start first: the property's address and
 * the lease's start and end. The list reloads when the table changes.
 */
public class LeaseActivity extends OurTenantActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_LEASE_PERIOD = "lease_period";

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tenantlist_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.screen_lease);

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{COLUMN_ADDRESS, COLUMN_LEASE_PERIOD},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView list = (ListView) findViewById(R.id.tenantlist_list);
        list.setEmptyView(findViewById(R.id.tenantlist_lblEmpty));
        list.setAdapter(adapter);

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Lease lease = Lease.getInstance();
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

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
