/*
 * Shows and edits the signed-in user's profile settings: six photo slots, a bio, discovery
 * preferences (distance, men/women, age range), notification toggles, and links for SMS, terms,
 * privacy, logout and account deletion. onCreateView finds the views and fills the slot lookup
 * tables. onActivityCreated then wires the listeners and fills the preference controls from
 * Config.CURRENT_USER. Each onResume calls setContent, which shows the stored photo URLs and
 * uploads any newly picked images passed in the arguments under "tag_image_path1" to
 * "tag_image_path6". Screen changes go through sendNotification to the NotifierEvent given to
 * setNotifier, together with the arguments Bundle that carries "tag_index". Slot numbers are
 * 1-based in the maps and Bundle keys but 0-based in the arrays and the user's image list.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevel.R;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.Preference;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.androidlib.view.ImageButtonPress;
import com.gartevel.androidlib.view.RangeSeekBar;
import com.gartevel.androidlib.view.SquareImageView;
import com.gartevel.clients.ProfileClientImpl;
import com.gartevel.config.Config;
import com.gartevel.fragments.SlidingFragment;
import com.gartevel.helpers.AsyncCloudUploader;
import com.gartevel.helpers.TrackingHelper;
import com.gartevel.proxy.CloudinaryProxy;
import com.gartevel.proxy.NearByUsersProxy;
import com.gartevel.proxy.SettingsProxy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The Notifier role lets a host object receive tag messages from this screen; without setNotifier,
 * taps that navigate do nothing.
 */
public class UserProfileCombinedFragment extends SlidingFragment implements Notifier<Bundle> {

    /**
     * Tags passed to the notifier by sendNotification; each names the screen the receiver should
     * open, sent along with the fragment's arguments Bundle.
     */
    public static final String TAG_SEND_SMS_SCREEN = "TAG_SEND_SMS_SCREEN";
    public static final String TAG_SHOW_ALBUMS = "TAG_SHOW_ALBUMS";
    public static final String TAG_SHOW_PP = "TAG_SHOW_PP";
    public static final String TAG_SHOW_TOS = "TAG_SHOW_TOS";

    /**
     * One add/remove button sits over each photo slot, and its icon shows the slot state: add when
     * empty, minus when filled, and no icon on a filled first slot.
     */
    private ImageButtonPress addRemoveButton1, addRemoveButton2, addRemoveButton3, addRemoveButton4
            , addRemoveButton5, addRemoveButton6;
    private SquareImageView profileImage1, profileImage2, profileImage3, profileImage4, profileImage5, profileImage6;
    /**
     * Slot n is stored at index n - 1, so listeners convert the 1-based number from the maps
     * before reading a slot's drawable.
     */
    private SquareImageView[] imagesIndexMapper = new SquareImageView[6];
    private ImageButton editButton;
    private View profileImageOver1, profileImageOver2, profileImageOver3, profileImageOver4, profileImageOver5, profileImageOver6;
    /**
     * Keyed by the overlay view instance. View does not override equals, so lookups match only the
     * exact views stored in onCreateView.
     */
    private Map<View, Integer> overImagesIndexMapper = new HashMap<View, Integer>(6);
    /**
     * Maps each add/remove button to its 1-based slot number, which is the same number used in the
     * "tag_index" and "tag_image_path" keys.
     */
    private Map<View, Integer> addRemoveIndexMapper = new HashMap<View, Integer>(6);
    private EditText bioEditText;
    private TextView sendSmsText;
    private CheckBox menCheckBox, womenCheckBox,
            newMatchCheckBox, messageCheckBox;
    /**
     * The distance bar uses only its max thumb; the age bar uses both thumbs as the from/to range.
     */
    private RangeSeekBar<Integer> distanceSlider, ageSlider;
    private TextView distanceValue, ageValues;
    private TextView thermsTextView, privacyTextView,
            logoutTextView, deleteTextView;
    /**
     * Stays null until setNotifier is called; sendNotification drops tags while it is null.
     */
    private NotifierEvent<Bundle> notifier;


