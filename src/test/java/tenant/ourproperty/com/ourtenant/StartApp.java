/*
 * A single JUnit test that follows the app's start-up chain. It resolves the launcher activity
 * through the package manager. It then builds each screen from the intent the previous screen
 * started, and for each screen it idles the main looper, logs in when asked, tears down finished
 * screens and runs the queued syncs, until a screen starts nothing more. On the last screen it
 * waits for pending loads, prints the visible texts depth-first, and draws the decor view into a
 * bitmap saved as a PNG. logIn is shared with PortalTestBase.
 */
package tenant.ourproperty.com.ourtenant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the program on Robolectric, the Android host here, as a launcher would: the activity of
 * the MAIN/LAUNCHER intent, then each screen it starts at once, running the syncs the app asks
 * for as the sync manager would (SyncHost). A screen that finishes is destroyed, as the system
 * does. With the settings ourtenant.email and ourtenant.password it logs in on the login screen
 * as a user would. Once the last screen's loaders have answered, it prints the texts on that
 * screen and saves a screenshot to target/screenshot.png. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setPackage limits resolution to this app's own launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // With the resolved component set, the same intent becomes the explicit intent the first
        // screen receives.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The login step runs only when both properties are set. If either is missing, the login
        // screen is left as it opens.
        String email = System.getProperty("ourtenant.email");
        String password = System.getProperty("ourtenant.password");
        Activity activity = null;
        // The loop ends when a screen started nothing, which is when getNextStartedActivity
        // returns null.
        while (intent != null) {
            // The class is loaded from the intent's component name, so the chain follows only
            // intents that name their target class.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            activity = controller.get();
            // Runs what the screen posted during creation and resume before the screen is checked
            // for login or finishing.
            shadowOf(Looper.getMainLooper()).idle();
            if (activity instanceof LoginActivity && email != null && password != null) {
                logIn((LoginActivity) activity, email, password);
            }
            // A finished screen's loaders would otherwise go on answering, e.g. the first
            // dashboard's counts for nobody into the counts the next dashboard shows.
            if (activity.isFinishing()) {
                // Takes the finishing screen through pause, stop and destroy in the order the
                // system would.
                controller.pause().stop().destroy();
            }
            // Syncs run before the next screen is built, so data a screen asked for is in the
            // database when its successor loads.
            SyncHost.runRequestedSyncs();
            // Takes the oldest started intent not yet read. If a screen starts several, only the
            // first continues the chain.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        waitForLoaders();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes the drawing
        // below produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Types the email and password into the login form and taps Log in, as a user would, then
     * waits for the server's answer: the next screen, or a message on this one.
     */
    static void logIn(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_txtEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.login_txtPassword)).setText(password);
        activity.findViewById(R.id.login_btnLogin).performClick();
        TextView message = activity.findViewById(R.id.login_lblMessage);
        // Either outcome ends the wait: a successful login finishes the screen, and a failed one
        // puts text in the message label.
        LoginActivityTest.waitUntil(() -> activity.isFinishing() || message.getText().length() > 0);
    }

    /**
     * Lets the screen's pending work land: waits until the loaders' loads (run on AsyncTask's
     * pool) have answered and the main looper has nothing left to run.
     */
    private static void waitForLoaders() {
        // The cast holds because Android's AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three conditions must hold at once. A load that has just finished still has its
        // result posted to the main looper, so an empty pool alone is not enough.
        LoginActivityTest.waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void printTexts(View view) {
        // A hidden view ends the descent, so its children are never printed even if they are
        // marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so blank inputs still show what they are
            // for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        // Children are visited in index order, so the printed order follows the layout tree
        // depth-first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
