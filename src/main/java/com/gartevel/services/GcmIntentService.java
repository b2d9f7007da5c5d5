package com.gartevel.services;

import android.app.IntentService;
import android.content.Intent;

import com.gartevel.receivers.GcmBroadcastReceiver;

/**
 * Started by GcmBroadcastReceiver as a wakeful service; it only releases the wake lock, since the
 * receiver handles the push itself.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
