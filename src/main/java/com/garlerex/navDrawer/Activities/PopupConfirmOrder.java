/*
 * Dialog-style screen where the consumer confirms an order. The order id, supplier id, supplier
 * name and service name come from the launching intent. The current user from AppUtility fills the
 * consumer fields. Pressing the finish button builds a JSON body with IsFinished false and posts
 * it on a background task. On HTTP 200 the screen returns RESULT_OK and closes. The cancel button
 * closes the popup, and back presses and outside touches are ignored.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.navDrawer.Services.PostGenericRequest;
import com.garlerex.util.Connections;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupConfirmOrder extends AppCompatActivity {
    private String orderId;
    private String supplierId;
    private String supplierName;
    private String serviceName;
    int orderstatustypeid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_commit);

        TextView confirmPopupText = (TextView) findViewById(R.id.confirmPopupText);
        Bundle extra = getIntent().getExtras();
        // Without extras the fields stay null and the prompt text is never set; parseToJSON needs
        // numeric OrderId and SupplierId strings, or parseInt throws.
        if (extra != null) {
            orderId = extra.getString("OrderId");
            supplierId = extra.getString("SupplierId");
            supplierName = extra.getString("supplierName");
            serviceName = extra.getString("serviceName");
            orderstatustypeid = extra.getInt("orderstatustypeid");
            confirmPopupText.setText("Please confirm this order?");
        }

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnFinish = (Button) findViewById(R.id.btnFinish);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parseToJSON();
            }
        });

        // Together with the empty onBackPressed, this means only the two buttons can close the
        // popup.
        setFinishOnTouchOutside(false);
    }

    public void parseToJSON() {
        JSONObject post_dict = new JSONObject();

        try {

            // Ids are sent as JSON numbers, so a string such as "42" becomes 42 in the body.
            post_dict.put("OrderId", Integer.parseInt(orderId));
            post_dict.put("ConsumerId", Integer.parseInt(AppUtility.userid));
            post_dict.put("ConsumerName", AppUtility.first_name);
            post_dict.put("SupplierName", supplierName);
            post_dict.put("ServiceName", serviceName);
            post_dict.put("SupplierId", Integer.parseInt(supplierId));
            // IsFinished false marks a confirmation; the finish popup posts to the same URL with
            // true.
            post_dict.put("IsFinished", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the first put throws JSONException the object stays empty and nothing is sent; a
        // failure on a later put still sends the keys added before it.
        if (post_dict.length() > 0) {
            new ConfirmFinishOrderTask().execute(String.valueOf(post_dict));
        }
    }

    private class ConfirmFinishOrderTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        PostGenericRequest postRequest = new PostGenericRequest();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PopupConfirmOrder.this);
            AppUtility.showAlertDialog(progressDialog, PopupConfirmOrder.this, "Please wait...", "");

        }

        @Override
        protected String doInBackground(String... params) {
            String httpResponse =
                    postRequest.callWithData(params[0], Connections.CONFIRM_FINISH_URL);
            return httpResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            // Success is judged by the static PostGenericRequest.HTTP_RESPONSE_CODE set during
            // callWithData, not by the returned body.
            if (PostGenericRequest.HTTP_RESPONSE_CODE == 200) {
                AppUtility.isReportedSpam = true;
                Intent intent = new Intent();
                // The caller gets RESULT_OK with an empty intent; on failure no result is set and
                // the popup stays open for a retry.
                setResult(RESULT_OK, intent);
                finish();
            } else
                Toast.makeText(PopupConfirmOrder.this, "Please try again", Toast.LENGTH_SHORT).show();
            // The wait dialog is closed on both paths, including after finish() has been called.
            AppUtility.cancelAlertDialog(progressDialog);
        }
    }

    /**
     * Left empty so the back key cannot dismiss the popup while it waits for a choice.
     */
    @Override
    public void onBackPressed() {
    }
}
