/*
 * Shows nearby users one at a time as a stack of two swipeable photo cards, and turns swipes or
 * button taps into like or dislike requests. NearByUsersProxy supplies the queue and reports its
 * state to onChange while the fragment is resumed. Each like or dislike removes the user from the
 * proxy and calls showNextNearbyPerson, which swaps which pager is in front and preloads the
 * following user into the other one. The arguments Bundle is shared state: clicks store the shown
 * user under "User" before sendNotification hands the Bundle to the notifier, and
 * executePendingAction reads it back. A like that the server answers with a match reveals a match
 * screen taken from the activity layout.
 */
package com.gartevel.fragments.main;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.gartevel.R;
import com.gartevel.adapters.ImageRoundedPagerAdapter;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.models.response.LikeResponse;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.androidlib.view.RoundSquareImageView;
import com.gartevel.androidlib.view.TextViewPress;
import com.gartevel.androidlib.view.WrapContentSlidingViewPager;
import com.gartevel.clients.UsersClientImpl;
import com.gartevel.config.Config;
import com.gartevel.fragments.SlidingFragment;
import com.gartevel.fragments.dialogs.ConfirmDialog;
import com.gartevel.proxy.ConversationsProxy;
import com.gartevel.proxy.NearByUsersProxy;
import com.gartevel.proxy.ProxyState;
import com.gartevel.proxy.SettingsProxy;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NearbyPeopleFragment extends SlidingFragment implements Notifier<Bundle>, ProxyState.StateChangeListener {

    /**
     * Pending action codes read by executePendingAction. Zero means nothing is pending. A positive
     * value other than these two matches no case and is simply cleared.
     */
    public static final int PENDING_LIKE    = 1;
    public static final int PENDING_DISLIKE = 2;

    /**
     * Tags passed to the notifier. For details and chat, the user is placed in the arguments
     * Bundle under "User" before the tag is sent.
     */
    public static final String TAG_GO_TO_DETAILS = "TAG_GO_TO_DETAILS";
    public static final String TAG_GO_TO_CHAT = "TAG_GO_TO_CHAT";

    public static final String TAG_SEND_SMS_INVITE = "Nearby_TAG_SEND_SMS_INVITE";

    /**
     * Two pagers take turns as the front card and the back card. currentPager is whichever one is
     * in front, or null once the queue has run out.
     */
    private WrapContentSlidingViewPager imagePager1;
    private WrapContentSlidingViewPager imagePager2;
    private WrapContentSlidingViewPager currentPager;

    /**
     * Each adapter is bound to the pager with the same number, and getCurrentAdapter relies on
     * that pairing.
     */
    private ImageRoundedPagerAdapter imagePagerAdapter1;
    private ImageRoundedPagerAdapter imagePagerAdapter2;

    private LinearLayout emptyNearBy;
    /**
     * Match screen, found in the activity layout rather than this fragment's view, and revealed by
     * likeUser on a match.
     */
    private LinearLayout gartevelScreen;

    private FrameLayout splashCircleProgress;

    private CirclePageIndicator indicator;

    private TextViewPress likeButton;
    private TextViewPress dislikeButton;

    private Button sendMessageButton;
    private Button keepPlayingButton;

    private RoundSquareImageView myImage;
    private RoundSquareImageView matchImage;

    private TextView distanceText;
    private TextView yearOldText;
    private TextView interestsCount;

    private TextView loadingLabel;
    private ImageView logoProgress;

    private Button sendSmsButton;

    private NotifierEvent<Bundle> notifier;
    /**
     * Holds PENDING_LIKE, PENDING_DISLIKE or 0. It is set from outside through setPendingAction
     * and reset to 0 each time executePendingAction runs.
     */
    private int pendingAction;

    /**
     * Set just before a button-triggered animateUp or animateDown, so that the resulting
     * onUpDownAction skips the first-swipe dialog. It is cleared after every onUpDownAction.
     */
    private boolean isLikeDislikeFromButton;

    private ValueAnimator rotateAnimation;
    /**
     * Tilt used in degrees by setRotation. The back card is tilted by ROTATION * 2 = 3 degrees,
     * and rotateAnimation straightens the new front card from 3 to 0.
     */
    private static final float ROTATION = 1.5F;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container,false);

        emptyNearBy = (LinearLayout) v.findViewById(R.id.emptyNearBy);

        sendSmsButton = (Button) v.findViewById(R.id.sendSmsButton);

        logoProgress = (ImageView) v.findViewById(R.id.logoProgress);

        loadingLabel = (TextView) v.findViewById(R.id.loadingLabel);

        distanceText = (TextView) v.findViewById(R.id.distanceText);
        yearOldText = (TextView) v.findViewById(R.id.yearOldText);
        interestsCount = (TextView) v.findViewById(R.id.interestsCount);
        likeButton = (TextViewPress) v.findViewById(R.id.likeButton);
        dislikeButton = (TextViewPress) v.findViewById(R.id.dislikeButton);
        indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);

        imagePager1 = (WrapContentSlidingViewPager) v.findViewById(R.id.imagePager1);
        imagePager2 = (WrapContentSlidingViewPager) v.findViewById(R.id.imagePager2);

        // Both adapters start without a person. showNextNearbyPerson loads users into them later
        // through setNewPerson.
        imagePagerAdapter1 = new ImageRoundedPagerAdapter(getActivity(), null);
        imagePagerAdapter2 = new ImageRoundedPagerAdapter(getActivity(), null);

        imagePager1.setAdapter(imagePagerAdapter1);
        imagePager2.setAdapter(imagePagerAdapter2);

        // The first showNextNearbyPerson call swaps this, so imagePager2 becomes the first front
        // card.
        currentPager = imagePager1;

        splashCircleProgress = (FrameLayout) v.findViewById(R.id.splashCircleProgressBar);

        // Animates from 3 down to 0 over 400 ms. It is started in showNextNearbyPerson, after the
        // new front pager inherited the 3-degree tilt it had as the back card.
        rotateAnimation = ValueAnimator.ofFloat(ROTATION * 2, 0f);
        rotateAnimation.setDuration(400);
        rotateAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void  onAnimationUpdate(ValueAnimator animator) {
                // currentPager becomes null when no nearby user is left, so the animation may tick
                // with no card to rotate.
                if (currentPager != null) {
                    currentPager.setRotation((float) animator.getAnimatedValue());
                }
            }

        });


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a logged-in user there is no photo for myImage and nothing to rate, so the
        // activity is closed and none of the listeners are wired.
        if (Config.CURRENT_USER == null) {
            getActivity().finish();
        } else {

            // These views belong to the activity layout, which is why they are looked up here
            // rather than in onCreateView.
            gartevelScreen = (LinearLayout) getActivity().findViewById(R.id.gartevelScreen);
            myImage = (RoundSquareImageView) getActivity().findViewById(R.id.myImage);
            matchImage = (RoundSquareImageView) getActivity().findViewById(R.id.matchImage);

            sendMessageButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
            keepPlayingButton = (Button) getActivity().findViewById(R.id.keepPlayingButton);

            // The match screen stays hidden until likeUser receives a match.
            gartevelScreen.setVisibility(View.GONE);

            // Breadcrumb recording whether the activity, the user's first photo URL and myImage
            // are present before Picasso loads into myImage.
            Crashlytics.log(1, "Nearby onActivityCreated",
                    ((getActivity() == null) ? " NO ACTIVITY" : " ACTIVITY OK") +
                            ((Config.CURRENT_USER == null) ? " NO USER" : " USER OK" + Config.CURRENT_USER.getFirstPick()) +
                            ((myImage == null) ? " NO IMAGE_VIEW" : " IMAGE_VIEW OK"
                            )
            );

            // The user's own photo for the match screen. likeUser loads it again when a match
            // appears.
            Picasso.with(getActivity()).load(Config.CURRENT_USER.getFirstPick()).into(myImage);

            keepPlayingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gartevelScreen.setVisibility(View.GONE);
                }
            });

            // Leaves the match screen and sends TAG_GO_TO_CHAT with the arguments that likeUser
            // filled with the matched user.
            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gartevelScreen.setVisibility(View.GONE);
                    sendNotification(TAG_GO_TO_CHAT);
                }
            });

            setPagerListeners();

            // Tapping distance, age or interest count opens details for the front card. When
            // currentPager is null, getCurrentAdapter returns null and the tap does nothing.
            distanceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getCurrentAdapter() != null) {
                        getArguments().putParcelable("User", getCurrentAdapter().getShowUser());
                        sendNotification(TAG_GO_TO_DETAILS);
                    }
                }
            });

            yearOldText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getCurrentAdapter() != null) {
                        getArguments().putParcelable("User", getCurrentAdapter().getShowUser());
                        sendNotification(TAG_GO_TO_DETAILS);
                    }
                }
            });

            interestsCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getCurrentAdapter() != null) {
                        getArguments().putParcelable("User", getCurrentAdapter().getShowUser());
                        sendNotification(TAG_GO_TO_DETAILS);
                    }
                }
            });

            // A single listener serves both buttons and tells them apart by view identity.
            likeButton.setOnClickListener(likeDislikeClickListener);
            dislikeButton.setOnClickListener(likeDislikeClickListener);

            sendSmsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendNotification(TAG_SEND_SMS_INVITE);
                }
            });

        }
    }

    /**
     * Wires the swipe, motion and tap listeners of both pagers. The two blocks differ only in
     * which pager and adapter they use, so a change to one usually belongs in the other too.
     */
    private void setPagerListeners() {
        imagePager1.setUpDownActionListener(new WrapContentSlidingViewPager.UpDownActionListener() {
            @Override
            public void onUpDownAction(int cmd) {
                // The user is captured when the gesture happens, so the dialog callback acts on
                // that user even if the card changes before the answer.
                final User currentUser = imagePagerAdapter1.getShowUser();
                // UP is the like gesture and DOWN the dislike gesture. Any other value only clears
                // isLikeDislikeFromButton.
                if (cmd == WrapContentSlidingViewPager.UpDownActionListener.UP) {
                    // The confirmation dialog appears only on the first like swipe, and only when
                    // the swipe did not come from the like button. Otherwise the like is sent, the
                    // user is dropped from the proxy, and the next card is shown, in that order.
                    if (isLikeDislikeFromButton||!SettingsProxy.get().isFirstAction(getContext(), SettingsProxy.FirstActions.SWIPE_LIKE)) {
                        likeUser(currentUser);
                        NearByUsersProxy.get().removeUser(currentUser);
                        showNextNearbyPerson();
                    } else {
                        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.like_q), getString(R.string.swipe_like_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int btn) {
                                        if (btn == DialogInterface.BUTTON_POSITIVE) {
                                            likeUser(currentUser);
                                            NearByUsersProxy.get().removeUser(currentUser);
                                            showNextNearbyPerson();
                                        } else {
                                            // On cancel, the card is returned to its place instead
                                            // of leaving the stack.
                                            imagePager1.animateBack();
                                        }
                                        // Recorded on either answer, so the dialog appears at most
                                        // once even if the user cancels.
                                        SettingsProxy.get().setActionDone(getContext(), SettingsProxy.FirstActions.SWIPE_LIKE);
                                    }
                                });
                        confirmDialog.setNegativeButton(getString(R.string.cancel));
                        confirmDialog.setPositiveButton(getString(R.string.like));
                        confirmDialog.setCancelable(false);
                        confirmDialog.show(getChildFragmentManager(), "confirm_dialog");
                    }
                } else if (cmd == WrapContentSlidingViewPager.UpDownActionListener.DOWN) {
                    // Same flow as the UP branch, using the SWIPE_DISLIKE first-action flag and
                    // dislikeUser.
                    if (isLikeDislikeFromButton||!SettingsProxy.get().isFirstAction(getContext(), SettingsProxy.FirstActions.SWIPE_DISLIKE)) {
                        dislikeUser(currentUser);
                        NearByUsersProxy.get().removeUser(currentUser);
                        showNextNearbyPerson();
                    } else {
                        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.not_interested_q), getString(R.string.swipe_not_interested_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int btn) {
                                        if (btn == DialogInterface.BUTTON_POSITIVE) {
                                            dislikeUser(currentUser);
                                            NearByUsersProxy.get().removeUser(currentUser);
                                            showNextNearbyPerson();
                                        } else {
                                            imagePager1.animateBack();
                                        }
                                        SettingsProxy.get().setActionDone(getContext(), SettingsProxy.FirstActions.SWIPE_DISLIKE);
                                    }
                                });
                        confirmDialog.setNegativeButton(getString(R.string.cancel));
                        confirmDialog.setPositiveButton(getString(R.string.not_interested));
                        confirmDialog.setCancelable(false);
                        confirmDialog.show(getChildFragmentManager(), "confirm_dialog");
                    }

                }
                // Reset after every command, so a later plain swipe is still subject to the
                // first-time dialog.
                isLikeDislikeFromButton = false;
            }
        });
        // Empty listener; moving the card triggers no extra behaviour.
        imagePager1.setMotionListener(new WrapContentSlidingViewPager.MotionListener() {
            @Override
            public void onMove(WrapContentSlidingViewPager view) {
            }
        });
        // Tapping the card opens details for the user shown by this pager's adapter.
        imagePager1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getArguments().putParcelable("User", imagePagerAdapter1.getShowUser());
                sendNotification(TAG_GO_TO_DETAILS);
            }
        });

        // Mirror of the imagePager1 listener, bound to imagePager2 and imagePagerAdapter2.
        imagePager2.setUpDownActionListener(new WrapContentSlidingViewPager.UpDownActionListener() {
            @Override
            public void onUpDownAction(int cmd) {
                final User currentUser = imagePagerAdapter2.getShowUser();
                if (cmd == WrapContentSlidingViewPager.UpDownActionListener.UP) {
                    if (isLikeDislikeFromButton||!SettingsProxy.get().isFirstAction(getContext(), SettingsProxy.FirstActions.SWIPE_LIKE)) {
                        likeUser(currentUser);
                        NearByUsersProxy.get().removeUser(currentUser);
                        showNextNearbyPerson();
                    } else {
                        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.like_q), getString(R.string.swipe_like_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int btn) {
                                        if (btn == DialogInterface.BUTTON_POSITIVE) {
                                            likeUser(currentUser);
                                            NearByUsersProxy.get().removeUser(currentUser);
                                            showNextNearbyPerson();
                                        } else {
                                            imagePager2.animateBack();
                                        }
                                        SettingsProxy.get().setActionDone(getContext(), SettingsProxy.FirstActions.SWIPE_LIKE);
                                    }
                                });
                        confirmDialog.setNegativeButton(getString(R.string.cancel));
                        confirmDialog.setPositiveButton(getString(R.string.like));
                        confirmDialog.setCancelable(false);
                        confirmDialog.show(getChildFragmentManager(), "confirm_dialog");
                    }
                } else if (cmd == WrapContentSlidingViewPager.UpDownActionListener.DOWN) {
                    if (isLikeDislikeFromButton||!SettingsProxy.get().isFirstAction(getContext(), SettingsProxy.FirstActions.SWIPE_DISLIKE)) {
                        dislikeUser(currentUser);
                        NearByUsersProxy.get().removeUser(currentUser);
                        showNextNearbyPerson();
                    } else {
                        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.not_interested_q), getString(R.string.swipe_not_interested_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int btn) {
                                        if (btn == DialogInterface.BUTTON_POSITIVE) {
                                            dislikeUser(currentUser);
                                            NearByUsersProxy.get().removeUser(currentUser);
                                            showNextNearbyPerson();
                                        } else {
                                            imagePager2.animateBack();
                                        }
                                        SettingsProxy.get().setActionDone(getContext(), SettingsProxy.FirstActions.SWIPE_DISLIKE);
                                    }
                                });
                        confirmDialog.setNegativeButton(getString(R.string.cancel));
                        confirmDialog.setPositiveButton(getString(R.string.not_interested));
                        confirmDialog.setCancelable(false);
                        confirmDialog.show(getChildFragmentManager(), "confirm_dialog");
                    }

                }
                isLikeDislikeFromButton = false;
            }
        });
        imagePager2.setMotionListener(new WrapContentSlidingViewPager.MotionListener() {
            @Override
            public void onMove(WrapContentSlidingViewPager view) {
            }

        });
        imagePager2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getArguments().putParcelable("User", imagePagerAdapter2.getShowUser());
                sendNotification(TAG_GO_TO_DETAILS);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before getNearByPeople, so state changes caused by that
        // request reach onChange.
        NearByUsersProxy.get().setStateChangeListener(this);
        NearByUsersProxy.get().getNearByPeople();
        // Hidden until onChange or showLoadingScreen finds the queue empty.
        emptyNearBy.setVisibility(View.GONE);
        // Both pagers report readiness to the same callback, which waits until both are ready
        // before running a pending action.
        imagePager1.setReadyCallBack(pagerReadyCallback);
        imagePager2.setReadyCallBack(pagerReadyCallback);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered so the proxy stops driving views of a fragment that is not in the
        // foreground. onResume registers it again and refetches.
        NearByUsersProxy.get().setStateChangeListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // state change listener for proxy
    @Override
    public void onChange(ProxyState state) {
        // The spinner is shown only when there is no user to display, so a refresh with cards
        // already visible does not cover them.
        if (state == ProxyState.IN_PROGRESS && NearByUsersProxy.get().peakUser() == null) {
            splashCircleProgress.setVisibility(View.VISIBLE);
            loadingLabel.setText(R.string.please_wait_search_nearby);
        } else if (state == ProxyState.NEW) {
            // A fresh queue clears both cards and restores imagePager1 as current, so the next
            // showNextNearbyPerson makes imagePager2 the front card.
            currentPager = imagePager1;
            imagePagerAdapter1.setNewPerson(null);
            imagePagerAdapter2.setNewPerson(null);

            showLoadingScreen();
            loadingLabel.setText(R.string.please_wait_search_nearby);

        } else if (state == ProxyState.FAILED) {
            // On failure the spinner is hidden and the proxy's error message is shown as a toast.
            splashCircleProgress.setVisibility(View.GONE);
            Toast.makeText(getActivity(), NearByUsersProxy.get().getErrorMessage(), Toast.LENGTH_SHORT).show();
        } else if (state == ProxyState.UPDATED) {

            // With an empty queue the spinner stays up and its label changes to say there are no
            // more nearby users.
            if (NearByUsersProxy.get().peakUser() == null) {
                loadingLabel.setText(R.string.no_more_nearby);
            } else {
                splashCircleProgress.setVisibility(View.GONE);
            }

            // Advances only when no card is shown, either because currentPager is null or its
            // adapter has no user. An update therefore never replaces a card the user is looking
            // at.
            if (getCurrentAdapter() == null || getCurrentAdapter().getShowUser() == null) {
                showNextNearbyPerson();
            }

        }
    }

    /**
     * Shows the empty-state panel with a spinning logo while peakUser returns null, and hides it
     * and stops the spin otherwise.
     */
    private void showLoadingScreen() {
        if (NearByUsersProxy.get().peakUser() == null) {
            emptyNearBy.setVisibility(View.VISIBLE);
            //load rotation

            Animation rotationAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_indication);

            // Overrides the duration defined in the animation resource with 2 seconds and starts
            // without delay.
            rotationAnimation.setDuration(2000);
            rotationAnimation.setStartOffset(0);

            logoProgress.startAnimation(rotationAnimation);

        } else {
            emptyNearBy.setVisibility(View.GONE);
            logoProgress.clearAnimation();
        }
    }

    /**
     * Puts the proxy's head user on the front card and its next user on the back card. It swaps
     * the pagers, so the card that was waiting behind comes forward. Callers remove the rated user
     * from the proxy first.
     */
    private void showNextNearbyPerson() {
        showLoadingScreen();

        User nearPerson = NearByUsersProxy.get().peakUser();

        WrapContentSlidingViewPager secondPager;

        // Toggles the front pager. A null currentPager counts as "not imagePager2", so imagePager2
        // becomes the front pager.
        if (currentPager == imagePager2) {
            currentPager = imagePager1;
            secondPager = imagePager2;
        } else {
            currentPager = imagePager2;
            secondPager = imagePager1;
        }

        // The card that goes behind is tilted by 3 degrees, and any scaling left on the front card
        // from earlier is reset to 1.
        secondPager.setRotation(ROTATION * 2);
        currentPager.setScaleX(1F);
        currentPager.setScaleY(1F);

        // The front card is raised above the other pager, and the page indicator follows it.
        currentPager.bringToFront();
        indicator.setViewPager(currentPager);

        if (nearPerson != null) {
            Crashlytics.log(1, "pMain", nearPerson.getFirstPick());
            currentPager.setVisibility(View.VISIBLE);

            // Compares by reference. When the head user is the same object that was preloaded into
            // this pager as the back card, the reload is skipped.
            if (((ImageRoundedPagerAdapter) currentPager.getAdapter()).getShowUser() != nearPerson) {
                ((ImageRoundedPagerAdapter) currentPager.getAdapter()).setNewPerson(nearPerson);
            }

            rotateAnimation.start();

            // A swipe moves the card away from its resting place, so position and page are
            // restored before it is shown.
            currentPager.setX(currentPager.getOriginalX());
            currentPager.setY(currentPager.getOriginalY());
            currentPager.setCurrentItem(0);

            // Age and distance are shown as given by the user object. The interest count falls
            // back to "0" when getLikes is null.
            distanceText.setText(nearPerson.getDistance() + " km");
            yearOldText.setText(nearPerson.getAge() + "");
            interestsCount.setText(nearPerson.getLikes() != null ? nearPerson.getLikes().size() + "" : "0");

            User secondNearPerson = NearByUsersProxy.get().peakNextUser();

            // With no second user, the back pager is hidden, so only one card is visible.
            if (secondNearPerson != null) {
                ((ImageRoundedPagerAdapter) secondPager.getAdapter()).setNewPerson(secondNearPerson);
                secondPager.setVisibility(View.VISIBLE);
                secondPager.setX(secondPager.getOriginalX());
                secondPager.setY(secondPager.getOriginalY());
                secondPager.setCurrentItem(0);
            } else {
                secondPager.setVisibility(View.GONE);
            }

            // Repeats the reset to page 0 after the work already queued for each pager has run, so
            // both the indicator and the pager end on the first photo.
            currentPager.post(new Runnable() {
                @Override
                public void run() {
                    indicator.setCurrentItem(0);
                    currentPager.setCurrentItem(0);
                }
            });

            secondPager.post(new Runnable() {
                @Override
                public void run() {
                    indicator.setCurrentItem(0);
                    secondPager.setCurrentItem(0);
                }
            });

        } else {
            // With no user at the head, getCurrentAdapter returns null, which turns the
            // like/dislike buttons and the detail taps into no-ops.
            currentPager = null;
        }
    }

    /**
     * Applies a like or dislike requested through setPendingAction to the user stored under
     * "User". It then clears that entry, removes the user and advances the cards. Without a stored
     * user nothing is sent, but the pending action is still cleared.
     */
    private void executePendingAction() {
        if (pendingAction > 0) {
            User user = getArguments().getParcelable("User");
            switch (pendingAction) {
                case PENDING_LIKE:
                    if (user != null) {
                        likeUser(user);
                        getArguments().putParcelable("User", null);
                        NearByUsersProxy.get().removeUser(user);
                        showNextNearbyPerson();
                    }
                    break;
                case PENDING_DISLIKE:
                    if (user != null) {
                        dislikeUser(user);
                        getArguments().putParcelable("User", null);
                        NearByUsersProxy.get().removeUser(user);
                        showNextNearbyPerson();
                    }
                    break;
            }
        }
        pendingAction = 0;
    }

    /**
     * Each pager calls this when it reports ready. Only the call that finds both ready schedules
     * executePendingAction, 200 ms later on imagePager1's queue. If both calls see both ready, the
     * second run finds pendingAction already 0 and does nothing.
     */
    private CallBack<Void> pagerReadyCallback = new CallBack<Void>() {
        @Override
        public void call(int responseCode, Void body) {
            if (imagePager1.isReady() && imagePager2.isReady()) {
                imagePager1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executePendingAction();
                    }
                }, 200);
            }
        }
    };

    /**
     * A like from the button. The first time, it asks for confirmation. Accepting sets
     * isLikeDislikeFromButton and animates the card up, which reaches onUpDownAction with UP
     * and skips the swipe dialog. Cancelling leaves the card in place, but the first-action flag
     * is still recorded.
     */
    public void slideUpAndLike() {
        // Does nothing unless a front card with a user is shown, because currentPager is used
        // below.
        if (getCurrentAdapter() != null && getCurrentAdapter().getShowUser() != null) {
            // The confirmation is shown only for the first tap on the like button; the LIKE
            // first-action flag is separate from SWIPE_LIKE.
            if (SettingsProxy.get().isFirstAction(getContext(), SettingsProxy.FirstActions.LIKE)) {
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.like_q), getString(R.string.tap_like_msg),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btn) {
                                if (btn == DialogInterface.BUTTON_POSITIVE) {
                                    isLikeDislikeFromButton = true;
                                    currentPager.animateUp();
                                }
                                SettingsProxy.get().setActionDone(getContext(), SettingsProxy.FirstActions.LIKE);
                            }
                        });
                confirmDialog.setNegativeButton(getString(R.string.cancel));
                confirmDialog.setPositiveButton(getString(R.string.like));
                confirmDialog.setCancelable(false);
                confirmDialog.show(getChildFragmentManager(), "confirm_dialog");
            } else {
                // The flag must be set before animateUp, because the resulting UP reaches
                // onUpDownAction, which reads the flag and then clears it.
                isLikeDislikeFromButton = true;
                currentPager.animateUp();
            }
        }
    }

    /**
     * The dislike counterpart of slideUpAndLike, animating the card down to trigger DOWN.
     */
    public void slideDownAndDislike() {
        if (getCurrentAdapter() != null && getCurrentAdapter().getShowUser() != null) {
            if (SettingsProxy.get().isFirstAction(getContext(), SettingsProxy.FirstActions.DISLIKE)) {
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.not_interested_q), getString(R.string.tap_not_interested_msg),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btn) {
                                if (btn == DialogInterface.BUTTON_POSITIVE) {
                                    isLikeDislikeFromButton = true;
                                    currentPager.animateDown();
                                }
                                SettingsProxy.get().setActionDone(getContext(), SettingsProxy.FirstActions.DISLIKE);
                            }
                        });
                confirmDialog.setNegativeButton(getString(R.string.cancel));
                confirmDialog.setPositiveButton(getString(R.string.not_interested));
                confirmDialog.setCancelable(false);
                confirmDialog.show(getChildFragmentManager(), "confirm_dialog");
            } else {
                isLikeDislikeFromButton = true;
                currentPager.animateDown();
            }
        }
    }

    private View.OnClickListener likeDislikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == likeButton) {
                slideUpAndLike();
            } else if (v == dislikeButton) {
                slideDownAndDislike();
            }
        }
    };

    /**
     * Maps the front pager to its adapter. The result is null when currentPager is null.
     */
    private ImageRoundedPagerAdapter getCurrentAdapter() {
        return currentPager == imagePager1 ? imagePagerAdapter1 : (currentPager == imagePager2 ? imagePagerAdapter2 : null);
    }

    /**
     * Sends a like. On a match, the match screen is shown with both photos. The matched user is
     * stored under "User" so that TAG_GO_TO_CHAT from sendMessageButton carries it. Conversations
     * are marked outdated and reloaded, and the device vibrates for 500 ms. An answer that comes
     * after the cards were left (no activity) shows nothing; the conversations' next poll brings
     * the match.
     */
    private void likeUser(final User user) {
        UsersClientImpl.getClient().like(user.getId(), new Callback<LikeResponse>() {
            @Override
            public void success(LikeResponse likeResponse, Response response) {
                // A match is shown only while the fragment still has an activity, since the views,
                // Picasso and the arguments update all need it.
                if (likeResponse.isMatch() && getActivity() != null) {
                    gartevelScreen.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(Config.CURRENT_USER.getFirstPick()).into(myImage);
                    Picasso.with(getActivity()).load(user.getFirstPick()).into(matchImage);

                    // Stored so that sendMessageButton's TAG_GO_TO_CHAT carries the matched user.
                    getArguments().putParcelable("User", user);

                    // The conversations state is marked outdated before getUpdates, so that the
                    // request is not skipped as already current.
                    ConversationsProxy.get().setStateOutdated();
                    ConversationsProxy.get().getUpdates();
                    Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrate for 500 milliseconds
                    v.vibrate(500);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Errors are reported through Utils only while an activity exists to show them.
                if (getActivity() != null) Utils.handleRetrofitErrorQuietly(getActivity(), error);
            }
        });
    }

    /**
     * Sends a dislike for the user's id. The success body is ignored; failures are handled like
     * those of likeUser.
     */
    private void dislikeUser(User user) {
        UsersClientImpl.getClient().disLike(user.getId(), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) Utils.handleRetrofitErrorQuietly(getActivity(), error);
            }
        });
    }

    /**
     * Sends the tag together with the whole arguments Bundle. Without a notifier set, nothing
     * happens.
     */
    @Override
    public void sendNotification(String tag) {
        if (notifier != null) notifier.onReceiveMessage(tag, getArguments());
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifierEvent) {
        this.notifier = notifierEvent;
    }

    /**
     * The action runs only after both pagers report ready through pagerReadyCallback. The caller
     * must also store the target user under "User" in the arguments, or executePendingAction sends
     * nothing.
     */
    public void setPendingAction(int pendingAction) {
        this.pendingAction = pendingAction;
    }


}
