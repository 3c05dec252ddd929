/*
 * Turns incoming push intents into app state changes, refresh broadcasts and one status-bar
 * notification. NotificationReceiver delivers each intent, and onHandleIntent handles them one at
 * a time on the service's worker thread. It reads the "Type" extra, copies ids into instance
 * fields, and updates the static lists and flags in AppUtility. It sends refresh broadcasts
 * depending on which activity is on top, and most branches then call showNotification. send()
 * reads the same instance fields and AppUtility flags to choose what a tap on the notification
 * opens, so each branch must set them before calling it. Every notification is posted under one
 * fixed id, so a new one replaces the previous one.
 */
package com.garlerex.navDrawer;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.NotificationReceiver;
import com.garlerex.R;
import com.garlerex.SipService;
import com.garlerex.Voice_Record;
import com.garlerex.navDrawer.Activities.ActivityAccountStatement;
import com.garlerex.navDrawer.Activities.ActivityDialogUpdateApp;
import com.garlerex.navDrawer.Activities.ActivityLogin;
import com.garlerex.navDrawer.Activities.ActivityUserConversation;
import com.garlerex.navDrawer.Activities.LogedinUserProfile;

import java.util.List;

public class NotificationHandler extends IntentService {
    /**
     * Fixed id used in every notify call, so at most one notification from this service is shown
     * at a time.
     */
    public static final int NOTIFY_ME_ID = 1337;
    /**
     * Set true after a notification is posted, and set false again only in the CM branch of
     * send().
     */
    public static boolean isNotified = false;
    /**
     * Gains one space per send() call, so its length counts the notifications since the last
     * reset; for example, three sends give "   " with length 3. It is reset to "" only in the CM
     * branch.
     */
    public static String notificationCountString = "";
    /**
     * Static and only ever set to 0 here, in send()'s CM branch.
     */
    public static int count_Archive = 0;
    /**
     * Built in onCreate, which runs on the main thread, so it is tied to the main looper rather
     * than the worker thread.
     */
    private Handler handler;
    /**
     * Per-intent values: onHandleIntent resets them at its start, fills them from the extras, and
     * send() reads them later in the same call. IntentService handles intents one after another on
     * a single worker thread, so one intent's values are never read while another intent is
     * running.
     */
    String orderID, pUserId, SupplierId = "",NotificationType, titleMessage = "";
    /**
     * Assigned in onCreate; stays null if the cast or the preference read there throws.
     */
    MyApplication application;
    /**
     * Filled only for CM messages; comparing it with AppUtility.userid picks the request path
     * (equal) or the lead path (different), both here and in send().
     */
    private String orderBy = "";

