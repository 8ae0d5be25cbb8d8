/*
 * Keeps a MaintenanceAdapter list in step with the jobs in the provider. loadJobs is the only
 * query. onCreate uses it for the first cursor, and both the broadcast receiver and the content
 * observer swap in a fresh cursor from it. Both listeners are registered in onCreate and released
 * in onDestroy, which also takes the cursor away from the adapter.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import adapters.MaintenanceAdapter;
import general.Actions;
import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Maintenance;

/**
 * The tenant's maintenance jobs, newest first, from Maintenance.CONTENT_URI() (jobs of the
 * properties whose property_tenant holds the user). The list reloads on
 * ACTION_REFRESH_MAINTENANCE and whenever the provider reports a change. The button opens the
 * form for a new request.
 */
public class MaintenanceActivity extends OurTenantActivity {
    private MaintenanceAdapter adapter;
    private Receiver receiver;
    private ContentObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        ListView listView = (ListView) findViewById(R.id.maintenance_list);
        listView.setEmptyView(findViewById(R.id.maintenance_lblEmpty));
        adapter = new MaintenanceAdapter(this, loadJobs());
        listView.setAdapter(adapter);

        Button btnNew = (Button) findViewById(R.id.maintenance_btnNew);
        btnNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MaintenanceActivity.this, MaintenanceTabActivity.class);
                // SINGLE_TOP reuses the form if it is already on top instead of stacking a second
                // copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        receiver = new Receiver();
        registerReceiver(receiver, new IntentFilter(Actions.ACTION_REFRESH_MAINTENANCE));

        // The Handler is created on the main thread, so onChange, and the query it runs, happen
        // there.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                adapter.changeCursor(loadJobs());
            }
        };
        // Passing true also reports changes to URIs below CONTENT_URI, such as a single job's URI.
        getContentResolver().registerContentObserver(Maintenance.getInstance().CONTENT_URI(), true, observer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        getContentResolver().unregisterContentObserver(observer);
        adapter.changeCursor(null);
    }

    private Cursor loadJobs() {
        Maintenance maintenance = Maintenance.getInstance();
        // Commas are put around property_tenant so that a user id matches only as a whole entry.
        // For user 7, ",12,7,45," matches "%,7,%", while ",17," does not.
        String selection = "(',' || properties.property_tenant || ',') LIKE ?";
        String[] selectionArgs = new String[]{"%," + Common.getUserid(this) + ",%"};
        // The query runs on the calling thread, which is the main thread for every caller here.
        return getContentResolver().query(maintenance.CONTENT_URI(), maintenance.PROJECTION(), selection, selectionArgs, "jobs.id DESC");
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.changeCursor(loadJobs());
        }
    }
}
