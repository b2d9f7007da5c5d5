/*
 * Builds one shared venues client on first getClient call and returns the same instance
 * afterwards. Its Retrofit interface is rooted at the configured API URL plus "/venues". getVenues
 * hands the category, coordinates and callback straight to it, and the result arrives through the
 * callback rather than as a return value.
 */
package com.gartevel.clients;

import com.gartevel.androidlib.clients.VenuesClient;
import com.gartevel.androidlib.models.dao.Venue;
import com.gartevel.config.Config;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class VenuesClientImpl implements VenuesClient {
    private static VenuesClient sVenuesClient;

    private API mAPI;

    private VenuesClientImpl() {
        final RestAdapter restAdapter = RetrofitClient.getSignedRestBuilder(Config.getIt().getApiUrl() + "/venues").build();
        mAPI = restAdapter.create(API.class);
    }

    public static VenuesClient getClient() {
        if (sVenuesClient == null) {
            sVenuesClient = new VenuesClientImpl();
        }
        return sVenuesClient;
    }

    @Override
    public void getVenues(String category, double latitude, double longitude, Callback<List<Venue>> cb) {
        mAPI.getVenues(category, latitude, longitude, cb);
    }

    public interface API {
        /**
         * The category fills the path segment and the coordinates become query parameters, so
         * category "bars" at 55.7, 37.6 requests base + "/venues/bars?lat=55.7&lon=37.6".
         */
        @GET("/{categoryName}")
        public void getVenues(@Path("categoryName") String categoryId, @Query("lat") double latitude, @Query("lon") double longitude, Callback<List<Venue>> cb);
    }
}
