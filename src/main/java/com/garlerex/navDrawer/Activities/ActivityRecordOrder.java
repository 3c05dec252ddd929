/*
 * Lets a user record a spoken request by holding a button, shows nearby suppliers on a map, and
 * hands the recording's details to a vendor selection screen. onCreate checks permissions and then
 * FindViewByID copies the intent extras into fields and into statics on Services_Admin and this
 * class, shows a progress dialog and starts GetServiceVendorInfo. That task sets the grouping
 * flags and either starts GetServiceVendorLatLongs, which fills markersArray and then requests the
 * map, or requests the map directly; onMapReady draws the markers and dismisses the dialog.
 * Touches on the send button drive onTouch, which starts Record after a 300 ms hold, sends through
 * stopAndSend on release after at least 5 seconds, and discards through stopRecord on a short hold
 * or a leftward drag. The recording file path, the recording countdown and the login state live in
 * static fields on AppUtility.
 */
package com.garlerex.navDrawer.Activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.Services_Admin;
import com.garlerex.adapter.MarkerModel;
import com.garlerex.services.WebRequest;
import com.garlerex.util.ViewProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the touch listener for the hold-to-record button, the map-ready callback for the map
 * fragment, and the Google API connection callbacks whose failures lead to the error dialog below.
 */
