/*
 * Drives the database viewer's two screens against the app's own database. The first test taps the
 * status entry in the table list and reads the intent it started. The second test opens the table
 * screen directly for that table and counts the TableRow children before and after a search. The
 * executor set in setUp runs AsyncTask work where it is started. Idling the main looper then
 * delivers the results, so every assertion sees the finished load.
 */
package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The database viewer: the table list opens a table, and the table view shows its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SqliteViewerTest {

    @Before
    public void runTasksInPlace() {
        // The viewer loads rows in an AsyncTask; run it on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void tableListOpensTheTappedTable() {
        SqliteDBViewActivity activity = Robolectric.buildActivity(SqliteDBViewActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.sqlitedbview_listTables);
        ListAdapter adapter = list.getAdapter();
        int position = -1;
        // The scan keeps the last entry named status. It stays -1 only when the list has no such
        // entry.
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("status".equals(adapter.getItem(i))) {
                position = i;
            }
        }
        // The position is also passed as the item id.
        list.performItemClick(adapter.getView(position, null, list), position, position);

        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SQLiteLegacyTableViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("status", started.getStringExtra("TABLENAME"));
    }

    @Test
    public void viewerShowsRowsAndASearchDoesNotRepeatTheColumns() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SQLiteLegacyTableViewActivity.class)
                .putExtra("TABLENAME", "status");
        SQLiteLegacyTableViewActivity activity =
                Robolectric.buildActivity(SQLiteLegacyTableViewActivity.class, intent).setup().get();
        // Runs whatever the load posted to the main thread, such as the task's result delivery,
        // before the table is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        LegacyTableView table = activity.findViewById(R.id.sqlitetableview_legacytableview);
        // The limit starts at its first choice, 1: the title row and one row.
        assertEquals("status", ((TextView) activity.findViewById(R.id.sqlitetableview_lblTableName)).getText().toString());
        // Two rows: the title row plus one content row.
        assertEquals(2, rows(table));
        // The title row has four cells here. The same count after the search shows that the search
        // rebuilt the header instead of adding columns to it.
        assertEquals(4, titleRow(table).getChildCount());

        // All 5 seeded rows, by key.
        Spinner limit = activity.findViewById(R.id.sqlitetableview_spinLimit);
        // The spinner's last choice is the one that shows all five rows.
        limit.setSelection(limit.getCount() - 1);
        ((Button) activity.findViewById(R.id.sqlitetableview_btnSearch)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Six rows: the title row plus the five content rows.
        assertEquals(6, rows(table));
        TableRow title = titleRow(table);
        assertEquals(4, title.getChildCount());
        assertEquals("key", ((TextView) title.getChildAt(0)).getText().toString());
        assertEquals("value", ((TextView) title.getChildAt(1)).getText().toString());
        // When the content rows are the last children, the fifth from the end is the first content
        // row. For example, with 7 children the content rows sit at 2 to 6, and the first is at 7
        // - 5 = 2.
        TableRow first = (TableRow) table.getChildAt(table.getChildCount() - 5);
        assertEquals("complete", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("Complete", ((TextView) first.getChildAt(1)).getText().toString());
        // Both shared static strings must be empty once the table is drawn, so no text from this
        // build stays in the statics after the activity.
        assertEquals("", LegacyTableView.TABLE_TITLE_STRINGS);
        assertEquals("", LegacyTableView.TABLE_CONTENT_STRINGS);
    }

    /**
     * The table's rows of cells: the title row and the content rows.
     */
    private static int rows(LegacyTableView table) {
        // Counts only TableRow children, so any other views inside the table are not counted as
        // rows.
        int count = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first TableRow child, which comes before the content rows, or null when the
     * table has no rows.
     */
    private static TableRow titleRow(LegacyTableView table) {
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow) {
                return (TableRow) table.getChildAt(i);
            }
        }
        return null;
    }
}
