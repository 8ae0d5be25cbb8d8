package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.PaymentCharges;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.TenantLease;

/**
 * The payment screen filled from the database: the rent and due date of the tenant's lease, and
 * the error panel when the tenant has no lease on the property.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityNewTest {
    private static final int USER_ID = 5;
    private static final int PROPERTY_ID = 10;
    private static final int LEASE_ID = 100;

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        Common.user_id = USER_ID;
        Common.setUserid(context, USER_ID);
        Common.setProperty(context, PROPERTY_ID);

        ContentValues property = new ContentValues();
        property.put("id", PROPERTY_ID);
        property.put("property_address1", "12 Main St");
        property.put("property_suburb", "Town");
        property.put("property_tenant", String.valueOf(USER_ID));
        property.put("period", "Weekly");
        property.put("rent", 450.0);
        property.put("payment_map", 1);
        property.put("payment_system_pending", 0);
        resolver.insert(Property.getInstance().CONTENT_URI(), property);
    }

    /** Today plus days, in the given pattern. */
    private static String day(int days, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(calendar.getTime());
    }

    @Test
    public void showsTheRentAndDueDateOfTheLease() {
        ContentValues lease = new ContentValues();
        lease.put("id", LEASE_ID);
        lease.put("property_id", PROPERTY_ID);
        lease.put("tenant_id", USER_ID);
        lease.put("rent", 450.0);
        lease.put("period", "Weekly");
        lease.put("amount_due", 0.0);
        lease.put("due_date", day(10, "yyyy-MM-dd"));
        lease.put("paidto_date", day(3, "yyyy-MM-dd"));
        lease.put("last_paid", day(-4, "yyyy-MM-dd"));
        lease.put("lease_start", day(-400, "yyyy-MM-dd"));
        resolver.insert(TenantLease.getInstance().CONTENT_URI(), lease);

        ContentValues charge = new ContentValues();
        charge.put("id", 1000);
        charge.put("leaseid", LEASE_ID);
        charge.put("property_id", PROPERTY_ID);
        charge.put("from_ref", USER_ID);
        charge.put("status", 0);
        charge.put("payment_type", "RE");
        charge.put("amount", 450.0);
        charge.put("bankcommission", 0.0);
        charge.put("charge_date", day(10, "yyyy-MM-dd"));
        charge.put("ref", "CH1");
        resolver.insert(PaymentCharges.getInstance().CONTENT_URI(), charge);

        PaymentActivityNew activity = Robolectric.buildActivity(PaymentActivityNew.class).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.payment_layout_error).getVisibility());
        assertEquals("$ 450.00/Week", ((TextView) activity.findViewById(R.id.payment_lblRent)).getText().toString());
        assertEquals(day(10, "dd/MM/yyyy"), ((TextView) activity.findViewById(R.id.payment_lblrentdue)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_layoutdate).getVisibility());
    }

    @Test
    public void showsTheErrorPanelWithoutALease() {
        PaymentActivityNew activity = Robolectric.buildActivity(PaymentActivityNew.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_layout_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.payment_layout_header).getVisibility());
    }
}
