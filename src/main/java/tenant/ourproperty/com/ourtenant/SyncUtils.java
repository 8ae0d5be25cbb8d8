/*
 * Starts sync runs for the app's one sync account. CreateSyncAccount must run first: it adds the
 * account and turns on sync for Model.CONTENT_AUTHORITY. The two request methods then queue
 * immediate manual runs against that account. getAccount rebuilds the account from the app name
 * and ACCOUNT_TYPE each time, so it matches the account that CreateSyncAccount added.
 */
package tenant.ourproperty.com.ourtenant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import tenant.ourproperty.com.ourtenant.models.Model;

/**
 * Starts the sync adapter. The app has one sync account, named by R.string.app_name, and every
 * request goes to Model.CONTENT_AUTHORITY.
 */
public class SyncUtils {
    /**
     * The account type must match the one declared for the app's authenticator, or the sync
     * manager can't find the account.
     */
    public static final String ACCOUNT_TYPE = "tenant.ourproperty.com.ourtenant.account";

    /**
     * The app's sync account.
     */
    private static Account getAccount() {
        return new Account(MyApplication.context.getString(R.string.app_name), ACCOUNT_TYPE);
    }

    /**
     * Adds the sync account to the device if it is not there yet, and marks it syncable with
     * automatic sync on.
     */
    public static void CreateSyncAccount(Context context) {
        // The name and type must match getAccount exactly, or later sync requests go to a
        // different account.
        Account account = new Account(context.getString(R.string.app_name), ACCOUNT_TYPE);
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists. The result is not
        // checked, so calling this on every start is harmless, and the syncable settings below are
        // still applied.
        accountManager.addAccountExplicitly(account, null, null);
        ContentResolver.setIsSyncable(account, Model.CONTENT_AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, Model.CONTENT_AUTHORITY, true);
    }

    /**
     * Asks for a full sync now: submits, then fetches.
     */
    public static void TriggerRefresh() {
        Bundle extras = new Bundle();
        // MANUAL makes the sync manager run the request even if automatic sync is off or a
        // back-off is pending. EXPEDITED puts it ahead of other queued syncs.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(getAccount(), Model.CONTENT_AUTHORITY, extras);
    }

    /**
     * Asks for a sync run that only makes sure a valid access token is held.
     */
    public static void FetchAccessToken() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // This extra is the only thing that sets this request apart from TriggerRefresh, so the
        // sync side has to check it to run just the token step.
        extras.putBoolean("FETCH_ACCESS_TOKEN", true);
        ContentResolver.requestSync(getAccount(), Model.CONTENT_AUTHORITY, extras);
    }
}
