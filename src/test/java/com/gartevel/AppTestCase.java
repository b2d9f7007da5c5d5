package com.gartevel;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.gartevel.activities.MainActivity;
import com.gartevel.activities.WelcomeActivity;
import com.gartevel.clients.AuthClientImpl;
import com.gartevel.clients.CleanupClientImpl;
import com.gartevel.clients.MatchesClientImpl;
import com.gartevel.clients.ProfileClientImpl;
import com.gartevel.clients.UsersClientImpl;
import com.gartevel.clients.VenuesClientImpl;
import com.gartevel.config.Config;
import com.gartevel.proxy.Proxy;
import com.gartevel.proxy.SettingsProxy;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in, which listens on the port the build
 * reserved (the app's settings point there). Robolectric creates the Application anew for each
 * test in one JVM, so what it sets once per process is reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static BackendServer server;

    @Before
    public void startBackend() throws Exception {
        if (server == null) {
            server = BackendServer.start(Integer.getInteger("stubserver.port"));
        }
    }

    @After
    public void resetProcessState() throws Exception {
        Config.CURRENT_USER = null;
        Config.CURRENT_AUTH_TOKEN = "";
        Config.USER_TYPE = null;
        Proxy.resetAll();
        SettingsProxy.FirstActions.quickSave = new int[4];
        // Facebook's current token, and the broadcasts that reach the token trackers of earlier
        // tests' activities
        setStatic(Class.forName("com.facebook.AccessTokenManager"), "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(Config.class, "calendar", null);
        setStatic(Picasso.class, "singleton", null);
        // the clients keep the Application their error handler (401 -> sign in) was built with
        setStatic(AuthClientImpl.class, "sAuthClient", null);
        setStatic(CleanupClientImpl.class, "sCleanupClient", null);
        setStatic(MatchesClientImpl.class, "sMatchesClient", null);
        setStatic(ProfileClientImpl.class, "sProfileClient", null);
        setStatic(UsersClientImpl.class, "sUserClient", null);
        setStatic(VenuesClientImpl.class, "sVenuesClient", null);
    }

    /**
     * Signs in as the app does with a stored Facebook token (the backend stand-in signs in the
     * user holding it, creating one on first use) and starts the MainActivity WelcomeActivity opens.
     */
    protected static ActivityController<MainActivity> signIn(String facebookToken) throws Exception {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        AccessToken.setCurrentAccessToken(new AccessToken(facebookToken,
                RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id), "100",
                Collections.singletonList("public_profile"), null, null, null, null));
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        final WelcomeActivity welcome = controller.get();
        waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // WelcomeActivity finished itself; destroyed as the system would, its Facebook token
        // tracker stops and can't sign in again when a later test sets a token.
        controller.pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Matches the two users on the backend stand-in: each likes the other. */
    protected static void match(String userId, String otherId) {
        server.getStore().like(otherId, userId);
        server.getStore().like(userId, otherId);
    }

    /** The phone's last known location, which MainActivity sends when it starts. */
    protected static void setLastKnownLocation(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds: the clients' HTTP calls run on background
     * threads and post their callbacks to it. Its clock moves on too, for what is posted delayed
     * (Picasso's batched results among them).
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
