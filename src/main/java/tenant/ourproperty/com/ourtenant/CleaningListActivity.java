/*
 * onCreate builds the two-line adapter and its view binder, hands them to showList and wires the
 * row tap, while onCreateLoader gives the query whose cursor fills the list. The binder touches
 * only the seen column; the date keeps the adapter's default text binding. The tap handler reads
 * the path from the tapped row, writes the stamp through the content resolver first and only then
 * starts the viewer, so the stamp is stored even when no app can open the path.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Inspections;

/**
 * Lists the inspections of the current tenant's properties that have a cleaning list
 * (cleaning_path), latest first: the date, and "New" or when it was seen. Opening one stamps
 * cleaning_seen with now, which takes it out of the dashboard's CLEANING count, and views
 * cleaning_path.
 */
public class CleaningListActivity extends TenantListActivity {
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{Inspections.COLUMN_NAME_INS_DATE, Inspections.COLUMN_NAME_CLEANING_SEEN},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning false for other columns lets SimpleCursorAdapter set them as plain
                // text.
                if (columnIndex != cursor.getColumnIndexOrThrow(Inspections.COLUMN_NAME_CLEANING_SEEN)) {
                    return false;
                }
                String seen = Common.cstring(cursor.getString(columnIndex));
                // A null, empty or all-zero datetime counts as never opened. Any other value is
                // shown inside the seen string.
                if (seen.isEmpty() || seen.equals("0000-00-00 00:00:00")) {
                    ((TextView) view).setText(R.string.screen_cleaning_new);
                } else {
                    ((TextView) view).setText(getString(R.string.screen_cleaning_seen, seen));
                }
                return true;
            }
        });
        showList(R.layout.activity_tenant_list, R.string.screen_cleaning_lists, adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem moves the adapter's cursor to the tapped row, so the path read next
                // belongs to that row.
                Cursor cursor = (Cursor) adapter.getItem(position);
                String cleaningPath = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Inspections.COLUMN_NAME_CLEANING_PATH)));

                ContentValues values = new ContentValues();
                values.put(Inspections.COLUMN_NAME_CLEANING_SEEN, Common.getCurrentDateTime());
                // id is the adapter's row id from the cursor's _id column. Appending it to the
                // table URI limits the update to that one row.
                getContentResolver().update(
                        Inspections.getInstance().CONTENT_URI().buildUpon().appendPath(String.valueOf(id)).build(),
                        values, null, null);

                // When no app handles the path, the exception is caught and the tap only leaves
                // the stamp.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cleaningPath)));
                } catch (ActivityNotFoundException e) {
                }
            }
        });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Inspections inspections = Inspections.getInstance();
        // property_tenant holds a comma list of user ids. Wrapping both it and the pattern in
        // commas matches whole ids only: for user 5, ",3,15," fails "%,5,%" while ",3,5," matches.
        // IFNULL makes a null path count as empty.
        return new CursorLoader(this, inspections.CONTENT_URI(), inspections.PROJECTION(),
                "IFNULL(" + Inspections.COLUMN_NAME_CLEANING_PATH + ",'')<>''"
                        + " AND " + Inspections.COLUMN_NAME_PROPERTY_ID + " IN (SELECT id FROM properties"
                        + " WHERE (',' || property_tenant || ',') LIKE ?)",
                new String[]{"%," + Common.getUserid(getApplicationContext()) + ",%"},
                Inspections.COLUMN_NAME_INS_DATE + " desc");
    }
}
