/*
 * Drives the login flow. The button hands the trimmed email and the password to LoginTask. Its
 * background step calls the server and stores the result, and its main-thread step either opens
 * MainActivity_new or shows the returned message. The button stays disabled for the length of a
 * request and is re-enabled only on failure. A successful login leaves the client row in the
 * provider, and the user id, access token and custom-password flag in Common.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.error.ANError;

import org.json.JSONObject;

import java.util.ArrayList;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Client;
import tenant.ourproperty.com.ourtenant.models.Model;

/**
 * Login screen. It posts the email and password to the "token" call (grant_type "password"). The
 * answer is the tenant's client row (id = the tenant's user id, client_id, client_secret,
 * access_token, expires_in) plus custom_password "1" when a support password was used. The row is
 * stored, the user id and the sync account are set, and the home screen opens. A refused login
 * shows the server's message. The extra FORCE_LOGOUT="1" marks an arrival from logout.
 */
public class LoginActivity extends OurTenantActivity {
    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnLogin;
    private TextView lblMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtEmail = (EditText) findViewById(R.id.login_txtEmail);
        txtPassword = (EditText) findViewById(R.id.login_txtPassword);
        btnLogin = (Button) findViewById(R.id.login_btnLogin);
        lblMessage = (TextView) findViewById(R.id.login_lblMessage);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old message is cleared and the button disabled before the request, so a
                // second tap cannot start a second LoginTask.
                lblMessage.setText("");
                btnLogin.setEnabled(false);
                // Only the email is trimmed; the password is sent exactly as typed, spaces
                // included.
                new LoginTask().execute(txtEmail.getText().toString().trim(), txtPassword.getText().toString());
            }
        });

        showForceLogout(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An activity brought back with a new intent does not run onCreate again, so the logout
        // marker is checked here as well.
        showForceLogout(intent);
    }

    /**
     * After a logout the fields are cleared and a note says so.
     */
    private void showForceLogout(Intent intent) {
        // Comparing through "1".equals tolerates a missing extra, which reads as null.
        if ("1".equals(intent.getStringExtra("FORCE_LOGOUT"))) {
            txtEmail.setText("");
            txtPassword.setText("");
            lblMessage.setText(R.string.login_logged_out);
        }
    }

    /**
     * Sends the login off the main thread and stores its answer there too. The result is null
     * on success, otherwise the message to show.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject body = new JSONObject();
                body.put("grant_type", "password");
                body.put("username", params[0]);
                body.put("password", params[1]);

                ANResponse response = AndroidNetworking.post(ApiEndPoint.url("token"))
                        .addJSONObjectBody(body)
                        .build()
                        .executeForJSONObject();
                // On a refused or failed request nothing is stored, and the existing client row is
                // left as it was.
                if (!response.isSuccess()) {
                    return errorMessage(response.getError());
                }
                JSONObject answer = (JSONObject) response.getResult();

                // One client row: the one of the tenant who logs in.
                Client client = Client.getInstance();
                // All client rows are deleted first, so after the insert the table holds only this
                // tenant's row. If the insert then throws, the table stays empty and the exception
                // text is shown.
                getContentResolver().delete(client.CONTENT_URI(), null, null);
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                ops.add(client.BIND(ContentProviderOperation.newInsert(client.CONTENT_URI()), answer, null));
                getContentResolver().applyBatch(Model.CONTENT_AUTHORITY, ops);

                // The id is read as a long and narrowed to int, so an id above 2147483647 would
                // wrap. It is kept both through setUserid and in the static Common.user_id.
                int userId = (int) answer.getLong("id");
                Common.setUserid(getApplicationContext(), userId);
                Common.user_id = userId;
                Common.access_token = answer.getString("access_token");
                // Any custom_password value other than the string "1" leaves the flag false.
                Common.IS_CUSTOM_PASSWORD = "1".equals(Common.getJSONItem(answer, "custom_password"));
                SyncUtils.CreateSyncAccount(getApplicationContext());
                return null;
            } catch (Exception e) {
                // Every failure, from JSON, network or the provider, becomes the message. toString
                // covers exceptions without a message, so the result after a failure is never null
                // and cannot be taken for success.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

        @Override
        protected void onPostExecute(String message) {
            // This runs on the main thread, so the views can be changed here.
            if (message == null) {
                Intent intent = new Intent(LoginActivity.this, MainActivity_new.class);
                startActivity(intent);
                // finish() takes the login screen off the back stack, so Back from the home screen
                // does not return to it.
                finish();
            } else {
                lblMessage.setText(message);
                btnLogin.setEnabled(true);
            }
        }
    }

    /**
     * The server's message from a refused login: the error body's error_description, message or
     * data, else the body itself. A request that never got an answer gives its exception text.
     */
    private static String errorMessage(ANError error) {
        // A message on the error itself takes precedence over anything in the body.
        if (error.getMessage() != null) {
            return error.getMessage();
        }
        String body = Common.cstring(error.getErrorBody());
        try {
            // The keys are tried in order and the first non-empty value wins: a body with both
            // error_description and message gives error_description.
            JSONObject json = new JSONObject(body);
            for (String key : new String[]{"error_description", "message", "data"}) {
                String value = Common.getJSONItem(json, key);
                if (!value.isEmpty()) {
                    return value;
                }
            }
        } catch (Exception e) {
        }
        // A body that is not JSON, or that has none of the keys, is shown as it came.
        return body;
    }
}
