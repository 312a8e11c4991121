package com.example.testemail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try // Starting sevice on boot
        {
            Intent inst = new Intent(context, BgSenderService.class);
            // Any exception from startService is caught and logged, so boot delivery never
            // crashes the app.
            context.startService(inst);
        } catch (Throwable se) {
            Log.e("RebootReceiver", "service not started " + se.toString());
        }
    }

}
