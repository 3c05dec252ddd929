/*
 * Gets the device's position, starts the map on it, then turns each camera stop into an address
 * shown on the pin. onStart connects the GoogleApiClient, and onConnected calls locate. locate
 * asks for permission, takes the last known location, or subscribes to updates until a fix
 * arrives, and then startMap loads the map once. onMapReady moves the camera there, and every
 * onCameraIdle starts a RunLocationCode lookup. firstLat and firstLong are shared by the location
 * callbacks, the camera listener and the confirm button. isTaskRunning and lookupPending keep the
 * lookups from overlapping.
 */
package com.garlerex.navDrawer.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityAfterMapServices;
import com.garlerex.navDrawer.Activities.GetAddressForMapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

/**
 * First step of a new order in the drawer UI: the user moves the map under a fixed pin to the
 * place the service is wanted. Every camera stop looks up the address (GetAddressForMapFragment
 * fills userCountry, userCity and userState), and confirming the pin opens ActivityAfterMapServices
 * with that place.
 */
public class OrderMapFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraIdleListener, OnMapReadyCallback {

    /**
     * These are static, so they outlive this fragment and are shared by every instance; nothing in
     * this class clears them.
     */
    public static String userCountry = "", userCity = "", userState = "";

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to locate's request.
     */
    int ACCESS_FINE_LOCATION_CODE = 3310;
    MapView mapView;
    GoogleMap mMap;
    GoogleApiClient mGoogleApiClient;
    InternetConnection conn;
    TextView textView_address;
    TextView info_window_layout;
    ProgressBar progressBar1;
    RelativeLayout marker_layout;
    ImageView brnCurrentLoc;
    /**
     * 0.0 until a location fix or camera stop writes a real position.
     */
    double firstLat = 0.0;
    double firstLong = 0.0;
    String userAddress = "";
    /**
     * True from a lookup's onPreExecute until its onPostExecute; lookupPending marks that a newer
     * camera stop arrived meanwhile.
     */
    boolean isTaskRunning = false;
    boolean lookupPending = false;
    /**
     * Keeps getMapAsync to one call per view, since both locate and onLocationChanged can reach
     * startMap; onDestroyView resets it.
     */
    boolean mapStarted = false;
    /**
     * Passed to GetAddressForMapFragment inside the background lookup.
     */
    Context appContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.order_map_fragment, container, false);
        conn = new InternetConnection(getActivity());
        appContext = getActivity().getApplicationContext();
        mapView = (MapView) v.findViewById(R.id.mapView);
        // MapView needs its own onCreate; the bundle is the one onSaveInstanceState stored under
        // the same key.
        mapView.onCreate(savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null);
        textView_address = (TextView) v.findViewById(R.id.textView_address);
        info_window_layout = (TextView) v.findViewById(R.id.info_window_layout);
        progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
        marker_layout = (RelativeLayout) v.findViewById(R.id.marker_layout);
        brnCurrentLoc = (ImageView) v.findViewById(R.id.brnCurrentLoc);
        // Enabled once the first address lookup has finished.
        marker_layout.setEnabled(false);

        marker_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty userCountry means no country is known yet, so the user gets a try-again
                // toast instead of a next screen without a place.
                if (!userCountry.equals("")) {
                    Intent i = new Intent(getActivity(), ActivityAfterMapServices.class);
                    i.putExtra("latitude", firstLat);
                    i.putExtra("longitude", firstLong);
                    i.putExtra("userCountry", userCountry);
                    i.putExtra("userCity", userCity);
                    i.putExtra("userState", userState);
                    i.putExtra("userAddress", userAddress);
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.map_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        });

        brnCurrentLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // readLastLocation also overwrites firstLat/firstLong; when the animation ends,
                // onCameraIdle looks up the new centre.
                if (mMap != null && readLastLocation()) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(firstLat, firstLong), 17));
                }
            }
        });

        // Built here but connected only in onStart; its onConnected callback is what starts
        // locate.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        return v;
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission counts, although locate only asks for fine.
        return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the last known location into firstLat/firstLong; a zero latitude counts as no fix.
     */
    private boolean readLastLocation() {
        // Before onConnected, and without permission, this is false, so the current-location
        // button does nothing.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || !hasLocationPermission()) {
            return false;
        }
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (location != null && location.getLatitude() != 0.0) {
            firstLat = location.getLatitude();
            firstLong = location.getLongitude();
            return true;
        }
        return false;
    }

    /**
     * Three outcomes: no permission asks for it, a usable last location starts the map at once,
     * otherwise location updates are requested.
     */
    private void locate() {
        if (!hasLocationPermission()) {
            // The answer comes back in onRequestPermissionsResult, which calls locate again when
            // it is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_CODE);
        } else if (readLastLocation()) {
            startMap();
        } else {
            // High accuracy every 100 ms; onLocationChanged takes the first usable fix and
            // unsubscribes.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(100);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
    }

    private void startMap() {
        // The flag is set before getMapAsync, so a second call made before onMapReady is also
        // ignored.
        if (!mapStarted) {
            mapStarted = true;
            mapView.getMapAsync(this);
        }
    }

    private void stopLocationUpdates() {
        try {
            // Called from onStop even when no updates were requested; removal needs a connected
            // client, so it is skipped otherwise, and any exception is only printed.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs on every connect, so each onStart goes through locate again; mapStarted stops the
        // map from being loaded twice.
        locate();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only the spinner is hidden; the map is not started.
        progressBar1.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A zero latitude is ignored here as well, so updates keep coming until a non-zero fix.
        if (location != null && location.getLatitude() != 0.0) {
            firstLat = location.getLatitude();
            firstLong = location.getLongitude();
            // Unsubscribing before startMap means only this one fix is used.
            stopLocationUpdates();
            startMap();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, matching the single permission that locate requests.
        if (requestCode == ACCESS_FINE_LOCATION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locate();
        } else {
            // When permission is refused, the map is never started and the screen stays without a
            // map position.
            progressBar1.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), getResources().getString(R.string.location_permission_string), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // The listener is set before moveCamera, so the first move also ends in onCameraIdle and
        // starts the first address lookup.
        mMap.setOnCameraIdleListener(this);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(firstLat, firstLong), 17));
    }

    @Override
    public void onCameraIdle() {
        // The target is the screen centre under the fixed pin; it replaces the device fix, so
        // confirming sends where the pin is, not where the device is.
        LatLng centerOfTheMap = mMap.getCameraPosition().target;
        firstLat = centerOfTheMap.latitude;
        firstLong = centerOfTheMap.longitude;
        if (conn.haveNetworkConnection()) {
            // Every idle starts a task; onPreExecute folds overlapping ones into one repeat.
            new RunLocationCode().execute(firstLat, firstLong);
        } else {
            // Without a network no lookup runs; only the spinner is hidden and a toast is shown.
            progressBar1.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the address of the map centre away from the main thread and shows it on the pin.
     * A lookup started while another runs is repeated for the latest centre once that one ends.
     */
    private class RunLocationCode extends AsyncTask<Double, Void, String> {

        @Override
        protected void onPreExecute() {
            // Example: a stop at A starts task A. A stop at B before A ends cancels task B here
            // and sets lookupPending. When A ends, it starts one lookup for the current centre, B,
            // and drops A's address.
            if (isTaskRunning) {
                lookupPending = true;
                // Cancelled in onPreExecute, so doInBackground does not run, and AsyncTask never
                // calls onPostExecute for a cancelled task; isTaskRunning stays owned by the
                // running one.
                cancel(true);
            } else {
                isTaskRunning = true;
                info_window_layout.setText(getResources().getString(R.string.connecting_to_server_string));
                // The pin cannot be confirmed while its address is being looked up, so a stale
                // address is not sent.
                marker_layout.setEnabled(false);
                progressBar1.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Double... latLong) {
            // Starts empty: the device Geocoder is tried first, then getLocationFromLatLongAPI
            // only if that gave nothing. An exception is printed and the address found so far is
            // returned.
            String pAddress = "";
            try {
                GetAddressForMapFragment obj = new GetAddressForMapFragment(appContext);
                if (Geocoder.isPresent()) {
                    pAddress = obj.getMyLocationAddress(latLong[0], latLong[1]);
                }
                if (pAddress.equals("")) {
                    pAddress = obj.getLocationFromLatLongAPI(latLong[0], latLong[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pAddress;
        }

        @Override
        protected void onPostExecute(String pAddress) {
            // Cleared before the isAdded check so a detached fragment does not stay blocked for
            // later lookups.
            isTaskRunning = false;
            // getString and the views need the fragment attached, so a result that arrives after
            // detaching is dropped.
            if (!isAdded()) {
                return;
            }
            if (lookupPending) {
                lookupPending = false;
                // Uses the current firstLat/firstLong instead of this task's arguments, so the
                // repeat follows the latest centre; this result is dropped.
                new RunLocationCode().execute(firstLat, firstLong);
                return;
            }
            // Newlines become spaces, so the address is one line in the label and in the extra
            // sent on confirm.
            userAddress = pAddress.replace("\n", " ");
            textView_address.setText(userAddress);
            info_window_layout.setText(getString(R.string.pick_location_string));
            progressBar1.setVisibility(View.INVISIBLE);
            marker_layout.setEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            // Connecting here leads to onConnected and locate each time the fragment starts.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Updates are removed before disconnect because removal is skipped once the client is no
        // longer connected.
        stopLocationUpdates();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView must receive the host lifecycle calls; the same holds for onPause, onDestroy and
        // onLowMemory below.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            mapView.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset so a later view calls getMapAsync on its own new MapView.
        mapStarted = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mapView is null when state is saved before onCreateView has run.
        if (mapView != null) {
            Bundle mapViewSaveState = new Bundle();
            mapView.onSaveInstanceState(mapViewSaveState);
            // This key is read back in onCreateView.
            outState.putBundle("mapViewSaveState", mapViewSaveState);
        }
    }
}
