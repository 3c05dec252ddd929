/*
 * Screen where a user rates a service with a star bar and leaves a short voice review. Holding the
 * mic button records audio to a shared output file, releasing uploads it with the rating as a
 * multipart POST, and sliding left discards it. onCreate gets storage and microphone permissions
 * before FindViewByID reads the intent extras and wires the listeners. The touch listener drives
 * Record, stoprecord and stopAndSend, and stopAndSend passes a non-trivial file to
 * send_order_server, which starts HttpAsyncTask. Shared state lives in fields and in the static
 * AppUtility.timer, and the upload's status code decides whether the screen navigates away or
 * offers a resend button.
 */
package com.garlerex.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MessageList;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.util.ViewProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpEntity;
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

@SuppressWarnings("deprecation")
public class PostReviewActivity extends Activity {

	CoordinatorLayout coordinatorLayout;
	AppUtility appUtility;
	private RatingBar rtBar;
	ProgressDialog prgDialog;
	/**
	 * Status code of the last upload, written by postFile on the worker thread and read by
	 * onPostExecute to choose the outcome; it stays 0 until a response arrives.
	 */
	int fileUploadStatusCode = 0;
	/**
	 * Localized message of the exception caught in postFile, cleared at the start of each upload;
	 * onPostExecute looks for "timed out" in it when the response body is empty.
	 */
	private String timeoutString = "";
	private TextView tv_leave_message;

	/**
	 * Seconds recorded so far as a decimal string, updated on each tick of the recording countdown
	 * and reset to "0" by stoprecord. It is sent as ReviewAudioFileDuration, and a release under 2
	 * seconds discards the clip.
	 */
	String fileTime = "0";
	/**
	 * Only "ProfileActivityMain" returns a successful upload to that screen; any other value goes
	 * to MessageList.
	 */
	String backActivity = "";
	Timer time;
	String orderId = "";
	String serviceId = "";
	String reviewFrom = "";
	String reviewTo = "";
	String ServiceName = "";
	String firstName = "";
	private TextView txtTimer;
	/**
	 * X value where the slide-to-cancel drag began, or -1 before it starts; reset on every press
	 * and release.
	 */
	private float startedDraggingX = -1;
	private float distCanMove = dp(80);
	private RelativeLayout audioSendButton;
	ImageView micLeft;
	RelativeLayout recordLayout;
	private View recordPanel;
	private View slideText;
	private LinearLayout layout_transparent;
	private RelativeLayout layout_resend;
	private TextView btnResend;
	private TextView userNameTV;
	private TextView serviceNameTV;
	boolean isPlayerStarted = false;
	/**
	 * 300 ms hold delay started on press; recording begins only when it finishes, so a quick tap
	 * is cancelled on release without recording anything.
	 */
	CountDownTimer timerForRecord = null;
	/**
	 * 3 s timer that hides the too-short hint image again.
	 */
	CountDownTimer timer_show_hide_message = null;
	/**
	 * Set when the hold delay finishes, that is when recording has been started. Release uses it
	 * to choose between cancelling the delay and stopping the recording, and onDestroy uses it to
	 * stop a live recording.
	 */
	boolean isTimeCompleted = false;
	/**
	 * True while the finger is more than 350 px left of the button during a drag.
	 */
	private boolean reachedToCancle = false;
	/**
	 * Becomes "vib" once a slide has stopped the recording, so later move events past the line
	 * neither stop nor vibrate again; other stops set "dont vib".
	 */
	String vibORnot = "";
	ImageView image_info, image_info_release;
	MediaRecorder myAudioRecorder;
	
