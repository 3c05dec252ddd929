/*
 * Shows the user's invite code and lets them share it through the system share chooser. onCreate
 * reuses the code held in the static AppUtility.inviteCode and runs GetInviteCode only when that
 * field is empty. The task fetches the code on a background thread, writes it back to
 * AppUtility.inviteCode, passes it with the other user fields to the application's
 * writeUserSharedPreference, and shows it in promo_code. Invites reads the same static field, so a
 * share started before the fetch ends uses whatever the field holds at that moment.
 */
package com.garlerex.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestWithHeaders;

import org.json.JSONException;
import org.json.JSONObject;

public class SendInviteActivity extends Activity {

    CoordinatorLayout coordinatorLayout;
    InternetConnection conn;
    AppUtility appUtility;
    private Button btn_send_invite;
    private TextView promo_code;
    private TextView detail_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_up_fragment);

        promo_code = (TextView) findViewById(R.id.promo_code);
        btn_send_invite = (Button) findViewById(R.id.btn_send_invite);
        detail_text = (TextView) findViewById(R.id.detail_text);

        conn = new InternetConnection(getApplicationContext());
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();

        btn_send_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Invites();
            }
        });
        AppUtility.sendAnalytics(this.getApplication(), "Category : Activity",
                "Action : onCreate", "Label : SendInvitation, ActionBarActivity, onCreate");


        // An empty cached code starts the network fetch. A non-empty one is shown directly, and
        // the server is not contacted.
        if (AppUtility.inviteCode.equals("")) {
            new GetInviteCode().execute("");
        } else {
            promo_code.setText(AppUtility.inviteCode);
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent whose body embeds AppUtility.inviteCode and lets the
     * user pick the target app from a chooser. Any exception here is only printed, so the user
     * sees nothing.
     */
    public void Invites() {
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "Get this app from www.coinshop.example and enter my promo code " + AppUtility.inviteCode + "  to win free coins for shopping online.";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Promo Code");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onClickGeneralBackArrow(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    private class GetInviteCode extends AsyncTask<String, Void, String> {
        /**
         * The URL is built when the task object is constructed in onCreate, so it carries
         * AppUtility.userid as it stood at that moment.
         */
        String url = AppUtility.webServiceUrl + "/API/UserRegistration/GetInviteCode?pProfileId=" + AppUtility.userid;

        WebRequestWithHeaders webreq = new WebRequestWithHeaders();
        MyApplication app;


        /**
         * The dialog is shown non-cancelable in onPreExecute, which blocks the screen until
         * onPostExecute dismisses it at the end of every branch.
         */
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(SendInviteActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(String... arg0) {
            // Runs off the UI thread. The string is either the body or the "Timed out" marker, and
            // the HTTP status is read later from webreq.responseCode.
            String jsonStr = webreq.makeWebServiceCall(url, WebRequest.GET);

            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equals("")) {
                if (result.equals("Timed out")) {
                    appUtility.showAlertSnackBar(SendInviteActivity.this, "Server response timed out.", coordinatorLayout);

                } else {
                    try {
                        JSONObject jsonObj = new JSONObject(result);

                        // Only 202 yields a code. The first ';'-separated part of statusString is
                        // kept, so "AB12;x" gives "AB12".
                        if (webreq.responseCode == 202) {
                            /*
                              * HTTP status code indicates that the request has been accepted for processing, but the processing has not been completed.
                                */
                            AppUtility.inviteCode = jsonObj.getString("statusString").split(";")[0];
                            app = (MyApplication) getApplication();
                            // Every argument comes from AppUtility static fields except the fixed
                            // "0", so the stored profile reflects the new invite code.
                            app.writeUserSharedPreference(AppUtility.first_name, AppUtility.userid, AppUtility.token_cell, AppUtility.first_name,
                                    AppUtility.phone_num, AppUtility.mobile, AppUtility.emailET, AppUtility.latitude, AppUtility.longitude, AppUtility.address,
                                    AppUtility.isProfissional, "0", AppUtility.inviteCode, AppUtility.isPromoActive, AppUtility.myBusinessName);
                            promo_code.setText(AppUtility.inviteCode);
                        } else if (webreq.responseCode == 200) {
                            // 200 and 400 show the same generic message. Any other status shows
                            // nothing, but the dialog is still dismissed below.
                            appUtility.showAlertSnackBar(SendInviteActivity.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
                        } else if (webreq.responseCode == 400) {
                            /*
                              * HTTP status code is for invalid request
                               */
                            appUtility.showAlertSnackBar(SendInviteActivity.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        appUtility.showAlertSnackBar(SendInviteActivity.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
                    }
                }
            } else {
                appUtility.showAlertSnackBar(SendInviteActivity.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
            }
            // This sits outside the branches so the dialog is dismissed on every outcome. The try
            // only prints a failure, for example when the window is already gone.
            try {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
