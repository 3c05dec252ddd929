/*
 * Lets the signed-in user send part of their credit balance to another user, who is identified by
 * email. On creation, GetTotalBalance fetches the current balance into userBalance. The amount
 * watcher and the submit click handler both compare the typed amount against that value, and while
 * it is still null, submission stays blocked. A submission that passes every check is packed into
 * JSON by parseDataToJson and posted by SendDataToServer. Its onPostExecute reads the static
 * statusCode and either closes the screen or shows a snackbar. Both tasks share one progress
 * dialog, which is shown before each request and cancelled on each of their outcome paths.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.CreditSummaryModel;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.services.TransferCreditNav;
import com.garlerex.services.WebRequestHeaderOK;
import com.garlerex.services.WebRequest;
import com.garlerex.util.DecimalDigitsInputFilter;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTransferCredit extends AppCompatActivity {
    InternetConnection conn;
    CoordinatorLayout coordinatorLayout;
    AppUtility appUtility;
    private ProgressDialog progressDialog;
    EditText transferInputField, recipientEditText;
    Button btnSubmitCredit;
    /**
     * Static flags read after the transfer request returns. onPostExecute resets timeOut to false
     * once it has acted on it, so a later request does not see a stale timeout.
     */
    public static boolean timeOut = false;
    public static int statusCode = 0;
    private TextView myBalance;
    String transferEmail = "";
    String comingFrom= "";
    /**
     * userBalance stays null until GetTotalBalance parses a total or setNoDataMethod assigns a
     * fallback. userTransferBalance holds the most recently parsed typed amount.
     */
    private BigDecimal userBalance, userTransferBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_credit_activity);
        conn = new InternetConnection(getApplicationContext());

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();
        progressDialog = new ProgressDialog(this);
        transferInputField = (EditText) findViewById(R.id.transfer_credit_input_field);
        recipientEditText = (EditText) findViewById(R.id.transfer_credit_receiver_input_field);
        btnSubmitCredit = (Button) findViewById(R.id.btnsubmit_transfer_credit);
        myBalance = (TextView) findViewById(R.id.transfer_credit_credit);
        initToolbar();

        // When extras are present, the recipient is prefilled from "transferEmail" and the field
        // is locked, so the user can only choose an amount.
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            transferEmail = intentBundle.getString("transferEmail", "");
            comingFrom = intentBundle.getString("MessageList");
            recipientEditText.setText(transferEmail);
            recipientEditText.setEnabled(false);
        }

        AppUtility.sendAnalytics(getApplication(), "Category : Activity", "Action : onCreate", "Label : TransferMoney, ActionBarActivity, onCreate");
        // Starts disabled. After that, the two watchers below both toggle this same button, so the
        // field edited last decides its enabled state and alpha.
        btnSubmitCredit.setEnabled(false);
        recipientEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Compares the typed recipient with the signed-in user's email in
                    // AppUtility.emailET. An exact match means sending to yourself, so the button
                    // is dimmed to 0.4 and an error is shown on the field.
                    if (!recipientEditText.getText().toString().equals(AppUtility.emailET)) {
                        btnSubmitCredit.setEnabled(true);
                        btnSubmitCredit.setAlpha(1);
                    } else {
                        btnSubmitCredit.setEnabled(false);
                        btnSubmitCredit.setAlpha((float) 0.4);
                        recipientEditText.setError(getResources().getString(R.string.transfer_credit_self_email_string));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        transferInputField.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(12, 2)});
        transferInputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Balance may be unknown when it could not be loaded
                    if (userBalance != null && !transferInputField.getText().toString().isEmpty()) {
                        // BigDecimal parsing of a partial entry such as "." throws
                        // NumberFormatException. The catch below swallows it and leaves the button
                        // as it was.
                        userTransferBalance = new BigDecimal(transferInputField.getText().toString());
                        // BigDecimal.compareTo returns -1, 0 or 1 and ignores scale. For example,
                        // with a balance of 10.00, an amount of "10" gives 0 and enables the
                        // button, while "12.5" gives -1 and disables it.
                        int res = userBalance.compareTo(userTransferBalance);
                        if (res== 0 || res== 1){
                            btnSubmitCredit.setEnabled(true);
                            btnSubmitCredit.setAlpha(1);
                        } else {
                            btnSubmitCredit.setEnabled(false);
                            btnSubmitCredit.setAlpha((float) 0.4);
                        }
                    } else {
                        // Reached when the field is empty or the balance has not loaded yet.
                        btnSubmitCredit.setEnabled(false);
                        btnSubmitCredit.setAlpha((float) 0.4);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        btnSubmitCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conn.haveNetworkConnection()) {
                    // Every rule is checked again on click, because the button state only reflects
                    // whichever field changed last. The order is: amount present and balance
                    // known, amount parses, amount not above balance, recipient is a valid email,
                    // recipient is not yourself, amount above zero.
                    if (userBalance == null || transferInputField.getText().toString().isEmpty()) {
                        appUtility.showAlertSnackBar(ActivityTransferCredit.this, "Please enter a valid amount.", coordinatorLayout);
                        return;
                    }
                    try {
                        userTransferBalance = new BigDecimal(transferInputField.getText().toString());
                    } catch (NumberFormatException e) {
                        appUtility.showAlertSnackBar(ActivityTransferCredit.this, "Please enter a valid amount.", coordinatorLayout);
                        return;
                    }
                    int res = userBalance.compareTo(userTransferBalance);
                    if (res != 0 && res != 1) {
                        appUtility.showAlertSnackBar(ActivityTransferCredit.this, getResources().getString(R.string.transfer_credit_wrong_coins_string), coordinatorLayout);
                    } else {
                        if (AppUtility.isValidEmail(recipientEditText.getText().toString())) {
                            if (!recipientEditText.getText().toString().equals(AppUtility.emailET)) {
                                // Zero passes the balance comparison above, so it is rejected
                                // here. For example, "0" or "0.00" parse to 0.0 and produce the
                                // invalid-amount snackbar.
                                if (Double.parseDouble(transferInputField.getText().toString()) > 0) {
                                    parseDataToJson(transferInputField.getText().toString(), recipientEditText.getText().toString());
                                } else {
                                    appUtility.showAlertSnackBar(ActivityTransferCredit.this, "Please enter a valid amount.", coordinatorLayout);
                                }
                            } else {
                                appUtility.showAlertSnackBar(ActivityTransferCredit.this, getResources().getString(R.string.transfer_credit_self_email_string), coordinatorLayout);
                            }
                        } else {
                            recipientEditText.setError("Enter valid email.");
                        }
                    }
                } else {
                    appUtility.showAlertSnackBar(ActivityTransferCredit.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                }
            }
        });

        if (conn.haveNetworkConnection()) {
            // The balance query is keyed by the static AppUtility.userid. Without a connection,
            // the placeholder text is shown and no request is made, which leaves userBalance null
            // and submission blocked.
            String getRemainingUrl = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
            new GetTotalBalance().execute(getRemainingUrl);
        } else {
            myBalance.setText(getResources().getString(R.string.no_balance_string));
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
        }

    }

    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.transfer_credit_toolbar);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.transfer_credit_title_string)); // set Toolbar title
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white)); // set Toolbar title color
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Coins is sent as the raw typed string rather than the parsed BigDecimal. The sender is taken
     * from the static AppUtility fields, not from this screen.
     */
    public void parseDataToJson(String coins, String Email){
        JSONObject post_dict = new JSONObject();
        try {
            post_dict.put("UserName", AppUtility.emailET);
            post_dict.put("SenderId", AppUtility.userid);
            post_dict.put("Receiver_UserName", Email);
            post_dict.put("Coins", coins);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the very first put throws, the object stays empty and nothing is sent. Connectivity
        // is checked again because time may have passed since the click.
        if(post_dict.length() > 0) {
            if (conn.haveNetworkConnection()) {
                AppUtility.HideSoftKeyboard(this, transferInputField);
                new SendDataToServer().execute(String.valueOf(post_dict));
            } else {
                appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        }
    }

    /**
     * Loads the user's credit total. A null or empty result, the literal "Timed out", or any
     * failure while parsing all end in setNoDataMethod.
     */
    public class GetTotalBalance extends AsyncTask<String, Void, String> {

        WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {
            AppUtility.showAlertDialog(progressDialog, ActivityTransferCredit.this,"Please wait...", "");
        }

        @Override
        protected String doInBackground(String... urls) {

            return webRequestHeaderOK.makeWebServiceCall(urls[0], WebRequest.GET);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null || result.equals("")) {
                setNoDataMethod();
            } else {
                if (result.equals("Timed out")) {
                    setNoDataMethod();
                } else {
                    try {
                        String remainingBalanceFromServer;
                        Gson gSON = new Gson();
                        // getTotalCredit is used twice. The unrounded value goes into userBalance
                        // for comparisons, while the displayed text is passed through
                        // AppUtility.convertToTwoDecimal. If the model or its total is null, the
                        // resulting exception is caught below.
                        CreditSummaryModel model = gSON.fromJson(result, CreditSummaryModel.class);
                        remainingBalanceFromServer = model.getTotalCredit().toPlainString();
                        userBalance = model.getTotalCredit();
                        remainingBalanceFromServer = AppUtility.convertToTwoDecimal(remainingBalanceFromServer);
                        myBalance.setText(remainingBalanceFromServer);
                        AppUtility.cancelAlertDialog(progressDialog);
                    } catch (Exception e) {
                        setNoDataMethod();
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish() follows the default back handling. Transfer success also routes through this
        // method to close the screen.
        super.onBackPressed();
        finish();
    }

    /**
     * Cancels the dialog, shows the no-balance placeholder, and assigns userBalance from that same
     * string resource rather than leaving it null.
     */
    private void setNoDataMethod() {
        AppUtility.cancelAlertDialog(progressDialog);
        myBalance.setText(getResources().getString(R.string.no_balance_string));
        userBalance = new BigDecimal(getResources().getString(R.string.no_balance_string));
        appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
    }

    /**
     * Posts the JSON body to the ShareCoin endpoint. The outcome is decided by the static timeOut
     * and statusCode fields rather than by the returned text alone.
     */
    class SendDataToServer extends AsyncTask<String, String, String> {
        TransferCreditNav task = new TransferCreditNav();

        @Override
        protected void onPreExecute() {
            AppUtility.showAlertDialog(progressDialog, ActivityTransferCredit.this, "Please wait...", "");
        }

        @Override
        protected String doInBackground(String... params) {
            return task.makeWebServiceCall(params[0], AppUtility.webServiceUrl + "/api/UCTMHistory/ShareCoin");
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                if (result != null) {
                    // The timeout flag is checked before any status code, so a timed-out request
                    // always shows the no-services message.
                    if (timeOut) {
                        timeOut = false;
                        showSnackBar(getResources().getString(R.string.no_services_found));
                    } else {
                        // The body is parsed before the status is checked. A body that is not
                        // valid JSON therefore goes to the JSONException catch and shows the
                        // generic message, whatever statusCode holds.
                        JSONObject jsonObj = new JSONObject();
                        if (result != null) {
                            jsonObj = new JSONObject(result);
                        }
                        // 202 is the success case. It sets AppUtility.isCreditTransferred and
                        // closes the screen through onBackPressed.
                        if (statusCode == 202) {
                            AppUtility.cancelAlertDialog(progressDialog);
                            AppUtility.isCreditTransferred = true;
                            onBackPressed();
                        } else {
                            // For 200, the server's "statusString" is shown with a trailing
                            // period. If that key is missing, getString throws and the catch shows
                            // the generic message.
                            if (statusCode == 200) {
                                if (jsonObj != null) {
                                    showSnackBar(jsonObj.getString("statusString") + ".");
                                } else {
                                    showSnackBar("Invalid request.");
                                }
                            } else if (statusCode == 401) {
                                showSnackBar("Invalid Credentials.");
                            } else if (statusCode == 400) {
                                showSnackBar("Invalid request.");
                            } else if (statusCode == 403) {
                                showSnackBar(getResources().getString(R.string.no_services_found));
                            } else if (statusCode == 503) {
                                showSnackBar(getResources().getString(R.string.no_services_found));
                            } else {
                                // 403, 503 and every other unlisted code share the no-services
                                // message.
                                showSnackBar(getResources().getString(R.string.no_services_found));
                            }
                        }
                    }
                } else {
                    showSnackBar(getResources().getString(R.string.no_services_found));
                }
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.no_services_found));
                e.printStackTrace();
            }
        }

    }
    /**
     * Cancels the shared progress dialog before showing the message, so each error path in
     * SendDataToServer also dismisses it.
     */
    private void showSnackBar(String message){
        AppUtility.cancelAlertDialog(progressDialog);
        appUtility.showAlertSnackBar(this,  message, coordinatorLayout);
    }
}
