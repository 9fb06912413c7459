/*
 * Reacts to network-change broadcasts by logging the active network state and then handing off to
 * Utils.onNetworkChanged in every case.
 */
package com.RaltaTro.Megadede.Servicios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.RaltaTro.Megadede.Utils;

public class WifiReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        Log.d( "P-Log", "Broadcast receieved" );

        // Both branches only log; the handoff below runs either way.
        if (activeNetInfo == null) {
            Log.d( "P-Log", "Unknown network state" );

        } else {
            Log.d( "P-Log-Network", "Disconnected from WIFI" );
        }
        Utils.onNetworkChanged(context);
    }
}
