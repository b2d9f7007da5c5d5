/*
 * Runs a chat screen with one matched user. It reads that user from the fragment arguments, shows
 * the conversation held by ConversationsProxy through ChatRecyclerAdapter, and lets the user send
 * text or photo messages or open venue selection and venue info. To navigate, it puts values into
 * getArguments() and calls sendNotification with a tag, which forwards the tag and bundle to the
 * notifier given through setNotifier. Sent messages are added to the thread and to pendingMessages
 * first, then posted through MatchesClientImpl, and onChange drops those local copies once the
 * server copies arrive. The proxy listener and the text watcher are attached in onResume and
 * removed in onPause, and the header, timer and button visibility are worked out from the
 * conversation's invitation state and the match timestamp.
 */
package com.gartevel.fragments.messaging;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevel.R;
import com.gartevel.adapters.ChatRecyclerAdapter;
import com.gartevel.androidlib.Constants;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.Conversation;
import com.gartevel.androidlib.models.dao.Message;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.models.dao.Venue;
import com.gartevel.androidlib.utils.InputValidator;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.androidlib.view.ImageButtonPress;
import com.gartevel.androidlib.view.TimerView;
import com.gartevel.clients.MatchesClientImpl;
import com.gartevel.config.Config;
import com.gartevel.fragments.SlidingFragment;
import com.gartevel.helpers.AsyncCloudUploader;
import com.gartevel.helpers.TrackingHelper;
import com.gartevel.proxy.CloudinaryProxy;
import com.gartevel.proxy.ConversationsProxy;
import com.gartevel.proxy.ProxyState;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives proxy state changes through onChange while resumed, and takes a notifier through
 * setNotifier so it can hand navigation tags and its arguments bundle to its host.
 */
public class ChatFragment extends SlidingFragment implements ProxyState.StateChangeListener, Notifier<Bundle> {

    /**
     * Sent whenever the match user or its conversation cannot be found, so the host can leave the
     * screen.
     */
    public static final String TAG_BACK = "ChatFragment_BACK";
    /**
     * Sent with "message" in the arguments, which holds either a chat message or null.
     */
    public static final String TAG_VENUE_SELECT="tag_venue_select";
    /**
     * Sent with the info URL, a Venue built from the message, and the message itself in the
     * arguments.
     */
    public static final String TAG_VENUE_INFO="tag_venue_info";
    /**
     * Sent with the match user stored under "User" in the arguments.
     */
    public static final String TAG_SHOW_MATCH = "TAG_SHOW_MATCH_FROM_CHAT";

    private RecyclerView chatView;
    private EditText messageInput;
    private ImageButtonPress sendButton;
    private ImageButtonPress invitationButton;
    private ImageButtonPress cameraButton;
    private RoundedImageView venueImage;
    private TextView venueText1;
    private TextView venueText2;
    private TextView venueText3;
    private TextView venueText4;

    private TimerView timerView;
    private ChatRecyclerAdapter chatRecyclerAdapter;
    /**
     * Local messages not yet confirmed by the server. Each one is also in the conversation's
     * message list as the same object, and onChange depends on that identity to find where to stop
     * scanning.
     */
    private final List<Message> pendingMessages=new ArrayList<>();
    private RelativeLayout invitationsContainer;
    private LinearLayout actionArea;
    private User matchUser;
    private boolean showInvitationButton=true;
    private boolean highlightProcessed;
    private String mCurrentPhotoPath;
    /**
     * Stays null until setNotifier is called, and while it is null sendNotification does nothing.
     */
    private NotifierEvent<Bundle> notifier;
    /**
     * Held so that onPause removes the same watcher instance that onResume added.
     */
    private TextWatcher messageWatcher;