    /**
     * Only looks up views and fills the lookup tables; listeners are attached later in
     * onActivityCreated, which relies on every field set here being non-null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_profile_combined, container, false);

        editButton = (ImageButton) rootView.findViewById(R.id.editButton);
        profileImage1 = (SquareImageView) rootView.findViewById(R.id.profileImage1);
        profileImage2 = (SquareImageView) rootView.findViewById(R.id.profileImage2);
        profileImage3 = (SquareImageView) rootView.findViewById(R.id.profileImage3);
        profileImage4 = (SquareImageView) rootView.findViewById(R.id.profileImage4);
        profileImage5 = (SquareImageView) rootView.findViewById(R.id.profileImage5);
        profileImage6 = (SquareImageView) rootView.findViewById(R.id.profileImage6);

        profileImageOver1 = rootView.findViewById(R.id.profileImageOver1);
        profileImageOver2 = rootView.findViewById(R.id.profileImageOver2);
        profileImageOver3 = rootView.findViewById(R.id.profileImageOver3);
        profileImageOver4 = rootView.findViewById(R.id.profileImageOver4);
        profileImageOver5 = rootView.findViewById(R.id.profileImageOver5);
        profileImageOver6 = rootView.findViewById(R.id.profileImageOver6);

        addRemoveButton1 = (ImageButtonPress) rootView.findViewById(R.id.addRemoveButton1);
        addRemoveButton2 = (ImageButtonPress) rootView.findViewById(R.id.addRemoveButton2);
        addRemoveButton3 = (ImageButtonPress) rootView.findViewById(R.id.addRemoveButton3);
        addRemoveButton4 = (ImageButtonPress) rootView.findViewById(R.id.addRemoveButton4);
        addRemoveButton5 = (ImageButtonPress) rootView.findViewById(R.id.addRemoveButton5);
        addRemoveButton6 = (ImageButtonPress) rootView.findViewById(R.id.addRemoveButton6);

        // Numbers start at 1 so the value can be used directly as "tag_index" and appended to
        // "tag_image_path" without shifting.
        overImagesIndexMapper.put(profileImageOver1, 1);
        overImagesIndexMapper.put(profileImageOver2, 2);
        overImagesIndexMapper.put(profileImageOver3, 3);
        overImagesIndexMapper.put(profileImageOver4, 4);
        overImagesIndexMapper.put(profileImageOver5, 5);
        overImagesIndexMapper.put(profileImageOver6, 6);

        addRemoveIndexMapper.put(addRemoveButton1, 1);
        addRemoveIndexMapper.put(addRemoveButton2, 2);
        addRemoveIndexMapper.put(addRemoveButton3, 3);
        addRemoveIndexMapper.put(addRemoveButton4, 4);
        addRemoveIndexMapper.put(addRemoveButton5, 5);
        addRemoveIndexMapper.put(addRemoveButton6, 6);

        // The array is 0-based, so profileImage1 goes at index 0.
        imagesIndexMapper[0] = profileImage1;
        imagesIndexMapper[1] = profileImage2;
        imagesIndexMapper[2] = profileImage3;
        imagesIndexMapper[3] = profileImage4;
        imagesIndexMapper[4] = profileImage5;
        imagesIndexMapper[5] = profileImage6;

        bioEditText = (EditText) rootView.findViewById(R.id.bioEditText);
        sendSmsText = (TextView) rootView.findViewById(R.id.sendSmsText);
        menCheckBox = (CheckBox) rootView.findViewById(R.id.menCheckBox);
        womenCheckBox = (CheckBox) rootView.findViewById(R.id.womenCheckBox);
        newMatchCheckBox = (CheckBox) rootView.findViewById(R.id.newMatchCheckBox);
        messageCheckBox = (CheckBox) rootView.findViewById(R.id.messageCheckBox);
        // Unchecked cast; the layout's seek bars are assumed to hold Integer values, which the
        // listeners and savePreferences rely on.
        distanceSlider = (RangeSeekBar<Integer>) rootView.findViewById(R.id.distanceSlider);
        ageSlider = (RangeSeekBar<Integer>) rootView.findViewById(R.id.ageSlider);
        distanceValue = (TextView) rootView.findViewById(R.id.distanceValue);
        ageValues = (TextView) rootView.findViewById(R.id.ageValues);
        thermsTextView = (TextView) rootView.findViewById(R.id.thermsTextView);
        privacyTextView = (TextView) rootView.findViewById(R.id.privacyTextView);
        logoutTextView = (TextView) rootView.findViewById(R.id.logoutTextView);
        deleteTextView = (TextView) rootView.findViewById(R.id.deleteTextView);

        return rootView;
    }

    /**
     * Runs after onCreateView, so all view fields are set; it ends with setupValues, which fills
     * the controls from the current user.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A tap on a photo overlay always opens the album picker for that slot, even when the slot
        // already shows a picture.
        profileImageOver1.setOnClickListener(imageSelectListener);
        profileImageOver2.setOnClickListener(imageSelectListener);
        profileImageOver3.setOnClickListener(imageSelectListener);
        profileImageOver4.setOnClickListener(imageSelectListener);
        profileImageOver5.setOnClickListener(imageSelectListener);
        profileImageOver6.setOnClickListener(imageSelectListener);

        addRemoveButton1.setOnClickListener(imageAddRemoveListener);
        addRemoveButton2.setOnClickListener(imageAddRemoveListener);
        addRemoveButton3.setOnClickListener(imageAddRemoveListener);
        addRemoveButton4.setOnClickListener(imageAddRemoveListener);
        addRemoveButton5.setOnClickListener(imageAddRemoveListener);
        addRemoveButton6.setOnClickListener(imageAddRemoveListener);

        // Set default when the activity starts for the first time
        addRemoveButton1.setImageResource(R.drawable.ic_red_add);
        // These icons hold only briefly: onResume runs after this method, and setContent resets
        // each icon from whether its slot shows a drawable.
        addRemoveButton2.setImageResource(R.drawable.ic_red_add);
        addRemoveButton3.setImageResource(R.drawable.ic_red_add);
        addRemoveButton4.setImageResource(R.drawable.ic_red_add);
        addRemoveButton5.setImageResource(R.drawable.ic_red_add);
        addRemoveButton6.setImageResource(R.drawable.ic_red_add);

        // The SMS, privacy and terms links only forward a tag; the notifier receiver decides what
        // to show.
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
                // Logout asks for confirmation first; nothing happens on No.
                showLogoutDialog(R.string.are_you_sure, new CallBack<Void>() {
                    @Override
                    public void call(int key, Void body) {
                        trackGAnalyticsEvent(TrackingHelper.CATEGORY_USER, TrackingHelper.ACTION_DO, "User Log out");
                        // Preferences are stored from the controls before logoutUser, so slider
                        // and checkbox edits made on this screen are not lost when the session
                        // ends.
                        savePreferences(getActivity());
                        SettingsProxy.get().logoutUser(getActivity());
                    }
                });
            }
        });
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the same Yes/No dialog with the delete message; the delete runs only on
                // Yes.
                showLogoutDialog(R.string.are_you_sure_delete_accoit, new CallBack<Void>() {
                    @Override
                    public void call(int key, Void body) {
                        // Logs out locally before the delete request is sent. A failed delete
                        // shows a toast, since the account still exists.
                        SettingsProxy.get().logoutUser(getActivity());
                        trackGAnalyticsEvent(TrackingHelper.CATEGORY_USER, TrackingHelper.ACTION_DO, "User Delete profile");
                        // The request result arrives asynchronously after the local logout, so the
                        // fragment may already be detached when it comes back.
                        ProfileClientImpl.getClient().deleteUser(new Callback<Response>() {
                            @Override
                            public void success(Response s, Response response) {
                                Log.d("System.out:", "USER DELETED");
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.d("System.out:", "FAILED TO DELETE USER");
                                // getActivity() returns null once the fragment is detached, so the
                                // toast is shown only while it is still attached.
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), R.string.something_went_wrong_ta, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        // Toggles bio editing by focus. If the field is focused, the tap means done: save, restore
        // the edit icon, hide the keyboard and drop focus. Otherwise it opens editing.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bioEditText.isFocused()) {
                    saveBio();
                    editButton.setBackgroundResource(R.drawable.selector_edit_icon);
                    Utils.hideSoftInput(getActivity(), bioEditText);
                    bioEditText.clearFocus();
                } else {
                    Utils.showSoftInput(getActivity(), bioEditText);
                    bioEditText.requestFocus();
                    editButton.setBackgroundResource(R.drawable.selector_done_icon);
                }
            }
        });
        // Keeps the button icon in step when focus changes by other means, such as tapping the
        // field directly. Losing focus this way does not call saveBio; only the edit button does.
        bioEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    editButton.setBackgroundResource(R.drawable.selector_done_icon);
                } else {
                    editButton.setBackgroundResource(R.drawable.selector_edit_icon);
                }
            }
        });

        // Called last, so the controls are filled after all the listeners above are attached.
        setupValues();
    }

    /**
     * Fills the photo slots in three passes. First it loads the user's stored URLs, then it
     * overrides slots with pending picks from the arguments and uploads them, and finally it sets
     * each button icon from whether its slot now holds a drawable. Does nothing when there is no
     * current user.
     */
    private void setContent() {
        final User user = Config.CURRENT_USER;

        if (user != null) {
            bioEditText.setText(user.getBio());
            SquareImageView otherImages[] = {profileImage1, profileImage2, profileImage3, profileImage4
                    , profileImage5, profileImage6};
            ImageButtonPress otherImagesOver[] = {addRemoveButton1, addRemoveButton2, addRemoveButton3
                    , addRemoveButton4, addRemoveButton5, addRemoveButton6};

            // Example: with URLs ["a", "", "c"], slot 1 loads "a" with no icon, slot 2 is cleared
            // with the add icon, and slot 3 loads "c" with the minus icon. Slots 4 to 6 are not
            // touched by this loop.
            if (user.getpProf() != null) {
                int i = 0;
                for (String pUrl : user.getpProf()) {
                    // Stops after six entries, because i reaches 6 only when there is a seventh
                    // URL and there are only six slots.
                    if (i > 5) {
                        break;
                    }
                    if (pUrl != null && !pUrl.trim().isEmpty()) {
                        // Picasso downloads asynchronously but puts the placeholder into the view
                        // at once, so the slot already has a drawable when the final icon loop
                        // runs.
                        Picasso.with(getActivity()).load(pUrl).placeholder(R.drawable.placeholder_avatar)
                                .into(otherImages[i]);
                        // The first slot never gets a minus icon, because imageAddRemoveListener
                        // never removes slot 1.
                        if (i == 0) {
                            otherImagesOver[i].setImageResource(0);
                        } else {
                            otherImagesOver[i].setImageResource(R.drawable.ic_red_minus);
                        }
                    } else {
                        otherImages[i].setImageDrawable(null);
                        otherImagesOver[i].setImageResource(R.drawable.ic_red_add);

                    }
                    i++;
                }
            }
            // Local image paths chosen on the album screen arrive here under 1-based keys. A
            // present key replaces whatever the first pass put in that slot.
            String selectedOther1 = getArguments().getString("tag_image_path1");
            String selectedOther2 = getArguments().getString("tag_image_path2");
            String selectedOther3 = getArguments().getString("tag_image_path3");
            String selectedOther4 = getArguments().getString("tag_image_path4");
            String selectedOther5 = getArguments().getString("tag_image_path5");
            String selectedOther6 = getArguments().getString("tag_image_path6");
            if (selectedOther1 != null) {
                Picasso.with(getActivity()).load(selectedOther1).placeholder(R.drawable.placeholder_avatar)
                        .into(otherImages[0]);
                // The upload is passed the 1-based slot number; uploadImage subtracts one when
                // storing the resulting URL.
                uploadImage(selectedOther1, 1);
            }
            if (selectedOther2 != null) {
                Picasso.with(getActivity()).load(selectedOther2).placeholder(R.drawable.placeholder_avatar)
                        .into(otherImages[1]);
                uploadImage(selectedOther2, 2);
            }
            if (selectedOther3 != null) {
                Picasso.with(getActivity()).load(selectedOther3).placeholder(R.drawable.placeholder_avatar)
                        .into(otherImages[2]);
                uploadImage(selectedOther3, 3);
            }
            if (selectedOther4 != null) {
                Picasso.with(getActivity()).load(selectedOther4).placeholder(R.drawable.placeholder_avatar)
                        .into(otherImages[3]);
                uploadImage(selectedOther4, 4);
            }
            if (selectedOther5 != null) {
                Picasso.with(getActivity()).load(selectedOther5).placeholder(R.drawable.placeholder_avatar)
                        .into(otherImages[4]);
                uploadImage(selectedOther5, 5);
            }
            if (selectedOther6 != null) {
                Picasso.with(getActivity()).load(selectedOther6).placeholder(R.drawable.placeholder_avatar)
                        .into(otherImages[5]);
                uploadImage(selectedOther6, 6);
            }
            // Set appropriate state of button
            for (int i = 0; i < otherImages.length; i++) {
                if (otherImages[i].getDrawable() == null) {
                    otherImagesOver[i].setImageResource(R.drawable.ic_red_add);
                } else {
                    if (i == 0) {
                        otherImagesOver[i].setImageResource(0);
                    } else {
                        otherImagesOver[i].setImageResource(R.drawable.ic_red_minus);
                    }
                }
            }

        }
    }

