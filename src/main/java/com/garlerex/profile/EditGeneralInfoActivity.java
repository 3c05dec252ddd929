/*
 * Edits the user's general profile details, prefilled from static fields on AppUtility, and either
 * saves them to the server or hands them to the go-pro flow. The continue button validates input
 * for professional users and for the go-pro flow, then calls registerUser. From GoProActivity,
 * registerUser copies the form into AppUtility and opens AccountLocationMap. Otherwise it runs
 * AsyncEmailVerification, whose request, on a 403 answer, starts UpdateNameSection to post the
 * form. The progress field is shared across these steps: created in onCreate, replaced in the
 * verification task and dismissed by whichever task ends the chain.
 */
package com.garlerex.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlerex.AccountLocationMap;
import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.Utility;

import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class EditGeneralInfoActivity extends Activity {
    MyApplication app;
    InternetConnection conn;
    CoordinatorLayout coordinatorLayout;
    ProgressDialog progress;
    /**
     * Reset to 0 on each failed check in registerUser.
     */
    int alert_dialog_value = 0;
    EditText nameET, emailET, editTextBusinessName, workPhone, webAddress, mobile, description;
    Button btnContinue;
    TextView txtHeader;
    AppUtility appUtility;
    /**
     * HTTP status of the last verification request, written on the background thread in
     * invokeWSForEmailVerification and read on the UI thread by the posted switch and by
     * AsyncEmailVerification.onPostExecute; 0 means no status was received.
     */
    private int statusCodeResponce;
    /**
     * Caller name taken from the launching intent's extras, or ProfileActivityMain when the intent
     * has none; the value GoProActivity changes both the validation rule and the save path.
     */
    String className = "";
    ImageView userAvatar;
    static final int REQUEST_IMAGE_CAPTURE = 0;
    static final int REQUEST_IMAGE_GALLERY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_user_profile);
        conn = new InternetConnection(getApplicationContext());
        // This instance is not shown here; AsyncEmailVerification swaps in its own dialog before
        // calling show.
        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.please_wait));
        progress.setCanceledOnTouchOutside(true);
        app = ((MyApplication) EditGeneralInfoActivity.this.getApplication());
        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        nameET = (EditText) findViewById(R.id.fullName);
        emailET = (EditText) findViewById(R.id.regEmail);
        workPhone = (EditText) findViewById(R.id.work);
        mobile = (EditText) findViewById(R.id.mobile);
        editTextBusinessName = (EditText) findViewById(R.id.business_name);
        webAddress = (EditText) findViewById(R.id.web);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        txtHeader = (TextView) findViewById(R.id.textViewHeader);
        description = (EditText) findViewById(R.id.description);
        userAvatar = (ImageView) findViewById(R.id.user_avatar);
        AppUtility.sendAnalytics(getApplication(), "Category : Activity", "Action : onCreate", "Label : UpdateProfileScreen, ActionBarActivity, onCreate");
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Prefill the form from values held statically on AppUtility, so values stored there by an
        // earlier save or the go-pro path reappear when the screen opens again.
        webAddress.setText(AppUtility.webaddress);
        description.setText(AppUtility.description);
        editTextBusinessName.setText(AppUtility.myBusinessName);
        // The name field ends up holding whatever text the layout already gave it followed by
        // AppUtility.first_name, set by clearing and then appending.
        String newtext = nameET.getText().toString() + AppUtility.first_name;
        nameET.setText("");
        nameET.append(newtext);
        workPhone.setText(AppUtility.phone_num);
        mobile.setText(AppUtility.mobile);
        txtHeader.setText(R.string.update_profile);
        // The email is shown only as a hint in a disabled field; registerUser and updateNameWs
        // read AppUtility.emailET, so the address cannot be changed on this screen.
        emailET.setHint(AppUtility.emailET);
        emailET.setActivated(false);
        emailET.setClickable(false);
        emailET.setEnabled(false);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            className = extras.getString("className");
            // From GoProActivity the button reads Next, since that path leads on to the location
            // screen instead of saving.
            if (className.equals("GoProActivity"))
                btnContinue.setText("Next");
        } else
            className = "ProfileActivityMain";

        // On Register Button Click Event; professional users and the go-pro flow must pass validation first
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-professional users outside the go-pro flow skip these field checks and go
                // straight to registerUser, which still runs its own name and email checks.
                // isProfissional is matched by substring, so any value containing true counts as
                // professional.
                if (!AppUtility.isProfissional.contains("true") && !className.equals("GoProActivity")) {
                    registerUser();
                } else {
                    String userName = nameET.getText().toString();
                    String business = editTextBusinessName.getText().toString();
                    String mobileNum = mobile.getText().toString();
                    String strWeb = webAddress.getText().toString();
                    String workPhoneNum = workPhone.getText().toString();
                    String strDescription = description.getText().toString();

                    // Checks run in order and only the first failure shows its snackbar: name and
                    // company non-empty, website at least 5 characters, work phone 6 to 16, mobile
                    // 9 to 16, description at least 25. For example a 24-character description
                    // stops at the last step with Description too short, and a 17-digit mobile
                    // stops with Invalid mobile number.
                    if (!userName.equals("")) {
                        if (userName.length() > 0) {
                            if (!business.equals("")) {
                                if (business.length() > 0) {
                                    if (!strWeb.equals("")) {
                                        if (strWeb.length() > 4) {
                                            if (!workPhoneNum.equals("")) {
                                                if (workPhoneNum.length() >= 6) {
                                                    if (workPhoneNum.length() <= 16) {
                                                        if (!mobileNum.equals("")) {
                                                            if (mobileNum.length() >= 9) {
                                                                if (mobileNum.length() <= 16) {
                                                                    if (!strDescription.equals("")) {
                                                                        if (strDescription.length() > 24) {
                                                                            registerUser();
                                                                        } else
                                                                            appUtility.showAlertSnackBar(getApplicationContext(), "Description too short", coordinatorLayout);
                                                                    } else
                                                                        appUtility.showAlertSnackBar(getApplicationContext(), "Description too short", coordinatorLayout);
                                                                } else
                                                                    appUtility.showAlertSnackBar(getApplicationContext(), "Invalid mobile number", coordinatorLayout);
                                                            } else
                                                                appUtility.showAlertSnackBar(getApplicationContext(), "Invalid mobile number", coordinatorLayout);
                                                        } else
                                                            appUtility.showAlertSnackBar(getApplicationContext(), "Invalid mobile number", coordinatorLayout);
                                                    } else
                                                        appUtility.showAlertSnackBar(getApplicationContext(), "Invalid number", coordinatorLayout);
                                                } else
                                                    appUtility.showAlertSnackBar(getApplicationContext(), "Invalid number", coordinatorLayout);
                                            } else
                                                appUtility.showAlertSnackBar(getApplicationContext(), "Invalid number", coordinatorLayout);
                                        } else
                                            appUtility.showAlertSnackBar(getApplicationContext(), "Website url too short", coordinatorLayout);
                                    } else
                                        appUtility.showAlertSnackBar(getApplicationContext(), "Website url too short", coordinatorLayout);
                                } else
                                    appUtility.showAlertSnackBar(getApplicationContext(), "Company name too short", coordinatorLayout);
                            } else
                                appUtility.showAlertSnackBar(getApplicationContext(), "Company name too short", coordinatorLayout);
                        } else
                            appUtility.showAlertSnackBar(getApplicationContext(), "User name too short", coordinatorLayout);
                    } else
                        appUtility.showAlertSnackBar(getApplicationContext(), "User name too short", coordinatorLayout);
                }
            }
        });

        // Professional users get the business option preset to 1 on each creation of this screen;
        // this runs after the listeners are attached and does not change the form.
        if (AppUtility.isProfissional.contains("true")) {
            AppUtility.business_value_radiobutton = "1";
        }
    }

    /**
     * Needs a network connection, a name accepted by Utility.isNotNull and an email accepted by
     * Utility.validate. A failed name or email check focuses that field and sets an empty error on
     * it, and a missing connection ends the call with nothing shown.
     */
    public void registerUser() {
        // Check for Internet Connection
        try {
            if (conn.haveNetworkConnection()) {
                String name = nameET.getText().toString();
                // The email comes from AppUtility, not from the disabled field.
                String email = AppUtility.emailET;

                if (Utility.isNotNull(name)) {
                    if (Utility.validate(email)) {
                        // The go-pro path sends nothing to the server here; it stores every form
                        // value, including phone and mobile, in AppUtility and marks
                        // professional_identity as 1 before moving on.
                        if (className.equals("GoProActivity")) {
                            AppUtility.first_name = nameET.getText().toString();
                            AppUtility.nameET = nameET.getText().toString();
                            AppUtility.description = description.getText().toString();
                            AppUtility.webaddress = webAddress.getText().toString();
                            AppUtility.myBusinessName = editTextBusinessName.getText().toString();
                            AppUtility.phone_num = workPhone.getText().toString();
                            AppUtility.mobile = mobile.getText().toString();
                            AppUtility.professional_identity = "1";
                            AppUtility.userTransfer = true;

                            Intent loginIntent = new Intent(getApplicationContext(), AccountLocationMap.class);
                            // CLEAR_TOP removes activities above an existing AccountLocationMap in
                            // the task instead of stacking a second one.
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            AppUtility.goingPro = true;
                            loginIntent.putExtra("CommingFrom", "gopro");
                            // Network is checked again right before starting; if it dropped since
                            // the first check, the snackbar shows while the static fields above
                            // stay updated.
                            if (conn.haveNetworkConnection()) {
                                startActivity(loginIntent);
                                overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
                            } else {
                                appUtility.showAlertSnackBar(getApplicationContext(), getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                            }
                        } else {
                            String urlEmailVerification = AppUtility.webServiceUrl + "/api/UserProfile/GetUserEmailIfExists?pUserEmail=" + URLEncoder.encode(AppUtility.emailET.trim(), "UTF-8");
                            new AsyncEmailVerification().execute(urlEmailVerification);
                        }
                    } else {
                        alert_dialog_value = 0;
                        emailET.requestFocus();
                        emailET.setError("");
                    }
                } else {
                    alert_dialog_value = 0;
                    nameET.requestFocus();
                    nameET.setError("");
                }
            } else {
                alert_dialog_value = 0;
            }
        } catch (Exception e) {
            // Any exception, including an unsupported encoding from URLEncoder, is printed and the
            // click ends with no message.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the dialog from onCreate with one that ignores outside touches, shown only when
     * online. onPostExecute dismisses it unless the answer was 403, which leads on to
     * UpdateNameSection, whose onPostExecute dismisses it.
     */
    private class AsyncEmailVerification extends AsyncTask<String, Void, String> {
        /**
         * Runs on the UI thread before the request; offline it shows no dialog, and
         * invokeWSForEmailVerification then posts the no-connection snackbar instead.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (conn.haveNetworkConnection()) {
                    progress = null;
                    progress = new ProgressDialog(EditGeneralInfoActivity.this);
                    progress.setMessage(getString(R.string.please_wait));
                    progress.setCanceledOnTouchOutside(false);
                    progress.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // The body returned here is passed to onPostExecute, which only looks at
            // statusCodeResponce.
            return invokeWSForEmailVerification(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress != null) {
                // statusCodeResponce is set in doInBackground before this runs, so a 403 keeps the
                // dialog open for UpdateNameSection, and any other code, including 0 after a
                // failed request, closes it.
                if (progress.isShowing() && statusCodeResponce != 403) {
                    progress.dismiss();
                }
            }
        }
    }

    /**
     * Runs on the background thread. Returns the response body, Did not work! when the entity has
     * no stream, or 0 when offline or when the request throws; the result is acted on through
     * statusCodeResponce in a Runnable posted to the UI thread.
     */
    public String invokeWSForEmailVerification(String url) {
        String result = "0";
        // Reset on each call so a 403 left from an earlier attempt cannot keep the dialog open
        // after this one fails.
        statusCodeResponce = 0;
        try {
            if (conn.haveNetworkConnection()) {
                HttpClient httpclient = AppUtility.getHttpsClient(new DefaultHttpClient());

                HttpGet httpPost = new HttpGet(url);

                HttpResponse httpResponse = httpclient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                int statusCode = httpResponse.getStatusLine().getStatusCode();
                statusCodeResponce = statusCode;

                if (inputStream != null) {
                    result = AppUtility.convertInputStreamToString(inputStream);
                } else
                    result = "Did not work!";

                // Posted to the UI thread because showing a snackbar and starting an AsyncTask
                // must happen there. A 200 shows error_occured and stops, a 403 moves on to
                // posting the profile, and any other code leaves only the dialog closing in
                // onPostExecute.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        switch (statusCodeResponce) {
                            case 200:
                                appUtility.showAlertSnackBar(EditGeneralInfoActivity.this, getResources().getString(R.string.error_occured), coordinatorLayout);
                                break;

                            case 403:
                                new UpdateNameSection().execute(AppUtility.webServiceUrl + "/api/userregistration/ProfileInfo");
                                break;

                            default:
                                break;
                        }
                    }
                });
            } else {
                // Offline the status stays 0, so onPostExecute closes any dialog and only this
                // snackbar shows.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appUtility.showAlertSnackBar(EditGeneralInfoActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Posts the edited profile and, on success, stores the new values and leaves the screen; it
     * relies on the dialog that AsyncEmailVerification kept open.
     */
    private class UpdateNameSection extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            return updateNameWs(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes the dialog AsyncEmailVerification left open for the 403 case.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            // A body of exactly null shows error_occured; anything else is parsed as JSON. The
            // default 0 from updateNameWs, returned offline or after an exception, is not a JSON
            // object, so it lands in the catch and shows try again.
            if (!result.equals("null")) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // A missing statusString key also throws JSONException and is handled by the
                    // catch below.
                    String status = obj.getString("statusString");
                    if (status.equalsIgnoreCase("Succeeded")) {
                        // Only name, description, website and business name are copied back here;
                        // phone and mobile were sent to the server but are not stored in
                        // AppUtility by this step.
                        AppUtility.first_name = nameET.getText().toString();
                        AppUtility.description = description.getText().toString();
                        AppUtility.webaddress = webAddress.getText().toString();
                        AppUtility.myBusinessName = editTextBusinessName.getText().toString();
                        // Persists the new first name together with the current token through
                        // MyApplication.
                        app.writeUserSharedPreferenceProfileUpdate(AppUtility.first_name, AppUtility.token_cell);
                    } else {
                        appUtility.showAlertSnackBar(EditGeneralInfoActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                        return;
                    }

                    // Only a successful update sets the flag, navigates away and finishes this
                    // screen; a failed one leaves the form open with the try-again message.
                    AppUtility.profile_updated_General_info = true;
                    // When a ProfileActivityMain is alive it is finished and a fresh one started,
                    // so the stack does not keep the old instance beneath the new one.
                    if (ProfileActivityMain.instance != null) {
                        ProfileActivityMain.instance.finish();

                        Intent loginIntent = new Intent(getApplicationContext(), ProfileActivityMain.class);
                        startActivity(loginIntent);
                    } else {
                        Intent tempIntent = new Intent(getApplicationContext(), ActionBarTabActivity.class);
                        tempIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The second setFlags replaces the first, so the tab screen starts with
                        // NEW_TASK and CLEAR_TASK, which clears the existing task before it opens.
                        tempIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(tempIntent);
                    }
                    overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);

                    // close this activity
                    finish();
                } catch (JSONException e) {
                    // The isShowing check skips the call when the dialog was already closed at the
                    // top of this method.
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    appUtility.showAlertSnackBar(EditGeneralInfoActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    e.printStackTrace();
                }
            } else {
                appUtility.showAlertSnackBar(EditGeneralInfoActivity.this, getResources().getString(R.string.error_occured), coordinatorLayout);
            }
        }
    }

    /**
     * Runs on the background thread and reads the EditText views directly. Sends a JSON body with
     * the user id, the email as UserName and the six form values, authorised by the Auth-Token
     * header, with connect and read timeouts both set to AppUtility.socketTimeout. Returns the
     * body, Did not work! without a stream, or 0 when offline or on any exception.
     */
    public String updateNameWs(String url) {
        String result = "0";
        try {
            if (conn.haveNetworkConnection()) {

                HttpPost httpPost = new HttpPost(url);
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
                HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("UserName", AppUtility.emailET);
                jsonObject.accumulate("UserId", AppUtility.userid);
                jsonObject.accumulate("BusinessName", editTextBusinessName.getText().toString());
                jsonObject.accumulate("FirstName", nameET.getText().toString());
                jsonObject.accumulate("Website", webAddress.getText().toString());
                jsonObject.accumulate("Description", description.getText().toString());
                jsonObject.accumulate("phone", workPhone.getText().toString());
                jsonObject.accumulate("mobile", mobile.getText().toString());

                String json = jsonObject.toString();

                // The UTF-8 entity matches the charset named in the Content-type header, so
                // non-ASCII names arrive intact.
                StringEntity se = new StringEntity(json, "UTF-8");
                httpPost.setEntity(se);
                httpPost.setHeader("Auth-Token", AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                if (inputStream != null) {
                    result = AppUtility.convertInputStreamToString(inputStream);
                } else
                    result = "Did not work!";
                httpClient.getConnectionManager().shutdown();
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appUtility.showAlertSnackBar(EditGeneralInfoActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }
        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The layout's back arrow behaves the same as the system back key.
     */
    public void onClickGeneralBackArrow(View view) {
        this.onBackPressed();
    }
}
