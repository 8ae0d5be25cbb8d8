package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import slidingtab.SlidingTabsFragment;
import tenant.ourproperty.com.ourtenant.camera.CameraActivity;
import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Job;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.Settings;

/**
 * The maintenance request form on a new job, page by page, and the job list, on the local
 * database of a tenant (user 7) with one property.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        Common.user_id = 7;
        Common.setUserid(context, 7);
        property(1, "7");
        property(2, "9");

        // The swipe hint has been turned off before.
        Settings settings = Settings.getInstance();
        settings.name = "SWIPE_ALERT_HIDE";
        settings.value = "1";
        settings.save(context);
    }

    private void property(int id, String tenants) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("property_address1", id + "2 Main St");
        v.put("property_suburb", "Town");
        v.put("property_tenant", tenants);
        v.put("maintenance_disabled", 0);
        resolver.insert(Property.getInstance().CONTENT_URI(), v);
    }

    private void job(String uniqueId, int propertyId, String name) {
        ContentValues v = new ContentValues();
        v.put("job_uniqueid", uniqueId);
        v.put("property_id", propertyId);
        v.put("job_name", name);
        v.put("job_status", "submitted");
        v.put("emergency_status", 0);
        v.put("sent", "2024-01-01 10:00:00");
        resolver.insert(Job.getInstance().CONTENT_URI(), v);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selects the row with this id, as a tap in the drop-down does.
     */
    private static void select(View root, int spinnerId, long itemId) {
        Spinner spinner = (Spinner) root.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemIdAtPosition(i) == itemId) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    @Test
    public void newRequestGoesThroughThePagesAndIsSavedUnsent() throws Exception {
        ActivityController<MaintenanceTabActivity> controller = Robolectric.buildActivity(MaintenanceTabActivity.class).setup();
        MaintenanceTabActivity activity = controller.get();
        idle();
        View root = activity.getWindow().getDecorView();
        SlidingTabsFragment fragment = (SlidingTabsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        // A new request opens the camera for the tenant's property; cancelling it is reported.
        Intent cameraIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        assertEquals("1", cameraIntent.getStringExtra("PROPERTY_ID"));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(MaintenanceTabActivity.IS_USER_CANCELLED_CAMERA);
        assertTrue(camera.isFinishing());

        // Page 1 refuses to open without a photo or video.
        ViewPager pager = (ViewPager) root.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        idle();
        assertEquals(0, pager.getCurrentItem());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Photo / Video required", shadowOf(alert).getMessage().toString());
        alert.dismiss();

        // "Take photo" opens the camera again; its photo is added to the grid, before the add slot.
        root.findViewById(R.id.layout_txttakephoto).performClick();
        camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://tenant.ourproperty.com.ourtenant.files/files/" + output.getLastPathSegment(), output.toString());
        File photo = new File(Common.FILES_PATH + output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, fragment.v_Media.size());
        assertEquals(photo.getName(), fragment.v_Media.get(0).getFileName());
        assertEquals(2, ((GridView) root.findViewById(R.id.media_gridview)).getAdapter().getCount());

        // Turning the device keeps the form and its media.
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = land.screenHeightDp;
        land.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(land);
        idle();
        assertTrue(controller.get() == activity);
        assertEquals(1, fragment.v_Media.size());

        pager.setCurrentItem(1);
        idle();
        assertEquals(1, pager.getCurrentItem());

        // The title follows location, area and problem.
        EditText title = (EditText) root.findViewById(R.id.newjob_txtTitle);
        select(root, R.id.newjob_ddlLocation, 2);
        assertEquals("Bathroom", title.getText().toString());
        select(root, R.id.newjob_ddlArea, 4);
        assertEquals("Bathroom Shower", title.getText().toString());
        select(root, R.id.newjob_ddlProblem, 1);
        assertEquals("Bathroom Shower Leaking", title.getText().toString());

        // The request bar with an empty description shows the mandatory popup for it.
        pager.setCurrentItem(2);
        idle();
        root.findViewById(R.id.newjob_requestbar).performClick();
        idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, error.findViewById(R.id.error_LayoutRequestDescription).getVisibility());
        assertEquals(View.GONE, error.findViewById(R.id.error_LayoutRequestTitle).getVisibility());
        error.findViewById(R.id.version_Layoutok).performClick();
        assertEquals(0, resolver.query(Job.getInstance().CONTENT_URI(), null, null, null, null).getCount());

        // A complete form is saved as an unsent job and the form closes.
        ((EditText) root.findViewById(R.id.newjob_txtdescription)).setText("Water drips from the shower head.");
        ((Spinner) root.findViewById(R.id.newjob_ddlDogs)).setSelection(1);
        ((Spinner) root.findViewById(R.id.newjob_ddlAccess)).setSelection(1);
        idle();
        root.findViewById(R.id.newjob_requestbar).performClick();
        idle();

        Cursor c = resolver.query(Job.getInstance().CONTENT_URI(), Job.getInstance().PROJECTION(), null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("", c.getString(c.getColumnIndexOrThrow("sent")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("property_id")));
        assertEquals("Bathroom Shower Leaking", c.getString(c.getColumnIndexOrThrow("job_name")));
        assertEquals("Water drips from the shower head.", c.getString(c.getColumnIndexOrThrow("job_description")));
        assertEquals("No dogs", c.getString(c.getColumnIndexOrThrow("job_dogs")));
        assertEquals("home", c.getString(c.getColumnIndexOrThrow("job_access")));
        assertEquals("submitted", c.getString(c.getColumnIndexOrThrow("job_status")));
        assertTrue(c.getString(c.getColumnIndexOrThrow("job_images")).contains(photo.getName()));
        c.close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listShowsTheTenantsJobsAndReloadsOnChange() {
        job("a1", 1, "Leaking tap");
        job("b2", 2, "Another tenant's job");

        MaintenanceActivity activity = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.maintenance_list);
        assertEquals(1, list.getAdapter().getCount());

        View row = list.getChildAt(0);
        assertEquals("Leaking tap", ((TextView) row.findViewById(R.id.jobs_txtjobname)).getText().toString());
        assertEquals("12 Main St,", ((TextView) row.findViewById(R.id.jobs_txtpropertyaddress)).getText().toString());
        assertEquals("Town", ((TextView) row.findViewById(R.id.jobs_txtpropertysuburb)).getText().toString());
        assertEquals("Submitted", ((TextView) row.findViewById(R.id.jobs_txtstatus)).getText().toString());
        assertEquals("Not Urgent", ((TextView) row.findViewById(R.id.jobs_txtemergency)).getText().toString());

        // A tap opens the job in the form.
        row.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaintenanceTabActivity.class.getName(), opened.getComponent().getClassName());
        Cursor c = resolver.query(Job.getInstance().CONTENT_URI(), new String[]{"id"}, "job_uniqueid=?", new String[]{"a1"}, null);
        c.moveToFirst();
        assertEquals(String.valueOf(c.getInt(0)), opened.getStringExtra("JOB_ID"));
        c.close();

        // A job written through the provider shows without leaving the screen.
        job("c3", 1, "Broken window");
        idle();
        assertEquals(2, list.getAdapter().getCount());
    }
}
