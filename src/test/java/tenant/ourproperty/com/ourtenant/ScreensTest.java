package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tenant.ourproperty.com.ourtenant.LoginActivityTest.waitUntil;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.EntryNotice;
import tenant.ourproperty.com.ourtenant.models.Inspections;
import tenant.ourproperty.com.ourtenant.models.Invoice;
import tenant.ourproperty.com.ourtenant.models.Lease;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.Requests;

/**
 * The dashboard tiles' screens over local data: opening a cleaning list marks it seen, and the
 * general request form saves an unsent row that the sync's submit then sends, and each list
 * screen shows the current tenant's rows only.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        Common.setUserid(context, 7);
        Common.user_id = 7;

        ContentValues property = new ContentValues();
        property.put("id", 1);
        property.put("property_address1", "11 Main St");
        property.put("property_suburb", "Town");
        property.put("property_tenant", "7,8");
        property.put("property_expiry", "2099-01-01 00:00:00");
        resolver.insert(Property.getInstance().CONTENT_URI(), property);
    }

    @Test
    public void openingACleaningListMarksItSeenAndDropsTheCount() {
        ContentValues inspection = new ContentValues();
        inspection.put("id", 5);
        inspection.put("property_id", 1);
        inspection.put("ins_date", "2024-03-01");
        inspection.put("type", "Exit");
        inspection.put("cleaning_path", "https://portal.example/cleaning/5.pdf");
        inspection.put("cleaning_seen", "");
        resolver.insert(Inspections.getInstance().CONTENT_URI(), inspection);
        assertEquals(1, Inspections.getInstance().getCleaningListNotifyCount(context));

        CleaningListActivity activity = Robolectric.buildActivity(CleaningListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.tenantlist_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));

        assertEquals(0, Inspections.getInstance().getCleaningListNotifyCount(context));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://portal.example/cleaning/5.pdf", view.getDataString());
    }

    @Test
    public void generalRequestFormSavesAnUnsentRowThatTheSyncSends() throws Exception {
        GeneralRequestsActivity activity = Robolectric.buildActivity(GeneralRequestsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.generalrequests_txtTitle)).setText("Spare key");
        ((EditText) activity.findViewById(R.id.generalrequests_txtDescription)).setText("Please send a spare key.");
        activity.findViewById(R.id.generalrequests_btnSave).performClick();

        Requests requests = Requests.getInstance();
        Cursor cursor = resolver.query(requests.CONTENT_URI(), requests.PROJECTION(), "(sent IS NULL or sent='')", null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(7, cursor.getInt(cursor.getColumnIndexOrThrow("user_id")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("property_id")));
        assertEquals("Spare key", cursor.getString(cursor.getColumnIndexOrThrow("title")));
        assertEquals("Please send a spare key.", cursor.getString(cursor.getColumnIndexOrThrow("description")));
        cursor.close();

        ListView list = activity.findViewById(R.id.tenantlist_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);

        // The next sync's submit uploads the row and marks it sent.
        String defaultServer = ApiEndPoint.SERVER;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/TenantRequestSubmit", exchange -> {
            byte[] bytes = "{\"success\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            ApiEndPoint.SERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            requests.submitGeneralRequest(context, 0);
        } finally {
            server.stop(0);
            ApiEndPoint.SERVER = defaultServer;
        }
        cursor = resolver.query(requests.CONTENT_URI(), requests.PROJECTION(), null, null, null);
        cursor.moveToFirst();
        assertFalse(Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("sent"))).isEmpty());
        cursor.close();
    }

    @Test
    public void listScreensShowOnlyTheTenantsRows() {
        for (int toId : new int[]{7, 9}) {
            ContentValues v = new ContentValues();
            v.put("id", toId);
            v.put("property_id", 1);
            v.put("title", "Notice " + toId);
            v.put("start", "2024-03-01 09:00:00");
            v.put("to_id", toId);
            resolver.insert(EntryNotice.getInstance().CONTENT_URI(), v);

            v = new ContentValues();
            v.put("id", toId);
            v.put("tenant_id", toId);
            v.put("details", "Invoice " + toId);
            v.put("amount_due", 10);
            v.put("due", "2024-03-01");
            v.put("deleted", 0);
            resolver.insert(Invoice.getInstance().CONTENT_URI(), v);

            v = new ContentValues();
            v.put("id", toId);
            v.put("tenant_id", toId);
            v.put("property_id", 1);
            v.put("lease_start", "2024-01-01");
            v.put("lease_end", "2024-12-31");
            resolver.insert(Lease.getInstance().CONTENT_URI(), v);

            v = new ContentValues();
            v.put("id", toId);
            v.put("property_id", toId == 7 ? 1 : 2);
            v.put("ins_date", "2024-03-01");
            v.put("type", "Routine");
            resolver.insert(Inspections.getInstance().CONTENT_URI(), v);
        }

        for (Class<? extends OurTenantActivity> screen : Arrays.asList(EntryNoticeActivity.class,
                InvoiceActivity.class, LeaseActivity.class, InspectionActivity.class)) {
            OurTenantActivity activity = Robolectric.buildActivity(screen).setup().get();
            ListView list = activity.findViewById(R.id.tenantlist_list);
            waitUntil(() -> list.getAdapter().getCount() > 0);
            assertEquals(screen.getSimpleName(), 1, list.getAdapter().getCount());
        }
    }
}
