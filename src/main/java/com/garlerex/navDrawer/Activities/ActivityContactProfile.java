/*
 * Shows another user's profile in two tabs, details and reviews. It first sends a GET for the
 * member profile, with an Auth-Token header, through a Volley queue owned by this activity. On
 * success it fills the public fields, sets the name, the five star images and a reformatted
 * registration date, and then requests the user's service list. FillAdapterData groups that list
 * into parallel category and service lists, and only after that does setupViewPager create the
 * pager and tabs. So the calls run in this order: profile, services, grouping, pager. The failure
 * branches on this path (JSON errors, Volley errors, no connection, an empty list) still build the
 * pager, so the tabs appear with whatever fields were already set.
 */
package com.garlerex.navDrawer.Activities;

import android.content.Intent;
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
import android.util.Log;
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
import com.garlerex.ReviewFragment;
import com.garlerex.navDrawer.Fragments.FragmentContactProfile;
import com.garlerex.navDrawer.Fragments.FragmentContactReviews;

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
 * Implements ViewPager.OnPageChangeListener only so that onPageSelected can hide the notification
 * icon when a review page is chosen; the other two callbacks are empty.
 */
public class ActivityContactProfile extends AppCompatActivity implements ViewPager.OnPageChangeListener {


    public static ActivityManageContacts instance;
    public static int statusCode;
    public static boolean isTablet = false;
    /**
     * Maps a pager position to the tag the FragmentManager gave that page's fragment. It is filled
     * in instantiateItem and read by getFragment. It is static and replaced with a fresh map on
     * each initializeUI.
     */
    public static HashMap<Integer, String> fragmentsPositions;
    public static CoordinatorLayout coordinatorLayout;
    public static AppUtility appUtility;
    /**
     * These three static lists are cleared at the start of every non-empty service load in
     * FillAdapterData.
     */
    static List<String> headerList;
    static List<String> serviceIdList;
    static List<String> serviceNameList;
    public String supplierId = "";
    public String description;
    ViewPagerAdapter adapter;
    /**
     * Holds one object per run of consecutive services that share a category, with categoryName
     * and a comma-joined serviceName. FillAdapterData replaces it on each non-empty load.
     */
    JSONArray jArray = new JSONArray();
    int first_loop = 1;
    MyApplication app;

    public String userId;
    public String firstName;
    public String email;
    public String moblie;
    public String website;
    public String activity;
    public String address;
    public String registrationDate;
    public String brandUserLatitude;
    public String brandUserLongitude;
    public String brandUserCity;
    public String brandUserCountryISO;
    public String brandUserUserState;
    public String brandUserUserAddress;
    /**
     * Read from the "isPrivateKey" extra, defaulting to 0 when the extra is absent.
     */
    public int isPrivateKey;
    ImageView imageNotifyAccount;
    public String serviceID = "";
    public String ServiceName = "";
    /**
     * completeServices and completeCategories are parallel, one entry per category group at the
     * same index; completeServicesIds and servicesNames hold one entry per raw service in response
     * order.
     */
    public ArrayList<String> completeServices = new ArrayList<>();
    public ArrayList<String> completeServicesIds = new ArrayList<>();
    public ArrayList<String> servicesNames = new ArrayList<>();
    public ArrayList<String> completeCategories = new ArrayList<>();
    public boolean isContact = false;
    public String comingFrom = "";
    public InternetConnection conn;
    ViewPager fragmentViewPager;
    TabLayout tabLayout;
    TextView name;
    ProgressBar loadingView;
    ImageView ratingBar1, ratingBar2, ratingBar3, ratingBar4, ratingBar5;
    public String business;
    public String workPhone;
    public String longitude;
    public String latitude;

    /**
     * Set from the profile response's "rating" and used only to choose the star images; it stays 0
     * if the request fails before that key is read.
     */
    double rating = 0;
    FragmentManager mFragmentManager;
    private RequestQueue mRequestQueue;
    /**
     * Name of the calling screen, from the "class" extra. It decides whether the brand location
     * extras are read and whether onBackPressed sets a result.
     */
    public String cLASS = "";

