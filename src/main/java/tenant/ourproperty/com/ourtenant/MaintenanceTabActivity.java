/*
 * Sets up the maintenance form's screen. It reads the emergency flag and the SWIPE_ALERT_HIDE
 * setting into public fields, then either adds SlidingTabsFragment to the content view or finds
 * the one the fragment manager restored. Back goes through the fragment's checkForNewChanges
 * before the screen is left.
 */
package tenant.ourproperty.com.ourtenant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import slidingtab.SlidingTabsFragment;
import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Settings;

/**
 * Hosts the maintenance request form (SlidingTabsFragment): a new request, or the job of the
 * JOB_ID extra. IS_FROM_EMERGENCY="1" opens a new request as an emergency. The screen handles
 * rotation itself (configChanges in the manifest), so the form keeps its state and its
 * onConfigurationChanged runs. Back asks before discarding unsaved input.
 */
public class MaintenanceTabActivity extends OurTenantActivity {
    /**
     * True once the tenant cancelled the camera that a new form opens, so the form does not
     * open it again. CameraActivity sets it.
     */
    public static boolean IS_USER_CANCELLED_CAMERA = false;
    public boolean IS_FROM_EMERGENCY = false;

    private SlidingTabsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IS_FROM_EMERGENCY = "1".equals(getIntent().getStringExtra("IS_FROM_EMERGENCY"));

        Settings settings = Settings.getInstance();
        // settings is a shared instance, so its name is set just before load and its value is read
        // right after. Only the value "1" hides the swipe alert.
        settings.name = "SWIPE_ALERT_HIDE";
        settings.load(this);
        Common.SWIPE_ALERT_HIDE = settings.value.equals("1");

        // Only a first creation adds the fragment and resets the camera flag. After a restore the
        // fragment manager has already re-added the fragment, and adding another would stack a
        // second form.
        if (savedInstanceState == null) {
            IS_USER_CANCELLED_CAMERA = false;
            fragment = new SlidingTabsFragment();
            fragment.job_id = Common.cint(getIntent().getStringExtra("JOB_ID"));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            fragment = (SlidingTabsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment.checkForNewChanges()) {
            // Discard calls finish() rather than super.onBackPressed(). Cancel has no listener, so
            // it only closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.Discard_changes))
                    .setPositiveButton(getString(R.string.Discard), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.Cancel), null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }
}
