/*
 * Connects the app to VK for login and photo picking. checkLogin mirrors the Facebook flow: it
 * sends the VK token and an app version string to the auth service, stores the returned auth
 * token, and then saves the user or opens the store page when an update is required. getAlbums and
 * getPhotos call the VK photo API, parse the reply into VKList models and convert each item into
 * an ImageContainable. Results go to a CallBack keyed by KEY_SUCCESS or KEY_FAIL, with the list or
 * an error message in the pair.
 */
package com.gartevel.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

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
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VKRequestsHelper {

    public static final int KEY_SUCCESS = 1, KEY_FAIL = -1;

    private VKRequestsHelper(){};

    /**
     * This method checks if our server has a user with given VK token.
     * If it has - automatically logins this user into our server
     */
    public static void checkLogin(final Activity activity, VKAccessToken currentAccessToken,
                                  final CallBackSimple callBackSimple){
        // A missing token or activity fails at once, synchronously, before any network call.
        if(currentAccessToken != null && activity != null) {

            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // Builds a version tag such as "and-2.0(12)" from versionName and versionCode.
                String version      = "and-" + pInfo.versionName + "(" + pInfo.versionCode  + ")";

                //Calling auth service
                AuthClientImpl.getClient().loginVKToken(
                        currentAccessToken.accessToken,
                        version,
                        new Callback<UserResponse>() {

                            @Override
                            public void success(UserResponse userResponse, Response response) {
                                // The auth token is stored before the user is checked, so it is
                                // set even when an update is required.
                                Config.CURRENT_AUTH_TOKEN = userResponse.getAuthToken();
                                RetrofitClient.setAuthToken(Config.CURRENT_AUTH_TOKEN);
                                // When the response has no nested user, one is built from the
                                // top-level gender and id, so getUser() below is never null.
                                if (userResponse.getUser() == null) {
                                    User user = new User();
                                    user.setGender(userResponse.getGender());
                                    user.setId(userResponse.getId());
                                    userResponse.setUser(user);
                                }
                                // The caller gets KEY_FAIL first. Then the store page opens
                                // through the market: scheme, with the web store URL as the
                                // fallback when no app handles it.
                                if (userResponse.getUser().isUpdateRequired()) {
                                    callBackSimple.call(KEY_FAIL);
                                    String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                } else {
                                    // Unlike the Facebook flow, no profile picture is filled in
                                    // here. The user is saved and read back into
                                    // Config.CURRENT_USER.
                                    User user = userResponse.getUser();
                                    SettingsProxy.get().saveUser(activity.getApplicationContext(), user);
                                    Config.CURRENT_USER = SettingsProxy.get().getSavedUser(activity);
                                    callBackSimple.call(KEY_SUCCESS);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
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
     * Requests albums with covers, and with need_system set to 1. The custom parser turns the JSON
     * into a VKList of VKApiPhotoAlbum so onComplete can iterate over typed albums.
     */
    public static void getAlbums(final CallBack<Pair<List<ImageContainable>, String>> callBack){
        VKRequest vkRequest = new VKRequest("photos.getAlbums",
                VKParameters.from("need_covers", 1, "need_system", 1)
                );
        vkRequest.setResponseParser(new VKParser() {
            @Override
            public Object createModel(JSONObject object) {
                return new VKList<VKApiPhotoAlbum>(object, VKApiPhotoAlbum.class);
            }
        });
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                Log.d("Albums: ", response.parsedModel.toString());
                // A reply that is not a VKList is reported as KEY_FAIL with a fixed message. An
                // empty list still gives KEY_SUCCESS with an empty result.
                if(response.parsedModel instanceof VKList){
                    VKList<VKApiPhotoAlbum> albums = (VKList<VKApiPhotoAlbum>) response.parsedModel;
                    if(albums != null){
                        List<ImageContainable> vkAlbums = new ArrayList<>();
                        // Each album keeps its numeric id as a string, its title as the name and
                        // its thumbnail as the picture URL.
                        for (VKApiPhotoAlbum album : albums){
                            ImageContainable imageContainable = new ImageContainable();
                            imageContainable.setId("" + album.id);
                            imageContainable.setName(album.title);
                            imageContainable.setPictureUrl(album.thumb_src);
                            vkAlbums.add(imageContainable);
                        }
                        callBack.call(KEY_SUCCESS, new Pair<>(vkAlbums, null));
                    }else {
                        callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null,
                                "No albums found"));
                    }
                }
                else {
                    callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null,
                            "No albums found"));
                }
            }

            @Override
            public void onError(VKError error) {
                // API errors carry the message chosen by getErrorMessage.
                callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null,
                        getErrorMessage(error)));
            }
        });
    }

    /**
     * Fetches the photos of one album, parses them into VKApiPhoto objects and maps each one to an
     * ImageContainable with a preview URL and a larger source URL.
     */
    public static void getPhotos(String album_id, final CallBack<Pair<List<ImageContainable>, String>>
            callBack){
        VKRequest vkRequest = new VKRequest("photos.get",
                VKParameters.from("album_id", album_id)
        );
        vkRequest.setResponseParser(new VKParser() {
            @Override
            public Object createModel(JSONObject object) {
                return new VKList<VKApiPhoto>(object, VKApiPhoto.class);
            }
        });
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                Log.d("Photos: ", response.parsedModel.toString());
                if(response.parsedModel instanceof VKList){
                    VKList<VKApiPhoto> photos = (VKList<VKApiPhoto>) response.parsedModel;
                    if(photos != null){
                        List<ImageContainable> vkPhotos = new ArrayList<>();
                        // Photos without any size entries are still added, with no picture or
                        // source URL set.
                        for (VKApiPhoto photo : photos){
                            ImageContainable imageContainable = new ImageContainable();
                            imageContainable.setId("" + photo.id);
                            imageContainable.setName(photo.text);
                            if (photo.src.size() > 0) {

                                // skip a tiny first size when a larger one exists
                                if (photo.src.get(0).width > 100 || photo.src.size() == 1) {
                                    imageContainable.setPictureUrl(photo.src.get(0).src);
                                } else {
                                    imageContainable.setPictureUrl(photo.src.get(1).src);
                                }
                                // The source comes from index 3, or from the last index when there
                                // are fewer than 4 sizes. With 5 sizes it is index 3, and with 2
                                // sizes it is index 1.
                                int sourceIndex = 3;
                                if (photo.src.size() - 1 < 3) {
                                    sourceIndex = photo.src.size() - 1;
                                }
                                imageContainable.setSourceUrl(photo.src.get(sourceIndex).src);
                            }
                            vkPhotos.add(imageContainable);
                        }
                        // Succeeds with the list even when it is empty.
                        callBack.call(KEY_SUCCESS, new Pair<>(vkPhotos, null));
                    }else {
                        callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null,
                                "No photos found"));
                    }
                }
                else {
                    callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null,
                            "No photos found"));
                }
            }

            @Override
            public void onError(VKError error) {
                callBack.call(KEY_FAIL, new Pair<List<ImageContainable>, String>(null,
                        getErrorMessage(error)));
            }
        });
    }

    /**
     * Uses the VK error's message and falls back to its toString when the message is null or
     * empty, so callers always get some text.
     */
    private static String getErrorMessage(VKError error){
        String errorMessage = error.errorMessage;
        if(errorMessage == null || errorMessage.isEmpty()){
            errorMessage = error.toString();
        }
        return errorMessage;
    }

}
