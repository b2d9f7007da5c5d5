/*
 * Runs the signed-in user's three tabs (nearby people, messaging and settings), each backed by its
 * own stack of fragment instances that are created once and reused, with the top of each stack
 * shown in that tab's container. Fragments report user actions to onReceiveMessage, which pushes,
 * pops or rebuilds one stack and then redraws that tab through setFragmentFromStack. On start it
 * looks for a location, first the last known fix and otherwise a passive one-shot update and the
 * fused location client, and sends it with the profile. Receivers registered in onResume and
 * removed in onPause pulse the chat tab icon on new pushes and return to WelcomeActivity when the
 * network drops, which is also where the activity goes when there is no current user.
 */
package com.gartevel.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gartevel.BaseActivity;
import com.gartevel.R;
import com.gartevel.androidlib.Constants;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.Conversation;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.androidlib.view.ObservableViewFlipper;
import com.gartevel.androidlib.view.SlidingTabLayout;
import com.gartevel.androidlib.view.SlidingTabStrip;
import com.gartevel.clients.ProfileClientImpl;
import com.gartevel.config.Config;
import com.gartevel.fragments.main.NearbyPeopleFragment;
import com.gartevel.fragments.main.NearbyPersonDetailsFragment;
import com.gartevel.fragments.messaging.ChatFragment;
import com.gartevel.fragments.messaging.MatchDetailsFragment;
import com.gartevel.fragments.messaging.MessagingMainFragment;
import com.gartevel.fragments.messaging.VenueInfoFragment;
import com.gartevel.fragments.messaging.VenueSelectionFragment;
import com.gartevel.fragments.messaging.VenuesFragment;
import com.gartevel.fragments.settings.AlbumsFragment;
import com.gartevel.fragments.settings.FbImagesFragment;
import com.gartevel.fragments.settings.SendSMSFragment;
import com.gartevel.fragments.settings.UserProfileCombinedFragment;
import com.gartevel.fragments.settings.WebViewFragment;
import com.gartevel.proxy.ConversationsProxy;
import com.gartevel.proxy.NearByUsersProxy;
import com.gartevel.proxy.SettingsProxy;
import com.gartevel.receivers.ConnectionChangeReceiver;

import java.util.Stack;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the notifier for every fragment it creates and as both connection callbacks of the
 * location client built in onCreate.
 */
