/*
 * Asks the server, through the signed /me endpoint, to clear all chats. As with the other clients,
 * getClient builds one instance on its first call and reuses it, and each request carries the auth
 * token header.
 */
package com.gartevel.clients;

import com.gartevel.androidlib.clients.CleanupClient;
import com.gartevel.config.Config;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;

public class CleanupClientImpl implements CleanupClient {

    private static CleanupClient sCleanupClient;
    private API mAPI;

    private CleanupClientImpl() {
        mAPI = RetrofitClient.getSignedRestBuilder(Config.getIt().getApiUrl() + "/me")
                .build().create(API.class);
    }

    public static CleanupClient getClient() {

        if (sCleanupClient == null) {
            sCleanupClient = new CleanupClientImpl();
        }

        return sCleanupClient;
    }

    @Override
    public void cleanMatches(Callback<Response> callback) {
        mAPI.cleanMatches(callback);
    }

    public interface API {

        /**
         * The query string is part of the fixed path, so every call sends the same parameters.
         */
        @GET("/clearallchats?pass=YOUR_PASSWORD")
        void cleanMatches(Callback<Response> callback);

    }
}
