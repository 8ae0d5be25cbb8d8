/*
 * onCreate builds a two-line cursor adapter that maps title and start into the two text views and
 * hands it to showList, while onCreateLoader supplies the cursor. The adapter starts with no
 * cursor, so the list stays empty until the loader's result arrives.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.EntryNotice;

/**
 * Lists the entry notices sent to the current tenant (to_id), newest start first: title and
 * start. The list reloads when the table changes.
 */
public class EntryNoticeActivity extends TenantListActivity {
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{EntryNotice.COLUMN_NAME_TITLE, EntryNotice.COLUMN_NAME_START},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        showList(R.layout.activity_tenant_list, R.string.screen_entry_notices, adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        EntryNotice entryNotice = EntryNotice.getInstance();
        // The user id goes in as a bound argument compared with to_id, so no value is pasted into
        // the SQL text.
        return new CursorLoader(this, entryNotice.CONTENT_URI(), entryNotice.PROJECTION(),
                EntryNotice.COLUMN_NAME_TO_ID + "=?",
                new String[]{String.valueOf(Common.getUserid(getApplicationContext()))},
                EntryNotice.COLUMN_NAME_START + " desc");
    }
}
