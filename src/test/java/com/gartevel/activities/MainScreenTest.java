/*
 * Drives the signed-in main screen through its three tabs, back presses, location-provider state
 * and network broadcasts, and checks which page the flipper shows and which fragment sits in each
 * tab's container. Every interaction goes through tap, back or click, and each of these then runs
 * a second of main-looper time so that posted work and fragment transactions finish before the
 * assertions. shown reads the fragment currently in a container. The sign-in, server and waiting
 * helpers come from AppTestCase.
 */
package com.gartevel.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.config.Config;
import com.gartevel.fragments.main.NearbyPeopleFragment;
import com.gartevel.fragments.messaging.MessagingMainFragment;
import com.gartevel.fragments.settings.SendSMSFragment;
import com.gartevel.fragments.settings.UserProfileCombinedFragment;
import com.gartevel.fragments.settings.WebViewFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {

    @Test
    public void tabsSwitchPagesReTapGoesBackAndTheLastKnownLocationIsSent() throws Exception {
        // The location is set before signing in so that it is the first location the app can read
        // and upload.
        setLastKnownLocation(52.51, 13.39);
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();
        String id = Config.CURRENT_USER.getId();
        // The upload is asynchronous, so this polls the server's stored user until the latitude
        // arrives. The exact comparison expects 52.51 to come through unchanged.
        waitUntil(() -> server.getStore().getUser(id).path("latitude").asDouble() == 52.51);
        assertEquals(13.39, server.getStore().getUser(id).path("longitude").asDouble(), 0);

        ViewFlipper pages = (ViewFlipper) main.findViewById(R.id.pageFlipper);
        // Tab indexes match the flipper's child indexes: 0 is nearby, 1 is messaging, 2 is
        // settings.
        tap(main, 1);
        assertEquals(1, pages.getDisplayedChild());
        assertTrue(shown(main, R.id.messageViewContainer) instanceof MessagingMainFragment);
        tap(main, 2);
        assertEquals(2, pages.getDisplayedChild());
        // Opening the terms pushes a WebViewFragment onto the settings tab's stack.
        click(main.findViewById(R.id.thermsTextView));
        assertTrue(shown(main, R.id.settingsViewContainer) instanceof WebViewFragment);
        // Tapping the tab that is already shown returns it to its root, the profile fragment,
        // instead of leaving the page.
        tap(main, 2);
        assertTrue(shown(main, R.id.settingsViewContainer) instanceof UserProfileCombinedFragment);
        tap(main, 0);
        assertEquals(0, pages.getDisplayedChild());
        assertTrue(shown(main, R.id.mainViewContainer) instanceof NearbyPeopleFragment);
    }

    @Test
    public void backGoesBackInTheShownTabsStackThenToNearbyAndSwitchingTabsKeepsTheirStacks() throws Exception {
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();
        ViewFlipper pages = (ViewFlipper) main.findViewById(R.id.pageFlipper);

        // Terms are pushed in settings, then the test leaves the tab and comes back. The
        // WebViewFragment is still on top, so each tab keeps its own stack.
        tap(main, 2);
        click(main.findViewById(R.id.thermsTextView));
        tap(main, 0);
        tap(main, 2);
        assertTrue(shown(main, R.id.settingsViewContainer) instanceof WebViewFragment);
        back(main);
        assertTrue(shown(main, R.id.settingsViewContainer) instanceof UserProfileCombinedFragment);
        // From the root of the settings tab, back goes to the nearby page rather than closing the
        // activity.
        back(main);
        assertEquals(0, pages.getDisplayedChild());

        // The messaging tab's root behaves the same way: back lands on nearby.
        tap(main, 1);
        back(main);
        assertEquals(0, pages.getDisplayedChild());

        // The button is looked up inside the nearby container, so the one clicked is the button on
        // the page that is shown.
        click(main.findViewById(R.id.mainViewContainer).findViewById(R.id.sendSmsButton));
        assertTrue(shown(main, R.id.mainViewContainer) instanceof SendSMSFragment);
        back(main);
        assertTrue(shown(main, R.id.mainViewContainer) instanceof NearbyPeopleFragment);
        assertFalse(main.isFinishing());
        // Only back at the root of the nearby page finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withGpsAndNetworkLocationOffTheBlockScreenAndTheSettingsDialogShow() throws Exception {
        // Both providers are turned off; later, enabling the network one alone is enough to lift
        // the block.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<MainActivity> controller = signIn("fb-test-" + UUID.randomUUID());
        MainActivity main = controller.get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.blockScreen).getVisibility());
        AlertDialog dialog = dialogTitled(main.getString(R.string.gps_not_enabled_title_msg));
        assertTrue(dialog.isShowing());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The dialog's positive button opens the system location-source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The full pause-to-resume cycle stands in for the user returning from settings, so the
        // activity checks the providers again on start or resume.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, main.findViewById(R.id.blockScreen).getVisibility());
    }

    @Test
    public void onlyALostNetworkSendsTheUserBackToWelcome() throws Exception {
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();

        // A network_state of 1 must not send the user anywhere. idle runs the receiver, which gets
        // the broadcast through the main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("network_state_change").putExtra("network_state", 1));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // A network_state of -1 is the case that should start WelcomeActivity and finish main.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("network_state_change").putExtra("network_state", -1));
        shadowOf(getMainLooper()).idle();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * Searches every dialog shown so far for an AlertDialog with this title. String.valueOf turns
     * a null title into text instead of throwing. If nothing matches, it fails the test with an
     * AssertionError.
     */
    private static AlertDialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog titled " + title);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A tab in the strip may be a ViewGroup wrapping the view that takes the click; in that case
     * its first child is clicked, otherwise the tab itself.
     */
    private static void tap(MainActivity main, int index) {
        View tab = ((SlidingTabLayout) main.findViewById(R.id.tabs)).getTabStrip().getChildAt(index);
        click(tab instanceof ViewGroup ? ((ViewGroup) tab).getChildAt(0) : tab);
    }

    /**
     * One second of looper time lets delayed posts and fragment pops triggered by back run before
     * the caller asserts.
     */
    private static void back(MainActivity main) {
        main.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns the fragment the support FragmentManager currently holds for that container id, or
     * null if there is none.
     */
    private static Fragment shown(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }
}
