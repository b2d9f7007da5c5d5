/*
 * Runs the app's entry screen: a splash with a spinning logo, then a ViewSwitcher with Facebook
 * and VK login buttons. Any stored Facebook or VK token, found at startup, after a token change,
 * on a network broadcast or after a login result, goes to the matching checkLoginWith method. That
 * method shows a wait dialog, asks a request helper to verify the token, and on success opens
 * MainActivity and finishes. On failure it reveals the login switcher. When Play Services is
 * available and no registration id is stored, the activity also registers with GCM on a background
 * task.
 */
package com.gartevel.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.gartevel.BaseActivity;
import com.gartevel.R;
import com.gartevel.adapters.WelcomeImagesPagerAdapter;
import com.gartevel.androidlib.events.CallBackSimple;
import com.gartevel.androidlib.models.UserType;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.androidlib.view.WrapContentViewPager;
import com.gartevel.config.Config;
import com.gartevel.helpers.FBRequestsHelper;
import com.gartevel.helpers.VKRequestsHelper;
import com.gartevel.receivers.ConnectionChangeReceiver;
import com.viewpagerindicator.CirclePageIndicator;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class WelcomeActivity extends BaseActivity {

    /**
     * Request code passed to the Play Services error dialog; onActivityResult matches only the
     * Facebook and VK codes, so a result for this code goes only to the super call.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "WelcomeActivity";
    private WrapContentViewPager viewPager;
    private CirclePageIndicator mIndicator;
    private ViewSwitcher viewSwitcher;
    private TextView neverPostLabel;
    /**
     * Shared by both Facebook buttons; it only delivers to facebookCallback when onActivityResult
     * forwards the Facebook login result to it.
     */
    private CallbackManager callbackManager;
    /**
     * Created in onCreate and stopped in onDestroy; it is how a successful Facebook login reaches
     * checkLoginWithFB.
     */
    private AccessTokenTracker accessTokenTracker;
    private LoginButton authWhiteButton;
    private LoginButton authBlueButton;

    private LinearLayout splashScreen;
    private ImageView logo;

    private Button vkWhiteButton;
    private Button vkBlueButton;

    /**
     * Created eagerly when Play Services is available, otherwise lazily inside the background
     * registration task; gcmRegId is read from storage first and overwritten by that task.
     */
    private GoogleCloudMessaging gcm;
    private AtomicInteger msgId = new AtomicInteger();
    private String gcmRegId;
    private SharedPreferences prefs;
    /**
     * Created in onCreate before any check can call show(); both check methods dismiss it in their
     * callbacks and onDestroy dismisses it again.
     */
    private ProgressDialog progressDialog;

    /**
     * <p>Receives network state changes; registered in {@link #onResume()}</p>
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AccessToken.getCurrentAccessToken() != null) {
                checkLoginWithFB(AccessToken.getCurrentAccessToken());
            } else if (VKAccessToken.currentToken() != null) {
                checkLoginWithVK(VKAccessToken.currentToken());
            }
            // A broadcast without the extra reads as 0; only a value equal to NET_CONNECTED runs
            // the check inside.
            int networkState = intent.getIntExtra("network_state", 0);
            if (networkState == ConnectionChangeReceiver.NET_CONNECTED) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    checkLoginWithFB(AccessToken.getCurrentAccessToken());
                } else if (VKAccessToken.currentToken() != null) {
                    checkLoginWithVK(VKAccessToken.currentToken());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because the layout inflates Facebook LoginButton widgets
        // that need an initialized SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_welcome);

        progressDialog = Utils.pleaseWaitDialog(this);

        splashScreen = (LinearLayout) findViewById(R.id.splashScreen);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        neverPostLabel = (TextView) findViewById(R.id.neverPostLabel);

        WelcomeImagesPagerAdapter adapter = new WelcomeImagesPagerAdapter(this);
        viewPager = (WrapContentViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(viewPager);

        // Tapping neverPostLabel slides to the switcher's second child; onBackPressed slides back
        // to the first one.
        viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.top_to_bottom_slide));
        viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.lift_up_out));
        neverPostLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSwitcher.showNext();
            }
        });

        int fbButtonPadding = getResources().getDimensionPixelSize(R.dimen.padding_big);

        callbackManager = CallbackManager.Factory.create();

        authWhiteButton = (LoginButton) findViewById(R.id.fbWhiteButton);
        // Both Facebook buttons request the same read permissions and report through the same
        // callbackManager to facebookCallback.
        authWhiteButton.setReadPermissions("user_about_me", "public_profile", "user_birthday", "user_likes",
                "user_friends", "user_photos");
        authWhiteButton.registerCallback(callbackManager, facebookCallback);
        authWhiteButton.setPadding(fbButtonPadding, fbButtonPadding, fbButtonPadding, fbButtonPadding);

        authBlueButton = (LoginButton) findViewById(R.id.fbBlueButton);
        authBlueButton.setReadPermissions("user_about_me", "public_profile", "user_birthday", "user_likes",
                "user_friends", "user_photos");
        authBlueButton.registerCallback(callbackManager, facebookCallback);
        authBlueButton.setPadding(fbButtonPadding, fbButtonPadding, fbButtonPadding, fbButtonPadding);

        // Every change of the current Facebook token, including one to null, is passed straight to
        // checkLoginWithFB.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken old, AccessToken current) {
                checkLoginWithFB(current);
            }
        };

        logo = (ImageView) findViewById(R.id.logo);
        Animation rotationAnimation = AnimationUtils.loadAnimation(this, R.anim.rotation_indication);
        logo.startAnimation(rotationAnimation);

        // The login UI starts hidden behind the splash. After 1000 ms it is revealed only if there
        // is no Facebook token or it has expired. Otherwise the splash stays until
        // checkLoginWithFB's callback decides. The test ignores VK tokens, so a VK-only user sees
        // the buttons after one second while the VK check may still run.
        viewSwitcher.setVisibility(View.GONE);
        viewSwitcher.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
                    viewSwitcher.setVisibility(View.VISIBLE);
                    splashScreen.setVisibility(View.GONE);
                }
            }
        }, 1000);

        // checkPlayServices may show a dialog or finish the activity; registration is attempted
        // only when it returns true.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            gcmRegId = Utils.getRegistrationId(getApplicationContext());
            // Utils.getRegistrationId must return a non-null string here; an empty one means no
            // stored id and starts background registration.
            if (gcmRegId.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        vkBlueButton = (Button) findViewById(R.id.vkBlueButton);
        vkWhiteButton = (Button) findViewById(R.id.vkWhiteButton);

        // One listener serves both VK buttons; the VK login result comes back through
        // onActivityResult under VK's authorization request code.
        final View.OnClickListener vkButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKSdk.login(WelcomeActivity.this, "photos", "offline", "friends");
            }
        };
        vkBlueButton.setOnClickListener(vkButtonClickListener);
        vkWhiteButton.setOnClickListener(vkButtonClickListener);
        // Startup check for a saved session: Facebook takes precedence and VK is checked only when
        // no Facebook token exists.
        if (AccessToken.getCurrentAccessToken() != null) {
            checkLoginWithFB(AccessToken.getCurrentAccessToken());
        } else if (VKAccessToken.currentToken() != null) {
            checkLoginWithVK(VKAccessToken.currentToken());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered would throw IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Return value ignored; the call is made for its side effects, the error dialog or
        // finish().
        checkPlayServices();
        // Listens for the "network_state_change" action, the one broadcastReceiver reads the
        // network_state extra from.
        registerReceiver(broadcastReceiver, new IntentFilter("network_state_change"));
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-recoverable error shows the
     * resolution dialog; any other error logs and finishes the activity. Both failure cases return
     * false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        accessTokenTracker.stopTracking();
    }

    /**
     * Shows the wait dialog until FBRequestsHelper reports. KEY_SUCCESS opens MainActivity; any
     * other state hides the splash and shows the login buttons.
     */
    private void checkLoginWithFB(AccessToken accessToken) {
        progressDialog.show();
        FBRequestsHelper.checkLogin(this, accessToken, new CallBackSimple() {
            @Override
            public void call(int state) {
                if (state == FBRequestsHelper.KEY_SUCCESS) {
                    progressDialog.dismiss();
                    Intent launchNextActivity = new Intent(WelcomeActivity.this, MainActivity.class);
                    // Clearing the task removes this activity from the back stack, so back from
                    // MainActivity does not return to the login screen.
                    launchNextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Any extras this activity was launched with are forwarded unchanged to
                    // MainActivity.
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        launchNextActivity.putExtras(extras);
                    }
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    startActivity(launchNextActivity);
                    Config.USER_TYPE = UserType.FACEBOOK;
                    finish();
                } else {
                    // Any non-success state, not only an explicit failure, hides the splash and
                    // shows the login buttons so the user can sign in again.
                    progressDialog.dismiss();
                    viewSwitcher.setVisibility(View.VISIBLE);
                    splashScreen.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Mirrors checkLoginWithFB but verifies through VKRequestsHelper and records the user type as
     * VKONTAKTE on success.
     */
    private void checkLoginWithVK(final VKAccessToken accessToken) {
        progressDialog.show();
        VKRequestsHelper.checkLogin(this, accessToken, new CallBackSimple() {
            @Override
            public void call(int state) {
                if (state == VKRequestsHelper.KEY_SUCCESS) {
                    progressDialog.dismiss();
                    Intent launchNextActivity = new Intent(WelcomeActivity.this, MainActivity.class);
                    launchNextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        launchNextActivity.putExtras(extras);
                    }
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    startActivity(launchNextActivity);
                    Config.USER_TYPE = UserType.VKONTAKTE;
                    finish();
                } else {
                    progressDialog.dismiss();
                    viewSwitcher.setVisibility(View.VISIBLE);
                    splashScreen.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * onSuccess does not use the LoginResult; the new token reaches checkLoginWithFB through
     * accessTokenTracker's change notification instead.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {

            System.out.println();

        }

        @Override
        public void onCancel() {
            Toast.makeText(WelcomeActivity.this, R.string.login_canceled, Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void onError(FacebookException e) {
            // The exception message is both toasted and logged under the "Facebook" tag.
            Toast.makeText(WelcomeActivity.this, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("Facebook", "Error " + e.getMessage());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login request code is routed to callbackManager, which invokes
        // facebookCallback.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            Utils.isNetworkConnected(this, true);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == VKServiceActivity.VKServiceType.Authorization.getOuterCode()) {
            Utils.isNetworkConnected(this, true);
            // VKSdk.onActivityResult returns false when it did not handle the result; only then is
            // the super call repeated. On success the new token goes through the same verification
            // as a stored one.
            if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    checkLoginWithVK(res);
                }
                @Override
                public void onError(VKError error) {
                    // Falls back to the error's toString when the message is null or empty, so the
                    // toast never shows blank text.
                    String message = error.errorMessage;
                    if (message == null || message.isEmpty()) {
                        message = error.toString();
                    }
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            })) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Child index 1 is the view shown after tapping neverPostLabel; back returns to index 0
        // instead of leaving the activity.
        if (viewSwitcher.getDisplayedChild() == 1) {
            viewSwitcher.showPrevious();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Registration blocks on the network, so it runs in doInBackground; gcmRegId is written from
     * that worker thread. An IOException skips both sending and storing, leaving the stored id as
     * it was.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // The sender id comes from Config.getIt(); the returned registration id
                    // replaces the value read in onCreate.
                    gcmRegId = gcm.register(Config.getIt().getGCMSenderID());
                    msg = "Device registered, registration ID=" + gcmRegId;
                    sendRegistrationIdToBackend();
                    // Stored only after register succeeded, so a failed attempt never writes an
                    // id.
                    storeRegistrationId(getApplicationContext(), gcmRegId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread and only logs the outcome text built in doInBackground.
                Log.d(TAG, msg);
            }
        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {
    }

    /**
     * Writes the id together with the current app version into the GCM preferences; apply()
     * commits to disk asynchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = Utils.getGCMPreferences(context);
        int appVersion = Utils.getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcm_registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }
}