public class ActivityRecordOrder extends AppCompatActivity implements
		View.OnTouchListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult, so both places
	 * must use this same constant.
	 */
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 4433;
	AppUtility appUtility;
	CoordinatorLayout coordinatorLayout;
	SupportMapFragment mapFragment;
	/**
	 * Assigned in onMapReady and used by createMarker, so createMarker can only run once
	 * onMapReady has stored the map.
	 */
	public static GoogleMap	mMap;
	ProgressDialog prgDialog;
	/**
	 * Keeps a second connection failure from starting another resolution or dialog while one is
	 * active; onDialogDismissed clears it.
	 */
	private boolean mResolvingError = false;
	/**
	 * Request code given both to startResolutionForResult and to the Play services error dialog.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	/**
	 * Bundle key that carries the error code from showErrorDialog to ErrorDialogFragment.
	 */
	private static final String DIALOG_ERROR = "dialog_error";

	// Variables
	private String countryISO = "";
	private String userCity = "";
	private String userState = "";
	private String userAddress = "";
	private String vendorEmail = "";
	private String vendorName = "";
	private String vendorID = "";
	private String strServiceName = "";
	ImageView micLeft;
	MediaRecorder myAudioRecorder;
	RelativeLayout recordLayout;
	private RelativeLayout audioSendButton;
	private TextView txtTimer;
	TextView btnResend, vendorListiningCount;
	Timer time;
	/**
	 * Elapsed whole seconds of the current recording as a string: the recording countdown writes
	 * it, stopRecord resets it to "0", ACTION_UP parses it for the 5-second minimum, and it is
	 * sent on as pVoiceDuration.
	 */
	String fileTime = "0";
	private RelativeLayout layout_resend;
	/**
	 * -1 means the slide text has not yet been anchored to a drag position; each press and each
	 * release reset it.
	 */
	private float startedDraggingX = -1;
	public float distCanMove = AppUtility.dp(80);
	private View recordPanel, slideText;
	private TextView tv_leave_message;
	/**
	 * Shared between GetServiceVendorLatLongs, which clears and refills it, and onMapReady, which
	 * draws one marker per entry.
	 */
	public static ArrayList<MarkerModel> markersArray = new ArrayList<>();
	/**
	 * Consumer coordinates from the intent; they go into both web queries, serve as the origin for
	 * marker distances, and identify the own-location marker in the info window.
	 */
	public static double latitude = 0;
	public static double longitude = 0;
	public static int counter = 0;
	TextView serviceName, textView_address;
	ImageView image_info, image_info_release;
	private LinearLayout layout_transparent;
	boolean isPlayerStarted = false;
	/**
	 * Hold timer before recording starts, delay before leaving for the welcome screen, and timer
	 * that hides the too-short hint; each is replaced by a new instance when its path runs again.
	 */
	CountDownTimer timerForRecord = null, timeUntillGo = null,
			timer_show_hide_message = null;
	/**
	 * Becomes true only when the 300 ms hold timer finishes and recording starts, which lets
	 * ACTION_UP tell a tap from a hold.
	 */
	boolean isTimeCompleted = false;
	boolean isMyId = false;
	/**
	 * True while the finger is more than 350 pixels left of the button, which turns a release into
	 * a cancel.
	 */
	private boolean reachedToCancel = false;
	/**
	 * Set to "vib" after the cancel line stops the recording with a vibration, so later moves past
	 * the line skip another stopRecord call.
	 */
	String vibORnot = "";
	/**
	 * Read from the intent; 0 and 1 select different branches in GetServiceVendorInfo, and any
	 * other value loads the map without the supplier list.
	 */
	int isPrivateKey = 0;
	String vendorServiceCount = "";
	String className = "";
	/**
	 * Both flags are set by GetServiceVendorInfo and sent to VendorSelectionActivity as isGroup
	 * and isAddKey.
	 */
	private boolean showGroup = false;
	private boolean shouldAddKey = false;

	/**
	 * On API 23 and above the views are set up here only when both permissions are already held;
	 * otherwise setup waits for onRequestPermissionsResult. Older versions go straight to setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_order_broadcast );
			initToolbar();
			if (Build.VERSION.SDK_INT >= 23) {
				if (checkAndRequestPermissions()) {
					FindViewByID();
				}
			} else {
				FindViewByID();
			}
	}

	/**
	 * Binds the views, copies the intent extras into fields, and starts the vendor info request.
	 * The caller must supply className, because the equals calls below use it directly. Any
	 * exception in this method is only logged.
	 */
	private void FindViewByID(){
		try {
			appUtility = new AppUtility();
			coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
			serviceName = (TextView) findViewById(R.id.serviceName);
			textView_address = (TextView) findViewById(R.id.textView_address);
			vendorListiningCount = (TextView) findViewById(R.id.vendor_listining_count);
			tv_leave_message = (TextView) findViewById(R.id.tv_leave_message);
			txtTimer = (TextView) findViewById(R.id.recording_time_text);

			// The path is fixed, so each new recording overwrites the previous file and the resend
			// button always reads the latest one.
			AppUtility.outputFile = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/myvoice.aac";
			time = new Timer();
			Intent extra = getIntent();
			if (extra != null) {
				// The service id is stored as a string in a static field, where both web requests
				// and the outgoing intent read it.
				Services_Admin.service_user_id = extra.getIntExtra("serviceId", 0) + "";
				Services_Admin.service_user = extra.getStringExtra("serviceName");
				latitude = extra.getDoubleExtra("latitude", 0);
				longitude = extra.getDoubleExtra("longitude", 0);

				vendorName = extra.getStringExtra("vendorName");
				countryISO = extra.getStringExtra("userCountry");
				userCity = extra.getStringExtra("userCity");
				userState = extra.getStringExtra("userState");
				userAddress = extra.getStringExtra("userAddress");
				strServiceName = extra.getStringExtra("serviceName");
				className = extra.getStringExtra("className");
				isPrivateKey = extra.getIntExtra("isPrivateKey", 0);
				// vendorID arrives only from these two callers, and send_order_server forwards it
				// only in the same case.
				if (className.equals("FragmentTopBrands") || className.equals("SearchContactsActivity")) {
					vendorID = extra.getStringExtra("vendorID");
				}
				// vendorEmail is read only without a private key, matching the case in which
				// send_order_server forwards it.
				if (isPrivateKey==0) {
					vendorEmail = extra.getStringExtra("vendorEmail");
				}
				serviceName.setText(Services_Admin.service_user);
				textView_address.setText(userAddress);
			}
			micLeft = (ImageView) findViewById(R.id.mic_two);
			recordLayout = (RelativeLayout) findViewById(R.id.layout_bottom_recording);
			recordPanel = findViewById(R.id.record_panel);
			slideText = findViewById(R.id.slideText);
			layout_resend = (RelativeLayout) findViewById(R.id.layout_resend);
			btnResend = (TextView) findViewById(R.id.btnResend);
			audioSendButton = (RelativeLayout) findViewById(R.id.chat_audio_send_button_dim);
			image_info = (ImageView) findViewById(R.id.image_info);
			image_info_release = (ImageView) findViewById(R.id.image_info_release);
			layout_transparent = (LinearLayout) findViewById(R.id.layout_transparent);
			setClickListeners();

			// All presses, drags and releases on the send button go to onTouch.
			audioSendButton.setOnTouchListener(this);
			/*
             * initializing progressdialog
             */
			prgDialog = new ProgressDialog(this);
			prgDialog.setMessage(getString(R.string.please_wait));
			prgDialog.setCanceledOnTouchOutside(false);
			// The dialog stays up until onMapReady or one of the error branches of the two tasks
			// dismisses it.
			prgDialog.show();
			// Both branches start the same request; the two direct callers also show a listening
			// count of 1, which GetServiceVendorLatLongs does not overwrite for them.
			if (!className.equals("FragmentTopBrands")
					&& !className.equals("SearchContactsActivity")) {
				new GetServiceVendorInfo().execute("");
			} else {
				vendorListiningCount.setText("1");
				new GetServiceVendorInfo().execute("");
			}
			AppUtility.sendScreenImageName(
					((MyApplication) getApplication())
							.getTracker(MyApplication.TrackerName.APP_TRACKER),
					"Record Activity");
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * The home arrow enabled here is handled by onOptionsItemSelected as a back press.
	 */
	private void initToolbar() {
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		setTitle("Voice Request");
		mToolbar.setTitleTextColor(AppUtility.getColorWrapper(ActivityRecordOrder.this,R.color.white));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	private void setClickListeners() {
		// Giving the overlay a listener makes it clickable, so while onTouch shows it, taps on it
		// stop there and do nothing.
		layout_transparent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


			}
		});
		// Tapping the too-short hint hides it before its 3-second timer runs out.
		image_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				image_info.setVisibility(View.INVISIBLE);
			}
		});
		// Retries sending the file left by the last recording, using the same 10-byte minimum as
		// stopAndSend.
		btnResend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Audio file Resend button click
				try {
					File fle = new File(AppUtility.outputFile);
					int file_size = (int) fle.length();
					// A recorded audio file has to be larger than 10 bytes
					if (file_size > 10) {
						send_order_server();
					} else {
						// A file that is too small restores the normal record controls in place of
						// the resend bar and shows an empty-file message.
						layout_resend.setVisibility(View.GONE);
						audioSendButton.setVisibility(View.VISIBLE);
						tv_leave_message.setVisibility(View.VISIBLE);
						recordLayout.setVisibility(View.VISIBLE);
						recordPanel.setVisibility(View.INVISIBLE);
						appUtility
								.showAlertSnackBar(
										ActivityRecordOrder.this,
										getResources()
												.getString(
														R.string.file_is_empty),
										coordinatorLayout);
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}

			}
		});
	}

	/**
	 * Implements hold-to-record. A press arms a 300 ms timer and recording starts only when it
	 * finishes. A release sends if at least 5 seconds were recorded and discards otherwise.
	 * Dragging more than 350 pixels to the left cancels. Returning true keeps this listener
	 * receiving the whole gesture.
	 */
	@Override
	public boolean onTouch(View view, final MotionEvent motionevent) {
		if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
			layout_transparent.setVisibility(View.VISIBLE);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText
					.getLayoutParams();
			// Each press puts the slide text back at its resting margin and full opacity, undoing
			// what the previous drag changed.
			params.leftMargin = AppUtility.dp(30);
			slideText.setLayoutParams(params);
			ViewProxy.setAlpha(slideText, 1);
			startedDraggingX = -1;
			// recording starts only after the button has been held for a short time
			audioSendButton.setAlpha(0.1f);
			AppUtility.vibrate(this);
			AppUtility.startBlinking(micLeft);
			// After 300 ms the recording starts, and the parent is told not to intercept touches
			// so that the following drag stays with the button.
			timerForRecord = new CountDownTimer(300, 1) {

				public void onTick(long millisUntilFinished) {
					isTimeCompleted = false;
				}

				public void onFinish() {
					isTimeCompleted = true;
					startrecord();
					audioSendButton.getParent()
							.requestDisallowInterceptTouchEvent(true);
					recordPanel.setVisibility(View.VISIBLE);
					recordLayout.setVisibility(View.INVISIBLE);
				}
			}.start();

		}
		else if (motionevent.getAction() == MotionEvent.ACTION_UP) {
			layout_transparent.setVisibility(View.GONE);
			startedDraggingX = -1;
			audioSendButton.setAlpha(1f);
			// A release before the 300 ms mark only cancels the pending timer, so a quick tap
			// records nothing.
			if (!isTimeCompleted) {
				if (timerForRecord != null){
					timerForRecord.cancel();
				}
			} else {
				// Time to stop audio recording and send the file
				isTimeCompleted = false;
				// A released recording is sent only when it lasted at least 5 seconds; for
				// example, fileTime "3" discards the file and shows the hint for 3 seconds, while
				// "5" goes to stopAndSend.
				if (!reachedToCancel) {
					try {
						if (Integer.parseInt(fileTime) >= 5) {
							AppUtility.timer.cancel();
							stopAndSend();
							AppUtility.removeBlinking(micLeft);
						} else {

							vibORnot = "dont vib";
							stopRecord("dont vib");
							image_info.setVisibility(View.VISIBLE);
							// Hides the too-short hint after 3000 ms; the tick callback has
							// nothing to do.
							timer_show_hide_message = new CountDownTimer(3000, 1) {

								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									image_info.setVisibility(View.INVISIBLE);
								}
							}.start();
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				} else {
					// After a cancel the recording was already stopped during the drag, so this
					// call only resets the controls again, without a second vibration.
					vibORnot = "dont vib";
					stopRecord("dont vib");
				}
			}
		} else if (motionevent.getAction() == MotionEvent.ACTION_MOVE) {
			layout_transparent.setVisibility(View.VISIBLE);
			// x is relative to the button, so it goes negative once the finger moves left of the
			// button's left edge.
			float x = motionevent.getX();
			// dragged far enough to the left: cancel the recording
			if (x < -350) {
				reachedToCancel = true;
				// The first crossing stops the recording with a vibration; while vibORnot stays
				// "vib", later moves past the line only keep reachedToCancel set.
				if (vibORnot.equals("vib")) {
					Log.i("", "");
				} else {
					stopRecord("vib");
					vibORnot = "vib";
				}
			} else {
				reachedToCancel = false;
			}
			// Moves x into the same frame as the slide text's position by adding the button's X
			// and subtracting a fixed 280-pixel offset.
			x = ViewProxy.getX(audioSendButton) + x - 280.0f;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText
					.getLayoutParams();
			// Once anchored, the slide text follows the drag: with an anchor at 400 and x at 350,
			// dist is -50 and the margin becomes dp(30) - 50.
			if (startedDraggingX != -1) {
				float dist = (x - startedDraggingX);
				params.leftMargin = AppUtility.dp(30) + (int) dist;
				slideText.setLayoutParams(params);
			}
			// The anchor is taken once per press, the first time x comes within dp(30) of the
			// slide text's right edge.
			if (x <= ViewProxy.getX(slideText) + slideText.getWidth()
					+ AppUtility.dp(30) && startedDraggingX == -1) {
				startedDraggingX = x;
				// Half of the free width beside the slide text, less dp(48); zero or negative
				// results and any result above dp(80) are replaced by dp(80).
				distCanMove = (recordPanel.getMeasuredWidth()
						- slideText.getMeasuredWidth() - AppUtility.dp(48)) / 2.0f;
				if (distCanMove <= 0) {
					distCanMove = AppUtility.dp(80);
				} else if (distCanMove > AppUtility.dp(80)) {
					distCanMove = AppUtility.dp(80);
				}
			}
			// The margin can never move right of its resting dp(30), so dragging back past the
			// anchor snaps the text home at full opacity.
			if (params.leftMargin > AppUtility.dp(30)) {
				params.leftMargin = AppUtility.dp(30);
				slideText.setLayoutParams(params);
				ViewProxy.setAlpha(slideText, 1);
			}
		}
		// Forwards the event to the view's own handling as well before this listener consumes it.
		view.onTouchEvent(motionevent);
		return true;
	}

	/**
	 * For the two direct callers it draws a green marker at the device position from AppUtility
	 * and one vendor marker at the intent coordinates; for other callers it draws a green marker
	 * at the intent coordinates and one marker per markersArray entry. In both cases it then
	 * centres the camera there at zoom 10 and closes the progress dialog.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;

		LatLng latLng = new LatLng(latitude, longitude);
		if (className.equals("FragmentTopBrands")
				|| className.equals("SearchContactsActivity")) {
			// AppUtility stores the device position as strings, so both must parse as doubles.
			LatLng myLatLng = new LatLng(Double.parseDouble(AppUtility.latitude),
					Double.parseDouble(AppUtility.longitude));
			mMap.addMarker(new MarkerOptions().position(myLatLng)

							.title("My Location")
							.icon(BitmapDescriptorFactory
									.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))

			);

			createMarker(latLng.latitude, latLng.longitude, vendorName,
					userAddress);

		} else {
			mMap.addMarker(new MarkerOptions()
							.position(latLng)
							.title("")
							.icon(BitmapDescriptorFactory
									.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
			);

			for (int i = 0; i < markersArray.size(); i++) {
				createMarker(markersArray.get(i).getLatitude(),
						markersArray.get(i).getLongitude(), markersArray.get(i)
								.getSupplierName(), markersArray
								.get(i).getSupplierAddress());
			}
		}
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		mMap.getUiSettings().setCompassEnabled(false);

		// Jumps to the target at once, then animates to zoom level 10 around the same point.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(latLng).zoom(10).build();
		googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));


		if (prgDialog.isShowing()) {
			prgDialog.dismiss();
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	/**
	 * Follows the Play services resolution pattern: while mResolvingError is set, further failures
	 * are ignored; a resolvable failure opens the system resolution, and any other failure shows
	 * the error dialog, whose dismissal clears the flag.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		if (mResolvingError) {
			// Already attempting to resolve an error.
			return;
		} else if (result.hasResolution()) {
			try {
				mResolvingError = true;
				result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
			} catch (IntentSender.SendIntentException e) {
				// There was an error with the resolution intent.
				e.printStackTrace();
			}
		} else {
			showErrorDialog(result.getErrorCode());
			mResolvingError = true;
		}
	}

	/**
	 * Wraps the error code in a bundle under DIALOG_ERROR so that ErrorDialogFragment can build
	 * the matching dialog; failures while showing it are only logged.
	 */
	private void showErrorDialog(int errorCode) {
		try {
			// Create a fragment for the error dialog
			ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
			// Pass the error that should be displayed
			Bundle args = new Bundle();
			args.putInt(DIALOG_ERROR, errorCode);
			dialogFragment.setArguments(args);
			dialogFragment.show(getSupportFragmentManager(),
					"errordialog");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/* Called from ErrorDialogFragment when the dialog is dismissed. */
	public void onDialogDismissed() {
		// Clearing the flag lets the next connection failure be handled again.
		mResolvingError = false;
	}

	/**
	 * Adds one supplier marker whose snippet holds the address, a line break, and the distance
	 * from the intent coordinates followed by " Km".
	 */
	protected void createMarker(double latitudetwo, double longitudetwo,
	                            String title, String address) {

		String stDistance = AppUtility.CalculationByDistance(
				new LatLng(latitude, longitude), new LatLng(latitudetwo,
						longitudetwo));
		mMap.addMarker(new MarkerOptions()
				.position(new LatLng(latitudetwo, longitudetwo))
				.icon(BitmapDescriptorFactory.defaultMarker(210))
				.title(title)
				.snippet(address + "\n" + stDistance + " Km"));

		// Every call installs a new adapter, and the map keeps only the last one; all of them
		// behave the same way, so the last one serves every marker.
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			// Use default InfoWindow frame
			@Override
			public View getInfoWindow(Marker arg0) {
				// Returning null keeps the default window frame and asks getInfoContents for the
				// inner view.
				return null;
			}

			// Defines the contents of the InfoWindow
			@Override
			public View getInfoContents(Marker arg0) {

				// Getting view from the layout file infowindowlayout.xml
				View v = getLayoutInflater().inflate(
						R.layout.infowindowlayout, null);

				LatLng latLng = arg0.getPosition();

				TextView tvName = (TextView) v.findViewById(R.id.tv_name);
				TextView tvAddress = (TextView) v.findViewById(R.id.tv_address);
				if (className.equals("FragmentTopBrands") || className.equals("SearchContactsActivity")) {
					tvName.setText(arg0.getTitle());
					tvAddress.setText(arg0.getSnippet());
				} else {
					// The own-location marker was placed with these same doubles, so exact
					// equality picks it out and labels it as the user's location with no address.
					if (latLng.latitude == latitude
							&& latLng.longitude == longitude) {
						tvName.setText(getString(R.string.my_location_string));
						tvAddress.setText("");
					} else {
						tvName.setText(arg0.getTitle());
						tvAddress.setText(arg0.getSnippet());
					}
				}
				// Returning the view containing InfoWindow contents
				return v;
			}
		});
	}

	/**
	 * Returning false lets the map keep its default click behaviour of centring on the marker and
	 * opening its info window.
	 */
	@Override
	public boolean onMarkerClick(Marker arg0) {
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Starts the 61-second countdown and then configures, prepares and starts the recorder on
	 * AppUtility.outputFile. The countdown keeps fileTime up to date and stops the recorder by
	 * itself when it runs out.
	 */
	private void Record() {
		try
		{
			if (myAudioRecorder == null) {
				myAudioRecorder = new MediaRecorder();
			}

		// The countdown is started before the recorder is configured, so it is already running if
		// prepare fails and stopRecord cancels it.
		AppUtility.timer = new CountDownTimer(61 * 1000, 1) {

			// Elapsed seconds are 60 minus the whole seconds left: 55,400 ms left gives 55 and so
			// 5 elapsed. From 10 seconds on, that is when less than 51,000 ms remain, the other
			// placeholder prefix is used; at 57 seconds the release hint appears.
			public void onTick(long millisUntilFinished) {
				if (millisUntilFinished < 51 * 1000) {
					String timer = getString(R.string.minutes_place_holder)
							+ String.valueOf(60 - (millisUntilFinished / 1000));

					txtTimer.setText(timer);
				} else {
					String timer = getString(R.string.minutes_second_place_holder)
							+ String.valueOf(60 - (millisUntilFinished / 1000));
					txtTimer.setText(timer);
				}
				fileTime = (60 - (millisUntilFinished / 1000)) + "";
				if (fileTime.equals("57")) {
					image_info_release.setVisibility(View.VISIBLE);
				}
			}

			// When time runs out, the recorder is stopped and released but the file is kept, so a
			// later release with fileTime at 60 still sends it through stopAndSend.
			public void onFinish() {
				try {
					AppUtility.removeBlinking(micLeft);
					image_info_release.setVisibility(View.INVISIBLE);
					if (AppUtility.timer != null) {
						AppUtility.timer.cancel();
					}
					// stop() is only called if start was reached; otherwise the recorder is just
					// reset and released.
					if (isPlayerStarted) {
						isPlayerStarted = false;
						if (myAudioRecorder != null) {
							myAudioRecorder.stop();
							myAudioRecorder.reset();
							myAudioRecorder.release();
							myAudioRecorder = null;
						}
					} else if (myAudioRecorder != null) {
						myAudioRecorder.reset();
						myAudioRecorder.release();
						myAudioRecorder = null;
					}
				} catch (RuntimeException exc) {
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
			// Microphone input at 44.1 kHz and 96 kbps, AAC in an MPEG-4 container. MediaRecorder
			// needs the source before the output format, the format before the encoder, and the
			// output file before prepare.
			myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myAudioRecorder.setAudioSamplingRate(44100);
		myAudioRecorder.setAudioEncodingBitRate(96000);
		myAudioRecorder
				.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// This is set before prepare. A failed prepare or start is discarded through stopRecord,
		// whose RuntimeException catch releases the recorder, and the old file is deleted.
		isPlayerStarted = true;

		myAudioRecorder.setOutputFile(AppUtility.outputFile);
		try {
			myAudioRecorder.prepare();
			myAudioRecorder.start();
		} catch (RuntimeException | IOException e1) {
			// A failed prepare or start is logged before the recording is discarded.
			e1.printStackTrace();
			stopRecord("dont vib");
			new File(AppUtility.outputFile).delete();
		}
	} catch (Exception exc) {
		exc.printStackTrace();
	}
	}

	/**
	 * Passes a finished recording on. It needs a network connection and in-range, nonzero
	 * coordinates. A logged-in user goes to VendorSelectionActivity with all request details.
	 * Otherwise the details are saved and, after 2 seconds, the app moves to ActivityWelcome. When
	 * there is no network or the latitude is 0, the resend bar replaces the record button.
	 */
	public void send_order_server() throws IOException {
		try {
			audioSendButton.setAlpha(1f);
			// Calling on Post Voice Recording Finished
			if (new InternetConnection(this).haveNetworkConnection()) {
				// A latitude outside ±90 or a longitude outside ±180 only shows a message and
				// leaves the controls as they are; for example, latitude 95 shows
				// address_not_found.
				if (latitude < -90.0 || latitude > 90.0) {
					appUtility.showAlertSnackBar(
							ActivityRecordOrder.this,
							getResources().getString(
									R.string.address_not_found),
							coordinatorLayout);
				} else if (longitude < -180.0 || longitude > 180.0) {
					appUtility.showAlertSnackBar(
							ActivityRecordOrder.this,
							getResources().getString(
									R.string.address_not_found),
							coordinatorLayout);
				} else if (latitude != 0.0) {
					// The controls are reset before leaving, so the screen is ready for a new
					// recording when the user returns to it.
					if (AppUtility.isUserLoggedIn()) {
						// Audio file Send button click
						layout_resend.setVisibility(View.GONE);
						audioSendButton.setVisibility(View.VISIBLE);
						tv_leave_message.setVisibility(View.VISIBLE);
						recordLayout.setVisibility(View.VISIBLE);
						recordPanel.setVisibility(View.INVISIBLE);

						Intent mIntent = new Intent(ActivityRecordOrder.this,
								VendorSelectionActivity.class);
						// The coordinates are sent as strings, and the duration is the last
						// fileTime value in whole seconds.
						mIntent.putExtra("Latitude", String.valueOf(latitude));
						mIntent.putExtra("class", className);
						mIntent.putExtra("Longitude", String.valueOf(longitude));
						mIntent.putExtra("pVoiceDuration", fileTime);
						mIntent.putExtra("Country", countryISO);
						mIntent.putExtra("City", userCity);
						mIntent.putExtra("State", userState);
						mIntent.putExtra("Address", userAddress);
						mIntent.putExtra("serviceName", strServiceName);
						mIntent.putExtra("isGroup", showGroup);
						mIntent.putExtra("isAddKey", shouldAddKey);
						mIntent.putExtra("isPrivateKey", isPrivateKey);
						// These conditional extras mirror the ones read in FindViewByID: vendor
						// fields only from the two direct callers, and serviceId and vendorEmail
						// only without a private key.
						if (className.equals("FragmentTopBrands") || className.equals("SearchContactsActivity")) {
							mIntent.putExtra("vendorName", vendorName);
							mIntent.putExtra("vendorID", vendorID);
						}
						if (isPrivateKey==0) {
							mIntent.putExtra("serviceId", Services_Admin.service_user_id);
							mIntent.putExtra("vendorEmail", vendorEmail);
						}
						startActivity(mIntent);
					} else {
						prgDialog.setMessage("Processing...");
						prgDialog.show();
						// Keeps the Processing dialog up for 2000 ms before the details are saved
						// and the screen changes.
						timeUntillGo = new CountDownTimer(2000, 1) {

							public void onTick(long millisUntilFinished) {
							}

							public void onFinish() {
								if (prgDialog != null && prgDialog.isShowing()) {
									prgDialog.dismiss();
								}
								AppUtility.fromRecorActivity = true;
								MyApplication applicationSL = (MyApplication) getApplicationContext();
								// Saves every detail that the logged-in branch would have put into
								// the intent, except the vendor fields and the flags.
								applicationSL.writeVoicRecordSharedPreference(
										Services_Admin.service_user_id,
										String.valueOf(latitude),
										String.valueOf(longitude), fileTime,
										countryISO, userCity, userState,
										userAddress, strServiceName);
								Intent mIntent = new Intent(
										ActivityRecordOrder.this,
										ActivityWelcome.class);
								startActivity(mIntent);
								finish();
								overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
							}
						}.start();
					}
				} else {

					// The resend bar replaces the record button, so btnResend can retry with the
					// same file once a location or connection is available.
					layout_resend.setVisibility(View.VISIBLE);
					audioSendButton.setVisibility(View.GONE);
					tv_leave_message.setVisibility(View.GONE);
					recordLayout.setVisibility(View.VISIBLE);
					recordPanel.setVisibility(View.INVISIBLE);
					appUtility.showAlertSnackBar(ActivityRecordOrder.this,
							getResources().getString(R.string.address_not_found),
							coordinatorLayout);
					if (prgDialog != null && prgDialog.isShowing()) {
						prgDialog.dismiss();
					}

				}
			} else {
				try {
					layout_resend.setVisibility(View.VISIBLE);
					audioSendButton.setVisibility(View.GONE);
					tv_leave_message.setVisibility(View.GONE);
					recordLayout.setVisibility(View.VISIBLE);
					recordPanel.setVisibility(View.INVISIBLE);
					appUtility.showAlertSnackBar(ActivityRecordOrder.this,
							getResources().getString(
									R.string.toast_no_internet_connection),
							coordinatorLayout);
					if (prgDialog != null && prgDialog.isShowing()) {
						prgDialog.dismiss();
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}

			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Stops the recorder and sends the file if it is larger than 10 bytes. An
	 * IllegalStateException or RuntimeRemoteException still leads to the same size check on the
	 * file already written, so a recorder that cannot stop cleanly does not lose the recording.
	 */
	public void stopAndSend() {
		try {
			if (myAudioRecorder != null) {
				myAudioRecorder.stop();
				myAudioRecorder.reset();
				myAudioRecorder.release();
				myAudioRecorder = null;
			}
			// The countdown is cancelled after stopping, so its onFinish cannot touch the recorder
			// that has just been released.
			AppUtility.timer.cancel();
			File fle = new File(AppUtility.outputFile);
			int file_size = (int) fle.length();
			// A recorded audio file has to be larger than 10 bytes
			if (file_size > 10) {
				send_order_server();

			} else {
				layout_resend.setVisibility(View.GONE);
				audioSendButton.setVisibility(View.VISIBLE);
				tv_leave_message.setVisibility(View.VISIBLE);
				recordLayout.setVisibility(View.VISIBLE);
				recordPanel.setVisibility(View.INVISIBLE);
				appUtility.showAlertSnackBar(ActivityRecordOrder.this,
						getResources().getString(R.string.file_is_empty),
						coordinatorLayout);
			}

		} catch (IllegalStateException e) {
			// Here the recorder is released without calling stop again, and the field is cleared
			// so Record creates a new one.
			if (myAudioRecorder != null) {
				myAudioRecorder.release();
			}
			myAudioRecorder = null;

			AppUtility.timer.cancel();
			File fle = new File(AppUtility.outputFile);
			int file_size = (int) fle.length();
			// A recorded audio file has to be larger than 10 bytes
			if (file_size > 10) {
				try {
					send_order_server();
				} catch (IOException exc) {
					exc.printStackTrace();
				}

			} else {
				layout_resend.setVisibility(View.GONE);
				audioSendButton.setVisibility(View.VISIBLE);
				tv_leave_message.setVisibility(View.VISIBLE);
				recordLayout.setVisibility(View.VISIBLE);
				recordPanel.setVisibility(View.INVISIBLE);
				appUtility.showAlertSnackBar(ActivityRecordOrder.this,
						getResources().getString(R.string.file_is_empty),
						coordinatorLayout);
			}
			e.printStackTrace();
		} catch (RuntimeRemoteException e) {
			myAudioRecorder = null;

			AppUtility.timer.cancel();
			File fle = new File(AppUtility.outputFile);
			int file_size = (int) fle.length();
			// A recorded audio file has to be larger than 10 bytes
			if (file_size > 10) {
				try {
					send_order_server();
				} catch (IOException exc) {
					exc.printStackTrace();
				}

			} else {
				layout_resend.setVisibility(View.GONE);
				audioSendButton.setVisibility(View.VISIBLE);
				tv_leave_message.setVisibility(View.VISIBLE);
				recordLayout.setVisibility(View.VISIBLE);
				recordPanel.setVisibility(View.INVISIBLE);
				appUtility.showAlertSnackBar(ActivityRecordOrder.this,
						getResources().getString(R.string.file_is_empty),
						coordinatorLayout);
			}

		} catch (Exception exc) {
			// Other failures, including a plain RuntimeException from stop(), are logged and the
			// recording is discarded through stopRecord.
			exc.printStackTrace();
			stopRecord("dont vib");
		}


	}

	/**
	 * super finishes the activity first; the rest cancels the countdown and releases the recorder
	 * so that recording does not go on after leaving the screen.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		try {
			counter = 0;
			if (AppUtility.timer != null) {
				AppUtility.timer.cancel();
			}
			// A stop that fails, for example because recording never began, is caught separately
			// so that release still runs.
			if (myAudioRecorder != null) {
				try {
					myAudioRecorder.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				myAudioRecorder.release();
				myAudioRecorder = null;
			}
			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}


@TargetApi(Build.VERSION_CODES.JELLY_BEAN)

	private boolean checkAndRequestPermissions() {
		int permissionAccessStorage = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionRecordAudio = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.RECORD_AUDIO);
		List<String> listPermissionsNeeded = new ArrayList<>();

		if (permissionAccessStorage != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded
					.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded
					.add(android.Manifest.permission.RECORD_AUDIO);
		}

		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this,
					listPermissionsNeeded
							.toArray(new String[listPermissionsNeeded.size()]),
					REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		} else {
			return true;
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
		case REQUEST_ID_MULTIPLE_PERMISSIONS:

			// Both entries start as granted so that a permission left out of this request, because
			// it was already held, still passes the check below.
			Map<String, Integer> perms = new HashMap<String, Integer>();
			// Initialize the map with both permissions
			perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					PackageManager.PERMISSION_GRANTED);
			perms.put(android.Manifest.permission.RECORD_AUDIO,
					PackageManager.PERMISSION_GRANTED);

			// An empty result, as when the request was interrupted, leaves the screen without
			// setup and without a dialog.
			if (grantResults.length > 0) {
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);

				// Setup runs only when both entries end up granted, whether from this result or
				// from the prefilled defaults.
				if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
					FindViewByID();
				} else {
					// permission is denied (and never ask again is checked)
					if (!ActivityCompat
							.shouldShowRequestPermissionRationale(
									this,
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
							&& !ActivityCompat
							.shouldShowRequestPermissionRationale(
									this,
									android.Manifest.permission.RECORD_AUDIO)) {
						AlertDialog.Builder alertBulider = new AlertDialog.Builder(
								ActivityRecordOrder.this);
						alertBulider.setTitle("Permission Denied");
						alertBulider
								.setMessage(getResources()
										.getString(
												R.string.mic_storage_permission_string));
						alertBulider.setPositiveButton("YES",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										// Opens this app's details page in system settings; the
										// result comes back to onActivityResult with request code
										// 100.
										Intent i = new Intent();
										i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package",
												getPackageName(), null);
										i.setData(uri);
										startActivityForResult(i, 100);
										dialog.dismiss();
									}

								});

						// Declining leaves the screen, since it cannot record without both
						// permissions.
						alertBulider.setNegativeButton("NO",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										finish();

										dialog.dismiss();
									}
								});
						AlertDialog alert = alertBulider.create();
						alert.show();

					} else {
						finish();
					}

				}
			}
		}

	}

	/**
	 * On return from the settings page, with either result code, the permissions are checked
	 * again; any still missing are requested again and setup waits for that result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				if (checkAndRequestPermissions()) {
					FindViewByID();
				}
			}
			if (resultCode == RESULT_CANCELED) {
				if (checkAndRequestPermissions()) {
					FindViewByID();
				}
			}
		}
	}

	/**
	 * Shows the record layout, then starts the recorder and countdown; failures are only logged.
	 */
	private void startrecord() {
		try {
			recordLayout.setVisibility(View.VISIBLE);
			Record();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Cancels a recording: it cancels the countdown, restores the controls, vibrates unless passed
	 * "dont vib", resets the duration to 0, and releases the recorder, deleting the file only when
	 * recording had started.
	 */
	private void stopRecord(String vib) {
		try {
			if (AppUtility.timer != null) {
				AppUtility.timer.cancel();
			}
			audioSendButton.setAlpha(1f);
			recordLayout.setVisibility(View.VISIBLE);
			recordPanel.setVisibility(View.INVISIBLE);
			if (vib.equals("dont vib")) {
				Log.i("", "");
			} else {
				// applying vibration on recording btn
				AppUtility.vibrate(this);
			}
			fileTime = "0";
			txtTimer.setText(getString(R.string.zero_zero_text));
			// stop() is only valid after a successful start, so the flag decides between stopping
			// and deleting the file, or just resetting.
			if (isPlayerStarted) {
				isPlayerStarted = false;
				if (myAudioRecorder != null) {
					myAudioRecorder.stop();
					myAudioRecorder.reset();
					myAudioRecorder.release();
					myAudioRecorder = null;
					File file = new File(AppUtility.outputFile);
					boolean deleted = file.delete();
					if (deleted) {
						Log.i("File", "Deleted");
					}
				}
			} else {
				if (myAudioRecorder != null) {
					myAudioRecorder.reset();
					myAudioRecorder.release();
					myAudioRecorder = null;
				}
			}
		} catch (RuntimeException exc) {
			// If stop throws, the recorder is still reset and released, but the file is not
			// deleted on this path.
			if (myAudioRecorder != null) {
				myAudioRecorder.reset();
				myAudioRecorder.release();
				myAudioRecorder = null;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Requests the map without refreshing markersArray; onMapReady then draws whatever the list
	 * currently holds.
	 */
	private void synchMap(){
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	/**
	 * Releases a recorder that is still held when the activity is destroyed; the countdown is
	 * cancelled only in that case.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		counter = 0;
		if (myAudioRecorder != null) {
			if (AppUtility.timer != null) {
				AppUtility.timer.cancel();
			}
			myAudioRecorder.release();
			myAudioRecorder = null;
		}
	}

	/**
	 * The toolbar's home arrow runs the same cleanup as the system back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Fetches the suppliers around the consumer within a 20 km radius, first page of 100, and on a
	 * 202 response rebuilds markersArray and requests the map.
	 */
	private class GetServiceVendorLatLongs extends AsyncTask<String, Void, String> {
		WebRequest webReq = new WebRequest();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// A user who is not logged in is sent as user id "0".
			String userID = "";
			if (AppUtility.isUserLoggedIn()) {
				userID = AppUtility.userid;
			} else {
				userID = "0";
			}
			String urlServiceAPI = AppUtility.webServiceUrl + "/api/ResponseService/GetSupplierListByServiceId?pConsumerLatitude=" + latitude + "&pConsumerLongitude=" + longitude + "&pRadiusKM=20" + "&pServiceId=" + Services_Admin.service_user_id + "&pUserID=" + userID + "&isPrivateKey=" + isPrivateKey + "&pCountry=" + countryISO + "&pPageIndex=1&pPageSize=100";
			return webReq.makeWebServiceCall(urlServiceAPI, WebRequest.GET);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && !result.equals("")) {
				// WebRequest returns the literal string "Timed out" on timeout; in that case only
				// the dialog is closed and the map is not requested.
				if (result.equals("Timed out")) {
					appUtility.showAlertSnackBar(
							ActivityRecordOrder.this,
							"Server response timed out.",
							coordinatorLayout);
					if (prgDialog.isShowing()) {
						prgDialog.dismiss();
					}
				} else {
					try {
						JSONArray jArray = new JSONArray(result);

						// Only 202 carries supplier data; 200 and 400 only close the dialog
						// without loading the map.
						if (webReq.responseCode == 202) {

							// The list is cleared before refilling, so entries from an earlier
							// response are not drawn twice.
							markersArray.clear();
							for (int i = 0; i < jArray.length(); i++) {
								MarkerModel markerModel = new MarkerModel();
								JSONObject jObject = jArray.getJSONObject(i);
								markerModel.setLatitude(jObject.getDouble("latitude"));
								markerModel.setLongitude(jObject.getDouble("longitude"));
								markerModel.setSupplierName(jObject.getString("supplierName"));
								markerModel.setSupplierAddress(jObject.getString("supplierAddress"));
								markerModel.setSupplierId(jObject.getInt("supplierId"));
								// When a user id and email are both set, the supplier whose id
								// equals the user id is left off the map; the user id must then
								// parse as an int. For example, user id "57" drops the entry whose
								// supplierId is 57.
								if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
									if (jObject.getInt("supplierId") == Integer.parseInt(AppUtility.userid)) {
										isMyId = true;
									} else {
										markersArray.add(markerModel);
									}
								} else {
									markersArray.add(markerModel);
								}
							}
							if (isMyId) {
								isMyId = false;
							}
							if (className.equals("FragmentTopBrands") || className.equals("SearchContactsActivity")) {
								if(isMyId){
									isMyId=false;
								}
							} else {
								// Only callers other than the two direct ones show the count that
								// GetServiceVendorInfo received.
								vendorListiningCount.setText(vendorServiceCount);
							}
							// The map is requested only after markersArray is filled, so
							// onMapReady draws every supplier from this response.
							mapFragment = (SupportMapFragment) getSupportFragmentManager()
									.findFragmentById(R.id.map);
							mapFragment.getMapAsync(ActivityRecordOrder.this);
						} else if (webReq.responseCode == 200) {
							if (prgDialog.isShowing()) {
								prgDialog.dismiss();
							}
						} else if (webReq.responseCode == 400) {
							if (prgDialog.isShowing()) {
								prgDialog.dismiss();
							}
						}
					} catch (JSONException e) {
						if (prgDialog.isShowing()) {
							prgDialog.dismiss();
						}
						e.printStackTrace();
					}
				}
			} else {
				if (prgDialog.isShowing()) {
					prgDialog.dismiss();
				}

				appUtility.showAlertSnackBar(
						ActivityRecordOrder.this,
						getResources().getString(R.string.no_services_found),
						coordinatorLayout);
			}
		}
	}

	/**
	 * Fetches the vendor count for the service and whether a private key was found. The result
	 * sets showGroup and shouldAddKey and decides whether the supplier list is fetched before the
	 * map loads.
	 */
	private class GetServiceVendorInfo extends AsyncTask<String, Void, String> {
		WebRequest webreq = new WebRequest();
		/**
		 * Holds isPrivateKeyFound from the latest 202 response.
		 */
		boolean isKey = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String userID = "";
			if (AppUtility.isUserLoggedIn()) {
				userID = AppUtility.userid;
			} else {
				userID = "0";
			}
			// Uses the same user id rule and 20 km radius as the supplier list request.
			String urlServiceAPI = AppUtility.webServiceUrl + "/api/marketstatus/GetServiceVendorInfo?pServiceid=" + Services_Admin.service_user_id + "&pCountry=" + ActivityRecordOrder.this.countryISO + "&isPrivateKey=" + isPrivateKey + "&pUserID=" + userID + "&pConsumerLatitude=" + latitude + "&pConsumerLongitude=" + longitude + "&pRadiusKM=20";
			return webreq.makeWebServiceCall(urlServiceAPI, WebRequest.GET);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null && !result.equals("")) {
				// A timeout clears the count and loads the map with the current markersArray
				// contents.
				if (result.equals("Timed out")) {
					appUtility.showAlertSnackBar(
							ActivityRecordOrder.this,
							"Server response timed out.",
							coordinatorLayout);
					vendorListiningCount.setText("");
					if (prgDialog.isShowing()) {
						prgDialog.dismiss();
					}
					synchMap();
				} else {
					try {
						final JSONObject jsonObj = new JSONObject(result);
						// On 202 the private-key flags decide how the next screen groups vendors.
						// The map loads after GetServiceVendorLatLongs, or at once when
						// isPrivateKey is neither 0 nor 1, or when no count came back under a
						// private key on other screens.
						if (webreq.responseCode == 202) {
							// Kept as a string; the two direct-caller branches below parse it as
							// an int, so it must be numeric there.
							vendorServiceCount = jsonObj.getString("serviceVendorCount");

							isKey = jsonObj.getBoolean("isPrivateKeyFound");
							if (className.equals("FragmentTopBrands") || className.equals("SearchContactsActivity")) {
								// With isPrivateKey 1, grouping needs a found key and more than
								// one vendor: count "3" gives showGroup true, while "1" gives
								// false.
								if (isPrivateKey == 1) {
									shouldAddKey = false;
                                   if(isKey && (Integer.parseInt(vendorServiceCount)>1)){
									   showGroup = true;
								   }
									else{
									   showGroup = false;
								   }
									new GetServiceVendorLatLongs().execute("");
								} else if(isPrivateKey==0){
									// With isPrivateKey 0 the key is always offered for adding,
									// and grouping needs a found key and at least one vendor, so
									// count "1" with a key gives showGroup true.
									shouldAddKey = true;
									if (isKey && Integer.parseInt(vendorServiceCount)>0) { // group only when a private key was found
										showGroup = true;
									}else {
										showGroup = false;
									}
									new GetServiceVendorLatLongs().execute("");
								}
								else {
									// Any other isPrivateKey value skips the supplier list and
									// loads the map as it stands.
									if (prgDialog.isShowing()) {
										prgDialog.dismiss();
									}
									synchMap();
								}
							} else {
								// For other callers, a private key groups the vendors and never
								// offers adding a key, provided a count came back.
								if (isPrivateKey == 1) {
									if (!vendorServiceCount.equals("") && vendorServiceCount != null) {
										showGroup = true;
										shouldAddKey = false;
										new GetServiceVendorLatLongs().execute("");
									} else {
										if (prgDialog.isShowing()) {
											prgDialog.dismiss();
										}
										synchMap();
									}
								} else if (isPrivateKey == 0) {
									// Without a private key, other callers neither group nor offer
									// adding a key.
									showGroup = false;
									shouldAddKey = false;
									new GetServiceVendorLatLongs().execute("");
								} else {
									if (prgDialog.isShowing()) {
										prgDialog.dismiss();
									}
									synchMap();
								}
							}
						} else if (webreq.responseCode == 200) {
							// A 200 response carries no count, so the label is cleared and the map
							// loads without fetching suppliers.
							vendorListiningCount.setText("");
							if (prgDialog.isShowing()) {
								prgDialog.dismiss();
							}
							synchMap();
						} else if (webreq.responseCode == 400) {
							// A 400 response clears the count and closes the dialog, and the map
							// is not requested.
							vendorListiningCount.setText("");
							if (prgDialog.isShowing()) {
								prgDialog.dismiss();
							}
						}
					} catch (JSONException e) {
						// Unparsable JSON is treated like a missing count: the label is cleared
						// and the map loads.
						vendorListiningCount.setText("");
						if (prgDialog.isShowing()) {
							prgDialog.dismiss();
						}
						e.printStackTrace();
						synchMap();
					}
				}
			} else {
				// A null or empty response shows no_services_found and still loads the map.
				appUtility.showAlertSnackBar(
						ActivityRecordOrder.this,
						getResources().getString(R.string.no_services_found),
						coordinatorLayout);
				vendorListiningCount.setText("");
				if (prgDialog.isShowing()) {
					prgDialog.dismiss();
				}
				synchMap();
			}
		}
	}

	/**
	 * Static with a public no-argument constructor so the fragment manager can recreate it; the
	 * error code travels only in its arguments.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		public ErrorDialogFragment() {
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Get the error code and retrieve the appropriate dialog
			int errorCode = this.getArguments().getInt(DIALOG_ERROR);
			// Play services builds the dialog for the stored code, using REQUEST_RESOLVE_ERROR for
			// its resolution result.
			return GoogleApiAvailability.getInstance().getErrorDialog(
					this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
		}

		/**
		 * Casts the host to ActivityRecordOrder, so this fragment may only be shown from that
		 * activity; dismissal clears mResolvingError there.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			((ActivityRecordOrder) getActivity()).onDialogDismissed();
		}
	}





}
