/*
 * Robolectric tests of the venue invitation flow between the signed-in user and the match
 * "u-clara". Each test reaches a chat through open and then goes to the categories, the venue
 * list, the venue page and the date picker, or opens an invitation shown in the chat header. Most
 * steps are first run with the auth token set to "expired", to check the error toast and that the
 * screen stays put, and then run again with the real token. Results are read from the match's
 * stored messages, which the setup captures before the app signs in.
 */
package com.gartevel.fragments.messaging;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.activities.MainActivity;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.proxy.ConversationsProxy;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VenueInfoFragmentTest extends AppTestCase {

    /**
     * Fixed when the class loads, at 86,400,000 ms (24 hours) from then. It is used both in the
     * invites the tests send and in the checks on the answers, so an answer must carry the
     * invite's time unchanged.
     */
    private static final long VENUE_TIME = System.currentTimeMillis() + 86400000L;
    /**
     * JUnit makes a new instance for each test, so each test signs in with its own random token
     * and its own user.
     */
    private final String token = "fb-test-" + UUID.randomUUID();
    private String me;
    private MainActivity main;
    private RecyclerView list;
    /**
     * Captured in the setup but read only after the app has sent messages, so the checks depend on
     * this being the list that the store keeps appending to.
     */
    private List<ObjectNode> stored;

    @Before
    public void matchWithClara() {
        // Signs in on the store directly, so the user id is known and the match with Clara exists
        // before the app signs in with the same token.
        me = server.getStore().signInWithToken("fbtoken", token, null).path("id").asText();
        match(me, "u-clara");
        stored = server.getStore().getMatch(me, "u-clara").messages;
    }

    @Test
    public void invitationGoesFromCategoryToNearbyVenuesToVenuePageToDateAndIsSentAndShownInTheChatHeader() throws Exception {
        signInInBerlinAndOpen("u-clara");
        String signedIn = RetrofitClient.getAuthToken();
        // With the expired token, loading the restaurants fails and shows the error toast. The two
        // back presses then return to the chat, so that venuesOf can start again from the
        // invitation button.
        RetrofitClient.setAuthToken("expired");
        click(main.findViewById(R.id.invitationButton));
        click(main.findViewById(R.id.restaurants));
        waitForErrorToast();
        RetrofitClient.setAuthToken(signedIn);
        main.onBackPressed();
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        RecyclerView venues = venuesOf(R.id.restaurants);
        assertEquals("Trattoria Sole", ((TextView) venues.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("Green Garden", ((TextView) venues.getChildAt(1).findViewById(R.id.text)).getText().toString());
        click(venues.getChildAt(0));

        assertTrue(shown(VenueInfoFragment.class));
        // The venue page loads the server's info page for the venue id and the signed-in user's
        // id.
        assertEquals(server.getUrl() + "/info?venueId=v-201&userId=" + me,
                shadowOf((WebView) main.findViewById(R.id.venueInfoWebView)).getLastLoadedUrl());
        assertEquals("Invite", ((Button) main.findViewById(R.id.positiveButton)).getText().toString());
        // A lower bound for the time picked in the picker. The check below allows it to be up to
        // 60,000 ms (one minute) earlier than this.
        long before = System.currentTimeMillis();
        RetrofitClient.setAuthToken("expired");
        inviteForNow();
        waitForErrorToast();
        // A failed invite leaves the venue page shown, so the second try runs from the same
        // screen.
        assertTrue(shown(VenueInfoFragment.class));
        RetrofitClient.setAuthToken(signedIn);
        inviteForNow();

        waitUntil(() -> shown(ChatFragment.class));
        assertEquals(1, stored.size());
        assertEquals("invite", stored.get(0).path("type").asText());
        assertEquals("v-201", stored.get(0).path("venueId").asText());
        assertEquals("Trattoria Sole", stored.get(0).path("venueName").asText());
        assertTrue(stored.get(0).path("venueTime").asLong() >= before - 60000);
        TextView status = (TextView) main.findViewById(R.id.venueText1);
        // The chat header is filled in after the chat appears, so its text is waited for rather
        // than read at once.
        waitUntil(() -> "INVITATION SENT".equals(status.getText().toString()));
        assertEquals("Trattoria Sole", ((TextView) main.findViewById(R.id.venueText3)).getText().toString());
    }

    @Test
    public void incomingInvitationOffersModifyWhichGoesToTheCategoriesAndAcceptWhichAnswersIt() throws Exception {
        openIncomingInvitation();
        assertEquals("Suggest another", ((Button) main.findViewById(R.id.neutralButton)).getText().toString());
        click(main.findViewById(R.id.neutralButton));
        assertTrue(shown(VenueSelectionFragment.class));
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();

        assertEquals("Accept", ((Button) main.findViewById(R.id.positiveButton)).getText().toString());
        String signedIn = RetrofitClient.getAuthToken();
        RetrofitClient.setAuthToken("expired");
        click(main.findViewById(R.id.positiveButton));
        waitForErrorToast();
        assertTrue(shown(VenueInfoFragment.class));
        RetrofitClient.setAuthToken(signedIn);
        click(main.findViewById(R.id.positiveButton));
        waitUntil(() -> shown(ChatFragment.class));
        assertAnswer(true);
    }

    @Test
    public void decliningAnIncomingInvitationAsksFirstThenRemovesTheMatchAndReturnsToTheList() throws Exception {
        openIncomingInvitation();
        assertEquals("Decline", ((Button) main.findViewById(R.id.negativeButton)).getText().toString());
        click(main.findViewById(R.id.negativeButton));
        // Nothing is sent before the confirmation dialog is answered: only the invite is stored.
        assertEquals(1, stored.size());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        waitUntil(() -> shown(MessagingMainFragment.class));
        assertAnswer(false);
        // Declining also removes Clara from the local matches and from the conversation list.
        assertNull(ConversationsProxy.get().getUserById("u-clara"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void viewingMyOwnInvitationInOneChatLeavesTheInviteButtonInTheNextChat() throws Exception {
        server.getStore().like("u-bella", me);
        server.getStore().like(me, "u-bella");
        server.getStore().sendMessage(me, "u-clara", invite("v-101", "Rooftop Lounge"));
        signInInBerlinAndOpen("u-clara");
        click(main.findViewById(R.id.invitationsContainer));
        assertTrue(shown(VenueInfoFragment.class));
        main.onBackPressed();
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();

        open("u-bella");
        click(venuesOf(R.id.barsPubs).getChildAt(0));
        assertTrue(shown(VenueInfoFragment.class));
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_footer).getVisibility());
        assertEquals("Invite", ((Button) main.findViewById(R.id.positiveButton)).getText().toString());
    }

    /**
     * The invite is stored before the app signs in, so the first loaded conversation list already
     * shows it as received in both the row and the chat header.
     */
    private void openIncomingInvitation() throws Exception {
        server.getStore().sendMessage("u-clara", me, invite("v-301", "The Copper Tap"));
        main = signIn(token).get();
        open("u-clara");
        assertEquals("Invitation received", ((TextView) list.getChildAt(0).findViewById(R.id.invitationStatus)).getText().toString());
        assertEquals("INVITATION RECEIVED", ((TextView) main.findViewById(R.id.venueText1)).getText().toString());
        click(main.findViewById(R.id.invitationsContainer));
        assertTrue(shown(VenueInfoFragment.class));
        assertEquals(server.getUrl() + "/info?venueId=v-301&userId=" + me,
                shadowOf((WebView) main.findViewById(R.id.venueInfoWebView)).getLastLoadedUrl());
    }

    /**
     * The answer is the second stored message. It echoes the invite's venue id and exact time,
     * with accepted set as expected.
     */
    private void assertAnswer(boolean accepted) {
        assertEquals(2, stored.size());
        ObjectNode answer = stored.get(1);
        assertEquals("resp", answer.path("type").asText());
        assertEquals(accepted, answer.path("accepted").asBoolean());
        assertEquals("v-301", answer.path("venueId").asText());
        assertEquals(VENUE_TIME, answer.path("venueTime").asLong());
    }

    /** Invite, then OK on the date and time picker, which opens at now. */
    private void inviteForNow() {
        click(main.findViewById(R.id.positiveButton));
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(SlideDateTimeDialogFragment.TAG);
        // The picker's OK button is reached by position, as the second child of the third child of
        // its root. The text check fails if that position ever holds another button.
        Button ok = (Button) ((ViewGroup) ((ViewGroup) picker.getView()).getChildAt(2)).getChildAt(1);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
    }

    private void waitForErrorToast() throws Exception {
        // Resetting after the match lets the next wait see only a new toast, not this one.
        waitUntil(() -> main.getString(R.string.something_went_wrong_ta).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static ObjectNode invite(String venueId, String venueName) {
        // ObjectNode.put returns the node, so the chain builds one message with the type, the
        // venue and VENUE_TIME.
        return new ObjectMapper().createObjectNode().put("type", "invite").put("venueId", venueId)
                .put("venueName", venueName).put("venueTime", VENUE_TIME);
    }

    private void signInInBerlinAndOpen(String userId) throws Exception {
        setLastKnownLocation(52.52, 13.405);
        main = signIn(token).get();
        open(userId);
    }

    /** Opens the messaging tab, once all matches are listed, and the chat of that match. */
    private void open(String userId) throws Exception {
        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(R.id.tabs);
        click(((ViewGroup) tabs.getTabStrip().getChildAt(1)).getChildAt(0));
        list = (RecyclerView) main.findViewById(R.id.conversationsView);
        // Waits until every match has a row, so the index in the match list can be used as the row
        // position. This relies on the rows following the order of the matches.
        waitUntil(() -> list.getChildCount() > 0 && list.getChildCount() == ConversationsProxy.get().getMatches().size());
        int row = ConversationsProxy.get().getMatches().indexOf(ConversationsProxy.get().getUserById(userId));
        click(list.getChildAt(row).findViewById(R.id.messageContainer));
        assertTrue(shown(ChatFragment.class));
    }

    private RecyclerView venuesOf(int category) throws Exception {
        click(main.findViewById(R.id.invitationButton));
        click(main.findViewById(category));
        RecyclerView venues = (RecyclerView) main.findViewById(R.id.venuesView);
        // The stub server returns two venues for each category tested here, so a count of 2 means
        // the list has finished loading.
        waitUntil(() -> venues.getChildCount() == 2);
        return venues;
    }

    /**
     * Idling after the click runs the work the click posted, such as fragment transactions, before
     * the next step.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private boolean shown(Class<?> fragment) {
        // isInstance is false for null, so an empty container counts as not shown.
        return fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.messageViewContainer));
    }
}
