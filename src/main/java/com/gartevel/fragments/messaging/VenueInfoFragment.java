/*
 * Shows a venue page in a JavaScript-enabled WebView with a footer of buttons that depends on the
 * invitation state with a match. onActivityCreated reads the URL, an optional "message", the type
 * and the "User" match, and looks up that match's conversation in ConversationsProxy to choose
 * between Back/Invite, Decline/Accept/Modify, or no footer. Invite opens a date-time picker and
 * then sends an invitation for the venue stored under Venue.TAG. Accept and a confirmed decline
 * send a response to the received invitation. Outcomes reach the host as TAG_SENT, TAG_DECLINE,
 * TAG_BACK or TAG_VENUE_SELECT, with the arguments bundle as payload.
 */
package com.gartevel.fragments.messaging;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.gartevel.R;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.Conversation;
import com.gartevel.androidlib.models.dao.Message;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.models.dao.Venue;
import com.gartevel.clients.MatchesClientImpl;
import com.gartevel.config.Config;
import com.gartevel.fragments.SlidingFragment;
import com.gartevel.proxy.ConversationsProxy;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VenueInfoFragment extends SlidingFragment implements Notifier<Bundle> {
    public static final String TAG_VENUE_SELECT = "VenueInfoFragment_venue_select";
    public static final String TAG_SENT = "VenueInfoFragment_SENT";
    public static final String TAG_URL = "VenueInfoFragment_tag_web_url";
    public static final String TAG_NEXT = "VenueInfoFragment_NEXT";
    public static final String TAG_BACK = "VenueInfoFragment_BACK";
    public static final String TAG_TYPE = "VenueInfoFragment_type";
    public static final String TAG_DECLINE = "VenueInfoFragment_DECLINE";

    /**
     * Value under TAG_TYPE that forces the Back/Invite footer even when a message is present; a
     * missing key reads as -1.
     */
    public static final int TYPE_INVITE = 0;

    private WebView venueInfoWebView;
    private RelativeLayout actionFooter;
    private Button negativeButton;
    private Button neutralButton;
    private Button positiveButton;
    /**
     * The invitation shown, taken from the "message" argument; it may be null, and accept and
     * decline read its venue id, name and time.
     */
    private Message mMessage;
    private User matchUser;

    private NotifierEvent<Bundle> notifier;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite_venue, container, false);

        venueInfoWebView = (WebView) rootView.findViewById(R.id.venueInfoWebView);
        actionFooter = (RelativeLayout) rootView.findViewById(R.id.action_footer);
        negativeButton = (Button) rootView.findViewById(R.id.negativeButton);
        neutralButton = (Button) rootView.findViewById(R.id.neutralButton);
        positiveButton = (Button) rootView.findViewById(R.id.positiveButton);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String url = getArguments().getString(VenueInfoFragment.TAG_URL);
        //for Invitation Msg
        mMessage = getArguments().getParcelable("message");
        venueInfoWebView.getSettings().setJavaScriptEnabled(true);
        venueInfoWebView.loadUrl(url);

        actionFooter.setVisibility(View.VISIBLE);

        int type = getArguments().getInt(VenueInfoFragment.TAG_TYPE, -1);

        //set web view btns
        // set on click listener
        matchUser = getArguments().getParcelable("User");
        // The conversation is looked up by the match's id, so the proxy's messages map must hold
        // an entry for this match.
        Conversation conversation = ConversationsProxy.get().getMessagesMap().get(matchUser.getId());
        // Hidden by default; only the two branches below show it again, so any other message type
        // leaves no buttons.
        actionFooter.setVisibility(View.GONE);
        // No buttons when the conversation already has an accepted invitation, when the message is
        // an accepted "resp", or when the message was sent by the current user.
        if (!(conversation.isInvitationAccepted()
                || (mMessage != null && mMessage.getType().equals("resp") && mMessage.isAccepted())
                || (mMessage != null && mMessage.getFrom() != null && mMessage.getFrom().equals(Config.CURRENT_USER.getId())))) {
            // Back/Invite applies in invite mode, with no message, or after a "time_up" message;
            // in each case the user proposes a time for this venue.
            if (type == VenueInfoFragment.TYPE_INVITE || mMessage == null || mMessage.getType().equals("time_up")) {
                negativeButton.setText(R.string.back);
                positiveButton.setText(R.string.invite);
                positiveButton.setOnClickListener(inviteClickListener);
                negativeButton.setOnClickListener(backClickListener);
                neutralButton.setVisibility(View.GONE);
                actionFooter.setVisibility(View.VISIBLE);
            } else if (mMessage.getType().equals("invite")) {
                // A received "invite" gets Decline, Accept and Modify, where Modify goes back to
                // venue selection.
                negativeButton.setText(R.string.decline);
                positiveButton.setText(R.string.accept);
                neutralButton.setVisibility(View.VISIBLE);
                neutralButton.setText(R.string.modify);
                actionFooter.setVisibility(View.VISIBLE);

                positiveButton.setOnClickListener(acceptClickListener);
                negativeButton.setOnClickListener(declineClickListener);
                neutralButton.setOnClickListener(modifyClickListener);
            }
        } else {
            actionFooter.setVisibility(View.GONE);
        }
    }

    View.OnClickListener modifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Puts the message back into the arguments so the venue-select step receives the
            // invitation being changed.
            getArguments().putParcelable("message", mMessage);
            sendNotification(TAG_VENUE_SELECT);
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendNotification(TAG_BACK);
        }
    };
    View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDateTimePicker();
        }
    };
    View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            acceptDeclineInvitation(true);
        }
    };
    View.OnClickListener declineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Declining asks for confirmation first; only "yes" sends the response, and "no" just
            // closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.confirm_decline_message))
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                acceptDeclineInvitation(false);
                            }
                        }) .setNegativeButton(getString(R.string.no), null)
                .show();
        }
    };

    private void showDateTimePicker() {
        // The picker opens at the current moment, and earlier times cannot be chosen.
        new SlideDateTimePicker.Builder(getFragmentManager())
                .setListener(listener)
                .setInitialDate(new Date())
                .setMinDate(new Date())
                .setIndicatorColor(getResources().getColor(R.color.red))
                .build()
                .show();
    }

    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date)
        {
            // The chosen date is sent as epoch milliseconds.
            sendInvitation(date.getTime());
        }

        @Override
        public void onDateTimeCancel()
        {
            // Cancelling only shows a toast; nothing is sent.
            Toast.makeText(getActivity(),
                    "Canceled", Toast.LENGTH_SHORT).show();
        }
    };

    private void sendInvitation(long selectedTimestamp) {
        // The venue must be in the arguments under Venue.TAG before Invite is pressed.
        Venue venue = getArguments().getParcelable(Venue.TAG);

        Message message = Message.buildInvitationMessage(venue.getVenueId(),
                venue.getVenueName(), selectedTimestamp);
        MatchesClientImpl.getClient().sendMessage(matchUser.getId(), message, new Callback<Response>() {
            @Override
            public void success(Response response, Response response1) {
                // Marks the proxy outdated and asks it for updates so the sent message is fetched.
                // The local conversation is also flagged as having an invitation before the host
                // is told.
                ConversationsProxy.get().setStateOutdated();
                ConversationsProxy.get().getUpdates();
                Conversation conversation = ConversationsProxy.get().getMessagesMap().get(matchUser.getId());
                conversation.setHasInvitation(true);
                sendNotification(TAG_SENT);
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                // The page stays, so the user can try again.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.something_went_wrong_ta, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void acceptDeclineInvitation(final boolean accept) {
        // The response repeats the received invitation's venue and time; it is reached only from
        // the "invite" footer, where mMessage is set.
        Message message = Message.buildRespMessage(accept, mMessage.getVenueId(),
                mMessage.getVenueName(), mMessage.getVenueTime());

        MatchesClientImpl.getClient().sendMessage(matchUser.getId(), message, new Callback<Response>() {
            @Override
            public void success(Response response, Response response1) {
                // A decline also removes the match from the proxy and reports TAG_DECLINE; an
                // accept reports TAG_SENT.
                if (!accept) {
                    ConversationsProxy.get().removeMatch(matchUser.getId());
                    sendNotification(TAG_DECLINE);
                } else
                    sendNotification(TAG_SENT);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // The page stays, so the user can try again.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.something_went_wrong_ta, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the type so the arguments bundle, which goes to the host with every notification,
        // no longer carries it after this page is detached.
        getArguments().remove(VenueInfoFragment.TAG_TYPE);
    }

    @Override
    public void sendNotification(String message) {
        // With no notifier set, the message is dropped.
        if (notifier != null)
            notifier.onReceiveMessage(message, getArguments());
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifierEvent) {
        this.notifier = notifierEvent;
    }
}
