/*
 * Lets the user enter a promo code, posts it as JSON to a server endpoint and reports the outcome.
 * onCreate wires a text watcher that enables the submit button only while the trimmed input is
 * longer than seven characters, and the click handler checks the same rule before calling
 * sendDataToServer. That method builds the request body from user values held in AppUtility and
 * starts the inner SendDataToServer task if a network is available. The task shows a progress
 * dialog, performs the POST and stores the HTTP status in the shared statusCode field, which
 * onPostExecute reads to pick a snackbar message or, on 202, to close the screen.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddPromo extends AppCompatActivity {

    Button btnSubmit_promo_code;
    ProgressDialog progressDialog;
    InternetConnection conn;
    /**
     * statusCode is written by the background task and read back in onPostExecute; checkBoxValue
     * is sent as AddPrivateKey and nothing in this class assigns it anything but 0.
     */
    int statusCode = 0, checkBoxValue = 0;
    CoordinatorLayout coordinatorLayout;
    AppUtility appUtility;
    EditText promo_input_field;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_promo);

        conn = new InternetConnection(getApplicationContext());
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();

        promo_input_field = (EditText) findViewById(R.id.promo_input_field);
        btnSubmit_promo_code = (Button) findViewById(R.id.btnsubmit_promo_code);
        // Starts disabled so an empty field cannot be submitted; the watcher below turns it on
        // once the code is long enough.
        btnSubmit_promo_code.setEnabled(false);

        initToolbar();

        AppUtility.sendAnalytics(getApplication(),
                "Category : Activity",
                "Action : onCreate",
                "Label : EnterPromoCodeScreen, ActionBarActivity, onCreate");

        promo_input_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Length is measured after trimming, so "ABCD1234" (8) enables the button, while
                // "ABC1234 " trims to 7 and leaves it disabled and dimmed to 0.4 alpha.
                if (promo_input_field.getText().toString().trim().length() > 7) {
                    btnSubmit_promo_code.setEnabled(true);
                    btnSubmit_promo_code.setAlpha(1.0f);
                } else {
                    btnSubmit_promo_code.setEnabled(false);
                    btnSubmit_promo_code.setAlpha(0.4f);
                }
            }
        });

        btnSubmit_promo_code.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same length rule is checked again on click, but the untrimmed text is what
                // gets sent.
                if (promo_input_field.getText().toString().trim().length() > 7) {
                    sendDataToServer(promo_input_field.getText().toString());
                }


            }
        });


    }

    /*******initToolbar***********/
    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.add_promo_toolbar);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.submit_promo_code_text));
        mToolbar.setTitleTextColor(AppUtility.getColorWrapper(this, R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    public void sendDataToServer(String promoCode) {
        JSONObject post_dict = new JSONObject();
        try {
            // PromoType is fixed at 1; the user id and email come from values stored in
            // AppUtility.
            post_dict.put("UserId", Integer.parseInt(AppUtility.userid));
            post_dict.put("UserName", AppUtility.emailET);
            post_dict.put("PromoType", 1);
            post_dict.put("PromoCode", promoCode);
            post_dict.put("AddPrivateKey", checkBoxValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty object means the first put failed, in which case nothing is sent.
        if (post_dict.length() > 0) {
            if (conn.haveNetworkConnection()) {
                // The keyboard is hidden before the task shows its progress dialog.
                AppUtility.HideSoftKeyboard(ActivityAddPromo.this, promo_input_field);
                new ActivityAddPromo.SendDataToServer().execute(String.valueOf(post_dict));
            } else {

                appUtility.showAlertSnackBar(ActivityAddPromo.this,
                        getResources().getString(R.string.toast_no_internet_connection),
                        coordinatorLayout
                );
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling, overridePendingTransition(0, 0) removes the exit
        // animation; onPostExecute also calls this to leave the screen after a 202.
        super.onBackPressed();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Dismiss the Progress Dialog
     */
    public void cancelDialog() {
        // Dismisses only a dialog that exists and is showing; any exception from dismiss is
        // swallowed so result handling can continue.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            android.util.Log.i("", "");
        }
    }

    class SendDataToServer extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Reset so a status from an earlier submission is not reused if this request fails
            // before a response code is read.
            statusCode = 0;
            progressDialog = new ProgressDialog(ActivityAddPromo.this);
            progressDialog.setMessage("Please wait...");
            // Touches outside the dialog do not dismiss it while the request runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String JsonDATA = params[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String result1 = null;
            try {
                // The endpoint is built from AppUtility.webServiceUrl, and the Auth-Token header
                // uses AppUtility.token_cell.
                URL url = new URL(AppUtility.webServiceUrl + "/api/UserRegistration/ConsumePromoCode");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Auth-Token", AppUtility.token_cell);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                Writer writer = new BufferedWriter(new OutputStreamWriter(
                        urlConnection.getOutputStream(), "UTF-8"));
                writer.write(JsonDATA);
                // Closing the writer flushes the whole JSON body before getResponseCode sends the
                // request and waits for the reply.
                writer.close();
                InputStream inputStream = null;
                // get stream
                statusCode = urlConnection.getResponseCode();
                // 202, 200 and 401 are read from the normal stream, 400, 403 and 503 from the
                // error stream; any other code leaves inputStream null, so the task returns null
                // with that code still in statusCode.
                if (statusCode == 202) {
                    inputStream = urlConnection.getInputStream();
                } else if (statusCode == 200) {
                    inputStream = urlConnection.getInputStream();
                } else if (statusCode == 401) {
                    inputStream = urlConnection.getInputStream();
                } else if (statusCode == 400) {
                    inputStream = urlConnection.getErrorStream();
                } else if (statusCode == 403) {
                    inputStream = urlConnection.getErrorStream();
                } else if (statusCode == 503) { //503 Server error
                    inputStream = urlConnection.getErrorStream();
                }


                // Lines are joined with "\n"; an empty body yields null rather than an empty
                // string.
                StringBuilder buffer = new StringBuilder();
                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null)
                        buffer.append(inputLine).append("\n");
                    if (buffer.length() != 0) {
                        result1 = buffer.toString();
                    }
                }
                return result1;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // The connection is released first, then the reader is closed, whether the request
                // succeeded or threw.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.i("", "");
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Starts as an empty object so the branches that ignore the body still work when
                // the result is null.
                JSONObject jsonObj = new JSONObject();
                if (result != null) {
                    jsonObj = new JSONObject(result);
                }
                // 202 is the only success path: it sets AppUtility.isInviteCodeSent and closes the
                // screen through onBackPressed.
                if (statusCode == 202) {
                    cancelDialog();
                    AppUtility.isInviteCodeSent = true;
                    onBackPressed();
                } else if (statusCode == 200) {
                    cancelDialog();
                    // The server's statusString is shown with a period added; if the body is
                    // missing or lacks that key, getString throws and the catch block shows the
                    // generic message instead.
                    appUtility.showAlertSnackBar(ActivityAddPromo.this,
                            jsonObj.getString("statusString") + ".",
                            coordinatorLayout
                    );
                } else if (statusCode == 401) {
                    cancelDialog();
                    appUtility.showAlertSnackBar(ActivityAddPromo.this,
                            "Invalid Credentials.",
                            coordinatorLayout
                    );
                } else if (statusCode == 400) {
                    cancelDialog();
                    appUtility.showAlertSnackBar(ActivityAddPromo.this,
                            "Invalid Promo Code.",
                            coordinatorLayout
                    );
                } else if (statusCode == 403) {
                    cancelDialog();
                    appUtility.showAlertSnackBar(
                            ActivityAddPromo.this,
                            getResources().getString(R.string.no_services_found),
                            coordinatorLayout
                    );
                } else if (statusCode == 503) {
                    cancelDialog();
                    appUtility.showAlertSnackBar(ActivityAddPromo.this,
                            getResources().getString(R.string.no_services_found),
                            coordinatorLayout
                    );
                } else {
                    // Covers any other status, including 0 when no response code was read.
                    cancelDialog();
                    appUtility.showAlertSnackBar(ActivityAddPromo.this,
                            getResources().getString(R.string.no_services_found),
                            coordinatorLayout
                    );
                }
            } catch (JSONException e) {
                // Reached when the body is not valid JSON or the 200 branch cannot find
                // statusString.
                cancelDialog();
                appUtility.showAlertSnackBar(ActivityAddPromo.this,
                        getResources().getString(R.string.no_services_found),
                        coordinatorLayout
                );
                e.printStackTrace();
            }
        }
    }

}
