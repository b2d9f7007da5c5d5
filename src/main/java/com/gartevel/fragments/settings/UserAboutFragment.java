/*
 * Shows the current user's age, bio and photos, and lets the user replace the photos. The edit
 * button turns on a photo-editing mode; tapping an image in that mode stores its slot in the
 * fragment's arguments and notifies the listener set through setNotifier. setContent draws the
 * user's stored photo URLs first, then any chosen image paths found under the argument keys
 * tag_image_path0 to tag_image_path4. Saving leaves edit mode and uploads each chosen path,
 * tracking pending uploads in requestCount; the callback that brings it to zero saves the user
 * locally and sends the photo list. The bio is sent on pause if it changed.
 */
package com.gartevel.fragments.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartevel.R;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.clients.ProfileClientImpl;
import com.gartevel.config.Config;
import com.gartevel.fragments.SlidingFragment;
import com.gartevel.helpers.AsyncCloudUploader;
import com.gartevel.proxy.CloudinaryProxy;
import com.gartevel.proxy.SettingsProxy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Manages the user's photos in the main image view and the 4 other
 * image views. The images come from the current user; images picked
 * by the user are passed in the arguments under an image path tag.
 * Selecting an image sends a notification via @NotifierEvent.
 */
public class UserAboutFragment extends SlidingFragment implements Notifier<Bundle> {


    /**
     * Tag sent to the notifier when an image is tapped in edit mode; the arguments then carry the
     * tapped slot under tag_index.
     */
    public static final String TAG_SHOW_ALBUMS = "TAG_SHOW_ALBUMS";

