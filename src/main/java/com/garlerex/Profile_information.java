/*
 * Shows the signed-in user's profile from static AppUtility fields and lists the user's services
 * grouped by category. onCreate fills the text views and hides rows based on Facebook login and
 * professional status. It then calls GetSubCategoriesList, which first shows any Volley cache
 * entry for the services URL and then requests that URL again when the network is up. Both sources
 * go through FillAdapterData, which adds headers and service rows to a ServicesListAdapter and
 * records ids, names and row kinds in three static lists. The click handlers open
 * ConfirmPasswordActivity with a "calling" extra that names the section.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile_information extends Activity{

	/**
	 * Created unshown in onCreate, and replaced by a shown dialog in GetSubCategoriesList when
	 * there is no cache entry and the network is up. The timeout runnable and both listeners
	 * dismiss it only when it is showing.
	 */
	ProgressDialog progress;
	/**
	 * A value of 1 makes the next parsed row open a section whatever currentCategory holds.
	 * FillAdapterData raises it to 2 after the first row, and the network response resets it to 1.
	 */
	int first_loop = 1;
	Button btnEdit;
	InternetConnection conn;
	private RequestQueue mRequestQueue;
	MyApplication app;
	EditText pass;
	private TextView top_text;
	ListView serviceList;
	/**
	 * Static, so these belong to the class rather than to one screen; onCreate replaces all three
	 * with empty lists. serviceIdList and serviceNameList get one entry per service, and
	 * headerList gets "head" or "detail" markers.
	 */
	static List<String> serviceIdList;
	static List<String> headerList;
	static List<String> serviceNameList;
	ServicesListAdapter headeradpter;
	TextView firsName,lastName,email,cell,address;
	/**
	 * Category id of the last parsed row; a row is grouped only with the row directly before it.
	 */
	String currentCategory = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_information);
        pass = (EditText) findViewById(R.id.pswd1);
        top_text = (TextView)findViewById(R.id.formultiactivities);
        top_text.setText("Profile Preview");
        conn = new InternetConnection(getApplicationContext());
		mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		firsName = (TextView)findViewById(R.id.firstname);
		lastName = (TextView)findViewById(R.id.textView2);
		email = (TextView)findViewById(R.id.email);
		cell = (TextView)findViewById(R.id.number);
		address = (TextView)findViewById(R.id.address);
		btnEdit = (Button)findViewById(R.id.btn_edit);
		serviceList = (ListView)findViewById(R.id.fstcatagory);
		
		// Profile values are read from AppUtility; this screen makes no request for them.
		firsName.setText(AppUtility.first_name);
		email.setText(AppUtility.emailET);
		if(!AppUtility.loginFromFacebook){
			cell.setText(AppUtility.phone_num);
		}
		else{
			cell.setVisibility(View.GONE);
		}
		address.setText(AppUtility.address);
		
		// isProfissional is a string, so any value containing "true" counts as professional; for
		// anyone else the address and services sections are hidden.
		if(!AppUtility.isProfissional.contains("true")){
			RelativeLayout address_layout = (RelativeLayout)findViewById(R.id.address_layout);
			address_layout.setVisibility(View.GONE);
			
			RelativeLayout service_layout = (RelativeLayout)findViewById(R.id.service_layout);
			service_layout.setVisibility(View.GONE);
		}
		// A Facebook login hides the phone row. The edit button is then hidden for
		// non-professionals and relabelled as continue for professionals.
		if(AppUtility.loginFromFacebook){
			RelativeLayout cell_nuber = (RelativeLayout)findViewById(R.id.cell);
			cell_nuber.setVisibility(View.GONE);
			
			if(!AppUtility.isProfissional.contains("true")){
				btnEdit.setVisibility(View.GONE);
			}
			else{
				btnEdit.setText(R.string.continue_string);
			}
		}
		
		AppUtility.sendScreenImageName(((MyApplication) this.getApplication())
				.getTracker(MyApplication.TrackerName.APP_TRACKER), "Profile Information Activity");
		
		serviceIdList = new ArrayList<String>();
		headerList = new ArrayList<String>();
		serviceNameList = new ArrayList<String>();

		// Must exist before GetSubCategoriesList, because a cache hit fills it synchronously.
		headeradpter = new ServicesListAdapter(this);
		
		app = (MyApplication) getApplication();
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.loading));
		
		GetSubCategoriesList();
		
    }
	
	/**
	 * Sets the shared registration flag and opens ConfirmPasswordActivity with calling="map". The
	 * two handlers below differ only in the value they pass, "services" or "profile".
	 */
	public void confirm_password_map(View v) {

		try {
			AppUtility.isFromRegistrationFirst = true;
			Intent i = new Intent(getApplicationContext(),
					ConfirmPasswordActivity.class);
			i.putExtra("calling", "map");
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void confirm_password_services(View v) {

		try {
			AppUtility.isFromRegistrationFirst = true;
			Intent i = new Intent(getApplicationContext(),
					ConfirmPasswordActivity.class);
			i.putExtra("calling", "services");
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void confirm_password_profile(View v) {

		try {
			AppUtility.isFromRegistrationFirst = true;
			Intent i = new Intent(getApplicationContext(),
					ConfirmPasswordActivity.class);
			i.putExtra("calling", "profile");
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the services URL for AppUtility.userid and looks it up in Volley's cache. On a hit,
	 * the cached bytes are decoded as UTF-8, parsed and shown at once, and the URL is still
	 * requested so fresh data replaces them. On a miss, a progress dialog is shown only when the
	 * network is up, and then the request is made.
	 */
	private void GetSubCategoriesList() {

		String url = AppUtility.webServiceUrl
				+"/api/ServicesCategories/GetUserServices?pUserId="
				+ AppUtility.userid;
		Cache cache = mRequestQueue.getCache();
		Cache.Entry entry = cache.get(url);
		if (entry != null) {

			try {
				String data = new String(entry.data, "UTF-8");
				JSONArray json_data = new JSONArray(data);
				FillAdapterData(json_data);
				LoadSubCategoryList(url);

			} catch (Exception e) {
				// If the cache entry cannot be decoded or parsed, the error is only logged and
				// LoadSubCategoryList is skipped, so this branch requests nothing.
				e.printStackTrace();
			}
			
		} else {
			if (conn.haveNetworkConnection() == true) {

				progress = ProgressDialog.show(Profile_information.this,
						getString(R.string.please_wait),
						getString(R.string.loading_data), true);
				
			}

			LoadSubCategoryList(url);
		}
	}
	
	/**
	 * Adds one header row for each run of equal categoryId values and one item row per service.
	 * For categories A, A, B, A the result is header A with two services, header B with one, then
	 * header A again with one. headerList for that input reads head, detail, detail, head, detail,
	 * head, detail.
	 */
	private void FillAdapterData(JSONArray response)
	{
		String headerName = "";
		String serviceName;
		// An empty array leaves the lists and the adapter untouched and only shows a toast.
		if (response.length() > 0) {
			// The lists are cleared here, but the adapter is not; whoever refills must clear it
			// first, as onResponse does.
			serviceIdList.clear();
            headerList.clear();
            serviceNameList.clear();
			try {
				for(int i = 0;i < response.length();i++)
				{
					JSONObject obj = response.getJSONObject(i);
					serviceIdList.add(obj.getString("serviceId"));
					serviceNameList.add(obj.getString("serviceName"));

						serviceName = obj.getString("serviceName");
						// Forces a header for the first row even if currentCategory already
						// matches from earlier data.
						if(first_loop == 1){
							headerList.add("head");
							currentCategory = obj.getString("categoryId");
							headerName = obj.getString("categoryName");
							headeradpter.addSectionHeaderItem(headerName);
							headeradpter.addItem(serviceName);
							headerList.add("detail");
							first_loop++;
						}else{
							if(currentCategory.equals(obj.getString("categoryId"))){
								currentCategory = obj.getString("categoryId");
								headeradpter.addItem(serviceName);
								headerList.add("detail");
							}else{
								headerList.add("head");
								currentCategory = obj.getString("categoryId");
								headerName = obj.getString("categoryName");
								headeradpter.addSectionHeaderItem(headerName);
								headeradpter.addItem(serviceName);
								headerList.add("detail");
							}
						}
					}
					// Reached only after every row parses. A JSONException part way through keeps
					// the rows added so far, skips this call and shows the error message.
					serviceList.setAdapter(headeradpter);
			} catch (JSONException e) {
				Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			

		} else {
			Toast.makeText(getBaseContext(),R.string.toast_no_services_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the services request when the network is up, guarded by a 60-second check that leaves
	 * the screen if the dialog is still showing. Success empties and refills the adapter; failure
	 * closes the dialog and shows a toast. Without a connection, only a toast is shown.
	 */
	private void LoadSubCategoryList(String url) {
		try {

			if (conn.haveNetworkConnection() == true) {
				// In milliseconds, the same as the socket timeout set below.
				int duration = 60000;

				// Leave the screen if loading is still running after the timeout
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					public void run() {

						// Tests the dialog, not the request, so after a cache hit, when no dialog
						// was shown, this does nothing.
						if (progress.isShowing()) {
							progress.dismiss();
							Toast.makeText(Profile_information.this,R.string.toast_no_internet_connection, Toast.LENGTH_LONG)
									.show();
							Profile_information.this.onBackPressed();
						}
					}
				}, duration);

				JsonArrayRequest req = new JsonArrayRequest(url,
						new Response.Listener<JSONArray>() {
							@Override
							public void onResponse(JSONArray response) {

								if (progress.isShowing()) {
									progress.dismiss();
								}
								// Removes the cached rows before refilling, so a cache hit
								// followed by a response does not list the services twice.
								if(headeradpter.getCount() > 0)
								{
									headeradpter.clear();
								}
								// Ensures the first fresh row opens a section. After a cached fill
								// this would be 2, and a first row whose categoryId matched the
								// last cached row would get no header.
								first_loop = 1;
								FillAdapterData(response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {

								if (progress.isShowing()) {
									progress.dismiss();
								}

								Toast.makeText(getApplicationContext(), R.string.toast_request_cannot_be_processed_please_try_again, Toast.LENGTH_SHORT).show();
								error.printStackTrace();
							}

						});

				// 60000 ms per attempt, with Volley's default retry count and backoff multiplier.
				int socketTimeout = 60000;
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				req.setRetryPolicy(policy);

				mRequestQueue.add(req);

			} else {
				Toast.makeText(getApplicationContext(),R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onClickBackArrow(View view) {

		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops this activity's queue before teardown, so it dispatches no further requests.
		mRequestQueue.stop();
		super.onDestroy();
	}

}
