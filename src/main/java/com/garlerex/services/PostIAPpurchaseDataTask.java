/*
 * Posts one Google Play purchase record as JSON to a server and then updates the purchase screen
 * from the reply. doInBackground calls postPurchasedRecordToServerService with the first URL
 * passed to execute(). That method stores the HTTP status in the statusCode field, which
 * onPostExecute then reads on the UI thread to pick a branch. The branches update the static
 * balance text, snackbars, progress dialog and consumeItem() of DummyInAppPurchase, so those
 * statics must be set up before the task runs.
 */
package com.garlerex.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.app.billing.utils.Purchase;
import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.DummyInAppPurchase;
import com.garlerex.InternetConnection;
import com.garlerex.PurchaseTotalModel;
import com.garlerex.R;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PostIAPpurchaseDataTask extends AsyncTask<String, Void, String>
{

	
	private Context mContext;
	/**
	 * Stays 0 when there is no network or the request throws.
	 */
	private int statusCode=0;
	InternetConnection conn;
	Purchase item;

	/**
	 * The connectivity checker is built from the application context, not the passed context.
	 */
	public PostIAPpurchaseDataTask(Context context, Purchase item1)
	{
		mContext=context;
		item=item1;
		conn = new InternetConnection(mContext.getApplicationContext()); 
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... urls) {
		return postPurchasedRecordToServerService(urls[0]);
	}
	// onPostExecute displays the results of the AsyncTask.
	@Override
	protected void onPostExecute(String result) 
	{

		// When there is no network or the request throws, the result is "0"; that is not a JSON
		// object, so the JSONObject constructor throws and the catch dismisses the dialog.
		if(!result.equals("null"))
		{
			JSONObject obj = null;
		
			try {

				obj = new JSONObject(result);

				// 202 is the success case: Gson maps the reply into PurchaseTotalModel, whose
				// statusString carries the new balance shown with two decimals.
				if (statusCode == 202) {

					Gson gSON = new Gson();
					PurchaseTotalModel model = gSON.fromJson(result, PurchaseTotalModel.class);



					DummyInAppPurchase.myBalance.setText(AppUtility.convertToTwoDecimal(model.getStatusString()));

					// The flag picks the credit message over the default one and is cleared, so
					// the next purchase shows the default message unless it is set again.
					if(DummyInAppPurchase.isCreditReceived)
					{
						DummyInAppPurchase.isCreditReceived=false;
						DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, mContext.getResources().getString(R.string.credit_purchased), DummyInAppPurchase.coordinatorLayout);
					}
					else{
						DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, mContext.getResources().getString(R.string.purchased_success), DummyInAppPurchase.coordinatorLayout);
					}

					// The item is consumed only after the server has accepted the record, so a
					// failed post leaves it owned and it can be sent again.
					DummyInAppPurchase.consumeItem();

					if(DummyInAppPurchase.progressDialog.isShowing() && DummyInAppPurchase.progressDialog != null)
						DummyInAppPurchase.progressDialog.dismiss();



				}
				else if(statusCode==400)
				{
					// For 400, 406, 401, 503 and 203 the server's statusString text is shown
					// as-is; getString throws JSONException if the key is absent, which the catch
					// handles.
					DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, obj.getString("statusString"), DummyInAppPurchase.coordinatorLayout);
				}
				else if(statusCode==406)
				{

					DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, obj.getString("statusString"), DummyInAppPurchase.coordinatorLayout);
				}

				else if(statusCode==401)
				{

					DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, obj.getString("statusString"), DummyInAppPurchase.coordinatorLayout);


				}
				else if(statusCode==503)
				{
					DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, obj.getString("statusString"), DummyInAppPurchase.coordinatorLayout);
				}
				else if(statusCode==403)
				{

					DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, mContext.getResources().getString(R.string.toast_try_again), DummyInAppPurchase.coordinatorLayout);
				}
				else if(statusCode==203)
				{
					DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, obj.getString("statusString"), DummyInAppPurchase.coordinatorLayout);

				}
				//purchase data Already Processed
				else if(statusCode==200) {

					// A 200 with "Already Processed" still consumes the item, because the server
					// already holds the record. Any other statusString on 200 only reaches the
					// dismissal after the try block.
					if (obj.getString("statusString").equals("Already Processed"))
					{
						DummyInAppPurchase.consumeItem();

						if(DummyInAppPurchase.progressDialog.isShowing())
							DummyInAppPurchase.progressDialog.dismiss();

					}
					else if (obj.getString("statusString").equals("Already Consumed"))
					{
						if(DummyInAppPurchase.progressDialog.isShowing() && DummyInAppPurchase.progressDialog != null)
							DummyInAppPurchase.progressDialog.dismiss();
						DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, mContext.getResources().getString(R.string.product_already_consumed), DummyInAppPurchase.coordinatorLayout);
					}

				}

				else
				{
					if(DummyInAppPurchase.progressDialog.isShowing() && DummyInAppPurchase.progressDialog != null)
						DummyInAppPurchase.progressDialog.dismiss();

					DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, mContext.getResources().getString(R.string.purchased_failed), DummyInAppPurchase.coordinatorLayout);
				}

			} 

			catch (JSONException e) {
				if(DummyInAppPurchase.progressDialog != null)
					DummyInAppPurchase.progressDialog.dismiss();
			}

			// Runs after every branch and after the catch, so the dialog is dismissed whatever
			// status came back.
			if(DummyInAppPurchase.progressDialog != null)
				DummyInAppPurchase.progressDialog.dismiss();

		}

		else {
			// Reached only when the result is the literal text "null".
			DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, mContext.getResources().getString(R.string.no_services_found), DummyInAppPurchase.coordinatorLayout);
			if(DummyInAppPurchase.progressDialog != null)
				DummyInAppPurchase.progressDialog.dismiss();
		}

	}


	// method to post purchased data to server.
	public String postPurchasedRecordToServerService(String url)
	{

		InputStream inputStream = null;
		// Returned unchanged when there is no network or an exception occurs before the body is
		// read.
		String result = "0";

		try {
			// 1. Check network connection
			if(conn.haveNetworkConnection()) 
			{
				// 2. create HttpClient
				HttpClient httpclient = new DefaultHttpClient();

				// 3. make POST request to the given URL
				HttpPost httpPost = new HttpPost(url);

				// The timeouts are set on the client's own parameters before execute(), for both
				// connecting and reading.
				HttpParams httpParameters = httpclient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,AppUtility.socketTimeout);
				HttpConnectionParams.setSoTimeout(httpParameters,AppUtility.socketTimeout);

				JSONObject jsonObject=new JSONObject();
				// On a new object accumulate() behaves like put(), because each key is added once.
				jsonObject.accumulate("userid", AppUtility.userid);
				jsonObject.accumulate("username", AppUtility.emailET);
				
				
				jsonObject.accumulate("orderId", item.getOrderId());
				jsonObject.accumulate("packagename", item.getPackageName());
				jsonObject.accumulate("productId", item.getSku());
				jsonObject.accumulate("purchaseTime", item.getPurchaseTime());
				jsonObject.accumulate("purchaseState", item.getPurchaseState());
				jsonObject.accumulate("developerpayload", item.getDeveloperPayload());
				jsonObject.accumulate("purchasetoken", item.getToken());
				jsonObject.accumulate("datasignature", item.getSignature());
				

				// 5. convert JSONObject to JSON to String
				String json = jsonObject.toString();

				// 6. set json to StringEntity
				StringEntity se = new StringEntity(json);

				// 7. set httpPost Entity
				httpPost.setEntity(se);

				// 8. Set some headers to inform server about the type of the content   
				httpPost.setHeader("Auth-Token", AppUtility.token_cell);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

				// 9. Execute POST request to the given URL
				HttpResponse httpResponse = httpclient.execute(httpPost);

				// 10. receive response as inputStream
				inputStream = httpResponse.getEntity().getContent();

				// The status is read before the body; the body is turned into text by
				// AppUtility.convertInputStreamToString.
				statusCode=httpResponse.getStatusLine().getStatusCode();
				// 11. convert inputstream to string
				if(inputStream != null)
					result = AppUtility.convertInputStreamToString(inputStream);
				else
					result = "Did not work!";
			}
			else {
				// No request is made on this path, so the result stays "0" and statusCode stays 0.
				DummyInAppPurchase.appUtility.showInfoSnackBar(mContext, mContext.getResources().getString(R.string.toast_no_internet_connection), DummyInAppPurchase.coordinatorLayout);
			}
		} 

		catch (Exception e)
		{
			Log.d("InputStream", e.getLocalizedMessage());
			e.printStackTrace();
		}

		return result;
	}
}
