/*
 * Holds app-wide settings: mutable static session state (current user, auth token, user type,
 * version name) and a Config instance carrying the host URL and API version. getIt returns the
 * production instance, whose host comes from a system property with a fallback. A shared Calendar
 * must be created once through setCalendar before getCalendar or getTimeZoneOffset are used, and a
 * second setCalendar call throws.
 */
package com.gartevel.config;

import android.os.Build;

import com.gartevel.androidlib.models.UserType;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.utils.Utils;

import java.util.Calendar;

public final class Config {

    public static final String APP_TAG = "GARTEVEL_ANDROID";

    public static final boolean isDevelopment = false;

    public static final String YANDEX_METRICA_KEY = "00000000-0000-0000-0000-000000000000";

    /**
     * Static and writable from anywhere; code such as the details page reads USER_TYPE to pick
     * labels, so it must be set before those pages open.
     */
    public static User CURRENT_USER;
    public static String CURRENT_AUTH_TOKEN = "";
    public static UserType USER_TYPE;
    public static String VERSION_NAME = "";

    private String HOST_URL, API_VERSION;
    String GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

    public static boolean IS_API_16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    private Config() {
    }

    /**
     * Plain concatenation of host and version; with the empty version set in the holders, the
     * result is the host alone.
     */
    public String getApiUrl() {
        return HOST_URL + API_VERSION;
    }

    public String getGCMSenderID() {
        return GCM_SENDER_ID;
    }

    /**
     * Holder class: its instance is created and filled only when ProductionConfig.instance is
     * first read, under the JVM's class-initialization rules.
     */
    private static class ProductionConfig {

        private static final Config instance = new Config();

        static {
            // A "gartevel.api.url" system property overrides the host; without it the fallback
            // address is used.
            instance.HOST_URL = System.getProperty("gartevel.api.url", "https://srv-00.example");
            instance.API_VERSION = "";
            instance.GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";
        }
    }

    private static class DevelopmentConfig {

        private static final Config instance = new Config();

        static {
            instance.HOST_URL = "http://10.0.2.2:3000";
            instance.HOST_URL = "http://srv-staging.example";
            instance.API_VERSION = "";
            instance.GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";
        }
    }

    public static Config getIt() {
        return Config.ProductionConfig.instance;
    }

    /**
     * Stays null until setCalendar runs; the getters below do not create it.
     */
    private static Calendar calendar;

    /**
     * Builds the calendar with the current locale and refuses a second call, so every reader
     * shares one instance.
     */
    public static void setCalendar() {
        if (calendar != null) {
            throw new IllegalStateException("calendar already instantiated, you can do it only once");
        }
        calendar = Calendar.getInstance(Utils.getCurrentLocale());
    }

    public static Calendar getCalendar() {
        return calendar;
    }

    /**
     * Zone and daylight-saving offsets are both in milliseconds, so a zone of +3 hours with no DST
     * gives 10,800,000. Calling this before setCalendar fails because calendar is still null.
     */
    public static long getTimeZoneOffset() {
        return calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
    }
}
