/*
 * Lists the services of one vendor and forwards the user's pick to an order or location screen,
 * depending on which screen opened this one. onCreate reads the vendor and location extras,
 * attaches an adapter over items, and starts GetUserServices with the vendor id appended to the
 * services URL. That task clears items, and on an HTTP 200 reply it parses the body and installs a
 * fresh adapter. loadActivity then reads the chosen row from that adapter.
 */
package com.garlerex.navDrawer.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.model.ServicesModel;
import com.garlerex.navDrawer.Adapters.UserServicesAdapter;
import com.garlerex.navDrawer.Utils.ContactsJson;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestHeaderOK;
import com.garlerex.util.Connections;

import java.util.ArrayList;

public class ActivityUserServices extends AppCompatActivity{

	ListView mListView;
	FrameLayout progressBarLayout;
	private CoordinatorLayout coordinatorLayout;
	private AppUtility appUtility;
	InternetConnection conn;
	/**
	 * Initially the same list the first adapter shows, so clearing it in onPostExecute empties
	 * that adapter too.
	 */
	ArrayList<ServicesModel> items = new ArrayList<ServicesModel>();
	UserServicesAdapter adapter;
	private String latitude = "";
	private String longitude = "";
	private String vendorName = "";
	private String userCity = "";
	private String userCountry = "";
	private String userState = "";
	private String userAddress = "";
	private String vendorEmail = "";
	private String className = "";
	private String vendorID = "";
    TextView empty_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_services);
		conn = new InternetConnection(this);
		appUtility = new AppUtility();
		mListView=(ListView)findViewById(R.id.user_services_list);
		progressBarLayout = (FrameLayout)findViewById(R.id.progressBarLayout);
		coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);
        empty_text =(TextView)findViewById(R.id.empty_text);
        mListView.setEmptyView(findViewById(R.id.empty_text));
		// The class extra is required; calling equals on it below throws if it is absent.
		className=getIntent().getStringExtra("class");
		latitude=getIntent().getStringExtra("latitude");
		longitude=getIntent().getStringExtra("longitude");
		vendorID=getIntent().getStringExtra("vendorID");
		vendorName=getIntent().getStringExtra("vendorName");
		vendorEmail=getIntent().getStringExtra("vendorEmail");

		// Only FragmentTopBrands callers supply the user's city, country, state and address; for
		// other callers these stay empty strings.
		if(className.equals("FragmentTopBrands")){
			userCity=getIntent().getStringExtra("userCity");
			userCountry=getIntent().getStringExtra("userCountry");
			userState=getIntent().getStringExtra("userState");
			userAddress=getIntent().getStringExtra("userAddress");
		}
		final Toolbar mToolbar = (Toolbar)findViewById(R.id.vendor_services_toolbar);
		setSupportActionBar(mToolbar);
		setTitle("Select Service");
		mToolbar.setTitleTextColor(AppUtility.getColorWrapper(this, R.color.white));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		adapter=new UserServicesAdapter(this,items);
		mListView.setAdapter(adapter);
		new GetUserServices().execute(Connections.VENDOR_SERVICES_URL+vendorID);
	}

	/**
	 * Opens the next step for the row at position, using the adapter's current items, which after
	 * a successful load are the parsed list. For any className other than the two handled, it does
	 * nothing.
	 */
	public void loadActivity(int position){
		if(className.equals("FragmentTopBrands")) {
            // An empty country means the user's location was not resolved, so the user is asked to
            // try again instead.
            if (!userCountry.equals("")) {
                Intent i = new Intent(this, ActivityRecordOrder.class);
                // This branch converts latitude, longitude and serviceId to numbers, so they must
                // be numeric text.
                i.putExtra("latitude", Double.parseDouble(latitude));
                i.putExtra("longitude", Double.parseDouble(longitude));
                i.putExtra("userCountry", userCountry);
                i.putExtra("userCity", userCity);
                i.putExtra("userState", userState);
                i.putExtra("userAddress", userAddress);
                i.putExtra("serviceId", Integer.parseInt(adapter.items.get(position).serviceId));
                i.putExtra("serviceName", adapter.items.get(position).serviceName);
                i.putExtra("isPrivateKey", adapter.items.get(position).isPrivateKey);
                i.putExtra("vendorName", vendorName);
                i.putExtra("vendorID", vendorID);
                i.putExtra("className", "FragmentTopBrands");
                // The vendor email is added only for services whose isPrivateKey is 0.
                if (adapter.items.get(position).isPrivateKey == 0) {
                    i.putExtra("vendorEmail", vendorEmail);
                }
                startActivity(i);
            }else {
                Toast.makeText(this, getResources().getString(R.string.map_try_again), Toast.LENGTH_SHORT).show();
            }
		}else if(className.equals("SearchContactsActivity")){
			Intent intent=new Intent(this, ActivityChooseLocation.class);
			intent.putExtra("serviceName",adapter.items.get(position).serviceName);
			intent.putExtra("serviceId",adapter.items.get(position).serviceId);
			// Unlike the other branch, coordinates and serviceId are passed on as the original
			// strings.
			intent.putExtra("latitude",latitude);
			intent.putExtra("longitude",longitude);
			intent.putExtra("vendorName",vendorName);
			intent.putExtra("vendorID",vendorID);
			intent.putExtra("isPrivateKey",adapter.items.get(position).isPrivateKey);
			intent.putExtra("className", "SearchContactsActivity");
			if(adapter.items.get(position).isPrivateKey == 0) {
				intent.putExtra("vendorEmail", vendorEmail);
			}
			startActivity(intent);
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
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Fetches the services for the URL given as its only argument and rebuilds the list on the UI
	 * thread.
	 */
	private class GetUserServices extends AsyncTask<String, Void, String> {
		WebRequestHeaderOK webRequest = new WebRequestHeaderOK();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBarLayout.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... arg0) {
			// Returns the raw body, the text "Timed out", or null or empty, which onPostExecute
			// checks for in turn.
			return webRequest.makeWebServiceCall(arg0[0], WebRequest.GET);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared first, so every path below that skips parsing leaves an empty list.
			items.clear();
			if (result!=null && !result.equals("")){
				if (result.equals("Timed out")) {
					appUtility.showAlertSnackBar(ActivityUserServices.this, "Server response timed out", coordinatorLayout);
					progressBarLayout.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}else {
					try {
                        // Success is judged by the status code kept in a static field of
                        // WebRequestHeaderOK; for any other code, parsing is skipped and only the
                        // progress layout is hidden.
                        if(WebRequestHeaderOK.HttpStatusCode==200) {

							items=ContactsJson.parseServicesJSON(result);
                            items=ContactsJson.parseServicesJSON(result);
                            if(items.size()>0){
                                // A new adapter is built over the parsed list, since items now
                                // refers to a different list than the first adapter holds.
                                adapter=new UserServicesAdapter(ActivityUserServices.this,items);
                                mListView.setAdapter(adapter);
                            }else{
                                // With zero parsed services, the list's empty view shows this
                                // hint.
                                empty_text.setText("No record found. Go to 'Manage Contact' to add services");
                            }
                        }
						progressBarLayout.setVisibility(View.GONE);
					} catch (Exception e) {
						// If parsing throws, the cleared list is shown empty with a retry message.
						adapter.notifyDataSetChanged();
						appUtility.showAlertSnackBar(ActivityUserServices.this ,getString(R.string.toast_try_again), coordinatorLayout);
					e.printStackTrace();
					progressBarLayout.setVisibility(View.GONE);
				}
			}
		} else{adapter.notifyDataSetChanged(); progressBarLayout.setVisibility(View.GONE);}

	}
}

}
