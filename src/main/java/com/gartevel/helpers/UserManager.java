/*
 * Switches the app between a signed-in and a signed-out screen. login stores the auth token and
 * the user and then opens MainActivity. logOut only opens WelcomeActivity.
 */
package com.gartevel.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gartevel.activities.MainActivity;
import com.gartevel.activities.WelcomeActivity;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;
import com.gartevel.proxy.SettingsProxy;

/**
 * Class for user related operations
 */
public final class UserManager {

    private UserManager(){}

    /**
     * The token must be set in Config and RetrofitClient before MainActivity starts, so its first
     * requests are authenticated. The user is saved and read back so Config.CURRENT_USER holds the
     * stored copy.
     */
    public static void login(User user, String token, Activity activityContext){
        Config.CURRENT_AUTH_TOKEN = token;
        RetrofitClient.setAuthToken(Config.CURRENT_AUTH_TOKEN);
        SettingsProxy.get().saveUser(activityContext.getApplicationContext(), user);
        Config.CURRENT_USER = SettingsProxy.get().getSavedUser(activityContext);
        Intent intent = new Intent(activityContext, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the login screens from the back stack, so Back
        // cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activityContext.startActivity(intent);
    }

    /**
     * Method for user logout
     */
    public static void logOut(Context context){
        // The method touches neither Config nor the stored token. CLEAR_TOP pops activities above
        // an existing WelcomeActivity, and NEW_TASK allows a non-activity context.
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