    /**
     * The main photo plus four extra slots; otherImages indexes 0 to 3 line up with the user's
     * extra photo URLs and with the argument keys tag_image_path1 to tag_image_path4.
     */
    private ImageView mainImage,otherImages[]=new ImageView[4];
    private LinearLayout otherImagesContainer;
    private EditText bioEditText;
    private ImageButton editBioButton;
    private TextView ageText;
    private FrameLayout editRedButton;
    private Button saveButton;
    private ProgressDialog progressDialog;
    private NotifierEvent<Bundle> notifier;
    /**
     * Maps each clickable image view to its slot, so one shared listener can tell which image was
     * tapped: -1 for the main image and 0 to 3 for the extra ones. It is filled in
     * onActivityCreated.
     */
    private Map<View,Integer> imagesIndexMapper=new HashMap<>(5);
    /**
     * While false, taps on images do nothing, and the extra images and save button are hidden; the
     * edit button sets it and the save button clears it.
     */
    private boolean isPhotoEditing=false;
    private View.OnClickListener imageSelectListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isPhotoEditing){
                // The slot is written into the fragment's own arguments, which sendNotification
                // passes along, so the fragment must have arguments set. Tapping the second extra
                // image stores 1.
                getArguments().putInt("tag_index",
                        imagesIndexMapper.get(v));
                sendNotification(TAG_SHOW_ALBUMS);
            }
        }
    };
    /**
     * Number of uploads still waiting for a callback in the current save; savePhotos resets it and
     * each upload callback counts it down.
     */
    private int requestCount=0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_user_about,container,false);
        mainImage = (ImageView) v.findViewById(R.id.mainImage);
        otherImagesContainer = (LinearLayout) v.findViewById(R.id.otherImagesContainer);
        otherImages[0] = (ImageView) v.findViewById(R.id.otherImage1);
        otherImages[1] = (ImageView) v.findViewById(R.id.otherImage2);
        otherImages[2] = (ImageView) v.findViewById(R.id.otherImage3);
        otherImages[3] = (ImageView) v.findViewById(R.id.otherImage4);
        saveButton= (Button) v.findViewById(R.id.saveButton);
        editRedButton= (FrameLayout) v.findViewById(R.id.editRedButton);
        ageText = (TextView) v.findViewById(R.id.ageText);
        bioEditText = (EditText) v.findViewById(R.id.bioEditText);
        editBioButton = (ImageButton) v.findViewById(R.id.editBioButton);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The wait dialog is created here, before the save button can be pressed, because every
        // upload shows it.
        progressDialog = Utils.pleaseWaitDialog(getActivity());
        setContent();
        // Applied after the content is set, so the screen starts with the extra images and save
        // button hidden while editing is off.
        updatePhotoEditMode();
        editBioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bioEditText.requestFocus();
                Utils.showSoftInput(getContext(),bioEditText);
            }
        });
        mainImage.setOnClickListener(imageSelectListener);
        imagesIndexMapper.put(mainImage,-1); // -1 indicates the main image
        // Each extra image gets the same listener, with its array index as its slot.
        for(int i=0;i<otherImages.length;i++){
            otherImages[i].setOnClickListener(imageSelectListener);
            imagesIndexMapper.put(otherImages[i],i);
        }
        editRedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPhotoEditing=true;
                updatePhotoEditMode();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode is closed before the uploads start, so the extra images are hidden
                // while they run. If no paths were chosen, savePhotos starts nothing.
                isPhotoEditing=false;
                updatePhotoEditMode();
                savePhotos();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The bio is only sent when leaving the screen, not on each keystroke.
        saveBio();
    }

    /**
     * Shows either the edit button or the extra-images container together with the save button,
     * depending on isPhotoEditing.
     */
    private void updatePhotoEditMode(){
        if(isPhotoEditing){
            otherImagesContainer.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            editRedButton.setVisibility(View.GONE);
        }else{
            otherImagesContainer.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            editRedButton.setVisibility(View.VISIBLE);
        }
    }

    private void setContent(){
        // Without a current user nothing is filled in, and the views keep their layout defaults.
        User u = Config.CURRENT_USER;
        if(u!=null){
            ageText.setText(u.getAge()+"");
            bioEditText.setText(u.getBio());
            // set the main image from the user
            Picasso.with(getActivity()).load(u.getFirstPick()).into(mainImage);

            if(u.getpProf()!=null){
                int i=0;
                for(String pUrl:u.getpProf()){
                    // Only the first four URLs fit the four slots; with six stored URLs the loop
                    // fills slots 0 to 3 and stops at the fifth.
                    if(i>3) break;
                    Picasso.with(getActivity())
                            .load(pUrl)
                            .placeholder(R.drawable.placeholder_avatar)
                            .into(otherImages[i++]);
                }
            }
            // Chosen paths are applied after the stored URLs, so a chosen image replaces the
            // stored one in the same slot. Key 0 is the main image, and keys 1 to 4 are extra
            // slots 0 to 3.
            String selectedMain=getArguments().getString("tag_image_path0");
            String selectedOther1=getArguments().getString("tag_image_path1");
            String selectedOther2=getArguments().getString("tag_image_path2");
            String selectedOther3=getArguments().getString("tag_image_path3");
            String selectedOther4=getArguments().getString("tag_image_path4");
            if(selectedMain!=null){
                Picasso.with(getActivity()).load(selectedMain).into(mainImage);
            }
            if(selectedOther1!=null){
                Picasso.with(getActivity()).load(selectedOther1).into(otherImages[0]);
            }
            if(selectedOther2!=null){
                Picasso.with(getActivity()).load(selectedOther2).into(otherImages[1]);
            }
            if(selectedOther3!=null){
                Picasso.with(getActivity()).load(selectedOther3).into(otherImages[2]);
            }
            if(selectedOther4!=null){
                Picasso.with(getActivity()).load(selectedOther4).into(otherImages[3]);
            }
        }
    }

    @Override
    public void sendNotification(String tag) {
        // Without a notifier the message is dropped silently.
        if(notifier!=null){
            notifier.onReceiveMessage(tag,getArguments());
        }
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifierEvent) {
        this.notifier=notifierEvent;
    }

    private void savePhotos(){
        String selectedMain=getArguments().getString("tag_image_path0");
        String selectedOther1=getArguments().getString("tag_image_path1");
        String selectedOther2=getArguments().getString("tag_image_path2");
        String selectedOther3=getArguments().getString("tag_image_path3");
        String selectedOther4=getArguments().getString("tag_image_path4");
        // The counter is reset, then raised once for each chosen path. For example, with paths
        // under keys 0 and 3, two uploads start and requestCount reaches 2.
        requestCount=0;
        // The index passed on is the key number: 0 for the main image and 1 to 4 for the extra
        // images. It later becomes the position given to setOtherImageAt.
        if(selectedMain!=null){
            uploadImage(selectedMain,0);
            requestCount++;
        }
        if(selectedOther1!=null){
            uploadImage(selectedOther1,1);
            requestCount++;
        }
        if(selectedOther2!=null){
            uploadImage(selectedOther2,2);
            requestCount++;
        }
        if(selectedOther3!=null){
            uploadImage(selectedOther3,3);
            requestCount++;
        }
        if(selectedOther4!=null){
            uploadImage(selectedOther4,4);
            requestCount++;
        }
    }

    /**
     * In the callback, KEY_SUCCESS is treated as a finished upload, and its body is turned into a
     * Cloudinary URL stored at index. Any other key only dismisses the dialog.
     */
    private void uploadImage(final String image,final int index){
        // The dialog is shown once for each upload started.
        progressDialog.show();

        AsyncCloudUploader.uploadProfilePic(image, new CallBack<String>() {
            @Override
            public void call(int key, String body) {
                // Every callback counts down whether the upload worked or not, so a failed upload
                // still lets the last callback trigger the profile update.
                requestCount--;
                if(key==AsyncCloudUploader.KEY_SUCCESS){
                    // The body returned on success goes to the Cloudinary URL generator, and the
                    // resulting URL is stored in the current user at this upload's index.
                    String cUrl = CloudinaryProxy.getCloudinary().url().generate(body);
                    Config.CURRENT_USER.setOtherImageAt(index,cUrl);
                }else{
                    progressDialog.dismiss();
                }
                // Only the callback that brings the count to zero saves and sends; earlier
                // callbacks dismiss the dialog instead.
                if(requestCount==0){
                    // The user is saved locally before the request, so the local copy keeps the
                    // new photo URLs even if the request fails.
                    SettingsProxy.get().saveUser(getActivity(), Config.CURRENT_USER);
                    // do the update
                    User user=new User();
                    // The request carries a fresh User holding only the photo list, not the rest
                    // of the current user.
                    user.setpProf(Config.CURRENT_USER.getpProf());
                    ProfileClientImpl.getClient().updateProfile(user, new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            progressDialog.dismiss();
                            // clean up the arguments when done
                            getArguments().remove("tag_image_path");
                            // Removing the chosen paths after a successful update means the next
                            // save uploads nothing unless new images are picked. setContent also
                            // stops drawing them.
                            getArguments().remove("tag_image_path0");
                            getArguments().remove("tag_image_path1");
                            getArguments().remove("tag_image_path2");
                            getArguments().remove("tag_image_path3");
                            getArguments().remove("tag_image_path4");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure the chosen paths stay in the arguments, so pressing save
                            // again uploads them again.
                            Utils.handleRetrofitErrorQuietly(getActivity(),error);
                            progressDialog.dismiss();
                        }
                    });
                }else{
                    progressDialog.dismiss();
                }

            }
        });
    }

    /**
     * The current user's bio is changed before the request is sent, so the local copy keeps the
     * new text whatever the response. The whole current user is sent. Without a current user
     * nothing is saved.
     */
    private void saveBio(){
        // The request is skipped when the text equals the stored bio, so pausing without edits
        // sends nothing.
        if(Config.CURRENT_USER!=null && !bioEditText.getText().toString().equals(Config.CURRENT_USER.getBio())){
            Config.CURRENT_USER.setBio(bioEditText.getText().toString());
            // send the changed bio
            ProfileClientImpl.getClient().updateProfile(Config.CURRENT_USER, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    System.out.println();

                }
                @Override
                public void failure(RetrofitError error) {
                    Utils.handleRetrofitErrorQuietly(getActivity(),error);
                }
            });
        }
    }
}
