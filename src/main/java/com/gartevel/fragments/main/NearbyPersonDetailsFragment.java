/*
 * Shows one nearby user, passed as the "User" parcelable in the arguments: photo pager, distance,
 * age, bio, shared friends, interests, and like, dislike and report controls. Decisions are not
 * carried out here; they go to the notifier set through setNotifier as TAG_LIKE, TAG_DISLIKE or
 * TAG_BACK, always together with the argument bundle. onCreateView binds the views,
 * onActivityCreated fills them from the user, and onResume records the page view and, for users
 * found in conversations, fetches and formats their last-active time. Without a user, both
 * lifecycle steps send TAG_BACK instead.
 */
package com.gartevel.fragments.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartevel.R;
import com.gartevel.adapters.CommonFbItemsAdapter;
import com.gartevel.adapters.ImagePagerAdapter;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.UserType;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.models.response.LastActive;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.androidlib.view.ImageButtonPress;
import com.gartevel.androidlib.view.WrapContentViewPager;
import com.gartevel.clients.MatchesClientImpl;
import com.gartevel.clients.UsersClientImpl;
import com.gartevel.config.Config;
import com.gartevel.fragments.SlidingFragment;
import com.gartevel.fragments.dialogs.ConfirmDialog;
import com.gartevel.fragments.dialogs.TextInputDialog;
import com.gartevel.helpers.TrackingHelper;
import com.gartevel.proxy.ConversationsProxy;
import com.gartevel.proxy.SettingsProxy;
import com.viewpagerindicator.CirclePageIndicator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NearbyPersonDetailsFragment extends SlidingFragment implements Notifier<Bundle> {
    /**
     * The receiver gets the tag with the original arguments, so it can tell which user the
     * decision concerns.
     */
    public static final String TAG_BACK = "Details_TAG_BACK";
    public static final String TAG_LIKE = "Details_TAG_LIKE";
    public static final String TAG_DISLIKE = "Details_TAG_DISLIKE";

    private static final int ROTATION = 3;

    private TextView distanceText, ageText, userBioText, interestsLabel, interestsCount, lastSeen;
    private RecyclerView friendsRecView, interestsRecView;
    private ImageButtonPress likeButton, dislikeButton, reportFlag;
    private TextView commonFriendsText, interestsText;
    private WrapContentViewPager detailsViewPager;
    private CirclePageIndicator indicator;
    private ImagePagerAdapter imagePagerAdapter;
    private CommonFbItemsAdapter friendsAdapter, interestsAdapter;
    private User mUser;

    private NotifierEvent<Bundle> notifier;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_view_user_details, container, false);

        distanceText = (TextView) v.findViewById(R.id.distanceText);
        ageText = (TextView) v.findViewById(R.id.ageText);
        userBioText = (TextView) v.findViewById(R.id.userBioText);
        interestsLabel = (TextView) v.findViewById(R.id.interestsLabel);
        interestsCount = (TextView) v.findViewById(R.id.interestsCount);
        lastSeen = (TextView) v.findViewById(R.id.lastSeen);
        likeButton = (ImageButtonPress) v.findViewById(R.id.likeButton);
        dislikeButton = (ImageButtonPress) v.findViewById(R.id.dislikeButton);
        reportFlag = (ImageButtonPress) v.findViewById(R.id.reportFlag);
        commonFriendsText = (TextView) v.findViewById(R.id.commonFriendsText);
        friendsRecView = (RecyclerView) v.findViewById(R.id.friendsRecView);
        interestsText = (TextView) v.findViewById(R.id.interestsText);
        interestsRecView = (RecyclerView) v.findViewById(R.id.interestsRecView);
        indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);

        detailsViewPager = (WrapContentViewPager) v.findViewById(R.id.detailsViewPager);

        // The pager starts with no person; onActivityCreated supplies the user through
        // setNewPerson once the arguments are read.
        imagePagerAdapter = new ImagePagerAdapter(getActivity(), null);
        detailsViewPager.setAdapter(imagePagerAdapter);
        detailsViewPager.setCurrentItem(0);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must exist and hold a User under "User"; without one, TAG_BACK is sent and
        // no view or button listener is set up.
        mUser = getArguments().getParcelable("User");
        if (mUser == null) {
            sendNotification(TAG_BACK);
        } else {
            imagePagerAdapter.setNewPerson(mUser);
            // Missing fields show as empty text, and missing likes show an interest count of "0".
            distanceText.setText(mUser.getDistance() != null ? (mUser.getDistance() + " km") : "");
            userBioText.setText(mUser.getBio() != null ? (mUser.getBio()) : "");
            ageText.setText(mUser.getAge() != null ? ("" + mUser.getAge()) : "");
            interestsCount.setText(mUser.getLikes() != null ? ("" + mUser.getLikes().size()) : "0");

            // Other user types keep whatever label the layout defines.
            if (Config.USER_TYPE == UserType.FACEBOOK) {
                interestsLabel.setText(R.string.interests);
            } else if (Config.USER_TYPE == UserType.VKONTAKTE) {
                interestsLabel.setText(R.string.friends);
            }

            friendsRecView.setLayoutManager(Utils.buildHorizontalLayoutManager(getActivity()));

            // The section and its header are shown only for a non-empty list; null and empty lists
            // both hide them.
            if (mUser.getFriends() != null && mUser.getFriends().size() > 0) {
                friendsAdapter = new CommonFbItemsAdapter(mUser.getFriends(), null);
                friendsRecView.setAdapter(friendsAdapter);
                friendsRecView.setVisibility(View.VISIBLE);
                commonFriendsText.setVisibility(View.VISIBLE);

                String countStr = "" + mUser.getFriends().size();
                String cFriendCount = String.format(getString(R.string.x_common_friends), countStr);
                Spannable span = new SpannableString(cFriendCount);
                // The red span covers the first countStr.length() characters, so 12 friends
                // colours characters 0 to 1; this colours the number only when the localized
                // format string begins with the count.
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, countStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                commonFriendsText.setText(span);
            } else {
                friendsRecView.setVisibility(View.GONE);
                commonFriendsText.setVisibility(View.GONE);
            }

            interestsRecView.setLayoutManager(Utils.buildHorizontalLayoutManager(getActivity()));

            if (mUser.getLikes() != null && mUser.getLikes().size() > 0) {
                interestsAdapter = new CommonFbItemsAdapter(mUser.getLikes(), null);
                interestsRecView.setAdapter(interestsAdapter);
                interestsRecView.setVisibility(View.VISIBLE);
                interestsText.setVisibility(View.VISIBLE);

                String countStr = "" + mUser.getLikes().size();
                String cInterestCount = String.format(getString(R.string.x_interests), countStr);
                Spannable span = new SpannableString(cInterestCount);
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, countStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                interestsText.setText(span);
            } else {
                interestsRecView.setVisibility(View.GONE);
                interestsText.setVisibility(View.GONE);
            }

            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first like ever asks for confirmation; later taps notify at once.
                    if (SettingsProxy.get().isFirstAction(getContext(), SettingsProxy.FirstActions.LIKE)) {
                        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.like_q),
                                getString(R.string.tap_like_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            sendNotification(TAG_LIKE);
                                        }
                                        // The action is recorded as done whichever button was
                                        // pressed, so cancelling still stops the dialog from
                                        // appearing again, while sending nothing.
                                        SettingsProxy.get().setActionDone(getContext(), SettingsProxy.FirstActions.LIKE);
                                    }
                                }
                        );
                        confirmDialog.setNegativeButton(getString(R.string.cancel));
                        confirmDialog.setPositiveButton(getString(R.string.like));
                        // Not cancelable, so the dialog can close only through a button, which
                        // always records the action.
                        confirmDialog.setCancelable(false);
                        confirmDialog.show(getChildFragmentManager(), "confirm_dialog");
                    } else {
                        sendNotification(TAG_LIKE);
                    }
                }
            });

            dislikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same once-only confirmation as the like button, tracked separately under
                    // DISLIKE.
                    if (SettingsProxy.get().isFirstAction(getContext(), SettingsProxy.FirstActions.DISLIKE)) {
                        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.not_interested_q),
                                getString(R.string.tap_not_interested_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            sendNotification(TAG_DISLIKE);
                                        }
                                        SettingsProxy.get().setActionDone(getContext(), SettingsProxy.FirstActions.DISLIKE);
                                    }
                                });
                        confirmDialog.setNegativeButton(getString(R.string.cancel));
                        confirmDialog.setPositiveButton(getString(R.string.not_interested));
                        confirmDialog.setCancelable(false);
                        confirmDialog.show(getChildFragmentManager(), "confirm_dialog");
                    } else {
                        sendNotification(TAG_DISLIKE);
                    }
                }
            });

            reportFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for a reason in a text dialog; only the positive answer reports, with
                    // the typed text, which may be empty.
                    TextInputDialog.newInstance(getString(R.string.report_inappropriate),
                            getString(R.string.report_reason_message),
                            new CallBack<String>() {
                                @Override
                                public void call(int key, String body) {
                                    if (key == TextInputDialog.BUTTON_POSITIVE) {
                                        report(mUser.getId(), body);
                                    }
                                }
                            })
                            .setPositiveButton(getString(R.string.yes))
                            .setNegativeButton(getString(R.string.no))
                            .show(getFragmentManager(), "report_dialog");
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked again on every resume, because onActivityCreated may have sent TAG_BACK without
        // the page being removed yet.
        if (mUser == null) {
            sendNotification(TAG_BACK);
        } else {
            trackGAnalyticsEvent(TrackingHelper.CATEGORY_PAGE, TrackingHelper.ACTION_VIEW, "User profile view", null);
            // The indicator is rebound on each resume and reset to the first photo.
            indicator.setViewPager(detailsViewPager);
            indicator.setCurrentItem(0);
            // Hidden until a last-seen answer arrives; users whom ConversationsProxy cannot find
            // by id never trigger a request and keep it hidden.
            lastSeen.setVisibility(View.GONE);
            if (ConversationsProxy.get().getUserById(mUser.getId()) != null) {
                MatchesClientImpl.getClient().getLastSeen(mUser.getId(), new Callback<LastActive>() {
                    @Override
                    public void success(LastActive lastActive, Response response) {
                        // A zero or negative timestamp leaves the label hidden, and so does an
                        // answer that comes after the page was left (no activity).
                        if (lastActive.getLastActive() > 0 && getActivity() != null) {
                            lastSeen.setVisibility(View.VISIBLE);
                            // Whole minutes since last activity, truncated: 125 minutes ago gives
                            // 125, and 30 seconds ago gives 0.
                            int minutesPassed = (int) ((System.currentTimeMillis() - lastActive.getLastActive()) / (1000 * 60));
                            if (minutesPassed > 0) {
                                // Days are checked first, so anything from 1440 minutes up shows
                                // only days, for example 1500 minutes as 1 day.
                                int daysPassed = minutesPassed / (60 * 24);
                                String timePassed;
                                if (daysPassed == 0) {
                                    int hoursPassed = minutesPassed / 60;
                                    // Leaves the minutes left over after whole hours, so 125
                                    // becomes 2 hours and 5 minutes, shown as both parts; a full
                                    // 120 shows only the hours.
                                    minutesPassed -= hoursPassed * 60;
                                    if (hoursPassed > 0) {
                                        timePassed = hoursPassed + getString(R.string.hours_ago);
                                        if (minutesPassed > 0) {
                                            timePassed += " " + minutesPassed + getString(R.string.minutes_ago);
                                        }
                                    } else {
                                        timePassed = minutesPassed + getString(R.string.minutes_ago);
                                    }
                                } else {
                                    timePassed = daysPassed + getString(R.string.days_ago);
                                }
                                lastSeen.setText(String.format(getString(R.string.active_x_ago), timePassed));
                            } else if (minutesPassed == 0) {
                                lastSeen.setText(R.string.online);
                            } else {
                                lastSeen.setText("");
                                lastSeen.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed request keeps the label hidden, so a stale value is not shown.
                        lastSeen.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private void report(String userId, String reason) {
        // Sends the user id and reason; the reply body is not read, and only success or failure
        // decides what follows.
        UsersClientImpl.getClient().report(userId, reason, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // A successful report is handled like a dislike, so the user is passed on, unless
                // the page was already left (no activity). On failure the error is shown and the
                // page stays.
                if (getActivity() != null) sendNotification(TAG_DISLIKE);
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) Utils.handleRetrofitErrorQuietly(getActivity(), error);
            }
        });
    }

    @Override
    public void sendNotification(String tag) {
        // With no notifier set, tags are dropped, so like, dislike and back have no effect until
        // setNotifier is called.
        if (notifier != null) {
            notifier.onReceiveMessage(tag, getArguments());
        }
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifier) {
        this.notifier = notifier;
    }
}
