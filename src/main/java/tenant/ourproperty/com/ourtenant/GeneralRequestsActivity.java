/*
 * onCreate sets up the list, whose binder swaps the sent column for a waiting label or the
 * request's status, then fills the property spinner and wires Save. saveRequest checks the title,
 * builds the row values and inserts them through the content resolver, then clears the form and
 * asks for a sync. onCreateLoader supplies the user's rows, reading the user id from
 * Common.getUserid on each load.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.Requests;

/**
 * The current tenant's general requests (user_id), newest first, with a form for a new one:
 * property, title and description. A saved request has an empty sent, so the next sync's
 * Requests.submitGeneralRequest uploads it; saving asks for that sync.
 */
public class GeneralRequestsActivity extends TenantListActivity {
    private SimpleCursorAdapter adapter;
    private Spinner ddlProperty;
    private EditText txtTitle;
    private EditText txtDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Property.loadUserProperty reads the user from Common.user_id.
        Common.user_id = Common.getUserid(getApplicationContext());

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{Requests.COLUMN_NAME_TITLE, Requests.COLUMN_NAME_SENT},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Other columns return false and keep the adapter's plain text binding, which
                // shows the title.
                if (columnIndex != cursor.getColumnIndexOrThrow(Requests.COLUMN_NAME_SENT)) {
                    return false;
                }
                // A null or empty sent means the request is not uploaded yet. Once it is sent, the
                // second line shows the status column instead.
                if (Common.cstring(cursor.getString(columnIndex)).isEmpty()) {
                    ((TextView) view).setText(R.string.screen_request_waiting);
                } else {
                    ((TextView) view).setText(Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow(Requests.COLUMN_NAME_STATUS))));
                }
                return true;
            }
        });
        showList(R.layout.activity_general_requests, R.string.screen_general_requests, adapter);

        ddlProperty = (Spinner) findViewById(R.id.generalrequests_ddlProperty);
        txtTitle = (EditText) findViewById(R.id.generalrequests_txtTitle);
        txtDescription = (EditText) findViewById(R.id.generalrequests_txtDescription);
        Property.getInstance().loadUserProperty(this, ddlProperty);

        Button btnSave = (Button) findViewById(R.id.generalrequests_btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRequest();
            }
        });
    }

    /**
     * Inserts the form as a new unsent request of the current tenant and clears the form. A
     * request without a title is not saved.
     */
    private void saveRequest() {
        String title = txtTitle.getText().toString().trim();
        // A blank or spaces-only title stops here with an error on the field, so nothing is
        // inserted and no sync runs.
        if (title.isEmpty()) {
            txtTitle.setError(getString(R.string.request_title));
            return;
        }
        int userId = Common.getUserid(getApplicationContext());
        // With no property selected, as when the spinner is empty, property_id is stored as 0.
        // Otherwise the selected row's adapter id is stored.
        long propertyId = ddlProperty.getSelectedItemPosition() == AdapterView.INVALID_POSITION ? 0 : ddlProperty.getSelectedItemId();
        // One timestamp feeds both created and the unique id, so the two always agree.
        String created = Common.getCurrentDateTime();

        ContentValues values = new ContentValues();
        // The unique id is the MD5 hex of "user-property-created-title", for example
        // 12-3-created-Leak. The same four values always give the same 32-character id.
        values.put(Requests.COLUMN_NAME_REQUEST_UNIQUEID, ApiEndPoint.md5(userId + "-" + propertyId + "-" + created + "-" + title));
        values.put(Requests.COLUMN_NAME_USER_ID, userId);
        values.put(Requests.COLUMN_NAME_PROPERTY_ID, propertyId);
        values.put(Requests.COLUMN_NAME_TITLE, title);
        values.put(Requests.COLUMN_NAME_DESCRIPTION, txtDescription.getText().toString().trim());
        values.put(Requests.COLUMN_NAME_CREATED, created);
        // An empty sent marks the row as not uploaded, which both the waiting label and the upload
        // depend on.
        values.put(Requests.COLUMN_NAME_SENT, "");
        getContentResolver().insert(Requests.getInstance().CONTENT_URI(), values);

        txtTitle.setText("");
        txtDescription.setText("");
        Toast.makeText(this, R.string.request_saved, Toast.LENGTH_SHORT).show();
        // The sync is asked for after the insert has returned, so the new row is already stored
        // when the sync runs.
        SyncUtils.TriggerRefresh();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Requests requests = Requests.getInstance();
        return new CursorLoader(this, requests.CONTENT_URI(), requests.PROJECTION(),
                Requests.COLUMN_NAME_USER_ID + "=?",
                new String[]{String.valueOf(Common.getUserid(getApplicationContext()))},
                Requests.COLUMN_NAME_ID + " desc");
    }
}
