/*
 * Builds a two-line invoice list on top of TenantListActivity. onCreate sets up the adapter and
 * its binder and hands them to showList, and onCreateLoader supplies the query whose cursor fills
 * the list. The first line shows the details as stored, and the binder rewrites the second line to
 * combine the due date with the amount.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Invoice;

/**
 * Lists the current tenant's invoices (tenant_id), latest due date first: details, and the
 * amount due with its due date. The list reloads when the table changes.
 */
public class InvoiceActivity extends TenantListActivity {
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{Invoice.COLUMN_NAME_DETAILS, Invoice.COLUMN_NAME_AMOUNT_DUE},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The binder is called once for each mapped column. Returning false for the
                // details column lets the adapter set that text itself, so only text2, the amount
                // view, is rewritten.
                if (columnIndex != cursor.getColumnIndexOrThrow(Invoice.COLUMN_NAME_AMOUNT_DUE)) {
                    return false;
                }
                // The due date is read from the same cursor row, so the due column must be in
                // Invoice.PROJECTION(); getColumnIndexOrThrow throws on a cursor without it.
                String due = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Invoice.COLUMN_NAME_DUE)));
                ((TextView) view).setText(getString(R.string.screen_invoice_due, due, Common.cstring(cursor.getString(columnIndex))));
                return true;
            }
        });
        showList(R.layout.activity_tenant_list, R.string.screen_invoice, adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Invoice invoice = Invoice.getInstance();
        // Only the logged-in user's invoices are selected, with the id passed as a bound argument
        // to the ? placeholder.
        return new CursorLoader(this, invoice.CONTENT_URI(), invoice.PROJECTION(),
                Invoice.COLUMN_NAME_TENANT_ID + "=?",
                new String[]{String.valueOf(Common.getUserid(getApplicationContext()))},
                Invoice.COLUMN_NAME_DUE + " desc");
    }
}
