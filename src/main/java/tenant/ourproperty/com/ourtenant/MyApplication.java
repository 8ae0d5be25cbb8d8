/*
 * Sets up app-wide state once per process in onCreate, which runs before any activity starts, and
 * exposes that state through static fields and instance members. The static context and mResources
 * let code without a Context reach the app. The locale is chosen from the stored user's language
 * and applied by initLocale, which is public and can be called again later. A lifecycle callback
 * tracks the foreground activity, and the image and string caches are cleared separately.
 */
package tenant.ourproperty.com.ourtenant;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.LruCache;

import com.androidnetworking.AndroidNetworking;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import io.intercom.android.sdk.Intercom;

import java.util.Locale;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.NetworkMonitor;
import tenant.ourproperty.com.ourtenant.jobscheduler.JobSchedulerService;
import tenant.ourproperty.com.ourtenant.models.User;

/**
 * The application object. It holds the application context and resources for code that has no
 * Context of its own, the app locale, the image and string caches, and the resumed activity. At
 * start it sets up networking, Firebase, the support chat, the network monitor, the stored user's
 * language and the periodic sync job.
 */
public class MyApplication extends Application {
    /**
     * Set at the start of onCreate, so they are null until the application object has been
     * created.
     */
    public static Context context;
    public static Resources mResources;

    /**
     * The app's language. Locale("") is English, the default until initLocale is called.
     */
    public Locale locale = new Locale("");

    /**
     * Memory cache of the images Picasso loads; one eighth of the heap.
     */
    public com.squareup.picasso.LruCache picassoLruCache =
            new com.squareup.picasso.LruCache((int) (Runtime.getRuntime().maxMemory() / 8));

    /**
     * Cache of text values keyed by text.
     */
    public LruCache<String, String> stringLruCache = new LruCache<>(100);

    private Activity currentActivity;

    /**
     * Id of the periodic sync job, and its period: the shortest JobScheduler allows (15 minutes).
     */
    private static final int SYNC_JOB_ID = 1;
    /**
     * 15 * 60 * 1000 is 900000 ms; the product fits in an int before it is widened to long.
     */
    private static final long SYNC_JOB_PERIOD = 15 * 60 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        mResources = getResources();
        // Ends with a slash so that callers can append a file name directly.
        Common.FILES_PATH = getFilesDir().getPath() + "/";
        // Registered first, so the first activity's resume is already tracked.
        registerActivityLifecycleCallbacks(new CurrentActivityCallbacks());

        AndroidNetworking.initialize(context);
        // Push tokens (FirebaseInstanceId) need the default FirebaseApp. These ids are local
        // placeholders: no Google project stands behind them.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setApiKey("local-placeholder-api-key")
                    .setProjectId("ourtenant-local")
                    .build());
        }
        Intercom.initialize(this, "local-placeholder-api-key", "local-placeholder-app-id");
        new NetworkMonitor(this);

        // The stored user's language, so that the first screen is already built in it.
        Common.APP_LANGUAGE = "";
        int userId = Common.getUserid(this);
        // A user id of 0 is treated as no stored user. No user is then loaded, and the language
        // stays "".
        if (userId != 0) {
            User user = User.getInstance();
            user.load(this, userId);
            Common.APP_LANGUAGE = user.getShortLanguageName(Common.cstring(user.language));
        }
        initLocale(Common.APP_LANGUAGE);

        // A sync now and then (JobSchedulerService) whenever any network is there.
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling under the same SYNC_JOB_ID replaces the pending job, so each process start
        // leaves one periodic job, not several.
        jobScheduler.schedule(new JobInfo.Builder(SYNC_JOB_ID, new ComponentName(this, JobSchedulerService.class))
                .setPeriodic(SYNC_JOB_PERIOD)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /**
     * True when the device has an active, connected network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network at all, hence the null check.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Switches the app to a language: "" for English, "zh" or "vi". It sets locale and the JVM
     * default, and updates the resources configuration.
     */
    public void initLocale(String shortLang) {
        locale = new Locale(shortLang);
        // setDefault also changes any formatting done with the default locale elsewhere in the
        // process.
        Locale.setDefault(locale);
        Resources resources = getResources();
        // A copy is changed and then applied with updateConfiguration. Views built earlier keep
        // the text they already have.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The activity last resumed, or null when none is in the foreground.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void clearLRUCache() {
        picassoLruCache.clear();
    }

    public void clearLRUCacheString() {
        stringLruCache.evictAll();
    }

    /**
     * Keeps currentActivity on the resumed activity.
     */
    private class CurrentActivityCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The comparison keeps a pause that arrives after another activity has resumed from
            // clearing that newer activity.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