    /**
     * IntentService uses the name passed to super as the name of its worker thread.
     */
    public NotificationHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, not once per intent, so the force-update
        // setting is read only then. If anything here throws, handler stays null.
        try {
            application = (MyApplication) getApplication();
            application.readForceUpdatePreferences();
            // Created last, so if readForceUpdatePreferences throws, the handler is never built.
            handler = new Handler();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread for each delivered intent. It first resolves the ids by type, then
     * dispatches on the type in one else-if chain, and always ends in the finally block. A CI
     * message returns without a notification. SOUT, VMR/OF and VML/OC act without checking the
     * user id. The remaining types act only when the message's user id equals the logged-in
     * AppUtility.userid.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Clears the previous intent's values so that a field this type does not fill cannot
            // leak into send() and the notification.
            pUserId="";orderBy="";pUserId="";orderID="";SupplierId="";NotificationType="";
            Bundle extras = intent.getExtras();
            Voice_Record obj = new Voice_Record();
            // The type decides which extra holds the user id. CM carries four ids, VMR/VML carry
            // CalleeId, and any other type carries UserId.
            NotificationType = extras.getString("Type");

            if(NotificationType!=null) {
                if(NotificationType.compareTo("CM")==0) {
                    orderBy = extras.getString("OrderBy");
                    SupplierId = extras.getString("CallerId");
                    pUserId = extras.getString("CalleeId");
                    orderID = extras.getString("OrderId");
                }else if (NotificationType.compareTo("VMR")==0 || NotificationType.compareTo("VML")==0){
                    pUserId = extras.getString("CalleeId");
                }else{
                    pUserId = extras.getString("UserId");
                }
            }

            // Becomes the notification's content text in send().
            titleMessage = extras.getString("message");
            // If the Type extra is absent, this comparison throws on null and the catch block ends
            // handling. No notification is shown in that case, and the finally block still runs.
            if (NotificationType.compareTo("CI")==0) {
                // CI: starts SipService, stores the caller name, and broadcasts the register
                // action. No notification is posted for this type.
                Intent intentService = new Intent(MyApplication.mApplicationContext,
                        SipService.class);
                MyApplication.mApplicationContext.startService(intentService);
                Log.v("SipService","Sip Register call sent from GCM");
                AppUtility.callerNameSIP = extras.getString("Caller");
                Intent intentRegisterSipService = new Intent();
                intentRegisterSipService.setAction(AppUtility.ACTION_TYPE_REGISTER);
                sendBroadcast(intentRegisterSipService);

            }else if(NotificationType.compareTo("SOUT")==0 && pUserId.compareTo(AppUtility.userid)==0){
                MyApplication app = (MyApplication) getApplication();
                // Preferences are cleared before showNotification, so the force-update flag that
                // send() reads is whatever value AppUtility holds at that moment.
                app.clearPreference();
                showNotification();
                try {
                    // Login is opened right away as well as from the notification tap. If
                    // startActivity throws, the preferences are cleared a second time and handling
                    // continues to the finally block.
                    Intent loginIntent = new Intent(MyApplication.mApplicationContext, ActivityLogin.class);
                    loginIntent.addFlags(335577088);
                    startActivity(loginIntent);
                }catch (Exception e){
                    app.clearPreference();
                    e.printStackTrace();
                }
            }
            else if (NotificationType.equals("VMR")||NotificationType.equals("OF")){
                AppUtility.callerNameSIP = "";
                orderID = extras.getString("OrderId");
                if(NotificationType.equals("OF")){
                SupplierId = extras.getString("SupplierId");}
                else {
                    SupplierId = extras.getString("CallerId");
                }
                String orderIdCallerIdVoiceMessage = "";
                orderIdCallerIdVoiceMessage = extras.getString("OrderId");
                // Each list is kept free of duplicates by the contains check before add, so
                // repeated messages for one order add nothing.
                if (!AppUtility.notificationVoiceRequest.contains(orderIdCallerIdVoiceMessage))
                    AppUtility.notificationVoiceRequest.add(orderIdCallerIdVoiceMessage);

                String callerIdVoiceMessage = "";
                if(NotificationType.equals("OF")){
                    AppUtility.Reload_Whole_Activity = true;
                    callerIdVoiceMessage = extras.getString("SupplierId");}
                else {
                    callerIdVoiceMessage = extras.getString("CallerId");
                }
                if (!AppUtility.notificationVoiceRequestSupplierId.contains(callerIdVoiceMessage))
                    AppUtility.notificationVoiceRequestSupplierId.add(callerIdVoiceMessage);
                // The combined key is order id followed by supplier id with no separator; for
                // example, order "12" and supplier "7" give "127".
                if (!AppUtility.notificationRequestAndDetail.contains(orderIdCallerIdVoiceMessage + callerIdVoiceMessage))
                    AppUtility.notificationRequestAndDetail.add(orderIdCallerIdVoiceMessage + callerIdVoiceMessage);

                // These static flags stay set after the broadcast, so screens that are not running
                // can still pick up the refresh later.
                AppUtility.IS_REFRESH_REQUEST = true;
                AppUtility.IS_REFRESH_HISTORY = true;
                AppUtility.IS_REFRESH_REQUEST_DETAILS = true;

                Intent intentRefreshRequest = new Intent();
                intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST);
                sendBroadcast(intentRefreshRequest);


                AppUtility.NotificationType = 1;
                AppUtility.isRequestNotification = true;
                showNotification();
                ActivityManager am;
                am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // Only the single top task is asked for. An empty list becomes an empty
                // ComponentName, so every contains test below fails and the final else runs.
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                ComponentName componentInfo = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
                // ComponentName.toString() includes the class name, so this substring test checks
                // which activity is in front.
                if (componentInfo.toString().contains(
                        "ActivityUserConversation")) {
                    // The conversation screen is refreshed when it shows this very order. For OF
                    // it is refreshed whatever order it shows.
                    if (AppUtility.orderIDClickedCurrentReq.equals(orderID)) {
                        Intent intentSignOutSipService = new Intent();
                        intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
                        sendBroadcast(intentSignOutSipService);
                    } else if (NotificationType.equals("OF")) {
                        Intent intentSignOutSipService = new Intent();
                        intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
                        sendBroadcast(intentSignOutSipService);
                    }
                    AppUtility.isReqMessageReaded = true;
                } else if (componentInfo.toString().contains("ActivityOrderDetails")) {
                    if (AppUtility.orderIDClickedCurrentReq.equals(orderID)) {
                        Intent intentRefreshRequestDetail = new Intent();
                        intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
                        sendBroadcast(intentRefreshRequestDetail);
                    }
                    AppUtility.isReqMessageReaded = true;

                } else{
                    Intent intentRefreshRequestDetail = new Intent();
                    intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
                    sendBroadcast(intentRefreshRequestDetail);
                }

            }else if (NotificationType.equals("VML")||NotificationType.equals("OC")){
                AppUtility.callerNameSIP = "";
                orderID = extras.getString("OrderId");
                String orderIdCallerIdVoiceMessage = "";
                orderIdCallerIdVoiceMessage = extras.getString("OrderId");
                if (!AppUtility.notificationVoiceLead.contains(orderIdCallerIdVoiceMessage))
                    AppUtility.notificationVoiceLead.add(orderIdCallerIdVoiceMessage);

                if (NotificationType.equals("OC")){
                    AppUtility.Reload_Whole_Activity =true;
                }
                // The opportunity refresh is sent for every VML/OC, before the top-activity check.
                Intent intentRefreshOpportunity = new Intent();
                intentRefreshOpportunity.setAction(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
                sendBroadcast(intentRefreshOpportunity);

                AppUtility.IS_REFRESH_HISTORY = true;
                AppUtility.IS_REFRESH_OPPORTUNITY= true;

                // This is AppUtility's static int, separate from this class's String field of the
                // same name.
                AppUtility.NotificationType = 1;
                AppUtility.isOpportunityNotification = true;
                showNotification();
                ActivityManager am;
                am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                ComponentName componentInfo = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
                // The lead path compares against orderIDClickedCurrent, while the request paths
                // use orderIDClickedCurrentReq.
                if (componentInfo.toString().contains("ActivityUserConversation")) {
                    if (AppUtility.orderIDClickedCurrent.equals(orderID)) {
                        Intent intentSignOutSipService = new Intent();
                        intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
                        sendBroadcast(intentSignOutSipService);
                    }
                    AppUtility.isMessageReaded = true;
                } else if (componentInfo.toString().contains("ActionBarTabActivity")) {
                    Log.i("", "");
                } else{
                    AppUtility.isMessageReaded = true;
                }

            }

            else {
                // The block acts only when the message's user id matches the logged-in user. The
                // branch chain inside it ends in a single showNotification call shared by all of
                // its types.
                if (pUserId.compareTo(AppUtility.userid) == 0) {
                    obj.voice_name_receive = extras.getString("Type");
                    AppUtility.callerNameSIP = "";

                    // For CM, orderBy decides the path. When it equals this user, the steps follow
                    // the VMR request path; otherwise they follow the VML lead path. Neither path
                    // calls showNotification itself; the shared call further down does.
                    if (NotificationType.compareTo("CM") == 0) {
                        if(orderBy.equals(AppUtility.userid)){
                        AppUtility.callerNameSIP = "";
                        orderID = extras.getString("OrderId");
                        SupplierId = extras.getString("CallerId");
                        String orderIdCallerIdVoiceMessage = "";
                        orderIdCallerIdVoiceMessage = extras.getString("OrderId");
                        if (!AppUtility.notificationVoiceRequest.contains(orderIdCallerIdVoiceMessage))
                            AppUtility.notificationVoiceRequest.add(orderIdCallerIdVoiceMessage);

                        String callerIdVoiceMessage = "";
                        callerIdVoiceMessage = extras.getString("CallerId");
                        if (!AppUtility.notificationVoiceRequestSupplierId.contains(callerIdVoiceMessage))
                            AppUtility.notificationVoiceRequestSupplierId.add(callerIdVoiceMessage);
                        if (!AppUtility.notificationRequestAndDetail.contains(orderIdCallerIdVoiceMessage + callerIdVoiceMessage))
                            AppUtility.notificationRequestAndDetail.add(orderIdCallerIdVoiceMessage + callerIdVoiceMessage);

                        AppUtility.IS_REFRESH_REQUEST = true;
                        AppUtility.IS_REFRESH_HISTORY = true;
                        AppUtility.IS_REFRESH_REQUEST_DETAILS = true;

                        Intent intentRefreshRequest = new Intent();
                        intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST);
                        sendBroadcast(intentRefreshRequest);


                        AppUtility.NotificationType = 1;
                        AppUtility.isRequestNotification = true;
                        ActivityManager am;
                        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                        ComponentName componentInfo = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
                        if (componentInfo.toString().contains(
                                "ActivityUserConversation")) {
                            if (AppUtility.orderIDClickedCurrentReq.equals(orderID)) {
                                Intent intentSignOutSipService = new Intent();
                                intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
                                sendBroadcast(intentSignOutSipService);
                            }
                            AppUtility.isReqMessageReaded = true;
                        } else if (componentInfo.toString().contains("ActivityOrderDetails")) {
                            if (AppUtility.orderIDClickedCurrentReq.equals(orderID)) {
                                Intent intentRefreshRequestDetail = new Intent();
                                intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
                                sendBroadcast(intentRefreshRequestDetail);
                            }
                            AppUtility.isReqMessageReaded = true;

                        } else{
                            Intent intentRefreshRequestDetail = new Intent();
                            intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
                            sendBroadcast(intentRefreshRequestDetail);
                        }

                    } else {
                        AppUtility.callerNameSIP = "";
                        orderID = extras.getString("OrderId");
                        String orderIdCallerIdVoiceMessage = "";
                        orderIdCallerIdVoiceMessage = extras.getString("OrderId");
                        if (!AppUtility.notificationVoiceLead.contains(orderIdCallerIdVoiceMessage))
                            AppUtility.notificationVoiceLead.add(orderIdCallerIdVoiceMessage);

                        Intent intentRefreshOpportunity = new Intent();
                        intentRefreshOpportunity.setAction(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
                        sendBroadcast(intentRefreshOpportunity);

                        AppUtility.IS_REFRESH_HISTORY = true;
                        AppUtility.IS_REFRESH_OPPORTUNITY= true;

                        AppUtility.NotificationType = 1;
                        AppUtility.isOpportunityNotification = true;

                        ActivityManager am;
                        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                        ComponentName componentInfo = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
                        if (componentInfo.toString().contains("ActivityUserConversation")) {
                            if (AppUtility.orderIDClickedCurrent.equals(orderID)) {
                                Intent intentSignOutSipService = new Intent();
                                intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
                                sendBroadcast(intentSignOutSipService);
                            }
                            AppUtility.isMessageReaded = true;
                        } else if (componentInfo.toString().contains("ActionBarTabActivity")) {
                            Log.i("", "");
                        } else{
                            AppUtility.isMessageReaded = true;
                        }
                    }

                        // Runs after either CM path, so every CM message for this user ends with
                        // SipService stopped. A failure here is logged and does not stop the
                        // notification.
                        try {
                            Intent intentService = new Intent(
                                    MyApplication.mApplicationContext, SipService.class);
                            MyApplication.mApplicationContext
                                    .stopService(intentService);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }else if(NotificationType.compareTo("RVW")==0){
                        AppUtility.isNotifyProfileReview = true;

                            Intent intentRefreshRequest = new Intent();
                            intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_PROFILE_REVIW);
                            sendBroadcast(intentRefreshRequest);
                    }else if(NotificationType.compareTo("IRR")==0){
                        AppUtility.isNotifyAccountStatement = true;
                        Intent intentRefreshRequest = new Intent();
                        intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_PROFILE);
                        sendBroadcast(intentRefreshRequest);
                    }else if(NotificationType.compareTo("TCR")==0){
                        AppUtility.isNotifyAccountStatement = true;
                        Intent intentRefreshRequest = new Intent();
                        intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_PROFILE);
                        sendBroadcast(intentRefreshRequest);
                    }else if(NotificationType.compareTo("TUS")==0){
                        AppUtility.isNotifyAccountStatement = true;
                        Intent intentRefreshRequest = new Intent();
                        intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_PROFILE);
                        sendBroadcast(intentRefreshRequest);
                    }
                    else if(NotificationType.equals("NVF")){
                        String orderIdRequest = extras.getString("OrderId");
                        if (!AppUtility.notificationRequest.contains(orderIdRequest))
                            AppUtility.notificationRequest.add(orderIdRequest);
                        String supplierIdRequest = extras.getString("SupplierId");
                        if (!AppUtility.notificationRequestSupplierId.contains(supplierIdRequest))
                            AppUtility.notificationRequestSupplierId.add(supplierIdRequest);
                        if (!AppUtility.notificationRequestAndDetail.contains(orderIdRequest + supplierIdRequest))
                            AppUtility.notificationRequestAndDetail.add(orderIdRequest + supplierIdRequest);


                        Intent intentRefreshRequest = new Intent();
                        intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST);
                        sendBroadcast(intentRefreshRequest);

