/*
 * Shows a map where the user picks a location and sees nearby suppliers. After the Play services
 * client connects, the activity checks location settings and permission and gets a device fix:
 * first the last known location, then live updates every 100 ms, then a retry after 6 seconds.
 * Only then does it ask the map fragment for the map. Each camera move stores the map center in
 * firstLat/firstLong and starts a background address lookup. Its result fills the address field
 * and unlocks the order button; on the first lookup, or when the center nears the edge of a 40 km
 * circle, it also fetches suppliers from the web service and draws them as markers. The order
 * button passes the center, the address and the static country, city and state fields to
 * ActivityOrderServices.
 */
package com.garlerex.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;
import com.garlerex.IleadBegin;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.adapter.MarkerModel;
import com.garlerex.services.GetAddressFromLatLong;
import com.garlerex.services.WebRequest;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the client's connection and failure callback, the fused location
 * listener, the map-ready callback and the camera and marker listener, so `this` is what each
 * registration below passes.
 */
public class BusinessLocationMap extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {

    /**
     * Bundle key that carries the Play services error code from showErrorDialog into
     * ErrorDialogFragment.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Request code for the place search screen; onActivityResult matches it together with
     * RESULT_OK to move the camera to the chosen place.
     */
    private static final int REQUEST_CODE_AUTOCOMPLETE = 1;
    /**
     * Used both for Play services connection resolution and for the location-settings dialog, so
     * onActivityResult handles both in one branch: RESULT_OK starts waiting for a fix,
     * RESULT_CANCELED closes the screen.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Static handle to the order button area; it stays disabled from onCreate and from the start
     * of each address lookup until that lookup's result arrives.
     */
    public static LinearLayout marker_layout;
    /**
     * Location strings attached to the order intent; an empty userCountry blocks both the supplier
     * fetch and opening the order screen.
     */
    public static String userCountry = "", userCity = "", userState = "";
    /**
     * Supplier list from the latest successful fetch; cleared and refilled only on a 202 response,
     * and static, so its contents outlive a single instance of this screen.
     */
    public static ArrayList<MarkerModel> markersArray = new ArrayList<MarkerModel>();
    ImageView brnCurrentLoc;
    Button btn_OK;
    /**
     * Map center from the latest camera change; the address task and the supplier task's URL
     * initializer both read it, so it must be set before either task is created.
     */
    LatLng centerOfTheMap;
    InternetConnection conn;
    TextView info_window_layout;
    /**
     * Device fix from the fused provider; while it is null, onLocationChanged may still trigger
     * map loading, and once set, live updates are ignored.
     */
    Location lastKnowLocation;
    SupportMapFragment mapFragment;
    TextView nearby_services_count;
    FrameLayout pickLocation;
    ProgressBar progressBar1;
    ProgressDialog progressDialog;
    /**
     * Set when a fetched supplier's id matches the signed-in user id, in which case that supplier
     * gets no marker.
     */
    boolean isMyId = false;
    ImageView searchImage;
    private Circle mCircle;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private GoogleMap mMap;
    Marker mMarker;
    TextView textView_address;
    /**
     * Blocks a second connection-failure resolution while one is running; cleared in
     * onActivityResult or when the error dialog is dismissed.
     */
    private boolean mResolvingError = false;
    /**
     * Final so it can serve as a case label in onRequestPermissionsResult; every permission
     * request in this class uses this code.
     */
    final int ACCESS_FINE_LOCATION_CODE = 3310;
    int ACCESS_COARSE_LOCATION_CODE = 3410;
    /**
     * firstLat and firstLong first hold the device fix that centres the map, then the map center
     * after each camera change. A latitude of exactly 0.0 counts as no fix everywhere in this
     * class.
     */
    double firstLat = 0.0;
    /**
     * Set when the user agrees to open app settings after a permanent denial; after that, the
     * settings check never asks for permission again and reads the last location only if a
     * permission is held.
     */
    boolean isDenied = false;
    double firstLong = 0.0;
    /**
     * Set at the end of onMapReady; the next completed address lookup fetches suppliers
     * unconditionally, and the flag is cleared only once userCountry is non-empty and that fetch
     * has started.
     */
    boolean firstVisitOfMap = false;
    /**
     * True while a fetch started because the center neared the circle's edge; if that fetch yields
     * no suppliers, isOutSideCircleCall still recentres the circle so that small pans don't
     * refetch.
     */
    boolean isFromOutSideCircleCall = false;
    /**
     * Guards against overlapping address lookups: a lookup created while this is true cancels
     * itself in onPreExecute.
     */
    boolean isTaskRunning = false;
    /**
     * Single-line form of the latest looked-up address, sent with the order intent.
     */
    String userAddress = "";

