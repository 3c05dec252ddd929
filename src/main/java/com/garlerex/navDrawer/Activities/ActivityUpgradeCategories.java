/*
 * Shows a checklist of business categories for the user to choose from, then passes the chosen
 * category ids on to the services screen. onCreate reads the location extras and disables the Next
 * button. If a network is available, it calls GetCategoriesList, which picks a URL, shows a
 * progress dialog and hands off to LoadCategoryList. That method sends one Volley request, and its
 * response callback feeds FillAdapterData. Checkbox taps go through itemchecked, which keeps the
 * shared total counter and the Next button in step. showResult turns the checked names back into
 * ids before starting the next activity.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.ListAdapter;
import com.garlerex.MyApplication;
import com.garlerex.Product;
import com.garlerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUpgradeCategories extends AppCompatActivity{

	private ListView lv;
	ListAdapter boxAdapter;
    ArrayList<Product> products = new ArrayList<>();
	InternetConnection conn;
	Button btn_services;
	ProgressDialog progress;
	AppUtility appUtility;
	CoordinatorLayout coordinatorLayout;
	/**
	 * Number of checked categories. FillAdapterData seeds it from entries the server marks as
	 * selected, and itemchecked adjusts it on each tap; the Next button is enabled only while it
	 * is at least one.
	 */
	int total = 0;
	LinearLayout background;
	/**
	 * Parallel lists filled in the same loop, so index j of the id list and index j of the name
	 * list describe the same category; showResult relies on this to map a checked name back to its
	 * id.
	 */
	List<String> categoryIdList, categoryNameList;
	SharedPreferences sharedpreferences;
	/**
	 * Points at the most recently created instance, since onCreate assigns it on every creation.
	 */
	public static ActivityUpgradeCategories instance;
	MyApplication app;
	private RequestQueue mRequestQueue;
	double dblLat= 0, dblLong= 0;
	String strAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			app = (MyApplication) getApplication();
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
			setContentView(R.layout.activity_upgrade_categories);
			appUtility = new AppUtility();
			instance = this;
			coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);
			background = (LinearLayout)findViewById(R.id.backk);
			background.setBackgroundColor(Color.rgb(255, 255, 255));
			conn = new InternetConnection(getApplicationContext());
			initToolbar();
		com.garlerex.AppUtility.sendScreenImageName(app.getTracker(MyApplication.TrackerName.APP_TRACKER),"Business Registration Selection Activity");
		btn_services = (Button) findViewById(R.id.btnNext);
		// Next starts dimmed and disabled, so it cannot be pressed before any category is checked
		// or pre-selected.
		btn_services.setAlpha(.5f);
		btn_services.setEnabled(false);
			categoryIdList = new ArrayList<>();
			categoryNameList = new ArrayList<>();
			lv = (ListView) findViewById(R.id.list_view);
			Intent intent = getIntent();
			// Requires the lat, long and Address extras, with lat and long as numeric text;
			// otherwise the outer catch swallows the exception and the rest of setup is skipped,
			// including the category load.
			String lat = intent.getStringExtra("lat").toString();
			String lo = intent.getStringExtra("long").toString();
			this.dblLat = Double.valueOf(lat);
			this.dblLong = Double.valueOf(lo);
			strAddress=intent.getStringExtra("Address").toString();
			this.progress = new ProgressDialog(this);
			// The adapter wraps the products list itself, so FillAdapterData only appends to
			// products and then attaches the adapter.
			this.boxAdapter = new ListAdapter(this, products);

			sharedpreferences = this.getSharedPreferences("MyPrefs", MODE_PRIVATE);

			if(conn.haveNetworkConnection())
				GetCategoriesList();
		else appUtility.showAlertSnackBar(ActivityUpgradeCategories.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
	}
	catch(Exception e){e.printStackTrace();}
}

