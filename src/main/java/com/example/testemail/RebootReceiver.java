package com.example.testemail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try // Starting sevice on boot
        {
            Intent inst = new Intent(context, BgSenderService.class);
            // Any exception from startService is caught and dropped, so boot delivery never
            // crashes the app.
            context.startService(inst);
        } catch (Throwable se) {
        }
    }

}
