/*
 * Shows one order's profile: it reads intent extras, loads the profile with a Volley GET and then
 * shows either the accept row or the call row, depending on the order status. It can also stream
 * the order's audio from the web service through a MediaPlayer. Accept posts the acceptance on an
 * AsyncTask through invokeWS, which returns the HTTP status as text. Two Handler runnables poll
 * the player every 100 ms to move the seek bar while the running flag is true. Lifecycle and
 * back-key handlers pause or release the player and stop that polling. A broadcast receiver flips
 * the online/offline icon on SIP register events. Order data lives in static fields shared by the
 * screen, the network callbacks and the call screen it opens.
 */
package com.garlerex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends ActionBarActivity {

    ProgressDialog pDialog;
    int _CurrentlyLine = 0;
    BroadcastReceiver broadcastRceiver;
    private ImageView statusImageView;
    /**
     * Filled first from intent extras on the non-Hub path, then overwritten by the profile
     * response, and passed on to the call screen by call_page.
     */
    public static String caller_name, callTo;
    private ImageButton pauseButton, playButton, farwardButton, rewindButton;
    /**
     * Navigation picks the flow: "Hub" reads ProfileType, "Request" changes the loading text and
     * turns off auto-play, and any other value reads order details from extras.
     */
    static String Navigation,Name;
    static String OrderID;
    /**
     * Starts as an empty string, but onCreate replaces it with the extra, which is null when the
     * extra is absent; it only reaches the profile URL when IsMyLead is true.
     */
    static String ServiceId = "";
    static String CalleeId,MainService;
    /**
     * Holds the preference key under which the user id is stored, not the id itself.
     */
    static String UserID = "userID";
    public static String ServiceName, OrderStatus;
    /**
     * Sent as pSupplierId in the profile URL when the order is not the user's own lead.
     */
    static String ProfileId = "";
    /**
     * Stays 0 until Accept sets it to 1; it is sent as the pAcceptedOrder query value.
     */
    int accept_order_status = 0;
    RelativeLayout tableRow, tableRow1, tableRow2;
    ImageView btnAccept, btnDecline, btnListen, btnSkip, btnCall;
    InternetConnection conn;
    TextView txtnumber, txtMobile, txtLeadTitle;
    Line[] lines = null;
    private ImageView callImage, msgImage;
    ProgressDialog prgDialog;
    private SeekBar seekbar;
    /**
     * playTime is set to 1 by play() and is not read in this class.
     */
    public int num, playTime = 0;
    TextView txt_caller, txtServiceName;
    InternetConnection comnn;
    ProgressDialog prg;
    static String ProfileType;
    /**
     * Last player position in milliseconds, recorded by UpdateSongTime1 and used to put the seek
     * bar back when playback restarts; onPause resets it to 0.
     */
    private double startTime = 0;
    private double finalTime = 0;
    protected static final String LOGTAG = null;
    private Handler myHandler = new Handler();
    private MediaPlayer mediaPlayer;
    /**
     * Chooses the profile URL in GetUserProfile: true queries with the signed-in user as supplier
     * plus the service id, false queries with ProfileId.
     */
    Boolean IsMyLead = false;
    // global variable
    public boolean isStoped = false, isPrepared = false, isFirstTime = true,
            running = true;
    /**
     * The user id read from here is copied into AppUtility.userid, which every request URL in this
     * class uses.
     */
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created before setContentView so GetUserProfile and invokeWS have it even if later setup
        // throws.
        conn = new InternetConnection(getApplicationContext());

        try {
            setContentView(R.layout.activity_profile_activity);
            getSupportActionBar().hide(); // hide the title bar

            // [Google Analytics Code]
            Tracker t = ((MyApplication) getApplication())
                    .getTracker(MyApplication.TrackerName.APP_TRACKER);
            // An analytics event is sent on every onCreate, including re-creation after rotation.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Category : Activity")
                    .setAction("Action : onCreate")
                    .setLabel(
                            "Label : ProfileActivity, ActionBarActivity, onCreate")
                    .build());

            statusImageView = (ImageView) findViewById(R.id.imageView_status);

            // When SIP is not registered, the icon starts offline and a register request is
            // broadcast; the receiver set up below turns the icon online once the registered
            // action arrives.
            if (SipService.Registerd == false) {
                statusImageView.setBackgroundResource(R.drawable.gz_offline);
                Intent intentRegisterSipService = new Intent();
                intentRegisterSipService.setAction(AppUtility.ACTION_TYPE_REGISTER);
                sendBroadcast(intentRegisterSipService);
            } else {
                statusImageView.setBackgroundResource(R.drawable.gz_online);
            }

            tableRow = (RelativeLayout) findViewById(R.id.tableRow1);
            tableRow1 = (RelativeLayout) findViewById(R.id.tableRow2);
            tableRow2 = (RelativeLayout) findViewById(R.id.tableRow3);
            btnListen = (ImageView) findViewById(R.id.imageView3);
            btnSkip = (ImageView) findViewById(R.id.imageView4);
            btnAccept = (ImageView) findViewById(R.id.imageView6);
            btnDecline = (ImageView) findViewById(R.id.imageView5);
            btnCall = (ImageView) findViewById(R.id.imageView7);
            txtnumber = (TextView) findViewById(R.id.textView1);
            txtMobile = (TextView) findViewById(R.id.textView);
            callImage = (ImageView) findViewById(R.id.imageView1);
            msgImage = (ImageView) findViewById(R.id.imageView3);
            txtLeadTitle = (TextView) findViewById(R.id.textView4);

            seekbar = (SeekBar) findViewById(R.id.seekBar1);
            playButton = (ImageButton) findViewById(R.id.imageButton1);
            pauseButton = (ImageButton) findViewById(R.id.imageButton2);
            farwardButton = (ImageButton) findViewById(R.id.imageButton3);
            rewindButton = (ImageButton) findViewById(R.id.imageButton4);
            // All three rows start hidden so no action shows before the profile loads;
            // setControlVisibility later reveals tableRow1 or tableRow2, and tableRow is only
            // hidden again by Accept.
            tableRow.setVisibility(View.INVISIBLE);
            tableRow1.setVisibility(View.INVISIBLE);
            tableRow2.setVisibility(View.INVISIBLE);

            txt_caller = (TextView) findViewById(R.id.textView2);
            txtServiceName = (TextView) findViewById(R.id.textView3);

            Intent intent = getIntent();

            // Navigation must be present: compareTo on null throws, the outer catch swallows it,
            // and the receiver, preferences and seek-bar listener below are then never set up.
            Navigation = intent.getStringExtra("Navigation");
            OrderID = intent.getStringExtra("myOrder");
            ServiceId = intent.getStringExtra("ServiceId");
            ProfileId = intent.getStringExtra("Profile_ID");

            if (Navigation.compareTo("Hub") == 0) {
                ProfileType = intent.getStringExtra("ProfileType");
                // Any ProfileType other than exactly "Customer" is treated as the user's own lead;
                // a missing ProfileType throws into the outer catch.
                if (ProfileType.compareTo("Customer") == 0) {
                    IsMyLead = false;
                } else {
                    IsMyLead = true;
                }
                // The request URL is built synchronously inside this call, so it uses
                // AppUtility.userid as it stands now, before the preference read further down.
                GetUserProfile();
            } else {
                callTo = intent.getStringExtra("MyExtensio"); // Extension No.
                caller_name = intent.getStringExtra("Caller_Name"); //  Caller Name
                OrderStatus = intent.getStringExtra("Status");
                ServiceName = intent.getStringExtra("ServiceName");
                // These extras only pre-fill the fields; the profile response overwrites callTo,
                // caller_name, OrderStatus and ServiceName when it arrives.
                IsMyLead = intent.getBooleanExtra("IsMyLead", false);
                GetUserProfile();
            }

            // Subscribe listener to get sip register unregistered state
            subscriberListner();

            // Mode 0 is MODE_PRIVATE; the same file is read through the application context on the
            // next line.
            sharedpreferences = getSharedPreferences("MyPrefs", 0);

            if (getApplicationContext()
                    .getSharedPreferences("MyPrefs", 0) != null) {
                // The user id is only replaced when the key exists, so an earlier value in
                // AppUtility.userid is kept otherwise.
                if (sharedpreferences.contains(UserID)) {
                    AppUtility.userid = sharedpreferences.getString(UserID, "");
                }
            }

            prgDialog = new ProgressDialog(this);
            prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prgDialog.setMessage(getString(R.string.please_wait));

            // Only progress changes matter; touch start and stop are ignored, so a drag moves the
            // bar without seeking the player.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {

                    // One update stays queued, however often the progress changes.
                    myHandler.removeCallbacks(moveSeekBarThread);
                    // Once scheduled, moveSeekBarThread posts itself again every 100 ms while
                    // running is true. Each setProgress from UpdateSongTime1 that changes the
                    // value lands here again and pushes the pending run back by 100 ms.
                    myHandler.postDelayed(moveSeekBarThread, 100);
                }
            });

        } catch (Exception e) {
            // Any failure during setup is only printed; the activity stays open with whatever was
            // set up before the exception.
            e.printStackTrace();

        }
    }

    /**
     * Runs from the profile response after the static fields are filled. An "Accepted" order shows
     * the call row with the player controls active; any other status shows tableRow1. For example,
     * Navigation "Hub" with status "Pending" shows tableRow1 and auto-plays, while Navigation
     * "Request" shows it without playing. Any exception, such as a null OrderStatus, is silently
     * ignored.
     */
    private void setControlVisibility() {
        try {

            txt_caller.setText(caller_name);
            txtServiceName.setText(ServiceName);

            if (OrderStatus.compareTo("Accepted") == 0) {
                tableRow1.setVisibility(View.INVISIBLE);
                tableRow2.setVisibility(View.VISIBLE);
                // Full alpha and clickable controls mark the player as usable when the order is
                // accepted.
                playButton.setAlpha((float) 1);
                pauseButton.setAlpha((float) 1);
                seekbar.setAlpha((float) 1);
                playButton.setClickable(true);
                seekbar.setClickable(true);
                txtMobile.setText(R.string.free_call_);
                txtLeadTitle.setText(R.string.free_phone);
            } else {
                tableRow1.setVisibility(View.VISIBLE);
                tableRow2.setVisibility(View.INVISIBLE);
            }
            // Auto Play Code
            if (Navigation.compareTo("Request") != 0) {
                if (OrderStatus.compareTo("Accepted") != 0) {
                    play();
                }
            }
        } catch (Exception err) {

        }
    }

    /**
     * Setting isStoped makes the next PlayAgain take its resume branch instead of rebuilding the
     * player; a null player throws here and is only printed.
     */
    public void pause(View view) {

        try {
            mediaPlayer.pause();
            isStoped = true;
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    /**
     * Chooses one of three paths from the flags. If the player is prepared and not paused, it
     * restarts it. If it is paused, it resumes it. If it is not prepared, it builds a new
     * streaming player. Each path first shows the row that matches OrderStatus, and nothing
     * happens without network except a toast.
     */
    public void PlayAgain(View v) {

        try {
            if (new InternetConnection(this).haveNetworkConnection()) {

                if (OrderStatus.compareTo("Accepted") == 0) {
                    tableRow1.setVisibility(View.INVISIBLE);
                    tableRow2.setVisibility(View.VISIBLE);
                    txtLeadTitle.setText(R.string.free_phone); // btn color change
                } else {
                    tableRow1.setVisibility(View.VISIBLE);
                    tableRow2.setVisibility(View.INVISIBLE);
                    txtLeadTitle.setText(R.string.accept_lead); // btn color change
                }

                // Restarting a prepared player puts the seek bar back at the last recorded
                // position and starts the 100 ms position polling again.
                if (isPrepared && !isStoped) {
                    mediaPlayer.start();
                    playButton.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);

                    seekbar.setProgress((int) startTime);

                    myHandler.postDelayed(UpdateSongTime1, 100);

                } else if (isStoped) {

                    mediaPlayer.start();
                    playButton.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    isStoped = false;

                } else if (isPrepared == false) {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();// initialize it here

                    playButton.setVisibility(View.INVISIBLE);

                    seekbar.setProgress((int) startTime);

                    myHandler.postDelayed(UpdateSongTime1, 100);

                    // When playback ends, the play button comes back and the row is set again from
                    // OrderStatus, which may have changed to accepted during playback.
                    mediaPlayer
                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    playButton.setVisibility(View.VISIBLE);
                                    pauseButton.setVisibility(View.INVISIBLE);

                                    if (OrderStatus.compareTo("Accepted") == 0) {
                                        tableRow1.setVisibility(View.INVISIBLE);
                                        tableRow2.setVisibility(View.VISIBLE);
                                        txtLeadTitle.setText(R.string.free_phone); // btn color change
                                    } else {
                                        tableRow1.setVisibility(View.VISIBLE);
                                        tableRow2.setVisibility(View.INVISIBLE);
                                        txtLeadTitle.setText(R.string.accept_lead); // btn color change
                                    }
                                }
                            });

                    if (OrderStatus.compareTo("Accepted") == 0) {
                        tableRow1.setVisibility(View.INVISIBLE);
                        tableRow2.setVisibility(View.VISIBLE);
                        txtLeadTitle.setText(R.string.free_phone); // btn color change
                    } else {
                        tableRow1.setVisibility(View.VISIBLE);
                        tableRow2.setVisibility(View.INVISIBLE);
                        txtLeadTitle.setText(R.string.accept_lead); // btn color change
                    }

                    // The audio is fetched per order and user, for example webServiceUrl +
                    // "/api/UserOrder/GetOrderAudioFile?pOrderId=42&pUserId=7".
                    String Url = AppUtility.webServiceUrl
                            + "/api/UserOrder/GetOrderAudioFile?pOrderId="
                            + OrderID + "&pUserId=" + AppUtility.userid;

                    prg = new ProgressDialog(this);

                    prg.setMessage(getString(R.string.buffering));
                    // The buffering dialog stays up until onPrepared dismisses it; if preparation
                    // fails, only the caught exception is printed.
                    prg.show();
                    try {
                        mediaPlayer.setDataSource(Url);
                        // prepareAsync returns at once; playback, dialog dismissal and isPrepared
                        // = true all happen in the onPrepared callback.
                        mediaPlayer.prepareAsync();

                        mediaPlayer
                                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mediaPlayer.start(); // it will keep
                                        // playing the
                                        // audio
                                        prg.dismiss();
                                        playButton.setVisibility(View.INVISIBLE);
                                        pauseButton.setVisibility(View.VISIBLE);
                                        isPrepared = true;

                                    }
                                });
                        // Polling starts while the stream is still buffering, so the bar reads
                        // position 0 until playback begins.
                        myHandler.postDelayed(UpdateSongTime1, 100);

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                Toast.makeText(this, R.string.toast_no_internet_connection,
                        Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Listen always starts a fresh stream through play(), whatever the current player state is.
     */
    public void Listen(View v) {

        play();
    }

    /**
     * Always releases any current player and streams the order audio from the start on a new one.
     * It never sets isPrepared, so a later PlayAgain rebuilds the player unless pause() set
     * isStoped first. Auto-play from setControlVisibility also comes through here.
     */
    public void play() {
        try {

            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);

            playButton.setAlpha((float) 1);
            pauseButton.setAlpha((float) 1);
            seekbar.setAlpha((float) 1);
            playButton.setClickable(true);
            seekbar.setClickable(true);
            // Marks that playback has been started at least once.
            playTime = 1;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {

                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                    // The player releases itself on completion, so the next Listen or PlayAgain
                    // must create a new one; play() and PlayAgain both do when isPrepared is
                    // false.
                    mediaPlayer.release();
                }
            });

            String Url = AppUtility.webServiceUrl
                    + "/api/UserOrder/GetOrderAudioFile?pOrderId=" + OrderID
                    + "&pUserId=" + AppUtility.userid;
            try {
                mediaPlayer.setDataSource(Url);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                // Called after both listeners are set, so the onPrepared start cannot be missed.
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            seekbar.setProgress((int) startTime);

            // Starts the 100 ms position polling that feeds the seek bar.
            myHandler.postDelayed(UpdateSongTime1, 100);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Only shows a confirmation toast; no rating is sent from here.
     */
    public void Rating_page(View v) {
        Toast.makeText(this, R.string.toast_rated_successfully, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Finishing triggers onPause, which pauses any playback and stops the polling.
     */
    public void Skip(View v) {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pauses, then releases the player, and clears running so both polling runnables stop at their
     * next tick before the screen closes.
     */
    public void Decline(View v) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.release();
            }

            running = false;
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The layout switches to the accepted state at once, before the server answers. OrderStatus
     * itself only changes in HttpAsyncTask.onPostExecute on a 2xx reply, for example
     * pOrderId=42&pUserId=7&pAcceptedOrder=1.
     */
    public void Accept(View v) {
        try {
            if (new InternetConnection(this).haveNetworkConnection()) {
                tableRow.setVisibility(View.INVISIBLE);
                tableRow1.setVisibility(View.INVISIBLE);
                tableRow2.setVisibility(View.VISIBLE);
                txtnumber.setText(ServiceName);
                txtMobile.setText(R.string.free_call_);
                accept_order_status = 1;
                txtLeadTitle.setText(R.string.free_phone); // btn color change
                new HttpAsyncTask()
                        .execute(AppUtility.webServiceUrl
                                + "/api/OrderServices/PostAcceptOrder?pOrderId="
                                + OrderID + "&pUserId=" + AppUtility.userid
                                + "&pAcceptedOrder=" + accept_order_status);
            } else {
                Toast.makeText(this, R.string.toast_no_internet_connection,
                        Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ACTION_VIEW with an sms: URI opens a messaging app addressed to the number in the URI;
     * failures such as no matching app are only printed.
     */
    public void Send_SMS(View v) {

        try {
            Intent callIntent = new Intent(Intent.ACTION_VIEW);
            callIntent.setData(Uri.parse("sms:00000000000"));
            startActivity(callIntent);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * ACTION_CALL dials without asking and needs the CALL_PHONE permission; a SecurityException
     * from a missing grant is caught and printed.
     */
    public void Dail_Call(View v) {

        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:00000000000"));
            startActivity(callIntent);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Marks SIP as unregistered and opens the calling screen with the order, callee, category,
     * service and caller name taken from the static fields. The call button is disabled so
     * repeated taps open nothing more until onResume re-enables it.
     */
    public void call_page(View v) {
        try {
            SipService.Registerd = false;
            Intent loginIntent = new Intent(getApplicationContext(),
                    NewCaliing.class);

            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            loginIntent.putExtra("OrderId", OrderID);
            loginIntent.putExtra("CalleeId", CalleeId);
            loginIntent.putExtra("MainService", MainService);
            loginIntent.putExtra("ServiceName", ServiceName);
            loginIntent.putExtra("caller_name", caller_name);
            startActivity(loginIntent);
            overridePendingTransition(R.layout.slide_in_right,
                    R.layout.slide_out_left);

            btnCall.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the profile for the current order with a Volley GET and fills the static fields, then
     * lays out the screen through setControlVisibility. The dialog says "please wait" for the
     * Request flow and "buffering" otherwise. With no network only a toast appears, and the rows
     * stay hidden.
     */
    private void GetUserProfile() {
        try {
            if (conn.haveNetworkConnection()) {

                if (Navigation.compareTo("Request") == 0) {

                    pDialog = new ProgressDialog(this);
                    pDialog.setMessage(getString(R.string.please_wait));
                    pDialog.setCanceledOnTouchOutside(true);
                    pDialog.show();
                } else {
                    pDialog = new ProgressDialog(this);
                    pDialog.setMessage(getString(R.string.buffering));
                    pDialog.setCanceledOnTouchOutside(true);
                    pDialog.show();
                }

                // Dismisses the dialog after 30000 ms; the error listener never hides it, so on a
                // failed request this timer is what clears it.
                int duration = 30000;

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                }, duration);

                // Each call builds its own request queue; the response callbacks run on the main
                // thread, so views can be updated directly.
                RequestQueue queue = Volley.newRequestQueue(this);

                String url = "";

                // IsMyLead true gives ...Get?pOrderId=42&pSupplierId=<signed-in
                // user>&pServiceId=<service>; false gives
                // ...Get?pOrderId=42&pSupplierId=<ProfileId> with no service id.
                if (IsMyLead) {
                    url = AppUtility.webServiceUrl
                            + "/api/UserProfile/Get?pOrderId=" + OrderID
                            + "&pSupplierId=" + AppUtility.userid
                            + "&pServiceId=" + ServiceId;
                } else {
                    url = AppUtility.webServiceUrl
                            + "/api/UserProfile/Get?pOrderId=" + OrderID
                            + "&pSupplierId=" + ProfileId;
                }

                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                        url,
                        (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (pDialog.isShowing()) {
                                    // The dialog is hidden rather than dismissed here; onPause
                                    // dismisses it later.
                                    pDialog.hide();
                                }
                                if (!response.equals("null")) {
                                    try {
                                        // getString throws JSONException for a missing key, so
                                        // fields before that key are already replaced,
                                        // setControlVisibility is skipped and the exception
                                        // message is shown as a toast.
                                        callTo = response.getString("sipUserName");
                                        CalleeId = response.getString("customerId");
                                        MainService = response.getString("categoryName");
                                        caller_name = response.getString("customerName");
                                        OrderStatus = response.getString("orderStatus");
                                        ServiceName = response.getString("serviceName");

                                        //set controls visibility according to ServiceStatus
                                        setControlVisibility();
                                    } catch (JSONException e) {
                                        Toast.makeText(getApplicationContext(),
                                                e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(getApplicationContext(), R.string.toast_try_again, Toast.LENGTH_LONG).show();
                            }
                        }
                );
                int socketTimeout = AppUtility.socketTimeout;
                // The timeout comes from AppUtility, with Volley's default retry count and backoff
                // multiplier.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjReq.setRetryPolicy(policy);

                queue.add(jsonObjReq);
            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.toast_no_internet_connection, Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            // Any failure while building or queueing the request is reported only by this toast.
            Toast.makeText(getApplicationContext(),
                    R.string.toast_try_again, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each resume starts a one-shot two-second timer that re-enables the call button disabled by
     * call_page; onTick does nothing because the interval equals the total time.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            new CountDownTimer(2000, 2000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    btnCall.setEnabled(true);
                }
            }.start();
        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    /**
     * Runs on the AsyncTask worker thread. It posts to the URL with JSON headers and an empty
     * body, and returns the status code as text. It returns "0" when there is no network or any
     * exception occurs, for example "200" on success.
     */
    public String invokeWS(String url) {
        String result = "0";

        try {
            if (conn.haveNetworkConnection()) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type",
                        "application/json; charset=UTF-8");

                HttpResponse httpResponse = httpclient.execute(httpPost);

                httpResponse.getEntity().getContent();
                result = String.valueOf(httpResponse.getStatusLine().getStatusCode());
            } else {
                // Toasts must be shown from the main thread, hence runOnUiThread from this
                // background call.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                R.string.toast_no_internet_connection, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        } catch (Exception e) {
            // Only the exception message is logged, and "0" is returned to the caller.
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        return result;
    }

    /**
     * doInBackground runs invokeWS off the main thread, and onPostExecute turns its status text
     * into UI feedback on the main thread.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {

            return invokeWS(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // result is the HTTP status, or "0" when the request could not be made.
            int status = Integer.parseInt(result);
            // Any status outside 200–299 counts as failure: 0 (no request), 404 or 500 show the
            // retry toast, while 200 or 204 continue.
            if (status < 200 || status > 299) {
                Toast.makeText(getApplicationContext(), R.string.toast_try_again, Toast.LENGTH_LONG).show();
                return;
            }
            // OrderStatus takes the text of a string resource; other checks compare it with the
            // literal "Accepted", so they match only when the resource text is exactly that.
            OrderStatus = getString(R.string.accepted);
            Toast.makeText(getApplicationContext(),
                    R.string.client_notified,
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Clearing running makes both polling runnables stop at their next tick. The dialog is
     * dismissed and playback is paused with the play button restored. The playback flags and
     * startTime are reset, so the next PlayAgain rebuilds the stream from the start.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            Log.i("My name is ", "Alex");
            running = false; // stope the thread

            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }

            // Prevent fro media player to continue
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    Log.i("Media Player ", "Media Player is Stoped");
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                }

            }

            // With isPrepared and isStoped both false, PlayAgain takes its rebuild branch next
            // time.
            isPrepared = false;
            isStoped = false;
            startTime = 0;
            isFirstTime = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Listens for the registered and unregistered actions and sets the status icon to match. It is
     * registered once in onCreate and removed in onDestroy.
     */
    private void subscriberListner() {

        broadcastRceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String intentActionType = intent.getAction();
                // Action names are compared without regard to case, and any other action leaves
                // the icon unchanged.
                if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_REGISTERED)) {
                    statusImageView.setBackgroundResource(R.drawable.gz_online);
                } else if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_UNREGISTERED)) {
                    statusImageView.setBackgroundResource(R.drawable.gz_offline);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppUtility.ACTION_TYPE_REGISTERED);
        intentFilter.addAction(AppUtility.ACTION_TYPE_UNREGISTERED);

        this.registerReceiver(broadcastRceiver, intentFilter);
    }

    /**
     * Releases the player and unregisters the receiver; setting the field to null keeps a second
     * onDestroy path from unregistering twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (broadcastRceiver != null) {
            unregisterReceiver(broadcastRceiver);
            broadcastRceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the layout's back arrow through the same path as the system back button.
     */
    public void onClickBackArrow(View view) {
        onBackPressed();
    }

    /**
     * For the back key, this stops polling, pauses and releases the player and resets
     * AppUtility.after_selection to 0 before finishing. Other keys go straight to the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            try {
                running = false;

                // Prevent fro media player to continue
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    mediaPlayer.release();
                }

                AppUtility.after_selection = 0;
                finish();
                onBackPressed();

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the seek bar in step with the player. It reads position and duration, sets max before
     * progress so the position is not clamped to an older max, and re-posts itself every 100 ms
     * while running is true. For example, a duration of 45000 ms and a position of 12300 ms give
     * max 45000 and progress 12300.
     */
    private Runnable moveSeekBarThread = new Runnable() {

        int mediaPos_new = 0;
        int mediaMax_new = 0;

        public void run() {

            try {

                if (running) {

                    mediaPos_new = mediaPlayer.getCurrentPosition();
                    mediaMax_new = mediaPlayer.getDuration();

                    seekbar.setMax(mediaMax_new);
                    seekbar.setProgress(mediaPos_new);

                    // work on global variables and on main thread
                    myHandler.postDelayed(this, 100);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Records the current position in startTime and moves the bar every 100 ms while running is
     * true. It never sets max; each position change fires onProgressChanged, which schedules
     * moveSeekBarThread to set the real duration as max.
     */
    public Runnable UpdateSongTime1 = new Runnable() {

        public void run() {

            try {

                if (running) {
                    startTime = mediaPlayer.getCurrentPosition();
                    seekbar.setProgress((int) startTime);

                    // work on global variables and on main thread
                    myHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
