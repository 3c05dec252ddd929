/*
 * Holds app-wide state for the rest of the program. onCreate stores the application context and
 * notification manager in static fields, turns on crash reporting for release builds, starts
 * Foreground, and loads saved user values from the default SharedPreferences into AppUtility
 * static fields. The write methods save values to those preferences but never touch AppUtility, so
 * AppUtility reflects newly saved values only after a read method runs. getTracker caches one
 * analytics Tracker per TrackerName, and getRequestQueue and addToRequestQueue share one Volley
 * queue across callers. Two helpers format epoch milliseconds in the device time zone.
 */
package com.garlerex;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.garlerex.util.Foreground;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * MyApplication is the Main class of the Application and used to initialize the managers.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate, so any code that reads it before the Application has been created gets
     * null.
     */
    public static Context mApplicationContext;
    /**
     * Shared NotificationManager, looked up once in onCreate.
     */
    public static NotificationManager mgr;
    public static final String TAG = MyApplication.class.getSimpleName();
    /**
     * Created on first use by getRequestQueue and reused after that.
     */
    private RequestQueue mRequestQueue;
    SharedPreferences preferences;


    static public int GENERAL_TRACKER = 0;

    /**
     * Holds one Tracker per TrackerName. All reads and writes happen inside the synchronized
     * getTracker, so two first calls for the same name cannot build two trackers.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    /**
     * Property id passed to newTracker when APP_TRACKER is requested; the other tracker names are
     * built from XML configurations instead.
     */
    private static final String PROPERTY_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Returns the cached Tracker for trackerId and builds it on the first request. APP_TRACKER is
     * built from PROPERTY_ID and GLOBAL_TRACKER from simple_global_tracker; any other name, here
     * ECOMMERCE_TRACKER, is built from gazambo_tracker. Later calls with the same name return the
     * same instance.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // The logger level is applied to the shared GoogleAnalytics instance each time a new
            // tracker is built, not only once.
            analytics.getLogger().setLogLevel(0);

            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.simple_global_tracker);
            } else {
                t = analytics.newTracker(R.xml.gazambo_tracker);
            }
            // Every newly built tracker has advertising-id collection switched on before it is
            // cached.
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mApplicationContext = getApplicationContext();
        // Crashlytics starts only when the build type is exactly "release", so other build types
        // report no crashes through Fabric.
        if(BuildConfig.BUILD_TYPE.contentEquals("release"))
            Fabric.with(this, new Crashlytics());

        Foreground.init(this);
        mgr = (NotificationManager) getApplicationContext().getSystemService(
                NOTIFICATION_SERVICE);
        // preferences must be assigned before readSharedPreference runs, because that method reads
        // through this field. If it were null, the exception would be caught there and no
        // AppUtility value would be loaded.
        preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        readSharedPreference();
    }


    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
    }

    /**
     * Asks ConnectivityManager for every network and returns true at the first one whose state is
     * CONNECTED. It returns false when the service or the array is null, or when no network is
     * connected. It checks link state only, not whether any host can be reached.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

        }
        return false;
    }

    /**
     * Builds the Volley queue lazily from the application context, so the queue is not tied to any
     * Activity and every later call reuses it.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * Tags each request with TAG before queueing it, so all requests sent through this method can
     * be cancelled together by that tag on the shared queue.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Copies stored user values into AppUtility static fields, with an empty string for each
     * missing key. onCreate calls it once at startup; call it again after a write method so that
     * AppUtility matches what was saved.
     */
    public void readSharedPreference() {
        try {

            AppUtility.User_Name = this.preferences.getString("email", "");
            AppUtility.userid = this.preferences.getString(AppUtility.useridKey,
                    "");
            AppUtility.Sip_username = this.preferences.getString(
                    AppUtility.sipUserKey, "");
            AppUtility.Sip_password = this.preferences.getString(
                    AppUtility.sipPasswordKey, "");

            AppUtility.token_cell = this.preferences.getString(
                    "token_cell", "");

            AppUtility.userid = this.preferences.getString(
                    "userID", "");
            AppUtility.user_first_name = this.preferences.getString(AppUtility.User_NameKey,"");
            AppUtility.first_name = this.preferences.getString(
                    "fName", "");

            AppUtility.phone_num = this.preferences.getString(
                    "phone", "");

            AppUtility.mobile = this.preferences.getString(
                    "mobile", "");

            if (AppUtility.User_Name.contains("@")) {
                AppUtility.emailET = AppUtility.User_Name;

            } else {
                AppUtility.emailET = this.preferences.getString(
                        "email", "");
            }

            AppUtility.latitude = this.preferences.getString(
                    "latitude", "");

            AppUtility. longitude = this.preferences.getString(
                    "longitude", "");

            AppUtility.address = this.preferences.getString(
                    "address", "");

            AppUtility.isProfissional = this.preferences.getString(
                    "isProfissional", "");


            String login = this.preferences.getString(
                    "loginType", "");

            AppUtility.inviteCode = this.preferences.getString(
                    "inviteCode", "");

            AppUtility.isPromoActive = this.preferences.getString(
                    "isPromoActive", "");

            AppUtility.myBusinessName = this.preferences.getString(
                    "myBusinessName", "");

            // A stored loginType of "1" marks a Facebook login. Any other value, including the
            // empty default, sets loginFromFacebook to false.
            if (login.equalsIgnoreCase("1")) {
                AppUtility.loginFromFacebook = true;
            }
            else{
                AppUtility.loginFromFacebook = false;
            }

        } catch (Exception ex) {

            // An exception stops the remaining reads. Fields assigned before it hold the new
            // values, and later fields keep whatever they had.
            ex.printStackTrace();
        }
    }

    /**
     * Logs the user out locally: it wipes the preferences file, then resets AppUtility user,
     * location, notification and profile state.
     */
    public void clearPreference() {
        // clear() removes every key in the default preferences, not only the user keys, so the
        // force-update flag and the voice-record keys are removed too. commit writes
        // synchronously, before the in-memory reset below runs.
        this.preferences.edit().clear().commit();

        AppUtility.User_Name = "";
        AppUtility.userid = "";
        AppUtility.Sip_username = "";
        AppUtility.Sip_password = "";
        AppUtility.token_cell="";
        AppUtility.first_name="";
        AppUtility.phone_num="";
        AppUtility.emailET="";


        AppUtility.latitude="";
        AppUtility.longitude="";
        AppUtility.address="";
        AppUtility.isProfissional="";
        AppUtility.callerNameSIP="";
        AppUtility.inviteCode="";
        AppUtility.isPromoActive="";
        AppUtility.myBusinessName="";

        AppUtility.userid = "";
        AppUtility.User_Name = "";
        AppUtility.user_first_name = "";

        AppUtility.emailET = "";
        AppUtility.token_cell = "";

        AppUtility.phone_num = "";
        AppUtility.mobile = "";

        AppUtility.nameET = "";
        AppUtility.professional_identity = "";
        AppUtility.user_business_value = "";

        AppUtility.service_user = "";
        AppUtility.service_user_id = "";

        // The radio-button value resets to "0" and the two counters to 0, while the string fields
        // reset to empty.
        AppUtility.business_value_radiobutton = "0";
        AppUtility.tabvalue = 0;
        AppUtility.after_selection = 0;

        AppUtility.viewTrustKeyServiceId="";
        AppUtility.viewTrustKeyServiceName="";


        // The collections are cleared in place, so any code holding references to them sees them
        // empty.
        AppUtility.notificationLead.clear();
        AppUtility.notificationVoiceLead.clear();
        AppUtility.notificationRequest.clear();
        AppUtility.notificationRequestSupplierId.clear();
        AppUtility.notificationVoiceRequest.clear();
        AppUtility.notificationVoiceRequestSupplierId.clear();
        AppUtility.notificationRequestAndDetail.clear();
        AppUtility.messagListData.clear();
        AppUtility.existedUser="";
        AppUtility.first_name="";
        AppUtility.userTransfer=false;
        AppUtility.useeEditProfile=false;
        AppUtility.isFromRegistrationFirst=false;
        AppUtility.loginFromFacebook=false;
        AppUtility.latitude = "";
        AppUtility.longitude = "";
        AppUtility.address = "";

        AppUtility.isProfissional = "";
        AppUtility.userEmail="";
        AppUtility.description="";
        AppUtility.webaddress="";

    }

    /**
     * Saves the signed-in user's profile in one commit. Every parameter is a String, so passing
     * them in the wrong order still compiles and stores values under the wrong keys. name is
     * stored under both User_NameKey and "firstName", and user_id under both useridKey and
     * "userID". To load the new values into AppUtility, call readSharedPreference afterwards.
     */
    public void writeUserSharedPreference(String name, String user_id, String TokenCell, String fName, String phone, String mobile, String email,
                                          String latitude,String longitude, String address, String isProfissional,String login,String inviteCode,String isPromoActive,String myBusinessName) {
        try {
            SharedPreferences.Editor preferenceEditor = this.preferences.edit();
            preferenceEditor.putString(
                    AppUtility.useridKey, user_id);
            preferenceEditor
                    .putString(AppUtility.User_NameKey, name);

            preferenceEditor
                    .putString("userID", user_id);
            preferenceEditor
                    .putString("firstName", name);
            preferenceEditor.putString(
                    "token_cell", TokenCell);
            preferenceEditor.putString("fName", fName);

            preferenceEditor.putString("phone", phone);
            preferenceEditor
                    .putString("mobile", mobile);
            preferenceEditor.putString("email", email);

            preferenceEditor.putString("latitude", latitude);

            preferenceEditor.putString("longitude", longitude);
            preferenceEditor
                    .putString("address", address);
            preferenceEditor
                    .putString("isProfissional", isProfissional);
            preferenceEditor
                    .putString("isProfissional", isProfissional);

            // readSharedPreference treats a stored value of "1" as a Facebook login.
            preferenceEditor
                    .putString("loginType", login);

            preferenceEditor
                    .putString("inviteCode", inviteCode);
            preferenceEditor
                    .putString("isPromoActive", isPromoActive);
            preferenceEditor
                    .putString("myBusinessName", myBusinessName);



            // commit blocks until the values are written. An exception thrown before this line
            // skips the commit, so none of the values are saved.
            preferenceEditor.commit();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Saves the details of a voice recording in one commit. readVoiceRecordSharedPreference loads
     * these keys into the AppUtility record fields.
     */
    public void writeVoicRecordSharedPreference(String service_user_id, String latitude, String longitude, String fileTime, String countryISO, String userCity, String userState,
                                          String userAddress, String strServiceName) {
        try {
            SharedPreferences.Editor preferenceEditor = this.preferences.edit();
            preferenceEditor.putString(
                    "service_user_id", service_user_id );
            // writeUserSharedPreference and writeUserSharedPreferenceAddressUpdate use these same
            // "latitude" and "longitude" keys. Whichever write runs last decides what both
            // readSharedPreference and readVoiceRecordSharedPreference return.
            preferenceEditor
                    .putString("latitude", latitude);
            preferenceEditor
                    .putString("longitude", longitude);
            preferenceEditor
                    .putString("fileTime", fileTime);
            preferenceEditor.putString(
                    "countryISO", countryISO);
            preferenceEditor.putString("userCity", userCity);

            preferenceEditor.putString("userState", userState);

            preferenceEditor
                    .putString("userAddress", userAddress);
            preferenceEditor
                    .putString("strServiceName", strServiceName);
            preferenceEditor.commit();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Loads the voice-record keys into the AppUtility record fields, with an empty string for each
     * missing key.
     */
    public void readVoiceRecordSharedPreference() {
        try {
            AppUtility.recordServiceUserID= this.preferences.getString(
                    "service_user_id","");

            AppUtility.recordLatitude = this.preferences.getString(
                    "latitude","");

            AppUtility.recordLongitude = this.preferences.getString(
                    "longitude","");

            AppUtility.recordFileTime = this.preferences.getString(
                    "fileTime","");

            AppUtility.recordCountryISO = this.preferences.getString(
                    "countryISO","");

            AppUtility.recordUserCity = this.preferences.getString(
                    "userCity","");

            AppUtility.recordUserState = this.preferences.getString(
                    "userState","");

            AppUtility.recordUserAddress = this.preferences.getString(
                    "userAddress","");

            AppUtility.recordstrServiceName = this.preferences.getString(
                    "strServiceName","");

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Resets only the in-memory record fields. The stored keys stay, so a later
     * readVoiceRecordSharedPreference brings the old values back.
     */
    public void clearVoiceRecordSharedPreference() {
        try {
            AppUtility.recordServiceUserID="";

            AppUtility.recordLatitude ="";

            AppUtility.recordLongitude ="";

            AppUtility.recordFileTime ="";

            AppUtility.recordCountryISO ="";

            AppUtility.recordUserCity ="";

            AppUtility.recordUserState ="";

            AppUtility.recordUserAddress = "";

            AppUtility.recordstrServiceName = "";

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Uses apply rather than commit. Readers of these preferences see the new value at once, while
     * the disk write happens in the background.
     */
    public void writeForceUpdatePreferences(boolean isForceUpdateRequired){
        try{

            SharedPreferences.Editor preferenceEditor = this.preferences.edit();
            preferenceEditor
                    .putBoolean("isForceUpdateRequired", isForceUpdateRequired);
            preferenceEditor.apply();

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Reads the flag from the default preferences, the same file this.preferences uses. It
     * defaults to false when the flag was never written or after clearPreference.
     */
    public void readForceUpdatePreferences(){
        try{
            AppUtility.isForceUpdateRequired = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext()).getBoolean("isForceUpdateRequired",false);

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }
    /**
     * Updates only the three location keys. AppUtility.latitude, longitude and address change only
     * after readSharedPreference runs.
     */
    public void writeUserSharedPreferenceAddressUpdate(String latitude,
                                                       String longitude, String address) {
        try {
            SharedPreferences.Editor preferenceEditor = this.preferences.edit();

            preferenceEditor.putString(
                    "latitude", latitude);

            preferenceEditor.putString("longitude", longitude);

            preferenceEditor
                    .putString("address", address);
            preferenceEditor.commit();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Stores userName under "fName", the key that readSharedPreference loads into
     * AppUtility.first_name.
     */
    public void writeUserSharedPreferenceProfileUpdate(String userName,
                                                       String tokenCell) {
        try {
            SharedPreferences.Editor preferenceEditor = this.preferences.edit();

            preferenceEditor.putString(
                    "fName", userName);

            preferenceEditor.putString(AppUtility.User_TokenCell_Key,
                    tokenCell);
            preferenceEditor.commit();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Stores the SIP name and password under the keys that readSharedPreference loads into
     * Sip_username and Sip_password.
     */
    public void writeSipSharedPreference(String name, String password) {
        try {
            SharedPreferences.Editor preferenceEditor = this.preferences.edit();

            preferenceEditor.putString(
                    AppUtility.sipPasswordKey, password);

            preferenceEditor.putString(AppUtility.sipUserKey,
                    name);
            preferenceEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Formats epoch milliseconds as month/day/year with a 12-hour time and an AM/PM marker, in the
     * device's default time zone. The same input therefore prints differently on devices set to
     * different zones.
     */
    public String GetLocalDate(long date) throws ParseException{

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(date);
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
        df.setTimeZone(TimeZone.getDefault());
        String gmtTime = df.format(date);

        return gmtTime;
    }

    /**
     * Does the same conversion as GetLocalDate but keeps only month/day/year. A time near midnight
     * can land on different days depending on the device's zone.
     */
    public String GetLocalDateOnlyMonths(long date) throws ParseException{
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(date);
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        df.setTimeZone(TimeZone.getDefault());
        String gmtTime = df.format(date);
        return gmtTime;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so everything onCreate starts can load
        // classes from secondary dex files.
        MultiDex.install(this);
    }
}
