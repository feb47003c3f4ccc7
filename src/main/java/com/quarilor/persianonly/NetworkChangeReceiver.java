/*
 * Turns a connectivity change into one app broadcast: CONNECTED_WIFI, CONNECTED_MOBILE or
 * CONNECTED_NOT, based on the current Wi-Fi and mobile network state.
 */
package com.quarilor.persianonly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        int wifiConnected = 0;
        int mobileConnected = 0;
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either lookup can return null, and a null network is treated as disconnected.
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNw = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected())
        {
            wifiConnected = 1;
        }
        if (mobileNw != null && mobileNw.isConnected())
        {
            mobileConnected = 1;
        }

        // Wi-Fi takes priority, so with both networks up only CONNECTED_WIFI is sent. With neither
        // up, CONNECTED_NOT is sent.
        if (wifiConnected ==1)  context.sendBroadcast(new Intent("CONNECTED_WIFI"));
       else if (mobileConnected==1) context.sendBroadcast(new Intent("CONNECTED_MOBILE"));
       else context.sendBroadcast(new Intent("CONNECTED_NOT"));

    }


}
