/*
 * Turns incoming push intents into app state changes, broadcasts and a status-bar notification.
 * onHandleIntent reads a Type code and user ids from the intent extras. It then does one of four
 * things: asks the server to sign out a different user id, registers SIP, signs the current user
 * out, or records the message in AppUtility's shared lists and flags. Most branches look at the
 * foreground activity and broadcast refresh actions so open screens reload. showNotification then
 * calls send, which picks the notification's tap target from the same Type and from instance
 * fields onHandleIntent has just filled in.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garlerex.profile.ProfileActivityMain;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * IntentService hands each intent to onHandleIntent on one worker thread, one at a time, so the
 * instance fields below hold only the message currently being handled.
 */
public class GcmMessageHandlerIntentService extends IntentService{
	/**
	 * Assigned in onCreate, which runs on the main thread, so this Handler is bound to the main
	 * looper rather than the worker thread.
	 */
	private Handler handler;
	/**
	 * Rebuilt from scratch on every send; it keeps nothing between notifications.
	 */
	NotificationCompat.Builder note;
	/**
	 * Every send passes this same id to notify.
	 */
	public static final int NOTIFY_ME_ID = 1337;
	/**
	 * Set true after each successful notify and back to false only in send's CM branch, alongside
	 * the counters.
	 */
	public static boolean isNotified=false;
	String mes;
	/**
	 * Together with orderid, orderBy, pUserId and NotificationType, reset at the top of each
	 * onHandleIntent, so a key missing from one message cannot carry over a value from the
	 * previous one.
	 */
	String SupplierId = "";
	String titleMessage = "";
	private String orderBy = "";
	String NotificationType;
	public static final String URL = "urlpath"; 
	/**
	 * Grows by one space per send and is emptied with count in the CM branch, so its length
	 * follows count between resets.
	 */
	public static String notificationCountString = ""; 
	/**
	 * Static, so it survives across intents and service instances within the same process; send
	 * increments it before choosing the text, and only the CM branch of send resets it.
	 */
	static int count = 0;
	/**
	 * Reset in send's CM branch but not incremented anywhere in this class.
	 */
	static int count_Archive = 0;
	
	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public GcmMessageHandlerIntentService() {
		super("GcmMessageHandler");
	}

