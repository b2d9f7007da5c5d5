/*
 * Robolectric tests of the nearby person details page, which opens when the front card's interest
 * count or distance is tapped. signInInBerlin creates an account from a profile JSON (likes and
 * friends) before signing in, so common interests and friends are computed from it; it then waits
 * for the first card at 1.1 km. The tests check the page's fields, liking from it, reporting
 * through a text-input dialog, the last-seen line for a match, and that server replies arriving
 * after the page is closed leave the cards alone. The shown and reportDialog helpers read the
 * fragment manager after each step.
 */
package com.gartevel.fragments.main;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.activities.MainActivity;
import com.gartevel.config.Config;
import com.gartevel.fragments.dialogs.ConfirmDialog;
import com.gartevel.fragments.dialogs.TextInputDialog;
import com.gartevel.proxy.ConversationsProxy;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NearbyPersonDetailsFragmentTest extends AppTestCase {

    @Test
    public void tappingTheCardShowsThePersonAndLikingThereLikesHerOnTheCards() throws Exception {
        MainActivity main = signInInBerlin("{\"likes\":[{\"id\":\"like-jazz\"},{\"id\":\"like-photography\"},"
                + "{\"id\":\"like-cooking\"}],\"friends\":[{\"id\":\"friend-maria\"}]}").get();
        String me = Config.CURRENT_USER.getId();
        // With three likes in the profile, the card counts two in common with the first person.
        assertEquals("2", text(shown(main).getView(), R.id.interestsCount));

        main.findViewById(R.id.interestsCount).performClick();
        shadowOf(getMainLooper()).idle();
        Fragment details = shown(main);
        assertTrue(details instanceof NearbyPersonDetailsFragment);
        View v = details.getView();
        assertEquals("1.1 km", text(v, R.id.distanceText));
        assertEquals("27", text(v, R.id.ageText));
        assertEquals(server.getStore().getUser("u-bella").path("bio").asText(), text(v, R.id.userBioText));
        // The details pager has three pages for this person.
        assertEquals(3, ((ViewPager) v.findViewById(R.id.detailsViewPager)).getAdapter().getCount());
        // The texts are checked exactly as they are rendered, including "1 common friends".
        assertEquals("1 common friends", text(v, R.id.commonFriendsText));
        assertEquals("2 common interests", text(v, R.id.interestsText));
        RecyclerView friends = (RecyclerView) v.findViewById(R.id.friendsRecView);
        assertEquals(1, friends.getAdapter().getItemCount());
        assertEquals("Maria Klein", text(friends.getChildAt(0), R.id.titleText));
        assertEquals(2, ((RecyclerView) v.findViewById(R.id.interestsRecView)).getAdapter().getItemCount());
        // Last seen stays hidden for someone who has not been matched.
        assertEquals(View.GONE, v.findViewById(R.id.lastSeen).getVisibility());

        // Liking from the details page goes through the confirm dialog in the details fragment's
        // own child manager.
        v.findViewById(R.id.likeButton).performClick();
        shadowOf(getMainLooper()).idle();
        ((ConfirmDialog) details.getChildFragmentManager().findFragmentByTag("confirm_dialog"))
                .getDialog().findViewById(R.id.positiveButton).performClick();
        waitUntil(() -> server.getStore().getAccount(me).liked.contains("u-bella"));
        // After the like, the cards are shown again and move on to the next person at 2.0 km.
        assertTrue(shown(main) instanceof NearbyPeopleFragment);
        waitUntil(() -> text(shown(main).getView(), R.id.distanceText).equals("2.0 km"));
    }

    @Test
    public void reportAsksForAReasonSendsItAndPassesOnThePerson() throws Exception {
        ActivityController<MainActivity> controller = signInInBerlin("{}");
        MainActivity main = controller.get();
        String me = Config.CURRENT_USER.getId();
        main.findViewById(R.id.distanceText).performClick();
        shadowOf(getMainLooper()).idle();
        View reportFlag = shown(main).getView().findViewById(R.id.reportFlag);

        reportFlag.performClick();
        // Cancelling the report must keep the details page; the extra second of idling lets the
        // dialog's dismissal finish.
        reportDialog(main).getDialog().findViewById(R.id.negativeButton).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(main) instanceof NearbyPersonDetailsFragment);

        // A report with a reason is sent, the person is recorded as disliked, and exactly one
        // report from this user with that userId and reason must exist.
        reportFlag.performClick();
        ((EditText) reportDialog(main).getDialog().findViewById(R.id.editText)).setText("Fake photos");
        reportDialog(main).getDialog().findViewById(R.id.positiveButton).performClick();
        waitUntil(() -> server.getStore().getAccount(me).disliked.contains("u-bella"));
        List<JsonNode> reports = server.getStore().getReports().stream()
                .filter(r -> r.path("from").asText().equals(me)).collect(Collectors.toList());
        assertEquals(1, reports.size());
        assertEquals("u-bella", reports.get(0).path("userId").asText());
        assertEquals("Fake photos", reports.get(0).path("reason").asText());
        assertTrue(shown(main) instanceof NearbyPeopleFragment);
        waitUntil(() -> text(shown(main).getView(), R.id.distanceText).equals("2.0 km"));

        // the page is left before the report is answered: the cards stay
        main.findViewById(R.id.distanceText).performClick();
        shadowOf(getMainLooper()).idle();
        // With the store locked, the report and the back press both happen before server code that
        // locks the same store can reply.
        synchronized (server.getStore()) {
            shown(main).getView().findViewById(R.id.reportFlag).performClick();
            reportDialog(main).getDialog().findViewById(R.id.positiveButton).performClick();
            main.onBackPressed();
            shadowOf(getMainLooper()).idle();
        }
        // Waits until the report for the second person is stored, then gives its reply time to
        // reach the main looper.
        waitUntil(() -> server.getStore().getReports().stream().anyMatch(r -> r.path("userId").asText().equals("u-hanna")));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        // The late reply must neither finish the activity nor move the cards past the 2.0 km
        // person.
        assertFalse(main.isFinishing());
        assertEquals("2.0 km", text(shown(main).getView(), R.id.distanceText));

        // rotated while asking: the recreated dialog, without its texts and callback, closes
        main.findViewById(R.id.distanceText).performClick();
        shadowOf(getMainLooper()).idle();
        shown(main).getView().findViewById(R.id.reportFlag).performClick();
        // The dialog is open and showing its buttons right before the activity is recreated.
        assertEquals(View.VISIBLE, reportDialog(main).getDialog().findViewById(R.id.positiveButton).getVisibility());
        controller.recreate();
        assertNull(reportDialog(controller.get()));
    }

    @Test
    public void lastSeenIsFetchedForSomeoneAlreadyMatched() throws Exception {
        MainActivity main = signInInBerlin("{}").get();
        String me = Config.CURRENT_USER.getId();
        // Likes in both directions make a match, and the session is authenticated for the test to
        // count the other user as online.
        server.getStore().like("u-bella", me);
        server.getStore().like(me, "u-bella");
        server.getStore().authenticate(server.getStore().newSession("u-bella"));
        // Ten seconds of looper time let the app's scheduled work run until the conversations
        // proxy knows the match.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> ConversationsProxy.get().getUserById("u-bella") != null);

        main.findViewById(R.id.distanceText).performClick();
        shadowOf(getMainLooper()).idle();
        TextView lastSeen = (TextView) shown(main).getView().findViewById(R.id.lastSeen);
        // The last-seen line is filled in after a fetch, so the test polls for it to become
        // visible.
        waitUntil(() -> lastSeen.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.online), lastSeen.getText().toString());

        // seen 90 minutes ago, answered after the page was left: nothing to show, no crash
        server.getStore().getAccount("u-bella").lastActive = System.currentTimeMillis() - 90 * 60000;
        // Back, reopen and back again while the store is locked, so the page is gone before its
        // fetch is answered.
        synchronized (server.getStore()) {
            main.onBackPressed();
            shadowOf(getMainLooper()).idle();
            main.findViewById(R.id.distanceText).performClick();
            shadowOf(getMainLooper()).idle();
            main.onBackPressed();
            shadowOf(getMainLooper()).idle();
        }
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        // The late last-seen reply must leave the cards in place.
        assertTrue(shown(main) instanceof NearbyPeopleFragment);
    }

    private static ActivityController<MainActivity> signInInBerlin(String profile) throws Exception {
        String token = "fb-test-" + UUID.randomUUID();
        String id = server.getStore().signInWithToken("fbtoken", token, null).path("id").asText();
        // The profile JSON is applied before sign-in so the first load already includes its likes
        // and friends.
        server.getStore().updateProfile(id, new ObjectMapper().readTree(profile));
        setLastKnownLocation(52.52, 13.405);
        ActivityController<MainActivity> controller = signIn(token);
        // Waits for the first card, at 1.1 km, inside mainViewContainer before returning.
        waitUntil(() -> text(controller.get().findViewById(R.id.mainViewContainer), R.id.distanceText).equals("1.1 km"));
        return controller;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainViewContainer);
    }

    private static TextInputDialog reportDialog(MainActivity main) {
        // Idles first so a pending show() transaction is committed before the lookup. This dialog
        // is tagged in the activity's fragment manager, unlike the confirm dialog.
        shadowOf(getMainLooper()).idle();
        return (TextInputDialog) main.getSupportFragmentManager().findFragmentByTag("report_dialog");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

}
