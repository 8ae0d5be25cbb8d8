/*
 * Lists the names of every table in the app's SQLite database, read from sqlite_master in
 * alphabetical order. It shows them in a plain list. The same ArrayList feeds the adapter and the
 * click handler, so a tapped position maps straight to its table name, which goes to the table
 * viewer as the "TABLENAME" extra.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import tenant.ourproperty.com.ourtenant.provider.TenantProvider;

/**
 * Lists the tables of the app's database. Tapping one opens SQLiteLegacyTableViewActivity on it.
 */
public class SqliteDBViewActivity extends OurTenantActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sqlite_db_view);

        // Final so the anonymous click listener below can read it; the adapter holds this same
        // list, so list positions and indexes agree.
        final ArrayList<String> tables = new ArrayList<String>();
        // The query runs on the main thread while the screen is created. The cursor is read to the
        // end and closed before the list is shown, so the adapter never holds it.
        Cursor cursor = new TenantProvider.TenantDatabase(getApplicationContext()).getWritableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"});
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();

        ListView listTables = (ListView) findViewById(R.id.sqlitedbview_listTables);
        listTables.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tables));
        listTables.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(SqliteDBViewActivity.this, SQLiteLegacyTableViewActivity.class);
                // The table viewer expects its table under the key "TABLENAME"; both sides must
                // use the same key.
                intent.putExtra("TABLENAME", tables.get(position));
                startActivity(intent);
            }
        });
    }
}
