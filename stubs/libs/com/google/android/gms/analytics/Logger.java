// Stand-in for Google Analytics' Logger (play-services-analytics), which no registry serves beside
// play-services 15.0.1.
package com.google.android.gms.analytics;

/**
 * Sets how loud the analytics log is.
 */
public interface Logger {

    void setLogLevel(int level);

    /**
     * Levels for setLogLevel, from the most to the least verbose.
     */
    class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }
}
