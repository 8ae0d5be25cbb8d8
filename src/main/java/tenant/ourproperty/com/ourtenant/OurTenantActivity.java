package tenant.ourproperty.com.ourtenant;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base class of the app's screens. It adds nothing of its own to AppCompatActivity.
 */
public class OurTenantActivity extends AppCompatActivity {
}
