/*
 * Runs the incoming-call screen and the ongoing-call notification that mirrors it. onCreate sends
 * the user to ActionBarTabActivity when AppUtility.callerNameSIP is empty. Otherwise, once
 * microphone permission is granted, resourceInit registers a receiver for closed and connected
 * call broadcasts and starts ringing or vibrating. Answering swaps to the in-call layout,
 * broadcasts the receive action, starts a one-second mm:ss timer and holds a wake lock. The mic,
 * speaker and end-call buttons only send broadcasts and flip static flags, which the nested
 * CallNotificationService also reads and flips through its notification buttons. Static fields
 * such as staticContext, timer, wakeLock and the RemoteViews carry state between the activity, its
 * static methods and the service.
 */
package com.garlerex;

import android.Manifest;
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
import android.media.AudioManager;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Much of the call state is held in static fields so that DisconnectonFail, send, stopService and
 * CallNotificationService can reach the current screen through staticContext; each new onCreate or
 * answer overwrites them.
 */
public class PhoneCallPageActivity extends Activity {
	/**
	 * Holds the 3.5 second countdown started by DisconnectonFail, so that its own onFinish can
	 * cancel it.
	 */
	static CountDownTimer timer_show_hide_message = null;
	/**
	 * Set only by answer; onResume uses it so the proximity wake lock is taken again only after
	 * the call has been picked up.
	 */
	private boolean isAnswered = false;
	TextView startcaller_name;
	Ringtone tone;
	Vibrator vibrator;
	PowerManager pm;
	ImageView btnAnswer, btnRejec;
	public static BroadcastReceiver broadcastRceiver;
	/**
	 * The service's prev action sets this to true after it unregisters the receiver, and onDestroy
	 * then skips its own unregister, since unregistering a receiver twice throws
	 * IllegalArgumentException.
	 */
	static boolean isUnregistered = false;
	/**
	 * Toggled by Micoff, LoudSpeaker and the notification's next and onoff actions; onDestroy
	 * resets both to false for the next call.
	 */
	public static boolean isLoudSpeaker = false, isMicOff = false;
	public static ImageView btnLoudSpeaker, btnMicOff;
	String Service = "", CallerName = "";
	public static Context staticContext;
	/**
	 * Wake lock level passed to newWakeLock in answer; answer overwrites it through reflection
	 * with PowerManager's PROXIMITY_SCREEN_OFF_WAKE_LOCK, and keeps this starting value if that
	 * lookup throws.
	 */
	private int field = 0x00000020;
	public static PowerManager powerManager;
	public static PowerManager.WakeLock wakeLock;
	static TextView timerTex, callerNameTV;
	/**
	 * Last mm:ss text written by MyTimerTask; it starts at "00:00".
	 */
	public static String timerValue = "00:00";
	String hms = "";
	/**
	 * Uptime in milliseconds at the moment answer starts the call timer.
	 */
	private long startTime = 0L;
	/**
	 * Static so that Disconnect, DisconnectonFail, onDestroy and the service's prev action can all
	 * cancel the running call timer.
	 */
	public static Timer timer;
	/**
	 * In the shown code timeSwapBuff stays 0, so updatedTime equals the time elapsed since answer.
	 */
	long timeInMilliseconds = 0L, timeSwapBuff = 0L, updatedTime = 0L;
	/**
	 * Request code checked in onRequestPermissionsResult to recognise the microphone request.
	 */
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 4433;
	public static boolean isReceiveResponse = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The RemoteViews are built before anything else, so the static views and bigViews
			// exist when showNotification later edits them; each onCreate replaces the previous
			// pair.
			bigViews = new RemoteViews(getPackageName(),
					R.layout.status_bar_expanded);
			views = new RemoteViews(getPackageName(),
					R.layout.notification_view);
			// Every static method and the nested service use this Context, so it must be set
			// before send or stopService runs.
			staticContext = this;
			isReceiveResponse = false;
			setContentView(R.layout.incoming_call);
			((LinearLayout) findViewById(R.id.layout_backbutton))
					.setVisibility(View.INVISIBLE);
			CallerName = AppUtility.callerNameSIP;
			// An empty caller name means there is no pending call. The app's main tab screen is
			// then started in a fresh, cleared task and this screen finishes without ringing.
			if (CallerName.equals("")) {
				Intent mIntent = new Intent(PhoneCallPageActivity.this,
						ActionBarTabActivity.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(mIntent);
				finish();
			} else {
				// From API 23, RECORD_AUDIO is a runtime permission. When it is missing, the
				// request is asynchronous and resourceInit runs later from
				// onRequestPermissionsResult or onActivityResult instead of here.
				if (Build.VERSION.SDK_INT >= 23) {
					if (checkAndRequestPermissions()) {
						resourceInit();
					}
				} else {
					resourceInit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when RECORD_AUDIO is already granted. Otherwise it starts the system
	 * request and returns false, and the answer arrives in onRequestPermissionsResult with
	 * REQUEST_ID_MULTIPLE_PERMISSIONS.
	 */
	private boolean checkAndRequestPermissions() {
		int permissionRecordAudio = ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this,
					listPermissionsNeeded.toArray(new String[listPermissionsNeeded
							.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		switch (requestCode) {
		case REQUEST_ID_MULTIPLE_PERMISSIONS: {

			// The map starts with RECORD_AUDIO marked as granted and is then overwritten from the
			// returned arrays, so the check below reads the real result whenever the system
			// reports it.
			Map<String, Integer> perms = new HashMap<>();

			perms.put(Manifest.permission.RECORD_AUDIO,
					PackageManager.PERMISSION_GRANTED);
			// An empty grantResults array means the request was cancelled; in that case nothing
			// happens and the screen stays without ringing or a receiver.
			if (grantResults.length > 0) {
				for (int i = 0; i < permissions.length; i++) {
					perms.put(permissions[i], grantResults[i]);
				}
				if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
					resourceInit();
				} else {
					// A true rationale flag means the user denied the request without choosing
					// never to be asked again, and the screen simply closes. A false flag after a
					// denial leads to a dialog that offers the app's system settings page.
					if (ActivityCompat
							.shouldShowRequestPermissionRationale(
									PhoneCallPageActivity.this,
									Manifest.permission.RECORD_AUDIO)) {
						finish();
					} else {
						String message = getResources().getString(
								R.string.mic_phone_permission_string);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PhoneCallPageActivity.this);
						builder.setTitle("Permission Denied");
						builder.setMessage(message);
						builder.setPositiveButton("YES",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										Intent intent = new Intent();
										intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package",
												getPackageName(), null);
										intent.setData(uri);
										// Request code 100 is what onActivityResult matches when
										// the user comes back from the settings page.
										startActivityForResult(intent, 100);
										dialog.dismiss();
									}
								});
						builder.setNegativeButton("NO",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Both result codes run the same recheck, so the outcome depends only on the current
		// permission state and not on how the settings page returned. A permission that is still
		// missing triggers a fresh request.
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

	/**
	 * Prepares the ringing state after the permission check. It marks the app as on a call, logs
	 * an analytics event, sends the speaker-release broadcast, registers the call receiver, shows
	 * the caller name, and then rings and/or vibrates according to the ringer mode.
	 */
	private void resourceInit() {
		try {
			Intent intent = getIntent();
			// This flag is cleared again by onDestroy or by the notification's prev action.
			AppUtility.isOnCall = true;
			Tracker t = ((MyApplication) this.getApplication())
					.getTracker(MyApplication.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Category : Activity")
					.setAction("Action : onCreate")
					.setLabel(
							"Label : PhoneCallPageActivity"
									+ ", ActionBarActivity" + ", onCreate")
					.build());
			// Sent before ringing starts, so any speaker state left over from an earlier call is
			// released.
			RaleaseLoud();
			btnRejec = (ImageView) findViewById(R.id.image_reject_call);
			btnAnswer = (ImageView) findViewById(R.id.image_accept_call);
			((TextView) findViewById(R.id.formultiactivities))
					.setText("Incoming Call");
			Service = intent.getStringExtra("ServiceName");
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The receiver is registered only from here, so it exists only once the permission has
			// been granted; onDestroy or the service's prev action unregisters it.
			subscriberListner();
			startcaller_name = (TextView) findViewById(R.id.caller_name);
			if (CallerName != null) {
				startcaller_name.setText(CallerName);
			}
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

			// Wake the screen and CPU briefly if the screen is off
			boolean isScreenOn = pm.isScreenOn();
			// Both wake locks come with a 10000 ms timeout, so they release themselves. The window
			// flags set at the end keep the screen on after that.
			if (!isScreenOn) {
				@SuppressWarnings("deprecation")
				PowerManager.WakeLock wl = pm
						.newWakeLock(
								PowerManager.FULL_WAKE_LOCK
										| PowerManager.ACQUIRE_CAUSES_WAKEUP
										| PowerManager.ON_AFTER_RELEASE,
								"MyLock");
				wl.acquire(10000);
				@SuppressWarnings("deprecation")
				PowerManager.WakeLock wlCpu = pm.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
				wlCpu.acquire(10000);
			}
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// In normal mode the default ringtone plays, and the phone also vibrates when the
			// system vibrate-when-ringing setting equals 1; a missing setting counts as off.
			// Silent mode does nothing, and vibrate mode only vibrates.
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				boolean vibrate = false;
				try {
					vibrate = Settings.System.getInt(getContentResolver(),
							Settings.System.VIBRATE_WHEN_RINGING) == 1;
				} catch (Settings.SettingNotFoundException e) {
				}
				if (vibrate) {
					tone = RingtoneManager.getRingtone(getApplicationContext(),
							notification);
					tone.play();
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// The pattern alternates 1000 ms wait and 1000 ms vibration. Repeat index 0
					// loops it from the start until vibrator.cancel runs in the receiver on a
					// closed or connected call.
					long[] pattern = { 1000, 1000, 1000, 1000, 1000 };
					vibrator.vibrate(pattern, 0);
				} else {
					tone = RingtoneManager.getRingtone(getApplicationContext(),
							notification);
					tone.play();
				}
			} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = { 1000, 1000, 1000, 1000, 1000 };
				vibrator.vibrate(pattern, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These flags are added outside the try block, so the screen still turns on and shows over
		// the lock screen even if the ringing setup threw.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * Switches to the in-call layout and looks up its views, including the statics that
	 * DisconnectonFail hides. It then creates the wake lock, broadcasts the receive-call action
	 * and starts the one-second call timer.
	 */
	public void answer(View v) {
		try {
			setContentView(R.layout.incoming_call_accepted);
			try {
				// The constant is read by reflection rather than referenced directly. Any failure
				// is swallowed and leaves field at its starting value.
				Field field1 = PowerManager.class
						.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
				field = field1.getInt(null);
			} catch (Throwable ignored) {
			}
			((LinearLayout) findViewById(R.id.layout_backbutton))
					.setVisibility(View.INVISIBLE);
			// These static views exist only after this layout is set, so DisconnectonFail works on
			// the views of an answered call.
			layout_call_buttons = (RelativeLayout) findViewById(R.id.layout_call_buttons);
			failed_call_layout = (RelativeLayout) findViewById(R.id.failed_call_layout);
			timerTex = (TextView) findViewById(R.id.call_time);
			callerNameTV = (TextView) findViewById(R.id.caller_name);
			mic_layout = (LinearLayout) findViewById(R.id.mic_layout);
			end_call_layout = (LinearLayout) findViewById(R.id.end_call_layout);
			speaker_layout = (LinearLayout) findViewById(R.id.speaker_layout);
			txtServicesName = (TextView) findViewById(R.id.txtServicesName);

			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The level in field must be resolved before this call, which is why the reflection
			// lookup comes first.
			wakeLock = powerManager.newWakeLock(field, getLocalClassName());
			btnMicOff = (ImageView) findViewById(R.id.image_mic);
			btnLoudSpeaker = (ImageView) findViewById(R.id.image_speaker);
			btnAnswer.setEnabled(false);
			Intent intentAnswerCall = new Intent();
			intentAnswerCall.setAction(AppUtility.ACTION_TYPE_RECEIVE_CALL);
			intentAnswerCall.putExtra(AppUtility.ACTION_MSG_CALL_FROM,
					ProfileActivity.callTo);
			// The broadcast carries ProfileActivity.callTo under the ACTION_MSG_CALL_FROM key.
			sendBroadcast(intentAnswerCall);
			((TextView) findViewById(R.id.formultiactivities))
					.setText("Incoming Call");

			callerNameTV.setText(CallerName);
			isAnswered = true;
			try {
				// Elapsed time is measured from this point. The first tick comes after 1000 ms and
				// then every 1000 ms, on the Timer's own background thread.
				startTime = SystemClock.uptimeMillis();
				timer = new Timer();
				MyTimerTask myTimerTask = new MyTimerTask();
				timer.schedule(myTimerTask, 1000, 1000);
				// Wake locks are reference counted by default, and onResume also acquires this
				// one, so the isHeld check keeps the count at one and a single release frees it.
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			new CountDownTimer(3000, 3000) {
				public void onTick(long millisUntilFinished) {

				}

				public void onFinish() {
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flips isMicOff, swaps the mic icon to match, and sends ACTION_SET_MICOFF. The broadcast
	 * carries no extras, so the new state exists only in the static flag.
	 */
	public void Micoff(View v) {
		try {
			if (!isMicOff) {
				btnMicOff.setImageDrawable(ContextCompat.getDrawable(
						PhoneCallPageActivity.staticContext,
						R.drawable.icon_mic_muted));
				isMicOff = true;
			} else {
				btnMicOff.setImageDrawable(ContextCompat.getDrawable(
						PhoneCallPageActivity.staticContext,
						R.drawable.icon_mic_unmuted));
				isMicOff = false;
			}
			Intent IntentMicoff = new Intent();
			IntentMicoff.setAction(AppUtility.ACTION_SET_MICOFF);
			sendBroadcast(IntentMicoff);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like Micoff: it flips isLoudSpeaker, swaps the speaker icon and sends
	 * ACTION_SET_LOUDSPEAKER with no extras.
	 */
	public void LoudSpeaker(View v) {
		try {
			if (!isLoudSpeaker) {
				btnLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(
						PhoneCallPageActivity.staticContext,
						R.drawable.icon_speaker_on));
				isLoudSpeaker = true;
			} else {
				btnLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(
						PhoneCallPageActivity.staticContext,
						R.drawable.icon_speaker_offf));
				isLoudSpeaker = false;
			}
			Intent IntentLoudSpeaker = new Intent();
			IntentLoudSpeaker.setAction(AppUtility.ACTION_SET_LOUDSPEAKER);
			sendBroadcast(IntentLoudSpeaker);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats the time since answer as minutes within the hour and seconds within the minute. For
	 * example, 3,725,000 ms gives 62 minutes minus 60, which is 2, and 3725 seconds minus 3720,
	 * which is 5, so the text is "02:05". Hours are dropped from the text.
	 */
	class MyTimerTask extends TimerTask {

		public void run() {

			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;
			hms = String.format(
					"%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(updatedTime)
							- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
									.toHours(updatedTime)),
					TimeUnit.MILLISECONDS.toSeconds(updatedTime)
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
									.toMinutes(updatedTime)));

			// Views may be changed only on the main thread, so the text update is posted there
			// from the Timer thread.
			PhoneCallPageActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (timerTex != null) {
							timerValue = hms;
						}
						timerTex.setText(hms);
					} catch (Exception exc) {
					}

				}
			});

		}
	}

	public static RelativeLayout layout_call_buttons, failed_call_layout;
	public static LinearLayout mic_layout, end_call_layout, speaker_layout;
	public static TextView txtServicesName;

	/**
	 * Sends the speaker-release action with no extras.
	 */
	private void RaleaseLoud() {

		Intent intentLoudSpeaker = new Intent();
		intentLoudSpeaker.setAction(AppUtility.ACTION_RaleaseLoud);
		sendBroadcast(intentLoudSpeaker);
	}

	/**
	 * Sends the mic-release action with no extras.
	 */
	private void Raleasemic() {

		Intent intentLoudSpeaker = new Intent();
		intentLoudSpeaker.setAction(AppUtility.ACTION_RaleaseMic);
		sendBroadcast(intentLoudSpeaker);
	}

	/**
	 * Builds and registers the receiver that ends or advances the ringing screen. CLOSED_CALL
	 * stops the tone and vibration and finishes the activity. CONNECTED_CALL hides the answer and
	 * reject buttons, shows the mic and speaker buttons, and stops the tone and vibration. Actions
	 * are compared without regard to case.
	 */
	private void subscriberListner() {
		broadcastRceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String intentActionType = intent.getAction(); // This is how you
																// get
																// the action
																// from the
																// intent
				if (intentActionType
						.equalsIgnoreCase(AppUtility.ACTION_TYPE_CLOSED_CALL)) {
					/**
					 * code to close current screen
					 */
					if (tone != null) {
						tone.stop();
					}
					if (vibrator != null) {
						vibrator.cancel();
					}
					finish();
				} else if (intentActionType
						.equalsIgnoreCase(AppUtility.ACTION_TYPE_CONNECTED_CALL)) {
					btnRejec.setVisibility(View.INVISIBLE);
					btnAnswer.setVisibility(View.INVISIBLE);
					btnMicOff.setVisibility(View.VISIBLE);
					btnLoudSpeaker.setVisibility(View.VISIBLE);
					if (tone != null) {
						tone.stop();
					}
					if (vibrator != null) {
						vibrator.cancel();
					}
				}
			}
		};
		try {
			if (broadcastRceiver != null) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
				intentFilter.addAction(AppUtility.ACTION_TYPE_CONNECTED_CALL);
				// This is reset before registering, so that onDestroy unregisters the new receiver
				// even if an earlier call's service had set the flag.
				isUnregistered = false;
				registerReceiver(broadcastRceiver, intentFilter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only broadcasts the reject action. The screen stays open until a CLOSED_CALL broadcast
	 * reaches the receiver.
	 */
	public void rejected(View v) {
		try {
			Intent intentRejectCall = new Intent();
			intentRejectCall.setAction(AppUtility.ACTION_TYPE_REJECT_CALL);
			sendBroadcast(intentRejectCall);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Broadcasts the end-call action with ProfileActivity.callTo, stops the call timer and
	 * releases the proximity wake lock. Closing the screen is left to the CLOSED_CALL broadcast.
	 */
	public void Disconnect(View v) {
		try {

			Intent intentEndCall = new Intent();
			intentEndCall.setAction(AppUtility.ACTION_TYPE_END_CALL);
			intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO,
					ProfileActivity.callTo);
			sendBroadcast(intentEndCall);
			if (timer != null) {
				timer.cancel();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// wakeLock is created in answer, so this relies on the call having been answered first.
		if (wakeLock.isHeld())
			wakeLock.release();

	}

	/**
	 * Shows the failed-call state on the answered-call layout: it hides the call views, shows
	 * failed_call_layout and a toast. After 3500 ms it sends the same end-call broadcast as
	 * Disconnect, stops the timer and releases the wake lock.
	 */
	public static void DisconnectonFail() {
		callerNameTV.setVisibility(View.INVISIBLE);
		timerTex.setVisibility(View.INVISIBLE);
		mic_layout.setVisibility(View.INVISIBLE);
		end_call_layout.setVisibility(View.INVISIBLE);
		speaker_layout.setVisibility(View.INVISIBLE);
		txtServicesName.setVisibility(View.INVISIBLE);
		layout_call_buttons.setVisibility(View.INVISIBLE);
		failed_call_layout.setVisibility(View.VISIBLE);
		Toast.makeText(PhoneCallPageActivity.staticContext, "Call dropped!",
				Toast.LENGTH_LONG).show();
		// With a 1 ms interval, onTick fires about every millisecond but does nothing; only
		// onFinish at 3500 ms matters.
		timer_show_hide_message = new CountDownTimer(3500, 1) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				try {
					Intent intentEndCall = new Intent();
					intentEndCall.setAction(AppUtility.ACTION_TYPE_END_CALL);
					intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO,
							ProfileActivity.callTo);
					staticContext.sendBroadcast(intentEndCall);
					if (timer != null) {
						timer.cancel();
					}
					timer_show_hide_message.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (wakeLock.isHeld())
					wakeLock.release();
			}
		}.start();
	}

	/**
	 * Only calls super, so getIntent keeps returning the intent that first created the screen.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Takes the proximity wake lock again when returning to an answered call; before answer,
	 * isAnswered is false and wakeLock is not read.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (isAnswered && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing callerNameSIP first means a later launch without a new caller name goes back to the
	 * tab screen. The toggles and the incoming flag are reset, the timer and notification service
	 * are stopped, and the receiver is unregistered unless the service already did it.
	 */
	@Override
	protected void onDestroy() {
		AppUtility.callerNameSIP = "";
		super.onDestroy();
		isLoudSpeaker = false;
		isMicOff = false;
		AppUtility.isCallingIncoming = false;
		if (timer != null) {
			timer.cancel();
		}
		try {
			stopService();
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (broadcastRceiver != null) {
			if (!isUnregistered) {
				try {
					// SipService is stopped only while its Registerd flag is set, and only on this
					// path where the receiver is still registered.
					if (SipService.Registerd) {
						Intent intentService = new Intent(PhoneCallPageActivity.this, SipService.class);
						stopService(intentService);
					}
					unregisterReceiver(broadcastRceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (AppUtility.isOnCall) {
				AppUtility.isOnCall = false;
			}
		}
	}

	/**
	 * Left empty so that Back cannot close the call screen; it closes through the call broadcasts
	 * or the notification.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * onDestroy and the notification's prev action clear this flag again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AppUtility.isCallingIncoming = true;
	}

	/**
	 * Collapsed and expanded notification layouts. onCreate builds them and showNotification edits
	 * and reuses them for every update.
	 */
	public static RemoteViews views;
	public static RemoteViews bigViews;
	public static NotificationCompat.Builder note;

	/**
	 * Starts CallNotificationService with the startforeground action, which makes it post the call
	 * notification; staticContext must already be set.
	 */
	public static void send(String msg) {
		try {
			Intent serviceIntent = new Intent(staticContext,
					CallNotificationService.class);
			serviceIntent
					.setAction("com.garlerex.customnotification.action.startforeground");
			staticContext.startService(serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * stopService ends the service directly, and onStartCommand does not run for this intent. It
	 * also releases the proximity wake lock if it is held.
	 */
	public static void stopService() {
		try {
			Intent serviceIntent = new Intent(staticContext,
					CallNotificationService.class);
			serviceIntent
					.setAction("com.garlerex.customnotification.action.stopforeground");
			staticContext.stopService(serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	/**
	 * A nested static service that has no state of its own apart from the last Notification. It
	 * reads and changes the activity's static flags, views and timer, so it expects a live
	 * PhoneCallPageActivity behind staticContext.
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

		/**
		 * Dispatches on the intent action. startforeground posts the notification, prev ends the
		 * call, onoff toggles the speaker, next toggles the mic, and stopforeground removes the
		 * notification and stops the service.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			try {
				// With START_STICKY, the system may restart the service with a null intent. It
				// then has no call to show, so it stops.
				if (intent == null) {
					stopSelf();
					return START_NOT_STICKY;
				}
				if (intent.getAction().equals(
						"com.garlerex.customnotification.action.startforeground")) {
					// "notMic" and an empty speaker argument match neither icon branch in
					// showNotification, so the first post uses the layouts' own icons.
					showNotification(true, "notMic", "");
				} else if (intent.getAction().equals(
						"com.garlerex.customnotification.action.prev")) {
					// Ends the call from the notification. It broadcasts end-call, clears the
					// caller name and incoming flag, stops this service and the timer, stops
					// SipService if registered, and unregisters the screen's receiver.
					try {
						Intent intentEndCall = new Intent();
						intentEndCall
								.setAction(AppUtility.ACTION_TYPE_END_CALL);
						intentEndCall.putExtra(AppUtility.ACTION_MSG_CALL_TO,
								ProfileActivity.callTo);
						sendBroadcast(intentEndCall);

						AppUtility.callerNameSIP = "";
						AppUtility.isCallingIncoming = false;
						PhoneCallPageActivity.stopService();
						if (timer != null) {
							timer.cancel();
						}
						if (SipService.Registerd) {
							Intent intentService = new Intent(staticContext, SipService.class);
							stopService(intentService);
						}
						if (broadcastRceiver != null) {
							staticContext.unregisterReceiver(broadcastRceiver);
							if (AppUtility.isOnCall) {
								AppUtility.isOnCall = false;
							}
							isUnregistered = true;
							// The receiver no longer gets CLOSED_CALL, so the call screen is closed here.
							((Activity) staticContext).finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (intent.getAction().equals(
						"com.garlerex.customnotification.action.onoff")) {
					try {
						// The old value is passed to showNotification before the flip. For
						// example, with the speaker off, false is passed, the notification shows
						// ic_action_volume_on, and the flag then becomes true.
						if (!isLoudSpeaker) {
							btnLoudSpeaker
									.setImageDrawable(ContextCompat
											.getDrawable(
													PhoneCallPageActivity.staticContext,
													R.drawable.icon_speaker_on));
							showNotification(isLoudSpeaker, "", "speaker");
							isLoudSpeaker = true;
						} else {
							btnLoudSpeaker
									.setImageDrawable(ContextCompat
											.getDrawable(
													PhoneCallPageActivity.staticContext,
													R.drawable.icon_speaker_offf));
							showNotification(isLoudSpeaker, "", "speaker");
							isLoudSpeaker = false;
						}
						Intent IntentLoudSpeaker = new Intent();
						IntentLoudSpeaker
								.setAction(AppUtility.ACTION_SET_LOUDSPEAKER);
						sendBroadcast(IntentLoudSpeaker);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (intent.getAction().equals(
						"com.garlerex.customnotification.action.next")) {
					try {
						// As with the speaker, the old value is passed. With the mic on, false is
						// passed, the notification shows noti_call_mute, and isMicOff then becomes
						// true.
						if (!isMicOff) {
							btnMicOff.setImageDrawable(ContextCompat
									.getDrawable(
											PhoneCallPageActivity.staticContext,
											R.drawable.icon_mic_muted));
							showNotification(isMicOff, "mic", "");
							isMicOff = true;
						} else {
							btnMicOff.setImageDrawable(ContextCompat
									.getDrawable(
											PhoneCallPageActivity.staticContext,
											R.drawable.icon_mic_unmuted));
							showNotification(isMicOff, "mic", "");
							isMicOff = false;
						}
						Intent IntentMicoff = new Intent();
						IntentMicoff.setAction(AppUtility.ACTION_SET_MICOFF);
						sendBroadcast(IntentMicoff);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (intent.getAction().equals(
						"com.garlerex.customnotification.action.stopforeground")) {
					// Passing true removes the notification as the service leaves the foreground.
					stopForeground(true);
					stopSelf();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// START_STICKY lets the system restart the service, which is why a null intent is
			// handled at the top.
			return START_STICKY;
		}

		/**
		 * Updates icons in both RemoteViews and wires their buttons, then posts them as the
		 * foreground notification. The isMicOff parameter shadows the static field and carries the
		 * speaker state when called with "speaker". micORnot set to "mic" changes the
		 * status_bar_next icon, and speaker set to "speaker" changes the btnSpeackOff icon.
		 */
		private void showNotification(boolean isMicOff, String micORnot,
				String speaker) {
			// Show contents in the ContentView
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

			// Create Pending Intents.
			Intent notificationIntent = new Intent(this,
					PhoneCallPageActivity.class);
			notificationIntent.setAction("com.garlerex.customnotification.action.main");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Every PendingIntent here uses request code 0 and flags 0. They stay distinct because
			// their intents have different actions or targets, which intent matching compares.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			Intent previousIntent = new Intent(this,
					CallNotificationService.class);
			previousIntent.setAction("com.garlerex.customnotification.action.prev");
			PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
					previousIntent, 0);

			Intent actionSpeakOff = new Intent(this,
					CallNotificationService.class);
			actionSpeakOff.setAction("com.garlerex.customnotification.action.onoff");
			PendingIntent aactionSpeakOff = PendingIntent.getService(this, 0,
					actionSpeakOff, 0);

			Intent nextIntent = new Intent(this, CallNotificationService.class);
			nextIntent.setAction("com.garlerex.customnotification.action.next");
			PendingIntent pnextIntent = PendingIntent.getService(this, 0,
					nextIntent, 0);

			Intent closeIntent = new Intent(this,
					CallNotificationService.class);
			closeIntent.setAction("com.garlerex.customnotification.action.stopforeground");
			PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
					closeIntent, 0);

			// Routes each notification button back to onStartCommand: btnSpeackOff to onoff,
			// status_bar_next to next, status_bar_prev to prev, and status_bar_collapse to
			// stopforeground.
			bigViews.setOnClickPendingIntent(R.id.btnSpeackOff,
					aactionSpeakOff);
			views.setOnClickPendingIntent(R.id.btnSpeackOff, aactionSpeakOff);

			bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
			views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

			bigViews.setOnClickPendingIntent(R.id.status_bar_prev,
					ppreviousIntent);
			views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

			bigViews.setOnClickPendingIntent(R.id.status_bar_collapse,
					pcloseIntent);
			views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

			// The caller name is read again on every update, so a cleared callerNameSIP shows up
			// on the next refresh.
			bigViews.setTextViewText(R.id.status_bar_artist_name,
					AppUtility.callerNameSIP);
			views.setTextViewText(R.id.status_bar_artist_name,
					AppUtility.callerNameSIP);

			bigViews.setTextViewText(R.id.status_bar_album_name, getResources()
					.getString(R.string.on_going_call));
			views.setTextViewText(R.id.status_bar_album_name, getResources()
					.getString(R.string.on_going_call));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				status = new Notification.Builder(this).build();
			}
			// The custom layouts are set directly on the Notification fields instead of through
			// the builder.
			status.contentView = views;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				status.bigContentView = bigViews;
			}
			status.flags = Notification.FLAG_AUTO_CANCEL;
			status.icon = R.drawable.status_logo;
			status.contentIntent = pendingIntent;
			// This second contentIntent replaces the one set just above, so tapping the
			// notification body opens the screen with FLAG_ACTIVITY_SINGLE_TOP.
			PendingIntent i = PendingIntent.getActivity(getApplicationContext(),
					0, new Intent(getApplicationContext(),
							PhoneCallPageActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			status.contentIntent = i;
			// The fixed id makes each call to showNotification replace the same foreground
			// notification rather than add another.
			startForeground(AppUtility.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
		}
	}
}
