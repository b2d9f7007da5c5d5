/*
 * Renders one conversation with a matched user as chat rows in a RecyclerView, reading its
 * messages from the shared conversation map in ConversationsProxy, keyed by the match's id. The
 * constructor finds or creates that conversation. When the chat window has expired and there is no
 * invitation, it appends a single time-up row. It also registers an observer that, on
 * notifyDataSetChanged, records the index of the newest message from each side. getItemViewType
 * maps each message's sender and type string to a view type. onCreateViewHolder picks a layout for
 * that type, and onBindViewHolder fills it, using the two indexes to show a time only under each
 * side's newest message.
 */
package com.gartevel.adapters;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevel.R;
import com.gartevel.androidlib.Constants;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.models.dao.Conversation;
import com.gartevel.androidlib.models.dao.Message;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.config.Config;
import com.gartevel.proxy.ConversationsProxy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives one of the KEY_ constants with the message involved. It may be null, in which case
     * taps are ignored.
     */
    private CallBack<Message> callBack;
    private Conversation conversation;
    private boolean hasInvitation = false;
    /**
     * The same list object the conversation holds, so messages added to the conversation elsewhere
     * show up here once the adapter is notified.
     */
    private final List<Message> messages;

    /**
     * Indexes of the newest message from the current user and from the other side. They stay 0
     * until the observer first finds a message for that side.
     */
    private int myLastMsgPosition;
    private int yourLastMsgPosition;

    /**
     * TYPE_UNKNOWN, the invitation types and the response types all end up as a zero-size, hidden
     * row.
     */
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_TEXT_ME = 1;
    private static final int TYPE_TEXT_YOU = 2;
    private static final int TYPE_PHOTO_ME = 3;
    private static final int TYPE_PHOTO_YOU = 4;
    private static final int TYPE_INVITATION_ME = 5;
    private static final int TYPE_INVITATION_YOU = 6;
    private static final int TYPE_RESP_ME = 7;
    private static final int TYPE_RESP_YOU = 8;
    private static final int TYPE_TIME_UP = 9;

    private User match;
    private int previousMessageSize;
    private boolean timeIsUp = false;

    /**
     * Passed to callBack.call to say which control was tapped.
     */
    public static final int KEY_CHOOSE_VENUE = 1;
    public static final int KEY_LEARN_MORE = 2;
    public static final int KEY_SHOW_PROFILE = 3;

    public ChatRecyclerAdapter(User match, CallBack<Message> callBack) {
        this.callBack = callBack;
        this.conversation = ConversationsProxy.get().getMessagesMap().get(match.getId());
        if (conversation != null && conversation.getMessages() != null)
            messages = this.conversation.getMessages();
        else {
            // When no conversation is stored for this match, a new one is built and put in the
            // shared map, so other code that looks it up by the match id sees the same list.
            if (conversation == null) {
                conversation = Conversation.build();
                ConversationsProxy.get().getMessagesMap().put(match.getId(), conversation);
            }
            messages = conversation.getMessages();
        }
        this.match = match;
        if (match.getTimeStamp() != null) {
            // Time runs out CHAT_DURATION (24 hours) after the match timestamp.
            long timeLeft = match.getTimeStamp() + Constants.CHAT_DURATION - System.currentTimeMillis();
            if (timeLeft < 0) {
                conversation.setTimeIsUp(true);
                // The hasTimeUpMessage flag ensures the time-up row is appended at most once per
                // conversation, and it is never added when an invitation exists.
                if (!conversation.isHasTimeUpMessage() && !conversation.isHasInvitation()) {
                    conversation.getMessages().add(Message.buildTimeUp());
                    conversation.setHasTimeUpMessage(true);
                }
            }
        }
        // AdapterDataObserver.onChanged runs for notifyDataSetChanged, not for the item-range
        // notify calls, so those calls leave the two last-message indexes as they were.
        this.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (previousMessageSize != messages.size() && messages.size() > 0) {
                    boolean myFound = false;
                    boolean yourFound = false;
                    // Scans from the end, so the first hit on each side is that side's newest
                    // message. Messages with a null sender are skipped.
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        Message m = messages.get(i);
                        if (m.getFrom() != null) {
                            if (m.getFrom().equals(Config.CURRENT_USER.getId())) {
                                if (!myFound) {
                                    myFound = true;
                                    myLastMsgPosition = i;
                                }
                            } else {
                                if (!yourFound) {
                                    yourFound = true;
                                    yourLastMsgPosition = i;
                                }
                            }
                        }
                        // Stops once both sides are found. If one side has no messages, its index
                        // keeps its previous value.
                        if (myFound && yourFound) {
                            System.out.println("found");
                            break;
                        }
                    }
                }
            }
        });
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {

        public TextView timeText;
        public TextView textView;
        public ImageView image;
        public ImageView profilePicture;
        public ProgressBar progressBar;
        public FrameLayout imageContainer;

        public TextViewHolder(View v) {
            super(v);
            timeText = (TextView)v.findViewById(R.id.timeText);
            textView = (TextView)v.findViewById(R.id.textView);
            image = (ImageView)v.findViewById(R.id.image);
            profilePicture = (ImageView)v.findViewById(R.id.profilePicture);
            progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
            imageContainer = (FrameLayout)v.findViewById(R.id.imageContainer);
        }

    }

    public static class InviteViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView messageText;
        public ImageView icon;
        public ImageView checkWatermark;
        public Button actionButton;

        public InviteViewHolder(View v) {
            super(v);
            titleText = (TextView)v.findViewById(R.id.titleText);
            messageText = (TextView)v.findViewById(R.id.messageText);
            icon = (ImageView)v.findViewById(R.id.icon);
            checkWatermark = (ImageView)v.findViewById(R.id.checkWatermark);
            actionButton = (Button)v.findViewById(R.id.actionButton);
        }

    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View v) {
            super(v);
        }

    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        // create a new view
        View v;
        // Text and photo rows from the same side share one layout, so binding must switch which
        // parts are visible.
        switch (viewType) {
            case TYPE_TEXT_ME:
            case TYPE_PHOTO_ME:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_text_me, parent, false);
                vh = new TextViewHolder(v);
                break;
            case TYPE_TEXT_YOU:
            case TYPE_PHOTO_YOU:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_text_you, parent, false);
                vh = new TextViewHolder(v);
                break;
            case TYPE_TIME_UP:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite, parent, false);
                vh = new InviteViewHolder(v);
                break;
            case TYPE_INVITATION_ME:
            case TYPE_INVITATION_YOU:
            case TYPE_RESP_ME:
            case TYPE_RESP_YOU:
            // Invitation, response and unknown rows get a bare view with zero width and height, so
            // they take no space in the list.
            default:
                View view = new View(parent.getContext());
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
                view.setLayoutParams(params);
                vh = new EmptyViewHolder(view);
                break;
        }

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Message m = messages.get(position);
        final Context context = viewHolder.itemView.getContext();
        // Reset on every bind because the default branch hides the item view and holders are
        // reused.
        viewHolder.itemView.setVisibility(View.VISIBLE);

        // A match without a timestamp counts from now, as a new match does.
        long timeUp = (match.getTimeStamp() != null ? match.getTimeStamp() : System.currentTimeMillis()) + Constants.CHAT_DURATION;
        long timeLeft = timeUp - System.currentTimeMillis();
        int minutesLeft = (int)(timeLeft/(60*1000));

        int type = getItemViewType(position);
        switch (type) {
            case TYPE_PHOTO_ME:
            case TYPE_PHOTO_YOU:
                TextViewHolder holder = (TextViewHolder)viewHolder;
                holder.imageContainer.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                holder.textView.setVisibility(View.GONE);
                // A non-positive timestamp is treated as still pending: the spinner shows in place
                // of the image until the row is rebound with a timestamp.
                if (m.getTimeStamp() > 0) {
                    Picasso.with(holder.image.getContext()).load(m.getImage()).into(holder.image);
                    holder.progressBar.setVisibility(View.GONE);
                } else {
                    holder.image.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
                // Tapping the photo opens a full-screen dialog that loads the same image again.
                // Tapping the image inside the dialog closes it.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        ImageView iv = new ImageView(context);
                        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        Picasso.with(context).load(m.getImage()).into(iv);
                        dialog.setContentView(iv);
                        dialog.show();
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
                // The null check lets a layout without a profilePicture view share this code. When
                // the view is present, it shows the match's first picture, and tapping it reports
                // KEY_SHOW_PROFILE.
                if (holder.profilePicture != null) {
                    Picasso.with(holder.profilePicture.getContext()).load(match.getFirstPick()).into(holder.profilePicture);
                    holder.profilePicture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callBack != null) {
                                callBack.call(KEY_SHOW_PROFILE, m);
                            }
                        }
                    });
                }
                // Passes the photo pair of types, so the time shows only if this photo row is its
                // side's newest message.
                setTimeTextVisibility(position, type, TYPE_PHOTO_ME, TYPE_PHOTO_YOU, m.getTimeStamp(), holder.timeText);
                break;
            case TYPE_TEXT_ME:
            case TYPE_TEXT_YOU:
                // Photo parts are hidden here because a holder last used for a photo can be
                // rebound to a text row with the same layout.
                holder = (TextViewHolder)viewHolder;
                holder.image.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.imageContainer.setVisibility(View.GONE);
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText(m.getText());
                if (holder.profilePicture != null) {
                    Picasso.with(holder.profilePicture.getContext()).load(match.getFirstPick()).into(holder.profilePicture);
                    holder.profilePicture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callBack != null) {
                                callBack.call(KEY_SHOW_PROFILE, m);
                            }
                        }
                    });
                }
                holder.textView.setLongClickable(true);
                // A long press copies the text to the clipboard, shows a toast and vibrates for
                // 200 ms. Returning true consumes the press, so no click follows.
                holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(m.getText(), m.getText());
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(context, R.string.text_copied, Toast.LENGTH_SHORT).show();

                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(200);
                        return true;
                    }
                });
                setTimeTextVisibility(position, type, TYPE_TEXT_ME, TYPE_TEXT_YOU, m.getTimeStamp(), holder.timeText);
                break;
            case TYPE_TIME_UP:
                // When an invitation exists, this case falls through to default and the row is
                // hidden.
                if (!conversation.isHasInvitation()) {
                    InviteViewHolder inviteHolder = (InviteViewHolder) viewHolder;
                    inviteHolder.titleText.setText(R.string.time_to_meet);
                    inviteHolder.checkWatermark.setVisibility(View.GONE);
                    inviteHolder.messageText.setText(R.string.time_up_message);
                    inviteHolder.icon.setImageResource(R.drawable.ic_meet_red);
                    inviteHolder.actionButton.setText(R.string.choose_venue);
                    // The button hands the time-up message to the callback with KEY_CHOOSE_VENUE.
                    inviteHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callBack != null)
                                callBack.call(KEY_CHOOSE_VENUE, m);
                        }
                    });
                    if (conversation.isHasInvitation())
                        inviteHolder.actionButton.setVisibility(View.GONE);
                    else
                        inviteHolder.actionButton.setVisibility(View.VISIBLE);
                    break;
                }
            default:
                System.out.println();
                // Hides the row. For the empty holders this comes on top of their zero size.
                viewHolder.itemView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * typeMe is the "me" type and typeYou the "you" type. A row shows its time only if its position
     * matches that side's newest message and its timestamp is positive.
     */
    private void setTimeTextVisibility(int position, int type, int typeMe, int typeYou, long ts, TextView timeText) {
        // Example: for messages [me, you, me], the observer sets myLastMsgPosition to 2 and
        // yourLastMsgPosition to 1. Rows 1 and 2 show a time, each only when the row's type is its
        // own side's type.
        if (ts > 0 && position == myLastMsgPosition && type == typeMe) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(Utils.formatDayTimeHtml(ts));
        } else if (ts > 0 && position == yourLastMsgPosition && type == typeYou) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(Utils.formatDayTimeHtml(ts));
        } else
        {
            timeText.setVisibility(View.GONE);
            // Cleared as well as hidden, so a reused holder shows no stale time if it becomes
            // visible again.
            timeText.setText("");
        }
    }

    @Override
    public int getItemViewType(int position) {
        Message m = messages.get(position);
        int viewKind = -1;
        int itemType = TYPE_UNKNOWN;

        // A time-up message is recognised before its sender is read.
        if (m.getType().equals("time_up"))
            return TYPE_TIME_UP;

        // A sender equal to the current user's id picks the "me" types. Any other sender picks the
        // "you" types.
        if (m.getFrom().equals(Config.CURRENT_USER.getId())) {

            // An unrecognised type string leaves viewKind at -1, so the next switch matches
            // nothing and TYPE_UNKNOWN is returned.
            switch (m.getType()) {
                case "text":
                    viewKind = 0;
                    break;
                case "photo":
                    viewKind = 1;
                    break;
                case "invite":
                    viewKind = 2;
                    break;
                case "resp":
                    viewKind = 3;
                    break;
            }

            switch (viewKind) {
                case 0:
                    itemType = TYPE_TEXT_ME;
                    break;
                case 1:
                    itemType = TYPE_PHOTO_ME;
                    break;
                case 2:
                    itemType = TYPE_INVITATION_ME;
                    break;
                case 3:
                    itemType = TYPE_RESP_ME;
                    break;
            }
        } else {
            switch (m.getType()) {
                case "text":
                    viewKind = 0;
                    break;
                case "photo":
                    viewKind = 1;
                    break;
                case "invite":
                    viewKind = 2;
                    break;
                case "resp":
                    viewKind = 3;
                    break;
            }

            switch (viewKind) {
                case 0:
                    itemType = TYPE_TEXT_YOU;
                    break;
                case 1:
                    itemType = TYPE_PHOTO_YOU;
                    break;
                case 2:
                    itemType = TYPE_INVITATION_YOU;
                    break;
                case 3:
                    itemType = TYPE_RESP_YOU;
                    break;
            }

        }

        return itemType;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

}
