/*
 * Sends chat messages and reads a user's last-active info through the signed /matches endpoint.
 * One instance is built on the first getClient call and reused. Requests carry the auth token
 * header and use the Jackson converter from the signed builder.
 */
package com.gartevel.clients;

import com.gartevel.androidlib.clients.MatchesClient;
import com.gartevel.androidlib.models.dao.Message;
import com.gartevel.androidlib.models.response.LastActive;
import com.gartevel.config.Config;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public class MatchesClientImpl implements MatchesClient {

    private static MatchesClient sMatchesClient;
    private API mAPI;

    private MatchesClientImpl() {
        mAPI = RetrofitClient.getSignedRestBuilder(Config.getIt().getApiUrl() + "/matches")
                .build().create(API.class);
    }

    public static MatchesClient getClient() {

        if (sMatchesClient == null) {
            sMatchesClient = new MatchesClientImpl();
        }

        return sMatchesClient;
    }

    @Override
    public void sendMessage(String userId, Message message, Callback<Response> callback) {
        // The Message object becomes the converted body of POST /matches/{userId}.
        mAPI.sendMessage(userId, message, callback);
    }

    @Override
    public void getLastSeen(String userId, Callback<LastActive> callback) {
        mAPI.getLastSeen(userId, callback);
    }

    public interface API {
        @POST("/{userId}")
        void sendMessage(@Path("userId") String userId, @Body Message message, Callback<Response> callback);

        /**
         * The response of GET /matches/{userId}/info is converted into a LastActive.
         */
        @GET("/{userId}/info")
        void getLastSeen(@Path("userId") String userId, Callback<LastActive> callback);
    }



}
