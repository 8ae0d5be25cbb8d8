/*
 * Robolectric tests that reach the app's content provider only through a ContentResolver, the same
 * way the screens and the sync do. setUp makes user 7 the current user and adds two properties, so
 * every test starts with property 1 shared by tenants 7 and 8 and property 2 held only by tenant
 * 9. The insert helpers fill just the columns each check needs. count runs one notification-count
 * query per type through that same resolver and reads back its single cnt value.
 */
package tenant.ourproperty.com.ourtenant.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Arrears;
import tenant.ourproperty.com.ourtenant.models.EntryNotice;
import tenant.ourproperty.com.ourtenant.models.Inspections;
import tenant.ourproperty.com.ourtenant.models.Invoice;
import tenant.ourproperty.com.ourtenant.models.Job;
import tenant.ourproperty.com.ourtenant.models.Lease;
import tenant.ourproperty.com.ourtenant.models.Maintenance;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.User;

/**
 * The provider rules that the screens and the sync rest on, and the dashboard's count queries.
 */
@RunWith(RobolectricTestRunner.class)
public class TenantProviderTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // This is set before the rows go in. Tenant 7 appears in property 1's list "7,8" but not
        // in property 2's "9", which gives the count test one job outside the current user's
        // properties.
        Common.user_id = 7;
        property(1, "7,8");
        property(2, "9");
    }

    /**
     * The address is built as "1" + id + " Main St", so property 1 reads "11 Main St", which is
     * the value the maintenance test expects from its join. The tenants argument is the
     * comma-separated list of tenant ids.
     */
    private void property(int id, String tenants) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("property_address1", "1" + id + " Main St");
        v.put("property_suburb", "Town");
        v.put("property_tenant", tenants);
        v.put("property_expiry", "2099-01-01 00:00:00");
        v.put("show_tenant_routines", 1);
        resolver.insert(Property.getInstance().CONTENT_URI(), v);
    }

    /**
     * Inserts a job whose sent value is empty. The status and tenant_feedback arguments are what
     * the count test varies between jobs.
     */
    private void job(String uniqueId, int propertyId, String status, String feedback) {
        ContentValues v = new ContentValues();
        v.put("job_uniqueid", uniqueId);
        v.put("property_id", propertyId);
        v.put("job_name", "Job " + uniqueId);
        v.put("job_status", status);
        v.put("tenant_feedback", feedback);
        v.put("sent", "");
        resolver.insert(Job.getInstance().CONTENT_URI(), v);
    }

    private int count(Uri uri, String type) {
        // The SQL from Common.getNotificationCountQuery goes in the selection slot and the
        // "__RAW_QUERY__" marker in the sort-order slot, so the provider is expected to run it as
        // a whole statement that yields a cnt column.
        Cursor cursor = resolver.query(uri, new String[]{"cnt"}, Common.getNotificationCountQuery(type), null, "__RAW_QUERY__");
        // The result of moveToFirst is not checked. A query that returns no row therefore fails at
        // getInt, because the cursor is still before the first row, rather than giving 0.
        cursor.moveToFirst();
        int cnt = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
        cursor.close();
        return cnt;
    }

    @Test
    public void itemUriUpdatesByTheModelsOwnKeyAndRawQueryReadsIt() {
        ContentValues v = new ContentValues();
        v.put("property_id", 1);
        v.put("tenant_id", 7);
        v.put("days_owed", 3);
        resolver.insert(Arrears.getInstance().CONTENT_URI(), v);
        // Reusing v means the second row differs only in property_id. Both rows belong to tenant 7
        // with 3 days owed.
        v.put("property_id", 2);
        resolver.insert(Arrears.getInstance().CONTENT_URI(), v);

        ContentValues change = new ContentValues();
        change.put("days_owed", 20);
        // The item URI is the arrears URI with "1" appended. Exactly one of the two rows is
        // expected to change, and the map read below must then show 20 under key 1 for tenant 7.
        int rows = resolver.update(Arrears.getInstance().CONTENT_URI().buildUpon().appendPath("1").build(), change, null, null);

        assertEquals(1, rows);
        HashMap<Integer, Integer> map = Arrears.getInstance().getDaysOwedMap(context, 7);
        assertEquals(Integer.valueOf(20), map.get(1));
    }

    @Test
    public void usersDummyWritesTheUsersRow() {
        ContentValues v = new ContentValues();
        v.put("id", 7);
        v.put("name", "Ann");
        v.put("language", "en-GB");
        v.put("sent", "2024-01-01 00:00:00");
        resolver.insert(User.getInstance().CONTENT_URI(), v);

        User user = User.getInstance();
        // Loading fills the shared User instance from row 7. The fields are then changed in memory
        // and written back through update.
        user.load(context, 7);
        user.language = "zh";
        user.sent = "";
        user.update(context);

        // Blanking language before reloading makes the assertion prove that "zh" came back from
        // the stored row, not from the value still held in memory.
        user.language = "";
        user.load(context, 7);
        assertEquals("zh", user.language);
        assertEquals("", user.sent);
    }

    @Test
    public void maintenanceJoinsJobsWithTheirProperty() {
        job("abc", 1, "submitted", "");

        // A null selection asks for every maintenance row. The single job must come back as one
        // row holding both its own job_name and property 1's address.
        Cursor cursor = resolver.query(Maintenance.getInstance().CONTENT_URI(), Maintenance.getInstance().PROJECTION(), null, null, null);

        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Job abc", cursor.getString(cursor.getColumnIndexOrThrow("job_name")));
        assertEquals("11 Main St", cursor.getString(cursor.getColumnIndexOrThrow("property_address1")));
        cursor.close();
    }

    @Test
    public void countQueriesCountOnlyWhatNeedsTheTenant() {
        // The four jobs differ in status, in whether feedback is given, and in property: d is on
        // property 2, whose tenant list lacks user 7. The query is expected to count two of them.
        job("a", 1, "info-request", "");
        job("b", 1, "complete", "");
        job("c", 1, "complete", "y");
        job("d", 2, "info-request", "");
        assertEquals(2, count(Maintenance.getInstance().CONTENT_URI(), "MAINTENANCE"));

        ContentValues notice = new ContentValues();
        notice.put("id", 1);
        notice.put("to_id", 7);
        notice.put("property_id", 1);
        notice.put("start", "2099-01-01 10:00:00");
        resolver.insert(EntryNotice.getInstance().CONTENT_URI(), notice);
        // The second notice reuses the values and changes only id and start. One notice starts far
        // in the future and one long in the past, and exactly one is expected to count.
        notice.put("id", 2);
        notice.put("start", "2000-01-01 10:00:00");
        resolver.insert(EntryNotice.getInstance().CONTENT_URI(), notice);
        assertEquals(1, count(EntryNotice.getInstance().CONTENT_URI(), "ENTRYNOTICE"));

        ContentValues inspection = new ContentValues();
        inspection.put("id", 1);
        inspection.put("property_id", 1);
        inspection.put("type", "Routine");
        inspection.put("schedule_id", 5);
        inspection.put("ins_date", "2099-02-01");
        inspection.put("pdf_path", "");
        inspection.put("cleaning_path", "");
        resolver.insert(Inspections.getInstance().CONTENT_URI(), inspection);
        // The second inspection keeps the same type, schedule and date, and adds a cleaning_path
        // with an empty cleaning_seen. The INSPECTIONS and CLEANING counts are each expected to
        // find one of the two rows.
        inspection.put("id", 2);
        inspection.put("cleaning_path", "list.pdf");
        inspection.put("cleaning_seen", "");
        resolver.insert(Inspections.getInstance().CONTENT_URI(), inspection);
        assertEquals(1, count(Inspections.getInstance().CONTENT_URI(), "INSPECTIONS"));
        assertEquals(1, count(Inspections.getInstance().CONTENT_URI(), "CLEANING"));

        ContentValues invoice = new ContentValues();
        invoice.put("id", 1);
        invoice.put("tenant_id", 7);
        invoice.put("amount_due", 50.0);
        invoice.put("deleted", 0);
        invoice.put("due", "2001-01-01 00:00:00");
        resolver.insert(Invoice.getInstance().CONTENT_URI(), invoice);
        // The second invoice has the same tenant and the same past due date but nothing owed, and
        // only one of the two invoices is expected to count.
        invoice.put("id", 2);
        invoice.put("amount_due", 0.0);
        resolver.insert(Invoice.getInstance().CONTENT_URI(), invoice);
        assertEquals(1, count(Invoice.getInstance().CONTENT_URI(), "INVOICE"));

        ContentValues arrear = new ContentValues();
        arrear.put("property_id", 1);
        arrear.put("tenant_id", 7);
        arrear.put("days_owed", 4);
        resolver.insert(Arrears.getInstance().CONTENT_URI(), arrear);
        // Only one arrears row exists here, with days_owed 4, and the expected value is 4. So this
        // query reports the days owed rather than a number of rows.
        assertEquals(4, count(Arrears.getInstance().CONTENT_URI(), "LEDGER"));

        ContentValues lease = new ContentValues();
        lease.put("tenant_id", 7);
        lease.put("property_id", 1);
        resolver.insert(Lease.getInstance().CONTENT_URI(), lease);
        // One lease for tenant 7 on property 1 is expected to give a count of 1.
        assertEquals(1, count(Lease.getInstance().CONTENT_URI(), "LEASE"));
    }
}
