/*
 * Checks push registration on the welcome screen against the ShadowPlayServices switch. With Play
 * services absent, an error dialog appears and no registration id is stored. With them present, an
 * id and an app version are stored, and the id reaches the server with the next sign-in. It also
 * checks that a stored id counts only under the matching app version. The welcome controller is
 * kept in a field so that @After can tear it down.
 */
package com.gartevel.activities;

import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.gartevel.AppTestCase;
import com.gartevel.ShadowPlayServices;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.config.Config;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushRegistrationTest extends AppTestCase {

    /**
     * Holds the welcome controller; it is null when no test opened one, or once it has been torn
     * down.
     */
    private ActivityController<WelcomeActivity> welcome;

    @After
    public void destroyWelcome() {
        // The null check lets the second test destroy the screen itself partway through without
        // @After destroying it twice.
        if (welcome != null) {
            welcome.pause().stop().destroy();
            welcome = null;
        }
    }

    @Test
    public void withoutPlayServicesTheirErrorDialogShowsAndNothingIsRegistered() {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // ShadowPlayServices.present is false by default, so the availability check reports
        // SERVICE_MISSING and the Play services error dialog is shown.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        assertFalse(gcmPreferences().contains("gcm_registration_id"));
    }

    @Test
    public void withPlayServicesTheRegistrationIdIsStoredWithTheAppVersionAndSentWithTheNextProfileUpdate() throws Exception {
        // The flag is static and shared by all tests, so the finally block resets it even if the
        // wait fails.
        ShadowPlayServices.present = true;
        try {
            welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
            waitUntil(() -> gcmPreferences().contains("gcm_registration_id"));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            ShadowPlayServices.present = false;
        }
        String id = gcmPreferences().getString("gcm_registration_id", null);
        // The id is stored together with appVersion 1, which is the version that getRegistrationId
        // later compares against.
        assertEquals(1, gcmPreferences().getInt("appVersion", 0));
        // The welcome screen is closed before signing in, and destroyWelcome clears the field so
        // @After does nothing more.
        destroyWelcome();

        signIn("fb-test-" + UUID.randomUUID());
        String user = Config.CURRENT_USER.getId();
        // The server stores the id as the user's gcmToken; the test polls because the profile
        // update is sent asynchronously.
        waitUntil(() -> id.equals(server.getStore().getUser(user).path("gcmToken").asText()));
    }

    @Test
    public void anIdStoredUnderAnotherAppVersionIsNotUsed() {
        Application app = RuntimeEnvironment.getApplication();
        // With nothing stored, the result is an empty string, not null.
        assertEquals("", Utils.getRegistrationId(app));
        gcmPreferences().edit().putString("gcm_registration_id", "reg-1").putInt("appVersion", 1).commit();
        assertEquals("reg-1", Utils.getRegistrationId(app));
        gcmPreferences().edit().putInt("appVersion", 0).commit();
        // The same id stored with appVersion 0 no longer matches, so it is treated as absent.
        assertEquals("", Utils.getRegistrationId(app));
    }

    /**
     * Opens the same preference file the registration code writes, under the keys
     * gcm_registration_id and appVersion.
     */
    private static SharedPreferences gcmPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gartevel_gcm_shared_preferences", Context.MODE_PRIVATE);
    }
}
