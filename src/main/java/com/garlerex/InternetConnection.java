package com.garlerex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a usable Wi-Fi or mobile data connection.
 */
public class InternetConnection {

    private Context context;

    public InternetConnection(Context context) {
        this.context = context;
    }

    /**
     * True when a Wi-Fi or mobile network is connected.
     */
    public boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()
                && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE)) {
            return true;
        }
        return false;
    }
}
