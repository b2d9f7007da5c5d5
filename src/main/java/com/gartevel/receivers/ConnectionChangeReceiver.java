/*
 * Turns connectivity broadcasts into an app broadcast with action NET_CONNECTION_CHANGE whose int
 * extra NET_STATE is NET_CONNECTED or NET_DISCONNECTED, based on the active network's state.
 */
package com.gartevel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver{
    public static final int NET_CONNECTED = 1;
    public static final int NET_DISCONNECTED = -1;
    public static final String NET_STATE = "network_state";
    public static final String NET_CONNECTION_CHANGE = "network_state_change";

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        Intent i = new Intent(NET_CONNECTION_CHANGE);
        // No active network at all is reported as disconnected.
        if(activeNetwork != null){
            // Other states, such as CONNECTING, add no NET_STATE extra, but the intent is still
            // broadcast without it.
            if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                i.putExtra(NET_STATE, NET_CONNECTED);
            } else if (activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                i.putExtra(NET_STATE, NET_DISCONNECTED);
            }
        }else{
            i.putExtra(NET_STATE, NET_DISCONNECTED);
        }

        context.sendBroadcast(i);
    }
}
