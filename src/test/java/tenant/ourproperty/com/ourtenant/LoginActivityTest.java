package tenant.ourproperty.com.ourtenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Client;

/**
 * LoginActivity against a local "token" server: a refused login shows the server's message, and
 * an accepted one stores the client row and the user id and opens the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final String defaultServer = ApiEndPoint.SERVER;
    private HttpServer server;
    private String requestBody;
    private int status;
    private String answer;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/token", exchange -> {
            requestBody = read(exchange.getRequestBody());
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ApiEndPoint.SERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        ApiEndPoint.SERVER = defaultServer;
    }

    @Test
    public void refusedLoginShowsTheServersMessage() throws Exception {
        status = 400;
        answer = "{\"error\":\"invalid_grant\",\"error_description\":\"The user credentials were incorrect.\"}";

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "ann@example.com", "wrong");
        TextView message = activity.findViewById(R.id.login_lblMessage);
        waitUntil(() -> message.getText().length() > 0);

        assertEquals("The user credentials were incorrect.", message.getText().toString());
        assertEquals(0, Common.getUserid(activity));
        JSONObject sent = new JSONObject(requestBody);
        assertEquals("password", sent.getString("grant_type"));
        assertEquals("ann@example.com", sent.getString("username"));
        assertEquals("wrong", sent.getString("password"));
    }

    @Test
    public void acceptedLoginStoresTheClientRowAndOpensHome() {
        status = 200;
        answer = "{\"id\":42,\"client_id\":\"cid-42\",\"client_secret\":\"secret-42\","
                + "\"access_token\":\"tok\",\"expires_in\":3600,\"custom_password\":\"1\"}";
        Common.IS_CUSTOM_PASSWORD = false;

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "ann@example.com", "secret");
        waitUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("tenant.ourproperty.com.ourtenant.MainActivity_new", next.getComponent().getClassName());
        assertEquals(42, Common.getUserid(activity));
        assertEquals(42, Common.user_id);
        assertTrue(Common.IS_CUSTOM_PASSWORD);

        Client client = Client.getInstance();
        Cursor cursor = activity.getContentResolver().query(client.CONTENT_URI(), client.PROJECTION(), null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(42, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        assertEquals("cid-42", cursor.getString(cursor.getColumnIndexOrThrow("client_id")));
        assertEquals("secret-42", cursor.getString(cursor.getColumnIndexOrThrow("client_secret")));
        cursor.close();

        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1, AccountManager.get(context).getAccountsByType(SyncUtils.ACCOUNT_TYPE).length);
    }

    @Test
    public void arrivalFromLogoutShowsANote() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("FORCE_LOGOUT", "1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        TextView message = activity.findViewById(R.id.login_lblMessage);
        assertEquals(activity.getString(R.string.login_logged_out), message.getText().toString());
    }

    private static void login(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_txtEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.login_txtPassword)).setText(password);
        activity.findViewById(R.id.login_btnLogin).performClick();
    }

    /**
     * Runs the main looper until the condition holds (the AsyncTask's result arrives there).
     */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
