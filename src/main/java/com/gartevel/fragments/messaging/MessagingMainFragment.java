/*
 * Lists the user's matches from the shared ConversationsProxy and turns taps into notifications
 * for the host. Each row has two click targets: both look up the tapped match by position, store
 * it in the arguments under "User", and send TAG_SHOW_MESSAGES or TAG_SHOW_MATCH, while the SMS
 * button sends TAG_SEND_SMS_INVITE. While resumed, the fragment is the proxy's state listener.
 * onResume sorts the matches and redraws. On UPDATED events the list is redrawn only when the
 * match count or the proxy's content flag changed, and then the empty-matches panel is toggled.
 */
package com.gartevel.fragments.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gartevel.R;
import com.gartevel.adapters.MatchesRecyclerAdapter;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.fragments.SlidingFragment;
import com.gartevel.proxy.ConversationsProxy;
import com.gartevel.proxy.ProxyState;

public class MessagingMainFragment extends SlidingFragment implements ProxyState.StateChangeListener, Notifier<Bundle> {
    public static final String TAG_SHOW_MESSAGES = "TAG_SHOW_MESSAGES";
    public static final String TAG_SHOW_MATCH = "TAG_SHOW_MATCH";
    public static final String TAG_SEND_SMS_INVITE = "TAG_SEND_SMS_INVITE";

    private RecyclerView conversationsView;
    private Intent mServiceIntent;
    /**
     * Match count at the last redraw; each UPDATED event compares it with the proxy's count to
     * decide whether to redraw.
     */
    private int currentMatchCount;
    private LinearLayout emptyMatches;
    private Button sendSmsButton;

    private MatchesRecyclerAdapter matchesRecyclerAdapter;

    private NotifierEvent<Bundle> notifier;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversations, container, false);

        conversationsView = (RecyclerView) rootView.findViewById(R.id.conversationsView);
        emptyMatches = (LinearLayout) rootView.findViewById(R.id.emptyMatches);
        sendSmsButton = (Button) rootView.findViewById(R.id.sendSmsButton);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        conversationsView.setLayoutManager(Utils.buildVerticalLayoutManager(getActivity()));

        matchesRecyclerAdapter = new MatchesRecyclerAdapter(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view sits inside the row, so its parent is the row whose adapter
                // position is taken; that position is then used directly as an index into the
                // proxy's match list.
                int position = conversationsView.getChildAdapterPosition((View) view.getParent());
                User match = ConversationsProxy.get().getMatches().get(position);

                // The match must be stored before sending, because the host reads it from the
                // arguments bundle passed with the notification.
                getArguments().putParcelable("User", match);
                sendNotification(TAG_SHOW_MESSAGES);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = conversationsView.getChildAdapterPosition((View) view.getParent());
                User match = ConversationsProxy.get().getMatches().get(position);

                getArguments().putParcelable("User", match);
                sendNotification(TAG_SHOW_MATCH);
            }
        });
        conversationsView.setAdapter(matchesRecyclerAdapter);

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNotification(TAG_SEND_SMS_INVITE);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches from the proxy so state changes while paused do not reach this fragment's
        // views.
        ConversationsProxy.get().setStateChangeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConversationsProxy.get().setStateChangeListener(this);
        // Sorting comes before counting and redrawing, so the list shows the new order.
        ConversationsProxy.get().sortMatches();
        currentMatchCount = matchesRecyclerAdapter.getItemCount();
        matchesRecyclerAdapter.notifyDataSetChanged();

        Utils.hideSoftInput(getActivity(), getView());
    }

    @Override
    public void onChange(ProxyState state) {
        // Only UPDATED is handled; other states change nothing here.
        switch (state) {
            case UPDATED:
                // Example: with a stored count of 5 and 6 matches in the proxy, the list is
                // redrawn and 6 is stored. With the same count but isContentUpdated set, the list
                // is redrawn and the flag cleared, so the next event does not redraw again.
                if (currentMatchCount != ConversationsProxy.get().getMatches().size()) {
                    matchesRecyclerAdapter.notifyDataSetChanged();
                    currentMatchCount = ConversationsProxy.get().getMatches().size();
                } else if (ConversationsProxy.get().isContentUpdated) {
                    matchesRecyclerAdapter.notifyDataSetChanged();
                    ConversationsProxy.get().isContentUpdated = false;
                }

                // The empty panel is toggled only here, from the adapter's count after any redraw.
                if (matchesRecyclerAdapter.getItemCount() > 0) {
                    emptyMatches.setVisibility(View.GONE);
                } else {
                    emptyMatches.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void sendNotification(String message) {
        if (notifier != null) {
            // The arguments bundle, which may hold the "User" set by a row click, goes with the
            // message.
            notifier.onReceiveMessage(message, getArguments());
        }
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifierEvent) {
        this.notifier = notifierEvent;
    }
}
