/*
 * Robolectric tests of the chat with a match. Before each test a new account is created and
 * matched with "u-clara", and the test keeps the store's message list for that match. openChat
 * signs in, opens the conversations tab and taps the single conversation. Tests then check that
 * text sent from the input shows at once and is later replaced by the server's copy, that empty
 * input is rejected, photo picking and upload, the state after the match time runs out, and
 * missing match data. mine() reads the app's own copy of the thread through the conversations
 * proxy, and backdateMatch shifts the match time on the server.
 */
package com.gartevel.fragments.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.activities.MainActivity;
import com.gartevel.androidlib.models.dao.Message;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.androidlib.view.TimerView;
import com.gartevel.proxy.ConversationsProxy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatFragmentTest extends AppTestCase {

    /**
     * A new random token per test instance, so each test signs into its own account.
     */
    private final String token = "fb-test-" + UUID.randomUUID();
    private String me;
    private MainActivity main;
    private List<ObjectNode> stored;

    @Before
    public void matchWithClara() {
        me = server.getStore().signInWithToken("fbtoken", token, null).path("id").asText();
        match(me, "u-clara");
        // The store's own list of the match's messages; later checks see its growth without
        // fetching it again.
        stored = server.getStore().getMatch(me, "u-clara").messages;
    }

    @Test
    public void chatShowsTheMatchsMessagesAndTimeLeftAndASentTextAtOnceThenOnlyAsTheServerCopy() throws Exception {
        // The match is backdated by 90 minutes (minus 30 s). About 1350.5 minutes of the 1440
        // remain, so the timer's minutesLeft reads 24·60−90 = 1350 even after the test's first
        // seconds pass.
        backdateMatch(90);
        server.getStore().sendMessage("u-clara", me, new ObjectMapper().readTree("{\"type\":\"text\",\"text\":\"Hello from Clara\"}"));
        RecyclerView chat = openChat();
        waitUntil(() -> chat.getChildCount() == 1);
        assertEquals("Hello from Clara", textOf(chat.getChildAt(0)));
        // minutesLeft is private, so it is read by reflection.
        Field minutes = TimerView.class.getDeclaredField("minutesLeft");
        minutes.setAccessible(true);
        assertEquals(24 * 60 - 90, minutes.getInt(main.findViewById(R.id.timerView)));

        EditText input = (EditText) main.findViewById(R.id.messageInput);
        input.setText("Hi Clara");
        main.findViewById(R.id.sendButton).performClick();
        // Before the looper runs, the sent text is already in the app's thread with no id yet,
        // which marks it as the local copy.
        assertNull(mine("text").get(0).getId());
        shadowOf(getMainLooper()).idle();
        assertEquals("", input.getText().toString());
        assertEquals("Hi Clara", textOf(chat.getChildAt(1)));

        // The local copy becomes the server's copy: still one message of mine, now with an id and
        // the server's sentAt, and no extra row.
        waitUntil(() -> mine("text").size() == 1 && mine("text").get(0).getId() != null);
        assertEquals(2, stored.size());
        assertEquals("Hi Clara", stored.get(1).path("text").asText());
        assertEquals(stored.get(1).path("sentAt").asLong(), mine("text").get(0).getSentAt());
        assertEquals(2, chat.getAdapter().getItemCount());

        // Clara answers a second later, before the app asks for its copy: mine still shows once
        input.setText("Still there?");
        main.findViewById(R.id.sendButton).performClick();
        // Polls up to 500 × 10 ms for the second send to be stored before the reply is made from
        // its sentAt.
        for (int i = 0; i < 500 && stored.size() < 3; i++) {
            Thread.sleep(10);
        }
        // The reply is stamped one second after the stored copy of the second text.
        server.getStore().sendMessage("u-clara", me, new ObjectMapper().readTree("{\"type\":\"text\",\"text\":\"Yes!\",\"sentAt\":"
                + (stored.get(2).path("sentAt").asLong() + 1000) + "}"));
        // The proxy's live list for the conversation, read again on each poll.
        List<Message> thread = ConversationsProxy.get().getMessagesMap().get("u-clara").getMessages();
        waitUntil(() -> "Yes!".equals(thread.get(thread.size() - 1).getText()));
        // Two texts of mine and four rows in all: the second text appears once, next to the reply.
        assertEquals(2, mine("text").size());
        assertEquals(4, chat.getAdapter().getItemCount());
    }

    @Test
    public void emptyInputShakesAndSendsNothingAndARefusedSendSaysSo() throws Exception {
        RecyclerView chat = openChat();
        EditText input = (EditText) main.findViewById(R.id.messageInput);
        // Text of only spaces counts as empty: the input gets a shake animation, and nothing is
        // shown or stored.
        input.setText("   ");
        main.findViewById(R.id.sendButton).performClick();

        assertNotNull(input.getAnimation());
        assertEquals(0, chat.getAdapter().getItemCount());
        assertTrue(stored.isEmpty());

        // With the user's chats cleared on the server, the send is refused and the generic error
        // toast is expected.
        server.getStore().clearChats(me);
        input.setText("Hi");
        main.findViewById(R.id.sendButton).performClick();
        waitUntil(() -> main.getString(R.string.something_went_wrong_ta).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void photoPickedFromTheLibraryIsUploadedToTheImageHostAndSentAsAPhotoMessage() throws Exception {
        openChat();
        // A seeded image from the stub image host is written to a file, and the fake cursor
        // returns its path for any column.
        byte[] png = server.getImageHost().get("seed-u-clara-0").bytes;
        File picked = new File(main.getFilesDir(), "picked.png");
        Files.write(picked.toPath(), png);
        Uri uri = Uri.parse("content://com.example.gallery/images/7");
        shadowOf(main.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return picked.getPath(); }
            @Override public void close() { }
        });

        main.findViewById(R.id.cameraButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // The photo message counts once it has a server id. Its stored URL must be on the stub
        // host's upload path and resolve to the same bytes.
        waitUntil(() -> mine("photo").size() == 1 && mine("photo").get(0).getId() != null);
        assertEquals(1, stored.size());
        String url = stored.get(0).path("image").asText();
        String prefix = server.getUrl() + "/YOUR_CLOUD_NAME/image/upload/";
        assertTrue(url, url.startsWith(prefix));
        assertArrayEquals(png, server.getImageHost().get(url.substring(prefix.length())).bytes);
        assertEquals(url, mine("photo").get(0).getImage());

        // a provider without the file path column: the pick is dropped and its cursor closed
        Uri cloud = Uri.parse("content://com.example.cloud/images/8");
        boolean[] closed = {false};
        shadowOf(main.getContentResolver()).setCursor(cloud, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            // A column index of -1 means the provider has no path column.
            @Override public int getColumnIndex(String column) { return -1; }
            @Override public void close() { closed[0] = true; }
        });
        main.findViewById(R.id.cameraButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(cloud));
        assertTrue(closed[0]);
        // The dropped pick adds no photo message, so there is still one.
        assertEquals(1, mine("photo").size());
    }

    @Test
    public void chatWhoseTimeIsUpShowsTheTimeToMeetCardInsteadOfTheInput() throws Exception {
        // Backdated 25 hours, past the 24 hours the chat lasts, so the chat shows only the
        // time-to-meet card.
        backdateMatch(25 * 60);
        RecyclerView chat = openChat();
        waitUntil(() -> chat.getChildCount() == 1);

        assertEquals("Time to meet!", ((TextView) chat.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.actionArea).getVisibility());
        TextView header = (TextView) main.findViewById(R.id.venueText2);
        assertTrue(header.isShown() && header.getText().toString().equals(main.getString(R.string.time_up_buddy)));
        // The card's action button opens venue selection in the message container.
        chat.getChildAt(0).findViewById(R.id.actionButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.messageViewContainer) instanceof VenueSelectionFragment);
    }

    @Test
    public void aChatWithoutItsMatchUserOrItsMatchTimesOpensWithoutCrashing() throws Exception {
        main = signIn(token).get();
        // no timestamp and no end time: counted as not over, the input stays
        ((ViewGroup) ((SlidingTabLayout) main.findViewById(R.id.tabs)).getTabStrip().getChildAt(1)).getChildAt(0).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.conversationsView);
        waitUntil(() -> list.getChildCount() == 1);
        User clara = ConversationsProxy.get().getUserById("u-clara");
        // The timestamp and the private chatEndTime are cleared on the proxy's user object before
        // the chat is opened.
        clara.setTimeStamp(null);
        Field endTime = User.class.getDeclaredField("chatEndTime");
        endTime.setAccessible(true);
        endTime.set(clara, null);
        list.getChildAt(0).findViewById(R.id.messageContainer).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.messageViewContainer) instanceof ChatFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionArea).getVisibility());

        // A chat with an empty argument Bundle has no user at all; committing it now must still
        // reach the resumed state.
        ChatFragment none = new ChatFragment();
        none.setArguments(new Bundle());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.messageViewContainer, none).commitNow();
        assertTrue(none.isResumed());
    }

    private RecyclerView openChat() throws Exception {
        main = signIn(token).get();
        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getTabStrip().getChildAt(1)).getChildAt(0).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.conversationsView);
        // The new account has one match, so the test waits for exactly one conversation row before
        // tapping it.
        waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.messageContainer).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.messageViewContainer) instanceof ChatFragment);
        return (RecyclerView) main.findViewById(R.id.chatView);
    }

    /** My messages of that type in the app's conversation with Clara. */
    private List<Message> mine(String type) {
        List<Message> found = new ArrayList<>();
        for (Message m : ConversationsProxy.get().getMessagesMap().get("u-clara").getMessages()) {
            if (me.equals(m.getFrom()) && type.equals(m.getType())) {
                found.add(m);
            }
        }
        return found;
    }

    private static String textOf(View row) {
        return ((TextView) row.findViewById(R.id.textView)).getText().toString();
    }

    /** The server makes matches now; this one is moved that many minutes (and 30 s less) back. */
    private void backdateMatch(long minutes) {
        // The 30 s taken off the backdate keeps a whole-minute count from dropping one lower
        // because of the time the test takes to run.
        server.getStore().getMatch(me, "u-clara").timeStamp = System.currentTimeMillis() - minutes * 60000 + 30000;
    }
}
