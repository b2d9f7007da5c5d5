/*
 * Declares asynchronous calls on another user by id; only like returns a body, telling whether a
 * match was made.
 */
package com.gartevel.androidlib.clients;

import com.gartevel.androidlib.models.response.LikeResponse;

import retrofit.Callback;
import retrofit.client.Response;

/**
 * Calls on other users: like, dislike, report.
 */
public interface UsersClient {

  void like(String userId, Callback<LikeResponse> callback);

  void disLike(String userId, Callback<Response> callback);

  void report(String userId, String reason, Callback<Response> callback);
}
