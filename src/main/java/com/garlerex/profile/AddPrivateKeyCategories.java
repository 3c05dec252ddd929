/*
 * Lets the user enter a private key for one service and posts it to the PostPrivateKey endpoint.
 * onCreate reads the "serviceID" extra. onClickSubmit checks the trimmed key and connectivity,
 * then starts HttpAsyncTask, whose doInBackground runs invokeWS on a worker thread. invokeWS
 * stores the HTTP status in the statusCode field, and onPostExecute reads that field on the UI
 * thread to either open ViewTrustKeysActivity or show an invalid-key message. Cancel, the back
 * arrow and the system back key all go through onBackPressed, which clears
 * AppUtility.notComingFromAddKey and closes the screen.
 */
package com.garlerex.profile;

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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AddPrivateKeyCategories extends Activity {
	
	AppUtility appUtility;
	CoordinatorLayout coordinatorLayout;
	private TextView top_text;
	
	/**
	 * Holds the trimmed key from the last submit that had a non-empty entry; it starts as the
	 * empty string.
	 */
	private String privateKey = "";
	/**
	 * Comes from the launching intent and is put into the request query unencoded; it stays null
	 * when the extra is absent.
	 */
	private String serviceID;
	private int catagoryId, serviceNum;	
	private EditText edtPriKey;
	InternetConnection conn;
	/**
	 * Written by invokeWS on the worker thread only when a response arrives, and read by
	 * onPostExecute on the UI thread; 200 is the only value treated as success.
	 */
	int statusCode = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		conn = new InternetConnection(getApplicationContext()); 		
		setContentView(R.layout.add_privatekey_categories);
		
		appUtility = new AppUtility();
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		
		top_text = (TextView)findViewById(R.id.formultiactivities);
		top_text.setText("Add Seller");
					
		Tracker t = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.send( new HitBuilders.EventBuilder()
	           .setCategory("Category : Activity")
	           .setAction("Action : onCreate")
	           .setLabel("Label : AddPrivateKeyCategories, ActionBarActivity, onCreate")
	           .build());
		
		edtPriKey =(EditText)findViewById(R.id.txtaddPrivateKey);	
		
		Intent intent = getIntent();
		try {
			// A failure reading the extra is printed and serviceID keeps its previous value, which
			// is null on first creation.
			serviceID = intent.getStringExtra("serviceID");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onClickSubmit(View view) {
		try {
			// Whitespace-only input such as "   " trims to length 0 and shows the
			// enter_trust_key_string message instead of sending anything.
			if(edtPriKey.getText().toString().trim().length() > 0) {
				privateKey = edtPriKey.getText().toString().trim();
				
				if(conn.haveNetworkConnection()) {
					// A key equal to AppUtility.emailET is rejected with the supplier-provided-key
					// message and nothing is sent.
					if(!privateKey.equals(AppUtility.emailET)) {
						// The key is URL-encoded as UTF-8, so "a b&c" becomes "a+b%26c" and cannot
						// split the query string; saveKey is always 1. All data travels in the
						// query, and the POST has no body.
						new HttpAsyncTask().execute(AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId="+AppUtility.userid+"&serviceId="+serviceID+"&privateKey="+URLEncoder.encode(privateKey, "UTF-8")+"&saveKey="+1+"");
					} else {
						appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_enter_your_supplier_provided_private_key), coordinatorLayout);
					}
				} else {
					appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
				}				
			} else {
				appUtility.showAlertSnackBar(this, getResources().getString(R.string.enter_trust_key_string), coordinatorLayout);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}			
	
	/**
	 * Posts the private key to the given url and stores the response status code.
	 * @param url               --> url
	 * @return trustInfoResult           --> result
	 */
	public String invokeWS(String url) {
		// onPostExecute decides the outcome from the statusCode field, not from this returned
		// string.
		String trustInfoResult = "0";
		try {
			if(conn.haveNetworkConnection()) {
				HttpPost httpPost = new HttpPost(url);
				HttpParams httpParameters = new BasicHttpParams();
				// The same AppUtility.socketTimeout limits both connecting and waiting for data; a
				// timeout throws into the catch below and shows the no-internet message.
				HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
				HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);
				
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				
				httpPost.setHeader("Auth-Token", AppUtility.token_cell);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
				
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// The response body is closed unread because only the status code is used.
				httpResponse.getEntity().getContent().close();
				
				statusCode = httpResponse.getStatusLine().getStatusCode();
				httpClient.getConnectionManager().shutdown();
				
			} else {
				// invokeWS runs on the AsyncTask worker thread, so the snackbar must be posted to
				// the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						appUtility.showAlertSnackBar(AddPrivateKeyCategories.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
					}
				});
			}
		} catch (Exception e){
			Log.d("InputStream", e.getLocalizedMessage());
			runOnUiThread(new Runnable() {
				public void run() {
					appUtility.showAlertSnackBar(AddPrivateKeyCategories.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
				}
			});
		}
		return trustInfoResult;
	}
		
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created only when a connection is available, matching the check made
			// in onClickSubmit just before the task starts.
			if (conn.haveNetworkConnection()) {
				progress = new ProgressDialog(AddPrivateKeyCategories.this);
				progress.setMessage("Searching...");
				progress.setCanceledOnTouchOutside(false);
				progress.show();
			}
		}

		@Override
		protected String doInBackground(String... urls) {
			return invokeWS(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if(statusCode == 200) {
				// Both flags are set before ViewTrustKeysActivity starts, so they are already in
				// place when that screen opens.
				AppUtility.addedKeySuccess = true;
				AppUtility.notComingFromAddKey = true;
				Intent intent = new Intent(AddPrivateKeyCategories.this,ViewTrustKeysActivity.class);
				startActivity(intent);
				
				// Finishes the ViewTrustKeysActivity instance held in the static viewTrustActivity
				// field after the new instance has been launched; startActivity only queues the
				// launch, so the new screen still opens.
				ViewTrustKeysActivity.viewTrustActivity.finish();
				
				finish();
			} else {
				appUtility.showAlertSnackBar(AddPrivateKeyCategories.this, getResources().getString(R.string.toast_invalid_private_key), coordinatorLayout);
			}
			progress.dismiss();
		}
	}

	
	public void onClickCancel(View view) {
		try {
			onBackPressed();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {			
			// onClickCancel and onClickBackArrow both route here, so every exit other than a
			// successful submit resets this flag to false, while the success path sets it to true.
			AppUtility.notComingFromAddKey = false;
			finish();
		} catch (Exception e) {
		}
	}
	
	/**
     * On clicking back button, This method will be called
     * @param view object
     */
    public void onClickBackArrow(View view) {
        onBackPressed();
    }
}
