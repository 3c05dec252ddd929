/*
 * Shows services near a location passed in through intent extras, in three tabs (Trending, Top
 * Brands, A – Z) with a search bar that filters the visible tab. GetAllServices is started from
 * onCreate only when there is a network connection and a non-zero latitude. It fills the public
 * service lists and, if the city is known, chains into GetTopBrands. Both tasks hide the progress
 * bar and refresh the pager through notifyAdapter. Fragments are found through the tags recorded
 * in fragmentsPositions, and the search state is kept in the shared static flag
 * AppUtility.isInSearchMode, which the search handlers, tab changes, onResume and onBackPressed
 * all read or reset.
 */
package com.garlerex.navDrawer.Activities;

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
import com.garlerex.model.TopBrandsModel;
import com.garlerex.navDrawer.Fragments.FragmentTopBrands;
import com.garlerex.navDrawer.Fragments.OrderAllServices;
import com.garlerex.navDrawer.Fragments.OrderServicesTrending;
import com.garlerex.navDrawer.Services.WebRequestOKNoAuth;
import com.garlerex.navDrawer.Utils.ContactsJson;
import com.garlerex.services.WebRequest;
import com.garlerex.util.CompareOrderCount;
import com.garlerex.util.Connections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAfterMapServices extends AppCompatActivity implements ViewPager.OnPageChangeListener{

	/**
	 * Set in onCreate; onDestroy clears it only while it still points to this instance.
	 */
	public static Activity activityOrderServices;
	
	Tracker tracker; 

	public ProgressBar pBar_catServices;

	/**
	 * Assigned in onCreate after the toolbar is set up; ViewPagerAdapter.getFragment looks
	 * fragments up through it, so it is null again after onDestroy.
	 */
	public static FragmentManager mFragmentManager;

	/**
	 * Maps a pager position to the tag the pager gave its fragment; written in instantiateItem,
	 * read in getFragment, and replaced with a new map on each onCreate.
	 */
	public static HashMap<Integer, String> fragmentsPositions;

public static boolean isTablet = false;

	ViewPager fragmentViewPager;
	ViewPagerAdapter adapter;
	InternetConnection conn;
	/**
	 * Index of the selected tab, 0 at start and updated in onPageSelected, so the search handlers
	 * act on the tab the user sees.
	 */
	int fragmentPosition = 0;
	public  String countryISO = "";
	public  String userCity = "";
	public  String userState = "";
	public  String userAddress = "";

	public static AppUtility appUtility;
	public static CoordinatorLayout coordinatorLayout;

	/**
	 * Holds at most ten services with orderCount above zero; trendsList is refilled from it after
	 * each load.
	 */
	public ArrayList<CatServicesInfoModel> orderCountList = new ArrayList<CatServicesInfoModel>();
	/**
	 * Every service parsed from the last successful regional-services response.
	 */
	public ArrayList<CatServicesInfoModel> list = new ArrayList<CatServicesInfoModel>();
	public ArrayList<CatServicesInfoModel> trendsList = new ArrayList<CatServicesInfoModel>();
	/**
	 * Replaced with the parsed list when the brands request returns 200.
	 */
	public ArrayList<TopBrandsModel> topBrandsList = new ArrayList<TopBrandsModel>();

	/**
	 * A latitude of exactly 0.0 counts as no location: onCreate then shows the address-not-found
	 * snackbar and skips the request.
	 */
	public double latitude = 0.0;
	public double longitude = 0.0;

	LinearLayout layout_backButton;
	LinearLayout search_container;
	EditText etSearch;
	RelativeLayout backFromSearch;
	RelativeLayout cancelSearch_Layout;
	/**
	 * Captured in onCreateOptionsMenu; the search-closing handlers call men.findItem, so they rely
	 * on the options menu already having been created.
	 */
	Menu men;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Passing the same fade-in animation for enter and exit replaces the default window
		// transition for this screen.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_service);

		conn = new InternetConnection(getApplicationContext());
		pBar_catServices = (ProgressBar) findViewById(R.id.progressBar1);

		activityOrderServices = this;
		AppUtility.notComingFromAddKey = false;
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		appUtility = new AppUtility();
		AppUtility.sendAnalytics(this.getApplication(), "Category : Activity","Action : onCreate","Label : "+
				"TrendsFavouritesNewScreen, ActionBarActivity, onCreate");
		

		search_container = (LinearLayout) findViewById(R.id.search_container);
		etSearch = (EditText) findViewById(R.id.search_view);
		backFromSearch = (RelativeLayout) findViewById(R.id.layout_back_arrow);
		cancelSearch_Layout  = (RelativeLayout) findViewById(R.id.cancelsearch_layout);

		tracker = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

		fragmentsPositions = new HashMap<Integer, String>();
		layout_backButton = (LinearLayout) findViewById(R.id.layout_backbutton);
		initToolbar();
		mFragmentManager = getSupportFragmentManager();
		initializeTabLayout();
		
		// When no extras are passed, latitude stays 0.0 and the location fields keep their empty
		// defaults, which leads to the address-not-found branch below.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			latitude = extra.getDouble("latitude");
			longitude = extra.getDouble("longitude");
			countryISO = extra.getString("userCountry");
			userCity = extra.getString("userCity");
			userState = extra.getString("userState");
			userAddress = extra.getString("userAddress");

		}
		// The network check comes before the latitude check, so when both fail only the
		// no-internet message is shown.
		if (conn.haveNetworkConnection()) {

			if(latitude != 0.0){
				// Shown here; every completion path of the tasks hides it, except a regional
				// response with a status other than 202, 200 or 400.
				pBar_catServices.setVisibility(View.VISIBLE);
				new GetAllServices().execute("");
			}else{
				appUtility.showAlertSnackBar(ActivityAfterMapServices.this, getResources().getString(R.string.address_not_found),
						coordinatorLayout);
			}

		} else {
			appUtility.showAlertSnackBar(ActivityAfterMapServices.this, getResources().getString(R.string.toast_no_internet_connection),
					coordinatorLayout);
		}	
		
		
		layout_backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				onBackPressed();
			}
		});
		
		
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				 // Only non-empty text sets search mode; deleting the text does not clear it,
				 // which only the close handlers, onPageSelected and onBackPressed do.
				 if (!s.toString().equals("")){
					  AppUtility.isInSearchMode = true;
					 }
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) 
			{
				  // getFragment returns null until the pager has instantiated that page, and
				  // instanceof is false for null, so no branch runs and nothing is filtered.
				  Fragment fragment = adapter.getFragment(fragmentPosition);
				  
				  // Lower-cased with the default locale before being passed to the adapter's
				  // Filter, which filters asynchronously.
				  String textSearch = etSearch.getText().toString().toLowerCase(Locale.getDefault());
				  if (fragment instanceof FragmentTopBrands)
				   {
					  // The fixed indices match the order set in setupViewPager: 0 Trending, 1 Top
					  // Brands, 2 A – Z.
					  FragmentTopBrands brandsFragment = (FragmentTopBrands) adapter.getFragment(1);
					  if(brandsFragment != null){
					  if(brandsFragment != null){
					  if (brandsFragment.mAdapter != null){
						  brandsFragment.mAdapter.getFilter().filter(textSearch);
						  etSearch.requestFocus();
					  }
					  }
					  }
				   }else if (fragment instanceof OrderAllServices){
					
						  OrderAllServices allFragment = (OrderAllServices) adapter.getFragment(2);
					  if(allFragment != null){
						  if (allFragment.mAdapter != null){
							  allFragment.mAdapter.getFilter().filter(textSearch);
							  etSearch.requestFocus();
						  }
					  }
					  
				  }else if (fragment instanceof OrderServicesTrending){
					
					     OrderServicesTrending trendingFragment = (OrderServicesTrending) adapter.getFragment(0);
					  if(trendingFragment != null){
						  if (trendingFragment.mAdapter != null){
							  trendingFragment.mAdapter.getFilter().filter(textSearch);
							  etSearch.requestFocus();
						  }
					  }
					  
				  }
			}
		});
		
		
		// Does the same work as closeSearch, except that it calls getSupportActionBar without a
		// null check.
		cancelSearch_Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				search_container.setVisibility(View.GONE);
				layout_backButton.setVisibility(View.VISIBLE);
				// An icon resource of 0 removes any toolbar icon.
				getSupportActionBar().setIcon(0);
				// Puts back the magnifier that onOptionsItemSelected replaced with a transparent
				// drawable while search was open.
				men.findItem(R.id.action_search).setIcon(R.drawable.magnify_location);
				// The flag is cleared before setText(""), and onTextChanged sets it only for
				// non-empty text, so clearing the field does not re-enter search mode;
				// afterTextChanged still filters with an empty string.
				AppUtility.isInSearchMode = false;
				
				 Fragment fragment = adapter.getFragment(fragmentPosition);
				  
				  
				  if (fragment instanceof FragmentTopBrands )
				   {
					  FragmentTopBrands brandsFragment = (FragmentTopBrands) adapter.getFragment(1);
					  if(brandsFragment != null){
					  if (brandsFragment != null) 
					  {
						  if (brandsFragment.mAdapter != null){
							  // Refreshes the list, and the empty-text view is hidden so a
							  // previous no-match message does not stay on screen.
							  brandsFragment.mAdapter.notifyDataSetChanged();
							  brandsFragment.empty_text.setVisibility(View.GONE);
						  }
						  AppUtility.HideSoftKeyboard(ActivityAfterMapServices.this, etSearch);
						  etSearch.setText("");
					  }	  
					  }	
				   }else if (fragment instanceof OrderAllServices)
				   {
					   OrderAllServices allFragment = (OrderAllServices) adapter.getFragment(2);
					  if(allFragment != null){
					  if (allFragment != null) 
					  {
						  if (allFragment.mAdapter != null){
							  allFragment.mAdapter.notifyDataSetChanged();
							  allFragment.empty_text.setVisibility(View.GONE);
						  }
						  AppUtility.HideSoftKeyboard(ActivityAfterMapServices.this, etSearch);
						  etSearch.setText("");
					  }	  
					  }
				   }
				  else if (fragment instanceof OrderServicesTrending)
				   {
					   OrderServicesTrending trendingFragment = (OrderServicesTrending) adapter.getFragment(0);
					  if(trendingFragment != null){
					  if (trendingFragment != null) 
					  {
						  if (trendingFragment.mAdapter != null){
							  
							  trendingFragment.mAdapter.notifyDataSetChanged();
							  trendingFragment.empty_text.setVisibility(View.GONE);
						  }
						  AppUtility.HideSoftKeyboard(ActivityAfterMapServices.this, etSearch);
						  etSearch.setText("");
					  }	  
					  }
				   }
				
			}
		});
		
		
		// The back arrow inside the search bar closes search exactly as the cancel control does.
		backFromSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				search_container.setVisibility(View.GONE);
				layout_backButton.setVisibility(View.VISIBLE);
				getSupportActionBar().setIcon(0);
				men.findItem(R.id.action_search).setIcon(R.drawable.magnify_location);
				AppUtility.isInSearchMode = false;
				
				 Fragment fragment = adapter.getFragment(fragmentPosition);
				  
				  
				  if (fragment instanceof FragmentTopBrands )
				   {
					  FragmentTopBrands brandsFragment = (FragmentTopBrands) adapter.getFragment(1);
					  if(brandsFragment != null){
					  if (brandsFragment != null) 
					  {
						  if (brandsFragment.mAdapter != null){
							  brandsFragment.mAdapter.notifyDataSetChanged();
							  brandsFragment.empty_text.setVisibility(View.GONE);
						  }
						  AppUtility.HideSoftKeyboard(ActivityAfterMapServices.this, etSearch);
						  etSearch.setText("");
					  }	  
					  }	
				   }else if (fragment instanceof OrderAllServices)
				   {
					   OrderAllServices allFragment = (OrderAllServices) adapter.getFragment(2);
					  if(allFragment != null){
					  if (allFragment != null) 
					  {
						  if (allFragment.mAdapter != null){
							  allFragment.mAdapter.notifyDataSetChanged();
							  allFragment.empty_text.setVisibility(View.GONE);
						  }
						  AppUtility.HideSoftKeyboard(ActivityAfterMapServices.this, etSearch);
						  etSearch.setText("");
					  }	  
					  }
				   }
				  else if (fragment instanceof OrderServicesTrending)
				   {
					   OrderServicesTrending trendingFragment = (OrderServicesTrending) adapter.getFragment(0);
					  if(trendingFragment != null){
					  if (trendingFragment != null) 
					  {
						  if (trendingFragment.mAdapter != null){
							  
							  trendingFragment.mAdapter.notifyDataSetChanged();
							  trendingFragment.empty_text.setVisibility(View.GONE);
						  }
						  AppUtility.HideSoftKeyboard(ActivityAfterMapServices.this, etSearch);
						  etSearch.setText("");
					  }	  
					  }
				   }
				
			}
		});
		
	
		

	}// on create ends