    private InternetConnection connection;

    public String orderId;
    public String orderStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The transition is overridden before super.onCreate, and fade_in is used for both the
        // entering and the exiting animation.
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_profile);
        // Runs after setContentView because every findViewById in initializeUI needs the inflated
        // layout.
        initializeUI();
        AppUtility.sendAnalytics(getApplication(), "Category : Activity", "Action : onCreate", "Label : ProfileScreen, ActionBarActivity, onCreate");

    }

    /**
     * Binds views and helpers, reads the intent extras, then starts the profile request, or goes
     * straight to the service load when there is no connection. Callbacks arrive later on the main
     * thread, so the pager is not yet built when this method returns.
     */
    private void initializeUI() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();
        app = (MyApplication) getApplication();
        connection = new InternetConnection(this);
        fragmentsPositions = new HashMap<Integer, String>();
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
        conn = new InternetConnection(getApplicationContext());
        mFragmentManager = getSupportFragmentManager();
        initToolbar();
        serviceIdList = new ArrayList<>();
        headerList = new ArrayList<>();
        serviceNameList = new ArrayList<>();
        instance = new ActivityManageContacts();
        // The queue belongs to this activity and is stopped in onDestroy.
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        AppUtility.IsAppLoaded = true;

        Intent intent = getIntent();

        supplierId = intent.getStringExtra("supplierId");
        cLASS = intent.getStringExtra("class");
        isPrivateKey =  intent.getIntExtra("isPrivateKey", 0);
        // Only callers identifying as FragmentTopBrands pass location extras. Coordinates arrive
        // as doubles and are stored as strings, so a missing extra becomes "0.0".
        if (cLASS.equals("FragmentTopBrands")) {
            supplierId = intent.getStringExtra("supplierId");

            brandUserLatitude = String.valueOf(intent.getDoubleExtra("latitude", 0));
            brandUserLongitude =  String.valueOf(intent.getDoubleExtra("longitude", 0));
            brandUserCity = intent.getStringExtra("userCity");
            brandUserCountryISO = intent.getStringExtra("userCountry");
            brandUserUserState =  intent.getStringExtra("userState");
            brandUserUserAddress =  intent.getStringExtra("userAddress");
        }

        // supplierId is concatenated directly as the pProfileid query value; the same id is reused
        // for the services URL.
        String profileApiUrl = AppUtility.webServiceUrl + "/api/UserProfile/Getmemberprofile?pProfileid=" + supplierId;
        // The spinner shown here is hidden by whichever branch finishes the load: FillAdapterData,
        // an error listener, or the offline branch of LoadSubCategoryList.
        showProgress();
        if (conn.haveNetworkConnection()) {
            // The (JSONObject) null cast selects the constructor that takes a request body, so
            // this GET is sent with no body.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, profileApiUrl, (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Each getString, getDouble and getBoolean throws JSONException on
                                // a missing key. That jumps to the catch below, which builds the
                                // pager with only the fields read so far and skips the services
                                // request.
                                userId = response.getString("userId");
                                firstName = response.getString("firstName");
                                email = response.getString("email");
                                moblie = response.getString("mobile");
                                rating = response.getDouble("rating");
                                website = response.getString("website");
                                address = response.getString("address");
                                business = response.getString("businessName");
                                activity = response.getString("activity");
                                latitude = response.getString("latitude");
                                longitude = response.getString("longitude");
                                isContact = response.getBoolean("isContact");
                                workPhone = response.getString("phone");
                                description = response.getString("description");
                                // Only a provisional value; it is replaced by the formatted date
                                // below when parsing succeeds.
                                registrationDate = response.get("registrationDate").toString();
                                name.setText(firstName);
                                // The bands run in half-star steps over the range (1, 4.5]. For
                                // example, rating 3.2 falls in (3, 3.5], giving three full stars,
                                // a half fourth star and an empty fifth. Any value of 1 or less,
                                // including 0, shows one full star, and anything above 4.5 shows
                                // five full stars.
                                if (rating <= 1) {
                                    ratingBar1.setImageResource(R.drawable.selected_star_1);
                                    ratingBar2.setImageResource(R.drawable.not_selected_star_1);
                                    ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                                    ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                                    ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                                } else if (rating > 1 && rating <= 1.5) {
                                    ratingBar1.setImageResource(R.drawable.selected_star_1);
                                    ratingBar2.setImageResource(R.drawable.selected_star_half_1);
                                    ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                                    ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                                    ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                                } else if (rating > 1.5 && rating <= 2) {
                                    ratingBar1.setImageResource(R.drawable.selected_star_1);
                                    ratingBar2.setImageResource(R.drawable.selected_star_1);
                                    ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                                    ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                                    ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                                } else if (rating > 2 && rating <= 2.5) {
                                    ratingBar1.setImageResource(R.drawable.selected_star_1);
                                    ratingBar2.setImageResource(R.drawable.selected_star_1);
                                    ratingBar3.setImageResource(R.drawable.selected_star_half_1);
                                    ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                                    ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                                } else if (rating > 2.5 && rating <= 3) {
                                    ratingBar1.setImageResource(R.drawable.selected_star_1);
                                    ratingBar2.setImageResource(R.drawable.selected_star_1);
                                    ratingBar3.setImageResource(R.drawable.selected_star_1);
                                    ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                                    ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                                } else if (rating > 3 && rating <= 3.5) {
                                    ratingBar1.setImageResource(R.drawable.selected_star_1);
                                    ratingBar2.setImageResource(R.drawable.selected_star_1);
                                    ratingBar3.setImageResource(R.drawable.selected_star_1);
                                    ratingBar4.setImageResource(R.drawable.selected_star_half_1);
                                    ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                                } else if (rating > 3.5 && rating <= 4) {
                                    ratingBar1.setImageResource(R.drawable.selected_star_1);
                                    ratingBar2.setImageResource(R.drawable.selected_star_1);
                                    ratingBar3.setImageResource(R.drawable.selected_star_1);
                                    ratingBar4.setImageResource(R.drawable.selected_star_1);
                                    ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                                } else if (rating > 4 && rating <= 4.5) {
                                    ratingBar1.setImageResource(R.drawable.selected_star_1);
                                    ratingBar2.setImageResource(R.drawable.selected_star_1);
                                    ratingBar3.setImageResource(R.drawable.selected_star_1);
                                    ratingBar4.setImageResource(R.drawable.selected_star_1);
                                    ratingBar5.setImageResource(R.drawable.selected_star_half_1);
                                } else if (rating > 4.5) {
                                    ratingBar1.setImageResource(R.drawable.selected_star_1);
                                    ratingBar2.setImageResource(R.drawable.selected_star_1);
                                    ratingBar3.setImageResource(R.drawable.selected_star_1);
                                    ratingBar4.setImageResource(R.drawable.selected_star_1);
                                    ratingBar5.setImageResource(R.drawable.selected_star_1);
                                }


                                // Strip the wrapper characters around the numeric timestamp
                                String pUTCDate = response.getString("registrationDate").substring(6, response.getString("registrationDate").length() - 2);
                                // The line above drops the first six and last two characters of
                                // the raw value. Long.parseLong then needs the remainder to be
                                // digits only; otherwise the NumberFormatException is caught here
                                // and registrationDate keeps its last assigned value.
                                try {

                                    // The first ten characters of the localized result are parsed
                                    // with the MM/dd/yyyy pattern and rebuilt in the form "MMM dd,
                                    // yyyy", using the abbreviated month name.
                                    registrationDate = app.GetLocalDateOnlyMonths(Long.parseLong(pUTCDate));
                                    SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");
                                    String pOrderDate = registrationDate.substring(0, 10);
                                    Date pdate = vSDF.parse(pOrderDate);
                                    String stringMonth = (String) DateFormat.format("MMM", pdate);
                                    String year = (String) DateFormat.format("yyyy", pdate);
                                    String day = (String) DateFormat.format("dd", pdate);
                                    registrationDate = stringMonth + " " + day + ", " + year;

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // On the success path the pager is not built here; the services
                                // request's callbacks build it once that list arrives.
                                LoadSubCategoryList(AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId=" + supplierId);
                            } catch (JSONException e2) {
                                // Parse failure: the tabs are still set up so the screen is
                                // usable, using whatever profile fields were assigned before the
                                // exception.
                                checkForNull();
                                setupViewPager(fragmentViewPager);
                                tabLayout.setupWithViewPager(fragmentViewPager);
                                fragmentViewPager.setOnPageChangeListener(ActivityContactProfile.this);
                                e2.printStackTrace();
                                hideProgress();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley failure builds the pager without loading services. Only a
                    // TimeoutError shows a message; other errors are just logged.
                    checkForNull();
                    setupViewPager(fragmentViewPager);
                    tabLayout.setupWithViewPager(fragmentViewPager);
                    fragmentViewPager.setOnPageChangeListener(ActivityContactProfile.this);
                    error.printStackTrace();
                    hideProgress();
                    if (error instanceof TimeoutError) {
                        appUtility.showAlertSnackBar(ActivityContactProfile.this, "Timed out reading from server.", coordinatorLayout);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // Both requests in this class send AppUtility.token_cell under the Auth-Token
                    // header.
                    params.put("Auth-Token", AppUtility.token_cell);
                    return params;
                }
            };
            // Gives the profile call a 40000 ms initial timeout with Volley's default retry count
            // and backoff multiplier, unlike the services call, which uses
            // AppUtility.socketTimeout.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


            mRequestQueue.add(jsonRequest);

        } else {

            // With no connection the name is cleared and LoadSubCategoryList is still called. Its
            // own connection check normally fails too, so it builds the pager and shows the
            // no-internet snackbar.
            try {
                LoadSubCategoryList(AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId=" + supplierId);
                name.setText("");
            }
            catch (Exception ex)
            {
                // Reached only if the call above throws. LoadSubCategoryList catches its own
                // exceptions, so this mainly covers failures of setText.
                checkForNull();
                setupViewPager(fragmentViewPager);
                tabLayout.setupWithViewPager(fragmentViewPager);
                fragmentViewPager.setOnPageChangeListener(ActivityContactProfile.this);
            }

        }
    }

    /**
     * The toolbar must become the support action bar before the title is set and the up arrow
     * enabled; otherwise getSupportActionBar returns null and no up arrow appears.
     */
    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_others_profile);
        setSupportActionBar(mToolbar);

        setTitle(getResources().getString(R.string.profile_screen_name));
        mToolbar.setTitleTextColor(AppUtility.getColorWrapper(this, R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }


    /**
     * The up arrow goes through onBackPressed so it runs the same result and finish logic as the
     * hardware back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Creates a new adapter with new fragment instances on each call: DETAILS at position 0 and
     * REVIEWS at position 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new FragmentContactProfile(), "DETAILS");
        adapter.addFrag(new FragmentContactReviews(), "REVIEWS");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * getFragment returns null for a page that has not been instantiated yet, and instanceof is
     * false for null, so nothing happens in that case. The icon is hidden only when the selected
     * fragment is a ReviewFragment, and it is never shown again here.
     */
    @Override
    public void onPageSelected(int position) {
        Fragment fragment = adapter.getFragment(position);
        if (fragment instanceof ReviewFragment) {
            imageNotifyAccount.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Keeps fragments and titles in two parallel lists filled by addFrag, and records each
     * instantiated fragment's tag in the shared fragmentsPositions map.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }


        /**
         * FragmentPagerAdapter may hand back a fragment the manager restored instead of the one in
         * mFragmentList, so the tag of the actual instance is recorded here for getFragment to
         * look up.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                // record the fragment tag here.
                Fragment f = (Fragment) obj;
                String tag = f.getTag();
                fragmentsPositions.put(position, tag);
            }
            return obj;
        }

        /**
         * Looks fragments up through the FragmentManager by tag, not in mFragmentList, so the
         * lookup finds the instance actually attached to the pager.
         */
        public Fragment getFragment(int position) {
            String tag = fragmentsPositions.get(position);
            if (tag == null)
                return null;
            return mFragmentManager.findFragmentByTag(tag);
        }

        /**
         * Returning POSITION_NONE makes the pager treat every page as removed when
         * notifyDataSetChanged is called, so all pages are recreated.
         */
        @Override
        public int getItemPosition(Object object) {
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

        /**
         * Both lists grow together, so getItem and getPageTitle can index them with the same
         * position.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Result code 0 is Activity.RESULT_CANCELED. It is set only when the caller identified
        // itself as SearchContactsActivity.
        if (cLASS.equals("SearchContactsActivity")) {
            Intent returnIntent = new Intent();
            setResult(0, returnIntent);

        }

        // Both branches call finish; the only difference is that the flag is reset to false when
        // it was set.
        if (AppUtility.canGoBackAfterRemove) {
            AppUtility.canGoBackAfterRemove = false;
            finish();
        } else
            finish();


    }

    public void showProgress() {
        loadingView.setVisibility(View.VISIBLE);

    }


    public void hideProgress() {
        loadingView.setVisibility(View.GONE);
    }


    /**
     * Consumes the services array. Worked example: categoryIds A, A, B, A with services s1 to s4
     * give three groups, {A, "s1, s2"}, {B, s3} and {A, s4}; only consecutive entries merge, so A
     * appears twice. lastCatID starts at 0. A first item with categoryId 0 therefore takes the
     * else branch, where getString on the empty object throws; that item is skipped from the
     * groups but its id and name were already recorded.
     */
    private void FillAdapterData(JSONArray jaOriginal) {
        if (jaOriginal.length() > 0) {

            serviceIdList.clear();
            headerList.clear();
            serviceNameList.clear();

            jArray = new JSONArray();
            int lastCatID = 0;
            int customListIndex = 0;
            JSONObject jOBJECT = new JSONObject();
            completeServicesIds.clear();
            servicesNames.clear();
            // Group consecutive services of the same category into one entry
            for (int j = 0; j < jaOriginal.length(); j++) {
                try {
                    // The id and name are recorded before the grouping logic runs, so they are
                    // kept even when the grouping step throws for that item.
                    completeServicesIds.add(jaOriginal.getJSONObject(j).getString("serviceId"));
                    servicesNames.add(jaOriginal.getJSONObject(j).getString("serviceName"));
                    JSONObject jObject = jaOriginal.getJSONObject(j);
                    if (jObject.getInt("categoryId") != lastCatID) {
                        jOBJECT = new JSONObject();
                        jOBJECT.put("categoryName", jObject.getString("categoryName"));
                        jOBJECT.put("serviceName", jObject.getString("serviceName"));
                        lastCatID = jObject.getInt("categoryId");
                        jArray.put(customListIndex, jOBJECT);
                        customListIndex++;


                    } else {
                        // jOBJECT is the same instance already stored at customListIndex - 1, so
                        // the put replaces the slot with the same object after its serviceName has
                        // been extended.
                        jOBJECT.put("serviceName", jOBJECT.getString("serviceName") + ", " + jObject.getString("serviceName"));
                        jArray.put(customListIndex - 1, jOBJECT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Flattens the groups into two index-aligned lists: completeServices[i] holds the
            // comma-joined services of completeCategories[i].
            completeServices.clear();
            completeCategories.clear();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = null;
                try {
                    obj = jArray.getJSONObject(i);
                    completeServices.add(obj.getString("serviceName"));
                    completeCategories.add(obj.getString("categoryName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The pager is built only after all the lists above are filled, so the fragments it
            // creates come into existence with the data already in place.
            checkForNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(ActivityContactProfile.this);
            mFragmentManager = getSupportFragmentManager();
            hideProgress();
        } else {
            checkForNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(ActivityContactProfile.this);
            mFragmentManager = getSupportFragmentManager();
            appUtility.showAlertSnackBar(ActivityContactProfile.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
            if (loadingView.isShown()) {
                hideProgress();
            }

        }


    }


    /**
     * Fetches the user's services as a JSON array. A successful response goes to FillAdapterData.
     * A Volley error, no connection, or an exception while building the request each set up the
     * pager directly.
     */
    private void LoadSubCategoryList(String url) {

        try {

            if (connection.haveNetworkConnection()) {

                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                if (loadingView.isShown()) {
                                    first_loop = 1;

                                }
                                // Every successful response, even an empty array, is handed to
                                // FillAdapterData, which then builds the pager.
                                FillAdapterData(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failure still builds the pager. A ServerError and a TimeoutError each
                        // show their own snackbar; other error types are only logged.
                        checkForNull();
                        setupViewPager(fragmentViewPager);
                        tabLayout.setupWithViewPager(fragmentViewPager);
                        fragmentViewPager.setOnPageChangeListener(ActivityContactProfile.this);
                        mFragmentManager = getSupportFragmentManager();
                        if (loadingView.isShown()) {
                            hideProgress();
                        }
                        error.printStackTrace();
                        if (error instanceof ServerError) {
                            appUtility.showAlertSnackBar(ActivityContactProfile.this, "Connection error", coordinatorLayout);
                        }
                        if (error instanceof TimeoutError) {
                            appUtility.showAlertSnackBar(ActivityContactProfile.this, "Connection timed out", coordinatorLayout);
                        }

                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("Auth-Token", AppUtility.token_cell);

                        return params;
                    }
                };


                // The initial timeout comes from AppUtility.socketTimeout, combined with Volley's
                // default retry count and backoff multiplier.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                req.setRetryPolicy(policy);

                mRequestQueue.add(req);
            } else {
                // This check uses the activity-context connection object, while initializeUI used
                // the application-context one, so the two checks are made separately.
                checkForNull();
                setupViewPager(fragmentViewPager);
                tabLayout.setupWithViewPager(fragmentViewPager);
                fragmentViewPager.setOnPageChangeListener(ActivityContactProfile.this);
                mFragmentManager = getSupportFragmentManager();
                appUtility.showAlertSnackBar(ActivityContactProfile.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                hideProgress();
            }
        } catch (Exception e) {
            // Unlike the other branches, this catch does not hide the spinner or show a message.
            checkForNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(ActivityContactProfile.this);
            mFragmentManager = getSupportFragmentManager();
            e.printStackTrace();
        }

    }


    /**
     * Public, with a View parameter, as a layout onClick handler needs. It opens
     * ConfirmPasswordActivity with calling set to "profile"; any exception from starting it is
     * caught and only logged.
     */
    public void confirm_password_profile_new(View view) {
        try {
            Intent loginIntent = new Intent(getApplicationContext(), ConfirmPasswordActivity.class);
            loginIntent.putExtra("calling", "profile");
            startActivity(loginIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows at most one snackbar per resume. The credit-transfer flag takes precedence, so if both
     * flags are set the review flag stays set until a later resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppUtility.isCreditTransferred) {
            appUtility.showInfoSnackBar(ActivityContactProfile.this, getResources().getString(R.string.transfer_credit_success_string), coordinatorLayout);
            AppUtility.isCreditTransferred = false;
        } else if (AppUtility.isReview_Success) {
            appUtility.showInfoSnackBar(ActivityContactProfile.this, getResources().getString(R.string.review_submitted_string), coordinatorLayout);
            AppUtility.isReview_Success = false;
        }


    }

    /**
     * Stopping the queue halts its dispatchers, so queued requests from this screen are not
     * processed after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRequestQueue.stop();
    }

    /**
     * Looks the pager and tabs up again if either reference is null, so the setup calls that
     * follow it have views to work with.
     */
    private void checkForNull() {
        try {
            if (fragmentViewPager == null) {
                fragmentViewPager = (ViewPager) findViewById(R.id.profile_viewpager);
            }
            if (tabLayout == null) {
                tabLayout = (TabLayout) findViewById(R.id.profile_tabs);

            }
        } catch (Exception ex) {
            Log.i("", "");
        }
    }
}
