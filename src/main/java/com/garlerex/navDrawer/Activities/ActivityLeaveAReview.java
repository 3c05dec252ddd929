/*
 * Lets the user rate a service or order and record a voice review by holding a button, then
 * uploads the clip and the rating as a multipart POST. Setup in FindViewByID runs only once
 * storage and microphone permissions are granted, either straight from onCreate or after the
 * permission answer or the app settings screen. A press waits 300 ms, then Record starts the
 * recorder and a shared 61-second countdown in AppUtility.timer. Lifting after at least 2 seconds
 * calls stopAndSend, while a shorter hold or a slide to the left calls stoprecord, which discards
 * the clip. stopAndSend and the resend button both check the clip file and call send_order_server,
 * which runs postFile on an HttpAsyncTask. onPostExecute reads the status code that postFile
 * stored and either returns to the previous screen or shows the resend panel.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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

/**
 * All recording and upload state lives in the instance fields below, so the touch listener, the
 * timers and the upload callback coordinate only through these flags and strings.
 */
public class ActivityLeaveAReview extends AppCompatActivity {

    private RatingBar rtBar;
    private TextView userNameTV, serviceNameTV, tv_leave_message;
    AppUtility appUtility;
    ProgressDialog prgDialog;
    CoordinatorLayout coordinatorLayout;
    /**
     * Status of the last upload. postFile writes it on the background thread and onPostExecute
     * reads it afterwards on the main thread; it starts at 0 and is only written when a response
     * arrives.
     */
    int fileUploadStatusCode = 0;
    private RelativeLayout layout_resend,audioSendButton;
    private TextView txtTimer, btnResend;
    ImageView micLeft,image_info,image_info_release;
    /**
     * The stop paths release this recorder and set it to null, and Record creates a new one
     * whenever it finds null.
     */
    MediaRecorder myAudioRecorder;
    Timer time;
    /**
     * Holds the exception message from the last failed postFile, or empty; onPostExecute looks for
     * "timed out" in it to choose its message.
     */
    private String timeoutString = "";
    /**
     * Elapsed recording seconds as text, written on each countdown tick and reset to "0" by
     * stoprecord. The lift handler sends only when it parses to 2 or more, and postFile sends it
     * as the duration.
     */
    String fileTime = "0";
    /**
     * These are filled from intent extras in FindViewByID. backActivity picks the screen to return
     * to after a successful upload; the others become multipart fields in postFile.
     */
    String backActivity = "";
    String orderId = "";
    String serviceId = "";
    String reviewFrom = "";
    String reviewTo = "";
    String ServiceName = "";
    String firstName = "";
    RelativeLayout recordLayout;
    private View recordPanel;
    private View slideText;
    /**
     * A value of -1 means no drag anchor yet. It is reset on each press and lift, and set during
     * MOVE once the finger reaches the slide hint.
     */
    private float startedDraggingX = -1;
    /**
     * This starts at dp(80).
     */
    private float distCanMove = dp(80);
    /**
     * Tells the stop paths whether MediaRecorder.stop may be called, or whether the recorder
     * should only be reset and released.
     */
    boolean isPlayerStarted = false;
    /**
     * Delay timer created on each press. Recording starts in its onFinish, so a lift before then
     * cancels it and nothing is recorded.
     */
    CountDownTimer timerForRecord = null;
    CountDownTimer timer_show_hide_message = null;
    /**
     * Set when the 300 ms hold has passed and recording has begun; the lift handler and onDestroy
     * use it to tell that a recording may be running.
     */
    boolean isTimeCompleted = false;
    /**
     * True while the finger is more than 350 px left of the button in the button's own
     * coordinates. On lift it makes the handler discard the clip instead of sending it.
     */
    private boolean reachedToCancle = false;
    private LinearLayout layout_transparent;
    /**
     * Tracks the slide-to-cancel vibration: it is "vib" once the cancel stop has run during a
     * drag, and "dont vib" after a lift path.
     */
    String vibORnot = "";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 4433;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_a_review);
        // From API 23 both permissions are granted at run time. If either is missing, no views are
        // wired here, and FindViewByID runs later from onRequestPermissionsResult or
        // onActivityResult. Below API 23 they are granted at install.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkAndRequestPermissions()) {
                FindViewByID();
            }
        } else {
            FindViewByID();
        }
        AppUtility.sendAnalytics(getApplication(),"Category : Activity","Action : onCreate","Label : SubmitReview, ActionBarActivity, onCreate");
    }

    /**
     * Reads the extras, binds the views and installs every listener, so the screen does nothing
     * until this has run. It can be reached from onCreate, onRequestPermissionsResult or
     * onActivityResult. Any exception is printed and leaves the rest of the setup undone.
     */
    private void FindViewByID() {
        try {


            Intent extra = getIntent();
            if (null != extra) {
                backActivity = extra.getStringExtra("backActivity");
                orderId = extra.getStringExtra("OrderId");
                serviceId = extra.getStringExtra("ServiceId");
                reviewFrom = extra.getStringExtra("ReviewFrom");
                reviewTo = extra.getStringExtra("ReviewTo");
                ServiceName = extra.getStringExtra("ServiceName");
                firstName = extra.getStringExtra("firstName");
            }
            txtTimer = (TextView) findViewById(R.id.recording_time_text);
            appUtility = new AppUtility();
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            rtBar = (RatingBar) findViewById(R.id.ratingbar_default);
            prgDialog = new ProgressDialog(this);
            prgDialog = new ProgressDialog(this);
            tv_leave_message = (TextView) findViewById(R.id.tv_leave_message);
            txtTimer = (TextView) findViewById(R.id.recording_time_text);
            layout_transparent = (LinearLayout) findViewById(R.id.layout_transparent);
            userNameTV = (TextView) findViewById(R.id.serviceName);
            serviceNameTV = (TextView) findViewById(R.id.textView_address);

            // Each recording overwrites this single file in the external storage root. Record,
            // stoprecord, stopAndSend, postFile and the resend button all read the path from this
            // static field.
            AppUtility.outputFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myvoice.aac";
            MyApplication application = (MyApplication) getApplication();
            Tracker mTracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
            // getStringExtra returns null for a missing extra; in that case the label keeps its
            // layout text.
            if (ServiceName != null) {
                serviceNameTV.setText(ServiceName);
            }
            if (firstName != null) {
                userNameTV.setText(firstName);
            }
            time = new Timer();


            // The rating starts at 1, and the listener below keeps it from going any lower.
            rtBar.setRating(1);
            rtBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                public void onRatingChanged(
                        RatingBar ratingBar,
                        float rating,
                        boolean fromUser) {

                    // Setting the rating here calls this listener again with 1, which passes the
                    // check, so a drag down to 0 stars ends at 1.
                    if (rating < 1.0f)
                        rtBar.setRating(1);
                }
            });
            // Attaching a click listener makes the overlay clickable, so while it is visible
            // during a press it takes the clicks meant for views beneath it.
            layout_transparent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            AppUtility.sendScreenImageName(mTracker, "Leave Review Activity");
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

            initToolbar();

            // Tapping the too-short hint hides it before its 3-second timer does.
            image_info.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    image_info.setVisibility(View.INVISIBLE);
                }
            });

            // Resend uploads the clip that is already on disk, which stopAndSend keeps after a
            // failed upload. A file of 10 bytes or less counts as empty, and the screen goes back
            // to the record state.
            btnResend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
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
                            appUtility.showAlertSnackBar(ActivityLeaveAReview.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Hold-to-record gesture. DOWN arms a 300 ms delay, MOVE tracks a slide to the left
            // that cancels, and UP sends the clip, discards a clip that is too short, or cancels a
            // start that is still pending.
            audioSendButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                        // Shows the overlay, puts the slide hint back at its starting margin of
                        // dp(30) at full opacity, and clears the drag anchor for this press.
                        layout_transparent.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                        params.leftMargin = dp(30);
                        slideText.setLayoutParams(params);
                        ViewProxy.setAlpha(slideText, 1);
                        startedDraggingX = -1;

                        audioSendButton.setAlpha(0.1f);
                        vibrate();
                        startBlinking(micLeft);

                        // Recording only starts once the button has been held for a short moment
                        timerForRecord = new CountDownTimer(300, 1) {

                            public void onTick(long millisUntilFinished) {
                                isTimeCompleted = false;
                            }

                            public void onFinish() {
                                isTimeCompleted = true;

                                startrecord();

                                // Stops the parent views from intercepting move events, so the
                                // finger can slide away from the button while recording.
                                audioSendButton.getParent().requestDisallowInterceptTouchEvent(true);

                                // Swaps the idle layout for the recording panel with its timer.
                                recordPanel.setVisibility(View.VISIBLE);
                                recordLayout.setVisibility(View.INVISIBLE);
                            }
                        }.start();

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        layout_transparent.setVisibility(View.GONE);
                        startedDraggingX = -1;

                        audioSendButton.setAlpha(1.0f);
                        // Lifted before the 300 ms delay ended, so the delay is cancelled and
                        // Record never runs.
                        if (!isTimeCompleted) {
                            if (timerForRecord != null) {
                                timerForRecord.cancel();
                            }
                        } else {
                            isTimeCompleted = false;
                            // Outside the cancel zone, clips of 2 seconds or more are sent and
                            // shorter ones are discarded. fileTime becomes "2" once 58999 ms or
                            // less are left, which is sent; "1" is discarded.
                            if (!reachedToCancle) {
                                try {
                                    if (Integer.parseInt(fileTime) >= 2) {
                                        AppUtility.timer.cancel();

                                        stopAndSend();

                                        removeBlinking(micLeft);
                                    } else {
                                        // "dont vib" suppresses the vibration in stoprecord and
                                        // also rearms the slide cancel for the next press.
                                        vibORnot = "dont vib";
                                        stoprecord(vibORnot);
                                        // Shows the too-short hint and hides it again after 3
                                        // seconds.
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
                            } else {
                                // The finger was in the cancel zone when lifted. The recording was
                                // already stopped while sliding, so this call only resets the UI
                                // and the flags again, without vibrating.
                                vibORnot = "dont vib";
                                stoprecord(vibORnot);
                            }
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        layout_transparent.setVisibility(View.VISIBLE);
                        // getX is relative to the button, so negative values lie left of its left
                        // edge.
                        float x = motionEvent.getX();

                        // Sliding far enough to the left cancels the recording
                        if (x < -350) {
                            reachedToCancle = true;
                            // Only the first MOVE past the limit stops and vibrates; later MOVE
                            // events inside the zone see "vib" and skip this.
                            if (!vibORnot.equals("vib")) {
                                stoprecord("vib");
                                vibORnot = "vib";
                            }
                        } else {

                            reachedToCancle = false;
                        }
                        // Shifts the finger position by the button's X and a fixed 280 before
                        // comparing it with the hint's position.
                        x = ViewProxy.getX(audioSendButton) + x - 280;
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();

                        // Once anchored, the hint's margin follows the drag distance; for example,
                        // a finger 50 px left of the anchor gives dp(30) - 50.
                        if (startedDraggingX != -1) {
                            float dist = (x - startedDraggingX);
                            params.leftMargin = dp(30) + (int) dist;
                            slideText.setLayoutParams(params);
                        }
                        // The anchor is set when the finger first reaches the hint's right edge
                        // plus dp(30).
                        if (x <= ViewProxy.getX(slideText) + slideText.getWidth() + dp(30)) {
                            if (startedDraggingX == -1) {
                                startedDraggingX = x;
                                // For example at density 1, a 400 px panel with a 200 px hint gives
                                // (400 - 200 - 48) / 2 = 76. Results of zero or less, or over dp(80),
                                // become dp(80).
                                distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dp(48)) / 2.0f;

                                if (distCanMove <= 0) {
                                    distCanMove = dp(80);
                                } else if (distCanMove > dp(80)) {
                                    distCanMove = dp(80);
                                }
                            }
                        }
                        // The left margin is never more than its starting value of dp(30), so the
                        // hint can only slide left.
                        if (params.leftMargin > dp(30)) {
                            params.leftMargin = dp(30);
                            slideText.setLayoutParams(params);
                            ViewProxy.setAlpha(slideText, 1);

                        }
                    }
                    // The view still gets its own handling of the event. Returning true keeps MOVE
                    // and UP events coming to this listener after DOWN.
                    view.onTouchEvent(motionEvent);

                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Uses the layout's Toolbar as the action bar, with a white title and an up arrow that
     * onOptionsItemSelected routes to onBackPressed.
     */
    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.review_toolbar);
        setSupportActionBar(mToolbar);
        String title = getResources().getString(R.string.post_review_title_string);
        setTitle(title);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Dismisses the progress dialog when the screen is left. An upload already running still
     * reaches onPostExecute.
     */
    public void onPause() {
        super.onPause();
        try {
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending start. If a recording had begun and was not yet lifted, it discards it
     * without vibrating and stops the mic animation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (timerForRecord != null)
                timerForRecord.cancel();
            if (isTimeCompleted) {
                isTimeCompleted = false;
                stoprecord("dont vib");
                removeBlinking(micLeft);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the AsyncTask's background thread. It posts the clip file with order, service,
     * reviewer and rating fields, using 40-second connect and read timeouts and the auth token
     * header, and returns the body with each byte taken as one char. On any exception it returns
     * the empty literal and keeps the message in timeoutString.
     */
    public String postFile(String url) {
        String result = "";
        int b;
        timeoutString = "";
        StringBuilder stringBuilder = new StringBuilder();
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            File file = new File(AppUtility.outputFile);
            FileBody bin = new FileBody(file);
            reqEntity.addPart("File", bin);

            reqEntity.addPart("OrderId", new StringBody(orderId));
            reqEntity.addPart("ServiceId", new StringBody(serviceId));
            reqEntity.addPart("ServiceName", new StringBody(ServiceName));
            reqEntity.addPart("ReviewFrom", new StringBody(reviewFrom));
            reqEntity.addPart("ReviewerName", new StringBody(AppUtility.first_name));
            reqEntity.addPart("ReviewerBusinessName", new StringBody(AppUtility.myBusinessName));
            reqEntity.addPart("ReviewTo", new StringBody(reviewTo));
            // getRating returns a float, so the field is sent as text such as "4.0".
            String rating = String.valueOf(rtBar.getRating());
            reqEntity.addPart("Rating", new StringBody(rating));
            reqEntity.addPart("ReviewAudioFileDuration", new StringBody(fileTime));

            HttpPost post = new HttpPost(url);
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 40000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 40000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(httpParameters);
            post.setEntity(reqEntity);
            post.setHeader("Auth-Token", AppUtility.token_cell);

            HttpResponse response = httpClient.execute(post);
            HttpEntity resEntity = response.getEntity();
            // The status code is stored before the body is read, so it is kept even if reading the
            // body then fails.
            fileUploadStatusCode = response.getStatusLine().getStatusCode();

            InputStream stream = resEntity.getContent();

            while ((b = stream.read()) != -1) {
                stringBuilder.append((char) b);
            }

            result = stringBuilder.toString();

        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            timeoutString = message != null ? message : "";
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Starts the upload only when there is a network connection, and shows the progress dialog
     * until onPostExecute dismisses it. Without a connection it switches to the resend panel, so
     * the same file can be sent later.
     */
    public void send_order_server() throws IOException {
        try {
            audioSendButton.setAlpha(1.0f);
            InternetConnection internetConnection = new InternetConnection(this);
            if (internetConnection.haveNetworkConnection()) {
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
                    appUtility.showAlertSnackBar(this,getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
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

    protected void onResume() {
        super.onResume();
        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }
    }

    /**
     * doInBackground runs postFile off the main thread. onPostExecute runs on the main thread and
     * uses the stored status code to choose the outcome.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            return postFile(urls[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        protected void onPostExecute(String result) {
            try {
                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
                // When postFile fails it returns the empty literal and lands in the else branch,
                // where the stored exception message chooses the text shown.
                if (result != null && result != "") {
                    // 202 is the only code treated as success. It sets the review flag and returns
                    // to the profile or conversation screen the user came from.
                    if (fileUploadStatusCode == 202) {
                        layout_resend.setVisibility(View.GONE);
                        tv_leave_message.setVisibility(View.VISIBLE);
                        audioSendButton.setVisibility(View.VISIBLE);
                        AppUtility.isReview_Success = true;
                        recordLayout.setVisibility(View.VISIBLE);
                        recordPanel.setVisibility(View.INVISIBLE);
                        Intent view_conv_in = new Intent();
                        // Any backActivity other than "ActivityOthersProfile" returns to the
                        // conversation, first finishing the existing conversation activity through
                        // its static reference.
                        if (backActivity.equals("ActivityOthersProfile"))
                            view_conv_in = new Intent(ActivityLeaveAReview.this, ActivityOthersProfile.class);
                        else {
                            ActivityUserConversation.convoActivity.finish();
                            AppUtility.is_fromMessageToPurchase = true;
                            view_conv_in = new Intent(ActivityLeaveAReview.this, ActivityUserConversation.class);
                        }
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target
                        // activity to the top and closes the activities above it.
                        view_conv_in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(view_conv_in);
                        finish();
                    } else if (fileUploadStatusCode == 200) {
                        layout_resend.setVisibility(View.VISIBLE);
                        tv_leave_message.setVisibility(View.GONE);
                        audioSendButton.setVisibility(View.GONE);
                        recordLayout.setVisibility(View.VISIBLE);
                        recordPanel.setVisibility(View.INVISIBLE);
                        appUtility.showAlertSnackBar(ActivityLeaveAReview.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    } else if (fileUploadStatusCode == 400) {
                        recordLayout.setVisibility(View.VISIBLE);
                        recordPanel.setVisibility(View.INVISIBLE);
                        appUtility.showAlertSnackBar(ActivityLeaveAReview.this, "Please record your voice again and tap to send.", coordinatorLayout);
                    } else if (fileUploadStatusCode == 401) {
                        layout_resend.setVisibility(View.VISIBLE);
                        audioSendButton.setVisibility(View.GONE);
                        tv_leave_message.setVisibility(View.GONE);
                        recordLayout.setVisibility(View.VISIBLE);
                        recordPanel.setVisibility(View.INVISIBLE);
                        appUtility.showAlertSnackBar(ActivityLeaveAReview.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    } else {
                        layout_resend.setVisibility(View.VISIBLE);
                        audioSendButton.setVisibility(View.GONE);
                        tv_leave_message.setVisibility(View.GONE);
                        recordLayout.setVisibility(View.VISIBLE);
                        recordPanel.setVisibility(View.INVISIBLE);
                        appUtility.showAlertSnackBar(ActivityLeaveAReview.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    }
                } else {
                    if (timeoutString.contains("timed out")) {
                        layout_resend.setVisibility(View.VISIBLE);
                        audioSendButton.setVisibility(View.GONE);
                        tv_leave_message.setVisibility(View.GONE);
                        recordLayout.setVisibility(View.VISIBLE);
                        recordPanel.setVisibility(View.INVISIBLE);
                        appUtility.showAlertSnackBar(ActivityLeaveAReview.this, "Server response timed out.", coordinatorLayout);
                    } else {
                        layout_resend.setVisibility(View.VISIBLE);
                        audioSendButton.setVisibility(View.GONE);
                        tv_leave_message.setVisibility(View.GONE);
                        recordLayout.setVisibility(View.VISIBLE);
                        recordPanel.setVisibility(View.INVISIBLE);
                        appUtility.showAlertSnackBar(ActivityLeaveAReview.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    }
                }
            } catch (Exception e) {
                layout_resend.setVisibility(View.VISIBLE);
                audioSendButton.setVisibility(View.GONE);
                tv_leave_message.setVisibility(View.GONE);
                recordLayout.setVisibility(View.VISIBLE);
                recordPanel.setVisibility(View.INVISIBLE);
                appUtility.showAlertSnackBar(ActivityLeaveAReview.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                e.printStackTrace();
            }
        }
    }

    public void onClickBackArrow(View view) {
        onBackPressed();
    }

    /**
     * Runs the default back handling first, then stops the countdown and frees the recorder.
     * MediaRecorder.stop throws when nothing was recorded, so that failure is caught on its own
     * and release still runs. When the user came from the conversation screen, that activity is
     * finished as well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            if (AppUtility.timer != null)
                AppUtility.timer.cancel();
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
            Intent view_conv_in = new Intent();
            if (backActivity.equals("ActivityUserConversation")) {
                ActivityUserConversation.convoActivity.finish();
                finish();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Returns true only when storage-write and record-audio are both granted. Otherwise it requests
     * the missing ones and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int permissionAccessStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRecordAudio = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionAccessStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Both permissions start as granted and are then overwritten by the answers, so one that was
     * already granted and not requested still counts. For example, if only RECORD_AUDIO was
     * requested and granted, setup runs. An empty grantResults, as when the request is
     * interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        FindViewByID();
                    } else {
                        // If a rationale may still be shown, the user simply denied, and the
                        // screen closes. If neither may be shown, the system will not ask again,
                        // so a dialog offers the app's settings page instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)) {
                            finish();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Permission Denied");
                            builder.setMessage(getResources().getString(R.string.mic_storage_permission_string));

                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    i.setData(uri);
                                    // onActivityResult checks for request code 100 to recheck the
                                    // permissions when the user returns.
                                    startActivityForResult(i, 100);
                                    dialog.dismiss();
                                }
                            });

                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Back from the settings page, both result codes recheck the permissions. If any are still
     * missing, checkAndRequestPermissions asks again, and the answer comes back through
     * onRequestPermissionsResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 100) {
            if ((resultCode == -1) && (checkAndRequestPermissions())) {
                FindViewByID();
            }
            if ((resultCode == 0) && (checkAndRequestPermissions())) {
                FindViewByID();
            }
        }
    }


    /**
     * Starts the 61-second countdown that drives the timer text and fileTime, then configures the
     * recorder and starts it on AppUtility.outputFile. It reuses a recorder left from before if
     * one is still set.
     */
    private void Record() {
        try {
            if (myAudioRecorder == null)
                myAudioRecorder = new MediaRecorder();


            // Ticks every millisecond. When it ends after 61 s it stops and frees the recorder but
            // keeps the file, so a later lift finds fileTime well past 2 and stopAndSend uploads
            // the clip with no recorder left to stop.
            AppUtility.timer = new CountDownTimer(61000, 1) {

                public void onTick(long millisUntilFinished) {
                    // Whole elapsed seconds are 60 minus the whole seconds left. At 58400 ms left
                    // that gives 2, shown as "00:02"; from 50999 ms left it gives 10, which needs
                    // no padding zero and shows as "00:10".
                    if (millisUntilFinished < 51000) {
                        txtTimer.setText("00:" + String.valueOf(60 - millisUntilFinished / 1000));
                    } else {
                        txtTimer.setText("00:0" + String.valueOf(60 - millisUntilFinished / 1000));
                    }
                    fileTime = "" + (60 - millisUntilFinished / 1000);

                    // From 3999 down to 3000 ms left the elapsed value is 57, which shows the
                    // release hint a few seconds before the limit.
                    if (fileTime.equals("57")) {
                        image_info_release.setVisibility(View.VISIBLE);

                    }
                }

                public void onFinish() {
                    try {

                        removeBlinking(micLeft);
                        image_info_release.setVisibility(View.INVISIBLE);
                        if (AppUtility.timer != null)
                            AppUtility.timer.cancel();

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

            // MediaRecorder needs its source set before the output format, the encoder after the
            // format, and the output file before prepare. The settings here give AAC audio in an
            // MPEG-4 container at 44.1 kHz and 96 kbit/s.
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myAudioRecorder.setAudioSamplingRate(44100);
            myAudioRecorder.setAudioEncodingBitRate(96000);
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The flag is raised before prepare and start. If they fail, it is lowered and the
            // earlier clip is deleted, so the stop paths only reset and release the recorder.
            isPlayerStarted = true;
            myAudioRecorder.setOutputFile(AppUtility.outputFile);
            try {
                myAudioRecorder.prepare();
                myAudioRecorder.start();
            } catch (IllegalStateException e) {
                isPlayerStarted = false;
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

    /**
     * Called from the 300 ms delay's onFinish. It keeps the record layout visible and then begins
     * recording.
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
     * Discards the current recording. It cancels the countdown, returns the UI to the record
     * state, vibrates unless given "dont vib", and zeroes fileTime and the timer text. If the
     * recorder had started, it stops it and deletes the clip. If stop throws, as MediaRecorder
     * does when too little was recorded, the catch only frees the recorder.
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

    /**
     * A short 100 ms buzz on press, on slide-cancel and on discard.
     */
    private void vibrate() {
        try {
            Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales by the screen's density and rounds up: dp(30) is 60 pixels at density 2.
     */
    public static int dp(float value) {
        // Resources.getSystem() needs no activity context, which lets the field initializer of
        // distCanMove call this before onCreate.
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
    }

    private void removeBlinking(View mView) {
        mView.clearAnimation();
    }

    private void startBlinking(View mView) {
        // Fades from invisible to opaque over 400 ms and back again, repeating until
        // removeBlinking clears the animation.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        mView.startAnimation(anim);
    }

    /**
     * Finishes a recording of 2 seconds or more and uploads it. The clip stays on disk, so the
     * resend button can post it again. The IllegalStateException and RuntimeRemoteException
     * catches drop the recorder and repeat the same size check, so a clip of more than 10 bytes is
     * still sent when stop failed.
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
            // More than 10 bytes counts as a clip. A file that was deleted or never written has
            // length 0 and shows the empty-file message instead.
            if (file_size > 10) {
                send_order_server();
            } else {
                layout_resend.setVisibility(View.GONE);
                tv_leave_message.setVisibility(View.VISIBLE);
                audioSendButton.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.VISIBLE);
                recordPanel.setVisibility(View.INVISIBLE);
                appUtility.showAlertSnackBar(ActivityLeaveAReview.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);
            }
        } catch (IllegalStateException e) {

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
                appUtility.showAlertSnackBar(ActivityLeaveAReview.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);

            }

            e.printStackTrace();
        } catch (RuntimeRemoteException e) {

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
                appUtility.showAlertSnackBar(ActivityLeaveAReview.this, getResources().getString(R.string.file_is_empty), coordinatorLayout);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
