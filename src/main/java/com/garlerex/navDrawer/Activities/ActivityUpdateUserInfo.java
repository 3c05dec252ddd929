/*
 * Lets a signed-in user edit their profile: the form is filled from the static AppUtility profile
 * values, and pressing save checks the fields and then takes one of two paths. In the go-pro flow,
 * registerUser copies the fields into AppUtility and opens ActivityUpdateLocation. Otherwise it
 * issues a GET that checks the email, and only a 403 answer leads on to a JSON POST of the
 * profile, run by UpdateNameSection. The two AsyncTasks share the progress dialog and
 * statusCodeResponce, which is written on the worker thread and read on the UI thread. className
 * must be set by onCreateOptionsMenu before a save is handled, and a successful update navigates
 * away and finishes this screen.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MainActivityDrawer;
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

public class ActivityUpdateUserInfo extends AppCompatActivity {
    EditText nameET, workPhone, mobile, emailET, editTextBusinessName, webAddress, description;
    ImageView userAvatar;
    InternetConnection conn;
    ProgressDialog progress;
    MyApplication app;
    CoordinatorLayout coordinatorLayout;
    AppUtility appUtility;
    Bundle extras;
    /**
     * Reset to 0 by each branch of registerUser that stops before any request is sent.
     */
    int alert_dialog_value = 0;
    /**
     * HTTP status of the last email check, or 0 if none came back. invokeWSForEmailVerification
     * writes it on the background thread, and AsyncEmailVerification.onPostExecute reads it on the
     * UI thread to decide whether the dialog stays open.
     */
    private int statusCodeResponce;
    /**
     * Stays empty until onCreateOptionsMenu sets it, and both onOptionsItemSelected and
     * registerUser branch on it.
     */
    String className = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_user_info);
        // Each network step checks this again right before it acts, so a connection lost between
        // save and request is caught late rather than failing inside the HTTP call.
        conn = new InternetConnection(getApplicationContext());


        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.please_wait));
        progress.setCanceledOnTouchOutside(true);
        app = (MyApplication) getApplication();

        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        nameET = (EditText) findViewById(R.id.fullName);
        emailET = (EditText) findViewById(R.id.regEmail);
        workPhone = (EditText) findViewById(R.id.work);
        mobile = (EditText) findViewById(R.id.mobile);
        editTextBusinessName = (EditText) findViewById(R.id.business_name);
        webAddress = (EditText) findViewById(R.id.web);
        description = (EditText) findViewById(R.id.description);
        userAvatar = (ImageView) findViewById(R.id.user_avatar);

        AppUtility.sendAnalytics(this.getApplication(),
                "Category : Activity", "Action : onCreate",
                "Label : UpdateProfileScreen, ActionBarActivity, onCreate");

        // region fill the form from the cached profile values
        webAddress.setText(AppUtility.webaddress);
        description.setText(AppUtility.description);
        editTextBusinessName.setText(AppUtility.myBusinessName);
        // The layout's existing text is kept and the cached first name added after it. The field
        // is then cleared and the result appended back rather than set.
        String newtext = nameET.getText().toString() + AppUtility.first_name;
        nameET.setText("");
        nameET.append(newtext);
        workPhone.setText(AppUtility.phone_num);
        mobile.setText(AppUtility.mobile);
        // The email is shown only as a disabled hint, so the user cannot change it. Every request
        // reads AppUtility.emailET, never this field.
        emailET.setHint(AppUtility.emailET);
        emailET.setActivated(false);
        emailET.setClickable(false);
        emailET.setEnabled(false);
        extras = getIntent().getExtras();
        //endregion

        initToolbar();

        // A profile flagged as professional marks the business option as "1" before any save.
        if (AppUtility.isProfissional.contains("true")) {
            AppUtility.business_value_radiobutton = "1";

        }


    }

    /**
     * Installs the toolbar as the action bar so that the menu from onCreateOptionsMenu and the
     * home arrow reach onOptionsItemSelected.
     */
    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.user_info_toolbar);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.update_profile));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves exactly like the system back button.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            case R.id.save_finish:
                // No network means only a snackbar. Neither validation nor any request runs.
                if (conn.haveNetworkConnection()) {

                    //  region Update General Settings
                    if (!(AppUtility.isProfissional.contains("true")) && !(className.equals("GoProActivity"))) {

                        registerUser();

                    } else {

                        String userName = nameET.getText().toString();
                        String business = editTextBusinessName.getText().toString();
                        String mobileNum = mobile.getText().toString();

                        // for checking Name length
                        if (!userName.equals("")) {
                            // Checks run in order: name, then company, then mobile, and only the
                            // first failure is reported.
                            if (userName.length() > 0) {

                                if (!business.equals("")) {
                                    if (business.length() >= 1) {

                                        if (!mobileNum.equals("")) {
                                            // The accepted mobile length is 7 to 16 characters
                                            // inclusive. For example, "555123" (6) is rejected and
                                            // "5551234" (7) passes, while 17 characters hit the
                                            // upper bound.
                                            if (mobileNum.length() >= 7) {
                                                if (mobileNum.length() <= 16) {
                                                    registerUser();
                                                } else {
                                                    appUtility.showAlertSnackBar(getApplicationContext(), "Invalid mobile number", coordinatorLayout);
                                                }
                                            } else {
                                                appUtility.showAlertSnackBar(getApplicationContext(), "Invalid mobile number", coordinatorLayout);
                                            }
                                        } else {
                                            appUtility.showAlertSnackBar(getApplicationContext(), "Invalid mobile number", coordinatorLayout);
                                        }
                                    } else {
                                        appUtility.showAlertSnackBar(getApplicationContext(), "Company name too short", coordinatorLayout);
                                    }
                                } else {
                                    appUtility.showAlertSnackBar(getApplicationContext(), "Company name too short", coordinatorLayout);
                                }
                            } else {
                                appUtility.showAlertSnackBar(getApplicationContext(), "User name too short", coordinatorLayout);
                            }
                        } else {
                            appUtility.showAlertSnackBar(getApplicationContext(), "User name too short", coordinatorLayout);
                        }


                    }


                    // endregion

                } else {
                    appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                }
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update_info, menu);
        // The save item is looked up here so that its title can change with the caller.
        MenuItem itemSaveFinish = menu.findItem(R.id.save_finish);
        if (extras != null) {
            // The caller passes its name in the "className" extra. "GoProActivity" turns save into
            // a "Next" step, because that flow continues to the location screen instead of posting
            // the profile here.
            className = extras.getString("className");
            if (className.equals("GoProActivity")) {
                itemSaveFinish.setTitle("Next   ");
            }
        } else
            className = "ProfileActivityMain";

        return true;
    }


    /**
     * Runs after the field checks in onOptionsItemSelected. It checks the name and the cached
     * email again through Utility, then either continues the go-pro flow or starts the email
     * check. Any exception, including one from URL encoding, is printed and the screen stays as it
     * is.
     */
    public void registerUser() {
        try {
            if (conn.haveNetworkConnection()) {
                String name = nameET.getText().toString();
                String email = AppUtility.emailET;
                // Check for Name
                if (Utility.isNotNull(name)) {
                    if (Utility.validate(email)) {
                        // In the go-pro flow nothing is sent from here. The edits are stored in
                        // AppUtility and flagged (professional_identity "1", userTransfer,
                        // goingPro) for the next screen to use.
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
                            Intent loginIntent = new Intent(getApplicationContext(), ActivityUpdateLocation.class);
                            // CLEAR_TOP reuses an ActivityUpdateLocation already on the back stack
                            // and closes the activities above it, instead of stacking a second
                            // copy.
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            AppUtility.goingPro = true;
                            loginIntent.putExtra("CommingFrom", "gopro");
                            if (conn.haveNetworkConnection()) {
                                startActivity(loginIntent);
                                overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
                            } else {
                                appUtility.showAlertSnackBar(getApplicationContext(), getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                            }
                        } else {
                            // The trimmed cached email is appended as the pUserEmail query
                            // parameter, URL-encoded so that an address with a + stays whole.
                            String urlEmailVerification = AppUtility.webServiceUrl + "/api/UserProfile/GetUserEmailIfExists?pUserEmail=" + URLEncoder.encode(AppUtility.emailET.trim(), "UTF-8");
                            new AsyncEmailVerification().execute(urlEmailVerification);
                        }
                    } else {
                        alert_dialog_value = 0;
                        // Display error message
                        emailET.requestFocus();
                        // An empty error string sets the field's error state with no message text.
                        emailET.setError("");
                    }
                } else {
                    alert_dialog_value = 0;
                    // Display error message
                    nameET.requestFocus();
                    nameET.setError("");
                }
            } else {
                alert_dialog_value = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region asyc for email verification

    /*
     * Async Task to verify email
     */

    private class AsyncEmailVerification extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            try {
                if (conn.haveNetworkConnection()) {
                    // Replaces the dialog built in onCreate with one that a touch outside cannot
                    // dismiss. onPostExecute dismisses it unless the answer was 403, which leads
                    // on to UpdateNameSection, whose onPostExecute dismisses it.
                    progress = null;
                    progress = new ProgressDialog(ActivityUpdateUserInfo.this);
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
            return invokeWSForEmailVerification(urls[0]);
        }

        /**
         * The returned body is not used here. The status code alone decides, and on a 403 the
         * dialog is left for UpdateNameSection to close.
         */
        protected void onPostExecute(String result) {
            if (progress != null) {
                if (progress.isShowing() && statusCodeResponce != 403) {
                    progress.dismiss();
                }
            }

        }
    }

    /**
     * Runs on the AsyncTask worker thread. It resets statusCodeResponce to 0 first, so a failed or
     * skipped request never leaves the previous status behind. It returns "0" when there is no
     * network or an exception occurs, the body text otherwise, and "Did not work!" when the entity
     * has no stream.
     */
    public String invokeWSForEmailVerification(String url) {
        String result = "0";
        statusCodeResponce = 0;

        try {
            if (conn.haveNetworkConnection()) {

                // The client comes from AppUtility.getHttpsClient wrapped around a default client.
                // Unlike updateNameWs, no timeouts are set here.
                HttpClient httpclient = AppUtility.getHttpsClient(new DefaultHttpClient());
                HttpGet httpPost = new HttpGet(url);

                HttpResponse httpResponse = httpclient.execute(httpPost);

                InputStream inputStream = null;

                inputStream = httpResponse.getEntity().getContent();

                // The status is read and stored whether or not a body follows, because the UI
                // branch below depends only on it.
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                statusCodeResponce = statusCode;
                // 11. convert inputstream to string
                if (inputStream != null) {

                    result = AppUtility.convertInputStreamToString(inputStream);
                } else
                    result = "Did not work!";
                // Snackbars and starting an AsyncTask must happen on the main thread, so the
                // reaction to the status is posted there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        switch (statusCodeResponce) {

                            // A 200 answer only shows the generic error message, and the profile
                            // is not posted.
                            case 200:
                                appUtility.showAlertSnackBar(ActivityUpdateUserInfo.this, getResources().getString(R.string.error_occured), coordinatorLayout);
                                break;
                            case 403:
                                // Only a 403 answer goes on to post the profile. Starting the task
                                // from inside this runnable keeps AsyncTask.execute on the UI
                                // thread. Falling into default has no further effect.
                                new UpdateNameSection().execute(AppUtility.webServiceUrl + "/api/userregistration/ProfileInfo");


                            // Any other status, including 0, does nothing here, and the dialog is
                            // closed by onPostExecute.
                            default:
                                break;
                        }
                    }
                });

            } else {

                // when there is no internet connection
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appUtility.showAlertSnackBar(ActivityUpdateUserInfo.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    //endregion

    //region private class used for UPDATING THE USER NAME

    public String updateNameWs(String url) {

        String result = "0";

        InputStream inputStream = null;
        try {
            if (conn.haveNetworkConnection()) {
                // Send the request to your server here and wait for answer..
                // 1. create HttpClient
                HttpPost httpPost = new HttpPost(url);
                // for timeout issue resolving in this method
                HttpParams httpParameters = new BasicHttpParams();
                // The same AppUtility.socketTimeout limits both connecting and waiting for data,
                // so a stalled server ends in an exception and the "0" result instead of hanging
                // the task.
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
                HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                // 3. build jsonObject
                JSONObject jsonObject = new JSONObject();
                // The account is identified by the cached email and user id, not by the disabled
                // email field. The other values are taken live from the form.
                jsonObject.accumulate("UserName", AppUtility.emailET);
                jsonObject.accumulate("UserId", AppUtility.userid);
                jsonObject.accumulate("BusinessName", editTextBusinessName.getText().toString());
                jsonObject.accumulate("FirstName", nameET.getText().toString());
                jsonObject.accumulate("Website", webAddress.getText().toString());
                jsonObject.accumulate("Description", description.getText().toString());

                jsonObject.accumulate("phone", workPhone.getText().toString());
                jsonObject.accumulate("mobile", mobile.getText().toString());

                // 4. convert JSONObject to JSON to String
                String json = jsonObject.toString();

                // 5. set json to StringEntity
                StringEntity se = new StringEntity(json, "UTF-8");

                // 6. set httpPost Entity

                httpPost.setEntity(se);
                // The request carries the cached Auth-Token along with JSON Accept and
                // Content-type headers.
                httpPost.setHeader("Auth-Token", AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                // 8. Execute POST request to the given URL
                HttpResponse httpResponse = null;

                httpResponse = httpClient.execute(httpPost);

                inputStream = httpResponse.getEntity().getContent();
                // 6. convert inputstream to string
                if (inputStream != null) {
                    result = AppUtility.convertInputStreamToString(inputStream);
                } else
                    result = "Did not work!";

            } else { // for no network connection

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appUtility.showAlertSnackBar(ActivityUpdateUserInfo.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }
        } catch (Exception e) {
            // String.valueOf is there because getLocalizedMessage may return null, which Log.d
            // would not accept as a message.
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            e.printStackTrace();
        }
        // 11. return result
        return result;
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default back handling, which the toolbar's up arrow also uses.
        super.onBackPressed();
    }

    /*
     * Async Task for Update Name Section
	 */
    private class UpdateNameSection extends AsyncTask<String, Void, String> {
        /**
         * Shows no dialog of its own, because AsyncEmailVerification left its dialog open on the
         * 403 path that starts this task.
         */
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {

            return updateNameWs(urls[0]);
        }

        /**
         * The server reply must be a JSON object whose "statusString" equals "Succeeded", compared
         * without case. For example, the "0" returned on a network failure parses as a number, not
         * an object, so the JSONException branch shows "try again". A missing statusString ends
         * the same way.
         */
        protected void onPostExecute(final String result) {
            if (progress.isShowing()) { // to dismiss the progress on Cancel
                // also
                progress.dismiss();
            }
            // Result Printing to text after POST method


            if (!result.equals("null")) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String str_status = obj.getString("statusString");

                    if (str_status.equalsIgnoreCase("Succeeded")) {
                        // Only the name, description, website and business name are written back
                        // to the cache. The phone values that were sent are not stored here.
                        AppUtility.first_name = nameET.getText().toString();
                        AppUtility.description = description.getText().toString();
                        AppUtility.webaddress = webAddress.getText().toString();
                        AppUtility.myBusinessName = editTextBusinessName.getText().toString();
                        // The new first name is saved with the current token, so it outlasts this
                        // session.
                        app.writeUserSharedPreferenceProfileUpdate(AppUtility.first_name, AppUtility.token_cell);
                    } else {
                        appUtility.showAlertSnackBar(ActivityUpdateUserInfo.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                        return;
                    }
                    // Set only when the status was "Succeeded". From here on the screen navigates
                    // away and finishes; a failed update leaves the form open with the message.
                    AppUtility.profile_updated_General_info = true;
                    // If a profile screen is alive, it is finished and replaced with a fresh one,
                    // so that it shows the updated values.
                    if (LogedinUserProfile.instance != null) {

                        LogedinUserProfile.instance.finish();

                        Intent loginIntent = new Intent(getApplicationContext(), LogedinUserProfile.class);

                        startActivity(loginIntent);
                    } else {

                        Intent tempIntent = new Intent(getApplicationContext(), MainActivityDrawer.class);
                        tempIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // setFlags replaces the flags set on the line above, so the intent starts
                        // MainActivityDrawer with NEW_TASK and CLEAR_TASK, which clears the
                        // existing task first.
                        tempIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(tempIntent);

                    }

                    // The transition is set right after startActivity, so it applies to this
                    // hand-off, before this screen finishes.
                    overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);

                    finish();

                } catch (JSONException e) {
                    if (progress.isShowing()) { // to dismiss the progress on Cancel
                        // also
                        progress.dismiss();
                    }
                    appUtility.showAlertSnackBar(ActivityUpdateUserInfo.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    e.printStackTrace();
                }


            } else {
                appUtility.showAlertSnackBar(ActivityUpdateUserInfo.this, getResources().getString(R.string.error_occured), coordinatorLayout);
            }

        }
        //endregion
    }
}
