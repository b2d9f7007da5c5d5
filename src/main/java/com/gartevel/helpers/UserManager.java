package com.gartevel.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gartevel.activities.WelcomeActivity;
import com.gartevel.androidlib.models.dao.User;

/**
 * Class for user related operations
 */
public final class UserManager {

    private UserManager(){}

    public static void login(User user, String token, Activity activityContext){
    }

    /**
     * Method for user logout
     */
    public static void logOut(Context context){
        Intent intent = new Intent(context, WelcomeActivity.class);
        // NEW_TASK lets a non-Activity context start this. CLEAR_TOP removes activities above an
        // existing WelcomeActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
