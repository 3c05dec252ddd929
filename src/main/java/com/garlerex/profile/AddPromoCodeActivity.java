/*
 * Collects a promo code and posts it as JSON to the ConsumePromoCode endpoint, with a checkbox
 * choosing whether a private key is also added. The submit button is enabled only while the
 * trimmed input is longer than 7 characters. sendDataToServer builds the JSON and starts
 * SendDataToServer. Its doInBackground writes the body, records the HTTP status in the shared
 * statusCode field and returns the response text. onPostExecute on the UI thread picks a message
 * or, on 202, marks the invite as sent and closes the screen. The progress dialog opened in
 * onPreExecute is closed through cancelDialog on every outcome.
 */
package com.garlerex.profile;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class AddPromoCodeActivity extends AppCompatActivity {

    EditText promo_input_field;
    Button btnSubmit_promo_code;
    AppUtility appUtility;
    InternetConnection conn;
    /**
     * Reset to 0 at the start of each request and read in onPostExecute; it stays 0 when the
     * connection fails before a response code is read.
     */
    int statusCode = 0;
    CoordinatorLayout coordinatorLayout;
    ProgressDialog progressDialog;
    /**
     * Mirrors the checkbox as 1 or 0 and is sent as the AddPrivateKey field.
     */
    int checkBoxValue = 0;
    CheckBox privateKey_checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo_input);
        conn = new InternetConnection(getApplicationContext());
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();

        privateKey_checkBox = (CheckBox) findViewById(R.id.privateKey_checkBox);
        promo_input_field = (EditText) findViewById(R.id.promo_input_field);
        btnSubmit_promo_code = (Button) findViewById(R.id.btnsubmit_promo_code);
        // The button starts disabled and is enabled only by the text watcher once enough
        // characters are typed.
        btnSubmit_promo_code.setEnabled(false);
        AppUtility.sendAnalytics(getApplication(), "Category : Activity", "Action : onCreate", "Label : EnterPromoCodeScreen, ActionBarActivity, onCreate");

        // On checking checkbox for private key
        privateKey_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked) {
                    checkBoxValue = 1;
                } else {
                    checkBoxValue = 0;
                }
            }
        });


        // Listener for promo code EditText
        promo_input_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A trimmed length of at least 8 enables the button: "PROMO123" enables it, while
                // " PROMO12 " trims to 7 and keeps it disabled and dimmed to 0.4 alpha.
                if (promo_input_field.getText().toString().trim().length() > 7) {
                    btnSubmit_promo_code.setEnabled(true);
                    btnSubmit_promo_code.setAlpha(1.0f);
                } else {
                    btnSubmit_promo_code.setEnabled(false);
                    btnSubmit_promo_code.setAlpha(.4f);
                }
            }
        });

        // Submit button click listener, on clicking submit object details gets into json.
        btnSubmit_promo_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length is checked again at click time, because the button state changes only
                // when the text changes.
                if (promo_input_field.getText().toString().trim().length() > 7) {
                    // The check and the sent code both use the trimmed text.
                    sendDataToServer(promo_input_field.getText().toString().trim());
                }
            }
        });
    }

    /**
     * sendDataToServer method to send data to server as json.
     * @param promoCode
     */
    public void sendDataToServer(String promoCode) {
        JSONObject post_dict = new JSONObject();

        try {
            // AppUtility.userid must hold a decimal integer string; "42" is sent as the JSON
            // number 42, not as text.
            post_dict.put("UserId", Integer.parseInt(AppUtility.userid));
            post_dict.put("UserName", AppUtility.emailET);
            post_dict.put("PromoType", 1);
            post_dict.put("PromoCode", promoCode);
            post_dict.put("AddPrivateKey", checkBoxValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request goes ahead when at least one field was added, even if a later put failed.
        if (post_dict.length() > 0) {
            if (conn.haveNetworkConnection()) {
                // The keyboard is hidden before the request so it does not cover the progress
                // dialog or the result snackbar.
                AppUtility.HideSoftKeyboard(AddPromoCodeActivity.this, promo_input_field);
                // String.valueOf turns the object into JSON text such as
                // {"UserId":42,"PromoType":1,"PromoCode":"PROMO123","AddPrivateKey":0,...}, which
                // doInBackground writes unchanged.
                new SendDataToServer().execute(String.valueOf(post_dict));
            } else {
                appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        }
    }

    /**
     * SendDataToServer Async Process
     */
    class SendDataToServer extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // A new dialog is created for each request and stored in the field so cancelDialog can
            // dismiss it from any branch of onPostExecute.
            progressDialog= new ProgressDialog(AddPromoCodeActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            String JsonResponse = null;
            String JsonDATA = params[0];
            // Clearing the field here stops a code from an earlier submit from deciding the
            // outcome of this one.
            statusCode = 0;

            try {
                URL url = new URL(AppUtility.webServiceUrl + "/api/UserRegistration/ConsumePromoCode");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Auth-Token", AppUtility.token_cell);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");

                // The body is written and the writer closed before getResponseCode, since reading
                // the response code completes the request and no more output can be sent after it.
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(JsonDATA);
                writer.close();

                InputStream inputStream = null;

                // get status code and accept stream according to
                // requirnment
                statusCode = urlConnection.getResponseCode();
                // 200 and 202 read the normal stream, and 400, 401, 403 and 503 read the error
                // stream. Any other code leaves the stream null.
                if(statusCode == 202) {
                    inputStream = urlConnection.getInputStream();
                } else if (statusCode == 200) {
                    inputStream = urlConnection.getInputStream();
                } else if (statusCode == 401) {
                    inputStream = urlConnection.getErrorStream();
                } else if (statusCode == 400) {
                    inputStream = urlConnection.getErrorStream();
                } else if (statusCode == 403) {
                    inputStream = urlConnection.getErrorStream();
                } else if (statusCode == 503) {
                    inputStream = urlConnection.getErrorStream();
                }

                StringBuffer buffer = new StringBuffer();
                // Returning null still lets onPostExecute branch on statusCode, so for example a
                // 401 with no error body still shows "Invalid Credentials.".
                if (inputStream == null) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));
                String json_string_line;

                while ((json_string_line = reader.readLine()) != null) {
                    // Lines are rejoined with "\n", so the text keeps a trailing newline, which
                    // the JSONObject parser accepts as whitespace.
                    buffer.append(json_string_line + "\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                JsonResponse = buffer.toString();
            } catch (IOException e) {
                e.printStackTrace();
                // statusCode keeps the new code if it was already read. Otherwise it stays 0.
                return null;
            } finally {
                // The finally block runs on the early null returns too, so the connection is
                // released on every path.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {

                    }
                }
            }
            return JsonResponse;
        }


        /**
         * onPostExecute
         * @param response to generate json object
         */
        @Override
        protected void onPostExecute(String response) {
            try {
                // An empty object is the starting value. When response is null, a 200 reaches
                // getString("statusString"), which throws JSONException and shows
                // no_services_found. A body that is not JSON makes the constructor throw and ends
                // in the catch block, whatever the status, 202 included.
                JSONObject jsonObj = new JSONObject();
                if(response != null) {
                    jsonObj = new JSONObject(response);
                }

                // 202 is the only success. It marks the code as sent and leaves through
                // onBackPressed, which finishes the activity.
                if (statusCode == 202) {
                    cancelDialog();
                    AppUtility.isInviteCodeSent = true;
                    onBackPressed();
                } else if (statusCode == 200) {
                    cancelDialog();
                    if(jsonObj != null) {
                        // The server's statusString gets a period appended, so "Promo code already
                        // used" is shown as "Promo code already used.".
                        appUtility.showAlertSnackBar(AddPromoCodeActivity.this,
                                jsonObj.getString("statusString") + ".", coordinatorLayout);
                    } else {
                        appUtility.showAlertSnackBar(AddPromoCodeActivity.this,
                                "Invalid promo code.", coordinatorLayout);
                    }
                } else if (statusCode == 401) {
                    cancelDialog();
                    appUtility.showAlertSnackBar(AddPromoCodeActivity.this,
                            "Invalid Credentials.", coordinatorLayout);
                } else if (statusCode == 400) {
                    cancelDialog();
                    appUtility.showAlertSnackBar(AddPromoCodeActivity.this,
                            "Invalid Promo Code.", coordinatorLayout);
                } else if (statusCode == 403) {
                    // Codes 403 and 503, and any other code including 0 from a failed connection,
                    // all show the same no_services_found message.
                    cancelDialog();
                    appUtility.showAlertSnackBar(AddPromoCodeActivity.this,
                            getResources().getString(R.string.no_services_found), coordinatorLayout);
                } else if (statusCode == 503) {
                    cancelDialog();
                    appUtility.showAlertSnackBar(AddPromoCodeActivity.this,
                            getResources().getString(R.string.no_services_found), coordinatorLayout);
                } else {
                    cancelDialog();
                    appUtility.showAlertSnackBar(AddPromoCodeActivity.this,
                            getResources().getString(R.string.no_services_found), coordinatorLayout);
                }
            } catch (JSONException e) {
                cancelDialog();
                appUtility.showAlertSnackBar(AddPromoCodeActivity.this,
                        getResources().getString(R.string.no_services_found), coordinatorLayout);
                e.printStackTrace();
            }
        }
    }

    /**
     * On clicking back button, This method will be called
     * @param view object
     */
    public void onClickGeneralBackArrow(View view) {
        // The layout's back arrow calls this method, so it exits the same way as the system back
        // key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Dismisses only a dialog that exists and is showing. Exceptions from dismissing, such as
     * IllegalArgumentException when the dialog's window is no longer attached, are swallowed so
     * result handling can continue.
     */
    public void cancelDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
        }
    }
}
