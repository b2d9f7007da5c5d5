// Stand-in for Google Analytics (play-services-analytics), which no registry serves beside
// play-services 15.0.1; hits are written to the log instead of being sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The analytics entry point: one per process, with one logger shared by its trackers.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final LevelLogger logger = new LevelLogger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Has no effect: hits are logged at once, never queued.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /**
     * The android.util.Log priority matching the logger's level.
     */
    int logPriority() {
        switch (logger.level) {
            case Logger.LogLevel.VERBOSE:
                return Log.VERBOSE;
            case Logger.LogLevel.INFO:
                return Log.INFO;
            case Logger.LogLevel.ERROR:
                return Log.ERROR;
            default:
                return Log.WARN;
        }
    }

    private static class LevelLogger implements Logger {
        volatile int level = LogLevel.WARNING;

        @Override
        public void setLogLevel(int level) {
            this.level = level;
        }
    }
}
