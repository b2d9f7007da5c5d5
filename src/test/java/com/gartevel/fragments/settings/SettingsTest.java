/*
 * Robolectric tests of the settings tab: bio editing, discovery preferences and which of their
 * changes reset the nearby search, the slider labels, the terms and privacy pages, logout and
 * account deletion. openSettings, settingsFragment and idle are package-visible and are also used
 * by the profile photo tests. Changes are checked both in the app and in the user the stub server
 * stores.
 */
package com.gartevel.fragments.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.AccessToken;
import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.activities.MainActivity;
import com.gartevel.activities.WelcomeActivity;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;
import com.gartevel.proxy.NearByUsersProxy;
import com.gartevel.proxy.SettingsProxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    @Test
    public void settingsSaveBioAndPreferencesWhichResetTheNearbySearch() throws Exception {
        // a finger on the screen: focus cleared in touch mode goes to a view focusable in it
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Signs in with a location set, so the nearby search has users to load before settings are
        // opened.
        MainActivity main = signInInBerlin();
        String id = Config.CURRENT_USER.getId();
        waitUntil(() -> NearByUsersProxy.get().getSize() > 0);
        openSettings(main);
        // A new user starts with 50 km and the full age range, where the top value is shown as
        // "55+".
        assertEquals("50 KM", text(main, R.id.distanceValue));
        assertEquals("18 - 55+", text(main, R.id.ageValues));

        // Clearing the local bio makes the edit start from a user that has none.
        Config.CURRENT_USER.setBio(null);
        // The first tap on the edit button starts editing and the second tap saves.
        main.findViewById(R.id.editButton).performClick();
        ((EditText) main.findViewById(R.id.bioEditText)).setText("Likes long walks");
        main.findViewById(R.id.editButton).performClick();
        waitUntil(() -> main.getString(R.string.bio_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Likes long walks", server.getStore().getUser(id).path("bio").asText());
        // Saving takes focus off the bio field.
        assertFalse(main.findViewById(R.id.bioEditText).isFocused());

        // Unchecking women and checking men saves the preference as "male". Leaving settings then
        // reloads the nearby search, and "u-alex" comes first.
        main.findViewById(R.id.womenCheckBox).performClick();
        main.findViewById(R.id.menCheckBox).performClick();
        leaveSettings(main);
        waitUntil(() -> NearByUsersProxy.get().getSize() > 0);
        assertEquals("u-alex", NearByUsersProxy.get().peakUser().getId());
        waitUntil(() -> server.getStore().getUser(id).path("preferences").path("prefers").asText().equals("male"));
    }

    @Test
    public void onlyDistanceAgeOrGenderChangesResetTheNearbySearch() throws Exception {
        MainActivity main = signInInBerlin();
        String id = Config.CURRENT_USER.getId();

        // The notification checkboxes are saved, but leaving settings does not reset the nearby
        // list after them.
        assertFalse(leavingResetsNearby(main, () -> {
            main.findViewById(R.id.newMatchCheckBox).performClick();
            main.findViewById(R.id.messageCheckBox).performClick();
        }));
        // asBoolean(true) reads a missing field as true, so the wait ends only once the field is
        // saved as false.
        waitUntil(() -> !server.getStore().getUser(id).path("preferences").path("newMessageNotes").asBoolean(true));
        assertFalse(server.getStore().getUser(id).path("preferences").path("newMatchNotes").asBoolean());

        View distance = main.findViewById(R.id.distanceSlider);
        // Dragging the distance thumb from the last pixel to the full width sets the maximum, 100,
        // which resets the search. Moving the top age thumb to the middle brings ageTo below 55
        // and also resets it.
        assertTrue(leavingResetsNearby(main, () -> drag(distance, distance.getWidth() - 1, distance.getWidth())));
        View age = main.findViewById(R.id.ageSlider);
        assertTrue(leavingResetsNearby(main, () -> drag(age, age.getWidth() - 1, age.getWidth() / 2f)));
        waitUntil(() -> server.getStore().getUser(id).path("preferences").path("ageTo").asInt() < 55);
        assertEquals(100, server.getStore().getUser(id).path("preferences").path("discoveryDistance").asInt());
    }

    @Test
    public void labelsShowDistanceAndAgeRangeWithPlusAtTheTop() throws Exception {
        // Alex's stored age range is 18 to 35, which is shown without a plus.
        MainActivity main = signIn("fb-token-alex").get();
        openSettings(main);
        assertEquals("50 KM", text(main, R.id.distanceValue));
        assertEquals("18 - 35", text(main, R.id.ageValues));

        View age = main.findViewById(R.id.ageSlider);
        // Dragging the upper thumb from the middle to the end gives "55+". Dragging it from the
        // end to 0 stops it at the lower thumb, which gives "18 - 18".
        drag(age, age.getWidth() / 2f, age.getWidth());
        assertEquals("18 - 55+", text(main, R.id.ageValues));
        drag(age, age.getWidth() - 1, 0);
        assertEquals("18 - 18", text(main, R.id.ageValues));
        View distance = main.findViewById(R.id.distanceSlider);
        drag(distance, distance.getWidth() - 1, distance.getWidth());
        assertEquals("100 KM", text(main, R.id.distanceValue));
    }

    @Test
    public void termsAndPrivacyOpenTheirPagesInTheWebView() throws Exception {
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();
        openSettings(main);

        main.findViewById(R.id.thermsTextView).performClick();
        // The pages come from the API base URL at /static/tos and /static/privacy. The back press
        // returns to the combined profile screen.
        assertEquals(Config.getIt().getApiUrl() + "/static/tos", shownUrl(main));
        main.onBackPressed();
        idle();
        assertTrue(settingsFragment(main) instanceof UserProfileCombinedFragment);
        main.findViewById(R.id.privacyTextView).performClick();
        assertEquals(Config.getIt().getApiUrl() + "/static/privacy", shownUrl(main));
    }

    @Test
    public void logoutAsksThenSignsOutAndOpensWelcome() throws Exception {
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();
        openSettings(main);

        main.findViewById(R.id.logoutTextView).performClick();
        // The negative button keeps the user signed in and starts no activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(Config.CURRENT_USER);
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.logoutTextView).performClick();
        // The positive button clears the current user, the Facebook access token and the saved
        // user, and then starts the welcome screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertWelcomeStarted(main);
        assertNull(Config.CURRENT_USER);
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(SettingsProxy.get().getSavedUser(main));
    }

    @Test
    public void deletingTheAccountSignsOutAndRemovesTheUserOnTheServer() throws Exception {
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();
        String id = Config.CURRENT_USER.getId();
        openSettings(main);

        String signedIn = RetrofitClient.getAuthToken();
        // With the expired token, the delete fails with a toast and the user stays on the server.
        // With the real token restored, it signs out and the user is removed.
        RetrofitClient.setAuthToken("expired");
        deleteAccount(main);
        waitUntil(() -> main.getString(R.string.something_went_wrong_ta).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(server.getStore().getUser(id));
        RetrofitClient.setAuthToken(signedIn);
        deleteAccount(main);
        assertWelcomeStarted(main);
        assertNull(AccessToken.getCurrentAccessToken());
        waitUntil(() -> server.getStore().getUser(id) == null);
    }

    @Test
    public void theOlderScreensPauseWithoutABioAndSayWhenADeleteFails() throws Exception {
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();
        Config.CURRENT_USER.setBio(null);
        UserAboutFragment about = new UserAboutFragment();
        about.setArguments(new Bundle());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.settingsViewContainer, about).commitNow();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.settingsViewContainer, new UserProfileFragment()).commitNow();

        RetrofitClient.setAuthToken("expired");
        deleteAccount(main);
        waitUntil(() -> main.getString(R.string.something_went_wrong_ta).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void deleteAccount(MainActivity main) {
        main.findViewById(R.id.deleteTextView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static MainActivity signInInBerlin() throws Exception {
        setLastKnownLocation(52.52, 13.405);
        return signIn("fb-test-" + UUID.randomUUID()).get();
    }

    static void openSettings(MainActivity main) {
        ((SlidingTabLayout) main.findViewById(R.id.tabs)).getTabStrip().getChildAt(2).performClick();
        idle();
    }

    private static void leaveSettings(MainActivity main) {
        ((SlidingTabLayout) main.findViewById(R.id.tabs)).getTabStrip().getChildAt(0).performClick();
    }

    /**
     * Returns true when the nearby list is empty right after leaving settings. A reset clears the
     * list at once, while a kept list still holds the users that were waited for.
     */
    private static boolean leavingResetsNearby(MainActivity main, Runnable change) throws Exception {
        waitUntil(() -> NearByUsersProxy.get().getSize() > 0);
        openSettings(main);
        change.run();
        leaveSettings(main);
        return NearByUsersProxy.get().getSize() == 0;
    }

    /**
     * Sends down, move and up at the same time and at half the slider's height. A start of width -
     * 1 is the last pixel inside the slider, where the thumb at the top end sits.
     */
    private static void drag(View slider, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static String shownUrl(MainActivity main) {
        idle();
        WebViewFragment page = (WebViewFragment) settingsFragment(main);
        return shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * Returns null when no fragment is in the settings container.
     */
    static android.support.v4.app.Fragment settingsFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.settingsViewContainer);
    }

    private static void assertWelcomeStarted(MainActivity main) {
        // Returns the next activity started by main. It would be null, and this would throw, if
        // nothing had been started.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Runs all tasks now due on the paused main looper, such as committed fragment changes and
     * posted callbacks.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