                        ActivityManager am;
                        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                        ComponentName componentInfo = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
                        if (componentInfo.toString().contains(
                                "ActivityOrderDetails")) {
                            // A detail refresh is sent only when the open details belong to this
                            // order.
                            if (AppUtility.orderIDClickedCurrentReq.equals(orderIdRequest)) {
                                Intent intentRefreshRequestDetail = new Intent();
                                intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
                                sendBroadcast(intentRefreshRequestDetail);
                            }
                            AppUtility.isReqMessageReaded = true;
                            AppUtility.doNotOpenOnClick = true;
                        }else if (componentInfo.toString().contains(
                                "ActivityUserConversation")){
                            AppUtility.isReqMessageReaded = true;
                            AppUtility.doNotOpenOnClick = true;
                        }
                        else{
                            Intent intentRefreshRequestDetail = new Intent();
                            intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
                            sendBroadcast(intentRefreshRequestDetail);
                        }
                        AppUtility.IS_REFRESH_REQUEST = true;
                        AppUtility.IS_REFRESH_REQUEST_DETAILS = true;

                        // The request flags are set after the screen checks but still before the
                        // shared showNotification call below.
                        AppUtility.isRequestNotification=true;
                    }
                    else if(NotificationType.equals("NBOF")){
                        orderID = extras.getString("OrderId");
                        if (!AppUtility.notificationLead.contains(orderID))
                            AppUtility.notificationLead.add(orderID);
                        AppUtility.NotificationType = 0;
                        AppUtility.isOpportunityNotification = true;

                        AppUtility.IS_REFRESH_HISTORY = true;
                        AppUtility.IS_REFRESH_OPPORTUNITY = true;

                        ActivityManager am;
                        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                        ComponentName componentInfo = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
                        if (componentInfo.toString().contains("ActivityUserConversation")) {
                            if (AppUtility.orderIDClickedCurrent.equals(orderID)) {
                                Intent intentSignOutSipService = new Intent();
                                intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
                                sendBroadcast(intentSignOutSipService);
                            }
                            AppUtility.isMessageReaded = true;
                        } else if (componentInfo.toString().contains("ActionBarTabActivity")) {
                            Intent intentRefreshOpportunity = new Intent();
                            intentRefreshOpportunity.setAction(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
                            sendBroadcast(intentRefreshOpportunity);
                        } else{
                            AppUtility.isMessageReaded = true;
                            Intent intentRefreshOpportunity = new Intent();
                            intentRefreshOpportunity.setAction(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
                            sendBroadcast(intentRefreshOpportunity);
                        }
                    }
                    else if(NotificationType.compareTo("ARCVR") == 0){
                        AppUtility.isRequestNotification = true;
                        AppUtility.IS_ACTION_TYPE_REFRESH_MESSAGELIST_ARCHIVED = true;
                        String orderIdRequest = extras.getString("OrderId");
                        if (!AppUtility.notificationRequest.contains(orderIdRequest))
                            AppUtility.notificationRequest.add(orderIdRequest);
                        if (!AppUtility.notificationRequestSupplierId.contains(extras.getString("SupplierId")))
                            AppUtility.notificationRequestSupplierId.add(extras.getString("SupplierId"));

                        Intent intentRefreshRequest = new Intent();
                        intentRefreshRequest.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST);
                        sendBroadcast(intentRefreshRequest);

                        ActivityManager am;
                        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                        ComponentName componentInfo = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
                        if (componentInfo.toString().contains("ActivityUserConversation")) {
                            if (AppUtility.orderIDClickedCurrentReq.equals(orderIdRequest)) {
                                // refresh_OrderId is set only when the open conversation is this
                                // order, just before the refresh broadcast.
                                AppUtility.refresh_OrderId = extras.getString("OrderId");
                                Intent intentSignOutSipService = new Intent();
                                intentSignOutSipService.setAction(AppUtility.ACTION_TYPE_REFRESH);
                                sendBroadcast(intentSignOutSipService);
                            }
                            AppUtility.doNotOpenOnClick = true;
                            AppUtility.isReqMessageReaded = true;
                        } else if (componentInfo.toString().contains("ActivityOrderDetails")) {
                            if (AppUtility.orderIDClickedCurrentReq.equals(orderIdRequest)) {
                                Intent intentRefreshRequestDetail = new Intent();
                                intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
                                sendBroadcast(intentRefreshRequestDetail);
                            }
                            AppUtility.doNotOpenOnClick = true;
                            AppUtility.isReqMessageReaded = true;
                        } else{
                            Intent intentRefreshRequestDetail = new Intent();
                            intentRefreshRequestDetail.setAction(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
                            sendBroadcast(intentRefreshRequestDetail);
                        }
                    }
                    else if(NotificationType.compareTo("ARCVO") == 0){
                        if (!AppUtility.notificationLead.contains(extras.getString("OrderId"))) {
                            AppUtility.notificationLead.add(extras.getString("OrderId"));
                        }
                        AppUtility.isOpportunityNotification = true;
                        AppUtility.IS_ACTION_TYPE_REFRESH_MESSAGELIST_ARCHIVED = true;

                        ActivityManager am;
                        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                        ComponentName componentInfo = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
                        if (componentInfo.toString().contains("ActivityUserConversation")) {
                            if (AppUtility.orderIDClickedCurrent.equals(extras.getString("OrderId"))) {
                                AppUtility.refresh_OrderId = extras.getString("OrderId");
                                Intent intentRefresh = new Intent();
                                intentRefresh.setAction(AppUtility.ACTION_TYPE_REFRESH);
                                sendBroadcast(intentRefresh);
                            }
                            AppUtility.isMessageReaded = true;
                        } else{
                            Intent intentRefreshOpportunity = new Intent();
                            intentRefreshOpportunity.setAction(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
                            sendBroadcast(intentRefreshOpportunity);
                        }
                    }

                    // Reached for every type in the user-matched block, after all flags above are
                    // set, because send() reads doNotOpenOnClick and the ids.
                    showNotification();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Lets NotificationReceiver release the wake lock it held while delivering
            // this intent, whatever the type or outcome.
            NotificationReceiver.completeWakefulIntent(intent);
        }
    }
    /**
     * Wraps send() so that a failure while posting never reaches onHandleIntent. Callers invoke it
     * only after they have set the fields and AppUtility flags that send() reads.
     */
    public void showNotification(){
       try{
        // send() runs here on the worker thread, so it reads NotificationType, titleMessage,
        // orderID, SupplierId and orderBy as this intent left them, before a later intent
        // resets them at the top of onHandleIntent.
        send();
       }catch (Exception e){
           e.printStackTrace();
       }
    }
    /**
     * Rebuilt from scratch on each send() call and kept afterwards as a field.
     */
    NotificationCompat.Builder note;
    /**
     * Broadcasts that a notification arrived, then builds one with the message text. It picks the
     * tap target from the type, with isForceUpdateRequired overriding every type. It wakes the
     * screen if it is off and posts under NOTIFY_ME_ID. Any exception is logged, and the
     * notification is then not posted.
     */
    public void send()
    {
        try {
            // The arrival broadcast goes out before building, so listeners hear of it even if
            // building or posting later fails.
            Intent intentBroadCast = new Intent();
            intentBroadCast.setAction(AppUtility.ACTION_TYPE_NOTIFICATION_RECEIVE);
            sendBroadcast(intentBroadCast);
            notificationCountString = notificationCountString + " ";

            note = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.status_logo)
                    .setContentTitle(getString(R.string.gazambo))
                    .setContentText(titleMessage);
            // Auto-cancel removes the notification from the status bar once it is tapped.
            note.setAutoCancel(true);
            note.build().flags |= Notification.FLAG_AUTO_CANCEL;
            // Each branch first checks isForceUpdateRequired. When it is set, a tap opens
            // ActivityDialogUpdateApp for every type.
            if (NotificationType.equals("SOUT")) {
                if (AppUtility.isForceUpdateRequired) {
                    PendingIntent i = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            new Intent(getApplicationContext(), ActivityDialogUpdateApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                    note.setContentIntent(i);
                }else {
                    PendingIntent i = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            new Intent(getApplicationContext(), ActivityLogin.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK), 0);
                    note.setContentIntent(i);
                }
            }else if(NotificationType.equals("IRR")||NotificationType.equals("TCR")||NotificationType.equals("TUS")){
                if (AppUtility.isForceUpdateRequired) {
                    PendingIntent i = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            new Intent(getApplicationContext(), ActivityDialogUpdateApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                    note.setContentIntent(i);
                }else {
                    PendingIntent i = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            new Intent(getApplicationContext(), ActivityAccountStatement.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                    note.setContentIntent(i);
                }
            }else if(NotificationType.equals("RVW")){
                if (AppUtility.isForceUpdateRequired) {
                    PendingIntent i = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            new Intent(getApplicationContext(), ActivityDialogUpdateApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                    note.setContentIntent(i);
                }else {
                    PendingIntent i = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            new Intent(getApplicationContext(), LogedinUserProfile.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS), 0);
                    note.setContentIntent(i);
                }
            }else if (NotificationType.equals("VMR")||NotificationType.equals("OF")){
                if (AppUtility.isForceUpdateRequired) {
                    PendingIntent i = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            new Intent(getApplicationContext(), ActivityDialogUpdateApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                    note.setContentIntent(i);
                }else {
                    // Opens the request-side conversation for this order and supplier. orderID and
                    // SupplierId were filled by onHandleIntent in the same call.
                    Intent intent1 = new Intent(this, ActivityUserConversation.class);
                    intent1.putExtra("myOrder", orderID);
                    intent1.putExtra("calleeId", SupplierId);
                    intent1.putExtra("IsMyLead", false);
                    intent1.putExtra("Navigation", "Request");
                    // The extras are not part of PendingIntent matching, so FLAG_CANCEL_CURRENT
                    // replaces any earlier pending intent for the same activity. Without it, a tap
                    // could open an older order.
                    PendingIntent pi = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
                    note.setContentIntent(pi);
                }
            }else if (NotificationType.equals("VML")||NotificationType.equals("OC")){
                if (AppUtility.isForceUpdateRequired) {
                    PendingIntent i = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            new Intent(getApplicationContext(), ActivityDialogUpdateApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                    note.setContentIntent(i);
                }else {
                    // The lead-side conversation needs only the order id; no calleeId is passed.
                    Intent intent1 = new Intent(this, ActivityUserConversation.class);
                    intent1.putExtra("myOrder", orderID);
                    intent1.putExtra("IsMyLead", true);
                    intent1.putExtra("Navigation", "Leads");
                    PendingIntent pi = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
                    note.setContentIntent(pi);
                }
            }else if (NotificationType.compareTo("CM") == 0) {
                if (AppUtility.isForceUpdateRequired) {
                    PendingIntent i = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            new Intent(getApplicationContext(), ActivityDialogUpdateApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                    note.setContentIntent(i);
                }else {
                     Intent intent1 = new Intent(this, ActivityUserConversation.class);
                     // The same orderBy test as in onHandleIntent picks the request or lead
                     // conversation for CM.
                     if(orderBy.equals(AppUtility.userid)){
                         intent1.putExtra("myOrder", orderID);
                         intent1.putExtra("calleeId",SupplierId);
                         intent1.putExtra("IsMyLead", false);
                         intent1.putExtra("Navigation", "Request");
                     }else{
                         intent1.putExtra("myOrder", orderID);
                         intent1.putExtra("IsMyLead", true);
                         intent1.putExtra("Navigation", "Leads");
                     }

                     // Only this branch clears the counters, and only when no force update is
                     // pending.
                     count_Archive = 0;isNotified = false;notificationCountString = "";
                     PendingIntent pi = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
                     note.setContentIntent(pi);
                }
            }
                else if (NotificationType.equals("NVF")) {
                 if (AppUtility.isForceUpdateRequired) {
                     PendingIntent i = PendingIntent.getActivity(
                             getApplicationContext(), 0,
                             new Intent(getApplicationContext(), ActivityDialogUpdateApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                     note.setContentIntent(i);
                 }else {
                     // refreshBuyFragment is set for every NVF without a force update, whichever
                     // tap target is chosen below.
                     AppUtility.refreshBuyFragment = true;
                     // doNotOpenOnClick was set in onHandleIntent when a request screen was
                     // already in front. The tap intent then names only the package, not an
                     // activity. The flag is cleared here, so the next NVF or ARCVR opens
                     // MainActivityDrawer unless the flag is set again.
                     if(AppUtility.doNotOpenOnClick) {
                         Intent intent1 = new Intent();
                         intent1.setPackage(getPackageName());
                         AppUtility.doNotOpenOnClick = false;
                         PendingIntent pi = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
                         note.setContentIntent(pi);
                     }else {
                         PendingIntent i = PendingIntent.getActivity(
                                 getApplicationContext(), 0,
                                 new Intent(getApplicationContext(), MainActivityDrawer.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                         note.setContentIntent(i);
                     }
                 }
             }else if(NotificationType.equals("NBOF")) {
                 if (AppUtility.isForceUpdateRequired) {
                     PendingIntent i = PendingIntent.getActivity(
                             getApplicationContext(), 0,
                             new Intent(getApplicationContext(), ActivityDialogUpdateApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                     note.setContentIntent(i);
                 }else {
                     // refreshSellerFragment is set just before building the tap intent, which
                     // opens the drawer activity.
                     AppUtility.refreshSellerFragment = true;
                     PendingIntent i = PendingIntent.getActivity(
                             getApplicationContext(), 0,
                             new Intent(getApplicationContext(), MainActivityDrawer.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                     note.setContentIntent(i);
                 }
             }else if(NotificationType.compareTo("ARCVR") == 0){
                if (AppUtility.isForceUpdateRequired) {
                    PendingIntent i = PendingIntent.getActivity(
                            getApplicationContext(), 0,
                            new Intent(getApplicationContext(), ActivityDialogUpdateApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                    note.setContentIntent(i);
                }else {
                    // Same doNotOpenOnClick handling as in the NVF branch.
                    if (AppUtility.doNotOpenOnClick) {
                        Intent intent1 = new Intent();
                        intent1.setPackage(getPackageName());
                        AppUtility.doNotOpenOnClick = false;
                        PendingIntent pi = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
                        note.setContentIntent(pi);
                    } else {
                        PendingIntent i = PendingIntent.getActivity(
                                getApplicationContext(), 0,
                                new Intent(getApplicationContext(), MainActivityDrawer.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                        note.setContentIntent(i);
                    }
                }
            }else {
                 if (AppUtility.isForceUpdateRequired) {
                     PendingIntent i = PendingIntent.getActivity(
                             getApplicationContext(), 0,
                             new Intent(getApplicationContext(), ActivityDialogUpdateApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                     note.setContentIntent(i);
                 }else {
                     PendingIntent i = PendingIntent.getActivity(
                             getApplicationContext(), 0,
                             new Intent(getApplicationContext(), MainActivityDrawer.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                     note.setContentIntent(i);
                 }
             }
            note.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();
            // Only when the screen is off are two wake locks taken: one turns the screen on and
            // one keeps the CPU running. Each is given a 10000 ms timeout, so each releases itself
            // after ten seconds.
            if (isScreenOn == false) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                wl.acquire(10000);
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                wl_cpu.acquire(10000);
            }
            // The same id replaces any notification already shown. isNotified is set only after
            // notify returns without throwing.
            MyApplication.mgr.notify(NOTIFY_ME_ID, note.build());
            isNotified = true;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
