/*
 * Keeps one SyncAdapter per process in a static field and hands its binder to the sync manager.
 * onCreate makes the adapter on first use, and onBind returns its binder, so onCreate must run
 * first.
 */
package tenant.ourproperty.com.ourtenant;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service through which Android's sync manager runs the app's SyncAdapter. One adapter
 * serves every sync.
 */
public class SyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock and null check make sure only the first service instance in the process builds
        // the adapter; later instances reuse it.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is always created before it is bound, so the adapter exists here.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
