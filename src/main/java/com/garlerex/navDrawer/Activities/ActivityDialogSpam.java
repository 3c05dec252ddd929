/*
 * Dialog-style screen where the current user reports an order as spam. The caller passes OrderId
 * and consumerId as extras, and the radio buttons set spamType from 1 to 4. Send builds a JSON
 * body in parseToJSON, and ReportSpamTask posts it through PostGenericRequest to
 * Connections.REPORT_SPAM_URL. A 200 reply returns RESULT_OK and sets two AppUtility flags; Cancel
 * returns RESULT_CANCELED.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.navDrawer.Services.PostGenericRequest;
import com.garlerex.util.Connections;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDialogSpam extends AppCompatActivity implements View.OnClickListener {

    /**
     * Must match the radio button checked in onCreate, since that check happens before the
     * listener is attached and so does not update this field.
     */
    private int spamType = 1;
    private String OrderId;
    private String consumerId;
    RadioGroup radioGroup;
    EditText editTextDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spam_dialog_activity);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroupSpam);
        radioGroup.check(R.id.btnRadioIrrelevant);
        editTextDescription = (EditText) findViewById(R.id.editTextDescription);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.btnRadioIrrelevant:
                        spamType = 1;
                        break;
                    case R.id.btnRadioAbusive:
                        spamType = 2;
                        break;
                    case R.id.btnRadioEmpty:
                        spamType = 3;
                        break;
                    case R.id.btnRadioOther:
                        spamType = 4;
                        break;
                }
            }
        });

        // Both ids are read as strings and parsed to integers in parseToJSON.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            OrderId = extra.getString("OrderId");
            consumerId = extra.getString("consumerId");
        }

        findViewById(R.id.btnSendOrder).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendOrder:
                parseToJSON();
                break;
            case R.id.btnCancel:
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
        }
    }

    public void parseToJSON() {
        String description = editTextDescription.getText().toString();
        JSONObject post_dict = new JSONObject();
        try {
            // The current user's id is sent as SupplierId alongside the order and consumer ids
            // taken from the extras.
            post_dict.put("OrderId", Integer.parseInt(OrderId));
            post_dict.put("ConsumerId", Integer.parseInt(consumerId));
            post_dict.put("SupplierId", Integer.parseInt(AppUtility.userid));
            post_dict.put("SpamTypeId", spamType);
            // An empty description is sent as "N/A"; text containing only spaces is not empty and
            // is sent as typed.
            if (description.equals("")) {
                post_dict.put("SpamDesc", "N/A");
            } else {
                post_dict.put("SpamDesc", editTextDescription.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (post_dict.length() > 0) {
            new ReportSpamTask().execute(String.valueOf(post_dict));
        }
    }

    private class ReportSpamTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        /**
         * Kept as a field so onPostExecute can read its HTTP_RESPONSE_CODE after callWithData has
         * run on it.
         */
        PostGenericRequest postRequest = new PostGenericRequest();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActivityDialogSpam.this);
            AppUtility.showAlertDialog(progressDialog, ActivityDialogSpam.this, "Please wait...", "");
        }

        @Override
        protected String doInBackground(String... params) {
            return postRequest.callWithData(params[0], Connections.REPORT_SPAM_URL);
        }

        @Override
        protected void onPostExecute(String result) {
            // Only status 200 counts as success, and the response body is not read; on any other
            // code the screen stays open so the user can retry.
            if (postRequest.HTTP_RESPONSE_CODE == 200) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                AppUtility.isReportedSpam = true;
                AppUtility.shouldShowSpamDialog = true;
                finish();
            } else {
                Toast.makeText(ActivityDialogSpam.this, "Please try again", Toast.LENGTH_SHORT).show();
            }
            // The progress dialog is dismissed on both paths, after finish() on success.
            AppUtility.cancelAlertDialog(progressDialog);
        }
    }
}
