/*
 * Shows the user's services grouped under category headers and lets the user open a service or
 * manage its private key. onResume calls GetSubCategoriesList, which fills the list from the
 * Volley cache when it can and then always asks the server for a fresh JSON array. FillAdapterData
 * rebuilds the public static parallel lists and headerList from that array. The "head"/"detail"
 * markers in headerList mirror the adapter rows one to one, so serviceIndexAt can turn a tapped
 * row position into an index into those lists. Removing a key runs HttpAsyncTask, which calls
 * invokeWS2 and reloads the list when the server answers 200.
 */
package com.garlerex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCatagory_list extends Activity {
    List<RowItem> list;
    /**
     * Receives section headers and service items in response order. It is cleared only in the
     * Volley response listener, before new rows are added.
     */
    Service_Admin_category headeradpter;
    CoordinatorLayout coordinatorLayout;
    /**
     * Activity-level loading dialog, created in onCreate so it is never null. GetSubCategoriesList
     * replaces it with a shown dialog only on a cache miss while online. The timeout runnable and
     * both Volley listeners test isShowing() on it.
     */
    ProgressDialog progress;
    /**
     * Volley cache, assigned in GetSubCategoriesList. It stays null until the first load, which is
     * why invokeWS2 checks for null before clearing it.
     */
    Cache cache;
    /** Variable Declaration */
    String Service_id;
    /** these are the Arrays which i need to send to other class when some one click on SubCategory list Item */
    public  static List<String> serviceIdList, headerList, addedBy, lstPrivateKey;
    /**
     * serviceIdList, serviceNameList and lstPrivateKey hold one entry per service in response
     * order, so one index from serviceIndexAt reads all three. All of these statics are reassigned
     * to new lists in every onCreate.
     */
    public static List<String> serviceNameList, subCategoryList;
    /**  These Are Complex types */
    InternetConnection conn;
    Timer time,t;
    AppUtility appUtility;
    /**
     * categoryId of the last service handled by FillAdapterData. A service whose categoryId
     * differs from it starts a new section header.
     */
    String currentcategory = "";
    /**
     * Private key of the long-pressed service. An empty value selects the apply-key dialog, and
     * the value is passed to AddPrivateKey as the "privateKey" extra.
     */
    String check = "";
    MyApplication app;
    private ListView listView;
    /**
     * When first_loop is 1, the next service FillAdapterData handles opens the first section. It
     * is incremented after that first service and set back to 1 only when the response listener
     * clears the adapter.
     */
    int first_loop = 1, count = 0;
    /**
     * Created in onCreate and stopped in onDestroy. GetSubCategoriesList reads its cache, and
     * LoadSubCategoryList queues requests on it.
     */
    private RequestQueue mRequestQueue;

    /**
     * Sets up views, the request queue, the analytics event, empty static lists and the two list
     * listeners. Loading starts later, in onResume, which Android calls after onCreate. Any
     * exception is only printed, so the screen may stay partly set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            app = (MyApplication) getApplication();
            // The queue must exist before onResume calls GetSubCategoriesList, which reads
            // mRequestQueue.getCache().
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
            setContentView(R.layout.activity_sub_catagory_list);
            appUtility = new AppUtility();
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            conn = new InternetConnection(getApplicationContext());
            Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Category : Activity").setAction("Action : onCreate").setLabel("Label : SubCatagory_list, ActionBarActivity, onCreate").build());
            //** This all declaration is related for Services Sub_Catagory List */
            list = new ArrayList<RowItem>();
            serviceIdList = new ArrayList<String>();
            addedBy = new ArrayList<String>();
            headerList = new ArrayList<String>();
            serviceNameList = new ArrayList<String>();
            listView = (ListView) findViewById(R.id.listView1);
            headeradpter = new Service_Admin_category(this);
            progress = new ProgressDialog(SubCatagory_list.this);
            subCategoryList = new ArrayList<String>();
            lstPrivateKey = new ArrayList<String>();
            /**
             * A long press on a service row offers to apply, update or remove the private key of that service. */
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    boolean handdl = false;
                    // Header rows never open a dialog. Other rows read the parallel lists at the
                    // index of their service.
                    int index = serviceIndexAt(arg2);
                    if (index >= 0) {

                        // Both values go into fields because the dialog callbacks run after this
                        // method returns.
                        check = lstPrivateKey.get(index);
                        Service_id = serviceIdList.get(index);

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SubCatagory_list.this);
                        alertDialog.setTitle(R.string.private_key_);
                        // A service with a key gets update, remove and cancel buttons. One without
                        // a key gets only apply and cancel.
                        if (!check.isEmpty()) {
                            alertDialog.setMessage(R.string.please_choose_edit_or_remove_private_key);
                            alertDialog.setNegativeButton(R.string.update_key, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callAddPrivate();
                                }

                            });
                            alertDialog.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    onRemovePrivate();
                                }
                            });

                            alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                        } else {
                            alertDialog.setMessage("Please obtain your vendor trust key. This is the email address they have used to register in the app.");
                            alertDialog.setNegativeButton(R.string.apply_key, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callAddPrivate();
                                }
                            });

                            alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }

                        alertDialog.show();
                        // Returning true consumes the long press, so Android does not also deliver
                        // an item click for the same touch.
                        handdl = true;
                    }

                    // For header rows the long press is returned unconsumed.
                    return handdl;
                }



            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    int index = serviceIndexAt(arg2);
                    if (index >= 0) {
                        // The chosen service goes into static fields of Services_Admin.
                        // GetSubCategoriesList builds its strCategories parameter from the same
                        // Services_Admin.service_user_id field.
                        Services_Admin.service_user_id = serviceIdList.get(index);
                        Services_Admin.service_user = serviceNameList.get(index);
                        Intent loginIntent = new Intent(getApplicationContext(), Record_Activity.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(loginIntent);
                        overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
                    }
                }

            });

            // The flag is reset before the snackbar is shown, so a later onCreate shows the
            // message only if the flag is set again.
            if (AppUtility.addedKeySuccess) {
                AppUtility.addedKeySuccess = false;
                appUtility.showInfoSnackBar(SubCatagory_list.this, getResources().getString(R.string.toast_contact_added_successfully), coordinatorLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the current user, the selected Service_id and the literal privateKey value "0" through
     * HttpAsyncTask. The outcome is reported by invokeWS2. When offline, only a snackbar is shown.
     */
    public void onRemovePrivate() {
        try {


            InternetConnection conn = new InternetConnection(SubCatagory_list.this);
            if (conn.haveNetworkConnection()) {

                new HttpAsyncTask().execute(AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId=" + AppUtility.userid + "&serviceId=" + Service_id + "&privateKey=" + "0");

            } else {
                appUtility.showAlertSnackBar(SubCatagory_list.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute shows a saving dialog on the UI thread, doInBackground runs invokeWS2 with the
     * first URL off the UI thread, and onPostExecute dismisses the dialog. Its own progress field
     * hides the activity's dialog of the same name.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (conn.haveNetworkConnection()) {
                progress = ProgressDialog.show(SubCatagory_list.this, getString(R.string.please_wait),
                        getString(R.string.saving_data), true);
                progress.setCanceledOnTouchOutside(true);
            } else {
                appUtility.showAlertSnackBar(SubCatagory_list.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }

        }

        @Override
        protected String doInBackground(String... urls) {

            return invokeWS2(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // progress stays null when onPreExecute found no network, so the dismiss is guarded.
            if (progress != null)
                progress.dismiss();

        }
    }

    /**
     * Runs on the AsyncTask's background thread, so every snackbar and the reload are posted with
     * runOnUiThread. Only the status code is used: the response body is closed unread. The
     * returned string is "0" on every path, so callers learn the outcome only through the
     * snackbars.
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
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();
                final int statusCode = httpResponse.getStatusLine().getStatusCode();
                inputStream.close();
                // Shutting down the connection manager releases this one-off client's connections.
                httpClient.getConnectionManager().shutdown();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (statusCode == 200) {
                            appUtility.showInfoSnackBar(SubCatagory_list.this, getResources().getString(R.string.private_key_removed_successfully), coordinatorLayout);
                            // Clearing the cache makes GetSubCategoriesList miss it, show the
                            // loading dialog and fetch from the server, so the changed key is
                            // shown instead of the cached response.
                            if (cache != null)
                                cache.clear();
                            GetSubCategoriesList();
                        } else {
                            appUtility.showAlertSnackBar(SubCatagory_list.this, getResources().getString(R.string.private_key_not_removed), coordinatorLayout);
                        }

                    }
                });


            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        appUtility.showAlertSnackBar(SubCatagory_list.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure, including a timeout, is logged and reported to the user as "key not
            // removed".
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            runOnUiThread(new Runnable() {
                public void run() {
                    appUtility.showAlertSnackBar(SubCatagory_list.this, getResources().getString(R.string.private_key_not_removed), coordinatorLayout);
                }
            });
        }
        return result;
    }

    /**
     * Opens AddPrivateKey with the selected service id, its current key (empty when none is set)
     * and this class name as "ClassName". CLEAR_TOP and the slide animation match the row-tap
     * navigation.
     */
    public void callAddPrivate() {
        Intent loginIntent = new Intent(getApplicationContext(), AddPrivateKey.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.putExtra("serviceID", Service_id);
        loginIntent.putExtra("privateKey", check);
        loginIntent.putExtra("ClassName", "SubCatagory_list");
        startActivity(loginIntent);
        overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
    }

    /** Returns the index of the service shown at an adapter position, or -1 for a header row. */
    private int serviceIndexAt(int position) {
        // Positions outside headerList, and header rows, give -1. For headerList [head, detail,
        // detail, head, detail], position 4 counts the "detail" entries at 1, 2 and 4 and returns
        // index 2, the third service. Position 3 returns -1.
        if (position < 0 || position >= headerList.size() || "head".equals(headerList.get(position))) {
            return -1;
        }
        int index = -1;
        // The count includes the position itself and starts from -1, so the first service row maps
        // to index 0.
        for (int i = 0; i <= position; i++) {
            if ("detail".equals(headerList.get(i))) {
                index++;
            }
        }
        return index;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue ends dispatch of any request still pending when the screen is
        // destroyed.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
    }

    //*************************************************WEB SERVICE*********************************************************************************************************************************
    private void GetSubCategoriesList() {
        // The same URL string is used as the cache key and as the request URL.
        String url = AppUtility.webServiceUrl + "/api/OrderServices/Get?strCategories=" + Services_Admin.service_user_id + "&pUserId=" + AppUtility.userid;
        // Kept in a field so invokeWS2 can clear it after a key is removed.
        cache = mRequestQueue.getCache();
        Cache.Entry entry = cache.get(url);
        // On a cache hit, the cached rows are shown at once and a fresh request still follows. On
        // a miss, a loading dialog is shown only when online, then the request is made.
        if (entry != null) {
            try {
                // Volley stores the raw response bytes, which are decoded as UTF-8 before parsing.
                String data = new String(entry.data, "UTF-8");
                JSONArray ja = new JSONArray(data);
                FillAdapterData(ja);
                LoadSubCategoryList(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (conn.haveNetworkConnection()) {
                progress = ProgressDialog.show(SubCatagory_list.this, getString(R.string.please_wait),
                        getString(R.string.loading_data), true);
                progress.setCanceledOnTouchOutside(true);
            }
            LoadSubCategoryList(url);
        }
    }

    /**
     * Queues a GET for the JSON array when online and arms a 15 second timer. The response goes to
     * FillAdapterData on the main thread, as Volley delivers callbacks there.
     */
    private void LoadSubCategoryList(String url) {
        try {
            if (conn.haveNetworkConnection()) {
                int duration = 15000;
                // leave the screen if loading is still in progress after the timeout
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (progress.isShowing()) {
                            progress.dismiss();
                            onBackPressed();
                        }
                    }
                }, duration);
                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                // The cache path may already have filled the adapter. Clearing it
                                // and resetting first_loop stops the fresh rows from being
                                // appended after the cached ones and makes the first service open
                                // a new header.
                                if (headeradpter.getCount() > 0) {
                                    headeradpter.Clear();
                                    first_loop = 1;
                                }
                                FillAdapterData(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        error.printStackTrace();

                        // Only server and timeout errors show a message. Other Volley errors are
                        // only printed.
                        if (error instanceof ServerError) {
                            //server error
                            appUtility.showAlertSnackBar(SubCatagory_list.this, "Connection error", coordinatorLayout);
                        }

                        if (error instanceof TimeoutError) {
                            //server timeout error
                            appUtility.showAlertSnackBar(SubCatagory_list.this, "Connection timed out", coordinatorLayout);
                        }

                    }
                }
                );

                // One retry is allowed, so a request can be sent at most twice. The first attempt
                // uses AppUtility.socketTimeout.
                RetryPolicy policy = new DefaultRetryPolicy(
                        AppUtility.socketTimeout,
                        1,
                        1.0f);
                req.setRetryPolicy(policy);
                mRequestQueue.add(req);
            } else {
                appUtility.showAlertSnackBar(SubCatagory_list.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the parallel lists and adds rows to headeradpter for each service in the array.
     * Services are grouped only while consecutive entries share a categoryId. For categoryIds A,
     * A, B, headerList becomes head, detail, detail, head, detail, and the adapter gets header A,
     * two items, header B and one item. An empty array only shows the no-services message and
     * leaves the earlier lists and rows in place.
     */
    private void FillAdapterData(JSONArray ja) {
        try {

            if (ja.length() > 0) {
                // need to clear List here to avoid duplicate issue
                list.clear();
                serviceIdList.clear();
                headerList.clear();
                addedBy.clear();
                serviceNameList.clear();
                lstPrivateKey.clear();
                subCategoryList.clear();
                /** this is the first loop to put data to Services Cateagory array */
                try {
                    // This first pass only records service names in subCategoryList. Its own try
                    // block keeps a failure here from reaching the outer JSONException handler.
                    for (int cat = 0; cat < ja.length(); cat++) {
                        JSONObject catObj = ja.getJSONObject(cat);
                        subCategoryList.add(catObj.getString("serviceName"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                /** This is the second loop to put Services SubCategory Data
                 * SubCategory may be same but it is SubCategory which belongs to Category (like: Car wash belogs to Caar)
                 */
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject obj = ja.getJSONObject(i);
                    serviceIdList.add(obj.getString("serviceId"));
                    serviceNameList.add(obj.getString("serviceName"));
                    lstPrivateKey.add(obj.getString("privateKey"));
                    addedBy.add(obj.getString("privateKey"));
                    /** if the current category and the next Category differnt then put the new Category and subcategory to the List */

                    if (first_loop == 1) {
                        //Start categories list
                        headerList.add("head");
                        currentcategory = obj.getString("categoryId");
                        this.headeradpter.addSectionHeaderItem(obj.getString("categoryName"));
                        this.headeradpter.addItem(obj.getString("serviceName"), obj.getString("privateKey"));
                        headerList.add("detail");
                        first_loop++;
                    } else {
                        /** check if current category is same as previous category */
                        if (currentcategory.equals(obj.getString("categoryId"))) {
                            currentcategory = obj.getString("categoryId");
                            this.headeradpter.addItem(obj.getString("serviceName"), obj.getString("privateKey"));
                            headerList.add("detail");
                        } else {
                            //New category found,, fill it into list
                            headerList.add("head");
                            currentcategory = obj.getString("categoryId");
                            this.headeradpter.addSectionHeaderItem(obj.getString("categoryName"));
                            this.headeradpter.addItem(obj.getString("serviceName"), obj.getString("privateKey"));
                            headerList.add("detail");
                        }
                    }
                }
                // The adapter is attached after every non-empty fill, so the ListView shows the
                // rebuilt rows.
                listView.setAdapter(headeradpter);

            } else {
                appUtility.showAlertSnackBar(SubCatagory_list.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
            }

        } catch (JSONException e1) {
            appUtility.showAlertSnackBar(SubCatagory_list.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
            e1.printStackTrace();
        }
    }

    /**
     * Blocking GET that returns the whole response body as text. It returns "0" when offline or on
     * any exception, and "Did not work!" if the entity gives no stream. The offline branch shows a
     * snackbar directly.
     */
    public String invokeWS(String url) {
        String result = "0";
        try {

            if (conn.haveNetworkConnection()) {
                InputStream inputStream = null;
                // create HttpClient
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpPost = new HttpGet(url);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
                // make GET request to the given URL
                HttpResponse httpResponse = httpclient.execute(httpPost);

                // receive response as inputStream
                inputStream = httpResponse.getEntity().getContent();

                // convert inputstream to string
                if (inputStream != null) {
                    result = convertInputStreamToString(inputStream);
                } else
                    result = "Did not work!";
            } else {
                appUtility.showAlertSnackBar(SubCatagory_list.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        return result;
    }

    /**
     * Joins the lines without their line breaks, so a multi-line body comes back as one line. A
     * read error is printed and the text read so far is returned. InputStreamReader here uses the
     * platform default charset.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {

            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The activity finishes every time it is paused. Opening Record_Activity or AddPrivateKey
     * therefore ends it, and coming back creates a new instance that runs onCreate and onResume
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();

        finish();
    }

    @Override
    public void onResume() {
        try {
            // finish() does not stop this method, so super.onResume and the list request below
            // still run.
            if (AppUtility.send_value_close_service_admin == 1) {
                /** Close this screen when the service admin flow has been asked to close */
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();


        // Loading on every resume keeps the rows current after a key is added in AddPrivateKey.
        GetSubCategoriesList();


    }

    /**
     * The View parameter matches the signature Android uses for handlers named in a layout's
     * onClick attribute. The method opens AddSubCategoryActivity, and onPause then finishes this
     * screen.
     */
    public void onClickSubCategory(View view) {
        Intent intent = new Intent();
        intent.setClass(SubCatagory_list.this,AddSubCategoryActivity.class);
        startActivity(intent);

    }

    /**
     * Keeps the default behaviour, which finishes this activity. The loading timeout also calls
     * it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the back arrow in the header.
     */
    public void onClickBackArrow(View view) {
        onBackPressed();
    }

    /**
     * This backbuttton ,Use to go to categoy list from subCatList
     */
    public void backto_catagory(View view) {
        // Starts Services_Admin without flags. This screen then finishes through onPause.
        startActivity(new Intent(SubCatagory_list.this,Services_Admin.class));
    }

}
