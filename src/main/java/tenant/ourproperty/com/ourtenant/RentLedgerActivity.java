/*
 * Builds the ledger list once in onCreate. A direct query for the current property's rows feeds a
 * SimpleCursorAdapter that maps four columns onto the row layout, with a binder formatting the
 * money columns. There is no loader or observer, so the list shows the rows present when the
 * screen opened. onDestroy changes the cursor to null, which closes the one the adapter held.
 */
package tenant.ourproperty.com.ourtenant;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Ledgers;

/**
 * The rent ledger of the current property (Common.getProperty): the rows of the ledgers table in
 * date order, each with its date, description, amount and balance.
 */
public class RentLedgerActivity extends OurTenantActivity {
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent_ledger);
        Toolbar actionBar = (Toolbar) findViewById(R.id.rentledger_actionBar);
        actionBar.setTitle(R.string.Rent_Ledger);
        setSupportActionBar(actionBar);

        Ledgers ledgers = Ledgers.getInstance();
        // The query runs on the main thread. Sorting by created and then by id keeps rows with the
        // same created value in id order.
        Cursor cursor = getContentResolver().query(ledgers.CONTENT_URI(), ledgers.PROJECTION(),
                Ledgers.COLUMN_NAME_PROPERTY_ID + "=?",
                new String[]{String.valueOf(Common.getProperty(getApplicationContext()))},
                Ledgers.COLUMN_NAME_CREATED + ", " + Ledgers.COLUMN_NAME_ID);

        adapter = new SimpleCursorAdapter(this, R.layout.activity_rent_ledger_sub, cursor,
                new String[]{Ledgers.COLUMN_NAME_CREATED, Ledgers.COLUMN_NAME_DESCRIPTION,
                        Ledgers.COLUMN_NAME_AMOUNT, Ledgers.COLUMN_NAME_BALANCE},
                new int[]{R.id.rentledger_lblcreated, R.id.rentledger_lbldescription,
                        R.id.rentledger_lblamount, R.id.rentledger_lblbalance}, 0);
        // Amounts and balances show as money; the other columns as stored.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Columns are matched by name, so the cursor's column names must equal the Ledgers
                // constants. Every other column returns false, and the adapter sets it as plain
                // text.
                String column = cursor.getColumnName(columnIndex);
                if (column.equals(Ledgers.COLUMN_NAME_AMOUNT) || column.equals(Ledgers.COLUMN_NAME_BALANCE)) {
                    ((TextView) view).setText("$ " + Common.stringformatAmount(Common.cstring(cursor.getString(columnIndex))));
                    return true;
                }
                return false;
            }
        });

        ListView listView = (ListView) findViewById(R.id.rentledger_list);
        listView.setEmptyView(findViewById(R.id.rentledger_lblempty));
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.changeCursor(null);
    }
}
