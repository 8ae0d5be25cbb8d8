/*
 * Shows the rows of one SQLite table, named by the TABLENAME intent extra, in a LegacyTableView
 * with controls for column, sort order, row limit and search. onCreate opens the TenantProvider
 * database and calls getTableDetails once, which reads the column names and row count used to fill
 * the column and limit spinners. It then starts ShowSqliteTableViewAsyncTask, and the search
 * button starts the same task again. The task runs getFromDatabase off the UI thread; that method
 * builds the filtered query from the spinners and search text and appends headers and cells to
 * LegacyTableView's static title and content strings. onPostExecute reads those strings back and
 * builds the table.
 */
package tenant.ourproperty.com.ourtenant;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.provider.TenantProvider;

public class SQLiteLegacyTableViewActivity extends OurTenantActivity {

    /**
     * Opened once in onCreate and used by both getTableDetails and getFromDatabase.
     */
    private SQLiteDatabase sqLiteDatabase;
    private LegacyTableView legacyTableView;
    /**
     * Column names of the last query that returned rows; null until a non-empty result is seen.
     */
    private String[] arrayColumnNames;
    private Spinner spinColumnNames;
    private Spinner spinSorting;
    private Spinner spinlimits;
    private Button btnSearch;
    private EditText edtSearch;

