/*
 * Connects the app to Facebook for login and photo picking. checkLogin sends the Facebook token
 * and an app version string to the app's auth service. On success it stores the returned auth
 * token in Config and RetrofitClient, then saves the user, or sends the user to the store page
 * when an update is required. getAlbums first checks the user_photos permission through
 * checkPhotoPermission and only then queries the albums. getPhotos queries one album directly.
 * Every result goes to a CallBack keyed by KEY_SUCCESS, KEY_FAIL or KEY_REQUEST_PERMISSION, with a
 * pair of image list and error message.
 */
package com.gartevel.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartevel.R;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.events.CallBackSimple;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.models.response.ImageContainable;
import com.gartevel.androidlib.models.response.UserResponse;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.clients.AuthClientImpl;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;
import com.gartevel.proxy.SettingsProxy;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FBRequestsHelper {

    /**
     * Result keys passed to callbacks. KEY_REQUEST_PERMISSION tells the caller that user_photos is
     * not granted and must be requested before albums can be read.
     */
    public static final int KEY_SUCCESS = 1, KEY_FAIL = -1, KEY_REQUEST_PERMISSION = -2;

    private FBRequestsHelper(){};

    /**
     * This method checks if our server has a user with given FB token.
     * If it has - automatically logins this user into our server
     */
    public static void checkLogin(final Activity activity, AccessToken currentAccessToken,
                                  final CallBackSimple callBackSimple){
        // A missing token or activity fails at once, synchronously, before any network call.
        if(currentAccessToken != null && activity != null) {

            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // Builds a version tag such as "and-1.2(5)" for versionName 1.2 and versionCode 5,
                // which the auth service receives along with the token.
                String version      = "and-" + pInfo.versionName + "(" + pInfo.versionCode  + ")";

                //Calling auth service
                AuthClientImpl.getClient().loginFBToken(
                        currentAccessToken.getToken(),
                        version,
                        new Callback<UserResponse>() {

                            @Override
                            public void success(UserResponse userResponse, Response response) {
                                // The auth token is stored globally and handed to the Retrofit
                                // client before the user is checked, so later requests are
                                // authenticated even on the update-required path.
                                Config.CURRENT_AUTH_TOKEN = userResponse.getAuthToken();
                                RetrofitClient.setAuthToken(Config.CURRENT_AUTH_TOKEN);
                                // When the response has no nested user, one is built from the
                                // top-level gender and id, so the code below can always call
                                // getUser().
                                if (userResponse.getUser() == null) {
                                    User user = new User();
                                    user.setGender(userResponse.getGender());
                                    user.setId(userResponse.getId());
                                    userResponse.setUser(user);
                                }
                                // The caller is told KEY_FAIL before the store page opens. The
                                // market: scheme is tried first, and the web store URL is the
                                // fallback when no app can handle it.
                                if (userResponse.getUser().isUpdateRequired()) {
                                    callBackSimple.call(KEY_FAIL);
                                    String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                } else {
                                    User user = userResponse.getUser();
                                    //if we dont have any photo - set one from FB
                                    if(user.getFirstPick() == null || user.getFirstPick().isEmpty()
                                            || user.getFirstPick().equals("http://i.imgur.com/JDKJ760.png")){
                                        String url = "https://graph.facebook.com/"+
                                                AccessToken.getCurrentAccessToken().getUserId()+
                                                "/picture?width=800&height=800";
                                        user.setOtherImageAt(0, url);
                                    }
                                    // The user is saved first and then read back, so
                                    // Config.CURRENT_USER holds the stored copy rather than the
                                    // response object.
                                    SettingsProxy.get().saveUser(activity.getApplicationContext(), user);
                                    Config.CURRENT_USER = SettingsProxy.get().getSavedUser(activity);
                                    callBackSimple.call(KEY_SUCCESS);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Network or server errors are passed to the shared quiet handler,
                                // and then the caller gets KEY_FAIL.
                                Utils.handleRetrofitErrorQuietly(activity, error);
                                callBackSimple.call(KEY_FAIL);
                            }
                        });
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
                callBackSimple.call(KEY_FAIL);
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }else{
            callBackSimple.call(KEY_FAIL);
        }
    }

    /**
     * Asks the Graph API for the current user's permissions and looks for the user_photos entry.
     * Granted status gives KEY_SUCCESS, while a missing entry or any other status gives
     * KEY_REQUEST_PERMISSION. In both cases the pair is null. Parse or Graph errors give KEY_FAIL
     * with the error message as the pair's second item.
     */
    private static void checkPhotoPermission(final CallBack<Pair<List<ImageContainable>, String>> callBack){
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/permissions",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
            /* handle the result */
                        System.out.println();
                        System.out.println();
                        if (response.getError() == null) {
                            JSONObject responseJson = response.getJSONObject();

                            try {
                                // The data field is read as a string and parsed again into an
                                // array. A missing field becomes an empty string, and the parse
                                // then throws JSONException, which leads to KEY_FAIL.
                                JSONArray permissions = new JSONArray(responseJson.optString("data"));
                                JSONObject userPhotosObject = null;
                                // Only the first entry named user_photos is used.
                                for(int i=0;i<permissions.length();i++){
                                    JSONObject permission = permissions.getJSONObject(i);
                                    if(permission.opt("permission").equals("user_photos")){
                                        userPhotosObject = permission;
                                        break;
                                    }
                                }
                                if(userPhotosObject != null  && userPhotosObject.get("status").equals("granted")){
                                    callBack.call(KEY_SUCCESS, null);
                                }else{
                                    callBack.call(KEY_REQUEST_PERMISSION, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null, e.getMessage()));
                            }
                        } else {
                            callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null, response.getError().getErrorMessage()));
                        }
                    }
                });
        request.executeAsync();
    }

    public static void getAlbums(final CallBack<Pair<List<ImageContainable>, String>> callBack){
        // The albums request runs only after the permission check succeeds. Any other key,
        // together with its pair, is forwarded unchanged, so callers must handle
        // KEY_REQUEST_PERMISSION here.
        checkPhotoPermission(new CallBack<Pair<List<ImageContainable>, String>>() {
            @Override
            public void call(int key, Pair<List<ImageContainable>, String> pair) {
                if(key == KEY_SUCCESS) {
                    //now obtain albums for the user
                    GraphRequest request = new GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            "me/albums",
                            null,
                            HttpMethod.GET,
                            new GraphRequest.Callback() {
                                public void onCompleted(GraphResponse response) {
            /* handle the result */
                                    if (response.getError() == null) {
                                        JSONObject responseJson = response.getJSONObject();

                                        ObjectMapper mapper = new ObjectMapper();

                                        try {
                                            // Jackson maps the data array straight into
                                            // ImageContainable objects, so the album fields must
                                            // match that class's bindings. On success the pair
                                            // holds the list and a null message.
                                            List<ImageContainable> fbAlbums = mapper.readValue(
                                                    responseJson.optString("data"),
                                                    mapper.getTypeFactory().constructCollectionType(List.class, ImageContainable.class));
                                            callBack.call(KEY_SUCCESS, new Pair<>(fbAlbums, null));
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null, e.getMessage()));
                                        }
                                    }else {
                                        callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null, response.getError().getErrorMessage()));
                                    }
                                }
                            });
                    request.executeAsync();
                }else{
                    callBack.call(key, pair);
                }
            }

        });

    }

    /**
     * Does not check permissions first, unlike getAlbums. An album id of "123" requests
     * "/123/photos". The result is parsed and reported in the same way as albums.
     */
    public static void getPhotos(String album_id, final CallBack<Pair<List<ImageContainable>, String>> callBack){
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/"+album_id+"/photos",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
            /* handle the result */
                        if (response.getError() == null) {
                            JSONObject responseJson = response.getJSONObject();

                            ObjectMapper mapper = new ObjectMapper();

                            try {
                                List<ImageContainable> fbImages = mapper.readValue(
                                        responseJson.optString("data"),
                                        mapper.getTypeFactory().constructCollectionType(List.class, ImageContainable.class));
                                callBack.call(KEY_SUCCESS, new Pair<>(fbImages, null));
                                System.out.println();
                            } catch (IOException e) {
                                e.printStackTrace();
                                callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null, e.getMessage()));
                            }
                            System.out.println();
                        }else {
                            callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null, response.getError().getErrorMessage()));
                        }
                    }
                });
        request.executeAsync();
    }

}
