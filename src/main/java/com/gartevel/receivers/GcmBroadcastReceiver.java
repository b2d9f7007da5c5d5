/*
 * Handles each push by passing the intent to GcmIntentService under a wake lock, then parsing the
 * JSON in the "d" extra into a PushMessage off the main thread and posting a notification from it.
 * It also refreshes conversations, sets the tag_new_push preference and broadcasts
 * filter_new_push. The receiver's mContext is shared with the parse task: onReceive must set it
 * before execute, because onPostExecute reads it to build the notification.
 */
package com.gartevel.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartevel.R;
import com.gartevel.activities.MainActivity;
import com.gartevel.androidlib.models.dao.PushMessage;
import com.gartevel.proxy.ConversationsProxy;
import com.gartevel.services.GcmIntentService;

import java.io.IOException;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // The component is set to GcmIntentService, so the same push intent is delivered to that
        // service while the wake lock is held.
        startWakefulService(context, intent.setComponent(comp));

        Bundle extras = intent.getExtras();

        // Assumes the intent has extras; getExtras returns null when it has none.
        Crashlytics.log(extras.toString());

        // An absent "d" key falls back to an empty string rather than null.
        String jsonMessage = extras.getString("d", "");

        // An AsyncTask can be executed only once, so this field's task serves one push per
        // receiver object.
        parseMessage.execute(jsonMessage);

        ConversationsProxy.get().setStateOutdated();
        ConversationsProxy.get().getUpdates();

        Intent intentNewPush = new Intent("filter_new_push");

        // Flag that a new push has arrived
        SharedPreferences sharedPref = context.getSharedPreferences("gartevel_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("tag_new_push", true);
        // apply updates the in-memory preferences at once, so listeners of the broadcast below can
        // already read tag_new_push as true.
        editor.apply();

        mContext.sendBroadcast(intentNewPush);
    }

    AsyncTask<String, Void, PushMessage> parseMessage = new AsyncTask<String, Void, PushMessage>() {

        @Override
        protected PushMessage doInBackground(String... params) {

            PushMessage pushMessage = null;

            // Only the first argument is parsed; an empty call yields null.
            if (params != null && params.length != 0) {
                ObjectMapper mapper = new ObjectMapper();
                String s = params[0];
                try {
                    // A parse failure is only printed and leaves pushMessage null, so no
                    // notification follows.
                    pushMessage = mapper.readValue(s, PushMessage.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return pushMessage;
        }

        @Override
        protected void onPostExecute(PushMessage pushMessage) {
            // Runs on the main thread and skips the notification when parsing failed.
            if (pushMessage != null && mContext != null) {

                // Notification sound bundled with the app
                Uri soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.notification_sound);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(mContext)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                                .setAutoCancel(true)
                                .setSound(soundUri)
                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        // set the vibrate and lights.
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                // Used when the push has no title.
                String title = "Something happened on Gartevel! Tap here to see!";
                if (pushMessage.getTitle() != null) {
                    title = pushMessage.getTitle();
                }

                mBuilder.setContentText(title);

                // With a sender, the tap opens MainActivity carrying the sender under
                // tag_chat_user_id; CLEAR_TOP clears any activities above an existing
                // MainActivity.
                if (pushMessage.getFrom() != null) {
                    // Creates an explicit intent for an Activity in your app
                    Intent resultIntent = new Intent(mContext, MainActivity.class);
                    resultIntent.putExtra("tag_chat_user_id", pushMessage.getFrom());
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                    // replaces its extras, so after pushes from senders A then B a tap opens B's
                    // chat.
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentIntent(resultPendingIntent);

                } else {

                    // Without a sender, the same pending intent slot is reused with no chat user
                    // extra, so a tap opens MainActivity only.
                    Intent resultIntent = new Intent(mContext, MainActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentIntent(resultPendingIntent);
                }

                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr =
                        (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotifyMgr.notify(1, mBuilder.build());
            }
        }
    };
}
