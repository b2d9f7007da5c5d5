/*
 * Holds the category and action names for Google Analytics events and sends one event through a
 * given Tracker. The method is an instance method, so callers need a TrackingHelper object.
 */
package com.gartevel.helpers;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TrackingHelper {

    /****Categories****/
    public static String CATEGORY_PAGE = "category_page";
    public static String CATEGORY_USER = "category_user";

    /****Actions****/
    public static String ACTION_VIEW = "action_view", ACTION_CHANGE = "action_change",
            ACTION_DO = "action_do",
            // used when user does something with somebody else
            ACTION_INVITE = "action_invite";
    //used for sending messages
    public static String ACTION_SEND = "action_send", ACTION_SEND_MESSAGE = "action_send_message",
            ACTION_SEND_PICTURE = "action_send_picture";


    /**
     * Skips any null field, so an event can carry just a category and an action. A null tracker
     * sends nothing.
     */
    public void trackGAnalyticsEvent(Tracker tracker, String category, String action, String label, Long value){
        if(tracker != null){
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            if(category != null){
                eventBuilder.setCategory(category);
            }
            if(action != null){
                eventBuilder.setAction(action);
            }
            if(label != null){
                eventBuilder.setLabel(label);
            }
            if(value != null){
                eventBuilder.setValue(value);
            }
            tracker.send(eventBuilder.build());
        }
    }
}
