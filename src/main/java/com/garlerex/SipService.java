/*
 * Runs a background Android service that owns one PortSipSdk instance, keeps a SIP account
 * registered and handles one call at a time, all driven by broadcast intents. onCreate registers a
 * receiver that maps app actions to dial, answer, end, reject, register, unregister, mute and
 * loudspeaker toggles, and maps connectivity and phone-state broadcasts to re-registration,
 * teardown, hold and unhold. Registration runs initialize_Sip, register_Server, online, then
 * setUserInfo, which builds the SDK session from AppUtility fields before registerServer is
 * called. As the SDK event listener, the class updates currentline from callbacks and reports
 * state back as broadcasts, holding a partial wake lock while registered.
 */
package com.garlerex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;

import java.util.Locale;
import java.util.Random;

public class SipService extends Service implements OnPortSIPEvent {

	/**
	 * Static so other classes can read it; set true only in onRegisterSuccess and false in offline
	 * and onRegisterFailure.
	 */
	public static boolean Registerd = false;
	/**
	 * Created lazily by setPowerLock and set back to null after release, so each later acquire
	 * works on a new lock object.
	 */
	private static PowerManager.WakeLock mWakeLock;
	private final String tag = "SipService";

	String LogPath = null;
	/**
	 * Passed as the transport argument to sdk.initialize.
	 */
	int transtype = 0;
	/**
	 * Null until initialize_Sip runs, and reset to null by offline, so each registration after
	 * going offline builds a new SDK instance; hold, unhold, DialNumber and the invite callbacks
	 * use it without a null check and assume a registration has happened.
	 */
	PortSipSdk sdk = null;
	/**
	 * Built in onCreate before the receiver is registered, because the connectivity branch calls
	 * it.
	 */
	InternetConnection conn;
	String statuString;
	String licenseKey = "YOUR_PORTSIP_LICENSE_KEY";
	Line[] lines = null;
	BroadcastReceiver broadcastRceiver;
	/**
	 * Counts consecutive registration retries made by the onRegisterFailure timer; reset on
	 * success or once the limit is reached.
	 */
	int TryAttempt = 0;
	int _CurrentlyLine = 0;
	/**
	 * Last value returned by online: 0, the setUserInfo error code, or the registerServer return
	 * code.
	 */
	public static int reusltOFSipToCheck;
	/**
	 * The mic and speaker flags are only flipped inside mute and loudSpeaker, so they track the
	 * SDK only as long as every toggle goes through those two methods.
	 */
	boolean isMicOff = false;
	boolean isLoudSpeaker = false;
	/**
	 * Set only by the connectivity broadcast; while false, a dial request is answered with a
	 * closed-call broadcast instead of a call.
	 */
	boolean networkisconnected = false;

