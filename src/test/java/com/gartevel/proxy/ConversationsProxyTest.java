/*
 * Checks how ConversationsProxy turns the store's matches and messages into conversations. Before
 * each test a fresh user is signed into the store with a random token. Each test then seeds
 * matches and messages straight into the store, signs in through the app, and runs update() to
 * bring the proxy up to date. The first test checks which matches are listed, which messages are
 * appended, and the two private cursors, which it reads by reflection. The second test checks the
 * invitation status text after each invite or answer, and the position of a pending invite in an
 * older chat.
 */
package com.gartevel.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gartevel.AppTestCase;
import com.gartevel.androidlib.models.dao.Conversation;
import com.gartevel.androidlib.models.dao.Message;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConversationsProxyTest extends AppTestCase {

    /**
     * One hour in milliseconds (3,600,000), used to date matches and invites.
     */
    private static final long HOUR = 3600000L;
    private final ConversationsProxy proxy = ConversationsProxy.get();
    /**
     * Each test instance gets its own token, so every test starts with a new user and no matches.
     */
    private final String token = "fb-test-" + UUID.randomUUID();
    private String me;

    @Before
    public void createUser() {
        me = server.getStore().signInWithToken("fbtoken", token, null).path("id").asText();
    }

    @Test
    public void updatesSkipExpiredMatchesListNewOnesInAnyOrderAppendOnlyNewerMessagesAndAdvanceCursors() throws Exception {
        long now = System.currentTimeMillis();
        // A match 49 hours old is expected to be left out entirely, with no user and no
        // conversation (see the asserts on u-dana).
        match("u-dana", now - 49 * HOUR);
        send("u-dana", me, text("too late"));
        long claraTs = match("u-clara", 0);
        // Bella is matched after Clara but dated 3 hours earlier. The asserts expect Clara first,
        // and they expect lastMatchTs to be Clara's timestamp.
        match("u-bella", claraTs - 3 * HOUR);
        send("u-clara", me, text("one"));
        // The timestamp of the last message sent before the first update is the value lastMsgTs
        // must reach.
        long twoTs = send("u-clara", me, text("two")).path("timeStamp").asLong();

        signIn(token);
        update();

        assertEquals(2, proxy.getMatches().size());
        assertEquals("u-clara", proxy.getMatches().get(0).getId());
        assertEquals("u-bella", proxy.getMatches().get(1).getId());
        assertNull(proxy.getUserById("u-dana"));
        assertFalse(proxy.getMessagesMap().containsKey("u-dana"));
        assertEquals(claraTs, cursor("lastMatchTs"));
        assertEquals(twoTs, cursor("lastMsgTs"));

        // Overwriting timeStamp on the returned node dates "three" one minute ahead and "out of
        // order" 30 seconds ahead. "out of order" is therefore older than "three" and must not be
        // appended, while lastMsgTs must become now + 60000.
        send("u-clara", me, text("three")).put("timeStamp", now + 60000);
        send("u-clara", me, text("out of order")).put("timeStamp", now + 30000);
        update();

        Conversation clara = proxy.getMessagesMap().get("u-clara");
        List<String> texts = new ArrayList<>();
        for (Message m : clara.getMessages()) {
            texts.add(m.getText());
        }
        assertEquals("[one, two, three]", texts.toString());
        assertEquals(now + 60000, cursor("lastMsgTs"));
    }

    @Test
    public void invitationStatusFollowsTheLastInviteOrAnswerAndAPendingInviteMovesLastWhenChatTimeIsOver() throws Exception {
        // Clara's match keeps the store's own time. Bella's is 25 hours old, and her pending
        // invite is followed by a later text.
        match("u-clara", 0);
        match("u-bella", System.currentTimeMillis() - 25 * HOUR);
        send("u-bella", me, invite("v-301"));
        send("u-bella", me, text("still there?"));
        signIn(token);

        // Each step sends one message, updates and reads Clara's status. Her invite gives
        // "Invitation received", a second invite from her gives "New place suggested", and my
        // invite gives "Invitation sent". Her answers then give "Invitation accepted" and
        // "Invitation declined".
        assertStatusAfter("u-clara", me, invite("v-101"), "Invitation received");
        assertStatusAfter("u-clara", me, invite("v-102"), "New place suggested");
        assertStatusAfter(me, "u-clara", invite("v-201"), "Invitation sent");
        assertStatusAfter("u-clara", me, "{\"type\":\"resp\",\"accepted\":true,\"venueId\":\"v-201\"}", "Invitation accepted");
        assertTrue(proxy.getMessagesMap().get("u-clara").isInvitationAccepted());
        assertStatusAfter("u-clara", me, "{\"type\":\"resp\",\"accepted\":false,\"venueId\":\"v-201\"}", "Invitation declined");
        assertFalse(proxy.getMessagesMap().get("u-clara").isInvitationAccepted());

        // In Bella's 25-hour-old chat the pending invite is expected after the later text, not in
        // the order it was sent.
        List<Message> bella = proxy.getMessagesMap().get("u-bella").getMessages();
        assertEquals("still there?", bella.get(0).getText());
        assertEquals("v-301", bella.get(1).getVenueId());
    }

    private void assertStatusAfter(String from, String to, String json, String status) throws Exception {
        send(from, to, json);
        update();
        Conversation clara = proxy.getMessagesMap().get("u-clara");
        assertTrue(clara.isHasInvitation());
        assertEquals(status, clara.getInvitationStatus());
    }

    private void update() throws Exception {
        // A one-element array lets the listener lambda write the last reported state.
        final ProxyState[] state = new ProxyState[1];
        proxy.setStateChangeListener(s -> state[0] = s);
        // If the listener has not fired yet, state[0] is null and this wait passes at once.
        // Otherwise it lets a running update end, so the UPDATED awaited below comes from this
        // call's fetch.
        waitUntil(() -> state[0] != ProxyState.IN_PROGRESS);
        proxy.setStateOutdated();
        proxy.getUpdates();
        waitUntil(() -> state[0] == ProxyState.UPDATED);
    }

    /** Matches the seed user with me, made at timeStamp when it is not 0 (the server has no older matches to offer). */
    private long match(String seedUser, long timeStamp) throws Exception {
        // The inherited two-string match helper; this overload adds dating.
        match(me, seedUser);
        Store.Match match = server.getStore().getMatch(seedUser, me);
        if (timeStamp != 0) {
            // The Match object is changed in place, so the store reports the new timeStamp.
            match.timeStamp = timeStamp;
        }
        return match.timeStamp;
    }

    private static ObjectNode send(String from, String to, String json) throws Exception {
        return server.getStore().sendMessage(from, to, new ObjectMapper().readTree(json));
    }

    private static String text(String text) {
        // The text is inserted unescaped, so it must contain no quote or backslash.
        return "{\"type\":\"text\",\"text\":\"" + text + "\"}";
    }

    private static String invite(String venueId) {
        // The venue time is one day ahead: now plus 86,400,000 ms.
        return "{\"type\":\"invite\",\"venueId\":\"" + venueId + "\",\"venueName\":\"Venue\",\"venueTime\":"
                + (System.currentTimeMillis() + 24 * HOUR) + "}";
    }

    private long cursor(String name) throws Exception {
        // The field is read by name, so renaming it in ConversationsProxy makes this throw
        // NoSuchFieldException.
        Field field = ConversationsProxy.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getLong(proxy);
    }
}
