/*
 * Each test logs in and syncs through logInAndSync, keeps the returned dashboard in main, and
 * opens a list screen with open. That helper taps the tile, builds the activity the tap started
 * from its recorded intent, and waits until the list has rows. text and badge read what the
 * adapters render by building fresh row and tile views. The request, notification and job tests
 * then check the portal's JSON store, the NotificationManager's shadow, or the count that
 * SyncHost.runRequestedSyncs returns. open and badge read the grid from main, so main must be set
 * before they are called.
 */
package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tenant.ourproperty.com.ourtenant.LoginActivityTest.waitUntil;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

/**
 * The dashboard's list screens over the rows the first sync brings from the portal's stand-in,
 * opened from their tiles; a general request's way to the portal and back; and the background
 * work: the inbox notifications of the sync, and the scheduled job's sync.
 */
public class ListsTest extends PortalTestBase {
    /**
     * Adapter positions of the dashboard tiles. open and badge use each one both as the adapter
     * position and as the click position, so they must follow the grid's order.
     */
    private static final int LEASE = 3, INSPECTIONS = 4, ENTRY_NOTICES = 5, GENERAL_REQUESTS = 6, CLEANING_LISTS = 7,
            INVOICE = 8;

    /**
     * Assigned at the start of each test that calls open or badge; both helpers look up the grid
     * through it.
     */
    private MainActivity_new main;

    /**
     * Taps the dashboard tile and opens the screen it starts, with its list loaded.
     */
    private ListView open(int tile) {
        GridView grid = main.findViewById(R.id.mainmenu_gridview);
        // The grid's adapter arrives after the activity is set up, so the helper idles the main
        // looper until it exists; getView would fail on a null adapter.
        waitUntil(() -> grid.getAdapter() != null);
        // The click goes through the grid's item listener with id 0. Robolectric records the
        // activity it starts instead of launching it, which is why the next line can read the
        // intent.
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> screen;
        try {
            // Resolving the started class by name lets one helper serve every tile; a class that
            // cannot be loaded fails the test as an AssertionError.
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The screen is built with the very intent the tap produced, so it sees the same extras;
        // every screen opened this way must have a list with the id tenantlist_list.
        ListView list = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.tenantlist_list);
        // The rows load after setup, so this waits for at least one row; a screen that stays empty
        // times out here rather than reaching a count assertion.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static String text(ListView list, int position, int id) {
        // Builds a new row view with no recycled view and reads the TextView with the given id,
        // typically text1 or text2 of a two-line row.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private String badge(int tile) {
        GridView grid = main.findViewById(R.id.mainmenu_gridview);
        // A freshly built tile view reflects the adapter's current data, so repeated calls see the
        // badge change after a list is marked seen.
        return ((TextView) grid.getAdapter().getView(tile, null, grid).findViewById(R.id.mainmenu_lblcount)).getText().toString();
    }

    @Test
    public void listScreensShowTheSyncedRowsAndAnInspectionOpensItsReport() throws Exception {
        main = logInAndSync();

        ListView notices = open(ENTRY_NOTICES);
        assertEquals(2, notices.getAdapter().getCount());
        assertEquals("Routine Inspection", text(notices, 0, android.R.id.text1));
        ListView invoices = open(INVOICE);
        assertEquals(2, invoices.getAdapter().getCount());
        assertEquals("Due 2026-12-01 00:00:00: $184.6", text(invoices, 0, android.R.id.text2));
        ListView leases = open(LEASE);
        assertEquals(2, leases.getAdapter().getCount());
        assertEquals("88 Lygon Street, Brunswick East", text(leases, 1, android.R.id.text1));

        ListView inspections = open(INSPECTIONS);
        assertEquals(4, inspections.getAdapter().getCount());
        assertEquals("2030-01-14", text(inspections, 0, android.R.id.text2));
        // Only a row that has a report adds the tap hint to its second line; row 0 shows the bare
        // date. Tapping row 1 must then open that report as an ACTION_VIEW intent.
        assertEquals("2026-11-03 - tap for the report", text(inspections, 1, android.R.id.text2));
        inspections.performItemClick(inspections.getAdapter().getView(1, null, inspections), 1, 0);
        // The list's context is the screen activity, so that screen's shadow is the one that
        // records the started intent.
        Intent report = shadowOf((Activity) inspections.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals("https://portal.example/files/inspections/4102.pdf", report.getDataString());
    }

    @Test
    public void openingACleaningListMarksItSeenAndTheBadgeDrops() throws Exception {
        main = logInAndSync();
        ListView lists = open(CLEANING_LISTS);
        assertEquals("2", badge(CLEANING_LISTS));
        assertEquals(2, lists.getAdapter().getCount());

        // Unlike the other clicks, this one passes the adapter's own item id for the row.
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, lists.getAdapter().getItemId(0));
        Intent view = shadowOf((Activity) lists.getContext()).getNextStartedActivity();
        assertEquals("https://portal.example/files/cleaning/4102-cleaning-list.pdf", view.getDataString());
        // Marking the row seen completes after the click, so the test waits for row 0's text to
        // change. Row 1 still reads New, showing that only the tapped row changed.
        waitUntil(() -> text(lists, 0, android.R.id.text2).startsWith("Seen "));
        assertEquals("New", text(lists, 1, android.R.id.text2));
        // The badge counts unseen lists: 2 before the tap, and 1 once a single list has been seen.
        waitUntil(() -> "1".equals(badge(CLEANING_LISTS)));
    }

