/*
 * Sends credit coins from the user to another account identified by email. onCreate loads the
 * balance with GetTotalBalance, or marks it unavailable when offline. Two text watchers then
 * toggle the submit button: one blocks the user's own address (AppUtility.emailET), the other
 * blocks empty amounts or amounts above userBalance. On click every check is repeated, and then
 * parseDataToJson builds the body and SendDataToServer posts it. The outcome is read from the
 * static statusCode and timeOut fields. A 202 sets AppUtility.isCreditTransferred and closes the
 * screen.
 */
package com.garlerex.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.CreditSummaryModel;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.services.TransferCreditTask;
import com.garlerex.services.WebRequestHeaderOK;
import com.garlerex.services.WebRequest;
import com.garlerex.util.DecimalDigitsInputFilter;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferCreditActivity extends Activity {

    /**
     * No code in this class assigns statusCode after its initial 0. The result branch in
     * SendDataToServer depends on whatever value it holds when the post completes.
     */
    public static  int statusCode = 0;
    /**
     * Checked first when a transfer result arrives and reset to false once handled, so one timeout
     * produces one message.
     */
    public  static  boolean timeOut = false;
    AppUtility appUtility;
    CoordinatorLayout coordinatorLayout;
    InternetConnection conn;
    private ProgressDialog progressDialog;

    private TextView myBalance;

    EditText transferInputField;
    EditText recipientEditText;
    Button btnSubmitCredit;
    String transferEmail="";
    String comingFrom="";
    /**
     * Stays null until GetTotalBalance succeeds or the balance is marked unavailable. The amount checks below
     * compare against it.
     */
    private BigDecimal userBalance;
    /**
     * Last amount parsed from the input. Both the amount watcher and the click handler overwrite
     * it.
     */
    private BigDecimal userTransferBalance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_credit);

        conn = new InternetConnection(getApplicationContext());

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();
        progressDialog = new ProgressDialog(this);


        transferInputField = (EditText) findViewById(R.id.transfer_credit_input_field);
        recipientEditText = (EditText) findViewById(R.id.transfer_credit_receiver_input_field);
        btnSubmitCredit = (Button) findViewById(R.id.btnsubmit_transfer_credit);
        myBalance = (TextView)findViewById(R.id.transfer_credit_credit);

        Bundle bundle = getIntent().getExtras();

        // With extras present, the recipient is fixed to transferEmail (default "") and the field
        // is disabled, so only the amount can be edited.
        if (bundle != null) {

            transferEmail = bundle.getString("transferEmail","");
            comingFrom = bundle.getString("MessageList");
            recipientEditText.setText(transferEmail);
            recipientEditText.setEnabled(false);
        }

        AppUtility.sendAnalytics(this.getApplication(), "Category : Activity", "Action : onCreate", "Label : TransferMoney, ActionBarActivity, onCreate");


         // The recipient watcher is attached after the preset setText, so a preset recipient never
         // enables the button on its own. Typing a valid amount does.
         btnSubmitCredit.setEnabled(false);

        /***************************************************************************************
         *  Validating Recipient Email.
         * **************************************************************************************/
        recipientEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {

                    // Any text other than the user's own email enables the button, even empty or
                    // malformed text. The email format is only checked on click.
                    if (!(recipientEditText.getText().toString().equals(AppUtility.emailET))) {

                            btnSubmitCredit.setEnabled(true);
                            btnSubmitCredit.setAlpha((float) 1.0);
                        }
                    else{

                        btnSubmitCredit.setEnabled(false);
                        btnSubmitCredit.setAlpha((float) 0.4);
                        recipientEditText.setError(getResources().getString(R.string.transfer_credit_self_email_string));
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}


        });

        transferInputField.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(12,2)});

        /***************************************************************************************
         *  Validating Transfer amount.
         * **************************************************************************************/
        transferInputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {

                    if (!(transferInputField.getText().toString().isEmpty())) {

                        // The watcher shares the button with the recipient watcher, so whichever
                        // fired last decides its state.
                        userTransferBalance = new BigDecimal(transferInputField.getText().toString());

                        // BigDecimal.compareTo ignores scale. With a balance of 10.5, an input of
                        // "10.50" gives 0 and enables the button.
                        int res = userBalance.compareTo(userTransferBalance);


                        // compareTo returns -1, 0 or 1, so this means balance >= amount. A balance
                        // of 25.00 with 30 gives -1 and disables the button.
                        if (res == 0 || res == 1) {
                            btnSubmitCredit.setEnabled(true);
                            btnSubmitCredit.setAlpha((float) 1.0);
                        } else {
                            btnSubmitCredit.setEnabled(false);
                            btnSubmitCredit.setAlpha((float) 0.4);
                        }

                    }

                    else
                    {
                        btnSubmitCredit.setEnabled(false);
                        btnSubmitCredit.setAlpha((float) 0.4);
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}


        });


        btnSubmitCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (conn.haveNetworkConnection()) {
                    try {
                        // The amount is parsed again because the recipient watcher may have
                        // enabled the button regardless of the amount.
                        userTransferBalance = new BigDecimal(transferInputField.getText().toString());
                    } catch (NumberFormatException e) {
                        appUtility.showAlertSnackBar(TransferCreditActivity.this, "Please enter a valid amount.",coordinatorLayout);
                        return;
                    }
                    int res = userBalance.compareTo(userTransferBalance);
                    // Same as res == -1: the amount exceeds the balance.
                    if (res != 0 && res != 1) {
                        appUtility.showAlertSnackBar(TransferCreditActivity.this,getResources().getString(R.string.transfer_credit_wrong_coins_string),coordinatorLayout);
                    } else if (AppUtility.isValidEmail(recipientEditText.getText().toString())) {

                        if(!(recipientEditText.getText().toString().equals(AppUtility.emailET))) {

                            // "0" or "0.00" passes the balance comparison and is rejected only
                            // here.
                            if(Double.parseDouble(transferInputField.getText().toString()) > 0) {
                                // The amount is sent as the typed text, not as the parsed
                                // BigDecimal.
                                parseDataToJson(transferInputField.getText().toString(),recipientEditText.getText().toString());
                            }
                            else{
                                appUtility.showAlertSnackBar(TransferCreditActivity.this, "Please enter a valid amount.",coordinatorLayout);
                            }
                        }

                        else{
                            appUtility.showAlertSnackBar(TransferCreditActivity.this,getResources().getString(R.string.transfer_credit_self_email_string),coordinatorLayout);
                        }
                    } else {
                        recipientEditText.setError("Enter valid email.");
                    }

                } else {
                    appUtility.showAlertSnackBar(TransferCreditActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                }

            }
        });

        if (conn.haveNetworkConnection()) {
            String getRemainingUrl = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;

            new GetTotalBalance().execute(getRemainingUrl);
        } else {
            myBalance.setText(getResources().getString(R.string.no_balance_string));
            // Offline, the balance is built from the no_balance_string resource, and every amount
            // check compares against that value.
            userBalance = new BigDecimal(getResources().getString(R.string.no_balance_string));
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
        }
    }

    public class GetTotalBalance extends AsyncTask<String, Void, String> {

        WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {
            // The shared progressDialog is cancelled on success below or in setNoDataMethod on
            // every failure path.
            AppUtility.showAlertDialog(progressDialog, TransferCreditActivity.this, "Please wait...", "");
        }

        @Override
        protected String doInBackground(String... urls) {

            return  webRequestHeaderOK.makeWebServiceCall(urls[0], WebRequest.GET);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.equals("")) {
                if (result.equals("Timed out")) {
                    setNoDataMethod();
                } else {
                    try {
                        Gson gSON = new Gson();
                        // Gson maps the body into CreditSummaryModel. Any exception, including an
                        // absent total credit, falls through to setNoDataMethod.
                        CreditSummaryModel creditSummaryModel = gSON.fromJson(result,CreditSummaryModel.class);

                        // toPlainString avoids exponent notation, so 1E+2 becomes "100" before
                        // convertToTwoDecimal formats it for display.
                        String remainingBalanceFromServer = creditSummaryModel.getTotalCredit().toPlainString();
                        // The comparisons use this unrounded server value, not the two-decimal
                        // text shown.
                        userBalance = creditSummaryModel.getTotalCredit();
                        remainingBalanceFromServer = AppUtility.convertToTwoDecimal(remainingBalanceFromServer);

                        myBalance.setText(remainingBalanceFromServer);
                        AppUtility.cancelAlertDialog(progressDialog);

                    } catch (Exception e) {
                        setNoDataMethod();
                        e.printStackTrace();
                    }
                }
            } else {
                setNoDataMethod();
            }
        }
    }

    /**
     * Builds the ShareCoin body with sender email, sender id, recipient email and the coin text. A
     * put failure is only printed. The length check passes when at least the first field was
     * stored.
     */
    public void parseDataToJson(String coins,String recipientEmail) {
        JSONObject post_dict = new JSONObject();
        try {
            post_dict.put("UserName", AppUtility.emailET);
            post_dict.put("SenderId", AppUtility.userid);
            post_dict.put("Receiver_UserName", recipientEmail);
            post_dict.put("Coins", coins);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (post_dict.length() > 0) {
            if (conn.haveNetworkConnection()) {
                // The network is checked again because connectivity may have changed since the
                // click. The keyboard is hidden before the dialog appears.
                AppUtility.HideSoftKeyboard(this, transferInputField);

                // String.valueOf on a JSONObject calls toString, giving the compact JSON text
                // posted by the task.
                new SendDataToServer().execute(String.valueOf(post_dict));
            } else {
                appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        }

    }

    class SendDataToServer extends AsyncTask<String, String, String> {

        TransferCreditTask task = new TransferCreditTask();

        @Override
        protected void onPreExecute() {
            AppUtility.showAlertDialog(progressDialog, TransferCreditActivity.this, "Please wait...", "");
        }

        @Override
        protected String doInBackground(String... params) {

            return task.makeWebServiceCall(params[0], AppUtility.webServiceUrl + "/api/UCTMHistory/ShareCoin");
        }

        @Override
        protected void onPostExecute(String response) {
            try {

                // A null response skips status handling and shows the generic service message.
                if(response!=null) {

                    if (timeOut) {

                        timeOut = false;
                        showSnackBar(getResources().getString(R.string.no_services_found));

                    } else {

                        JSONObject jsonObj=new JSONObject();
                        if(response!=null){
                            jsonObj = new JSONObject(response);
                        }
                        //parsing the response

                        if (statusCode == 202) {
                            AppUtility.cancelAlertDialog(progressDialog);
                            AppUtility.isCreditTransferred = true;
                            onBackPressed();

                        } else if (statusCode == 200) {
                            if(jsonObj!=null){
                                // For 200 the server's statusString is shown with a period. If the
                                // key is missing, getString throws and the catch shows the generic
                                // message.
                                showSnackBar(jsonObj.getString("statusString")+".");
                            }else{
                                showSnackBar("Invalid request.");
                            }

                        } else if (statusCode == 401) {

                            showSnackBar("Invalid Credentials.");

                        } else if (statusCode == 400) {

                            showSnackBar("Invalid request.");

                        } else if (statusCode == 403) {

                            // 403, 503 and every unlisted status share the generic service
                            // message.
                            showSnackBar(getResources().getString(R.string.no_services_found));

                        }else if (statusCode == 503) {

                            showSnackBar(getResources().getString(R.string.no_services_found));

                        } else {

                            showSnackBar(getResources().getString(R.string.no_services_found));

                        }
                    }

                }else{
                    showSnackBar(getResources().getString(R.string.no_services_found));
                }

            } catch (JSONException e) {

                // Covers a body that is not JSON and a 200 reply without statusString.
                showSnackBar(getResources().getString(R.string.no_services_found));
                e.printStackTrace();
            }
        }
    }


    public void onClickGeneralBackArrow(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, and finish then closes the activity.
        super.onBackPressed();
        finish();
    }

    /**
     * Shared failure path for the balance fetch: it cancels the dialog, shows no_balance_string,
     * sets userBalance from the same resource so the amount checks have a value, and asks the user
     * to retry.
     */
    private void setNoDataMethod() {
        AppUtility.cancelAlertDialog(progressDialog);

        myBalance.setText(getResources().getString(R.string.no_balance_string));
        userBalance = new BigDecimal(getResources().getString(R.string.no_balance_string));
        appUtility.showAlertSnackBar(this,getResources().getString(R.string.toast_try_again),coordinatorLayout);

    }

    /**
     * Every non-202 result of SendDataToServer passes through here, so the dialog is cancelled
     * before each message.
     */
    private void showSnackBar(String message){
        AppUtility.cancelAlertDialog(progressDialog);
        appUtility.showAlertSnackBar(this,message,coordinatorLayout);
    }
}
