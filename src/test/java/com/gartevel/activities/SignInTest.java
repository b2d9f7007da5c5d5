package com.gartevel.activities;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;
import com.gartevel.proxy.SettingsProxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestCase {

    @Test
    public void storedFacebookTokenSignsInAndOpensMainWithThreeTabs() throws Exception {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-alex",
                RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id), "100",
                Arrays.asList("public_profile"), null, null, null, null));

        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u-alex", Config.CURRENT_USER.getId());
        assertEquals(Config.CURRENT_AUTH_TOKEN, RetrofitClient.getAuthToken());
        assertEquals("u-alex", SettingsProxy.get().getSavedUser(welcome).getId());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabStrip().getChildCount());
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.mainViewContainer));
    }
}
