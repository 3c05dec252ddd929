/*
 * Shows the voice-message conversation for one order, lets the user accept that order against
 * their credit, and records and uploads hold-to-talk voice messages. Setup runs resourceInit,
 * after runtime permissions on API 23 and above. resourceInit reads the order context through
 * getExtra, binds the views and fetches the order status; parseUserProfileJson applies that
 * status, calls navigation to pick the chat, read-only or accept layout, and loads the first page
 * of messages. Later pages are fetched by onScrollStateChanged. For an open order that is not yet
 * accepted, GetTotalBalance and then SendDataToServer compare the user's balance with the market
 * rate before accept posts through HttpAsyncTask1 and invokeWS. Holding the send button starts
 * record after 300 ms; releasing it runs stop, send_order_server, HttpAsyncTask and postFile, and
 * a 200 reply reloads the list from page one, with much state shared through static AppUtility
 * fields such as outputFile, timer and messagListData.
 */
package com.garlerex;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garlerex.adapter.ChatAdapter;
import com.garlerex.profile.PostReviewActivity;
import com.garlerex.profile.ProfileActivityMain;
import com.garlerex.profile.SendInviteActivity;
import com.garlerex.profile.TopupActivity;
import com.garlerex.services.WebRequestHeaderOK;
import com.garlerex.util.ViewProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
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

/**
 * Implements the scroll listener so that a touch scroll which brings the last row into view asks
 * the server for the next page of messages.
 */
public class MessageList extends Activity implements AbsListView.OnScrollListener {		

	/**
	 * Refresh receiver: created and registered in resourceInit, unregistered in onStop and
	 * registered again in onRestart, so it only listens while the screen is started.
	 */
	BroadcastReceiver brReceiver;
	/**
	 * Static handle to the live instance. onCreate sets it, and onDestroy clears it only while it
	 * still points at this instance, so destroying an older instance does not wipe a newer one's
	 * handle.
	 */
	public static Activity convoActivity = null;
	private TextView txtTimer;
	private ListView listView;
	private LinearLayout zsign;
	private LinearLayout supplier_profile;
	private Button accept;
	private ImageView call,submit_review,micLeft;
	private View recordPanel;
	private View slideText;

	/**
	 * Static; filled from the launch extras in getExtra, then replaced by the sipUserName field of
	 * the status response.
	 */
	static public String callTo = "";
	private ProgressDialog progressDialog;
	public static int offline = 0;

	InternetConnection conn;
	public CoordinatorLayout coordinatorLayout;
	private TextView btnResend;
	File home,  homeDirectory;

	private RelativeLayout audioSendButton;

	MyApplication app;
	
	RelativeLayout recordLayout;

	MediaRecorder myAudioRecorder;
	ImageView faderImageView;

	ProgressDialog progress;
	ProgressBar progressBar;

	MediaPlayer mediaPlayerAct;
	ChatAdapter headeradpter;

	/**
	 * Order flags kept as the server's strings; the layout code treats the order as locked when
	 * any of the three equals "true", ignoring case.
	 */
	String archivedBySupplier = "", isExpired = "", isArchived = "", url;

	/**
	 * Set true in record before prepare is called, and false again when a recording is stopped; it
	 * decides whether stop() must be called on the recorder or only reset and release.
	 */
	boolean isPlayerStarted = false;
	
	private TextView callerName;
	
	/**
	 * True until the first page of messages arrives: that page attaches the adapter to the list,
	 * and later pages only notify it.
	 */
	boolean isFirstLoad = false;
	public AppUtility appUtility;

	/**
	 * Tells a tap from a hold: it becomes true only when the 300 ms hold timer finishes, and
	 * ACTION_UP reads it to decide whether a recording exists to finish.
	 */
	boolean isTimeCompleted = false;
	CountDownTimer timerForRecord = null;
	CountDownTimer timer_show_hide_message = null;

	/**
	 * True while the finger, during a move, is more than 350 px to the left of the send button's
	 * left edge; a release in that state discards the recording.
	 */
	private boolean reachedToCancle = false;
	private LinearLayout layout_transparent;
	/**
	 * "vib" once a slide-to-cancel has stopped the recorder, so further move events in the cancel
	 * zone do not stop it and vibrate again; the release paths set it to "dont vib".
	 */
	String vibORnot = "";

	/**
	 * Message of the exception caught in the last postFile call, or empty; HttpAsyncTask checks it
	 * for "timed out".
	 */
	private String timeoutString = "";

	/**
	 * HTTP status of the last upload; postFile resets it to 0, so it stays 0 when the request
	 * throws.
	 */
	int fileUploadStatusCode = 0;
	/**
	 * HTTP status of the last accept request, written by invokeWS on the worker thread and read by
	 * HttpAsyncTask1.onPostExecute.
	 */
	int statusCode = 0;
	/**
	 * When set, the next page response clears the adapter before appending, so a reload replaces
	 * the rows instead of duplicating them.
	 */
	boolean isRefresh = false;
	/**
	 * False while the balance and rate check runs, so fillAdapterData leaves the progress bar up;
	 * SendDataToServer sets it back to true.
	 */
	boolean iscanelDialog = true;

	/**
	 * Last market rate parsed by SendDataToServer; invokeWS sends it as UserAcceptedCreditValue
	 * when the order is accepted.
	 */
	BigDecimal realMarketRate;

	private TextView IapRemainingBalnce;
	RelativeLayout creditInfo;

	TextView timer;
	TextView creditTetView;
	Button btnbuy;

	/**
	 * User's credit as a two-decimal string, or "0.00" when the balance call fails or times out.
	 */
	private String remainingBalnceFromServer = "";

	private String currentRateForService = ""; 

	/**
	 * Two Volley queues: mRequestQueue carries the message pages and userRequestQueue the order
	 * status request.
	 */
	private RequestQueue mRequestQueue;
	private RequestQueue userRequestQueue;
	private RelativeLayout acceptlayout;
	private RelativeLayout balanceInfoLayout;
	/**
	 * Set true once the accept request succeeds; the 60-second rate timer closes the screen only
	 * while this is still false.
	 */
	private boolean checkAcceptedOrnot = false;

	private ImageView image_info, image_info_release;

	private RelativeLayout acceptAndFreeLayout;

	public String OrderID  = "";
	public String CalleeId = "";
	public String MainService = "";
	public String ServiceId = "";
	public String Navigation = "";
	public String ProfileType = "";
	public String logActivity = "";

	public String caller_name = "";
	public String categoryId = "";

	public String OrderStatus = "";
	public String ServiceName = "";
	public String ownerId = "";
	/**
	 * Recorded length in whole seconds as text: record's timer updates it on each tick, stoprecord
	 * sets it back to "0", ACTION_UP needs at least 2 before sending, and postFile uploads it as
	 * pVoiceDuration.
	 */
	public String fileTime = "0";
	
	Boolean IsMyLead = false;
	Boolean acceptanceCheck = false;

	/**
	 * accept sets accept_order_status to 1 before each accept request, and invokeWS sends it as
	 * IsAccepted.
	 */
	int accept_order_status = 0,recordLength=0;

	/**
	 * seekUpdation posts run after 1000 ms and run calls seekUpdation, so once started the pair
	 * reschedules itself every second on this handler.
	 */
	Handler seekHandler = new Handler();

	/**
	 * first_loop == 1 means the next row starts a new date header; only GetCategoriesList resets
	 * first_loop and current_date, so a scroll page that continues the previous page's day adds no
	 * second header.
	 */
	int first_loop=1;
	String current_date="0";

	private RelativeLayout layout_resend;

	Runnable run = new Runnable() {
		@Override
		public void run() {
			seekUpdation();
		}
	};

