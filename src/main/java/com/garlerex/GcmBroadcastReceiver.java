package com.garlerex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM push messages and hands each one to GcmMessageHandlerIntentService while holding
 * a wake lock, which the service releases through completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmMessageHandlerIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
