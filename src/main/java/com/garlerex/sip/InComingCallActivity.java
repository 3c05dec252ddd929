/*
 * Drives the screen for an incoming SIP call: it rings and vibrates, lets the user answer or
 * reject, and after answering shows a running call timer with mute and loudspeaker toggles. It
 * reaches the call engine only through broadcasts. It sends receive, reject, end, mic-off and
 * loudspeaker actions, and it listens for closed-call and connected-call actions that stop the
 * ringing or finish the screen. Static fields are shared with the nested CallNotificationService:
 * the two RemoteViews, the receiver, the timer, the proximity wake lock, the toggle flags and the
 * activity itself as staticContext. That service posts an ongoing-call notification whose buttons
 * repeat the hang-up, mute and speaker actions. onCreate must run before the service or the static
 * helpers are used, since they read those static fields.
 */
package com.garlerex.sip;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;
import com.garlerex.MyApplication;
import com.garlerex.ProfileActivity;
import com.garlerex.R;
import com.garlerex.SipService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Thread,Timer and Timertask
 * ===========================
 * A thread is a concurrent unit of execution. It has its own call stack for
 * methods being invoked, their arguments and local variables. Each application
 * has at least one thread - or several, if you count system threads like the
 * garbage collector and object finalizer. A Java thread really is a thread of
 * the underlying OS (at least in all JVMs you are likely to encounter).
 * Therefore you can get multiple threads in the same application to run in
 * parallel on multiple CPUs on multi-CPU machines.
 * 
 * A Timer is a utility class for executing TimerTask's after a given delay, or
 * repeatedly with a given delay between each execution. A Timer has a single
 * thread executing the tasks scheduled for that Timer. Thus, if the tasks
 * scheduled take too long to execute, the following tasks will see an execution
 * delay in their schedule. Therefore it is recommended to delegate longer
 * running operations to threads started by the TimerTask. That way the scheduled
 * execution times are more likely to be met. Being a single thread means only
 * one task can execute at a time, so in practice having a Timer with multiple
 * tasks scheduled in it is not recommended.
 * 
 * A TimerTask is a task which can be scheduled for execution by a Timer. The
 * TimerTask is really just a Runnable with a few extra methods related to its
 * schedule. You can execute it by a Thread, just like any other Runnable, if
 * you want. Delegating execution to Threads started from within the
 * TimerTask.run() implementation is also fully possible.
 * 
 */
public class InComingCallActivity extends Activity {

	/**
	 * Default ringtone started in resourceInit and stopped by the receiver when the call is closed
	 * or connected.
	 */
	Ringtone tone;

	ImageView btnRejec;
	ImageView btnAnswer;

	/**
	 * Runs the repeating pattern set in resourceInit until the receiver cancels it.
	 */
	Vibrator vibrator;

	/**
	 * Last formatted mm:ss elapsed time, written on the Timer thread and read on the UI thread.
	 */
	String hms="";

	/**
	 * Set once the call is answered so onResume knows to take the proximity wake lock again.
	 */
	private boolean isAnswered = false;
	String CallerName = "";
	/**
	 * Holds the ServiceName extra from the launching intent.
	 */
	String Service = "";
	PowerManager pm;
	/**
	 * Wake-lock level passed to newWakeLock in answer; this value is kept if the reflective read
	 * of PROXIMITY_SCREEN_OFF_WAKE_LOCK throws.
	 */
	private int field = 0x00000020;
	/**
	 * Proximity wake lock created in answer; static so stopService and the notification service
	 * can release it.
	 */
	public static PowerManager.WakeLock wakeLock;

