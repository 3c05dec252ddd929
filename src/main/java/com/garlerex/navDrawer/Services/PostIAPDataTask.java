/*
 * Runs in the background to post a completed in-app purchase record to a server, then handles the
 * reply on the UI thread. doInBackground serializes the Purchase fields and user identity into
 * JSON, sends it, and stores the HTTP status in statusCode. onPostExecute then reads that field
 * with the body to update ActivityIAP's static balance view, show a snackbar, consume the item and
 * close the progress dialog. All UI work goes through static members of ActivityIAP, so that
 * activity's dialog, layout and helper must exist when the task finishes.
 */
package com.garlerex.navDrawer.Services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.app.billing.utils.Purchase;
import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.PurchaseTotalModel;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityIAP;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PostIAPDataTask extends AsyncTask<String, Void, String> {

    private Context mContext;
    Purchase item;
    InternetConnection conn;

    /**
     * Stays 0 when there is no network or the request throws, because it is written only after a
     * response arrives.
     */
    private int statusCode = 0;

    /**
     * The connection checker is built from the application context, not the passed context.
     */
    public PostIAPDataTask(Context context, Purchase item) {
        this.mContext = context;
        this.item = item;

        conn = new InternetConnection(mContext.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... urls) {


        // Only the first URL passed to execute is used.
        return postPurchasedRecordToServerService(urls[0]);
    }

    @Override
    protected void onPostExecute(String result) {

        // The result is never null; the posting method returns "0" when offline or on an
        // exception, "Did not work!" for an empty entity, or the response body.
        if (!result.equals("null"))
        {
            try {

                // Parsing happens first, so a non-JSON result such as "0" goes straight to the
                // JSONException handler, which only dismisses the dialog and shows no message.
                JSONObject obj = new JSONObject(result);

                // 202 means the purchase was credited; the new balance comes from statusString via
                // the Gson model and is shown with two decimals.
                if(statusCode == 202)
                {

                    Gson gSON = new Gson();
                    PurchaseTotalModel model = gSON.fromJson(result, PurchaseTotalModel.class);

                            ActivityIAP.myBalance.setText(AppUtility.convertToTwoDecimal(model.getStatusString()));

                            // The flag selects which success message appears and is reset so the
                            // next purchase shows the standard message unless it is set again.
                            if(ActivityIAP.isCreditReceived)
                            {
                                ActivityIAP.isCreditReceived = false;
                                ActivityIAP.appUtility.showInfoSnackBar(mContext,mContext.getResources().getString(R.string.credit_purchased), ActivityIAP.coordinatorLayout);

                            }else
                            {
                                ActivityIAP.appUtility.showInfoSnackBar(mContext,mContext.getResources().getString(R.string.purchased_success), ActivityIAP.coordinatorLayout);

                            }

                            // The item is consumed only after the balance and message are updated.
                            ActivityIAP.consumeItem();


                    if(ActivityIAP.progressDialog.isShowing())
                    {
                        if(ActivityIAP.progressDialog != null)
                        ActivityIAP.progressDialog.dismiss();
                    }

                }else if(statusCode == 400)
                {

                    // For 400, 406, 401, 503 and 203 the server's own statusString is shown as is.
                    ActivityIAP.appUtility.showInfoSnackBar(mContext,obj.getString("statusString"), ActivityIAP.coordinatorLayout);

                } else if(statusCode == 406)
                {

                    ActivityIAP.appUtility.showInfoSnackBar(mContext,obj.getString("statusString"), ActivityIAP.coordinatorLayout);
                }
                else if(statusCode == 401)
                {
                    ActivityIAP.appUtility.showInfoSnackBar(mContext,obj.getString("statusString"), ActivityIAP.coordinatorLayout);

                } else if(statusCode == 503)
                {
                    ActivityIAP.appUtility.showInfoSnackBar(mContext,obj.getString("statusString"), ActivityIAP.coordinatorLayout);

                }else if(statusCode == 403)
                {
                    // 403 shows a generic retry message rather than the server text.
                    ActivityIAP.appUtility.showInfoSnackBar(mContext,mContext.getResources().getString(R.string.toast_try_again), ActivityIAP.coordinatorLayout);

                } else if(statusCode == 203)
                {
                    ActivityIAP.appUtility.showInfoSnackBar(mContext,obj.getString("statusString"), ActivityIAP.coordinatorLayout);

                } else if(statusCode == 200)
                {
                    // Two statusString values are handled for 200: "Already Processed" consumes
                    // the item without a message, and "Already Consumed" shows a message without
                    // consuming; any other text does nothing here.
                    if(obj.getString("statusString").equals("Already Processed")) {
                        ActivityIAP.consumeItem();
                        if(ActivityIAP.progressDialog.isShowing())
                        {
                            ActivityIAP.progressDialog.dismiss();
                        }

                    }else if(obj.getString("statusString").equals("Already Consumed"))
                    {
                        if(ActivityIAP.progressDialog.isShowing())
                        {
                            if(ActivityIAP.progressDialog != null)
                            ActivityIAP.progressDialog.dismiss();
                        }

                        ActivityIAP.appUtility.showInfoSnackBar(mContext,mContext.getResources().getString(R.string.product_already_consumed), ActivityIAP.coordinatorLayout);
                    }

                }
                else
                {

                    // Any status without its own branch, such as 500, is reported as a failed
                    // purchase.
                    if(ActivityIAP.progressDialog.isShowing() && ActivityIAP.progressDialog != null)
                    {

                        ActivityIAP.progressDialog.dismiss();
                    }
                    ActivityIAP.appUtility.showInfoSnackBar(mContext,mContext.getResources().getString(R.string.purchased_failed), ActivityIAP.coordinatorLayout);

                }

            } catch (JSONException e) {

                if(ActivityIAP.progressDialog != null)
                {
                    ActivityIAP.progressDialog.dismiss();
                }
            }

            // Runs after every branch, including the JSON error path, so the dialog is closed
            // whatever the status.
            if(ActivityIAP.progressDialog != null)
               ActivityIAP.progressDialog.dismiss();
        } else
        {
            // Reached only when the result text is exactly "null".
            ActivityIAP.appUtility.showInfoSnackBar(mContext,mContext.getResources().getString(R.string.no_services_found), ActivityIAP.coordinatorLayout);
            if(ActivityIAP.progressDialog != null)
            {
                ActivityIAP.progressDialog.dismiss();
            }


        }


    }



    /**
     * Builds the purchase JSON, posts it with the auth token, stores the status code and returns
     * the body as a string.
     */
    public String postPurchasedRecordToServerService(String url)
    {

        InputStream inputStream = null;
        // This default is returned when the device is offline or any step throws.
        String result = "0";
        try {
            if(conn.haveNetworkConnection()) {
                // Create new HTTP Client
                HttpClient httpclient = new DefaultHttpClient();
                // Set the url on which you wish to post your data
                HttpPost httpPost = new HttpPost(url);

                HttpParams httpParameters = new BasicHttpParams();

                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        AppUtility.socketTimeout);
                HttpConnectionParams.setSoTimeout(httpParameters,
                        AppUtility.socketTimeout);

                // accumulate on a fresh object stores one value per key, so here it acts like put.
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("userid", AppUtility.userid);
                jsonObject.accumulate("username",  AppUtility.emailET);
                jsonObject.accumulate("orderId", item.getOrderId());
                jsonObject.accumulate("packagename", item.getPackageName());
                jsonObject.accumulate("productId", item.getSku());
                jsonObject.accumulate("purchaseTime", item.getPurchaseTime());
                jsonObject.accumulate("purchaseState", item.getPurchaseState());
                jsonObject.accumulate("developerpayload", item.getDeveloperPayload());
                jsonObject.accumulate("purchasetoken", item.getToken());
                jsonObject.accumulate("datasignature", item.getSignature());


                String json = jsonObject.toString();
                StringEntity se = new StringEntity(json);
                httpPost.setEntity(se);

                httpPost.setHeader("Auth-Token",AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                 httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                HttpResponse httpResponse = httpclient.execute(httpPost);

                // Get hold of the response entity (-> the data):
                HttpEntity entity = httpResponse.getEntity();

                inputStream = entity.getContent();
                // Written here on the worker thread and read later in onPostExecute.
                statusCode = httpResponse.getStatusLine().getStatusCode();

                if (inputStream != null)// Read response to string
                    result = AppUtility.convertInputStreamToString(inputStream);
                else
                    result = "Did not work!";

            }else {
                ActivityIAP.appUtility.showInfoSnackBar(mContext,mContext.getResources().getString(R.string.toast_no_internet_connection), ActivityIAP.coordinatorLayout);

            }
        }

        catch (Exception e)
        {
            // Any exception, including network and JSON errors, leaves result at its last value,
            // which is "0" unless the body was already read.
            Log.d("InputStream", e.getLocalizedMessage());
            e.printStackTrace();
        }
        return result;
    }
}
