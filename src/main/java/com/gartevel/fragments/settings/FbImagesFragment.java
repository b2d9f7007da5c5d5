/*
 * Shows the photos of one album in a three-column grid with labels hidden. The photos come from
 * Facebook or VK, using the album id found under "tag_album_id" in the arguments. Tapping a photo
 * stores its source URL in the arguments under a key made from "tag_image_path" plus the integer
 * at "tag_index", then notifies the listener with TAG_PICK_IMAGE. Both helper callbacks hide the
 * progress bar and then either append the photos or show the returned message. Nothing here sends
 * a back notification.
 */
package com.gartevel.fragments.settings;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import java.util.List;

/**
 * Grid with images of the album chosen in AlbumsFragment
 */
public class FbImagesFragment extends SlidingFragment implements Notifier<Bundle> {

    public static final String TAG_PICK_IMAGE = "TAG_PICK_IMAGE";

    /**
     * This is the backing list of albumsAdapter, indexed by adapter position in the click
     * listener. It changes only together with notifyDataSetChanged.
     */
    private final List<ImageContainable> images = new ArrayList<>();
    private RecyclerView albumsRecView;
    private AlbumsRecyclerAdapter albumsAdapter;
    private NotifierEvent<Bundle> notifier;
    private ProgressBar progressBar;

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
        albumsRecView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        albumsAdapter = new AlbumsRecyclerAdapter(images, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idx = albumsRecView.getChildAdapterPosition(v);
                ImageContainable content = images.get(idx);
                // The key suffix is the slot index. For example, tag_index 2 stores the URL under
                // "tag_image_path2", and when no index was set the default -2 gives
                // "tag_image_path-2".
                int imageIdx = getArguments().getInt("tag_index", -2);
                getArguments().putString("tag_image_path" + imageIdx, content.getSourceUrl());
                sendNotification(TAG_PICK_IMAGE);
            }
        });
        // The adapter is the same class as in the album grid, with its labels turned off here so
        // only images show.
        albumsAdapter.setHideLabels(true);

        albumsRecView.setAdapter(albumsAdapter);

        progressBar.setVisibility(View.VISIBLE);

        // May be null if no album id was stored, and it is handed to the helper as it is.
        String albumId = getArguments().getString("tag_album_id");
        // Clearing before the request keeps a recreated view from showing photos twice.
        images.clear();
        albumsAdapter.notifyDataSetChanged();
        // Same guard as in AlbumsFragment: with no user type the activity is closed. If the
        // activity is absent or already finishing, the listener instead receives TAG_PICK_IMAGE
        // with the arguments unchanged.
        if (Config.USER_TYPE == null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            } else {
                sendNotification(FbImagesFragment.TAG_PICK_IMAGE);
            }
        } else {
            if (Config.USER_TYPE.equals(UserType.FACEBOOK)) {
            FBRequestsHelper.getPhotos(albumId, new CallBack<Pair<List<ImageContainable>, String>>() {

                @Override
                public void call(int key, Pair<List<ImageContainable>, String> body) {
                        progressBar.setVisibility(View.GONE);
                    // KEY_SUCCESS carries the photos in body.first. Any other key shows body.second
                    // and keeps this screen open.
                    if (key == FBRequestsHelper.KEY_SUCCESS) {
                        images.addAll(body.first);
                        albumsAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), body.second, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            } else if (Config.USER_TYPE.equals(UserType.VKONTAKTE)) {
                VKRequestsHelper.getPhotos(albumId, new CallBack<Pair<List<ImageContainable>, String>>() {

                    @Override
                    public void call(int key, Pair<List<ImageContainable>, String> body) {
                        progressBar.setVisibility(View.GONE);
                        // Same handling as the Facebook branch: photos on KEY_SUCCESS, otherwise a
                        // message only.
                        if (key == VKRequestsHelper.KEY_SUCCESS) {
                            images.addAll(body.first);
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
