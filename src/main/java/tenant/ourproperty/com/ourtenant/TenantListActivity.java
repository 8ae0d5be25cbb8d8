/*
 * Base class for list screens that fill a ListView from loader 0. A subclass calls showList from
 * onCreate, passing a CursorAdapter, and implements onCreateLoader. Each cursor the loader
 * delivers is swapped into that adapter, and the cursor is dropped when the loader resets. The
 * toolbar's up arrow closes the screen.
 */
package tenant.ourproperty.com.ourtenant;

import android.app.LoaderManager;
import android.database.Cursor;
import android.content.Loader;
import android.view.MenuItem;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

/**
 * Base of the dashboard's list screens: a toolbar whose back arrow closes the screen, and a list
 * of rows from one loader (loader 0), with a "nothing to show" text. The list reloads when the
 * provider reports a change of the loader's URI.
 */
public abstract class TenantListActivity extends OurTenantActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set by showList; the loader callbacks read it, so they assume showList has already run.
     */
    protected ListView list;

    /**
     * Shows the layout (it holds tenantlist_toolbar, tenantlist_list and tenantlist_lblEmpty),
     * sets the title and the adapter, and starts the loader.
     */
    protected void showList(int layoutId, int titleId, ListAdapter adapter) {
        setContentView(layoutId);
        setSupportActionBar((Toolbar) findViewById(R.id.tenantlist_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(titleId);

        list = (ListView) findViewById(R.id.tenantlist_list);
        list.setEmptyView(findViewById(R.id.tenantlist_lblEmpty));
        list.setAdapter(adapter);
        // initLoader reuses an existing loader 0 after a configuration change instead of querying
        // again, and hands its current cursor to onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * The cast needs the adapter given to showList to be a CursorAdapter. swapCursor does not
     * close the old cursor, because the loader owns and closes it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ((CursorAdapter) list.getAdapter()).swapCursor(cursor);
    }

    /**
     * Clearing the cursor here keeps the adapter from reading a cursor the loader is about to
     * close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter) list.getAdapter()).swapCursor(null);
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
