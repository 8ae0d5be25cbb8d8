package tenant.ourproperty.com.ourtenant;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Invoice;

/**
 * Lists the current tenant's invoices (tenant_id), latest due date first: details, and the
 * amount due with its due date. The list reloads when the table changes.
 */
public class InvoiceActivity extends OurTenantActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tenantlist_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.screen_invoice);

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{Invoice.COLUMN_NAME_DETAILS, Invoice.COLUMN_NAME_AMOUNT_DUE},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex != cursor.getColumnIndexOrThrow(Invoice.COLUMN_NAME_AMOUNT_DUE)) {
                    return false;
                }
                String due = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Invoice.COLUMN_NAME_DUE)));
                ((TextView) view).setText(getString(R.string.screen_invoice_due, due, Common.cstring(cursor.getString(columnIndex))));
                return true;
            }
        });
        ListView list = (ListView) findViewById(R.id.tenantlist_list);
        list.setEmptyView(findViewById(R.id.tenantlist_lblEmpty));
        list.setAdapter(adapter);

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Invoice invoice = Invoice.getInstance();
        return new CursorLoader(this, invoice.CONTENT_URI(), invoice.PROJECTION(),
                Invoice.COLUMN_NAME_TENANT_ID + "=?",
                new String[]{String.valueOf(Common.getUserid(getApplicationContext()))},
                Invoice.COLUMN_NAME_DUE + " desc");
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
