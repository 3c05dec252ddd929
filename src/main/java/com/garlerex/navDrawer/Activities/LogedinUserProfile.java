/*
 * Shows the signed-in user's profile screen. onCreate wires the views and shared state, then
 * initializeUI fetches the profile JSON, copies its fields into static fields and AppUtility, and
 * draws a star rating. Only after that succeeds does it request the user's services, which
 * FillAdapterData groups by category into completeServices and completeCategories before building
 * a two-tab pager (details, reviews). The error and offline branches also build the pager, so the
 * tabs appear even when loading fails. A broadcast receiver, registered between onStart and
 * onStop, shows new-activity indicators.
 */
package com.garlerex.navDrawer.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garlerex.AppUtility;
import com.garlerex.ConfirmPasswordActivity;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.navDrawer.Fragments.ProfileInfoFragment;
import com.garlerex.navDrawer.Fragments.ProfileReviewFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnPageChangeListener itself, so it is attached to the pager each time the pager is
 * rebuilt and receives tab changes in onPageSelected.
 */
public class LogedinUserProfile extends AppCompatActivity implements ViewPager.OnPageChangeListener{

    ViewPagerAdapter adapter;
    ViewPager fragmentViewPager;
    TabLayout tabLayout;
    /**
     * Maps a pager position to the tag of the fragment actually shown there. The adapter's
     * instantiateItem fills it and getFragment reads it; onCreate replaces it with an empty map.
     */
    public static HashMap<Integer, String> fragmentsPositions;
    TextView name;
    /**
     * Profile values copied from the last profile response, static so they can be read through the
     * class name. They come from JSONObject.get(...).toString(), so a JSON null arrives as the
     * text "null".
     */
    public static String userId, firstName, email, moblie, website, address, workPhone;
    public static AppUtility appUtility;
    public static String registrationDate, activity, business, description;
    public static boolean  isTablet = false;
    public static String serviceID = "", ServiceName = "";
    /**
     * Points at the most recently created instance of this activity.
     */
    public static LogedinUserProfile instance;
    FragmentManager mFragmentManager;
    public static CoordinatorLayout coordinatorLayout;
    static List<String> serviceIdList, headerList, serviceNameList;
    public static String orderId;
    public static String orderStatus;
    /**
     * Parallel lists: entry i of completeServices is the comma-joined service names for the
     * category at entry i of completeCategories.
     */
    public static ArrayList<String> completeServices = new ArrayList<String>();
    public static ArrayList<String> completeCategories = new ArrayList<String>();
    Receiver brReceiver;
    ImageView ratingBar1, ratingBar2, ratingBar3, ratingBar4, ratingBar5, imageNotifyAccount;
    /**
     * Holds the grouped category entries built by FillAdapterData. It is replaced on each
     * non-empty services response.
     */
    JSONArray jArray = new JSONArray();
    static ProgressBar loadingView;
    private RequestQueue mRequestQueue;
    int first_loop = 1;
    /**
     * Profile rating read in the profile response; it selects which star images are shown.
     */
    double rating = 0D;
    MyApplication app;
    /**
     * Connectivity checker used by LoadSubCategoryList; initializeUI uses the separate static
     * conn.
     */
    private InternetConnection connection;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logedin_user_profile);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        app = (MyApplication) getApplicationContext();
        instance = this;
        appUtility = new AppUtility();
        connection = new InternetConnection(this);
        fragmentsPositions = new HashMap<>();
        fragmentViewPager = (ViewPager) findViewById(R.id.profile_viewpager);
        tabLayout = (TabLayout) findViewById(R.id.profile_tabs);
        name = (TextView) findViewById(R.id.name);
        loadingView = (ProgressBar) findViewById(R.id.progressBar);
        ratingBar1 = (ImageView) findViewById(R.id.rating_img1);
        ratingBar2 = (ImageView) findViewById(R.id.rating_img2);
        ratingBar3 = (ImageView) findViewById(R.id.rating_img3);
        ratingBar4 = (ImageView) findViewById(R.id.rating_img4);
        ratingBar5 = (ImageView) findViewById(R.id.rating_img5);
        imageNotifyAccount = (ImageView) findViewById(R.id.imageViewNotifyAccount);
        // conn must be set before initializeUI runs, because initializeUI checks it first.
        conn = new InternetConnection(LogedinUserProfile.this);
        mFragmentManager = getSupportFragmentManager();
        serviceIdList = new ArrayList<>();
        headerList = new ArrayList<>();
        serviceNameList = new ArrayList<>();
        // The queue must exist before initializeUI adds the profile request; onDestroy stops it.
        mRequestQueue = Volley.newRequestQueue(LogedinUserProfile.this);
        // Toolbar setup comes first; initializeUI then starts loading and uses the views found
        // above.
        initToolbar();
        initializeUI();
    }
    private void initToolbar(){
        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.profile_screen_name));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean returnValue;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Clears the same AppUtility flag as onBackPressed, so the up button and back
                // behave alike.
                AppUtility.callOnCameraChange = false;
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(menuItem);
                break;
        }
        return returnValue;
    }

    public static InternetConnection conn;
    private void initializeUI() {
        // Marks the app as loaded before any request is sent.
        AppUtility.IsAppLoaded = true;
        // The profile is requested for AppUtility.userid, passed as the pProfileid query value.
        String webServiceUrl = AppUtility.webServiceUrl + "/api/UserProfile/Getmemberprofile?pProfileid=" + AppUtility.userid;
        // The progress bar stays visible until an error branch or the empty-services branch hides
        // it.
        showProgress();
        // for internet connection. use the following condition.
        if (!conn.haveNetworkConnection()) {
            // Even offline, LoadSubCategoryList is called. It checks connectivity again with its
            // own InternetConnection and, still offline, builds the pager and shows the
            // no-internet snackbar.
            try {
                String url3 = AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId=" + AppUtility.userid;
                LoadSubCategoryList(url3);
                // No profile was fetched, so the name view is blanked.
                name.setText("");
            } catch (Exception e) {
                // Reached only if the offline call above throws; the pager is still built so the
                // tabs exist.
                checkforNull();
                setupViewPager(fragmentViewPager);
                tabLayout.setupWithViewPager(fragmentViewPager);
                fragmentViewPager.setOnPageChangeListener(LogedinUserProfile.this);
            }
        } else {
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                    webServiceUrl, (JSONObject) null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try{
                        // Each get throws JSONException when its key is missing. Control then
                        // jumps to the catch below, which skips the rest of this block, including
                        // the services request.
                        userId = jsonObject.get("userId").toString();
                        firstName = jsonObject.get("firstName").toString();
                        email = jsonObject.get("email").toString();
                        website = jsonObject.get("website").toString();
                        business = jsonObject.get("businessName").toString();
                        address = jsonObject.get("address").toString();
                        workPhone = jsonObject.get("phone").toString();
                        moblie = jsonObject.get("mobile").toString();
                        activity = jsonObject.get("activity").toString();
                        description = jsonObject.get("description").toString();
                        name.setText(firstName);
                        // Copies contact and business fields into AppUtility so other screens can
                        // read them without this activity.
                        AppUtility.phone_num=workPhone;
                        AppUtility.mobile=moblie;
                        AppUtility.address=address;
                        AppUtility.description=description;
                        AppUtility.webaddress=website;
                        AppUtility.myBusinessName=business;
                        // Keeps the raw text as a fallback in case the reformatting below fails.
                        registrationDate = jsonObject.get("registrationDate").toString();
                        // getDouble throws JSONException for a missing or non-numeric value, which
                        // leads to the same catch.
                        rating = jsonObject.getDouble("rating");
                        // Each band is half a point wide and rounds up to the next half star, with
                        // one full star as the minimum even for 0. For example, 3.2 falls in (3,
                        // 3.5] and shows three full stars plus a half fourth, while 4.6 shows five
                        // full stars.
                        if(rating<=1){
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        }else if(rating>1 && rating<=1.5){
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_half_1);
                            ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        }else if(rating>1.5 && rating<=2){
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        }else if(rating>2 && rating<=2.5){
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.selected_star_half_1);
                            ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        }else if(rating>2.5 && rating<=3){
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.selected_star_1);
                            ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        }else if(rating>3 && rating<=3.5){
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.selected_star_1);
                            ratingBar4.setImageResource(R.drawable.selected_star_half_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        }else if(rating>3.5 && rating<=4){
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.selected_star_1);
                            ratingBar4.setImageResource(R.drawable.selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        }else if(rating>4 && rating<=4.5){
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.selected_star_1);
                            ratingBar4.setImageResource(R.drawable.selected_star_1);
                            ratingBar5.setImageResource(R.drawable.selected_star_half_1);
                        }else if(rating>4.5){
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.selected_star_1);
                            ratingBar4.setImageResource(R.drawable.selected_star_1);
                            ratingBar5.setImageResource(R.drawable.selected_star_1);
                        }

                        // Drops the first six and last two characters. What remains must parse as
                        // a long for GetLocalDateOnlyMonths.
                        String d1 = jsonObject.getString("registrationDate");
                        String d = d1.substring(6, d1.length() - 2);
                        try {
                            registrationDate = app.GetLocalDateOnlyMonths(Long.parseLong(d));
                            SimpleDateFormat f11 = new SimpleDateFormat("MM/dd/yyyy");
                            // Takes the first ten characters of the converted text, read as
                            // MM/dd/yyyy, and rebuilds them as a month abbreviation, a two-digit
                            // day, a comma and the four-digit year.
                            String s = registrationDate.substring(0, 10);
                            Date d11 = f11.parse(s);
                            String month = (String) DateFormat.format("MMM", d11);
                            String year = (String) DateFormat.format("yyyy", d11);
                            String dd = (String) DateFormat.format("dd", d11);
                            registrationDate = month + " " + dd + ", " + year;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The services request starts only after the profile is parsed, so the
                        // profile fields are set before FillAdapterData builds the fragments.
                        String url3 = AppUtility.webServiceUrl+"/api/ServicesCategories/GetUserServices?pUserId=" + AppUtility.userid;
                        LoadSubCategoryList(url3);
                    }
                    catch (JSONException ex){
                        // A malformed profile still yields the tabs, without services, and stops
                        // the spinner.
                        checkforNull();
                        setUpViewPager();
                        ex.printStackTrace();
                        hideProgress();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Any network failure builds the tabs and stops the spinner; only a timeout
                    // gets a message.
                    checkforNull();
                    setUpViewPager();
                    hideProgress();
                    if (volleyError instanceof TimeoutError) {
                        appUtility.showAlertSnackBar(LogedinUserProfile.this, "Timed out reading from server.", coordinatorLayout);
                    }
                }
            })
                    {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String,String> params = new HashMap<String,String>();
                            // Sends AppUtility.token_cell as the Auth-Token header on each
                            // attempt.
                            params.put("Auth-Token", AppUtility.token_cell);
                            return params;
                        }
                    };
            // Allows one retry. Volley's DefaultRetryPolicy adds timeout times multiplier on
            // retry, so with 1.0 the first attempt gets 40000 ms and the retry 80000 ms.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(40000,1,1.0f));
            mRequestQueue.add(jsonRequest);
        }
    }
    /**
     * Static so it can be called through the class name; it relies on the static loadingView set
     * in onCreate.
     */
    public static void hideProgress() {
        loadingView.setVisibility(View.GONE);
    }
    public void showProgress() {
        loadingView.setVisibility(View.VISIBLE);
    }
    /**
     * Each call creates a new adapter with new fragments and replaces the pager's previous
     * adapter. The order of addFrag fixes DETAILS at position 0 and REVIEWS at 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new ProfileInfoFragment(), "DETAILS");
        ProfileReviewFragment profileReviewFragment = new ProfileReviewFragment();
        adapter.addFrag(profileReviewFragment, "REVIEWS");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // getFragment returns null for a position not yet instantiated; instanceof is then false
        // and nothing changes.
        Fragment fragment = adapter.getFragment(position);
        if(fragment instanceof ProfileReviewFragment){
            // Opening the reviews tab hides the indicator that a broadcast or the notify flag made
            // visible.
            imageNotifyAccount.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Keeps fragments and titles in two lists that grow together, so index i in both describes the
     * same tab.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a fragment the manager already holds under its tag
            // rather than the one in mFragmentList. Recording the tag lets getFragment find the
            // fragment actually on screen.
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                Fragment f = (Fragment) obj;
                String tag = f.getTag();
                LogedinUserProfile.fragmentsPositions.put(position, tag);
            }
            return obj;
        }
        /**
         * Looks up the fragment through the recorded tag and mFragmentManager; returns null when
         * no tag was recorded for that position.
         */
        public Fragment getFragment(int position) {
            String tag = LogedinUserProfile.fragmentsPositions.get(position);
            if (tag == null)
                return null;
            return mFragmentManager.findFragmentByTag(tag);
        }
        @Override
        public Fragment getItem(int i) {
            // Used by the superclass only when no fragment with that position's tag already
            // exists.
            return mFragmentList.get(i);
        }
        @Override
        public int getItemPosition(Object object) {
        // POSITION_NONE makes it possible to reload the PagerAdapter
            return POSITION_NONE;
        }
        @Override
        public int getCount() {
            // Always 2 after setupViewPager, since it adds exactly two fragments.
            return mFragmentList.size();
        }
        /**
         * Call order decides tab order and the position each fragment is reached by.
         */
        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
    /**
     * Groups the services array by category, fills the two static lists, then builds the pager and
     * shows or hides the review indicator. An empty array skips the grouping, clears both lists
     * and shows a no-services snackbar.
     */
    private void FillAdapterData(JSONArray jaOriginal) {
        if (jaOriginal.length() > 0) {
            serviceIdList.clear();
            headerList.clear();
            serviceNameList.clear();
            jArray = new JSONArray();
            // lastCatID starts at 0, so the first entry with a non-zero categoryId always opens a
            // new group.
            int lastCatID = 0;
            int customListIndex = 0;
            JSONObject jObject2 = new JSONObject();
            JSONObject jOBJECT = new JSONObject();
            // services of the same category are joined into one entry
            for (int j = 0; j < jaOriginal.length(); j++) {
                try {
                    jObject2 = jaOriginal.getJSONObject(j);
                    // Only the previous entry is compared, so a category is merged only where its
                    // rows are adjacent. For example, rows (3,"A"), (3,"B"), (5,"C") become two
                    // entries: category 3 with "A, B" and category 5 with "C".
                    if (jObject2.getInt("categoryId") != lastCatID){
                        jOBJECT = new JSONObject( );
                        jOBJECT.put("categoryName", jObject2.getString("categoryName"));
                        jOBJECT.put("serviceName", jObject2.getString("serviceName"));
                        lastCatID = jObject2.getInt("categoryId");
                        jArray.put(customListIndex,jOBJECT);
                        customListIndex++;
                    }else{
                        // jOBJECT is the object already stored at the last index, so this both
                        // extends it and re-puts it in the same place.
                        jOBJECT.put("serviceName", jOBJECT.getString("serviceName") + ", " + jObject2.getString("serviceName"));
                        jArray.put(customListIndex-1, jOBJECT);
                    }
                } catch (JSONException e) {e.printStackTrace();}
            }
            // Both lists are cleared before refilling, so a repeated response replaces the
            // previous contents instead of appending.
            completeServices.clear();
            completeCategories.clear();
            for(int i=0;i<jArray.length();i++) {
                try {
                    JSONObject obj = jArray.getJSONObject(i);
                    completeServices.add(obj.getString("serviceName"));
                    completeCategories.add(obj.getString("categoryName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(LogedinUserProfile.this);
            // Re-reads the fragment manager that getFragment uses for its lookups.
            mFragmentManager = getSupportFragmentManager();
            // A one-shot flag: it is cleared here, the indicator is shown, and the pager jumps to
            // position 1, which is REVIEWS in setupViewPager's order.
            if (AppUtility.isNotifyProfileReview) {
                AppUtility.isNotifyProfileReview = false;
                imageNotifyAccount.setVisibility(View.VISIBLE);
                fragmentViewPager.setCurrentItem(1);
            } else {
                imageNotifyAccount.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // An empty response clears the static lists so no services from an earlier load
            // remain.
            completeServices.clear();
            completeCategories.clear();
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(LogedinUserProfile.this);
            mFragmentManager = getSupportFragmentManager();
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.no_services_found),coordinatorLayout);
            // Hides the spinner only if it is still showing.
            if (loadingView.isShown()) {
                hideProgress();
            }
        }
    }

    /**
     * Requests the user's services as a JSON array and passes a successful response to
     * FillAdapterData. The error, offline and exception branches each build the pager themselves.
     */
    private void LoadSubCategoryList(String url) {
        try{
        if (connection.haveNetworkConnection()){
            JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    if (loadingView.isShown()) {
                        first_loop = 1;
                    }
                    FillAdapterData(response);
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the tabs are built from the profile data alone and the spinner
                    // stops.
                    checkforNull();
                    setUpViewPager();
                    if(loadingView.isShown()) {
                        hideProgress();
                    }
                    error.printStackTrace();
                    // Only server errors and timeouts get a message; other failures show nothing.
                    if (error instanceof ServerError) {
                        appUtility.showAlertSnackBar(LogedinUserProfile.this, "Connection error",coordinatorLayout);
                    }
                    if (error instanceof TimeoutError) {
                        appUtility.showAlertSnackBar(LogedinUserProfile.this, "Connection timed out",coordinatorLayout);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Sends the same Auth-Token header as the profile request.
                    params.put("Auth-Token", AppUtility.token_cell);
                    return params;
                }
            };
            // One retry using AppUtility.socketTimeout; with multiplier 1 the retry's timeout is
            // twice the first.
            RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout, 1, 1f);
            req.setRetryPolicy(policy);
            mRequestQueue.add(req);
        }else{
            // Offline: builds the tabs without services and tells the user there is no connection.
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(LogedinUserProfile.this);
            mFragmentManager = getSupportFragmentManager();
            appUtility.showAlertSnackBar(LogedinUserProfile.this, getResources().getString(R.string.toast_no_internet_connection),coordinatorLayout);
        }
    }catch (Exception e){
        // Any exception while building or queueing the request still results in the tabs being
        // built.
        checkforNull();
        setupViewPager(fragmentViewPager);
        tabLayout.setupWithViewPager(fragmentViewPager);
        fragmentViewPager.setOnPageChangeListener(LogedinUserProfile.this);
        mFragmentManager = getSupportFragmentManager();
        e.printStackTrace(); }
    }
    /**
     * Opens ConfirmPasswordActivity, passing "profile" under the "calling" extra.
     */
    public void confirm_password_profile_new(View view){
        try{
            Intent loginIntent = new Intent(LogedinUserProfile.this, ConfirmPasswordActivity.class);
            loginIntent.putExtra("calling","profile");
            startActivity(loginIntent);
    }catch(Exception e){
        e.printStackTrace();
    }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Shows at most one message per resume, in this priority order. Each flag is cleared only
        // when its message is shown, so a second flag that is also set waits for the next resume.
        if(AppUtility.isCreditTransferred){
            appUtility.showInfoSnackBar(this, getResources().getString(R.string.transfer_credit_success_string),coordinatorLayout);
            AppUtility.isCreditTransferred = false;
        }else if(AppUtility.isInviteCodeSent){
            appUtility.showInfoSnackBar(this, getResources().getString(R.string.invite_code_success),coordinatorLayout);
            AppUtility.isInviteCodeSent = false;
        }else if(AppUtility.isPasswordChanged){
            appUtility.showInfoSnackBar(this, getResources().getString(R.string.toast_password_change_successfully),coordinatorLayout);
            AppUtility.isPasswordChanged = false;
        }else if(AppUtility.profile_updated_map){
            appUtility.showInfoSnackBar(this, getResources().getString(R.string.profile_updated),coordinatorLayout);
            AppUtility.profile_updated_map = false;
        }else if(AppUtility.profile_updated_General_info){
            appUtility.showInfoSnackBar(this, getResources().getString(R.string.profile_updated),coordinatorLayout);
            AppUtility.profile_updated_General_info = false;
        }else if(AppUtility.profile_updated_SubCat_business){
            appUtility.showInfoSnackBar(this, getResources().getString(R.string.profile_updated),coordinatorLayout);
            AppUtility.profile_updated_SubCat_business = false;
        }
    }
    /**
     * Re-finds the pager and tab views if either reference is null; any exception is ignored.
     */
    private void checkforNull() {
        try {
            if (fragmentViewPager == null) {
                fragmentViewPager = (ViewPager) findViewById(R.id.profile_viewpager);
            }
            if (tabLayout == null) {
                tabLayout = (TabLayout) findViewById(R.id.profile_tabs);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Routes the on-screen back arrow through onBackPressed.
     */
    public void onClickBackArrow(View view){
        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the same flag as the toolbar's up button.
        AppUtility.callOnCameraChange = false;
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so queued requests are not sent after the activity is
        // destroyed.
        mRequestQueue.stop();
    }

    /**
     * Public form of the pager setup used by the error branches: adapter, tabs, page listener and
     * a refreshed fragment manager.
     */
    public void setUpViewPager(){
        setupViewPager(fragmentViewPager);
        tabLayout.setupWithViewPager(fragmentViewPager);
        fragmentViewPager.setOnPageChangeListener(LogedinUserProfile.this);
        mFragmentManager = getSupportFragmentManager();
    }
    /*=================== Broadcast Receiver ================== */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registers only for a logged-in user; onStop unregisters under the same check.
            if(AppUtility.isUserLoggedIn()) {
                IntentFilter filter = new IntentFilter(AppUtility.ACTION_TYPE_REFRESH_PROFILE);
                IntentFilter filterReviews = new IntentFilter(AppUtility.ACTION_TYPE_REFRESH_PROFILE_REVIW);
                brReceiver = new Receiver();
                // One receiver serves both filters, so the single unregister in onStop removes
                // both.
                registerReceiver(brReceiver, filter);
                registerReceiver(brReceiver, filterReviews);
            }
        } catch (Exception e)
        {
          e.printStackTrace();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        try {
            if(AppUtility.isUserLoggedIn()){
                // If login state changed since onStart, brReceiver may be unregistered or null;
                // the resulting exception is caught below.
                unregisterReceiver(brReceiver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Turns refresh broadcasts into visible indicators without reloading any data.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches by substring rather than equality, and the profile action is tested first.
            // The info fragment's static indicator is null-checked because that fragment may not
            // have created its view yet.
            if(intent.getAction().contains(AppUtility.ACTION_TYPE_REFRESH_PROFILE)) {
                // show the notification indicator on the profile tab
                if( ProfileInfoFragment.imageNotifyAccount !=null)
                ProfileInfoFragment.imageNotifyAccount.setVisibility(View.VISIBLE);
            }
            else if(intent.getAction().contains(AppUtility.ACTION_TYPE_REFRESH_PROFILE_REVIW)){
                // show the notification indicator for reviews
                imageNotifyAccount.setVisibility(View.VISIBLE);
            }

        }
    }
}
