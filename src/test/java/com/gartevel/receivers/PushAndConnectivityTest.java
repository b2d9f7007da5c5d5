/*
 * Checks the push and connectivity receivers. In the first test a signed-in user with one message
 * from Clara gets a GCM receive broadcast naming her. The test expects the intent service to run,
 * a notification to be posted, the new-push flag to be set, the chat tab to be animated and the
 * conversation to be refetched. It then opens MainActivity with the notification's intent and
 * expects the chat page with a ChatFragment. The second test feeds four network states to the
 * connectivity broadcast and records the int that the app rebroadcasts for each.
 */
package com.gartevel.receivers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.activities.MainActivity;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.fragments.messaging.ChatFragment;
import com.gartevel.proxy.ConversationsProxy;
import com.gartevel.services.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushAndConnectivityTest extends AppTestCase {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void aPushPostsANotificationOpeningItsChatPulsesTheChatTabAndRefreshesTheConversations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = "fb-test-" + UUID.randomUUID();
        String me = server.getStore().signInWithToken("fbtoken", token, null).path("id").asText();
        match(me, "u-clara");
        // The first message is in the store before sign-in, so Clara's conversation exists once
        // the proxy loads.
        server.getStore().sendMessage("u-clara", me, JSON.readTree("{\"type\":\"text\",\"text\":\"Hi\",\"sentAt\":1}"));
        MainActivity main = signIn(token).get();
        // Waiting for the conversation means the second message below can only arrive through a
        // refresh that the push causes.
        waitUntil(() -> ConversationsProxy.get().getMessagesMap().containsKey("u-clara"));
        server.getStore().sendMessage("u-clara", me, JSON.readTree("{\"type\":\"text\",\"text\":\"Still there?\",\"sentAt\":2}"));

        // The category must be the app's package for the GCM receiver to match. The "d" extra
        // carries the JSON with the title and the sender.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.gartevel")
                .putExtra("d", "{\"title\":\"Clara wrote\",\"from\":\"u-clara\"}"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // A second message in Clara's conversation shows the push refreshed the conversations.
        waitUntil(() -> ConversationsProxy.get().getMessagesMap().get("u-clara").getMessages().size() == 2);

        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(started -> started.getComponent() != null
                && started.getComponent().getClassName().equals(GcmIntentService.class.getName())));
        assertTrue(app.getSharedPreferences("gartevel_shared_preferences", Context.MODE_PRIVATE).getBoolean("tag_new_push", false));
        // The tab strip's child 1 is the chat tab, and its own child 1 is the view expected to
        // carry the pulse animation.
        ViewGroup chatTab = (ViewGroup) ((SlidingTabLayout) main.findViewById(R.id.tabs)).getTabStrip().getChildAt(1);
        assertNotNull(chatTab.getChildAt(1).getAnimation());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Clara wrote", shadowOf(notification).getContentText().toString());
        // The sound URI's last path segment is a resource id, which must be a raw resource.
        int sound = Integer.parseInt(notification.sound.getLastPathSegment());
        assertEquals("raw", app.getResources().getResourceTypeName(sound));

        // The PendingIntent's saved intent is what a tap on the notification would deliver.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Idling the main looper runs the posted work before the page and the fragment are
        // checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ((ViewFlipper) opened.findViewById(R.id.pageFlipper)).getDisplayedChild());
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.messageViewContainer) instanceof ChatFragment);
    }

    @Test
    public void aConnectivityChangeIsRebroadcastAsConnectedOrDisconnected() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> states = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra reads 0, the same value CONNECTING produces.
                states.add(intent.getIntExtra("network_state", 0));
            }
        }, new IntentFilter("network_state_change"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        for (NetworkInfo.State state : new NetworkInfo.State[]{NetworkInfo.State.CONNECTED,
                NetworkInfo.State.DISCONNECTED, null, NetworkInfo.State.CONNECTING}) {
            // A null state means no active network at all.
            shadowOf(connectivity).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(
                    null, ConnectivityManager.TYPE_WIFI, 0, true, state));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling after each broadcast delivers the rebroadcast before the next state is set,
            // so the list keeps the order of the states.
            shadowOf(getMainLooper()).idle();
        }

        // CONNECTED gives 1, DISCONNECTED and no network both give -1, and CONNECTING gives 0.
        assertEquals(Arrays.asList(1, -1, -1, 0), states);
    }
}
