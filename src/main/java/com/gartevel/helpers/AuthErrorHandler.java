package com.gartevel.helpers;

import android.content.Context;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sends the user back to sign in when the server answers 401. The error is passed on unchanged.
 */
public class AuthErrorHandler implements ErrorHandler {

    private Context context;

    public AuthErrorHandler(Context context) {
        this.context = context;
    }

    @Override
    public Throwable handleError(RetrofitError cause) {
        Response r = cause.getResponse();
        if (r != null && r.getStatus() == 401) {
            UserManager.logOut(context);
        }
        return cause;
    }
}
