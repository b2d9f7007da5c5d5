package com.gartevel.fragments;

import android.support.v4.app.Fragment;

import com.gartevel.BaseActivity;
import com.gartevel.helpers.TrackingHelper;

/**
 * Base of every screen fragment; sends analytics events through the host activity's tracker.
 */
public class SlidingFragment extends Fragment {

    public SlidingFragment() {
    }

    public void trackGAnalyticsEvent(String category, String action, String label) {
        trackGAnalyticsEvent(category, action, label, null);
    }

    public void trackGAnalyticsEvent(String category, String action, String label, Long value) {
        // MainActivity also saves the settings while their fragment is off screen, with no activity
        BaseActivity activity = (BaseActivity) getActivity();
        new TrackingHelper().trackGAnalyticsEvent(activity == null ? null : activity.getDefaultTracker(),
                category, action, label, value);
    }
}
