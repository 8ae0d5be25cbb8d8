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
import tenant.ourproperty.com.ourtenant.models.EntryNotice;

/**
 * Lists the entry notices sent to the current tenant (to_id), newest start first: title and
 * start. The list reloads when the table changes.
 */
public class EntryNoticeActivity extends OurTenantActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tenantlist_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.screen_entry_notices);

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{EntryNotice.COLUMN_NAME_TITLE, EntryNotice.COLUMN_NAME_START},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView list = (ListView) findViewById(R.id.tenantlist_list);
        list.setEmptyView(findViewById(R.id.tenantlist_lblEmpty));
        list.setAdapter(adapter);

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        EntryNotice entryNotice = EntryNotice.getInstance();
        return new CursorLoader(this, entryNotice.CONTENT_URI(), entryNotice.PROJECTION(),
                EntryNotice.COLUMN_NAME_TO_ID + "=?",
                new String[]{String.valueOf(Common.getUserid(getApplicationContext()))},
                EntryNotice.COLUMN_NAME_START + " desc");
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