    /**
     * Shows a Yes/No confirmation that cannot be dismissed by back or by an outside tap. Yes calls
     * callBack with key 0 and a null body; No only cancels the dialog.
     */
    private void showLogoutDialog(int messageResID, final CallBack<Void> callBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageResID)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        callBack.call(0, null);
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Refreshes the photo slots on every resume so picks made on the album screen appear on
     * return. It also resets the edit icon and hides the keyboard, using sendSmsText as the view
     * that supplies the window.
     */
    public void onResume() {
        super.onResume();

        setContent();
        editButton.setBackgroundResource(R.drawable.selector_edit_icon);
        Utils.hideSoftInput(getActivity(), sendSmsText);
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Stores the control values and reacts only to changes in discovery settings. Old values are
     * copied into locals first, because savePreferences writes through getPreferences() and may
     * change the same object read here. Example: distance 50 to 80 with the age range unchanged
     * resets the nearby users and logs a single distance event.
     */
    public void saveNewPreferences(Context context) {
        Preference oldPref = Config.CURRENT_USER.getPreferences();
        int oldDiscoveryDistance = oldPref.getDiscoveryDistance();
        String oldPrefers = oldPref.getPrefers();
        int oldAgeFrom = oldPref.getAgeFrom();
        int oldAgeTo = oldPref.getAgeTo();

        savePreferences(context);

        Preference newPref = Config.CURRENT_USER.getPreferences();
        int newDiscoveryDistance = newPref.getDiscoveryDistance();
        String newPrefers = newPref.getPrefers();
        int newAgeFrom = newPref.getAgeFrom();
        int newAgeTo = newPref.getAgeTo();

        // Notification toggles are not compared, so changing only them neither resets the nearby
        // users nor logs an event.
        if (oldDiscoveryDistance != newDiscoveryDistance || !oldPrefers.equals(newPrefers)
                || oldAgeFrom != newAgeFrom || oldAgeTo != newAgeTo) {
            NearByUsersProxy.get().reset();
        } else {
            Log.d("System.out:", "Preferences didn't change ");
        }

        if (oldDiscoveryDistance != newDiscoveryDistance) {
            trackGAnalyticsEvent(TrackingHelper.CATEGORY_USER, TrackingHelper.ACTION_CHANGE, "Set new distance preference");
        }
        if (oldAgeFrom != newAgeFrom || oldAgeTo != newAgeTo) {
            trackGAnalyticsEvent(TrackingHelper.CATEGORY_USER, TrackingHelper.ACTION_CHANGE, "Save new age preference");
        }
        // The profile is sent to the server on every call, even when nothing changed.
        updateUserProfile();
    }

    /**
     * Sends the whole current user object. Errors are passed to handleRetrofitErrorQuietly only
     * while an activity is attached.
     */
    private void updateUserProfile() {

        // Success is not acted on; a failure is shown.
        trackGAnalyticsEvent(TrackingHelper.CATEGORY_USER, TrackingHelper.ACTION_CHANGE, "User profile update", null);
        ProfileClientImpl.getClient().updateProfile(Config.CURRENT_USER, new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) Utils.handleRetrofitErrorQuietly(getActivity(), error);
            }
        });
    }

    /**
     * Copies the control state into the current user's preferences, then stores them through
     * SettingsProxy. Distance comes from the max thumb only, and the age range uses both thumbs.
     * Requires Config.CURRENT_USER and the views from onCreateView.
     */
    public void savePreferences(Context context) {
        User user = Config.CURRENT_USER;
        user.getPreferences().setDiscoveryDistance(distanceSlider.getSelectedMaxValue());
        user.getPreferences().setPrefersMen(menCheckBox.isChecked());
        user.getPreferences().setPrefersWomen(womenCheckBox.isChecked());
        user.getPreferences().setAgeFrom(ageSlider.getSelectedMinValue());
        user.getPreferences().setAgeTo(ageSlider.getSelectedMaxValue());
        user.getPreferences().setNewMatchNotes(newMatchCheckBox.isChecked());
        user.getPreferences().setNewMessageNotes(messageCheckBox.isChecked());

        SettingsProxy.get().savePreferences(context,user.getPreferences());
    }

    /**
     * Saves the controls, then returns the preferences from the user SettingsProxy has stored
     * rather than from Config.CURRENT_USER.
     */
    public Preference newPreferences(Context context){
        savePreferences(context);
        User user = SettingsProxy.get().getSavedUser(getActivity());
        return user.getPreferences();
    }


    /**
     * Closes the host activity when no user is loaded. Otherwise it sets each control and label
     * from the stored preferences and then attaches listeners that keep the labels current while
     * dragging.
     */
    private void setupValues() {
        User user = Config.CURRENT_USER;
        if (user == null) {
            getActivity().finish();
        } else {
            bioEditText.setText(user.getBio());

            // Distance slider settings
            distanceSlider.setSelectedMaxValue(user.getPreferences().getDiscoveryDistance());
            distanceSlider.setNotifyWhileDragging(true);
            distanceSlider.setDrawThumbText(false);
            // The label is written here because the listener is attached only afterwards; a
            // distance of 50 shows "50 KM".
            distanceValue.setText(String.format("%d KM", distanceSlider.getSelectedMaxValue()));

            // Men and women preferences
            menCheckBox.setChecked(user.getPreferences().isPrefersMen());
            womenCheckBox.setChecked(user.getPreferences().isPrefersWomen());

            // Age slider settings
            ageSlider.setSelectedMinValue(user.getPreferences().getAgeFrom());
            ageSlider.setSelectedMaxValue(user.getPreferences().getAgeTo());
            ageSlider.setNotifyWhileDragging(true);
            ageSlider.setDrawThumbText(false);
            // equals compares the boxed Integer values, which == would not reliably do. If the
            // bar's absolute max were 60 and the range 25 to 60, the label would read "25 - 60+".
            if (ageSlider.getSelectedMaxValue().equals(ageSlider.getAbsoluteMaxValue())) {
                ageValues.setText(String.format("%d - %d+", ageSlider.getSelectedMinValue(), ageSlider.getSelectedMaxValue()));
            } else {
                ageValues.setText(String.format("%d - %d", ageSlider.getSelectedMinValue(), ageSlider.getSelectedMaxValue()));
            }

            // Notification settings
            newMatchCheckBox.setChecked(user.getPreferences().isNewMatchNotes());
            messageCheckBox.setChecked(user.getPreferences().isNewMessageNotes());

            // Set Listeners
            distanceSlider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    distanceValue.setText(String.format("%d KM", maxValue));
                }
            });

            ageSlider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    if (maxValue.equals(ageSlider.getAbsoluteMaxValue())) {
                        ageValues.setText(String.format("%d - %d+", minValue, maxValue));
                    } else {
                        ageValues.setText(String.format("%d - %d", minValue, maxValue));
                    }
                }
            });
        }
    }

    /**
     * Passes the arguments Bundle with the tag, so the receiver can read "tag_index" set by the
     * slot listeners.
     */
    @Override
    public void sendNotification(String tag) {
        if (notifier != null) {
            notifier.onReceiveMessage(tag, getArguments());
        }
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifierEvent) {
        this.notifier = notifierEvent;
    }

    /**
     * Uploads a picked image asynchronously. On success, it turns the returned id into a URL and
     * stores it at the 0-based position. It then saves the user locally and sends the photo list
     * to the server, whatever the upload result.
     */
    private void uploadImage(final String image, final int index) {
        trackGAnalyticsEvent(TrackingHelper.CATEGORY_USER, TrackingHelper.ACTION_CHANGE, "User profile picture upload", null);
        AsyncCloudUploader.uploadProfilePic(image, new CallBack<String>() {
            public void call(final int key, String body) {
                // KEY_SUCCESS means the upload succeeded and body holds the uploaded image id
                if (key == AsyncCloudUploader.KEY_SUCCESS) {
                    String cUrl = CloudinaryProxy.getCloudinary().url().generate(body);
                    Config.CURRENT_USER.setOtherImageAt(index - 1, cUrl);
                }
                // Runs on failed uploads as well, so the locally saved user then keeps its
                // previous photo list.
                SettingsProxy.get().saveUser(getActivity(), Config.CURRENT_USER);

                // A fresh User with only pProf set carries the photo list in this update instead
                // of the whole current user.
                User user = new User();
                user.setpProf(Config.CURRENT_USER.getpProf());

                ProfileClientImpl.getClient().updateProfile(user, new Callback<Response>() {
                    @Override
                    public void success(Response s, Response response) {
                        // Clearing the pending path stops setContent from uploading this pick
                        // again on the next resume, so it is cleared only once it was uploaded.
                        if (key == AsyncCloudUploader.KEY_SUCCESS) {
                            getArguments().remove("tag_image_path" + index);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Unlike the failure handlers that check for an attached activity, this
                        // passes getActivity() as it is.
                        Utils.handleRetrofitErrorQuietly(getActivity(), error);
                    }
                });
            }
        });
    }

    /**
     * Records which slot was tapped in the shared arguments, then asks the notifier to open the
     * album picker for it.
     */
    private View.OnClickListener imageSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Unboxing works because every overlay that gets this listener was put into the map in
            // onCreateView.
            int index = overImagesIndexMapper.get(view);
            getArguments().putInt("tag_index", index);
            sendNotification(TAG_SHOW_ALBUMS);
        }
    };

    /**
     * An empty slot opens the album picker like an overlay tap. A filled slot is cleared locally
     * and on the server, except slot 1, where the tap does nothing.
     */
    private View.OnClickListener imageAddRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = addRemoveIndexMapper.get(view);
            // Example: tapping addRemoveButton3 gives index 3 and checks imagesIndexMapper[2], the
            // third photo view.
            if (imagesIndexMapper[index - 1].getDrawable() == null) {
                getArguments().putInt("tag_index", index);
                sendNotification(TAG_SHOW_ALBUMS);
            } else {
                // Remove
                if (view != addRemoveButton1) {
                    imagesIndexMapper[index - 1].setImageDrawable(null);
                    ((ImageButtonPress) view).setImageResource(R.drawable.ic_red_add);
                    // Removes from the user's list at the 0-based position, then saves locally and
                    // sends only the updated photo list.
                    Config.CURRENT_USER.removeOtherImageAt(index - 1);

                    SettingsProxy.get().saveUser(getActivity(), Config.CURRENT_USER);
                    User user = new User();
                    user.setpProf(Config.CURRENT_USER.getpProf());
                    ProfileClientImpl.getClient().updateProfile(user, new Callback<Response>() {
                        @Override
                        public void success(Response s, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Utils.handleRetrofitErrorQuietly(getActivity(), error);

                        }
                    });
                }
            }
        }
    };

    private void saveBio() {
        // Sends an update only when the text differs; a null bio differs from any text.
        if (!bioEditText.getText().toString().equals(Config.CURRENT_USER.getBio())) {
            // The current user is updated before the request, so it holds the new bio even if the
            // server update fails.
            Config.CURRENT_USER.setBio(bioEditText.getText().toString());
            trackGAnalyticsEvent(TrackingHelper.CATEGORY_USER, TrackingHelper.ACTION_CHANGE, "Save new bio");
            // Sends the whole current user; a success shows a confirmation toast, and a failure
            // goes to handleRetrofitErrorQuietly.
            ProfileClientImpl.getClient().updateProfile(Config.CURRENT_USER, new Callback<Response>() {
                @Override
                public void success(Response s, Response response) {
                    Toast.makeText(getActivity(), R.string.bio_saved, Toast.LENGTH_SHORT).show();
                    System.out.println();
                }

                @Override
                public void failure(RetrofitError error) {
                    Utils.handleRetrofitErrorQuietly(getActivity(), error);
                }
            });
        }
    }
}