	/**
	 * The single tracked call: null means idle, a new dial is ignored while it is set, and a
	 * second incoming invite is hung up.
	 */
	Session currentline = null;
	/**
	 * Lock used only by onInviteIncoming, so the check-and-create of currentline happens as one
	 * step there.
	 */
	Object object = new Object();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so callers reach the service only through the broadcast
		// actions.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);
		Log.i(tag, "Initialize_Service");

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// something starts it again.
		return START_NOT_STICKY;
	}

	public SipService() {
		Log.i(tag, "Constructor");
	}

	/**
	 * Creates the SDK and attaches this class as its listener only when none exists, then
	 * registers; exceptions are logged and registration is simply not attempted.
	 */
	private void initialize_Sip() {
		try {
			Log.i(tag, "Initialize_Sip");
			if (sdk == null) {
				sdk = new PortSipSdk();
				Log.i(tag, "Initializ SDK");
				Log.i(tag, "Initialize_Sip");
				sdk.setOnPortSIPEvent(this);
			}
			register_Server();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the receiver that routes every control action, then registers it for the same actions
	 * listed in the filter below.
	 */
	private void subscriberListner() {
		broadcastRceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String intentActionType = intent.getAction();
				Log.i(tag, "On Receive Action " + intentActionType);
				if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_CALL)) {
					// Without a network the request is closed at once, so the calling UI gets the
					// same closed signal it would get after a failed call.
					if (networkisconnected) {
						String callTo = intent.getStringExtra(AppUtility.ACTION_MSG_CALL_TO);
						String OrderID = intent.getStringExtra("OrderID");
						DialNumber(callTo, OrderID);
						Log.i(tag, "Call to" + callTo);
					}
					else {
						Intent intentBroadCast = new Intent();
						intentBroadCast.setAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
						sendBroadcast(intentBroadCast);
						currentline = null;
					}
				} else if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_END_CALL)) {
					EndCall();
				} else if (intentActionType
						.equalsIgnoreCase(AppUtility.ACTION_TYPE_RECEIVE_CALL)) {
					AnswerCall();
				} else if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_REGISTER)) {
					initialize_Sip();
				} else if (intentActionType
						.equalsIgnoreCase(AppUtility.ACTION_TYPE_UNREGISTER)) {
					offline();
				}

				else if (intentActionType
						.equalsIgnoreCase(AppUtility.ACTION_TYPE_REJECT_CALL)) {
					RejectCall();
				}
				else if (intentActionType
						.equalsIgnoreCase(AppUtility.ACTION_GET_NOTIFICATION))
					{
					GetNotification();
				}

				else if (intentActionType
						.equalsIgnoreCase(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
					// A native call going off-hook puts the SIP call on hold and returning to idle
					// takes it off hold; ringing only logs.
					if (intent.getExtras().getString(TelephonyManager.EXTRA_STATE)
							.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
						Log.i(tag, "incoming");
					} else if (intent.getExtras().getString(TelephonyManager.EXTRA_STATE)
							.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						hold();
					} else if (intent.getExtras().getString(TelephonyManager.EXTRA_STATE)
							.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
						unhold();
					}
				} else if (intentActionType
						.equalsIgnoreCase(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {

					// On reconnect, registration restarts only when a user id and name are stored
					// or the boot flag is set; otherwise the service stays unregistered.
					if (conn.haveNetworkConnection()) {
						networkisconnected = true;
						if (!AppUtility.userid.equals("") && !AppUtility.User_Name.equals("")) {
							initialize_Sip();
						} else {
							if (AppUtility.IsBootListner) {
								initialize_Sip();
							}

						}
					} else {
						// On network loss the call is reported closed and dropped, the boot flag
						// cleared, and the SDK is torn down only if the app is loaded.
						Intent intentBroadCast = new Intent();
						intentBroadCast.setAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
						sendBroadcast(intentBroadCast);
						currentline = null;
						networkisconnected = false;
						AppUtility.IsBootListner = false;
						if (AppUtility.IsAppLoaded) {
							offline();
						}
					}

				} else if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_SET_MICOFF)) {
					mute();
				} else if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_SET_LOUDSPEAKER)) {
					loudSpeaker();
				} else if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_RaleaseLoud)) {
					RaleaseLoudSpeak();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppUtility.ACTION_TYPE_CALL);
		intentFilter.addAction(AppUtility.ACTION_TYPE_END_CALL);
		intentFilter.addAction(AppUtility.ACTION_TYPE_RECEIVE_CALL);
		intentFilter.addAction(AppUtility.ACTION_TYPE_REJECT_CALL);
		intentFilter.addAction(AppUtility.ACTION_TYPE_REGISTER);
		intentFilter.addAction(AppUtility.ACTION_TYPE_UNREGISTER);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(AppUtility.ACTION_GET_NOTIFICATION);
		intentFilter.addAction(AppUtility.ACTION_SET_MICOFF);
		intentFilter.addAction(AppUtility.ACTION_SET_LOUDSPEAKER);
		intentFilter.addAction(AppUtility.ACTION_RaleaseLoud);

		// From Android 13 the receiver is registered as not exported; on older versions a sender
		// must hold the package's SIP_CONTROL permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastRceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastRceiver, intentFilter, getPackageName() + ".permission.SIP_CONTROL", null);
		}
	}

	/**
	 * Reports unregistered and releases the wake lock before touching the SDK, then unregisters;
	 * the call manager is deleted only while a network is connected, but sdk is dropped either
	 * way, so the next register starts from a new instance.
	 */
	public void offline() {
		try {

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			Registerd = false;
			setPowerLock(false);
			Intent intentBroadCast = new Intent();
			intentBroadCast.setAction(AppUtility.ACTION_TYPE_UNREGISTERED);
			intentBroadCast.putExtra(AppUtility.ACTION_TYPE_REGISTER, "Failed");
			sendBroadcast(intentBroadCast);

			if (sdk != null) {
				sdk.unRegisterServer();
				if ((networkInfo != null) && networkInfo.isConnected()) {

					sdk.DeleteCallManager();
				}
				sdk = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hold() {
		if (currentline != null) {
			// A return of 0 is taken as success, matching how online treats setUserInfo results;
			// otherwise the session keeps its hold state.
			int rt = sdk.hold(currentline.getSessionId());
			if (rt == 0) {
				currentline.setHoldState(true);

			}
		}
	}

	private void unhold() {

		if (currentline != null) {
			// The hold state is cleared whatever unHold returns.
			int rt = sdk.unHold(currentline.getSessionId());
			if (rt != 0) {
				currentline.setHoldState(false);
			} else {
				currentline.setHoldState(false);
			}
		}
	}

	/**
	 * Each call flips the microphone between muted and unmuted, using isMicOff to decide the
	 * direction.
	 */
	private void mute() {
		if (sdk != null) {
			if (!isMicOff) {
				sdk.muteMicrophone(true);
				isMicOff = true;
			} else {
				sdk.muteMicrophone(false);
				isMicOff = false;

			}
		}
	}

	private void loudSpeaker() {
		if (sdk != null) {
			if (!isLoudSpeaker) {
				sdk.setLoudspeakerStatus(true);
				isLoudSpeaker = true;
			} else {
				sdk.setLoudspeakerStatus(false);
				isLoudSpeaker = false;
			}
		}
	}

	/**
	 * Forces the speaker off without changing isLoudSpeaker, so a later loudSpeaker toggle still
	 * acts on the old flag value.
	 */
	private void RaleaseLoudSpeak() {
		if (sdk != null) {
			sdk.setLoudspeakerStatus(false);
		}
	}

	private void RaleasMic() {
		if (sdk != null) {
			sdk.muteSession(currentline.getSessionId(), false, false, false, false);
		}
	}

	boolean setPortSipLisenceKey(String lisence) {
		try {
			sdk.setLicenseKey(lisence);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Registration is only requested when setUserInfo returns 0; the outcome then arrives later
	 * through onRegisterSuccess or onRegisterFailure, while a setup error is broadcast as an
	 * immediate unregistered failure.
	 */
	public int online() {
		Log.i(tag, "Online Method");
		int result = setUserInfo();
		try {
			Log.i(tag, "Online Method try");
			if (result == 0) {
				result = sdk.registerServer(120, 3);
				Log.i(tag, "Online Method ECoreErrorNone : 0");
			} else {
				Intent intentBroadCast = new Intent();
				Log.i(tag, "Online Method ECoreErrorNone Else 0");
				intentBroadCast.setAction(AppUtility.ACTION_TYPE_UNREGISTERED);
				intentBroadCast.putExtra(AppUtility.ACTION_TYPE_REGISTER, "Failed");
				sendBroadcast(intentBroadCast);
			}
		} catch (Exception e) {
			Log.i(tag, "Online Method exception" + e);
		}
		reusltOFSipToCheck = result;
		Log.i(tag, "Online Method result" + result);
		return result;
	}

	/**
	 * Returns -1 when credentials are missing or any step throws, the SDK error code when
	 * initialize or setUser fails, and 0 once codecs are set; the call manager is created, then
	 * the SDK initialized, licensed and given the user, in that order.
	 */
	public int setUserInfo() {

		try {
			MyApplication application = ((MyApplication) getApplication());

			application.readSharedPreference();

			Log.i(tag, "User Info");
			String Sip_username, user_first_name, Authtext, Sip_password, userdomain_text, Sip_server,
					Sip_port, Stunsrv_text, Stunport_text;
			// Defaults used when the port strings are empty; the STUN text is always empty here,
			// so istunport stays 5060.
			int istunport = 5060, isipsrvport = 5060;

			Random random = new Random();

			Environment.getExternalStorageDirectory();
			LogPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

			Network obj = new Network(getApplicationContext());
			String strLocalIP = obj.getLocalIP(false);

			// random local SIP port in 5060..9999
			int localPort = random.nextInt(4940) + 5060;
			Sip_username = AppUtility.Sip_username;
			Authtext = "";
			user_first_name = AppUtility.user_first_name;
			Sip_password = AppUtility.Sip_password;
			userdomain_text = "";
			Sip_server = AppUtility.Sip_server;
			Sip_port = AppUtility.Sip_port;
			Stunsrv_text = "";
			Stunport_text = "";
			if (Stunport_text != null && Stunport_text.length() > 0)
				istunport = Integer.valueOf(Stunport_text);
			// A non-numeric port makes Integer.valueOf throw, which the catch below turns into -1.
			if (Sip_port != null && Sip_port.length() > 0)
				isipsrvport = Integer.valueOf(Sip_port);
			// With no first name the SIP username is used as the display name.
			if (user_first_name == null || user_first_name.length() <= 0) {
				user_first_name = Sip_username;
			}
			// Checked before CreateCallManager, so an incomplete profile returns -1 without
			// creating the call manager.
			if (Sip_username == null || Sip_username.length() <= 0
					|| Sip_password == null || Sip_password.length() <= 0
					|| Sip_port == null || Sip_port.length() <= 0
					|| Sip_server == null || Sip_server.length() <= 0) {
				return -1;
			}
			sdk.CreateCallManager(getApplicationContext());
			sdk.setKeepAliveTime(30);

			// A non-zero result stops setup here, and online then broadcasts the failure.
			int result = sdk.initialize(transtype, -1, LogPath, 1, "ILead_V1_Android", 0, 0);
			if (result != 0) {
				statuString = "init Sdk Failed";
				Log.i("SDK Info", statuString);
				return result;
			}
			setPortSipLisenceKey(licenseKey);

			result = sdk.setUser(Sip_username, user_first_name, /* displayName */
			Authtext, Sip_password, strLocalIP, localPort, userdomain_text /* userDomain */
					, Sip_server, isipsrvport, Stunsrv_text, istunport, null, 5060);
			if (result != 0) {
				statuString = "setUser resource failed";
				Log.i("SDK Info", statuString);
				return result;
			}
			setAVArguments();

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		Log.i(tag, "User Info = 0");
		return 0;
	}

	/**
	 * The codec list is cleared first so repeated registrations do not stack duplicate codecs;
	 * DialNumber refuses to call if this leaves the list empty.
	 */
	void setAVArguments() {
		try {
			sdk.clearAudioCodec();

			// audio codec ids in preference order
			sdk.addAudioCodec(8);

			sdk.addAudioCodec(0);

			sdk.addAudioCodec(3);

			sdk.enableVAD(true);
			sdk.enableAEC(1);
			sdk.enableANS(0);
			sdk.enableAGC(1);
			sdk.enableCNG(true);
			sdk.setLoudspeakerStatus(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Thin wrapper; the online result is not used here.
	 */
	private void register_Server() {
		Log.i(tag, "register_Server");
		online();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		conn = new InternetConnection(getApplicationContext());
		subscriberListner();
		Log.i(tag, "Create");
	}

	@Override
	public void onDestroy() {
		Log.i(tag, "Destroy");
		if (broadcastRceiver != null) {
			unregisterReceiver(broadcastRceiver);
			broadcastRceiver = null;
			try {
				Intent intentService = new Intent(getApplicationContext(), SipService.class);
				getApplicationContext().stopService(intentService);
				if (AppUtility.isCallingActivityRunning && !AppUtility.isNewCallingServiceStoped) {
					NewCaliing.stopService();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		offline();
		setPowerLock(false);

		super.onDestroy();
	}

	/**
	 * Dials only when idle; the session is created before the codec check and cleared again if no
	 * codecs are set, and the two extension headers are added to the SDK before call so they go
	 * out with this invite.
	 */
	private void DialNumber(String number, String OrderID) {
		try {
			if (currentline == null) {
				currentline = new Session();

				if (sdk.isAudioCodecEmpty()) {
					Log.i(tag, "Audio Codec Issue");
					currentline = null;

				} else {
					sdk.addExtensionHeader("custom-language", Locale.getDefault().getLanguage());
					sdk.addExtensionHeader("OrderID", OrderID);

					long sessionId = sdk.call(number, true, false);
					currentline.setSessionId(sessionId);
					currentline.setSessionState(true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			currentline = null;
			Log.e("Error Dialing", String.valueOf(ex.getLocalizedMessage()));
		}
	}

	/**
	 * Relies on onInviteIncoming having set currentline; a session id of -1 leaves rt at -1, which
	 * takes the failure path, and a null currentline lands in the catch block, which does the same
	 * cleanup.
	 */
	private void AnswerCall() {
		try {
			currentline.setRecvCallState(false);
			int rt = -1;
			if (currentline.getSessionId() != -1)
				rt = sdk.answerCall(currentline.getSessionId(), false);
			if (rt == 0) {
				currentline.setSessionState(true);
			} else {
				currentline.reset();
				currentline = null;
				if (!AppUtility.isCallingActivityRunning && AppUtility.isCallingIncoming) {
					PhoneCallPageActivity.DisconnectonFail();
				}
			}
		} catch (Exception ex) {
			if (currentline != null) {
				currentline.reset();
				currentline = null;
			}
			if (!AppUtility.isCallingActivityRunning && AppUtility.isCallingIncoming) {
				PhoneCallPageActivity.DisconnectonFail();
			}
			ex.printStackTrace();
		}
	}

	/**
	 * Hangs up only a session whose state is true, meaning dialed or answered; the closed-call
	 * broadcast in finally is sent even when there was nothing to end.
	 */
	private void EndCall() {
		try {
			if (currentline != null && currentline.getSessionState()) {
				sdk.hangUp(currentline.getSessionId());
				currentline.reset();
				currentline = null;
				// Uses the toggle rather than setting the speaker directly, so isLoudSpeaker is
				// reset to false along with the device.
				if (isLoudSpeaker) {
					loudSpeaker();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			currentline = null;
		} finally {
			Intent intentBroadCast = new Intent();
			intentBroadCast.setAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
			sendBroadcast(intentBroadCast);
		}
	}

	private void GetNotification() {
		Intent intentIncomingCall = new Intent(getApplicationContext(),
				MainActivityDrawer.class);
		intentIncomingCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentIncomingCall);

	}

	/**
	 * Rejects the tracked session with SIP status 486, then clears it; the closed broadcast in
	 * finally is sent even with no session.
	 */
	private void RejectCall() {
		try {

			if (currentline != null) {

				sdk.rejectCall(currentline.getSessionId(), 486);
				Log.e("********Call Rejected ", "Using currentLine*********");

				currentline.reset();

				if (isLoudSpeaker)
					loudSpeaker();
				currentline = null;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			currentline = null;
		} finally {
			Intent intentBroadCast = new Intent();
			intentBroadCast.setAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
			sendBroadcast(intentBroadCast);

		}

	}

	public void setCurrentLine(Line line) {
	}

	public Line findLineBySessionId(long SessionId) {
		for (int i = 0; i < 1; i++) {
		}
		return null;
	}

	public Line findSessionByIndex(int index) {
		return null;

	}

	static Line findIdleLine() {
		for (int i = 0; i < 1; i++) {
		}
		return null;
	}

	/*************************************************************************
	 * PortSIP SDK callbacks
	 ************************************************************************/

	@Override
	public void onInviteIncoming(long sessionId,
			String callerDisplayName,
			String caller,
			String calleeDisplayName,
			String callee,
			String audioCodecs,
			String videoCodecs,
			boolean existsAudio,
			boolean existsVideo) {
		// Only one call is kept: with a session already tracked the new invite is hung up at once;
		// otherwise its id is stored and the incoming-call screen is opened with the caller's
		// display name.
		synchronized (object) {
			Log.i(tag, "Incoming");
			if (currentline == null) {
				currentline = new Session();
				currentline.setSessionId(sessionId);

			} else {
				try {
					sdk.hangUp(sessionId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			Intent intentIncomingCall = new Intent(getApplicationContext(), PhoneCallPageActivity.class);
			intentIncomingCall.putExtra("callerDisplayName", callerDisplayName);
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
			intentIncomingCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentIncomingCall);
		}
	}

	@Override
	public void onInviteTrying(long sessionId) {
		Intent startTimer = new Intent();
		startTimer.setAction(AppUtility.ACTION_TYPE_START_TIMER);
		sendBroadcast(startTimer);

	}

	@Override
	public void onInviteRinging(long sessionId,
			String statusText,
			int statusCode) {
		Log.i(tag, "Ringing");

		// Reapplies the speaker setting the user chose before the call connected.
		if (isLoudSpeaker) {
			sdk.setLoudspeakerStatus(true);
		}
	}

	@Override
	public void onInviteAnswered(long sessionId,
			String callerDisplayName,
			String caller,
			String calleeDisplayName,
			String callee,
			String audioCodecs,
			String videoCodecs,
			boolean existsAudio,
			boolean existsVideo) {
		// Replaces any existing session with a new one for this id, so fields set earlier on the
		// old object, such as hold state, are not carried over.
		currentline = new Session();
		currentline.setSessionId(sessionId);
		currentline.setSessionState(true);
		Intent intentBroadCast = new Intent();
		intentBroadCast.setAction(AppUtility.ACTION_TYPE_CONNECTED_CALL);
		sendBroadcast(intentBroadCast);
		Log.i(tag, "Answered");
	}

	@Override
	public void onInviteFailure(long sessionId,
			String reason, int code) {

		// Ignored when no session is tracked; a 486 reply also sets NewCaliing.isUserBusy before
		// the close is broadcast.
		if (currentline != null) {

			// 486 = Busy Here
			if (code == 486)
				NewCaliing.isUserBusy = true;
			Intent intentBroadCast = new Intent();
			intentBroadCast.setAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
			sendBroadcast(intentBroadCast);
			currentline = null;
		}

	}

	@Override
	public void onInviteUpdated(long sessionId,
			String audioCodecs,
			String videoCodecs,
			boolean existsAudio,
			boolean existsVideo) {

	}

	@Override
	public void onInviteConnected(long sessionId) {
		// Broadcasts connected again and reapplies the chosen speaker setting.
		Intent intentBroadCast = new Intent();
		intentBroadCast.setAction(AppUtility.ACTION_TYPE_CONNECTED_CALL);
		sendBroadcast(intentBroadCast);
		if (isLoudSpeaker) {
			sdk.setLoudspeakerStatus(true);
		}

	}

	@Override
	public void onInviteBeginingForward(String forwardTo) {
	}

	@Override
	public void onInviteClosed(long sessionId) {
		// The first broadcast covers a tracked session and the second covers a running calling
		// activity, so both can fire for one close.
		if (currentline != null) {
			Intent intentBroadCast = new Intent();
			intentBroadCast.setAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
			sendBroadcast(intentBroadCast);
			if (isLoudSpeaker) {
				loudSpeaker();
			}
			currentline.reset();
			currentline = null;
		}

		if (AppUtility.isCallingActivityRunning) {
			Intent intentBroadCast = new Intent();
			intentBroadCast.setAction(AppUtility.ACTION_TYPE_CLOSED_CALL);
			sendBroadcast(intentBroadCast);
			AppUtility.isCallingActivityRunning = false;
		}
		Log.i(tag, "Closed");
	}

	@Override
	public void onRemoteHold(long sessionId) {
	}

	@Override
	public void onRemoteUnHold(long sessionId,
			String audioCodecs,
			String videoCodecs,
			boolean existsAudio,
			boolean existsVideo) {
	}

	@Override
	public void onReceivedRefer(long sessionId, long referId, String to,
			String from, String referSipMessage) {

	}

	@Override
	public void onReferAccepted(long referId) {

	}

	@Override
	public void onReferRejected(long referId, String reason, int code) {

	}

	@Override
	public void onTransferTrying(long referId) {

	}

	@Override
	public void onTransferRinging(long referId) {

	}

	@Override
	public void onACTVTransferSuccess(long sessionId) {

	}

	@Override
	public void onACTVTransferFailure(long sessionId, String reason,
			int code) {

	}

	@Override
	public void onReceivedSignaling(long sessionId, String message) {

	}

	@Override
	public void onSendingSignaling(long sessionId, String message) {

	}

	@Override
	public void onWaitingVoiceMessage(String messageAccount,
			int urgentNewMessageCount,
			int urgentOldMessageCount,
			int newMessageCount,
			int oldMessageCount) {

	}

	@Override
	public void onWaitingFaxMessage(String messageAccount,
			int urgentNewMessageCount,
			int urgentOldMessageCount,
			int newMessageCount,
			int oldMessageCount) {

	}

	@Override
	public void onRecvDtmfTone(long sessionId, int tone) {

	}

	@Override
	public void onRecvOptions(String optionsMessage) {

	}

	@Override
	public void onRecvInfo(String infoMessage) {

	}

	@Override
	public void onPresenceRecvSubscribe(long subscribeId,
			String fromDisplayName, String from, String subject) {

	}

	@Override
	public void onPresenceOnline(String fromDisplayName, String from,
			String stateText) {

	}

	@Override
	public void onPresenceOffline(String fromDisplayName, String from) {

	}

	@Override
	public void onRecvMessage(long sessionId, String mimeType,
			String subMimeType, byte[] messageData, int messageDataLength) {

	}

	@Override
	public void onRecvOutOfDialogMessage(String fromDisplayName, String from,
			String toDisplayName, String to, String mimeType,
			String subMimeType, byte[] messageData, int messageDataLength) {

	}

	@Override
	public void onSendMessageSuccess(long sessionId, long messageId) {

	}

	@Override
	public void onSendMessageFailure(long sessionId, long messageId,
			String reason, int code) {

	}

	@Override
	public void onSendOutOfDialogMessageSuccess(long messageId,
			String fromDisplayName, String from, String toDisplayName,
			String to) {

	}

	@Override
	public void onSendOutOfDialogMessageFailure(long messageId,
			String fromDisplayName, String from, String toDisplayName,
			String to, String reason, int code) {

	}

	@Override
	public void onPlayAudioFileFinished(long sessionId, String fileName) {

	}

	@Override
	public void onPlayVideoFileFinished(long sessionId) {

	}

	@Override
	public void onReceivedRTPPacket(long sessionId,
			boolean isAudio,
			byte[] RTPPacket,
			int packetSize) {

	}

	@Override
	public void onSendingRTPPacket(long sessionId,
			boolean isAudio,
			byte[] RTPPacket,
			int packetSize) {

	}

	@Override
	public void onAudioRawCallback(long sessionId, int callbackType,
			byte[] data, int dataLength, int samplingFreqHz) {

	}

	@Override
	public void onVideoRawCallback(long sessionId, int callbackType, int width,
			int height, byte[] data, int dataLength) {

	}

	@Override
	public void onRegisterFailure(String reason, int code) {
		// Reports the failure and schedules a retry on a 20-second timer.
		Log.i(tag, "Registerd Failure");
		Intent intentBroadCast = new Intent();
		intentBroadCast.setAction(AppUtility.ACTION_TYPE_UNREGISTERED);
		intentBroadCast.putExtra(AppUtility.ACTION_TYPE_REGISTER, "Failed");
		sendBroadcast(intentBroadCast);

		Registerd = false;
		// retry registration after 20 seconds, at most 5 times in a row
		new CountDownTimer(20000, 20000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Each retry goes offline, so a new SDK is built, and re-enters initialize_Sip
				// through the service's own register broadcast; with TryAttempt at 0 through 4
				// that gives five retries, and once it reaches 5 the count resets and the service
				// stays offline.
				if (TryAttempt < 5) {
					offline();
					Intent intentRegisterSipService = new Intent();
					intentRegisterSipService.setAction(AppUtility.ACTION_TYPE_REGISTER);
					sendBroadcast(intentRegisterSipService);
					TryAttempt++;
				} else {
					TryAttempt = 0;
					offline();
				}
			}
		}.start();
	}

	@Override
	public void onRegisterSuccess(String arg0, int arg1) {
		Registerd = true;
		Log.i(tag, "Registerd Success");
		if (currentline != null) {
			currentline = null;
		}

		Intent intentBroadCast = new Intent();
		intentBroadCast.setAction(AppUtility.ACTION_TYPE_REGISTERED);
		intentBroadCast.putExtra(AppUtility.ACTION_TYPE_REGISTER, "SUCCESS");
		sendBroadcast(intentBroadCast);

		setPowerLock(true);
		TryAttempt = 0;
	}

	/**
	 * Acquiring is skipped when already held; turning off releases only if held and always drops
	 * the reference, so the next call creates a fresh lock.
	 */
	protected void setPowerLock(boolean on) {
		if (mWakeLock == null) {
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Gazambo_Service");
		}

		if (on) {
			if (!mWakeLock.isHeld())
				mWakeLock.acquire();
		}
		else {
			if (mWakeLock.isHeld())
				mWakeLock.release();
			mWakeLock = null;
		}
	}

}
