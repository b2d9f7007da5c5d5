/*
 * Sends like, dislike and report actions about another user through the signed /users endpoint.
 * One instance is built on the first getClient call and reused, and every request carries the auth
 * token header from RetrofitClient. Like and dislike always send via=swipe as a form field, while
 * report sends the given reason.
 */
package com.gartevel.clients;

import com.gartevel.androidlib.clients.UsersClient;
import com.gartevel.androidlib.models.response.LikeResponse;
import com.gartevel.config.Config;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public class UsersClientImpl implements UsersClient {

    private static UsersClient sUserClient;
    private API mAPI;

    private UsersClientImpl() {
        mAPI = RetrofitClient.getSignedRestBuilder(Config.getIt().getApiUrl() + "/users")
                .build().create(API.class);
    }

    public static UsersClient getClient() {

        if (sUserClient == null) {
            sUserClient = new UsersClientImpl();
        }

        return sUserClient;
    }

    @Override
    public void like(String userId, Callback<LikeResponse> callback) {
        mAPI.like(userId, "swipe", callback);
    }

    @Override
    public void disLike(String userId, Callback<Response> callback) {
        mAPI.disLike(userId, "swipe", callback);
    }

    @Override
    public void report(String userId, String reason, Callback<Response> callback) {
        mAPI.report(userId, reason, callback);
    }


    public interface API {

        /**
         * Form-encoded posts: userId fills the path and the remaining arguments become form
         * fields.
         */
        @FormUrlEncoded
        @POST("/{userId}/like")
        void like(@Path("userId") String userId, @Field("via") String via, Callback<LikeResponse> usersCallback);

        @FormUrlEncoded
        @POST("/{userId}/dislike")
        void disLike(@Path("userId") String userId, @Field("via") String via, Callback<Response> usersCallback);

        @FormUrlEncoded
        @POST("/{userId}/report")
        void report(@Path("userId") String userId, @Field("reason") String reason, Callback<Response> callback);
    }
}
