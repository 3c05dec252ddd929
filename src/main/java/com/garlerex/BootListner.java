/*
 * On each received broadcast, sets AppUtility's boot flag and stores the delivered Context in
 * AppUtility.mContext.
 */
package com.garlerex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootListner extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtility.IsBootListner=true;
        AppUtility.mContext=context;
    }
}
