/*
 * Lets the user pick services, grouped under category headers, from a list the server returns for
 * the categories stored in AppUtility.user_business_value, and then saves that choice. onCreate
 * reads the location and address extras and starts a Volley GET. FillAdapterData turns the JSON
 * array from that request into header and item rows in the sectioned adapter, and keeps
 * serviceIdList aligned row for row. On the button tap, showResult joins the checked service ids
 * into AppUtility.user_business_value, and getmyRegId gets a GCM registration id in the
 * background. It then starts one of two Apache HttpClient POST tasks, chosen by
 * AppUtility.isGopro. On success both tasks move to the profile screen or the drawer activity and
 * finish this one, and along the way they read and overwrite many AppUtility statics.
 */
package com.garlerex.navDrawer.Activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.ListAdapter1;
import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.Product;
import com.garlerex.R;
import com.garlerex.RowItem;
import com.garlerex.navDrawer.Adapters.ActivityUpgradeSubAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both joinNowButton and btnServices are looked up from R.id.button2, so the two fields hold the
 * same button; this annotation silences lint's CutPasteId check for that repeated lookup.
 */
@SuppressLint("CutPasteId")
public class ActivityUpgradeServices extends AppCompatActivity {

    /**
     * Static, so it holds the list view of whichever instance ran onCreate last.
     */
    public static ListView listView;
    List<RowItem> rowItem;

    /**
     * Number of rows the server marked as already selected. FillAdapterData resets and recounts it
     * on every load, and inVisible reads it, so with one or more preselected services inVisible
     * leaves the button alone.
     */
    public static int total1 = 0;
    public static final String MyPREFERENCES = "MyPrefs";
    ListAdapter1 boxAdapter;
    /**
     * Static so the static inVisible and visible can reach it; each onCreate overwrites it with
     * the newest instance's button.
     */
    static Button btnServices;
    Button btnNext;
    Button joinNowButton;
    ArrayList<Product> products = new ArrayList<>();
    /**
     * One entry per adapter row, holding the real service id for item rows and the literal
     * "serviceId" at header rows, so an adapter position indexes straight into this list in
     * showResult.
     */
    List<String> serviceIdList;
    /**
     * Parallel to serviceIdList, marking each adapter row as "head" or "detail".
     */
    List<String> listHeaderCheck;
    /**
     * Parallel to serviceIdList, with service names for item rows and the literal "serviceName" at
     * header rows.
     */
    List<String> serviceNameList;
    List<String> CategoriesName;

