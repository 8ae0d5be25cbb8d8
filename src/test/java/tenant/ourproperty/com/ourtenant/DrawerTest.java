/*
 * Drives the logged-in dashboard under Robolectric against the test portal's JSON store and checks
 * what the drawer and the version check leave behind: the portal's record of the tenant, local
 * settings and user rows, toasts, dialogs and started activities. Each test begins with
 * logInAndSync and reads the store only while holding its monitor. It uses waitUntil wherever the
 * app's result arrives later than the call that caused it.
 */
package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tenant.ourproperty.com.ourtenant.LoginActivityTest.waitUntil;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Settings;
import tenant.ourproperty.com.ourtenant.models.User;

/**
 * The dashboard's drawer and version check against the portal's stand-in, as the data file's
 * tenant: log out, the app language sent by the next sync, the debug upload, and the version
 * popup. The device's push service is played by PushToken.
 */
@Config(shadows = DrawerTest.PushToken.class, instrumentedPackages = "com.google.firebase.iid")
public class DrawerTest extends PortalTestBase {
    /**
     * Returned by the shadow below; the logout test waits first for the app to store it and then
     * for the portal to drop it.
     */
    static final String DEVICE_TOKEN = "device-push-token-1";

    /**
     * The push token Google's service would have issued to the device.
     */
    @Implements(FirebaseInstanceId.class)
    public static class PushToken {
        @Implementation
        protected String getToken() {
            return DEVICE_TOKEN;
        }
    }

    /**
     * Every caller reads this while holding the store's monitor.
     */
    private JsonObject tenant() {
        return portal.store().getAsJsonArray("tenants").get(0).getAsJsonObject();
    }

