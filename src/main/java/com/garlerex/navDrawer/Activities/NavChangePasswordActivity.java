/*
 * Lets the signed-in user set a new password: two masked fields, each with an eye icon that shows
 * or hides its text, and a button that checks the input before sending it. A valid click starts
 * HttpAsyncTask. The task shows the progress dialog, then calls invokeWS off the UI thread, which
 * posts the user id and new password as JSON with the stored auth token. On status 202 the user's
 * shared preferences are rewritten and reloaded and the screen closes. Any other outcome shows a
 * snackbar on coordinatorLayout. The two eye icons keep their show/hide state in the
 * isenterPassword and isReEnterPassword flags.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NavChangePasswordActivity extends AppCompatActivity {

    private EditText newPaswordEditText;
    private EditText confirmPasswordEditText;
    private Button changePasswordButton;
    InternetConnection conn;
    MyApplication app;
    AppUtility appUtility;
    CoordinatorLayout coordinatorLayout;
    /**
     * Holds the trimmed new password from the last button click; only the length and match checks
     * use it, because invokeWS reads the text field again when it builds the request body.
     */
    String password = "";

    /**
     * True while the new-password field shows plain text; the eye icon's click handler flips it
     * and sets the icon's alpha to match.
     */
    private boolean isenterPassword = false;
    private boolean isReEnterPassword = false;
    private ImageView enterPasswordImageView;
    private ImageView reEnterPasswordImageView;
    /**
     * Built once in onCreate and shared by every HttpAsyncTask run: shown in onPreExecute,
     * dismissed in onPostExecute.
     */
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_change_password);
        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        conn = new InternetConnection(getApplicationContext());
        app = ((MyApplication) getApplication());
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.updating));

        AppUtility.sendScreenImageName(((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER), "Change Password Activity");
        initToolbar();

        newPaswordEditText = (EditText) findViewById(R.id.editText_newPassword);
        // Both fields start masked, to match the flags' initial false and the dim icon alphas.
        newPaswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        confirmPasswordEditText = (EditText) findViewById(R.id.editText_confirm_password);
        confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        changePasswordButton = (Button) findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                password = newPaswordEditText.getText().toString().trim();
                // Length is counted after trimming, so at least six characters are needed: "abc12"
                // (5) gets the invalid-password snackbar, "abc123" (6) goes on to the match check.
                if (password.length() > 5) {
                    // The confirmation is trimmed too, so "abc123 " matches "abc123"; only when
                    // both checks pass is a request sent.
                    if (confirmPasswordEditText.getText().toString().trim().equals(password)) {
                        new HttpAsyncTask().execute(AppUtility.webServiceUrl + "/api/Setting/ResetPassword");
                    } else {
                        appUtility.showAlertSnackBar(NavChangePasswordActivity.this, "Password did not match", coordinatorLayout);
                    }                }
                else{
                    appUtility.showAlertSnackBar(NavChangePasswordActivity.this, "Please enter a valid password", coordinatorLayout);
                }
            }
        });


        enterPasswordImageView = (ImageView) findViewById(R.id.imageView_enterPassword);
        // Drawable alpha runs 0–255; 60 is the dim "masked" look and 200 the bright "visible" look
        // set in the handler below.
        enterPasswordImageView.getBackground().setAlpha(60);
        enterPasswordImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isenterPassword) {
                    newPaswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    isenterPassword = false;
                    enterPasswordImageView.getBackground().setAlpha(60);
                } else {
                    // HideReturnsTransformationMethod shows the typed characters in clear text;
                    // PasswordTransformationMethod above masks them again.
                    newPaswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    isenterPassword = true;
                    enterPasswordImageView.getBackground().setAlpha(200);
                }


            }
        });

        reEnterPasswordImageView = (ImageView) findViewById(R.id.imageView_reEnterPassword);
        // This icon uses 30 rather than 60 as its dim level, both here and when it is toggled back
        // to masked, so the two icons do not look the same while masked.
        reEnterPasswordImageView.getBackground().setAlpha(30);
        reEnterPasswordImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReEnterPassword) {
                    confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    isReEnterPassword = false;
                    reEnterPasswordImageView.getBackground().setAlpha(30);
                } else {
                    confirmPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    isReEnterPassword = true;
                    reEnterPasswordImageView.getBackground().setAlpha(200);
                }
            }
        });
    }

    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.change_password_toolbar);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.change_pass_screen_name));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        // The toolbar was just set as the support action bar, but the null check keeps the
        // up-arrow call from failing if no action bar is present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home and is handled like the back
            // button; other items go to the superclass, whose answer is returned.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                status = super.onOptionsItemSelected(item);
                break;
        }
        return status;
    }

    /**
     * Runs on the AsyncTask worker thread, so every UI change goes through runOnUiThread. The
     * result is always "0"; success or failure reaches the user only through the posted UI
     * actions.
     */
    public String invokeWS(String url) {

        String result = "0";
        try {
            // With no network nothing is sent and the user gets the no-internet snackbar instead.
            if (conn.haveNetworkConnection()) {
                HttpPost httpPost = new HttpPost(url);
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is
                // established.
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        AppUtility.socketTimeout);
                // The same AppUtility.socketTimeout limits both the connect time and the wait for
                // data between packets.
                HttpConnectionParams.setSoTimeout(httpParameters,
                        AppUtility.socketTimeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("UserID", AppUtility.userid);
                // The password is trimmed again here, so it equals what the click handler checked
                // if the field has not changed since.
                jsonObject.accumulate("Password", newPaswordEditText.getText().toString().trim());
                String json = jsonObject.toString();
                StringEntity se = new StringEntity(json, "UTF-8");
                httpPost.setEntity(se);
                // The server authenticates the call with the stored token in the Auth-Token
                // header, not with the user id in the body.
                httpPost.setHeader("Auth-Token", AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // The response body is drained so the connection can be released; the status line
                // is still readable afterwards.
                httpResponse.getEntity().consumeContent();

                final int statusCode = httpResponse.getStatusLine().getStatusCode();
                // A new client is built on each call and its connection manager is shut down once
                // the status is known.
                httpClient.getConnectionManager().shutdown();

                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only 202 counts as success; any other code, such as 200 or 401, shows
                        // the not-changed snackbar.
                        if (statusCode == 202) {
                            AppUtility.isPasswordChanged = true;
                            // The two branches differ only in the flag passed: "1" when
                            // AppUtility.loginFromFacebook is true, otherwise "0". All other
                            // values are passed through from AppUtility as they are.
                            if (AppUtility.loginFromFacebook) {
                                app.writeUserSharedPreference(AppUtility.user_first_name, AppUtility.userid, AppUtility.token_cell, AppUtility.first_name, AppUtility.phone_num, AppUtility.mobile, AppUtility.emailET, AppUtility.latitude, AppUtility.longitude, AppUtility.address, AppUtility.isProfissional, "1", AppUtility.inviteCode, AppUtility.isPromoActive, AppUtility.myBusinessName);
                            } else
                                app.writeUserSharedPreference(AppUtility.user_first_name, AppUtility.userid, AppUtility.token_cell, AppUtility.first_name, AppUtility.phone_num, AppUtility.mobile, AppUtility.emailET, AppUtility.latitude, AppUtility.longitude, AppUtility.address, AppUtility.isProfissional, "0", AppUtility.inviteCode, AppUtility.isPromoActive, AppUtility.myBusinessName);
                            // Preferences are reloaded right after writing them, and only then
                            // does the activity close.
                            app.readSharedPreference();
                            finish();
                        } else {
                            appUtility.showAlertSnackBar(NavChangePasswordActivity.this, getResources().getString(R.string.toast_password_not_changed), coordinatorLayout);
                        }

                    }
                });
            } else
                runOnUiThread(new Runnable() {
                    public void run() {
                        appUtility.showAlertSnackBar(NavChangePasswordActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });

        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" for the log. Any
            // failure, including a timeout or a JSON error, shows the same no-internet snackbar.
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            runOnUiThread(new Runnable() {
                public void run() {
                    appUtility.showAlertSnackBar(NavChangePasswordActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                }
            });

        }
        return result;
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Runs on the UI thread before doInBackground, so the dialog is visible for the whole
         * request.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is used; onClick always passes exactly one.
            return invokeWS(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The returned string is ignored; this only hides the dialog.
            progress.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes a View so it can be wired as a click handler; it behaves exactly like the back button.
     */
    public void onClickBackArrow(View view) {
        onBackPressed();
    }

}
