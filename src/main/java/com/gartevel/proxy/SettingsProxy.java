/*
 * Stores the signed-in user, their preferences and first-time action flags in one private
 * SharedPreferences file, writing users and preferences as JSON through Jackson. getSavedUser
 * rebuilds the user and attaches stored or default preferences. logoutUser clears the session,
 * signs out of the Facebook and VK SDKs, opens the welcome screen and resets every registered
 * proxy. The first-action flags pair a stored boolean per action with an in-memory array.
 */
package com.gartevel.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.login.LoginManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartevel.activities.WelcomeActivity;
import com.gartevel.androidlib.models.dao.Preference;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.config.Config;
import com.vk.sdk.VKSdk;

import java.io.IOException;

public final class SettingsProxy {

    public enum FirstActions {
        LIKE, DISLIKE, SWIPE_LIKE, SWIPE_DISLIKE;
        //In-memory cache of actions already seen, avoids reading preferences each time
        public static int[] quickSave = new int[4];
    }

    private static class LazyHolder {
        private static SettingsProxy INSTANCE = new SettingsProxy();
    }

    public static SettingsProxy get() {
        return LazyHolder.INSTANCE;
    }

    private SettingsProxy() {

    }

    /**
     * Does nothing without a context; preferences are written under their own key only when
     * present, and commit writes synchronously unlike the apply used elsewhere.
     */
    public void saveUser(Context context, User user) {
        if (context != null) {
            SharedPreferences setting = context.getSharedPreferences("gartevel_shared_preferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor settingEditor = setting.edit();

            ObjectMapper mapper = new ObjectMapper();
            try {
                String userPrefJson = mapper.writeValueAsString(user);
                settingEditor.putString("saved_user", userPrefJson);
                if (user.getPreferences() != null) {
                    userPrefJson = mapper.writeValueAsString(user.getPreferences());
                    settingEditor.putString("saved_prefs", userPrefJson);
                }
                settingEditor.commit();
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }

    public void savePreferences(Context context, Preference preferences) {
        SharedPreferences setting = context.getSharedPreferences("gartevel_shared_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor settingEditor = setting.edit();

        ObjectMapper mapper = new ObjectMapper();
        try {
            String prefsJson = mapper.writeValueAsString(preferences);
            settingEditor.putString("saved_prefs", prefsJson);
            settingEditor.apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * If reading either value fails, a user that was read still gets default preferences for its
     * gender; if the user itself cannot be read, null is returned.
     */
    public User getSavedUser(Context context) {
        SharedPreferences setting = context.getSharedPreferences("gartevel_shared_preferences",
                Context.MODE_PRIVATE);

        ObjectMapper mapper = new ObjectMapper();
        String userJson = setting.getString("saved_user", "");
        String prefsJson = setting.getString("saved_prefs", "");
        User user = null;
        Preference prefs;
        try {
            user = mapper.readValue(userJson, User.class);
            prefs = mapper.readValue(prefsJson, Preference.class);
            if (prefs == null) {
                prefs = Preference.buildDefault(user.getGender());
            }
            user.setPreferences(prefs);
        } catch (IOException e) {
            e.printStackTrace();
            if (user != null) {
                prefs = Preference.buildDefault(user.getGender());
                user.setPreferences(prefs);
            }
        }
        return user;
    }

    /**
     * Only the saved user is removed; saved preferences and first-action flags stay. The Config
     * globals are cleared before resetAll so proxies that refetch on reset find no current user.
     */
    public void logoutUser(Context context) {
        SharedPreferences setting = context.getSharedPreferences("gartevel_shared_preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor settingEditor = setting.edit();
        settingEditor.remove("saved_user");
        settingEditor.apply();

        Config.CURRENT_USER = null;
        Config.CURRENT_AUTH_TOKEN = null;

        LoginManager.getInstance().logOut();

        VKSdk.logout();

        Intent intent = new Intent(context, WelcomeActivity.class);
        context.startActivity(intent);
        Proxy.resetAll();
    }

    /**
     * Reports true only once per process: a true result sets the cache to 1, so later calls return
     * false without reading preferences, even if setActionDone never runs.
     */
    public boolean isFirstAction(Context context, FirstActions action) {
        boolean isFirst = false;

        if (FirstActions.quickSave[action.ordinal()] <= 0) {
            SharedPreferences setting = context.getSharedPreferences("gartevel_shared_preferences",
                    Context.MODE_PRIVATE);
            isFirst = !setting.getBoolean(action.name(), false);

            if (isFirst) {
                FirstActions.quickSave[action.ordinal()] = 1;
            }
        }
        return isFirst;
    }

    public void setActionDone(Context context, FirstActions action) {
        SharedPreferences setting = context.getSharedPreferences("gartevel_shared_preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor settingEditor = setting.edit();
        settingEditor.putBoolean(action.name(), true);
        FirstActions.quickSave[action.ordinal()] = 1;

        settingEditor.apply();
    }

    /**
     * Clears the stored flags but not the in-memory array, so actions already cached keep
     * reporting false until the process restarts.
     */
    public void resetFirstTimeActions(Context context) {
        SharedPreferences setting = context.getSharedPreferences("gartevel_shared_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor settingEditor = setting.edit();
        settingEditor.putBoolean(FirstActions.LIKE.name(), false);
        settingEditor.putBoolean(FirstActions.DISLIKE.name(), false);
        settingEditor.putBoolean(FirstActions.SWIPE_LIKE.name(), false);
        settingEditor.putBoolean(FirstActions.SWIPE_DISLIKE.name(), false);

        settingEditor.apply();
    }
}