    /**
     * Shows the standard Play services error dialog for a code passed in its arguments and tells
     * the hosting activity when it closes. It assumes the host is BusinessLocationMap, because
     * onDismiss casts to it.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Passing REQUEST_RESOLVE_ERROR sends any resolution result the dialog starts back to
            // onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        /**
         * Clearing mResolvingError here lets the next connection failure be handled again.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((BusinessLocationMap) getActivity()).onDialogDismissed();
        }
    }

    /**
     * Binds the views, creates the network checker and a shared progress dialog, and builds, but
     * does not connect, the Google API client; onStart connects it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(com.garlerex.R.layout.business_location_test);

        btn_OK = (Button) findViewById(com.garlerex.R.id.btn_OK);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(com.garlerex.R.id.map);

        progressBar1 = (ProgressBar) findViewById(com.garlerex.R.id.progressBar1);
        pickLocation = (FrameLayout) findViewById(com.garlerex.R.id.locationMarker);
        // Assigned to the static field, so the async tasks and the map click handler reach the
        // current screen's view.
        marker_layout = (LinearLayout) findViewById(com.garlerex.R.id.marker_layout);

        brnCurrentLoc = (ImageView) findViewById(com.garlerex.R.id.brnCurrentLoc);
        textView_address = (TextView) findViewById(com.garlerex.R.id.textView_address);
        TextView top_text = (TextView) findViewById(com.garlerex.R.id.formultiactivities);

        info_window_layout = (TextView) findViewById(com.garlerex.R.id.info_window_layout);
        nearby_services_count = (TextView) findViewById(com.garlerex.R.id.nearby_services_count);
        searchImage = (ImageView) findViewById(com.garlerex.R.id.image_round);

        conn = new InternetConnection(getApplicationContext());
        // This dialog is dismissed by several paths (map ready, marker creation, fetch results);
        // onActivityResult and the permission handler replace it with a new one.
        progressDialog = new ProgressDialog(this);
        // Disable click listener
        marker_layout.setEnabled(false);
        // google analytics
        AppUtility.sendAnalytics(this.getApplication(), "Category : Activity", "Action : onCreate",
                "Label : VendorsMapScreen, ActionBarActivity, onCreate");
        // A signed-out user is one whose user id or email is empty; for them the title becomes a
        // sign-in link that opens IleadBegin.
        if (AppUtility.userid.equals("") || AppUtility.emailET.equals("")) {
            top_text.setText(getResources().getString(com.garlerex.R.string.tap_to_sigin));
            top_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent mIntent = new Intent(BusinessLocationMap.this,
                            IleadBegin.class);
                    startActivity(mIntent);
                }
            });

        } else {
            top_text.setText(getResources().getString(com.garlerex.R.string.main_map_title));
        }

        // create an instance of GoogleApiClient
        buildGoogleApiClient();
    }


    /**
     * Runs after getMapAsync. It places a transparent marker at the fix, turns on the blue
     * location dot, centres the camera at zoom 17, registers listeners and button handlers, and
     * stops the live updates. getMapAsync is called from several places, so this can run more than
     * once. Any exception, including one from setMyLocationEnabled, jumps to the catch and skips
     * the rest of the setup.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mMap = googleMap;
            LatLng userLocation = new LatLng(firstLat,
                    firstLong);

            // The marker uses a transparent icon, so only its info window (titled "My Location" by
            // the adapter in createMarker) is visible.
            mMarker = mMap.addMarker(new MarkerOptions().position(userLocation)
                    .visible(true)
                    .icon(BitmapDescriptorFactory.fromResource(com.garlerex.R.drawable.marker_transperent)));

            // The built-in location button is hidden; brnCurrentLoc below provides the same
            // recentring.
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(true);

            // moveCamera jumps to the fix at the current zoom, and animateCamera then zooms to 17.
            // The resulting camera change runs onCameraChange, which starts the first address
            // lookup.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(userLocation));

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(userLocation).zoom(17f).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // onMarkerClick and onCameraChange on this activity now receive map events.
            mMap.setOnMarkerClickListener(this);
            mMap.setOnCameraChangeListener(this);

            brnCurrentLoc.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Recentres on the last known fix when the client is connected. On API 23+
                    // without a location permission it requests the permission instead and falls
                    // through with the previously stored lastKnowLocation, if any.
                    if (mGoogleApiClient.isConnected()) {
                        if (Build.VERSION.SDK_INT > 22) {
                            if (ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(BusinessLocationMap.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        ACCESS_FINE_LOCATION_CODE);
                            } else {
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                                        mGoogleApiClient);
                            }
                        } else {
                            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                                    mGoogleApiClient);
                        }
                        // Recentring moves the camera, so onCameraChange then replaces
                        // firstLat/firstLong with the map center and starts a new lookup.
                        if (lastKnowLocation != null) {
                            firstLat = lastKnowLocation.getLatitude();
                            firstLong = lastKnowLocation.getLongitude();
                            if (firstLat != 0) {
                                // For zooming to my location
                                LatLng currentLocation = new LatLng(firstLat,
                                        firstLong);
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(currentLocation).zoom(17f).build();

                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            }

                        }
                    }
                }
            });
            searchImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Open the place search
                    openAutocompleteActivity();
                }
            });

            textView_address.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Open the place search
                    openAutocompleteActivity();
                }
            });

            // Opens the order screen with the current map center and address. The handler is set
            // here, but the view is enabled only after an address lookup finishes.
            marker_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    Intent i = new Intent(BusinessLocationMap.this, ActivityOrderServices.class);
                    i.putExtra("latitude", firstLat);
                    i.putExtra("longitude", firstLong);
                    i.putExtra("userCountry", userCountry);
                    i.putExtra("userCity", userCity);
                    i.putExtra("userState", userState);
                    i.putExtra("userAddress", userAddress);

                    // Without a country the order screen isn't started, and a try-again message is
                    // shown instead.
                    if (!userCountry.equals("")) {
                        startActivity(i);
                    } else {
                        // Something went wrong, get the geographic coordinates again.
                        Toast.makeText(BusinessLocationMap.this, getResources().getString(R.string.map_try_again), Toast.LENGTH_SHORT).show();
                    }
                }
            });


            // Dismisses the "Getting your location..." dialog shown while waiting for a fix.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Makes the first completed address lookup fetch suppliers without the circle-distance
            // test.
            firstVisitOfMap = true;
            // Live updates are only needed to get the first fix; once the map is up they are
            // removed.
            stopLocationUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returning true consumes the click, so the map doesn't centre on the marker. Centring would
     * fire onCameraChange and start a new address lookup; instead, only the info window is opened.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    /**
     * Runs for every camera movement, including animations. The new center becomes
     * firstLat/firstLong, and an address lookup starts if the network is available; otherwise the
     * spinner is hidden and a toast is shown.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // on move of the map, find the address of the new center
        // and get the nearby services count
        centerOfTheMap = mMap.getCameraPosition().target;

        firstLat = centerOfTheMap.latitude;
        firstLong = centerOfTheMap.longitude;
        if (conn.haveNetworkConnection()) {
            new RunLocationCode().execute("");
        } else {
            progressBar1.setVisibility(View.INVISIBLE);
            Toast.makeText(BusinessLocationMap.this,
                    getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After a fetch that yields no suppliers, moves the circle to the current center if the fetch
     * was an edge-triggered one. For example, a pan of 12 km that returns nothing still recentres
     * the circle, so the next 1 km pan stays inside the 10 km trigger zone and causes no fetch.
     */
    private void isOutSideCircleCall() {
        try {
            if (isFromOutSideCircleCall) {
                mCircle.remove();
                isFromOutSideCircleCall = false;
                // The same 40 km radius as the circle drawn after a successful fetch, with a
                // transparent outline and zero width.
                double radiusInMeters = 40000;
                int strokeColor = Color.parseColor("#00000000"); //transparent outline
                LatLng position = new LatLng(centerOfTheMap.latitude, centerOfTheMap.longitude);
                CircleOptions circleOptions = new CircleOptions()
                        .center(position) //set center
                        .radius(radiusInMeters) //set radius in meters
                        .strokeColor(strokeColor)
                        .strokeWidth(0);

                mCircle = mMap.addCircle(circleOptions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reverse-geocodes centerOfTheMap off the main thread. On the main thread it then updates the
     * address text, enables the order button and decides whether to fetch suppliers.
     */
    public class RunLocationCode extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {

            // A task cancelled here doesn't reach onPostExecute; AsyncTask calls onCancelled
            // instead, so a camera change during a running lookup is dropped rather than queued.
            if (isTaskRunning) {
                this.cancel(true);
            } else {
                info_window_layout.setText(getResources().getString(R.string.connecting_to_server_string));
                // Disable click listener
                marker_layout.setEnabled(false);
                progressBar1.setVisibility(View.VISIBLE);
                isTaskRunning = true;
            }
        }

        /**
         * Tries the platform Geocoder first and falls back to the HTTP lookup when the Geocoder is
         * absent or returns null or empty. An exception leaves the result as the empty string.
         */
        @Override
        protected String doInBackground(String... urls) {
            // For finding address of given latitude and longitude
            String pAddress = "";
            try {
                GetAddressFromLatLong obj = new GetAddressFromLatLong(BusinessLocationMap.this);
                Geocoder coder = new Geocoder(BusinessLocationMap.this, Locale.getDefault());
                if (Geocoder.isPresent()) {
                    // address from geocoder
                    pAddress = obj.getMyLocationAddress(centerOfTheMap.latitude, centerOfTheMap.longitude);
                    if (pAddress == null || pAddress.equals("")) {
                        // get address from Http request
                        pAddress = obj.getLocationFromLatLongAPI(centerOfTheMap.latitude, centerOfTheMap.longitude);
                    }
                } else {
                    // get address from Http request
                    pAddress = obj.getLocationFromLatLongAPI(centerOfTheMap.latitude, centerOfTheMap.longitude);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty string is still applied in onPostExecute; it clears the address field and
            // userAddress.
            return pAddress;
        }

        /**
         * Applies the address and then fetches suppliers in one of two cases: the first lookup
         * after the map loads, or a center that has moved far enough from the current circle. Both
         * need a non-empty userCountry.
         */
        @Override
        protected void onPostExecute(String pAddress) {
            try {
                // filling autocomplete place holder field with the new address
                textView_address.setText(pAddress.replace("\n", " "));
                userAddress = pAddress.replace("\n", " ");

                // setting text at "info_window_layout" to search
                info_window_layout.setText(getResources().getString(R.string.business_location_map_button_text));
                progressBar1.setVisibility(View.INVISIBLE);

                // Enable click listener
                marker_layout.setEnabled(true);

                //  get Service of My Location from server
                if (firstVisitOfMap) {
                    // If userCountry is still empty, firstVisitOfMap stays true, so the next
                    // completed lookup tries the first fetch again.
                    if (!userCountry.equals("")) {
                        new GetServiceVendorLatLongs().execute("");

                        firstVisitOfMap = false;
                    }
                } else {
                    try {
                        // distanceBetween writes the distance in metres into element 0; a length
                        // of 2 also leaves room for the initial bearing it writes into element 1.
                        float[] distance = new float[2];
                        if (mCircle != null) {
                            Location.distanceBetween(centerOfTheMap.latitude, centerOfTheMap.longitude,
                                    mCircle.getCenter().latitude, mCircle.getCenter().longitude, distance);

                            // With the 40,000 m radius, the threshold is 40,000 − 30,000 = 10,000
                            // m: a center 12 km from the circle's center refetches, and one 8 km
                            // away doesn't. Before the first successful fetch mCircle is null, so
                            // no refetch happens here.
                            if (distance[0] >= mCircle.getRadius() - 30000) {
                                if (!userCountry.equals("")) {

                                    isFromOutSideCircleCall = true;
                                    new GetServiceVendorLatLongs().execute("");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The next camera change may now start a new lookup.
                isTaskRunning = false;
            } catch (Exception e) {
                // Restores the button text and hides the spinner; the order button keeps whatever
                // enabled state it had reached.
                info_window_layout.setText(getResources().getString(R.string.business_location_map_button_text));
                progressBar1.setVisibility(View.INVISIBLE);
                e.printStackTrace();

            }

        }
    }

    /**
     * Adds one azure supplier marker with a snippet of category plus distance, formatted via
     * AppUtility.convertToTwoDecimal. For example, a distance of 3.14159 with category "Plumbing"
     * would give "Plumbing\n3.14 Km" if that helper rounds to two places. It also dismisses any
     * progress dialog and installs the shared info-window adapter. The address argument isn't used
     * in the marker.
     */
    protected void createMarker(double distance, String title, double lati, double longi, String address, String category) {
        String strDistance = AppUtility.convertToTwoDecimal(distance + "");
        mMap.addMarker(new MarkerOptions().position(new LatLng(lati, longi))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                .title(title)
                .snippet(category + "\n" + strDistance + " Km"));
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same adapter is installed on every call. Returning null from getInfoWindow keeps the
        // default frame and puts getInfoContents' view inside it.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            public View getInfoWindow(Marker marker) {
                return null;
            }

            public View getInfoContents(Marker marker) {

                View v = getLayoutInflater().inflate(com.garlerex.R.layout.infowindowlayout, null);
                LatLng latLng = marker.getPosition();
                TextView tvName = (TextView) v.findViewById(com.garlerex.R.id.tv_name);
                TextView tvAddress = (TextView) v.findViewById(com.garlerex.R.id.tv_address);
                // Exact comparison with the stored center: only a marker placed exactly at
                // firstLat/firstLong is labelled "My Location" with no snippet.
                if (latLng.latitude == firstLat && latLng.longitude == firstLong) {
                    tvName.setText("My Location");
                    tvAddress.setText("");
                } else {
                    tvName.setText(marker.getTitle());
                    tvAddress.setText(marker.getSnippet());
                }

                return v;

            }
        });
    }


    /**
     * Fetches up to 500 suppliers within 20 km of the map center for the user's country. On
     * success it replaces all markers and redraws the 40 km circle around the center; on any
     * failure it shows a count of 0 and lets isOutSideCircleCall recentre the circle.
     */
    private class GetServiceVendorLatLongs extends AsyncTask<String, Void, String> {

        /**
         * Built when the task object is constructed, so it captures the center and userCountry at
         * that moment; later camera moves don't change this request.
         */
        String url = AppUtility.webServiceUrl
                + "/api/ResponseService/GetNearBySupplier?pConsumerLatitude="
                + centerOfTheMap.latitude
                + "&pConsumerLongitude="
                + centerOfTheMap.longitude + "&pRadiusKM=20&pCountry="+ userCountry + "&pPageIndex=1&pPageSize=500";
        WebRequest webreq = new WebRequest();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage("Loading services...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // WebRequest is expected to return the body, "Timed out", or null or empty, and to
            // record the HTTP status in responseCode, which onPostExecute reads.
            String jsonStr = webreq.makeWebServiceCall(url, WebRequest.GET);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // No body: zero suppliers; existing markers are left on the map.
            if (result == null || result.equals("")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                nearby_services_count.setText("0");
                isOutSideCircleCall();
            } else if (result.equals("Timed out")) {
                // A timeout is handled like an empty result, plus a toast.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(BusinessLocationMap.this, "Connection timed out",
                        Toast.LENGTH_SHORT).show();
                nearby_services_count.setText("0");
                isOutSideCircleCall();
            } else {
                // response is something else
                try {
                    // The body is parsed as a JSON array before the status is checked, so a
                    // non-array body of any status ends in the JSONException branch.
                    JSONArray jArray = new JSONArray(result);

                    // 202 is the only status that replaces what is drawn: the old circle and every
                    // map overlay, including the transparent center marker, are removed before the
                    // new markers are added.
                    if (webreq.responseCode == 202) {

                    /*remove the old markers and circle*/
                        if (mCircle != null)
                            mCircle.remove();
                        if (mMap != null)
                            mMap.clear();
                        // The static list is rebuilt from this response only.
                        markersArray.clear();

                        for (int i = 0; i < jArray.length(); i++) {
                            MarkerModel model = new MarkerModel();
                            JSONObject jObject = jArray.getJSONObject(i);

                            model.setLatitude(jObject.getDouble("latitude"));
                            model.setLongitude(jObject.getDouble("longitude"));
                            model.setSupplierName(jObject
                                    .getString("supplierName"));
                            model.setSupplierAddress(jObject.getString("supplierAddress"));
                            model.setSupplierId(jObject.getInt("supplierId"));
                            model.setDistance(jObject.getDouble("distanceKM"));
                            model.setCategories(jObject.getString("categories"));

                            // for a signed-in user, skip the user's own listing
                            if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                                // A signed-in user's own supplier entry (supplierId equal to the
                                // numeric user id) is dropped. If the user id isn't numeric,
                                // parseInt throws and the entry is kept.
                                try {
                                    if (jObject.getInt("supplierId") == Integer.parseInt(AppUtility.userid))
                                        isMyId = true;
                                    else
                                        markersArray.add(model);
                                } catch (NumberFormatException nfe) {
                                    // A non-numeric user id can't match any supplier id, so the
                                    // entry is kept.
                                    markersArray.add(model);
                                } catch (Exception e) {
                                }
                            } else {
                                markersArray.add(model);
                            }
                        }

                        // show the count of nearby services
                        try {
                            // The request's page size is 500, so a full page (500 entries with no
                            // own listing removed) shows as "500+"; 499 or fewer show the exact
                            // count.
                            if (markersArray.size() > 499) {
                                nearby_services_count.setText("500+");
                            } else {
                                nearby_services_count.setText(markersArray.size() + "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Each kept supplier becomes one marker through createMarker, which also
                        // dismisses the progress dialog on the first call.
                        for (int i = 0; i < markersArray.size(); i++) {
                            createMarker(markersArray.get(i).getDistance(),
                                    markersArray.get(i).getSupplierName(),
                                    markersArray.get(i).getLatitude(),
                                    markersArray.get(i).getLongitude(), markersArray.get(i).getSupplierAddress(), markersArray.get(i).getCategories());
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // adding circle to the map

                        isFromOutSideCircleCall = false;
                        // The new circle is centred where this fetch looked, so the 10 km refetch
                        // test in RunLocationCode measures from here.
                        double radiusInMeters = 40000;
                        int strokeColor = Color.parseColor("#00000000"); //transparent outline
                        LatLng position = new LatLng(centerOfTheMap.latitude, centerOfTheMap.longitude);
                        CircleOptions circleOptions = new CircleOptions()
                                .center(position) //set center
                                .radius(radiusInMeters) //set radius in meters
                                .strokeColor(strokeColor)
                                .strokeWidth(0);

                        mCircle = mMap.addCircle(circleOptions);

                    } else if (webreq.responseCode == 200) {
                        // A 200 response means zero suppliers; markers from the previous 202
                        // response stay on the map.
                        nearby_services_count.setText("0");
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        isOutSideCircleCall();
                    } else if (webreq.responseCode == 400) {
                        // A 400 response is handled the same as 200.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        nearby_services_count.setText("0");
                        isOutSideCircleCall();
                    }

                } catch (JSONException e) {
                    // A body that isn't a JSON array, or an entry missing a required field, also
                    // counts as zero. In the second case, markers removed by mMap.clear() are not
                    // redrawn.
                    nearby_services_count.setText("0");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    isOutSideCircleCall();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called by ErrorDialogFragment.onDismiss so a later connection failure can be handled again.
     */
    public void onDialogDismissed() {
        this.mResolvingError = false;
    }

    /**
     * Only the LocationServices API is added; connection and failure callbacks go to this
     * activity.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // With AppUtility.callOnCameraChange false, this connection only sets the flag to true and
        // skips the settings check. The location flow then starts on a later onConnected, such as
        // when onStart reconnects after onStop.
        if (mGoogleApiClient.isConnected()) {
            if (AppUtility.callOnCameraChange) {
                settingsrequest();
            } else
                AppUtility.callOnCameraChange = true;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The connection to Google Play services was lost for some reason.
        Log.i("Google Maps", "*******Connection Suspended*******");
    }

    /**
     * A failure is handled once until mResolvingError is cleared. A resolvable failure starts the
     * resolution, whose result arrives in onActivityResult; an unresolvable one shows the error
     * dialog.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("Google Maps", "*******Connection Failed*******");

        if (mResolvingError) {
            return;
        } else if (result.hasResolution()) {
            try {
                mResolvingError = true;
                // The flag is set before starting, so another failure arriving meanwhile returns
                // early.
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent can't be sent, the client simply tries to connect
                // again.
                mGoogleApiClient.connect();
            }
        } else {
            showErrorDialog(result.getErrorCode());
            mResolvingError = true;
        }
    }

    /**
     * Wraps the error code in arguments so the fragment can rebuild its dialog; exceptions from
     * show, such as showing after state is saved, are only printed.
     */
    private void showErrorDialog(int errorCode) {
        try {
            ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putInt(DIALOG_ERROR, errorCode);
            dialogFragment.setArguments(args);
            dialogFragment.show(this.getSupportFragmentManager(), "errordialog");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each start reconnects the client, so returning to the screen, for example from app settings,
     * runs onConnected and the location flow again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(mGoogleApiClient!=null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Disconnecting on stop pairs with the connect in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(mGoogleApiClient!=null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Receives live updates started by getLocationAfterAllFaild or wait_for_Location. Only while
     * no last-known fix was obtained does the first update with a non-zero latitude load the map
     * and stop the updates.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (lastKnowLocation == null && location != null) {
            firstLat = location.getLatitude();
            firstLong = location.getLongitude();
            if (firstLat != 0.0) {
                mapFragment.getMapAsync(this);
                stopLocationUpdates();
            }
        }
    }

    /**
     * Checks that device location settings allow a high-accuracy request. On SUCCESS it resolves a
     * fix, asking for permission if needed, and loads the map; on RESOLUTION_REQUIRED it shows the
     * system dialog, whose answer arrives in onActivityResult under REQUEST_RESOLVE_ERROR.
     */
    public void settingsrequest() {
        // This local shadows the mLocationRequest field and is used only for the settings check;
        // no updates are requested with it.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // Asks Play services to present the settings dialog as needed for this request.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        if (mGoogleApiClient.isConnected()) {
                            // Once isDenied is set, the request here is skipped and
                            // getLastLocation is called only when a permission is held.
                            if (!isDenied) {
                                if (Build.VERSION.SDK_INT > 22) {
                                    if (ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(BusinessLocationMap.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                ACCESS_FINE_LOCATION_CODE);
                                    } else {
                                        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                                                mGoogleApiClient);
                                    }
                                } else {
                                    lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                                            mGoogleApiClient);
                                }
                            } else if (ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                                        mGoogleApiClient);
                            }
                            // A fix with a non-zero latitude loads the map directly; no live
                            // updates are running on this path, so none are stopped.
                            if (lastKnowLocation != null) {
                                firstLat = lastKnowLocation.getLatitude();
                                firstLong = lastKnowLocation.getLongitude();
                                if (firstLat != 0.0) {

                                    mapFragment.getMapAsync(BusinessLocationMap.this);
                                }

                            } else {
                                // No last-known fix: fall back to live updates, then to the
                                // delayed retry.
                                getLocationAfterAllFaild();

                            }
                        }
                        break;
                    // The dialog's answer arrives in onActivityResult; a SendIntentException
                    // leaves the screen without a fix.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(BusinessLocationMap.this, REQUEST_RESOLVE_ERROR);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    // Nothing is done, so no fix and no map arrive from this path.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    /**
     * Starts fused updates at a 100 ms interval and reads the last location once more. A fix loads
     * the map and stops the updates; otherwise wait_for_Location retries after 6 seconds, while
     * onLocationChanged can still load the map when an update arrives. On API 23+ without a
     * permission it only requests it.
     */
    private void getLocationAfterAllFaild() {
        if (Build.VERSION.SDK_INT > 22) {
            if (ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(BusinessLocationMap.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        ACCESS_FINE_LOCATION_CODE);
            } else {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(100);
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                        mGoogleApiClient);
            }
        } else {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(100);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
        }
        // The last location is read right after requesting updates, so it is often still null
        // here, and the wait below covers that case.
        if (lastKnowLocation != null) {
            firstLat = lastKnowLocation.getLatitude();
            firstLong = lastKnowLocation.getLongitude();
            if (firstLat != 0.0) {

                mapFragment.getMapAsync(BusinessLocationMap.this);
                stopLocationUpdates();
            }

        } else {
            wait_for_Location();

        }
    }

    /**
     * Handles two results: the shared resolution code (connection or location settings) and the
     * place search.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Any result from a resolution ends it, so a later connection failure can start a new
            // one.
            mResolvingError = false;
            switch (resultCode) {
                // Settings or connection fixed: shows a non-cancellable progress dialog and
                // retries for a fix after 6 seconds, provided the network is up.
                case Activity.RESULT_OK:
                    if (conn.haveNetworkConnection()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage("Getting your location...");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        wait_for_Location();
                    } else {
                        progressBar1.setVisibility(View.INVISIBLE);
                        Toast.makeText(BusinessLocationMap.this,
                                getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // Declining the resolution closes the screen.
                    finish();
                    break;
            }
        } else if (requestCode == REQUEST_CODE_AUTOCOMPLETE && resultCode == RESULT_OK) {
            // The chosen place is only framed at zoom 17. The camera move runs onCameraChange,
            // which does the address lookup and possible fetch for the new center.
            Place place = PlaceAutocomplete.getPlace(this, data);
            LatLng latLong = place.getLatLng();

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLong).zoom(17f).build();
            // The camera moves only when a location permission is held.
            if (ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * After 6 seconds on the main thread, tries again to get a fix. It reads the last location,
     * then starts 100 ms updates and reads again, and loads the map when a non-zero latitude
     * appears. If no fix appears, it dismisses the progress dialog and leaves loading to
     * onLocationChanged. If the client isn't connected when the delay ends, nothing happens.
     */
    protected void wait_for_Location() {
        // A Handler created here posts to the calling thread's looper, the main thread for every
        // caller in this class.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGoogleApiClient.isConnected()) {
                    if (Build.VERSION.SDK_INT > 22) {
                        if (ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(BusinessLocationMap.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    ACCESS_FINE_LOCATION_CODE);
                        } else {
                            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                                    mGoogleApiClient);
                        }
                    } else {
                        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                                mGoogleApiClient);
                    }
                    if (lastKnowLocation != null) {
                        firstLat = lastKnowLocation.getLatitude();
                        firstLong = lastKnowLocation.getLongitude();
                        // On this path updates may not have been started, so none are stopped.
                        if (firstLat != 0.0)
                            mapFragment.getMapAsync(BusinessLocationMap.this);
                    } else {
                        if (Build.VERSION.SDK_INT > 22) {
                            if (ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(BusinessLocationMap.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(BusinessLocationMap.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        ACCESS_FINE_LOCATION_CODE);
                            } else {
                                mLocationRequest = LocationRequest.create();
                                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                mLocationRequest.setInterval(100);
                                LocationServices.FusedLocationApi.requestLocationUpdates(
                                        mGoogleApiClient, mLocationRequest, BusinessLocationMap.this);
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                                        mGoogleApiClient);
                            }
                        } else {
                            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                                    mGoogleApiClient);
                            // On API 22 and below, live updates are started only when the second
                            // read also finds no fix.
                            if (lastKnowLocation == null) {
                                mLocationRequest = LocationRequest.create();
                                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                mLocationRequest.setInterval(100);
                                LocationServices.FusedLocationApi.requestLocationUpdates(
                                        mGoogleApiClient, mLocationRequest, BusinessLocationMap.this);
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(
                                        mGoogleApiClient);
                            }
                        }
                        // A fix from the read after requesting updates loads the map and removes
                        // the updates.
                        if (lastKnowLocation != null) {
                            firstLat = lastKnowLocation.getLatitude();
                            firstLong = lastKnowLocation.getLongitude();
                            if (firstLat != 0.0) {
                                mapFragment.getMapAsync(BusinessLocationMap.this);
                                stopLocationUpdates();
                            }
                        } else {
                            // No fix yet: the dialog is dropped, and the map appears only if
                            // onLocationChanged later receives a non-zero latitude.
                            try {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }, 6000);
    }

    /**
     * Handles only ACCESS_FINE_LOCATION_CODE. A grant starts the delayed fix retry. A denial on
     * API 23+ either offers app settings or closes the screen, depending on the rationale flag. An
     * empty grantResults array, meaning the request was cancelled, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Results for ACCESS_COARSE_LOCATION_CODE (3410) fall through the switch and are ignored.
            case ACCESS_FINE_LOCATION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    int len = permissions.length;
                    for (int i = 0; i < len; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                            String permission = permissions[i];

                            if (Build.VERSION.SDK_INT >= 23) {
                                // False here after a denial means the system won't ask again, such
                                // as after "don't ask again", so the only way forward is app
                                // settings; true means a plain denial, which closes the screen.
                                boolean showRationale = shouldShowRequestPermissionRationale(permission);
                                if (!showRationale) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BusinessLocationMap.this);
                                    builder.setTitle("Permission Denied");
                                    builder.setMessage(getResources().getString(R.string.location_permission_string));
                                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Set before leaving for settings. Later settings
                                            // checks then skip the request and call
                                            // getLastLocation only when a permission is held.
                                            isDenied = true;
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // A plain denial, where asking again would be allowed, ends
                                    // the screen.
                                    finish();
                                }
                            }
                        } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // The fix is retried after 6 seconds behind a non-cancellable dialog;
                            // without network only a toast is shown.
                            if (conn.haveNetworkConnection()) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                progressDialog = new ProgressDialog(this);
                                progressDialog.setMessage("Getting your location...");
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                                wait_for_Location();
                            } else {
                                progressBar1.setVisibility(View.INVISIBLE);
                                Toast.makeText(this,
                                        getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Any result other than granted or denied also closes the screen.
                            finish();
                        }
                    }

                }
                break;
            }
        }
    }

    /**
     * The superclass call runs first. A signed-out user is then sent to ActionBarTabActivity with
     * a slide transition. The shared view-trust-key fields are cleared for every user.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (AppUtility.userid.equals("") || AppUtility.emailET.equals("")) {
            Intent mIntent = new Intent(BusinessLocationMap.this,
                    ActionBarTabActivity.class);
            startActivity(mIntent);
            finish();
            overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
        }
        /*
        * ViewTrustKey
        * */
        AppUtility.viewTrustKeyServiceId = "";
        AppUtility.viewTrustKeyServiceName = "";
    }

    /**
     * Makes the on-screen back arrow behave exactly like the system back key.
     */
    public void onClickBackArrow(View v) {
        onBackPressed();
    }

    /**
     * Opens the overlay place search for a result under REQUEST_CODE_AUTOCOMPLETE. If Play
     * services is missing or outdated, a repair dialog is shown; if it is unavailable, a toast
     * with the error text is shown.
     */
    private void openAutocompleteActivity() {
        try {
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(BusinessLocationMap.this);
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play Services is either not installed or not up to date. Prompt
            // the user to correct the issue.
            GoogleApiAvailability.getInstance().getErrorDialog(this, e.getConnectionStatusCode(),
                    0 /* requestCode */).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates that Google Play Services is not available and the problem is not easily
            // resolvable.
            String message = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes any live updates still registered with this listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
    }

    /**
     * Removes this listener's fused updates only while the client is connected; any exception is
     * printed and ignored, so it can be called from any path.
     */
    protected void stopLocationUpdates() {
        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
