/*
 * Declares one asynchronous call that reports its result as a raw Retrofit Response.
 */
package com.gartevel.androidlib.clients;

import retrofit.Callback;
import retrofit.client.Response;

/**
 * Clears all chats.
 */
public interface CleanupClient {

  void cleanMatches(Callback<Response> callback);
}
