/*
 * Lets the user pin a location on a Google map and passes it, along with service and vendor
 * details from the launching intent, to ActivityRecordOrder. The location client connects in
 * onStart, and onConnected runs a location-settings check. That check leads, through permission
 * checks, cached-location reads, fused location updates and delayed retries, to startMap, and
 * onMapReady then builds the marker and click handlers. firstLat and firstLong are the shared
 * current coordinates. The location paths write them, onCameraIdle overwrites them with each new
 * map centre, and the marker-layout tap reads them. Each camera stop also starts a RunLocationCode
 * task, which resolves an address for the centre and enables the pick button when done.
 */
package com.garlerex.navDrawer.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.navDrawer.Utils.GetAddressForLocation;

import static com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY;

/**
 * The activity registers itself as the API client's connection callbacks, the fused location
 * listener, the map-ready callback and the map's camera-idle and marker-click listener. All those
 * events therefore arrive on this one instance and share its fields.
 */
public class ActivityChooseLocation extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Key under which showErrorDialog stores the error code in the fragment's arguments, and under
     * which ErrorDialogFragment reads it back.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Request code for the place picker. onActivityResult uses it to tell a picked place apart
     * from a resolution result.
     */
    private static final int REQUEST_CODE_AUTOCOMPLETE = 1;
    /**
     * One request code serves connection-failure resolution, location-settings resolution and the
     * error dialog. onActivityResult therefore handles all three results in one branch.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * These are static, so their values outlive this activity instance. A marker-layout tap
     * proceeds only while userCountry is non-empty. vendorEmail is overwritten in onCreate only
     * when isPrivateKey is 0, so otherwise it keeps whatever an earlier launch stored.
     */
    public static String userCountry = "", userCity = "", userState = "", vendorEmail = "";
    ImageView brnCurrentLoc;
    Button btn_OK;
    /**
     * Camera target captured in onCameraIdle on the main thread and read later by
     * RunLocationCode.doInBackground on a worker thread.
     */
    LatLng centerOfTheMap;
    InternetConnection conn;
    TextView info_window_layout;
    /**
     * Result of the most recent getLastLocation call. onLocationChanged acts only while it is
     * null, so a successful cached read makes later location updates ignored.
     */
    Location lastKnowLocation;
    /**
     * Shown instead of marker_layout whenever location can't be used, that is on a cancelled
     * settings prompt or a denied permission. Tapping it re-runs the settings check.
     */
    LinearLayout location_settings_layout;
    TextView nearby_services_count;
    ProgressBar progressBar1;
    /**
     * Created unshown in onCreate. A new, shown, non-cancelable instance replaces it before each
     * six-second wait. Whichever path ends the wait dismisses it.
     */
    ProgressDialog progressDialog;
    ImageView searchImage;
    TextView textView_address;
    private LocationRequest mLocationRequest;
    private String latitude, longitude;
    private String serviceName, vendorName, serviceId, vendorID;
    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mMap;
    MapView mapFragment;
    RelativeLayout marker_layout;
    FrameLayout pickLocation;
    /**
     * True while a connection resolution or error dialog is outstanding. onConnectionFailed
     * ignores further failures while it is set. It is cleared only when a REQUEST_RESOLVE_ERROR
     * result reaches onActivityResult.
     */
    private boolean mResolvingError = false;
    /**
     * Only ACCESS_FINE_LOCATION_CODE has a case in onRequestPermissionsResult, so results for
     * ACCESS_COARSE_LOCATION_CODE pass through the switch with no effect.
     */
    final int ACCESS_FINE_LOCATION_CODE = 3310, ACCESS_COARSE_LOCATION_CODE = 3410;
    /**
     * Current coordinates, starting at 0.0. Every location path treats a latitude of exactly 0.0
     * as no fix and skips opening the map for it.
     */
    double firstLat = 0.0;
    /**
     * Set only by the YES button of the Permission Denied dialog, and never reset in this class.
     */
    boolean isDenied = false;
    double firstLong = 0.0;
    Marker mMarker;
    /**
     * The settings-resolution prompt is started only while this is 1, and is then bumped to 2. So
     * at most one automatic prompt appears until the settings button resets it to 1.
     */
    int countResolution = 1;
    /**
     * Cleared before animating to a picked place. The next onMapReady call then only sets it back
     * to true, instead of adding another marker and re-registering listeners.
     */
    private boolean isCallMapReady = true;
    /**
     * Set when map setup finishes, and cleared by the first address lookup that completes with
     * userCountry non-empty.
     */
    boolean firstVisitOfMap = false;
    /**
     * Together with isLookupPending, this keeps at most one address lookup running. Any number of
     * camera stops during a lookup collapse into a single follow-up lookup.
     */
    boolean isTaskRunning = false;
    boolean isLookupPending = false;
    /**
     * The last looked-up address with newlines replaced by spaces. It is forwarded on a
     * marker-layout tap.
     */
    String userAddress = "";
    /**
     * Set in onResume. RunLocationCode.onPostExecute touches the views only once it is non-null.
     */
    Activity activity = null;
    String className = "";
    /**
     * Bundle.getInt yields 0 when the extra is absent. In that case vendorEmail is read here and
     * forwarded later.
     */
    int isPrivateKey = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // MapView needs its lifecycle calls forwarded by the host. Its state is restored from the
        // nested "mapViewSaveState" bundle that onSaveInstanceState writes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_location);
        btn_OK = (Button) findViewById(R.id.btn_OK);
        mapFragment = (MapView) findViewById(R.id.mapView);
        try {
            mapFragment.onCreate(savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null);
        } catch (Exception e) {
            Log.e("", "");
        }
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        pickLocation = (FrameLayout) findViewById(R.id.locationMarker);
        marker_layout = (RelativeLayout) findViewById(R.id.marker_layout);
        brnCurrentLoc = (ImageView) findViewById(R.id.brnCurrentLoc);
        textView_address = (TextView) findViewById(R.id.textView_address);
        info_window_layout = (TextView) findViewById(R.id.info_window_layout);
        nearby_services_count = (TextView) findViewById(R.id.nearby_services_count);

        searchImage = (ImageView) findViewById(R.id.image_round);

        // Checked before each address lookup and before each delayed wait for a location.
        conn = new InternetConnection(ActivityChooseLocation.this);

        location_settings_layout = (LinearLayout) findViewById(R.id.location_settings_layout);
        progressDialog = new ProgressDialog(ActivityChooseLocation.this);
        // The pick button stays disabled until the first address lookup finishes, because
        // onPostExecute is what enables it.
        marker_layout.setEnabled(false);
        location_settings_layout.setEnabled(false);

        // serviceId is later passed to Integer.parseInt on a marker-layout tap, so it must be a
        // decimal integer string. A null or non-numeric value throws NumberFormatException there.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            serviceId = extra.getString("serviceId");
            serviceName = extra.getString("serviceName");
            latitude = extra.getString("latitude");
            longitude = extra.getString("longitude");
            vendorName = extra.getString("vendorName");
            className = extra.getString("className");
            isPrivateKey = extra.getInt("isPrivateKey");
            vendorID = extra.getString("vendorID");
            if (isPrivateKey == 0) {
                vendorEmail = extra.getString("vendorEmail");
            }
        }

        // The up arrow enabled below is handled in onOptionsItemSelected, which finishes the
        // activity.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.location_toolbar);
        setSupportActionBar(mToolbar);
        setTitle("Pin Location");
        mToolbar.setTitleTextColor(AppUtility.getColorWrapper(ActivityChooseLocation.this, R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // Acts only while the client is connected. Resetting countResolution lets the settings
        // resolution prompt appear again after an earlier one.
        location_settings_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mGoogleApiClient.isConnected()){
                    countResolution = 1;
                    settingsRequest();
                }
            }
        });
        // The client is only built here. onStart connects it, and onConnected then starts the
        // settings check.
        buildGoogleApiClient();
    }

    /**
     * Handles three cases. If the autocomplete flag is set, it is cleared and nothing else
     * happens. If isCallMapReady is false, it is set back to true. Otherwise the marker, map UI
     * settings, listeners and click handlers are set up around firstLat and firstLong.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        if (!AppUtility.isAutoCompleteActive) {
            if (isCallMapReady) {
                try {
                    marker_layout.setVisibility(View.VISIBLE);
                    location_settings_layout.setVisibility(View.GONE);
                    location_settings_layout.setEnabled(false);
                    mMap = googleMap;
                    try {
                        MapsInitializer.initialize(ActivityChooseLocation.this);
                    } catch (Exception e) {
                        Log.i("", "");
                    }
                    // The marker starts at the coordinates the location path stored before calling
                    // startMap. Each full setup adds one more marker.
                    LatLng userLocation = new LatLng(firstLat, firstLong);
                    mMarker = mMap.addMarker(new MarkerOptions().position(userLocation)
                            .visible(true).icon
                                    (BitmapDescriptorFactory.fromResource(R.drawable.marker_transperent)));
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    // Without a location permission, setMyLocationEnabled throws
                    // SecurityException. The catch at the end of this block would then print it
                    // and skip the rest of the setup.
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setZoomControlsEnabled(true);
                    mMap.getUiSettings().setMapToolbarEnabled(false);
                    mMap.getUiSettings().setCompassEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(true);
                    // Jumps to zoom 17 without animation. The camera-idle listener is registered
                    // just after, and it does the address lookup for each later position.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 17));
                    mMap.setOnMarkerClickListener(ActivityChooseLocation.this);
                    mMap.setOnCameraIdleListener(ActivityChooseLocation.this);
                    // The current-location button re-centres on the cached location at zoom 17,
                    // with animation. The resulting camera stop triggers a new lookup. On API
                    // levels above 22, with neither permission held, it asks for fine and coarse
                    // permission separately. Only the fine-permission result is handled in
                    // onRequestPermissionsResult.
                    brnCurrentLoc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mGoogleApiClient.isConnected()) {

                                if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    if (ActivityCompat.checkSelfPermission(ActivityChooseLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ActivityChooseLocation.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_CODE);
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_CODE);
                                    } else {
                                        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                        if (lastKnowLocation != null) {
                                            firstLat = lastKnowLocation.getLatitude();
                                            firstLong = lastKnowLocation.getLongitude();
                                            // As elsewhere, a latitude of exactly 0.0 counts as no
                                            // fix, and the camera is not moved.
                                            if (firstLat != 0.0) {
                                                LatLng currentLocation = new LatLng(firstLat, firstLong);
                                                CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLocation).zoom(17).build();
                                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                            }
                                        }
                                    }
                                } else {
                                    lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                    if (lastKnowLocation != null) {
                                        firstLat = lastKnowLocation.getLatitude();
                                        firstLong = lastKnowLocation.getLongitude();
                                        if (firstLat != 0.0) {
                                            LatLng currentLocation = new LatLng(firstLat, firstLong);
                                            CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLocation).zoom(17).build();
                                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                        }
                                    }
                                }
                            }
                        }
                    });

                    // Tapping either the search image or the address text opens the place picker.
                    // Its result is handled under REQUEST_CODE_AUTOCOMPLETE.
                    searchImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAutocompleteActivity();
                        }
                    });

                    textView_address.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAutocompleteActivity();
                        }
                    });

                    // Sends the current map centre, the last looked-up address and the launch
                    // extras to ActivityRecordOrder. Coordinates go as doubles, and serviceId is
                    // converted to an int.
                    marker_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // An empty userCountry shows the map_try_again toast instead of
                            // starting the next screen.
                            if (!userCountry.equals("")) {
                                Intent i = new Intent(ActivityChooseLocation.this, ActivityRecordOrder.class);
                                i.putExtra("latitude", firstLat);
                                i.putExtra("longitude", firstLong);
                                i.putExtra("userCountry", userCountry);
                                i.putExtra("userCity", userCity);
                                i.putExtra("userState", userState);
                                i.putExtra("userAddress", userAddress);
                                i.putExtra("serviceId", Integer.parseInt(serviceId));
                                i.putExtra("serviceName", serviceName);
                                i.putExtra("vendorID", vendorID);
                                // Only when the launcher passed className "SearchContactsActivity"
                                // are the private-key flag, vendor name and, for isPrivateKey 0,
                                // the vendor email forwarded.
                                if (className.equals("SearchContactsActivity")) {
                                    i.putExtra("isPrivateKey", isPrivateKey);
                                    i.putExtra("className", "SearchContactsActivity");
                                    i.putExtra("vendorName", vendorName);
                                    if (isPrivateKey == 0) {
                                        i.putExtra("vendorEmail", vendorEmail);
                                    }
                                }
                                startActivity(i);
                            } else {
                                Toast.makeText(ActivityChooseLocation.this, getResources().getString(R.string.map_try_again), Toast.LENGTH_SHORT).show();
                            }

                        }

                    });

                    // Closes the "Getting your location..." dialog opened by the permission or
                    // settings-result paths. Reaching this point means the wait is over.
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    // Location updates are no longer needed once the map is placed. Leaving them
                    // registered would let onLocationChanged call getMapAsync again while
                    // lastKnowLocation is null.
                    firstVisitOfMap = true;
                    stopLocationUpdates();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                isCallMapReady = true;
            }
        } else {
            AppUtility.isAutoCompleteActive = false;
        }
    }

    /**
     * Returning true consumes the click. The Maps SDK therefore skips its default behaviour for a
     * marker tap, and only the info window is shown.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    /**
     * Runs after every camera movement settles. The centre becomes the pinned location, so a later
     * tap sends exactly what is under the map centre.
     */
    @Override
    public void onCameraIdle() {
        centerOfTheMap = mMap.getCameraPosition().target;
        firstLat = centerOfTheMap.latitude;
        firstLong = centerOfTheMap.longitude;

        // Without a network connection no lookup starts, so the pick button keeps its current
        // enabled state and address.
        if (conn.haveNetworkConnection()) {
            new RunLocationCode().execute("");
        } else {
            progressBar1.setVisibility(View.INVISIBLE);
            Toast.makeText(ActivityChooseLocation.this, getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    // Create an instance of GoogleAPIClient.
    protected synchronized void buildGoogleApiClient() {
        // Registers this activity for both connection callbacks and failures, with only the
        // location services API added.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Each successful connection, including a reconnect made by wait_for_Location, restarts
        // the settings check and from there the whole location flow.
        if(mGoogleApiClient.isConnected()) {
            settingsRequest();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("Google Maps","*******Connection Suspended*******");
    }


    /**
     * Has three outcomes. If a resolution is already in progress, nothing happens. If Play
     * services offers a resolution, it is started. Otherwise an error dialog is shown. In both of
     * the last two cases mResolvingError is set, so repeated failures don't stack prompts.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.i("Google Maps","*******Connection Failed*******");
        if (mResolvingError) {
            Log.i("","");
        } else if (result.hasResolution()) {
            try {
                mResolvingError = true;
                // The resolution's outcome returns to onActivityResult under
                // REQUEST_RESOLVE_ERROR, which clears mResolvingError.
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent can't be sent, the client simply tries to connect again
                // while mResolvingError stays true.
                mGoogleApiClient.connect();
            }
        } else {
            showErrorDialog(result.getErrorCode());
            mResolvingError = true;
        }
    }


    private void showErrorDialog(int errorCode) {

        try {
            // The error code goes into the fragment's arguments rather than a field, so the
            // fragment can rebuild its dialog from them. Any exception while showing it is
            // printed, and no dialog appears.
            ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putInt(DIALOG_ERROR, errorCode);
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), getString(R.string.google_error_dialog_string));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // Location Listener method of location found from given source
    @Override
    public void onLocationChanged(Location location) {

        // Acts only while no cached location was found. The first update with a non-zero latitude
        // stores the coordinates, opens the map and unregisters the updates.
        if (lastKnowLocation == null) {
            if (location != null) {
                firstLat = location.getLatitude();
                firstLong = location.getLongitude();
                if (firstLat != 0.0) {
                    mapFragment.getMapAsync(this);
                    stopLocationUpdates();
                }
            }
        }
    }

    /**
     * Builds a high-accuracy request with a 30-second interval and a 5-second fastest interval. It
     * is used only to ask whether device settings can satisfy it, and no updates are requested
     * with it.
     */
    public void settingsRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(false);

        // The check is asynchronous, and its result arrives on the callback below.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        if(mGoogleApiClient.isConnected()){
                            // isDenied is set once the user has been sent to the app settings
                            // screen. After that, this path does not request permissions again
                            // and shows the location settings button while none is granted.
                            if (!isDenied) {
                                // On API levels up to 22 permissions are granted at install time,
                                // so that branch reads the cached location without a runtime
                                // check.
                                if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    if (ActivityCompat.checkSelfPermission(ActivityChooseLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ActivityChooseLocation.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        // Only fine location is requested here.
                                        // onRequestPermissionsResult, on a grant, starts a
                                        // six-second wait that ends in another location read.
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_CODE);
                                    } else {
                                        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                        if (lastKnowLocation != null) {
                                            firstLat = lastKnowLocation.getLatitude();
                                            firstLong = lastKnowLocation.getLongitude();
                                            if (firstLat != 0.0) {
                                                startMap();
                                            }

                                        } else {
                                            // No cached location is available, so the fallback
                                            // registers for live updates and retries.
                                            getLocationAfterAllFailed();
                                        }
                                    }
                                } else {
                                    lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                    if (lastKnowLocation != null) {
                                        firstLat = lastKnowLocation.getLatitude();
                                        firstLong = lastKnowLocation.getLongitude();
                                        if (firstLat != 0.0) {
                                            startMap();
                                        }
                                    } else {
                                        getLocationAfterAllFailed();
                                    }
                                }
                            } else if (ActivityCompat.checkSelfPermission(ActivityChooseLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ActivityChooseLocation.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                progressBar1.setVisibility(View.INVISIBLE);
                                marker_layout.setVisibility(View.GONE);
                                location_settings_layout.setVisibility(View.VISIBLE);
                                location_settings_layout.setEnabled(true);
                            } else {
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                if (lastKnowLocation != null) {
                                    firstLat = lastKnowLocation.getLatitude();
                                    firstLong = lastKnowLocation.getLongitude();
                                    if (firstLat != 0.0) {
                                        startMap();
                                    }
                                } else {
                                    getLocationAfterAllFailed();
                                }
                            }
                        }
                        break;

                    // Settings need a user change. The system prompt is shown once per
                    // countResolution reset, and its answer returns to onActivityResult as
                    // RESULT_OK or RESULT_CANCELED. Any other status code falls through the switch
                    // with no action.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            if (countResolution == 1) {
                                countResolution++;
                                status.startResolutionForResult(ActivityChooseLocation.this, REQUEST_RESOLVE_ERROR);

                            }
                        } catch (IntentSender.SendIntentException exe) {

                        }
                        break;
                }
            }
        });
    }


    /**
     * Registers high-accuracy updates every 100 ms so onLocationChanged can supply a fix, then
     * reads the cached location again. If it is now present with a non-zero latitude, the map
     * opens and updates stop. If it is still null, updates stay registered and a six-second
     * delayed retry is scheduled.
     */
    private void getLocationAfterAllFailed() {
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_CODE);
            } else {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(100);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (lastKnowLocation != null) {
                    firstLat = lastKnowLocation.getLatitude();
                    firstLong = lastKnowLocation.getLongitude();
                    if (firstLat != 0.0) {
                        startMap();
                        stopLocationUpdates();
                    }
                } else {
                    wait_for_Location();

                }
            }
        } else {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(100);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastKnowLocation != null) {
                firstLat = lastKnowLocation.getLatitude();
                firstLong = lastKnowLocation.getLongitude();
                if (firstLat != 0.0) {
                    startMap();
                    stopLocationUpdates();
                }
            } else {
                wait_for_Location();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Covers both connection-failure resolution and the location-settings prompt. Either way
        // mResolvingError is cleared first, so later connection failures can be resolved again.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            switch (resultCode) {
                // Settings were enabled. A non-cancelable dialog blocks the screen while
                // wait_for_Location gives the provider six seconds before reading the location.
                case RESULT_OK:
                    if (conn.haveNetworkConnection()) {
                        progressDialog = new ProgressDialog(ActivityChooseLocation.this);
                        progressDialog.setMessage("Getting your location...");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        wait_for_Location();
                    } else {
                        progressBar1.setVisibility(View.INVISIBLE);
                        Toast.makeText(ActivityChooseLocation.this, getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The user declined. The map pick button is hidden and the location settings
                // button offered instead, and a tap on it re-runs the check.
                case RESULT_CANCELED:
                    progressBar1.setVisibility(View.INVISIBLE);
                    marker_layout.setVisibility(View.GONE);
                    location_settings_layout.setVisibility(View.VISIBLE);
                    location_settings_layout.setEnabled(true);
                    break;
            }
        } else if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {

            if (resultCode == RESULT_OK) {

                // Moves to the picked place at zoom 17 only when some location permission is held.
                // The camera stop that follows updates firstLat and firstLong and runs the address
                // lookup.
                Place place = PlaceAutocomplete.getPlace(this, data);
                LatLng latLong = place.getLatLng();
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLong).zoom(17).build();

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    isCallMapReady = false;
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Log.i("", "");
            } else if (resultCode == RESULT_CANCELED) {
                Log.i("", "");
            }

        }
    }



    /**
     * Posts a retry to run after 6000 ms on the thread that calls this, which is the main thread
     * in every caller here. If the client is disconnected by then, it reconnects, and onConnected
     * restarts the flow. Otherwise it reads the cached location again and falls back to
     * getLocationForFragment when there is none.
     */
    protected void wait_for_Location() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mGoogleApiClient.isConnected()) {
                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                        try {
                            // On API levels above 22 the waiting dialog is closed before the read.
                            // The lower-level branch leaves it for onMapReady or
                            // getLocationForFragment to close.
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (ActivityCompat.checkSelfPermission(ActivityChooseLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ActivityChooseLocation.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_CODE);
                        } else {

                            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            if (lastKnowLocation != null) {
                                firstLat = lastKnowLocation.getLatitude();
                                firstLong = lastKnowLocation.getLongitude();
                                if (firstLat != 0.0) {
                                    startMap();
                                }

                            } else {
                                getLocationForFragment();
                            }
                        }
                    } else {
                        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (lastKnowLocation != null) {
                            firstLat = lastKnowLocation.getLatitude();
                            firstLong = lastKnowLocation.getLongitude();
                            if (firstLat != 0.0) {
                                startMap();
                            }
                        } else {
                            getLocationForFragment();
                        }
                    }
                } else {
                    if (mGoogleApiClient != null) {
                        mGoogleApiClient.connect();
                    }
                }
            }
        }, 6000);
    }

    /**
     * Last fallback after the delayed retry. If live updates registered here still leave the
     * cached location empty, only the waiting dialog is closed, and any later update reaching
     * onLocationChanged opens the map. On API levels up to 22 updates are registered only when the
     * first cached read is null.
     */
    private void getLocationForFragment() {
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_CODE);

            } else {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(100);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (lastKnowLocation != null) {
                    firstLat = lastKnowLocation.getLatitude();
                    firstLong = lastKnowLocation.getLongitude();
                    if (firstLat != 0.0) {
                        startMap();
                        stopLocationUpdates();
                    }
                } else {
                    try {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastKnowLocation == null) {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(100);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (lastKnowLocation != null) {
                    firstLat = lastKnowLocation.getLatitude();
                    firstLong = lastKnowLocation.getLongitude();
                    if (firstLat != 0.0) {
                        startMap();
                        stopLocationUpdates();
                    }
                } else {
                    try {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only the fine-location request code is handled. Each permission in the result is inspected.
     * A denial turns the screen to the settings button, or offers the app settings page, and a
     * grant restarts the location wait.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case ACCESS_FINE_LOCATION_CODE:
                // An empty result array means the request was interrupted, and nothing is changed.
                if (grantResults.length > 0) {
                    for (int i = 0, len = permissions.length; i < len; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            String permission = permissions[i];
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                // On Android M and later, a false rationale result for a denied
                                // permission means the system won't ask again. So the dialog
                                // offers the app's system settings page instead.
                                boolean showRationale = shouldShowRequestPermissionRationale(permission);
                                if (!showRationale) {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityChooseLocation.this);
                                    builder.setTitle("Permission Denied");
                                    builder.setMessage(getResources().getString(R.string.location_permission_string));
                                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This is remembered so that later settings checks
                                            // skip the runtime permission request.
                                            isDenied = true;
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // A package URI with this app's package name opens
                                            // this app's details page in system settings.
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            progressBar1.setVisibility(View.INVISIBLE);
                                            marker_layout.setVisibility(View.GONE);
                                            location_settings_layout.setVisibility(View.VISIBLE);
                                            location_settings_layout.setEnabled(true);
                                            dialog.dismiss();
                                        }
                                    });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // The permission can still be asked again later, so the
                                    // settings button is shown. Its tap leads back through
                                    // settingsRequest to a new request.
                                    progressBar1.setVisibility(View.INVISIBLE);
                                    marker_layout.setVisibility(View.GONE);
                                    location_settings_layout.setVisibility(View.VISIBLE);
                                    location_settings_layout.setEnabled(true);
                                }
                            }
                            try {
                                if (progressDialog != null) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            try {
                                if (progressDialog != null) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        // Nulled after dismissing so a fresh dialog is created
                                        // below, rather than reusing one that was just closed.
                                        progressDialog = null;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (conn.haveNetworkConnection()) {
                                progressDialog = new ProgressDialog(ActivityChooseLocation.this);
                                progressDialog.setMessage("Getting your location...");
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                                // With a permission now granted, the delayed retry reads the
                                // location and opens the map.
                                wait_for_Location();
                            } else {
                                progressBar1.setVisibility(View.INVISIBLE);
                                Toast.makeText(ActivityChooseLocation.this, getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            progressBar1.setVisibility(View.INVISIBLE);
                            marker_layout.setVisibility(View.GONE);
                            location_settings_layout.setVisibility(View.VISIBLE);
                            location_settings_layout.setEnabled(true);
                            try {
                                if (progressDialog != null) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
    }

    private void openAutocompleteActivity() {
        try {
            // Overlay mode shows the place search over this activity. A repairable Play services
            // error shows the platform dialog with request code 0, which matches neither code
            // handled in onActivityResult.
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(this);
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE);
        } catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, e.getConnectionStatusCode(),
                    0 /* requestCode */).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            String message = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when the client is null or disconnected. It is called from several paths
     * whether or not updates were registered, and any exception is only printed.
     */
    protected void stopLocationUpdates() {
        try {
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call schedules one onMapReady callback. The autocomplete and isCallMapReady flags there
     * decide whether full setup runs.
     */
    private void startMap() {
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects on every start, and the client is disconnected only in onDestroy.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {

        // Forwards resume to the MapView as it requires, and marks the activity as available for
        // RunLocationCode to update its views.
        if (mapFragment != null) {
            mapFragment.onResume();
            activity = ActivityChooseLocation.this;
        }
        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }
    }

    @Override
    public void onDestroy() {

        // Location updates are removed before disconnecting, because removal only happens while
        // the client is connected.
        super.onDestroy();
        stopLocationUpdates();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (mapFragment != null) {
            try{
                mapFragment.onDestroy();
            } catch (NullPointerException e) {
                Log.e("", "", e);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            mapFragment.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (mapFragment != null) {
            // The map's state goes into a nested bundle under "mapViewSaveState", which onCreate
            // hands back to the MapView. super.onSaveInstanceState is called only when the MapView
            // exists.
            Bundle mapViewSaveState = new Bundle(savedInstanceState);
            mapFragment.onSaveInstanceState(mapViewSaveState);
            savedInstanceState.putBundle("mapViewSaveState", mapViewSaveState);
            Bundle customBundle = new Bundle();
            savedInstanceState.putBundle("CustomBundle", customBundle);
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal=false;

        switch (item.getItemId()) {
            case android.R.id.home: {

                // The toolbar's up arrow finishes this activity, returning to whichever screen
                // started it.
                ActivityChooseLocation.this.finish();
                returnVal=true;
                break;
            }

            default:
                returnVal=super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }

    /* A dialog that is presented until the Google Play services app is available to handle resolutions. */
    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * The dialog is rebuilt from the error code in the arguments. It uses
         * REQUEST_RESOLVE_ERROR, so a resolution started from it reports to onActivityResult's
         * resolution branch.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        /**
         * The empty body makes no state change on dismissal, so mResolvingError stays true
         * afterwards.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    }

    /**
     * Looks up the address for the current map centre off the main thread. As a non-static inner
     * class it reads and writes the activity's fields directly, including the flags that serialise
     * lookups.
     */
    @SuppressLint("StaticFieldLeak")
    private class RunLocationCode extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // When the previous lookup is still running, this task cancels itself before doing any
            // work. A task cancelled this way gets onCancelled instead of onPostExecute, and the
            // running task starts a fresh lookup for the latest centre when it finishes.
            if (isTaskRunning) {
                isLookupPending = true;
                cancel(true);
            } else {
                // The pick button is disabled during the lookup, so a tap can't send an address
                // that belongs to the previous centre.
                info_window_layout.setText(getResources().getString(R.string.connecting_to_server_string));
                marker_layout.setEnabled(false);
                progressBar1.setVisibility(View.VISIBLE);
                isTaskRunning = true;
            }
        }

        @Override
        protected String doInBackground(String... urls) {

            // Stays empty if both lookups fail or throw. The address text then becomes empty, but
            // the pick button is still enabled.
            String pAddress = "";

            try {
                GetAddressForLocation obj = new GetAddressForLocation(ActivityChooseLocation.this);
                // When a platform geocoder is present, getMyLocationAddress is tried first and
                // getLocationFromLatLongAPI only on an empty result. Without a platform geocoder,
                // only the second is used.
                if (Geocoder.isPresent()) {
                    // centerOfTheMap is read when the task runs, not when it was created, so a
                    // follow-up lookup uses the newest camera centre.
                    pAddress = obj.getMyLocationAddress(centerOfTheMap.latitude, centerOfTheMap.longitude);
                    if (pAddress.equals("")) {
                        pAddress = obj.getLocationFromLatLongAPI(centerOfTheMap.latitude, centerOfTheMap.longitude);
                    }
                } else {
                    pAddress = obj.getLocationFromLatLongAPI(centerOfTheMap.latitude, centerOfTheMap.longitude);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            return pAddress;
        }

        @Override
        protected void onPostExecute(String pAddress) {

            // activity is null until the first onResume, and no view is touched before then.
            if (activity != null) {
                try {

                    // Newlines become spaces both for the one-line label and for the address
                    // forwarded on a tap.
                    textView_address.setText(pAddress.replace("\n", " "));
                    userAddress = pAddress.replace("\n", " ");

                    info_window_layout.setText(getString(R.string.pick_location_string));

                    progressBar1.setVisibility(View.INVISIBLE);

                    marker_layout.setEnabled(true);

                    if (firstVisitOfMap && !userCountry.equals("")) {
                        firstVisitOfMap = false;
                    }

                    // The flag is cleared before the follow-up starts. The new task's
                    // onPreExecute, which runs inside execute, then sees no running lookup and
                    // doesn't cancel itself.
                    isTaskRunning = false;
                    if (isLookupPending) {
                        isLookupPending = false;
                        new RunLocationCode().execute("");
                    }
                } catch (Exception e) {
                    // On an exception the prompt text is restored and the spinner hidden.
                    info_window_layout.setText(getString(R.string.pick_location_string));
                    progressBar1.setVisibility(View.INVISIBLE);
                    e.printStackTrace();
                }
            }

        }
    }
}
