/*
 * Shows another member's profile: their name, five star images for their rating, and a two-tab
 * pager of details and reviews, plus a menu action to add or remove the member from the viewer's
 * network. initializeUI takes the target ids from the Intent or from static AppUtility copies and
 * requests the profile with Volley. On success it requests the member's services, and
 * FillAdapterData groups them by category before the pager is built. Each failure path still
 * builds the pager. The network state is held in the static isKeyAlreadyAdded and shown by the
 * menu icon; checkPrivateKey and invokeWS2 update both through AsyncTasks.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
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
import com.garlerex.navDrawer.Fragments.OthersProfileFrag;
import com.garlerex.navDrawer.Fragments.OthersReviewFrag;
import com.garlerex.navDrawer.Services.AddPrivateKeyNavigation;
import com.garlerex.services.WebRequestCodeAccepted;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnPageChangeListener so the activity itself can be registered on the pager each time
 * the pager is set up.
 */
public class ActivityOthersProfile extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    public static AppUtility appUtility;
    /**
     * Anchor view for every snackbar this class shows, and for those shown from the request
     * callbacks through the static reference.
     */
    public static CoordinatorLayout coordinatorLayout;
    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static ActivityOthersProfile instance;
    public static boolean isTablet = false;
    /**
     * Maps a pager position to the fragment tag recorded by ViewPagerAdapter.instantiateItem.
     * getFragment returns null for a position that has not been instantiated yet.
     */
    public static HashMap<Integer, String> fragmentsPositions;
    /**
     * Reassigned each time onCreateOptionsMenu runs. checkPrivateKey and invokeWS2 change its
     * icon, so they depend on the menu having been created before their results arrive.
     */
    public static MenuItem privateKey;
    /**
     * Static, so the value outlives this activity. It decides which dialog callAddPrivate shows.
     * checkPrivateKey sets it, and a successful removal in invokeWS2 clears it.
     */
    public static boolean isKeyAlreadyAdded = false;
    public InternetConnection conn;
    /**
     * The profile values below are copied from the profile response as strings. They stay null
     * when the request fails or there is no network, because the pager is built anyway.
     */
    public String userId;
    public String firstName;
    public String email;
    public String website;
    public String business;
    public String address;
    public String workPhone;
    public String moblie;
    public String activity;
    public String description;
    public String registrationDate;
    /**
     * Both of these are overwritten in initializeUI by an Intent extra or a static copy, so the
     * empty default does not survive onCreate. getStringExtra yields null when the extra is
     * absent.
     */
    public String serviceID = "";
    public String ServiceName = "";
    public String orderId;
    public String orderStatus;
    /**
     * Parallel lists filled by FillAdapterData. Index i of completeServices holds the comma-joined
     * service names of the category at index i of completeCategories.
     */
    public ArrayList<String> completeServices = new ArrayList<>();
    public ArrayList<String> completeCategories = new ArrayList<>();
    /**
     * initializeUI replaces this with the "comingFrom" extra when extras exist; Bundle.getString
     * gives null if that key is missing.
     */
    public String comingFrom = "";
    FragmentManager mFragmentManager;
    TextView name;
    ViewPager fragmentViewPager;
    TabLayout tabLayout;
    ImageView imageNotifyAccount;
    ViewPagerAdapter adapter;

    ImageView ratingBar1, ratingBar2, ratingBar3, ratingBar4, ratingBar5;
    /**
     * Star rating read from the profile response. Its range band decides which of the five images
     * show a full, half or empty star.
     */
    double rating = 0;
    MyApplication app;
    String supplierId = "";
    ProgressBar loadingView;
    /**
     * Holds one object per category group, built by FillAdapterData and replaced with a new array
     * on each non-empty service response.
     */
    JSONArray jArray = new JSONArray();
    static List<String> serviceIdList, headerList, serviceNameList;
    int first_loop = 1;
    private InternetConnection connection;
    /**
     * Volley queue owned by this activity: created in initializeUI, used for both GET requests,
     * and stopped in onDestroy.
     */
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the fade animation for the transition into this screen before the content is
        // inflated.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_profile);
        // Assigned before initializeUI so the static reference exists before any request is
        // queued.
        instance = this;
        initializeUI();

        AppUtility.sendAnalytics(
                getApplication(),
                "Category : Activity",
                "Action : onCreate",
                "Label : "+ "ProfileScreen, "+"ActionBarActivity, onCreate"
        );
    }

    /**
     * Binds the views, decides which member to show and starts the profile request. The pager is
     * not built here but at the end of whichever request path finishes last or fails.
     */
    private void initializeUI() {

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();
        app = (MyApplication) getApplication();
        connection = new InternetConnection(ActivityOthersProfile.this);
        // A fresh map is made because the field is static: this drops tags recorded by an earlier
        // instance.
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

        conn = new InternetConnection(getApplicationContext());
        mFragmentManager = getSupportFragmentManager();

        initToolbar();
        // Extras can be null when the activity was started without any, so comingFrom keeps its
        // empty default in that case.
        Bundle extra = getIntent().getExtras();
        if (extra != null)
            comingFrom = extra.getString("comingFrom");


        serviceIdList = new ArrayList<>();
        headerList = new ArrayList<>();
        serviceNameList = new ArrayList<>();

        // A new queue per activity instance, so onDestroy can stop it without touching other
        // screens.
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        String profileApiUrl;
        AppUtility.IsAppLoaded = true;

        // When a review was just submitted, the profile parameters come from the static copies
        // saved at an earlier launch rather than from the Intent. The flag is cleared so the
        // confirmation snackbar shows only once.
        if (AppUtility.isReview_Success) {
            appUtility.showInfoSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.review_submitted_string), coordinatorLayout);
            AppUtility.isReview_Success = false;

            orderStatus = AppUtility.profileOrderStatus;
            supplierId = AppUtility.profileSupplierId;
            serviceID = AppUtility.profileServiceID;
            orderId = AppUtility.profileOrgerID;
            ServiceName = AppUtility.serviceName;

            // Both branches build the same URL from supplierId; string concatenation turns a null
            // supplierId into the text "null" in the query.
            profileApiUrl = AppUtility.webServiceUrl + "/api/UserProfile/Getmemberprofile?pProfileid=" + supplierId;

        } else {

            Intent intent = getIntent();
            orderStatus = intent.getStringExtra("OrderStatus");
            supplierId = intent.getStringExtra("supplierId");
            serviceID = intent.getStringExtra("sID");
            orderId = intent.getStringExtra("OrderID");
            ServiceName = intent.getStringExtra("ServiceName");

            // The Intent values are saved in AppUtility so the review-success branch above can
            // rebuild the same profile later. onBackPressed resets them to empty strings.
            AppUtility.profileOrderStatus = orderStatus;
            AppUtility.profileSupplierId = supplierId;
            AppUtility.profileServiceID = serviceID;
            AppUtility.profileOrgerID = orderId;
            AppUtility.serviceName = ServiceName;

            profileApiUrl = AppUtility.webServiceUrl + "/api/UserProfile/Getmemberprofile?pProfileid=" + supplierId;
        }

        //showProgress
        showProgress();
        // Without a connection the profile request is skipped entirely. LoadSubCategoryList is
        // still called and checks the network again itself.
        if (conn.haveNetworkConnection()) {
            //GET REQUEST FOR PROFILE by jsonObject
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, profileApiUrl, (JSONObject) null
                    , new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // Each get throws JSONException when its key is missing, which jumps to
                        // the catch below. That path builds the pager without requesting services.
                        userId = response.get("userId").toString();
                        firstName = response.get("firstName").toString();
                        email = response.get("email").toString();
                        website = response.get("website").toString();
                        business = response.get("businessName").toString();
                        address = response.get("address").toString();
                        workPhone = response.get("phone").toString();
                        moblie = response.get("mobile").toString();
                        activity = response.get("activity").toString();
                        description = response.get("description").toString();
                        name.setText(firstName);
                        registrationDate = response.get("registrationDate").toString();

                        // getDouble also accepts a numeric string and throws JSONException when
                        // the value cannot be read as a number.
                        rating = (double) response.getDouble("rating");

                        // Each half-point band adds one half star. For example, 3.2 falls in the
                        // band above 3.0 up to 3.5, giving three full stars, a half fourth star
                        // and an empty fifth. Any value up to 1.0, including 0, shows one full
                        // star.
                        if (rating <= 1.0) {
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 1.0 && rating <= 1.5) {
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_half_1);
                            ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 1.5 && rating <= 2.0) {
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 2.0 && rating <= 2.5) {
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.selected_star_half_1);
                            ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);

                        } else if (rating > 2.5 && rating <= 3.0) {
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.selected_star_1);
                            ratingBar4.setImageResource(R.drawable.not_selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 3.0 && rating <= 3.5) {
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.selected_star_1);
                            ratingBar4.setImageResource(R.drawable.selected_star_half_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 3.5 && rating <= 4.0) {
                            ratingBar1.setImageResource(R.drawable.selected_star_1);
                            ratingBar2.setImageResource(R.drawable.selected_star_1);
                            ratingBar3.setImageResource(R.drawable.selected_star_1);
                            ratingBar4.setImageResource(R.drawable.selected_star_1);
                            ratingBar5.setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 4.0 && rating <= 4.5) {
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

                        // Drops the first six and the last two characters and keeps the rest for
                        // Long.parseLong. For a 21-character value, characters 6 through 18
                        // remain.
                        String pUTCDate = response.getString("registrationDate").substring(6, response.getString("registrationDate").length() - 2);
                        //convert UTC date to local date
                        try {///MM/dd/yyyy
                            // The converted local date is read back through its first ten
                            // characters as MM/dd/yyyy, then rebuilt as short month name, day and
                            // four-digit year, such as "Mar 07" followed by the year.
                            registrationDate = app.GetLocalDateOnlyMonths(Long.parseLong(pUTCDate));
                            SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");
                            String pOrderDate = (String) registrationDate.substring(0, 10);
                            Date pdate = vSDF.parse(pOrderDate);
                            CharSequence stringMonth = DateFormat.format("MMM", pdate);
                            CharSequence year = DateFormat.format("yyyy", pdate);
                            CharSequence day = DateFormat.format("dd", pdate);
                            registrationDate = stringMonth + " " + day + ", " + year;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // The services request starts only after every profile field is assigned.
                        // The pager it eventually builds therefore sees the filled values.
                        final String url = AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId=" + supplierId;
                        LoadSubCategoryList(url);

                        // The network-membership check runs only when a lead context set
                        // isLead_PrivateKey; the same flag makes the menu item visible.
                        if (AppUtility.isLead_PrivateKey) {
                            callForPrivateKey();
                        }
                    } catch (JSONException e) {
                        // A missing or mistyped field ends here: the pager is built with whatever
                        // fields were set before the failure, and no services request is made.
                        checkforNull();
                        setupViewPager(fragmentViewPager);
                        tabLayout.setupWithViewPager(fragmentViewPager);
                        fragmentViewPager.setOnPageChangeListener(ActivityOthersProfile.this);
                        e.printStackTrace();
                        hideProgress();
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // On any Volley failure the pager is still built so the screen is usable. Only
                    // a timeout gets a user-visible message.
                    checkforNull();
                    setupViewPager(fragmentViewPager);
                    tabLayout.setupWithViewPager(fragmentViewPager);
                    fragmentViewPager.setOnPageChangeListener(ActivityOthersProfile.this);
                    error.printStackTrace();
                    hideProgress();

                    if (error instanceof TimeoutError) {
                        appUtility.showAlertSnackBar(ActivityOthersProfile.this, "Timed out reading from server.", ActivityOthersProfile.coordinatorLayout);
                    }
                }

            }) {
                //This is for Headers If You Needed
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Every request sends the session token as an Auth-Token header;
                    // AppUtility.token_cell is read when Volley builds the request.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Auth-Token", AppUtility.token_cell);
                    return params;
                }
            };

            // 40000 ms initial timeout for the profile call, with Volley's default retry count and
            // backoff multiplier.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            //Adding JsonObject request to request queue
            mRequestQueue.add(jsonRequest);

        } else {
            // Offline path: LoadSubCategoryList finds no network, builds the pager and shows the
            // no-connection snackbar. The catch only covers exceptions thrown while doing that.
            try {
                final String url = AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId=" + supplierId;
                LoadSubCategoryList(url);
                // The name stays blank because no profile was loaded.
                name.setText("");
            } catch (Exception e) {
                checkforNull();
                setupViewPager(fragmentViewPager);
                tabLayout.setupWithViewPager(fragmentViewPager);
                fragmentViewPager.setOnPageChangeListener(ActivityOthersProfile.this);
            }

        }

    }

    //Initializing toolbar
    private void initToolbar() {

        // The toolbar must be installed as the support action bar before the title and the up
        // button can be set through it.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_others_profile);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.profile_screen_name));

        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    //choosing item from optionsMenu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through onBackPressed so the same static flags are reset as for the
        // hardware back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Opens the add or remove dialog, then falls through to default and returns the
            // superclass result instead of true.
            case R.id.private_key:
                callAddPrivate();

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_private_key, menu);
        // Kept in a static field so the key check and removal code can change the icon later.
        privateKey = menu.findItem(R.id.private_key);

        // The item is shown only in the lead context; otherwise it stays in the menu but is
        // hidden.
        if (AppUtility.isLead_PrivateKey)
            privateKey.setVisible(true);
        else
            privateKey.setVisible(false);
        return true;
    }

    //setup viewPager and adding corresponding fragments
    private void setupViewPager(ViewPager viewPager) {
        // Each call makes a new adapter with two new fragments and replaces the previous one. This
        // is safe to repeat because several paths may reach it.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new OthersProfileFrag(), "DETAILS");
        adapter.addFrag(new OthersReviewFrag(), "REVIEWS");
        viewPager.setAdapter(adapter);
    }

    //ViewPager PageChangeListener method
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    //ViewPager PageChangeListener method
    @Override
    public void onPageSelected(int position) {

        // getFragment returns null for a page whose fragment has not been instantiated yet; null
        // fails the instanceof test, so nothing changes.
        Fragment fragment = adapter.getFragment(position);
        if (fragment instanceof ReviewFragment) {
            imageNotifyAccount.setVisibility(View.INVISIBLE);
        }
    }

    //ViewPager PageChangeListener method
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {

        // Only one of the two visiting flags is cleared per back press, the business flag taking
        // priority.
        if (AppUtility.visitingBusinessProfile)
            AppUtility.visitingBusinessProfile = false;
        else if (AppUtility.visitingCustomerProfile)
            AppUtility.visitingCustomerProfile = false;

        if (AppUtility.isLead_PrivateKey)
            AppUtility.isLead_PrivateKey = false;

        if (AppUtility.isAcceptedShowReview)
            AppUtility.isAcceptedShowReview = false;

        // Clears the static profile parameters saved by initializeUI, so a later review-success
        // return cannot reopen this member.
        AppUtility.isUserOwnProfile = false;
        AppUtility.profileOrderStatus = "";
        AppUtility.profileSupplierId = "";
        AppUtility.profileServiceID = "";
        AppUtility.profileOrgerID = "";
        AppUtility.isGopro = false;
        AppUtility.isFromRegistrationFirst = false;

        // Coming from the trusted-key list: a new favourites screen is started, the static
        // viewTrustActivity is finished and this activity finishes too.
        if (AppUtility.isFromViewTrustKey) {
            AppUtility.isFromViewTrustKey = false;
            Intent intent = new Intent(ActivityOthersProfile.this, ActivityFavouriteContacts.class);
            startActivity(intent);
            ActivityFavouriteContacts.viewTrustActivity.finish();
            finish();
        }

        // Runs on every path, including after finish() in the trusted-key branch.
        super.onBackPressed();
    }

    public void showProgress() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Turns the service rows into one entry per run of rows with the same categoryId. For example,
     * rows (5, "A"), (5, "B"), (7, "C") give two entries: category 5 with "A, B" and category 7
     * with "C". Categories that repeat but are not next to each other produce separate entries.
     */
    private void FillAdapterData(JSONArray jaOriginal) {

        if (jaOriginal.length() > 0) {
            // Starts at 0, so a leading row whose categoryId is 0 takes the append branch with an
            // empty jOBJECT. getString then throws, and the catch skips that row.
            int lastCatID = 0;
            int customListIndex = 0;
            serviceIdList.clear();
            headerList.clear();
            serviceNameList.clear();
            jArray = new JSONArray();
            JSONObject jObject = new JSONObject();
            JSONObject jOBJECT = new JSONObject();

            for (int j = 0; j < jaOriginal.length(); j++) {
                try {
                    jObject = jaOriginal.getJSONObject(j);

                    // A new categoryId starts a new group object at the next index; the category
                    // name comes from its first row.
                    if (jObject.getInt("categoryId") != lastCatID) {

                        jOBJECT = new JSONObject();
                        jOBJECT.put("categoryName", jObject.getString("categoryName"));
                        jOBJECT.put("serviceName", jObject.getString("serviceName"));
                        lastCatID = jObject.getInt("categoryId");

                        jArray.put(customListIndex, jOBJECT);
                        customListIndex = customListIndex + 1;
                    } else {
                        // Same category as the previous row: the service name is appended to the
                        // current group object with a comma, and the object is stored again at the
                        // last index.
                        jOBJECT.put("serviceName", jOBJECT.getString("serviceName") + ", " + jObject.getString("serviceName"));
                        jArray.put(customListIndex - 1, jOBJECT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // Cleared before refilling so a repeated response does not double the entries. A group
            // that lacks a key is skipped, so the two lists stay the same length.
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


            // The pager is built only after the two lists are filled.
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(ActivityOthersProfile.this);
            mFragmentManager = getSupportFragmentManager();

            // The progress bar is hidden only if it is still visible, so repeated calls are
            // harmless.
            if (loadingView.isShown())
                hideProgress();

        } else {
            // An empty array still builds the pager and tells the user that no services were
            // found.
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(ActivityOthersProfile.this);
            mFragmentManager = getSupportFragmentManager();
            appUtility.showAlertSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.no_services_found), coordinatorLayout);

            if (loadingView.isShown())
                hideProgress();
        }

    }

    /**
     * Fetches the member's services as a JSON array and passes them to FillAdapterData. Every
     * error or offline path builds the pager instead, so the tabs appear in all cases.
     */
    private void LoadSubCategoryList(String url) {

        try {

            if (connection.haveNetworkConnection()) {


                JsonArrayRequest req = new JsonArrayRequest(url,
                        new com.android.volley.Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {

                                if (loadingView.isShown())
                                    first_loop = 1;
                                FillAdapterData(response);
                            }
                        }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {


                        // Same fallback as the profile error listener. Server errors and timeouts
                        // each get their own message, and other errors are only logged.
                        checkforNull();
                        setupViewPager(fragmentViewPager);
                        tabLayout.setupWithViewPager(fragmentViewPager);
                        fragmentViewPager.setOnPageChangeListener(ActivityOthersProfile.this);
                        mFragmentManager = getSupportFragmentManager();

                        if (loadingView.isShown())
                            hideProgress();

                        error.printStackTrace();
                        if (error instanceof ServerError)
                            appUtility.showAlertSnackBar(ActivityOthersProfile.this, "Connection error", ActivityOthersProfile.coordinatorLayout);

                        if (error instanceof TimeoutError)
                            appUtility.showAlertSnackBar(ActivityOthersProfile.this, "Connection timed out", ActivityOthersProfile.coordinatorLayout);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Auth-Token", AppUtility.token_cell);
                        return params;
                    }
                };

                // Uses the shared AppUtility.socketTimeout as the initial timeout, unlike the
                // fixed value used for the profile request.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                req.setRetryPolicy(policy);

                mRequestQueue.add(req);


            } else {
                // No connection: the pager is built from whatever profile fields exist, and the
                // user is told.
                checkforNull();
                setupViewPager(fragmentViewPager);
                tabLayout.setupWithViewPager(fragmentViewPager);
                fragmentViewPager.setOnPageChangeListener(ActivityOthersProfile.this);
                mFragmentManager = getSupportFragmentManager();
                appUtility.showAlertSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);

            }
        } catch (Exception e) {
            // Any exception while creating or queuing the request falls back to building the
            // pager.
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(ActivityOthersProfile.this);
            mFragmentManager = getSupportFragmentManager();
            e.printStackTrace();
        }

    }

    /**
     * Holds the fixed list of tab fragments and titles, and records each instantiated fragment's
     * tag so onPageSelected can find it through the FragmentManager.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();


        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either finds the existing fragment by its tag or adds getItem's
            // fragment. Recording the tag lets getFragment return the attached instance rather
            // than the one in mFragmentList.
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
         * Returns null when the position has no recorded tag, or when the FragmentManager has no
         * fragment with that tag.
         */
        public Fragment getFragment(int position) {
            String tag = fragmentsPositions.get(position);
            if (tag == null)
                return null;

            return mFragmentManager.findFragmentByTag(tag);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed when the adapter is notified,
         * so all pages are recreated.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Fragment and title lists grow together, so a tab's title index always matches its
         * fragment index.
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
     * Takes a View so it matches the signature of a layout onClick handler. It opens
     * ConfirmPasswordActivity with calling set to "profile".
     */
    public void confirm_password_profile_new(View view) {

        try {
            Intent loginIntent = new Intent(
                    getApplicationContext(),
                    ConfirmPasswordActivity.class);
            loginIntent.putExtra("calling", "profile");
            startActivity(loginIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a confirmation dialog whose buttons depend on isKeyAlreadyAdded: Remove or Cancel
     * when the member is already in the network, Yes or No otherwise. Only Remove and Yes make a
     * request.
     */
    public void callAddPrivate() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                ActivityOthersProfile.this);

        // Setting Dialog Title
        alertDialog.setTitle("Network");

        if (isKeyAlreadyAdded) {
            alertDialog.setMessage("Remove from your network?");

            // Remove goes through onRemovePrivate, which checks the network and runs the local
            // HttpAsyncTask.
            alertDialog.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    onRemovePrivate();
                }
            });

            alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else {
            alertDialog.setMessage("Add to your network?");
            // Yes is attached to the negative button slot and No to the positive slot, so their
            // on-screen order follows the platform's placement of those slots.
            alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The helper is given this activity before its task runs; the task posts with
                    // saveKey=1 to add the key.
                    AddPrivateKeyNavigation obj = new AddPrivateKeyNavigation();
                    obj.AddPrivateKeyNavigation(ActivityOthersProfile.this);
                    AddPrivateKeyNavigation.HttpAsyncTask taskUpdate = new AddPrivateKeyNavigation.HttpAsyncTask();
                    // The member's email is the key value. Uri.encode escapes characters such as @
                    // and + so they survive in the query string.
                    taskUpdate.execute(AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId=" + AppUtility.userid + "&serviceId=" + serviceID + "&privateKey=" + Uri.encode(email) + "&saveKey=1");
                }
            });

            alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Sends the removal (saveKey=0) for the current serviceID and member email, or shows the
     * no-connection snackbar.
     */
    public void onRemovePrivate() {
        try {
            InternetConnection connection = new InternetConnection(ActivityOthersProfile.this);
            if (connection.haveNetworkConnection()) {

                HttpAsyncTask taskUpdate = new HttpAsyncTask();
                taskUpdate.execute(AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId=" + AppUtility.userid + "&serviceId=" + serviceID + "&privateKey=" + Uri.encode(email) + "&saveKey=0");
            } else {
                appUtility.showAlertSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the AsyncTask's background thread: posts to the URL with connect and read timeouts
     * from AppUtility.socketTimeout, then posts the UI outcome through runOnUiThread. The returned
     * value stays "0" on every path, and onPostExecute does not use it.
     */
    public String invokeWS2(String url) {
        String result = "0";
        try {

            if (conn.haveNetworkConnection()) {
                HttpPost httpPost = new HttpPost(url);
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
                // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                httpPost.setHeader("Auth-Token", AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // The body is closed and the connection manager shut down before the status is
                // read; the status line is already held by the response object.
                httpResponse.getEntity().getContent().close();
                httpClient.getConnectionManager().shutdown();

                final int statusCode = httpResponse.getStatusLine().getStatusCode();

                runOnUiThread(new Runnable() {
                    public void run() {

                        // Only status 200 counts as a removal. It clears isKeyAlreadyAdded and
                        // switches the icon back to the not-added image; any other status shows
                        // the failure message.
                        if (statusCode == 200) {
                            appUtility.showInfoSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.private_key_removed_successfully), coordinatorLayout);
                            // In the trusted-key flow, wasKeyAdded records that the list changed.
                            if (AppUtility.isFromViewTrustKey)
                                AppUtility.wasKeyAdded = true;

                            isKeyAlreadyAdded = false;
                            privateKey.setIcon(R.drawable.private_key_hovar);

                        } else {
                            appUtility.showAlertSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.private_key_not_removed), coordinatorLayout);
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        appUtility.showAlertSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }

        } catch (Exception e) {
            // Any exception during the request, including a timeout, ends with the removal-failed
            // message on the UI thread.
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    appUtility.showAlertSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.private_key_not_removed), coordinatorLayout);
                }
            });
        }

        return result;
    }

    // -----------------------------------GET Request for Check Private Key----------------------------------------
  public class checkPrivateKey extends AsyncTask<String, Void, String> {
        /**
         * Asks the server whether the member's email is already saved as the viewer's key for this
         * service, and updates isKeyAlreadyAdded and the menu icon. The status is read from the
         * static WebRequestCodeAccepted.HttpStatusCode after the call.
         */
        WebRequestCodeAccepted webRequest;

        public checkPrivateKey() {
            webRequest = new WebRequestCodeAccepted();

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            // Runs on a background thread; only the first URL passed to execute is used.
            return webRequest.makeWebServiceCall(urls[0], 1);
        }

        @Override
        // parsing the JSON string
        protected void onPostExecute(String result) {
            JSONObject obj = null;
            try {

                // Only 202 can mark the key as present, and only when the body is not the literal
                // text "null" and its privateKey equals this member's email.
                if (WebRequestCodeAccepted.HttpStatusCode == 202) {
                    if (!result.equals("null")) {
                        obj = new JSONObject(result);

                        if (email.equals(obj.getString("privateKey"))) {
                            isKeyAlreadyAdded = true;
                            privateKey.setIcon(R.drawable.private_key_hovar_yellow);
                        } else {
                            isKeyAlreadyAdded = false;
                            privateKey.setIcon(R.drawable.private_key_hovar);
                        }
                    } else {
                        isKeyAlreadyAdded = false;
                        privateKey.setIcon(R.drawable.private_key_hovar);
                    }

                } else if (WebRequestCodeAccepted.HttpStatusCode == 200) {
                    isKeyAlreadyAdded = false;
                    privateKey.setIcon(R.drawable.private_key_hovar);
                } else if (WebRequestCodeAccepted.HttpStatusCode == 400) {
                    isKeyAlreadyAdded = false;
                    privateKey.setIcon(R.drawable.private_key_hovar);
                } else if (WebRequestCodeAccepted.HttpStatusCode == 406) {
                    isKeyAlreadyAdded = false;
                    privateKey.setIcon(R.drawable.private_key_hovar);
                } else if (WebRequestCodeAccepted.HttpStatusCode == 401) {
                    isKeyAlreadyAdded = false;
                    privateKey.setIcon(R.drawable.private_key_hovar);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rebuilds the menu so privateKey is visible, then starts the key check for this viewer,
     * service and supplier.
     */
    private void callForPrivateKey() {

        // invalidateOptionsMenu recreates the menu, which reassigns privateKey, before the task's
        // result sets its icon.
        invalidateOptionsMenu();
        String UrL = AppUtility.webServiceUrl + "/api/ServicesCategories/GetServicePrivateKeyByUser?pUserId=" + AppUtility.userid + "&pServiceId=" + serviceID + "&pSupplierId=" + supplierId;
        checkPrivateKey obj = new checkPrivateKey();
        obj.execute(UrL);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Shows at most one confirmation per resume, checking in this order: credit transfer, map
        // update, general info, business subcategories. Only the flag that was shown is cleared.
        if (AppUtility.isCreditTransferred) {
            appUtility.showInfoSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.transfer_credit_success_string), coordinatorLayout);
            AppUtility.isCreditTransferred = false;
        } else if (AppUtility.profile_updated_map) {
            appUtility.showInfoSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.profile_updated), coordinatorLayout);
            AppUtility.profile_updated_map = false;
        } else if (AppUtility.profile_updated_General_info) {
            appUtility.showInfoSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.profile_updated), coordinatorLayout);
            AppUtility.profile_updated_General_info = false;
        } else if (AppUtility.profile_updated_SubCat_business) {
            appUtility.showInfoSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.profile_updated), coordinatorLayout);
            AppUtility.profile_updated_SubCat_business = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this activity's queue after the superclass teardown, so its dispatcher threads end
        // with the screen.
        mRequestQueue.stop();
    }

    /**
     * Looks the pager and tabs up again if either reference is null, so the pager setup that
     * follows has views to work with. Exceptions here are ignored.
     */
    private void checkforNull() {
        try {
            if (fragmentViewPager == null)
                fragmentViewPager = (ViewPager) findViewById(R.id.profile_viewpager);
            if (tabLayout == null)

                tabLayout = (TabLayout) findViewById(R.id.profile_tabs);
        } catch (Exception e) {

        }
    }

    /**
     * Runs invokeWS2 off the main thread, showing a progress dialog while a connection is present.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without a network no dialog is created, so progress stays null and onPostExecute
            // skips the dismiss.
            if (conn.haveNetworkConnection()) {
                progress = ProgressDialog.show(ActivityOthersProfile.this, getString(R.string.please_wait), getString(R.string.saving_data), true);
                progress.setCanceledOnTouchOutside(true);
            } else {
                appUtility.showAlertSnackBar(ActivityOthersProfile.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // invokeWS2 makes its own network check and posts its own messages, so this task only
            // forwards the URL.
            return invokeWS2(urls[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismisses only a dialog that is still showing; setCanceledOnTouchOutside lets
                // the user close it earlier.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }
    }
}
