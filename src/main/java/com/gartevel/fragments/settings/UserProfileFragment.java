/*
 * Settings screen that fills its bio text, picture, checkboxes and range sliders from the current
 * user in Config, and writes the controls back into that user's preferences. Taps on the picture,
 * edit button, SMS text, privacy link and terms link become tags, sent with the fragment's
 * arguments to the notifier set through setNotifier. Logout and account deletion both go through
 * the same yes/no dialog before acting. saveNewPreferences stores the control values, resets the
 * nearby-users list when a discovery setting changed, and then sends the whole user to the profile
 * service.
 */
package com.gartevel.fragments.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevel.R;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.Preference;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.androidlib.view.RangeSeekBar;
import com.gartevel.clients.ProfileClientImpl;
import com.gartevel.config.Config;
import com.gartevel.fragments.SlidingFragment;
import com.gartevel.proxy.NearByUsersProxy;
import com.gartevel.proxy.SettingsProxy;
import com.squareup.picasso.Picasso;
import com.yandex.metrica.YandexMetrica;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows the current user's bio, profile pic and preferences.
 * Clicks that lead to other screens are sent via @NotifierEvent.
 */
public class UserProfileFragment extends SlidingFragment implements Notifier<Bundle> {

    /**
     * Sent both for the profile picture and for the edit button.
     */
    public static final String TAG_EDIT_ABOUT = "TAG_EDIT_ABOUT";
    public static final String TAG_SHOW_PP = "TAG_SHOW_PP";
    public static final String TAG_SHOW_TOS = "TAG_SHOW_TOS";
    public static final String TAG_SEND_SMS_SCREEN = "TAG_SEND_SMS_SCREEN";

