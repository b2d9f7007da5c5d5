/*
 * Robolectric tests of the nearby-people cards against the stub server's store. Each test signs in
 * at a location and waits for the front card with a known distance. It then likes or passes by
 * button or swipe, answering the one-time confirm dialog, and checks the screen and the store's
 * liked, disliked and match records. The helpers build the steps: signInAt sets the location
 * before signing in, waitForFrontCard polls the distance text and card width, swipe sends a
 * synthetic vertical drag, and answerConfirm finds the cards fragment's confirm dialog and presses
 * one of its buttons.
 */
package com.gartevel.fragments.main;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.activities.MainActivity;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.androidlib.view.WrapContentSlidingViewPager;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;
import com.gartevel.fragments.dialogs.ConfirmDialog;
import com.gartevel.fragments.messaging.ChatFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NearbyPeopleFragmentTest extends AppTestCase {

    @Test
    public void likeByButtonAfterTheOneTimeConfirmShowsTheMatchAndSendMessageOpensItsChat() throws Exception {
        MainActivity main = signInInBerlin().get();
        String me = Config.CURRENT_USER.getId();
        // The first card's user likes the current user first, so liking her back creates the match
        // that is checked below.
        server.getStore().like("u-bella", me);
        waitForFrontCard(main, "1.1 km");
        // Age and interest count on the front card come from the seeded user; a fresh account
        // shares no interests with her.
        assertEquals("27", text(main, R.id.yearOldText));
        assertEquals("0", text(main, R.id.interestsCount));

        // The first like asks for confirmation; the positive button lets it go through.
        main.findViewById(R.id.likeButton).performClick();
        answerConfirm(main, true);
        View matchScreen = main.findViewById(R.id.gartevelScreen);
        waitUntil(() -> matchScreen.getVisibility() == View.VISIBLE);
        assertTrue(server.getStore().getAccount(me).liked.contains("u-bella"));
        assertNotNull(server.getStore().getMatch(me, "u-bella"));
        waitUntil(() -> ((ImageView) main.findViewById(R.id.matchImage)).getDrawable() != null);
        // Behind the match screen the cards have moved on to the next person, at 2.0 km.
        assertEquals("2.0 km", text(main, R.id.distanceText));

        main.findViewById(R.id.sendMessageButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, matchScreen.getVisibility());
        // Child 1 of the page flipper is the page that holds the message container checked next.
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.pageFlipper)).getDisplayedChild());
        Fragment chat = main.getSupportFragmentManager().findFragmentById(R.id.messageViewContainer);
        assertTrue(chat instanceof ChatFragment);
        // The chat opens for the matched user, passed as a Parcelable under the "User" argument.
        assertEquals("u-bella", ((User) chat.getArguments().getParcelable("User")).getId());

        // a match answered after the cards were left for the next person's details: no crash
        server.getStore().like("u-hanna", me);
        ((SlidingTabLayout) main.findViewById(R.id.tabs)).getTabStrip().getChildAt(0).performClick();
        // Holding the store's monitor keeps server code that locks the same store waiting until
        // the details page is open, so the match reply lands after the cards were left.
        synchronized (server.getStore()) {
            main.findViewById(R.id.likeButton).performClick();
            // The next card is shown locally before the like is answered; tapping its distance
            // opens the details page.
            waitUntil(() -> text(main, R.id.distanceText).equals("2.5 km"));
            main.findViewById(R.id.distanceText).performClick();
            shadowOf(getMainLooper()).idle();
        }
        // Lets the delayed server reply arrive, then runs the callbacks it posted to the main
        // looper.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertNotNull(server.getStore().getMatch(me, "u-hanna"));
        // The late match reply must not take the user off the details page.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainViewContainer) instanceof NearbyPersonDetailsFragment);
    }

    @Test
    public void swipesConfirmOnlyTheFirstTimeAndACancelledSwipeLeavesTheCard() throws Exception {
        MainActivity main = signInInBerlin().get();
        Store.Account me = server.getStore().getAccount(Config.CURRENT_USER.getId());
        waitForFrontCard(main, "1.1 km");

        // A downward swipe (direction 1) passes on a person; only the first one asks for
        // confirmation.
        swipe(main, 1);
        answerConfirm(main, true);
        waitForFrontCard(main, "2.0 km");
        swipe(main, 1);
        waitForFrontCard(main, "2.5 km");
        // Both passes reach the store in card order, which the list comparison below checks.
        waitUntil(() -> me.disliked.size() == 2);
        assertEquals(Arrays.asList("u-bella", "u-hanna"), new ArrayList<>(me.disliked));

        // An upward swipe (-1) is a like and asks for its own first confirmation; cancelling it
        // must animate the card back to its original Y.
        swipe(main, -1);
        answerConfirm(main, false);
        WrapContentSlidingViewPager card = (WrapContentSlidingViewPager) frontCard(main);
        waitUntil(() -> card.getY() == card.getOriginalY());
        assertEquals("2.5 km", text(main, R.id.distanceText));
        // After the cancelled like, a second upward swipe goes through without a dialog and likes
        // the 2.5 km person.
        swipe(main, -1);
        waitForFrontCard(main, "3.4 km");
        assertNull(confirmDialog(main));
        waitUntil(() -> !me.liked.isEmpty());
        assertEquals(Collections.singletonList("u-eva"), new ArrayList<>(me.liked));
    }

    @Test
    public void aPersonWithoutPhotosIsShownAndCanBeMatched() throws Exception {
        // A second account is made by token and given a profile with no photos, at the same
        // coordinates the user signs in at, so her card reads 0.0 km.
        String token = "fb-test-" + UUID.randomUUID();
        String her = server.getStore().signInWithToken("fbtoken", token, null).path("id").asText();
        server.getStore().updateProfile(her, new ObjectMapper().readTree(
                "{\"gender\":\"female\",\"age\":30,\"latitude\":-33.9,\"longitude\":18.4}"));
        MainActivity main = signInAt(-33.9, 18.4).get();
        server.getStore().like(her, Config.CURRENT_USER.getId());
        waitForFrontCard(main, "0.0 km");

        main.findViewById(R.id.likeButton).performClick();
        answerConfirm(main, true);
        waitUntil(() -> main.findViewById(R.id.gartevelScreen).getVisibility() == View.VISIBLE);
        assertNotNull(server.getStore().getMatch(her, Config.CURRENT_USER.getId()));
    }

    @Test
    public void noOneLeftShowsTheNoMoreLabelAndAFailedSearchAToast() throws Exception {
        // No location is set here, and the test waits until the loading label shows the
        // no-more-nearby text with the empty view visible.
        ActivityController<MainActivity> controller = signIn("fb-test-" + UUID.randomUUID());
        MainActivity main = controller.get();
        waitUntil(() -> text(main, R.id.loadingLabel).equals(main.getString(R.string.no_more_nearby)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyNearBy).getVisibility());

        // An invalid token makes the search that the pause/resume cycle triggers fail; exactly one
        // toast with the server's message is expected.
        RetrofitClient.setAuthToken("expired");
        controller.pause().resume();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Not Authorized", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static ActivityController<MainActivity> signInInBerlin() throws Exception {
        return signInAt(52.52, 13.405);
    }

    private static ActivityController<MainActivity> signInAt(double latitude, double longitude) throws Exception {
        setLastKnownLocation(latitude, longitude);
        return signIn("fb-test-" + UUID.randomUUID());
    }

    /**
     * Polls until the distance text matches and the front card has been laid out, since swipe
     * needs its width and height.
     */
    private static void waitForFrontCard(MainActivity main, String distance) throws Exception {
        waitUntil(() -> text(main, R.id.distanceText).equals(distance) && frontCard(main).getWidth() > 0);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The cards share the parent of imagePager1; the last child is drawn on top, so it is the
     * front card.
     */
    private static View frontCard(MainActivity main) {
        ViewGroup cards = (ViewGroup) main.findViewById(R.id.imagePager1).getParent();
        return cards.getChildAt(cards.getChildCount() - 1);
    }

    private static void swipe(MainActivity main, int direction) {
        View card = frontCard(main);
        // The drag covers one full card height, in ten equal steps; for a 400 px card and
        // direction 1, y goes 200, 240 … 600.
        float x = card.getWidth() / 2f, y = card.getHeight() / 2f, dy = direction * card.getHeight();
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /**
     * The confirm dialog lives in the child fragment manager of the fragment in mainViewContainer,
     * under the tag "confirm_dialog".
     */
    private static ConfirmDialog confirmDialog(MainActivity main) {
        Fragment cards = main.getSupportFragmentManager().findFragmentById(R.id.mainViewContainer);
        return (ConfirmDialog) cards.getChildFragmentManager().findFragmentByTag("confirm_dialog");
    }

    private static void answerConfirm(MainActivity main, boolean yes) throws Exception {
        // Waits for both the fragment and its Dialog, because the Dialog only exists once the
        // fragment has been added and created.
        waitUntil(() -> confirmDialog(main) != null && confirmDialog(main).getDialog() != null);
        confirmDialog(main).getDialog().findViewById(yes ? R.id.positiveButton : R.id.negativeButton).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
