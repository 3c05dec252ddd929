/*
 * Shows the logged-in user's profile screen, with a header holding the name and star rating and a
 * two-tab pager for details and reviews. onCreateView binds the views and calls initializeUI,
 * which GETs the member profile with an Auth-Token header, stores the fields in public statics and
 * sets the star images. Only from inside that response does it start the second request for the
 * user's services, so the two requests run in sequence. FillAdapterData groups the services by
 * category into completeServices/completeCategories and then builds the pager. setupViewPager
 * copies the statics into LogedinUserProfile before creating the tab fragments, and most failure
 * paths still build the pager so the tabs appear.
 */
package com.garlerex.navDrawer.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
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
import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.LogedinUserProfile;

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
 * Listens to its own pager's page changes so that selecting the reviews tab hides the notification
 * badge.
 */
public class ProfileFragment extends Fragment implements ViewPager.OnPageChangeListener {
    public static CoordinatorLayout coordinatorLayout;
    public static AppUtility appUtility;
    public static String serviceID = "";
    public static String ServiceName = "";
    /**
     * Parallel lists. Index i holds the comma-joined service names and the category name of the
     * i-th category group that FillAdapterData builds. The same list objects are handed to
     * LogedinUserProfile by reference, so clearing them here also empties what LogedinUserProfile
     * holds.
     */
    public static ArrayList<String> completeServices = new ArrayList<>();
    public static ArrayList<String> completeCategories = new ArrayList<>();
    public static String firstName;
    public static String email;
    public static String website;
    public static String business;
    public static String address;
    public static String workPhone;
    public static String moblie;
    public static String activity;
    public static String description;
    public static String registrationDate;
    public static String userId;
    public static boolean isTablet = false;
    /**
     * Maps a pager position to the tag of the child fragment instantiated there. Filled by
     * ViewPagerAdapter.instantiateItem, read by getFragment, and recreated on each onCreateView.
     */
    public static HashMap<Integer, String> fragmentsPositions;
    public static InternetConnection conn;
    MyApplication app;
    FragmentManager mFragmentManager;
    /**
     * Working array of merged category groups, replaced at the start of each non-empty
     * FillAdapterData run.
     */
    JSONArray jArray = new JSONArray();
    TabLayout tabLayout;
    ViewPager fragmentViewPager;
    ViewPagerAdapter adapter;
    ImageView imageNotifyAccount;
    TextView name;
    ImageView ratingBar1;
    ImageView ratingBar2;
    ImageView ratingBar3;
    ImageView ratingBar4;
    ImageView ratingBar5;
    View globalView;
    static List<String> serviceIdList;
    static List<String> serviceNameList;
    static List<String> headerList;
    int first_loop = 1;
    /**
     * Rating from the profile response. It selects which of the five star images are full, half or
     * empty.
     */
    double rating = 0;
    private RequestQueue mRequestQueue;
    private InternetConnection connection;
    /**
     * Static so that the static hideProgress can reach it. It refers to the progress bar of the
     * most recently created view.
     */
    static ProgressBar loadingView;
    public static MainActivityDrawer instance;
    public static String orderId;
    public static String orderStatus;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflate the profile layout, bind its views, prepare the request queue and load the profile.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (false) because the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.profile_fragment, container, false);
        // Kept so checkforNull can look up the pager and tabs again if those fields are null.
        globalView = v;
        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.coordinatorLayout);
        // The application object supplies GetLocalDateOnlyMonths for the registration date
        // conversion.
        app = ((MyApplication) getActivity().getApplicationContext());
        appUtility = new AppUtility();
        connection = new InternetConnection(getActivity());
        fragmentsPositions = new HashMap<>();
        fragmentViewPager = (ViewPager) v.findViewById(R.id.profile_viewpager);
        tabLayout = (TabLayout) v.findViewById(R.id.profile_tabs);
        name = (TextView) v.findViewById(R.id.name);
        loadingView = (ProgressBar) v.findViewById(R.id.progressBar);
        ratingBar1 = (ImageView) v.findViewById(R.id.rating_img1);
        ratingBar2 = (ImageView) v.findViewById(R.id.rating_img2);
        ratingBar3 = (ImageView) v.findViewById(R.id.rating_img3);
        ratingBar4 = (ImageView) v.findViewById(R.id.rating_img4);
        ratingBar5 = (ImageView) v.findViewById(R.id.rating_img5);
        imageNotifyAccount = (ImageView) v.findViewById(R.id.imageViewNotifyAccount);
        conn = new InternetConnection(getActivity());
        // The child manager is the one the pager adapter uses, so getFragment looks up tags in it.
        mFragmentManager = getChildFragmentManager();
        serviceIdList = new ArrayList<>();
        headerList = new ArrayList<>();
        serviceNameList = new ArrayList<>();
        // mRequestQueue carries the profile request and the services request.
        mRequestQueue = Volley.newRequestQueue(getActivity());
        // Must run after every view above is bound, since the request callbacks write to these
        // views.
        initializeUI();
        return v;
    }

    /**
     * call webservice by getting url string and userid
     */
    private void initializeUI() {
        AppUtility.IsAppLoaded = true;
        String profileurl = AppUtility.webServiceUrl + "/api/UserProfile/Getmemberprofile?pProfileid=" + AppUtility.userid;
        // Progress stays visible across both chained requests. It is hidden by whichever success
        // or failure path ends the chain.
        showProgress();

        // With a connection the profile is fetched first. Without one the services loader is
        // called directly and takes its own offline path.
        if (conn.haveNetworkConnection()) {
            // The null body is cast to JSONObject to pick the JSONObject-body constructor
            // overload; with GET no body is sent.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, profileurl, (JSONObject) null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {

                        // Each get throws JSONException when a key is missing, which jumps to the
                        // catch below and skips the services request. A JSON null value becomes
                        // the text "null" through toString.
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
                        // Mirrors the contact fields into AppUtility statics so they are available
                        // outside this fragment.
                        AppUtility.phone_num = workPhone;
                        AppUtility.mobile = moblie;
                        AppUtility.address = address;
                        AppUtility.description = description;
                        AppUtility.webaddress = website;
                        AppUtility.myBusinessName = business;
                        registrationDate = response.get("registrationDate").toString();
                        // getDouble also throws JSONException when the value is not numeric,
                        // ending the success path at the catch below.
                        rating = response.getDouble("rating");

                        //set rating stars after getting rating from server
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
                        //convert the date to the form "MMM dd, yyyy"
                        String SUTCDate = response.getString("registrationDate").substring(6, (response.getString("registrationDate").length()) - 2);
                        try {
                            // The helper's result is expected to start with MM/dd/yyyy, because
                            // only its first ten characters are parsed. Any failure in this block
                            // is swallowed, leaving registrationDate at its last assigned value:
                            // either the raw server text or the helper output.
                            registrationDate = app.GetLocalDateOnlyMonths(Long.parseLong(SUTCDate));
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                            String str = registrationDate;
                            String strnew = str.substring(0, 10);
                            Date date = sdf.parse(strnew);
                            String month = (String) DateFormat.format("MMM", date); // Jun
                            String yearOrder = (String) DateFormat.format("yyyy", date); // 2013
                            String day = (String) DateFormat.format("dd", date); // 20
                            // For example, 06/20/2013 becomes "Jun 20, 2013" in an English locale,
                            // since DateFormat.format names the month in the device locale.
                            registrationDate = month + " " + day + ", " + yearOrder;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        /**
                         * then call service and fill adapter for that ,by getting services for respective userid
                         */
                        String parseCategoryUrl = AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId=" + AppUtility.userid;
                        // Started only after the profile fields are stored, so the pager built
                        // when the services arrive receives the filled profile values.
                        LoadSubCategoryList(parseCategoryUrl);
                    } catch (JSONException e) {

                        // On malformed profile JSON the pager is still built, with whatever fields
                        // were set before the failure, and services are not requested.
                        checkforNull();
                        setUpViewPager();
                        e.printStackTrace();
                        hideProgress();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network or server error still builds the pager so the tabs are usable.
                    // Only a timeout produces a message to the user.
                    checkforNull();
                    setUpViewPager();
                    hideProgress();
                    if (error instanceof TimeoutError) {
                        appUtility.showAlertSnackBar(getActivity(), "Timed out reading from server.", coordinatorLayout);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The server receives the session token from AppUtility.token_cell in the
                    // Auth-Token header.
                    params.put("Auth-Token", AppUtility.token_cell);
                    return params;
                }
            };
            // Timeout of 40000 ms and one retry. A backoff multiplier of 1 keeps the retry's
            // timeout at 40 s as well.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 1, 1));
            // Volley runs the request off the main thread and delivers both callbacks on the main
            // thread, where touching the views is allowed.
            mRequestQueue.add(jsonRequest);
        } else {
            //response if no internet connection

            try {
                String parseCategoryUrl = AppUtility.webServiceUrl + "/api/ServicesCategories/GetUserServices?pUserId=" + AppUtility.userid;
                // LoadSubCategoryList checks the connection again. Offline, it builds the pager,
                // shows the no-internet snackbar and hides progress.
                LoadSubCategoryList(parseCategoryUrl);
                name.setText("");
            } catch (Exception e) {
                // Fallback if the offline path throws: build the pager and tabs so the screen is
                // not left empty.
                checkforNull();
                setupViewPager(fragmentViewPager);
                tabLayout.setupWithViewPager(fragmentViewPager);
                fragmentViewPager.setOnPageChangeListener(this);
            }
        }
    }


    /**
     * setup viewpager for two fragments : profiledetail and profilereview
     */
    private void setupViewPager(ViewPager viewPager) {
        // Copies every profile static into LogedinUserProfile before the tab fragments are
        // created. Fields not yet received are copied as null.
        LogedinUserProfile.userId = userId; LogedinUserProfile.firstName = firstName; LogedinUserProfile.email = email;
        LogedinUserProfile.website = website; LogedinUserProfile.business = business; LogedinUserProfile.address = address;
        LogedinUserProfile.workPhone = workPhone; LogedinUserProfile.moblie = moblie; LogedinUserProfile.description = description;
        LogedinUserProfile.registrationDate = registrationDate; LogedinUserProfile.completeServices = completeServices;
        LogedinUserProfile.completeCategories = completeCategories; LogedinUserProfile.conn = conn;
        LogedinUserProfile.appUtility = appUtility; LogedinUserProfile.coordinatorLayout = coordinatorLayout;
        // A new adapter is built on each call, replacing any adapter already set. Tab order is
        // fixed: DETAILS at position 0 and REVIEWS at 1. FillAdapterData's setCurrentItem(1)
        // depends on this order.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFrag(new ProfileInfoFragment(), "DETAILS");
        adapter.addFrag(new ProfileReviewFragment(), "REVIEWS");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * called whenever the viewpager's page changes. Hides the notification once the reviews page is selected.
     */
    @Override
    public void onPageSelected(int position) {
        // Returns null for a position that has not been instantiated yet. null fails the
        // instanceof test, so nothing changes.
        Fragment frag = adapter.getFragment(position);
        if (frag instanceof ProfileReviewFragment) {
            imageNotifyAccount.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    public void showProgress() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public static void hideProgress() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * group the user's services by category and set up the tabs from the server's jsonarray response
     *
     * @param jaOriginal services returned by the server
     */
    private void FillAdapterData(JSONArray jaOriginal) {
        //detect Category and SubCategory from Servers Subcategory id
        String sServiceName = "";
        String sHeaderName = " ";
        // A non-empty array builds groups and then the pager. An empty array still builds the
        // pager, but with no services and a "no services found" snackbar.
        if (jaOriginal.length() > 0) {
            serviceIdList.clear();
            headerList.clear();
            serviceNameList.clear();
            jArray = new JSONArray();
            int customListCount = 0;
            int lastCatID = 0;
            JSONObject obj = new JSONObject();
            JSONObject jOBJECT = new JSONObject();

            // Merges runs of consecutive entries that share a categoryId, so it relies on the
            // server sending services ordered by category. For example, [cat 1 A, cat 1 B, cat 2
            // C] becomes [{cat 1, "A, B"}, {cat 2, "C"}]. If a category reappears later, it starts
            // a new group.
            for (int i = 0; i < jaOriginal.length(); i++) {
                try {
                    obj = jaOriginal.getJSONObject(i);
                    if (obj.getInt("categoryId") != lastCatID) {
                        jOBJECT = new JSONObject();

                        jOBJECT.put("categoryName", obj.getString("categoryName"));
                        jOBJECT.put("serviceName", obj.getString("serviceName"));

                        lastCatID = obj.getInt("categoryId");
                        // Appends the new group at the next index and advances the count that the
                        // else branch uses to reach the last group.
                        jArray.put(customListCount++, jOBJECT);
                    } else {
                        // Appends ", name" to the current group's text. For example, "A" becomes
                        // "A, B".
                        jOBJECT.put("serviceName", jOBJECT.getString("serviceName") + ", " + obj.getString("serviceName"));
                        // Stores the merged group back at the last group slot, customListCount -
                        // 1.
                        jArray.put(customListCount - 1, jOBJECT);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Rebuilds the parallel lists from scratch so a reload does not duplicate earlier
            // groups.
            completeServices.clear();
            completeCategories.clear();
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    obj = jArray.getJSONObject(i);
                    sServiceName = obj.getString("serviceName");
                    completeServices.add(sServiceName);
                    sHeaderName = obj.getString("categoryName");
                    completeCategories.add(sHeaderName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs after the lists are filled so setupViewPager hands the complete services to
            // LogedinUserProfile.
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(this);
            mFragmentManager = getChildFragmentManager();
            // The flag is consumed once: the badge is shown and the pager opens on REVIEWS
            // (position 1). A later reload then starts on DETAILS.
            if (AppUtility.isNotifyProfileReview) {
                AppUtility.isNotifyProfileReview = false;
                imageNotifyAccount.setVisibility(View.VISIBLE);
                fragmentViewPager.setCurrentItem(1);

            } else {
                imageNotifyAccount.setVisibility(View.INVISIBLE);
            }
            hideProgress();


        } else {

            completeServices.clear();
            completeCategories.clear();
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(this);
            mFragmentManager = getChildFragmentManager();
            appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.no_services_found), coordinatorLayout);

            // Progress may already be hidden by another path, so it is hidden only while it is
            // still shown.
            if (loadingView.isShown())
                hideProgress();
        }
    }

    /**
     * Load Subcategory list by calling particular user's service from server
     *
     * @param URL url for calling user's service
     */

    private void LoadSubCategoryList(String URL) {


        try {
            if (connection.haveNetworkConnection()) {

                // A GET for the user's services, carrying the same Auth-Token header as the
                // profile request. The response goes straight to FillAdapterData.
                JsonArrayRequest req = new JsonArrayRequest(URL,
                        new Response.Listener<JSONArray>() {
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
                        // On failure the pager is built with whatever profile and service lists
                        // are already held. A server error or a timeout produces its own message,
                        // and other errors are only logged.
                        checkforNull();
                        setUpViewPager();
                        if (loadingView.isShown()) {
                            hideProgress();
                        }
                        error.printStackTrace();
                        if (error instanceof ServerError)
                            appUtility.showAlertSnackBar(getActivity(), "Connection error", coordinatorLayout);

                        if (error instanceof TimeoutError) {
                            appUtility.showAlertSnackBar(getActivity(), "Connection timed out", coordinatorLayout);
                        }

                    }
                }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Auth-Token", AppUtility.token_cell);
                        return params;
                    }
                };


                // Uses AppUtility.socketTimeout with one retry and a multiplier of 1.0, so the
                // retry gets the same timeout.
                RetryPolicy policy = new DefaultRetryPolicy(
                        AppUtility.socketTimeout,
                        1,
                        1.0f);
                req.setRetryPolicy(policy);

                mRequestQueue.add(req);
            } else {
                //response if no internet connection


                checkforNull();
                setupViewPager(fragmentViewPager);
                tabLayout.setupWithViewPager(fragmentViewPager);
                fragmentViewPager.setOnPageChangeListener(this);
                mFragmentManager = getChildFragmentManager();
                appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                hideProgress();

            }
        } catch (Exception e) {
            // Any exception while building or queueing the request still wires up the pager and
            // tabs.
            checkforNull();
            setupViewPager(fragmentViewPager);
            tabLayout.setupWithViewPager(fragmentViewPager);
            fragmentViewPager.setOnPageChangeListener(this);
            mFragmentManager = getChildFragmentManager();
            e.printStackTrace();
        }
    }

    /**
     * open the confirm password activity for a profile update
     *
     * @param v
     */
    public void confirm_password_profile_new(View v) {
        try {
            // Opens the password confirmation screen with the extra "calling" set to "profile",
            // identifying which screen made the request.
            Intent Videointent = new Intent(getActivity(), ConfirmPasswordActivity.class);
            Videointent.putExtra("calling", "profile");
            startActivity(Videointent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * notify user about action when it returns from current activity and resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the first set flag in this chain is shown on a given resume, and it is cleared
        // right away so it shows once. Any later flag that is also set stays set until a following
        // resume.
        if (AppUtility.isCreditTransferred) {
            appUtility.showInfoSnackBar(getActivity(), getResources().getString(R.string.transfer_credit_success_string), coordinatorLayout);
            AppUtility.isCreditTransferred = false;
        } else if (AppUtility.isInviteCodeSent) {
            appUtility.showInfoSnackBar(getActivity(), getResources().getString(R.string.invite_code_success), coordinatorLayout);
            AppUtility.isInviteCodeSent = false;
        } else if (AppUtility.isPasswordChanged) {
            appUtility.showInfoSnackBar(getActivity(), getResources().getString(R.string.toast_password_change_successfully), coordinatorLayout);
            AppUtility.isPasswordChanged = false;
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the queue created in onCreateView before the view is torn down. The next
        // onCreateView creates a new queue.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        super.onDestroyView();
    }

    /**
     * check if viewpager and tablayout is null, then just initialize with global's view
     */
    private void checkforNull() {
        // Finds the pager and tabs again from globalView only when the fields are null. Any
        // exception during the lookup is ignored.
        try {
            if (fragmentViewPager == null) {
                fragmentViewPager = (ViewPager) globalView.findViewById(R.id.profile_viewpager);
            }
            if (tabLayout == null) {
                tabLayout = (TabLayout) globalView.findViewById(R.id.profile_tabs);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Set up viewpager
     */
    public void setUpViewPager() {
        // Unlike setupViewPager, this wrapper also links the tabs and registers this fragment as
        // the page listener.
        setupViewPager(fragmentViewPager);
        tabLayout.setupWithViewPager(fragmentViewPager);
        fragmentViewPager.setOnPageChangeListener(this);
        mFragmentManager = getChildFragmentManager();
    }

    /**
     * custom viewpager adapter class
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Two parallel lists: index i holds the fragment and its tab title, filled by addFrag in
         * tab order.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter tags each fragment it attaches, and it may reuse an existing
            // fragment instead of calling getItem. Recording that tag per position lets
            // getFragment find the live instance.
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                Fragment f = (Fragment) obj;
                String tag = f.getTag();
                fragmentsPositions.put(position, tag);
            }
            return obj;
        }

        public Fragment getFragment(int position) {
            String tag = fragmentsPositions.get(position);
            if (tag == null)
                return null;
            // Searches mFragmentManager, which is set to this fragment's child manager, the same
            // one the adapter was built with.
            return mFragmentManager.findFragmentByTag(tag);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed when notifyDataSetChanged
            // is called, so all pages are recreated.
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
}
