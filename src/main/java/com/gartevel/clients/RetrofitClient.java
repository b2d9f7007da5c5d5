/*
 * Builds Retrofit RestAdapter builders for the API clients and holds the state they share: the
 * application context, the auth token and whether the HTTP response cache is installed. setContext
 * must run before the first getRestBuilder or getSignedRestBuilder call, because both read the
 * cache directory from the context and pass the context to the error handler. The signed builder
 * adds the token header and the Jackson converter, while the raw builder sets only the endpoint.
 */
package com.gartevel.clients;

import android.content.Context;
import android.net.http.HttpResponseCache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartevel.helpers.AuthErrorHandler;

import java.io.File;
import java.io.IOException;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

public class RetrofitClient {

    public static final String FORCE_RELOAD = "force_reload";

    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final JacksonConverter JACKSON_CONVERTER = new JacksonConverter(OBJECT_MAPPER);


    private static String sAuthToken;
    /**
     * Set after the first install attempt, even a failed one, so later builder calls skip the
     * install.
     */
    private static boolean sResponseCache = false;
    private static Context sContext;


    public static RestAdapter.Builder getRestBuilder(String apiUrl) {
        if (sResponseCache == false) {
            try {
                // 2 * 1024 * 1024 is 2,097,152 bytes of cache, kept in the http folder of the app
                // cache directory.
                HttpResponseCache.install(new File(sContext.getCacheDir(), "http"), 2 * 1024 * 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }

            sResponseCache = true;
        }

        // No converter is set, so this builder uses Retrofit's default converter rather than the
        // shared Jackson mapper.
        return new RestAdapter.Builder()
                .setEndpoint(apiUrl)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setErrorHandler(new AuthErrorHandler(sContext));
    }


    // every request carries the auth token in the x-auth-token header
    public static RestAdapter.Builder getSignedRestBuilder(String apiUrl) {
        if (sResponseCache == false) {
            try {
                HttpResponseCache.install(new File(sContext.getCacheDir(), "http"), 2 * 1024 * 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }

            sResponseCache = true;
        }

        return new RestAdapter.Builder().setEndpoint(apiUrl)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setConverter(JACKSON_CONVERTER)
                .setErrorHandler(new AuthErrorHandler(sContext))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The token is read when each request is sent, not when the builder is
                        // made, so setAuthToken also affects clients that are already built.
                        request.addHeader("x-auth-token", sAuthToken);
                    }
                });
    }


    /**
     * Only the endpoint is set: no cache install, logging, error handler or token header.
     */
    public static RestAdapter.Builder getRestBuilderRaw(String apiUrl) {
        return new RestAdapter.Builder().setEndpoint(apiUrl);
    }

    public static String getAuthToken() {
        return sAuthToken;
    }

    public static void setAuthToken(String authToken) {
        sAuthToken = authToken;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

}
