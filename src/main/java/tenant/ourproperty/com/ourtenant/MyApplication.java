package tenant.ourproperty.com.ourtenant;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.LruCache;

import java.util.Locale;

/**
 * The application object. It holds the application context and resources for code that has no
 * Context of its own, the app locale, the image and string caches, and the resumed activity.
 */
public class MyApplication extends Application {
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

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        mResources = getResources();
        tenant.ourproperty.com.ourtenant.common.Common.FILES_PATH = getFilesDir().getPath() + "/";
        registerActivityLifecycleCallbacks(new CurrentActivityCallbacks());
    }

    /**
     * True when the device has an active, connected network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Switches the app to a language: "" for English, "zh" or "vi". It sets locale and the JVM
     * default, and updates the resources configuration.
     */
    public void initLocale(String shortLang) {
        locale = new Locale(shortLang);
        Locale.setDefault(locale);
        Resources resources = getResources();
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
