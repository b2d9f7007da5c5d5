/*
 * Keeps an in-memory cache of the current user's matches and their conversations, filled by
 * polling the profile client for updates newer than two stored timestamps. getUpdates merges each
 * response into a match list, an id-to-match map and an id-to-conversation map, fills invitation
 * fields and status text, re-sorts the list when it grew, and schedules the updater to poll again
 * ten seconds later on success or failure. setContext must be given an application context before
 * responses with invitations arrive, because status text comes from string resources. Listeners
 * follow progress through the inherited ProxyState machinery.
 */
package com.gartevel.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.gartevel.R;
import com.gartevel.androidlib.models.dao.Conversation;
import com.gartevel.androidlib.models.dao.Message;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.models.response.UpdatesResponse;
import com.gartevel.clients.ProfileClientImpl;
import com.gartevel.config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class ConversationsProxy extends Proxy {

    /**
     * Kept sorted by matchComparator, newest activity first; may hold fewer users than matchesMap.
     */
    private final List<User> matches = new ArrayList<>();
    private final Map<String, User> matchesMap = new HashMap<>();
    private final Map<String, Conversation> messagesMap = new HashMap<>();
    /**
     * High-water marks sent with each request so the server returns only newer matches and
     * messages; they only grow until reset sets them back to zero.
     */
    private long lastMatchTs;
    private long lastMsgTs;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, so the
     * first get() must run on a looper thread such as the main thread.
     */
    private Handler handler = new Handler();
    private Comparator<User> matchComparator;
    private Runnable updater;
    private static Context context;
    private boolean isPaused;
    /**
     * Set to true whenever a conversation gains a message; nothing in this class sets it back to
     * false.
     */
    public boolean isContentUpdated;

    private static class LazyHolder {
        private static ConversationsProxy INSTANCE = new ConversationsProxy();
    }

    public static ConversationsProxy get() {
        return LazyHolder.INSTANCE;
    }

    private ConversationsProxy() {
        // A user's activity time is the timestamp of the last message in their conversation, or
        // the user's own timestamp when there is none; comparing right against left puts larger
        // times first. Example: left's last message at 500, right has no messages and a user
        // timestamp of 700, so compare(700, 500) is positive and right sorts ahead.
        matchComparator = new Comparator<User>() {
            @Override
            public int compare(User lUser, User rUser) {
                Message lms = null;
                Conversation lc = messagesMap.get(lUser.getId());
                if (lc != null && lc.getMessages() != null && lc.getMessages().size() > 0) {
                    lms = lc.getMessages().get(lc.getMessages().size() - 1);
                }

                Message rms = null;
                Conversation rc = messagesMap.get(rUser.getId());
                if (rc != null && rc.getMessages() != null && rc.getMessages().size() > 0) {
                    rms = rc.getMessages().get(rc.getMessages().size() - 1);
                }

                // Newest activity first
                int result;
                if (lms != null && rms != null) {
                    result = Long.compare(rms.getTimeStamp(), lms.getTimeStamp());
                } else if (lms == null && rms != null) {
                    result = Long.compare(rms.getTimeStamp(), lUser.getTimeStamp());
                } else if (lms != null) {
                    result = Long.compare(rUser.getTimeStamp(), lms.getTimeStamp());
                } else {
                    result = Long.compare(rUser.getTimeStamp(), lUser.getTimeStamp());
                }

                return result;
            }
        };
        // When paused the runnable does nothing and posts nothing, so polling stops until
        // getUpdates is called again; otherwise it marks the state OUTDATED so getUpdates does not
        // skip the request.
        updater = new Runnable() {
            @Override
            public void run() {
                if (!isPaused) {
                    setStateOutdated();
                    getUpdates();
                }
            }
        };
    }

    /**
     * Only the first call with a non-null context sticks; later calls are ignored, and an Activity
     * is rejected with IllegalArgumentException.
     */
    public static void setContext(Context ctx) {
        if (context == null) {
            if (ctx instanceof Activity) {
                throw new IllegalArgumentException("You must supply application level context");
            }
            context = ctx;
        }
    }

    /**
     * Sends a request whenever the state is anything but UPDATED and moves to IN_PROGRESS first.
     */
    public void getUpdates() {
        if (state != ProxyState.UPDATED) {
            setState(ProxyState.IN_PROGRESS);

            ProfileClientImpl.getClient().getUpdates(lastMatchTs, lastMsgTs,
                    new Callback<UpdatesResponse>() {
                        @Override
                        public void success(UpdatesResponse response, Response httpResponse) {

                            // Snapshot of the list size before this batch, used both as the index
                            // of the old last match and, at the end, to detect growth. Example:
                            // old last timestamp 100 and batch timestamps 150 then 120 both exceed
                            // 100, so both are appended.
                            int matchesSize = matches.size();
                            if (response.getMatches() != null) {
                                for (User match : response.getMatches()) {
                                    //Skip expired matches
                                    if (match == null
                                            || match.getEndDate() < System.currentTimeMillis()) {
                                        continue;
                                    }
                                    if (lastMatchTs < match.getTimeStamp()) {
                                        lastMatchTs = match.getTimeStamp();
                                    }

                                    // The map always gets the match, but the list only when its
                                    // timestamp beats the last element the list had before this
                                    // batch, so a match can be found by id yet be absent from
                                    // getMatches.
                                    if (matchesSize == 0) {
                                        //first item
                                        matches.add(match);
                                    } else if (matches.get(matchesSize - 1).getTimeStamp() < match.getTimeStamp()) {
                                        //add only if newer than the last match
                                        matches.add(match);
                                    }
                                    matchesMap.put(match.getId(), match);
                                }
                            }

                            if (response.getConversations() != null) {
                                for (Conversation c : response.getConversations()) {
                                    if (c == null) {
                                        continue;
                                    }
                                    // Conversations whose id is not a known match are dropped, so
                                    // matches are merged before conversations.
                                    if (matchesMap.get(c.getId()) == null) {
                                        continue;
                                    }

                                    Conversation exConversation = messagesMap.get(c.getId());
                                    Message lastPendingInvite = null;
                                    // Every message raises lastMsgTs. For a conversation already
                                    // cached, a message is appended only when newer than the
                                    // cached last one: with a last timestamp of 300, an incoming
                                    // 250 is skipped and 400 is appended.
                                    for (Message m : c.getMessages()) {
                                        if (lastMsgTs < m.getTimeStamp()) {
                                            lastMsgTs = m.getTimeStamp();
                                        }
                                        if (exConversation == null) {
                                            messagesMap.put(c.getId(), c);
                                            exConversation = c;
                                            isContentUpdated = true;
                                        } else {
                                            // Copied before the type dispatch below, which can
                                            // replace it with a newer text or photo message from
                                            // this batch.
                                            exConversation.setLastTextMessage(c.getLastTextMessage());

                                            // A cached entry without an id takes the id and end
                                            // timestamp from the incoming conversation.
                                            if (exConversation.getId() == null) {
                                                exConversation.setId(c.getId());
                                                exConversation.setEndTs(c.getEndTs());
                                            }

                                            int eSize = exConversation.getMessages().size();
                                            if (eSize > 0) {
                                                Message lastMsg = exConversation.getMessages().get(eSize - 1);
                                                if (lastMsg.getTimeStamp() < m.getTimeStamp()) {
                                                    exConversation.getMessages().add(m);
                                                    isContentUpdated = true;
                                                }
                                            } else {
                                                exConversation.getMessages().add(m);
                                                isContentUpdated = true;
                                            }

                                        }

                                        // Dispatch on message type: text and photo become the last
                                        // text message, invite and resp update the invitation
                                        // fields, and jelteeinvite is stored as the promo
                                        // invitation.
                                        if (m.getType().equals("text")
                                                || m.getType().equals("photo")) {
                                            exConversation.setLastTextMessage(m);
                                        } else if (m.getType().equals("invite")
                                                || m.getType().equals("resp")) {
                                            // Read before setLastInvitation overwrites it, so it
                                            // tells whether an earlier invitation existed and
                                            // picks modified over received.
                                            boolean hadInvitation = exConversation.getLastInvitation() != null;
                                            exConversation.setHasInvitation(true);
                                            exConversation.setLastInvitation(m);
                                            exConversation.setLastInvitationTs(m.getTimeStamp());

                                            // Status priority: an explicit accept or reject first,
                                            // then sent when the current user is the sender, then
                                            // modified, then received.
                                            if (m.isAccepted() != null) {
                                                if (m.isAccepted()) {
                                                    exConversation.setInvitationStatus(context.getString(R.string.invitation_accepted));
                                                    exConversation.setIsInvitationAccepted(true);

                                                } else {
                                                    exConversation.setInvitationStatus(context.getString(R.string.invitation_rejected));
                                                    exConversation.setIsInvitationAccepted(false);
                                                }

                                            } else if (m.getFrom().equals(Config.CURRENT_USER.getId())) {
                                                exConversation.setInvitationStatus(context.getString(R.string.invitation_sent));

                                            } else if (hadInvitation) {
                                                exConversation.setInvitationStatus(context.getString(R.string.invitation_modified));

                                            } else {
                                                exConversation.setInvitationStatus(context.getString(R.string.invitation_received));

                                            }

                                            // Once the match's chat end time has passed, the
                                            // invite is remembered; only the last such message in
                                            // this conversation's batch is moved.
                                            User match = matchesMap.get(exConversation.getId());
                                            if (match != null && match.getChatEndTime() - System.currentTimeMillis() < 0) {
                                                //Chat time is over
                                                lastPendingInvite = m;
                                            }
                                        } else if (m.getType().equals("jelteeinvite")) {
                                            exConversation.setHasInvitation(true);
                                            exConversation.setPromoInvitation(m);
                                        }
                                    }

                                    // remove then add moves the message from its position to the
                                    // end of the list.
                                    if (lastPendingInvite != null) {
                                        //Move the pending invite to the end of the list
                                        exConversation.getMessages().remove(lastPendingInvite);
                                        exConversation.getMessages().add(lastPendingInvite);
                                    }
                                }
                            }
                            // Only growth of the list triggers a re-sort, so new messages alone do
                            // not reorder matches.
                            if (matchesSize != matches.size()) {
                                sortMatches();
                            }
                            setState(ProxyState.UPDATED);
                            // Removing before posting keeps at most one queued poll, so repeated
                            // calls do not stack timers.
                            handler.removeCallbacks(updater);
                            handler.postDelayed(updater, 10000);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            setErrorMessageAndState(error);
                            handler.removeCallbacks(updater);
                            handler.postDelayed(updater, 10000);
                        }
                    });

        }

    }

    /**
     * Sorts in place; the comparator reads messagesMap, so order reflects conversations cached at
     * call time.
     */
    public void sortMatches() {
        Collections.sort(matches, matchComparator);
    }

    @Override
    public void setStateChangeListener(ProxyState.StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
        if (stateChangeListener != null) {
            stateChangeListener.onChange(state);
        }
    }

    @Override
    public void reset() {
        matches.clear();
        matchesMap.clear();
        messagesMap.clear();
        lastMatchTs = 0;
        lastMsgTs = 0;
        setState(ProxyState.NEW);
    }


    /**
     * Returns the live list, so changes made by callers alter the cache itself.
     */
    public List<User> getMatches() {
        return matches;
    }

    public Map<String, Conversation> getMessagesMap() {
        return messagesMap;
    }

    public User getUserById(String userId) {
        return matchesMap.get(userId);
    }

    /**
     * Removes the user from both maps and from the list; returns null and leaves the list
     * untouched when the id is unknown.
     */
    public User removeMatch(String userId) {
        messagesMap.remove(userId);
        User match = matchesMap.remove(userId);
        if (match != null) {
            matches.remove(match);
        }
        return match;
    }


    /**
     * Affects only the next run of the updater, which then stops rescheduling itself.
     */
    public void setPaused() {
        isPaused = true;
    }

    public void setResumed() {
        isPaused = false;
    }
}
