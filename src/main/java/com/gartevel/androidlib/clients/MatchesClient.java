package com.gartevel.androidlib.clients;

import com.gartevel.androidlib.models.dao.Message;
import com.gartevel.androidlib.models.response.LastActive;

import retrofit.Callback;
import retrofit.client.Response;

/**
 * Calls on a match: send a message, read when it was last seen.
 */
public interface MatchesClient {

  void sendMessage(String userId, Message message, Callback<Response> callback);

  void getLastSeen(String userId, Callback<LastActive> callback);
}
