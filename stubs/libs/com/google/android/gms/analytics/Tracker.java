// Stand-in for Google Analytics' Tracker (play-services-analytics), which no registry serves beside
// play-services 15.0.1; each hit is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Logs each hit it is sent, tagged "Analytics", at the level of its GoogleAnalytics' logger.
 */
public class Tracker {
    private static final String TAG = "Analytics";

    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /**
     * No crash reports are collected by the stand-in.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    /**
     * No advertising id is collected by the stand-in.
     */
    public void enableAdvertisingIdCollection(boolean enable) {
    }

    /**
     * No screen views are tracked by the stand-in.
     */
    public void enableAutoActivityTracking(boolean enable) {
    }

    public void send(Map<String, String> params) {
        Log.println(analytics.logPriority(), TAG, "Hit for " + trackingId + ": " + params);
    }
}
