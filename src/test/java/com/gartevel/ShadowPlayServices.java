package com.gartevel;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Whether the simulated phone has Play services: absent, unless a test installs them. Their own
 * check can't say yes under Robolectric, since it wants Google's signed package.
 */
@Implements(value = GooglePlayServicesUtil.class, isInAndroidSdk = false)
public class ShadowPlayServices {

    public static boolean present;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return present ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
