/*
 * Binds the system account manager to an authenticator for the sync account. onCreate makes the
 * single Authenticator the service holds, and onBind hands its binder to every client, so all
 * bound clients share that one object. Every operation either returns null or throws
 * UnsupportedOperationException, because the authenticator holds no credentials of its own.
 */
package tenant.ourproperty.com.ourtenant;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The account authenticator of the app's sync account (SyncUtils.ACCOUNT_TYPE). The account only
 * carries the sync; the login and its token live in the app, so the authenticator offers nothing.
 */
public class AuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance. onBind depends on it, which holds because the system
        // runs onCreate before any onBind.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    /**
     * An authenticator with no accounts to add, tokens to give or credentials to check.
     */
    public static class Authenticator extends AbstractAccountAuthenticator {
        public Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Editing account properties is not supported; the call fails with this exception.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            // Returns no result bundle and calls nothing on the response, so an add-account
            // request gets no account from here.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
                throws NetworkErrorException {
            // Like addAccount: it returns no bundle and checks no credentials.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            // Token requests fail with this exception, so callers must not ask the account for a
            // token.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) throws NetworkErrorException {
            // Credential updates and feature checks below fail the same way.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
                throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }
    }
}
