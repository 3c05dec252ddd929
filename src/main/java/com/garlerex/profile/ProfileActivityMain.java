/*
 * Shows a member profile screen: the signed-in user's own profile, or another member's when a
 * visiting flag on AppUtility is set, with the member chosen by intent extras or by values saved
 * on AppUtility. initializeUI fetches the profile object with Volley and fills the name, the star
 * images and the registration date. It then chains a second request for the member's services,
 * which FillAdapterData groups by category before it builds the two-tab pager of ProfileFrag and
 * ReviewFragment; the failure paths build the same pager, so the tabs appear without data. For a
 * visited profile opened with the lead flag, checkPrivateKey asks whether the member is already a
 * saved contact, and callAddPrivate adds the contact through AddPrivateKeyTask or removes it
 * through HttpAsyncTask and invokeWS2. Much state lives in static fields here and on AppUtility,
 * and onBackPressed resets those flags so the next visit starts from a clean state.
 */
package com.garlerex.profile;

import android.app.AlertDialog;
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
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;
import com.garlerex.ConfirmPasswordActivity;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.ProfileFrag;
import com.garlerex.R;
import com.garlerex.ReviewFragment;
import com.garlerex.services.AddPrivateKeyTask;
import com.garlerex.services.WebRequestCodeAccepted;
import com.garlerex.services.WebRequest;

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
 * Also listens to the pager so it can hide the review notification icon once the reviews tab is
 * shown.
 */
