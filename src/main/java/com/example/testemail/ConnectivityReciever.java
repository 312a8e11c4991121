/*
 * Broadcast receiver whose onReceive is empty, so any broadcast it receives does nothing.
 */
package com.example.testemail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
