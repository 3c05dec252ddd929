/*
 * Runs the outgoing-call screen. On creation it reads the callee details from the launching
 * intent, registers a receiver for call-state broadcasts, and broadcasts a call request, holding a
 * wake lock while the call is live. All contact with the call engine goes through broadcasts: taps
 * on mute, speaker or hang-up send action intents, and closed, rejected and start-timer broadcasts
 * come back to finish the screen or start the elapsed-time display. Many fields are static so the
 * nested notification service can reach the same views, flags and wake lock. Because of this,
 * onCreate must run before the static send and stopService methods are used.
 */
package com.garlerex.navDrawer.Activities;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garlerex.AppUtility;
import com.garlerex.Line;
import com.garlerex.MyApplication;
import com.garlerex.PhoneCallPageActivity;
import com.garlerex.R;
import com.garlerex.SipService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ActivityMakeCall extends AppCompatActivity
{
    /**
     * Level flags passed to newWakeLock in onCreate. The same lock is acquired in dial and
     * onResume and released in onDestroy and stopService.
     */
    private static final int field = 0x00000020;
    /**
     * Static toggles shared by the screen buttons and the notification service. onDestroy resets
     * both to false, so the next call starts with both off.
     */
    public static boolean isLoudSpeaker = false;
    public static boolean isMicOff = false;
    /**
     * Set in onCreate. The notification service's hang-up action finishes the screen through this
     * reference.
     */
    public static Activity activity;
    public static boolean isReceivedResponse = false;
    public static PowerManager powerManager;
    /**
     * The collapsed layout here and the expanded layout below are created in onCreate and changed
     * in place by showNotification, so icon changes made on one rebuild carry over to the next.
     */
    public static RemoteViews views;
    public static RemoteViews bigViews;
    /**
     * Created by startTimer. Every path that ends the call cancels it, because a Timer thread
     * keeps ticking after the activity finishes.
     */
    public static Timer timer;
    public static boolean isUserBusy = false;
    public static PowerManager.WakeLock wakeLock;
    public static ImageView btnMicOff;
    public static ImageView btnLoudSpeaker;
    /**
     * Read from the launching intent and shown both on screen and in the notification's name
     * field.
     */
    public static String caller_name = "";
    /**
     * True from onCreate until onStop.
     */
    public static boolean ispage_open = false;
    /**
     * Last elapsed time written by the timer task, in the same mm:ss form shown on screen.
     */
    public static String timerValue = "00:00";
    static TextView timerTex;
    /**
     * The activity itself, kept so the static methods can start and stop the notification service.
     */
    public static Context staticContext;
    public static NotificationCompat.Builder note;
    int _CurrentlyLine = 0;
    BroadcastReceiver receiver2;
    String CalleeId;
    String OrderId;
    String Service;
    String subservice;
    CountDownTimer countDownTimer;
    String statuString;
    MediaPlayer mPlayerRing;
    Line[] lines = null;
    private boolean isAnswered = false;
    /**
     * startTime is the uptime when startTimer ran. timeSwapBuff is added to the elapsed time but
     * is never changed here, so updatedTime is just the time since startTimer.
     */
    private long startTime = 0L;
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    String hms = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The try wraps all setup, so a failure anywhere prints the stack trace and leaves the
        // screen open without dialing.
        try {
            isUserBusy = false;
            ispage_open = true;
            isUserBusy = false;
            setContentView(R.layout.activity_make_call);
            // Records an analytics event for this screen opening.
            Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Category : Activity").setAction("Action : onCreate")
                    .setLabel("Label : NewCaliing, ActionBarActivity, onCreate").build());
            activity = this;
            bigViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
            views = new RemoteViews(getPackageName(), R.layout.notification_view);
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock is only created here and is acquired later, in dial.
            wakeLock = powerManager.newWakeLock(field, getLocalClassName());
            staticContext = ActivityMakeCall.this;
            btnMicOff = (ImageView) findViewById(R.id.image_mic);
            btnLoudSpeaker = (ImageView) findViewById(R.id.image_speaker);
            TextView txt = (TextView) findViewById(R.id.caller_name);
            TextView serviceName = (TextView) findViewById(R.id.txtServicesName);
            timerTex = (TextView) findViewById(R.id.call_time);

            Intent intent = getIntent();
            CalleeId = intent.getStringExtra("CalleeId");
            OrderId = intent.getStringExtra("OrderId");
            Service = intent.getStringExtra("ServiceName");
            subservice = intent.getStringExtra("MainService");
            caller_name = intent.getStringExtra("caller_name");
            // Sent before the receiver is registered and before dialing, so the call starts after
            // a loudspeaker-release request.
            RaleaseLoud();

            // The receiver is registered before dial so that replies to the call request can reach
            // this screen.
            subscriberListner();
            txt.setText(caller_name);
            serviceName.setText(Service);
            initToolbar();
            // Dialing is the last step, after the views, extras and receiver are ready.
            dial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*This method is used to handle the actionbar related controllers */
    private void initToolbar() {
        // Puts the layout's toolbar in place as the action bar, with no title text and no up
        // arrow.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.make_call_toolbar);
        setSupportActionBar(mToolbar);
        setTitle(""); // to remove title from action bar
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Broadcasts ACTION_RaleaseLoud with no extras. Whatever receives it decides what to do with
     * the speaker.
     */
    private void RaleaseLoud() {

        Intent intentLoudSpeaker = new Intent();
        intentLoudSpeaker.setAction(AppUtility.ACTION_RaleaseLoud);
        sendBroadcast(intentLoudSpeaker);
    }

    /**
     * Hang-up button handler, wired from the layout since it takes a View. It cancels the timer,
     * broadcasts end-call with the target from ActivityUserConversation.callTo, and finishes.
     * onDestroy then does the remaining cleanup.
     */
    public void rejected_call(View v) {
        try {

            if (timer != null) {
                timer.cancel();
            }

            Intent intentEndCall = new Intent();
            intentEndCall.setAction(AppUtility.ACTION_TYPE_END_CALL);
            intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO, ActivityUserConversation.callTo);
            sendBroadcast(intentEndCall);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the call request with the target from ActivityUserConversation.callTo and the
     * order id from the intent. isAnswered is set as soon as the request is sent, not when the
     * other side answers, so from then on onResume re-acquires the wake lock.
     */
    public void dial() {
        try {

            Intent intentSendCall = new Intent();
            intentSendCall.setAction(AppUtility.ACTION_TYPE_CALL);
            intentSendCall.putExtra(AppUtility.ACTION_MSG_CALL_TO, ActivityUserConversation.callTo);
            intentSendCall.putExtra("OrderID", OrderId);
            sendBroadcast(intentSendCall);
            isAnswered = true;
            try {
                // WakeLocks are reference counted by default, so this check keeps a second acquire
                // from needing a second release.
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Triggered by the START_TIMER broadcast. The first tick comes after one second, then one
     * every second, each on the Timer's own thread.
     */
    public void startTimer() {

        startTime = SystemClock.uptimeMillis();
        timer = new Timer();
        MyTimerTask myTimerTask = new MyTimerTask();
        timer.schedule(myTimerTask, 1000, 1000);

    }

    /**
     * Flips the flag and icon, then broadcasts ACTION_SET_MICOFF without the new state. The
     * receiving side must toggle on its own, so the two stay in step only if every toggle sends
     * exactly one broadcast. The notification's mic action follows the same rule.
     */
    public void Micoff(View v) {
        try {

            if (!isMicOff) {
                btnMicOff.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_mic_muted));
                isMicOff = true;
            } else {
                btnMicOff.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_mic_unmuted));
                isMicOff = false;
            }

            Intent MicOFF = new Intent();
            MicOFF.setAction(AppUtility.ACTION_SET_MICOFF);
            sendBroadcast(MicOFF);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same toggle-then-broadcast pattern as Micoff, for ACTION_SET_LOUDSPEAKER.
     */
    public void LoudSpeaker(View v) {
        try {
            if (!isLoudSpeaker) {

                btnLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_speaker_on));
                isLoudSpeaker = true;
            } else {
                btnLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_speaker_offf));
                isLoudSpeaker = false;
            }

            Intent intentLoudSpeaker = new Intent();
            intentLoudSpeaker.setAction(AppUtility.ACTION_SET_LOUDSPEAKER);
            sendBroadcast(intentLoudSpeaker);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Listens for three call-state actions. Closed and rejected both finish the screen and stop
     * the timer, and start-timer begins the elapsed-time display. The receiver is unregistered in
     * onDestroy.
     */
    private void subscriberListner() {
        receiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentActionType = intent.getAction();
                if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_CLOSED_CALL)) {
                    ActivityMakeCall.this.finish();
                    if (timer != null) {
                        timer.cancel();
                    }
                } else if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_REJECT_CALL)) {
                    // Set before finishing so other code can tell a busy rejection from an
                    // ordinary close.
                    isUserBusy = true;
                    ActivityMakeCall.this.finish();
                    if (timer != null) {
                        timer.cancel();
                    }
                } else if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_START_TIMER)) {
                    startTimer();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
        intentFilter.addAction(AppUtility.ACTION_TYPE_REJECT_CALL);
        intentFilter.addAction(AppUtility.ACTION_TYPE_START_TIMER);
        registerReceiver(receiver2, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mic and speaker flags keep their state while the call goes on; onDestroy resets them.
        try {
            // Only the page-open flag changes when the screen leaves view.
            ispage_open = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * An empty body swallows Back, so the screen closes only through hang-up, the notification,
     * the time limit, or a call-state broadcast.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        // Cleanup for every way the screen ends: timers are cancelled, shared toggles are reset,
        // and the running flag set in onStart is cleared here rather than in onStop.
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        AppUtility.isCallingActivityRunning = false;
        isMicOff = false;
        isLoudSpeaker = false;
        if (timer != null) {
            timer.cancel();
        }
        if (receiver2 != null) {
            try {
                // SipService is stopped and the receiver unregistered in one try block, in that
                // order.
                Intent intentService = new Intent(this, SipService.class);
                stopService(intentService);
                unregisterReceiver(receiver2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // This release sits inside the receiver2 branch, so it runs only when
                // subscriberListner ran in onCreate.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Re-acquires the lock on return only after dial has sent the call request.
            if (isAnswered) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on each start and cleared only in onDestroy, so it stays true while the screen is
        // stopped in the background.
        AppUtility.isCallingActivityRunning = true;
    }

    /**
     * Starts the notification service with the startforeground action, which makes it post the
     * ongoing-call notification. msg is not used.
     */
    public static void send(String msg) {
        try {
            Intent serviceIntent = new Intent(staticContext,
                    CallNotificationService.class);
            serviceIntent.setAction("com.garlerex.customnotification.action.startforeground");
            staticContext.startService(serviceIntent);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * The service is stopped directly, so its onStartCommand never sees this stopforeground
     * action. The wake lock is also released here, which is the same lock onDestroy releases.
     */
    public static void stopService() {
        try {

            Intent serviceIntent = new Intent(staticContext, CallNotificationService.class);
            serviceIntent.setAction("com.garlerex.customnotification.action.stopforeground");
            staticContext.stopService(serviceIntent);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same end-call broadcast as rejected_call, but the timer is cancelled after finish. The timer
     * task calls it when the display limit is reached.
     */
    public void disconnect_Call() {
        try {
            Intent intentEndCall = new Intent();
            intentEndCall.setAction(AppUtility.ACTION_TYPE_END_CALL);
            intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO, ActivityUserConversation.callTo);
            sendBroadcast(intentEndCall);
            finish();
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer thread. It works out and formats the elapsed time there, then posts only
     * the view update to the UI thread.
     */
    class MyTimerTask extends TimerTask {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            // Hours are dropped from the display. For example, updatedTime 3,725,000 ms gives 62
            // minutes minus 60 = 2, and 3725 seconds minus 62×60 = 5, so the text is "02:05".
            hms = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)),
                    TimeUnit.MILLISECONDS.toSeconds(updatedTime)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime)));

            runOnUiThread(new Runnable() {
                public void run() {

                    try {

                        if(timerTex != null)
                        {
                            // Keeps the last shown value in the static field for other code.
                            timerValue = hms;
                        }
                        timerTex.setText(hms);
                        // end the call automatically once it reaches the display limit
                        if (hms.equals("59:59")) {
                            disconnect_Call();
                        }
                    } catch (Exception e) {

                    }

                }
            });
        }
    }

    /**
     * A static nested service that reads the outer class's static views, flags, buttons and caller
     * name. It therefore depends on onCreate having set them. Its notification buttons send the
     * prev, onoff, next and stopforeground actions back to this service.
     */
    public static class CallNotificationService extends Service {
        private final String LOG_TAG = "NotificationService";
        Notification status;

        @Override
        public void onDestroy() {

            super.onDestroy();

        }

        @Override
        public IBinder onBind(Intent intent) {

            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            try {


                // A START_STICKY restart can deliver a null intent. It then has no call to show,
                // so the service stops.
                if (intent == null) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                if (intent.getAction().equals("com.garlerex.customnotification.action.startforeground")) {
                    showNotification(true, "notMic", "");
                }
                else if (intent.getAction().equals("com.garlerex.customnotification.action.prev")) {
                    // Hang-up from the notification. It broadcasts end-call, stops the service and
                    // releases the lock through stopService, cancels the timer and finishes the
                    // activity.
                    try {
                        Intent intentEndCall = new Intent();
                        intentEndCall.setAction(AppUtility.ACTION_TYPE_END_CALL);
                        intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO, ActivityUserConversation.callTo);
                        sendBroadcast(intentEndCall);
                        ActivityMakeCall.stopService();
                        if (timer != null) {
                            timer.cancel();
                        }
                        activity.finish();
                        AppUtility.isNewCallingServiceStoped = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (intent.getAction().equals("com.garlerex.customnotification.action.onoff")) {

                    try {
                        // Passes the speaker flag before it is toggled. With speaker off (false),
                        // showNotification sets the ic_action_volume_on icon.
                        if (!isLoudSpeaker) {
                            btnLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(staticContext, R.drawable.icon_speaker_on));
                            showNotification(isLoudSpeaker, "", "speaker");
                            isLoudSpeaker = true;
                        } else {
                            btnLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(staticContext, R.drawable.icon_speaker_offf));
                            showNotification(isLoudSpeaker, "", "speaker");
                            isLoudSpeaker = false;
                        }

                        Intent IntentLoudSpeaker = new Intent();
                        IntentLoudSpeaker.setAction(AppUtility.ACTION_SET_LOUDSPEAKER);
                        sendBroadcast(IntentLoudSpeaker);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                else if (intent.getAction().equals("com.garlerex.customnotification.action.next")) {

                    try {
                        // Passes the mic flag before it is toggled. With the mic on (false),
                        // showNotification sets the noti_call_mute icon.
                        if (!isMicOff) {
                            btnMicOff.setImageDrawable(ContextCompat.getDrawable(staticContext, R.drawable.icon_mic_muted));
                            showNotification(isMicOff, "mic", "");
                            isMicOff = true;
                        } else {
                            btnMicOff.setImageDrawable(ContextCompat.getDrawable(staticContext, R.drawable.icon_mic_unmuted));
                            showNotification(isMicOff, "mic", "");
                            isMicOff = false;
                        }

                        Intent IntentMicoff = new Intent();
                        IntentMicoff.setAction(AppUtility.ACTION_SET_MICOFF);
                        sendBroadcast(IntentMicoff);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (intent.getAction().equals("com.garlerex.customnotification.action.stopforeground")) {
                    // Removes the notification and then stops the service.
                    stopForeground(true);
                    stopSelf();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // START_STICKY lets the system restart the service, which then gets the null intent
            // handled at the top.
            return START_STICKY;
        }

        /**
         * The first parameter carries the pre-toggle flag of whichever control changed. micORnot
         * "mic" updates the mic icon and speaker "speaker" updates the speaker icon, while ""
         * skips that icon. It then re-binds every button's pending intent, sets the texts on both
         * layouts, and reposts the notification in the foreground.
         */
        private void showNotification(boolean isMicOff, String micORnot, String speaker) {
            if (!micORnot.equals("")) {
                if (micORnot.equals("mic")) {
                    if (isMicOff) {
                        bigViews.setImageViewResource(R.id.status_bar_next, R.drawable.noti_call_unmute);
                    } else if (!isMicOff) {
                        bigViews.setImageViewResource(R.id.status_bar_next, R.drawable.noti_call_mute);
                    }
                }

                if (micORnot.equals("mic")) {
                    if (isMicOff) {
                        views.setImageViewResource(R.id.status_bar_next, R.drawable.noti_call_unmute);
                    } else if (!isMicOff) {
                        views.setImageViewResource(R.id.status_bar_next, R.drawable.noti_call_mute);
                    }
                }
            }
            if (!speaker.equals("")) {
                if (speaker.equals("speaker")) {
                    if (isMicOff) {

                        bigViews.setImageViewResource(R.id.btnSpeackOff, R.drawable.ic_action_volume_muted);
                    } else if (!isMicOff) {
                        bigViews.setImageViewResource(R.id.btnSpeackOff, R.drawable.ic_action_volume_on);

                    }
                }
                if (speaker.equals("speaker")) {
                    if (isMicOff) {

                        views.setImageViewResource(R.id.btnSpeackOff, R.drawable.ic_action_volume_muted);
                    } else if (!isMicOff) {
                        views.setImageViewResource(R.id.btnSpeackOff, R.drawable.ic_action_volume_on);

                    }
                }
            }
            Intent notificationIntent = new Intent(this,
                    PhoneCallPageActivity.class);
            notificationIntent.setAction("com.garlerex.customnotification.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // All pending intents use request code 0. The service intents stay distinct because
            // their actions differ, and the action is part of PendingIntent matching.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            Intent actionSpeakOff = new Intent(this,
                    CallNotificationService.class);
            actionSpeakOff.setAction("com.garlerex.customnotification.action.onoff");
            PendingIntent aactionSpeakOff = PendingIntent.getService(this, 0,
                    actionSpeakOff, 0);


            Intent previousIntent = new Intent(this, CallNotificationService.class);
            previousIntent.setAction("com.garlerex.customnotification.action.prev");
            PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                    previousIntent, 0);

            Intent nextIntent = new Intent(this, CallNotificationService.class);
            nextIntent.setAction("com.garlerex.customnotification.action.next");
            PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                    nextIntent, 0);

            Intent closeIntent = new Intent(this, CallNotificationService.class);
            closeIntent.setAction("com.garlerex.customnotification.action.stopforeground");
            PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                    closeIntent, 0);

            bigViews.setOnClickPendingIntent(R.id.btnSpeackOff, aactionSpeakOff);
            views.setOnClickPendingIntent(R.id.btnSpeackOff, aactionSpeakOff);
            bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
            views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
            bigViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
            views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
            bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
            views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

            // The track field is cleared, the artist field shows the caller name, and the album
            // field shows the on-going-call string.
            bigViews.setTextViewText(R.id.status_bar_track_name, "");
            views.setTextViewText(R.id.status_bar_track_name, "");

            bigViews.setTextViewText(R.id.status_bar_artist_name, caller_name);
            views.setTextViewText(R.id.status_bar_artist_name, caller_name);

            bigViews.setTextViewText(R.id.status_bar_album_name, getResources().getString(R.string.on_going_call));
            views.setTextViewText(R.id.status_bar_album_name, getResources().getString(R.string.on_going_call));
            if (Build.VERSION.SDK_INT >= 16) {
                status = new Notification.Builder(this).build();
            }
            status.contentView = views;
            if (Build.VERSION.SDK_INT >= 16) {
                status.bigContentView = bigViews;
            }
            // Sets the flags, small icon and content intent directly on the notification object
            // after it has been built.
            status.flags = Notification.FLAG_AUTO_CANCEL;
            status.icon = R.drawable.status_logo;
            status.contentIntent = pendingIntent;

            // Replaces the content intent set just above. Tapping the notification reopens
            // ActivityMakeCall with SINGLE_TOP, which reuses the instance already on top instead
            // of creating a new one.
            PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(getApplicationContext(), ActivityMakeCall.class)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            status.contentIntent = i;
            // Reposting with the same id 101 replaces the earlier notification instead of adding a
            // second one.
            startForeground(101, status);

        }

    }
}
