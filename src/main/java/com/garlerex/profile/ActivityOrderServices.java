/*
 * Hosts a three-page tabbed pager of service lists and loads the data those pages show. onCreate
 * copies location extras into static fields and, when there is a network and a nonzero latitude,
 * starts GetAllServices; for a signed-in user that task chains GetFavoriteServices, and both
 * refresh the pager through notifyAdapter. A toolbar search box filters the adapter of whichever
 * page positionTomaintainIndex names, and closing search, or swiping to another page while
 * searching, resets that page and clears the box. Pages are found through the static
 * fragmentsPositions map (page index to fragment tag), filled in ViewPagerAdapter.instantiateItem,
 * so lookups return null until a page has been created.
 */
package com.garlerex.profile;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.adapter.CatServicesInfoModel;
import com.garlerex.fragment.FragmentAllServices;
import com.garlerex.fragment.FragmentFavourites;
import com.garlerex.fragment.FragmentTrends;
import com.garlerex.model.FavoriteModel;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestHeaderOK;
import com.garlerex.util.CompareOrderCount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity containing tabs showing trending, favourite and all categories of service
 */
public class ActivityOrderServices extends AppCompatActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Analytics tracker from the application object; sendScreenImageName reports a screen view
	 * through it on every page selection.
	 */
	Tracker trackerr;

	/**
	 * Menu captured in onCreateOptionsMenu; the three close-search paths use it to restore the
	 * search icon, so they depend on the menu having been created first.
	 */
	Menu men;
	EditText etSearch;
	RelativeLayout cancelsearch_layout, backFromSearch;
	LinearLayout search_container;

	LinearLayout layout_backbutton;

	InternetConnection conn;

	public static boolean isTablet = false;
	/**
	 * Static location values filled from the launching intent and read by GetAllServices to build
	 * its query; a latitude of 0 is treated in onCreate as "no address".
	 */
	public static String countryISO="";
	public static String userCity="";
	public static String userState = "";
	public static String userAddress="";
	public static double latitude=0,longitude=0;

	private InternetConnection connection;

	public static AppUtility appUtility;
	public static CoordinatorLayout coordinatorLayout;
	/**
	 * Spinner shown while GetAllServices runs; each response path of both tasks hides it again.
	 */
	public ProgressBar pBar_catServices;
	/**
	 * Scratch list used only while GetAllServices derives the trending subset; its contents end up
	 * copied into trendsList.
	 */
	public ArrayList<CatServicesInfoModel> orderCountList =  new ArrayList<CatServicesInfoModel>( );
	/**
	 * Every service parsed from the regional response, cleared and rebuilt on each successful
	 * (202) reply.
	 */
	public ArrayList<CatServicesInfoModel> list =  new ArrayList<CatServicesInfoModel>( );
	public ArrayList<CatServicesInfoModel> trendsList =  new ArrayList<CatServicesInfoModel>( );
	/**
	 * Rebuilt from the favourites response on a 200 reply; cleared before parsing.
	 */
	public ArrayList<FavoriteModel> favouritesList = new ArrayList<FavoriteModel>( );

	public static Activity activityOrderServices;
	/**
	 * Static map from pager index to the fragment tag assigned by the FragmentManager; recreated
	 * in each onCreate and written by instantiateItem.
	 */
	public static HashMap<Integer, String> fragmentsPositions;
	/**
	 * Set in onCreate and used by getFragment to resolve tags back to live fragments.
	 */
	public static FragmentManager mFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the entry animation applies to this activity's arrival.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_in); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.segment_control);

		conn = new InternetConnection(getApplicationContext());
		pBar_catServices = (ProgressBar) findViewById(R.id.progressBar1);

		activityOrderServices = ActivityOrderServices.this; 

		AppUtility.notComingFromAddKey = false;

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

		appUtility = new AppUtility();

		//Send data to Analytics
		AppUtility.sendAnalytics(getApplication(), "Category : Activity", "Action : onCreate", "Label : TrendsFavouritesNewScreen, ActionBarActivity, onCreate");

		search_container = (LinearLayout) findViewById(R.id.search_container);
		etSearch = (EditText) findViewById(R.id.search_view);

		backFromSearch = (RelativeLayout) findViewById(R.id.layout_back_arrow);
		cancelsearch_layout = (RelativeLayout) findViewById(R.id.cancelsearch_layout);
		connection = new InternetConnection(ActivityOrderServices.this);

		// Obtain the shared Tracker instance.
		MyApplication application = (MyApplication) getApplication();
		trackerr = application.getTracker(MyApplication.TrackerName.APP_TRACKER);

		// Created before initializeTabLayout so instantiateItem has a map to record tags into once
		// the pager builds its pages.
		fragmentsPositions = new HashMap<Integer, String>();
		layout_backbutton = (LinearLayout) findViewById(R.id.layout_backbutton);

		initToolbar();

		// Must be assigned before any getFragment call, since getFragment resolves tags through
		// it.
		mFragmentManager = getSupportFragmentManager();
		initializeTabLayout();

		// Because the location fields are static, a launch without extras keeps the values left by
		// an earlier launch; a missing "latitude" key inside present extras yields 0.0.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			latitude = extra.getDouble("latitude");
			longitude = extra.getDouble("longitude");
			countryISO = extra.getString("userCountry");
			userCity = extra.getString("userCity");
			userState = extra.getString("userState");
			userAddress = extra.getString("userAddress");
		}

		if(conn.haveNetworkConnection()) {
			// Latitude 0 is the only check for a usable location; longitude is not tested.
			if(latitude!=0) {
				pBar_catServices.setVisibility(View.VISIBLE);
				// The string argument is ignored; doInBackground builds its URL from the static
				// fields.
				new GetAllServices().execute("");
			}
			else {
				appUtility.showAlertSnackBar(ActivityOrderServices.this, getResources().getString(R.string.address_not_found), coordinatorLayout);
			}
		}
		else {
			appUtility.showAlertSnackBar(ActivityOrderServices.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
		}

		/**
		 * onClick handler for Toolbar back button
		 */
		layout_backbutton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onBackPressed();
			} 
		}); 


		/**
		 * Method  called on text change
		 */
		etSearch.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) 
			{
				// Only a non-empty text turns search mode on; nothing in this watcher turns it
				// off, that is left to the close paths and onBackPressed.
				if (!cs.toString().equals(""))
					AppUtility.isInSearchMode = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{ }

			@Override
			public void afterTextChanged(Editable s) {

				// The current page decides the branch, then the fragment is fetched again by a
				// fixed index (Trends 0, Favourites 1, Available 2) that must match the addFrag
				// order in setupViewPager. Example: on the "Available" page
				// positionTomaintainIndex is 2, so typing "Car" passes "car" to
				// FragmentAllServices' filter.
				Fragment fragment = adapter.getFragment(positionTomaintainIndex);

				// Lowercased with the default locale so every tab's filter receives the same
				// case-folded query.
				String text = etSearch.getText().toString().toLowerCase(Locale.getDefault());

				if (fragment instanceof FragmentFavourites) {

					FragmentFavourites fragmentName = (FragmentFavourites) adapter.getFragment(1);
					if(fragmentName!=null){
						if(fragmentName!= null && fragmentName.mAdapter!=null){
							fragmentName.mAdapter.getFilter().filter(text);

							//To set focus on edittext
							etSearch.requestFocus();
						}
					}
				}

				else if (fragment instanceof FragmentAllServices) {

					FragmentAllServices fragmentName = (FragmentAllServices) adapter.getFragment(2);
					if(fragmentName!=null){
						if(fragmentName!= null && FragmentAllServices.mAdapter!=null){
							// FragmentAllServices exposes its adapter as a static member, so this
							// branch reads it through the class rather than the fetched instance.
							FragmentAllServices.mAdapter.getFilter().filter(text);

							//To set focus on edittext
							etSearch.requestFocus();
						}
					}
				}
				else if (fragment instanceof FragmentTrends) {

					FragmentTrends fragmentName = (FragmentTrends) adapter.getFragment(0);
					if(fragmentName!=null){
						if(fragmentName!= null && fragmentName.mAdapter!=null){
							fragmentName.mAdapter.getFilter().filter(text);

							//To set focus on edittext
							etSearch.requestFocus();
						}
					}
				}
			}
		});


		/**
		 *  onClick handler for toolbar close search
		 */
		cancelsearch_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as closeSearch and the back-arrow handler; the three must be changed
				// together to keep search behaviour consistent.
				search_container.setVisibility(View.GONE);
				layout_backbutton.setVisibility(View.VISIBLE);
				getSupportActionBar().setIcon(0);
				men.findItem(R.id.action_search).setIcon(R.drawable.magnify_location);

				AppUtility.isInSearchMode = false;

				Fragment fragment = adapter.getFragment(positionTomaintainIndex);

				if (fragment instanceof FragmentFavourites) {

					FragmentFavourites fragmentName = (FragmentFavourites) adapter.getFragment(1);

					if (fragmentName != null) {

						if (fragmentName!=null && fragmentName.mAdapter != null) {

							fragmentName.mAdapter.notifyDataSetChanged();
							fragmentName.empty_text.setVisibility(View.GONE);
						}

						AppUtility.HideSoftKeyboard(ActivityOrderServices.this,etSearch);

						// Clearing the text fires afterTextChanged again, which passes an empty
						// string to the same page's filter.
						etSearch.setText("");
					}

				}
				else if (fragment instanceof FragmentAllServices) {

					FragmentAllServices fragmentName = (FragmentAllServices) adapter.getFragment(2);

					if (fragmentName != null) {

						if (FragmentAllServices.mAdapter != null) {

							FragmentAllServices.mAdapter.notifyDataSetChanged();
							fragmentName.empty_text.setVisibility(View.GONE);
						}

						AppUtility.HideSoftKeyboard(ActivityOrderServices.this,etSearch);

						etSearch.setText("");
					}
				}
				else if (fragment instanceof FragmentTrends) {

					FragmentTrends fragmentName = (FragmentTrends) adapter.getFragment(0);

					if (fragmentName != null) {

						if (fragmentName!=null && fragmentName.mAdapter != null) {

							fragmentName.mAdapter.notifyDataSetChanged();
							fragmentName.empty_text.setVisibility(View.GONE);
						}

						AppUtility.HideSoftKeyboard(ActivityOrderServices.this,etSearch);

						etSearch.setText("");
					}
				}
			}
		}); 

		// Back arrow inside the search bar; performs exactly the close-search steps of the cancel
		// handler.
		backFromSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search_container.setVisibility(View.GONE);
				layout_backbutton.setVisibility(View.VISIBLE);
				getSupportActionBar().setIcon(0);
				men.findItem(R.id.action_search).setIcon(R.drawable.magnify_location);

				AppUtility.isInSearchMode = false;

				Fragment fragment = adapter.getFragment(positionTomaintainIndex);

				if (fragment instanceof FragmentFavourites) {

					FragmentFavourites fragmentName = (FragmentFavourites) adapter.getFragment(1);

					if (fragmentName != null) {

						if (fragmentName!=null && fragmentName.mAdapter != null) {

							fragmentName.mAdapter.notifyDataSetChanged();
							fragmentName.empty_text.setVisibility(View.GONE);
						}

						AppUtility.HideSoftKeyboard(ActivityOrderServices.this,etSearch);

						etSearch.setText("");
					}

				}
				else if (fragment instanceof FragmentAllServices) {

					FragmentAllServices fragmentName = (FragmentAllServices) adapter.getFragment(2);

					if (fragmentName != null) {

						if (FragmentAllServices.mAdapter != null) {

							FragmentAllServices.mAdapter.notifyDataSetChanged();
							fragmentName.empty_text.setVisibility(View.GONE);
						}

						AppUtility.HideSoftKeyboard(ActivityOrderServices.this,etSearch);

						etSearch.setText("");
					}
				}
				else if (fragment instanceof FragmentTrends) {

					FragmentTrends fragmentName = (FragmentTrends) adapter.getFragment(0);

					if (fragmentName != null) {

						if (fragmentName!=null && fragmentName.mAdapter != null) {

							fragmentName.mAdapter.notifyDataSetChanged();
							fragmentName.empty_text.setVisibility(View.GONE);
						}

						AppUtility.HideSoftKeyboard(ActivityOrderServices.this,etSearch);

						etSearch.setText("");
					}
				}
			}
		});

	}


	/**
	 * Shared close-search routine used by onPageSelected. By the time it runs there,
	 * positionTomaintainIndex already holds the new page, so the adapter refresh, empty-text
	 * hiding and text clearing act on the newly selected tab.
	 */
	private void closeSearch(){
		search_container.setVisibility(View.GONE);
		layout_backbutton.setVisibility(View.VISIBLE);
		getSupportActionBar().setIcon(0);
		men.findItem(R.id.action_search).setIcon(R.drawable.magnify_location);

		AppUtility.isInSearchMode = false;

		Fragment fragment = adapter.getFragment(positionTomaintainIndex);

		if (fragment instanceof FragmentFavourites) {

			FragmentFavourites fragmentName = (FragmentFavourites) adapter.getFragment(1);

			if (fragmentName != null) {

				if (fragmentName!=null && fragmentName.mAdapter != null) {

					fragmentName.mAdapter.notifyDataSetChanged();
					fragmentName.empty_text.setVisibility(View.GONE);
				}

				AppUtility.HideSoftKeyboard(ActivityOrderServices.this,etSearch);

				etSearch.setText("");
			}

		}
		else if (fragment instanceof FragmentAllServices) {

			FragmentAllServices fragmentName = (FragmentAllServices) adapter.getFragment(2);

			if (fragmentName != null) {

				if (FragmentAllServices.mAdapter != null) {

					FragmentAllServices.mAdapter.notifyDataSetChanged();
					fragmentName.empty_text.setVisibility(View.GONE);
				}

				AppUtility.HideSoftKeyboard(ActivityOrderServices.this,etSearch);

				etSearch.setText("");
			}
		}
		else if (fragment instanceof FragmentTrends) {

			FragmentTrends fragmentName = (FragmentTrends) adapter.getFragment(0);

			if (fragmentName != null) {

				if (fragmentName!=null && fragmentName.mAdapter != null) {

					fragmentName.mAdapter.notifyDataSetChanged();
					fragmentName.empty_text.setVisibility(View.GONE);
				}

				AppUtility.HideSoftKeyboard(ActivityOrderServices.this,etSearch);

				etSearch.setText("");
			}
		}
	}

	/**
	 * Initialize the Toolbar
	 */
	private void initToolbar() {
		// Installs the layout's Toolbar as the action bar with an empty title and no icon, so only
		// the custom back and search views show.
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		this.setTitle("");

		getSupportActionBar().setIcon(0);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_services, menu);
		// Kept so the search icon can be swapped back when search closes.
		men=menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opening search shows the search bar, hides the back button, hides the menu icon and
		// gives the text box focus with the keyboard.
		switch (item.getItemId()) {
			case R.id.action_search:
				search_container.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the back button's space, so the toolbar layout
				// does not shift while the search bar is open.
				layout_backbutton.setVisibility(View.INVISIBLE);
				if(getSupportActionBar()!=null){
					getSupportActionBar().setIcon(0);
				}
				// A transparent drawable hides the search icon while leaving the menu item in
				// place; the close paths put the real icon back.
				item.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
				Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
				search_container.startAnimation(fadeInAnimation);
				etSearch.setCursorVisible(true);
				etSearch.requestFocus();
				AppUtility.showKeyBoard(ActivityOrderServices.this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	/*
	 * ----------------------------------------------------------------------------------------------------
	 * 											Method to initialize tabLayout
	 * ----------------------------------------------------------------------------------------------------
	 */
	ViewPager fragmentViewPager;
	/**
	 * Assigned in setupViewPager; stays null if building it throws, which notifyAdapter guards
	 * against.
	 */
	ViewPagerAdapter adapter;

	/**
	 * Method to initialize tabLayout
	 */
	private void initializeTabLayout() {
		fragmentViewPager = (ViewPager) findViewById(R.id.tabanim_viewpager);
		setupViewPager(fragmentViewPager);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabanim_tabs);
		// Tab labels come from ViewPagerAdapter.getPageTitle.
		tabLayout.setupWithViewPager(fragmentViewPager);
		// Registers this activity so onPageSelected keeps positionTomaintainIndex in step with the
		// visible page.
		fragmentViewPager.setOnPageChangeListener(this);
	}

	/**
	 * Setup viewpager with adapter
	 * @param viewPager
	 */
	private void setupViewPager(ViewPager viewPager) {
		try {
			adapter = new ViewPagerAdapter(getSupportFragmentManager());
			// Insertion order fixes the page indexes 0, 1 and 2 that getFragment, onPageSelected
			// and getCurrentImageTitle all rely on.
			adapter.addFrag(new FragmentTrends(), "TRENDING");
			adapter.addFrag(new FragmentFavourites(), "Sellers ");
			adapter.addFrag(new FragmentAllServices(), "Available");
			viewPager.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Index of the visible page, starting at 0 to match the pager's first page; read by the search
	 * handlers to pick which fragment to filter.
	 */
	int positionTomaintainIndex = 0;

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {


		// The previous page is remembered before updating so its list can be reloaded. Example:
		// searching on Trends (0) and swiping to Available (2) calls FragmentTrends.loadData(),
		// then closeSearch resets the Available page.
		int lastPosition =  positionTomaintainIndex;
		positionTomaintainIndex = position;

		if (AppUtility.isInSearchMode) {

			if(lastPosition==0){
				// The cast follows the fixed page order; a different addFrag order would make
				// these casts fail.
				FragmentTrends fragmentName = (FragmentTrends) adapter.getFragment(lastPosition);

				if(fragmentName!=null)
					fragmentName.loadData();
			}
			else if(lastPosition==2){
				FragmentAllServices fragmentName = (FragmentAllServices) adapter.getFragment(lastPosition);

				if(fragmentName!=null)
					fragmentName.loadData();
			}
			else if(lastPosition==1){
				FragmentFavourites fragmentName = (FragmentFavourites) adapter.getFragment(lastPosition);

				if(fragmentName!=null)
					fragmentName.loadData();
			}

			closeSearch();
		}
		//Send screen image name to Google Analytics
		sendScreenImageName();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * *-------------------------------------------------------------------------------------------------------
	 * 									Tab layout viewPager Adapter
	 * -------------------------------------------------------------------------------------------------------
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Fragments in page order; getItem hands these to the FragmentPagerAdapter only when it
		 * has no fragment stored under that page's tag.
		 */
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already held by the FragmentManager when one
			// exists, so the recorded tag points at the live instance rather than necessarily the
			// one in mFragmentList.
			Object obj = super.instantiateItem(container, position);
			if (obj instanceof Fragment) {
				// record the fragment tag here.
				Fragment f = (Fragment) obj;
				String tag = f.getTag();
				fragmentsPositions.put(position, tag);
			}
			return obj;
		}

		public Fragment getFragment(int position) {
			// Null means the page has not been instantiated yet; every caller checks for that
			// before use.
			String tag = fragmentsPositions.get(position);
			if (tag == null)
				return null;
			return mFragmentManager.findFragmentByTag(tag);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged treat every page as changed, so
			// the pager re-runs instantiateItem for them; this is how notifyAdapter makes tabs
			// redraw new data.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFrag(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitleList.get(position);
		}
	}

	@Override
	public void onBackPressed() {
		// The superclass call finishes the activity first; the shared AppUtility flags are then
		// reset so the next screen starts outside search mode.
		super.onBackPressed();

		AppUtility.viewTrustKeyServiceId = "";
		AppUtility.viewTrustKeyServiceName = "";

		AppUtility.notComingFromAddKey = false;
		AppUtility.callOnCameraChange = false;
		AppUtility.isInSearchMode = false;
	}


	/**
	 * Method to send current screen name and image title to Google Analytics
	 */
	private void sendScreenImageName() {
		// Reports the visible page as a screen view, e.g. page 1 sends "Name : Favourites
		// Fragment".
		String name = getCurrentImageTitle();
		trackerr.setScreenName("Name : " + name);

		trackerr.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private String getCurrentImageTitle() {
		int position = fragmentViewPager.getCurrentItem();

		String name = "";
		// Any index other than 0, 1 or 2 leaves the name empty, giving "Name : ".
		switch (position) {
			case 0:
				name = "Trends Fragment";
				break;

			case 1:
				name = "Favourites Fragment";
				break;

			case 2:
				name = "All Fragment";
				break;
		}
		return name;
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Search mode survives pausing, so the keyboard is shown again on return.
		if(AppUtility.isInSearchMode){
			AppUtility.showKeyBoard(ActivityOrderServices.this);
		}
	}

	/**
	 * method to notify the adapter
	 */
	private void notifyAdapter(){
		// Any exception from the refresh is swallowed so a response arriving while the pager is
		// unusable does not crash the task callback.
		try{
			if(adapter!=null)
				adapter.notifyDataSetChanged();
		}
		catch(Exception e){}
	}


	/**
	 *  AsyncTask to get the list of favorite services
	 */
	private class GetFavoriteServices extends AsyncTask<String, Void, String> {
		/**
		 * Its responseCode is read in onPostExecute, after makeWebServiceCall has run on the
		 * background thread.
		 */
		WebRequestHeaderOK webreq = new WebRequestHeaderOK();

		/**
		 * Built when the task object is created, so it captures AppUtility.userid at that moment.
		 */
		String url = AppUtility.webServiceUrl + "/api/OrderServices/GetFavoriteServices?pUserId=" + AppUtility.userid;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {


			final String response = webreq.makeWebServiceCall(url, WebRequest.GET);
			return response;
		}


		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			// A null or empty response only hides the spinner and refreshes the pager.
			if (response != null && !response.equals("")) {

				// The web request reports a timeout by returning this literal text instead of a
				// body.
				if(response.equals("Timed out")){

					pBar_catServices.setVisibility(View.GONE);
					notifyAdapter();
					appUtility.showAlertSnackBar(ActivityOrderServices.this, "Server response timed out.", coordinatorLayout);
				}
				else {

					try {

						// Parsed before the response code is checked, so a body that is not a JSON
						// array goes to the JSONException handler whatever the code.
						JSONArray jArray = new JSONArray(response);

						// Only 200 fills the list here; 202 and 400 just refresh the pager.
						if (webreq.responseCode == 200 ){

								/*Favourite services list contains serviceId, serviceName and orderCount fields*/

								favouritesList.clear();

								for(int i=0;i<jArray.length();i++) {

									FavoriteModel info = new FavoriteModel();
									JSONObject jObject = jArray.getJSONObject(i);

									// A missing or mistyped field throws JSONException, leaving
									// favouritesList with the entries added before that element.
									info.serviceId = jObject.getInt("serviceId");
									info.serviceName = jObject.getString("serviceName");
									info.orderCount = jObject.getString("orderCount");

									favouritesList.add(info);

								}
								pBar_catServices.setVisibility(View.GONE);
								notifyAdapter();

							
						}
						else if (webreq.responseCode == 202) {
							notifyAdapter();
						}

						else if (webreq.responseCode == 400) {
							notifyAdapter();
						}
					}
					catch (JSONException e) {
						notifyAdapter();
						e.printStackTrace();
					}
				}
			}
			else{
				pBar_catServices.setVisibility(View.GONE);
				notifyAdapter();
			}

			// One-shot flags set elsewhere are consumed here, so each confirmation snackbar
			// appears once after the favourites load.
			if(AppUtility.addedKeySuccess){
				AppUtility.addedKeySuccess = false;
				appUtility.showInfoSnackBar(ActivityOrderServices.this, getResources().getString(R.string.toast_contact_added_successfully),coordinatorLayout);
			}

			if(AppUtility.isCatServicesRemovedKey){

				AppUtility.isCatServicesRemovedKey=false;
				appUtility.showInfoSnackBar(ActivityOrderServices.this, getResources().getString(R.string.private_key_removed_successfully),coordinatorLayout);

			}

			pBar_catServices.setVisibility(View.GONE);
		}		
	}


	/**
	 * AsyncTask to get the list of regional services
	 */
	private class GetAllServices extends AsyncTask<String, Void, String> {

		/**
		 * A WebRequest instance whose responseCode is set by makeWebServiceCall and read in
		 * onPostExecute.
		 */
		WebRequest webreq = new WebRequest();


		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {

			String userID="";

			// Guests, or users without both an id and an email, are sent as user "0".
			if(!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")){
				userID=AppUtility.userid;
			}
			else{
				userID="0";
			}

			// Search radius is fixed at 20 km; country, user and coordinates come from the static
			// fields set in onCreate.
			String url= AppUtility.webServiceUrl +"/Api/OrderServices/GetRegionalServices?strCountryISOCode="+countryISO+"&pUserId="+userID+"&pConsumerLatitude="+latitude+"&pConsumerLongitude="+longitude+"&pRadiusKM=20";

			final String response = webreq.makeWebServiceCall(url, WebRequest.GET);
			return response;
		}


		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			if (response != null && !response.equals("")) {

				if(response.equals("Timed out")){

					pBar_catServices.setVisibility(View.GONE);
					appUtility.showAlertSnackBar(ActivityOrderServices.this, "Server response timed out.", coordinatorLayout);

				}
				else {

					try {
						JSONArray jArray = new JSONArray(response);

						// In this endpoint 202 carries the service data; 200 and 400 only hide the
						// spinner without touching the lists.
						if (webreq.responseCode == 202) {

							// All three lists are cleared first so a repeat load never appends to
							// stale entries.
							list.clear();
							trendsList.clear();
							orderCountList.clear();

							for(int i=0;i<jArray.length();i++) {

								CatServicesInfoModel info = new CatServicesInfoModel();
								JSONObject jObject = jArray.getJSONObject(i);

								info.serviceId = jObject.getInt("serviceId");
								info.serviceName = jObject.getString("serviceName");
								info.categoryId = jObject.getInt("categoryId");
								info.categoryName = jObject.getString("categoryName");
								info.addedBy = jObject.getInt("addedBy");
								info.privateKey = jObject.getString("privateKey");
								info.selected = jObject.getInt("selected");
								info.orderCount = jObject.getInt("orderCount");

								list.add(info);
							}



							for (CatServicesInfoModel item : list) {

								// Only services with at least one order qualify as trending; a
								// list where every orderCount is 0 leaves the Trends data empty.
								if(item.orderCount>0)
									trendsList.add(item);

							}

							// Ordering is whatever CompareOrderCount.orderCountComparator defines;
							// the first ten in that order are kept below.
							Collections.sort(trendsList, CompareOrderCount.orderCountComparator);

							// Keep at most the ten most ordered services as trends
							if(trendsList.size()>9){
								ArrayList<CatServicesInfoModel> subSetList =  new ArrayList<CatServicesInfoModel>( );
								// With 25 qualifying services subList(0, 10) keeps the first 10;
								// with 9 the else branch copies all 9.
								subSetList = new ArrayList<CatServicesInfoModel>(trendsList.subList(0, 10));
								orderCountList.addAll(subSetList);
							}
							else
								orderCountList.addAll(trendsList);

							// trendsList ends up holding the same trimmed selection as
							// orderCountList.
							trendsList.clear();
							trendsList.addAll(orderCountList);

							// Same signed-in test as doInBackground; in that case the spinner
							// stays visible until GetFavoriteServices hides it.
							if(!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
								new GetFavoriteServices().execute("");
							}
							else{
								// Guests get no favourites request, so the spinner is hidden and
								// the pager refreshed here.
								pBar_catServices.setVisibility(View.GONE);
								notifyAdapter();
							}

						} else if (webreq.responseCode == 200) {
							pBar_catServices.setVisibility(View.GONE);

						} else if (webreq.responseCode == 400) {
							pBar_catServices.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						pBar_catServices.setVisibility(View.GONE);
						e.printStackTrace();
					}
				}
			}
			else{
				pBar_catServices.setVisibility(View.GONE);

			}

		}
	}
}