/**
 * Called from onPageSelected; by then fragmentPosition already holds the new tab, so this resets
 * the adapter of the tab being shown.
 */
private void closeSearch(){
	
	search_container.setVisibility(View.GONE);
	layout_backButton.setVisibility(View.VISIBLE);
	// The null check guards only the setIcon call on the next line.
	if(getSupportActionBar() != null)
	getSupportActionBar().setIcon(0);
	men.findItem(R.id.action_search).setIcon(R.drawable.magnify_location);
	AppUtility.isInSearchMode = false;
	
	 Fragment fragment = adapter.getFragment(fragmentPosition);
	  
	  
	  if (fragment instanceof FragmentTopBrands )
	   {
		  FragmentTopBrands brandsFragment = (FragmentTopBrands) adapter.getFragment(1);
		  if(brandsFragment != null){
		  if (brandsFragment != null) 
		  {
			  if (brandsFragment.mAdapter != null){
				  brandsFragment.mAdapter.notifyDataSetChanged();
				  brandsFragment.empty_text.setVisibility(View.GONE);
			  }
			  AppUtility.HideSoftKeyboard(ActivityAfterMapServices.this, etSearch);
			  etSearch.setText("");
		  }	  
		  }	
	   }else if (fragment instanceof OrderAllServices)
	   {
		   OrderAllServices allFragment = (OrderAllServices) adapter.getFragment(2);
		  if(allFragment != null){
		  if (allFragment != null) 
		  {
			  if (allFragment.mAdapter != null){
				  allFragment.mAdapter.notifyDataSetChanged();
				  allFragment.empty_text.setVisibility(View.GONE);
			  }
			  AppUtility.HideSoftKeyboard(ActivityAfterMapServices.this, etSearch);
			  etSearch.setText("");
		  }	  
		  }
	   }
	  else if (fragment instanceof OrderServicesTrending)
	   {
		   OrderServicesTrending trendingFragment = (OrderServicesTrending) adapter.getFragment(0);
		  if(trendingFragment != null){
		  if (trendingFragment != null) 
		  {
			  if (trendingFragment.mAdapter != null){
				  
				  trendingFragment.mAdapter.notifyDataSetChanged();
				  trendingFragment.empty_text.setVisibility(View.GONE);
			  }
			  AppUtility.HideSoftKeyboard(ActivityAfterMapServices.this, etSearch);
			  etSearch.setText("");
		  }	  
		  }
	   }
	
}

