package com.garlerex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.garlerex.navDrawer.NotificationHandler;

/**
 * Hands each push message to the drawer UI's NotificationHandler while holding a wake lock,
 * which the handler releases through completeWakefulIntent.
 */
public class NotificationReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                NotificationHandler.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