    private TextView bioText,sendSmsText,privacyTextView,thermsTextView,logoutTextView,deleteTextView;
    private ImageButton editButton;
    private ImageView profilePicture;
    private CheckBox menCheckBox,womenCheckBox,newMatchCheckBox,messageCheckBox;
    /**
     * distanceSlider uses only its upper value, as the discovery distance; ageSlider uses both
     * values as the age range.
     */
    private RangeSeekBar<Integer> distanceSlider,ageSlider;
    private NotifierEvent<Bundle> notifier;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.fragment_user_profile,container,false);
        bioText = (TextView) rootView.findViewById(R.id.bioText);
        editButton = (ImageButton) rootView.findViewById(R.id.editButton);
        profilePicture = (ImageView) rootView.findViewById(R.id.profilePicture);
        sendSmsText = (TextView) rootView.findViewById(R.id.sendSmsText);
        menCheckBox= (CheckBox) rootView.findViewById(R.id.menCheckBox);
        womenCheckBox= (CheckBox) rootView.findViewById(R.id.womenCheckBox);
        newMatchCheckBox= (CheckBox) rootView.findViewById(R.id.newMatchCheckBox);
        messageCheckBox= (CheckBox) rootView.findViewById(R.id.messageCheckBox);
        distanceSlider= (RangeSeekBar<Integer>) rootView.findViewById(R.id.distanceSlider);
        ageSlider= (RangeSeekBar<Integer>) rootView.findViewById(R.id.ageSlider);
        thermsTextView= (TextView) rootView.findViewById(R.id.thermsTextView);
        privacyTextView= (TextView) rootView.findViewById(R.id.privacyTextView);
        logoutTextView= (TextView) rootView.findViewById(R.id.logoutTextView);
        deleteTextView= (TextView) rootView.findViewById(R.id.deleteTextView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Closes any open soft keyboard when the screen is set up, using the window token of a
        // view in this layout.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sendSmsText.getWindowToken(), 0);
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification(TAG_EDIT_ABOUT);
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification(TAG_EDIT_ABOUT);
            }
        });
        sendSmsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification(TAG_SEND_SMS_SCREEN);
            }
        });
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification(TAG_SHOW_PP);
            }
        });
        thermsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification(TAG_SHOW_TOS);
            }
        });
        logoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the user confirms, the control values are written into the preferences
                // before logout is started.
                showLogoutDialog(R.string.are_you_sure, new CallBack<Void>() {
                    @Override
                    public void call(int key, Void body) {
                        YandexMetrica.reportEvent("Pressed logout");
                        savePreferences(getActivity());
                        SettingsProxy.get().logoutUser(getActivity());
                    }
                });
            }
        });
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog(R.string.are_you_sure_delete_accoit, new CallBack<Void>() {
                    @Override
                    public void call(int key, Void body) {
                        // The local logout happens before the delete request is sent. A failed
                        // delete shows a toast, since the account still exists.
                        SettingsProxy.get().logoutUser(getActivity());
                        YandexMetrica.reportEvent("Pressed delete");
                        ProfileClientImpl.getClient().deleteUser(new Callback<Response>() {
                            @Override
                            public void success(Response response, Response response2) {

                                // Success is only logged.
                                Log.d("System.out:","USER DELETED");
                            }
                            @Override
                            public void failure(RetrofitError error) {
                                Log.d("System.out:","FAILED TO DELETE USER");
                                // The toast is skipped when the fragment is no longer attached,
                                // since getActivity then returns null.
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), R.string.something_went_wrong_ta, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });
            }
        });
        // Controls are filled only after the listeners are attached; with no current user, this
        // call closes the activity.
        setupValues();
    }

    /**
     * Builds a dialog that back presses and outside taps cannot dismiss. Only Yes runs the
     * callback, with key 0 and a null body; No just cancels. Both logout and delete use it, with
     * different messages.
     */
    private void showLogoutDialog(int messageResID,final CallBack<Void> callBack){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageResID)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callBack.call(0,null);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onPause() {
        // Nothing is saved on pause; preferences reach the current user only through
        // savePreferences and the methods that call it.
        super.onPause();
    }

    public void saveNewPreferences(Context context){
        // The old values are read into locals before savePreferences writes the controls into the
        // user's preferences, so the comparison sees the values as they were.
        Preference oldPref=Config.CURRENT_USER.getPreferences();
        int oldDiscoveryDistance=oldPref.getDiscoveryDistance();
        String oldPrefers=oldPref.getPrefers();
        int oldAgeFrom=oldPref.getAgeFrom();
        int oldAgeTo=oldPref.getAgeTo();

        savePreferences(context);
        Preference newPref=Config.CURRENT_USER.getPreferences();
        int newDiscoveryDistance=newPref.getDiscoveryDistance();
        String newPrefers=newPref.getPrefers();
        int newAgeFrom=newPref.getAgeFrom();
        int newAgeTo=newPref.getAgeTo();

        // A change to distance, preferred gender or either age bound resets the nearby-users list.
        // For example, moving the distance from 50 to 80 resets it, while toggling only a
        // notification checkbox does not.
        if(oldDiscoveryDistance!=newDiscoveryDistance || !oldPrefers.equals(newPrefers)||
                oldAgeFrom!=newAgeFrom || oldAgeTo!=newAgeTo){
            NearByUsersProxy.get().reset();
        }else{
            Log.d("System.out:","Preferences didn't change ");
        }
        // The profile is sent in both cases, so notification changes still reach the service.
        updateUserProfile();
    }

    /**
     * Sends the whole current user. Success is ignored; a failure is shown.
     */
    private void updateUserProfile(){
        ProfileClientImpl.getClient().updateProfile(Config.CURRENT_USER, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

            }

            @Override
            public void failure(RetrofitError error) {
                // The error handler is skipped when the fragment was detached before the response
                // arrived.
                if (getActivity() != null) Utils.handleRetrofitErrorQuietly(getActivity(), error);
            }
        });
    }

    /**
     * Requires a current user. The distance comes from the slider's upper value and the age range
     * from both values; the changed preferences are then stored through SettingsProxy with the
     * given context.
     */
    public void savePreferences(Context context){
        User user=Config.CURRENT_USER;

        user.getPreferences().setDiscoveryDistance(distanceSlider.getSelectedMaxValue());
        user.getPreferences().setPrefersMen(menCheckBox.isChecked());
        user.getPreferences().setPrefersWomen(womenCheckBox.isChecked());
        user.getPreferences().setAgeFrom(ageSlider.getSelectedMinValue());
        user.getPreferences().setAgeTo(ageSlider.getSelectedMaxValue());
        user.getPreferences().setNewMatchNotes(newMatchCheckBox.isChecked());
        user.getPreferences().setNewMessageNotes(messageCheckBox.isChecked());

        SettingsProxy.get().savePreferences(context, user.getPreferences());
    }

    /**
     * Saves the controls first, then reads the preferences back from the user stored by
     * SettingsProxy. The read uses the fragment's activity, not the given context.
     */
    public Preference newPreferences(Context context){
        savePreferences(context);
        return SettingsProxy.get().getSavedUser(getActivity()).getPreferences();
    }

    private void setupValues(){
        User user= Config.CURRENT_USER;
        // Without a current user the activity is closed and the controls are left unset.
        if(user==null){
            getActivity().finish();
        }else{
            bioText.setText(user.getBio());
            Picasso.with(getActivity()).load(user.getFirstPick()).into(profilePicture);
            // Each control is set from the same preference field that savePreferences later reads
            // it back into.
            distanceSlider.setSelectedMaxValue(user.getPreferences().getDiscoveryDistance());
            menCheckBox.setChecked(user.getPreferences().isPrefersMen());
            womenCheckBox.setChecked(user.getPreferences().isPrefersWomen());
            ageSlider.setSelectedMinValue(user.getPreferences().getAgeFrom());
            ageSlider.setSelectedMaxValue(user.getPreferences().getAgeTo());
            newMatchCheckBox.setChecked(user.getPreferences().isNewMatchNotes());
            messageCheckBox.setChecked(user.getPreferences().isNewMessageNotes());
        }
    }

    @Override
    public void sendNotification(String tag) {
        // Without a notifier the tap does nothing; with one, the fragment's arguments go along as
        // the message payload.
        if(notifier!=null){
            notifier.onReceiveMessage(tag,getArguments());
        }
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifierEvent) {
        this.notifier=notifierEvent;
    }
}
