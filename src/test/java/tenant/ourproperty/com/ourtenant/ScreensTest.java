/*
 * Seeds the app's content provider with one property whose tenants include user 7. For each list
 * table it then adds one row for user 7 and one for user 9, opens every list screen, and checks
 * that each shows exactly one row. The SMS test fills TestActivity's form and taps Send. It then
 * reads back what ShadowSmsManager recorded and the latest toast.
 */
package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tenant.ourproperty.com.ourtenant.LoginActivityTest.waitUntil;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.EntryNotice;
import tenant.ourproperty.com.ourtenant.models.Inspections;
import tenant.ourproperty.com.ourtenant.models.Invoice;
import tenant.ourproperty.com.ourtenant.models.Lease;
import tenant.ourproperty.com.ourtenant.models.Property;

/**
 * The dashboard tiles' screens over local data: each list screen shows the current tenant's rows
 * only. And the test SMS screen, on the phone's SMS service as SmsHost plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // The user is set twice, through Common.setUserid and the static Common.user_id, so both
        // places agree on 7.
        Common.setUserid(context, 7);
        Common.user_id = 7;

        ContentValues property = new ContentValues();
        property.put("id", 1);
        property.put("property_address1", "11 Main St");
        property.put("property_suburb", "Town");
        // The list names user 7 among the property's tenants, which ties property 1 and its rows
        // to the current user.
        property.put("property_tenant", "7,8");
        property.put("property_expiry", "2099-01-01 00:00:00");
        resolver.insert(Property.getInstance().CONTENT_URI(), property);
    }

    @Test
    public void listScreensShowOnlyTheTenantsRows() {
        // Each pass writes a notice, an invoice, a lease and an inspection for the given id. Id 7
        // is the current user and 9 is someone else, so every screen has exactly one row that
        // belongs to the user and one that does not.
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
            // Inspections have no tenant column and are tied to a tenant through the property. So
            // user 9's inspection goes on property 2, which has no property row here.
            v.put("property_id", toId == 7 ? 1 : 2);
            v.put("ins_date", "2024-03-01");
            v.put("type", "Routine");
            resolver.insert(Inspections.getInstance().CONTENT_URI(), v);
        }

        for (Class<? extends OurTenantActivity> screen : Arrays.asList(EntryNoticeActivity.class,
                InvoiceActivity.class, LeaseActivity.class, InspectionActivity.class)) {
            OurTenantActivity activity = Robolectric.buildActivity(screen).setup().get();
            ListView list = activity.findViewById(R.id.tenantlist_list);
            // The lists fill after setup. Waiting for a first row keeps the count below from
            // reading an adapter that is still empty.
            waitUntil(() -> list.getAdapter().getCount() > 0);
            // The screen's simple name is the assertion message, so a failure names the screen
            // that showed the wrong number of rows.
            assertEquals(screen.getSimpleName(), 1, list.getAdapter().getCount());
        }
    }

    @Test
    public void testSmsSendsALongTextInPartsToEachNumber() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The text is longer than one SMS, so SmsManager's divideMessage has to split it into
        // several parts.
        String text = "Inspection moved to Friday. The inspector comes between nine and eleven in the "
                + "morning; please leave the side gate unlocked, keep pets inside and clear the "
                + "hallway so that the smoke alarms can be reached.";
        ((EditText) activity.findViewById(R.id.txtText)).setText(text);
        ((EditText) activity.findViewById(R.id.txtMobileNumbers)).setText("0412000111,0412000222");
        activity.findViewById(R.id.btnSend).performClick();

        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("0412000222", sent.getDestinationAddress());
        assertTrue(sent.getParts().size() > 1);
        // Joining the parts in order must give back the exact text, so the split lost nothing and
        // kept the order.
        assertEquals(text, String.join("", sent.getParts()));
        assertEquals("Message Sent to:0412000222", ShadowToast.getTextOfLatestToast());
    }
}
