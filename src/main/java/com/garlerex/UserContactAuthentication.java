/*
 * Collects a phone number, verifies it by SMS, and registers or updates the user with a web
 * service. When AppUtility.loginFromFacebook is set, onCreate only reads the intent extras and
 * goes straight to getmyRegId. In every other case it also inflates the verification layout, and
 * when editing a profile that is not professional it starts registration right away as well.
 * getmyRegId gets a GCM registration id on a background thread, then runs HttpAsyncTask1, which
 * posts the user to /api/userregistration and stores the reply in AppUtility and the preferences.
 * On the SMS path, a successful send broadcast opens SmsVerification with the fields that extras()
 * read.
 */
package com.garlerex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's fields are shared between the UI thread, the SMS broadcast receivers and the
 * background tasks. extras() must run before invokeWS or putExtras read them.
 */
public class UserContactAuthentication extends ActionBarActivity {

    Button btnSendSMS;
    EditText textViewPhoneNumber;
    ProgressDialog progress;
    SharedPreferences sharedpreferences;
    GPSTracker gps;
    String strUserName = "";
    String strPassword = "";
    String strFirstName = "";
    String strLastName = "";
    /**
     * Starts as the "Phone" extra and is replaced by the typed number when the send button is
     * clicked. invokeWS posts this value.
     */
    String strPhone = "";
    String strEmail = "";
    String strBusinessIdentity = "";
    double dblLat;
    double dblLong;
    boolean smsCheck = false;

    /**
     * Passed as the sender id to GoogleCloudMessaging.register in getmyRegId.
     */
    String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm;
    InternetConnection conn;
    /**
     * Written on the GCM background thread and read by invokeWS as "PhoneId". It becomes "ERROR"
     * when registration throws an IOException.
     */
    String regid;


