/*
 * Shows a checkbox list of service categories loaded from the server, then hands the checked ones
 * to the next registration screen. onCreate reads the location extras and, when a network is
 * available, calls GetCategoriesList, which picks the endpoint and shows a progress dialog before
 * LoadCategoryList queues a Volley request. The response goes to FillAdapterData, which fills two
 * parallel id and name lists and the products list the adapter was built on. The shared total
 * counter, changed by FillAdapterData and itemchecked, keeps the Next button enabled while at
 * least one box is counted as checked. showResult turns the checked rows into a comma-separated id
 * string and starts Subcategories_businessReg.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessRegistrationSelectionActivity extends Activity {
    GoogleCloudMessaging gcm;
    InternetConnection conn;
    CoordinatorLayout coordinatorLayout;
    AppUtility appUtility;
    SharedPreferences sharedpreferences;
    private ListView lv;
    private RequestQueue mRequestQueue;
    /**
     * Row models shown by boxAdapter, which is built on this list in onCreate; each Product holds
     * a category name and its checked state.
     */
    ArrayList<Product> products = new ArrayList<Product>();
    ListAdapter boxAdapter;
    LinearLayout background;
    Button btn_services;
    MyApplication app;
    String strAddress;
    LinearLayout back_btn;
    ProgressDialog progress;
    /**
     * categoryIdList and categoryNameList are parallel: FillAdapterData appends to both in the
     * same order, so index j of one pairs with index j of the other.
     */
    List<String> categoryIdList;
    List<String> categoryNameList;
    /**
     * Number of boxes counted as checked; it is reset and recounted in FillAdapterData and moved
     * by one in itemchecked, and it decides whether the Next button stays enabled.
     */
    int total = 0;
    /**
     * Parsed from the string extras in onCreate and forwarded to the next screen as doubles.
     */
    double dblLat = 0.0, dblLong = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            app = ((MyApplication) getApplication());

            mRequestQueue= Volley.newRequestQueue(getApplicationContext());
            setContentView(R.layout.activity_business_service);
            appUtility = new AppUtility();
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            background = (LinearLayout) findViewById(R.id.backk);
            background.setBackgroundColor(Color.rgb(255, 255, 255));// rgb values set the background color

            conn = new InternetConnection(getApplicationContext());

            AppUtility.sendScreenImageName(((MyApplication)
                            getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER),
                    "Buisness Registration Selection Activity");
            btn_services = (Button) findViewById(R.id.btnNext);
            // Next starts dimmed and disabled until a checked category is counted, either from
            // server data or from a tap.
            btn_services.setAlpha((float) 0.5);
            btn_services.setEnabled(false);
            back_btn = (LinearLayout) findViewById(R.id.serchlinear);
            back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }

            });
            categoryIdList = new ArrayList<String>();
            categoryNameList = new ArrayList<String>();

            lv = (ListView) findViewById(R.id.list_view);

            Intent getlat = getIntent();
            // The lat, long and Address extras must be present, and Double.valueOf throws on a
            // non-numeric string. Any such exception lands in the catch at the end of onCreate, so
            // the category list is never requested.
            String lat = getlat.getStringExtra("lat").toString();
            String lo = getlat.getStringExtra("long").toString();

            dblLat = Double.valueOf(lat);
            dblLong = Double.valueOf(lo);
            strAddress = getlat.getStringExtra("Address").toString();


            progress = new ProgressDialog(this);
            boxAdapter = new ListAdapter(this, products);
            sharedpreferences = getSharedPreferences("MyPrefs",
                    MODE_PRIVATE);

            // With no network, only a snackbar is shown and the list stays empty; nothing retries
            // the load.
            if (conn.haveNetworkConnection()) {
                GetCategoriesList();
            } else {
                appUtility.showAlertSnackBar(BusinessRegistrationSelectionActivity.this,
                        getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void FillAdapterData(JSONArray ja){

        // Clearing the id and name lists and resetting total lets a second response rebuild them
        // without doubling entries or counts.
        categoryIdList.clear();
        categoryNameList.clear();
        total = 0;

        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject obj = ja.getJSONObject(i);

                categoryIdList.add(obj.getString("categoryId"));
                categoryNameList.add(obj.getString("categoryName"));

                // A category starts checked when its "selected" string contains "1", for example
                // "1"; each such row adds one to total and enables Next.
                if(obj.getString("selected").contains("1")) {
                    products.add(new Product(obj.getString("categoryName"), true));
                    total = total +1;
                    btn_services.setEnabled(true);
                    btn_services.setAlpha(1);
                }
                else
                products.add(new Product(obj.getString("categoryName"),false));

            }
            // The adapter is attached only after the whole array has parsed. A JSONException part
            // way through skips this line and shows the server-error snackbar instead.
            lv.setAdapter(boxAdapter);
        } catch (JSONException e) {
            appUtility
                    .showAlertSnackBar(
                            BusinessRegistrationSelectionActivity.this,
                            getResources()
                                    .getString(
                                            R.string.toast_no_connection_or_server_side_error),
                            coordinatorLayout);

            e.printStackTrace();
        }
    }

    public void showResult(View v) throws InterruptedException {
        try {
            StringBuilder result12 = new StringBuilder();
            // Walks the adapter's rows and, for each one with box set, scans the parallel lists
            // for its name so the id at the same index can be appended.
            for (Product p : boxAdapter.getBox()) {
                if (p.box) {
                    for (int j = 0; j < categoryIdList.size(); j++)

                    {
                        if (p.name.toString() == categoryNameList.get(j))
                        {
                            result12.append(categoryIdList.get(j));
                            result12.append(",");

                        }
                    }
                }
            }
            // Drops the trailing comma while guarding against an empty builder. For example
            // "12,15," becomes "12,15", and "" stays "" because Math.max keeps the new length at 0
            // instead of -1.
            result12.setLength(Math.max(result12.length() - 1, 0));
            // The id string is passed on through a static field on AppUtility rather than as an
            // intent extra.
            AppUtility.user_business_value = result12.toString();
            Intent loginIntent = new Intent(getApplicationContext(),
                    Subcategories_businessReg.class);
            // FLAG_ACTIVITY_CLEAR_TOP means that if Subcategories_businessReg is already in the
            // back stack, the activities above it are closed and that instance is reused.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.putExtra("lat", dblLat);
            loginIntent.putExtra("long", dblLong);
            loginIntent.putExtra("Address", strAddress);
            startActivity(loginIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void GetCategoriesList(){

        String url;

            // In edit-profile mode the request carries the user id as a query parameter; otherwise
            // the general category list endpoint is used.
            if (AppUtility.useeEditProfile) {

                url = AppUtility.webServiceUrl +
                        "/api/MyLeads/GetCategoriesList?pCategoryId=0&pUserId=" + AppUtility.userid;

            } else {

                url = AppUtility.webServiceUrl + "/api/ServicesCategories";
                Log.d("", "");
            }

            if (conn.haveNetworkConnection()) {
                // A fresh dialog replaces the one made in onCreate. The timer and both Volley
                // callbacks in LoadCategoryList check this field, so it must be assigned before
                // LoadCategoryList runs.
                progress = new ProgressDialog(BusinessRegistrationSelectionActivity.this);
                AppUtility.showAlertDialog(progress,
                        BusinessRegistrationSelectionActivity.this,
                        "Please wait...", "");
                LoadCategoryList(url);

            } else {
                appUtility
                        .showAlertSnackBar(
                                BusinessRegistrationSelectionActivity.this,
                                getResources()
                                        .getString(
                                                R.string.toast_no_internet_connection),
                                coordinatorLayout);
            }

    }

    private void LoadCategoryList(String url) {


        try {
            if (conn.haveNetworkConnection()) {
                // 60000 ms, so the fallback below fires 60 seconds after the request is queued.
                int duration =60000;

                // give up and go back if the list has not loaded within the duration
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is still showing only if neither callback has dismissed it
                        // and onPause has not. In that case the screen gives up, shows the
                        // no-internet message and goes back.
                        if(progress.isShowing()){
                    progress.dismiss();
                    appUtility
                            .showAlertSnackBar(
                                    BusinessRegistrationSelectionActivity.this,
                                    getResources()
                                            .getString(
                                                    R.string.toast_no_internet_connection),
                                    coordinatorLayout);

                    onBackPressed();
                }
                    }
                }, duration);


                JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        if(progress.isShowing()) {
                            progress.dismiss();
                        }

                        // Empties the adapter before refilling so that a repeated response does
                        // not stack rows on top of the earlier ones.
                        if(boxAdapter.getCount()>0) {
                            boxAdapter.clear();
                        }

                        FillAdapterData(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if(progress.isShowing()) {
                            progress.dismiss();
                        }

                       error.printStackTrace();

                        // Only ServerError and TimeoutError show a message; every other Volley
                        // error just dismisses the dialog and leaves the list empty.
                        if (error instanceof ServerError) {
                            appUtility.showAlertSnackBar(
                                    BusinessRegistrationSelectionActivity.this,
                                            "Connection error",
                                            coordinatorLayout);
                        }

                        if (error instanceof TimeoutError ) {
                            appUtility.showAlertSnackBar(
                                    BusinessRegistrationSelectionActivity.this,
                                    "Connection timed out",
                                    coordinatorLayout);
                        }

                    }
                }) {
                     // Every request sends the session token from AppUtility.token_cell in the
                     // Auth-Token header.
                     @Override
                     public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                         params.put("Auth-Token", AppUtility.token_cell);
                         return params;
                }};

                // Each attempt uses AppUtility.socketTimeout, with one retry and a backoff
                // multiplier of 1.0, so at most two attempts are made with the same timeout.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout,
                        1,
                        1.0f);

                req.setRetryPolicy(policy);

                // Not cached by Volley, so each load fetches fresh data from the server.
                req.setShouldCache(false);
                mRequestQueue.add(req);

            } else {
                appUtility.showAlertSnackBar(
                        BusinessRegistrationSelectionActivity.this,
                        getResources().getString(
                                R.string.toast_no_internet_connection),
                        coordinatorLayout);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /*giving callback of  back press button  */
    @Override
    public void onBackPressed() {

        try {
            super.onBackPressed();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onClickBackArrow(View view) {

        onBackPressed();
    }

    @Override
    protected void onPause() {

        super.onPause();

        try {
            // Dismissing here also disarms the 60-second timer, because it acts only while the
            // dialog is showing.
            if ((progress != null) && progress.isShowing()) {
                progress.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so queued requests are not sent after the
        // activity is gone.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
    }

    /**
     * Moves total by one for each checkbox tap. Example: with total 2, unchecking one gives total
     * 1; the else branch disables Next, then the check below re-enables it. Unchecking the last
     * one gives 0 and leaves Next disabled.
     */
    public void itemchecked(View v) {
        try {
        CheckBox chk = (CheckBox) v;
        if (chk.isChecked() == true) {
            total = total +1;
            btn_services.setEnabled(true);
            btn_services.setAlpha(1);
        } else {
            btn_services.setEnabled(false);
            btn_services.setAlpha((float) 0.5);
            total = total - 1;
        }
            if (total >= 1) {
                btn_services.setEnabled(true);
                btn_services.setAlpha(1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
