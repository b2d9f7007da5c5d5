/*
 * Binds one row of the chat adapter for a match that has no timestamp set and checks that the
 * incoming text message shows. The messages are added to the conversations proxy's map, which the
 * adapter reads, rather than being passed to the adapter.
 */
package com.gartevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.gartevel.AppTestCase;
import com.gartevel.androidlib.models.dao.Message;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.config.Config;
import com.gartevel.proxy.ConversationsProxy;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class ChatRecyclerAdapterTest extends AppTestCase {

    @Test
    public void aMessageOfAMatchWithoutATimestampIsShown() {
        // A signed-in user with an id different from the match's is set before the adapter is
        // built.
        Config.CURRENT_USER = new User();
        Config.CURRENT_USER.setId("u-me");
        User match = new User();
        match.setId("u-no-timestamp");
        ChatRecyclerAdapter adapter = new ChatRecyclerAdapter(match, null);
        Message hello = Message.buildTextMessage("Hello");
        hello.setFrom("u-no-timestamp");
        // The test relies on the map holding an entry for the match's id once the adapter exists;
        // get returning null would throw here.
        ConversationsProxy.get().getMessagesMap().get("u-no-timestamp").getMessages().add(hello);

        // The holder is created for the view type of position 0, so the cast to TextViewHolder
        // matches the row being bound.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(
                new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(0));
        adapter.onBindViewHolder(row, 0);
        assertEquals("Hello", ((ChatRecyclerAdapter.TextViewHolder) row).textView.getText().toString());
    }
}