	public void onCreate() 
	{

		super.onCreate();
		try
		{
			// A failure here is only logged, leaving handler null, and onCreate still completes.
			handler=new Handler();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The whole body sits in one try, so any exception, such as a NullPointerException from a
	 * missing extra, abandons the rest of the handling. The finally block still runs for every
	 * intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		try
		{
			pUserId = "";
			orderBy = "";
			orderid = "";
			SupplierId = "";
			NotificationType = "";
			// getExtras can return null, and so can getString for an absent key; the chained
			// toString calls below then throw, and the outer catch swallows it.
			Bundle extras = intent.getExtras();
			Voice_Record obj=new Voice_Record();
			// Type is read first because it decides which keys hold the user id: CM carries
			// CalleeId plus caller and order data, VMR and VML carry CalleeId, and every other
			// type carries UserId.
			NotificationType = extras.getString("Type");
			// compareTo(...)==0 here is plain string equality, the same as equals.
			if(NotificationType.compareTo("CM")==0)
			{
				orderBy = extras.getString("OrderBy").toString();
				SupplierId = extras.getString("CallerId").toString();
				pUserId = extras.getString("CalleeId").toString();
				orderid = extras.getString("OrderId").toString();
			}
			else if( NotificationType.compareTo("VMR")==0 || NotificationType.compareTo("VML")==0)
			{
				
				pUserId = extras.getString("CalleeId").toString();
			}
			else
			{
				pUserId = extras.getString("UserId").toString();
			}
			// Read for every type; send later uses it as the notification text.
			titleMessage = extras.getString("message").toString();
			// Any message addressed to a user id other than the signed-in one, except SOUT, only
			// triggers a server sign-out for that id. For example, with AppUtility.userid "12" and
			// a NBOF message whose UserId is "34", the request goes to GetSignOut?pUserId=34, and
			// no notification or refresh happens.
			if(pUserId.compareTo(AppUtility.userid)!=0 && NotificationType.compareTo("SOUT") != 0)
			{
				// Created on the worker thread, this Handler uses that thread's looper, so the
				// request cannot start before onHandleIntent returns; the runnable uses the id
				// copied when posted.
				final String signOutUserId = pUserId;
				new Handler().post(new Runnable()
				{
					@Override
					public void run() {
						new HttpAsyncTask().execute(AppUtility.webServiceUrl+"/api/Setting/GetSignOut?pUserId="+signOutUserId);
					}
				});
			}
			else if(NotificationType.compareTo("CI")==0)
			{
				// CI starts SipService through the application context, then broadcasts the
				// register action; it shows no notification.
				Intent intentService =  new Intent(MyApplication.mApplicationContext, SipService.class);
				MyApplication.mApplicationContext.startService(intentService);
				Log.v("SipServ","Sip Register call sent from GCM");
				// Stored before the register broadcast so receivers of that broadcast can read the
				// caller name.
				AppUtility.callerNameSIP= extras.getString("Caller");
				Intent intentRegisterSipService = new Intent();
				intentRegisterSipService.setAction(AppUtility.ACTION_TYPE_REGISTER);
				sendBroadcast(intentRegisterSipService);
			}
			else if(NotificationType.compareTo("SOUT")==0 && pUserId.compareTo(AppUtility.userid)==0)
			{
				// SOUT for the current user clears preferences, then shows the notification. send
				// routes a SOUT tap to LoginMainActivity.
				MyApplication app=(MyApplication)getApplication();
				app.clearPreference();
				showNotification();
				// The login screen opens with NEW_TASK, which a Service context needs to start an
				// activity, and CLEAR_TASK drops the existing back stack; if starting it throws,
				// preferences are cleared a second time.
				try
				{
					Intent intent2 = new Intent(MyApplication.mApplicationContext, LoginMainActivity.class);
					intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent2);
				}
				catch(Exception e)
				{
					app.clearPreference();
					e.printStackTrace();
				}
			}
			else if( NotificationType.compareTo("VMR")==0)
			{
				// VMR reaches this branch only when CalleeId equals the signed-in user, because
				// the first check sends every other id to sign-out.
				AppUtility.callerNameSIP= "";
				orderid = extras.getString("OrderId").toString();
				SupplierId = extras.getString("CallerId").toString();
				String orderIdcallerIdVoiceMessage = extras.getString("OrderId").toString();
				// Each list is tested with contains before add, so repeated messages for the same
				// order or caller leave one entry.
				if(!AppUtility.notificationVoiceRequest.contains(orderIdcallerIdVoiceMessage))
				{
					AppUtility.notificationVoiceRequest.add(orderIdcallerIdVoiceMessage);
				}
				String callerIdVoiceMessage = extras.getString("CallerId").toString();
				if(!AppUtility.notificationVoiceRequestSupplierId.contains(callerIdVoiceMessage))
				{
					AppUtility.notificationVoiceRequestSupplierId.add(callerIdVoiceMessage);
				}
				// The pair key is the order id followed directly by the caller id, e.g. order
				// "101" and caller "7" give "1017".
				if(!AppUtility.notificationRequestAndDetail.contains(orderIdcallerIdVoiceMessage+callerIdVoiceMessage))
				{
					AppUtility.notificationRequestAndDetail.add(orderIdcallerIdVoiceMessage+callerIdVoiceMessage);
				}
				// These flags are left for screens to read later, while the broadcast below
				// refreshes a receiver that is already registered.
				AppUtility.IS_REFRESH_REQUEST = true;
				AppUtility.IS_REFRESH_HISTORY = true;
				AppUtility.IS_REFRESH_REQUEST_DETAILS = true;
				Intent intentRefreshRequest = new Intent();
				intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST);
				sendBroadcast(intentRefreshRequest);//to refresh Request tab
				// Request-side messages set NotificationType to 1; NBOF is the only branch here
				// that sets 0.
				AppUtility.NotificationType = 1;
				AppUtility.isRequestNotification = true;
				
				// Called before the foreground check, so the notification is shown whichever
				// screen is on top.
				showNotification();
				ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
				// Asks for at most one task, the foreground one; an empty list matches no screen.
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				// ComponentName.toString gives the form ComponentInfo{package/class}, so the
				// contains tests below match any activity whose name includes the given text.
				ComponentName componentInfo = taskInfo.isEmpty() ? new ComponentName("", "") : taskInfo.get(0).topActivity;
				// When MessageList is on top, the open thread is refreshed only if it shows the
				// same order; the read flag is set either way.
				if(componentInfo.toString().contains("MessageList"))
				{					
					if(AppUtility.orderIDClickedCurrentReq.equals(orderid))
					{
						Intent intentSignOutSipService = new Intent();
						intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
						sendBroadcast(intentSignOutSipService);
					}
					AppUtility.isReqMessageReaded = true;
				}
				else if(componentInfo.toString().contains("RequestDetails"))
				{
					if(AppUtility.orderIDClickedCurrentReq.equals(orderid))
					{
						Intent intentRefreshRequestDetail = new Intent();
						intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
						sendBroadcast(intentRefreshRequestDetail);
					}
					AppUtility.isReqMessageReaded = true;
				}
				else
				{
					// With neither screen on top, the request-detail refresh is still broadcast
					// for any listener.
					Intent intentRefreshRequestDetail = new Intent();
					intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
					sendBroadcast(intentRefreshRequestDetail);
				}
			}
			else if( NotificationType.compareTo("VML")==0)
			{
				AppUtility.callerNameSIP= "";
				orderid = extras.getString("OrderId").toString();
				// VML is keyed by order id alone; no caller id is stored on the lead side.
				String orderIdcallerIdVoiceMessage = extras.getString("OrderId").toString();
				if(!AppUtility.notificationVoiceLead.contains(orderIdcallerIdVoiceMessage))
				{
					AppUtility.notificationVoiceLead.add(orderIdcallerIdVoiceMessage);
				}
				// Unlike VMR, the opportunity refresh is broadcast before the flags are set and
				// before the notification.
				Intent intentRefreshOpportunity = new Intent();
				intentRefreshOpportunity.setAction(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
				sendBroadcast(intentRefreshOpportunity);
				AppUtility.IS_REFRESH_HISTORY = true;
				AppUtility.IS_REFRESH_OPPORTUNITY = true;
				AppUtility.NotificationType = 1;
				AppUtility.isOpportunityNotification = true;
				showNotification();
				ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				ComponentName componentInfo = taskInfo.isEmpty() ? new ComponentName("", "") : taskInfo.get(0).topActivity;
				// On the lead side the order is compared with orderIDClickedCurrent, while the
				// request side uses orderIDClickedCurrentReq.
				if(componentInfo.toString().contains("MessageList"))
				{					
					if(AppUtility.orderIDClickedCurrent.equals(orderid))
					{
						Intent intentSignOutSipService = new Intent();
						intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
						sendBroadcast(intentSignOutSipService);
					}
					AppUtility.isMessageReaded = true;
				}
				else if(componentInfo.toString().contains("ActionBarTabActivity"))
				{						
				}
				else
				{
					AppUtility.isMessageReaded = true;
				}
			}
			else if(pUserId.compareTo(AppUtility.userid)==0)
			{
				// Only messages addressed to the signed-in user reach here; every type in this
				// branch ends with showNotification below.
				obj.voice_name_receive=extras.getString("Type").toString();
				AppUtility.callerNameSIP= "";
				// CM splits by who placed the order. If orderBy is the current user, it follows
				// the request-side steps used for VMR; otherwise it follows the lead-side steps
				// used for VML. Unlike those types, it notifies only after the SipService stop
				// below.
				if(NotificationType.compareTo("CM")==0)
				{
					if(orderBy.equals(AppUtility.userid))
					{
						AppUtility.callerNameSIP= "";
						orderid = extras.getString("OrderId").toString();
						SupplierId = extras.getString("CallerId").toString();
						String orderIdcallerIdVoiceMessage = extras.getString("OrderId").toString();
						if(!AppUtility.notificationVoiceRequest.contains(orderIdcallerIdVoiceMessage))
						{
							AppUtility.notificationVoiceRequest.add(orderIdcallerIdVoiceMessage);
						}
						String callerIdVoiceMessage = extras.getString("CallerId").toString();
						if(!AppUtility.notificationVoiceRequestSupplierId.contains(callerIdVoiceMessage))
						{
							AppUtility.notificationVoiceRequestSupplierId.add(callerIdVoiceMessage);
						}
						if(!AppUtility.notificationRequestAndDetail.contains(orderIdcallerIdVoiceMessage+callerIdVoiceMessage))
						{
							AppUtility.notificationRequestAndDetail.add(orderIdcallerIdVoiceMessage+callerIdVoiceMessage);
						}
						AppUtility.IS_REFRESH_REQUEST = true;
						AppUtility.IS_REFRESH_HISTORY = true;
						AppUtility.IS_REFRESH_REQUEST_DETAILS = true;
						Intent intentRefreshRequest = new Intent();
						intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST);
						sendBroadcast(intentRefreshRequest);//to refresh Request tab
						AppUtility.NotificationType = 1;
						AppUtility.isRequestNotification = true;
						ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
						List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
						ComponentName componentInfo = taskInfo.isEmpty() ? new ComponentName("", "") : taskInfo.get(0).topActivity;
						if(componentInfo.toString().contains("MessageList"))
						{					
							if(AppUtility.orderIDClickedCurrentReq.equals(orderid))
							{
								Intent intentSignOutSipService = new Intent();
								intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
								sendBroadcast(intentSignOutSipService);
							}
							AppUtility.isReqMessageReaded = true;
						}
						else if(componentInfo.toString().contains("RequestDetails"))
						{
							if(AppUtility.orderIDClickedCurrentReq.equals(orderid))
							{
								Intent intentRefreshRequestDetail = new Intent();
								intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
								sendBroadcast(intentRefreshRequestDetail);
							}
							AppUtility.isReqMessageReaded = true;
						}
						else
						{
							Intent intentRefreshRequestDetail = new Intent();
							intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
							sendBroadcast(intentRefreshRequestDetail);
						}
					}
					else
					{
						// Lead side of CM: same steps as VML, keyed by order id only.
						AppUtility.callerNameSIP= "";
						orderid = extras.getString("OrderId").toString();
						String orderIdcallerIdVoiceMessage = extras.getString("OrderId").toString();
						if(!AppUtility.notificationVoiceLead.contains(orderIdcallerIdVoiceMessage))
						{
							AppUtility.notificationVoiceLead.add(orderIdcallerIdVoiceMessage);
						}
						Intent intentRefreshOpportunity = new Intent();
						intentRefreshOpportunity.setAction(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
						sendBroadcast(intentRefreshOpportunity);
						AppUtility.IS_REFRESH_HISTORY = true;
						AppUtility.IS_REFRESH_OPPORTUNITY = true;
						AppUtility.NotificationType = 1;
						AppUtility.isOpportunityNotification = true;
						ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
						List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
						ComponentName componentInfo = taskInfo.isEmpty() ? new ComponentName("", "") : taskInfo.get(0).topActivity;
						if(componentInfo.toString().contains("MessageList"))
						{					
							if(AppUtility.orderIDClickedCurrent.equals(orderid))
							{
								Intent intentSignOutSipService = new Intent();
								intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
								sendBroadcast(intentSignOutSipService);
							}
							AppUtility.isMessageReaded = true;
						}
						else if(componentInfo.toString().contains("ActionBarTabActivity"))
						{						
						}
						else
						{
							AppUtility.isMessageReaded = true;
						}
					}
					// SipService is stopped after every CM message, on either side; a failure is
					// only logged.
					try
					{
						Intent intentService =  new Intent(MyApplication.mApplicationContext, SipService.class);
						MyApplication.mApplicationContext.stopService(intentService);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else if(NotificationType.compareTo("RVW")==0)
				{
					// RVW, IRR, TCR and TUS only set a flag here; send chooses their screen.
					AppUtility.isNotifyProfileReview = true;
				}
				
				else if(NotificationType.compareTo("IRR")==0)
				{
					AppUtility.isNotifyAccountStatement = true;
				}
				else if(NotificationType.compareTo("TCR")==0)
				{
					AppUtility.isNotifyAccountStatement = true;
				}
				else if(NotificationType.compareTo("TUS")==0)
				{
					AppUtility.isNotifyAccountStatement = true;
				}
				
				else if(NotificationType.compareTo("NVF")==0)
				{
					// NVF reads SupplierId rather than CallerId and fills the plain request lists,
					// not the voice lists.
					String orderIdRequest = extras.getString("OrderId").toString();
					if(!AppUtility.notificationRequest.contains(orderIdRequest))
					{
						AppUtility.notificationRequest.add(orderIdRequest);
					}
					String supplierIdRequest = extras.getString("SupplierId").toString();
					if(!AppUtility.notificationRequestSupplierId.contains(supplierIdRequest))
					{
						AppUtility.notificationRequestSupplierId.add(supplierIdRequest);
					}
					if(!AppUtility.notificationRequestAndDetail.contains(orderIdRequest+supplierIdRequest))
					{
						AppUtility.notificationRequestAndDetail.add(orderIdRequest+supplierIdRequest);
					}
					Intent intentRefreshRequest = new Intent();
					intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST);
					sendBroadcast(intentRefreshRequest);//to refresh Request tab
					ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
					ComponentName componentInfo = taskInfo.isEmpty() ? new ComponentName("", "") : taskInfo.get(0).topActivity;
					// RequestDetails is checked before MessageList here. In both cases
					// doNotOpenOnClick is set, and send reads it to give the notification a tap
					// target with no screen.
					if(componentInfo.toString().contains("RequestDetails"))
					{
						if(AppUtility.orderIDClickedCurrentReq.equals(orderIdRequest))
						{
							Intent intentRefreshRequestDetail = new Intent();
							intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
							sendBroadcast(intentRefreshRequestDetail);
						}
						AppUtility.isReqMessageReaded = true;
						AppUtility.doNotOpenOnClick = true;
					}
					else if(componentInfo.toString().contains("MessageList"))
					{
						AppUtility.isReqMessageReaded = true;
						AppUtility.doNotOpenOnClick = true;
					}
					else
					{
						Intent intentRefreshRequestDetail = new Intent();
						intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
						sendBroadcast(intentRefreshRequestDetail);
					}
					AppUtility.IS_REFRESH_REQUEST = true;
					AppUtility.IS_REFRESH_REQUEST_DETAILS = true;
					AppUtility.isRequestNotification = true;
				}
				else if(NotificationType.compareTo("NBOF")==0)
				{
					// NBOF stores the order in notificationLead and, unlike the voice types, sets
					// NotificationType to 0.
					orderid = extras.getString("OrderId").toString();
					if(!AppUtility.notificationLead.contains(orderid))
					{
						AppUtility.notificationLead.add(orderid);
					}
					// Here ActionBarTabActivity on top gets an opportunity refresh, and any other
					// screen also gets isMessageReaded.
					AppUtility.NotificationType = 0;
					AppUtility.isOpportunityNotification = true;
					AppUtility.IS_REFRESH_HISTORY = true;
					AppUtility.IS_REFRESH_OPPORTUNITY = true;
					ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
					ComponentName componentInfo = taskInfo.isEmpty() ? new ComponentName("", "") : taskInfo.get(0).topActivity;
					if(componentInfo.toString().contains("MessageList"))
					{					
						if(AppUtility.orderIDClickedCurrent.equals(orderid))
						{
							Intent intentSignOutSipService = new Intent();
							intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
							sendBroadcast(intentSignOutSipService);
						}
						AppUtility.isMessageReaded = true;
					}
					else if(componentInfo.toString().contains("ActionBarTabActivity"))
					{
						Intent intentRefreshOpportunity = new Intent();
						intentRefreshOpportunity.setAction(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
						sendBroadcast(intentRefreshOpportunity);
					}
					else
					{
						AppUtility.isMessageReaded = true;
						Intent intentRefreshOpportunity = new Intent();
						intentRefreshOpportunity.setAction(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
						sendBroadcast(intentRefreshOpportunity);
					}
				}
				else if(NotificationType.compareTo("ARCVR")==0)
				{
					// ARCVR raises the archived-list refresh flag in addition to the request
					// refresh.
					AppUtility.isRequestNotification = true;
					AppUtility.IS_ACTION_TYPE_REFRESH_MESSAGELIST_ARCHIVED = true;
					String orderIdRequest = extras.getString("OrderId").toString();
					if(!AppUtility.notificationRequest.contains(orderIdRequest))
					{
						AppUtility.notificationRequest.add(orderIdRequest);
					}
					// The supplier list is deduplicated, but no order+supplier pair is added for
					// ARCVR, unlike NVF.
					String s=extras.getString("SupplierId").toString();
					if(!AppUtility.notificationRequestSupplierId.contains(s))
					{
						AppUtility.notificationRequestSupplierId.add(extras.getString("SupplierId").toString());
					}
					Intent intentRefreshRequest = new Intent();
					intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST);
					sendBroadcast(intentRefreshRequest); //to refresh Request tab
					ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
					ComponentName componentInfo = taskInfo.isEmpty() ? new ComponentName("", "") : taskInfo.get(0).topActivity;
					if(componentInfo.toString().contains("MessageList"))
					{					
						if(AppUtility.orderIDClickedCurrentReq.equals(orderIdRequest))
						{
							// refresh_OrderId is set before the ACTION_TYPE_REFRESH broadcast so
							// its receiver can read which order to reload.
							AppUtility.refresh_OrderId=extras.getString("OrderId").toString();
							Intent intentSignOutSipService = new Intent();
							intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
							sendBroadcast(intentSignOutSipService);
						}
						AppUtility.doNotOpenOnClick = true;
						AppUtility.isReqMessageReaded = true;
					}
					else if(componentInfo.toString().contains("RequestDetails"))
					{
						if(AppUtility.orderIDClickedCurrentReq.equals(orderIdRequest))
						{
							Intent intentRefreshRequestDetail = new Intent();
							intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
							sendBroadcast(intentRefreshRequestDetail);
						}
						AppUtility.doNotOpenOnClick = true;
						AppUtility.isReqMessageReaded = true;
					}
					else
					{
						Intent intentRefreshRequestDetail = new Intent();
						intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
						sendBroadcast(intentRefreshRequestDetail);
					}
				}
				else if(NotificationType.compareTo("ARCVO")==0)
				{
					// ARCVO uses the lead list and orderIDClickedCurrent, the lead-side
					// counterpart of ARCVR.
					if(!AppUtility.notificationLead.contains(extras.getString("OrderId").toString()))
					{
						AppUtility.notificationLead.add(extras.getString("OrderId").toString());
					}
					AppUtility.isOpportunityNotification = true;
					AppUtility.IS_ACTION_TYPE_REFRESH_MESSAGELIST_ARCHIVED = true;
					ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
					ComponentName componentInfo = taskInfo.isEmpty() ? new ComponentName("", "") : taskInfo.get(0).topActivity;
					if(componentInfo.toString().contains("MessageList"))
					{					
						if(AppUtility.orderIDClickedCurrent.equals(extras.getString("OrderId")))
						{
							// Set only when the open message list shows this same order, just
							// before the refresh broadcast.
							AppUtility.refresh_OrderId=extras.getString("OrderId").toString();
							Intent intentRefresh = new Intent();
							intentRefresh.setAction(AppUtility.ACTION_TYPE_REFRESH);
							sendBroadcast(intentRefresh);
						}
						AppUtility.isMessageReaded = true;
					}
					else
					{
						Intent intentRefreshOpportunity = new Intent();
						intentRefreshOpportunity.setAction(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
						sendBroadcast(intentRefreshOpportunity);
					}
				}
				// Comes after the type branches so flags such as doNotOpenOnClick are already set
				// when send runs.
				showNotification();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs after success or after any caught exception, so it is reached for every intent
			// this method receives.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * send runs on the calling thread, so it reads titleMessage, NotificationType, orderid and
	 * SupplierId as this intent left them, before the next onHandleIntent overwrites them.
	 */
	public void showNotification() {
		// Exceptions from send are also caught inside send, so this catch is a second guard.
		try
		{
			send(mes);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

	}

	/**
	 * The msg argument is not read; the text comes from titleMessage and the target from
	 * NotificationType and the order fields. Order of work: bump count, broadcast the receive
	 * action, build text, pick the tap target, add sound, wake the screen if it is off, then post.
	 */
	public void send(String msg) {
		try
		{
			// Incremented before the text is chosen. After two earlier notifications this makes
			// count 3, so the text becomes "3 " followed by titleMessage.
			count++;
			// Broadcast before the notification is built, so listeners hear of each message even
			// if building later throws.
			Intent intentBroadCast = new Intent();
			intentBroadCast.setAction(AppUtility.ACTION_TYPE_NOTIFICATION_RECEIVE);
			sendBroadcast(intentBroadCast);
			notificationCountString = notificationCountString +" ";
				// The first message since a reset (count 1) shows titleMessage alone; later ones
				// prefix the running count.
				if(count > 1)
				{
					note = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.status_logo).setContentTitle(getString(R.string.gazambo)).setContentText((count) + " " +titleMessage);
				}
				else
				{
					note = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.status_logo).setContentTitle(getString(R.string.gazambo)).setContentTitle(getString(R.string.gazambo)).setContentText(titleMessage);
				}
			// setAutoCancel makes the notification disappear when tapped.
			note.setAutoCancel(true);
			note.build().flags |= Notification.FLAG_AUTO_CANCEL;
			// NotificationType is only read here, so a null value throws and the catch below skips
			// the notification.
			if(NotificationType.equals("SOUT"))
			{
				PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0,
						new Intent(getApplicationContext(), LoginMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK),0);
				note.setContentIntent(i);

			}
			else if(NotificationType.equals("IRR") || NotificationType.equals("TCR") || NotificationType.equals("TUS"))//Ledger
			{
				// IRR, TCR and TUS all open Ledger; SINGLE_TOP reuses it if it is already on top.
				PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0,
						new Intent(getApplicationContext(), Ledger.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
				note.setContentIntent(i);
			}
			else if(NotificationType.equals("RVW"))
			{
				// The profile screen opens excluded from recents.
				PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0,
						new Intent(getApplicationContext(), ProfileActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS),0);
				note.setContentIntent(i);
			}
			else if(NotificationType.compareTo("VMR")==0)
			{
				// Extras carry the order, the caller as calleeId, and request-side navigation, so
				// MessageList opens that thread.
				Intent intent1 = new Intent(this,MessageList.class);
				intent1.putExtra("myOrder", orderid);
				intent1.putExtra("calleeId",SupplierId);
				intent1.putExtra("IsMyLead",false);
				intent1.putExtra("Navigation","Request");
				// All PendingIntents here use request code 0. Extras are ignored when matching
				// intents, so FLAG_CANCEL_CURRENT is what replaces a pending MessageList intent
				// and its old order id with this one.
				PendingIntent pi = PendingIntent.getActivity(this, 0,
						intent1,
						PendingIntent.FLAG_CANCEL_CURRENT); 
				note.setContentIntent(pi);
			}
			else if(NotificationType.compareTo("VML")==0)
			{
				Intent intent1 = new Intent(this,MessageList.class);
				intent1.putExtra("myOrder", orderid);
				intent1.putExtra("IsMyLead",true);
				intent1.putExtra("Navigation","Leads");
				PendingIntent pi = PendingIntent.getActivity(this, 0,
						intent1,
						PendingIntent.FLAG_CANCEL_CURRENT); 
				note.setContentIntent(pi);
			}
			else if(NotificationType.compareTo("CM")==0)
			{
				// Chooses request or lead extras with the same orderBy test onHandleIntent used
				// for CM.
				Intent intent1 = new Intent(this,MessageList.class);
				if(orderBy.equals(AppUtility.userid))
				{
					intent1.putExtra("myOrder", orderid);
					intent1.putExtra("calleeId",SupplierId);
					intent1.putExtra("IsMyLead",false);
					intent1.putExtra("Navigation","Request");
				}
				else
				{
					intent1.putExtra("myOrder", orderid);
					intent1.putExtra("IsMyLead",true);
					intent1.putExtra("Navigation","Leads");
				}
				// The counters reset only after this notification's text is built. A CM arriving
				// as the third message still shows "3 ...", and the next message shows its text
				// with no number.
				count = 0;
				count_Archive = 0;
				isNotified = false;
				GcmMessageHandlerIntentService.notificationCountString="";
				PendingIntent pi = PendingIntent.getActivity(this, 0,
						intent1,
						PendingIntent.FLAG_CANCEL_CURRENT); 
				note.setContentIntent(pi);
			}
			else if(NotificationType.compareTo("NVF")==0)
			{
				// doNotOpenOnClick is consumed here and cleared at once, so only this one
				// notification gets an intent without a target activity; the next NVF or ARCVR
				// opens ActionBarTabActivity again.
				if(AppUtility.doNotOpenOnClick)
				{
					Intent intent1 = new Intent();
					AppUtility.doNotOpenOnClick = false;
					PendingIntent pi = PendingIntent.getActivity(this, 0,
							intent1,
							PendingIntent.FLAG_CANCEL_CURRENT);
					note.setContentIntent(pi);
				}
				else
				{
					PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0,
							new Intent(getApplicationContext(), ActionBarTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
					note.setContentIntent(i);
				}
			}
			else if(NotificationType.compareTo("ARCVR")==0)
			{
				if(AppUtility.doNotOpenOnClick)
				{
					Intent intent1 = new Intent();
					AppUtility.doNotOpenOnClick = false;
					PendingIntent pi = PendingIntent.getActivity(this, 0,
							intent1,
							PendingIntent.FLAG_CANCEL_CURRENT);
					note.setContentIntent(pi);
				}
				else
				{
					PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0,
							new Intent(getApplicationContext(), ActionBarTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
					note.setContentIntent(i);
				}
			}
			else
			{
				// Every type not matched above, including CI and unknown codes, opens
				// ActionBarTabActivity.
				PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0,
						new Intent(getApplicationContext(), ActionBarTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
				note.setContentIntent(i);
			}
			// Uses the system default notification sound.
			note.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			// Wake locks are taken only while the screen is off.
			boolean isScreenOn = pm.isScreenOn();
			if (!isScreenOn) 
			{
				// ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit a
				// little after release. Passing a timeout to acquire makes both locks release
				// themselves after 10000 ms, so no release call follows.
				WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
				wl.acquire(10000);
				WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
				wl_cpu.acquire(10000);
			}
			// Posting the notification is the last step; isNotified is set only if it does not
			// throw.
			MyApplication.mgr.notify(NOTIFY_ME_ID, note.build());
			isNotified = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Performs a blocking HTTP GET with JSON headers and returns the response body as a string. It
	 * returns "0" if anything throws, and "Did not work!" if the entity gives no stream. Because
	 * it blocks, it must not run on the main thread; here it runs only from HttpAsyncTask.
	 */
	public String invokeWS(String url)
	{
		String result = "0";
		try 
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpPost = new HttpGet(url);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
			HttpResponse httpResponse = httpclient.execute(httpPost);
			InputStream inputStream = httpResponse.getEntity().getContent();
			// AppUtility.convertInputStreamToString reads the body.
			if(inputStream != null)
				result = AppUtility.convertInputStreamToString(inputStream);
			else
				result = "Did not work!";
		} 
		catch (Exception e) 
		{
			// String.valueOf keeps logging working when the exception has no message.
			Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
		}
		return result;
	}
	/**
	 * A non-static inner class, so doInBackground can call the service's invokeWS; it handles the
	 * sign-out GET built in onHandleIntent.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> 
	{
		//GetSignOut
		@Override
		protected String doInBackground(String... urls)
		{
			// Only the first URL is used; the single caller passes exactly one.
			return invokeWS(urls[0]);
		}
	}
	/**
	 * pUserId and orderid are declared here but, like the fields above, are reset at the start of
	 * each onHandleIntent; send also reads orderid for the MessageList extras.
	 */
	String pUserId;
	String orderid;

}
