/*
 * Binds a match row whose chat has no messages and checks the countdown text. Whole hours are
 * shown in words from 120 minutes up, "one hour" just below that, minutes at 60 and below, and
 * "Time is up" once the time has run out. bind builds each match with a timestamp that leaves a
 * chosen number of minutes and adds it to the shared matches list.
 */
package com.gartevel.adapters;

import android.view.View;
import android.widget.FrameLayout;

import com.gartevel.AppTestCase;
import com.gartevel.androidlib.Constants;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.proxy.ConversationsProxy;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class MatchesRecyclerAdapterTest extends AppTestCase {

    @Test
    public void rowWithoutMessagesTellsTheTimeLeftInHoursOneHourMinutesOrTimeUp() {
        // 150 minutes gives 2 hours, 119 gives one hour and 60 stays as 60 minutes. The minute
        // form is singular at 1.
        assertEquals("You have 2 hours left to chat", bind(150).titleText.getText().toString());
        assertEquals("You have one hour left to chat", bind(119).titleText.getText().toString());
        assertEquals("You have 60 minutes left to chat", bind(60).titleText.getText().toString());
        assertEquals("You have 1 minute left to chat", bind(1).titleText.getText().toString());
        assertEquals(View.GONE, bind(1).invitationStatus.getVisibility());

        // With 5 minutes past the end, the title is empty and the status line says time is up.
        MatchesRecyclerAdapter.ViewHolder over = bind(-5);
        assertEquals("", over.titleText.getText().toString());
        assertEquals(View.VISIBLE, over.invitationStatus.getVisibility());
        assertEquals("Time is up", over.invitationStatus.getText().toString());
    }

    private static MatchesRecyclerAdapter.ViewHolder bind(int minutesLeft) {
        User match = new User();
        match.setId("u-left-" + minutesLeft);
        match.setOtherImageAt(0, server.getUrl() + "/YOUR_CLOUD_NAME/image/upload/seed-u-clara-0");
        // This sets the chat's end CHAT_DURATION after the timestamp, plus half a minute, so that
        // time passing during the test can't round 150 down to 149. For example, a minutesLeft of
        // 150 leaves about 150.5 minutes when the row is bound.
        match.setTimeStamp(System.currentTimeMillis() - Constants.CHAT_DURATION + minutesLeft * 60000L + 30000);
        // Matches accumulate in the shared proxy across calls, which is why the last position is
        // bound below.
        ConversationsProxy.get().getMatches().add(match);
        MatchesRecyclerAdapter adapter = new MatchesRecyclerAdapter(null, null);
        MatchesRecyclerAdapter.ViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, adapter.getItemCount() - 1);
        return holder;
    }
}
