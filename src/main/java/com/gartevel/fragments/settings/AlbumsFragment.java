/*
 * Shows the signed-in user's photo albums in a two-column grid, fetched from Facebook or VK
 * depending on Config.USER_TYPE. The tapped album's id is reported through the arguments Bundle
 * with TAG_PICK_ALBUM. Results arrive through CallBack.call with a key that tells success from
 * failure, and the progress bar shown before the request is hidden whenever a helper calls back.
 * On Facebook, a missing photo permission starts a login for "user_photos". That login result
 * comes back through onActivityResult into callbackManager and then repeats the album request.
 * Facebook failures send TAG_BACK, while the VK path only shows a message.
 */
package com.gartevel.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gartevel.R;
import com.gartevel.adapters.AlbumsRecyclerAdapter;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.UserType;
import com.gartevel.androidlib.models.response.ImageContainable;
import com.gartevel.config.Config;
import com.gartevel.fragments.SlidingFragment;
import com.gartevel.helpers.FBRequestsHelper;
import com.gartevel.helpers.VKRequestsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment with GRID LIST of the user's Facebook or VK albums
 * Fragment, on which you can choose an album
 */
public class AlbumsFragment extends SlidingFragment implements Notifier<Bundle> {

    public static final String TAG_BACK = "AlbumsFragment_BACK";
    public static final String TAG_PICK_ALBUM = "TAG_PICK_ALBUM";

    /**
     * This is the backing list for albumsAdapter, and the click listener indexes it by adapter
     * position. It is changed only together with notifyDataSetChanged.
     */
    private final List<ImageContainable> imageContents = new ArrayList<>();

    private NotifierEvent<Bundle> notifier;

    private RecyclerView albumsRecView;
    private AlbumsRecyclerAdapter albumsAdapter;
    private ProgressBar progressBar;

    /**
     * Holds the login callback registered in the permission branch. It stays null until
     * onActivityCreated reaches the branch where USER_TYPE is set.
     */
    private CallbackManager callbackManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fb_albums, container, false);
        albumsRecView = (RecyclerView) rootView.findViewById(R.id.albumsRecView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Two columns here. FbImagesFragment builds the same layout with three.
        albumsRecView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        albumsAdapter = new AlbumsRecyclerAdapter(imageContents, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idx = albumsRecView.getChildAdapterPosition(v);
                ImageContainable content = imageContents.get(idx);
                // The chosen album id is left in the arguments under "tag_album_id", the same key
                // FbImagesFragment reads its album id from.
                getArguments().putString("tag_album_id", content.getId());
                sendNotification(TAG_PICK_ALBUM);
            }
        });

        albumsRecView.setAdapter(albumsAdapter);

        progressBar.setVisibility(View.VISIBLE);
        // Clearing on each onActivityCreated drops albums from an earlier pass, so a recreated
        // view does not list them twice when the request adds them again.
        imageContents.clear();
        albumsAdapter.notifyDataSetChanged();
        // Without a known user type there is nothing to query. The hosting activity is closed, or,
        // if it is absent or already finishing, the listener gets TAG_PICK_IMAGE with the
        // arguments unchanged.
        if (Config.USER_TYPE == null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            } else {
                sendNotification(FbImagesFragment.TAG_PICK_IMAGE);
            }
        } else {
            // Created before any request so the KEY_REQUEST_PERMISSION branch can register its
            // login callback on it, and so onActivityResult has somewhere to forward the login
            // result.
            callbackManager = CallbackManager.Factory.create();
            if (Config.USER_TYPE.equals(UserType.FACEBOOK)) {
                FBRequestsHelper.getAlbums(new CallBack<Pair<List<ImageContainable>, String>>() {
                    @Override
                    public void call(int key, Pair<List<ImageContainable>, String> body) {
                        progressBar.setVisibility(View.GONE);
                        // KEY_SUCCESS means success with the albums in body.first.
                        // KEY_REQUEST_PERMISSION asks for photo permission. Any other key shows
                        // body.second and goes back.
                        if (key == FBRequestsHelper.KEY_SUCCESS) {
                            imageContents.addAll(body.first);
                            albumsAdapter.notifyDataSetChanged();
                        } else if (key == FBRequestsHelper.KEY_REQUEST_PERMISSION) {
                            // Missing photo permission: ask for it, then retry with this same callback
                            LoginManager.getInstance().logInWithReadPermissions(AlbumsFragment.this, Arrays.asList("user_photos"));

                            // Captured because inside the anonymous FacebookCallback the keyword
                            // this would refer to that callback, not to the album CallBack.
                            final CallBack<Pair<List<ImageContainable>, String>> albumsCallback = this;
                            // Registered right after the login is started. Its result only arrives
                            // later through onActivityResult, so the callback is in place by then.
                            // Each permission round registers again on the same manager.
                            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    FBRequestsHelper.getAlbums(albumsCallback);
                                }

                                @Override
                                public void onCancel() {
                                    // Declining leaves the grid with nothing to show, so the user
                                    // is sent back.
                                    Toast.makeText(getContext(), R.string.permission_declined, Toast.LENGTH_SHORT).show();
                                    sendNotification(AlbumsFragment.TAG_BACK);
                                }

                                @Override
                                public void onError(FacebookException error) {
                                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                    sendNotification(AlbumsFragment.TAG_BACK);
                                }
                            });
                        } else {
                            Toast.makeText(getContext(), body.second, Toast.LENGTH_SHORT).show();
                            sendNotification(AlbumsFragment.TAG_BACK);
                        }
                    }
                });
            } else if (Config.USER_TYPE.equals(UserType.VKONTAKTE)) {
                VKRequestsHelper.getAlbums(new CallBack<Pair<List<ImageContainable>, String>>() {
                    @Override
                    public void call(int key, Pair<List<ImageContainable>, String> body) {
                        progressBar.setVisibility(View.GONE);
                        if (key == VKRequestsHelper.KEY_SUCCESS) {
                            imageContents.addAll(body.first);
                            albumsAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getContext(), body.second, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Facebook login result is forwarded. That forwarding is what reaches the
        // FacebookCallback registered in the KEY_REQUEST_PERMISSION branch.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void sendNotification(String tag) {
        if (notifier != null) {
            notifier.onReceiveMessage(tag, getArguments());
        }
    }


    @Override
    public void setNotifier(NotifierEvent<Bundle> notifier) {
        this.notifier = notifier;
    }
}
