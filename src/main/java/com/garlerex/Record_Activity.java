/*
 * Records a spoken request with a press-and-hold button, uploads it for the chosen service and
 * location, and maps suppliers near the user. Once storage and microphone permissions are held,
 * FindViewByID reads the intent extras, installs the touch handling and starts
 * GetServiceVendorInfo. On success that task runs GetServiceVendorLatLongs, which fills the static
 * markersArray and requests the map that onMapReady draws. Holding the send button starts Record
 * after 300 ms, releasing after 5 or more seconds calls stopAndSend, and dragging far left cancels
 * through stoprecord. Recording, upload and resend all share the file at AppUtility.outputFile and
 * the countdown in AppUtility.timer.
 */
package com.garlerex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.garlerex.adapter.MarkerModel;
import com.garlerex.profile.ActivityRequestLanding;
import com.garlerex.services.WebRequest;
import com.garlerex.util.ViewProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;

/**
 * The activity itself is the Play services connection callback, the map-ready callback and the
 * marker-click listener, so mapFragment.getMapAsync(this) delivers the map straight to onMapReady
 * here.
 */
public class Record_Activity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    AppUtility appUtility;
    /**
     * Request code passed to requestPermissions by checkAndRequestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 4433;
    /**
     * Created lazily by Record and set back to null after each stop, release or failure, so a
     * non-null value means a recorder may still hold the microphone.
     */
    MediaRecorder myAudioRecorder;

    /**
     * Holds the exception message from the last postFile failure, and is empty after a response
     * arrives; HttpAsyncTask searches it for the words timed out to tell a timeout from other
     * errors.
     */
    private String timeoutString = "";

    /**
     * Loading dialog created by GetServiceVendorInfo; static and shared with
     * GetServiceVendorLatLongs and createMarker, which dismiss it once the vendor data or the
     * first marker arrives.
     */
    public static ProgressDialog pDialog;

    /**
     * Set while a Play services error is being resolved or shown, so further onConnectionFailed
     * calls return at once; cleared in onDialogDismissed.
     */
    private boolean mResolvingError = false;
    CoordinatorLayout coordinatorLayout;
    ImageView image_info, image_info_release;
    TextView serviceName, textView_address, vendorListiningCount;
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Location details from the intent extras; they go into both request URLs and the upload, and
     * are saved for users who are not logged in.
     */
    private String countryISO = "", userCity = "", userState = "", userAddress = "";
    private String strServiceName = "";


    private TextView txtTimer;
    /**
     * Elapsed recording seconds as text, written by the Record countdown and reset to 0 when a
     * recording is cancelled or fails; it decides the 5 second minimum and is sent as
     * pVoiceDuration.
     */
    String fileTime = "0";
    /**
     * -1 means the finger has not yet reached the slide text; the first ACTION_MOVE that does
     * stores its x position, and the text then follows the finger from there.
     */
    private float startedDraggingX = -1;
    private float distCanMove = dp(80);
    /**
     * True from the moment Record configures the recorder until it is stopped, so the stop paths
     * know whether stop() must be called before release.
     */
    boolean isPlayerStarted = false;
    private View recordPanel;
    private View slideText;
    /**
     * timerForRecord delays the start of recording by 300 ms, timeUntillGo delays navigation for
     * logged-out users by 2 s, and timer_show_hide_message hides the too-short hint after 3 s.
     */
    CountDownTimer timerForRecord = null, timeUntillGo = null, timer_show_hide_message = null;
    /**
     * isTimeCompleted records that the 300 ms hold finished and recording was started; isMyId
     * flags that the supplier list contained the logged-in user.
     */
    boolean isTimeCompleted = false, isMyId = false;
    private TextView btnResend, tv_leave_message;
    private RelativeLayout layout_resend, audioSendButton;
    private LinearLayout layout_transparent;
    RelativeLayout recordLayout;
    ImageView micLeft;
    /**
     * Static so createMarker can draw through it after onMapReady has stored the map.
     */
    public static GoogleMap mMap;
    SupportMapFragment mapFragment;
    /**
     * True while the finger is more than 350 px left of the send button, so a release there
     * discards the clip instead of sending it.
     */
    private boolean reachedToCancle = false;
    /**
     * Guards the drag-cancel path: it becomes vib after a cancel, so stoprecord and the vibration
     * run once per drag, and it is set back to dont vib on release.
     */
    String vibORnot = "";
    /**
     * Static list of suppliers drawn on the map; rebuilt on each 202 response of
     * GetServiceVendorLatLongs and read in onMapReady.
     */
    public static ArrayList<MarkerModel> markersArray = new ArrayList<>();
    /**
     * User position from the intent; the 0.0 defaults mean no location, which send_order_server
     * turns away through its latitude check.
     */
    public static double latitude = 0.0, longitude = 0.0;
    /**
     * HTTP status of the last upload; it stays 0 when postFile threw before a response arrived.
     */
    int fileUploadStatusCode = 0;
    Timer time;
    /**
     * Dialog for the upload and the logged-out hand-off, separate from the static pDialog used
     * while vendors load.
     */
    ProgressDialog prgDialog;
    /**
     * Only reset in this class, on back press and on destroy.
     */
    public static int counter = 0;
    /**
     * 1 when AppUtility.isHavingPrivateKey is set; it is sent as isPrivateKey on both vendor
     * requests and stops the own-entry count decrement.
     */
    int isPrivateKey = 0;
    /**
     * Vendor count text from GetServiceVendorInfo, parsed as an integer when the user's own entry
     * must be subtracted.
     */
    String vendorServiceCount = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_);
        // From Android 6.0 permissions are granted at run time, so view setup waits until both are
        // held; otherwise onRequestPermissionsResult or onActivityResult call FindViewByID later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkAndRequestPermissions()) {
                // carry on the normal flow, as the case of  permissions  granted.
                FindViewByID();
            }
        } else {
            // Older releases grant manifest permissions at install time, so setup runs at once.
            FindViewByID();
        }
    }

    /**
     * Does all of the screen's setup, not only the view lookup: it reads the extras, prepares the
     * dialog and audio path, installs the touch handlers and starts the vendor requests. It runs
     * from onCreate when permissions are already held, or later from the permission callbacks.
     */
    private void FindViewByID() {
        try {
            appUtility = new AppUtility();
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            serviceName = (TextView) findViewById(R.id.serviceName);
            textView_address = (TextView) findViewById(R.id.textView_address);
            vendorListiningCount = (TextView) findViewById(R.id.vendor_listining_count);
            tv_leave_message = (TextView) findViewById(R.id.tv_leave_message);

            // Google Analytics
            AppUtility.sendScreenImageName(((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER), "Record Activity Activity");


            // get intent value
            Intent extra = getIntent();
            // A missing string extra becomes null and replaces the empty-string defaults; missing
            // numbers fall back to 0 or 0.0.
            if (extra != null) {
                // The id arrives as an int and is kept as a string for the URLs and the upload; a
                // missing extra gives 0.
                Services_Admin.service_user_id = "" + extra.getIntExtra("serviceId", 0);
                Services_Admin.service_user = extra.getStringExtra("serviceName");
                latitude = extra.getDoubleExtra("latitude", 0.0);
                longitude = extra.getDoubleExtra("longitude", 0.0);

                countryISO = extra.getStringExtra("userCountry");
                userCity = extra.getStringExtra("userCity");
                userState = extra.getStringExtra("userState");
                userAddress = extra.getStringExtra("userAddress");
                strServiceName = extra.getStringExtra("serviceName");

                // set the name of the Service Category
                serviceName.setText(Services_Admin.service_user);
                textView_address.setText(userAddress);
            }


            txtTimer = (TextView) findViewById(R.id.recording_time_text);

            prgDialog = new ProgressDialog(this);
            prgDialog = new ProgressDialog(this);
            // The same dialog serves the upload and the logged-out path, and each sets its own
            // title or text just before showing it.
            prgDialog.setMessage(getString(R.string.please_wait));
            prgDialog.setCanceledOnTouchOutside(false);

            // set the path of AAC file
            AppUtility.outputFile = Environment.getExternalStorageDirectory().
                    getAbsolutePath() + "/myvoice.aac";
            time = new Timer();

            micLeft = (ImageView) findViewById(R.id.mic_two);
            recordLayout = (RelativeLayout) findViewById(R.id.layout_bottom_recording);
            recordPanel = findViewById(R.id.record_panel);
            slideText = findViewById(R.id.slideText);

            // layout_resend
            layout_resend = (RelativeLayout) findViewById(R.id.layout_resend);
            btnResend = (TextView) findViewById(R.id.btnResend);
            audioSendButton = (RelativeLayout) findViewById(R.id.chat_audio_send_button_dim);
            image_info = (ImageView) findViewById(R.id.image_info);
            image_info_release = (ImageView) findViewById(R.id.image_info_release);
            layout_transparent = (LinearLayout) findViewById(R.id.layout_transparent);

            // An empty click listener still makes the overlay clickable, so while it is visible
            // during a press it absorbs taps meant for the views beneath.
            layout_transparent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            image_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the too-short hint hides it before its 3 second timer does.
                    image_info.setVisibility(View.INVISIBLE);
                }
            });

            // Sends the file left by the last recording again; a file of 10 bytes or less counts
            // as empty, and the normal record controls come back instead.
            btnResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        File file = new File(AppUtility.outputFile);
                        int length = (int) file.length();
                        if (length > 10) {
                            send_order_server();
                        } else {
                            layout_resend.setVisibility(View.GONE);
                            audioSendButton.setVisibility(View.VISIBLE);
                            tv_leave_message.setVisibility(View.VISIBLE);
                            recordLayout.setVisibility(View.VISIBLE);
                            recordPanel.setVisibility(View.INVISIBLE);
                            appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // One handler drives the whole gesture: ACTION_DOWN arms a 300 ms start delay,
            // ACTION_MOVE tracks a leftward drag toward cancel, and ACTION_UP sends, discards or
            // drops the clip depending on how long it was held and where the finger is.
            audioSendButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) { // noinspection all
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        layout_transparent.setVisibility(View.VISIBLE);
                        // Returns the slide hint to its resting margin and full opacity, so the
                        // offset from a previous drag does not carry over.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                        params.leftMargin = dp(30);
                        slideText.setLayoutParams(params);
                        ViewProxy.setAlpha(slideText, 1);
                        // Clears the drag anchor so the next ACTION_MOVE that reaches the slide
                        // text sets it afresh.
                        startedDraggingX = -1;
                        audioSendButton.setAlpha(0.1f);
                        vibrate();
                        startBlinking(micLeft);
                        // Recording starts only after a 300 ms hold; a release before then cancels
                        // this timer and nothing is recorded.
                        timerForRecord = new CountDownTimer(300, 1) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                isTimeCompleted = false;
                            }

                            @Override
                            public void onFinish() {
                                // Marks that recording was attempted, so ACTION_UP takes the stop
                                // path.
                                isTimeCompleted = true;
                                startrecord();
                                // Stops the parent from intercepting the following moves, so a
                                // sideways drag keeps reaching this listener.
                                audioSendButton.getParent().requestDisallowInterceptTouchEvent(true);
                                // The recording panel appears only if Record did not fail;
                                // releaseFailedRecorder clears isPlayerStarted, and then the plain
                                // controls stay.
                                recordPanel.setVisibility(isPlayerStarted ? View.VISIBLE : View.INVISIBLE);
                                recordLayout.setVisibility(isPlayerStarted ? View.INVISIBLE : View.VISIBLE);
                            }
                        }.start();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) { // noinspection all
                        layout_transparent.setVisibility(View.GONE);
                        startedDraggingX = -1;
                        audioSendButton.setAlpha(1.0f);

                        // Released within the 300 ms, so only the pending start is dropped.
                        if (!isTimeCompleted) {
                            if (timerForRecord != null) timerForRecord.cancel();
                        } else {
                            isTimeCompleted = false;
                            // A release outside the cancel zone is judged by duration; a release
                            // inside it only tidies up, because the drag already stopped and
                            // deleted the recording.
                            if (!reachedToCancle) {
                                try {
                                    // fileTime holds whole elapsed seconds from the Record
                                    // countdown, so a release at 7 sends the clip and one at 3
                                    // discards it.
                                    int second = Integer.parseInt(fileTime);
                                    if (second >= 5) {
                                        // Cancelling here keeps the countdown from reaching its
                                        // onFinish after the clip has been handed to stopAndSend.
                                        AppUtility.timer.cancel();
                                        stopAndSend();
                                        removeBlinking(micLeft);
                                    } else {
                                        // A clip under 5 seconds is discarded without vibration,
                                        // and the hint image shows for 3 seconds.
                                        vibORnot = "dont vib";
                                        stoprecord("dont vib");
                                        image_info.setVisibility(View.VISIBLE);

                                        timer_show_hide_message = new CountDownTimer(3000, 1) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {

                                            }

                                            @Override
                                            public void onFinish() {
                                                image_info.setVisibility(View.INVISIBLE);
                                            }
                                        }.start();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Release in the cancel zone: the drag already stopped the
                                // recording, and resetting vibORnot lets the next drag cancel and
                                // vibrate again.
                                vibORnot = "dont vib";
                                stoprecord("dont vib");
                            }
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        layout_transparent.setVisibility(View.VISIBLE);
                        float x = motionEvent.getX();
                        // getX is relative to the send button, so the cancel zone starts once the
                        // finger is more than 350 px left of the button's left edge; x = -400
                        // cancels, x = -200 does not.
                        if (x < -350) {
                            reachedToCancle = true;
                            // Only the first move into the zone stops the recording and vibrates;
                            // later moves find vib and skip this.
                            if (!vibORnot.equals("vib")) {
                                stoprecord("vib");
                                vibORnot = "vib";
                            }

                        } else {
                            // Moving back out of the zone clears the flag, but a recording already
                            // stopped there is not restarted, so the later release finds 0 seconds
                            // and discards.
                            reachedToCancle = false;
                        }

                        // Converts the touch into the coordinate used for the slide hint by adding
                        // the button's position from ViewProxy.getX and subtracting a fixed 280
                        // px.
                        x = ViewProxy.getX(audioSendButton) + x - 280;
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                        // Once anchored, the hint follows the finger: a finger 40 px left of the
                        // anchor gives leftMargin dp(30) - 40.
                        if (startedDraggingX != -1) {
                            float dist = (x - startedDraggingX);
                            params.leftMargin = dp(30) + (int) dist;
                            slideText.setLayoutParams(params);
                        }
                        // Caps the margin at dp(30), so dragging right of the anchor never pushes
                        // the hint past its resting place, and restores full opacity there.
                        if (params.leftMargin > dp(30)) {
                            params.leftMargin = dp(30);
                            slideText.setLayoutParams(params);
                            ViewProxy.setAlpha(slideText, 1);
                        }
                        // The anchor is set the first time the finger comes within dp(30) of the
                        // hint's right edge, so the hint starts moving only when the finger
                        // reaches it.
                        if (x <= ViewProxy.getX(slideText) + slideText.getWidth() + dp(30)) {
                            if (startedDraggingX == -1) {
                                startedDraggingX = x;
                                // distCanMove is half the panel's free width and always stays in
                                // (0, dp(80)]. Example at density 1: a 600 px panel, a 300 px
                                // slideText and dp(48)=48 give (600-300-48)/2 = 126, capped to 80.
                                distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dp(48)) / 2.0f;
                                if (distCanMove <= 0) {
                                    distCanMove = dp(80);
                                } else if (distCanMove > dp(80)) {
                                    distCanMove = dp(80);
                                }
                            }
                        }
                    }
                    // Passes the event on to the view's own handling; returning true regardless
                    // keeps this listener receiving the rest of the gesture.
                    view.onTouchEvent(motionEvent);
                    return true;
                }
            });


            // checking privateKey
            if (AppUtility.isHavingPrivateKey) {
                // Mirrors the global private-key flag as 1 or 0 for the request URLs.
                isPrivateKey = 1;
            } else {
                isPrivateKey = 0;
            }


            // Starts the request chain: GetServiceVendorInfo runs GetServiceVendorLatLongs on
            // success, and that task then requests the map.
            new GetServiceVendorInfo().execute("");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
    * On Map Ready
    * */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // Stored in the static field because createMarker, called for each supplier below, draws
        // through mMap rather than through this argument.
        mMap = googleMap;
        LatLng myLoc = new LatLng(latitude, longitude);
        // The green marker with an empty title is the user's own position; the info window adapter
        // recognises it by its coordinates.
        mMap.addMarker(new MarkerOptions().position(myLoc).title("")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));


        // Draws each supplier collected by GetServiceVendorLatLongs; an empty list leaves only the
        // user marker.
        for (int i = 0; i < markersArray.size(); i++) {
            createMarker(markersArray.get(i).getLatitude(), markersArray.get(i).getLongitude(),
                    markersArray.get(i).getSupplierName(), markersArray.get(i).getSupplierAddress());
        }

        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        // Centres on the user at once, then animates to zoom level 10 around the same point.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(myLoc));

        CameraPosition cameraPosition =
                new CameraPosition.Builder().target(myLoc).zoom(10).build();

        googleMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));

    }

    @Override
    public void onConnected(Bundle arg0) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Follows the Play services resolution pattern: start the resolution activity if one exists,
     * otherwise show the error dialog. Either way mResolvingError is set, so later failures are
     * ignored while it stays true.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (mResolvingError) {
            // Already attempting to resolve an error.
            return;
        } else if (result.hasResolution()) {
            try {
                mResolvingError = true;
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent.
            }
        } else {
            // Show the error dialog
            showErrorDialog(result.getErrorCode());
            mResolvingError = true;
        }
    }

    private void showErrorDialog(int errorCode) {
        try {
            // Create a fragment for the error dialog
            ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
            // Pass the error that should be displayed
            Bundle args = new Bundle();
            // The error code travels in the fragment arguments under DIALOG_ERROR, so the dialog
            // can be rebuilt from its arguments alone.
            args.putInt(DIALOG_ERROR, errorCode);
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "errordialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        // Lets the next onConnectionFailed call act again.
        mResolvingError = false;
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * Public no-argument constructor, which the fragment framework needs in order to recreate
         * the dialog.
         */
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Builds the standard Play services dialog for the stored code, using
            // REQUEST_RESOLVE_ERROR as the request code for any resolution it starts.
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode,
                    REQUEST_RESOLVE_ERROR);
        }

        /**
         * Dismissal clears the activity's resolving flag; the cast requires the fragment to be
         * attached to a Record_Activity.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((Record_Activity) getActivity()).onDialogDismissed();
        }
    }


    /*
    * Create marker on Google map
    * */
    protected void createMarker(final double latitudetwo, final double longitudetwo, String StrProvName, String address) {
        // The distance from the user to this supplier, as computed by
        // AppUtility.CalculationByDistance, is appended to the address with a Km suffix in the
        // marker snippet.
        String strDistance = AppUtility.CalculationByDistance(new LatLng(latitude, longitude), new LatLng(latitudetwo, longitudetwo));
        MarkerOptions marker1 = new MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(latitudetwo, longitudetwo)).
                icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                .title(StrProvName).snippet(address + "\n" + strDistance + " Km");
        mMap.addMarker(marker1);
        try {
            // The loading dialog from GetServiceVendorInfo closes once the first supplier marker
            // is drawn; later calls find it already dismissed.
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter is installed again on every call, but each instance behaves the same, so the
        // last one set serves all markers.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker arg0) {
                // Returning null keeps the default info window frame and asks getInfoContents for
                // the contents only.
                return null;
            }

            @Override
            public View getInfoContents(Marker arg0) {
                View v = getLayoutInflater().inflate(R.layout.infowindowlayout, null);

                // Getting the position from the marker
                LatLng latLng = arg0.getPosition();

                TextView tvName = (TextView) v.findViewById(R.id.tv_name);
                TextView tvAddress = (TextView) v.findViewById(R.id.tv_address);

                // The user marker is found by exact coordinate equality with the static latitude
                // and longitude, so a supplier at exactly the same point is also labelled My
                // Location.
                if (latLng.latitude == latitude && latLng.longitude == longitude) {
                    tvName.setText("My Location");
                    tvAddress.setText("");
                } else {
                    tvName.setText(arg0.getTitle());
                    tvAddress.setText(arg0.getSnippet());
                }


                // Return the view containing InfoWindow contents
                return v;
            }
        });
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {

        // Returning false keeps the map's default behaviour of centring on the marker and opening
        // its info window.
        return false;
    }

    /**
     * Closes the upload or processing dialog when the screen is paused, so it is not left showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (prgDialog != null && prgDialog.isShowing())
                prgDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
    * Recording Audio record
    * */
    private void Record() {
        // Starts a 61 second countdown that drives the on-screen clock and stops the recorder at
        // the limit. It then configures the recorder for AAC audio in an MPEG-4 container at 44100
        // Hz and 96000 bit/s, and starts it. A failure in prepare or start unwinds everything
        // through releaseFailedRecorder.
        try {
            // start the timer for recording
            if (myAudioRecorder == null)
                myAudioRecorder = new MediaRecorder();
            // The 1 ms interval asks for ticks as often as the timer can deliver them. Reaching
            // onFinish stops the recorder but sends nothing; the file is sent only when the finger
            // lifts, since fileTime is by then well over 5.
            AppUtility.timer = new CountDownTimer(61000, 1) {
                public void onTick(long millisUntilFinished) {
                    // Seconds are 60 minus the whole seconds remaining, zero-padded below 10:
                    // 55000 ms left shows 00:05 and 50000 ms left shows 00:10.
                    if (millisUntilFinished < 51000) {
                        txtTimer.setText("00:" + String.valueOf(60 - millisUntilFinished / 1000));
                    } else {
                        txtTimer.setText("00:0" + String.valueOf(60 - millisUntilFinished / 1000));
                    }
                    fileTime = 60 - millisUntilFinished / 1000 + "";
                    // Shows the release hint when 57 seconds are displayed, just before the limit.
                    if (fileTime.equals("57")) {
                        image_info_release.setVisibility(View.VISIBLE);
                    }
                }

                public void onFinish() {
                    try {
                        removeBlinking(micLeft);
                        image_info_release.setVisibility(View.INVISIBLE);
                        if (AppUtility.timer != null) {
                            AppUtility.timer.cancel();
                        }
                        // stop() is called only on a started recorder; one that was never started
                        // is just reset and released.
                        if (isPlayerStarted) {
                            isPlayerStarted = false;
                            if (myAudioRecorder != null) {
                                myAudioRecorder.stop();
                                myAudioRecorder.reset();
                                myAudioRecorder.release();
                                myAudioRecorder = null;
                            }
                        } else {
                            if (myAudioRecorder != null) {
                                myAudioRecorder.reset();
                                myAudioRecorder.release();
                                myAudioRecorder = null;
                            }
                        }
                    } catch (RuntimeException e) {
                        if (myAudioRecorder != null) {
                            myAudioRecorder.reset();
                            myAudioRecorder.release();
                            myAudioRecorder = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();

            // MediaRecorder needs the audio source before the output format and the format before
            // the encoder; setting them in another order throws IllegalStateException.
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myAudioRecorder.setAudioSamplingRate(44100);
            myAudioRecorder.setAudioEncodingBitRate(96000);
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Set before prepare, so the 300 ms timer's onFinish shows the recording panel;
            // releaseFailedRecorder clears it again if starting fails.
            isPlayerStarted = true;
            myAudioRecorder.setOutputFile(AppUtility.outputFile);

            try {
                myAudioRecorder.prepare();
                myAudioRecorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                releaseFailedRecorder();
            } catch (IOException e) {
                e.printStackTrace();
                releaseFailedRecorder();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Undoes a failed start: it stops the countdown and clears the elapsed seconds and the started
     * flag. It also frees the recorder, deletes any partial file so a later size check cannot send
     * it, and resets the clock and the blinking mic.
     */
    private void releaseFailedRecorder() {
        if (AppUtility.timer != null)
            AppUtility.timer.cancel();
        isPlayerStarted = false;
        fileTime = "0";
        if (myAudioRecorder != null) {
            myAudioRecorder.reset();
            myAudioRecorder.release();
            myAudioRecorder = null;
        }
        new File(AppUtility.outputFile).delete();
        removeBlinking(micLeft);
        txtTimer.setText("00:00");
    }

    /**
     * Runs on the background thread of HttpAsyncTask and uploads the current recording as a
     * multipart form with user, service and location fields and an Auth-Token header. Results come
     * back through fields: fileUploadStatusCode gets the HTTP status and timeoutString the
     * exception message. Both are reset first, so an earlier attempt cannot leak into this one.
     */
    public String postFile(String url) {
        String result = "";
        timeoutString = "";
        fileUploadStatusCode = 0;
        DefaultHttpClient httpClient = null;
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            File file = new File(AppUtility.outputFile);
            FileBody bin = new FileBody(file);
            reqEntity.addPart("pFile", bin);
            reqEntity.addPart("pUserId", new StringBody(AppUtility.userid));
            reqEntity.addPart("ServiceId", new StringBody(Services_Admin.service_user_id));
            reqEntity.addPart("Latitude", new StringBody(String.valueOf(latitude)));
            reqEntity.addPart("Longitude", new StringBody(String.valueOf(longitude)));
            // The duration is the elapsed-seconds text, for example 12 for a twelve second clip.
            reqEntity.addPart("pVoiceDuration", new StringBody(fileTime));
            reqEntity.addPart("Country", new StringBody(countryISO));
            reqEntity.addPart("City", new StringBody(userCity));
            reqEntity.addPart("State", new StringBody(userState));
            reqEntity.addPart("Address", new StringBody(userAddress));

            HttpPost post = new HttpPost(url);
            HttpParams httpParameters = new BasicHttpParams();
            // Both connecting and waiting for data give up after 40 seconds; the resulting
            // exception message is what HttpAsyncTask searches for timed out.
            int timeoutConnection = 40000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 40000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            httpClient = new DefaultHttpClient(httpParameters);
            post.setEntity(reqEntity);
            post.setHeader("Auth-Token", AppUtility.token_cell);

            HttpResponse response = httpClient.execute(post);
            response.getEntity();

            // Any status, including error codes, is recorded here; HttpAsyncTask decides what each
            // code means.
            fileUploadStatusCode = response.getStatusLine().getStatusCode();
            result = response.getStatusLine() + "";
        } catch (Exception e) {
            // String.valueOf turns a missing message into the text null, so the later contains
            // check never meets a null.
            timeoutString = String.valueOf(e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // The connection manager is shut down whether or not the request succeeded, releasing
            // its connections.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /*  Send order notification to all vendors
    * */
    public void send_order_server() throws IOException {
        // Checks the network first, then a latitude within [-90, 90], a longitude within [-180,
        // 180] and a non-zero latitude. A logged-in user uploads at once, while a logged-out user
        // has the recording details saved and is taken to IleadBegin after 2 seconds.
        try {
            audioSendButton.setAlpha(1.0f);
            // check internet connection
            if (new InternetConnection(Record_Activity.this).haveNetworkConnection()) {
                // check the validity of latitude
                if (!(latitude < -90) && !(latitude > 90)) {
                    // check the validity of longitude
                    if (!(longitude < -180) && !(longitude > 180)) {
                        // A latitude of exactly 0 counts as no location, matching the 0.0 default
                        // when the intent lacks one, and the resend controls are offered.
                        if (latitude != 0) {
                            // Logged in means both the user id and the e-mail are non-empty.
                            if (!"".equals(AppUtility.userid) && !"".equals(AppUtility.emailET)) {
                                // if user is logged in
                                prgDialog.setTitle(getString(R.string.broadcasting));
                                prgDialog.show();
                                // The upload runs off the main thread; HttpAsyncTask dismisses the
                                // dialog and updates the controls when it ends.
                                new HttpAsyncTask().execute(AppUtility.webServiceUrl + "/api/UserOrder/PostOrder");
                            } else {
                                prgDialog.setMessage("Processing...");
                                prgDialog.show();
                                // The dialog stays up for 2 seconds before the hand-off runs in
                                // onFinish.
                                timeUntillGo = new CountDownTimer(2000, 1) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        if (prgDialog != null && prgDialog.isShowing()) {
                                            prgDialog.dismiss();
                                        }
                                        // AppUtility.fromRecorActivity is true
                                        AppUtility.fromRecorActivity = true;

                                        // Saves the service id, position, duration, location names
                                        // and service name through MyApplication before opening
                                        // IleadBegin; the audio stays in the shared file.
                                        MyApplication application = (MyApplication) getApplicationContext();
                                        application.writeVoicRecordSharedPreference(Services_Admin.service_user_id, String.valueOf(latitude), String.valueOf(longitude),
                                                fileTime, countryISO, userCity, userState, userAddress, strServiceName);

                                        Intent mIntent = new Intent(Record_Activity.this, IleadBegin.class);
                                        startActivity(mIntent);
                                        // finish() removes this screen, so going back from
                                        // IleadBegin does not return here.
                                        finish();
                                        overridePendingTransition(R.layout.slide_in_right,
                                                R.layout.slide_out_left);
                                    }
                                }.start();
                            }
                        } else {
                            // Without a usable latitude, the send button is swapped for the resend
                            // controls.
                            layout_resend.setVisibility(View.VISIBLE);
                            audioSendButton.setVisibility(View.GONE);
                            tv_leave_message.setVisibility(View.GONE);
                            recordLayout.setVisibility(View.VISIBLE);
                            recordPanel.setVisibility(View.INVISIBLE);
                            appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.address_not_found), coordinatorLayout);
                            if (prgDialog != null && prgDialog.isShowing()) {
                                prgDialog.dismiss();
                            }
                        }
                    } else {
                        appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.address_not_found), coordinatorLayout);
                    }
                } else {
                    appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.address_not_found), coordinatorLayout);
                }
            } else {
                // No network, so resend is offered in place of the send button and any dialog is
                // closed.
                try {
                    layout_resend.setVisibility(View.VISIBLE);
                    audioSendButton.setVisibility(View.GONE);
                    tv_leave_message.setVisibility(View.GONE);
                    recordLayout.setVisibility(View.VISIBLE);
                    recordPanel.setVisibility(View.INVISIBLE);
                    appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);

                    if (prgDialog != null && prgDialog.isShowing())
                        prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Second request of the chain: fetches up to 100 suppliers within 20 km of the user for this
     * service. On a 202 response it rebuilds markersArray, shows the vendor count and requests the
     * map.
     */
    private class GetServiceVendorLatLongs extends AsyncTask<String, Void, String> {
        /**
         * onPostExecute reads this request object's responseCode to pick a branch, so each task
         * keeps its own instance.
         */
        WebRequest webreq = new WebRequest();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String userId;
            // Logged-out users are sent as user id 0.
            if (!"".equals(AppUtility.userid) && !"".equals(AppUtility.emailET)) {
                userId = AppUtility.userid;
            } else {
                userId = "0";
            }
            // Making a request to url and getting response
            String url = AppUtility.webServiceUrl + "/api/ResponseService/GetSupplierListByServiceId?pConsumerLatitude=" + latitude + "&pConsumerLongitude="
                    + longitude + "&pRadiusKM=20&pServiceId=" + Services_Admin.service_user_id + "&pUserID=" + userId + "&isPrivateKey="
                    + isPrivateKey + "&pCountry=" + countryISO + "&pPageIndex=1&pPageSize=100";

            return webreq.makeWebServiceCall(url, 1);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty or null body means nothing was found; the literal text Timed out is handled
            // as a timeout.
            if (result == null || result.equals("")) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
                appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
            } else if (result.equals("Timed out")) {
                appUtility.showAlertSnackBar(Record_Activity.this, "Server response timed out.", coordinatorLayout);

                if (pDialog.isShowing())
                    pDialog.dismiss();
            } else {
                try {
                    // The body is parsed as an array before the status is checked, so a body that
                    // is not an array ends in the JSONException branch whatever the code.
                    JSONArray jArray = new JSONArray(result);
                    if (webreq.responseCode == 202) {
                        // Cleared first because the list is static and would otherwise keep
                        // suppliers from an earlier load.
                        markersArray.clear();

                        for (int i = 0; i < jArray.length(); i++) {
                            MarkerModel model = new MarkerModel();
                            JSONObject jObject = jArray.getJSONObject(i);
                            model.setLatitude(jObject.getDouble("latitude"));
                            model.setLongitude(jObject.getDouble("longitude"));
                            model.setSupplierName(jObject.getString("supplierName"));
                            model.setSupplierAddress(jObject.getString("supplierAddress"));
                            model.setSupplierId(jObject.getInt("supplierId"));

                            // skip the logged-in user's own supplier entry
                            if (!"".equals(AppUtility.userid) && !"".equals(AppUtility.emailET)) {
                                // The logged-in user's own supplier entry is left off the map and
                                // noted in isMyId.
                                if (jObject.getInt("supplierId") == Integer.parseInt(AppUtility.userid)) {
                                    isMyId = true;
                                } else {
                                    markersArray.add(model);
                                }
                            } else {
                                markersArray.add(model);
                            }
                        }

                        // if current supplier in the list then show  serviceCount - 1
                        if (isMyId) {
                            // The count drops by one for the user's own entry unless a private key
                            // is in use; for example 5 becomes 4.
                            if (!(isPrivateKey == 1)) {
                                vendorServiceCount = (Integer.parseInt(vendorServiceCount) - 1) + "";
                            }
                            // Reset so the next load starts clean.
                            isMyId = false;
                        }

                        vendorListiningCount.setText(vendorServiceCount);
                        // With no markers createMarker never runs, so the loading dialog is closed
                        // here instead.
                        if (markersArray.isEmpty() && pDialog.isShowing())
                            pDialog.dismiss();

                        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.map);
                        // The map is requested only after markersArray is filled, so onMapReady
                        // draws the fresh list.
                        mapFragment.getMapAsync(Record_Activity.this);
                    } else if (webreq.responseCode == 200) {
                        // A 200 or 400 response brings no supplier list; the dialog closes and the
                        // map is not requested.
                        if (pDialog.isShowing())
                            pDialog.dismiss();

                    } else if (webreq.responseCode == 400) {
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                    }

                } catch (JSONException e) {
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * First request of the chain: shows a non-cancelable loading dialog and asks for the number of
     * vendors offering this service within 20 km. On a 202 response it stores that number and
     * starts GetServiceVendorLatLongs, leaving the dialog open for that request.
     */
    private class GetServiceVendorInfo extends AsyncTask<String, Void, String> {
        WebRequest webreq = new WebRequest();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created on each run and stored in the static pDialog that the later
            // steps dismiss.
            pDialog = new ProgressDialog(Record_Activity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String userId;
            if (!"".equals(AppUtility.userid) && !"".equals(AppUtility.emailET)) {
                userId = AppUtility.userid;
            } else {
                userId = "0";
            }
            // Making a request to url and getting response
            String url = AppUtility.webServiceUrl + "/api/marketstatus/GetServiceVendorInfo?pServiceid=" + Services_Admin.service_user_id + "&pCountry="
                    + countryISO + "&isPrivateKey=" + isPrivateKey + "&pUserID=" + userId + "&pConsumerLatitude="
                    + latitude + "&pConsumerLongitude=" + longitude + "&pRadiusKM=20";
            return webreq.makeWebServiceCall(url, 1);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null || result.equals("")) {
                appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
                vendorListiningCount.setText("");
                if (pDialog.isShowing())
                    pDialog.dismiss();
            } else if (result.equals("Timed out")) {
                appUtility.showAlertSnackBar(Record_Activity.this, "Server response timed out.", coordinatorLayout);
                vendorListiningCount.setText("");
                if (pDialog.isShowing())
                    pDialog.dismiss();
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // Only 202 carries the count; the text view is filled later by
                    // GetServiceVendorLatLongs, after the own-entry adjustment.
                    if (webreq.responseCode == 202) {
                        vendorServiceCount = jsonObj.getString("serviceVendorCount");
                        new GetServiceVendorLatLongs().execute("");
                    } else if (webreq.responseCode == 200) {
                        // Every other outcome clears the count and closes the dialog, which ends
                        // the chain.
                        vendorListiningCount.setText("");
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                    } else if (webreq.responseCode == 400) {
                        vendorListiningCount.setText("");
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                    }
                } catch (JSONException e) {
                    vendorListiningCount.setText("");
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            // Runs postFile on the background thread; onPostExecute then turns
            // fileUploadStatusCode and timeoutString into the next screen state.
            return postFile(urls[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }

                // 200 restores the record controls and opens ActivityRequestLanding, with
                // FLAG_ACTIVITY_CLEAR_TOP clearing activities above an existing instance of it.
                if (fileUploadStatusCode == 200) {
                    layout_resend.setVisibility(View.GONE);
                    audioSendButton.setVisibility(View.VISIBLE);
                    tv_leave_message.setVisibility(View.VISIBLE);
                    recordLayout.setVisibility(View.VISIBLE);
                    recordPanel.setVisibility(View.INVISIBLE);

                    Intent intent = new Intent(Record_Activity.this, ActivityRequestLanding.class);
                    intent.putExtra("serviceName", strServiceName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (fileUploadStatusCode == 400) {
                    // 400 keeps the record controls and asks for a new recording, without offering
                    // resend.
                    recordLayout.setVisibility(View.VISIBLE);
                    recordPanel.setVisibility(View.INVISIBLE);
                    appUtility.showAlertSnackBar(Record_Activity.this, "Please record your voice again and tap to send.", coordinatorLayout);
                } else if (timeoutString.contains("timed out")) {
                    // A timeout keeps the recorded file and offers resend; any other failure also
                    // offers resend, with a generic message.
                    layout_resend.setVisibility(View.VISIBLE);
                    audioSendButton.setVisibility(View.GONE);
                    tv_leave_message.setVisibility(View.GONE);
                    recordLayout.setVisibility(View.VISIBLE);
                    recordPanel.setVisibility(View.INVISIBLE);
                    appUtility.showAlertSnackBar(Record_Activity.this, "Server response timed out", coordinatorLayout);
                } else {
                    layout_resend.setVisibility(View.VISIBLE);
                    audioSendButton.setVisibility(View.GONE);
                    tv_leave_message.setVisibility(View.GONE);
                    recordLayout.setVisibility(View.VISIBLE);
                    recordPanel.setVisibility(View.INVISIBLE);
                    appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                }


            } catch (Exception e) {
                // If updating the views throws, the resend controls are still shown.
                layout_resend.setVisibility(View.VISIBLE);
                audioSendButton.setVisibility(View.GONE);
                tv_leave_message.setVisibility(View.GONE);
                recordLayout.setVisibility(View.VISIBLE);
                recordPanel.setVisibility(View.INVISIBLE);
                e.printStackTrace();
            }
        }
    }

    /*
    * Stop and send
    * */
    public void stopAndSend() {
        // Stops and frees the recorder, cancels the countdown and uploads the file if it holds
        // more than 10 bytes; otherwise it restores the record controls and reports an empty file.
        // When stop() throws, the recorder reference is dropped and the same size check decides
        // whether to send.
        try {
            if (myAudioRecorder != null) {
                myAudioRecorder.stop();
                myAudioRecorder.reset();
                myAudioRecorder.release();
                myAudioRecorder = null;
            }
            // AppUtility.timer exists here because Record created it when the hold began.
            AppUtility.timer.cancel();

            File file = new File(AppUtility.outputFile);
            // A 60 second clip at 96000 bit/s is about 720000 bytes, well within int range; 10
            // bytes is the cut-off between an empty file and a real clip.
            int length = (int) file.length();
            if (length > 10) {
                send_order_server();
            } else {
                layout_resend.setVisibility(View.GONE);
                audioSendButton.setVisibility(View.VISIBLE);
                tv_leave_message.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.VISIBLE);
                recordPanel.setVisibility(View.INVISIBLE);
                appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
            }
        } catch (IllegalStateException e) {
            myAudioRecorder = null;
            AppUtility.timer.cancel();
            File file = new File(AppUtility.outputFile);
            int length = (int) file.length();
            if (length > 10) {
                try {
                    send_order_server();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                layout_resend.setVisibility(View.GONE);
                audioSendButton.setVisibility(View.VISIBLE);
                tv_leave_message.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.VISIBLE);
                recordPanel.setVisibility(View.INVISIBLE);
                appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
            }
            e.printStackTrace();
        } catch (RuntimeRemoteException e) {
            myAudioRecorder = null;
            AppUtility.timer.cancel();
            File file = new File(AppUtility.outputFile);
            int length = (int) file.length();
            if (length > 10) {
                try {
                    send_order_server();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                layout_resend.setVisibility(View.GONE);
                audioSendButton.setVisibility(View.VISIBLE);
                tv_leave_message.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.VISIBLE);
                recordPanel.setVisibility(View.INVISIBLE);
                appUtility.showAlertSnackBar(Record_Activity.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any dialog left showing, for example when coming back after the upload opened
        // ActivityRequestLanding.
        if (prgDialog != null && prgDialog.isShowing())
            prgDialog.dismiss();
    }

    /*
    * Back Button click listener
    * */
    public void onClickBackArrow(View view) {
        // The on-screen back arrow behaves exactly like the system back key.
        onBackPressed();
    }

    /**
     * Besides leaving the screen, clears the static private-key flag and counter and frees the
     * recorder. stop() may throw when nothing is recording, so that failure is caught and release
     * still runs.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            AppUtility.isHavingPrivateKey = false;
            counter = 0;
            if (AppUtility.timer != null) {
                AppUtility.timer.cancel();
            }
            if (myAudioRecorder != null) {
                try {
                    myAudioRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                myAudioRecorder.release();
                myAudioRecorder = null;
            }
            if (prgDialog != null && prgDialog.isShowing())
                prgDialog.dismiss();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }


    }


    /**
     * Returns true only when both storage and microphone permissions are held; otherwise it
     * requests the missing ones and returns false, leaving FindViewByID to the permission result
     * callback.
     */
    private boolean checkAndRequestPermissions() {
        int permissionAccessStorage = ContextCompat.checkSelfPermission(this,
                WRITE_EXTERNAL_STORAGE);
        int permissionRecordAudio = ContextCompat.checkSelfPermission(this,
                RECORD_AUDIO);


        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionAccessStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(WRITE_EXTERNAL_STORAGE);
        }
        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(RECORD_AUDIO);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }


    /*
    * Multiple permission request for writing storage
    * and recording audio
    * */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // Both permissions start as granted, so one already held, and therefore absent
                // from this request, still passes. Example: only RECORD_AUDIO was requested and
                // granted, so WRITE_EXTERNAL_STORAGE keeps its default and setup proceeds.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);


                // An empty result means the request was interrupted, and nothing happens then.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check for both permissions
                    if (perms.get(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            ) {
                        // process the normal flow
                        FindViewByID();
                    } else {
                        // When neither permission may show a rationale any more, as after a denial
                        // with do not ask again, the user is offered the app's settings page;
                        // otherwise the screen just closes.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, RECORD_AUDIO)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Permission Denied");
                            builder.setMessage(getResources().getString(R.string.mic_storage_permission_string));
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    // Request code 100 brings the user back through
                                    // onActivityResult, which checks the permissions again.
                                    startActivityForResult(intent, 100);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Record_Activity.this.finish();
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();

                        } else {
                            finish();
                        }
                        //  at least one permission is denied.
                    }
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Whatever the settings screen returns, the permissions are checked again, and anything
        // still missing is requested once more.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (checkAndRequestPermissions()) {
                    // carry on the normal flow, as the case of  permissions  granted.
                    FindViewByID();
                }
            }
            if (resultCode == RESULT_CANCELED) {
                if (checkAndRequestPermissions()) {
                    // carry on the normal flow, as the case of  permissions  granted.
                    FindViewByID();
                }
            }
        }

    }


    /**
     * Shows the bottom record layout and starts recording; it is called from the ACTION_DOWN timer
     * once the 300 ms hold completes.
     */
    private void startrecord() {
        try {
            recordLayout.setVisibility(View.VISIBLE);
            Record();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels a recording in progress: stops the countdown, restores the controls and vibrates
     * unless told dont vib. It also zeroes the elapsed time and, if the recorder had been started,
     * stops it and deletes the file, so nothing partial can be sent or resent.
     */
    private void stoprecord(String vib) {
        try {
            if (AppUtility.timer != null)
                AppUtility.timer.cancel();
            audioSendButton.setAlpha(1.0f);
            recordLayout.setVisibility(View.VISIBLE);
            recordPanel.setVisibility(View.INVISIBLE);
            if (!vib.equals("dont vib")) {
                vibrate();
            }

            fileTime = "0";
            txtTimer.setText("00:00");
            if (isPlayerStarted) {
                isPlayerStarted = false;
                if (myAudioRecorder != null) {
                    myAudioRecorder.stop();
                    myAudioRecorder.reset();
                    myAudioRecorder.release();
                    myAudioRecorder = null;
                    File file = new File(AppUtility.outputFile);
                    file.delete();
                }
            } else {
                // A recorder that was never started is only reset and released, since stop() would
                // throw on it.
                if (myAudioRecorder != null) {
                    myAudioRecorder.reset();
                    myAudioRecorder.release();
                    myAudioRecorder = null;
                }

            }

        } catch (
                RuntimeException
                e
                )

        {
            // stop() throws when no valid audio was captured, as with a very short hold, and the
            // recorder is still freed here.
            if (myAudioRecorder != null) {
                myAudioRecorder.reset();
                myAudioRecorder.release();
                myAudioRecorder = null;
            }

        } catch (
                Exception
                e
                )

        {
            e.printStackTrace();
        }

    }

    /*  Vibrator functionality on long press
    * */
    private void vibrate() {
        // A 100 ms pulse marks the start of a hold and a drag cancel; any failure is only logged.
        try {
            Vibrator _vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            _vibrator.vibrate(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int dp(float value) {
        // Scales by the screen's density and rounds up: dp(80) is 160 pixels at density 2.
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
    }

    private void removeBlinking(View mView) {
        // Clearing the animation returns the mic to its normal opacity.
        mView.clearAnimation();
    }

    private void startBlinking(View mView) {
        // Fades the mic from invisible to fully visible over 400 ms and back again, repeating
        // until removeBlinking clears it; the first cycle begins after 20 ms.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        mView.startAnimation(anim);
    }

    /**
     * Statics outlive this activity, so the private-key flag and counter are reset when it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtility.isHavingPrivateKey = false;
        counter = 0;
    }
}
