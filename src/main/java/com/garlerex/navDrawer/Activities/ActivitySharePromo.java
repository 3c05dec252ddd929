/*
 * Shows the user's invite code and lets them share it as plain text through the system share
 * chooser. The code lives in the static AppUtility.inviteCode, so a value from an earlier fetch is
 * shown at once. When that field is empty, onCreate starts GetInviteCode. The task fetches the
 * code from the web service, stores it back into AppUtility, saves it with the rest of the user
 * profile in shared preferences, and then fills promo_code. onDestroy cancels a running task and
 * dismisses its progress dialog.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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

public class ActivitySharePromo extends AppCompatActivity {
    private TextView promo_code;
    private Button btn_send_invite;
    private TextView detail_text;
    InternetConnection conn;
    CoordinatorLayout coordinatorLayout;
    AppUtility appUtility;
    /**
     * Only set when a fetch was started in onCreate, so onDestroy can tell whether there is a task
     * to cancel and a dialog to dismiss.
     */
    private GetInviteCode inviteTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_promo);
        promo_code= (TextView) findViewById(R.id.promo_code);
        btn_send_invite=(Button)findViewById(R.id.btn_send_invite);
        detail_text= (TextView) findViewById(R.id.detail_text);
        conn = new InternetConnection(getApplicationContext());
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();
        initToolbar();

        btn_send_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Invites();
            }
        });
        AppUtility.sendAnalytics(getApplication(), "Category : Activity",
                "Action : onCreate", "Label : SendInvitation, ActionBarActivity, onCreate");
        // A code already held in AppUtility skips the network request entirely; only an empty
        // value triggers a fetch.
        if(AppUtility.inviteCode.equals("")) {
            inviteTask = new GetInviteCode();
            // The argument is ignored by doInBackground, which reads the URL from the task's own
            // field.
            inviteTask.execute("");
        }
        else {
            promo_code.setText(AppUtility.inviteCode);
        }
    }

    /**
     * setTitle runs after setSupportActionBar so the title lands on this toolbar. The up arrow
     * enabled here is handled as android.R.id.home in onOptionsItemSelected.
     */
    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.share_promo_toolbar);
        setSupportActionBar(mToolbar);
        setTitle("Promotion");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value=false;

        switch (item.getItemId()){
            // The toolbar's up arrow takes the same exit path as the hardware back button.
            case android.R.id.home:
                onBackPressed();
                value = true;
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }


        return value;
    }

    /**
     * Reads AppUtility.inviteCode at tap time, so tapping before the fetch completes shares
     * whatever value the field holds then. Any exception from building or launching the chooser is
     * only logged.
     */
    public void Invites() {

        try {

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "Get this app from www.app.example and enter my promo code " + AppUtility.inviteCode + "  to win free coins for shopping online.";
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Promo Code");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            // Wrapping the intent in a chooser makes the system show the app picker on every tap
            // instead of reusing a default target.
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the background request. The dialog is attached to this
        // activity's window, so it is dismissed here so that it does not outlive the activity.
        if (inviteTask != null) {
            inviteTask.cancel(true);
            if (inviteTask.pDialog != null && inviteTask.pDialog.isShowing()) {
                inviteTask.pDialog.dismiss();
            }
            inviteTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
        // Passing 0 for both animations removes the exit transition.
        overridePendingTransition(0, 0);

    }

    /**
     * Lifecycle: onPreExecute shows a blocking dialog, doInBackground performs the GET, and
     * onPostExecute parses the reply on the UI thread and then always dismisses the dialog.
     */
    private class GetInviteCode extends AsyncTask<String, Void, String> {
        /**
         * The URL is built when the task object is created, so it uses the user id held in
         * AppUtility at that moment.
         */
        String url = AppUtility.webServiceUrl+"/API/UserRegistration/GetInviteCode?"+ "pProfileId=" + AppUtility.userid;
        WebRequestWithHeaders webreq = new WebRequestWithHeaders();
        ProgressDialog pDialog;
        MyApplication app;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
            // or onDestroy dismisses it.
            pDialog = new ProgressDialog(ActivitySharePromo.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String jsonStr = null;

            // Runs off the UI thread. The result is either the response body, the literal "Timed
            // out", or null/empty, and onPostExecute branches on these cases.
            jsonStr = webreq.makeWebServiceCall(url, WebRequest.GET);

            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null or empty body falls to the final else and shows the no-services snackbar.
            if(result != null && ! result.equals("")) {
                if(result.equals("Timed out")){
                    appUtility.showAlertSnackBar(ActivitySharePromo.this, "Server response timed out.", coordinatorLayout);
                }
                else {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // webreq.responseCode is read after the call completes. Only 202 counts as
                        // success; 200 and 400 show a message, and any other code shows nothing.
                        if (webreq.responseCode == 202) {
                            String s = jsonObj.getString("statusString");

                            // Only the part before the first ';' is kept as the code. For example,
                            // "AB12;xyz" gives "AB12"; a string with no ';' is kept whole.
                            String[] separated = s.split(";");

                            AppUtility.inviteCode = separated[0];

                            app = (MyApplication) getApplication();
                            // Rewrites the whole saved profile from the current AppUtility fields
                            // so the new invite code persists across restarts.
                            app.writeUserSharedPreference(AppUtility.first_name, AppUtility.userid,
                                    AppUtility.token_cell, AppUtility.first_name, AppUtility.phone_num, AppUtility.mobile,
                                    AppUtility.emailET, AppUtility.latitude, AppUtility.longitude, AppUtility.address,
                                    AppUtility.isProfissional, "0", AppUtility.inviteCode, AppUtility.isPromoActive, AppUtility.myBusinessName);
                            promo_code.setText(AppUtility.inviteCode);
                        } else if (webreq.responseCode == 200) {
                            appUtility.showAlertSnackBar(ActivitySharePromo.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
                        } else if (webreq.responseCode == 400) {
                            appUtility.showAlertSnackBar(ActivitySharePromo.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else{
                appUtility.showAlertSnackBar(ActivitySharePromo.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
            }
            // Reached on every branch, so the dialog is cleared on both failure and success.
            try{
                if(pDialog!=null && pDialog.isShowing()){
                    pDialog.dismiss();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }


}
