/*
 * Loads the venues of the category stored under "key_v_category" in the arguments, near the
 * coordinates of Config.CURRENT_USER, and shows them in a vertical list. Tapping a venue builds an
 * info URL, stores it and the Venue itself in the same arguments Bundle, and notifies the listener
 * with TAG_NEXT. The venues list is shared by the adapter and the request callback. Only success()
 * changes it, and always follows with notifyDataSetChanged.
 */
package com.gartevel.fragments.messaging;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gartevel.R;
import com.gartevel.adapters.VenuesAdapter;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.Venue;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.clients.VenuesClientImpl;
import com.gartevel.config.Config;
import com.gartevel.fragments.SlidingFragment;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the venues of the chosen category near the current user.
 */
public class VenuesFragment extends SlidingFragment implements Notifier<Bundle> {
    public static final String TAG_BACK = "VenuesFragment_BACK";
    public static final String TAG_NEXT = "VenuesFragment_NEXT";
    /**
     * This same list instance is handed to VenuesAdapter, so the adapter shows whatever success()
     * puts here.
     */
    private final List<Venue> venues = new ArrayList<>();
    private RecyclerView venuesView;
    private VenuesAdapter venuesAdapter;
    private NotifierEvent<Bundle> notifier;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_venues, container, false);
        venuesView = (RecyclerView) rootView.findViewById(R.id.venuesView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        venuesView.setLayoutManager(Utils.buildVerticalLayoutManager(getActivity()));

        venuesAdapter = new VenuesAdapter(venues, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped row's adapter position indexes straight into venues, which matches
                // the rows because the adapter was built on this list.
                int idx = venuesView.getChildAdapterPosition(v);
                Venue venue = venues.get(idx);
                // For example, with API url U, venue id 7 and user id 3 this gives
                // U/info?venueId=7&userId=3.
                String urlStr = Config.getIt().getApiUrl() + "/info?venueId=" + venue.getVenueId() + "&userId="
                    + Config.CURRENT_USER.getId();
                getArguments().putString("VenueInfoFragment_tag_web_url", urlStr);
                getArguments().putParcelable(Venue.TAG, venue);
                sendNotification(VenuesFragment.TAG_NEXT);
            }
        });
        venuesView.setAdapter(venuesAdapter);

        String category = getArguments().getString("key_v_category");
        // With no category in the arguments no request is sent and the list stays empty.
        if (category != null) {
            VenuesClientImpl.getClient().getVenues(category, Config.CURRENT_USER.getLatitude(), Config.CURRENT_USER.getLongitude(), new Callback<List<Venue>>() {
                @Override
                public void success(List<Venue> venuesResponse, Response response) {
                    // Clearing before adding makes the list hold only the latest response. A null
                    // response leaves it empty instead of failing.
                    venues.clear();
                    if (venuesResponse != null) {
                        venues.addAll(venuesResponse);
                    }
                    venuesAdapter.notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError error) {
                    // The list stays empty; choosing the category again retries.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.something_went_wrong_ta, Toast.LENGTH_SHORT).show();
                }
            });
        }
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
