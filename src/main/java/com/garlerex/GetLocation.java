/*
 * Reads the device's current position once, at construction, through GPSTracker, then
 * reverse-geocodes it with the default locale into a country code, city and state. The results are
 * kept in fields for the getters and also copied into AppUtility's static location fields, with
 * empty strings for parts the address lacks.
 */
package com.garlerex;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

public class GetLocation {
    private Context mContext;
    private Geocoder geocoder;
    String mCity;
    String mState;
    String mCountry;
    Double mLatitiude;
    Double mLongitude;
    GPSTracker gpsLocation;

    public GetLocation(Context context) {
        gpsLocation = new GPSTracker(context);
        mContext = context;
        geocoder = new Geocoder(context, Locale.getDefault());
        getCityStateCountry();
    }

    public String getCity() {
        return mCity;
    }


    public String getState() {
        return mState;
    }


    public String getCountry() {
        return mCountry;
    }


    /**
     * String.valueOf on a null Double returns "null", so this gives "null" when no position was
     * read.
     */
    public String getLatitude() {
        String lat = String.valueOf(mLatitiude);
        return lat;
    }


    public String getLongitude() {
        String lon = String.valueOf(mLongitude);
        return lon;
    }

    private void getLatandLong() {
    }

    private void getCityStateCountry() {
        try {
            if (gpsLocation.canGetLocation()) {
                //Getting latitude of the current location
                mLatitiude = gpsLocation.getLatitude();
                //Getting longitude of the current location
                mLongitude = gpsLocation.getLongitude();
                // Requests at most one address for the point.
                List<Address> addresses = geocoder.getFromLocation(mLatitiude, mLongitude, 1);

                if (addresses.size() > 0) {

                    mCountry = addresses.get(0).getCountryCode();
                    if (mCountry != null) {
                        AppUtility.location_Country = mCountry;
                    } else {
                        AppUtility.location_Country = "";
                    }
                    mCity = addresses.get(0).getLocality();
                    if (mCity != null) {
                        AppUtility.location_City = mCity;
                    } else {
                        AppUtility.location_City = "";
                    }
                    mState = addresses.get(0).getAdminArea();
                    if (mState != null) {
                        AppUtility.location_State = mState;
                    } else {
                        AppUtility.location_State = "";
                    }
                } else {
                    // With no address found, the fields become "0" or 0.0, and AppUtility's
                    // location fields keep their previous values.
                    mCountry = "0";
                    mCity = "0";
                    mState = "0";
                    mLatitiude = 0.0;
                    mLongitude = 0.0;
                }

            }
        } catch (Exception e) {
            // Any exception from GPS or the geocoder ends the lookup silently, keeping whatever
            // fields were already set.
            return;
        }
    }

}
