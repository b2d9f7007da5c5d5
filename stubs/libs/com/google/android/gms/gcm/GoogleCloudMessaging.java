// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves; registration
// happens locally, without the push service.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

/**
 * Hands out registration ids made from the app's package name and the sender ids.
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final String packageName;

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getPackageName());
        }
        return instance;
    }

    /**
     * Returns the registration id for this app and these senders: the same input always gives
     * the same id. Throws IOException when no sender id is given.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String key = packageName + "|" + Arrays.toString(senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
    }
}
