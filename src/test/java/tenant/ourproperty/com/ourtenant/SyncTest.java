/*
 * Each test logs in against the portal server seeded from the data file, then checks both sides.
 * count and value read the app's content provider, and storedRow reads the server's in-memory JSON
 * store. Store access is wrapped in synchronized on the store object. Edits made to the store
 * before logInAndSync change what the first sync receives. Edits made after it only affect syncs
 * started later with TriggerRefresh, which run when runRequestedSyncs drains the queue.
 */
package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tenant.ourproperty.com.ourtenant.LoginActivityTest.waitUntil;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Job;
import tenant.ourproperty.com.ourtenant.models.PaymentCommission;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.Requests;
import tenant.ourproperty.com.ourtenant.models.TenantLease;
import tenant.ourproperty.com.ourtenant.models.User;

/**
 * The sync against the portal's stand-in, run as the sync manager runs it (SyncHost): the first
 * sync after login fills the tables and the dashboard, the next one sends a local job and a
 * general request, a tenant answer without commissions stores its leases in their own table, and
 * a sync with the server gone ends quietly.
 */
public class SyncTest extends PortalTestBase {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private int count(Uri uri, String selection) {
        // A null selection counts every row. The cursor is closed by try-with-resources.
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    private String value(Uri uri, String selection, String column) {
        // Fails with the selection as its message when no row matches. When several rows match,
        // only the first is read.
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            assertTrue(selection, cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    /**
     * Compares values as strings, so a numeric id stored as 1202 matches "1202". When no row
     * matches, it throws an AssertionError naming the table, key and value.
     */
    private static JsonObject storedRow(JsonObject store, String table, String key, String value) {
        for (com.google.gson.JsonElement row : store.getAsJsonArray(table)) {
            if (value.equals(row.getAsJsonObject().get(key).getAsString())) {
                return row.getAsJsonObject();
            }
        }
        throw new AssertionError(table + " has no " + key + "=" + value);
    }

    @Test
    public void firstSyncFillsTheTablesAndTheDashboard() throws Exception {
        MainActivity_new main = logInAndSync();

        // Id 501 is TENANT_ID, the tenant who logged in.
        assertEquals("Olivia", value(User.getInstance().CONTENT_URI(), "id=501", "name"));
        // Only the tenant's own two properties, not the third of another tenant.
        assertEquals(2, count(Property.getInstance().CONTENT_URI(), null));
        // The job with unique id 3101 comes down from the store with its status unchanged.
        assertEquals("info-request", value(Job.getInstance().CONTENT_URI(), "job_uniqueid='3101'", "job_status"));

        TextView name = main.findViewById(R.id.toolbar_lbluser);
        GridView grid = main.findViewById(R.id.mainmenu_gridview);
        // The toolbar name and the grid's adapter both fill in after the sync, so the test waits
        // for both before reading the tile.
        waitUntil(() -> "Olivia Harper".equals(name.getText().toString()) && grid.getAdapter() != null);
        // The Maintenance tile counts the jobs that wait on the tenant: the info-request and the
        // complete one without feedback.
        TextView badge = grid.getAdapter().getView(1, null, grid).findViewById(R.id.mainmenu_lblcount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void nextSyncSendsALocalJobAndAGeneralRequest() throws Exception {
        logInAndSync();
        ContentValues job = new ContentValues();
        job.put("job_uniqueid", "local-1");
        // Properties 1201 and 1202 are the tenant's two properties in the data file.
        job.put("property_id", 1201);
        job.put("job_name", "Window latch broken");
        job.put("job_description", "The bedroom window does not lock.");
        job.put("job_images", "{\"images\":[]}");
        resolver.insert(Job.getInstance().CONTENT_URI(), job);
        ContentValues request = new ContentValues();
        request.put("request_uniqueid", "req-1");
        request.put("user_id", 501);
        request.put("property_id", 1202);
        request.put("title", "Pet request");
        request.put("description", "May we keep a cat?");
        resolver.insert(Requests.getInstance().CONTENT_URI(), request);

        // The sync requested here runs only when runRequestedSyncs drains the queue on the next
        // line.
        SyncUtils.TriggerRefresh();
        SyncHost.runRequestedSyncs();

        synchronized (portal.store()) {
            JsonObject storedJob = storedRow(portal.store(), "jobs", "job_uniqueid", "local-1");
            assertEquals("Window latch broken", storedJob.get("job_name").getAsString());
            assertEquals("The bedroom window does not lock.", storedJob.get("job_description").getAsString());
            assertEquals("May we keep a cat?", storedRow(portal.store(), "requests", "request_uniqueid", "req-1")
                    .get("description").getAsString());
        }
        // A non-empty sent value shows the app marked each row as sent after uploading it.
        assertFalse(Common.cstring(value(Job.getInstance().CONTENT_URI(), "job_uniqueid='local-1'", "sent")).isEmpty());
        assertFalse(Common.cstring(value(Requests.getInstance().CONTENT_URI(), "request_uniqueid='req-1'", "sent")).isEmpty());
        // The server's copy comes back through the same sync.
        assertEquals("submitted", value(Job.getInstance().CONTENT_URI(), "job_uniqueid='local-1'", "job_status"));
    }

    @Test
    public void propertiesTheServerNoLongerSendsAreSweptAndTheOthersKept() throws Exception {
        logInAndSync();
        synchronized (portal.store()) {
            // Giving property 1202 a different tenant id than 501 means the server no longer sends
            // it to this tenant.
            storedRow(portal.store(), "properties", "id", "1202").addProperty("property_tenant", "498");
        }

        // Two syncs straight after each other: the second must not sweep what the first refreshed.
        SyncUtils.TriggerRefresh();
        // Two requests are queued, and runRequestedSyncs runs them one after the other.
        SyncUtils.TriggerRefresh();
        SyncHost.runRequestedSyncs();

        assertEquals(1, count(Property.getInstance().CONTENT_URI(), null));
        assertEquals(1, count(Property.getInstance().CONTENT_URI(), "id=1201"));
        // Sweeping property 1202 also removes the local jobs tied to it.
        assertEquals(0, count(Job.getInstance().CONTENT_URI(), "property_id=1202"));
    }

    @Test
    public void leasesOfATenantAnswerWithoutCommissionsAreStoredAndReadBack() throws Exception {
        synchronized (portal.store()) {
            // Without the payment_commissions key, the tenant answer has no commissions at all,
            // and the first sync has to cope with that.
            portal.store().remove("payment_commissions");
        }
        logInAndSync();
        assertEquals(0, count(PaymentCommission.getInstance().CONTENT_URI(), null));

        TenantLease lease = TenantLease.getInstance();
        // Reads property 1201's lease, and bind fills the singleton's fields from the cursor
        // before the cursor is closed.
        try (Cursor cursor = lease.getTenantLease(RuntimeEnvironment.getApplication(), 1201)) {
            lease.bind(cursor);
        }
        // These values come from the data file's lease for property 1201.
        assertEquals("2026-12-11", lease.last_paid);
        assertEquals("Weekly", lease.charge_period);
    }

    @Test
    public void syncWithTheServerGoneEndsQuietly() throws Exception {
        logInAndSync();
        // The server stops before the next sync, so every request in that sync fails to connect.
        portal.stop();

        SyncUtils.TriggerRefresh();
        SyncHost.runRequestedSyncs();

        // The progress flag is cleared even though the sync failed, and the two properties from
        // the first sync remain.
        assertFalse(Common.IS_SYNC_PROGRESS);
        assertEquals(2, count(Property.getInstance().CONTENT_URI(), null));
    }
}
