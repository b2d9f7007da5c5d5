/*
 * Sends the sign-up and login requests to the auth endpoint, the API URL plus /auth. getClient
 * creates one instance on its first call and returns that instance afterwards. The Retrofit
 * interface comes from the unsigned builder, so these calls carry no auth token header. Each
 * method packs its arguments into a query or a map body and hands the callback to Retrofit, which
 * reports the result asynchronously.
 */
package com.gartevel.clients;

import com.gartevel.androidlib.clients.AuthClient;
import com.gartevel.androidlib.models.response.UserResponse;
import com.gartevel.config.Config;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class AuthClientImpl implements AuthClient {

    private static AuthClient sAuthClient;
    private AuthAPI mAuthAPI;

    private AuthClientImpl() {
        mAuthAPI = RetrofitClient.getRestBuilder(Config.getIt().getApiUrl() + "/auth")
                .build().create(AuthAPI.class);
    }

    public static AuthClient getClient() {
        if (sAuthClient == null) {
            sAuthClient = new AuthClientImpl();
        }

        return sAuthClient;
    }

    @Override
    public void getAuthCode(String mobileNumber, Callback<Response> callback) {
        mAuthAPI.getAuthCode(mobileNumber, callback);
    }

    /**
     * The map keys are the field names the server receives in the request body.
     */
    @Override
    public void createUser(String mobileNumber, String authCode, String deviceId, String deviceName, Callback<Response> callback) {

        HashMap<String, String> userRequestBody = new HashMap<>();

        userRequestBody.put("mobile_number", mobileNumber);
        userRequestBody.put("auth_code", authCode);
        userRequestBody.put("device_id", deviceId);
        userRequestBody.put("device_name", deviceName);

        mAuthAPI.createUser(userRequestBody, callback);
    }

    /**
     * Both token logins post to the same path; only the body key, fbtoken or vktoken,
     * distinguishes them.
     */
    @Override
    public void loginFBToken(String fbAuthToken, String version, Callback<UserResponse> callback) {
        Map<String, String> bodyParams = new HashMap<>();
        bodyParams.put("fbtoken", fbAuthToken);
        bodyParams.put("version", version);

        mAuthAPI.login(bodyParams, callback);

    }

    @Override
    public void loginVKToken(String vkAuthToken, String version, Callback<UserResponse> callback) {
        Map<String, String> bodyParams = new HashMap<>();
        bodyParams.put("vktoken", vkAuthToken);
        bodyParams.put("version", version);

        mAuthAPI.login(bodyParams, callback);
    }

    public interface AuthAPI {

        /**
         * createUser and login share POST / under /auth, so the server can tell them apart only by
         * the body contents.
         */
        @POST("/")
        void createUser(@Body Map<String, String> userRequestBody, Callback<Response> callback);

        @GET("/new")
        void getAuthCode(@Query("mobile_number") String mobileNumber, Callback<Response> callback);

        @POST("/")
        void login(@Body Map<String, String> body, Callback<UserResponse> responseCallback);
    }
}
