/*
 * Without the portal base class, setUp writes a user row with id 7 straight into the content
 * provider, stores that id through Common, and points ApiEndPoint.SERVER at a local port that
 * nothing listens on; tearDown restores the server. Each test inserts any property or job rows
 * before building MainActivity_new, because the dashboard reads them when it starts. Tiles are
 * checked through views built from the grid adapters, taps through the intents the shadow records,
 * and alerts through ShadowAlertDialog.
 */
package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tenant.ourproperty.com.ourtenant.LoginActivityTest.waitUntil;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Job;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.User;

/**
 * The home dashboard (MainActivity_new) for a tenant already in the database: the name in the
 * toolbar, the tile badges from the data, tile taps, the slider without a property, and the
 * payment-method alert. (The language switch is in DrawerTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Read when the test instance is created, before setUp replaces the static SERVER, so tearDown
     * can put back the value other tests expect.
     */
    private final String defaultServer = ApiEndPoint.SERVER;
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // The version check must not reach the network: a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            ApiEndPoint.SERVER = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();

        ContentValues user = new ContentValues();
        user.put("id", 7);
        user.put("name", "Ann");
        user.put("lastname", "Lee");
        user.put("email", "ann@example.com");
        user.put("language", "en-GB");
        // An empty payment method is what makes the payment-method alert appear when a property
        // has payment_map set to 1.
        user.put("payment_method", "");
        user.put("sent", "2024-01-01 00:00:00");
        resolver.insert(User.getInstance().CONTENT_URI(), user);
        // Matches the id of the inserted row, so the dashboard finds this user.
        Common.setUserid(context, 7);
    }

    @After
    public void tearDown() {
        ApiEndPoint.SERVER = defaultServer;
    }

    /**
     * paymentMap is 1 in the alert test and 0 otherwise; property_tenant "7" links the property to
     * the user from setUp.
     */
    private void addProperty(int paymentMap) {
        ContentValues property = new ContentValues();
        property.put("id", 1);
        property.put("property_address1", "11 Main St");
        property.put("property_suburb", "Town");
        property.put("property_tenant", "7");
        property.put("property_expiry", "");
        property.put("maintenance_disabled", 0);
        property.put("payment_map", paymentMap);
        resolver.insert(Property.getInstance().CONTENT_URI(), property);
    }

    private static View tile(GridView grid, int position) {
        // A null convertView makes the adapter build a new tile instead of reusing one.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void dashboardShowsTheTenantAndTheBadgesFromTheData() {
        addProperty(0);
        ContentValues job = new ContentValues();
        job.put("job_uniqueid", "u1");
        job.put("property_id", 1);
        job.put("job_name", "Leaking tap");
        // A job in the info-request status is counted in the Maintenance tile's badge.
        job.put("job_status", "info-request");
        resolver.insert(Job.getInstance().CONTENT_URI(), job);

        MainActivity_new activity = Robolectric.buildActivity(MainActivity_new.class).setup().get();
        TextView label = activity.findViewById(R.id.toolbar_lbluser);
        GridView grid = activity.findViewById(R.id.mainmenu_gridview);
        // Waits for three things that arrive after setup: the user's full name in the toolbar, the
        // grid's adapter, and the Maintenance badge reading "1".
        waitUntil(() -> "Ann Lee".equals(label.getText().toString()) && grid.getAdapter() != null
                && "1".equals(((TextView) tile(grid, 1).findViewById(R.id.mainmenu_lblcount)).getText().toString()));

        assertEquals("ann@example.com", ((TextView) ((NavigationView) activity.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.drawer_txtuseremail)).getText().toString());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainmenu_layoutViewpager).getVisibility());
        // Maintenance tile: one job waits on the tenant (info-request).
        View maintenance = tile(grid, 1);
        assertEquals("Maintenance", ((TextView) maintenance.findViewById(R.id.mainmenu_name)).getText().toString());
        assertEquals(View.VISIBLE, maintenance.findViewById(R.id.mainmenu_lblcount).getVisibility());
        // Its row reused for the Emergency tile, which has no badge, shows none.
        View emergency = grid.getAdapter().getView(0, tile(grid, 1), grid);
        assertEquals(View.INVISIBLE, emergency.findViewById(R.id.mainmenu_lblcount).getVisibility());

        // The second grid's tiles are drawn like the others, not faded.
        GridView gridNew = activity.findViewById(R.id.mainmenu_gridviewnew);
        for (int i = 0; i < gridNew.getAdapter().getCount(); i++) {
            // The alpha must be exactly 1, with zero tolerance.
            assertEquals(1f, tile(gridNew, i).findViewById(R.id.mainmenu_name).getAlpha(), 0f);
        }

        grid.performItemClick(maintenance, 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());

        gridNew.performItemClick(tile(gridNew, 2), 2, 0);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The web tile's URL is built from the SERVER value set in setUp.
        assertTrue(next.getStringExtra("URL").startsWith(ApiEndPoint.SERVER + "index.php?"));
        // No payment_map property: no payment-method alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tenantWithoutPropertySeesTheSlider() {
        // With no property row, the slider shows in place of the main grid, while the second grid
        // stays visible.
        MainActivity_new activity = Robolectric.buildActivity(MainActivity_new.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainmenu_layoutViewpager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainmenu_gridview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainmenu_gridviewnew).getVisibility());
        ViewPager pager = activity.findViewById(R.id.mainmenu_viewPager);
        LinearLayout dots = activity.findViewById(R.id.mainmenu_SliderDots);
        // The slider shows one dot for each page of the pager.
        assertEquals(pager.getAdapter().getCount(), dots.getChildCount());
    }

    @Test
    public void paymentMethodAlertWhenRentIsPaidInTheAppAndNoMethodIsSet() {
        // A property with payment_map 1, together with the empty payment method from setUp, makes
        // the dashboard show the alert as soon as it starts.
        addProperty(1);
        MainActivity_new activity = Robolectric.buildActivity(MainActivity_new.class).setup().get();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the payment screen's intent has been recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PaymentActivityNew.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
