/*
 * Covers the welcome screen's sign-in paths against the test server. A stored Facebook token signs
 * in and opens main with three tabs. A refused login shows the server's message. A user whose app
 * is too old is sent to the store. A stored VK token signs in. Both VK buttons start the VK login.
 * Every welcome screen opened goes into a list so that @After destroys each one. The shared server
 * state and the SDK tokens these tests change are restored in finally blocks, so later tests start
 * clean.
 */
package com.gartevel.activities;

import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.androidlib.models.UserType;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;
import com.gartevel.proxy.SettingsProxy;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestCase {

    /**
     * Each welcome controller opened here goes into this list so destroyWelcomeScreens can tear it
     * down after the test, even if the test failed.
     */
    private final List<ActivityController<WelcomeActivity>> opened = new ArrayList<>();

    @After
    public void destroyWelcomeScreens() {
        for (ActivityController<WelcomeActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void storedFacebookTokenSignsInAndOpensMainWithThreeTabs() throws Exception {
        // On the test server, the token fb-token-alex belongs to user u-alex. The sign-in must set
        // the current user, give Retrofit the same auth token and save the user in settings.
        MainActivity main = signIn("fb-token-alex").get();

        assertEquals("u-alex", Config.CURRENT_USER.getId());
        assertEquals(Config.CURRENT_AUTH_TOKEN, RetrofitClient.getAuthToken());
        assertEquals("u-alex", SettingsProxy.get().getSavedUser(main).getId());
        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabStrip().getChildCount());
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.mainViewContainer));
    }

    @Test
    public void refusedLoginShowsTheServersMessageAndTheLoginButtons() throws Exception {
        WelcomeActivity welcome = welcomeWithFacebookToken("fb-token-greg");
        View splash = welcome.findViewById(R.id.splashScreen);
        // The splash hides once the login answer has been handled, so the dialog and buttons can
        // be checked only after that.
        waitUntil(() -> splash.getVisibility() == View.GONE);

        // The alert shows the server's own refusal text.
        assertEquals("This account has been blocked",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(welcome.findViewById(R.id.fbBlueButton).isShown());
        assertTrue(welcome.findViewById(R.id.vkBlueButton).isShown());
        // After a refused login, no activity is started and no current user is set.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertNull(Config.CURRENT_USER);
    }

    @Test
    public void aUserWhoseAppIsTooOldGetsTheStoreInsteadOfMain() throws Exception {
        // A minimum version of 2 makes the server reject this app's version. The server store is
        // shared between tests, so the finally block puts it back to 1.
        server.getStore().setMinVersionCode(2);
        try {
            WelcomeActivity welcome = welcomeWithFacebookToken("fb-token-alex");
            // peekNextStartedActivity waits without consuming; getNextStartedActivity below
            // consumes. The second call returning null then shows that only the store intent was
            // started.
            waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);

            Intent store = shadowOf(welcome).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.gartevel", store.getDataString());
            assertNull(shadowOf(welcome).getNextStartedActivity());
            assertTrue(welcome.findViewById(R.id.fbBlueButton).isShown());
            assertNull(Config.CURRENT_USER);
        } finally {
            server.getStore().setMinVersionCode(1);
        }
    }

    @Test
    public void storedVkTokenSignsInWithItAndOpensMain() throws Exception {
        // A random token means the server-side check can only match the token saved by this run.
        String token = "vk-test-" + UUID.randomUUID();
        Map<String, String> params = new HashMap<>();
        params.put(VKAccessToken.ACCESS_TOKEN, token);
        params.put(VKAccessToken.USER_ID, "1");
        params.put(VKAccessToken.EXPIRES_IN, "0");
        // The token is saved before the welcome screen opens, so the screen finds it at start.
        VKAccessToken.tokenFromParameters(params).save();
        try {
            WelcomeActivity welcome = openWelcome();
            waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);

            Intent next = shadowOf(welcome).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(UserType.VKONTAKTE, Config.USER_TYPE);
            assertEquals(token, server.getStore().getAccount(Config.CURRENT_USER.getId()).vkToken);
            // Main is built from the intent the welcome screen started, as the system would do.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.mainViewContainer));
        } finally {
            // Logging out clears the saved VK token so it doesn't sign in later tests.
            VKSdk.logout();
        }
    }

    @Test
    public void bothVkButtonsStartTheVkLogin() {
        WelcomeActivity welcome = openWelcome();
        for (int button : new int[]{R.id.vkBlueButton, R.id.vkWhiteButton}) {
            welcome.findViewById(button).performClick();

            // getNextStartedActivityForResult consumes the intent, so each pass of the loop checks
            // the intent its own button started, with VK's authorization request code.
            ShadowActivity.IntentForResult login = shadowOf(welcome).getNextStartedActivityForResult();
            assertEquals(VKServiceActivity.class.getName(), login.intent.getComponent().getClassName());
            assertEquals(VKServiceActivity.VKServiceType.Authorization.getOuterCode(), login.requestCode);
        }
    }

    /**
     * setup takes the activity through create, start and resume before it is recorded for
     * teardown.
     */
    private WelcomeActivity openWelcome() {
        opened.add(Robolectric.buildActivity(WelcomeActivity.class).setup());
        return opened.get(opened.size() - 1).get();
    }

    private WelcomeActivity welcomeWithFacebookToken(String token) {
        // The SDK is initialised before a token is set. The token carries the app's Facebook id
        // from resources, user id 100 and the public_profile permission.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        AccessToken.setCurrentAccessToken(new AccessToken(token,
                RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id), "100",
                Collections.singletonList("public_profile"), null, null, null, null));
        return openWelcome();
    }
}