public class ProfileActivityMain extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Set in onCreate to the latest instance; being static, it outlives that instance until
     * another profile screen is created.
     */
    public static ProfileActivityMain instance;
    public static ImageView private_keyImage;
    public static boolean isTablet = false;
    /**
     * True when checkPrivateKey or a successful removal has decided whether the visited member is
     * a saved contact; callAddPrivate reads it to choose between the remove dialog and the add
     * dialog.
     */
    public static boolean isKeyAlreadyAdded = false;
    /**
     * Set in initializeUI when neither visiting flag is set, and cleared by both back handlers.
     */
    public static boolean isUserownProfile = false;
    /**
     * Maps each pager position to the tag of the fragment the adapter created there, so
     * getFragment can find the live fragment through the fragment manager.
     */
    public static HashMap<Integer, String> fragmentsPositions;
    public static CoordinatorLayout coordinatorLayout;
    public static AppUtility appUtility;
    public InternetConnection conn;
    /**
     * Copied from the intent or from AppUtility only when a visited profile is shown; they stay
     * null for the user's own profile.
     */
    public String orderStatus, orderId;
    /**
     * Profile id of the visited member; it is used in the profile URL, the services URL and the
     * contact check.
     */
    String supplierId = "";
    /**
     * Filled from the profile response; email doubles as the contact key that is sent to and
     * compared with the server.
     */
    public String email, website, business, moblie, workPhone, address, activity, description, userId, firstName, registrationDate;
    /**
     * Holds one JSON object per category after FillAdapterData groups the services.
     */
    JSONArray jArray = new JSONArray();
    ViewPagerAdapter adapter;
    TabLayout tabLayout;
    TextView top_text;
    ViewPager fragmentViewPager;
    ProgressBar loadingView;
    FragmentManager mFragmentManager;
    MyApplication app;
    TextView name;
    int first_loop = 1;
    ImageView imageNotifyAccount;
    ImageView ratingBar1, ratingBar2, ratingBar3, ratingBar4, ratingBar5;
    RelativeLayout add_private_key;
    public String serviceID = "";
    public String ServiceName = "";
    private RequestQueue mRequestQueue;
    /**
     * These three lists are static and are cleared at the start of FillAdapterData, so they are
     * shared by every instance of this screen.
     */
    static List<String> serviceIdList;
    static List<String> headerList;
    static List<String> serviceNameList;
    public String comingFrom = "";
    private InternetConnection connection;
    /**
     * Parallel lists: index i of completeServices holds the comma-joined service names of the
     * category at index i of completeCategories.
     */
    public ArrayList<String> completeServices = new ArrayList<>();
    public ArrayList<String> completeCategories = new ArrayList<>();
    double rating = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fade animation is set before super.onCreate so that it applies to this screen's
        // entry transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_layout);
        // instance is assigned before initializeUI so that anything triggered during setup already
        // sees this screen.
        instance = this;
        initializeUI();
        AppUtility.sendAnalytics(getApplication(), "Category : Activity", "Action : onCreate", "Label : ProfileScreen, ActionBarActivity, onCreate");
    }

    /**
     * Binds the views and decides whose profile to load. It then sends the profile request, whose
     * success handler chains LoadSubCategoryList; offline, it goes straight to
     * LoadSubCategoryList, which reports the missing connection and still builds the pager.
     */
    private void initializeUI() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();
        app = (MyApplication) getApplication();
        connection = new InternetConnection(ProfileActivityMain.this);
        fragmentsPositions = new HashMap<>();
        fragmentViewPager = (ViewPager) findViewById(R.id.profile_viewpager);
        tabLayout = (TabLayout) findViewById(R.id.profile_tabs);

        top_text = (TextView) findViewById(R.id.formultiactivities);
        name = (TextView) findViewById(R.id.name);
        loadingView = (ProgressBar) findViewById(R.id.progressBar);
        ratingBar1 = (ImageView) findViewById(R.id.rating_img1);
        ratingBar2 = (ImageView) findViewById(R.id.rating_img2);
        ratingBar3 = (ImageView) findViewById(R.id.rating_img3);
        ratingBar4 = (ImageView) findViewById(R.id.rating_img4);
        ratingBar5 = (ImageView) findViewById(R.id.rating_img5);
        private_keyImage = (ImageView) findViewById(R.id.add_private_key);
        imageNotifyAccount = (ImageView) findViewById(R.id.imageViewNotifyAccount);
        add_private_key = (RelativeLayout) findViewById(R.id.layout_private_key);
        conn = new InternetConnection(getApplicationContext());

        // get manager for fragments
        mFragmentManager = getSupportFragmentManager();

        // getString returns null when the key is absent, so comingFrom keeps its empty default
        // only when there are no extras at all.
        final Bundle extra = getIntent().getExtras();
        if (extra != null)
            comingFrom = extra.getString("comingFrom");
        top_text.setText(getResources().getString(R.string.profile_screen_name));
        serviceIdList = new ArrayList<>();
        headerList = new ArrayList<>();
        serviceNameList = new ArrayList<>();
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        AppUtility.IsAppLoaded = true;
        String webserviceURL = "";
        // The screen is being reopened after a review was submitted: it shows the confirmation
        // once, clears the flag and restores the visited member from the values an earlier visit
        // saved on AppUtility, because the intent may no longer carry them.
        if (AppUtility.isReview_Success) {
            appUtility.showInfoSnackBar(this, getResources().getString(R.string.review_submitted_string), coordinatorLayout);
            AppUtility.isReview_Success = false;
            // Neither visiting flag set means the signed-in user is looking at their own profile,
            // so AppUtility.userid becomes the profile id.
            if ((AppUtility.visitingBusinessProfile || AppUtility.visitingCustomerProfile) == false) {
                isUserownProfile = true;
                webserviceURL = AppUtility.webServiceUrl + "/api/UserProfile/Getmemberprofile?pProfileid=" + AppUtility.userid;
            } else {
                orderStatus = AppUtility.profileOrderStatus;
                supplierId = AppUtility.profileSupplierId;
                serviceID = AppUtility.profileServiceID;
                orderId = AppUtility.profileOrgerID;
                ServiceName = AppUtility.serviceName;
                webserviceURL = AppUtility.webServiceUrl + "/api/UserProfile/Getmemberprofile?pProfileid=" + supplierId;
            }
        } else {
            if ((AppUtility.visitingBusinessProfile || AppUtility.visitingCustomerProfile) == false) {
                isUserownProfile = true;
                webserviceURL = AppUtility.webServiceUrl + "/api/UserProfile/Getmemberprofile?pProfileid=" + AppUtility.userid;
            } else {
                // On a normal entry to a visited profile the ids come from the intent extras.
                Intent intent = getIntent();
                orderStatus = intent.getStringExtra("OrderStatus");
                supplierId = intent.getStringExtra("supplierId");
                serviceID = intent.getStringExtra("sID");
                orderId = intent.getStringExtra("OrderID");
                ServiceName = intent.getStringExtra("ServiceName");

                // These extras are saved on AppUtility so that a later reopen after a review,
                // which takes the branch above, can restore the same member; onBackPressed blanks
                // them again.
                AppUtility.profileOrderStatus = orderStatus;
                AppUtility.profileSupplierId = supplierId;
                AppUtility.profileServiceID = serviceID;
                AppUtility.profileOrgerID = orderId;
                AppUtility.serviceName = ServiceName;

                webserviceURL = AppUtility.webServiceUrl + "/api/UserProfile/Getmemberprofile?pProfileid=" + supplierId;
            }
        }

        // The contact button opens callAddPrivate's add or remove dialog; the row itself is only
        // made visible by callForPrivateKey.
        add_private_key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callAddPrivate();
            }
        });
        // The spinner is hidden by the error handlers and by the empty-services branch of
        // FillAdapterData.
        showProgress();

        // With a connection the profile is fetched first and the services request is chained from
        // its success handler; without one, the profile request is skipped.
        if (conn.haveNetworkConnection()) {
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, webserviceURL, (JSONObject) null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response)
                {
                    try
                    {
                        // Each get throws JSONException when its key is missing, which jumps to
                        // the catch below and skips the rating, the date and the services request.
                        userId =  response.get("userId").toString();
                        firstName =  response.get("firstName").toString();
                        email =  response.get("email").toString();
                        website =  response.get("website").toString();
                        business =  response.get("businessName").toString();
                        address =  response.get("address").toString();
                        workPhone =  response.get("phone").toString();
                        moblie =  response.get("mobile").toString();
                        activity =  response.get("activity").toString();
                        description =  response.get("description").toString();

                        name.setText(firstName);
                        // Only the user's own profile values are copied to AppUtility's shared
                        // fields, so a visited member's data never overwrites them.
                        if ((AppUtility.visitingBusinessProfile || AppUtility.visitingCustomerProfile) == false) {
                            AppUtility.phone_num = workPhone;
                            AppUtility.mobile = moblie;
                            AppUtility.address = address;
                            AppUtility.description = description;
                            AppUtility.webaddress = website;
                            AppUtility.myBusinessName = business;
                        }

                        registrationDate =  response.get("registrationDate").toString();
                        // The chain maps the rating to five star images in half-star steps. For
                        // example, 3.2 falls in (3, 3.5] and gives three full stars, a half fourth
                        // star and an empty fifth. Any value up to 1, including 0 or a negative
                        // rating, still shows one full star.
                        rating =  response.getDouble("rating");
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

                        // strip the "/Date(" prefix and ")/" suffix to get the epoch millis
                        String pUTCDate = response.getString("registrationDate").substring(6,response.getString("registrationDate").length()-2);

                        try {
                            // The first ten characters of this result are parsed as MM/dd/yyyy, so
                            // the line below needs the result to begin in that form; if any step
                            // throws, registrationDate keeps the last value it was given and the
                            // error is only printed.
                            registrationDate = app.GetLocalDateOnlyMonths(Long.parseLong(pUTCDate));
                            SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");
                            String pOrderDate = registrationDate.substring(0, 10);
                            Date pdate = vSDF.parse(pOrderDate);
                            String bookingDate = (String) android.text.format.DateFormat.format("EEEE", pdate);
                            String month2 = (String) android.text.format.DateFormat.format("MM", pdate);
                            String stringMonth = (String) android.text.format.DateFormat.format("MMM", pdate);
                            String year = (String) android.text.format.DateFormat.format("yyyy", pdate);
                            String day = (String) android.text.format.DateFormat.format("dd", pdate);
                            // The final text has the form "MMM dd, yyyy", built from the parsed
                            // date's short month name, two-digit day and year.
                            registrationDate = stringMonth + " " + day + ", " + year;
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        String webServiceURL = "";

                        // The services are requested for the same member whose profile was loaded:
                        // the user for their own profile, supplierId for a visited one.
                        if ((AppUtility.visitingBusinessProfile || AppUtility.visitingCustomerProfile) == false) {
                            webServiceURL = AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId="
                                    + AppUtility.userid;
                        } else {
                            webServiceURL = AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId=" + supplierId;
                        }
                        LoadSubCategoryList(webServiceURL);
                        // The contact check runs only for a visited profile opened with the lead
                        // flag; it also makes the contact button row visible.
                        if ((AppUtility.visitingBusinessProfile || AppUtility.visitingCustomerProfile) && AppUtility.isLead_PrivateKey) {
                            callForPrivateKey();
                        }

                    }
                    catch (JSONException ex)
                    {
                        // On a malformed profile response, the pager is still built and the
                        // spinner hidden so the screen stays usable, but no services are
                        // requested.
                        checkforNull();
                        setupViewPager(fragmentViewPager);
                        tabLayout.setupWithViewPager(fragmentViewPager);
                        fragmentViewPager.setOnPageChangeListener(ProfileActivityMain.this);
                        ex.printStackTrace();
                        hideProgress();

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // On a network or server failure, the same fallback builds empty tabs; only a
                    // timeout gets its own message.
                    checkforNull();
                    setupViewPager(fragmentViewPager);
                    tabLayout.setupWithViewPager(fragmentViewPager);
                    fragmentViewPager.setOnPageChangeListener(ProfileActivityMain.this);
                    error.printStackTrace();
                    hideProgress();
                    if (error instanceof TimeoutError) {
                        appUtility.showAlertSnackBar(ProfileActivityMain.this, "Timed out reading from server.", coordinatorLayout);

                    }
                }
            }

            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The server expects the session token in the Auth-Token header of every
                    // request.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Auth-Token", AppUtility.token_cell);
                    return params;
                }
            };

            // A 40000 ms timeout with one retry and a backoff multiplier of 1.0: Volley grows the
            // timeout by timeout times multiplier, so the retry waits 80000 ms.
            RetryPolicy policy = new DefaultRetryPolicy(40000,
                    1, 1.0f);
            jsonRequest.setRetryPolicy(policy);

            mRequestQueue.add(jsonRequest);

        }
        else
        {
            // Offline path: LoadSubCategoryList repeats the connection check, shows the
            // no-internet snack bar and builds the pager; the name is blanked because no profile
            // was loaded.
            try {
                String webServiceURL = "";
                if ((AppUtility.visitingBusinessProfile || AppUtility.visitingCustomerProfile) == false) {
                    webServiceURL = AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId="
                            + AppUtility.userid;
                } else {
                    webServiceURL = AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId=" + supplierId;
                }
                LoadSubCategoryList(webServiceURL);
               name.setText("");
            } catch (Exception e) {
                checkforNull();
                setupViewPager(fragmentViewPager);
                tabLayout.setupWithViewPager(fragmentViewPager);
                fragmentViewPager.setOnPageChangeListener(this);

            }
        }

    }

    /**
     * Each call creates a new adapter with fresh DETAILS and REVIEWS fragments. Positions 0 and 1
     * are fixed by the order of addFrag, which FillAdapterData relies on when it selects item 1
     * for reviews.
     */
    private void setupViewPager(ViewPager viewPager) {

        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new ProfileFrag(), "DETAILS");
        adapter.addFrag(new ReviewFragment(), "REVIEWS");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // getFragment returns null when the page has not been instantiated yet; null fails the
        // instanceof check, so the icon then stays as it is.
        Fragment currentFragment = adapter.getFragment(position);

        // Opening the reviews tab hides the new-review notification that FillAdapterData may have
        // shown.
        if (currentFragment instanceof ReviewFragment)
            imageNotifyAccount.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Handler for the on-screen back arrow; it clears the same flags as onBackPressed and then
     * delegates to it, which clears them again along with the rest.
     */
    public void onClickBackArrow(View v) {
        if (AppUtility.visitingBusinessProfile) {
            AppUtility.visitingBusinessProfile = false;
        } else if (AppUtility.visitingCustomerProfile) {
            AppUtility.visitingCustomerProfile = false;
        }
        if (AppUtility.isLead_PrivateKey) {
            AppUtility.isLead_PrivateKey = false;
        }
        isUserownProfile=false;
        this.onBackPressed();


    }

    /**
     * Resets the static navigation flags and the saved profile ids so the next entry reads fresh
     * extras. Only one of the two visiting flags is cleared per call, the business one first.
     */
    @Override
    public void onBackPressed() {
        if(AppUtility.visitingBusinessProfile){
            AppUtility.visitingBusinessProfile = false;
        }
        else if(AppUtility.visitingCustomerProfile){
            AppUtility.visitingCustomerProfile = false;
        }
        if (AppUtility.isLead_PrivateKey) {
            AppUtility.isLead_PrivateKey = false;
        }
        if(AppUtility.isAcceptedShowReview) {
            AppUtility.isAcceptedShowReview = false;
        }
        AppUtility.isUserOwnProfile= false;
        AppUtility.profileOrderStatus = "";
        AppUtility.profileSupplierId="";
        AppUtility.profileServiceID="";
        AppUtility.profileOrgerID="";
        isUserownProfile = false;
        AppUtility.isGopro = false;
        AppUtility.isFromRegistrationFirst = false;
        // Coming from the trust-keys list, a new list screen is started and the old one finished,
        // presumably so it shows the updated contacts; both finish calls come before
        // super.onBackPressed.
        if(AppUtility.isFromViewTrustKey)
        {
            AppUtility.isFromViewTrustKey = false;
            Intent intent = new Intent(ProfileActivityMain.this, ViewTrustKeysActivity.class);
            startActivity(intent);
            ViewTrustKeysActivity.viewTrustActivity.finish();
            finish();
        }
        else if(AppUtility.finishProfile)
        {
            AppUtility.finishProfile=false;
            // Here back leaves the profile for the main tab activity in a fresh task instead of
            // returning to the previous screen.
            Intent loginIntent = new Intent(getApplicationContext(), ActionBarTabActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            finish();
        }
        // Runs on every path, so the activity also closes in the normal way after either redirect.
        super.onBackPressed();
    }

    public void showProgress() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Turns the flat service rows from the server into one entry per category and fills
     * completeServices and completeCategories. It then builds the pager and, on the user's own
     * profile, may open the reviews tab.
     */
    private void FillAdapterData(JSONArray jaOriginal) {

        if (!jaOriginal.equals("null")) {

            // Clearing first keeps the static lists from carrying rows over from an earlier load
            // or another instance.
            serviceIdList.clear();
            headerList.clear();
            serviceNameList.clear();

            jArray = new JSONArray();
            // lastCatID starts at 0, so a first row whose categoryId is 0 goes to the else branch
            // with an empty object, where getString throws, the exception is caught and that row
            // is dropped.
            int lastCatID = 0;
            int customListIndex = 0;
            JSONObject jOBJECT = new JSONObject();
            // group consecutive services of the same category into one entry
            for (int j = 0; j < jaOriginal.length(); j++) {
                try {
                    JSONObject jObject = jaOriginal.getJSONObject(j);
                    // Only consecutive rows are merged. For example, rows (3, A, s1), (3, A, s2),
                    // (5, B, s3) give [{A, "s1, s2"}, {B, "s3"}]. A later row of category 3 that
                    // follows category 5 would start a second entry for A.
                    if (jObject.getInt("categoryId") != lastCatID) {
                        jOBJECT = new JSONObject();
                        jOBJECT.put("categoryName", jObject.getString("categoryName"));
                        jOBJECT.put("serviceName", jObject.getString("serviceName"));
                        lastCatID = jObject.getInt("categoryId");
                        jArray.put(customListIndex, jOBJECT);
                        customListIndex++;
                    } else {
                        // jOBJECT is the same object already stored at customListIndex - 1, so the
                        // append changes it in place; the put rewrites that slot with the same
                        // object.
                        jOBJECT.put("serviceName", jOBJECT.getString("serviceName") + ", " + jObject.getString("serviceName"));
                        jArray.put((customListIndex - 1), jOBJECT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            completeServices.clear();
            completeCategories.clear();
            // The two lists are filled in one loop so their indexes stay aligned; an entry missing
            // either key is skipped for both.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj;
                try {
                    obj = jArray.getJSONObject(i);
                    completeServices.add(obj.getString("serviceName"));
                    completeCategories.add(obj.getString("categoryName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The pager is built only after the lists are filled, so the fragments it creates can
            // read complete data.
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(this);
            mFragmentManager = getSupportFragmentManager();
            // The review notification only applies to the user's own profile: if a profile review
            // notification is pending it is cleared, the icon is shown and the pager jumps to
            // position 1, the reviews tab.
            if ((AppUtility.visitingBusinessProfile || AppUtility.visitingCustomerProfile) == false) {
                if (AppUtility.isNotifyProfileReview) {
                    AppUtility.isNotifyProfileReview = false;
                    imageNotifyAccount.setVisibility(View.VISIBLE);
                    fragmentViewPager.setCurrentItem(1);
                } else {
                    imageNotifyAccount.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(this);
            mFragmentManager = getSupportFragmentManager();
            // This branch also builds the pager, then reports that no services were found and
            // hides the spinner.
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.no_services_found), coordinatorLayout);
            if (loadingView.isShown()) {
                hideProgress();
            }
        }
    }

    /**
     * Requests the member's services and hands the array to FillAdapterData. Every other outcome
     * (offline, Volley error, exception while building the request) builds the empty pager so the
     * tabs still appear.
     */
    private void LoadSubCategoryList(String url) {
        try {

            if (connection.haveNetworkConnection()) {

                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // first_loop is reset to 1 only while the spinner is showing; the
                                // grouping then runs on the Volley callback, which is on the main
                                // thread.
                                if (loadingView.isShown())
                                    first_loop = 1;

                                FillAdapterData(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the tabs are built without services; a ServerError and a
                        // TimeoutError each get their own message, and other errors are only
                        // printed.
                        checkforNull();
                        setupViewPager(fragmentViewPager);
                        tabLayout.setupWithViewPager(fragmentViewPager);
                        fragmentViewPager.setOnPageChangeListener(ProfileActivityMain.this);
                        mFragmentManager = getSupportFragmentManager();
                        if (loadingView.isShown())
                            hideProgress();
                        error.printStackTrace();
                        if (error instanceof ServerError) {
                            appUtility.showAlertSnackBar(ProfileActivityMain.this, "Connection error", coordinatorLayout);
                        }
                        if (error instanceof TimeoutError) {
                            appUtility.showAlertSnackBar(ProfileActivityMain.this, "Connection timed out", coordinatorLayout);
                        }

                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // Same token header as the profile request.
                        params.put("Auth-Token", AppUtility.token_cell);
                        return params;
                    }
                };

                // Uses the shared socket timeout with one retry; with a multiplier of 1.0 the
                // retry gets twice that timeout.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout,
                        1, 1.0f);
                req.setRetryPolicy(policy);
                mRequestQueue.add(req);
            } else {
                // Offline, the tabs are built empty and the no-internet message is shown; no
                // request is queued.
                checkforNull();
                setupViewPager(fragmentViewPager);
                tabLayout.setupWithViewPager(fragmentViewPager);
                fragmentViewPager.setOnPageChangeListener(this);
                mFragmentManager = getSupportFragmentManager();
                appUtility.showAlertSnackBar(ProfileActivityMain.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        } catch (Exception e) {
            // Any exception while building or queuing the request falls back to the empty pager
            // without a message.
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(this);
            mFragmentManager = getSupportFragmentManager();
            e.printStackTrace();
        }
    }

    /**
     * Opens the password confirmation screen, marking it with a "calling" extra of "profile" so
     * that screen knows where it was started from.
     */
    public void confirm_password_profile_new(View v) {
        try {

            Intent loginIntent = new Intent(getApplicationContext(), ConfirmPasswordActivity.class);
            loginIntent.putExtra("calling", "profile");
            startActivity(loginIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a confirmation dialog whose content depends on isKeyAlreadyAdded: if the member is
     * saved, a Remove button runs onRemovePrivate; otherwise a Yes button posts the add request.
     * The cancel and No buttons do nothing beyond closing the dialog.
     */
    public void callAddPrivate() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileActivityMain.this);

        alertDialog.setTitle("Contacts");

        if (isKeyAlreadyAdded) {
            alertDialog.setMessage("Are you sure you want to remove this person from contacts?");

            // Remove sits on the neutral button and Cancel on the positive one, so their on-screen
            // order depends on the platform's dialog button layout.
            alertDialog.setNeutralButton(R.string.remove,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            onRemovePrivate();
                        }
                    });

            alertDialog.setPositiveButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {


                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else {
            alertDialog.setMessage("Are you sure you want to add this person to your contacts?");
            alertDialog.setNegativeButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // AddPrivateKeyTask is handed this activity before its nested task
                            // runs; what it does with the activity and with the response lies in
                            // that class.
                            AddPrivateKeyTask obj = new AddPrivateKeyTask();
                            obj.AddPrivateKeyTask(ProfileActivityMain.this);
                            AddPrivateKeyTask.HttpAsyncTask alertTask = new AddPrivateKeyTask.HttpAsyncTask();
                            // The request adds the contact: the visited member's email,
                            // URI-encoded, is sent as privateKey for the current serviceID, and
                            // saveKey=1 means save.
                            alertTask.execute(AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId=" + AppUtility.userid + "&serviceId=" + serviceID + "&privateKey=" + Uri.encode(email) + "&saveKey=1");

                        }
                    });
            alertDialog.setPositiveButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }

        alertDialog.show();

    }

    /**
     * Sends the same PostPrivateKey request with saveKey=0 through HttpAsyncTask, whose background
     * step is invokeWS2; offline, it only shows the no-internet message.
     */
    public void onRemovePrivate()
    {
        try {
        InternetConnection connection = new InternetConnection(ProfileActivityMain.this);
        if (connection.haveNetworkConnection()) {
            HttpAsyncTask alertTask = new HttpAsyncTask();
            alertTask.execute(AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId=" + AppUtility.userid + "&serviceId=" + serviceID + "&privateKey=" + Uri.encode(email) + "&saveKey=0");

        } else {
            appUtility.showAlertSnackBar(ProfileActivityMain.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
        }

    } catch (Exception e) {

        e.printStackTrace();

        }

    }

    /**
     * Runs on HttpAsyncTask's background thread, which is why every view change is posted with
     * runOnUiThread. The returned string is always "0"; the outcome of the removal reaches the
     * user only through snack bars and the icon change.
     */
    public String invokeWS2(String url) {
        String result = "0";


        try {
            if (conn.haveNetworkConnection()) {
                HttpPost httpPost = new HttpPost(url);
                HttpParams httpParameters = new BasicHttpParams();
                // The same socket timeout limits both connecting and waiting for data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
                HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                httpPost.setHeader("Auth-Token", AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                final int statusCode;
                // Only the status code is kept, and the connection manager is shut down in
                // finally, so the client is released before the UI is updated, even when execute
                // throws.
                try {
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    statusCode = httpResponse.getStatusLine().getStatusCode();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only 200 counts as removed: the flag is cleared and the icon goes back
                        // to the not-saved image. Any other status shows the not-removed message
                        // and leaves the state unchanged.
                        if (statusCode == 200) {
                            appUtility.showInfoSnackBar(ProfileActivityMain.this, getResources().getString(R.string.private_key_removed_successfully)
                                    + "", coordinatorLayout);
                            // When the profile was opened from the trust-keys list, wasKeyAdded
                            // records that the contacts changed.
                            if (AppUtility.isFromViewTrustKey) {
                                AppUtility.wasKeyAdded = true;
                            }
                            isKeyAlreadyAdded = false;
                            private_keyImage.setBackgroundResource(R.drawable.private_key_hovar);
                        } else {
                            appUtility.showAlertSnackBar(ProfileActivityMain.this, getResources().getString(R.string.
                                    private_key_not_removed) + "", coordinatorLayout);
                        }
                    }


                });

            } else {
                // Connection lost between onPreExecute and this call: only the no-internet message
                // is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appUtility.showAlertSnackBar(ProfileActivityMain.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }
        } catch (Exception e) {

            e.printStackTrace();
            // A network or parsing exception is reported to the user as a failed removal.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appUtility.showAlertSnackBar(ProfileActivityMain.this, getResources().getString(R.string.
                            private_key_not_removed) + "", coordinatorLayout);
                }
            });


        }
        return result;
    }

    /**
     * Makes the contact row visible at once, then asks the server in the background whether the
     * user has saved this supplier as a contact for this service.
     */
    private void callForPrivateKey() {
        add_private_key.setVisibility(View.VISIBLE);
        String UrL = AppUtility.webServiceUrl + "/api/ServicesCategories/GetServicePrivateKeyByUser?pUserId=" + AppUtility.userid + "&pServiceId=" + serviceID + "&pSupplierId=" + supplierId;
        new checkPrivateKey().execute(UrL);
    }

    /**
     * Fetches the contact record and sets isKeyAlreadyAdded and the icon from the status code that
     * WebRequestCodeAccepted stores after the call.
     */
    public class checkPrivateKey extends AsyncTask<String, Void, String> {
        WebRequestCodeAccepted webRequest = new WebRequestCodeAccepted();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            // makeWebServiceCall blocks, so it runs here in doInBackground, off the main thread.
            String response = webRequest.makeWebServiceCall(urls[0], WebRequest.GET);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject obj;
            try {
                // The status is read from a static field of WebRequestCodeAccepted, so it reflects
                // the last call made through that class.
                if (WebRequestCodeAccepted.HttpStatusCode == 202) {
                    if (!result.equals("null")) {
                        obj = new JSONObject(result);
                        // Status 202 with a body counts as already added only when the returned
                        // privateKey equals the member's email; a different key or a "null" body
                        // counts as not added and shows the plain icon.
                        if (email.equals(obj.getString("privateKey"))) {
                            isKeyAlreadyAdded = true;
                            add_private_key.setVisibility(View.VISIBLE);
                            private_keyImage.setBackgroundResource(R.drawable.private_key_hovar_yellow);
                        } else {
                            isKeyAlreadyAdded = false;
                            add_private_key.setVisibility(View.VISIBLE);
                            private_keyImage.setBackgroundResource(R.drawable.private_key_hovar);
                        }
                    } else {
                        isKeyAlreadyAdded = false;
                        add_private_key.setVisibility(View.VISIBLE);
                        private_keyImage.setBackgroundResource(R.drawable.private_key_hovar);
                    }
                } else if (WebRequestCodeAccepted.HttpStatusCode == 200) {
                    isKeyAlreadyAdded = false;
                    add_private_key.setVisibility(View.VISIBLE);
                    private_keyImage.setBackgroundResource(R.drawable.private_key_hovar);

                } else if (WebRequestCodeAccepted.HttpStatusCode == 400) {
                    isKeyAlreadyAdded = false;
                    add_private_key.setVisibility(View.VISIBLE);
                    private_keyImage.setBackgroundResource(R.drawable.private_key_hovar);

                } else if (WebRequestCodeAccepted.HttpStatusCode == 406) {
                    isKeyAlreadyAdded = false;
                    add_private_key.setVisibility(View.VISIBLE);
                    private_keyImage.setBackgroundResource(R.drawable.private_key_hovar);

                } else if (WebRequestCodeAccepted.HttpStatusCode == 401) {
                    isKeyAlreadyAdded = false;
                    add_private_key.setVisibility(View.VISIBLE);
                    private_keyImage.setBackgroundResource(R.drawable.private_key_hovar);

                }

            } catch (JSONException e1) {

                e1.printStackTrace();
            }


        }

    }

    /**
     * Runs the contact removal: onPreExecute shows a blocking progress dialog, doInBackground
     * calls invokeWS2, and onPostExecute dismisses the dialog.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When offline no dialog is created and progress stays null, which is why
            // onPostExecute checks it before dismissing; doInBackground still runs, and invokeWS2
            // repeats the connection check.
            if (conn.haveNetworkConnection()) {
                progress = ProgressDialog.show(ProfileActivityMain.this,
                        getString(R.string.please_wait),
                        getString(R.string.saving_data), true);
                // A touch outside the dialog dismisses it but does not cancel the request.
                progress.setCanceledOnTouchOutside(true);
            } else {
                appUtility.showAlertSnackBar(ProfileActivityMain.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            return invokeWS2(urls[0]);
        }

        // onPostExecute dismisses the progress dialog.
        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog can already be gone after a touch outside, so it is dismissed only
                // while still showing, and any error is printed instead of thrown.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows at most one confirmation per resume, checked in this order of priority, and clears
     * only the flag it showed; any other set flag waits for a later resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppUtility.isCreditTransferred) {
            appUtility.showInfoSnackBar(ProfileActivityMain.this, getResources().getString(R.string.transfer_credit_success_string), coordinatorLayout);
            AppUtility.isCreditTransferred = false;
        } else if (AppUtility.isInviteCodeSent) {
            appUtility.showInfoSnackBar(ProfileActivityMain.this, getResources().getString(R.string.invite_code_success), coordinatorLayout);
            AppUtility.isInviteCodeSent = false;
        }
        else if (AppUtility.profile_updated_map) {
            appUtility.showInfoSnackBar(ProfileActivityMain.this, getResources().getString(R.string.profile_updated), coordinatorLayout);
            AppUtility.profile_updated_map = false;
        }
        else if (AppUtility.profile_updated_General_info) {
            appUtility.showInfoSnackBar(ProfileActivityMain.this, getResources().getString(R.string.profile_updated), coordinatorLayout);
            AppUtility.profile_updated_General_info = false;
        }
        else if (AppUtility.profile_updated_SubCat_business) {
            appUtility.showInfoSnackBar(ProfileActivityMain.this, getResources().getString(R.string.profile_updated), coordinatorLayout);
            AppUtility.profile_updated_SubCat_business = false;
        }
    }

    /**
     * Stopping the queue halts its dispatchers so requests still queued are not sent after the
     * screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRequestQueue != null) {
            // mRequestQueue is created in initializeUI, so it is null only if onCreate did not get
            // that far.
            mRequestQueue.stop();
        }
    }

    /// View Pager Adapter

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * mFragmentList and mFragmentTitleList are filled together by addFrag, so the same index
         * gives a page's fragment and its tab title.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * The pager's FragmentManager may hand back an existing fragment here instead of the one
         * from getItem, so the tag it carries is recorded per position for getFragment to use.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                Fragment f = (Fragment) obj;
                String tag = f.getTag();
                fragmentsPositions.put(position, tag);
            }
            return obj;
        }

        /**
         * Returns the fragment currently attached at a position, or null before that position has
         * been instantiated. It reads the static map and the activity's fragment manager.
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

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever the adapter is
            // notified.
            return POSITION_NONE;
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
    /**
     * Looks up the pager and the tab strip again only if a field is null, so the setup that
     * follows has views to work with; any exception from the lookup is ignored.
     */
    private void checkforNull()
    {
        try
        {
        if (fragmentViewPager == null) {
            fragmentViewPager = (ViewPager) findViewById(R.id.profile_viewpager);
        }
        if (tabLayout == null) {
            tabLayout = (TabLayout) findViewById(R.id.profile_tabs);
        }
    }
    catch (Exception e)
    {
    }

    }
}
