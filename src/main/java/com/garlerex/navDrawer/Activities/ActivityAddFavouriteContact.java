/*
 * Lets the user submit a key for one service. The service id comes from the serviceID intent
 * extra, and onClickSubmit validates the typed text and starts HttpAsyncTask, which posts the key
 * to the PostPrivateKey endpoint. Success is judged only by the static HTTP_RESPONSE_CODE on
 * PostGenericRequest, not by the returned body. On 200 the screen sets shared AppUtility flags,
 * opens ActivityFavouriteContacts, finishes the instance held in its static viewTrustActivity and
 * closes itself; any other code keeps the screen open with an error snackbar.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.navDrawer.Services.PostGenericRequest;
import com.garlerex.services.WebRequest;

import java.net.URLEncoder;

public class ActivityAddFavouriteContact extends AppCompatActivity {
    private EditText edtPriKey;
    InternetConnection conn;
    CoordinatorLayout coordinatorLayout;
    private String serviceID;
    AppUtility appUtility;

    int statusCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        conn = new InternetConnection(getApplicationContext());

        setContentView(R.layout.activity_add_fav_contact);
        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        initToolbar();

        //Google Analytics
        Tracker t = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory("Category : Activity").setAction("Action : onCreate").setLabel("Label : AddPrivateKeyCategories, ActionBarActivity, onCreate").build());

        edtPriKey = (EditText) findViewById(R.id.txtaddPrivateKey);


        Intent intent = getIntent();

        try {
            // If the extra is absent, serviceID is null, and string concatenation then writes the
            // text null into the request URL.
            serviceID = intent.getStringExtra("serviceID");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.add_fav_contacts_toolbar);
        setSupportActionBar(mToolbar);

        setTitle(getResources().getString(R.string.add_trust_key_string));

        mToolbar.setTitleTextColor(AppUtility.getColorWrapper(this, R.color.white));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processEventNow = true;
        switch (item.getItemId()) {

            // The up arrow goes through onBackPressed, so it also resets notComingFromAddKey.
            case android.R.id.home:
                onBackPressed();
                processEventNow = true;
                return processEventNow;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onClickSubmit(View view) {

        try {

            // Checks run in order: the trimmed text is non-empty, a network is available, then the
            // key differs from AppUtility.emailET. Each failure shows its own snackbar and sends
            // nothing.
            if (edtPriKey.getText().toString().trim().length() > 0) {
                String privateKey = edtPriKey.getText().toString().trim();
                if (conn.haveNetworkConnection()) {

                    if (!privateKey.equals(AppUtility.emailET)) {

                        // Only the key is URL-encoded, so spaces or & in it cannot break the
                        // query; for example a b&c is sent as a+b%26c. The ids are appended as
                        // they are.
                        new HttpAsyncTask().execute(AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId=" + AppUtility.userid + "&serviceId=" + serviceID + "&privateKey=" + URLEncoder.encode(privateKey, "UTF-8") + "&saveKey=1");

                    } else {
                        appUtility.showAlertSnackBar(ActivityAddFavouriteContact.this, getResources().getString(R.string.toast_enter_your_supplier_provided_private_key), coordinatorLayout);
                    }
                } else {
                    appUtility.showAlertSnackBar(ActivityAddFavouriteContact.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                }

            } else {
                appUtility.showAlertSnackBar(ActivityAddFavouriteContact.this, getResources().getString(R.string.enter_trust_key_string), coordinatorLayout);
            }

        } catch (Exception e) {

            // An UnsupportedEncodingException from URLEncoder, like any other error here, is only
            // logged.
            e.printStackTrace();
        }

    }

    public void onClickCancel(View view) {

        try {
            onBackPressed();

        } catch (Exception e) {
            Log.i("", "");
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {

            // Every back exit resets this shared flag; the success path finishes without calling
            // onBackPressed, so there the flag stays true.
            AppUtility.notComingFromAddKey = false;
            finish();

        } catch (Exception e) {
            Log.i("", "");
        }


    }


    public void onClickBackArrow(View view) {
        onBackPressed();
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        PostGenericRequest postRequest = new PostGenericRequest();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created only when a connection is present at this moment.
            if (conn.haveNetworkConnection()) {
                progress = new ProgressDialog(ActivityAddFavouriteContact.this);
                progress.setMessage("Searching...");
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            }




        }

        @Override
        protected String doInBackground(String... params) {

            return postRequest.makeWebServiceCall(params[0], WebRequest.POST);

        }

        @Override
        protected void onPostExecute(String result) {
            // The body result is ignored; only the static code left by the last PostGenericRequest
            // call decides success.
            if (PostGenericRequest.HTTP_RESPONSE_CODE == 200) {
                // The flags are set before ActivityFavouriteContacts starts, so they already hold
                // when that screen is created.
                AppUtility.addedKeySuccess = true;
                AppUtility.notComingFromAddKey = true;
                Intent intent = new Intent(ActivityAddFavouriteContact.this, ActivityFavouriteContacts.class);
                startActivity(intent);

                // The existing favourites screen is closed through its static reference, leaving
                // the one just started in its place.
                ActivityFavouriteContacts.viewTrustActivity.finish();
                finish();

            } else {
                appUtility.showAlertSnackBar(ActivityAddFavouriteContact.this, getResources().getString(R.string.toast_invalid_private_key), coordinatorLayout);
            }


            // The dialog is dismissed on both outcomes.
            progress.dismiss();

        }
    }
}
