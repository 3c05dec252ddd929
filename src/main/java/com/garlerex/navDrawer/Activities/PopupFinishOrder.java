/*
 * Dialog-style screen where the supplier marks an order finished. The order id, consumer id,
 * consumer name and service name come from the launching intent. The current user from AppUtility
 * fills the supplier fields. The finish button posts a JSON body with IsFinished true to the same
 * endpoint the confirm popup uses. On HTTP 200 the screen returns RESULT_OK and closes. Back
 * presses and outside touches are ignored.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.navDrawer.Services.PostGenericRequest;
import com.garlerex.util.Connections;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupFinishOrder extends AppCompatActivity {
    private String orderId;
    private String consumerId;
    private String consumerName;
    int orderstatustypeid;
    private String serviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_finish_order);
        Bundle extra = getIntent().getExtras();
        // The key "consumerId" starts with a lowercase c, while "OrderId" is capitalised; callers
        // must use these exact keys.
        if (extra != null) {
            orderId = extra.getString("OrderId");
            consumerId = extra.getString("consumerId");
            consumerName = extra.getString("consumerName");
            serviceName = extra.getString("serviceName");
            orderstatustypeid = extra.getInt("orderstatustypeid");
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

        setFinishOnTouchOutside(false);
    }

    /**
     * The roles are the reverse of PopupConfirmOrder: the consumer comes from the intent and the
     * supplier is the signed-in user.
     */
    public void parseToJSON() {
        JSONObject post_dict = new JSONObject();

        try {

            post_dict.put("OrderId", Integer.parseInt(orderId));
            // The consumer id must be a numeric string; for example "17" becomes 17 in the body.
            post_dict.put("ConsumerId", Integer.parseInt(consumerId));
            post_dict.put("ConsumerName", (consumerName));
            post_dict.put("SupplierName", AppUtility.first_name);
            post_dict.put("ServiceName", serviceName);
            post_dict.put("SupplierId", Integer.parseInt(AppUtility.userid));
            // IsFinished true separates this request from the confirmation that posts false to
            // CONFIRM_FINISH_URL.
            post_dict.put("IsFinished", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty object is possible only when the first put fails, and then nothing is sent.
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
            progressDialog = new ProgressDialog(PopupFinishOrder.this);
            AppUtility.showAlertDialog(progressDialog, PopupFinishOrder.this, "Please wait...", "");

        }

        @Override
        protected String doInBackground(String... params) {
            String httpResponse =
                    postRequest.callWithData(params[0], Connections.CONFIRM_FINISH_URL);
            return httpResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            // Reads the status code left in PostGenericRequest's static field by the call just
            // made in doInBackground.
            if (PostGenericRequest.HTTP_RESPONSE_CODE == 200) {
                AppUtility.isReportedSpam = true;
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else
                Toast.makeText(PopupFinishOrder.this, "Please try again", Toast.LENGTH_SHORT).show();
            AppUtility.cancelAlertDialog(progressDialog);
        }
    }

    /**
     * Empty on purpose, so the back key does not close the popup.
     */
    @Override
    public void onBackPressed() {
    }
}
