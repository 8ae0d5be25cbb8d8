/*
 * Each test builds LoginActivity with Robolectric, submits the form through StartApp.logIn, and
 * checks the message label, the activity started next, the user id kept by Common, the Client row
 * in the content provider and the AccountManager accounts. waitUntil is a static helper that the
 * other test classes import to wait for asynchronous results on the main looper.
 */
package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Client;

/**
 * LoginActivity against the portal's stand-in: a refused login shows the server's message, an
 * accepted one stores the client row and the user id and opens the home screen, and the support
 * password also shows the database viewer.
 */
public class LoginActivityTest extends PortalTestBase {

    @Test
    public void refusedLoginShowsTheServersMessage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StartApp.logIn(activity, EMAIL, "wrong");

        TextView message = activity.findViewById(R.id.login_lblMessage);
        assertEquals("The user credentials were incorrect.", message.getText().toString());
        assertFalse(activity.isFinishing());
        // A user id of 0 means no user was stored after the refused login.
        assertEquals(0, Common.getUserid(activity));
    }

    @Test
    public void acceptedLoginStoresTheClientRowAndOpensHome() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StartApp.logIn(activity, EMAIL, PASSWORD);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("tenant.ourproperty.com.ourtenant.MainActivity_new", next.getComponent().getClassName());
        assertEquals(TENANT_ID, Common.getUserid(activity));
        assertEquals(TENANT_ID, Common.user_id);
        // The flag stays false for an ordinary password; the support-password test expects it
        // true.
        assertFalse(Common.IS_CUSTOM_PASSWORD);

        Client client = Client.getInstance();
        Cursor cursor = activity.getContentResolver().query(client.CONTENT_URI(), client.PROJECTION(), null, null, null);
        // Exactly one client row exists after a single accepted login.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(TENANT_ID, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        assertEquals("tenant-app-501", cursor.getString(cursor.getColumnIndexOrThrow("client_id")));
        // The stored expiry reads back, so the new token counts as valid.
        client.expires_in = null;
        client.bind(cursor);
        assertTrue(client.isValid());
        cursor.close();

        Context context = RuntimeEnvironment.getApplication();
        // The accepted login leaves exactly one account of the sync type.
        assertEquals(1, AccountManager.get(context).getAccountsByType(SyncUtils.ACCOUNT_TYPE).length);
    }

    @Test
    public void supportPasswordLogsInWithTheDatabaseViewer() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StartApp.logIn(activity, EMAIL, "Support-7731");

        // With the support password the activity finishes and IS_CUSTOM_PASSWORD is set.
        assertTrue(activity.isFinishing());
        assertTrue(Common.IS_CUSTOM_PASSWORD);
    }

    @Test
    public void arrivalFromLogoutShowsANote() {
        // The FORCE_LOGOUT extra with value "1" makes the login screen open with the logged-out
        // note in its message label.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("FORCE_LOGOUT", "1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        TextView message = activity.findViewById(R.id.login_lblMessage);
        assertEquals(activity.getString(R.string.login_logged_out), message.getText().toString());
    }

    /**
     * Runs the main looper until the condition holds (the AsyncTask's result arrives there).
     */
    static void waitUntil(BooleanSupplier condition) {
        // Up to 1500 rounds, each idling the main looper and then sleeping 10 ms, so about 15
        // seconds before giving up. The sleep gives background threads time to post their results.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle and check catches a result posted during the final sleep; if the condition
        // still fails, the assertion reports "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
