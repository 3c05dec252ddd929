/*
 * Lets the signed-in user set a new password. The button click requires a trimmed password of at
 * least six characters that matches the confirmation, then starts HttpAsyncTask, which shows a
 * progress dialog and runs invokeWS on a worker thread. invokeWS posts the user id and password as
 * JSON and switches back to the UI thread to handle the result. On status 202 it rewrites the
 * stored user and SIP preferences, opens SettingActivity and finishes; any other outcome shows a
 * snackbar. The two eye icons toggle whether each field shows its text.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity {

    CoordinatorLayout coordinatorLayout;
    AppUtility appUtility;
    private Button changePasswordButton;
    private EditText newPaswordEditText,confirmPasswordEditText;
    private ImageView enterPasswordImageView,reEnterPasswordImageView;
    private TextView top_text;
    MyApplication app;
    InternetConnection conn;
    ProgressDialog progress;
    /**
     * Trimmed new password captured at click time; after a successful change it is written to the
     * SIP preference.
     */
    String password="";

    /**
     * True while the new-password field shows plain text; the icon's background alpha follows it,
     * 60 when hidden and 200 when shown.
     */
    private boolean isenterPassword=false;
    private  boolean isReEnterPassword=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        top_text=(TextView)findViewById(R.id.formultiactivities);
        top_text.setText(getResources().getString(R.string.change_pass_screen_name));
        appUtility = new AppUtility();
        coordinatorLayout=(CoordinatorLayout)findViewById(R.id.coordinatorLayout);
        conn=new InternetConnection(getApplicationContext());
        app=(MyApplication)this.getApplication();
        progress=new ProgressDialog(this);
        progress.setMessage(getString(R.string.updating));
        AppUtility.sendScreenImageName(((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER),
                "Change Password Activity");
        newPaswordEditText=(EditText)findViewById(R.id.editText_newPassword);
        newPaswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        confirmPasswordEditText=(EditText)findViewById(R.id.editText_confirm_password);
        confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());

        changePasswordButton=(Button)findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                password=newPaswordEditText.getText().toString().trim();

                // More than 5 means at least 6 characters after trimming. For example "abc12" is
                // rejected and "abc123" passes. The length check runs before the match check, so a
                // short password always gets the "valid password" message.
                if(password.length()>5) {
                    if (confirmPasswordEditText.getText().toString().trim()
                            .equals(password))
                    {
                            new HttpAsyncTask()
                                    .execute(AppUtility.webServiceUrl
                                            + "/api/Setting/ResetPassword");
                    } else {
                        appUtility.showAlertSnackBar(ChangePasswordActivity.this, "Password did not match", coordinatorLayout);
                    }
                }
                else
                {
                    appUtility.showAlertSnackBar(ChangePasswordActivity.this, "Please enter a valid password", coordinatorLayout);
                }

            }
        });



        enterPasswordImageView=(ImageView)findViewById(R.id.imageView_enterPassword);
        // The first icon rests at alpha 60, while the confirm icon below rests at 30; both rise to
        // 200 when their field is revealed.
        enterPasswordImageView.getBackground().setAlpha(60);

        enterPasswordImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isenterPassword){
                    newPaswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    isenterPassword=false;
                    enterPasswordImageView.getBackground().setAlpha(60);
                }else {
                    newPaswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    isenterPassword=true;
                    enterPasswordImageView.getBackground().setAlpha(200);

                }
            }
        });
        reEnterPasswordImageView=(ImageView)findViewById(R.id.imageView_reEnterPassword);
        reEnterPasswordImageView.getBackground().setAlpha(30);

        reEnterPasswordImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReEnterPassword){
                    confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    isReEnterPassword=false;
                    reEnterPasswordImageView.getBackground().setAlpha(30);
                }else{
                    confirmPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    isReEnterPassword=true;
                    reEnterPasswordImageView.getBackground().setAlpha(200);
                }
            }
        });
    }



    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request starts. onPostExecute dismisses it
            // whatever the outcome, since every result path in invokeWS also reports through
            // runOnUiThread.
            progress.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the ResetPassword URL built in the click handler.
            return invokeWS(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            progress.dismiss();

        }
    }



    /**
     * Runs on the AsyncTask worker thread, so every UI change inside it is posted with
     * runOnUiThread.
     */
    public String invokeWS(String url) {

        String result = "0";
        HttpResponse httpResponse = null;
        try {
            if (conn.haveNetworkConnection()) {
                final HttpPost httpPost = new HttpPost(url);
                HttpParams httpParameters = new BasicHttpParams();
                // The same AppUtility.socketTimeout bounds both connecting and waiting for data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
                HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("UserID", AppUtility.userid);
                jsonObject.accumulate("Password", newPaswordEditText.getText().toString().trim());
                String json = jsonObject.toString();

                StringEntity se = null;
                se = new StringEntity(json, "UTF-8");
                httpPost.setEntity(se);
                httpPost.setHeader("Auth-Token", AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
                httpResponse = httpClient.execute(httpPost);
                // The response body is read and discarded; only the status code decides the
                // outcome.
                httpResponse.getEntity().consumeContent();
                final int statusCode1 = httpResponse.getStatusLine().getStatusCode();
                // Each call builds its own client and shuts its connection manager down once the
                // status has been read.
                httpClient.getConnectionManager().shutdown();

                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only 202 counts as success; any other status, including 200, shows the
                        // password-not-changed snackbar.
                        if (statusCode1 == 202) {
                            AppUtility.isPasswordChanged = true;
                            // The two writeUserSharedPreference calls differ only in the twelfth
                            // argument: "1" when the user logged in through Facebook, "0"
                            // otherwise. All other arguments are the current AppUtility values.
                            if (AppUtility.loginFromFacebook){

                                app.writeUserSharedPreference(AppUtility.user_first_name, AppUtility.userid, AppUtility.token_cell, AppUtility.first_name, AppUtility.phone_num,AppUtility.mobile, AppUtility.emailET,AppUtility.latitude,
                                        AppUtility.longitude,AppUtility.address,AppUtility.isProfissional,"1",AppUtility.inviteCode,AppUtility.isPromoActive,AppUtility.myBusinessName);

                            }else {
                                app.writeUserSharedPreference(AppUtility.user_first_name, AppUtility.userid, AppUtility.token_cell, AppUtility.first_name, AppUtility.phone_num,AppUtility.mobile, AppUtility.emailET,AppUtility.latitude,
                                        AppUtility.longitude,AppUtility.address,AppUtility.isProfissional,"0",AppUtility.inviteCode,AppUtility.isPromoActive,AppUtility.myBusinessName);

                            }

                            // The SIP preference is written before readSharedPreference is called,
                            // so that read sees the new password.
                            app.writeSipSharedPreference(AppUtility.Sip_username, password);
                            app.readSharedPreference();

                            Intent mIntent = new Intent(ChangePasswordActivity.this, SettingActivity.class);
                            startActivity(mIntent);
                            // Finishing means Back from SettingActivity does not return to this
                            // form.
                            finish();

                        } else {
                            appUtility.showAlertSnackBar(ChangePasswordActivity.this,getResources().getString(R.string.toast_password_not_changed), coordinatorLayout);
                        }
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        appUtility.showAlertSnackBar(ChangePasswordActivity.this,getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            runOnUiThread(new Runnable() {
                public void run() {
                    appUtility.showAlertSnackBar(ChangePasswordActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);


                }
            });


        }
        return result;
    }

    /*giving callback of  back press button  */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lets the back arrow in the layout behave like the system Back key.
     */
    public void onClickBackArrow(View view) {
        onBackPressed();
    }

}
