/*
 * Runs the outgoing-call screen. onCreate reads the callee details from the launching intent,
 * registers a receiver for call-state broadcasts and calls dial. dial broadcasts the call request,
 * holds a proximity wake lock and starts an elapsed-time clock three seconds later. The mute,
 * speaker and hang-up buttons do not touch audio here; they flip static flags and broadcast
 * actions for other components to handle. The nested CallNotificationService draws an ongoing-call
 * notification with the same controls and reaches the screen through static fields (views,
 * buttons, context, timer, flags), so it depends on onCreate having filled them. onDestroy cancels
 * both timers, resets the flags, stops SipService, unregisters the receiver and releases the wake
 * lock.
 */
package com.garlerex;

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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class NewCaliing extends Activity {
    int _CurrentlyLine  = 0;
    Line[] lines = null;
    private boolean isAnswered = false;
    MediaPlayer mPlayerRing;
    // Turns the screen off while the phone is held to the ear
    private int wakeLockFlags = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    /**
     * Three-second delay that dial starts before the call clock begins; onDestroy cancels it so a
     * finished screen never starts the clock.
     */
    android.os.CountDownTimer countDownTimer;
    String statuString;
    String CalleeId;
    String OrderId;
    String Service;
    String subservice;
    /**
     * Static so the notification service can show the same name the screen shows.
     */
    public static String caller_name="";
    /**
     * True from onCreate until onStop, so it reflects whether the screen was last seen in the
     * foreground.
     */
    public static boolean ispage_open=false;
    /**
     * Reset on each onCreate and set true only when a reject broadcast arrives, so after the
     * screen closes it tells whether the other side refused.
     */
    public static boolean isUserBusy =false;
    public static boolean isReceivedResponse=false;
    /**
     * Static so the receiver, the disconnect paths and the notification service can all cancel the
     * same clock; each countdown finish creates a new one.
     */
    public static Timer timer;
    /**
     * Taken from uptimeMillis, which does not advance during deep sleep, so the shown call time
     * can lag wall time if the device sleeps.
     */
    private long startTime = 0L;
    /**
     * Stays 0 in this class, so updatedTime always equals the time since startTime.
     */
    long timeSwapBuff = 0L;
    long timeInMilliseconds = 0L;
    long updatedTime = 0L;
    String hms = "";
    /**
     * Collapsed (views) and expanded (bigViews) notification layouts, created once in onCreate and
     * then edited in place by the service on every redraw.
     */
    public static RemoteViews views;
    public static RemoteViews bigViews;
    /**
     * Lets the notification service finish this screen when the call is ended from the
     * notification.
     */
    public static Activity activity;
    public static Context staticContext;
    public static NotificationCompat.Builder note;
    static TextView timerTex;
    /**
     * Last clock text shown on screen, kept static for code outside the activity.
     */
    public static String timerValue = "00:00";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            isUserBusy =false;
            ispage_open=true;
            isUserBusy =false;

            // The layout must be set before any findViewById call below, or every lookup returns
            // null.
            setContentView(R.layout.activity_outgoing_call);
            Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Category : Activity").setAction("Action : onCreate")
                    .setLabel("Label : NewCaliing, ActionBarActivity, onCreate").build());

            activity = this;
            bigViews = new RemoteViews(this.getPackageName(),
                    R.layout.status_bar_expanded);
            views = new RemoteViews(this.getPackageName(),
                    R.layout.notification_view);
            LinearLayout layout_backbutton = (LinearLayout) findViewById(R.id.layout_backbutton);
            // The wake lock is only created here; it is acquired in dial and again in onResume
            // once the call is placed.
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(wakeLockFlags, getLocalClassName());
            staticContext = this;
            btnMicOff = (ImageView) findViewById(R.id.image_mic);
            btnLoudSpeaker = (ImageView) findViewById(R.id.image_speaker);
            TextView txt = (TextView) findViewById(R.id.caller_name);
            TextView serviceName = (TextView) findViewById(R.id.txtServicesName);
            TextView titlebar = (TextView) findViewById(R.id.formultiactivities);
            timerTex = (TextView) findViewById(R.id.call_time);
            Intent intent = getIntent();
            // Missing extras come back as null; only the name and service label reach the screen,
            // and OrderId is sent with the call request.
            CalleeId = intent.getStringExtra("CalleeId");
            OrderId = intent.getStringExtra("OrderId");
            Service = intent.getStringExtra("ServiceName");
            subservice = intent.getStringExtra("MainService");
            caller_name = intent.getStringExtra("caller_name");
            layout_backbutton.setVisibility(View.INVISIBLE);
            // Sends the release-loud action before dialing; this screen does not listen for it
            // itself, so another component must handle it.
            RaleaseLoud();
            // The receiver is registered before dial so a closed or rejected reply to the call
            // request cannot arrive unheard.
            subscriberListner();
            titlebar.setText("Outgoing Call");
            txt.setText(caller_name);
            serviceName.setText(Service);
            dial();

        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    private  void RaleaseLoud() {
        Intent intentLoudSpeaker = new Intent();
        intentLoudSpeaker.setAction(AppUtility.ACTION_RaleaseLoud);
        sendBroadcast(intentLoudSpeaker);
    }
    /**
     * Hang-up button handler; the View parameter fits an android:onClick binding. It stops the
     * clock, broadcasts end-call to the current callTo target and finishes, leaving the rest of
     * the cleanup to onDestroy.
     */
    public void rejected_call(View v){
        try{
            if(timer!=null) {
                timer.cancel();
            }
            Intent intentEndCall = new Intent();
            intentEndCall.setAction(AppUtility.ACTION_TYPE_END_CALL);
            intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO,MessageList.callTo);
            sendBroadcast(intentEndCall);
            this.finish();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Places the call: broadcasts the call action with the callTo target and order id, marks the
     * call as placed, holds the proximity wake lock, then starts the three-second countdown that
     * launches the clock.
     */
    public void dial() {
        try{
            Intent intentSendCall = new Intent();
        intentSendCall.setAction(AppUtility.ACTION_TYPE_CALL);
        intentSendCall.putExtra(AppUtility.ACTION_MSG_CALL_TO, MessageList.callTo);
        intentSendCall.putExtra("OrderID", OrderId);
        sendBroadcast(intentSendCall);
        // Set as soon as the request is sent, not when the far end answers; onResume relies on it
        // to reacquire the wake lock.
        isAnswered =true;
        try {
            // The isHeld check keeps repeated calls from stacking acquisitions on the
            // reference-counted lock, which would need as many releases.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // onTick is empty because only the three-second delay matters.
        countDownTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The clock counts from the end of the delay, so with the one-second period the
                // first tick, about four seconds after dialing, shows 00:01.
                startTime = SystemClock.uptimeMillis();
                timer = new Timer();
                MyTimerTask myTimerTask = new MyTimerTask();
                timer.schedule(myTimerTask, 1000, 1000);
            }
        };
        countDownTimer.start();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static boolean isMicOff = false;
    public static boolean isLoudSpeaker = false;
    public static ImageView btnLoudSpeaker;
    public static ImageView btnMicOff;
    /**
     * Toggles the static mute flag and swaps the icon; the broadcast carries no extra, so whatever
     * handles it gets no on/off value from this intent and must track the toggle itself.
     */
    public void Micoff(View v) {
      try{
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
    } catch(Exception e) {
        e.printStackTrace();
    }
    }

    /**
     * Same toggle pattern as Micoff for the loudspeaker flag and icon, again with a broadcast that
     * carries no state.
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
    BroadcastReceiver broadcastRceiver;
    /**
     * Listens for three call-state actions: closed finishes the screen and stops the clock,
     * rejected also marks the user busy first, and connected is registered but changes nothing.
     */
    private void subscriberListner(){
        broadcastRceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentActionType = intent.getAction();
                if(intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_CLOSED_CALL)){
                    // finish only schedules the close, so the timer cancel after it still runs.
                    NewCaliing.this.finish();
                    if(timer!=null) {
                        timer.cancel();
                    }
                }
                else if(intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_REJECT_CALL))
                {
                    isUserBusy =true;
                    NewCaliing.this.finish();
                    if(timer!=null) {
                        timer.cancel();
                    }
                }
                else if(intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_CONNECTED_CALL)){
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
        intentFilter.addAction(AppUtility.ACTION_TYPE_REJECT_CALL);
        intentFilter.addAction(AppUtility.ACTION_TYPE_CONNECTED_CALL);
        registerReceiver(broadcastRceiver, intentFilter);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Mic and speaker flags keep their state while the call goes on; onDestroy resets them.
        try {
            ispage_open=false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Empty on purpose so the back key cannot leave the call; the screen closes only through
     * hang-up or a closed or rejected broadcast.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(countDownTimer!=null) {
            countDownTimer.cancel();
        }
        AppUtility.isCallingActivityRunning =false;
        isMicOff = false;
        isLoudSpeaker = false;
        if(timer!=null) {
            timer.cancel();
        }
        // Stopping SipService, unregistering and releasing the wake lock all run only if the
        // receiver was created, so an onCreate that threw earlier skips them; the separate try
        // still releases the lock when unregister throws.
        if(broadcastRceiver!=null) {
            try{
                Intent intentService = new Intent(NewCaliing.this, SipService.class);
                stopService(intentService);
                unregisterReceiver(broadcastRceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    public static PowerManager powerManager;
    public static PowerManager.WakeLock wakeLock;
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (isAnswered && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared in onDestroy rather than onStop, so the flag stays true while the call screen
        // sits in the background.
        AppUtility.isCallingActivityRunning =true;
    }

    /**
     * The msg argument is not used; this only asks the notification service to show the
     * ongoing-call notification, and it needs staticContext from onCreate.
     */
    public static void send(String msg) {
        try {
            Intent serviceIntent = new Intent(staticContext, CallNotificationService.class);
           serviceIntent.setAction("com.garlerex.customnotification.action.startforeground");
            staticContext.startService(serviceIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * stopService does not deliver this intent to onStartCommand, so the action string has no
     * effect; the service simply stops, and the wake lock is released here too.
     */
    public static void stopService() {
        try {
            Intent serviceIntent = new Intent(staticContext, CallNotificationService.class);
            serviceIntent.setAction("com.garlerex.customnotification.action.stopforeground");
            staticContext.stopService(serviceIntent);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Same steps as rejected_call without a View; the clock calls it when the display reaches its
     * limit.
     */
    public void disconnect_Call(){
        try {
            Intent intentEndCall = new Intent();
            intentEndCall.setAction(AppUtility.ACTION_TYPE_END_CALL);
            intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO, MessageList.callTo);
            sendBroadcast(intentEndCall);
            this.finish();
            if (timer != null) {
                timer.cancel();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs on the Timer's background thread: it computes the text there and posts the view update
     * to the UI thread, since views may only be touched there.
     */
    class MyTimerTask extends TimerTask {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Minutes and seconds are taken modulo the hour, so 3,725,000 ms is 62 min 5 s and
            // shows 02:05.
            hms = String.format(
                    "%02d:%02d",

                    TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                            .toHours(updatedTime)),
                    TimeUnit.MILLISECONDS.toSeconds(updatedTime)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes(updatedTime)));

            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // timerValue follows the display only while the text view exists; any
                        // exception from the update is swallowed.
                        if (timerTex != null) {
                            timerValue = hms;
                        }
                        timerTex.setText(hms);
                        // The first time 59:59 appears is 3,599 s after the clock started, so the
                        // call is ended at that moment.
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
     * Static nested service, so it needs no activity instance; it reads and writes the activity's
     * state only through the static fields.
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

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                // A sticky service restarted by the system receives a null intent; here that stops
                // it and asks not to be restarted again.
                if (intent == null) {
                    stopSelf();
                    return START_NOT_STICKY;
                }

                if (intent.getAction().equals("com.garlerex.customnotification.action.startforeground")) {
                    // Neither the "notMic" nor the empty speaker argument matches, so this builds
                    // and posts the notification without changing any icon.
                    showNotification(true, "notMic", "");
                } else if (intent.getAction().equals("com.garlerex.customnotification.action.prev")) {
                    // Hang-up from the notification: broadcasts end-call, stops this service and
                    // releases the wake lock, stops the clock, finishes the screen and records
                    // that the service stopped.
                    try {
                        Intent intentEndCall = new Intent();
                        intentEndCall.setAction(AppUtility.ACTION_TYPE_END_CALL);
                        intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO, MessageList.callTo);
                        sendBroadcast(intentEndCall);
                        NewCaliing.stopService();
                        if (timer != null) {
                            timer.cancel();
                        }
                        activity.finish();
                        AppUtility.isNewCallingServiceStoped=true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (intent.getAction().equals("com.garlerex.customnotification.action.onoff")) {
                    try {
                        // The flag is passed before it flips, so when the speaker was off (false)
                        // the notification gets ic_action_volume_on and the flag then becomes
                        // true.
                        if (!isLoudSpeaker) {
                            btnLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(staticContext, R.drawable.icon_speaker_on));
                            showNotification(NewCaliing.isLoudSpeaker, "", "speaker");
                            isLoudSpeaker = true;
                        } else {
                            btnLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(staticContext, R.drawable.icon_speaker_offf));
                            showNotification(NewCaliing.isLoudSpeaker, "", "speaker");
                            isLoudSpeaker = false;
                        }

                        Intent IntentLoudSpeaker = new Intent();
                        IntentLoudSpeaker.setAction(AppUtility.ACTION_SET_LOUDSPEAKER);
                        sendBroadcast(IntentLoudSpeaker);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (intent.getAction().equals("com.garlerex.customnotification.action.next")) {
                    try {
                        // As with the speaker, the old flag value picks the icon: when not muted
                        // (false) the notification shows noti_call_mute and the flag then becomes
                        // true.
                        if (!isMicOff) {
                            btnMicOff.setImageDrawable(ContextCompat.getDrawable(staticContext, R.drawable.icon_mic_muted));
                            showNotification(NewCaliing.isMicOff, "mic", "");
                            isMicOff = true;
                        } else {
                            btnMicOff.setImageDrawable(ContextCompat.getDrawable(staticContext, R.drawable.icon_mic_unmuted));
                            showNotification(NewCaliing.isMicOff, "mic", "");
                            isMicOff = false;
                        }

                        Intent IntentMicoff = new Intent();
                        IntentMicoff.setAction(AppUtility.ACTION_SET_MICOFF);
                        sendBroadcast(IntentMicoff);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (intent.getAction().equals("com.garlerex.customnotification.action.stopforeground")) {
                    stopForeground(true);
                    stopSelf();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Every non-null intent, handled or not, asks to be restarted if the system kills the
            // service.
            return START_STICKY;
        }

        /**
         * The boolean selects the icon for whichever control the strings name, so the speaker
         * branch also reads it; the mic and speaker blocks each update the expanded layout first
         * and the collapsed layout second.
         */
        private void showNotification(boolean isMicOff, String micORnot, String speaker) {
            if (!micORnot.equals("")) {
                if (micORnot.equals("mic")) {
                    if (isMicOff == true)
                        bigViews.setImageViewResource(R.id.status_bar_next, (R.drawable.noti_call_unmute));
                    else if (isMicOff == false)
                        bigViews.setImageViewResource(R.id.status_bar_next, (R.drawable.noti_call_mute));
                }
            }

            if (micORnot.equals("mic")) {
                if (isMicOff == true)
                    views.setImageViewResource(R.id.status_bar_next, (R.drawable.noti_call_unmute));
                else if (isMicOff == false)
                    views.setImageViewResource(R.id.status_bar_next, (R.drawable.noti_call_mute));
            }
            if (!speaker.equals("")) {
                if (speaker.equals("speaker")) {
                    if (isMicOff == true)
                        bigViews.setImageViewResource(R.id.btnSpeackOff, (R.drawable.ic_action_volume_muted));
                    else if (isMicOff == false)
                        bigViews.setImageViewResource(R.id.btnSpeackOff, (R.drawable.ic_action_volume_on));
                }
            }
            if (speaker.equals("speaker")) {
                if (isMicOff == true)
                    views.setImageViewResource(R.id.btnSpeackOff, (R.drawable.ic_action_volume_muted));
                else if (isMicOff == false)
                    views.setImageViewResource(R.id.btnSpeackOff, (R.drawable.ic_action_volume_on));

            }


            Intent notificationIntent = new Intent(this, PhoneCallPageActivity.class);
            notificationIntent.setAction("com.garlerex.customnotification.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // All these pending intents use request code 0, but each carries a different action,
            // so the system keeps them as separate intents.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Intent actionSpeakOff = new Intent(this, CallNotificationService.class);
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

            // Clicks are attached to both layouts so the controls work whether the notification is
            // collapsed or expanded.
            bigViews.setOnClickPendingIntent(R.id.btnSpeackOff, aactionSpeakOff);
            views.setOnClickPendingIntent(R.id.btnSpeackOff, aactionSpeakOff);
            bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
            views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

            bigViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
            views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

            bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
            views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

            bigViews.setTextViewText(R.id.status_bar_track_name, "");
            views.setTextViewText(R.id.status_bar_track_name, "");

            bigViews.setTextViewText(R.id.status_bar_artist_name, caller_name);
            views.setTextViewText(R.id.status_bar_artist_name, caller_name);

            bigViews.setTextViewText(R.id.status_bar_album_name, getResources().getString(R.string.on_going_call));
            views.setTextViewText(R.id.status_bar_album_name, getResources().getString(R.string.on_going_call));
            // The notification object is built only on API 16 and later, where the expanded layout
            // is also supported.
            if (Build.VERSION.SDK_INT >= 16)
                status = new Notification.Builder(this).build();
            status.contentView = views;

            if (Build.VERSION.SDK_INT >= 16)
                status.bigContentView = bigViews;
            status.flags =  Notification.FLAG_AUTO_CANCEL;
            status.icon = R.drawable.status_logo;
            status.contentIntent = pendingIntent;
            // This second assignment replaces the content intent set above, so tapping the
            // notification body reopens NewCaliing, reusing the existing instance if it is already
            // on top.
            PendingIntent i = PendingIntent.getActivity(getApplicationContext(),0, new Intent(getApplicationContext(), NewCaliing.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
            status.contentIntent = i;
            // Each call reposts under the same id, replacing the shown notification, which is how
            // the icon changes from the toggles appear.
            startForeground(AppUtility.NOTIFICATION_ID.FOREGROUND_SERVICE,
                    status);
        }
    }  }