private void initToolbar() {
	final Toolbar mToolbar = (Toolbar)findViewById(R.id.categories_toolbar);
	setSupportActionBar(mToolbar);
	setTitle(getResources().getString(R.string.categories_title_string));
	mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
	if (getSupportActionBar() != null) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = true;
	switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
			}
         return result;
	}

	/**
	 * Rebuilds the id and name lists and the counter from the server array, then appends one
	 * Product per element, checked when its selected field contains the character 1.
	 */
	private void FillAdapterData(JSONArray ja) {
		categoryIdList.clear();
        categoryNameList.clear();
        total = 0;
		try {
		    for(int i=0; i < ja.length(); i++)
				{
	         JSONObject obj = ja.getJSONObject(i);

	         categoryIdList.add(obj.getString("categoryId"));
	         categoryNameList.add(obj.getString("categoryName"));

	         // categories already chosen by the user come pre-checked
	         if(obj.getString("selected").contains("1"))
			   {
	        	// Each pre-selected entry counts toward total and enables Next, so a user with
	        	// saved categories can continue without tapping a checkbox.
	        	products.add(new Product(obj.getString("categoryName"), true));
	        	total++;
			 btn_services.setEnabled(true);
				btn_services.setAlpha(1f);
			   }
	         else
	        	products.add(new Product(obj.getString("categoryName"), false));

				}

		    lv.setAdapter(boxAdapter);

	 } catch (JSONException e) {
		 // A missing key or bad element stops the loop at that element; the adapter is not
		 // attached, and this snack bar is shown instead.
		 appUtility.showAlertSnackBar(ActivityUpgradeCategories.this, getResources().getString(R.string.toast_no_connection_or_server_side_error), coordinatorLayout);
		 e.printStackTrace();
		 }
	}

	/**
	 * Collects the ids of all checked products by matching each checked name against every name in
	 * the category list. A name that appears twice therefore contributes both ids.
	 */
	public void showResult(View v) throws InterruptedException{
		 try{
			 StringBuilder result12 = new StringBuilder();
	         for (Product p : boxAdapter.getBox())
	        	 if (p.box){
	        		 for(int j=0; j < categoryIdList.size(); j++){
	    				if(p.name.toString().equals(categoryNameList.get(j))){
	    					result12.append(categoryIdList.get(j)); result12.append(",");}}
	        	 }
			 // Drops the trailing comma: ids 3 and 7 give "3,7," and then "3,7"; with nothing
			 // checked, the length is clamped at 0 and the result is an empty string.
			 result12.setLength(Math.max(result12.length() - 1, 0));
			 // The id string travels to the next screen through this static field, not as an
			 // intent extra.
			 AppUtility.user_business_value = result12.toString();
			 Intent loginIntent = new Intent(this, ActivityUpgradeServices.class);
			 loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("lat", this.dblLat);
				loginIntent.putExtra("long" , this.dblLong);
				loginIntent.putExtra("Address" , strAddress);
			 startActivity(loginIntent);
	 }catch(Exception e){e.printStackTrace();}
	 }

	/**
	 * In edit-profile mode, queries the user's leads endpoint with category 0 and the user id;
	 * otherwise fetches the plain category list.
	 */
	private void GetCategoriesList(){
		String url = "";
		if(AppUtility.useeEditProfile) {
			url = AppUtility.webServiceUrl + "/api/MyLeads/GetCategoriesList?pCategoryId=" + 0 + "&pUserId=" + AppUtility.userid;
		}else {
			url = AppUtility.webServiceUrl + "/api/ServicesCategories";
			Log.d("","");
		}
		if (conn.haveNetworkConnection()) {
            // Replaces the dialog created in onCreate; the watchdog and both Volley callbacks all
            // read this field when they run.
            progress = new ProgressDialog(ActivityUpgradeCategories.this);
            AppUtility.showAlertDialog(progress, ActivityUpgradeCategories.this, "Please wait...", "");
            LoadCategoryList(url);
        }else
            appUtility.showAlertSnackBar(ActivityUpgradeCategories.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);}
        private void LoadCategoryList(String url){
        try {
                if (conn.haveNetworkConnection()) {

					// Watchdog after 60 000 ms: if the dialog is still showing because no callback
					// has dismissed it, it reports no connection and leaves the screen. onPause
					// dismisses the dialog too, which disarms it.
					int duration = 1000 * 60;
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (progress.isShowing()) {
											progress.dismiss();
											appUtility.showAlertSnackBar(ActivityUpgradeCategories.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
											onBackPressed();
										}
									}
								}, duration);

					JsonArrayRequest req = new JsonArrayRequest(url,
							new Response.Listener<JSONArray>() {
								@Override
								public void onResponse(JSONArray response) {
									if (progress.isShowing())
										progress.dismiss();
									// Empties the adapter before refilling, so a repeated response
									// does not stack a second copy of the rows.
									if (boxAdapter.getCount() > 0)
										boxAdapter.clear();
									FillAdapterData(response);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									if (progress.isShowing())
										progress.dismiss();
									error.printStackTrace();
									// Only server errors and timeouts get a message; any other
									// Volley error just dismisses the dialog and leaves the list
									// empty.
									if (error instanceof ServerError)
										appUtility.showAlertSnackBar(ActivityUpgradeCategories.this, "Connection error", coordinatorLayout);
									if (error instanceof TimeoutError)
										appUtility.showAlertSnackBar(ActivityUpgradeCategories.this, "Connection timed out", coordinatorLayout);
								}
							}) {
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>();
							// Every request carries the stored cell token in the Auth-Token
							// header.
							params.put("Auth-Token", AppUtility.token_cell);
							return params;
						}
					};
					// Uses the shared socket timeout with one retry and a backoff multiplier of 1,
					// so the retry gets the same timeout; caching is off so the list is always
					// refetched.
					RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout, 1, 1f);
					req.setRetryPolicy(policy);
					req.setShouldCache(false);
					mRequestQueue.add(req);
        }else {appUtility.showAlertSnackBar(ActivityUpgradeCategories.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);}
		}catch(Exception e){e.printStackTrace();}
	}
	
		@Override
	public void onBackPressed(){
		try {super.onBackPressed();}catch(Exception e){e.printStackTrace();}}
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Dismissing here also means the 60-second watchdog finds no dialog showing and will
			// not call onBackPressed.
			if(progress != null && progress.isShowing())
				progress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stopping the queue halts its dispatchers, so requests still queued are not processed
		// after the activity is gone.
		if (mRequestQueue != null)
			mRequestQueue.stop();
		super.onDestroy();
	}

	/**
	 * Click handler for each row checkbox. Checking adds one to total; unchecking subtracts one
	 * and disables Next, then the final check re-enables it while total is still at least one.
	 * Example: with two checked, unchecking one leaves total 1, so Next ends enabled.
	 */
	public void itemchecked(View v)
    {try {
		CheckBox cb = (CheckBox) v;
		if (cb.isChecked())
		{
			total++;
			btn_services.setEnabled(true);
			btn_services.setAlpha(1f);
		}
		else
		{
			btn_services.setEnabled(false);
			btn_services.setAlpha(.5f);
			total--;
		}

            if (total >= 1) {
                btn_services.setEnabled(true);
                btn_services.setAlpha(1f);
            }

	}catch(Exception e){e.printStackTrace();}}
}
