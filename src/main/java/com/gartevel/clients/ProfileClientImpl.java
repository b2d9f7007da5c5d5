/*
 * Covers the signed /me calls for profile updates, nearby people, SMS invites, update polling and
 * account deletion. Like the other clients, it builds one Retrofit interface on the first
 * getClient call and reuses it, and every request carries the auth token header. Most methods pass
 * their arguments straight through. getPeople derives its query from the requester, and getUpdates
 * adds the current time.
 */
package com.gartevel.clients;

import com.gartevel.androidlib.clients.ProfileClient;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.models.response.UpdatesResponse;
import com.gartevel.config.Config;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class ProfileClientImpl implements ProfileClient {

    private static ProfileClient sProfileClient;
    private API mAPI;

    private ProfileClientImpl() {
        mAPI = RetrofitClient.getSignedRestBuilder(Config.getIt().getApiUrl() + "/me")
                .build().create(API.class);
    }

    public static ProfileClient getClient() {

        if (sProfileClient == null) {
            sProfileClient = new ProfileClientImpl();
        }

        return sProfileClient;
    }


    @Override
    public void updateProfile(User user, Callback<Response> callback) {
        mAPI.updateProfile(user, callback);
    }

    @Override
    public void getPeople(User requester, Callback<List<User>> peopleCallback) {
        // The query values come from the requester's stored preferences and location, so the
        // requester and its preferences must be non-null. The two ages become one comma-separated
        // value: for example, 18 and 30 give age=18,30.
        mAPI.getPeople(

                requester.getPreferences().getDiscoveryDistance(),
                requester.getPreferences().getAgeFrom() + "," + requester.getPreferences().getAgeTo(),
                requester.getPreferences().getPrefers(),
                requester.getLatitude(),
                requester.getLongitude(),
                peopleCallback);
    }

    @Override
    public void inviteWithSMS(String phoneNumber, Callback<Response> callback) {
        mAPI.inviteWithSMS(phoneNumber, callback);
    }

    @Override
    public void getUpdates(long lastTimeMatchesCheckedInMS, long lastTimeMessagesCheckedInMS, Callback<UpdatesResponse> callback) {
        // The current time in milliseconds goes out as the r parameter, so each request URL
        // differs and the response cache installed by RetrofitClient cannot serve an earlier
        // answer.
        mAPI.getUpdates(lastTimeMatchesCheckedInMS, lastTimeMessagesCheckedInMS, System.currentTimeMillis(), callback);
    }

    @Override
    public void deleteUser(Callback<Response> responseCallback) {
        mAPI.deleteUser(responseCallback);
    }

    public interface API {

        @POST("/profile")
        void updateProfile(@Body User user, Callback<Response> callback);

        @GET("/nearby")
        void getPeople(@Query("dist") int distance, @Query("age") String age,
                       @Query("pref") String pref, @Query("lat") Double lat,
                       @Query("lng") Double lng, Callback<List<User>> peopleCallback);


        /**
         * The phone number is sent as a form field rather than a converted body.
         */
        @FormUrlEncoded
        @POST("/invite")
        void inviteWithSMS(@Field("phone") String phoneNumber, Callback<Response> callback);

        @GET("/updates")
        void getUpdates(@Query("lastMatchTs") long lastTimeMatchesCheckedInMS, @Query("lastMsgTs") long lastTimeMessagesCheckedInMS, @Query("r") long refreshTimestamp, Callback<UpdatesResponse> callback);

        @POST("/delete")
        void deleteUser(Callback<Response> responseCallback);
    }
}
