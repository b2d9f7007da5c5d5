/*
 * Shows a matched user's profile for viewing only: photos in a pager with a dot indicator,
 * distance, age, bio, shared friends and interests, and how long ago they were last active.
 * onCreateView binds the views, and onActivityCreated reads the "User" parcelable from the
 * arguments and fills them, so that argument must be set before the fragment is shown. Each
 * onResume asks the matches client for the last-active time, and the isActive flag set there and
 * cleared in onPause is checked before the "active ago" text is written. The report flag opens a
 * text dialog, and a confirmed reason is sent through the users client.
 */
package com.gartevel.fragments.messaging;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevel.R;
import com.gartevel.adapters.CommonFbItemsAdapter;
import com.gartevel.adapters.ImagePagerAdapter;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.models.response.LastActive;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.androidlib.view.ImageButtonPress;
import com.gartevel.androidlib.view.WrapContentViewPager;
import com.gartevel.clients.MatchesClientImpl;
import com.gartevel.clients.UsersClientImpl;
import com.gartevel.fragments.SlidingFragment;
import com.gartevel.fragments.dialogs.TextInputDialog;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.LinkedHashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MatchDetailsFragment extends SlidingFragment implements Notifier<Bundle> {
    private WrapContentViewPager detailsViewPager;
    private TextView distanceText;
    private TextView ageText;
    private TextView userBioText;
    private TextView interestsCount;
    private TextView lastSeen;
    private TextView commonFriendsText;
    private RecyclerView friendsRecView;
    private TextView interestsText;
    private RecyclerView interestsRecView;
    private ImageButtonPress reportFlag;

    /**
     * Receives sendNotification calls; it is null until setNotifier runs, and messages sent before
     * then are dropped.
     */
    private NotifierEvent<Bundle> notifier;
    private User mUser;
    private final LinkedHashMap<String, User> nearbyUsers = new LinkedHashMap<>();

    private CommonFbItemsAdapter friendsAdapter;
    private CommonFbItemsAdapter interestsAdapter;
    private ImagePagerAdapter imagePagerAdapter;

    /**
     * True between onResume and onPause; the last-seen callback reads it because the reply can
     * arrive after the page is paused.
     */
    private boolean isActive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_view_user_details, container, false);
        distanceText = (TextView) v.findViewById(R.id.distanceText);
        ageText = (TextView) v.findViewById(R.id.ageText);
        userBioText = (TextView) v.findViewById(R.id.userBioText);
        interestsCount = (TextView) v.findViewById(R.id.interestsCount);
        lastSeen = (TextView) v.findViewById(R.id.lastSeen);

        // This screen only views a match, so the like and dislike buttons from the shared layout
        // are hidden; INVISIBLE keeps the space they take in the layout.
        v.findViewById(R.id.likeButton).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.dislikeButton).setVisibility(View.INVISIBLE);
        reportFlag = (ImageButtonPress) v.findViewById(R.id.reportFlag);
        commonFriendsText = (TextView) v.findViewById(R.id.commonFriendsText);
        friendsRecView = (RecyclerView) v.findViewById(R.id.friendsRecView);
        interestsText = (TextView) v.findViewById(R.id.interestsText);
        interestsRecView = (RecyclerView) v.findViewById(R.id.interestsRecView);

        CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
        detailsViewPager = (WrapContentViewPager) v.findViewById(R.id.detailsViewPager);

        // Starts with no person; onActivityCreated passes the user to it once the arguments are
        // read.
        imagePagerAdapter = new ImagePagerAdapter(getActivity(), null);
        detailsViewPager.setAdapter(imagePagerAdapter);

        // Links the dots to the pager so the dots follow the photo being shown.
        indicator.setViewPager(detailsViewPager);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Required argument; every later step here and the last-seen request in onResume use
        // mUser.
        mUser = getArguments().getParcelable("User");

        imagePagerAdapter.setNewPerson(mUser);
        // Prefixing "" turns the number into text, so the CharSequence overload of setText is
        // called rather than the one that takes a resource id.
        distanceText.setText("" + mUser.getDistance());
        userBioText.setText(mUser.getBio());
        ageText.setText("" + mUser.getAge());
        // A null likes list counts as zero interests.
        interestsCount.setText(mUser.getLikes() != null ? "" + mUser.getLikes().size(): "0");

        friendsRecView.setLayoutManager(Utils.buildHorizontalLayoutManager(getActivity()));
        // The friends list and its header are shown only for a non-empty list; a null or empty
        // list hides both with GONE so they take no space.
        if (mUser.getFriends() != null && mUser.getFriends().size() > 0) {
            friendsAdapter = new CommonFbItemsAdapter(mUser.getFriends(), null);
            friendsRecView.setAdapter(friendsAdapter);
            friendsRecView.setVisibility(View.VISIBLE);
            commonFriendsText.setVisibility(View.VISIBLE);
            String countStr = "" + mUser.getFriends().size();
            String cFriendCount = String.format(getString(R.string.x_common_friends), countStr);

            Spannable span = new SpannableString(cFriendCount);
            // Colours the first countStr.length() characters red, which are the count only when
            // the formatted string begins with it; for example, 12 friends gives "12", so
            // characters 0 and 1 are coloured.
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, countStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            commonFriendsText.setText(span);
        } else {
            friendsRecView.setVisibility(View.GONE);
            commonFriendsText.setVisibility(View.GONE);
        }

        interestsRecView.setLayoutManager(Utils.buildHorizontalLayoutManager(getActivity()));
        // Same rule as the friends block: a null or empty likes list hides the interests list and
        // its header.
        if (mUser.getLikes() != null && mUser.getLikes().size() > 0) {
            interestsAdapter = new CommonFbItemsAdapter(mUser.getLikes(), null);
            interestsRecView.setAdapter(interestsAdapter);
            interestsRecView.setVisibility(View.VISIBLE);
            interestsText.setVisibility(View.VISIBLE);
            String countStr = "" + mUser.getLikes().size();
            String cInterestCount = String.format(getString(R.string.x_interests), countStr);

            Spannable span = new SpannableString(cInterestCount);
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, countStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            interestsText.setText(span);
        } else {
            interestsRecView.setVisibility(View.GONE);
            interestsText.setVisibility(View.GONE);
        }

        reportFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputDialog.newInstance(getString(R.string.report_inappropriate),
                        getString(R.string.report_reason_message), new CallBack<String>() {
                            @Override
                            public void call(int key, String value) {
                                // Only the positive button sends a report, with the text entered
                                // in the dialog as the reason.
                                if (key == Dialog.BUTTON_POSITIVE) {
                                    report(mUser.getId(), value);
                                }
                            }
                        })
                        .setPositiveButton(getString(R.string.yes))
                        .setNegativeButton(getString(R.string.no))
                        .show(getFragmentManager(), "report_dialog");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // Hidden until the reply carries a positive last-active timestamp; zero or less leaves it
        // hidden.
        lastSeen.setVisibility(View.GONE);
        MatchesClientImpl.getClient().getLastSeen(mUser.getId(), new Callback<LastActive>() {
            @Override
            public void success(LastActive lastActive, Response response) {
                if (lastActive.getLastActive() > 0) {
                    lastSeen.setVisibility(View.VISIBLE);
                    // Elapsed milliseconds become whole minutes, truncated; a timestamp ahead of
                    // the device clock gives a negative value.
                    int minutesPassed = (int) ((System.currentTimeMillis() - lastActive.getLastActive()) / 60_000);
                    // More than a minute is formatted, zero minutes shows "online", and a negative
                    // value clears and hides the view. Examples: 45 gives "45m", 135 gives "2h
                    // 15m", 120 gives "2h", 1500 gives "1 day", and 3000 gives "2 days".
                    if (minutesPassed > 0) {
                        String s;
                        int daysPassed = minutesPassed / (24 * 60);
                        if (daysPassed == 0) {
                            int hoursPassed = minutesPassed / 60;
                            minutesPassed -= hoursPassed * 60;
                            if (hoursPassed > 0) {
                                s = hoursPassed + "h";
                                if (minutesPassed > 0)
                                    s += " " + minutesPassed + "m";
                            } else {
                                s = minutesPassed + "m";
                            }
                        } else if (daysPassed > 1)
                            s = daysPassed + " days";
                        else
                            s = daysPassed + " day";

                        // The text is set only while the activity is running and the fragment is
                        // resumed.
                        if (getActivity() != null && !getActivity().isFinishing() && isActive)
                            lastSeen.setText(String.format(getString(R.string.active_x_ago), s));
                    } else if (minutesPassed == 0)
                        lastSeen.setText(R.string.online);
                    else {
                        lastSeen.setText("");
                        lastSeen.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the view stays hidden and a toast is shown, unless the page was left
                // (no activity).
                lastSeen.setVisibility(View.GONE);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Cannot get last activity info", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * A successful report is not acted on; a failed one shows a toast.
     */
    private void report(final String userId, String reason) {
        // The user id and reason are passed to the users client, and the result arrives on its
        // callback.
        UsersClientImpl.getClient().report(userId, reason, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {}

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.something_went_wrong_ta, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void sendNotification(String message) {
        // The fragment's arguments bundle goes with each message as its payload.
        if (notifier != null) {
            notifier.onReceiveMessage(message, getArguments());
        }
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifierEvent) {
        this.notifier = notifierEvent;
    }
}