    /**
     * Calls the activity's menu handler directly with the drawer item, as a tap on that entry
     * would.
     */
    private static void select(MainActivity_new main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    @Test
    public void logOutNeedsAConnectionThenUnregistersThePushTokenAndEndsOnTheLoginScreen() throws Exception {
        MainActivity_new main = logInAndSync();
        Context context = RuntimeEnvironment.getApplication();
        // The app keeps the token once the portal's answer has reached it.
        waitUntil(() -> DEVICE_TOKEN.equals(Common.getFirebaseToken(context)));
        // Exactly one token is registered after the login sync.
        synchronized (portal.store()) {
            assertEquals(1, tenant().getAsJsonArray("push_tokens").size());
        }

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Saved before clearing so that the second attempt can restore the same network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        select(main, R.id.drawer_logout);
        // Without a network, logout stops at a toast and the dashboard stays open.
        assertEquals(context.getString(R.string.Unable_to_log_out_Please_ensure_your_internet_connection),
                ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        select(main, R.id.drawer_logout);
        // The dashboard finishes only after the portal has dropped the token, so the test waits on
        // the store rather than on the activity.
        waitUntil(() -> {
            synchronized (portal.store()) {
                return tenant().getAsJsonArray("push_tokens").isEmpty();
            }
        });
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // After logout the user id is 0 and no sync account remains.
        assertEquals("1", next.getStringExtra("FORCE_LOGOUT"));
        assertEquals(0, Common.getUserid(context));
        assertEquals(0, AccountManager.get(context).getAccountsByType(SyncUtils.ACCOUNT_TYPE).length);
    }

    @Test
    public void languageChosenInTheDrawerRelabelsTheAppAndTheNextSyncSendsIt() throws Exception {
        MainActivity_new main = logInAndSync();
        select(main, R.id.drawer_applanguage);
        RadioButton chinese = ShadowDialog.getLatestDialog().findViewById(R.id.applanguage_rdoChinese);
        chinese.performClick();
        // Choosing Chinese finishes the dashboard; the restart below is built from the intent it
        // started.
        assertTrue(main.isFinishing());

        MainActivity_new restarted = Robolectric.buildActivity(MainActivity_new.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView gridNew = restarted.findViewById(R.id.mainmenu_gridviewnew);
        // The second tile of the new-items grid now shows the Chinese label, and the first drawer
        // item shows the version 1.0.57 in Chinese.
        assertEquals("开放看房", ((TextView) gridNew.getAdapter().getView(1, null, gridNew)
                .findViewById(R.id.mainmenu_name)).getText().toString());
        NavigationView nav = restarted.findViewById(R.id.nav_view);
        assertEquals("版本 1.0.57", nav.getMenu().getItem(0).getTitle().toString());

        // The language reaches the portal only through a sync; afterwards the tenant record holds
        // zh-CN and the local user's sent field is filled.
        SyncHost.runRequestedSyncs();
        synchronized (portal.store()) {
            assertEquals("zh-CN", tenant().get("language").getAsString());
        }
        User user = User.getInstance();
        user.load(restarted, (int) TENANT_ID);
        assertFalse(user.sent.isEmpty());
    }

    @Test
    public void debugUploadAndTheServersDebugCommandSendTheDatabase() throws Exception {
        MainActivity_new main = logInAndSync();
        select(main, R.id.drawer_debug);
        // The toast comes only after the upload finishes, so the test waits for it.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.debug_report_sent), ShadowToast.getTextOfLatestToast());

        synchronized (portal.store()) {
            // Queues a debug_report command on the tenant, so the next sync uploads a second copy.
            tenant().getAsJsonArray("commands").add(JsonParser.parseString("{\"os\":\"and\",\"type\":\"debug_report\"}"));
        }
        SyncUtils.TriggerRefresh();
        SyncHost.runRequestedSyncs();

        synchronized (portal.store()) {
            JsonArray uploads = tenant().getAsJsonArray("debug_uploads");
            assertEquals(2, uploads.size());
            for (int i = 0; i < 2; i++) {
                String file = uploads.get(i).getAsJsonObject().get("file").getAsString();
                // An SQLite database file starts with its format's name.
                byte[] bytes = Files.readAllBytes(this.uploads.getRoot().toPath().resolve("sqlite").resolve(file));
                // Compares the first 15 bytes, which is the length of that header text.
                assertEquals("SQLite format 3", new String(bytes, 0, 15, "US-ASCII"));
            }
        }
    }

    @Test
    public void forcedNewerVersionKeepsItsPopupUp() throws Exception {
        synchronized (portal.store()) {
            JsonObject version = portal.store().getAsJsonObject("android_version")
                    .getAsJsonObject(RuntimeEnvironment.getApplication().getPackageName());
            // Set before login so that the version answer from the first sync already forces an
            // update: the app is 1.0.57, which is below 1.0.58.
            version.addProperty("force_update", "1");
            version.addProperty("force_update_below", "1.0.58");
            version.add("notes", new JsonArray());
        }
        MainActivity_new main = logInAndSync();
        waitUntil(() -> popup() != null);
        Dialog popup = popup();
        assertTrue(((TextView) popup.findViewById(R.id.version_lblMessage)).getText().toString().contains("1.0.58"));
        // A forced update hides Later and ignores Back, so the popup stays until Update is taken.
        assertEquals(View.GONE, popup.findViewById(R.id.version_lblLater).getVisibility());
        popup.onBackPressed();
        assertTrue(popup.isShowing());

        popup.findViewById(R.id.version_lblUpdate).performClick();
        // Update opens the store page for this package.
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionAnswerAfterTheDashboardFinishedShowsNoPopup() throws Exception {
        logInAndSync();
        waitUntil(() -> popup() != null);
        // As if the version were never checked, the check of a dashboard that has since finished.
        Settings settings = Settings.getInstance();
        settings.name = "VERSION_UPDATE_DATE";
        settings.value = "";
        settings.save(RuntimeEnvironment.getApplication());
        // Clears the dialogs shown so far, so popup() can only find one from the new dashboard.
        ShadowDialog.reset();
        List<Runnable> held = new ArrayList<>();
        // Holds AsyncTasks instead of running them, so the version check of the new dashboard can
        // be released after that dashboard has finished.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(MainActivity_new.class).setup().get().finish();
        // Shows that the new dashboard did start background work.
        assertFalse(held.isEmpty());
        held.forEach(Runnable::run);
        waitUntil(() -> true);
        // The late answer must not open a dialog for the finished dashboard.
        assertNull(popup());
    }

    /**
     * The version popup among the dialogs shown, or null.
     */
    private static Dialog popup() {
        // Returns the first shown dialog that holds the version message view, which skips other
        // dialogs such as the language chooser.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.version_lblMessage) != null) {
                return dialog;
            }
        }
        return null;
    }
}
