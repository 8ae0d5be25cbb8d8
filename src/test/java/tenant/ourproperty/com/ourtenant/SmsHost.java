/*
 * Overrides only getSubscriptionId on SmsManager, so the platform's own message splitting can run
 * on Robolectric. Recording of sends and the rest of the behavior come from ShadowSmsManager.
 */
package tenant.ourproperty.com.ourtenant;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stands in for the phone's SMS service on Robolectric, the Android host here: it answers which
 * subscription sends the messages, so that SmsManager's own divideMessage splits a text, while
 * ShadowSmsManager records what is sent. Registered for every run in robolectric.properties.
 */
@Implements(SmsManager.class)
public class SmsHost extends ShadowSmsManager {
    /** The phone's one SIM. */
    static final int SUBSCRIPTION_ID = 1;

    @Implementation
    protected int getSubscriptionId() {
        // Every SmsManager gets the same fixed id.
        return SUBSCRIPTION_ID;
    }
}
