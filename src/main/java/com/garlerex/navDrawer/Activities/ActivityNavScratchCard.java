/*
 * Lets the user redeem a 16-character scratch card code, but only once the device location is
 * known, and sends that location and an address along with the code. onStart connects the
 * GoogleApiClient built during onCreate, and onConnected runs settingsrequest, which checks the
 * location settings, asks for permission and reads the last known fix. When that read fails,
 * getLocationAfterAllFailed, the delayed wait_for_Location and the onLocationChanged callback are
 * tried in turn. Whichever first yields a nonzero latitude enables the card field and starts
 * GetTotalBalnceCard for the credit summary. On submit, RunLocationCode resolves an address,
 * parseDataToJson builds the request, and SendDataToServer posts it and maps the HTTP status onto
 * snackbars or onto navigation to the drawer screen.
 */
package com.garlerex.navDrawer.Activities;

import android.Manifest;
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
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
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
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.navDrawer.Services.GetTotalBalnceCard;
import com.garlerex.navDrawer.Services.PostCardNavTask;
import com.garlerex.services.LocationAddressForCard;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own connection callback, its own failure listener and its own fused location
 * listener, so the client from buildGoogleApiClient and every requestLocationUpdates call report
 * back to this instance.
 */
public class ActivityNavScratchCard extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Key under which showErrorDialog hands the error code to ErrorDialogFragment through its
     * arguments bundle.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Shared by the connection-failure resolution, the Play services error dialog and the
     * location-settings dialog, so onActivityResult handles all three outcomes in one branch.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Stops onConnectionFailed from starting a second resolution while one is pending;
     * onActivityResult and onDialogDismissed set it back to false.
     */
    private boolean mResolvingError = false;
    /**
     * SendDataToServer.onPostExecute reads this flag and clears it after it has shown the timeout
     * message; this class never sets it to true.
     */
    public static boolean timeOut = false;
    /**
     * Read only by SendDataToServer.onPostExecute to choose the outcome of the top-up call; this
     * class never assigns it.
     */
    public static int statusCode = 0;
    /**
     * Public static; initializeUI replaces both on every onCreate.
     */
    public static AppUtility appUtility;
    public static CoordinatorLayout coordinatorLayout;
    ProgressDialog progressDialog;
    InternetConnection conn;
    EditText editTextCard;
    Button submitCardNumber;
    String userAddress;
    /**
     * Request code that onRequestPermissionsResult matches for the location permission prompt.
     */
    final int ACCESS_FINE_LOCATION_CODE = 3310;
    /**
     * Zero means no fix yet: the submit handler, and every path that enables the card field, go
     * ahead only when latitude is nonzero.
     */
    double latitude = 0, longitude = 0;
    /**
     * Sent as City, State and Country by parseDataToJson.
     */
    public static String userCountry, userState, userCity;
    public static TextView remainingBalance;
    /**
     * The fix most recently read or received; onLocationChanged acts only while it is null, so the
     * first fix that gets stored is the one kept.
     */
    Location lastKnowLocation;
    /**
     * Set when the user chooses to open app settings from the denial dialog. While it is true,
     * settingsrequest reads the last location once the permission is present.
     */
    boolean isDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scratch_card_nav_activity);
        // initializeUI also builds the GoogleApiClient, which is only connected later, in onStart.
        initializeUI();
        initToolbar();
    }

    private void initializeUI() {
        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        editTextCard = (EditText) findViewById(R.id.edittext_scratch_card);
        submitCardNumber = (Button) findViewById(R.id.btn_submit_card);
        remainingBalance = (TextView) findViewById(R.id.textView23);
        conn = new InternetConnection(ActivityNavScratchCard.this);
        // The button starts dimmed and the field disabled: the text watcher controls the button,
        // and only a usable location fix enables the field.
        submitCardNumber.setAlpha(0.4f);
        editTextCard.setEnabled(false);

        // This instance is handed to GetTotalBalnceCard and RunLocationCode; onActivityResult and
        // onRequestPermissionsResult replace it with a new dialog before waiting for a fix.
        progressDialog = new ProgressDialog(ActivityNavScratchCard.this);
        registerAllListeners();
        buildGoogleApiClient();
    }

    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.scratch_card_toolbar);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.scratch_card_title_text));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            // The toolbar Up arrow behaves like the back button, so it also cancels the progress
            // dialog and skips the exit animation.
            case android.R.id.home:
                onBackPressed();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    private void registerAllListeners() {
        submitCardNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conn.haveNetworkConnection()) {
                    String getText = editTextCard.getText().toString();
                    // The two bounds accept exactly 16 characters: a length of 15 fails the first
                    // and 17 fails the second, so the empty-string test never changes the result.
                    if (!getText.equals("") && getText.length() > 15 && getText.length() < 17) {
                        // Coordinates outside plus or minus 90 and 180 show the service error; a
                        // latitude still at 0 passes this range check but matches neither branch,
                        // so the tap does nothing.
                        if (latitude < -90.0 || latitude > 90.0 ||
                                longitude < -180.0 || longitude > 180.0) {
                            showSnackBar(getResources().getString(R.string.no_services_found));
                        } else if (latitude != 0) {
                            AppUtility.HideSoftKeyboard(ActivityNavScratchCard.this, editTextCard);
                            // Address lookup runs first; its onPostExecute builds and sends the
                            // request, and doInBackground does not read the string argument.
                            new RunLocationCode().execute("");
                        }
                    } else {
                        editTextCard.setError("Enter 16 digit code");
                    }
                } else {
                    appUtility.showAlertSnackBar(ActivityNavScratchCard.this,
                            getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                }
            }
        });

        editTextCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String getText = editTextCard.getText().toString();
                    if (!getText.equals("") && getText.length() > 15 &&
                            getText.length() < 17) {
                        submitCardNumber.setEnabled(true);
                        submitCardNumber.setAlpha(1.0f);
                    } else {
                        submitCardNumber.setEnabled(false);
                        submitCardNumber.setAlpha(.4f);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds the top-up payload from the card text, the current coordinates, the resolved address
     * and the city, state and country fields; DeviceTypeId is always the string "1". With
     * org.json, putting a null value removes that key instead of adding it, so an unresolved
     * address or city is simply absent from the payload.
     */
    public void parseDataToJson(String card) {
        JSONObject post_dict = new JSONObject();
        try {
            post_dict.put("UserId", AppUtility.userid);
            post_dict.put("ScratchCardNumber", card);
            post_dict.put("DeviceTypeId", "1");
            post_dict.put("Latitude", latitude);
            post_dict.put("Longitude", longitude);
            post_dict.put("Address", userAddress);
            post_dict.put("City", userCity);
            post_dict.put("State", userState);
            post_dict.put("Country", userCountry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request goes out only if at least one key was stored; the network is checked again
        // because the address lookup ran between the tap and this call.
        if (post_dict.length() > 0) {
            if (conn.haveNetworkConnection()) {
                // String.valueOf renders the object as its JSON text, which doInBackground
                // receives as params[0].
                new SendDataToServer().execute(String.valueOf(post_dict));
            } else {
                appUtility.showAlertSnackBar(ActivityNavScratchCard.this,
                        getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        }
    }

    private void showSnackBar(String message) {
        // Closes the wait dialog first, so every error path that uses this helper also ends the
        // spinner before the snackbar appears.
        AppUtility.cancelAlertDialog(progressDialog);
        appUtility.showAlertSnackBar(ActivityNavScratchCard.this, message, coordinatorLayout);
    }

    protected synchronized void buildGoogleApiClient() {
        // Registers only the location services API and routes connection results to this activity;
        // the client is not connected until onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also cancels the progress dialog and closes the activity with no transition animation.
        AppUtility.cancelAlertDialog(progressDialog);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // settingsrequest and the fused location calls need a connected client, so nothing happens
        // if the client has dropped by the time this callback runs.
        if (mGoogleApiClient.isConnected()) {
            settingsrequest();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Only one resolution runs at a time. If the resolution intent cannot be sent, the client
        // simply tries to connect again. Without a resolution, the Play services error dialog is
        // shown, and the flag stays set until that dialog is dismissed.
        if (!mResolvingError) {
            if (result.hasResolution()) {
                try {
                    mResolvingError = true;
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    mGoogleApiClient.connect();
                }
            } else {
                showErrorDialog(result.getErrorCode());
                mResolvingError = true;
            }
        }
    }

    private void showErrorDialog(int errorCode) {
        // Any exception from showing the fragment is printed and ignored, so the activity carries
        // on without the dialog.
        try {
            ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putInt(DIALOG_ERROR, errorCode);
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "errordialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static with a public no-argument constructor, as DialogFragment needs in order to recreate
     * itself; the error code therefore travels in the arguments rather than in a field.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Passing REQUEST_RESOLVE_ERROR means any action the user takes in the Play services
            // dialog comes back through onActivityResult on the same branch.
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((ActivityNavScratchCard) getActivity()).onDialogDismissed();
        }
    }

    public void onDialogDismissed() {
        mResolvingError = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first usable fix is taken. A fix with latitude 0 is stored but enables nothing,
        // and because lastKnowLocation is then non-null, later updates are ignored here.
        if (lastKnowLocation == null) {
            if (location != null) {
                lastKnowLocation = location;
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                if (latitude != 0.0) {
                    editTextCard.setEnabled(true);

                    // The credit summary URL is the base service URL, this path and the user id as
                    // pProfileID; the same string is built in three other places below.
                    String url = AppUtility.webServiceUrl
                            + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
                    new GetTotalBalnceCard(ActivityNavScratchCard.this, progressDialog).
                            execute(url);

                    // Updates stop once a fix has been used, so this callback cannot start a
                    // second balance request.
                    stopLocationUpdates();
                }
            }
        }
    }

    public void settingsrequest() {
        // This request is used only to check the settings and is never passed to
        // requestLocationUpdates: high accuracy, a 30000 ms interval and a 5000 ms fastest
        // interval.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Asks Play services to always offer the enable-location dialog when the settings need to
        // change.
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
                            // On API 23 and up, the permission is requested when neither fine nor
                            // coarse access is held, and the flow continues in
                            // onRequestPermissionsResult. lastKnowLocation then stays null, so the
                            // code below also calls getLocationAfterAllFailed.
                            if (!isDenied) {
                                if (Build.VERSION.SDK_INT > 22) {
                                    if (ActivityCompat.checkSelfPermission(ActivityNavScratchCard.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                            ActivityCompat.checkSelfPermission(ActivityNavScratchCard.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                        ActivityCompat.requestPermissions(ActivityNavScratchCard.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                ACCESS_FINE_LOCATION_CODE);
                                    } else {
                                        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                    }
                                } else {
                                    lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                }
                            } else {
                                // Back from the app settings screen: if permission is still
                                // missing it is requested again, and the break leaves the switch
                                // so no location read is tried.
                                if (ActivityCompat.checkSelfPermission(ActivityNavScratchCard.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(ActivityNavScratchCard.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(ActivityNavScratchCard.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            ACCESS_FINE_LOCATION_CODE);
                                    break;
                                }
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            }

                            // With a stored fix and a nonzero latitude, the field is enabled and
                            // the balance is fetched; a null fix goes to
                            // getLocationAfterAllFailed, which starts live updates.
                            if (lastKnowLocation != null) {
                                latitude = lastKnowLocation.getLatitude();
                                longitude = lastKnowLocation.getLongitude();
                                if (latitude != 0.0) {
                                    editTextCard.setEnabled(true);

                                    String url = AppUtility.webServiceUrl
                                            + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
                                    new GetTotalBalnceCard(ActivityNavScratchCard.this, progressDialog).
                                            execute(url);
                                }
                            } else {
                                getLocationAfterAllFailed();
                            }
                        }

                        break;
                    // The system dialog's outcome arrives in onActivityResult under
                    // REQUEST_RESOLVE_ERROR; if it cannot be sent, location stays unknown and the
                    // card field stays disabled.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // Ask to turn on GPS automatically
                            status.startResolutionForResult(ActivityNavScratchCard.this,
                                    REQUEST_RESOLVE_ERROR);

                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    // Nothing is done here, so the card field stays disabled.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.

                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles connection and settings resolutions alike: OK shows a new wait dialog and
        // schedules wait_for_Location, while a cancel closes the activity. Any other request code
        // is only logged.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;

            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (conn.haveNetworkConnection()) {
                        // A new dialog replaces the field, so the balance task started from
                        // wait_for_Location receives this instance.
                        progressDialog = new ProgressDialog(ActivityNavScratchCard.this);
                        progressDialog.setMessage("Getting your location...");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        wait_for_Location();
                    } else {
                        Toast.makeText(ActivityNavScratchCard.this, getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    finish();
                    break;
            }
        } else if (resultCode == 2) {
            Log.i("", "");
        } else if (resultCode == 0) {
            Log.i("", "");
        }
    }

    /**
     * Runs the block once, 6000 ms later, on the thread that calls this method; if the client is
     * not connected at that moment, nothing is done. It first reads the last known fix. If there
     * is none, it starts 100 ms high-accuracy updates and reads again. If there is still no fix,
     * it disables the field and dismisses the dialog, while the registered updates can still reach
     * onLocationChanged.
     */
    protected void wait_for_Location() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGoogleApiClient.isConnected()) {
                    if (Build.VERSION.SDK_INT > 22) {
                        if (ActivityCompat.checkSelfPermission(ActivityNavScratchCard.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(ActivityNavScratchCard.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(ActivityNavScratchCard.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    ACCESS_FINE_LOCATION_CODE);
                        } else {
                            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        }
                    } else {
                        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    }

                    // On this first read no updates have been started here, so there is nothing to
                    // stop.
                    if (lastKnowLocation != null) {
                        latitude = lastKnowLocation.getLatitude();
                        longitude = lastKnowLocation.getLongitude();
                        if (latitude != 0.0) {
                            editTextCard.setEnabled(true);
                            String url = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
                            new GetTotalBalnceCard(ActivityNavScratchCard.this, progressDialog).execute(url);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > 22) {
                            if (ActivityCompat.checkSelfPermission(ActivityNavScratchCard.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(ActivityNavScratchCard.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(ActivityNavScratchCard.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        ACCESS_FINE_LOCATION_CODE);
                            } else {
                                // getLastLocation right after requesting updates can still return
                                // null; the fix then arrives later through onLocationChanged,
                                // which starts the balance fetch itself.
                                mLocationRequest = LocationRequest.create();
                                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                mLocationRequest.setInterval(100);
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, ActivityNavScratchCard.this);
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            }
                        } else {
                            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            if (lastKnowLocation == null) {
                                mLocationRequest = LocationRequest.create();
                                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                mLocationRequest.setInterval(100);
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, ActivityNavScratchCard.this);
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            }
                        }

                        if (lastKnowLocation != null) {
                            latitude = lastKnowLocation.getLatitude();
                            longitude = lastKnowLocation.getLongitude();
                            if (latitude != 0.0) {
                                editTextCard.setEnabled(true);

                                String url = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID="
                                        + AppUtility.userid;
                                new GetTotalBalnceCard(ActivityNavScratchCard.this, progressDialog).
                                        execute(url);

                                // Removes the updates registered just above once their fix has
                                // been used.
                                stopLocationUpdates();
                            }
                        } else {
                            // Still no fix: the field stays unusable and the spinner is closed;
                            // onLocationChanged can still enable the field later because the
                            // updates stay registered.
                            editTextCard.setEnabled(false);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_CODE:
                if (grantResults.length > 0) {
                    for (int i = 0, len = permissions.length; i < len; i++) {
                        if (grantResults[i] == -1) {

                            String permission = permissions[i];

                            if (Build.VERSION.SDK_INT >= 23) {
                                // This check needs API 23, so a denial on an older platform falls
                                // through without any action.
                                boolean showRationale = shouldShowRequestPermissionRationale(permission);

                                if (!showRationale) {

                                    // user denied flagging NEVER ASK AGAIN, so direct to the app settings

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNavScratchCard.this);
                                    // The YES choice sends the user to this app's system settings
                                    // page, and NO closes the activity.
                                    builder.setTitle("Permission Denied");
                                    builder.setMessage(getResources().getString(R.string.location_permission_string));
                                    builder.setPositiveButton("YES",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Set before leaving, so that on return onStart
                                                    // reconnects, and settingsrequest then reads the
                                                    // last location if permission was granted there.
                                                    isDenied = true;
                                                    Intent intent = new Intent();
                                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                    intent.setData(uri);
                                                    startActivity(intent);
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder.setNegativeButton("NO",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Declining to open settings ends the screen,
                                                    // because a location is needed to submit a code.
                                                    finish();
                                                    dialog.dismiss();
                                                }
                                            });


                                    AlertDialog alert = builder.create();
                                    alert.show();

                                } else {
                                    // user denied WITHOUT never ask again

                                    finish();
                                }
                            }
                        } else if (grantResults[i] == 0) {
                            if (conn.haveNetworkConnection()) {
                                // Same wait flow as a successful resolution in onActivityResult:
                                // show a non-cancelable dialog, then try to read the location 6000
                                // ms later.
                                progressDialog = new ProgressDialog(ActivityNavScratchCard.this);
                                progressDialog.setMessage("Getting your location...");
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                                wait_for_Location();
                            } else {
                                // Without a network the balance call cannot run, so the field
                                // stays disabled even though permission was granted.
                                editTextCard.setEnabled(false);
                                Toast.makeText(ActivityNavScratchCard.this,
                                        getResources().getString(R.string.toast_no_internet_connection),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            finish();
                        }
                    }
                }
        }
    }

    /**
     * Used when settingsrequest found no stored fix. Once permission is held, it starts 100 ms
     * high-accuracy updates and reads the last fix at once. A usable fix is applied and the
     * updates are stopped; otherwise wait_for_Location tries again 6000 ms later. When the
     * permission has to be requested, lastKnowLocation stays null, so the delayed retry is still
     * scheduled.
     */
    private void getLocationAfterAllFailed() {
        if (Build.VERSION.SDK_INT > 22) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        ACCESS_FINE_LOCATION_CODE);
            } else {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(100);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }
        } else {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(100);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        // Mirrors the handling in settingsrequest, but also stops the updates started above once
        // the fix has been used.
        if (lastKnowLocation != null) {
            latitude = lastKnowLocation.getLatitude();
            longitude = lastKnowLocation.getLongitude();
            if (latitude != 0.0) {
                editTextCard.setEnabled(true);

                String url = AppUtility.webServiceUrl
                        + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
                new GetTotalBalnceCard(ActivityNavScratchCard.this, progressDialog).
                        execute(url);

                stopLocationUpdates();
            }
        } else {
            wait_for_Location();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopLocationUpdates removes listeners only while the client is connected, and onStop has
        // usually disconnected it by now, so this call often does nothing.
        stopLocationUpdates();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting again on every start triggers onConnected and a fresh settingsrequest, which
        // is how a return from the app settings screen picks up a newly granted permission.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            // Pairs with onStart, so the client is only connected while the activity is visible.
            mGoogleApiClient.disconnect();
        }
    }

    protected void stopLocationUpdates() {
        // Any exception from removing updates is printed and ignored, so the lifecycle callbacks
        // that call this never fail because of it.
        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Get Address for passed latitude and longitude asynchronously
    public class RunLocationCode extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // The shared progress dialog stays up through both the address lookup and the post,
            // until SendDataToServer closes it with a snackbar or on success.
            AppUtility.showAlertDialog(progressDialog, ActivityNavScratchCard.this,
                    "Please wait...", "");
        }

        @Override
        protected String doInBackground(String... urls) {
            String pAddress = "";
            try {
                LocationAddressForCard obj = new LocationAddressForCard(ActivityNavScratchCard.this);
                new Geocoder(ActivityNavScratchCard.this, Locale.getDefault());
                if (Geocoder.isPresent()) {
                    pAddress = obj.getMyLocationAddress(latitude, longitude);
                    if (pAddress.equals("") || pAddress == null) {
                        pAddress = obj.getLocationFromLatLongAPI(latitude, longitude);
                    }
                } else {
                    pAddress = obj.getLocationFromLatLongAPI(latitude, longitude);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return pAddress;
        }

        @Override
        protected void onPostExecute(String pAddress) {
            try {
                // Newlines become spaces so the address fits one field, for example "Line
                // one\nLine two" becomes "Line one Line two". A null address throws inside the
                // try, so no request is sent. The card text is read again at this moment, not at
                // the time of the tap.
                userAddress = pAddress.replace("\n", " ");
                parseDataToJson(editTextCard.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the payload to the CardTopUp endpoint on a background thread; each instance owns a
     * PostCardNavTask and, as an AsyncTask, can be executed only once.
     */
    class SendDataToServer extends AsyncTask<String, String, String> {
        PostCardNavTask task = new PostCardNavTask();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AppUtility.webServiceUrl + "/api/UCTMHistory/CardTopUp";
            // params[0] is the JSON text that parseDataToJson passed to execute.
            return task.makeWebServiceCall(params[0], url);
        }

        @Override
        protected void onPostExecute(String s) {
            // A null response or a set timeout flag shows the service error. Otherwise the body is
            // parsed unless it is the literal text "null", and the outcome is chosen by
            // statusCode: 200 shows "Invalid Input", 202 is success, 401 shows invalid
            // credentials, and 400 shows the server's statusString when there is a body. Every
            // other code shows the service error.
            try {
                if (s != null) {
                    if (timeOut) {
                        timeOut = false;
                        showSnackBar(getResources().getString(R.string.no_services_found));
                    } else {
                        JSONObject jsonObj = null;
                        if (!s.equals("null")) {
                            jsonObj = new JSONObject(s);
                        }

                        if (statusCode == 200) {
                            showSnackBar("Invalid Input");
                        } else if (statusCode == 202) {
                            AppUtility.cancelAlertDialog(progressDialog);
                            AppUtility.isCardSubmitted = true;
                            if (jsonObj != null) {
                                // The server message is stored in AppUtility.cardSubmissionSuccess
                                // as well as shown here.
                                AppUtility.cardSubmissionSuccess = jsonObj.getString("statusString");
                                appUtility.showInfoSnackBar(ActivityNavScratchCard.this, jsonObj.getString("statusString"), coordinatorLayout);
                            }

                            Intent intent = new Intent(ActivityNavScratchCard.this, MainActivityDrawer.class);
                            // NEW_TASK together with CLEAR_TASK replaces the whole back stack with
                            // the drawer activity, so Back cannot return to this screen after a
                            // successful top-up.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else if (statusCode == 401) {
                            showSnackBar("Invalid Credentials");
                        } else if (statusCode == 400) {
                            if (jsonObj != null) {
                                AppUtility.cancelAlertDialog(progressDialog);
                                appUtility.showAlertSnackBar(ActivityNavScratchCard.this, jsonObj.getString("statusString"), coordinatorLayout);
                            } else {
                                showSnackBar("Invalid request");
                            }
                        } else if (statusCode == 403) {
                            showSnackBar(getResources().getString(R.string.no_services_found));
                        } else if (statusCode == 503) {
                            showSnackBar(getResources().getString(R.string.no_services_found));
                        } else {
                            showSnackBar(getResources().getString(R.string.no_services_found));
                        }
                    }
                } else {
                    showSnackBar(getResources().getString(R.string.no_services_found));
                }

            } catch (JSONException e) {
                // A body that is not valid JSON, or that lacks statusString, ends here with the
                // generic service error and a closed dialog.
                showSnackBar(getResources().getString(R.string.no_services_found));
                e.printStackTrace();
            }
        }
    }
}
