/*
 * The tests drive MaintenanceActivity, MaintenanceTabActivity and CameraActivity by building each
 * activity from the intent the previous screen recorded. They run the sync with
 * SyncHost.runRequestedSyncs, then check the result in three places: the portal's store through
 * storedJob, the uploaded zip through zipEntries, and the local Job rows through local. tapTile
 * logs in and taps a home tile, and takePhoto plays the camera app by writing a real JPEG. Because
 * dialogs, page moves and list loads are posted to the main looper, the helpers idle it after each
 * UI action. setUp empties FileProvider's static cache so each test's files folder is used.
 */
package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tenant.ourproperty.com.ourtenant.LoginActivityTest.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import slidingtab.SlidingTabsFragment;
import tenant.ourproperty.com.ourtenant.camera.CameraActivity;
import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Job;
import tenant.ourproperty.com.ourtenant.models.Settings;

/**
 * Maintenance requests end to end, logged in as the data file's tenant against the portal's
 * stand-in: a new request from the Maintenance list and from the Emergency Repairs tile with the
 * camera app's photos, an info-request answered and feedback on a completed job, each sent by the
 * next sync and come back, and a property whose maintenance is disabled.
 */
public class MaintenanceTest extends PortalTestBase {
    /**
     * Created for each test instance; local uses it to read the app's own job rows.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the files folder it first saw in a static cache, and each test has
        // its own folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so reflection opens it; clearing the map makes FileProvider
        // read the current test's folder afresh.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in, turns the swipe hint off as a tenant who has seen it, and taps the home tile.
     */
    private Intent tapTile(int position) throws Exception {
        MainActivity_new main = logInAndSync();
        Settings settings = Settings.getInstance();
        // The setting is saved before the tile tap, so the screens opened afterwards see the hint
        // as already seen.
        settings.name = "SWIPE_ALERT_HIDE";
        settings.value = "1";
        settings.save(main);
        GridView grid = main.findViewById(R.id.mainmenu_gridview);
        waitUntil(() -> grid.getAdapter() != null);
        // The click passes a null view and uses the position as the id.
        grid.performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Plays the camera app for CameraActivity: writes a small JPEG to the address it hands out
     * and returns RESULT_OK. Returns the photo.
     */
    private static File takePhoto(Intent cameraIntent) throws Exception {
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        // CameraActivity starts the capture for a result; the last segment of its output URI names
        // the file it expects under Common.FILES_PATH.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(Common.FILES_PATH + output.getLastPathSegment());
        // An 8×8 RGB image written as a JPEG, so the file is a real, decodable photo.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Returns RESULT_OK with no data; the activity takes the photo from the path it handed
        // out.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        return photo;
    }

    /**
     * Selects the row with this id, as a tap in the drop-down does.
     */
    private static void select(View root, int spinnerId, long itemId) {
        Spinner spinner = root.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches on the item id rather than the position, so for example select(root,
            // R.id.newjob_ddlArea, 4) picks whichever row has id 4.
            if (spinner.getItemIdAtPosition(i) == itemId) {
                spinner.setSelection(i);
                // Idling lets the spinner's selection listener run before the caller checks its
                // effects.
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    /**
     * Waits until Picasso shows each image; the clock moves on, since Picasso batches its answers.
     */
    private static void waitForImages(ImageView... images) {
        waitUntil(() -> {
            // Each round moves the main looper's clock on by 200 ms, so delayed deliveries run,
            // and waitUntil repeats until every image has a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return Arrays.stream(images).allMatch(image -> image.getDrawable() != null);
        });
    }

    private MaintenanceActivity openList() throws Exception {
        return Robolectric.buildActivity(MaintenanceActivity.class, tapTile(1)).setup().get();
    }

    /**
     * Taps the job of this name in the list and returns the form it opens.
     */
    private static MaintenanceTabActivity openJob(MaintenanceActivity list, String name) {
        ListView rows = list.findViewById(R.id.maintenance_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.jobs_txtjobname)).getText().toString().equals(name)) {
                // The row's own click listener starts the form, and the shadow records that intent
                // for the next step.
                row.performClick();
            }
        }
        MaintenanceTabActivity form = Robolectric.buildActivity(MaintenanceTabActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        return form;
    }

    /**
     * Answers the info-request's Notes dialog with OK, after which the form moves to its last page.
     */
    private static AlertDialog closeNotes(View root) {
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Moving the clock on by 400 ms lets the pager's delayed move to page 2 run before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, ((ViewPager) root.findViewById(R.id.viewpager)).getCurrentItem());
        return notes;
    }

    private JsonObject storedJob(String uniqueId) {
        synchronized (portal.store()) {
            for (JsonElement job : portal.store().getAsJsonArray("jobs")) {
                if (job.getAsJsonObject().get("job_uniqueid").getAsString().equals(uniqueId)) {
                    // A deep copy is returned, so the caller can read the job after the lock is
                    // released without seeing later changes to the store.
                    return job.getAsJsonObject().deepCopy();
                }
            }
        }
        throw new AssertionError("the portal has no job " + uniqueId);
    }

    private List<String> zipEntries(String zipName) throws Exception {
        // The zip sits in the jobs folder under uploads' root; the entry names are sorted before
        // they are compared.
        try (ZipFile zip = new ZipFile(uploads.getRoot().toPath().resolve("jobs").resolve(zipName).toFile())) {
            return zip.stream().map(entry -> entry.getName()).sorted().collect(Collectors.toList());
        }
    }

    /**
     * The column of the local job whose key has this value, or null when there is none.
     */
    private String local(String key, String value, String column) {
        // The key is a column name placed into the selection, and the value is bound as its
        // argument. Common.cstring is applied to the column read from the first matching row.
        try (Cursor c = resolver.query(Job.getInstance().CONTENT_URI(), null, key + "=?", new String[]{value}, null)) {
            return c.moveToFirst() ? Common.cstring(c.getString(c.getColumnIndexOrThrow(column))) : null;
        }
    }

    @Test
    public void newRequestWithTwoPhotosReachesThePortalWithItsZipAndComesBackSent() throws Exception {
        MaintenanceActivity list = openList();
        list.findViewById(R.id.maintenance_btnNew).performClick();
        ActivityController<MaintenanceTabActivity> controller = Robolectric.buildActivity(MaintenanceTabActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        MaintenanceTabActivity form = controller.get();
        idle();
        View root = form.getWindow().getDecorView();
        SlidingTabsFragment fragment = (SlidingTabsFragment) form.getSupportFragmentManager().findFragmentById(android.R.id.content);

        // The camera opens by itself; cancelling it is remembered, and page 1 wants a photo.
        Intent cameraIntent = shadowOf(form).getNextStartedActivity();
        // The property id in the camera intent is the one from the synced data.
        assertEquals("1201", cameraIntent.getStringExtra("PROPERTY_ID"));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        // A cancelled result with no photo sets the static IS_USER_CANCELLED_CAMERA flag.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(MaintenanceTabActivity.IS_USER_CANCELLED_CAMERA);
        ViewPager pager = root.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        idle();
        // With no media yet, the pager refuses page 1 and falls back to 0, showing the
        // required-photo alert.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Photo / Video required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        root.findViewById(R.id.layout_txttakephoto).performClick();
        File first = takePhoto(shadowOf(form).getNextStartedActivity());
        root.findViewById(R.id.layout_txttakephoto).performClick();
        File second = takePhoto(shadowOf(form).getNextStartedActivity());

        // A tap on a photo shows it full screen.
        GridView media = root.findViewById(R.id.media_gridview);
        // Tapping the second photo opens the viewer at index 1.
        media.getAdapter().getView(1, null, media).findViewById(R.id.media_image).performClick();
        FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.fullscreen_viewpager)).getCurrentItem());

        // Turning the device keeps the form and its media.
        Configuration land = new Configuration(form.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same controller applies a landscape configuration; assertSame shows the activity was
        // kept rather than recreated, and the fragment still holds both photos.
        controller.configurationChange(land);
        idle();
        assertSame(form, controller.get());
        assertEquals(2, fragment.v_Media.size());

        // The title follows location, area and problem; no location clears area and problem.
        pager.setCurrentItem(1);
        idle();
        EditText title = root.findViewById(R.id.newjob_txtTitle);
        // Location 2, area 4 and problem 1 build the title from their names; setting location 0
        // afterwards clears it.
        select(root, R.id.newjob_ddlLocation, 2);
        select(root, R.id.newjob_ddlArea, 4);
        select(root, R.id.newjob_ddlProblem, 1);
        assertEquals("Bathroom Shower Leaking", title.getText().toString());
        select(root, R.id.newjob_ddlLocation, 0);
        assertEquals("", title.getText().toString());
        select(root, R.id.newjob_ddlLocation, 1);
        select(root, R.id.newjob_ddlArea, 1);
        select(root, R.id.newjob_ddlProblem, 2);
        assertEquals("Kitchen Sink Blocked", title.getText().toString());
        // Choosing this problem shows its advice in an alert dialog.
        assertEquals("Try a plunger before reporting a blocked sink.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Without a description the mandatory popup names it and nothing is saved.
        pager.setCurrentItem(2);
        idle();
        root.findViewById(R.id.newjob_requestbar).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, error.findViewById(R.id.error_LayoutRequestDescription).getVisibility());
        assertEquals(View.GONE, error.findViewById(R.id.error_LayoutRequestTitle).getVisibility());
        error.findViewById(R.id.version_Layoutok).performClick();
        // No local row has the title yet, so the failed save stored nothing.
        assertNull(local("job_name", "Kitchen Sink Blocked", "id"));

        ((EditText) root.findViewById(R.id.newjob_txtdescription)).setText("The kitchen sink drains slowly.");
        ((Spinner) root.findViewById(R.id.newjob_ddlDogs)).setSelection(1);
        ((Spinner) root.findViewById(R.id.newjob_ddlAccess)).setSelection(1);
        // Selection 1 in the dogs and access spinners is stored by the portal as "No dogs" and
        // "home".
        idle();
        root.findViewById(R.id.newjob_requestbar).performClick();
        idle();
        assertTrue(form.isFinishing());
        // After the save the form finishes, and the new job's unique id is read back from its
        // local row by name.
        String uniqueId = local("job_name", "Kitchen Sink Blocked", "job_uniqueid");

        // Runs the sync the save asked for, which sends the job and its zip to the portal.
        SyncHost.runRequestedSyncs();

        JsonObject stored = storedJob(uniqueId);
        assertEquals(1201, stored.get("job_property").getAsInt());
        assertEquals("The kitchen sink drains slowly.", stored.get("job_description").getAsString());
        assertEquals("No dogs", stored.get("job_dogs").getAsString());
        assertEquals("home", stored.get("job_access").getAsString());
        // The job's media list names one zip after the unique id, and that zip holds both photos
        // in sorted order.
        assertEquals(uniqueId + ".zip", stored.getAsJsonArray("media").get(0).getAsString());
        assertEquals(Arrays.asList(first.getName(), second.getName()), zipEntries(uniqueId + ".zip"));
        // It comes back as sent, and the open list shows it.
        assertFalse(local("job_uniqueid", uniqueId, "sent").isEmpty());
        ListView rows = list.findViewById(R.id.maintenance_list);
        // The new job is the first row of the list that is still open.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Kitchen Sink Blocked", ((TextView) row.findViewById(R.id.jobs_txtjobname)).getText().toString());
        assertEquals("Submitted", ((TextView) row.findViewById(R.id.jobs_txtstatus)).getText().toString());
        assertEquals("Not Urgent", ((TextView) row.findViewById(R.id.jobs_txtemergency)).getText().toString());
        // The sync removed the photos from the phone; they come back as the portal's media and
        // are loaded from it, in the list's thumbnail and on page 1, where they can't be deleted.
        assertFalse(first.exists());
        ImageView thumbnail = row.findViewById(R.id.jobs_image);
        // The list's thumbnail loads from the portal's media through Picasso.
        waitForImages(thumbnail);
        MaintenanceTabActivity sentForm = openJob(list, "Kitchen Sink Blocked");
        GridView photos = sentForm.findViewById(R.id.media_gridview);
        for (int i = 0; i < 2; i++) {
            View photo = photos.getAdapter().getView(i, null, photos);
            ImageView image = photo.findViewById(R.id.media_image);
            waitForImages(image);
            assertEquals(View.GONE, photo.findViewById(R.id.media_image_delete).getVisibility());
        }
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.media_image).performClick();
        FullScreenViewActivity fullScreen = Robolectric.buildActivity(FullScreenViewActivity.class,
                shadowOf(sentForm).getNextStartedActivity()).setup().get();
        ViewPager pages = fullScreen.findViewById(R.id.fullscreen_viewpager);
        // The full-screen viewer has one page for each of the two photos.
        assertEquals(2, pages.getChildCount());
        waitForImages((ImageView) pages.getChildAt(0), (ImageView) pages.getChildAt(1));
    }

