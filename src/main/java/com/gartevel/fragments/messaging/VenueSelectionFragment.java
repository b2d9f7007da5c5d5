/*
 * Shows four category labels and, when one is tapped, writes that category's key into the
 * fragment's arguments under "key_v_category" and notifies the registered listener with TAG_NEXT,
 * passing the whole arguments Bundle along. The view-to-key map is filled in onActivityCreated
 * from the views found in onCreateView, so onCreateView must run first. Taps send nothing until a
 * notifier has been set through setNotifier.
 */
package com.gartevel.fragments.messaging;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartevel.R;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.models.dao.Message;
import com.gartevel.androidlib.utils.BlurTransform;
import com.gartevel.fragments.SlidingFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick a venue category.
 */
public class VenueSelectionFragment extends SlidingFragment implements Notifier<Bundle>, View.OnClickListener {
    public static final String TAG_BACK = "VenueSelectionFragment_BACK";
    public static final String TAG_NEXT = "VenueSelectionFragment_NEXT";
    private final List<Message> messages = new ArrayList<>();
    /**
     * Keys are the four label views, so onClick looks them up by view identity. A view not in the
     * map yields null and its click is ignored.
     */
    private final Map<View, String> categoryMapper = new HashMap<>(4);
    private TextView gartevelSpecials, restaurants, barsPubs, coffeeShops;
    private NotifierEvent<Bundle> notifier;
    private BlurTransform blurTransform;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_venue_categories, container, false);
        gartevelSpecials = (TextView) rootView.findViewById(R.id.gartevelSpecials);
        restaurants = (TextView) rootView.findViewById(R.id.restaurants);
        barsPubs = (TextView) rootView.findViewById(R.id.barsPubs);
        coffeeShops = (TextView) rootView.findViewById(R.id.coffeeShops);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        categoryMapper.put(gartevelSpecials, "featured");
        categoryMapper.put(restaurants, "restaurant");
        categoryMapper.put(barsPubs, "bar");
        categoryMapper.put(coffeeShops, "coffee");

        blurTransform = new BlurTransform(getActivity());

        gartevelSpecials.setOnClickListener(this);
        restaurants.setOnClickListener(this);
        barsPubs.setOnClickListener(this);
        coffeeShops.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String category = categoryMapper.get(v);
        if (category != null) {
            // getArguments() returns the fragment's own Bundle, so the listener reads the chosen
            // category from that same Bundle. The fragment must have been created with arguments
            // for this call to work.
            getArguments().putString("key_v_category", category);
            sendNotification(TAG_NEXT);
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