	/**
	 * Paging state: pPageIndex is the page sent to the server, and stopScrolling is set when a
	 * page comes back empty so that scrolling stops asking for more.
	 */
	boolean userScrolled = false;
	private int iteration = 1;
	private int startIndex = 0;
	private int pPageIndex = 1;
	boolean stopScrolling = false;
	private int pageSize = 10;

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 4433;
	/**
	 * -1 means no drag anchor has been taken yet for the slide-to-cancel label; ACTION_DOWN and
	 * ACTION_UP reset it.
	 */
	private float startedDraggingX = -1;
	private float distCanMove = AppUtility.dp(80);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_chat_list);
			// Stored before anything else so the static handle exists even if later setup throws.
			convoActivity = this;

			if (Build.VERSION.SDK_INT >= 23) {
				if(checkAndRequestPermissions()==true) {
					resourceInit();
				}
			} else {
				resourceInit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Screen tracking is sent even when setup failed or is still waiting for permissions.
		AppUtility.sendScreenImageName(((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER), "Message List Activity");
	}

	/**
	 * Returns true only when storage and microphone are both granted; otherwise it asks for the
	 * missing ones and returns false, and the answer arrives in onRequestPermissionsResult.
	 */
	private boolean checkAndRequestPermissions() {
		int permissionAccessStorage  = ContextCompat.checkSelfPermission(this,WRITE_EXTERNAL_STORAGE);
		int permissionRecordAudio = ContextCompat.checkSelfPermission(this,RECORD_AUDIO);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if (permissionAccessStorage  != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(WRITE_EXTERNAL_STORAGE);
		}
		if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(RECORD_AUDIO);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		}
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ID_MULTIPLE_PERMISSIONS: {
				// Both permissions start as granted, so a permission that was not part of this
				// request (because it was already held) counts as granted; only answers in the
				// result can overwrite them.
				Map<String, Integer> perms = new HashMap<String, Integer>();
				perms.put(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

				// An empty result, as when the request is interrupted, does nothing, and the
				// screen stays uninitialised.
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						perms.put(permissions[i], grantResults[i]);
					}

					if ((perms.get(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (perms.get(RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED)) {
						resourceInit();
					} else {
						// No rationale for either permission right after a denial means the system
						// will no longer show the prompt, so the user is offered the app settings
						// page; otherwise the screen closes.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(this, RECORD_AUDIO)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(MessageList.this);
								builder.setTitle("Permission Denied");
								builder.setMessage(getResources().getString(R.string.mic_storage_permission_string));
								builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										// Request code 100 is matched in onActivityResult when the
										// user returns from settings.
										startActivityForResult(intent, 100);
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
							finish();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings page gives no useful result code, so both outcomes check the permissions
		// again; if any is still missing, the system prompt is shown again.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				if (checkAndRequestPermissions() == true) {
					resourceInit();
				}
			}
			if (resultCode == RESULT_CANCELED) {
				if (checkAndRequestPermissions() == true) {
					resourceInit();
				}
			}
		}
	}	
	/**
	 * getExtra must run first because the status and message URLs use the OrderID, CalleeId and
	 * IsMyLead it fills. The views and listeners are set up next, and GetUserProfile runs outside
	 * the try, so it is called even when binding threw.
	 */
	public void resourceInit(){
		try {
			getExtra();

			conn = new InternetConnection(this);
			appUtility = new AppUtility();

			coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

			// Used here for its GetLocalDate helper when message times are converted in
			// fillAdapterData.
			app = new MyApplication();

			mediaPlayerAct =new MediaPlayer();

			zsign = (LinearLayout) findViewById(R.id.zsign);

			creditTetView = (TextView) findViewById(R.id.textView19);

			progressBar = (ProgressBar) findViewById(R.id.progressBar2);

			btnbuy = (Button) findViewById(R.id.btnbuy);

			IapRemainingBalnce = (TextView) findViewById(R.id.textView13);
			timer = (TextView) findViewById(R.id.textView21);

			supplier_profile = (LinearLayout) findViewById(R.id.profile_layout);

			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
			userRequestQueue = Volley.newRequestQueue(getApplicationContext());

			faderImageView = (ImageView) findViewById(R.id.faderImage);

			listView = (ListView) findViewById(R.id.listView1);
			creditInfo = (RelativeLayout) findViewById(R.id.creditInfo);
			image_info = (ImageView) findViewById(R.id.image_info);
			image_info_release = (ImageView) findViewById(R.id.image_info_release);
			balanceInfoLayout = (RelativeLayout) findViewById(R.id.mesagelist_balance_layout);
			txtTimer = (TextView) findViewById(R.id.recording_time_text);
			acceptAndFreeLayout = (RelativeLayout) findViewById(R.id.acceptAndFreeLayout);

			accept = (Button) findViewById(R.id.text_accept);
			Button btnDone = (Button) findViewById(R.id.btnDone);
			callerName = (TextView) findViewById(R.id.textView4);


			recordLayout = (RelativeLayout) findViewById(R.id.layout_bottom_recording);

			call = (ImageView) findViewById(R.id.imageView1);

			micLeft = (ImageView) findViewById(R.id.mic_two);
			submit_review = (ImageView) findViewById(R.id.submit_review);
			layout_transparent = (LinearLayout) findViewById(R.id.layout_transparent);

			recordLayout = (RelativeLayout) findViewById(R.id.layout_bottom_recording);

			acceptlayout = (RelativeLayout) findViewById(R.id.bottom_layout);

			recordPanel = findViewById(R.id.record_panel);
			slideText = findViewById(R.id.slideText);

			layout_resend = (RelativeLayout) findViewById(R.id.layout_resend);

			btnResend = (TextView) findViewById(R.id.btnResend);

			audioSendButton = (RelativeLayout) findViewById(R.id.chat_audio_send_button_dim);

			isFirstLoad = true;

			// The adapter is created empty and is attached to the list only when the first page of
			// messages arrives.
			headeradpter = new ChatAdapter(MessageList.this, "0");

			btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent mIntent = new Intent(MessageList.this, SendInviteActivity.class);
					startActivity(mIntent);
				}
			});

			// Call and review stay disabled until navigation enables them from the order status.
			call.setEnabled(false);
			submit_review.setEnabled(false);

			listView.setOnScrollListener(this);
			faderImageView.setVisibility(View.GONE);
			supplier_profile.setVisibility(View.VISIBLE);

			// Shown while the send button is pressed; its empty click handler consumes taps so the
			// views beneath do not react during recording.
			layout_transparent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Do Nothing
				}
			});

			// One-shot flag set by another screen; it is cleared after the snackbar so the message
			// shows once.
			if (AppUtility.isReview_Success) {
				appUtility.showInfoSnackBar(MessageList.this, getResources().getString(R.string.review_submitted_string), coordinatorLayout);
				AppUtility.isReview_Success = false;
			}

			btnResend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Resends whatever file AppUtility.outputFile names, as long as it holds
						// more than 10 bytes.
						File file = new File(AppUtility.outputFile);
						int length = (int) file.length();
						if (length > 10) {
							send_order_server();
						} else {
							appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			image_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					image_info.setVisibility(View.GONE);
					timer_show_hide_message.cancel();
				}
			});

			// Method to initiate Recording touch event.
			audioSendButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Touch state machine: DOWN arms a 300 ms hold timer and recording starts only
					// if the finger is still down when it ends; UP either cancels that timer (a
					// tap) or finishes the recording; MOVE drives the slide-to-cancel label.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						layout_transparent.setVisibility(View.VISIBLE);
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
						params.leftMargin = AppUtility.dp(30);
						slideText.setLayoutParams(params);

						ViewProxy.setAlpha(slideText, 1);
						// Clears any drag anchor left from the last gesture so the label starts at
						// its resting margin.
						startedDraggingX = -1;

						audioSendButton.setAlpha((float) 0.10);
						vibrate();
						AppUtility.startBlinking(micLeft);

						// 300 ms hold threshold with 1 ms ticks; each tick keeps the gesture
						// counted as a tap until onFinish marks it as a hold.
						timerForRecord = new CountDownTimer(300, 1) {
							public void onTick(long millisUntilFinished) {
								isTimeCompleted = false;
							}

							public void onFinish() {
								isTimeCompleted = true;
								startrecord();
								// Stops the parent from taking over the gesture, so sliding left
								// to cancel keeps reaching this listener while recording.
								audioSendButton.getParent().requestDisallowInterceptTouchEvent(true);
								// A recorder that failed to start has already been stopped, so
								// the recording panel is not shown.
								if (isPlayerStarted) {
									recordPanel.setVisibility(View.VISIBLE);
									recordLayout.setVisibility(View.INVISIBLE);
								}
							}
						}.start();
					} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						layout_transparent.setVisibility(View.GONE);
						startedDraggingX = -1;
						audioSendButton.setAlpha((float) 1.00);
						// Released within 300 ms: the hold timer is cancelled and nothing was
						// recorded.
						if (!isTimeCompleted) {
							if (timerForRecord != null) {
								timerForRecord.cancel();
							}
						} else {
							isTimeCompleted = false;
							// Released outside the cancel zone: fileTime comes from record's 61 s
							// timer as 60 minus whole seconds left, so a hold of about 2.5 s
							// leaves 58500 ms, giving 60 - 58 = 2 and the message is sent.
							if (!reachedToCancle) {
								try {
									if (Integer.parseInt(fileTime) >= 2) {
										// The timer is cancelled before stop so it cannot tick and
										// change fileTime during the upload.
										AppUtility.timer.cancel();
										stop();
										AppUtility.removeBlinking(micLeft);
										// Any message being played back is stopped before the new
										// one is sent.
										headeradpter.resetPlayer();// Done to stop any audio playing
										headeradpter.resetViewsFromActivity();
										headeradpter.resetValues();
										headeradpter.resetProgressBar();

									} else {
										// Under 2 seconds: stoprecord discards the recording, and
										// the release hint stays up for 3 seconds.
										vibORnot = "dont vib";
										stoprecord("dont vib");
										image_info.setVisibility(View.VISIBLE);

										// Hides the short-recording hint after 3 seconds; the
										// hint's click handler cancels this same timer when the
										// user dismisses it earlier.
										timer_show_hide_message = new CountDownTimer(3000, 1) {
											public void onTick(long millisUntilFinished) {
												// Empty Override Method
											}

											public void onFinish() {
												image_info.setVisibility(View.GONE);
												timer_show_hide_message.cancel();
											}
										}.start();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							} else {
								// The move into the cancel zone already stopped the recording;
								// this call resets the bar again without a second vibration.
								vibORnot = "dont vib";
								stoprecord("dont vib");
							}
						}
					} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

						layout_transparent.setVisibility(View.VISIBLE);

						float x = motionEvent.getX();

						// x is relative to the send button, so -350 means 350 raw pixels to the
						// left of its left edge, not density-independent units.
						if (x < -350) {
							reachedToCancle = true;
							// Only the first move into the cancel zone stops the recording and
							// vibrates; vibORnot stays "vib" until a release path sets it to "dont
							// vib".
							if (vibORnot.equals("vib")) {
								// do nothing
							} else {
								stoprecord("vib");
								vibORnot = "vib";
							}
						} else {
							reachedToCancle = false;
						}

						// Moves x into the same frame as slideText's position: the button's x is
						// added and a fixed 280 px subtracted.
						x = ViewProxy.getX(audioSendButton) + x - 280;
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
						// Once an anchor exists, the label follows the finger: an anchor at 500
						// and a finger at 440 give dist -60, so the margin becomes dp(30) - 60.
						if (startedDraggingX != -1) {
							float dist = x - startedDraggingX;

							params.leftMargin = AppUtility.dp(30) + (int) dist;
							slideText.setLayoutParams(params);
						}

						// The anchor is taken the first time the finger reaches within dp(30) of
						// the label's right edge.
						if (x <= ViewProxy.getX(slideText) + slideText.getWidth() + AppUtility.dp(30)) {
							if (startedDraggingX == -1) {
								startedDraggingX = x;
								// Half of the panel width left after the label and dp(48), clamped
								// into the range above 0 up to dp(80); a zero or negative result
								// falls back to dp(80).
								distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - AppUtility.dp(48))/2.0f;
								if (distCanMove <= 0) {
									distCanMove = AppUtility.dp(80);
								} else if (distCanMove > AppUtility.dp(80)) {
									distCanMove = AppUtility.dp(80);
								}
							}
						}

						// Keeps the label from moving right of its resting margin when the finger
						// moves back past the anchor.
						if (params.leftMargin > AppUtility.dp(30)) {
							params.leftMargin = AppUtility.dp(30);
							slideText.setLayoutParams(params);
							ViewProxy.setAlpha(slideText, 1);
						}
					}
					// The button still gets its own touch handling, and the event is always
					// consumed so the touch sequence keeps coming here.
					view.onTouchEvent(motionEvent);
					return true;
				}
			});

			btnbuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens top-up with this screen's name and closes this screen; getExtra can
					// later restore the order from the saved messagListData.
					Intent i = new Intent(MessageList.this, TopupActivity.class);
					i.putExtra("className", "MessageList");
					startActivity(i);
					finish();
				}
			});

			// One-shot flags set by HttpAsyncTask1 before it restarts this screen, so the reason
			// is shown on the new instance.
			if (AppUtility.isInsufficientBalance) {
				appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.insufficient_balance), coordinatorLayout);
				AppUtility.isInsufficientBalance = false;
			} else if (AppUtility.isInvalidOrder) {
				appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.invalid_order), coordinatorLayout);
				AppUtility.isInvalidOrder = false;
			}

			// Listens for the refresh broadcast handled by Receiver; onStop must unregister it,
			// which is why onRestart registers it again.
			IntentFilter filter = new IntentFilter(AppUtility.ACTION_TYPE_REFRESH);
			brReceiver = new MessageList.Receiver();
			registerReceiver(brReceiver, filter);

		}catch (Exception ex){
			ex.printStackTrace();
		}

		// Loads the order status, which in turn triggers the layout choice and the first page of
		// messages.
		GetUserProfile();
	}

	// Method to get the User info
	private void GetUserProfile(){
		try
		{
			if (userRequestQueue == null) {
				userRequestQueue = Volley.newRequestQueue(this);
			}
			String url;
			if (IsMyLead) {				
				url = AppUtility.webServiceUrl + "/api/UserProfile/GetLeadStatus?pOrderId="+OrderID+"&pSupplierId="+AppUtility.userid;
			} else {
				url = AppUtility.webServiceUrl + "/api/UserProfile/GetRequestStatus?pOrderId="+OrderID+"&pSupplierId="+CalleeId;
			}

			if (conn.haveNetworkConnection()) {
				progressBar.setVisibility(View.VISIBLE);
				getUserData(url);
			} else {
				appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
			}
		}
		catch (Exception e)
		{
			appUtility.showAlertSnackBar(MessageList.this,getResources().getString(R.string.toast_try_again),coordinatorLayout);
			e.printStackTrace();
		}
	}

	public void getUserData(String url)
	{	
		// GET with the Auth-Token header, the shared socket timeout, one retry and no caching, so
		// each open reads the current status.
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (!response.equals("null")) {
					parseUserProfileJson(response);
				}
			}}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The generic error always shows first; a server or timeout error then shows a
				// more specific snackbar on top of it.
				appUtility.showAlertSnackBar(MessageList.this,getResources().getString(R.string.toast_try_again),coordinatorLayout);
				if (error instanceof ServerError) {
					appUtility.showAlertSnackBar(MessageList.this, "Connection error", coordinatorLayout);
				}
				if(error instanceof TimeoutError)
				{
					appUtility.showAlertSnackBar(MessageList.this, "Connection timed out", coordinatorLayout);
				}}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Auth-Token", AppUtility.token_cell);
				return params;
			}};    
			RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout,1,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);  
			jsonObjReq.setRetryPolicy(policy);  
			jsonObjReq.setShouldCache(false);
			userRequestQueue.add(jsonObjReq);
	}

	// Method to parse the json object
	public void parseUserProfileJson(JSONObject response)
	{
		try 												
		{
			callTo = response.getString("sipUserName");
			CalleeId = response.getString("customerId");
			MainService = response.getString("categoryName");
			caller_name = response.getString("customerName");
			OrderStatus = response.getString("orderStatus");
			ServiceName = response.getString("serviceName");

			// Kept for gotoSupplierProfile, which passes it to the profile screen as "sID".
			sID = response.getString("serviceId");

			if(caller_name!=null)
			{
				callerName.setText(caller_name);
			}else{
				callerName.setText("Conversation");
			}

			archivedBySupplier = response.getString("archivedBySupplier");              
			isExpired = response.getString("isExpired");
			isArchived = response.getString("isArchived");

			// The order is locked when it is expired, archived, or archived by the supplier:
			// recording is disabled by removing the touch listener, and accept is hidden.
			if (isExpired.equalsIgnoreCase("true") || isArchived.equalsIgnoreCase("true") || archivedBySupplier.equalsIgnoreCase("true")) {
				faderImageView.setVisibility(View.VISIBLE);
				call.setEnabled(false);
				call.setAlpha((float) 0.5);

				// Review is disabled only for an exact lowercase "true" in isExpired, while the
				// lock test above ignores case.
				if (isExpired.equals("true")) {
					submit_review.setEnabled(false);
					submit_review.setAlpha((float) 0.5);
				}

				acceptlayout.setVisibility(View.GONE);
				acceptAndFreeLayout.setEnabled(false);
				accept.setEnabled(false);
				audioSendButton.setVisibility(View.VISIBLE);
				audioSendButton.setEnabled(false);
				audioSendButton.setOnTouchListener(null);
				audioSendButton.setAlpha(0.10f);
				recordLayout.setAlpha(0.10f);          
			} else {
				try {
					faderImageView.setVisibility(View.GONE);
					accept.setEnabled(true);
					acceptAndFreeLayout.setEnabled(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Passed to every adapter row added by fillAdapterData.
			acceptanceCheck = OrderStatus.contains("Accepted");
			createDirectory();
			navigation();

			// Click handlers for accept, call and review are attached only here, so those buttons
			// do nothing until the status has loaded.
			onClickListners();
			GetCategoriesList();

			if (!home.exists()) {
				home.mkdirs();
			}			
		}catch(JSONException ex){
			appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
			ex.printStackTrace();
		}
	}

	// Method to get the message list
	private void GetCategoriesList()
	{ 
		try{
			if (conn.haveNetworkConnection()) {
				pPageIndex = 1;
				pageSize = 10;
				first_loop = 1;

				// Example query for the first load: pPageIndex=1&pPageSize=10, with the user,
				// order and callee ids.
				url = AppUtility.webServiceUrl + "/api/VoiceService/Get?pUserId="+AppUtility.userid+"&pOrderId="+OrderID+"&pCalleeId="+CalleeId+"&pPageIndex="+pPageIndex+"&pPageSize="+pageSize;
				progressBar.setVisibility(View.VISIBLE);
				LoadCategoryList(url);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// Method to get message list on scroll call
	private void onScrollCategoriesList()
	{ 
		try{
			if (conn.haveNetworkConnection()) {		
				url=AppUtility.webServiceUrl + "/api/VoiceService/Get?pUserId="+AppUtility.userid+"&pOrderId="+OrderID+"&pCalleeId="+CalleeId+"&pPageIndex="+pPageIndex+"&pPageSize="+pageSize;
				progressBar.setVisibility(View.VISIBLE);
				LoadCategoryList(url);}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// Method to set the message list
	private void LoadCategoryList(String url)
	{
		try {
			if (conn.haveNetworkConnection()) {
				JsonArrayRequest req = new JsonArrayRequest(url,
						new Response.Listener<JSONArray>() {
							@Override
							public void onResponse(JSONArray response) {
								if (headeradpter!= null) {
									if (headeradpter.getCount() > 0) {
										// isRefresh is cleared only when there were rows to clear,
										// so on an empty adapter it stays set until a response
										// arrives with rows present.
										if (isRefresh) {
											headeradpter.ClearData();
											headeradpter.adapterData.clear();
											isRefresh = false;
										}
									}
								}								
								// An empty page means no more messages, so later scrolls stop
								// requesting.
								if (response.length() > 0) {
									stopScrolling = false;
									fillAdapterData(response);
								} else {
									progressBar.setVisibility(View.INVISIBLE);
									stopScrolling = true;
								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressBar.setVisibility(View.INVISIBLE);
						error.printStackTrace();
						if (error instanceof ServerError) {
							appUtility.showAlertSnackBar(MessageList.this, "Connection error", coordinatorLayout);
						}
						if (error instanceof TimeoutError) {
							appUtility.showAlertSnackBar(MessageList.this, "Connection timed out", coordinatorLayout);
						}
					}
				}) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						params.put("Auth-Token", AppUtility.token_cell);
						return params;
					}
				};
				// Same policy as the status request: shared socket timeout, one retry, no cache.
				RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout, 1,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				req.setRetryPolicy(policy);
				req.setShouldCache(false);
				mRequestQueue.add(req);
			} else {
				appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	// Method to populate all the values of the message into the adapter
	private void fillAdapterData(JSONArray response)
	{
		if (!response.equals("null")) {
			int sizeCache = response.length();
			if (sizeCache == 0) {
				if (progressBar != null) {
					if (progressBar.isShown()) {
						progressBar.setVisibility(View.GONE);
					}
				}
			} else {
				try {

					SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");
					recordLength=response.length();
					for (int i = 0; i < response.length(); i++) {
						JSONObject obj = response.getJSONObject(i);
						// Keeps the characters between the first six and the last two of
						// transactionTime, and that middle part must parse as a long.
						String pUTCDate = obj.getString("transactionTime").substring(6, obj.getString("transactionTime").length() - 2);

						String dateConvertedd = AppUtility.convertTimeToHoursAndMinutes(Long.valueOf(pUTCDate));
						String strDate = app.GetLocalDate(Long.parseLong(pUTCDate));
						// The first 10 characters of the local date must be MM/dd/yyyy for vSDF to
						// parse; otherwise ParseException ends the loop.
						String pOrderDate = strDate.substring(0, 10);
						Date pdate = vSDF.parse(pOrderDate);

						String stringMonth = (String) DateFormat.format("MMM", pdate);																		
						String year = (String) DateFormat.format("yyyy", pdate);
						String day = (String) DateFormat.format("dd", pdate);
						// Label format: month abbreviation, space, two-digit day, comma, space,
						// four-digit year; rows are grouped by this exact string.
						pOrderDate = stringMonth + " " + day + ", " + year;
						// A header goes before the first row and before any row whose label
						// differs from the previous row's, so the server's order decides the
						// grouping, and a day that appears again later gets a second header.
						if (first_loop == 1) {
							current_date = pOrderDate;
							headeradpter.addSectionHeaderItem(pOrderDate);
							headeradpter.addItem(obj.getString("voiceId"), obj.getString("callerId"), dateConvertedd, obj.getString("fileName"), obj.getString("orderId"), obj.getString("voiceDuration"), acceptanceCheck, caller_name, obj.getString("callStatusId"), pOrderDate);
							first_loop++;
						} else {
							if (current_date.equals(pOrderDate)) {
								current_date = pOrderDate;
								headeradpter.addItem(obj.getString("voiceId"), obj.getString("callerId"), dateConvertedd, obj.getString("fileName"), obj.getString("orderId"), obj.getString("voiceDuration"), acceptanceCheck, caller_name, obj.getString("callStatusId"), pOrderDate);

							} else {
								current_date = pOrderDate;
								headeradpter.addSectionHeaderItem(pOrderDate);
								headeradpter.addItem(obj.getString("voiceId"), obj.getString("callerId"), dateConvertedd, obj.getString("fileName"), obj.getString("orderId"), obj.getString("voiceDuration"), acceptanceCheck, caller_name, obj.getString("callStatusId"), pOrderDate);

							}
						}
					}

					try {
						// The first page attaches the adapter; later pages only notify it, because
						// setAdapter would reset the scroll position.
						if (isFirstLoad == false) {
							headeradpter.notifyDataSetChanged();
						} else {
							isFirstLoad = false;
							listView.setAdapter(headeradpter);
						}
					}

					catch(Exception ex){
						ex.printStackTrace();
					}

					// While the balance check runs, the spinner is left for SendDataToServer to
					// hide.
					if(iscanelDialog) {
						if (progressBar != null) {
							if (progressBar.isShown()) {
								progressBar.setVisibility(View.GONE);
							}
						}
					}
				} catch (JSONException e) {
					appUtility.showAlertSnackBar(MessageList.this,getResources().getString(R.string.toast_try_again), coordinatorLayout);
					e.printStackTrace();
					if (progressBar != null) {
						if (progressBar.isShown()) {
							progressBar.setVisibility(View.GONE);

						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					if (progressBar != null) {
						if (progressBar.isShown()) {
							progressBar.setVisibility(View.GONE);

						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
					if (progressBar != null) {
						if (progressBar.isShown()) {
							progressBar.setVisibility(View.GONE);

						}
					}

				}
			}
		} else {
			if (progressBar != null) {
				if (progressBar.isShown()) {
					progressBar.setVisibility(View.GONE);
				}
			}
			appUtility.showAlertSnackBar(MessageList.this,getResources().getString(R.string.toast_no_connection_or_server_side_error), coordinatorLayout);
		}
	}

	// Method To create Directory
	private void createDirectory() {
		try {
			home = new File(Environment.getExternalStorageDirectory() + "/ZEOZ/Offline/");
			if (!home.exists()) {
				home.mkdirs();
			}
			homeDirectory = new File(Environment.getExternalStorageDirectory() + "/ZEOZ/");
			AppUtility.outputFile = home + "/1.aac";
			File search = new File(AppUtility.outputFile);
			if (search.exists()) {
				int count = AppUtility.outputFile.charAt(AppUtility.outputFile.length() - 5);
				count++;
				AppUtility.outputFile = AppUtility.outputFile.substring(0, AppUtility.outputFile.length() - 5) + (char) count + ".aac";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Method to navigate to certain views
	private void navigation() {
		try {
			if (!Navigation.equalsIgnoreCase("Hub")) {
				acceptanceCheck = OrderStatus.contains("Accepted");
				if (OrderStatus.contains("Accepted")) {
					audioSendButton.setVisibility(View.VISIBLE);
					acceptlayout.setVisibility(View.VISIBLE);
					balanceInfoLayout.setVisibility(View.GONE);
					recordLayout.setVisibility(View.VISIBLE);
					if (isExpired.equalsIgnoreCase("true") || isArchived.equalsIgnoreCase("true") || archivedBySupplier.equalsIgnoreCase("true")) {
						call.setEnabled(false);
						call.setAlpha((float) 0.5);
					} else {
						call.setEnabled(true);
						call.setAlpha((float) 1.00);
					}
					submit_review.setEnabled(true);
					submit_review.setAlpha((float) 1.00);
					acceptAndFreeLayout.setVisibility(View.GONE);

				} else {

					if (isExpired.equalsIgnoreCase("true") || isArchived.equalsIgnoreCase("true") || archivedBySupplier.equalsIgnoreCase("true")) {
						balanceInfoLayout.setVisibility(View.VISIBLE);
						creditInfo.setVisibility(View.VISIBLE);
						faderImageView.setVisibility(View.VISIBLE);
						recordLayout.setVisibility(View.GONE);
						call.setEnabled(false);
						call.setAlpha((float) 0.5);
						acceptAndFreeLayout.setVisibility(View.GONE);
						acceptAndFreeLayout.setEnabled(false);
						zsign.setVisibility(View.GONE);
						creditTetView.setVisibility(View.GONE);
						IapRemainingBalnce.setVisibility(View.GONE);
						timer.setVisibility(View.GONE);
						acceptlayout.setVisibility(View.GONE);
						audioSendButton.setVisibility(View.VISIBLE);
						audioSendButton.setEnabled(false);
						audioSendButton.setOnTouchListener(null);
						audioSendButton.setAlpha((float) 0.5);
					} else {
						// The spinner must stay up until the rate comparison ends, so
						// fillAdapterData is told not to hide it.
						iscanelDialog = false;
						String getRemainingUrl = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
						// Balance first; GetTotalBalance starts the rate fetch only after the
						// balance has been parsed, so the comparison always has a balance to use.
						new GetTotalBalance().execute(new String[]{getRemainingUrl});
					}
				}
			}
			else
			{
				if(ownerId.equalsIgnoreCase(AppUtility.userid) && !logActivity.equalsIgnoreCase("New Lead"))
				{
					audioSendButton.setVisibility(View.VISIBLE);
					acceptlayout.setVisibility(View.VISIBLE);
					recordLayout.setVisibility(View.VISIBLE);
					balanceInfoLayout.setVisibility(View.GONE);
					call.setEnabled(true);
					submit_review.setEnabled(true);
					call.setAlpha((float) 1.00);
					submit_review.setAlpha((float) 1.00);
					acceptAndFreeLayout.setVisibility(View.GONE);
				}
				else
				{	
					if(OrderStatus.contains("Accepted"))
					{
						audioSendButton.setVisibility(View.VISIBLE);
						acceptlayout.setVisibility(View.VISIBLE);
						zsign.setVisibility(View.GONE);
						creditTetView.setVisibility(View.GONE);
						IapRemainingBalnce.setVisibility(View.GONE);
						timer.setVisibility(View.GONE);
						recordLayout.setVisibility(View.VISIBLE);
						balanceInfoLayout.setVisibility(View.GONE);
						call.setEnabled(true);
						submit_review.setEnabled(true);
						call.setAlpha((float) 1.00);
						submit_review.setAlpha((float) 1.00);
						acceptAndFreeLayout.setVisibility(View.GONE);
					}
					else
					{
						if (isExpired.equalsIgnoreCase("true") || isArchived.equalsIgnoreCase("true") || archivedBySupplier.equalsIgnoreCase("true")) 
						{
							balanceInfoLayout.setVisibility(View.VISIBLE);
							creditInfo.setVisibility(View.VISIBLE);
							faderImageView.setVisibility(View.VISIBLE);
							acceptAndFreeLayout.setVisibility(View.GONE);
							recordLayout.setVisibility(View.GONE);
							call.setEnabled(false);
							call.setAlpha((float) 0.5);
							acceptAndFreeLayout.setEnabled(false);
							zsign.setVisibility(View.GONE);
							creditTetView.setVisibility(View.GONE);
							IapRemainingBalnce.setVisibility(View.GONE);
							timer.setVisibility(View.GONE);
							audioSendButton.setVisibility(View.GONE);
							acceptlayout.setVisibility(View.VISIBLE);
						} else {

							iscanelDialog=false;
							String getRemainingUrl = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
							new GetTotalBalance().execute(new String[]{getRemainingUrl});
						}
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();			
		}
	}

	/**
	 * Fetches the user's credit summary on a worker thread. "Timed out", null or empty replies set
	 * the balance to 0.00 and show an error; a parsed reply is rounded to two decimals and then
	 * starts SendDataToServer.
	 */
	private class GetTotalBalance extends AsyncTask<String, Void, String> {
		WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... urls) {

			return webRequestHeaderOK.makeWebServiceCall(urls[0], 1);
		}

		@Override
		protected void onPostExecute(final String result) {
			if (result != null && !result.equals("")) {
				if (result.equals("Timed out"))
				{
					setNoDataMethod();
				}
				else
				{
					try
					{
						Gson gSON = new Gson();
						CreditSummaryModel currentBalanceModelList = gSON.fromJson(result, CreditSummaryModel.class);
						// toPlainString avoids exponent notation, so the two-decimal conversion
						// and later new BigDecimal get an ordinary number.
						remainingBalnceFromServer = currentBalanceModelList.getTotalCredit().toPlainString();
						remainingBalnceFromServer = AppUtility.convertToTwoDecimal(remainingBalnceFromServer);

						new SendDataToServer().execute(new String[]{""});
					}
					catch (Exception ex) {
						// If parsing fails, the balance falls back to 0.00 and no rate is fetched,
						// so the accept panel is not shown.
						remainingBalnceFromServer = "0.00";
						if (progressBar.isShown()) {
							progressBar.setVisibility(View.GONE);
						}
						ex.printStackTrace();
					}
				}
			}
			else
			{
				setNoDataMethod();
			}
		}

		private void setNoDataMethod() {
			remainingBalnceFromServer = "0.00";
			if (progressBar.isShown()) {
				progressBar.setVisibility(View.GONE);
			}
			appUtility.showAlertSnackBar(MessageList.this,getResources().getString(R.string.toast_try_again),coordinatorLayout);
		}
	}

	/**
	 * Fetches the market rate for categoryId and compares it with the balance to show either the
	 * accept panel or the insufficient-balance panel. Both outcomes, and a failed fetch, start a
	 * 60-second timer that closes the screen unless the order is accepted first.
	 */
	class SendDataToServer extends AsyncTask<String, String, String> {
		String urlget = "";
		private ArrayList<CurrentRateModel> aList = new ArrayList<CurrentRateModel>();

		/**
		 * The URL is built when the task is created, so it uses whatever categoryId holds at that
		 * moment.
		 */
		public SendDataToServer() {
			super();
			urlget = AppUtility.webServiceUrl
					+ "/api/marketstatus/GetMarketIndustryStatus?pIndustryid="
					+ categoryId;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection httpConn = null;
			BufferedReader reader = null;
			try {
				URL url;
				try {
					url = new URL(urlget);
				} catch (Exception ex) {
					ex.printStackTrace();
					// A malformed URL is an IOException, so after this rethrow it is caught below
					// and the task returns null.
					throw ex;
				}
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.setRequestProperty("Auth-Token", AppUtility.token_cell);
				httpConn.connect();
				InputStream stream = httpConn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(stream));
				StringBuilder buffer = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined with "\n", which Gson accepts as whitespace.
					buffer.append(line + "\n");
				}
				return buffer.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if(result != null && !result.equals(""))
			{
				try
				{
					Type listType = new TypeToken<ArrayList<CurrentRateModel>>()
					{}.getType();
					GsonBuilder builder = new GsonBuilder();
					Gson gson = builder.create();
					aList = gson.fromJson(result, listType);
					// The panel state is applied once for each rate in the array, so with several
					// entries the last one decides what is shown.
					for (CurrentRateModel aList1 : aList)
					{
						realMarketRate = new BigDecimal(aList1.getRates().toPlainString());

						currentRateForService = AppUtility.convertToTwoDecimal(realMarketRate.toPlainString());


						// Compare the market rate with the total balance
						BigDecimal currentRate = new BigDecimal(currentRateForService);
						BigDecimal currentBalnce = new BigDecimal(remainingBalnceFromServer);

						// Balance at or above the rate shows the accept panel: 12.50 against 10.00
						// gives compareTo 1, while 5.00 against 10.00 gives -1 and shows the buy
						// button instead.
						if(currentBalnce.compareTo(currentRate) == 1 || currentBalnce.compareTo(currentRate) == 0)
						{

							balanceInfoLayout.setVisibility(View.VISIBLE);
							creditInfo.setVisibility(View.VISIBLE);
							IapRemainingBalnce.setText("CURRENT BALANCE : "+remainingBalnceFromServer);
							creditTetView.setText("MARKET RATE : "+currentRateForService);
							recordLayout.setVisibility(View.GONE);
							audioSendButton.setVisibility(View.GONE);
							call.setEnabled(false);
							submit_review.setEnabled(false);
							call.setAlpha((float) 0.5);
							submit_review.setAlpha((float) 0.5);
							acceptAndFreeLayout.setVisibility(View.VISIBLE);
							audioSendButton.setVisibility(View.GONE);
							acceptlayout.setVisibility(View.VISIBLE);

						}
						else
						{

							balanceInfoLayout.setVisibility(View.VISIBLE);
							creditInfo.setVisibility(View.VISIBLE);
							IapRemainingBalnce.setText("INSUFFICIENT BALANCE : " + remainingBalnceFromServer);
							creditTetView.setText("MARKET RATE : " + currentRateForService);
							btnbuy.setVisibility(View.VISIBLE);
							call.setEnabled(false);
							submit_review.setEnabled(false);
							call.setAlpha((float) 0.5);
							submit_review.setAlpha((float) 0.5);
							acceptlayout.setVisibility(View.GONE);
						}
					}

					if (progressBar != null) {
						if (progressBar.isShown()) {
							progressBar.setVisibility(View.GONE);
						}
					}
					// Lets later message pages hide the spinner again.
					iscanelDialog=true;

				}
				catch(Exception ex) {
					// A reply that cannot be parsed hides the record button; the 60-second timer
					// below still starts.
					appUtility.showAlertSnackBar(MessageList.this,getResources().getString(R.string.rate_error),coordinatorLayout);
					audioSendButton.setVisibility(View.GONE);
					if(progressBar.isShown())
					{
						progressBar.setVisibility(View.GONE);

					}
				}

				// 60-second countdown with 1-second ticks; below 10 s a leading zero is added, so
				// 9500 ms shows "00:09" and 45000 ms shows "00:45".
				new CountDownTimer(60000, 1000) {

					public void onTick(long millisUntilFinished) {
						if(millisUntilFinished < 10000){
							timer.setText("This rate will auto refresh in 00:0"+""+millisUntilFinished / 1000);
						}
						else{
							timer.setText("This rate will auto refresh in 00:"+""+millisUntilFinished / 1000);
						}
					}

					public void onFinish() {
						if(checkAcceptedOrnot == false)
						{
							// Without an accepted order, the screen closes when the countdown
							// ends, so the offered rate is never used after a minute.
							onBackPressed();
						}
					}
				}.start();
			}
			else
			{
				// No rate reply: the rate shows as 0.00 and the accept panel is still offered,
				// under the same 60-second limit.
				iscanelDialog=true;
				creditInfo.setVisibility(View.VISIBLE);
				IapRemainingBalnce.setText("CURRENT BALANCE : "+remainingBalnceFromServer);
				creditTetView.setText("MARKET RATE : "+"0.00");
				currentRateForService = "0.00";
				recordLayout.setVisibility(View.GONE);
				call.setEnabled(false);
				submit_review.setEnabled(false);
				call.setAlpha((float) 0.5);
				submit_review.setAlpha((float) 0.5);
				acceptAndFreeLayout.setVisibility(View.VISIBLE);
				audioSendButton.setVisibility(View.GONE);
				if(progressBar.isShown()){progressBar.setVisibility(View.GONE);}

				new CountDownTimer(60000, 1000) {

					public void onTick(long millisUntilFinished) {
						if(millisUntilFinished < 10000){
							timer.setText("This rate will auto refresh in 00:0"+""+millisUntilFinished / 1000);
						}
						else{
							timer.setText("This rate will auto refresh in 00:"+""+millisUntilFinished / 1000);
						}
					}

					public void onFinish() {
						if(checkAcceptedOrnot == false)
						{
							onBackPressed();
						}
					}
				}.start();
			}
		}
	}
	
	// Method to invoke all clicks available in the view 
	private void onClickListners() {
		try {
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					try
					{
						headeradpter.resetPlayer();
						headeradpter.resetViewsFromActivity();
						headeradpter.resetValues();
						headeradpter.resetProgressBar();		
						accept();
					}
					catch (Exception ex) 
					{
						ex.printStackTrace();
					}
				}
			});

			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (conn.haveNetworkConnection()) {							
							// The call screen is opened before playback is reset, and the whole
							// click needs a network.
							call_page();
							headeradpter.resetPlayer();
							headeradpter.resetViewsFromActivity();
							headeradpter.resetValues();
							headeradpter.resetProgressBar();
						} else {
							appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
						}
					} catch (Exception ali) {
						ali.printStackTrace();
					}
				}
			});

			submit_review.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (conn.haveNetworkConnection()) {						
						Intent mIntent = new Intent(MessageList.this,PostReviewActivity.class);
						mIntent.putExtra("backActivity", "MessageList");
						mIntent.putExtra("OrderId", OrderID);
						mIntent.putExtra("ServiceId", ServiceId);
						mIntent.putExtra("ReviewFrom", AppUtility.userid);
						mIntent.putExtra("ReviewTo", CalleeId);
						mIntent.putExtra("ServiceName", ServiceName);
						mIntent.putExtra("firstName", caller_name);
						startActivity(mIntent);
					}
					else {
						appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// Method that is invoked when accept button is clicked
	public void accept() {
		try
		{
			accept_order_status = 1;
			InternetConnection conn = new InternetConnection(this);
			if (conn.haveNetworkConnection()) {	
				progressDialog = ProgressDialog.show(this, "", "Accepting...");
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				String url = AppUtility.webServiceUrl+"/api/OrderServices/AcceptOrderWithCredit";	
				new HttpAsyncTask1().execute(url);
			}
			else
			{
				appUtility.showAlertSnackBar(MessageList.this,getResources().getString(R.string.toast_no_internet_connection),coordinatorLayout);
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Interprets the accept reply from the statusCode field set by invokeWS. 202 switches to the
	 * accepted chat layout; 200 carries a statusString that makes the screen restart with a reason
	 * flag; 400 asks the user to try again.
	 */
	private class HttpAsyncTask1 extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... urls) {

			return invokeWS(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			if(result != null){
				try{
					// invokeWS returns "0" when there is no network or the request throws; that is
					// not a JSON object, so parsing fails and the catch only dismisses the dialog.
					JSONObject obj = new JSONObject(result);
					if(statusCode== 202){
						creditInfo.setVisibility(View.GONE);
						// acceptanceCheck becomes true only if this string resource contains
						// "Accepted".
						OrderStatus = getString(R.string.accepted);
						if(OrderStatus.contains("Accepted")){
							acceptanceCheck = true;
						}
						appUtility.showInfoSnackBar(MessageList.this, getResources().getString(R.string.accept_success_text), coordinatorLayout);
						progressDialog.dismiss();
						AppUtility.isMessageReaded = true;
						// Stops the 60-second rate timer from closing the screen.
						checkAcceptedOrnot = true;
						acceptAndFreeLayout.setVisibility(View.INVISIBLE);
						call.setEnabled(true);
						submit_review.setEnabled(true);
						call.setAlpha((float) 1.00);
						submit_review.setAlpha((float) 1.00);
						recordLayout.setVisibility(View.VISIBLE);
						audioSendButton.setVisibility(View.VISIBLE);
					} else if(statusCode== 200){
						if (obj.getString("statusString").equals("Insufficient balance")) {
							AppUtility.isInsufficientBalance = true;
							// Restarts with the same launch intent: finish then start, so a new
							// instance repeats the whole load, and resourceInit shows the flag set
							// just above.
							Intent intent = getIntent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							finish();
							startActivity(intent);
						} else if(obj.getString("statusString").equals("Market Rate Increased, Request Suspended")) {
							android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(MessageList.this);
							alertDialogBuilder.setTitle("");
							alertDialogBuilder.setMessage("Market Rate Increased, Request Suspended.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = getIntent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									finish();
									startActivity(intent);
								}
							});
							android.app.AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						} else if(obj.getString("statusString").equals("Invalid Order")) {								
							AppUtility.isInvalidOrder = true;
							Intent intent = getIntent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							finish();
							startActivity(intent);
						} else if(obj.getString("statusString").equals("Archived by Consumer")) {								
							Intent intent = getIntent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							finish();
							startActivity(intent);
						} 
					}else if(statusCode== 400){
						appUtility.showAlertSnackBar(MessageList.this,getResources().getString(R.string.toast_try_again),coordinatorLayout);
					}
					progressDialog.dismiss();
				}catch(Exception ex){
					progressDialog.dismiss();
					ex.printStackTrace();
				}
			}else{
				progressDialog.dismiss();
				appUtility.showAlertSnackBar(MessageList.this,getResources().getString(R.string.toast_try_again),coordinatorLayout);
			}
		}
	}

	/**
	 * Posts the accept JSON with the shared timeouts and the Auth-Token header. It runs on
	 * AsyncTask's worker thread, hence runOnUiThread for the snackbar; statusCode changes only
	 * when a response arrives and otherwise keeps its last value.
	 */
	public String invokeWS(String url){		
		String result = "0";		
		try {			
			if (conn.haveNetworkConnection()) {				
				HttpPost httpPost = new HttpPost(url);
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = AppUtility.socketTimeout;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = AppUtility.socketTimeout;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

				JSONObject jsonObject = new JSONObject();

				jsonObject.accumulate("username", AppUtility.emailET);
				jsonObject.accumulate("UserId", AppUtility.userid);
				jsonObject.accumulate("IsAccepted", accept_order_status);
				jsonObject.accumulate("OrderId", OrderID);

				// Sends the rate the user was shown, as parsed by SendDataToServer.
				jsonObject.accumulate("UserAcceptedCreditValue",realMarketRate);
				String json = jsonObject.toString();
				StringEntity se = new StringEntity(json);

				httpPost.setEntity(se);

				httpPost.setHeader("Auth-Token", AppUtility.token_cell);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

				HttpResponse httpResponse = httpClient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();
				// The status is read here and handed to onPostExecute through the field, since the
				// method returns only the body.
				statusCode = httpResponse.getStatusLine().getStatusCode();

				if (inputStream != null) {
					// An entity with no content stream yields "Did not work!", which also fails
					// JSON parsing in the caller.
					result = AppUtility.convertInputStreamToString(inputStream);
				} else {
					result = "Did not work!";
				}				
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						appUtility.showAlertSnackBar(MessageList.this,getResources().getString(R.string.toast_no_internet_connection),coordinatorLayout);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Pairs with the unregister in onStop; brReceiver is null when resourceInit never ran, as
		// when permissions were refused.
		if (brReceiver != null) {
			registerReceiver(brReceiver, new IntentFilter(AppUtility.ACTION_TYPE_REFRESH));
		}
	}

	/**
	 * Starts SipService, broadcasts the register action, then opens the call screen with the
	 * order's details and a slide-in transition.
	 */
	public void call_page() {
		try {
			Intent intentService = new Intent(MyApplication.mApplicationContext, SipService.class);
			MyApplication.mApplicationContext.startService(intentService);
			Intent intentRegisterSipService = new Intent();
			intentRegisterSipService.setAction(AppUtility.ACTION_TYPE_REGISTER);
			sendBroadcast(intentRegisterSipService);
			Intent loginIntent = new Intent(getApplicationContext(), NewCaliing.class);
			loginIntent.putExtra("OrderId", OrderID);
			loginIntent.putExtra("CalleeId", CalleeId);
			loginIntent.putExtra("MainService", MainService);
			loginIntent.putExtra("ServiceName", ServiceName);
			loginIntent.putExtra("caller_name", caller_name);
			startActivity(loginIntent);
			overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Leaving the screen stops any recording in progress through resetAudioRec, without uploading
	 * it, and stops listening for refresh broadcasts.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		try {
			resetAudioRec();
			if (brReceiver != null) {
				unregisterReceiver(brReceiver);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops, resets and releases the recorder and cancels the recording timer; if stop throws, the
	 * steps after it are skipped and the exception is only printed.
	 */
	private void resetAudioRec() {
		try {
			if (myAudioRecorder != null) {
				myAudioRecorder.stop();
				AppUtility.timer.cancel();
				myAudioRecorder.reset();
				myAudioRecorder.release();
				myAudioRecorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Method that is invoked when recording button is clicked
	private void record() {
		try {
			if (myAudioRecorder == null) {
				myAudioRecorder = new MediaRecorder();
			}
			AppUtility.timer = new CountDownTimer(61000, 1) {
				public void onTick(long millisUntilFinished) {
					// Elapsed seconds are 60 minus whole seconds left: 45000 ms left shows
					// "00:15", and 55000 ms left falls in the else branch and shows "00:05". The
					// value counts from 0 up to 60.
					if (millisUntilFinished < 51000) {
						txtTimer.setText("00:" + String.valueOf(60 - millisUntilFinished / 1000));
					} else {
						txtTimer.setText("00:" + "0" + String.valueOf(60 - millisUntilFinished / 1000));
					}

					fileTime = "" + (60 - millisUntilFinished / 1000);
					// At 57 seconds the hint to release the button appears.
					if (fileTime.equals("57")) {
						image_info_release.setVisibility(View.VISIBLE);
					}
				}

				// At the limit the recorder is stopped and released but nothing is sent; the later
				// finger release sees fileTime 60, stop() finds no recorder, and the file on disk
				// is uploaded.
				public void onFinish() {
					try {
						image_info_release.setVisibility(View.GONE);
						if (AppUtility.timer != null) {
							AppUtility.timer.cancel();
						}
						AppUtility.removeBlinking(micLeft);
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

			// MediaRecorder needs the source set before the output format, and the format before
			// the encoder; the output file must be set before prepare.
			myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myAudioRecorder.setAudioSamplingRate(44100);
			myAudioRecorder.setAudioEncodingBitRate(96000);
			myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			// Set before prepare, so a failing prepare or start makes stoprecord try stop() first,
			// and that RuntimeException is caught there before reset and release.
			isPlayerStarted = true;
			File search = new File(AppUtility.outputFile);
			// Each new recording moves to the next free name: if 2.aac exists, the character
			// before ".aac" goes up by one and the file becomes 3.aac.
			if (search.exists()) {
				int count = AppUtility.outputFile.charAt(AppUtility.outputFile.length() - 5);
				count++;
				AppUtility.outputFile = AppUtility.outputFile.substring(0, AppUtility.outputFile.length() - 5) + (char) count + ".aac";
			}
			myAudioRecorder.setOutputFile(AppUtility.outputFile);
			try {
				myAudioRecorder.prepare();
				myAudioRecorder.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				stoprecord("dont vib");
			} catch (IOException e) {
				e.printStackTrace();
				stoprecord("dont vib");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Method that is invoked when recording is complete
	public void stop() {
		try {

			if (myAudioRecorder != null) {
				myAudioRecorder.stop();
				myAudioRecorder.reset();
				myAudioRecorder.release();
				myAudioRecorder = null;
			}
			// Runs even when no recorder exists, as after the 61-second limit, so the timer is
			// never left running before the upload.
			AppUtility.timer.cancel();

			File file = new File(AppUtility.outputFile);
			int length = (int) file.length();
			if (length > 10) {
				send_order_server();
			} else {
				layout_resend.setVisibility(View.GONE);
				audioSendButton.setVisibility(View.VISIBLE);
				recordLayout.setVisibility(View.VISIBLE);
				recordPanel.setVisibility(View.INVISIBLE);

				headeradpter.resetPlayer();// Done to stop any audio playing
				headeradpter.resetViewsFromActivity();
				headeradpter.resetValues();
				headeradpter.resetProgressBar();
				progressBar.setVisibility(View.GONE);
				audioSendButton.setEnabled(true);
				appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
			}


		} catch (Exception e) {
			if (e.getLocalizedMessage().equals("stop failed.")) {
				if (myAudioRecorder != null) {
					myAudioRecorder.release();
				}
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
					recordLayout.setVisibility(View.VISIBLE);
					recordPanel.setVisibility(View.INVISIBLE);

					headeradpter.resetPlayer();// Done to stop any audio playing
					headeradpter.resetViewsFromActivity();
					headeradpter.resetValues();
					headeradpter.resetProgressBar();
					progressBar.setVisibility(View.GONE);
					audioSendButton.setEnabled(true);
					appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
				}
			}
			e.printStackTrace();
		}
	}

	// Stops an active recording and its timer without sending the file
	public void cancel()
	{
		try {
			if (myAudioRecorder!=null) {
				myAudioRecorder.stop();
				AppUtility.timer.cancel();
				myAudioRecorder = null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();			
		}
	}
	
	// Method that uploads the recorded audio file
	public void send_order_server() throws IOException {
		try {
			audioSendButton.setAlpha((float) 1.00);
			if (conn.haveNetworkConnection()) {
				new HttpAsyncTask().execute(new String[]{AppUtility.webServiceUrl + "/api/VoiceService"});
			} else {
				appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
				layout_resend.setVisibility(View.VISIBLE);
				audioSendButton.setVisibility(View.GONE);
				recordLayout.setVisibility(View.INVISIBLE);
				recordPanel.setVisibility(View.INVISIBLE);
				headeradpter.resetPlayer();// Done to stop any audio playing
				headeradpter.resetViewsFromActivity();
				headeradpter.resetValues();
				headeradpter.resetProgressBar();
				progressBar.setVisibility(View.GONE);
				audioSendButton.setEnabled(true);
				headeradpter.notifyDataSetChanged();
				try {
					if (myAudioRecorder != null) {
						myAudioRecorder.stop();
						myAudioRecorder = null;
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the recording off the UI thread; the send button stays disabled from onPreExecute
	 * until onPostExecute, so a second upload cannot start meanwhile.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			try {
				audioSendButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... urls) {

			return postFile(AppUtility.outputFile, urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			// 200 reloads the conversation from page 1 with isRefresh set, so the sent message
			// appears and the old rows are cleared when the reply arrives.
			if (fileUploadStatusCode == 200) {
				layout_resend.setVisibility(View.GONE);
				audioSendButton.setVisibility(View.VISIBLE);
				AppUtility.send_value_close_service_admin = 1;
				isRefresh = true;
				AppUtility.isMessageReaded = true;
				AppUtility.isMessageSent = true;
				GetCategoriesList();
			} else if (fileUploadStatusCode == 400) {
				appUtility.showAlertSnackBar(MessageList.this, "Please record your voice again and tap to send.", coordinatorLayout);
			} else if (timeoutString.contains("timed out")) {
				layout_resend.setVisibility(View.VISIBLE);
				audioSendButton.setVisibility(View.GONE);
				appUtility.showAlertSnackBar(MessageList.this, "Server response timed out", coordinatorLayout);
			} else {
				layout_resend.setVisibility(View.VISIBLE);
				audioSendButton.setVisibility(View.GONE);
				appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
			}

			// Whatever the outcome, the record bar, player state, spinner and button are restored
			// here.
			recordLayout.setVisibility(View.VISIBLE);
			recordPanel.setVisibility(View.INVISIBLE);
			headeradpter.resetPlayer();// Done to stop any audio playing
			headeradpter.resetViewsFromActivity();
			headeradpter.resetValues();
			headeradpter.resetProgressBar();
			progressBar.setVisibility(View.GONE);
			audioSendButton.setEnabled(true);
			try {
				if (myAudioRecorder != null) {
					myAudioRecorder.stop();
					myAudioRecorder = null;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Multipart POST of the file with caller, callee, order and duration fields, using 60-second
	 * connect and read timeouts. The caller reads the status and error through
	 * fileUploadStatusCode and timeoutString; the returned text is the status line, or "123" when
	 * the request throws.
	 */
	public String postFile(String file_path, String url) {
		String result = "123";
		// Cleared per upload so an earlier status or timeout message does not decide this result.
		timeoutString = "";
		fileUploadStatusCode = 0;
		File file = new File(file_path);
		try {
			System.out.println(file_path);
			HttpPost post = new HttpPost(url);
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			FileBody bin = new FileBody(file);
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			reqEntity.addPart("pFile", bin);
			reqEntity.addPart("pCallerId", new StringBody(AppUtility.userid));
			reqEntity.addPart("pCalleeId", new StringBody(CalleeId));
			reqEntity.addPart("pOrderId", new StringBody(OrderID));
			reqEntity.addPart("pVoiceDuration", new StringBody(fileTime));
			post.setEntity(reqEntity);
			post.setHeader("Auth-Token", AppUtility.token_cell);
			HttpResponse response = httpClient.execute(post);
			response.getEntity();
			fileUploadStatusCode = response.getStatusLine().getStatusCode();
			result = response.getStatusLine() + "";
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so the later contains check cannot
			// fail on null.
			timeoutString = String.valueOf(e.getLocalizedMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Service id from the status response, passed on to the profile screen.
	 */
	String sID = "";

	/**
	 * Loads the order context either from AppUtility.messagListData, when returning from the
	 * purchase flow, or from the launch intent, then always writes all 13 values back at positions
	 * 0 to 12 for the next round trip. A missing Navigation extra throws at the equals check, and
	 * the catch leaves the fields after OrderID unset.
	 */
	public void getExtra()
	{
		try {
			if (AppUtility.is_fromMessageToPurchase) {
				// Positions 0 to 12 must match the order written below; a change in one place has
				// to be made in the other.
				Navigation = AppUtility.messagListData.get(0);
				OrderID = AppUtility.messagListData.get(1);
				ServiceId = AppUtility.messagListData.get(2);
				CalleeId = AppUtility.messagListData.get(3);
				ProfileType = AppUtility.messagListData.get(4);
				callTo = AppUtility.messagListData.get(5);
				caller_name = AppUtility.messagListData.get(6);
				OrderStatus = AppUtility.messagListData.get(7);
				ServiceName = AppUtility.messagListData.get(8);
				ownerId = AppUtility.messagListData.get(9);
				logActivity = AppUtility.messagListData.get(10);
				IsMyLead = Boolean.parseBoolean(AppUtility.messagListData.get(11));
				categoryId = AppUtility.messagListData.get(12);

				// Cleared before the values are added back, so the positional adds below start
				// from an empty list.
				AppUtility.messagListData.clear();
				AppUtility.is_fromMessageToPurchase = false;
			} else {
				Intent intent = getIntent();
				Navigation = intent.getStringExtra("Navigation");
				OrderID = intent.getStringExtra("myOrder");
				// The clicked order is stored in one of two statics depending on Navigation;
				// onDestroy clears both.
				if (Navigation.equals("Request")) {
					AppUtility.orderIDClickedCurrentReq = OrderID;
				} else {
					AppUtility.orderIDClickedCurrent = OrderID;
				}

				ServiceId = intent.getStringExtra("ServiceId");
				categoryId = intent.getStringExtra("CategoryId");
				CalleeId = intent.getStringExtra("calleeId");
				ProfileType = intent.getStringExtra("ProfileType");
				callTo = intent.getStringExtra("MyExtensio");

				caller_name = intent.getStringExtra("Caller_Name");

				OrderStatus = intent.getStringExtra("Status");
				ServiceName = intent.getStringExtra("ServiceName");
				ownerId = intent.getStringExtra("userId");
				logActivity = intent.getStringExtra("logActivity");
				IsMyLead = intent.getBooleanExtra("IsMyLead", false);
			}

			// add with an index inserts and shifts, so these writes give the intended layout only
			// when the list starts empty.
			AppUtility.messagListData.add(0, Navigation);
			AppUtility.messagListData.add(1, OrderID);
			AppUtility.messagListData.add(2, ServiceId);
			AppUtility.messagListData.add(3, CalleeId);
			AppUtility.messagListData.add(4, ProfileType);
			AppUtility.messagListData.add(5, callTo);
			AppUtility.messagListData.add(6, caller_name);
			AppUtility.messagListData.add(7, OrderStatus);
			AppUtility.messagListData.add(8, ServiceName);
			AppUtility.messagListData.add(9, ownerId);
			AppUtility.messagListData.add(10, logActivity);
			AppUtility.messagListData.add(11, "" + IsMyLead);
			AppUtility.messagListData.add(12, categoryId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops any message playing in the adapter when the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (headeradpter!= null)
			{
				headeradpter.resetPlayer();// Done to stop any audio playing
				headeradpter.resetViewsFromActivity();
				headeradpter.resetValues();
				headeradpter.resetProgressBar();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Also called by the 60-second rate timer and the back arrow; it only finishes this
		// screen.
		finish();
	}

	public void seekUpdation()
	{		
		seekHandler.postDelayed(run, 1000);
	}

	public void onClickBackArrow(View view)
	{
		onBackPressed();
	}

	/**
	 * Runs only when a touch scroll starts. Children are counted up to the last visible position,
	 * so the count is the number of rows on screen: with 25 rows, first visible 18 and 7 children,
	 * 18 + 7 == 25 and the next page is requested.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		if(scrollState== AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
		{
			userScrolled = true;
			int vCountItem = 0;
			for(int i = 0; i <= listView.getLastVisiblePosition(); i++)
			{
				if(listView.getChildAt(i) != null)
				{
					vCountItem++;
				}
			}

			if(userScrolled && (listView.getFirstVisiblePosition() + vCountItem ==  listView.getCount()))
			{
				userScrolled = false;
				// The page index goes up before the network and end-of-list checks, so it advances
				// even when no request is sent.
				pPageIndex++;
				if (conn.haveNetworkConnection()) 
				{
					if (stopScrolling == false) {
						onScrollCategoriesList();
					}
				}
			}
		}	
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Opens the profile of the other party: both branches pass the same extras and differ only in
	 * which AppUtility visiting flag is set, based on whether isProfissional contains "false".
	 */
	public void gotoSupplierProfile(View v) {

		try {
			if (conn.haveNetworkConnection()) {

				Intent mIntent = new Intent(this, ProfileActivityMain.class);

				if (AppUtility.isProfissional.contains("false")) {
					AppUtility.visitingBusinessProfile = true;
					mIntent.putExtra("supplierId", CalleeId);
					mIntent.putExtra("OrderStatus", OrderStatus);
					mIntent.putExtra("sID", sID);
					mIntent.putExtra("ServiceName",ServiceName);
					mIntent.putExtra("OrderID",OrderID);
				} else {
					// profile of customer
					AppUtility.visitingCustomerProfile = true;
					mIntent.putExtra("supplierId", CalleeId);
					mIntent.putExtra("OrderStatus", OrderStatus);
					mIntent.putExtra("sID", sID);
					mIntent.putExtra("ServiceName",ServiceName);
					mIntent.putExtra("OrderID",OrderID);
				}

				// Review access on the profile is granted only for accepted orders; nothing here
				// clears the flag.
				if (OrderStatus.contains("Accepted")) {
					AppUtility.isAcceptedShowReview = true;
				}

				// isLead_PrivateKey is set to the opposite of IsMyLead.
				if(IsMyLead == true)
				{
					AppUtility.isLead_PrivateKey = false;
				}else {
					AppUtility.isLead_PrivateKey =  true;
				}

				startActivity(mIntent);

			} else {
				appUtility.showAlertSnackBar(MessageList.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handles the refresh broadcast. An archived-refresh for this same order id reloads the
	 * status, which re-applies the lock; any other case stops playback and reloads the message
	 * list from page 1.
	 */
	private class Receiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context arg0, Intent arg1) 
		{
			if (arg1.getAction().contains(AppUtility.ACTION_TYPE_REFRESH)) 
			{
				if (AppUtility.IS_ACTION_TYPE_REFRESH_MESSAGELIST_ARCHIVED) 
				{
					if (!AppUtility.refresh_OrderId.equals("") && !OrderID.equals(""))
					{	
						// Both ids are compared as integers, so they must be numeric; the archived
						// flag is cleared whether or not they match.
						if(Integer.parseInt(AppUtility.refresh_OrderId) == Integer.parseInt(OrderID))
						{
							isRefresh = true;
							GetUserProfile();
						}
						AppUtility.IS_ACTION_TYPE_REFRESH_MESSAGELIST_ARCHIVED = false;
					} else 
					{
						resetPlayerAndCallService();
					}
				}
				else 
				{
					resetPlayerAndCallService();
				}
			}

		}
	}

	/**
	 * Stops any playback, then reloads the list from page 1 with isRefresh set so the old rows are
	 * replaced.
	 */
	private void resetPlayerAndCallService() 
	{
		headeradpter.resetPlayer();// Done to stop any audio playing
		headeradpter.resetViewsFromActivity();
		headeradpter.resetValues();
		headeradpter.resetProgressBar();
		isRefresh = true;
		GetCategoriesList();
	}

	/**
	 * Shows the record bar before record() arms the timer and starts the recorder.
	 */
	private void startrecord() {
		try {
			recordLayout.setVisibility(View.VISIBLE);
			record();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Discards the current recording: cancels the timer, restores the record bar, resets fileTime
	 * and the label, and vibrates unless told "dont vib". A started recorder is stopped, released
	 * and its file deleted; a recorder that never started is only reset and released. A
	 * RuntimeException from stop releases the recorder without deleting the file.
	 */
	private void stoprecord(String vib) {
		try {
			if (AppUtility.timer != null) {
				AppUtility.timer.cancel();
			}
			audioSendButton.setAlpha((float) 1.00);
			recordLayout.setVisibility(View.VISIBLE);
			recordPanel.setVisibility(View.INVISIBLE);
			headeradpter.resetPlayer();// Done to stop any audio playing
			headeradpter.resetViewsFromActivity();
			headeradpter.resetValues();
			headeradpter.resetProgressBar();
			if (!vib.equals("dont vib"))
			{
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
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Short 100 ms pulse used when recording starts and when slide-to-cancel discards it.
	 */
	private void vibrate() {
		try {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

			v.vibrate(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the clicked-order ids set in getExtra, drops the static handle only if it still
	 * points here, and releases the media player before the superclass tears the screen down.
	 */
	@Override
	protected void onDestroy() {
		AppUtility.orderIDClickedCurrent = "";
		AppUtility.orderIDClickedCurrentReq = "";
		if (convoActivity == this) {
			convoActivity = null;
		}
		if (mediaPlayerAct != null) {
			mediaPlayerAct.release();
			mediaPlayerAct = null;
		}
		super.onDestroy();
	}
}