    /**
     * Runs invokeWS off the UI thread, then turns the JSON reply into the logged-in user state and
     * leaves this screen.
     */
    private class HttpAsyncTask1 extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // prgDialog is always assigned here, because this task is only started from
            // getmyRegId, which creates and shows a new dialog first. Showing it again is
            // harmless.
            prgDialog.show();

        }

        @Override
        protected String doInBackground(String... urls) {


            return invokeWS(urls[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Only the literal text "null" is treated as a server refusal. Other non-JSON results,
            // such as the "0" that invokeWS returns when offline, make the JSONObject constructor
            // throw, and the catch below shows the retry toast.
            if (!result.equals("null")) {

                String id = strEmail;
                String name = strPassword;

                try {

                    if (prgDialog.isShowing()) prgDialog.dismiss();


                    JSONObject obj = new JSONObject(result);

                    // Each getString throws JSONException if its key is missing, so a reply
                    // without any one of these keys goes to the retry toast. Any fields already
                    // assigned by then keep their new values.
                    AppUtility.userid = obj.getString("userID");
                    AppUtility.user_first_name = obj.getString("firstName");

                    AppUtility.User_Name = obj.getString("userName");
                    AppUtility.first_name = obj.getString("firstName");
                    AppUtility.phone_num = obj.getString("phone");
                    AppUtility.mobile = obj.getString("mobile");
                    AppUtility.emailET = obj.getString("userName");
                    AppUtility.latitude = obj.getString("latitude");
                    AppUtility.longitude = obj.getString("longitude");
                    AppUtility.address = obj.getString("address");
                    AppUtility.Sip_username = obj.getString("sipUserName");
                    AppUtility.Sip_password = obj.getString("sipUserPassword");

                    AppUtility.isProfissional= obj.getString("isBussiness");

                    AppUtility.inviteCode = obj.getString("inviteCode");
                    AppUtility.isPromoActive= obj.getString("isPromoActive");

                    String token_cell = AppUtility.token_cell;

                    MyApplication app = (MyApplication) getApplication();
                    // Persists the SIP credentials from the reply before the user profile, so both
                    // are stored before leaving the screen.
                    app.writeSipSharedPreference(AppUtility.Sip_username, AppUtility.Sip_password);

                    // The two writes differ only in the login-type flag: "1" when
                    // loginFromFacebook is set, "0" otherwise.
                    if (AppUtility.loginFromFacebook) {

                        app.writeUserSharedPreference(AppUtility.user_first_name, AppUtility.userid, AppUtility.token_cell,
                                AppUtility.first_name, AppUtility.phone_num, AppUtility.mobile,
                                AppUtility.emailET, AppUtility.latitude, AppUtility.longitude, AppUtility.address, AppUtility.isProfissional,
                                "1",AppUtility.inviteCode,AppUtility.isPromoActive,AppUtility.myBusinessName);

                    } else {

                        app.writeUserSharedPreference(AppUtility.user_first_name, AppUtility.userid, AppUtility.token_cell,
                                AppUtility.first_name, AppUtility.phone_num, AppUtility.mobile,
                                AppUtility.emailET, AppUtility.latitude, AppUtility.longitude, AppUtility.address, AppUtility.isProfissional,
                                "0",AppUtility.inviteCode,AppUtility.isPromoActive,AppUtility.myBusinessName);
                    }

                    AppUtility.user_first_name = obj.getString("firstName");

                    // isFromRegistrationFirst sends the user to SettingActivity with a
                    // profile-updated toast. Otherwise the user goes to ActionBarTabActivity.
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of the
                    // target, and finish() drops this screen from the back stack.
                    if (AppUtility.isFromRegistrationFirst) {
                        Toast.makeText(getApplicationContext(), R.string.profile_updated, Toast.LENGTH_LONG).show();
                        Intent loginIntent = new Intent(getApplicationContext(), SettingActivity.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(loginIntent);
                        overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);

                    } else {

                        Intent loginIntent = new Intent(getApplicationContext(), ActionBarTabActivity.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(loginIntent);
                        overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);

                    }

                } catch (JSONException e) {

                    if (prgDialog.isShowing())
                        prgDialog.dismiss();

                    Toast.makeText(getApplicationContext(), R.string.toast_try_again, Toast.LENGTH_LONG).show();

                    e.printStackTrace();


                }

            } else {
                // Reached only when the body was exactly "null".
                if (prgDialog.isShowing())
                    prgDialog.dismiss();
                Toast.makeText(getBaseContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Created in onCreate only when a network is available, and always re-created by getmyRegId.
     */
    ProgressDialog prgDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        conn = new InternetConnection(getApplicationContext());
        if (conn.haveNetworkConnection()) {
            prgDialog = new ProgressDialog(this);
            prgDialog.setMessage(getString(R.string.please_wait));
            prgDialog.setCanceledOnTouchOutside(false);
        }



        // This branch never calls setContentView, so btnSendSMS and textViewPhoneNumber stay null.
        // onResume checks for that.
        if (AppUtility.loginFromFacebook) {
            getSupportActionBar().setTitle("");

            extras();
            getmyRegId();

        }else{

            // isProfissional is a string, so the check is a substring test for "true". A
            // non-professional profile edit registers immediately and still shows the layout
            // below.
            if (!AppUtility.isProfissional.contains("true") && AppUtility.useeEditProfile){

                extras();
                getmyRegId();

            }else {

                extras();

            }

            setContentView(R.layout.verification_new);
            top_text = (TextView) findViewById(R.id.formultiactivities);
            top_text.setText(R.string.verification);
            btnSendSMS = (Button) findViewById(R.id.btnNext);

            // The button starts dimmed. The watcher and the click handler below are what enable
            // it.
            btnSendSMS.setAlpha(0.4f);
            textViewPhoneNumber = (EditText) findViewById(R.id.regPhone);

            getSupportActionBar().hide();



            // Google Analytics
            Tracker t = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Category : Activity").setAction("Action : onCreate").setLabel("Label : UserContactAuthentication, ActionBarActivity, onCreate").build());

            //Code to Enable Button after minimum 7 characters
            try {
                textViewPhoneNumber.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {


                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {


                        // Enables the button once the number has at least 7 characters. For
                        // example, "555123" (6) keeps it disabled and "5551234" (7) enables it.
                        if (textViewPhoneNumber.getText().toString().length() > 6) {
                            btnSendSMS.setEnabled(true);
                            btnSendSMS.setAlpha(1.0f);
                        } else {
                            //disable the button
                            btnSendSMS.setEnabled(false);
                            btnSendSMS.setAlpha(0.4f);
                        }

                    }
                });

                btnSendSMS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        // Repeats the length check because the button state may have been reset
                        // elsewhere, for example by onResume. Disabling it here prevents a second
                        // dialog until the user cancels or the send result arrives.
                        if (textViewPhoneNumber.getText().toString() != null
                                && textViewPhoneNumber.getText().toString().length() > 6) {
                            btnSendSMS.setEnabled(false);

                            strPhone = textViewPhoneNumber.getText().toString();

                            ShowDailog();


                        } else {

                            Toast.makeText(getApplicationContext(), getString(R.string.invalid_number), Toast.LENGTH_LONG).show();

                        }
                    }


                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Starts registration only when AppUtility.business_value_radiobutton is exactly "0". Any
     * other value, including null, does nothing.
     */
    void smsCheck() {


        if ("0".equals(AppUtility.business_value_radiobutton)) {

            getmyRegId();

        }


    }

    private TextView top_text;


    /**
     * Expects the launching intent to carry an extras bundle. Absent keys fall back to 0 for the
     * coordinates and "" for the strings.
     */
    public void extras() {

        Bundle bundle = getIntent().getExtras();

        dblLat = bundle.getDouble("lat", 0d);
        dblLong = bundle.getDouble("long", 0d);

        strUserName = bundle.getString("UserName", "");
        strPassword = bundle.getString("Password", "");
        strEmail = bundle.getString("Email", "");

        strFirstName = bundle.getString("FirstName", "");
        strLastName = bundle.getString("LastName", "");
        strPhone = bundle.getString("Phone", "");
        strBusinessIdentity = bundle.getString("ProfessionalIdentity", "");


        sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Seeds a verification code, but ShowDailog generates a new one before each SMS. The code
        // SmsVerification can compare against is therefore whichever one was sent last.
        AppUtility.strRandomCode = AppUtility.RandomCode();

    }

    public void writeSharedPref() {


    }


    /**
     * Asks the user to accept the SMS charge. Continue sends the code and shows a cancelable
     * progress dialog. Cancel re-enables the send button, because the click handler disabled it.
     */
    protected void ShowDailog() {
        try {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Setting Dialog Title
            alertDialog.setTitle(getString(R.string.send_sms));

            // Setting Dialog Message
            alertDialog.setMessage(R.string.you_will_be_charged_for_sms_cost_do_you_want_to_continue);


            alertDialog.setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {



                        // A new code is generated for every send, so pressing Continue again after
                        // a retry invalidates the code in the earlier message.
                        AppUtility.strRandomCode = AppUtility.RandomCode();

                        String phoneNo = textViewPhoneNumber.getText().toString();
                        String message = getString(R.string.your_azambo_verification_code)
                                + AppUtility.strRandomCode
                                + getString(R.string.for_further_assistance_visit_www_gazambo_com);


                        sendSMSMessage(phoneNo, message);

                        // Assigned after sendSMSMessage returns. The sent receiver runs on the
                        // main thread, so it cannot call progress.dismiss() before this click
                        // handler finishes.
                        progress = ProgressDialog.show(UserContactAuthentication.this,
                                getString(R.string.please_wait), getString(R.string.sending_sms), true);
                        progress.setCanceledOnTouchOutside(true);
                        progress.setCancelable(true);


                }
            });


            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    btnSendSMS.setEnabled(true);
                }
            });


            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;

    /**
     * Receivers unregister themselves on most results while the fields still reference them. The
     * caught IllegalArgumentException covers unregistering one a second time.
     */
    private void unregisterSmsReceiver(BroadcastReceiver receiver) {
        if (receiver == null) return;
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // already unregistered
        }
    }

    //---sends an SMS message to another device---
    private void sendSMSMessage(String phoneNumber, String message) {
        // Drops the receivers from any earlier send, so a retry does not leave two sets reacting
        // to the same broadcasts.
        unregisterSmsReceiver(sentReceiver);
        unregisterSmsReceiver(deliveredReceiver);
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Request code 0 with no flags returns the existing PendingIntent when one matches the
        // same action, so repeated sends share it.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);

        //---when the SMS has been sent---
        registerReceiver(sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The button is re-enabled and the progress dialog closed for every result,
                // including codes not listed in the switch. Those leave the receiver registered
                // until the next send or onDestroy.
                progress.dismiss();
                btnSendSMS.setEnabled(true);

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getBaseContext(), R.string.sms_sent,
                                Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(this);
                        // Moving to SmsVerification happens only on a successful send, not on
                        // delivery. Failures just show a toast so the user can retry.
                        putExtras();

                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(getBaseContext(), R.string.message_sending_failed,
                                Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(this);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(getBaseContext(), R.string.message_sending_failed,
                                Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(this);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(getBaseContext(), R.string.message_sending_failed,
                                Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(this);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(getBaseContext(), R.string.message_sending_failed,
                                Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(this);
                        break;
                }
            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        registerReceiver(deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles only OK and CANCELED. Any other result code keeps this receiver
                // registered until sendSMSMessage or onDestroy removes it.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getBaseContext(), R.string.sms_delivered,
                                Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(this);

                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getBaseContext(), R.string.sms_not_delivered,
                                Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(this);
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));

        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }


    /**
     * Forwards the collected fields to SmsVerification. "Phone" is taken from the input field at
     * this moment, and "LastName" is always empty. This activity is not finished, so back returns
     * here.
     */
    public void putExtras() {


        Intent loginIntent = new Intent(getApplicationContext(), SmsVerification.class);

        loginIntent.putExtra("UserName", strUserName);
        loginIntent.putExtra("Email", strEmail);
        loginIntent.putExtra("Password", strPassword);

        loginIntent.putExtra("FirstName", strFirstName);
        loginIntent.putExtra("LastName", "");
        loginIntent.putExtra("Phone", textViewPhoneNumber.getText().toString());
        loginIntent.putExtra("ProfessionalIdentity", strBusinessIdentity);
        loginIntent.putExtra("lat", dblLat);
        loginIntent.putExtra("long", dblLong);

        startActivity(loginIntent);

        overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
    }


    /**
     * Creates and shows a fresh progress dialog, then registers with GCM in the background and
     * chains HttpAsyncTask1. The dialog stays up across both tasks and is dismissed by whichever
     * step ends the flow.
     */
    public void getmyRegId() {

        try {
            prgDialog = new ProgressDialog(this);
            prgDialog.setMessage(getString(R.string.please_wait));
            prgDialog.setCanceledOnTouchOutside(false);

            prgDialog.show();

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    String msg = "";
                    try {

                        // When offline, msg stays "". onPostExecute then still starts
                        // HttpAsyncTask1, whose invokeWS toasts again and returns "0".
                        if (conn.haveNetworkConnection()) {


                            if (gcm == null) {
                                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                            }
                            regid = gcm.register(PROJECT_NUMBER);
                            msg = regid;

                        } else {

                            // Toasts must be shown from the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    } catch (IOException ex) {
                        msg = "ERROR";
                        regid = "ERROR";
                        ex.printStackTrace();
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(String msg) {

                    // Only an IOException from register produces "ERROR". Every other outcome,
                    // including the offline empty string, continues to the web service call.
                    if (msg.equals("ERROR")) {

                        if (prgDialog.isShowing())
                            prgDialog.dismiss();

                        Toast.makeText(getApplicationContext(), R.string.toast_try_again, Toast.LENGTH_SHORT).show();

                    } else {
                        new HttpAsyncTask1().execute(
                                AppUtility.webServiceUrl + "/api/userregistration");
                    }
                }
            }.execute(null, null, null);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Builds the registration JSON from the activity fields and AppUtility, posts it, and returns
     * the whole response body. It returns "0" when offline or when any exception is thrown before
     * the body is read.
     */
    public String invokeWS(String url) {
        String result = "0";

        try {


            if (conn.haveNetworkConnection()) {

                HttpClient httpclient = AppUtility.getHttpsClient(new DefaultHttpClient());
                HttpPost httpPost = new HttpPost(url);

                JSONObject jsonObject = new JSONObject();

                // Including UserId only in edit-profile mode lets the same endpoint serve both
                // creation and update.
                if (AppUtility.useeEditProfile) {

                    jsonObject.accumulate("UserId",AppUtility.userid);

                }

                // UserName is sent as the email value, not strUserName. The JSON objects are
                // fresh, so accumulate acts like put for each key.
                jsonObject.accumulate("UserName", strEmail);
                jsonObject.accumulate("Password", strPassword);


                jsonObject.accumulate("Email", strEmail);
                jsonObject.accumulate("FirstName", strFirstName);
                jsonObject.accumulate("LastName", "");
                jsonObject.accumulate("ProfessionalIdentity", AppUtility.business_value_radiobutton);
                jsonObject.accumulate("PhoneId", regid);
                jsonObject.accumulate("strServices", AppUtility.user_business_value);


                jsonObject.accumulate("DeviceIdentity", "1");

                jsonObject.accumulate("Latitude", dblLat);
                jsonObject.accumulate("Longitude", dblLong);
                jsonObject.accumulate("Phone", strPhone);


                // UserType is "2" when loginFromFacebook is set and "1" otherwise. DeviceIdentity
                // is always "1".
                if (AppUtility.loginFromFacebook) {
                    jsonObject.accumulate("UserType", "2");

                } else {

                    jsonObject.accumulate("UserType", "1");

                }

                String json = jsonObject.toString();

                StringEntity se = new StringEntity(json, "UTF-8");
                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                HttpResponse httpResponse = httpclient.execute(httpPost);


                InputStream inputStream = httpResponse.getEntity().getContent();

                // "Did not work!" is not JSON, so HttpAsyncTask1 answers it with the retry toast.
                if (inputStream != null)
                    result = convertInputStreamToString(inputStream);
                else
                    result = "Did not work!";

            } else {

                // invokeWS runs on a background thread, so the toast is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Joins the lines without separators, so a body split as {"a": and 1} becomes {"a":1}. That is
     * harmless for JSON. The reader uses the platform default charset, and the stream is closed
     * once fully read.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null) {
            try {
                result += line;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClickBackArrow(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {

        // btnSendSMS is null when the layout was never inflated. Re-enabling on resume recovers
        // the button after returning from SmsVerification.
        if (btnSendSMS != null) {
            btnSendSMS.setEnabled(true);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes receivers still registered after a send whose result never arrived. The helper
        // ignores ones that already unregistered themselves.
        unregisterSmsReceiver(sentReceiver);
        unregisterSmsReceiver(deliveredReceiver);
        super.onDestroy();
    }
}
