package tenant.ourproperty.com.ourtenant;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Inspections;

/**
 * Lists the inspections of the current tenant's properties (those whose property_tenant list
 * holds the user), latest first, as Inspections value objects: type, and date. The list reloads
 * when the table changes.
 */
public class InspectionActivity extends TenantListActivity {
    private ArrayAdapter<Inspections> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ArrayAdapter<Inspections>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Inspections inspection = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(inspection.getType());
                ((TextView) view.findViewById(android.R.id.text2)).setText(inspection.getInsDate());
                return view;
            }
        };
        showList(R.layout.activity_tenant_list, R.string.screen_inspections, adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Inspections inspections = Inspections.getInstance();
        return new CursorLoader(this, inspections.CONTENT_URI(), inspections.PROJECTION(),
                Inspections.COLUMN_NAME_PROPERTY_ID + " IN (SELECT id FROM properties"
                        + " WHERE (',' || property_tenant || ',') LIKE ?)",
                new String[]{"%," + Common.getUserid(getApplicationContext()) + ",%"},
                Inspections.COLUMN_NAME_INS_DATE + " desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.clear();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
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
    }
}