    /**
     * KEY_CHOOSE_VENUE selects a venue for the message, KEY_LEARN_MORE opens venue info and
     * KEY_SHOW_PROFILE shows the match profile; other keys are ignored. Values go into
     * getArguments() before sendNotification because the notifier receives that bundle.
     */
    private CallBack<Message>chatCallBack=new CallBack<Message>() {
        @Override
        public void call(int key, Message body) {
            switch(key){
                case ChatRecyclerAdapter.KEY_CHOOSE_VENUE:
                    getArguments().putParcelable("message",body);
                    sendNotification(TAG_VENUE_SELECT);
                    break;
                case ChatRecyclerAdapter.KEY_LEARN_MORE:
                    Venue venue=new Venue();
                    venue.setVenueId(body.getVenueId());
                    venue.setVenueName(body.getVenueName());
                    // The URL joins the API base, the venue id and the current user's id as query
                    // parameters.
                    String url= Config.getIt().getApiUrl()+"/info?venueId="+venue.getVenueId()+"&userId="+Config.CURRENT_USER.getId();
                    getArguments().putString("VenueInfoFragment_tag_web_url",url);
                    getArguments().putParcelable(Venue.TAG,venue);
                    getArguments().putParcelable("message",body);

                    sendNotification(TAG_VENUE_INFO);
                    break;
                case ChatRecyclerAdapter.KEY_SHOW_PROFILE:
                    getArguments().putParcelable("User",matchUser);
                    sendNotification(TAG_SHOW_MATCH);
                    break;
                default:
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        // Views are only looked up here. Listeners and the adapter are set in onActivityCreated,
        // once the match user has been read from the arguments.
        chatView = (RecyclerView) rootView.findViewById(R.id.chatView);



        messageInput = (EditText) rootView.findViewById(R.id.messageInput);
        cameraButton = (ImageButtonPress) rootView.findViewById(R.id.cameraButton);
        invitationButton = (ImageButtonPress) rootView.findViewById(R.id.invitationButton);
        sendButton = (ImageButtonPress) rootView.findViewById(R.id.sendButton);
        actionArea = (LinearLayout) rootView.findViewById(R.id.actionArea);
        venueImage = (RoundedImageView) rootView.findViewById(R.id.venueImage);
        venueText1 = (TextView) rootView.findViewById(R.id.venueText1);
        venueText2 = (TextView) rootView.findViewById(R.id.venueText2);
        venueText3 = (TextView) rootView.findViewById(R.id.venueText3);
        venueText4 = (TextView) rootView.findViewById(R.id.venueText4);
        timerView = (TimerView) rootView.findViewById(R.id.timerView);


        invitationsContainer = (RelativeLayout) rootView.findViewById(R.id.invitationsContainer);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        chatView.setLayoutManager(Utils.buildVerticalLayoutManager(getActivity()));



        // The match user comes from the "User" parcelable that the host put into the arguments.
        matchUser=getArguments().getParcelable("User");

        // Without a match user nothing below runs, so the adapter and every listener stay unset.
        // That is why onResume checks matchUser before touching them.
        if(matchUser==null){
            sendNotification(TAG_BACK);
            return;
        }


        // The adapter routes item taps through chatCallBack, which turns them into navigation
        // tags.
        chatRecyclerAdapter=new ChatRecyclerAdapter(matchUser,chatCallBack);
        chatView.setAdapter(chatRecyclerAdapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present, a text message is built, stamped with the current user as
                // sender, and sent with addToThread true so it shows at once. Otherwise the input
                // shakes and nothing is sent.
                if(InputValidator.hasText(messageInput)){
                    Message message=Message.buildTextMessage(messageInput.getText().toString());
                    message.setFrom(Config.CURRENT_USER.getId());

                    sendMessage(matchUser.getId(),message,true);

                    // Clearing the input fires the watcher's afterTextChanged while resumed, which
                    // swaps the send button back for the camera and invitation buttons.
                    messageInput.setText("");
                }
                else{
                    Animation shake= AnimationUtils.loadAnimation(getActivity(),R.anim.shake);
                    messageInput.startAnimation(shake);
                }
                // Runs in both branches, so even a rejected send scrolls the list to its end.
                chatView.smoothScrollToPosition(chatRecyclerAdapter.getItemCount());
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // The positive button opens the camera and the negative one opens the photo
                // library; both results come back through onActivityResult.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.choose_image_source);
                builder.setPositiveButton(R.string.camera, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The returned path is kept because the camera result intent is not used
                        // to locate the file.
                        mCurrentPhotoPath=Utils.openCamera(getActivity(), ChatFragment.this);


                    }
                })
                        .setNegativeButton(R.string.library, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                                photoPickerIntent.setType("image/*");
                                // CHOOSE_PHOTO_CODE is handled in onActivityResult as a pick from
                                // the library.
                                startActivityForResult(photoPickerIntent, Constants.CHOOSE_PHOTO_CODE);
                            }
                        });
                builder.show();

            }
        });

        // After 500 ms the list jumps without animation to its last item. The count check avoids
        // asking for position -1 when the thread is empty.
        chatView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(chatRecyclerAdapter.getItemCount()>0)
                chatView.scrollToPosition(chatRecyclerAdapter.getItemCount()-1);
            }
        },500);

        invitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments persist between notifications, so a message left by an earlier
                // KEY_CHOOSE_VENUE tap is cleared and the venue selection gets null.
                getArguments().putParcelable("message",null);
                sendNotification(TAG_VENUE_SELECT);
            }
        });

        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Click and focus both trigger the same 200 ms delayed scroll. A click on a field
                // that already has focus does not fire onFocusChange again, so the click listener
                // covers that case.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chatView.smoothScrollToPosition(chatRecyclerAdapter.getItemCount());
                    }
                }, 200);

            }
        });

        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus)
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chatView.smoothScrollToPosition(chatRecyclerAdapter.getItemCount());
                    }
                }, 200);

            }
        });

        invitationsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The conversation is looked up again at click time rather than captured, so the
                // current proxy data is used.
                final Conversation conversation=ConversationsProxy.get().getMessagesMap().get(matchUser.getId());
                // A conversation that has gone sends the user back, as in onResume.
                if(conversation==null){
                    sendNotification(TAG_BACK);
                    return;
                }

                // The last invitation takes priority; the promo invitation is used only when there
                // is none.
                Message message=conversation.getLastInvitation();
                if(message==null){
                    message=conversation.getPromoInvitation();
                }
                if(message==null){
                    // With neither invitation, something happens only after the deadline. For
                    // example, with a timestamp of 1000 and a CHAT_DURATION of 500, at time 1600
                    // the sum 1500 minus 1600 is negative, so the header switches to the time-up
                    // text and venue selection opens with no message. Before the deadline, or with
                    // no timestamp, the tap does nothing.
                    if(matchUser.getTimeStamp() != null && (matchUser.getTimeStamp()+Constants.CHAT_DURATION) - System.currentTimeMillis()< 0){
                        invitationsContainer.setVisibility(View.GONE);
                        venueText2.setVisibility(View.VISIBLE);
                        venueText2.setText(R.string.time_up_buddy);
                        getArguments().putParcelable("message",null);
                        sendNotification(TAG_VENUE_SELECT);
                    }
                }
                else{
                    // Builds the same venue info request as KEY_LEARN_MORE in chatCallBack, but
                    // from the conversation's invitation.
                    Venue venue=new Venue();
                    venue.setVenueId(message.getVenueId());
                    venue.setVenueName(message.getVenueName());
                    String url= Config.getIt().getApiUrl()+"/info?venueId="+venue.getVenueId()+"&userId="+Config.CURRENT_USER.getId();
                    getArguments().putString("VenueInfoFragment_tag_web_url",url);
                    getArguments().putParcelable(Venue.TAG,venue);
                    getArguments().putParcelable("message",message);

                    sendNotification(TAG_VENUE_INFO);
                }


            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When a hardware keyboard becomes available, the list jumps to its end without animation.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
            chatView.scrollToPosition(chatRecyclerAdapter.getItemCount());
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Detached while paused so proxy updates do not touch this fragment's views; onResume
        // attaches it again, and adds a new text watcher.
        ConversationsProxy.get().setStateChangeListener(null);
        // Removing the watcher here pairs with the addTextChangedListener in onResume, so watchers
        // do not pile up across resumes.
        messageInput.removeTextChangedListener(messageWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a match user onActivityCreated has already asked to go back.
        if(matchUser==null){
            return;
        }

        ConversationsProxy.get().setStateChangeListener(this);
        // Once the chat end time has passed, the whole input area is hidden. A match without an
        // end time or timestamp counts as not expired.
        if(matchUser.getChatEndTime() != null && (matchUser.getChatEndTime() - System.currentTimeMillis()< 0)){
            actionArea.setVisibility(View.GONE);
        }
        else{
            actionArea.setVisibility(View.VISIBLE);
        }
        // Looked up on every resume because the proxy may have replaced or dropped the
        // conversation while paused.
        final Conversation conversation=ConversationsProxy.get().getMessagesMap().get(matchUser.getId());

        if(conversation==null){
            sendNotification(TAG_BACK);
            return;
        }


        // The watcher only reacts to later edits, so this sets the starting state for any text
        // left in the field from before the pause. The rule is: empty input shows the camera
        // button and, if there is no invitation yet, the invitation button; any text shows only
        // the send button.
        if(messageInput.getText().toString().isEmpty()) {
            sendButton.setVisibility(View.GONE);
            cameraButton.setVisibility(View.VISIBLE);
            invitationButton.setVisibility(conversation.isHasInvitation()?View.GONE:View.VISIBLE);
        }
        else{
            sendButton.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.GONE);
            invitationButton.setVisibility(View.GONE);
        }
        // updateMinutesLeft is called only here in this class, so the timer gets a new value once
        // per resume.
        updateMinutesLeft();
        updateInviteHeader(conversation);

        // The watcher uses the conversation looked up in this call to onResume; onPause removes it.
        messageInput.addTextChangedListener(messageWatcher=new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Same three-button rule as in onResume, applied after each edit.
                if(messageInput.getText().toString().isEmpty()) {
                    sendButton.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.VISIBLE);
                    invitationButton.setVisibility(conversation.isHasInvitation()?View.GONE:View.VISIBLE);
                }
                else{
                    sendButton.setVisibility(View.VISIBLE);
                    cameraButton.setVisibility(View.GONE);
                    invitationButton.setVisibility(View.GONE);
                }

            }
        });



    }

    /**
     * Hides all four texts and the image first so nothing from an earlier call stays visible, then
     * fills in exactly one of these: the last invitation, the promo invitation, the time-up text,
     * or a hidden container. INVISIBLE keeps the image's layout space while it is empty.
     */
    private void updateInviteHeader(final Conversation conversation) {
        venueText1.setVisibility(View.GONE);
        venueText2.setVisibility(View.GONE);
        venueText3.setVisibility(View.GONE);
        venueText4.setVisibility(View.GONE);
        venueImage.setVisibility(View.INVISIBLE);



            // Only this branch makes the container VISIBLE. The outer time-up branch below leaves
            // the container's visibility as it was.
            if(conversation.isHasInvitation()){
                invitationsContainer.setVisibility(View.VISIBLE);
                if(conversation.getLastInvitation() !=null){
                    Message venue=conversation.getLastInvitation();
                    venueText1.setVisibility(View.VISIBLE);
                    venueText3.setVisibility(View.VISIBLE);
                    if(venue.getFrom().equals(Config.CURRENT_USER.getId())){
                        // The invitation status is shown in upper case on the first line.
                        venueText1.setText(conversation.getInvitationStatus().toUpperCase());
                    }
                    else{
                        venueText1.setText(conversation.getInvitationStatus().toUpperCase());
                    }
                    venueText3.setText(venue.getVenueName());
                    // A venue time of 0 or less leaves the fourth line hidden.
                    if(venue.getVenueTime()>0){
                        venueText4.setVisibility(View.VISIBLE);
                        venueText4.setText(Utils.formatWeekDayTimeHtml(venue.getVenueTime()));
                    }
                    // Only the first image is loaded; with none, the image view stays INVISIBLE.
                    if(venue.getImages()!=null && venue.getImages().length>0){
                        Picasso.with(getActivity())
                                .load(venue.getImages()[0])
                                .into(venueImage);
                    }
                }
                else if(conversation.getPromoInvitation() !=null){
                    venueText1.setVisibility(View.VISIBLE);
                    venueText3.setVisibility(View.VISIBLE);
                    // For a promo, the venue name goes on the first line and the offer on the
                    // third.
                    venueText1.setText(conversation.getPromoInvitation().getVenueName());
                    venueText3.setText(conversation.getPromoInvitation().getOffer());
                    if(conversation.getPromoInvitation().getImages()!=null && conversation.getPromoInvitation().getImages().length>0){
                        Picasso.with(getActivity())
                                .load(conversation.getPromoInvitation().getImages()[0])
                                .into(venueImage);
                    }
                }
                else if(matchUser.getTimeStamp() != null && (matchUser.getTimeStamp()+Constants.CHAT_DURATION) - System.currentTimeMillis() < 0){
                    venueText2.setVisibility(View.VISIBLE);
                    venueText2.setText(R.string.time_up_buddy);
                }
                else {
                    // An invitation flag with no invitation content and no expiry hides the
                    // container.
                    invitationsContainer.setVisibility(View.GONE);
                }
            }
            else if(matchUser.getTimeStamp() != null && (matchUser.getTimeStamp()+Constants.CHAT_DURATION) - System.currentTimeMillis() < 0){
                venueText2.setVisibility(View.VISIBLE);
                venueText2.setText(R.string.time_up_buddy);
            }
            else {
                invitationsContainer.setVisibility(View.GONE);
            }
    }

    private void updateMinutesLeft(){
        // CHAT_DURATION is 24 hours from the match timestamp. A timestamp 1 hour old gives 23 h,
        // which is 1380 minutes. Integer division truncates, so 59 seconds left shows 0, and past
        // the deadline the value is clamped to 0. A match without a timestamp leaves the timer as
        // it is.
        if(matchUser.getTimeStamp()==null){
            return;
        }
        int minutesLeft=(int)(((matchUser.getTimeStamp()+Constants.CHAT_DURATION) - System.currentTimeMillis())/(60*1000));
        if(minutesLeft<0){
            minutesLeft=0;
        }
        timerView.setMinutesLeft(minutesLeft);
    }

    /**
     * After one second, reads the conversation again and sets the invitation button: hidden if an
     * invitation exists, otherwise shown only while the input is empty. If the conversation has
     * gone, it sends TAG_BACK. The Handler is bound to the looper of the thread that calls this,
     * which is the one running onChange.
     */
    private void checkTimeoutsDelayed(){
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Conversation conversation=ConversationsProxy.get().getMessagesMap().get(matchUser.getId());

                if(conversation!=null){
                    if(conversation.isHasInvitation()){
                        invitationButton.setVisibility(View.GONE);
                    }
                    else if(messageInput!=null){
                        if(messageInput.getText().toString().isEmpty())
                            invitationButton.setVisibility(View.VISIBLE);
                        else
                            invitationButton.setVisibility(View.GONE);
                    }

                }
                else{
                    sendNotification(TAG_BACK);
                }
            }
        }, 1000);
    }

    /**
     * addToThread adds the message to the conversation and to pendingMessages so it shows before
     * the server answers. Success marks the proxy outdated and asks for updates, and onChange then
     * swaps pending copies for server ones. On failure a toast says so, and the copy stays pending.
     */
    private void sendMessage(String userId,final Message message,boolean addToThread){


        // Photo messages pass false because onActivityResult has already added their local copy to
        // the thread and to pendingMessages.
        if(addToThread) {
            Conversation conversation = ConversationsProxy.get().getMessagesMap().get(matchUser.getId());
            conversation.getMessages().add(message);

            pendingMessages.add(message);
            chatRecyclerAdapter.notifyDataSetChanged();
        }
        // The message type picks the analytics action. "text" and "photo" have their own actions,
        // and any other type uses the generic send action with the type in the label.
        if(message.getType().equals("text"))
            trackGAnalyticsEvent(TrackingHelper.CATEGORY_USER, TrackingHelper.ACTION_SEND_MESSAGE, "Text Message sent");
        else if(message.getType().equals("photo")){
            trackGAnalyticsEvent(TrackingHelper.CATEGORY_USER, TrackingHelper.ACTION_SEND_PICTURE, "Picture sent");
        }
        else
            trackGAnalyticsEvent(TrackingHelper.CATEGORY_USER, TrackingHelper.ACTION_SEND, message.getType()+" message sent");
        // userId is the recipient, which is the match user in every call here.
        MatchesClientImpl.getClient().sendMessage(userId, message, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

                // The proxy is marked outdated and then asked for updates. The resulting UPDATED
                // state is what onChange uses to drop the pending copies.
                ConversationsProxy.get().setStateOutdated();

                ConversationsProxy.get().getUpdates();
            }

            @Override
            public void failure(RetrofitError error) {
                // The callback can arrive after the fragment has been detached, when getActivity()
                // is null, so the toast is skipped then.
                if(getActivity()!=null)
                    Toast.makeText(getActivity(),R.string.something_went_wrong_ta,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);


        // file stays null for any other request code or any result that is not OK, and then
        // nothing is sent.
        File file=null;
        switch (reqCode) {
            case Constants.TAKE_PHOTO_CODE:
                // TAKE_PHOTO_CODE is read as the camera result; the file path comes from
                // mCurrentPhotoPath, which was set when the camera was opened.
                if (resultCode == getActivity().RESULT_OK) {

                    Log.d("CameraDemo", "Pic saved");
                    file=new File(mCurrentPhotoPath);
                    System.out.println();
                }
                break;
            case Constants.CHOOSE_PHOTO_CODE:
                if (resultCode == getActivity().RESULT_OK) {
                    // The picked content URI is queried for the MediaStore DATA column to get a
                    // file path, and the first row is read.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    // A provider without the data column (index -1) gives no path, and the pick
                    // is dropped.
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
                    cursor.close();
                    if (picturePath != null)
                        file=new File(picturePath);
                    System.out.println();
                }
                break;

        }
        // The photo message starts with the local file path and shows at once as a pending copy.
        // It is sent to the server only after the upload succeeds, with addToThread false.
        if(file!=null) {
            final Message message=Message.buildImageMessage(file.getPath());
            message.setFrom(Config.CURRENT_USER.getId());
            Conversation conversation = ConversationsProxy.get().getMessagesMap().get(matchUser.getId());
            conversation.getMessages().add(message);

            pendingMessages.add(message);
            chatRecyclerAdapter.notifyDataSetChanged();
            AsyncCloudUploader.uploadChatPhoto(file, new CallBack<String>() {
                @Override
                public void call(int responseKey, String body) {
                    // KEY_SUCCESS is upload success, and body is turned into a delivery URL. On
                    // any other key only a toast is shown, and the local copy stays in the thread
                    // and in pendingMessages.
                    if(responseKey==AsyncCloudUploader.KEY_SUCCESS){
                        // The image is set on the same object that is in the thread and in
                        // pendingMessages, so the local copy also shows the uploaded URL.
                        String cUrl= CloudinaryProxy.getCloudinary().url().generate(body);
                        message.setImage(cUrl);
                        sendMessage(matchUser.getId(), message, false);
                    }
                    else if(getActivity()!=null){
                        Toast.makeText(getActivity(),R.string.something_went_wrong_ta,Toast.LENGTH_SHORT).show();
                    }

                }
            });



        }
    }

    @Override
    public void onChange(ProxyState newState) {
        // Only UPDATED is handled; every other state is ignored.
        switch (newState){
            case UPDATED:
                Conversation conversation = ConversationsProxy.get().getMessagesMap().get(matchUser.getId());
                if(conversation==null){
                    sendNotification(TAG_BACK);
                    return;
                }
                // drop local pending copies once the server has echoed them back
                List<Message>removeItems=new ArrayList<>();
                for( final Message pm:pendingMessages){
                    // Scans the thread from newest to oldest and stops at the pending message's
                    // own local copy, since its server copy can only come after it. A server copy
                    // matches when it has an id, the same sentAt and was sent by the current user.
                    // Two local messages with the same sentAt would both match one server copy.
                    for (int i=conversation.getMessages().size()-1;i>=0;i--) {
                        final Message m=conversation.getMessages().get(i);
                        // Example: a pending message with sentAt 1000 sits at index 5, and the
                        // server copy with an id and sentAt 1000 is at index 7. The scan starts at
                        // 7, matches and records the pending message, then stops at index 5. A
                        // pending message no longer in the thread is scanned all the way to index
                        // 0.
                        if(m==pm){
                            break;
                        }
                        else if(m.getId()!=null &&
                                 m.getSentAt()==pm.getSentAt() && m.getFrom().equals(Config.CURRENT_USER.getId())){
                            removeItems.add(pm);

                        }
                    }

                }
                // A pending message recorded more than once is still removed cleanly by removeAll.
                pendingMessages.removeAll(removeItems);
                // The local copies also leave the thread, so only the server copy stays on screen.
                conversation.getMessages().removeAll(removeItems);

                updateInviteHeader(conversation);
                chatRecyclerAdapter.notifyDataSetChanged();



                // Auto-scrolls only when the user is near the bottom. With 20 items and last
                // visible position 17, 20-3 is 17, which is at most 17, so it scrolls; at position
                // 16 it does not. With no visible item the position is -1, so only a list of 2
                // items or fewer scrolls.
                LinearLayoutManager layoutManager = ((LinearLayoutManager)chatView.getLayoutManager());
                int position=layoutManager.findLastVisibleItemPosition();
                if((chatRecyclerAdapter.getItemCount()-3)<=position){
                    chatView.smoothScrollToPosition(chatRecyclerAdapter.getItemCount());
                }
                // The invitation button is checked again a second after each update.
                checkTimeoutsDelayed();

                break;

            default:
        }
    }

    @Override
    public void sendNotification(String id) {
        if(notifier!=null){
            notifier.onReceiveMessage(id,getArguments());
        }
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifier) {
        this.notifier=notifier;
    }
}
