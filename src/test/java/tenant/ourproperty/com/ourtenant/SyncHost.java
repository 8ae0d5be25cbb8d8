/*
 * Plays the device sync manager's part in tests. Requests shadows ContentResolver so that every
 * requestSync is kept in the static pending queue as well as in Robolectric's own record.
 * runRequestedSyncs drains that queue. For each request, runSync creates SyncService, wraps its
 * binder as an ISyncAdapter and calls startSync. startSync starts the sync under the system uid
 * and waits on a latch for onFinished, idling the main looper while it waits. Syncs requested
 * during a run join the same queue and are picked up by the same loop. The Resetter empties the
 * queue between tests.
 */
package tenant.ourproperty.com.ourtenant;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of the sync, which Android's sync manager does on a device. Robolectric only
 * records a sync request; Requests (registered in robolectric.properties) keeps each one, and
 * runRequestedSyncs runs them in turn: it binds SyncService and starts the sync through the
 * adapter's binder, then waits for the adapter to report it finished.
 */
public final class SyncHost {
    private SyncHost() {
    }

    /**
     * Runs every sync requested so far, and those that they request in turn. Returns how many ran.
     */
    public static int runRequestedSyncs() throws Exception {
        int ran = 0;
        Requests.Request request;
        // Each request is removed before it runs. A sync that requests another adds it at the
        // tail, so this loop also runs it, and the count includes it.
        while ((request = Requests.pending.poll()) != null) {
            runSync(request.account, request.authority, request.extras);
            ran++;
        }
        return ran;
    }

    private static void runSync(Account account, String authority, Bundle extras) throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter");
        // SyncService keeps its adapter in a static, which outlives a test: one made for an earlier
        // test's application is dropped, so that this test's service makes its own.
        SyncAdapter kept = ReflectionHelpers.getStaticField(SyncService.class, "sSyncAdapter");
        // A new application is created per test, so an adapter whose context is not the current
        // application belongs to an earlier test.
        if (kept != null && kept.getContext() != RuntimeEnvironment.getApplication()) {
            ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
        }
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        // The service runs in the same process, so asInterface returns the adapter's local binder
        // and calls go straight to it.
        ISyncAdapter binder = ISyncAdapter.Stub.asInterface(service.onBind(intent));
        // The adapter reports a sync finished just before its thread lets go of the account, and
        // refuses a sync started in that moment as already in progress: it is started again.
        while (startSync(binder, account, authority, extras).syncAlreadyInProgress) {
            // Waits 10 ms between attempts and keeps retrying for as long as the adapter answers
            // already in progress.
            Thread.sleep(10);
        }
    }

    /**
     * Starts the sync through the adapter's binder and waits until the adapter reports it
     * finished; returns its result.
     */
    private static SyncResult startSync(ISyncAdapter binder, Account account, String authority, Bundle extras)
            throws Exception {
        // The latch is released once, by onFinished. The one-element array lets the anonymous
        // callback hand its result back to this method.
        CountDownLatch finished = new CountDownLatch(1);
        SyncResult[] outcome = new SyncResult[1];
        // The adapter takes a sync only from the system, whose part the sync manager plays here.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        binder.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                outcome[0] = result;
                finished.countDown();
            }
        }, authority, account, extras);
        // Restores the test's own uid right after the call, so later binder checks in the test do
        // not run as the system.
        ShadowBinder.setCallingUid(Process.myUid());
        // The main looper keeps running meanwhile, so that the sync's broadcasts arrive.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        while (!finished.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the sync did not finish");
            }
        }
        // A last idle delivers what the sync posted just before it reported finished.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome[0];
    }

    /**
     * Keeps each ContentResolver.requestSync, as the sync manager queues it.
     */
    @Implements(ContentResolver.class)
    public static class Requests extends ShadowContentResolver {
        static final Queue<Request> pending = new ArrayDeque<>();

        @Implementation
        protected static void requestSync(Account account, String authority, Bundle extras) {
            // Calls through first so Robolectric's own record of the request is kept as well.
            ShadowContentResolver.requestSync(account, authority, extras);
            synchronized (pending) {
                // The Bundle copy keeps the queued extras independent of later changes the caller
                // makes to its own bundle.
                pending.add(new Request(account, authority, new Bundle(extras)));
            }
        }

        @Resetter
        public static void reset() {
            // Robolectric calls this between tests. Clearing both the queue and the parent's state
            // keeps one test's requests from running in the next.
            pending.clear();
            ShadowContentResolver.reset();
        }

        static final class Request {
            final Account account;
            final String authority;
            final Bundle extras;

            Request(Account account, String authority, Bundle extras) {
                this.account = account;
                this.authority = authority;
                this.extras = extras;
            }
        }
    }
}
