/*
 * Binds each match from the conversations proxy to a conversation row. A row shows either a
 * preview of the last message or a countdown of the chat's remaining time, plus a status line, a
 * timer and an avatar. The match list and the conversation map keyed by user id are fetched once,
 * when the adapter is built. RecyclerView then drives the create, bind and count callbacks against
 * those two objects. Each bind rewrites every text, visibility and image of a holder that may be
 * recycled.
 */
package com.gartevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartevel.R;
import com.gartevel.androidlib.Constants;
import com.gartevel.androidlib.models.dao.Conversation;
import com.gartevel.androidlib.models.dao.Message;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.view.SquareImageView;
import com.gartevel.androidlib.view.TimerView;
import com.gartevel.config.Config;
import com.gartevel.proxy.ConversationsProxy;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class MatchesRecyclerAdapter extends RecyclerView.Adapter<MatchesRecyclerAdapter.ViewHolder> {

    /**
     * getItemCount and onBindViewHolder read this same list, so adapter positions follow its
     * current order.
     */
    private final List<User> matches = ConversationsProxy.get().getMatches();
    /**
     * Looked up by match id; a missing entry, or one with no messages, selects the countdown
     * layout.
     */
    private final Map<String, Conversation> messagesMap = ConversationsProxy.get().getMessagesMap();

    private View.OnClickListener textClickListener;
    private View.OnClickListener imageClickListener;

    public MatchesRecyclerAdapter(View.OnClickListener textClickListener, View.OnClickListener imageClickListener) {
        this.textClickListener = textClickListener;
        this.imageClickListener = imageClickListener;
    }

    @Override
    public MatchesRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversation, parent, false);
        // Listeners are attached once per inflated row, not on each bind. The text listener sits
        // on the message container and the image listener on the avatar, so clicks elsewhere in
        // the row reach neither.
        v.findViewById(R.id.messageContainer).setOnClickListener(textClickListener);
        v.findViewById(R.id.imageView).setOnClickListener(imageClickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User match = matches.get(position);
        Conversation conversation = messagesMap.get(match.getId());
        // Remaining time in whole minutes is the match timestamp plus CHAT_DURATION (24 hours),
        // minus now, divided by 60000 with truncation. For example, 90.5 minutes left gives 90.
        // After expiry the result is negative and is clamped to 0 below, which the rest of the
        // method treats as time up.
        int minutesLeft = (int) (((match.getTimeStamp() + Constants.CHAT_DURATION) - System.currentTimeMillis())
                / 60000);
        if (minutesLeft < 0) {
            minutesLeft = 0;
        }
        if(conversation != null && conversation.getMessages() != null && conversation.getMessages().size() > 0) {
            Message lastTextMsg = conversation.getLastTextMessage();
            if(lastTextMsg != null) {
                // A photo message has no text to preview, so the title says whether the current
                // user sent or received it, by comparing the sender id.
                if(lastTextMsg.getType().equals("photo")) {
                    if(lastTextMsg.getFrom().equals(Config.CURRENT_USER.getId())) {
                        holder.titleText.setText(R.string.photo_sent);
                    } else {
                        holder.titleText.setText(R.string.photo_received);
                    }
                } else {
                    holder.titleText.setText(lastTextMsg.getText());
                }
            } else {
                // Cleared because a recycled holder may still show another row's text.
                holder.titleText.setText("");
            }

            // An invitation takes precedence over the expiry notice. If its status is null, the
            // view is cleared, since a recycled holder may still show the previous row's status.
            if (conversation.isHasInvitation()) {
                holder.invitationStatus.setVisibility(View.VISIBLE);
                if (conversation.getInvitationStatus() != null) {
                    holder.invitationStatus.setText(conversation.getInvitationStatus());
                } else {
                    holder.invitationStatus.setText("");
                }
            } else {
                if (minutesLeft == 0) {
                    holder.invitationStatus.setVisibility(View.VISIBLE);
                    holder.invitationStatus.setText(R.string.time_up);
                } else {
                    holder.invitationStatus.setVisibility(View.GONE);
                }
            }
        } else {
            // Above 60 minutes the suffix switches to whole hours: 150 gives hrs 2 and the hours
            // string, while 61 to 119 give the one-hour string. Exactly 60 or fewer stays in
            // minutes, with the singular form for 1.
            String leftSuffix;
            if (minutesLeft > 60) {
                int hrs = (minutesLeft / 60);
                if(hrs > 1) {
                    leftSuffix = hrs + holder.titleText.getContext().getString(R.string.sp_hours);
                } else {
                    leftSuffix = holder.titleText.getContext().getString(R.string.one_hour);
                }
            } else {
                if(minutesLeft > 1) {
                    leftSuffix = minutesLeft + holder.titleText.getContext().getString(R.string.sp_minutes);
                } else {
                    leftSuffix = minutesLeft + holder.titleText.getContext().getString(R.string.sp_minute);
                }
            }
            // Both the title and the status visibility are set on every path, so nothing from a
            // recycled row survives.
            if (minutesLeft > 0) {
                String label = String.format(holder.titleText.getContext().getString(R.string.you_have_x_time_left),
                        leftSuffix);

                holder.titleText.setText(label);
                holder.invitationStatus.setVisibility(View.GONE);
            } else {
                holder.titleText.setText("");
                holder.invitationStatus.setVisibility(View.VISIBLE);
                holder.invitationStatus.setText(R.string.time_up);
            }
        }

        // The timer receives the clamped value, so it shows 0 rather than a negative count after
        // expiry.
        holder.timerView.setMinutesLeft(minutesLeft);

        // The avatar is downscaled to 100 by 100 pixels and shows the placeholder until it loads.
        Picasso.with(holder.imageView.getContext())
                .load(match.getFirstPick())
                .resize(100, 100)
                .placeholder(R.drawable.placeholder_avatar)
                .into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public SquareImageView imageView;
        public LinearLayout messageContainer;
        public TextView titleText;
        public TextView invitationStatus;
        public TimerView timerView;

        public ViewHolder(View v) {
            super(v);
            imageView = (SquareImageView) v.findViewById(R.id.imageView);
            messageContainer = (LinearLayout) v.findViewById(R.id.messageContainer);
            titleText = (TextView) v.findViewById(R.id.titleText);
            invitationStatus = (TextView) v.findViewById(R.id.invitationStatus);
            timerView = (TimerView) v.findViewById(R.id.timerView);
        }
    }
}
