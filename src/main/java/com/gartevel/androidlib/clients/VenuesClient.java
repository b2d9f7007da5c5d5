package com.gartevel.androidlib.clients;

import com.gartevel.androidlib.models.dao.Venue;

import java.util.List;

import retrofit.Callback;

/**
 * Venues of a category near a point.
 */
public interface VenuesClient {

  void getVenues(String category, double latitude, double longitude, Callback<List<Venue>> cb);
}
