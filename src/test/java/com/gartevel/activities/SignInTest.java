package com.gartevel.activities;

import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;
import com.gartevel.proxy.SettingsProxy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SignInTest extends AppTestCase {

    @Test
    public void storedFacebookTokenSignsInAndOpensMainWithThreeTabs() throws Exception {
        MainActivity main = signIn("fb-token-alex").get();

        assertEquals("u-alex", Config.CURRENT_USER.getId());
        assertEquals(Config.CURRENT_AUTH_TOKEN, RetrofitClient.getAuthToken());
        assertEquals("u-alex", SettingsProxy.get().getSavedUser(main).getId());
        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabStrip().getChildCount());
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.mainViewContainer));
    }
}
