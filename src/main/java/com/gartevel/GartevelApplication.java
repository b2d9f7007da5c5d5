/*
 * Sets up process-wide services once, when the application starts: analytics and crash reporting,
 * the default font, an image memory cache sized from the heap, and the application context for the
 * proxy and HTTP client classes. It keeps a static flag that activities set on resume and clear on
 * pause. It also watches the VK access token, so that losing the token sends the user back to the
 * welcome screen. getDefaultTracker returns the tracker created in onCreate and builds a new one
 * only if that field is still null.
 */
package com.gartevel;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.gartevel.activities.WelcomeActivity;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;
import com.gartevel.proxy.CloudinaryProxy;
import com.gartevel.proxy.ConversationsProxy;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;
import com.yandex.metrica.YandexMetrica;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class GartevelApplication extends Application {
    /**
     * Static and unsynchronized; it holds whichever of activityResumed or activityPaused ran last,
     * not a count of visible activities.
     */
    private static boolean activityVisible;
    public GoogleAnalytics analytics;
    public Tracker mTracker;

    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            // A null new token means the session ended, so the user is sent to WelcomeActivity
            // with a short not-authorized message; a change to another non-null token is ignored.
            if (newToken == null) {
                Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                // Started from the application context, so a new task is required
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Toast.makeText(getApplicationContext(), R.string.not_authorized, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();

        ConversationsProxy.setContext(getApplicationContext());

        YandexMetrica.activate(getApplicationContext(), Config.YANDEX_METRICA_KEY);
        YandexMetrica.enableActivityAutoTracking(this);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/HelveticaNeueCyr-Light.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        Fabric.with(this, new Crashlytics());

        Config.setCalendar();

        RetrofitClient.setContext(getApplicationContext());

        Picasso p = new Picasso.Builder(this)
                .memoryCache(new LruCache(calculateMemoryCacheSize(getApplicationContext())))
                .build();
        // Picasso refuses to set a singleton once one exists, so this registration has to run
        // before anything loads images through Picasso.
        Picasso.setSingletonInstance(p);
        CloudinaryProxy.build();

        analytics = GoogleAnalytics.getInstance(this);
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        // Hits are batched and dispatched every 60 seconds; exception reporting is off on this
        // tracker, while crashes go through Crashlytics set up above.
        analytics.setLocalDispatchPeriod(60);
        mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        mTracker.enableExceptionReporting(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(true);

        // The listener is registered before the SDK is initialized, so it is already in place for
        // any token change the SDK reports afterwards.
        vkAccessTokenTracker.startTracking();
        VKSdk.initialize(getApplicationContext());
    }

    /**
     * Example: with a 64 MB memory class, 1024 * 1024 * 64 / 5 = 13421772 bytes (about 12.8 MB),
     * after integer division drops the fraction.
     */
    static int calculateMemoryCacheSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        // getLargeMemoryClass exists only from Honeycomb on, and the larger class is used only
        // when the manifest requests a large heap.
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = am.getLargeMemoryClass();
        }
        // Target ~20% of the available heap.
        return 1024 * 1024 * memoryClass / 5;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Synchronized so concurrent first calls create a single tracker; normally onCreate has
     * already set mTracker, and the tracker is then returned unchanged.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }
}