/**
 * Installs the toolbar as the action bar with an empty title and no icon.
 */
private void initToolbar() 
	{
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		setTitle("");
		getSupportActionBar().setIcon(0);
	}


@Override
public boolean onCreateOptionsMenu(Menu menu) 
{
	getMenuInflater().inflate(R.menu.menu_services, menu);
	men = menu;
	return super.onCreateOptionsMenu(menu);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) 
{
	return super.onPrepareOptionsMenu(menu);
}



  @Override
public boolean onOptionsItemSelected(MenuItem item) 
{

	switch (item.getItemId())
	{
	// Opening search hides the back button with INVISIBLE, so it keeps its space, and gives the
	// menu item a transparent icon so the item stays in the toolbar without showing.
	case R.id.action_search:
		search_container.setVisibility(View.VISIBLE);
		layout_backButton.setVisibility(View.INVISIBLE);
		if(getSupportActionBar() != null)
			getSupportActionBar().setIcon(0);
		item.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		Animation fadeInAnimation = AnimationUtils.loadAnimation(ActivityAfterMapServices.this, R.anim.push_left_in);
		search_container.startAnimation(fadeInAnimation);
		etSearch.setCursorVisible(true);
		etSearch.requestFocus();
		AppUtility.showKeyBoard(ActivityAfterMapServices.this);
		
		
		break;

	
	default:
		return super.onOptionsItemSelected(item);
	}

	// Returning true marks the search item as handled; other items are passed to the superclass.
	return true;
}

	/**
	 * The adapter must be set on the pager before setupWithViewPager, because the tabs take their
	 * titles from getPageTitle.
	 */
	private void initializeTabLayout() 
	{
		fragmentViewPager = (ViewPager) findViewById(R.id.tabanim_viewpager);

		setupViewPager(fragmentViewPager);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabanim_tabs);
		tabLayout.setupWithViewPager(fragmentViewPager);
		// setOnPageChangeListener replaces any listener already on the pager; this activity
		// receives every tab change.
		fragmentViewPager.setOnPageChangeListener(this);
	}

	private void setupViewPager(ViewPager viewPager) 
	{
		// An exception here is only printed, which would leave adapter null; notifyAdapter checks
		// for that.
		try{
			adapter = new ViewPagerAdapter(getSupportFragmentManager());

			adapter.addFrag(new OrderServicesTrending(), "Trending");
			adapter.addFrag(new  FragmentTopBrands(), "Top Brands");
			adapter.addFrag(new OrderAllServices(), "A – Z");

			viewPager.setAdapter(adapter);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
		
	}

	@Override
	public void onPageSelected(int position) 
	{
		
		// The old index is kept so that, in search mode, the tab being left can be reloaded after
		// fragmentPosition moves to the new one.
		final int lastPosition = fragmentPosition;
		fragmentPosition = position;
		
		  // Example: searching on Trending (0) and swiping to Top Brands (1) calls loadData on the
		  // Trending fragment, then closeSearch clears the search bar and refreshes Top Brands.
		  if(AppUtility.isInSearchMode){
			  
			  if(lastPosition == 0){
				  
				  OrderServicesTrending trendingFragment = (OrderServicesTrending) adapter.getFragment(lastPosition);
				  trendingFragment.loadData();
				  
			  }else if(lastPosition == 2){
				  OrderAllServices allFragment = (OrderAllServices) adapter.getFragment(lastPosition);
				  allFragment.loadData();
				  
			  }else if(lastPosition == 1){
				  
				  FragmentTopBrands brandsFragment = (FragmentTopBrands) adapter.getFragment(lastPosition);
				  brandsFragment.loadData();
			  }
			
		  closeSearch();
		  }
		
		// Reports the selected tab to analytics on each tab change.
		sendScreenImageName();
		
	}

	@Override
	public void onPageScrollStateChanged(int state) 
	{	
		
	}
	
	
	/**
	 * Keeps fragments and titles in two lists filled together, so an index means the same page in
	 * both.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter 
	{
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager) 
		{
			super(manager);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
		    // The superclass creates the fragment or reattaches an existing one under its own tag;
		    // recording that tag lets getFragment find the live instance.
		    Object obj = super.instantiateItem(container, position);
		    if (obj instanceof Fragment) 
		    {
		        Fragment f = (Fragment) obj;
		        String tag = f.getTag();
		        fragmentsPositions.put(position, tag);
		    }
		    return obj;
		}

		public Fragment getFragment(int position) 
		{
		    String tag = fragmentsPositions.get(position);
		    if (tag == null)
		        return null;

		    // Goes through the static mFragmentManager, which onCreate sets to the same support
		    // manager passed to this adapter's constructor.
		    return mFragmentManager.findFragmentByTag(tag);
		}

		/**
		 * POSITION_NONE makes each notifyDataSetChanged rebuild every page; FragmentPagerAdapter
		 * reattaches the fragment it already holds under that tag, and instantiateItem records the
		 * tag again.
		 */
		@Override
		public int getItemPosition(Object object) 
		{
		    // give powers to refresh the Fragment
		    return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) 
		{
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() 
		{
			return mFragmentList.size();
		}

		/**
		 * Must be called in tab order, because the index of each call becomes its page position.
		 */
		public void addFrag(Fragment fragment, String title) 
		{
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			return mFragmentTitleList.get(position);
		}
	}

	@Override
	public void onBackPressed() 
	{
		// super.onBackPressed finishes the activity first, and the shared static AppUtility values
		// are reset after that.
		super.onBackPressed();
		
		AppUtility.viewTrustKeyServiceId = "";
		AppUtility.viewTrustKeyServiceName = "";
		AppUtility.notComingFromAddKey = false;
		AppUtility.callOnCameraChange = false;
		AppUtility.isInSearchMode = false;
		
	}
	
	private void sendScreenImageName(){
		
		String name = getCurrentImageTitle();
		tracker.setScreenName("Name : " + name);
		
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Converts the pager's current item into an analytics label; any position other than 0, 1 or 2
	 * gives an empty string.
	 */
	private String getCurrentImageTitle(){
		
		String positionTitle = "";
		int position = fragmentViewPager.getCurrentItem();
		
		if(position == 0){
			positionTitle = "Trends Fragment";
		}else if(position == 1){
			positionTitle = "Favourites Fragment";
		}else if(position == 2){
			positionTitle = "All Fragment";
		}else{
			positionTitle = "";
		}
		
		return positionTitle;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// If search mode is still on when the screen returns, the keyboard is shown again for the
		// open search field.
		if(AppUtility.isInSearchMode){
			 AppUtility.showKeyBoard(this);
			 }
	}

	@Override
	protected void onDestroy() 
	{
		// Drops the shared references held for this instance so its views are not kept alive.
		if (activityOrderServices == this) {
			activityOrderServices = null;
			mFragmentManager = null;
			coordinatorLayout = null;
		}
		super.onDestroy();
	}
	
	
	/**
	 * Refreshes the pager when the adapter exists; any exception from the refresh is ignored.
	 */
	private void notifyAdapter() 
	{
		try{
		  if(adapter != null)
		adapter.notifyDataSetChanged();
		}catch (Exception e) {
		}
	}
	
	
//	============= get all services async =======
	private class GetAllServices extends AsyncTask<String, Void, String> 
	{
		WebRequest webreq = new WebRequest();

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) 
		{	
			// The user id is sent only if both the id and the email are non-empty; otherwise "0"
			// is used.
			String userid;
			if(!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")){
				userid = AppUtility.userid;
			}else{
				userid="0";
			}
	                                            
			// The location is sent in the query string with a fixed 20 km radius; the doubles are
			// turned into text by string concatenation, for example 12.5 becomes "12.5".
			String url = AppUtility.webServiceUrl
					+ "/Api/OrderServices/GetRegionalServices?strCountryISOCode="+countryISO+"&pUserId="+userid+"&pConsumerLatitude="+latitude+"&pConsumerLongitude="+longitude+"&pRadiusKM=20";
			
			// Runs on the background thread; webreq.responseCode is read afterwards in
			// onPostExecute.
			return webreq.makeWebServiceCall(url,WebRequest.GET);
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);

			if (result != null && !result.equals("")) 
			{
				// "Timed out" is compared as an exact string in place of a response body.
				if (result.equals("Timed out"))
				{
					pBar_catServices.setVisibility(View.GONE);

					if (coordinatorLayout != null)
					appUtility.showAlertSnackBar(ActivityAfterMapServices.this, "Server response timed out.",
							coordinatorLayout);

				} 
				else
				{

					try {
						// The body is parsed as a JSON array before the status is checked, so a
						// body that is not an array goes to the catch block whatever the code was.
						JSONArray jArray = new JSONArray(result);
						// This request treats 202 as success with data; 200 and 400 only hide the
						// progress bar.
						if (webreq.responseCode == 202) 
						{
							list.clear();
							trendsList.clear();
							orderCountList.clear();

							// getInt and getString throw on a missing key, which ends the loop
							// with the lists already cleared and only partly filled.
							for (int i = 0; i < jArray.length(); i++) {
								CatServicesInfoModel model = new CatServicesInfoModel();
								JSONObject jObject = jArray.getJSONObject(i);

								model.serviceId    = jObject.getInt("serviceId");
								model.serviceName  = jObject.getString("serviceName");
								model.categoryId   = jObject.getInt("categoryId");
								model.categoryName = jObject.getString("categoryName");
								model.addedBy      = jObject.getInt("addedBy");
								model.privateKey   = jObject.getString("privateKey");
								model.selected     = jObject.getInt("selected");
								model.orderCount   = jObject.getInt("orderCount");

								list.add(model);
							}
							for (CatServicesInfoModel category : list) 
							{

								// Only services ordered at least once can be trending.
								if (category.orderCount > 0) 
								{
									trendsList.add(category);
								}

							}
							// The order comes from CompareOrderCount's comparator, and the cap
							// below keeps the first ten in that order.
							Collections.sort(trendsList, CompareOrderCount.orderCountComparator);

							// Example: 14 trending services keep positions 0–9; 7 are all kept;
							// addAll copies entries out of the subList view.
							if (trendsList.size() > 9) {
								List<CatServicesInfoModel> temp = new ArrayList<CatServicesInfoModel>();
								temp = trendsList.subList(0, 10);
								orderCountList.addAll(temp);
							} else {
								orderCountList.addAll(trendsList);
							}

							// trendsList ends up holding the same capped entries as
							// orderCountList.
							trendsList.clear();
							trendsList.addAll(orderCountList);

							// With a known city, the brands URL is built by putting the city in
							// place of %CITY% and appending the country ISO code; the progress bar
							// then stays visible until GetTopBrands finishes.
							if(!userCity.equals("")){
								new GetTopBrands().execute(Connections.TOP_BRANDS_URL.replace("%CITY%", userCity)+countryISO);
							}else{
								pBar_catServices.setVisibility(View.GONE);
								notifyAdapter();
							}
						} 
						else if (webreq.responseCode == 200) 
						{
                            pBar_catServices.setVisibility(View.GONE);
						} 
						else if (webreq.responseCode == 400) 
						{

							pBar_catServices.setVisibility(View.GONE);
						}
					} catch (JSONException e) 
					{
						pBar_catServices.setVisibility(View.GONE);
						e.printStackTrace();
					}
				}
			} 
			else
			{
				pBar_catServices.setVisibility(View.GONE);
			}
		}
	}
	
	
	
	//============== get top brands async ===========
		private class GetTopBrands extends AsyncTask<String, Void, String>
		{
			/**
			 * Uses a separate request class from GetAllServices but the same GET constant.
			 */
			WebRequestOKNoAuth webRequest = new WebRequestOKNoAuth();

			@Override
			protected void onPreExecute() 
			{

				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) 
			{

				return webRequest.makeWebServiceCall(params[0],WebRequest.GET);
			}

			@Override
			protected void onPostExecute(String result) 
			{

				super.onPostExecute(result);

				if (result != null && !result.equals("")) 
				{
					if (result.equals("Timed out"))
					{

						pBar_catServices.setVisibility(View.GONE);
						notifyAdapter();

						if (coordinatorLayout != null)
						appUtility.showAlertSnackBar(ActivityAfterMapServices.this, "Server response timed out.",
								coordinatorLayout);
					} 

					else
					{

						try
						{
							// Unlike the regional request, this request treats 200 as success with
							// data.
							if (webRequest.responseCode == 200) 
							{
								topBrandsList.clear();

								// The parsed result replaces the field's list object instead of
								// being added to the cleared list.
								topBrandsList = ContactsJson.parseToBrandsJSON(result);

								pBar_catServices.setVisibility(View.GONE);
								notifyAdapter();

							} 
							else if (webRequest.responseCode == 202) 
							{
								notifyAdapter();
							} 
							else if (webRequest.responseCode == 400) 
							{
								notifyAdapter();
							}
						} 
						catch (Exception e) {

							notifyAdapter();
							e.printStackTrace();
						}
					}
				} 
				else
				{
					pBar_catServices.setVisibility(View.GONE);
					notifyAdapter();
				}
				
				// These flags are set elsewhere and used up here once each, so each message
				// appears one time, and only when the brands request has run.
				if(AppUtility.addedKeySuccess){
					AppUtility.addedKeySuccess = false;
					if (coordinatorLayout != null)
					appUtility.showInfoSnackBar(ActivityAfterMapServices.this, getResources().getString(R.string.toast_contact_added_successfully),
							coordinatorLayout);
				}
				if(AppUtility.isCatServicesRemovedKey){
					AppUtility.isCatServicesRemovedKey = false;
					if (coordinatorLayout != null)
					appUtility.showInfoSnackBar(ActivityAfterMapServices.this, getResources().getString(R.string.private_key_removed_successfully),
							coordinatorLayout);
				}

				// Hides the progress bar on every path, including the 202, 400 and error branches
				// above that only refresh the adapter.
				pBar_catServices.setVisibility(View.GONE);
			}

		}
	
	

	
}// main class End
