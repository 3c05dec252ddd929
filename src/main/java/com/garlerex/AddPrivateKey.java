/*
 * Lets the user enter or update a private key for one service and posts it to the web service.
 * onCreate reads the calling screen's name and the service id from the intent extras. Unless the
 * shared AppUtility.isPrivateKeyFromTwoWay flag is set, it also prefills an existing key.
 * onClickSubmit checks the input and starts HttpAsyncTask, whose background thread runs invokeWS;
 * that method moves back to the UI thread to return to the originating list on HTTP 200 or to show
 * an alert. Back, cancel and the back arrow all go through onBackPressed, which reopens whichever
 * list backStackClass names.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlerex.profile.CategoriesServicesActivity;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AddPrivateKey extends Activity {

    private int serviceNum;

    /**
     * privateKey holds the trimmed text last submitted; it is set only once the field is
     * non-blank.
     */
    private String serviceID, privateKey = "";
    private int catagoryId;
    private TextView top_text;
    private EditText edtPriKey;
    InternetConnection conn;
    AppUtility appUtility;
    CoordinatorLayout coordinatorLayout;
    /**
     * Name of the launching screen from the "ClassName" extra. Only "CategoriesServicesActivity"
     * is told apart; any other value leads back to SubCatagory_list.
     */
    String backStackClass = "";
    String privateCheck;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_private_key);
        conn = new InternetConnection(getApplicationContext());
        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        top_text = (TextView) findViewById(R.id.formultiactivities);
        edtPriKey = (EditText) findViewById(R.id.txtaddPrivateKey);
        top_text.setText(getResources().getString(R.string.add_private_key_screen_name));
        AppUtility.sendAnalytics(getApplication(), "Category : Activity", "Action : onCreate", "Label : AddPrivateKey, Profile, OnCreate");
        Intent in = getIntent();
        try {
            backStackClass = in.getStringExtra("ClassName");
            serviceID = in.getStringExtra("serviceID");

            // an existing private key is passed in unless opened from the two-way flow
            if (!AppUtility.isPrivateKeyFromTwoWay){
               privateCheck = in.getStringExtra("privateKey");

                // A non-empty key switches the title to the update wording and shows the stored
                // key for editing.
                if (!privateCheck.isEmpty()){
                    top_text.setText(R.string.update_private_key);
                    edtPriKey.setText(privateCheck);
                }

            } else {
                // The flag is consumed here, so the next opening that is not from the two-way flow
                // prefills again.
                AppUtility.isPrivateKeyFromTwoWay = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Three checks run in order: a non-blank field, a live connection, and a key different from
     * AppUtility.emailET. The first check that fails shows its own snackbar, and nothing is sent.
     */
    public void onClickSubmit(View v) {
        try {

            if (edtPriKey.getText().toString().trim().length() > 0) {
                privateKey = edtPriKey.getText().toString().trim();
                if (conn.haveNetworkConnection()) {
                    if (!privateKey.equals(AppUtility.emailET)) {
                        // The key travels in the query string, so it is URL-encoded as UTF-8; for
                        // example "a b&c" becomes "a+b%26c". userId and serviceId are appended as
                        // they are.
                        new HttpAsyncTask().execute(AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId=" + AppUtility.userid + "&serviceId=" + serviceID + "&privateKey=" + URLEncoder.encode(privateKey, "UTF-8"));
                    } else {
                        appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_enter_your_supplier_provided_private_key), coordinatorLayout);
                    }
                } else {
                    appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                }
            } else {
                appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_required_field_not_empty), coordinatorLayout);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Runs invokeWS off the UI thread; the progress dialog is shown only when a connection is
     * present at the start.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (conn.haveNetworkConnection()) {
                progress = ProgressDialog.show(AddPrivateKey.this, getString(R.string.please_wait), getString(R.string.saving_data), true);
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            return invokeWS(urls[0]);
        }

        // dismisses the progress dialog once the request is done
        @Override
        protected void onPostExecute(String result) {
            progress.dismiss();
        }
    }

    /**
     * Sends a POST with no body, since all data rides in the URL, and reports the outcome itself
     * on the UI thread. Only status 200 counts as success; any other code is shown as an invalid
     * key. No connection and any exception both show the no-connection alert.
     */
    public String invokeWS(String url) {
        String result = "0";

        try {
            if (conn.haveNetworkConnection()) {


                HttpPost httpPost = new HttpPost(url);

                HttpParams httpParameters = new BasicHttpParams();
                // Connect and read timeouts are both AppUtility.socketTimeout (30 s).
                int timeoutConnection = AppUtility.socketTimeout;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                int timeoutSocket = AppUtility.socketTimeout;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                HttpResponse httpResponse = client.execute(httpPost);



                // The status is read before the connection manager is shut down, and kept in a
                // final local so the UI Runnable can use it.
                final int statusCode = httpResponse.getStatusLine().getStatusCode();
                client.getConnectionManager().shutdown();

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (statusCode == 200) {
                            // Records success in the shared AppUtility flag before leaving this
                            // screen.
                            AppUtility.addedKeySuccess = true;
                            Intent in;
                            // go back to the list this screen was opened from
                            if (backStackClass.equals("CategoriesServicesActivity")) {
                                in = new Intent(getApplicationContext(), CategoriesServicesActivity.class);
                            } else {
                                in = new Intent(getApplicationContext(), SubCatagory_list.class);
                            }

                            // CLEAR_TOP reuses an instance of the target list already in the task
                            // and closes the screens above it.
                            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(in);
                            finish();
                            overridePendingTransition(R.layout.slide_in_right,R.layout.slide_out_left);
                        }
                        else {
                            appUtility.showAlertSnackBar(AddPrivateKey.this, getResources().getString(R.string.toast_invalid_private_key), coordinatorLayout);
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appUtility.showAlertSnackBar(AddPrivateKey.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }
        } catch (Exception ex) {
            // String.valueOf turns a null message into the text "null" before logging.
            Log.d("InputStream", String.valueOf(ex.getLocalizedMessage()));
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    appUtility.showAlertSnackBar(AddPrivateKey.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                }
            });
        }

        return result;
    }


    /**
     * Cancelling behaves exactly like the back key.
     */
    public void onClickCancel(View v) {
        try {
            onBackPressed();
        } catch (Exception ex) {

        }
    }


    /**
     * The superclass call finishes this activity. A new intent then starts the list named by
     * backStackClass, and any exception here is ignored.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // go back to the list this screen was opened from
            if(backStackClass.equals("CategoriesServicesActivity")) {
                Intent in = new Intent(this, CategoriesServicesActivity.class);
                startActivity(in);
                finish();
            }
            else {
                Intent in = new Intent(this, SubCatagory_list.class);
                startActivity(in);
                finish();
            }
        } catch (Exception ex) {

        }
    }


    public void onClickBackArrow(View v) {
        onBackPressed();
    }
}
