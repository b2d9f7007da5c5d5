/*
 * Declares the sign-in calls, each asynchronous with its result delivered through a Retrofit
 * Callback. Social-token logins return a UserResponse, and the rest return a raw Response.
 */
package com.gartevel.androidlib.clients;

import com.gartevel.androidlib.models.response.UserResponse;

import retrofit.Callback;
import retrofit.client.Response;

/**
 * Sign-in calls.
 */
public interface AuthClient {

  void getAuthCode(String mobileNumber, Callback<Response> callback);

  void createUser(String mobileNumber, String authCode, String deviceId, String deviceName, Callback<Response> callback);

  void loginFBToken(String fbAuthToken, String version, Callback<UserResponse> callback);

  void loginVKToken(String vkAuthToken, String version, Callback<UserResponse> callback);
}
