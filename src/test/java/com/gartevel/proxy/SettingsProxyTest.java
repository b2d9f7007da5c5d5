/*
 * Saves a female user with chosen preferences through SettingsProxy and reads them back. It then
 * corrupts the stored JSON in SharedPreferences. Broken preferences must give the saved user with
 * the female defaults, and a broken user must give null.
 */
package com.gartevel.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartevel.AppTestCase;
import com.gartevel.androidlib.models.dao.Preference;
import com.gartevel.androidlib.models.dao.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsProxyTest extends AppTestCase {

    @Test
    public void theSavedUserComesBackWithItsPreferencesOrItsGendersDefaultsWhenTheyCantBeRead() {
        Context app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setId("u-saved");
        user.setGender("female");
        // Starting from the female defaults keeps prefersMen true, so the read-back has both men
        // and women set.
        Preference chosen = Preference.buildDefault("female");
        chosen.setDiscoveryDistance(12);
        chosen.setAgeFrom(25);
        chosen.setAgeTo(40);
        chosen.setPrefersWomen(true);
        chosen.setNewMessageNotes(false);
        user.setPreferences(chosen);
        SettingsProxy.get().saveUser(app, user);

        Preference read = SettingsProxy.get().getSavedUser(app).getPreferences();
        assertEquals(12, read.getDiscoveryDistance());
        assertEquals(25, read.getAgeFrom());
        assertEquals(40, read.getAgeTo());
        assertTrue(read.isPrefersMen() && read.isPrefersWomen());
        assertFalse(read.isNewMessageNotes());

        // The file and key names must match those SettingsProxy uses, because the test corrupts
        // the stored values directly.
        SharedPreferences saved = app.getSharedPreferences("gartevel_shared_preferences", Context.MODE_PRIVATE);
        saved.edit().putString("saved_prefs", "{not json").commit();
        User fallback = SettingsProxy.get().getSavedUser(app);
        assertEquals("u-saved", fallback.getId());
        // Unreadable preferences fall back to the gender's defaults: a distance of 50, and men
        // only for "female".
        assertEquals(50, fallback.getPreferences().getDiscoveryDistance());
        assertTrue(fallback.getPreferences().isPrefersMen());
        assertFalse(fallback.getPreferences().isPrefersWomen());

        // With the user entry itself unreadable, nothing is returned.
        saved.edit().putString("saved_user", "{not json").commit();
        assertNull(SettingsProxy.get().getSavedUser(app));
    }
}