    @Test
    public void newGeneralRequestGoesToThePortalAndComesBackWithItsStatus() throws Exception {
        main = logInAndSync();
        ListView requests = open(GENERAL_REQUESTS);
        assertEquals(2, requests.getAdapter().getCount());
        Activity screen = (Activity) requests.getContext();
        ((EditText) screen.findViewById(R.id.generalrequests_txtTitle)).setText("Spare key");
        ((EditText) screen.findViewById(R.id.generalrequests_txtDescription)).setText("Please send a spare key.");
        // Saving adds the request locally before any sync, so the count goes from 2 to 3 and the
        // new row comes first with the waiting text.
        screen.findViewById(R.id.generalrequests_btnSave).performClick();
        waitUntil(() -> requests.getAdapter().getCount() == 3);
        assertEquals(screen.getString(R.string.screen_request_waiting), text(requests, 0, android.R.id.text2));

        // Runs the sync the save asked for; only after it does the portal's store hold the new
        // row.
        SyncHost.runRequestedSyncs();
        // Every read and write of the store in these tests holds the store object's monitor, so
        // this read never overlaps another holder of that lock.
        synchronized (portal.store()) {
            JsonObject stored = null;
            for (JsonElement row : portal.store().getAsJsonArray("requests")) {
                // Keeps the last row with the title; if no row matches, stored stays null and the
                // next assertion fails the test.
                if (row.getAsJsonObject().get("title").getAsString().equals("Spare key")) {
                    stored = row.getAsJsonObject();
                }
            }
            assertEquals("Please send a spare key.", stored.get("description").getAsString());
            assertEquals(TENANT_ID, stored.get("user_id").getAsLong());
        }
        // The status comes back from the portal through the sync, replacing the waiting text with
        // Received.
        waitUntil(() -> "Received".equals(text(requests, 0, android.R.id.text2)));
    }

    private static Set<String> notificationTitles(NotificationManager manager) {
        // A TreeSet collapses several notifications with the same title into one entry.
        Set<String> titles = new TreeSet<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        return titles;
    }

    /**
     * Has the portal send the tenant's arrears again, with these days owed on property 1202, and
     * runs the sync.
     */
    private Set<String> resendArrears(NotificationManager manager, int daysOwed, String modified) throws Exception {
        // Cancelling first means the returned titles come only from the sync this call runs.
        manager.cancelAll();
        synchronized (portal.store()) {
            for (JsonElement arrear : portal.store().getAsJsonArray("arrears")) {
                JsonObject row = arrear.getAsJsonObject();
                // Each call passes a later modified value to every arrears row, so the rows count
                // as changed since the last sync. Only the row for property 1202 also gets the new
                // days owed.
                row.addProperty("modified", modified);
                if (row.get("property_id").getAsInt() == 1202) {
                    row.addProperty("days_owed", daysOwed);
                }
            }
        }
        // TriggerRefresh asks for a sync and runRequestedSyncs runs it on this thread, so the
        // notifications are posted before the titles are read.
        SyncUtils.TriggerRefresh();
        SyncHost.runRequestedSyncs();
        return notificationTitles(manager);
    }

    @Test
    public void syncPostsTheInboxNotificationsOfThePortalsData() throws Exception {
        logInAndSync();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Set.of("Arrear", "Cleaning List", "Entry Notices", "Inspections", "Invoice Due", "Maintenance"),
                notificationTitles(manager));
        // Arrears sent again: the same days owed post no Arrear notification, changed ones do.
        assertFalse(resendArrears(manager, 4, "2030-01-01 00:00:00").contains("Arrear"));
        // Changing the days owed from 4 to 6 makes the same resent row post an Arrear notification
        // again.
        assertTrue(resendArrears(manager, 6, "2030-01-02 00:00:00").contains("Arrear"));
    }

    @Test
    public void scheduledJobAsksForASync() throws Exception {
        logInAndSync();
        synchronized (portal.store()) {
            // Clearing last_synced lets the test see the job's sync write a fresh timestamp.
            portal.store().getAsJsonArray("tenants").get(0).getAsJsonObject().addProperty("last_synced", "");
        }
        Context context = RuntimeEnvironment.getApplication();
        // The first pending job, scheduled during logInAndSync, must be periodic.
        JobInfo job = context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic());
        JobService service = Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        // The service's onStartJob is called directly with null parameters; it only asks for a
        // sync, which the next line runs and counts as exactly one.
        service.onStartJob(null);

        assertEquals(1, SyncHost.runRequestedSyncs());
        synchronized (portal.store()) {
            // A value starting with "20" shows that a year-led timestamp replaced the empty
            // string.
            assertTrue(portal.store().getAsJsonArray("tenants").get(0).getAsJsonObject().get("last_synced").getAsString()
                    .startsWith("20"));
        }
    }
}
