/*
 * Declares asynchronous calls on the signed-in user's profile, each reporting through a Retrofit
 * Callback.
 */
package com.gartevel.androidlib.clients;

import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.models.response.UpdatesResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;

/**
 * Calls on the signed-in user's own profile.
 */
public interface ProfileClient {

  void updateProfile(User user, Callback<Response> callback);

  void getPeople(User requester, Callback<List<User>> peopleCallback);

  void inviteWithSMS(String phoneNumber, Callback<Response> callback);

  /**
   * Both arguments are times in milliseconds of the previous checks; the answer holds what came
   * after them.
   */
  void getUpdates(long lastTimeMatchesCheckedInMS, long lastTimeMessagesCheckedInMS, Callback<UpdatesResponse> callback);

  void deleteUser(Callback<Response> responseCallback);
}
