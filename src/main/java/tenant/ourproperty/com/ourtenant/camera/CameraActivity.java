/*
 * Photo capture for maintenance requests. On first creation it names a new JPEG in
 * Common.FILES_PATH and lets the camera app write into it through a FileProvider URI. It then
 * waits for the result. The name is kept in the saved state, so a recreated screen still knows
 * which file the camera filled. onActivityResult either broadcasts the file for the photo gallery
 * or sets the shared cancel flag, and then always closes the screen.
 */
package tenant.ourproperty.com.ourtenant.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

import general.Actions;
import tenant.ourproperty.com.ourtenant.MaintenanceTabActivity;
import tenant.ourproperty.com.ourtenant.OurTenantActivity;
import tenant.ourproperty.com.ourtenant.R;
import tenant.ourproperty.com.ourtenant.common.Common;

/**
 * Takes one photo for a maintenance request with the device's camera app, which writes it to
 * Common.FILES_PATH through the app's FileProvider. A photo is announced with ACTION_REFRESHPHTOGALLERY (IMAGE_NAME, and
 * IMAGE_PATH, the folder ending in "/"); a cancel is recorded in
 * MaintenanceTabActivity.IS_USER_CANCELLED_CAMERA. Either way the screen closes.
 */
public class CameraActivity extends OurTenantActivity {
    /**
     * Only this code's result is handled; results with other request codes are ignored.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * The file name the camera writes to; it is restored from saved state so it survives
     * recreation.
     */
    private String imageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // The camera is launched only on first creation. After a rotation or process restart the
        // request is already pending, so the name is just restored and the result still matches
        // the file.
        if (savedInstanceState == null) {
            // The current time in milliseconds gives each capture a new name of the form
            // IMG_<millis>.jpg.
            imageName = "IMG_" + System.currentTimeMillis() + ".jpg";
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority must equal the provider declared as package name plus ".files", and
            // FILES_PATH must lie in a folder that provider shares, or getUriForFile throws
            // IllegalArgumentException.
            Uri output = FileProvider.getUriForFile(this, getPackageName() + ".files", new File(Common.FILES_PATH + imageName));
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The camera app can write to the content URI only with this grant.
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(captureIntent, REQUEST_IMAGE_CAPTURE);
        } else {
            imageName = savedInstanceState.getString("IMAGE_NAME");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("IMAGE_NAME", imageName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_CAPTURE) {
            return;
        }

        if (resultCode == RESULT_OK) {
            Intent broadcastIntent = new Intent(Actions.ACTION_REFRESHPHTOGALLERY);
            broadcastIntent.putExtra("IMAGE_NAME", imageName);
            // IMAGE_PATH is the folder, ending in "/", and IMAGE_NAME is the file in it; receivers
            // join the two to find the photo.
            broadcastIntent.putExtra("IMAGE_PATH", Common.FILES_PATH);
            sendBroadcast(broadcastIntent);
        } else {
            // A static flag the maintenance screen reads; any result other than RESULT_OK counts
            // as a cancel.
            MaintenanceTabActivity.IS_USER_CANCELLED_CAMERA = true;
        }
        finish();
    }
}
