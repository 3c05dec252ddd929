/*
 * Lets a user submit a 16-character scratch card code only once the device location is known, then
 * posts the code with the coordinates and a looked-up address to a web service. A Google Play
 * services client connects in onStart and disconnects in onStop. Each connection checks the
 * location settings, asks for runtime permission where needed and reads the last known fix,
 * falling back to live updates and a delayed retry. The first fix with a nonzero latitude enables
 * the input field and starts a credit summary request. Submitting resolves the address in the
 * background, builds a JSON payload and posts it, and the reply is handled through the static
 * statusCode and timeOut fields.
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
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.services.CardGetBalanceAsynchTask;
import com.garlerex.services.LocationAddressForCard;
import com.garlerex.services.PostCardTask;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own connection callback, failure listener and location listener, so the
 * Google client and the location updates call back into this instance.
 */
public class ScratchCardActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Built once in initializeUI and connected in onStart. Every location call below first checks
     * isConnected().
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until a fix is obtained. onLocationChanged only takes an update while this is
     * still null, so the first fix that arrives wins.
     */
    Location lastKnowLocation;
    /**
     * Recreated each time live updates are requested, with a 100 ms interval.
     */
    private LocationRequest mLocationRequest;
    private static final String DIALOG_ERROR="dialog_error";
    /**
     * One request code shared by the connection resolution, the settings resolution and the Play
     * services error dialog, so onActivityResult handles all three in a single branch.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Blocks a second resolution while one is on screen. It is cleared in onActivityResult and
     * when the error dialog is dismissed.
     */
    private boolean mResolvingError = false;

    public static AppUtility appUtility;
    public static CoordinatorLayout coordinatorLayout;
    ProgressDialog progressDialog;
    public static TextView remainingBalance;
    public static boolean timeOut = false;
    /**
     * Static, so it keeps its value across instances. This class only reads it in
     * SendDataToServer.onPostExecute and never assigns it.
     */
    public static int statusCode = 0;
    InternetConnection conn;
    EditText editTextCard;
    String userAddress;
    Button submitCardNumber;
    /**
     * Never assigned in this class. They go into the payload as they stand, and JSONObject.put
     * with a null value leaves the key out.
     */
    public static String userCity,userState,userCountry;
    /**
     * Matched in onRequestPermissionsResult. Every permission request in this class uses it.
     */
    final int ACCESS_FINE_LOCATION_CODE = 3310;
    /**
     * 0.0 marks "no fix yet". Every path treats a latitude of exactly 0 as unusable, so a fix on
     * the equator counts as no fix.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    /**
     * Set when the user chooses to open the app settings after a permanent denial. After that,
     * settingsrequest reads the last location without checking permission first.
     */
    boolean isDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scratch_card_activity);

        initializeUI();
    }

    /**
     * The field starts disabled and the button dimmed. Both change only after a location fix
     * arrives and exactly 16 characters are typed. onCreate runs before onStart, so the client
     * exists before onStart connects it.
     */
    private void initializeUI() {
        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) this.findViewById(R.id.coordinatorLayout);
        TextView top_text = (TextView) findViewById(R.id.formultiactivities);
        editTextCard = (EditText) findViewById(R.id.edittext_scratch_card);
        submitCardNumber = (Button) findViewById(R.id.btn_submit_card);
        remainingBalance = (TextView) findViewById(R.id.textView23);

        conn = new InternetConnection(this);

        // Only dimmed, not disabled, so the button can still be tapped before any text is typed.
        // The click handler then shows the length error.
        submitCardNumber.setAlpha(0.4f);
        editTextCard.setEnabled(false);
        top_text.setText(getResources().getString(R.string.scratch_card_title_text));

        progressDialog = new ProgressDialog(this);
        registerAllListeners();
        buildGoogleApiClient();

    }

    //method used to register all the listeners
    private void registerAllListeners() {

        submitCardNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String getText = editTextCard.getText().toString();

                // Only the length is checked. For example, 15 or 17 characters show the error, and
                // exactly 16 moves on to the coordinate checks.
                if (getText.equals("") || getText.length()<16 || getText.length()>16) {
                    editTextCard.setError("Enter 16 digit code");

                } else if(latitude < -90 || latitude > 90 || (longitude < -180 || longitude > 180)) {

                    showSnackBar(getResources().getString(R.string.no_services_found));
                } else {
                    // With no fix yet (latitude 0), the tap does nothing and gives no message.
                    if(latitude != 0){
                        AppUtility.HideSoftKeyboard(ScratchCardActivity.this,editTextCard);
                        // The address lookup runs off the main thread. Its onPostExecute then
                        // calls parseDataToJson with the current field text.
                        new RunLocationCode().execute("");
                    }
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
                    // Mirrors the click handler's length rule, so the button looks enabled only
                    // for exactly 16 characters.
                    if(getText.equals("")||getText.length()<16||getText.length()>16){
                        submitCardNumber.setEnabled(false);
                        submitCardNumber.setAlpha(0.4f);
                    }
                    else{
                        submitCardNumber.setEnabled(true);
                        submitCardNumber.setAlpha(1.0f);
                    }


                } catch (NumberFormatException exp) {
                    exp.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //method used to parse data to json
    public void parseDataToJson(String card) {

        // Field order has no effect on the result. JSONObject.put throws JSONException only for
        // non-finite doubles such as NaN; if that happens, the keys added before it remain.
        JSONObject post_dict = new JSONObject();
        try {
            post_dict.put("UserId", AppUtility.userid);
            post_dict.put("ScratchCardNumber", card);
            post_dict.put("DeviceTypeId", "1");

            post_dict.put("Latitude", latitude);
            post_dict.put("Longitude",longitude);
            post_dict.put("Address",userAddress);
            post_dict.put("City",userCity);
            post_dict.put("State",userState);
            post_dict.put("Country",userCountry);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any key already added makes the length positive, so the object is posted unless it is
        // empty.
        if (post_dict.length() > 0) {
            if (conn.haveNetworkConnection()) {
                // String.valueOf gives the object's compact JSON text, which becomes params[0] in
                // SendDataToServer.
                new SendDataToServer().execute(String.valueOf(post_dict));
            } else {

                // Without a network the payload is dropped; the user must tap submit again.
                showSnackBar(getResources().getString(R.string.toast_no_internet_connection));

            }
        }

    }

    /**
     * Dismisses the progress dialog first so the message is not hidden behind it. Every error path
     * in this class reports through here.
     */
    private void showSnackBar(String message) {

        AppUtility.cancelAlertDialog(progressDialog);
        appUtility.showAlertSnackBar(this, message, coordinatorLayout);
    }

    protected synchronized void buildGoogleApiClient() {

        // Registers this activity for both connection outcomes. The connection itself starts in
        // onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

    }
    //clicked for going back to previous screen
    public void onClickBackArrow(View view) {

        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity, and the progress dialog is then cancelled so it does not
        // outlive the screen.
        super.onBackPressed();

        AppUtility.cancelAlertDialog(progressDialog);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (mGoogleApiClient.isConnected()){
            // Each successful connection, including after returning from another screen, restarts
            // the settings and location chain.
            settingsrequest();
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // While a resolution is already showing, further failures are ignored.
        if (mResolvingError){
        }else if (connectionResult.hasResolution()) {
            try {
                // Set before starting the resolution so a failure reported meanwhile does not
                // start a second one.
                mResolvingError=true;
                // The outcome reaches the same onActivityResult branch as the settings resolution.
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, the client simply tries to connect
                // again.
                mGoogleApiClient.connect();
            }
        } else {
            // With no resolution available, Play services' own error dialog is shown. The flag
            // stays true until that dialog is dismissed.
            showErrorDialog(connectionResult.getErrorCode());
            mResolvingError=true;
        }

    }

    /**
     * The error code travels in the arguments bundle because the framework recreates fragments
     * through their public no-argument constructor. Any exception while showing is printed and
     * swallowed.
     */
    private void showErrorDialog(int errorCode){


        try{
            ErrorDialogFragment errorDialogFragment= new ErrorDialogFragment();
            Bundle bundle=new Bundle();
            bundle.putInt(DIALOG_ERROR, errorCode);
            errorDialogFragment.setArguments(bundle);
            errorDialogFragment.show(getSupportFragmentManager(),"errordialog");

        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * Static nested, so it holds no implicit reference to an activity instance and can be
     * recreated by the framework.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment(){

        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int errorCode= getArguments().getInt(DIALOG_ERROR);
            // Passing REQUEST_RESOLVE_ERROR routes any result from this dialog to the activity's
            // onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),errorCode,REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ((ScratchCardActivity) getActivity()).onDialogDismissed();
        }
    }

    public void onDialogDismissed(){
        mResolvingError=false;
    }

    @Override
    public void onLocationChanged(Location location) {

        // Only the first non-null update is used. Later updates are ignored once lastKnowLocation
        // is set.
        if ((lastKnowLocation == null) && (location != null)) {
            lastKnowLocation = location;
            latitude = lastKnowLocation.getLatitude();
            longitude = lastKnowLocation.getLongitude();
                if(latitude != 0){
                    editTextCard.setEnabled(true);
                    // The profile id is appended unencoded to the configured base URL.
                    String url = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;

                    new CardGetBalanceAsynchTask(ScratchCardActivity.this,progressDialog).execute(url);

                    // Updates stop after the first usable fix. If latitude is 0 they keep running,
                    // and because lastKnowLocation is now non-null, later updates are ignored
                    // anyway.
                    stopLocationUpdates();
                }
        }
    }

    public void settingsrequest() {

        // High accuracy, 30 s interval and 5 s fastest interval. This request is used only to
        // check settings; live updates use mLocationRequest.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks the settings check to prompt the user when a setting must be changed.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();

                // SUCCESS reads the location, RESOLUTION_REQUIRED shows the system prompt, and
                // SETTINGS_CHANGE_UNAVAILABLE leaves the field disabled.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:

                        // If mGoogleApiClient is connected
                        if (mGoogleApiClient.isConnected()) {

                            // get last saved location from Google API
                            if(!isDenied) {
                                // SDK_INT above 22 means API 23 or later, where location
                                // permission is granted at run time. Older versions grant it at
                                // install.
                                if (Build.VERSION.SDK_INT > 22) {

                                    // Either fine or coarse permission is enough. A request is
                                    // made only when both are missing.
                                    if ((ActivityCompat.checkSelfPermission(ScratchCardActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                                            (ActivityCompat.checkSelfPermission(ScratchCardActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                                        // The answer arrives in onRequestPermissionsResult.
                                        // lastKnowLocation is not set here, so the null check
                                        // below also runs getLocationAfterAllFailed.
                                        ActivityCompat.requestPermissions(ScratchCardActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                ACCESS_FINE_LOCATION_CODE);
                                    } else {
                                        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                    }


                                } else {
                                    lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                }
                            }
                            else {
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            }
                            // check if location info not null
                            if (lastKnowLocation != null) {
                                latitude = lastKnowLocation.getLatitude();
                                longitude = lastKnowLocation.getLongitude();
                                // Enabling the field and requesting the summary happen only for a
                                // nonzero latitude, the same rule used in every other location
                                // path.
                                if(latitude != 0){
                                    editTextCard.setEnabled(true);

                                    String url = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;

                                    new CardGetBalanceAsynchTask(ScratchCardActivity.this,progressDialog).execute(url);

                                }

                            } else {
                                // No cached fix exists, so live updates are requested, with a
                                // delayed retry behind them.
                                getLocationAfterAllFailed();
                            }
                        }


                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {

                            // The user's answer comes back through onActivityResult with
                            // REQUEST_RESOLVE_ERROR.
                            status.startResolutionForResult(ScratchCardActivity.this, REQUEST_RESOLVE_ERROR);

                        } catch (IntentSender.SendIntentException e) {

                            //failed to show dialog
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:


                        break;
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Clears the guard first, so a later connection failure can start a new resolution
        // whatever the result.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;

            switch (resultCode) {
                case Activity.RESULT_OK:

                    if (conn.haveNetworkConnection()) {

                        // A new non-cancellable dialog replaces the field's previous instance and
                        // blocks the screen until a fix is found or wait_for_Location gives up.
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage("Getting your location...");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        wait_for_Location();

                    } else {
                        Toast.makeText(this, getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // Declining to turn on location closes the screen, since no code can be
                    // submitted without coordinates.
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
     * After 6000 ms on the main thread, reads the last location. If it is still null, requests 100
     * ms live updates and reads it again. If that is still null, it disables the field and
     * dismisses the progress dialog. A fix arriving later through onLocationChanged can still
     * enable the field, because the updates stay registered.
     */
    protected void wait_for_Location() {

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // retry getting the location after a delay
                if (mGoogleApiClient.isConnected()) {
                    if (Build.VERSION.SDK_INT > 22) {
                        if ((ActivityCompat.checkSelfPermission(ScratchCardActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                                (ActivityCompat.checkSelfPermission(ScratchCardActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                            ActivityCompat.requestPermissions(ScratchCardActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    ACCESS_FINE_LOCATION_CODE);
                        } else {
                            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        }


                    } else {
                        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    }
                    // Success here does not stop updates; none were requested on this path.
                    if (lastKnowLocation != null) {
                        latitude = lastKnowLocation.getLatitude();
                        longitude = lastKnowLocation.getLongitude();

                        if(latitude != 0){
                            editTextCard.setEnabled(true);
                            String url = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;

                            new CardGetBalanceAsynchTask(ScratchCardActivity.this,progressDialog).execute(url);
                        }
                    } else {

                        if (Build.VERSION.SDK_INT > 22) {
                            if ((ActivityCompat.checkSelfPermission(ScratchCardActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                                    (ActivityCompat.checkSelfPermission(ScratchCardActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                                ActivityCompat.requestPermissions(ScratchCardActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        ACCESS_FINE_LOCATION_CODE);
                            } else {

                                // Registers this activity for live updates before reading the last
                                // location again, so a fix that arrives later reaches
                                // onLocationChanged.
                                mLocationRequest = LocationRequest.create();
                                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                mLocationRequest.setInterval(100);
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, ScratchCardActivity.this);
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                            }


                        } else {
                            lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            // Below API 23, live updates start only if the cached read is still
                            // empty.
                            if (lastKnowLocation == null) {

                                mLocationRequest = LocationRequest.create();
                                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                mLocationRequest.setInterval(100);
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, ScratchCardActivity.this);
                                lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            }
                        }
                        if (lastKnowLocation != null) {
                            latitude = lastKnowLocation.getLatitude();
                            longitude = lastKnowLocation.getLongitude();
                            if(latitude!= 0){
                                editTextCard.setEnabled(true);
                                String url = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;

                                new CardGetBalanceAsynchTask(ScratchCardActivity.this,progressDialog).execute(url);
                                // A fix was found, so the live updates started above are no longer
                                // needed.
                                stopLocationUpdates();
                            }
                        } else {

                            // Gives up visibly, but live updates, if registered, may still enable
                            // the field later.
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
        // An empty grantResults means the request was interrupted; nothing is done then.
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_CODE: {
                if (grantResults.length > 0) {

                    for (int i = 0, len = permissions.length; i < len; i++) {
                        // -1 is PackageManager.PERMISSION_DENIED and 0 is PERMISSION_GRANTED. The
                        // loop handles each requested permission on its own.
                        if (grantResults[i] == -1) {
                            String permission = permissions[i];

                            if (Build.VERSION.SDK_INT >= 23) {

                                // The rationale call returns false once the user has asked not to
                                // be asked again. This branch then offers the settings page. A
                                // plain denial, where the call returns true, closes the screen.
                                boolean showRationale = shouldShowRequestPermissionRationale(permission);

                                if (!showRationale) {


                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                                    alertDialog.setTitle("Permission Denied");
                                    alertDialog.setMessage(getResources().getString(R.string.location_permission_string));
                                    alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Set before leaving for settings. When the user
                                            // returns, onStart reconnects, and settingsrequest
                                            // then skips the permission check.
                                            isDenied = true;

                                            // for Navigating to Permission Settings Page
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    });

                                    alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Refusing to grant location closes the screen.
                                            finish();
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog alert = alertDialog.create();
                                    alert.show();
                                } else {
                                    finish();
                                }
                            }
                        } else if(grantResults[i]== 0) {

                            // On a grant, follows the same path as a successful settings
                            // resolution: a blocking dialog, then a delayed location read.
                            if(conn.haveNetworkConnection()) {
                                progressDialog = new ProgressDialog(this);
                                progressDialog.setMessage("Getting your location...");
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                                wait_for_Location();
                            }else{
                                editTextCard.setEnabled(false);
                                Toast.makeText(this,getResources().getString(R.string.toast_no_internet_connection),Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            finish();
                        }
                    }
                }
                // Requests other than ACCESS_FINE_LOCATION_CODE are ignored.
                return;
            }
        }
    }

    /**
     * Fallback when no cached fix exists: starts 100 ms live updates and reads the last location
     * again. Updates are stopped on success. When permission must be requested instead,
     * lastKnowLocation stays null, so wait_for_Location is also scheduled.
     */
    private void getLocationAfterAllFailed() {

        if (Build.VERSION.SDK_INT > 22) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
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
        if (lastKnowLocation != null) {
            latitude = lastKnowLocation.getLatitude();
            longitude = lastKnowLocation.getLongitude();

            if(latitude != 0){
                editTextCard.setEnabled(true);

                String url = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;

                new CardGetBalanceAsynchTask(this,progressDialog).execute(url);
                stopLocationUpdates();
            }
        }else {
            // Still no fix: the delayed retry runs 6 s later, and the live updates started above
            // keep running meanwhile.
            wait_for_Location();
        }
    }


    class SendDataToServer extends AsyncTask<String, String, String> {

        /**
         * One PostCardTask per AsyncTask instance, and an AsyncTask can run only once, so each
         * submission gets a fresh one.
         */
        PostCardTask task = new PostCardTask();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            String url = AppUtility.webServiceUrl + "/api/UCTMHistory/CardTopUp";
            // params[0] is the JSON text from parseDataToJson. A null return is handled in
            // onPostExecute.
            return task.makeWebServiceCall(params[0], url);
        }

        @Override
        protected void onPostExecute(String response) {

            try {

                if (response != null) {

                    // The timeout is checked before the status code and reset, so the next
                    // submission starts clean.
                    if (ScratchCardActivity.timeOut) {
                        ScratchCardActivity.timeOut = false;
                        showSnackBar(getResources().getString(R.string.no_services_found));
                    } else {

                        // A body of the literal text "null" leaves an empty object. getString on
                        // it then throws JSONException, which the catch below reports as the
                        // generic message. For example, a 202 reply with body "null" ends there.
                        JSONObject jsonObj = new JSONObject();
                        if (!response.equals("null")) {
                            jsonObj = new JSONObject(response);
                        }
                        // Maps the status code to the outcome: 202 is the only success, 400 shows
                        // the server's statusString, 200 and 401 show fixed messages, and anything
                        // else shows the generic message.
                        if (ScratchCardActivity.statusCode == 200) {
                            showSnackBar("Invalid Input");
                        } else if (ScratchCardActivity.statusCode == 202) {

                            AppUtility.cancelAlertDialog(progressDialog);

                            // Stores the result in static AppUtility fields, which other screens
                            // can read after this activity finishes.
                            AppUtility.isCardSubmitted = true;
                            AppUtility.cardSubmissionSuccess = jsonObj.getString("statusString");

                            appUtility.showInfoSnackBar(ScratchCardActivity.this, jsonObj.getString("statusString"), coordinatorLayout);

                            Intent intent = new Intent(ScratchCardActivity.this, ActionBarTabActivity.class);
                            // NEW_TASK together with CLEAR_TASK empties the back stack, so back
                            // cannot return to this screen after a successful submission.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else if (ScratchCardActivity.statusCode == 401) {
                            showSnackBar("Invalid Credentials");
                        } else if (ScratchCardActivity.statusCode == 400) {
                            if (jsonObj != null) {

                                AppUtility.cancelAlertDialog(progressDialog);

                                appUtility.showAlertSnackBar(ScratchCardActivity.this, jsonObj.getString("statusString"), coordinatorLayout);
                            } else {
                                showSnackBar("Invalid request");
                            }
                        } else if (ScratchCardActivity.statusCode == 403) {
                            showSnackBar(getResources().getString(R.string.no_services_found));
                        } else if (ScratchCardActivity.statusCode == 503) {
                            showSnackBar(getResources().getString(R.string.no_services_found));
                        } else {
                            showSnackBar(getResources().getString(R.string.no_services_found));
                        }
                    }


                } else {
                    showSnackBar(getResources().getString(R.string.no_services_found));
                }


            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.no_services_found));
                e.printStackTrace();
            }
        }
        }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes this activity as a location listener so the client does not keep calling into a
        // destroyed screen.
        stopLocationUpdates();
        finish();

    }
    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties the client to the visible lifetime.
        // Each return to the screen re-runs onConnected.
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    protected void stopLocationUpdates() {

        try {
            // removeLocationUpdates is called only on a connected client. Any exception is printed
            // and ignored, so calling this when no updates exist is harmless.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class RunLocationCode extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute() {

           // Shows the wait dialog before the lookup starts. It is dismissed by showSnackBar or on
           // the success path of the post.
           AppUtility.showAlertDialog(progressDialog,ScratchCardActivity.this,"Please wait...", "");

        }

        @Override
        protected String doInBackground(String... urls) {

            // Starts empty, so an exception in the lookup returns "" and the payload carries an
            // empty address.
            String pAddress = "";
            try {
                LocationAddressForCard addressFinder = new LocationAddressForCard(ScratchCardActivity.this);
                new Geocoder(ScratchCardActivity.this, Locale.getDefault());

                // Geocoder.isPresent() is false when the platform has no geocoding backend. Then
                // only the second lookup method is used; otherwise it is the fallback for a null
                // or empty result.
                if (Geocoder.isPresent()) {
                    pAddress = addressFinder.getMyLocationAddress(latitude, longitude);
                    if(pAddress == null || pAddress.equals("")){
                        pAddress = addressFinder.getLocationFromLatLongAPI(latitude,longitude);
                    }
                } else {

                    pAddress = addressFinder.getLocationFromLatLongAPI(latitude,longitude);
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }

            return pAddress;
        }



        @Override
        protected void onPostExecute(String pAddress) {

            try {
                // Newlines in a multi-line address become spaces. If the lookup returned null,
                // replace throws, the catch swallows it, and no submission is made.
                userAddress = pAddress.replace("\n", " ");
                parseDataToJson(editTextCard.getText().toString());
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