	/**
	 * Expanded and collapsed notification layouts, built in onCreate and edited in place by
	 * CallNotificationService, so an icon change made by one showNotification call carries into
	 * the next one.
	 */
	public static RemoteViews bigViews;
	public static RemoteViews views;
	public static NotificationCompat.Builder note;
	/**
	 * The current activity instance; the static helpers and the notification service use it to
	 * start services, unregister the receiver and finish the screen.
	 */
	public static Context staticContext;
	/**
	 * Receiver created in subscriberListner, kept static so the notification's hang-up action can
	 * unregister it from outside the activity.
	 */
	public static BroadcastReceiver broadcastRceiver;
	public static PowerManager powerManager;
	/**
	 * Reset to false on each onCreate.
	 */
	public static boolean isReceiveResponse = false;
    /**
     * Set true when the notification service unregisters the receiver, so onDestroy does not
     * unregister it a second time, which would throw.
     */
    static boolean isUnregistered= false;
    /**
     * Uptime in milliseconds when the call was answered; each timer tick measures from here.
     */
    private long startTime = 0L;
	/**
	 * Ticks once per second after answering; cancelled on disconnect, in onDestroy and by the
	 * notification's hang-up button.
	 */
	public static Timer timer;
	/**
	 * Current mute and loudspeaker states, flipped both by the on-screen buttons and by the
	 * notification buttons so the two views agree.
	 */
	public static boolean isLoudSpeaker = false, isMicOff = false;
	/**
	 * Elapsed time last shown on screen, public so other classes can read the running call time.
	 */
	public static String timerValue = "00:00";
	public static ImageView btnLoudSpeaker, btnMicOff;
	TextView timerTex;
    long timeInMilliseconds = 0L;
    /**
     * Stays 0 in this class, so updatedTime equals the time since answering.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 4433;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The notification layouts and staticContext are set first because
            // CallNotificationService reads them.
            bigViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
            views = new RemoteViews(getPackageName(), R.layout.notification_view);
            staticContext = this;
            isReceiveResponse = false;
            setContentView(R.layout.incoming_call);
            CallerName = AppUtility.callerNameSIP;

            // onDestroy clears the caller name, so an empty name means no incoming call is
            // pending. The user is then sent to the main tabs in a fresh task and this screen
            // closes.
            if (CallerName.equals("")) {
                Intent mIntent = new Intent(this, ActionBarTabActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mIntent);

                finish();
            } else {
                //Android 6.0 permission
                if (Build.VERSION.SDK_INT >= 23) {
                    // On API 23 and above, ringing starts here only when RECORD_AUDIO is already
                    // granted; otherwise onRequestPermissionsResult starts it after the system
                    // dialog.
                    if (checkAndRequestPermissions()){
                        resourceInit();
                    }
                } else {
                    resourceInit();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
	}

    //Request call back for android version 6.0 or above mic and phone
    // permission
    private boolean checkAndRequestPermissions() {
        // Returns true when RECORD_AUDIO is already granted; otherwise it requests it and returns
        // false, and the answer comes back in onRequestPermissionsResult.
        int permissionRecordAudio = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.RECORD_AUDIO);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray
                            (new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);

            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // The map starts with RECORD_AUDIO marked granted and is then overwritten by the
                // real results. An empty grantResults, as when the request is interrupted, changes
                // nothing and starts no ringing.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(android.Manifest.permission.RECORD_AUDIO,
                        PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(android.Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        resourceInit();
                    } else {
                        // If the system would still show a rationale, the denial just closes the
                        // screen. If it would not, as after the user chose not to be asked again,
                        // a dialog offers the app's settings page instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale
                                (this, android.Manifest.permission.RECORD_AUDIO)) {
                            finish();
                        } else {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Permission Denied");
                            builder.setMessage(getResources()
                                    .getString(R.string.mic_phone_permission_string));
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Open the specific App Info page:
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    // Request code 100 is matched in onActivityResult, which
                                    // checks the permission again on return.
                                    startActivityForResult(intent, 100);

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
            break;
        }
    }

    //To handle Permission settings activity's return call back
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both results from the settings page are handled the same way; if the permission is still
        // missing, checkAndRequestPermissions asks again and the flow restarts.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (checkAndRequestPermissions()) {
                    resourceInit();
                }
            }
            if (resultCode == RESULT_CANCELED) {
                if (checkAndRequestPermissions()) {
                    resourceInit();
                }
            }
        }

    }

    //Resource intializing
    private void resourceInit() {
        try {
            Intent intent = getIntent();
            // Marks the app as on a call; onDestroy and the notification hang-up clear it once the
            // receiver is unregistered.
            AppUtility.isOnCall = true;

            Tracker t = ((MyApplication) getApplication())
                    .getTracker(MyApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Category : Activity")
                    .setAction("Action : onCreate")
                    .setLabel("Label : InComingCallActivity, ActionBarActivity, onCreate")
                    .build());

            // Loudspeaker and mic state are released before ringing starts.
            RaleaseLoud();
            Raleasemic();
            isLoudSpeaker = false;
            isMicOff = false;
            btnRejec = (ImageView) findViewById(R.id.image_reject_call);
            btnAnswer = (ImageView) findViewById(R.id.image_accept_call);

            Service = intent.getStringExtra("ServiceName");
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The receiver is registered before ringing starts so that a call closed by the other
            // side can end this screen.
            subscriberListner();

            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            boolean isScreenOn = pm.isScreenOn();

            // When the screen is off, a full wake lock turns it on and a partial lock keeps the
            // CPU running; each is released automatically after 10000 ms.
            if (isScreenOn == false) {

                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                wl.acquire(10000);
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                wl_cpu.acquire(10000);
            }

            tone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            tone.play();

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Values alternate off and on in milliseconds: 0 wait, 1000 on, 100 off, 2000 on, 100
            // off, 50 on, 5000 off. Repeat index 0 replays the pattern from its start until
            // vibrator.cancel.
            long[] pat = {0, 1000, 100, 2000, 100, 50, 5000}; // Generate the vibration pattern
            vibrator.vibrate(pat, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The window flags are added outside the try, so the screen still shows over the lock
        // screen even if the ringing setup threw.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);// dismiss the keyguard when the window is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );// window should be on the screen during the
        // course of the program
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );// show the window above the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );// turn the screen on when the window is shown
    }

    /**
     * Bound to the answer button. Swaps to the answered layout and broadcasts the receive-call
     * action with the caller. It also starts the one-second call timer and holds a proximity wake
     * lock, so the screen turns off while the phone is near the ear.
     */
    @SuppressWarnings("unchecked")
    public void answer(View v) {
        try {
            setContentView(R.layout.incoming_call_accepted);

            try {
                Class clazz = PowerManager.class;
                // Reads the constant by reflection; on any failure, field keeps its default value.
                field = clazz.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
                //0x00000020
            } catch (Throwable ignored) {
            }

            timerTex = (TextView) findViewById(R.id.call_time);
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(field, getLocalClassName());

            //Show Mic and speaker option
            btnMicOff = (ImageView) findViewById(R.id.image_mic);
            btnLoudSpeaker = (ImageView) findViewById(R.id.image_speaker);

            btnAnswer.setEnabled(false);

            Intent intentAnswerCall = new Intent();
            intentAnswerCall.setAction(AppUtility.ACTION_TYPE_RECEIVE_CALL);
            intentAnswerCall.putExtra(AppUtility.ACTION_MSG_CALL_FROM,
                    ProfileActivity.callTo);
            sendBroadcast(intentAnswerCall);
            // Set after the broadcast so onResume re-acquires the proximity lock only for an
            // answered call.
            isAnswered = true;

            try {
               //Timer

                startTime = SystemClock.uptimeMillis();

                timer = new Timer();
                MyTimerTask myTimerTask=new MyTimerTask();
                // First tick after 1000 ms, then every 1000 ms, on the Timer's own thread.
                timer.schedule(myTimerTask, 1000, 1000);

                // Wake locks are reference counted by default, so the held check keeps a second
                // acquire from needing a second release.
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            new CountDownTimer(3000, 3000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the reject button. Disabling it makes repeated taps send one broadcast; the screen
     * is not finished here but by the receiver when the closed-call action arrives.
     */
    public void rejected(View v) {

        try {
            btnRejec.setEnabled(false);
            Intent intentRejectCall = new Intent();
            intentRejectCall.setAction(AppUtility.ACTION_TYPE_REJECT_CALL);
            sendBroadcast(intentRejectCall);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips isMicOff and its icon, then broadcasts ACTION_SET_MICOFF; the broadcast carries no
     * extra holding the new state.
     */
    public void Micoff(View v) {

        try {

            if(isMicOff==false){
                btnMicOff.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_mic_muted));
                isMicOff = true;

            }else{
                btnMicOff.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_mic));
                isMicOff = false;
            }

            //For Mic Off Boolean => true = Mic off, false = Open Mic
            Intent IntentMicoff = new Intent();
            IntentMicoff.setAction(AppUtility.ACTION_SET_MICOFF);
            sendBroadcast(IntentMicoff);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips isLoudSpeaker and its icon, then broadcasts ACTION_SET_LOUDSPEAKER, again with no
     * extra holding the new state.
     */
    public void LoudSpeaker(View v) {

        try {

            if(isLoudSpeaker==false){
                btnLoudSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_volume_on));
                isLoudSpeaker = true;
            }else{
                btnLoudSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_volume_muted));
                isLoudSpeaker = false;
            }

            //For LoudSpeaker Boolean => true = LoudSpeaker off on, false = LoudSpeaker off
            Intent IntentLoudSpeaker = new Intent();
            IntentLoudSpeaker.setAction(AppUtility.ACTION_SET_LOUDSPEAKER);
            sendBroadcast(IntentLoudSpeaker);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both release broadcasts are sent from resourceInit so each new call starts with default
     * audio routing flags.
     */
    private void RaleaseLoud() {
        //For release loudspeker
        Intent intentLoudSpeaker = new Intent();
        intentLoudSpeaker.setAction(AppUtility.ACTION_RaleaseLoud);
        sendBroadcast(intentLoudSpeaker);
    }

    private void Raleasemic() {
        //For release mic
        Intent intentLoudSpeaker = new Intent();
        intentLoudSpeaker.setAction(AppUtility.ACTION_RaleaseMic);
        sendBroadcast(intentLoudSpeaker);
    }

    /**
     * Registers one receiver for two actions. Closed-call stops ringing and finishes the screen.
     * Connected-call swaps the answer and reject buttons for the mic and speaker buttons and stops
     * ringing, while the screen stays open.
     */
    private void subscriberListner() {
        broadcastRceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String intentActionType = intent.getAction();
                if (intentActionType
                        .equalsIgnoreCase(AppUtility.ACTION_TYPE_CLOSED_CALL)) {

                    tone.stop();
                    vibrator.cancel();

                    finish();
                } else if (intentActionType
                        .equalsIgnoreCase(AppUtility.ACTION_TYPE_CONNECTED_CALL)) {

                    btnRejec.setVisibility(View.INVISIBLE);
                    btnAnswer.setVisibility(View.INVISIBLE);
                    btnMicOff.setVisibility(View.VISIBLE);
                    btnLoudSpeaker.setVisibility(View.VISIBLE);
                    tone.stop();
                    vibrator.cancel();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
        intentFilter.addAction(AppUtility.ACTION_TYPE_CONNECTED_CALL);

        // Reset so that onDestroy unregisters this new registration.
        isUnregistered = false;
        registerReceiver(broadcastRceiver, intentFilter);
    }

    /**
     * Bound to the hang-up button of the answered layout. Broadcasts end-call with the callee,
     * stops the timer and releases the proximity lock; the screen itself closes when the
     * closed-call broadcast arrives.
     */
    public void Disconnect(View v) {
        try {
            Intent intentEndCall = new Intent();
            intentEndCall.setAction(AppUtility.ACTION_TYPE_END_CALL);
            intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO,
                    ProfileActivity.callTo);

            sendBroadcast(intentEndCall);
            timer.cancel();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Placed outside the try so the lock is released even if the broadcast or the timer cancel
        // threw.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Returning to an answered call restores the ear-sensor screen-off behaviour, since
            // Disconnect or stopService may have released the lock.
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
    protected void onDestroy() {
        // Clearing the caller name means a later launch without a new caller goes straight to the
        // main tabs.
        AppUtility.callerNameSIP = "";
        super.onDestroy();
        AppUtility.isCallingIncoming = false;

        if (timer != null) {
            timer.cancel();
        }
        // The receiver is unregistered only if the notification hang-up has not already done so;
        // SipService is stopped only while its Registerd flag is set.
        if (broadcastRceiver != null) {
            if(!isUnregistered) {
                try {
                    if (SipService.Registerd) {
                        Intent intentService = new Intent(this,
                                SipService.class);
                        stopService(intentService);
                    }
                    unregisterReceiver(broadcastRceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppUtility.isOnCall = false;
        }

        try {
            // Removes the ongoing-call notification service, then releases the lock again if it is
            // still held.
            stopService();
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back is swallowed, so the call screen closes only through call actions.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared again in onDestroy and by the notification hang-up.
        AppUtility.isCallingIncoming = true;
    }

    /**
     * Starts CallNotificationService with the start-foreground action, which posts the
     * ongoing-call notification; it relies on staticContext having been set by onCreate.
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
     * Stops CallNotificationService through staticContext and releases the proximity lock if one
     * is held. The null check covers a call that was never answered, when no lock was created.
     */
    public static void stopService() {
        try {
            Intent serviceIntent = new Intent(staticContext,
                    CallNotificationService.class);
            serviceIntent.setAction("com.garlerex.customnotification.action.stopforeground");
            staticContext.stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Runs once per second on the Timer's thread and formats the time since answering as minutes
     * and seconds. It hands the text to the UI thread, since views may only be changed there.
     */
    class MyTimerTask extends TimerTask{
        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            // For example, 125000 ms gives 2 minutes minus 0 whole-hour minutes, and 125 minus 120
            // seconds, so "02:05". Hours are dropped, so 3725000 ms (1 h 2 min 5 s) also shows
            // "02:05".
            hms = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(updatedTime) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)),
                    TimeUnit.MILLISECONDS.toSeconds(updatedTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime))
            );

            System.out.println("Time = "+hms);


            runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        if (timerTex != null) {
                            // timerValue is kept in step with the text shown in timerTex.
                            timerValue = hms;
                        }

                        timerTex.setText(hms);
                    } catch (Exception e) {
                    }
                }
            });

        }

    }

    /**
     * Foreground service behind the ongoing-call notification. Each notification button sends an
     * intent back to this service with its own action. onStartCommand turns it into the same
     * broadcast the matching on-screen button sends, and it updates the shared static views and
     * flags.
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
                // A null intent arrives when the system restarts this sticky service after killing
                // it; with no action to run, the service stops and asks not to be restarted.
                if (intent == null) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                if (intent.getAction().equals("com.garlerex.customnotification.action.startforeground")) {
                    // "notMic" is not empty but is not "mic", so no icon changes and the
                    // notification is posted with its current icons.
                    showNotification(true, "notMic", "");
                } else if (intent.getAction().equals("com.garlerex.customnotification.action.prev")) {

                    try {
                        // Hang-up button: broadcasts end-call, clears the incoming-call state,
                        // removes the notification, and stops the timer and SipService. It then
                        // unregisters the activity's receiver and sets isUnregistered so onDestroy
                        // skips that step.
                        Intent intentEndCall = new Intent();
                        intentEndCall.setAction(AppUtility.ACTION_TYPE_END_CALL);
                        intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO,
                                ProfileActivity.callTo);

                        sendBroadcast(intentEndCall);

                        AppUtility.callerNameSIP = "";
                        AppUtility.isCallingIncoming = false;

                        InComingCallActivity.stopService();

                        timer.cancel();
                        if (SipService.Registerd) {
                            Intent intentService = new Intent(staticContext,
                                    SipService.class);
                            stopService(intentService);
                        }
                        if (broadcastRceiver != null) {
                            staticContext.unregisterReceiver(broadcastRceiver);
                            AppUtility.isOnCall = false;
                            isUnregistered=true;
                            // The receiver no longer gets CLOSED_CALL, so the call screen is closed here.
                            ((Activity) staticContext).finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (intent.getAction().equals("com.garlerex.customnotification.action.onoff")) {

                    try {

                        // The state before the toggle is passed on. With isLoudSpeaker false, the
                        // notification's speaker icon becomes volume_on and the flag then turns
                        // true. The on-screen icon changes too, through the shared static
                        // ImageView.
                        if (isLoudSpeaker == false) {
                            btnLoudSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_volume_on));
                            showNotification(isLoudSpeaker,"","speaker");
                            isLoudSpeaker = true;
                        } else {
                            btnLoudSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_volume_muted));
                            showNotification(isLoudSpeaker, "", "speaker");
                            isLoudSpeaker = false;
                        }

                        //For LoudSpeaker Boolean => true = LoudSpeaker off on, false = LoudSpeaker off
                        Intent IntentLoudSpeaker = new Intent();
                        IntentLoudSpeaker.setAction(AppUtility.ACTION_SET_LOUDSPEAKER);
                        sendBroadcast(IntentLoudSpeaker);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals("com.garlerex.customnotification.action.next")) {

                    try {
                        // The state before the toggle is passed here too. With isMicOff false,
                        // showNotification receives false and sets noti_call_mute, and then the
                        // flag turns true.
                        if (isMicOff == false) {
                            btnMicOff.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_mic_muted));
                            showNotification(isMicOff, "mic", "");
                            isMicOff = true;

                        } else {
                            btnMicOff.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_mic));
                            showNotification(isMicOff, "mic", "");
                            isMicOff = false;
                        }

                        //For Mic Off Boolean => true = Mic off, false = Open Mic
                        Intent IntentMicoff = new Intent();
                        IntentMicoff.setAction(AppUtility.ACTION_SET_MICOFF);
                        sendBroadcast(IntentMicoff);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals("com.garlerex.customnotification.action.stopforeground")) {
                    // Passing true also removes the notification before the service stops itself.
                    stopForeground(true);
                    stopSelf();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // START_STICKY lets the system restart the service after killing it; that restart
            // delivers the null intent handled above.
            return START_STICKY;
        }

        /**
         * The boolean is the state of whichever control is named: micORnot equal to "mic" picks
         * the mute icon, and speaker equal to "speaker" picks the speaker icon; either argument
         * can be empty to skip it. Both layouts get the same change, then all button intents and
         * texts are set again and the notification is posted.
         */
        private void showNotification(boolean isMicOff, String micORnot, String speaker) {

            if (!micORnot.equals("")) {
                if (micORnot.equals("mic")) {
                    if (isMicOff) {
                        bigViews.setImageViewResource(R.id.status_bar_next,
                                R.drawable.noti_call_unmute);
                    } else if (!isMicOff) {
                        bigViews.setImageViewResource(R.id.status_bar_next,
                                R.drawable.noti_call_mute);
                    }
                }
                if (micORnot.equals("mic")) {
                    if (isMicOff) {
                        views.setImageViewResource(R.id.status_bar_next,
                                R.drawable.noti_call_unmute);
                    } else if (!isMicOff) {
                        views.setImageViewResource(R.id.status_bar_next,
                                R.drawable.noti_call_mute);
                    }
                }
            }

            // Here the first parameter carries the loudspeaker state: true shows volume_muted and
            // false shows volume_on.
            if (!speaker.equals("")) {
                if (speaker.equals("speaker")) {
                    if (isMicOff) {
                        bigViews.setImageViewResource(R.id.btnSpeackOff,
                                R.drawable.ic_action_volume_muted);
                    } else if (!isMicOff) {
                        bigViews.setImageViewResource(R.id.btnSpeackOff,
                                R.drawable.ic_action_volume_on);
                    }
                }
                if (speaker.equals("speaker")) {
                    if (isMicOff) {
                        views.setImageViewResource(R.id.btnSpeackOff,
                                R.drawable.ic_action_volume_muted);
                    } else if (!isMicOff) {
                        views.setImageViewResource(R.id.btnSpeackOff,
                                R.drawable.ic_action_volume_on);
                    }
                }
            }

            Intent notificationIntent = new Intent(this, InComingCallActivity.class);
            notificationIntent.setAction("com.garlerex.customnotification.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Every PendingIntent uses request code 0, but each differs in target class or action,
            // so the system keeps them apart instead of reusing one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Intent previousIntent = new Intent(this, CallNotificationService.class);
            previousIntent.setAction("com.garlerex.customnotification.action.prev");
            PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                    previousIntent, 0);

            Intent actionSpeakOff = new Intent(this, CallNotificationService.class);
            actionSpeakOff.setAction("com.garlerex.customnotification.action.onoff");
            PendingIntent aactionSpeakOff = PendingIntent.getService(this, 0,
                    actionSpeakOff, 0);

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

            // The caller name is read from AppUtility on each call, so it is empty once the
            // hang-up path or onDestroy has cleared it.
            bigViews.setTextViewText(R.id.status_bar_artist_name, AppUtility.callerNameSIP);
            views.setTextViewText(R.id.status_bar_artist_name, AppUtility.callerNameSIP);

            bigViews.setTextViewText(R.id.status_bar_album_name, getResources().getString(R.string.on_going_call));
            views.setTextViewText(R.id.status_bar_album_name, getResources().getString(R.string.on_going_call));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                status = new Notification.Builder(this).build();
            }

            status.contentView = views;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                status.bigContentView = bigViews;
            }

            status.flags = Notification.FLAG_AUTO_CANCEL;
            status.icon = R.drawable.status_logo;
            status.contentIntent = pendingIntent;

            // This content intent replaces the one assigned just above, so tapping the
            // notification brings back the call screen with FLAG_ACTIVITY_SINGLE_TOP.
            PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(getApplicationContext(), InComingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            status.contentIntent = i;

            // Id 101 is fixed, so each call replaces the same notification rather than adding
            // another.
            startForeground(101, status);
        }
    }
}