public class MainActivity extends BaseActivity implements NotifierEvent<Bundle>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Child positions in both the tab strip and pageFlipper. setStripIcons lists the three icons
     * in this order, and the chat overlay in onCreate wraps strip child 1, which is INDEX_MESSAGE.
     */
    private static final int INDEX_MAIN = 0;
    private static final int INDEX_MESSAGE = 1;
    private static final int INDEX_SETTINGS = 2;

    /**
     * Navigation history of the nearby tab. Its top is the fragment shown in mainViewContainer,
     * and its base, pushed in setupFragments, is nearbyPeopleFragment, which the back key and tab
     * clicks never pop.
     */
    private Stack<Fragment> mainScreenFragments = new Stack<Fragment>();
    /**
     * Each fragment is created once and reused, so pushing it again brings back the same instance
     * with its tab's shared arguments Bundle.
     */
    private final NearbyPeopleFragment nearbyPeopleFragment = new NearbyPeopleFragment();
    private final NearbyPersonDetailsFragment personDetailsFragment = new NearbyPersonDetailsFragment();
    private final SendSMSFragment sendSMSNearbyFragment = new SendSMSFragment();

    /**
     * Messaging tab history. setupFragments starts it with messagingMainFragment, and several
     * messages rebuild it from that base.
     */
    private Stack<Fragment> messagingFragments = new Stack<Fragment>();

    private final MessagingMainFragment messagingMainFragment = new MessagingMainFragment();
    private final ChatFragment chatFragment = new ChatFragment();
    /**
     * A separate SendSMSFragment instance from the nearby and settings ones, so each stack holds
     * its own object with its own tab's arguments.
     */
    private final SendSMSFragment sendSMSInviteFragment = new SendSMSFragment();
    private final VenueSelectionFragment venueSelectionFragment = new VenueSelectionFragment();
    private final VenuesFragment venuesFragment = new VenuesFragment();
    private final MatchDetailsFragment matchDetailsFragment = new MatchDetailsFragment();
    private final VenueInfoFragment venueInfoFragment = new VenueInfoFragment();

    /**
     * Settings tab history, based on userProfileCombinedFragment. The album and image messages
     * reset it to that base.
     */
    private Stack<Fragment> settingsFragments = new Stack<Fragment>();
    private final UserProfileCombinedFragment userProfileCombinedFragment = new UserProfileCombinedFragment();
    private final AlbumsFragment fbAlbumsFragment = new AlbumsFragment();
    private final FbImagesFragment fbImagesFragment = new FbImagesFragment();
    private final SendSMSFragment sendSMSFragment = new SendSMSFragment();
    private final WebViewFragment webViewFragment = new WebViewFragment();

    private SlidingTabLayout tabsLayout;
    private ObservableViewFlipper pageFlipper;
    /**
     * Set in onCreate and onResume and cleared in onPause. While it is false, setFragmentFromStack
     * finishes the activity instead of switching fragments.
     */
    private boolean isActive;
    /**
     * Pulsing overlay on the messaging tab. It stays null when the tab strip has fewer than two
     * children, so every use checks it first.
     */
    private ImageView chatImageView;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * The listener and onConnected fill this only while it is still null, so whichever answers
     * first wins and the other does nothing.
     */
    private Location currentLocation;
    /**
     * Set only when onStart found no fix. onStop removes it from LocationManager.
     */
    private LocationListener locationListener;

    /**
     * Overlay shown by checkLocationEnabled, with a spinning logo, while both GPS and network
     * location are off.
     */
    private LinearLayout blockScreen;
    private ImageView logoBlockProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        isActive = true;

        blockScreen = (LinearLayout)findViewById(R.id.blockScreen);
        logoBlockProgress = (ImageView)findViewById(R.id.logoBlockProgress);


        // Everything below needs a signed-in user. Otherwise the activity closes and opens
        // WelcomeActivity in a cleared task, passing on this intent's extras.
        if ( Config.CURRENT_USER != null ){

            // The stored registration id becomes the user's GCM token before the profile update
            // further down sends it.
            Config.CURRENT_USER.setGcmToken(Utils.getRegistrationId(getApplicationContext()));

            // The stacks and shared Bundles must exist before the three setView calls. Each call
            // puts its stack's base fragment into its container without the exit animation.
            setupFragments();
            setViewFromMainStack(false);
            setViewFromMessagingStack(false);
            setViewFromSettingsStack(false);

            tabsLayout = (SlidingTabLayout) findViewById(R.id.tabs);
            tabsLayout.setDistributeEvenly(true);
            // Every tab uses the same red indicator, whatever its position.
            tabsLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return getResources().getColor(R.color.red);
                }
            });

            pageFlipper = (ObservableViewFlipper) findViewById(R.id.pageFlipper);
            pageFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_in));
            pageFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_out));

            tabsLayout.setStripIcons(R.drawable.selector_tab_main, R.drawable.selector_tab_ring, R.drawable.selector_tab_profile);
            // The tab layout drives pageFlipper, so a tab index and a flipper child index are the
            // same number.
            tabsLayout.setViewFlipper(pageFlipper);

            System.out.println(Config.getIt().getApiUrl());


            if ( tabsLayout.getTabStrip() != null ) {

                // Wrap the messaging tab in a frame so a pulsing chat icon can be laid over it
                SlidingTabStrip strip = tabsLayout.getTabStrip();
                // The overlay needs a second tab. With fewer tabs, chatImageView stays null.
                if ( strip.getChildCount() > 1 ) {

                    // The tab view is detached and wrapped full size in a new frame. The frame
                    // goes back at index 1 with the tab's old layout params, so it keeps the tab's
                    // place and size in the strip.
                    View v = strip.getChildAt(1);
                    FrameLayout frameLayout = new FrameLayout(this);
                    frameLayout.setLayoutParams(v.getLayoutParams());
                    strip.removeView(v);

                    FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    lp1.gravity = Gravity.CENTER;
                    v.setLayoutParams(lp1);
                    frameLayout.addView(v);

                    strip.addView(frameLayout, 1);

                    // Drawn above the tab view because it is added to the frame second. Making it
                    // unfocusable keeps it out of focus navigation.
                    chatImageView = new ImageView(this);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;
                    chatImageView.setLayoutParams(lp);
                    chatImageView.setFocusable(false);
                    chatImageView.setFocusableInTouchMode(false);
                    chatImageView.setScaleType(ImageView.ScaleType.CENTER);
                    chatImageView.setImageResource(R.drawable.selector_tab_chat);

                    frameLayout.addView(chatImageView);
                }

            }

            tabsLayout.setTabClickListener(tabClickListener);

            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(Constants.UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setFastestInterval(Constants.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
            // Built here but connected only from onStart when no last known fix exists. This
            // activity receives both the connected and the failed callbacks.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // A fresh User carrying only the token sends just that field to the profile endpoint.
            // updateUserProfile also saves the full current user locally.
            User u = new User();
            u.setGcmToken(Config.CURRENT_USER.getGcmToken());
            updateUserProfile(u);

            // Opens on the nearby tab. checkDirectNavigation may switch to messaging right after.
            pageFlipper.setDisplayedChild(INDEX_MAIN);

            checkDirectNavigation();
        }else {
            finish();
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle bundle = getIntent().getExtras();
            if ( bundle != null ) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
        }
    }


    @Override
    public void onStart(){
        super.onStart();

        // Same redirect as in onCreate, checked again on every start.
        if ( Config.CURRENT_USER == null ){
            finish();
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle bundle = getIntent().getExtras();
            if ( bundle != null ) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
        } else {

            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // getBestProvider with an empty Criteria and enabledOnly set to true returns an
            // enabled provider, or null when none is enabled. On null, currentLocation keeps
            // whatever value it already had.
            String provider = locationManager.getBestProvider(criteria, true);
            if ( provider != null ) {
                currentLocation = locationManager.getLastKnownLocation(provider);
            }
            // Runs even when a fix was found, so disabled GPS and network still block the screen.
            checkLocationEnabled(locationManager);

            // With no fix, two sources race: a single passive update, and the fused client's last
            // location in onConnected. The null checks in both let only the first one through to
            // updateLocation.
            if ( currentLocation == null ) {

                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(final Location location) {
                    if ( currentLocation == null && location != null) {
                        currentLocation = location;
                        updateLocation();
                    }

                    }
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}
                    @Override
                    public void onProviderEnabled(String provider) {}
                    @Override
                    public void onProviderDisabled(String provider) {}
                };
                // The passive provider only passes on fixes that other requests produce. A null
                // Looper delivers the callback on the calling thread's looper, which here is the
                // main thread.
                locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, locationListener, null);
                mGoogleApiClient.connect();

            }else{
                // A fix is already known, so it is sent at once and the fused client is not
                // connected.
                updateLocation();
            }
        }
    }


    @Override
    public void onStop(){
        super.onStop();
        // The one-shot request of onStart holds this activity; onStart asks again while no fix
        // has come.
        if ( locationListener != null ) {
            ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        isActive = false;

        // The connection is dropped on each pause and reopened only by a later onStart that still
        // has no fix.
        mGoogleApiClient.disconnect();

        ConversationsProxy.get().setPaused();

        // Each receiver removed here was registered in onResume. The calls must stay paired,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(newAlertReceiver);
        // The nearby proxy holds a context only between onResume and onPause.
        NearByUsersProxy.get().setContext(null);

        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume(){
        super.onResume();
        isActive = true;

        ConversationsProxy.get().setResumed();
        NearByUsersProxy.get().setContext(getApplicationContext());

        // On every resume, conversation and nearby data are marked outdated and conversation
        // updates are requested.
        startUpdatesService();

        registerReceiver(newAlertReceiver, new IntentFilter("filter_new_push"));

        SharedPreferences prefs = getSharedPreferences("gartevel_shared_preferences", Context.MODE_PRIVATE);
        boolean isNewPushExists = prefs.getBoolean("tag_new_push", false);
        // The flag is cleared only when the pulse actually starts. While the messaging tab is
        // showing, or there is no overlay, it stays set for a later resume.
        if ( isNewPushExists ){
            if ( chatImageView != null && tabsLayout.getCurrentIndex() != INDEX_MESSAGE ) {

                @SuppressWarnings("ResourceType") Animation animation = AnimationUtils.loadAnimation(this, R.anim.pulse);
                chatImageView.startAnimation(animation);


                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("tag_new_push", false);
                editor.apply();
            }
        }


        registerReceiver(broadcastReceiver, new IntentFilter("network_state_change"));

    }

    /**
     * Opened with a chat user id extra, the messaging stack is rebuilt from its base so that back
     * returns to the list. Chat is pushed only when ConversationsProxy already holds a
     * conversation for that id, giving [messagingMain, chat]; otherwise only the list is shown.
     */
    private void checkDirectNavigation() {
        String chatUserId = getIntent().getStringExtra("tag_chat_user_id");
        if ( chatUserId != null && !chatUserId.isEmpty() ) {

            messagingFragments.clear();
            messagingFragments.push(messagingMainFragment);

            Conversation conversation = ConversationsProxy.get().getMessagesMap().get(chatUserId);
            if ( conversation != null ) {
                User match = ConversationsProxy.get().getUserById(chatUserId);
                // setupFragments gave messagingMainFragment and chatFragment the same Bundle, so
                // the User put here is also in chatFragment's arguments.
                messagingMainFragment.getArguments().putParcelable("User", match);
                chatFragment.setArguments(messagingMainFragment.getArguments());
                messagingFragments.push(chatFragment);

            }
            pageFlipper.setDisplayedChild(INDEX_MESSAGE);
            setViewFromMessagingStack(false);

        }
    }


    /**
     * Each tab gets one Bundle that all its fragments hold as arguments, so a value put there by
     * one fragment is visible to the others in the same tab. Every fragment reports to this
     * activity as its notifier, and each stack starts with one base fragment.
     */
    private void setupFragments() {

        mainScreenFragments.push(nearbyPeopleFragment);

        Bundle mainArguments = new Bundle();

        nearbyPeopleFragment.setArguments(mainArguments);
        personDetailsFragment.setArguments(mainArguments);
        sendSMSNearbyFragment.setArguments(mainArguments);

        nearbyPeopleFragment.setNotifier(this);
        personDetailsFragment.setNotifier(this);
        sendSMSNearbyFragment.setNotifier(this);

        Bundle settingsArguments = new Bundle();

        userProfileCombinedFragment.setArguments(settingsArguments);
        fbAlbumsFragment.setArguments(settingsArguments);
        fbImagesFragment.setArguments(settingsArguments);
        sendSMSFragment.setArguments(settingsArguments);
        webViewFragment.setArguments(settingsArguments);

        userProfileCombinedFragment.setNotifier(this);
        fbAlbumsFragment.setNotifier(this);
        fbImagesFragment.setNotifier(this);
        sendSMSFragment.setNotifier(this);
        webViewFragment.setNotifier(this);

        settingsFragments.push(userProfileCombinedFragment);

        Bundle messagingArguments = new Bundle();

        messagingMainFragment.setArguments(messagingArguments);
        chatFragment.setArguments(messagingArguments);
        sendSMSInviteFragment.setArguments(messagingArguments);
        venuesFragment.setArguments(messagingArguments);
        venueSelectionFragment.setArguments(messagingArguments);
        matchDetailsFragment.setArguments(messagingArguments);
        venueInfoFragment.setArguments(messagingArguments);

        messagingMainFragment.setNotifier(this);
        chatFragment.setNotifier(this);
        sendSMSInviteFragment.setNotifier(this);
        venuesFragment.setNotifier(this);
        venueSelectionFragment.setNotifier(this);
        matchDetailsFragment.setNotifier(this);
        venueInfoFragment.setNotifier(this);

        messagingFragments.push(messagingMainFragment);
    }

    /**
     * Back pops the current tab's stack while it holds more than its base. At the base, the nearby
     * tab falls to the default back handling, and the other two tabs flip to the nearby tab with
     * their stacks unchanged. For example, messaging [main, chat, match details] pops to [main,
     * chat] and shows chat with the left-to-right animation.
     */
    @Override
    public void onBackPressed(){
        switch( tabsLayout.getCurrentIndex() ){
            case INDEX_MAIN:
                if ( mainScreenFragments.size() > 1 ) {
                    backMainStack(tabsLayout.getCurrentIndex());
                }else{
                    super.onBackPressed();
                }
                break;
            case INDEX_MESSAGE:
                if ( messagingFragments.size() > 1 ) {
                    backMessagingStack(tabsLayout.getCurrentIndex());
                }else{
                    pageFlipper.setDisplayedChild(INDEX_MAIN);
                }
                break;
            case INDEX_SETTINGS:
                if ( settingsFragments.size() > 1 ) {
                    backSettingsStack(tabsLayout.getCurrentIndex());
                }else{
                    pageFlipper.setDisplayedChild(INDEX_MAIN);
                }
                break;

        }
    }


    /**
     * isExit selects the left-to-right animation used when going back.
     */
    private void setViewFromMainStack(boolean isExit) {
        setFragmentFromStack(mainScreenFragments, R.id.mainViewContainer, isExit);
    }

    private void setViewFromMessagingStack(boolean isExit) {
        setFragmentFromStack(messagingFragments, R.id.messageViewContainer, isExit);
    }

    private void setViewFromSettingsStack(boolean isExit) {
        setFragmentFromStack(settingsFragments, R.id.settingsViewContainer, isExit);
    }

    /**
     * Shows the top of the stack in containerResId, using the back animations when isExit is true.
     * An empty stack, or any call while isActive is false, ends in finish() instead of a
     * transaction.
     */
    public void setFragmentFromStack(Stack<Fragment> fragments, int containerResId, boolean isExit) {

        if ( !fragments.isEmpty() && isActive ) {
            Fragment fragment = fragments.peek();

            // Only replace when a fragment of a different class is currently shown
            Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (
                    oldFragment == null ||
                            !oldFragment.getClass().equals(fragment.getClass())) {
                // Pops every entry of the manager's back stack. The replace below is not added to
                // it, so navigation history lives only in the Stack fields.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                if (isExit) {
                    transaction.setCustomAnimations(
                            R.anim.left_to_right_in,
                            R.anim.left_to_right_out);
                } else {
                    transaction.setCustomAnimations(
                            R.anim.right_to_left_in,
                            R.anim.right_to_left_out
                    );
                }
                // commit() queues the replace instead of running it at once. When two calls come
                // in a row, as in TAG_GO_TO_CHAT, both transactions are queued and the later one
                // ends on screen.
                transaction.replace(containerResId, fragment).commit();
            }
        } else {
            finish();
        }
    }

    /**
     * Pops one level only when the layout's current tab is the one given and the stack holds more
     * than its base, then shows the new top with the exit animation. The two other back methods
     * follow the same rule.
     */
    private void backMainStack(int indexTo) {
        if ( mainScreenFragments.size() > 1 && tabsLayout.getCurrentIndex() == indexTo ) {
            mainScreenFragments.pop();
            setViewFromMainStack(true);
        }
    }

    private void backMessagingStack(int indexTo) {
        if ( messagingFragments.size() > 1 && tabsLayout.getCurrentIndex() == indexTo ) {
            messagingFragments.pop();
            setViewFromMessagingStack(true);
        }
    }

    private void backSettingsStack(int indexTo) {
        if ( settingsFragments.size() > 1 && tabsLayout.getCurrentIndex() == indexTo ) {
            settingsFragments.pop();
            setViewFromSettingsStack(true);
        }
    }


    /**
     * Each case edits one tab's stack and then redraws that tab. Tags not listed fall through the
     * switch and change nothing.
     */
    @Override
    public void onReceiveMessage(String tag, Bundle body) {

        switch(tag){

            case "TAG_GO_TO_CHAT":
                pageFlipper.setDisplayedChild(INDEX_MESSAGE);

                // The match gets the current time as its timestamp before it goes into the shared
                // messaging arguments.
                User match = body.getParcelable("User");
                match.setTimeStamp(System.currentTimeMillis());

                chatFragment.getArguments().putParcelable("User", match);

                // Rebuilding from the base makes back from chat return to the list. For example,
                // [main, venues, venue info] becomes [main, chat].
                messagingFragments.clear();
                messagingFragments.push(messagingMainFragment);
                setViewFromMessagingStack(false);
                messagingFragments.push(chatFragment);
                setViewFromMessagingStack(false);

                break;

            case "TAG_GO_TO_DETAILS":

                mainScreenFragments.push(personDetailsFragment);
                setViewFromMainStack(false);

                break;
            case "Nearby_TAG_SEND_SMS_INVITE":

                mainScreenFragments.push(sendSMSNearbyFragment);
                setViewFromMainStack(false);

                break;
            case "Details_TAG_BACK":

                mainScreenFragments.pop();
                setViewFromMainStack(true);
                break;
            // Like and dislike both leave the details screen and hand the choice to
            // nearbyPeopleFragment as a pending action. The two cases differ only in whether the
            // redraw comes before or after the action is set.
            case "Details_TAG_LIKE":
                mainScreenFragments.pop();
                setViewFromMainStack(true);

                nearbyPeopleFragment.setPendingAction(NearbyPeopleFragment.PENDING_LIKE);

                break;

            case "Details_TAG_DISLIKE":

                mainScreenFragments.pop();

                nearbyPeopleFragment.setPendingAction(NearbyPeopleFragment.PENDING_DISLIKE);

                setViewFromMainStack(true);
                break;

            case "TAG_SEND_SMS_SCREEN":

                settingsFragments.push(sendSMSFragment);
                setViewFromSettingsStack(false);

                break;
            case "TAG_SHOW_TOS":

                // The URL is written into the message Bundle, as the API base URL plus a fixed
                // path, before the web view is pushed.
                body.putString(WebViewFragment.TAG_URL, Config.getIt().getApiUrl() + "/static/tos");

                settingsFragments.push(webViewFragment);
                setViewFromSettingsStack(false);

                break;
            case "TAG_SHOW_PP":

                body.putString(WebViewFragment.TAG_URL, Config.getIt().getApiUrl() + "/static/privacy");

                settingsFragments.push(webViewFragment);
                setViewFromSettingsStack(false);

                break;
            case "TAG_SHOW_ALBUMS":

                settingsFragments.push(fbAlbumsFragment);
                setViewFromSettingsStack(false);

                break;

            case "TAG_PICK_ALBUM":

                settingsFragments.push(fbImagesFragment);
                setViewFromSettingsStack(false);

                break;

            case "AlbumsFragment_BACK":

                // Resets settings to the profile screen and drops the album and image pages.
                settingsFragments.clear();
                settingsFragments.push(userProfileCombinedFragment);

                // Forced true so that setFragmentFromStack below replaces the view instead of
                // finishing the activity.
                isActive = true;

                setViewFromSettingsStack(false);

                break;

            case "TAG_PICK_IMAGE":

                // Picking an image returns straight to the profile screen and discards both picker
                // pages.
                settingsFragments.clear();
                settingsFragments.push(userProfileCombinedFragment);

                setViewFromSettingsStack(false);

                break;

            case "TAG_SHOW_MESSAGES":

                messagingFragments.push(chatFragment);
                setViewFromMessagingStack(false);

                break;

            // Both tags push match details on top of whatever the messaging stack holds.
            case "TAG_SHOW_MATCH_FROM_CHAT":
            case "TAG_SHOW_MATCH":

                messagingFragments.push(matchDetailsFragment);
                setViewFromMessagingStack(false);

                break;

            case "TAG_SEND_SMS_INVITE":

                messagingFragments.push(sendSMSInviteFragment);
                setViewFromMessagingStack(false);

                break;

            // The venue flow runs selection, then venues, then venue info. Venue info can also
            // start a new selection.
            case "tag_venue_select":
            case "VenueInfoFragment_venue_select":

                messagingFragments.push(venueSelectionFragment);
                setViewFromMessagingStack(false);

                break;

            case "VenueSelectionFragment_NEXT":

                messagingFragments.push(venuesFragment);
                setViewFromMessagingStack(false);

                break;

            case "VenuesFragment_NEXT":

                // Type 0 is written only when venue info is reached from the venues list. The
                // tag_venue_info path leaves whatever type the Bundle already holds.
                body.putInt("VenueInfoFragment_type", 0);

                messagingFragments.push(venueInfoFragment);
                setViewFromMessagingStack(false);

                break;

            case "tag_venue_info":

                messagingFragments.push(venueInfoFragment);
                setViewFromMessagingStack(false);

                break;

            // After a venue is sent, the stack becomes [main, chat], however deep the venue flow
            // went.
            case "VenueInfoFragment_SENT":
                messagingFragments.clear();
                messagingFragments.push(messagingMainFragment);
                messagingFragments.push(chatFragment);
                setViewFromMessagingStack(false);

                break;

            case "VenueInfoFragment_DECLINE":

                messagingFragments.clear();
                messagingFragments.push(messagingMainFragment);
                setViewFromMessagingStack(false);

                break;

            // Both back tags use the same guarded pop as the back key, so they do nothing once
            // only the base is left.
            case "VenueInfoFragment_BACK":

                backMessagingStack(tabsLayout.getCurrentIndex());
                break;

            case "ChatFragment_BACK":

                backMessagingStack(tabsLayout.getCurrentIndex());

                break;

        }

    }


    /**
     * Registered in onResume for network_state_change broadcasts and removed in onPause.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            // A missing extra reads as 0 and is ignored. Only NET_DISCONNECTED sends the user back
            // to WelcomeActivity.
            int status = receivedIntent.getIntExtra("network_state", 0);
            if (status == ConnectionChangeReceiver.NET_DISCONNECTED) {
                finish();

                Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle bundle = getIntent().getExtras();
                if ( bundle != null ) {
                    intent.putExtras(bundle);
                }
                startActivity(intent);
            }
        }
    };


    /**
     * A tab click pops one level of the clicked tab's stack, under the rule in backMainStack. It
     * also stops the chat pulse when messaging is chosen, hides the keyboard, and saves the
     * profile preferences when the user leaves settings.
     */
    private SlidingTabLayout.TabClickListener tabClickListener = new SlidingTabLayout.TabClickListener() {
        @Override
        public void onClick(View v, int indexFrom, int indexTo) {
            switch( indexTo ){
                case INDEX_MAIN:
                    backMainStack(indexTo);
                    break;
                case INDEX_MESSAGE:
                    backMessagingStack(indexTo);

                    if ( chatImageView != null )
                        chatImageView.clearAnimation();
                    break;
                case INDEX_SETTINGS:
                    backSettingsStack(indexTo);
                    break;
                default:
                    break;
            }

            Utils.hideSoftInput(MainActivity.this, v);

            // indexFrom is the tab being left, so the preferences are saved even when the click
            // lands on settings again.
            if ( indexFrom == INDEX_SETTINGS ){
                userProfileCombinedFragment.saveNewPreferences(MainActivity.this);
            }
        }
    };


    /**
     * Pulses the chat icon on filter_new_push broadcasts, but only while another tab is showing.
     * Clicking the messaging tab clears the pulse.
     */
    private BroadcastReceiver newAlertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( chatImageView != null && tabsLayout.getCurrentIndex() != INDEX_MESSAGE ) {

                Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.pulse);
                chatImageView.startAnimation(animation);
            }
        }
    };


    private void startUpdatesService(){
        ConversationsProxy.get().setStateOutdated();
        ConversationsProxy.get().getUpdates();
        NearByUsersProxy.get().setStateOutdated();

    }


    /**
     * Reached only after onStart connected the client, which it does only when no fix existed. The
     * fused last location is used only if the passive listener has not already filled
     * currentLocation.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if ( currentLocation == null && location != null ){
                currentLocation = location;
            updateLocation();
        }
    }

    /**
     * Nothing is done on suspension, so the fix may come from the passive listener alone.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A resolvable failure opens the Play services resolution screen with the shared request code.
     * A failure with no resolution shows an error dialog with the error code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, Utils.CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Utils.showErrorDialog(this, getString(R.string.connection_error), "Failed to connect, Error code: " +connectionResult.getErrorCode());
        }

    }

    /**
     * Copies the fix into the current user, saves that user locally, then sends only latitude and
     * longitude to the server. With no fix, it still saves and sends the coordinates the user
     * already had.
     */
    private void updateLocation(){



        if ( Config.CURRENT_USER != null ){

            if ( currentLocation != null ) {
                Config.CURRENT_USER.setLatitude( currentLocation.getLatitude());
                Config.CURRENT_USER.setLongitude(currentLocation.getLongitude());
            }
            SettingsProxy.get().saveUser(getApplicationContext(), Config.CURRENT_USER);

            User u = new User();
            u.setLatitude(Config.CURRENT_USER.getLatitude());
            u.setLongitude(Config.CURRENT_USER.getLongitude());

            updateUserProfile(u);

            System.out.println();

        }
    }

    /**
     * Sends the partial User to the profile endpoint and ignores the result either way. The full
     * current user is saved locally at once, without waiting for the server.
     */
    private void updateUserProfile(User user) {

        ProfileClientImpl.getClient().updateProfile(user, new retrofit.Callback<Response>() {

            @Override
            public void success(Response stringResponse, Response response) {

            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });

        SettingsProxy.get().saveUser(this, Config.CURRENT_USER);

    }

    /**
     * Either provider counts as enabled, and a check that throws counts as disabled. With both
     * off, the block screen spins its logo with a 2000 ms animation and a dialog offers the
     * location settings. A later onStart hides the block screen once a provider is on.
     */
    private void checkLocationEnabled(LocationManager locationManager) {

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        if( !gps_enabled && !network_enabled) {

            blockScreen.setVisibility(View.VISIBLE);

            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotation_indication);
            rotate.setDuration(2000);
            rotate.setStartOffset(0);
            logoBlockProgress.startAnimation(rotate);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.gps_not_enabled_title_msg);
            dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled_msg));
            dialog.setPositiveButton(getResources().getString(R.string.action_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            // Cancel only closes the dialog. The block screen stays until a later check finds a
            // provider enabled.
            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();

                }
            });
            dialog.show();
        } else {
            blockScreen.setVisibility(View.GONE);
            logoBlockProgress.clearAnimation();
        }

    }



}
