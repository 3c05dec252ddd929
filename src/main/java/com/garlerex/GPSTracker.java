/*
 * The constructor does all the work: getLocation checks which providers are enabled, registers for
 * updates, reads the last known fixes and unregisters in finally. The getters only return the
 * stored values, which stay 0.0 when no fix was known.
 */
package com.garlerex;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Takes the device position from Android's LocationManager, GPS first and the network provider
 * otherwise. The position is read once when the tracker is made, as its callers read it only then,
 * and the tracker takes itself off the providers again. canGetLocation is false when no provider is
 * enabled.
 */
public class GPSTracker implements LocationListener {

    /**
     * 60,000 ms between updates; it applies only while registered, which ends within the same
     * getLocation call.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    /**
     * Minimum movement in metres before an update is sent.
     */
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context mContext;
    private LocationManager locationManager;
    /**
     * True once either provider is enabled, even when neither has a last known fix, in which case
     * the coordinates stay 0.0.
     */
    private boolean canGetLocation = false;
    private double latitude = 0.0;
    private double longitude = 0.0;

    public GPSTracker(Context context) {
        mContext = context;
        getLocation();
    }

    private void getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isGPSEnabled && !isNetworkEnabled) {
                return;
            }
            canGetLocation = true;
            // Network is read before GPS, so a GPS fix, when there is one, overwrites the network
            // fix.
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
        } catch (SecurityException e) {
            // A missing location permission is reported as no location.
            canGetLocation = false;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return, so the tracker never stays
            // registered.
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }
    }

    private void setLocation(Location newLocation) {
        // A null fix leaves the earlier coordinates in place.
        if (newLocation != null) {
            latitude = newLocation.getLatitude();
            longitude = newLocation.getLongitude();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        setLocation(newLocation);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