    @Test
    public void emergencyRequestFromTheTileCarriesItsReasonAndTheWarningNote() throws Exception {
        // The warning is set on the portal's tenant before tapTile logs in, so the login sync
        // brings it to the phone.
        synchronized (portal.store()) {
            JsonObject tenant = portal.store().getAsJsonArray("tenants").get(0).getAsJsonObject();
            tenant.addProperty("warning_type", "Arrears");
            tenant.addProperty("warning_content", "Your rent is overdue.");
            tenant.addProperty("warning_success", "Tenant read the arrears warning.");
        }
        MaintenanceTabActivity form = Robolectric.buildActivity(MaintenanceTabActivity.class, tapTile(0)).setup().get();
        idle();
        View root = form.getWindow().getDecorView();
        Intent cameraIntent = shadowOf(form).getNextStartedActivity();
        // Opening from tile 0 marks the camera intent with IS_FROM_EMERGENCY "1".
        assertEquals("1", cameraIntent.getStringExtra("IS_FROM_EMERGENCY"));
        File photo = takePhoto(cameraIntent);

        ViewPager pager = root.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.newjob_ddlEmergency).getVisibility());
        // Selecting emergency reason 1120 puts that reason's text after "Emergency - " and before
        // the typed title in the stored job name.
        select(root, R.id.newjob_ddlEmergency, 1120);
        ((EditText) root.findViewById(R.id.newjob_txtTitle)).setText("Gas smell in the kitchen");
        pager.setCurrentItem(2);
        idle();
        ((EditText) root.findViewById(R.id.newjob_txtdescription)).setText("It smells of gas near the cooktop.");
        root.findViewById(R.id.newjob_requestbar).performClick();

        // The tenant's warning asks first; Yes saves with its note and opens the list.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("Arrears Alert", ((TextView) warning.findViewById(R.id.warningLayout_lblInfo)).getText().toString());
        warning.findViewById(R.id.warningLayout_lblYes).performClick();
        idle();
        assertFalse(warning.isShowing());
        assertEquals(MaintenanceActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        SyncHost.runRequestedSyncs();

        // The local row is found by its emergency status to get the unique id that the sync used.
        String uniqueId = local("emergency_status", "1120", "job_uniqueid");
        JsonObject stored = storedJob(uniqueId);
        assertEquals("Emergency - A gas leak Gas smell in the kitchen", stored.get("job_name").getAsString());
        assertEquals(1120, stored.get("emergency_status").getAsInt());
        // The tenant's warning_success text becomes the job's first note.
        assertEquals("Tenant read the arrears warning.",
                stored.getAsJsonArray("notes").get(0).getAsJsonObject().get("note").getAsString());
        assertEquals(Arrays.asList(photo.getName()), zipEntries(uniqueId + ".zip"));
    }

    @Test
    public void infoRequestAnsweredWithANoteAndAPhotoInsteadOfAnEarlierOne() throws Exception {
        // An earlier photo of the job that is still on the phone.
        File earlier = new File(Common.FILES_PATH + "IMG_earlier.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", earlier);
        MaintenanceActivity list = openList();
        ContentValues images = new ContentValues();
        // Points job 3101 at the earlier photo in the files folder, with state "0", after the list
        // has loaded.
        images.put("job_images", "{\"images\":[{\"name\":\"IMG_earlier.jpg\",\"folderpath\":\"" + Common.FILES_PATH + "\",\"state\":\"0\"}]}");
        resolver.update(Job.getInstance().CONTENT_URI(), images, "job_uniqueid=?", new String[]{"3101"});

        // The sync has posted the jobs that wait on the tenant.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification maintenance = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Maintenance".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        String lines = Arrays.toString(maintenance.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // The notification's lines give the name and status of each job waiting on the tenant.
        assertTrue(lines, lines.contains("Shower leaking, Info Request") && lines.contains("Oven not heating, Complete"));

        // The manager's request shows first; the request bar with nothing new saves nothing.
        View root = openJob(list, "Shower leaking").getWindow().getDecorView();
        AlertDialog notes = closeNotes(root);
        assertEquals("Please send a photo of the shower base and of the hallway wall.", shadowOf(notes).getMessage().toString());
        root.findViewById(R.id.newjob_requestbar).performClick();
        // The sent column is still non-empty, so the tap left the job as sent.
        assertFalse(local("job_uniqueid", "3101", "sent").isEmpty());

        MaintenanceTabActivity form = openJob(list, "Shower leaking");
        root = form.getWindow().getDecorView();
        notes = closeNotes(root);
        ViewPager pager = root.findViewById(R.id.viewpager);

        // A new photo, and the earlier one deleted; the notes do not show again.
        pager.setCurrentItem(0);
        idle();
        root.findViewById(R.id.layout_txttakephoto).performClick();
        File photo = takePhoto(shadowOf(form).getNextStartedActivity());
        // The latest alert is still the first Notes dialog, so reopening the form after taking a
        // photo did not show the notes again.
        assertSame(notes, ShadowAlertDialog.getLatestAlertDialog());
        GridView media = root.findViewById(R.id.media_gridview);
        // Deletes the earlier photo at position 0 and confirms the dialog; the adapter then has 2
        // entries and the file is gone from the phone.
        media.getAdapter().getView(0, null, media).findViewById(R.id.media_image_delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, media.getAdapter().getCount());
        assertFalse(earlier.exists());

        pager.setCurrentItem(2);
        idle();
        ((EditText) root.findViewById(R.id.newjob_txtMoreInformation)).setText("Photo attached; the hallway wall is damp.");
        root.findViewById(R.id.newjob_requestbar).performClick();
        idle();
        SyncHost.runRequestedSyncs();

        JsonObject stored = storedJob("3101");
        assertEquals("submitted", stored.get("job_status").getAsString());
        assertEquals("Photo attached; the hallway wall is damp.", stored.get("job_details_comment").getAsString());
        assertEquals("2026-12-08 09:15:00", stored.get("request_date").getAsString());
        // The zip for job 3101 holds only the new photo, not the deleted one.
        assertEquals(Arrays.asList(photo.getName()), zipEntries("3101.zip"));
        assertEquals("submitted", local("job_uniqueid", "3101", "job_status"));
    }

    @Test
    public void feedbackOnACompletedJobIsSentAndComesBack() throws Exception {
        MaintenanceTabActivity form = openJob(openList(), "Oven not heating");
        View root = form.getWindow().getDecorView();
        // Opening a completed job shows the feedback dialog; thumbs up moves the form to page 2,
        // which is labelled Feedback.
        ShadowDialog.getLatestDialog().findViewById(R.id.feedback_thumbUpLayout).performClick();
        idle();
        assertEquals(2, ((ViewPager) root.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Feedback", ((TextView) root.findViewById(R.id.newjob_lblMoreInformation)).getText().toString());
        root.findViewById(R.id.newjob_requestbar).performClick();
        idle();
        assertTrue(form.isFinishing());

        SyncHost.runRequestedSyncs();

        // The portal stores "y" as the feedback, and the sync writes the same value to the local
        // row.
        assertEquals("y", storedJob("3102").get("tenant_feedback").getAsString());
        assertEquals("y", local("job_uniqueid", "3102", "tenant_feedback"));
    }

    @Test
    public void propertyWithMaintenanceDisabledEmailsTheManager() throws Exception {
        synchronized (portal.store()) {
            // The flag is set on the portal's property before login, so the property syncs with
            // maintenance disabled.
            portal.store().getAsJsonArray("properties").get(0).getAsJsonObject().addProperty("maintenance_disabled", 1);
        }
        MaintenanceTabActivity form = Robolectric.buildActivity(MaintenanceTabActivity.class, tapTile(0)).setup().get();
        idle();

        Intent email = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // With maintenance disabled, the emergency tile opens an email to the property manager
        // instead of the request form.
        assertEquals("mailto:sydney.pm@example.com", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("Emergency Maintenance request for"));
        // The camera does not open.
        for (Intent next; (next = shadowOf(form).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).contains("CameraActivity"));
        }
    }
}
