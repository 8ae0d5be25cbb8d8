/*
 * Gives every portal test a fresh server and an app that talks to it. startPortal runs before each
 * test: it starts the server over the data file's store with a new temporary uploads folder, then
 * points the static ApiEndPoint.SERVER and MEDIA at the server's address. stopPortal runs after
 * the test: it stops the server and puts both statics back. Because those endpoints are shared
 * statics, this before/after pairing is what keeps one test's server address from reaching the
 * next test.
 */
package tenant.ourproperty.com.ourtenant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import portal.PortalServer;

/**
 * Base of the tests that run against the portal's stand-in: it starts on a free port with the
 * data file's store, the app is pointed at it (as its server and media host), and logInAndSync logs in as the data file's tenant
 * as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
    static final String EMAIL = "tenant@example.com";
    static final String PASSWORD = "Harbour-2026";
    static final long TENANT_ID = 501;

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    protected PortalServer portal;
    /**
     * Read when JUnit creates the test instance, which happens before startPortal overwrites the
     * statics, so stopPortal restores the value the class held.
     */
    private final String defaultServer = ApiEndPoint.SERVER;
    private final String defaultMedia = ApiEndPoint.MEDIA;

    @Before
    public void startPortal() throws Exception {
        // Port 0 gives the free port described above, so the server's real address is known only
        // through portal.url().
        portal = PortalServer.start(0, Paths.get("stubs/portal/portal-data.json"), uploads.getRoot().toPath());
        ApiEndPoint.SERVER = portal.url();
        ApiEndPoint.MEDIA = portal.url();
    }

    @After
    public void stopPortal() {
        portal.stop();
        ApiEndPoint.SERVER = defaultServer;
        ApiEndPoint.MEDIA = defaultMedia;
    }

    /**
     * Logs in on the login screen with the tenant's email and password, opens the dashboard as
     * the login does, and runs the syncs it asks for.
     */
    protected MainActivity_new logInAndSync() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StartApp.logIn(login, EMAIL, PASSWORD);
        // The dashboard is built directly, not taken from the login's started intent. Syncs run
        // only after it is set up, so the requests it makes while starting are already queued.
        MainActivity_new main = Robolectric.buildActivity(MainActivity_new.class).setup().get();
        SyncHost.runRequestedSyncs();
        return main;
    }
}
