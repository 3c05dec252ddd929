/*
 * Shows a searchable list of regional services loaded from a web service. onCreate binds the views
 * and wires the search open and close controls, then starts GetAllServices only when a network is
 * available and the static latitude is non-zero. The task parses the JSON array into the shared
 * static list and installs a new adapter, and the text watcher filters that adapter as the user
 * types. Much of the state is public static fields, some read from and written to AppUtility, so
 * it outlives a single activity instance.
 */
package com.garlerex.profile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.adapter.CatServicesAdapter;
import com.garlerex.adapter.CatServicesInfoModel;
import com.garlerex.services.WebRequest;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the activity for the categories & services screen which calls the webservice to get the list of regional services
 * and shows them in a searchable list.
 **/

public class CategoriesServicesActivity extends Activity {

	public static AppUtility appUtility;
	public static CoordinatorLayout coordinatorLayout;
	public static TextView empty_text;
	/**
	 * Starts at 0.0, and onCreate treats exactly 0.0 as no address, so no request is made unless
	 * this is set before the activity is created.
	 */
	public static double latitude=0.0;
	public static double longitude=0.0;
	/**
	 * Inserted as-is into the request query string when GetAllServices is constructed; if it is
	 * empty, the parameter is sent empty.
	 */
	public static String countryISO = "";
	public static String userCity = "";
	public static String userState = "";
	public static String userAddress = "";
	public static ListView listView;
	ImageView btnCross;
	EditText search;
	InternetConnection conn;
	boolean isTrendsActive = false;
	RelativeLayout btnCancelSearch;
	private ProgressBar pBar_catServices;
	/**
	 * Null until the first 202 response is parsed, which is why every listener checks it before
	 * use.
	 */
	public static CatServicesAdapter mAdapter;
	RelativeLayout head, search_layout, magnify_layout;
	private Context mContext;
	/**
	 * Static, so one list is shared by all instances; each 202 response clears and refills it, and
	 * that same object is handed to the new adapter.
	 */
	private static ArrayList<CatServicesInfoModel> list = new ArrayList<CatServicesInfoModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categoreis_services);

		search = (EditText) findViewById(R.id.search_edittext);
		btnCancelSearch = (RelativeLayout) findViewById(R.id.cancelsearch_layout);
		btnCross = (ImageView) findViewById(R.id.cancelsearch);
		
		listView = (ListView) findViewById(R.id.list);
		magnify_layout = (RelativeLayout) findViewById(R.id.magnify_layout);
		head = (RelativeLayout) findViewById(R.id.head);
		search_layout = (RelativeLayout) findViewById(R.id.search_layout);
		
		conn = new InternetConnection(getApplicationContext());
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		appUtility = new AppUtility();
		mContext = this;
		empty_text = (TextView) findViewById(R.id.empty_text);
		pBar_catServices = (ProgressBar) findViewById(R.id.pBar_catServices);
		AppUtility.notComingFromAddKey = false; 
		magnify_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// appear keyboard automatically
				head.setVisibility(View.GONE);

				// Swaps the header for the search bar with a slide-in animation, then focuses the
				// field and raises the keyboard so typing can start at once.
				search_layout.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(
						CategoriesServicesActivity.this, R.anim.push_left_in);
				search_layout.startAnimation(fadeInAnimation);
				btnCancelSearch.setVisibility(View.VISIBLE);
				search.setCursorVisible(true);
				search.requestFocus();
				
				AppUtility.showKeyBoard(CategoriesServicesActivity.this);
			}
		});

		//Call the webservice only if the internet is enabled & latitude is non-zero
		if (conn.haveNetworkConnection()) {
			// Only the default 0.0 takes the else branch, which shows the address-not-found
			// snackbar instead of loading.
			if(latitude != 0.0){
				// Shown here and hidden at the end of onPostExecute, whichever branch the response
				// takes.
				pBar_catServices.setVisibility(View.VISIBLE);
				new GetAllServices().execute("");
			}
			else{
				String no_address_found = getResources().getString(R.string.address_not_found);
				appUtility.showAlertSnackBar(this, no_address_found,coordinatorLayout);
			}
		} else {
			String no_connection = getResources().getString(R.string.toast_no_internet_connection);
			appUtility.showAlertSnackBar(this, no_connection,coordinatorLayout);
		}

		search.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence cs, int arg1,
							int arg2, int arg3) {
						try {
							if (mAdapter != null) {
								// Acts only when the field becomes empty: with items, the empty
								// text is hidden; with zero items, it is shown. Non-empty text
								// leaves its visibility unchanged.
								if (cs.length() == 0 && mAdapter.getCount() > 0) {
									empty_text.setVisibility(View.GONE);
								} else if (cs.length() == 0&& mAdapter.getCount() < 1) {
									empty_text.setVisibility(View.VISIBLE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Lowercased with the default locale, so typing "Plumb" filters with
						// "plumb". This runs on every edit, including when the field is cleared,
						// which passes an empty string.
						String text = search.getText().toString().toLowerCase(
								Locale.getDefault());
						if (mAdapter != null) {
							mAdapter.filter(text);
						}
					}
				});

		btnCancelSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Clearing the text fires the watcher, so the filter runs with an empty string
				// before the visibility check below.
				search.setText(null);

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					if (mAdapter.getCount() > 0) {
						empty_text.setVisibility(View.GONE);
					} else {
						empty_text.setVisibility(View.VISIBLE);
					}
				}
				btnCancelSearch.setVisibility(View.GONE);
				search_layout.setVisibility(View.GONE);
				head.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(CategoriesServicesActivity.this, R.anim.push_right);
				head.startAnimation(fadeInAnimation);

				// Keyboard Hide
				AppUtility.HideSoftKeyboard(CategoriesServicesActivity.this,
						search);
			}
		});

		// Repeats the cancel-layout steps, so both controls leave the screen in the same state.
		btnCross.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				search.setText(null);

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					if (mAdapter.getCount() > 0) {
						empty_text.setVisibility(View.GONE);
					} else {
						empty_text.setVisibility(View.VISIBLE);
					}
				}
				btnCancelSearch.setVisibility(View.GONE);
				search_layout.setVisibility(View.GONE);
				head.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(CategoriesServicesActivity.this, R.anim.push_right);
				head.startAnimation(fadeInAnimation);

				// Keyboard Hide
				AppUtility.HideSoftKeyboard(CategoriesServicesActivity.this,
						search);
			}
		});

	}// onCreate
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reset after the super call, so these AppUtility selection values are cleared whenever
		// the screen is left with back.
		AppUtility.viewTrustKeyServiceId = "";
		AppUtility.viewTrustKeyServiceName = "";
		AppUtility.notComingFromAddKey = false;
	}
	
	public void onClickGeneralBackArrow(View view) {
		// Routes through onBackPressed, so the same AppUtility fields are reset.
		onBackPressed();
	}

	//Async Task fetches the regional services from the webservice and fills the list
	private class GetAllServices extends AsyncTask<String, Void, String> {
		WebRequest webreq = new WebRequest();
		/**
		 * Built once, when the task object is created, from the countryISO and AppUtility.userid
		 * values at that moment.
		 */
		String url = AppUtility.webServiceUrl+"/Api/OrderServices/GetRegionalServices?strCountryISOCode="+countryISO+"&pUserId="+AppUtility.userid;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread and returns the raw body. onPostExecute handles three
			// cases: null or empty, the literal "Timed out", and anything else.
			String jsonStr = webreq.makeWebServiceCall(url, WebRequest.GET);
			return jsonStr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null || result.equals("")) {				
				empty_text.setVisibility(View.VISIBLE);				
			} else if (result.equals("Timed out")){
				appUtility.showAlertSnackBar(CategoriesServicesActivity.this,"Server response timed out.",coordinatorLayout);
			} else {
				try {
                    // The body is parsed as an array before the response code is checked, so any
                    // non-array body throws here and is logged, and the empty text is shown.
                    JSONArray jArray = new JSONArray(result);
					// Only 202 fills the list. Any other code with a valid array leaves the list
					// and the current adapter as they were.
					if (webreq.responseCode==202) {
						list.clear();
						for (int i = 0; i < jArray.length(); i++) {
							CatServicesInfoModel model = new CatServicesInfoModel();
							JSONObject jObject = jArray.getJSONObject(i);
							
							// Each field is read with getInt or getString, so a missing key or
							// wrong type throws JSONException mid-loop. The list is then already
							// cleared and holds only the earlier items, and the adapter is not
							// replaced.
							model.serviceId=jObject.getInt("serviceId");
							model.serviceName=jObject.getString("serviceName");
							model.categoryId=jObject.getInt("categoryId");
							model.categoryName=jObject.getString("categoryName");
							model.addedBy=jObject.getInt("addedBy");
							model.privateKey=jObject.getString("privateKey");
							model.selected=jObject.getInt("selected");
							list.add(model);
						}
						// A fresh adapter is created on each successful load, wrapping the same
						// static list.
						mAdapter = new CatServicesAdapter(mContext, list);
						listView.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
						// The empty text is only ever shown here, never hidden, so with items its
						// visibility stays as it was.
						if(mAdapter.getCount() < 1){
							empty_text.setVisibility(View.VISIBLE);	
						}
					}
					else if(webreq.responseCode!=200){
						int responseCode = webreq.responseCode;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					empty_text.setVisibility(View.VISIBLE);
				}

			}
			
			// These flags are checked after every fetch, whatever the result, and reset before the
			// snackbar so each message appears once.
			if(AppUtility.addedKeySuccess){
				AppUtility.addedKeySuccess=false;
				appUtility.showInfoSnackBar(CategoriesServicesActivity.this, getResources().getString(R.string.toast_contact_added_successfully),coordinatorLayout);
			}
			if(AppUtility.isCatServicesRemovedKey){
				AppUtility.isCatServicesRemovedKey=false;
				appUtility.showInfoSnackBar(CategoriesServicesActivity.this, getResources().getString(R.string.private_key_removed_successfully), coordinatorLayout);
			}
			// Reached on every path through onPostExecute, so the progress bar shown before
			// execute is always hidden.
			pBar_catServices.setVisibility(View.GONE);
		}
	}
	
}
