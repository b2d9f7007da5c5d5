/*
 * Collects app-wide constants: time spans in milliseconds, request codes, preference and intent
 * keys, API paths, status values and a venue type map. Primitive and string values are
 * compile-time constants. The venue map is filled when the interface itself is initialised,
 * through the INITIALIZER field.
 */
package com.gartevel.androidlib;

import java.util.HashMap;
import java.util.Map;

public interface Constants {

    // CONSTANTS

    public static final String GARTEVEL_AVATAR = "http://i.imgur.com/JDKJ760.png";

    public static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * 1440 minutes in milliseconds is 86,400,000, or 24 hours, the same as MILLS_IN_DAY. The
     * 48-hour value below is 172,800,000 and still fits in an int.
     */
    public static final int CHAT_DURATION = 1440 * MILLISECONDS_PER_SECOND * 60;
    public static final int CHAT_DURATION_REMOVE = 2880 * MILLISECONDS_PER_SECOND * 60;

    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    /**
     * 5 seconds is 5000 ms; the fast ceiling below works out to 1000 ms.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    public static final int FAST_CEILING_IN_SECONDS = 1;
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

    public static final int NEARBY_TIMEOUT = 10000;
    public static final int UPDATES_TIMEOUT = 5000;
    public static final int MILLS_IN_DAY = 86400000;

    public static final String APP_PREFIX = "and-";

    public final static int CHOOSE_PHOTO_CODE = 109;
    public final static int TAKE_PHOTO_CODE = 108;

    public static final String FILTER_NEW_PUSH = "filter_new_push";
    public static final String APP_SHARED_TAG = "gartevel_shared_preferences";
    public static final String APP_GCM_SHARED_TAG = "gartevel_gcm_shared_preferences";

    public static final String TAG_IMAGE_PATH = "tag_image_path";
    public static final String KEY_V_CATEGORY = "key_v_category";

    public static final String TAG_CHAT_USER_ID = "tag_chat_user_id";
    public static final String TAG_ALBUM_ID = "tag_album_id";
    public static final String TAG_SAVED_USER = "saved_user";
    public static final String TAG_SAVED_PREFS = "saved_prefs";
    public static final String TAG_SYS_OUT = "System.out:";
    public static final String TAG_INDEX = "tag_index";
    public static final String TAG_NEW_PUSH = "tag_new_push";

    // DEBUG DEVICES
    public static final String[] DEBUG_DEVICES = {
        "4bbcee3438281412",

        "cf21e5cba6b9ecb2",
        "4adf70f873c5fc05",
        "bd18e2f542e303d1",
        "99131b699c1c07fd"
    };

    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String PROPERTY_REG_ID = "gcm_registration_id";

    public static final String GCM_Project_Number = "";

    // API
    public static final String API_USER = "/users";
    public static final String API_ME = "/me";
    public static final String API_AUTH = "/auth";
    public static final String SESSION_API = "/sessions";
    public static final String API_MATCHES = "/matches";
    public static final String API_INFO = "/info";
    public static final String API_VENUES = "/venues";

    // API params

    public static final String STATUS_REMOVE = "remove";
    public static final String STATUS_CANCEL = "cancel";
    public static final String STATUS_APPROVE = "approve";
    public static final String STATUS_DECLINE = "decline";

    // VENUE TYPES
    public static final Map<String, String> VENUES_MAP = new HashMap<String, String>();

    public static final String URL_PRIVACY_POLICY = "/static/privacy";
    public static final String URL_TOS = "/static/tos";

    public static final int W_600 = 600;
    public static final int H_600 = 600;

    public static final int KEY_A = 30403;

    /**
     * Its static block runs the first time an Initializer is created, which happens when
     * INITIALIZER is initialised. VENUES_MAP is declared earlier in the interface, so the map
     * already exists when the block adds the four types; with the order swapped, the block would
     * find it null.
     */
    public static class Initializer {

        static {
            VENUES_MAP.put("gartevel", "Gartevel Specials");
            VENUES_MAP.put("bar", "Bars and Pubs");
            VENUES_MAP.put("restaurant", "Restaurants");
            VENUES_MAP.put("coffee", "Coffee Shops");
        }
    }

    /**
     * Like every interface field this is implicitly public static final, and it exists to force
     * the Initializer class to load. Reading only compile-time constants such as CHAT_DURATION
     * does not initialise the interface. The map is filled once a non-constant field such as
     * VENUES_MAP is read.
     */
    Constants.Initializer INITIALIZER = new Constants.Initializer();
}
