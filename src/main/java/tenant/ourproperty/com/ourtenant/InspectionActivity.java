/*
 * onCreate sets up an ArrayAdapter of Inspections whose rows are filled by hand, plus a tap
 * handler, and onCreateLoader gives the query. onLoadFinished copies each cursor row into a new
 * Inspections object and its pdf path into reports. The adapter and reports are parallel lists:
 * entry i of reports belongs to adapter item i, which getView and the tap handler both rely on.
 * For that reason both are cleared and filled together in onLoadFinished and onLoaderReset. The
 * cursor itself is not kept after loading.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Inspections;

/**
 * Lists the inspections of the current tenant's properties (those whose property_tenant list
 * holds the user), latest first, as Inspections value objects: type, and date, with a note when
 * the inspection has a report (pdf_path); tapping such a row views the report. The list reloads
 * when the table changes.
 */
public class InspectionActivity extends TenantListActivity {
    private ArrayAdapter<Inspections> adapter;
    /**
     * The report address of each row, "" when it has none.
     */
    private final List<String> reports = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ArrayAdapter<Inspections>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and writes the item's toString into
                // text1. Both lines are overwritten below.
                View view = super.getView(position, convertView, parent);
                Inspections inspection = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(inspection.getType());
                ((TextView) view.findViewById(android.R.id.text2)).setText(reports.get(position).isEmpty()
                        ? inspection.getInsDate() : getString(R.string.screen_inspection_report, inspection.getInsDate()));
                return view;
            }
        };
        showList(R.layout.activity_tenant_list, R.string.screen_inspections, adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows without a report ignore the tap.
                if (reports.get(position).isEmpty()) {
                    return;
                }
                try {
                    // When no app handles the report address, the exception is caught and nothing
                    // happens.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reports.get(position))));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Inspections inspections = Inspections.getInstance();
        // This uses the same comma-wrapped LIKE as the cleaning list: for user 7, the pattern
        // %,7,% matches property_tenant "7" and "2,7" but not "17".
        return new CursorLoader(this, inspections.CONTENT_URI(), inspections.PROJECTION(),
                Inspections.COLUMN_NAME_PROPERTY_ID + " IN (SELECT id FROM properties"
                        + " WHERE (',' || property_tenant || ',') LIKE ?)",
                new String[]{"%," + Common.getUserid(getApplicationContext()) + ",%"},
                Inspections.COLUMN_NAME_INS_DATE + " desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.clear();
        reports.clear();
        // Rewinds first, because a cursor handed over again may already stand past its last row;
        // moveToNext then starts at row 0.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // The path goes into reports just before the item is added, so both lists have the
            // same length after each row.
            reports.add(Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Inspections.COLUMN_NAME_PDF_PATH))));
            // The value object takes id, schedule id, date, type, completed and due, in that
            // order. It has no place for the pdf path, hence the separate list.
            adapter.add(new Inspections(
                    cursor.getInt(cursor.getColumnIndexOrThrow(Inspections.COLUMN_NAME_ID)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(Inspections.COLUMN_NAME_SCHEDULE_ID)),
                    Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Inspections.COLUMN_NAME_INS_DATE))),
                    Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Inspections.COLUMN_NAME_TYPE))),
                    Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Inspections.COLUMN_NAME_COMPLETED))),
                    Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Inspections.COLUMN_NAME_DUE)))));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.clear();
        reports.clear();
    }
}