    private TextView lblTableName;
    /**
     * Table to show; stays the empty string when the intent carries no TABLENAME extra.
     */
    private String TABLENAME = "";
    /**
     * Row count of the last non-empty result; getTableDetails sets it to the full table size,
     * which bounds the limit spinner's choices.
     */
    private int cursorcount  = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sqlite_table_view);
        TenantProvider.TenantDatabase dbHelper = new TenantProvider.TenantDatabase(this.getApplicationContext());
        sqLiteDatabase = dbHelper.getWritableDatabase();

        Toolbar sqliteToolbar = (Toolbar) findViewById(R.id.sqlitetableview_actionBar);
        setSupportActionBar(sqliteToolbar);
        Common.showCustomActionBar(getSupportActionBar(), SQLiteLegacyTableViewActivity.this);

        legacyTableView = (LegacyTableView)findViewById(R.id.sqlitetableview_legacytableview);
        spinColumnNames = (Spinner) findViewById(R.id.sqlitetableview_spinColumnNames);
        spinSorting = (Spinner) findViewById(R.id.sqlitetableview_spinSorting);
        spinlimits = (Spinner) findViewById(R.id.sqlitetableview_spinLimit);
        btnSearch = (Button) findViewById(R.id.sqlitetableview_btnSearch);
        edtSearch =(EditText) findViewById(R.id.sqlitetableview_EdtSerach);
        lblTableName = (TextView)findViewById(R.id.sqlitetableview_lblTableName);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click starts a new task on the thread-pool executor, so a search is not
                // queued behind an earlier one still running.
                new ShowSqliteTableViewAsyncTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SQLiteLegacyTableViewActivity.this,
                R.layout.custom_textview_to_spinner_white, getResources().getStringArray(R.array.array_order));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSorting.setAdapter(adapter);

        Intent nextIntent = getIntent();
         // getStringExtra returns null when the extra is absent, which leaves TABLENAME empty.
         if (nextIntent.getStringExtra("TABLENAME") != null)
        {
            TABLENAME = String.valueOf(nextIntent.getStringExtra("TABLENAME"));
            TABLENAME = Common.cString(TABLENAME);
        }

        lblTableName.setText(TABLENAME);

        // Must run before the task is started, because getFromDatabase reads the column and limit
        // spinners that this call fills.
        getTableDetails(TABLENAME);

        new ShowSqliteTableViewAsyncTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the limit spinner with the choices 1 through cursorcount. The comma list grows by one
     * number per pass and the adapter is replaced on each pass, so the last pass leaves all the
     * numbers; with more than 10 rows the selection moves to "10". Example: cursorcount 25 gives
     * items "1" to "25" and selects index 9, while cursorcount 0 leaves the spinner untouched.
     */
    private void setspinLimitAdapter() {
        if(cursorcount > 0)
        {
            String xLimit = "";
            for(int i=0;i<cursorcount;i++)
            {
                if(xLimit.isEmpty())
                {
                    xLimit = String.valueOf(i+1);
                }
                else
                {
                    xLimit = xLimit +","+String.valueOf(i+1);
                }

                if(!xLimit.isEmpty())
                {
                    String[] xArrays = xLimit.split(",");
                    if(xArrays.length > 0)
                    {
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                                R.layout.custom_textview_to_spinner_white, xArrays);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinlimits.setAdapter(adapter);
                    }

                    if(cursorcount > 10)
                    {
                        spinlimits.setSelection(getIndex(spinlimits,"10"));
                    }

                }

            }
        }
    }

    /**
     * Returns the position of the last item equal to selectedItem, or 0 when none matches; equals
     * compares the adapter's String items with the given text.
     */
    private int getIndex(Spinner spinner, String selectedItem) {
        String compareValue = selectedItem;
        int Index = 0;
        for (int i = 0; i < spinner.getCount(); i++)
        {
            if (spinner.getItemAtPosition(i).equals(compareValue))
            {
                Index = i;
            }
        }

        return Index;
    }

    /**
     * Gives the column spinner the current arrayColumnNames; it is only reached after a non-empty
     * cursor, so the array is set.
     */
    private void setspinColumnNameAdapter() {

        if(arrayColumnNames.length > 0)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.custom_textview_to_spinner_white, arrayColumnNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinColumnNames.setAdapter(adapter);
        }
    }


    /**
     * Reads the whole table once to learn its row count and column names for the spinners. On an
     * empty table nothing is set, so the spinners stay without items, and the later
     * getFromDatabase call throws on getSelectedItem().toString(), which the task turns into
     * failure.
     */
    public void getTableDetails(String TABLENAME)
    {
        // The table name comes from the intent, so it is wrapped by quoteIdentifier instead of
        // being inserted as typed.
        String xQuery = " select * from "+quoteIdentifier(TABLENAME);
        // The third argument is the cancellation signal; null means the query cannot be cancelled.
        Cursor cursor = sqLiteDatabase.rawQuery(xQuery,null,null);
        if (cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                cursorcount    =   cursor.getCount();
                arrayColumnNames  = cursor.getColumnNames();

                setspinColumnNameAdapter();
                setspinLimitAdapter();
            }
            cursor.close();
        }
    }

    /**
     * Builds and runs the display query from the UI controls and appends the result to
     * LegacyTableView's static strings. The search text picks the filter: digits only give an
     * equality test with the number written into the SQL. Text with a comma gives an IN list with
     * one bound argument per piece. Any other text gives a bound LIKE with % on both sides.
     * Example: column name with "ann, bob" becomes WHERE name IN (?,? ) with arguments "ann" and
     * "bob".
     */
    public void getFromDatabase(String TABLENAME) {
        String col_name = Common.cString(spinColumnNames.getSelectedItem().toString());
        // The order word is taken as shown in the array_order spinner, and the column name is
        // written unquoted.
        String xSort = " ORDER BY "+col_name +" "+Common.cString(spinSorting.getSelectedItem().toString());
        xSort = xSort+" LIMIT "+Common.cString(spinlimits.getSelectedItem().toString());
        xSort = Common.cString(xSort);
        String xWhere = "";
        String[] selectionArgs = null;
        String txtSearch = edtSearch.getText().toString().trim();
        // Empty or blank text leaves xWhere empty and selectionArgs null, so all rows are sorted
        // and limited.
        if(txtSearch.length() > 0)
        {
            if(TextUtils.isDigitsOnly(txtSearch))
            {
                xWhere = " WHERE "+col_name +"=" +txtSearch;
                xWhere = Common.cString(xWhere);
            }else if(txtSearch.contains(","))
            {
                String[] values = txtSearch.split(",");
                StringBuilder placeholders = new StringBuilder();
                selectionArgs = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    if (i > 0) {
                        placeholders.append(",");
                    }
                    placeholders.append("?");
                    selectionArgs[i] = values[i].trim();
                }
                xWhere = " WHERE "+col_name +" IN (" +placeholders+" )";
                xWhere = Common.cString(xWhere);
            } else
            {
                // Free text is bound as an argument rather than written into the query
                xWhere = " WHERE "+col_name +" like ?";
                xWhere = Common.cString(xWhere);
                selectionArgs = new String[]{"%" + txtSearch + "%"};
            }
        }
        // The clauses are joined as WHERE, then ORDER BY, then LIMIT, the order SQLite requires,
        // even though xSort was built first.
        String xQuery = " select * from "+quoteIdentifier(TABLENAME)+xWhere+xSort;
        Cursor cursor = sqLiteDatabase.rawQuery(xQuery,selectionArgs,null);
        if (cursor != null)
        {
            // An empty result appends nothing and keeps cursorcount and arrayColumnNames from the
            // previous query.
            if(cursor.getCount() > 0)
            {
                cursorcount = cursor.getCount();
                arrayColumnNames  = cursor.getColumnNames();

                // Each header is prefixed with the separator, so the title string grows by
                // separator plus name for each column.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    LegacyTableView.TABLE_TITLE_STRINGS = LegacyTableView.TABLE_TITLE_STRINGS + LegacyTableView.LEGACY_COLUMN_SEPERATOR + cursor.getColumnName(i);
                }

                // Cells are appended in row-major order, left to right within a row, each with the
                // same separator prefix.
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        LegacyTableView.TABLE_CONTENT_STRINGS = LegacyTableView.TABLE_CONTENT_STRINGS + LegacyTableView.LEGACY_COLUMN_SEPERATOR + cursor.getString(i);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so it is read as one
     * identifier; for example my"tab becomes "my""tab".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }


    /**
     * Runs getFromDatabase on a pool thread between a blocking progress dialog and the table
     * build, both done on the UI thread.
     */
    public class ShowSqliteTableViewAsyncTask extends AsyncTask<String, Void, Boolean> {
        private boolean success;
        private ProgressDialog progressDialog;

        public Context context;
        ShowSqliteTableViewAsyncTask(Context context) {
            this.context = context;
            success = false;
            progressDialog = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the activity rather than the stored application context, since a dialog needs a
            // window; setCancelable(false) keeps it up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(SQLiteLegacyTableViewActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Waiting "+TABLENAME + " showing ...");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Any exception from the query, such as an empty table's null spinner selection or bad
            // SQL, becomes false, so onPostExecute skips the build.
            try{
                getFromDatabase(TABLENAME);

                success = true;
            }catch (Exception e)
            {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if(success)
            {
                // These read back the strings that getFromDatabase appended to.
                final String titleStrings = LegacyTableView.readLegacyTitle();
                legacyTableView.setTitle(titleStrings);


                final String contentStrings = LegacyTableView.readLegacyContent();
                legacyTableView.setContent(contentStrings);
                // Allow table padding
                legacyTableView.setTablePadding(7);


                // Allow zoom
                legacyTableView.setZoomEnabled(true);
                legacyTableView.setShowZoomControls(true);

                // Build
                legacyTableView.build();

            }

            // Dismissed on both outcomes, so a failed query still releases the screen.
            progressDialog.dismiss();
        }
    }
}
