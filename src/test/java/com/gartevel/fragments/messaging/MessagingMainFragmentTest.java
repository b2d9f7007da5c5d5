/*
 * Robolectric test of the messaging tab. A match and a text message are added on the stub server
 * while the tab shows its empty view. The main looper's clock is then advanced so the list
 * refreshes into a single conversation row. That row opens the chat and its photo opens the
 * match's profile. The last part leaves the profile while its request is held back, then checks
 * that the list fragment is still shown.
 */
package com.gartevel.fragments.messaging;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.activities.MainActivity;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;

import org.junit.Test;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagingMainFragmentTest extends AppTestCase {

    @Test
    public void emptyListThenTheNextPollListsTheNewMatchWithItsLastMessageAndTheRowOpensTheChatAndThePhotoTheProfile() throws Exception {
        setLastKnownLocation(52.52, 13.405);
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();
        String me = Config.CURRENT_USER.getId();
        // The tab strip's child at index 1 is the messaging tab; its first child is clicked as a
        // user would tap it.
        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getTabStrip().getChildAt(1)).getChildAt(0).performClick();
        View empty = main.findViewById(R.id.emptyMatches);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        match(me, "u-clara");
        server.getStore().sendMessage("u-clara", me, new ObjectMapper().readTree("{\"type\":\"text\",\"text\":\"Coffee at eight?\"}"));
        // Advances the paused main looper 10 seconds, so any delayed work posted in that window
        // runs, such as the list's next poll for matches.
        shadowOf(getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.conversationsView);
        waitUntil(() -> list.getChildCount() == 1);

        View row = list.getChildAt(0);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Coffee at eight?", ((TextView) row.findViewById(R.id.titleText)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.invitationStatus).getVisibility());

        // Tapping the text area of a row opens the chat in the message container, and the chat's
        // arguments carry the matched user.
        row.findViewById(R.id.messageContainer).performClick();
        shadowOf(getMainLooper()).idle();
        Fragment chat = main.getSupportFragmentManager().findFragmentById(R.id.messageViewContainer);
        assertTrue(chat instanceof ChatFragment);
        assertEquals("u-clara", ((User) chat.getArguments().getParcelable("User")).getId());

        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.imageView).performClick();
        shadowOf(getMainLooper()).idle();
        Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.messageViewContainer);
        assertTrue(profile instanceof MatchDetailsFragment);
        assertEquals("Cook, cinephile, early riser.", ((TextView) main.findViewById(R.id.userBioText)).getText().toString());
        // Clara is 0.0306 degrees of latitude north of the phone
        assertEquals("3.4", ((TextView) profile.getView().findViewById(R.id.distanceText)).getText().toString());

        // the profile's last-seen request fails after it was left: no crash
        RetrofitClient.setAuthToken("expired");
        // Holding the store's monitor while the profile is opened and left keeps any server work
        // that locks the same store from finishing until the profile is gone, so its failing reply
        // can only arrive afterwards.
        synchronized (server.getStore()) {
            main.onBackPressed();
            shadowOf(getMainLooper()).idle();
            waitUntil(() -> list.getChildCount() == 1);
            list.getChildAt(0).findViewById(R.id.imageView).performClick();
            shadowOf(getMainLooper()).idle();
            main.onBackPressed();
            shadowOf(getMainLooper()).idle();
        }
        // Gives the held request time to complete once the lock is released; the idle then runs
        // its callbacks on the main thread before the final check.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.messageViewContainer) instanceof MessagingMainFragment);
    }
}