    /**
     * The categoryId of the last element handled in FillAdapterData; an element with a different
     * id opens a new section.
     */
    String currentCategory = "";
    LinearLayout background;
    AppUtility appUtility;
    private RequestQueue mRequestQueue;
    ProgressDialog progress;
    InternetConnection conn;
    CoordinatorLayout coordinatorLayout;
    MyApplication app;
    /**
     * 1 until FillAdapterData has handled its first element, 2 afterwards; reset to 1 at the start
     * of each fill.
     */
    int first_loop = 1;
    /**
     * Filled from the "lat" and "long" extras in onCreate, 0.0 when absent, and sent as Latitude
     * and Longitude by goingProWebService.
     */
    double dblLat = 0;
    double dblLong = 0;
    String strAddress;
    GoogleCloudMessaging gcm;
    /**
     * GCM registration id set by getmyRegId's background work, or "ERROR" when registration throws
     * IOException; goingProWebService sends it as PhoneId.
     */
    String regid;
    /**
     * Sectioned adapter that FillAdapterData fills with header and item rows and whose checks list
     * showResult reads.
     */
    ActivityUpgradeSubAdapter headeradpter1;
    /**
     * Sender id passed to GoogleCloudMessaging.register in getmyRegId.
     */
    String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs inside one try, so an exception at any step skips every later step and
        // leaves the screen only partly set up.
        try {
            app = (MyApplication) getApplication();
            conn = new InternetConnection(getApplicationContext());
            setContentView(R.layout.activity_upgrade_services);
            background = (LinearLayout) findViewById(R.id.backk);
            background.setBackgroundColor(Color.rgb(255, 255, 255));
            appUtility = new AppUtility();
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
            AppUtility.sendScreenImageName(((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER), "Sub Categories Buisness Registration Activity");
            joinNowButton = (Button) findViewById(R.id.button2);

            rowItem = new ArrayList<>();
            serviceIdList = new ArrayList<>();
            listHeaderCheck = new ArrayList<>();
            serviceNameList = new ArrayList<>();
            CategoriesName = new ArrayList<>();
            listView = (ListView) findViewById(R.id.listView1);
            btnServices = (Button) findViewById(R.id.button2);
            initToolbar();

            Intent intent = getIntent();
            dblLat = intent.getDoubleExtra("lat", 0.0);
            dblLong = intent.getDoubleExtra("long", 0.0);
            // The Address extra must be present: toString on a missing extra throws, and the catch
            // below then skips the adapter creation and the list request that follow.
            strAddress = intent.getStringExtra("Address").toString();
            // The adapter has to exist before GetSubCategoriesList runs, because the response
            // callback clears and fills it.
            headeradpter1 = new ActivityUpgradeSubAdapter(ActivityUpgradeServices.this);
            progress = new ProgressDialog(this);
            boxAdapter = new ListAdapter1(this, products);
            // Reads AppUtility.user_business_value as the category filter, so this must happen
            // before showResult overwrites that value with service ids.
            GetSubCategoriesList();

            // In edit-profile mode the same button shows the save label instead of its layout
            // text.
            if (AppUtility.useeEditProfile) {
              btnServices.setText(R.string.save);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void initToolbar(){
        Toolbar mToolbar = (Toolbar) findViewById(R.id.services_toolbar);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.be_more_specific));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        // getSupportActionBar returns null when no action bar is present, hence the check before
        // the Up arrow is enabled.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            // The toolbar's Up arrow is treated like the system back key, so it goes through the
            // onBackPressed override below.
            case android.R.id.home:
                onBackPressed();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    /**
     * Disables the button and dims it to half opacity, but only while total1 is below 1; with any
     * preselected service the call does nothing. The try keeps a null btnServices, before any
     * onCreate, from throwing into the caller.
     */
    public static void inVisible() {
        try {
            if (total1 < 1) {
                btnServices.setEnabled(false);
                btnServices.setAlpha((float) 0.5);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Re-enables the button at full opacity with no check on total1, undoing inVisible.
     */
    public static void visible() {
        try {
            btnServices.setEnabled(true);
            btnServices.setAlpha((float) 1.0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----- Shows result to joinNowButton click
    public void showResult(View v) throws InterruptedException {
        try {
            // Joins the ids of checked rows with commas. Example: checks [false, true, false,
            // true] with serviceIdList ["serviceId", "12", "serviceId", "7"] gives "12,7," and
            // then "12,7" after the trim below. Header rows sit at the "serviceId" placeholders,
            // so the loop relies on checks being indexed exactly like serviceIdList.
            StringBuilder result12 = new StringBuilder();
            if (conn.haveNetworkConnection()) {
                // The dialog is shown only with a connection and stays up through registration and
                // upload; the failure paths below and onPause dismiss it.
                progress = ProgressDialog.show(ActivityUpgradeServices.this, getString(R.string.please_wait), getString(R.string.saving_data), true);
            }
            for (int i = 0; i < headeradpter1.checks.size(); i++) {
                if (headeradpter1.checks.get(i)) {
                    result12.append(serviceIdList.get(i));
                    result12.append(",");
                }
            }
            if (!result12.toString().isEmpty()) {
                // Drops the trailing comma; this branch only runs after at least one id and comma
                // were appended, so the length is at least 1 here.
                result12.setLength(Math.max(result12.length() - 1, 0));

                // Overwrites the category list that GetSubCategoriesList used; both upload
                // requests send this value as strServices.
                AppUtility.user_business_value = result12.toString();

                joinNowButton.setEnabled(true);
                joinNowButton.setAlpha((float) 1.0);
                if(conn.haveNetworkConnection()) {
                    getmyRegId();
                } else {
                    appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                }
            } else {
                // With nothing checked no request is sent, the dialog is dismissed and the button
                // is dimmed and disabled.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                joinNowButton.setEnabled(false);
                joinNowButton.setAlpha((float) 0.4);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    public void getmyRegId() {
        try {

            // Registers with GCM off the main thread; onPostExecute runs on the main thread and
            // starts the upload task only after the registration attempt has returned.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(Void... params) {
                    String msg = "";

                    try {
                        if(conn.haveNetworkConnection()) {

                            if (gcm == null) {
                                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                            }
                            // register blocks on the network, which is why it stays in
                            // doInBackground; the id is also kept in regid for
                            // goingProWebService's PhoneId.
                            regid = gcm.register(PROJECT_NUMBER);
                            msg = regid;


                        } else {
                           appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                        }
                    } catch (IOException ex) {
                        // Only this exact "ERROR" value makes onPostExecute stop with a retry
                        // message; any other return value lets an upload start.
                        msg = "ERROR";
                        regid = "ERROR";
                        ex.printStackTrace();
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(String msg) {
                    if (msg.equals("ERROR")) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    } else {
                        // isGopro picks the endpoint: ProfileServices receives only the user and
                        // service list, while PostCompleteProfile receives the whole profile and
                        // returns user data.
                        if(AppUtility.isGopro) {
                            new HttpAsyncTask1().execute(AppUtility.webServiceUrl + "/api/userregistration/ProfileServices");
                        } else {
                            new GoinProAsyncTask().execute(AppUtility.webServiceUrl + "/api/userregistration/PostCompleteProfile");
                        }

                    }
                }
            }.execute(null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ****** Inner Class - Updating profile *****//
    private class HttpAsyncTask1 extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Runs the blocking invokeWS1 off the main thread; its string result goes to
            // onPostExecute.
            return invokeWS1(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // invokeWS1 returns "0" when offline or when anything throws, and "Did not work!" when
            // there is no stream; neither parses as a JSON object, so both end in the
            // JSONException handler below. Only a body that is literally "null" reaches the
            // error_occured snackbar.
            if (!result.equals("null")) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String statusString = jObject.getString("statusString");
                    // A status other than "Succeeded" shows a snackbar and keeps this screen open,
                    // so the navigation below does not run.
                    if (!statusString.equalsIgnoreCase("Succeeded")) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                        return;
                    }
                    // A first-registration save clears its flags before navigating, so a later
                    // save from this screen takes the plain branch further down.
                    if (AppUtility.isFromRegistrationFirst) {
                        AppUtility.isProfileUpdated = true;
                        AppUtility.profile_updated_SubCat_business = true;
                        AppUtility.isFromRegistrationFirst = false;
                        AppUtility.isGopro = false;

                        // If the profile screen still exists, finishProfile is set, that screen
                        // and the categories screen are finished, and a new profile screen is
                        // started.
                        if (LogedinUserProfile.instance != null) {
                            AppUtility.finishProfile = true;
                            LogedinUserProfile.instance.finish();
                            if (ActivityUpgradeCategories.instance != null) {
                                ActivityUpgradeCategories.instance.finish();
                            }
                            Intent loginIntent = new Intent(getApplicationContext(), LogedinUserProfile.class);
                            startActivity(loginIntent);
                        } else {
                            Intent loginIntent = new Intent(getApplicationContext(), MainActivityDrawer.class);
                            // setFlags replaces the whole flag set, so only NEW_TASK | CLEAR_TASK
                            // from the next line take effect: the drawer starts as the root of a
                            // cleared task.
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(loginIntent);
                        }

                    } else {
                        Intent loginIntent = new Intent(getApplicationContext(), MainActivityDrawer.class);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(loginIntent);
                    }
                    // Every success branch ends here with the slide animation and then finishes
                    // this screen.
                    overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
                    ActivityUpgradeServices.this.finish();

                } catch (JSONException e) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    e.printStackTrace();
                }

            } else {
                appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.error_occured), coordinatorLayout);
            }

        }
    }

    public String invokeWS1(String url) {
        // Blocking POST of the user id, user name and service list, called only from
        // HttpAsyncTask1.doInBackground. It returns the response body, "0" when offline or when
        // any step throws, or "Did not work!" when the entity has no stream.
        String result = "0";
        try {
            if (conn.haveNetworkConnection()) {
                HttpPost httpPost = new HttpPost(url);

                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
                // The same AppUtility.socketTimeout value, in milliseconds, bounds both connecting
                // and waiting for data.
                HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                JSONObject jsonObject = new JSONObject();

                jsonObject.accumulate("UserId", AppUtility.userid);
                jsonObject.accumulate("UserName", AppUtility.emailET);
                // Strips one trailing comma, so "12,7," becomes "12,7"; a value already trimmed by
                // showResult passes unchanged.
                if (AppUtility.user_business_value.endsWith(",")) {
                    AppUtility.user_business_value = AppUtility.user_business_value.substring(0, AppUtility.user_business_value.length() - 1);
                }
                jsonObject.accumulate("strServices", AppUtility.user_business_value);
                String json = jsonObject.toString();

                StringEntity se = new StringEntity(json);

                httpPost.setEntity(se);

                // The same Auth-Token header that the Volley list request sends.
                httpPost.setHeader("Auth-Token", AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();

                if (inputStream != null) {
                    result = AppUtility.convertInputStreamToString(inputStream);
                } else {
                    result = "Did not work!";
                }
            } else {
                // This method runs on the AsyncTask's worker thread, so the snackbar is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return result;
    }
    // Fetching all the sub Categories
    private void GetSubCategoriesList() {
        // Chooses the endpoint: in edit-profile mode the list comes from MyLeads with the user id
        // added, otherwise from OrderServices with only the categories; both pass
        // AppUtility.user_business_value as strCategories.
        String url;
        if(AppUtility.useeEditProfile) {
            url = AppUtility.webServiceUrl + "/api/MyLeads/GetServicesList?strCategories=" + AppUtility.user_business_value + "&puserId=" + AppUtility.userid;
        } else {
            url = AppUtility.webServiceUrl + "/api/OrderServices/Get?strCategories=" + AppUtility.user_business_value;
        }
        if (conn.haveNetworkConnection()) {
            // A new dialog replaces the one created in onCreate; the response and error listeners
            // dismiss it.
            progress = new ProgressDialog(this);
            AppUtility.showAlertDialog(progress, this, "Please wait...", "");
            LoadSubCategoryList(url);
        } else {
            appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
        }

    }
    // ***Get Subcategory List via webservice with Volley Library
    private void LoadSubCategoryList(String url) {
        // Queues a Volley GET that expects a JSON array; Volley delivers both callbacks on the
        // main thread, so they touch the adapter and views directly.
        try {
            if (conn.haveNetworkConnection()) {
                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                if (progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }
                                // Clearing first keeps a repeated load from appending a second
                                // copy of every row.
                                if (headeradpter1.getCount() > 0) {
                                    headeradpter1.clear();
                                }
                                FillAdapterData(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        // Only server errors and timeouts get a message; other failures, such as
                        // no connection, are only printed.
                        if (error instanceof ServerError) {
                            appUtility.showAlertSnackBar(ActivityUpgradeServices.this, "Connection error", coordinatorLayout);
                        }
                        if (error instanceof TimeoutError) {
                            appUtility.showAlertSnackBar(ActivityUpgradeServices.this, "Connection timed out", coordinatorLayout);
                        }

                        error.printStackTrace();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Volley calls this while sending, so the token is read from AppUtility at
                        // that moment.
                        Map<String, String> params = new HashMap<>();
                        params.put("Auth-Token", AppUtility.token_cell);
                        return params;
                    }
                };

                int socketTimeout = AppUtility.socketTimeout;
                // Allows one retry with backoff multiplier 1.0, which doubles the timeout for the
                // retry; with a 30000 ms socketTimeout, the first try waits 30000 ms and the retry
                // 60000 ms.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                req.setRetryPolicy(policy);
                // Caching is off so each load shows the server's current selection rather than a
                // stored reply.
                req.setShouldCache(false);
                mRequestQueue.add(req);
            } else {
                appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }
    // Add fetched data into Array adapter
    private void FillAdapterData(JSONArray ja) {
        // Resets the count and the parallel lists, then walks the array. Elements (c1, s1), (c1,
        // s2), (c2, s3) give rows header c1, s1, s2, header c2, s3, and serviceIdList
        // ["serviceId", "s1", "s2", "serviceId", "s3"].
        total1 = 0;
        listHeaderCheck.clear();
        serviceIdList.clear();
        serviceNameList.clear();
        first_loop = 1;
        if (ja.length() > 0) {
            serviceIdList.clear();
            try {

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject obj = ja.getJSONObject(i);
                    // The first element always opens a section; this branch does the same work as
                    // the new-category branch below.
                    if (first_loop == 1) {
                        listHeaderCheck.add("head");
                        currentCategory = obj.getString("categoryId").toString();
                        headeradpter1.addSectionHeaderItem(obj.getString("categoryName"));

                        serviceIdList.add("serviceId");
                        serviceNameList.add("serviceName");
                        // A row starts checked when the "selected" string contains "1", for
                        // example "1"; each such row adds one to total1.
                        if (obj.getString("selected").contains("1")) {
                            headeradpter1.addItem(obj.getString("serviceName"), true);
                            total1++;
                        } else {
                            headeradpter1.addItem(obj.getString("serviceName"), false);
                        }
                        listHeaderCheck.add("detail");
                        serviceIdList.add(obj.getString("serviceId"));
                        serviceNameList.add(obj.getString("serviceName"));
                        first_loop = first_loop + 1;

                    } else {
                        Boolean existing = null;

                        // A header is added only when categoryId differs from the previous
                        // element, so sections follow the server's order: a category that returns
                        // after another one gets a second header.
                        if (currentCategory.equals(obj.getString("categoryId").toString())) {
                            existing = true;
                        } else {
                            existing = false;
                        }


                        if (existing) {
                            currentCategory = obj.getString("categoryId");
                            if (obj.getString("selected").contains("1")) {
                                headeradpter1.addItem(obj.getString("serviceName"), true);
                                total1++;
                            } else {
                                headeradpter1.addItem(obj.getString("serviceName"), false);
                            }
                            listHeaderCheck.add("detail");
                            serviceIdList.add(obj.getString("serviceId"));
                            serviceNameList.add(obj.getString("serviceName"));

                        } else {
                            listHeaderCheck.add("head");
                            currentCategory = obj.getString("categoryId");
                            headeradpter1.addSectionHeaderItem(obj.getString("categoryName"));

                            serviceIdList.add("serviceId");
                            serviceNameList.add("serviceName");
                            if (obj.getString("selected").contains("1")) {
                                headeradpter1.addItem(obj.getString("serviceName"), true);
                                total1++;
                            } else {
                                headeradpter1.addItem(obj.getString("serviceName"), false);
                            }
                            listHeaderCheck.add("detail");
                            serviceIdList.add(obj.getString("serviceId"));
                            serviceNameList.add(obj.getString("serviceName"));
                        }
                    }
                }

                // The adapter is attached only after the whole array parsed. On a JSONException it
                // is not attached here, though rows added before the bad element are already in
                // it.
                listView.setAdapter(headeradpter1);

            } catch (JSONException e) {
                appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                e.printStackTrace();
            }

        } else {
            // An empty array only shows a message; nothing is attached and the lists stay cleared.
            appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // A NullPointerException from the framework's back handling is logged and swallowed so
            // the back press does not crash the activity.
            super.onBackPressed();
        } catch (NullPointerException e) {
            Log.i("Android", "NPE: Bug workaround");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // On Resume Activity
    @Override
    protected void onResume() {
        super.onResume();
    }

    // On Pause Activity
    @Override
    protected void onPause() {
        try{
            super.onPause();
            // Dismissing here stops a showing dialog from staying attached to a window that is
            // leaving the screen while a request is still running.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRequestQueue != null) {
            // Stopping the queue halts its dispatcher threads, so requests still waiting in it are
            // not sent once the activity is gone.
            mRequestQueue.stop();
        }
    }

    // ***** Using this class for Going Pro webservice request *******//
    private class GoinProAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Runs the blocking goingProWebService off the main thread; onPostExecute then handles
            // the result on the main thread.
            return goingProWebService(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The same result strings as in HttpAsyncTask1 apply. Here success means any JSON
            // object holding every key read below, because a missing key throws JSONException into
            // the handler.
            if (!result.equals("null")) {
                try {
                    // The email and token are captured before the response overwrites
                    // AppUtility.emailET; the token is stored in preferences unchanged.
                    String nme = AppUtility.emailET.toString();
                    String token_cell = AppUtility.token_cell.toString();

                    JSONObject obj = new JSONObject(result);
                    AppUtility.userid = obj.getString("userID");
                    AppUtility.User_Name = nme;
                    AppUtility.user_first_name = obj.getString("firstName");
                    AppUtility.Sip_username = obj.getString("sipUserName");
                    AppUtility.Sip_password = obj.getString("sipUserPassword");
                    AppUtility.first_name = obj.getString("firstName");
                    AppUtility.phone_num = obj.getString("phone");
                    AppUtility.mobile = obj.getString("mobile");
                    AppUtility.emailET = obj.getString("email");
                    AppUtility.latitude = obj.getString("latitude");
                    AppUtility.longitude = obj.getString("longitude");
                    AppUtility.address = obj.getString("address");
                    AppUtility.isProfissional = obj.getString("isBussiness");
                    // emailET is assigned twice, so this "userName" value is the one that stays
                    // and goes into preferences.
                    AppUtility.emailET = obj.getString("userName");
                    AppUtility.myBusinessName = (obj.getString("businessName"));

                    // The two writes differ only in the login-type argument, "1" after Facebook
                    // login and "0" otherwise.
                    if (AppUtility.loginFromFacebook) {
                        app.writeUserSharedPreference(AppUtility.first_name, AppUtility.userid, token_cell, AppUtility.first_name, AppUtility.phone_num, AppUtility.mobile, AppUtility.emailET,
                                AppUtility.latitude, AppUtility.longitude, AppUtility.address, AppUtility.isProfissional, "1", AppUtility.inviteCode, AppUtility.isPromoActive, AppUtility.myBusinessName);
                    } else {
                        app.writeUserSharedPreference(AppUtility.first_name, AppUtility.userid, token_cell, AppUtility.first_name, AppUtility.phone_num, AppUtility.mobile, AppUtility.emailET,
                                AppUtility.latitude, AppUtility.longitude, AppUtility.address, AppUtility.isProfissional, "0", AppUtility.inviteCode, AppUtility.isPromoActive, AppUtility.myBusinessName);
                    }

                    AppUtility.user_first_name = obj.getString("firstName");
                    app.writeSipSharedPreference(AppUtility.Sip_username, AppUtility.Sip_password);
                    // Clearing userTransfer here ends the one-shot override read by
                    // goingProWebService.
                    AppUtility.userTransfer = false;

                    // Same routing as HttpAsyncTask1, except that profile_updated_Services is set
                    // and only the profile screen, not the categories screen, is finished.
                    if (AppUtility.isFromRegistrationFirst) {
                        AppUtility.isProfileUpdated = true;
                        AppUtility.profile_updated_Services = true;
                        AppUtility.isFromRegistrationFirst = false;

                        if (LogedinUserProfile.instance != null) {
                            AppUtility.finishProfile = true;
                            LogedinUserProfile.instance.finish();
                            Intent loginIntent = new Intent(getApplicationContext(), LogedinUserProfile.class);
                            startActivity(loginIntent);
                        } else {
                            Intent loginIntent = new Intent(getApplicationContext(), MainActivityDrawer.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(loginIntent);
                        }
                    } else {
                        // Outside first registration, isRewarded is set before the drawer starts.
                        AppUtility.isRewarded = true;
                        Intent loginIntent = new Intent(getApplicationContext(), MainActivityDrawer.class);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(loginIntent);
                    }
                    overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
                    ActivityUpgradeServices.this.finish();
                } catch (JSONException e) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    e.printStackTrace();
                }
            } else {
                appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.error_occured), coordinatorLayout);
            }
        }
    }

    public String goingProWebService(String url) {
        // Blocking POST of the full profile, with the same return values as invokeWS1: the body,
        // "0" when offline or on any exception, or "Did not work!" when there is no stream.
        String result = "0";
        try {
            if (conn.haveNetworkConnection()) {
                HttpPost httpPost = new HttpPost(url);

                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established
                // The default value is zero, that means the timeout is not used.
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                JSONObject jsonObject = new JSONObject();
                // userTransfer is a one-shot flag. It is cleared once the response is handled, and
                // it forces ProfessionalIdentity to "1" whatever the radio-button value is.
                if (AppUtility.userTransfer) {
                    jsonObject.accumulate("UserId", AppUtility.userid);
                    jsonObject.accumulate("ProfessionalIdentity", "1");
                } else if (AppUtility.useeEditProfile) {
                    jsonObject.accumulate("UserId", AppUtility.userid);
                    jsonObject.accumulate("ProfessionalIdentity", AppUtility.business_value_radiobutton);
                } else {
                    jsonObject.accumulate("ProfessionalIdentity", AppUtility.business_value_radiobutton);
                }
                jsonObject.accumulate("UserName", AppUtility.emailET);
                jsonObject.accumulate("Email", AppUtility.emailET);
                jsonObject.accumulate("FirstName", AppUtility.nameET);
                jsonObject.accumulate("Description", AppUtility.description);
                jsonObject.accumulate("BusinessName", AppUtility.myBusinessName);
                jsonObject.accumulate("Website", AppUtility.webaddress);
                if (AppUtility.loginFromFacebook) {
                    // UserType is "2" after Facebook login and "1" otherwise, the same flag that
                    // picks the preference value in onPostExecute.
                    jsonObject.accumulate("UserType", "2");
                } else {
                    jsonObject.accumulate("UserType", "1");
                }
                // regid was set by getmyRegId just before this task started.
                jsonObject.accumulate("PhoneId", regid);
                jsonObject.accumulate("strServices", AppUtility.user_business_value);
                jsonObject.accumulate("DeviceIdentity", "1");
                // Latitude and Longitude come from the intent extras and are 0.0 when the caller
                // passed none.
                jsonObject.accumulate("Latitude", dblLat);
                jsonObject.accumulate("Longitude", dblLong);
                jsonObject.accumulate("Address", strAddress);
                jsonObject.accumulate("LastName", "");
                jsonObject.accumulate("Phone", AppUtility.phone_num);
                jsonObject.accumulate("Mobile", AppUtility.mobile);
                jsonObject.accumulate("City", AppUtility.location_City);
                jsonObject.accumulate("State", AppUtility.location_State);
                jsonObject.accumulate("Country", AppUtility.location_Country);
                String json = jsonObject.toString();

                // The body is encoded as UTF-8, matching the charset in the Content-type header
                // below.
                StringEntity se = new StringEntity(json, HTTP.UTF_8);

                httpPost.setEntity(se);

                httpPost.setHeader("Auth-Token", AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();

                if (inputStream != null) {
                    result = AppUtility.convertInputStreamToString(inputStream);
                } else {
                    result = "Did not work!";
                }
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appUtility.showAlertSnackBar(ActivityUpgradeServices.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return result;
    }
}
