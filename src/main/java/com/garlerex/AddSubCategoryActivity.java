/*
 * Adds a new sub-category under the category held in Services_Admin.service_user_id, then opens
 * Record_Activity for it. onClickSubmit first checks the typed name against
 * SubCatagory_list.serviceNameList without regard to case. A known name skips the server and goes
 * straight to Record_Activity with the matching id from serviceIdList. Otherwise HttpAsyncTask1
 * posts a JSON body on a background thread and reads the reply as a number, which picks the
 * success, duplicate or permission message on the UI thread. The activity finishes itself in
 * onPause, and cancel or back start SubCatagory_list anew.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AddSubCategoryActivity extends Activity {

	private EditText edtAddCat;

	/**
	 * Numeric form of the server reply, shared between the background thread and the UI Runnable
	 * that reads it.
	 */
	private int serviceNum;

	Tracker trackerr;

	/**
	 * Raw reply text, stored as the new sub-category's id once the add succeeds.
	 */
	private String serviceID;
	private int catagoryId;
	private TextView top_text;
	InternetConnection conn;
	AppUtility appUtility;
	CoordinatorLayout coordinatorLayout;
	/**
	 * True until onClickSubmit finds a matching name; false sends a submit to the existing entry
	 * instead of the server.
	 */
	private boolean isCategoryMatch=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_subcategory);
		top_text=(TextView)findViewById(R.id.formultiactivities);
		top_text.setText(getResources().getString(R.string.add_sub_cat_screen_name));
		conn= new InternetConnection(getApplicationContext());
		appUtility= new AppUtility();
		coordinatorLayout=(CoordinatorLayout)findViewById(R.id.coordinatorLayout);
		MyApplication application = (MyApplication)getApplication();
		trackerr=application.getTracker(MyApplication.TrackerName.APP_TRACKER);
		edtAddCat = (EditText) findViewById(R.id.textView_addSubCategory);
	}


	public void onClickSubmit(View v) {
		try {
			if(edtAddCat.getText().toString().trim().length()>0) {

						if(conn.haveNetworkConnection()) {

							// The input is trimmed and both sides are lowercased, so " electric "
							// matches "Electric". If several names match, the last index wins.
							for(int i=0;i<SubCatagory_list.serviceNameList.size();i++){
								if(SubCatagory_list.serviceNameList.get(i).toLowerCase().equals(edtAddCat.getText().toString().trim().toLowerCase())) {
									catagoryId = i;
									isCategoryMatch=false;
								}
							}
							if(isCategoryMatch) {
								new HttpAsyncTask1().execute(AppUtility.webServiceUrl + "/api/ServicesCategories");
							}
							else {
								appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_subcategory_already_exist), coordinatorLayout);
								// serviceIdList is read at the same index as serviceNameList, so
								// both lists must stay in the same order.
								Services_Admin.service_user_id = SubCatagory_list.serviceIdList.get(catagoryId);
								Services_Admin.service_user = edtAddCat.getText().toString().trim();
								Intent in = new Intent(getApplicationContext(), Record_Activity.class);
								in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(in);
								overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
							}

					}
					else {
						appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
					}
				}
				else {
					appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_required_field_not_empty), coordinatorLayout);
				}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}


	private class HttpAsyncTask1 extends AsyncTask<String, Void, String> {
		ProgressDialog progress;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if(conn.haveNetworkConnection()){
				progress = ProgressDialog.show(AddSubCategoryActivity.this, getString(R.string.please_wait),getString(R.string.saving_data), true);
			}
		}
		@Override
		protected String doInBackground(String... urls) {
			return invokeWS1(urls[0]);
		}

		// dismisses the progress dialog once the request is done
		@Override
		protected void onPostExecute(String result)
		{
			// Only a showing dialog is dismissed, because the dialog is not created when the
			// connection was missing at the start. Dismissing after its window is gone throws
			// IllegalArgumentException, which is caught here.
			if (progress != null && progress.isShowing()) {
				try {
					progress.dismiss();
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Posts the new name as JSON and turns the reply into the UI outcome. The returned string
		 * is the raw reply, or "0" when nothing was read.
		 */
		public String invokeWS1(String url) {       String result = "0";

			DefaultHttpClient client = null;
			try {
				if(conn.haveNetworkConnection()) {
					new DefaultHttpClient();

					// make POST request to the given URL
					HttpPost httpPost = new HttpPost(url);
					HttpParams httpParameters = new BasicHttpParams();

					// Connect and read timeouts are both 15 000 ms.
					int timeoutConnection = 15000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

					int timeoutSocket = 15000;
					HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);
					client = new DefaultHttpClient(httpParameters);

					JSONObject json = new JSONObject();
					// The body carries ServiceId fixed at "0", the trimmed name, the parent
					// CategoryId from Services_Admin, and the current user as AddedBy.
					json.accumulate("ServiceId", "0");
					json.accumulate("ServiceName", edtAddCat.getText().toString().trim());
					json.accumulate("CategoryId", Services_Admin.service_user_id);
					json.accumulate("AddedBy", AppUtility.userid);
					String json_str = json.toString();
					StringEntity se = new StringEntity(json_str, "UTF-8");
					httpPost.setEntity(se);

					// set some headers to inform server about the type of the content
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

					// execute POST request to the given URL
					HttpResponse httpResponse = client.execute(httpPost);
					// receive response as inputStream
					InputStream inputStream = httpResponse.getEntity().getContent();
					final int statusCode = httpResponse.getStatusLine().getStatusCode();
					// convert inputstream to string
					if (inputStream != null) {
						result = convertInputStreamToString(inputStream);
					}
					else {
						result = "Did not work!";
					}
					serviceID = result;
					// The reply must be a plain integer. For example, "57" gives 57 and takes the
					// success branch, while text such as "Did not work!" makes parseInt throw and
					// ends in the catch below.
					serviceNum = Integer.parseInt(result);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A positive value is the new id. -403 and -400 select their alerts,
							// and any other value, such as 0, shows nothing.
							if (serviceNum > 0) {
								appUtility.showInfoSnackBar(AddSubCategoryActivity.this, getResources().getString(R.string.subcategory_added_successfully), coordinatorLayout);
								Services_Admin.service_user_id = serviceID;
								Services_Admin.service_user = edtAddCat.getText().toString().trim();
								Intent in = new Intent(getApplicationContext(), Record_Activity.class);
								in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(in);
								overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);

							}
							else if (serviceNum == -403){
								appUtility.showAlertSnackBar(AddSubCategoryActivity.this, getResources().getString(R.string.subcategory_already_exist_), coordinatorLayout);
							}
							else if (serviceNum == -400){
								appUtility.showAlertSnackBar(AddSubCategoryActivity.this, getResources().getString(R.string.toast_you_dont_have_a_permission_ontact_to_your_adminstrator), coordinatorLayout);
							}
						}
					});

				}
				else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							appUtility.showAlertSnackBar(AddSubCategoryActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
						}
					});
				}
			} catch (Exception ex) {
				Log.d("InputStream", String.valueOf(ex.getLocalizedMessage()));
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
									appUtility.showAlertSnackBar(AddSubCategoryActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
							}
						});
				} finally {
					// Once the client has been built, it is shut down on every path, errors
					// included.
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
				}

			return result;
		}
	}

	/**
	 * Joins lines without separators, so "12\n" yields "12". A read error keeps the text read so
	 * far, and closing the stream is attempted either way.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException{
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String line = "", result = "";
		try {
			while ((line = bufferedReader.readLine()) != null)
				result += line;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			inputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Opens SubCatagory_list without finishing here; onPause then finishes this activity.
	 */
	public void onClickCancel(View v)
	{
		try{
			Intent intent=new Intent();
			intent.setClass(this, SubCatagory_list.class);
			startActivity(intent);
		}
		catch(Exception ex)
		{

		}
	}

	/**
	 * The superclass finishes this activity, then SubCatagory_list is started anew; exceptions are
	 * ignored.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		try{
			Intent intent=new Intent();
			intent.setClass(this, SubCatagory_list.class);
			startActivity(intent);
		}
		catch(Exception ex)
		{

		}
	}

	public void onClickBackArrow(View v)
	{
		onBackPressed();
	}

	/**
	 * Because this screen finishes on every pause, leaving it in any way, for example to
	 * Record_Activity, removes it from the back stack.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

	/**
	 * Sends a screen-view hit to the app tracker with the screen name prefixed by "Name : ".
	 */
	private void sendScreenImageName() {
		String name = "Add Sub Category";

		Log.i("ActionBarActivity", "Setting screen name: " + name);
		trackerr.setScreenName("Name : " + name);
		trackerr.send(new HitBuilders.ScreenViewBuilder().build());

	}
}