	/**
	 * Request code that ties onRequestPermissionsResult to the request made in
	 * checkAndRequestPermissions.
	 */
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 4433;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_review_layout);

		// On Android M and later, runtime permissions must be granted first; if any is missing,
		// the views are wired later from onRequestPermissionsResult or onActivityResult instead of
		// here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkAndRequestPermissions()) {
				FindViewByID();
			}
		} 
		else {
			FindViewByID();
		}

		AppUtility.sendAnalytics(getApplication(), "Category : Activity", "Action : onCreate",
				"Label : SubmitReview, ActionBarActivity, onCreate");
	}

	/**
	 * May run more than once (from onCreate and from the permission callbacks), each time
	 * re-reading extras and re-attaching every listener.
	 */
	private void FindViewByID() {

		try
		{
			appUtility = new AppUtility();
			Intent extra = getIntent();
			// A missing extra leaves its field null rather than "". Null ServiceName and firstName
			// are skipped below; the ids go into the upload as they are.
			if(extra!=null){
				backActivity = extra.getStringExtra("backActivity");
				orderId = extra.getStringExtra("OrderId");
				serviceId = extra.getStringExtra("ServiceId");
				reviewFrom = extra.getStringExtra("ReviewFrom");
				reviewTo = extra.getStringExtra("ReviewTo");
				ServiceName = extra.getStringExtra("ServiceName");
				firstName = extra.getStringExtra("firstName");
			}
	
			coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
			rtBar = (RatingBar) findViewById(R.id.ratingbar_default);
			
			prgDialog = new ProgressDialog(this);
			prgDialog = new ProgressDialog(this);
	
			tv_leave_message = (TextView) findViewById(R.id.tv_leave_message);
	
			txtTimer = (TextView) findViewById(R.id.recording_time_text);
	
			layout_transparent = (LinearLayout) findViewById(R.id.layout_transparent);
			userNameTV = (TextView) findViewById(R.id.serviceName);
			serviceNameTV = (TextView) findViewById(R.id.textView_address);
	
			// Shared path of the recording: Record writes it, stopAndSend and the resend button
			// check its size, postFile uploads it, and stoprecord deletes it.
			AppUtility.outputFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myvoice.aac";
	
			// Get tracker.
			Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	
			if(ServiceName!=null)
				serviceNameTV.setText(ServiceName);
			if(firstName!=null)
				userNameTV.setText(firstName);
			
			time = new Timer();
			// The rating starts at 1, and the listener pushes any lower value back to 1, so the
			// uploaded rating is at least 1.0.
			rtBar.setRating((float) 1);
			rtBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
	
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					if (rating < 1.0f)
						rtBar.setRating(1);
				}
			});
	
			// An empty click listener makes the overlay clickable, so it consumes taps meant for
			// the controls beneath it while it is visible during a press.
			layout_transparent.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
				}
			});
			// Set screen name.
			AppUtility.sendScreenImageName(t, "Leave Review Activity");
	
			prgDialog.setMessage(getString(R.string.please_wait));
			prgDialog.setCanceledOnTouchOutside(false);
	
			micLeft = (ImageView) findViewById(R.id.mic_two);
			recordLayout = (RelativeLayout) findViewById(R.id.layout_bottom_recording);
	
			recordPanel = findViewById(R.id.record_panel);
			slideText = findViewById(R.id.slideText);
	
			layout_resend = (RelativeLayout) findViewById(R.id.layout_resend);
			btnResend = (TextView) findViewById(R.id.btnResend);
			audioSendButton = (RelativeLayout) findViewById(R.id.chat_audio_send_button_dim);
	
			image_info = (ImageView) findViewById(R.id.image_info);
			image_info_release = (ImageView) findViewById(R.id.image_info_release);
	
			// Tapping the hint hides it before its 3 s timer does.
			image_info.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					image_info.setVisibility(View.INVISIBLE);
				}
			});
	
			// Resend uploads the file already on disk again. A file of 10 bytes or fewer counts as
			// empty, and the screen returns to record mode with a message.
			btnResend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						File audiofile = new File(AppUtility.outputFile);
						int file_size = (int) audiofile.length();
						if (file_size > 10) {
							send_order_server();
						} else {
							layout_resend.setVisibility(View.GONE);
							tv_leave_message.setVisibility(View.VISIBLE);
							audioSendButton.setVisibility(View.VISIBLE);
							recordLayout.setVisibility(View.VISIBLE);
							recordPanel.setVisibility(View.INVISIBLE);
	
							appUtility.showAlertSnackBar(PostReviewActivity.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	
			// Hold to record, release to send, slide left to cancel.
			audioSendButton.setOnTouchListener(new View.OnTouchListener() {
	
				@SuppressWarnings("static-access")
				@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
				public boolean onTouch(View view, MotionEvent motionEvent) {
	
	                // On press the overlay appears, the slide hint goes back to its dp(30) margin
	                // at full alpha, the button dims, the phone vibrates and the mic blinks. The
	                // 300 ms delay then starts.
	                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
	                	layout_transparent.setVisibility(View.VISIBLE);
	                	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
	                    params.leftMargin = dp(30);
	                    slideText.setLayoutParams(params); 
	                    ViewProxy.setAlpha(slideText, 1);
	                    startedDraggingX = -1;
	                    audioSendButton.setAlpha(0.1f);
						  
	                    vibrate();
	                    startBlinking(micLeft);
	                      
	                    timerForRecord = new CountDownTimer(300, 1) {
	                    	
	                    	@Override
	    					public void onTick(long millisUntilFinished) {
	    						isTimeCompleted = false;
	    					}
	    					
	    					@Override
	    					public void onFinish() {
	    						isTimeCompleted = true;
	    						startrecord();
								// Stops the parent from taking over the gesture once recording
								// runs, so move and release events keep arriving here.
								audioSendButton.getParent().requestDisallowInterceptTouchEvent(true);
								recordPanel.setVisibility(View.VISIBLE);
								// 4 is View.INVISIBLE. This runs after startrecord has made the
								// bottom layout visible, so it ends up hidden while the record
								// panel shows.
								recordLayout.setVisibility(4);
	    					}
	    				}.start();
	    				
	    
	                    
	                }else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
	                	layout_transparent.setVisibility(View.GONE);
	                	startedDraggingX = -1;
	                    audioSendButton.setAlpha(1.0f);
	                    
	                    // Released before the 300 ms delay elapsed: the pending start is cancelled
	                    // and nothing was recorded.
	                    if(!isTimeCompleted)
	                    {
	                    	if(timerForRecord != null)
	                    		timerForRecord.cancel();
	                    }
	                    else	
	                    {
	                    	isTimeCompleted = false;
			                    // Not slid to cancel: a clip of 2 s or more is stopped and sent. A
			                    // shorter one is discarded quietly and the hint image is shown for
			                    // 3 s; for example, fileTime "1" takes the discard path.
			                    if (!reachedToCancle) {
									
									try {
										// fileTime is parsed on each release; a value that is not
										// a number lands in the catch below.
										if(Integer.parseInt(fileTime) >= 2)
										{
											AppUtility.timer.cancel();
										
											stopAndSend();
											removeBlinking(micLeft);
										}else
										{
											vibORnot = "dont vib";
											stoprecord("dont vib");
											image_info.setVisibility(View.VISIBLE);
	                      					timer_show_hide_message = new CountDownTimer(3000, 1) {
	                     						public void onTick(long millisUntilFinished) {
	                      						}
	                      						public void onFinish() {
	                      							image_info.setVisibility(View.INVISIBLE);
	                      						}
	                      					}.start();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
			                    	
								}  
			                    else {
			                    		vibORnot = "dont vib";
										stoprecord("dont vib");	
								}
	                    }
	                    
	                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
	                	layout_transparent.setVisibility(View.VISIBLE);
	                    float x = motionEvent.getX();
	                    // x is relative to the button, so -350 means 350 px left of its left edge.
	                    // The first move past that line stops and discards the recording with a
	                    // vibration.
	                    if (x < -350) {
	                        reachedToCancle = true;
	             			if(!vibORnot.equals("vib"))
	             			{	
								stoprecord("vib");
								vibORnot = "vib";
	             			}
	                    } else {
	                    	reachedToCancle = false;
	                    }
	                    // Shifts x by the button's ViewProxy.getX position minus 280 px. The
	                    // hint's margin then follows the change in this value since the drag
	                    // began; for example, start 100 and now 40 gives leftMargin dp(30) - 60.
	                    x = x + ViewProxy.getX(audioSendButton) - 280;
	                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
	                    if (startedDraggingX != -1) {
	                        float dist = (x - startedDraggingX);
	                        params.leftMargin = dp(30) + (int) dist;
	                        slideText.setLayoutParams(params); 
	                    }
	                    // The drag counts as started only once the finger reaches the hint's right
	                    // edge plus dp(30). The start point is then stored, and distCanMove
	                    // becomes half the width left beside the hint and dp(48); a non-positive
	                    // result or one above dp(80) is replaced by dp(80).
	                    if (x <= ViewProxy.getX(slideText) + slideText.getWidth() + dp(30)) {
	                        if (startedDraggingX == -1) {
	                            startedDraggingX = x;
	                            distCanMove = (recordPanel.getMeasuredWidth() -slideText.getMeasuredWidth() - dp(48)) / 2.0f;
	                            if (distCanMove <= 0) {
	                                distCanMove = dp(80);
	                            } else if (distCanMove >dp(80)) {
	                                distCanMove = dp(80);
	                            }
	                        }
	                    }
	                    // The text may slide left but never right of its starting dp(30) margin.
	                    if (params.leftMargin > dp(30)) {
	                        params.leftMargin = dp(30);
	                        slideText.setLayoutParams(params);
	                        ViewProxy.setAlpha(slideText, 1);
	                    } 
	                }
	                // Passes the event to the view's own handling and returns true so this
	                // listener keeps receiving the rest of the gesture.
	                view.onTouchEvent(motionEvent);
	                return true;
	            }
	        });		
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Only the dialog is closed; an upload already running continues and onPostExecute
			// handles its result.
			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (timerForRecord != null)
				timerForRecord.cancel();
			// If recording had started, it is stopped and its file deleted, so the microphone is
			// released with the screen.
			if (isTimeCompleted) {
				isTimeCompleted = false;
				stoprecord("dont vib");
				removeBlinking(micLeft);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Sending file
	public String postFile(String url) {
		// Runs on the worker thread from HttpAsyncTask. It builds a multipart body of the audio
		// file plus the order, rating and duration fields, and posts it with 40 s connect and read
		// timeouts and the Auth-Token header. It returns the body text, or "" when any step
		// throws.
		String res = "";
		timeoutString = "";
		StringBuilder builder = new StringBuilder();
		MultipartEntity r_entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		DefaultHttpClient httpClient = null;
		try {

			File myFile = new File(AppUtility.outputFile);

			FileBody bin = new FileBody(myFile);

			r_entity.addPart("File", bin);
			r_entity.addPart("OrderId", new StringBody(orderId));
			r_entity.addPart("ServiceId", new StringBody(serviceId));
			r_entity.addPart("ReviewFrom", new StringBody(reviewFrom));
			r_entity.addPart("ReviewTo", new StringBody(reviewTo));
			// Float text such as "3.0" for three stars.
			String ratingValue =String.valueOf(rtBar.getRating());
			r_entity.addPart("Rating", new StringBody(ratingValue));
			r_entity.addPart("ReviewAudioFileDuration", new StringBody(fileTime));
			
			
			HttpPost request = new HttpPost(url);
			
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 40000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 40000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpClient = new DefaultHttpClient(httpParameters);
			request.setEntity(r_entity);
			request.setHeader("Auth-Token", AppUtility.token_cell);
			HttpResponse response = httpClient.execute(request);
			HttpEntity resEntity = response.getEntity();

			// Kept in a field so onPostExecute, on the main thread, can branch on it.
			fileUploadStatusCode = response.getStatusLine().getStatusCode();
			InputStream content = resEntity.getContent();
			int i;
			// Read response byte by byte
			while ((i = content.read()) != -1) {
				// Each byte becomes one char; the text is only tested for being non-empty
				// afterwards.
				builder.append((char) i);
			}
			content.close();
			res = builder.toString();
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so the later contains check has a
			// string to search.
			timeoutString = String.valueOf(e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager frees the connection whether the post succeeded
			// or threw.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return res;
	}

	/**
	 * Runs postFile off the main thread with the URL from send_order_server, then updates the
	 * screen from the result on the main thread.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {
			return postFile(urls[0]);
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			try {
				if (prgDialog != null && prgDialog.isShowing()) {
					prgDialog.dismiss();
				}
				// A non-empty body means the server answered, and the branch follows
				// fileUploadStatusCode. 202 counts as success, while 200, 401 and any other code
				// show the resend button with a retry message.
				if (result != null && result != "") {
					if (fileUploadStatusCode == 202) {
						
						layout_resend.setVisibility(View.GONE);
						tv_leave_message.setVisibility(View.VISIBLE);
						audioSendButton.setVisibility(View.VISIBLE);
						AppUtility.isReview_Success = true;
						recordLayout.setVisibility(View.VISIBLE);
						recordPanel.setVisibility(View.INVISIBLE);
						Intent redirectIntent = new Intent();
						// A clear-top intent to the screen the user came from; the current screen
						// then finishes.
						if(backActivity.equals("ProfileActivityMain"))
							redirectIntent = new Intent(PostReviewActivity.this, ProfileActivityMain.class);
						else{
							// Finishes a conversation screen still held in a static field before
							// opening MessageList again.
							if (MessageList.convoActivity != null)
								MessageList.convoActivity.finish();
							AppUtility.is_fromMessageToPurchase = true;
							redirectIntent = new Intent(PostReviewActivity.this, MessageList.class); 
						}
						redirectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(redirectIntent);
						finish();
					} else if (fileUploadStatusCode == 200) {
						layout_resend.setVisibility(View.VISIBLE);
						tv_leave_message.setVisibility(View.GONE);
						audioSendButton.setVisibility(View.GONE);
						recordLayout.setVisibility(View.VISIBLE);
						recordPanel.setVisibility(View.INVISIBLE);

						appUtility.showAlertSnackBar(PostReviewActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);

					}else if (fileUploadStatusCode == 400) {
						// 400 only returns to record mode and asks for a new recording; the resend
						// button and message label keep their current visibility.
						recordLayout.setVisibility(View.VISIBLE);
						recordPanel.setVisibility(View.INVISIBLE);
						appUtility.showAlertSnackBar(PostReviewActivity.this, "Please record your voice again and tap to send.",coordinatorLayout);
					}else if (fileUploadStatusCode == 401) {
						layout_resend.setVisibility(View.VISIBLE);
						audioSendButton.setVisibility(View.GONE);
						tv_leave_message.setVisibility(View.GONE);
						recordLayout.setVisibility(View.VISIBLE);
						recordPanel.setVisibility(View.INVISIBLE);
						appUtility.showAlertSnackBar(PostReviewActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
					}
					else {
						layout_resend.setVisibility(View.VISIBLE);
						audioSendButton.setVisibility(View.GONE);
						tv_leave_message.setVisibility(View.GONE);
						recordLayout.setVisibility(View.VISIBLE);
						recordPanel.setVisibility(View.INVISIBLE);
						appUtility.showAlertSnackBar(PostReviewActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
					}
				} else {
					// An empty body means postFile threw, and a timeout gets its own message.
					if (timeoutString.contains("timed out")) {
						layout_resend.setVisibility(View.VISIBLE);
						audioSendButton.setVisibility(View.GONE);
						tv_leave_message.setVisibility(View.GONE);
						recordLayout.setVisibility(View.VISIBLE);
						recordPanel.setVisibility(View.INVISIBLE);
						
						appUtility.showAlertSnackBar(PostReviewActivity.this, "Server response timed out.", coordinatorLayout);
					} else {
						layout_resend.setVisibility(View.VISIBLE);
						audioSendButton.setVisibility(View.GONE);
						tv_leave_message.setVisibility(View.GONE);
						recordLayout.setVisibility(View.VISIBLE);
						recordPanel.setVisibility(View.INVISIBLE);
						
						appUtility.showAlertSnackBar(PostReviewActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
					}
				}
			} catch (Exception e) {
				
				// Any exception while updating the screen falls back to the resend state with a
				// retry message.
				layout_resend.setVisibility(View.VISIBLE);
				audioSendButton.setVisibility(View.GONE);
				tv_leave_message.setVisibility(View.GONE);
				recordLayout.setVisibility(View.VISIBLE);
				recordPanel.setVisibility(View.INVISIBLE);
				
				appUtility.showAlertSnackBar(PostReviewActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
				
				
				e.printStackTrace();
			}
		}
	}

	 /**
	  * Starts the upload when a network connection is reported, showing the progress dialog that
	  * onPostExecute, onPause, onResume or onBackPressed dismiss. Offline, it shows the resend
	  * state and a no-connection message. The declared IOException never escapes, because every
	  * exception inside is caught here.
	  */
	 @SuppressLint("InlinedApi")
	public void send_order_server() throws IOException {
		try {
			audioSendButton.setAlpha(1);
			InternetConnection internetConnection = new InternetConnection(this);
			if (internetConnection.haveNetworkConnection() == true) {
				prgDialog.setTitle(getString(R.string.broadcasting));
				prgDialog.show();
				new HttpAsyncTask().execute(AppUtility.webServiceUrl + "/api/UserOrder/PostReview");

			} else {
				try {
					layout_resend.setVisibility(View.VISIBLE);
					audioSendButton.setVisibility(View.GONE);
					tv_leave_message.setVisibility(View.GONE);
					recordLayout.setVisibility(View.VISIBLE);
					recordPanel.setVisibility(View.INVISIBLE);
					
					appUtility.showAlertSnackBar(PostReviewActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
				
					if (prgDialog != null && prgDialog.isShowing()) {
						prgDialog.dismiss();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen closes a dialog still showing; a running upload still delivers
        // its result.
        if (prgDialog != null && prgDialog.isShowing()) {
			prgDialog.dismiss();
		}
    }
	

	public void onClickBackArrow(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			// Stops the countdown and the recorder. stop() can throw if recording never started,
			// so it is caught separately and release still runs.
			if (AppUtility.timer != null)
				AppUtility.timer.cancel();
			if (myAudioRecorder != null) {
				try {
					myAudioRecorder.stop();
				} catch (Exception ex) {
					ex.printStackTrace();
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

		finish();
		
	}
	
	/********************************************************/
	private boolean checkAndRequestPermissions() {
		// Returns true only when both storage write and audio recording are granted. Otherwise it
		// requests just the missing ones and returns false, leaving the screen unwired until a
		// callback.
		int permissionStorage = ContextCompat.checkSelfPermission(this,	Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionRecord = ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (permissionRecord != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
		}

		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ID_MULTIPLE_PERMISSIONS: {
				
				// Both permissions default to granted, so one left out of this request because it
				// was already held counts as granted; the results then overwrite the defaults.
				Map<String, Integer> perms = new HashMap<>();
				// Initialize the map with both permissions
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
				// Fill with actual results from user
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++)
						perms.put(permissions[i], grantResults[i]);
					// Check for both permissions
					if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED	&& perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
						FindViewByID();
					} 
					else {
						// If a rationale may still be shown, the screen just closes. Otherwise a
						// dialog offers the app's settings page, which returns through
						// onActivityResult with code 100.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this,	Manifest.permission.RECORD_AUDIO)){
							finish();
						} 
						else {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Permission Denied");
							builder.setMessage(getResources().getString(R.string.mic_storage_permission_string));
							builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", getPackageName(), null);
									intent.setData(uri);
									startActivityForResult(intent, 100);
									dialog.dismiss();
								}
							});
							builder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the settings page returns, both branches check again, wiring the screen if
		// everything is granted or requesting again if not.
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
	
	
	/********************************************************/
	private void Record() {

		// Sets up the recorder, reusing an existing one, and runs the countdown that shows elapsed
		// time and ends the recording at the limit.
		try {
			if(myAudioRecorder == null)
				myAudioRecorder = new MediaRecorder();

			// 61000 ms with 1 ms ticks. Elapsed seconds are 60 minus the whole seconds remaining:
			// 60500 ms left gives "00:00", 51000 gives "00:09", and 50999 gives "00:10", the first
			// value shown without the extra zero.
			AppUtility.timer = new CountDownTimer(60000 + 1000, 1) {
				public void onTick(long millisUntilFinished) {
					if (millisUntilFinished < 51000)
						txtTimer.setText("00:" + String.valueOf(60 - millisUntilFinished / 1000));
					else
						txtTimer.setText("00:0" + String.valueOf(60 - millisUntilFinished / 1000));

					fileTime = (60 - millisUntilFinished / 1000) + "";
					// Three seconds before the limit, the release hint appears.
					if (fileTime.equals("57"))
						image_info_release.setVisibility(View.VISIBLE);
				}
				// At the limit the recording is stopped and freed without uploading, and the file
				// is kept. A RuntimeException from stop() still ends with the recorder released.
				public void onFinish() {
					try {
						removeBlinking(micLeft);
						image_info_release.setVisibility(View.INVISIBLE);
						if (AppUtility.timer != null)
							AppUtility.timer.cancel();

						if (isPlayerStarted == true) {
							isPlayerStarted = false;
							if(myAudioRecorder != null){
								myAudioRecorder.stop();
								myAudioRecorder.reset();
								myAudioRecorder.release();
								myAudioRecorder = null;
							}
						} else {
							if(myAudioRecorder != null){
								myAudioRecorder.reset();
								myAudioRecorder.release();
								myAudioRecorder = null;
							}
						}

					} catch (RuntimeException stopException) {
						// handle cleanup here
						if(myAudioRecorder != null){
							myAudioRecorder.reset();
							myAudioRecorder.release();
							myAudioRecorder = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			 // MediaRecorder needs the source before the output format and the encoder after it;
			 // setOutputFile, prepare and start then follow in that order.
			 myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	         myAudioRecorder.setAudioSamplingRate(44100);
	         myAudioRecorder.setAudioEncodingBitRate(96000);
	         myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	         myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	        
			// Set before prepare and start and cleared if they throw, so the stop paths call
			// stop() only on a recorder that may be running.
			isPlayerStarted = true;
			myAudioRecorder.setOutputFile(AppUtility.outputFile);
			
			try {
				myAudioRecorder.prepare();
				myAudioRecorder.start();
			} catch (IllegalStateException e) {
				isPlayerStarted = false;
				// A failed start deletes the output file, so the later size check treats it as
				// empty.
				new File(AppUtility.outputFile).delete();
				e.printStackTrace();
			} catch (IOException e) {
				isPlayerStarted = false;
				new File(AppUtility.outputFile).delete();
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startrecord(){
		try{
			recordLayout.setVisibility(View.VISIBLE);
			Record();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels a recording without sending it. It stops the countdown, restores the button and
	 * panels, and vibrates unless vib is "dont vib". It then resets fileTime and the timer text,
	 * and stops and frees the recorder, deleting the output file when a recording was running. A
	 * RuntimeException from stop() still leaves the recorder released.
	 */
	private void stoprecord(String vib){
		try{
			
			if (AppUtility.timer != null)
				AppUtility.timer.cancel();
			audioSendButton.setAlpha(1);
			recordLayout.setVisibility(View.VISIBLE);
			recordPanel.setVisibility(View.INVISIBLE);
			
			if(!vib.equals("dont vib"))
				vibrate();

			fileTime = "0";
			txtTimer.setText("00:00");

			if (isPlayerStarted == true) {
				isPlayerStarted = false;
				if(myAudioRecorder != null){
					myAudioRecorder.stop();
					myAudioRecorder.reset();
					myAudioRecorder.release();
					myAudioRecorder = null;
					File file = new File(
							AppUtility.outputFile);
					file.delete();
	
				}
			} else {
				if(myAudioRecorder != null){
					myAudioRecorder.reset();
					myAudioRecorder.release();
					myAudioRecorder = null;
				}
			}

		} catch (RuntimeException stopException) {
			// handle cleanup here
			if(myAudioRecorder != null){
				myAudioRecorder.reset();
				myAudioRecorder.release();
				myAudioRecorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void vibrate() {
		try {
			// A single 100 ms pulse; any exception from the service is only printed.
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the value scaled by the screen's density and rounded up, so dp(30) is 60 at density 2.
	 */
	public static int dp(float value) {
		return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
	}    
	
	private void removeBlinking(View view) {
		// Clearing the animation stops the infinite blink started by startBlinking.
		view.clearAnimation();
	}
	
	private void startBlinking(View view) {
        // Fades from transparent to opaque over 400 ms and back again, repeating until
        // removeBlinking clears it.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(anim);
    }
	
	/**
	 * Ends a recording and uploads it. It stops and frees the recorder and cancels the countdown,
	 * then sends the file if it is larger than 10 bytes, or returns to record mode with an
	 * empty-file message.
	 */
	public void stopAndSend() {
		try {
			if (myAudioRecorder != null) {
				myAudioRecorder.stop();
				myAudioRecorder.reset();
				myAudioRecorder.release();
				myAudioRecorder = null;
			}
			AppUtility.timer.cancel();

			File file = new File(AppUtility.outputFile);
			int file_size = (int) file.length();
			if (file_size > 10) {
				send_order_server();
			} else {
				layout_resend.setVisibility(View.GONE);
				tv_leave_message.setVisibility(View.VISIBLE);
				audioSendButton.setVisibility(View.VISIBLE);
				recordLayout.setVisibility(View.VISIBLE);
				recordPanel.setVisibility(View.INVISIBLE);

				appUtility.showAlertSnackBar(PostReviewActivity.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
			}

		} catch (IllegalStateException e) {
			// stop() throws IllegalStateException when the recorder is not recording. The recorder
			// is then released, and the same size check decides whether anything is sent.
			if (myAudioRecorder != null)
				myAudioRecorder.release();
			myAudioRecorder = null;
			AppUtility.timer.cancel();

			File file = new File(AppUtility.outputFile);
			int file_size = (int) file.length();
			if (file_size > 10) {
				try {
					send_order_server();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				layout_resend.setVisibility(View.GONE);
				tv_leave_message.setVisibility(View.VISIBLE);
				audioSendButton.setVisibility(View.VISIBLE);
				recordLayout.setVisibility(View.VISIBLE);
				recordPanel.setVisibility(View.INVISIBLE);

				appUtility.showAlertSnackBar(PostReviewActivity.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
			}
			e.printStackTrace();
		} catch (RuntimeRemoteException e) {
			// Same fallback as above, but the recorder reference is only dropped, not released.
			myAudioRecorder = null;
			AppUtility.timer.cancel();

			File file = new File(AppUtility.outputFile);
			int file_size = (int) file.length();
			if (file_size > 10) {
				try {
					send_order_server();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				layout_resend.setVisibility(View.GONE);
				tv_leave_message.setVisibility(View.VISIBLE);
				audioSendButton.setVisibility(View.VISIBLE);
				recordLayout.setVisibility(View.VISIBLE);
				recordPanel.setVisibility(View.INVISIBLE);

				appUtility.showAlertSnackBar(PostReviewActivity.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
