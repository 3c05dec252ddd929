/*
 * Control runs from onCreate, which settles the start coordinates and asks for the map, to
 * onMapReady, whose first camera move triggers onCameraChange. Each camera change disables OK and
 * starts a GetAddressTask. Only a task whose coordinates still match the latest pick may show its
 * address and enable OK again. onClickOK then forwards the latest coordinates and address.
 */
package com.garlerex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlerex.services.GetAddressAccountLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Lets a signed-in user place the account's location on the map: the map opens on the "lat" and
 * "long" extras (the device position when they are missing), and the address of the map center
 * is looked up after each move. The geocoder lookup also stores country, city and state in the
 * statics below and in AppUtility. OK carries the picked location, with the profile extras this
 * screen got, on to BusinessRegistrationSelectionActivity, whose service screens post the
 * profile; "CommingFrom" is "edit" or "gopro".
 */
public class AccountLocationMap extends FragmentActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraChangeListener {

    /**
     * Static, so the values outlive this screen and hold whatever the last lookup wrote.
     */
    public static String countryCode = "", cityName = "", stateString = "";

    private GoogleMap mMap;
    private TextView textView_address;
    private Button btn_OK;
    /**
     * 0,0 marks "no position" in onCreate, so a start at exactly 0,0 falls back to the device
     * position.
     */
    private double pickedLat = 0.0, pickedLong = 0.0;
    /**
     * Address last shown for the current pick; onClickOK sends it as "Address".
     */
    private String pickedAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_location_test);
        btn_OK = (Button) findViewById(R.id.btn_OK);
        textView_address = (TextView) findViewById(R.id.textView_address);
        TextView top_text = (TextView) findViewById(R.id.formultiactivities);
        top_text.setText(R.string.account_location_title);

        try {
            // A missing extra makes parseDouble(null) throw, and a non-numeric one throws too;
            // both cases fall back to 0,0.
            pickedLat = Double.parseDouble(getIntent().getStringExtra("lat"));
            pickedLong = Double.parseDouble(getIntent().getStringExtra("long"));
        } catch (Exception e) {
            pickedLat = 0.0;
            pickedLong = 0.0;
        }
        // If no provider is enabled either, the map opens at 0,0.
        if (pickedLat == 0.0 && pickedLong == 0.0) {
            GPSTracker gps = new GPSTracker(this);
            if (gps.canGetLocation()) {
                pickedLat = gps.getLatitude();
                pickedLong = gps.getLongitude();
            }
        }

        // Stays disabled until an address for the current map center has been found.
        btn_OK.setEnabled(false);
        btn_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOK();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraChangeListener(this);
        // This move fires onCameraChange, which starts the first address lookup.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(pickedLat, pickedLong)));

        ImageView brnCurrentLoc = (ImageView) findViewById(R.id.brnCurrentLoc);
        brnCurrentLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new tracker on each tap reads a fresh position; the animated move then
                // triggers a new lookup through onCameraChange.
                GPSTracker gps = new GPSTracker(AccountLocationMap.this);
                if (gps.canGetLocation()) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(
                            new LatLng(gps.getLatitude(), gps.getLongitude())));
                }
            }
        });
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        pickedLat = cameraPosition.target.latitude;
        pickedLong = cameraPosition.target.longitude;
        // Disabled at once so the old address cannot be sent with the new coordinates.
        btn_OK.setEnabled(false);
        new GetAddressTask().execute(pickedLat, pickedLong);
    }

    private class GetAddressTask extends AsyncTask<Double, Void, String> {
        /**
         * The coordinates this task looked up, compared on the main thread with the latest pick.
         */
        private double lat, lng;

        @Override
        protected String doInBackground(Double... params) {
            lat = params[0];
            lng = params[1];
            return new GetAddressAccountLocation(AccountLocationMap.this).getMyLocationAddress(lat, lng);
        }

        @Override
        protected void onPostExecute(String address) {
            // A lookup that finishes after the map moved on is dropped.
            if (lat != pickedLat || lng != pickedLong) {
                return;
            }
            // Line breaks become spaces, so "12 Main St\nSpringfield" is shown as "12 Main St
            // Springfield".
            pickedAddress = address.replace("\n", " ").trim();
            // With no address the button stays disabled, so no pick without an address can be
            // sent.
            if (pickedAddress.isEmpty()) {
                textView_address.setText(R.string.account_location_no_address);
            } else {
                textView_address.setText(pickedAddress);
                btn_OK.setEnabled(true);
            }
        }
    }

    private void onClickOK() {
        Intent extras = getIntent();
        Intent intent = new Intent(getApplicationContext(), BusinessRegistrationSelectionActivity.class);
        if (extras.getExtras() != null) {
            // All incoming extras are copied first; the lines below then overwrite "lat", "long"
            // and "Address" under the same keys.
            intent.putExtras(extras.getExtras());
        }
        // Sent as strings, the same form onCreate parses, so the picked location survives a round
        // trip through this screen.
        intent.putExtra("lat", String.valueOf(pickedLat));
        intent.putExtra("long", String.valueOf(pickedLong));
        intent.putExtra("Address", pickedAddress);
        startActivity(intent);
    }

    public void onClickBackArrow(View v) {
        onBackPressed();
    }
}
