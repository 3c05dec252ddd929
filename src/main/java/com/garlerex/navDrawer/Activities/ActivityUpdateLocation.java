package com.garlerex.navDrawer.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.GPSTracker;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.navDrawer.Services.UpdateLocationGetAddress;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

/**
 * Drawer UI screen where a signed-in user places the account's location on the map. The map opens
 * on the "lat" and "long" extras (the device position when they are missing), and the address of
 * the map centre is looked up after each move; UpdateLocationGetAddress also stores country, city
 * and state in the statics below and in AppUtility. Next carries the picked location, with the
 * profile extras this screen got ("CommingFrom" is "edit" or "gopro"), on to
 * ActivityUpgradeCategories, whose service screen posts the profile.
 */
public class ActivityUpdateLocation extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    public static String countryCode = "", cityName = "", stateString = "";

    private GoogleMap mMap;
    private MapView mapView;
    private TextView textView_address;
    private Button btn_OK;
    private CoordinatorLayout coordinatorLayout;
    private AppUtility appUtility;
    private InternetConnection conn;
    private double pickedLat = 0.0, pickedLong = 0.0;
    private String pickedAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_location);
        appUtility = new AppUtility();
        conn = new InternetConnection(this);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        btn_OK = (Button) findViewById(R.id.btn_OK);
        textView_address = (TextView) findViewById(R.id.textView_address);
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.update_location_toolbar);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.update_location_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        try {
            pickedLat = Double.parseDouble(getIntent().getStringExtra("lat"));
            pickedLong = Double.parseDouble(getIntent().getStringExtra("long"));
        } catch (Exception e) {
            pickedLat = 0.0;
            pickedLong = 0.0;
        }
        if (pickedLat == 0.0 && pickedLong == 0.0) {
            GPSTracker gps = new GPSTracker(this);
            if (gps.canGetLocation()) {
                pickedLat = gps.getLatitude();
                pickedLong = gps.getLongitude();
            }
        }

        btn_OK.setEnabled(false);
        btn_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOK();
            }
        });

        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraIdleListener(this);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickedLat, pickedLong), 17));

        ImageView brnCurrentLoc = (ImageView) findViewById(R.id.brnCurrentLoc);
        brnCurrentLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GPSTracker gps = new GPSTracker(ActivityUpdateLocation.this);
                if (gps.canGetLocation()) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(gps.getLatitude(), gps.getLongitude()), 17));
                }
            }
        });
    }

    @Override
    public void onCameraIdle() {
        LatLng target = mMap.getCameraPosition().target;
        pickedLat = target.latitude;
        pickedLong = target.longitude;
        btn_OK.setEnabled(false);
        if (conn.haveNetworkConnection()) {
            new GetAddressTask().execute(pickedLat, pickedLong);
        } else {
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
        }
    }

    private class GetAddressTask extends AsyncTask<Double, Void, String> {
        private double lat, lng;

        @Override
        protected String doInBackground(Double... params) {
            lat = params[0];
            lng = params[1];
            UpdateLocationGetAddress lookup = new UpdateLocationGetAddress(getApplicationContext());
            String address = lookup.getMyLocationAddress(lat, lng);
            if (address.equals("")) {
                try {
                    address = lookup.getLocationFromLatLong(lat, lng);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return address;
        }

        @Override
        protected void onPostExecute(String address) {
            // A lookup that finishes after the map moved on is dropped.
            if (lat != pickedLat || lng != pickedLong) {
                return;
            }
            pickedAddress = address == null ? "" : address.replace("\n", " ").trim();
            if (pickedAddress.isEmpty()) {
                textView_address.setText(R.string.map_try_again);
            } else {
                textView_address.setText(pickedAddress);
                btn_OK.setEnabled(true);
            }
        }
    }

    private void onClickOK() {
        Intent intent = new Intent(getApplicationContext(), ActivityUpgradeCategories.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.putExtra("lat", String.valueOf(pickedLat));
        intent.putExtra("long", String.valueOf(pickedLong));
        intent.putExtra("Address", pickedAddress);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mapView.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle mapViewSaveState = new Bundle();
        mapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
    }
}
