/*
 * Shows the suppliers who responded to the order whose id is in OrdersFragment.orderid_press,
 * grouped under date headers, and lets the user open a chat with an accepted supplier or archive
 * selected suppliers. GetOrderList builds a paged URL. If Volley's cache has an entry for that
 * URL, it fills the list from the cache at once. In every case where setup does not throw, it also
 * starts a network load through LoadOrderList, whose response goes to FillAdapterData.
 * FillAdapterData rebuilds the adapter and a set of parallel per-row lists that the click handler
 * indexes after skipping header positions. The multi-choice action bar collects supplier ids for
 * the archive POST, which runs on an AsyncTask and then reloads; a broadcast, scrolling to the end
 * and onRestart also trigger reloads.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields can be read without an instance. Each onCreate replaces listView and
 * requestDetailSelectedId, so they always refer to the newest instance.
 */
public class MyRequest_detail extends Activity implements View.OnClickListener {

    public static ListView listView;
    /**
     * Holds the id text after the first "!" of each checked accepted row. While it is non-empty,
     * the scroll listener loads no further pages, and callArchiveRequestDetail joins its entries
     * into the archive request.
     */
    public static List<String> requestDetailSelectedId;
    public static int size;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so non-null means the
     * contextual bar is open. Reload paths finish it first, which also empties the selection.
     */
    public static ActionMode reqDetailActionMode = null;
    /**
     * Set to the row count of the last non-empty response passed to FillAdapterData.
     */
    public static int sizeCache = 0;
    /**
     * Starts at 0 and becomes 1 after the scroll listener has run one load without a network
     * connection, so only one such offline load happens. No shown code sets it back to 0.
     */
    public static int offline = 0;
    public List<String> LstSupplierIds;
    BroadcastReceiver broadcastRceiver;
    TextView name;
    TextView count;
    ProgressDialog progress;
    String url;
    /**
     * Date key of the last row added. A row whose key differs from it starts a new section header.
     */
    String current_date = "0";
    /**
     * Number of checked accepted rows, shown in the action bar title. onDestroyActionMode resets
     * it to 0.
     */
    int counter = 0;
    String ServiceId = "";
    /**
     * While this is 1, the next row added is treated as the first of a rebuild and always gets a
     * header. Each path that clears the adapter sets it back to 1.
     */
    int first_loop = 1;
    Request_Detail_Adapter headeradpter;
    MyApplication app;
    InternetConnection conn;
    AppUtility appUtility;
    ProgressDialog prgDialog;
    CoordinatorLayout coordinatorLayout;
    /**
     * data_list_store holds the header date strings, which onItemClick uses to tell header clicks
     * apart. lstOrder, sip_extensions, isAcceptedList and listSupplier (with LstSupplierIds) hold
     * one entry per supplier row, in response order. headerCheckList holds a "head" or "detail"
     * marker for each header and row added.
     */
    public List<String> data_list_store, lstOrder, sip_extensions, isAcceptedList, listSupplier, headerCheckList;
    List<RowItems_detail_myRequest> dataDetailList;
    Detail_MyRequest_adapter adapteri;
    String supplierId_press;
    private ArrayList<String> acceptedOrderIdArrayList;
    /**
     * Recomputed on every load as iteration * pageSize, so each request asks for all rows loaded
     * so far.
     */
    private int pPageSize;
    private ProgressBar progressBar;
    /**
     * iteration counts the pages requested and startIndex is the item count at which the last page
     * was triggered. pPageIndex stays 1, so the list grows by asking for a bigger first page. For
     * example, after two scroll triggers iteration is 3 and the request uses pPageSize 30.
     */
    private int iteration = 1;
    private int startIndex = 0;
    private int pPageIndex = 1;
    private int pageSize = 10;
    int checkBoxCount = 0;
    private boolean isRequestDetailId = false;
    /**
     * Comma-joined selected supplier ids, rebuilt on each archive call.
     */
    private String pSupplierIds = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is printed, and the activity keeps whatever was set up before
        // it.
        try {
            app = (MyApplication) getApplication();
            setContentView(R.layout.activity_my_request_detail);
            initializeUI();

            progressBar = (ProgressBar)findViewById(R.id.pbar);
            requestDetailSelectedId = new ArrayList<String>();

            acceptedOrderIdArrayList = new ArrayList<String>();
            conn = new InternetConnection(this);
            appUtility = new AppUtility();
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

            // Reports this screen's name to the application's analytics tracker.
            AppUtility.sendScreenImageName(((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER), "My Request Detail Activity");

            // One adapter instance is reused for the life of the activity. Reloads clear it and
            // refill it rather than replacing it.
            headeradpter = new Request_Detail_Adapter(this);
            dataDetailList = new ArrayList<RowItems_detail_myRequest>();
            headerCheckList = new ArrayList<String>();
            data_list_store = new ArrayList<String>();
            sip_extensions = new ArrayList<String>();
            lstOrder = new ArrayList<String>();
            isAcceptedList = new ArrayList<String>();
            listSupplier = new ArrayList<String>();
            LstSupplierIds = new ArrayList<String>();
            progress = new ProgressDialog(this);

            listView = (ListView) findViewById(R.id.listView1);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // No further page is requested while rows are selected, because a reload
                    // rebuilds the rows the selection refers to.
                    if (requestDetailSelectedId.size() <= 0)
                        if ((firstVisibleItem + visibleItemCount >= totalItemCount)) {
                            // totalItemCount counts header rows as well. Example: with pageSize
                            // 10, startIndex 0 and 12 items (10 rows and 2 headers), 10 < 12, so
                            // iteration becomes 2, startIndex becomes 10 and the next request asks
                            // for 20 rows.
                            if ((startIndex + pageSize) < totalItemCount) {
                                iteration++;
                                startIndex = startIndex + pageSize;
                                // With a network connection, any open action bar is closed before
                                // loading. Without one, a single load is still run so that a
                                // cached entry for the larger page can be shown.
                                if (conn.haveNetworkConnection()) {
                                    if (reqDetailActionMode != null) {
                                        reqDetailActionMode.finish();
                                    }
                                    GetOrderList();
                                } else if (!conn.haveNetworkConnection() && offline == 0) {
                                    GetOrderList();
                                    offline = 1;
                                }
                            }
                        }
                }
            });

            // A long press starts the contextual action bar, and after that taps toggle rows
            // through the listener below.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView
                    .setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                        @Override
                        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                            try {
                                // The adapter item is a semicolon-separated string. The limit of
                                // -1 keeps trailing empty fields, so indexes 0 to 7 exist whenever
                                // the item has eight fields. An item with fewer fields throws, and
                                // the catch below prints the error.
                                String[] tokens1 = headeradpter.getItem(position).split(";", -1);

                                String flag = tokens1[0];
                                String supplierId = tokens1[1];
                                String sillLongitude = tokens1[2];
                                String sillLatitude = tokens1[3];
                                String longitudeSupplier = tokens1[4];
                                String latitudeSupplier = tokens1[5];
                                String requestedTime = tokens1[6];
                                String truePrimaryId = tokens1[7];
                                // Field 7 carries the accepted flag before its first "!". For
                                // example, "true!42" gives "true", and only the exact text "true"
                                // counts as accepted.
                                String StatusAccpted = truePrimaryId.split("!")[0];

                                if (StatusAccpted.compareTo("true") == 0) {

                                    // get the row id
                                    supplierId_press = headeradpter.getItem(position).substring(headeradpter.getItem(position).indexOf("!") + 1);

                                    // For accepted rows, the id is the text after the first "!" of
                                    // the whole item. Checking adds it and unchecking removes one
                                    // matching entry, with counter kept in step.
                                    if (checked) {
                                        counter++;
                                        requestDetailSelectedId.add(supplierId_press);
                                    } else {

                                        requestDetailSelectedId.remove(supplierId_press);
                                        counter--;
                                    }

                                    // On tablets the title is rendered bold through Html.fromHtml;
                                    // on other devices it is plain text.
                                    if (ActionBarTabActivity.isTablet)
                                        mode.setTitle(Html.fromHtml("<b>" + counter + " Selected</b>"));
                                    else
                                        mode.setTitle(counter + " Selected");

                                    // Keeps the adapter's own selection set in step with the check
                                    // state, so it can highlight the row.
                                    headeradpter.toggleSelection(position);
                                    // Unchecking the last accepted row closes the bar and empties
                                    // the selection.
                                    if (counter == 0) {
                                        reqDetailActionMode.finish();
                                        requestDetailSelectedId.clear();
                                    }
                                } else {
                                    // A row that is not accepted is never added. Removing its id
                                    // keeps the list clean, counter is left unchanged, and the
                                    // title is only refreshed.
                                    supplierId_press = headeradpter.getItem(position).substring(headeradpter.getItem(position).indexOf("!") + 1);
                                    requestDetailSelectedId.remove(supplierId_press);

                                    if (ActionBarTabActivity.isTablet)
                                        mode.setTitle(Html.fromHtml("<b>" + counter + " Selected</b>"));
                                    else
                                        mode.setTitle(counter + " Selected");
                                    Toast.makeText(MyRequest_detail.this, "Request pending", Toast.LENGTH_SHORT).show();

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            // Respond to clicks on the actions in the CAB
                            switch (item.getItemId()) {
                                case R.id.delete:

                                    if (requestDetailSelectedId.size() > 0) {
                                        // The ids are read into the archive URL before
                                        // mode.finish() runs. onDestroyActionMode clears
                                        // requestDetailSelectedId, so reversing these two steps
                                        // would send an empty id list.
                                        callArchiveRequestDetail();
                                    }
                                    mode.finish(); // Action picked, so close the CAB
                                    return true;
                                default:
                                    return false;
                            }
                        }

                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            MenuInflater inflater = mode.getMenuInflater();
                            inflater.inflate(R.menu.menu_myrequest_detail, menu);
                            // Kept so the scroll listener and the broadcast receiver can close the
                            // bar before they reload.
                            reqDetailActionMode = mode;
                            return true;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            reqDetailActionMode = null;

                            // Clears both the id list and the adapter's selection set, so a later
                            // action bar starts empty.
                            if (requestDetailSelectedId.size() > 0) {
                                requestDetailSelectedId.clear();
                                headeradpter.mSelectedItemsIds.clear();
                            }
                            counter = 0;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // Returning false tells the framework the menu was not changed.
                            return false;
                        }
                    });


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                        long arg3) {
                    try {

                        // A tapped header is recognised by its item equalling one of the stored
                        // header date strings. Nothing happens for headers.
                        int count_click = 0;
                        boolean header_test = true;

                        for (int j = 0; j < data_list_store.size(); j++) {
                            if (listView.getItemAtPosition(arg2).equals(data_list_store.get(j))) {
                                header_test = false;
                            }
                        }

                        if (header_test) {

                            // Counts header markers from position 0 up to the tapped one, so that
                            // subtracting them gives the index into the per-row lists. Example:
                            // markers [head, detail, detail, head, detail] with position 4 tapped
                            // give 2 headers, so i = 2, the third supplier.
                            for (int i = 0; i <= arg2; i++) {
                                if (headerCheckList.get(i).toString().equals("head")) {
                                    count_click = count_click + 1;
                                }
                            }

                            int i = arg2 - count_click;


                            // Only accepted suppliers open the message screen; any other row shows
                            // "Request pending".
                            if (isAcceptedList.get(i).compareTo("true") == 0) {
                                if (i >= 0) {
                                    Intent loginIntent = new Intent(
                                            getApplicationContext(),
                                            MessageList.class);
                                    loginIntent.putExtra("MyExtensio",
                                            sip_extensions.get(i)
                                                    .toString());
                                    loginIntent.putExtra("Caller_Name",
                                            listSupplier.get(i)
                                                    .toString());

                                    // Removes this supplier's pending-notification markers. The
                                    // combined key is the order id followed by the supplier id.
                                    AppUtility.notificationRequestSupplierId.remove(LstSupplierIds.get(i).toString());
                                    AppUtility.notificationVoiceRequestSupplierId.remove(LstSupplierIds.get(i).toString());
                                    AppUtility.notificationRequestAndDetail.remove(OrdersFragment.orderid_press + LstSupplierIds.get(i).toString());

                                    // The order-level markers are removed only when
                                    // notificationRequestAndDetail no longer contains the order id
                                    // itself.
                                    if (!AppUtility.notificationRequestAndDetail.contains(OrdersFragment.orderid_press)) {
                                        AppUtility.notificationRequest.remove(OrdersFragment.orderid_press);
                                        AppUtility.notificationVoiceRequest.remove(OrdersFragment.orderid_press);
                                    }

                                    // Passes the SIP user name, supplier name, order id and
                                    // supplier id to MessageList, with fixed values for status,
                                    // service and navigation source.
                                    loginIntent.putExtra("myOrder",
                                            lstOrder.get(i)
                                                    .toString());
                                    loginIntent.putExtra("Status",
                                            "Accepted");
                                    loginIntent.putExtra("ServiceName",
                                            "Vendor");
                                    loginIntent.putExtra("calleeId",
                                            LstSupplierIds.get(i)
                                                    .toString());
                                    loginIntent.putExtra("ServiceId",
                                            "1");
                                    loginIntent.putExtra("IsMyLead", false);
                                    loginIntent.putExtra("Navigation",
                                            "Request");
                                    startActivity(loginIntent);
                                }
                            } else {
                                Toast.makeText(MyRequest_detail.this, "Request pending", Toast.LENGTH_SHORT).show();
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            if (!conn.haveNetworkConnection()) {

                dataDetailList.clear();
                headerCheckList.clear();
                data_list_store.clear();
                lstOrder.clear();
                isAcceptedList.clear();
                sip_extensions.clear();
                listSupplier.clear();
                LstSupplierIds.clear();
            }
            // Initial load, which shows cached rows first when the cache has an entry for the URL.
            GetOrderList();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initializeUI() {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog if it is still showing when the activity is destroyed.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }
    }

    private void GetOrderList() {
        try {
            pPageSize = iteration * pageSize;
            // The same URL string is the Volley cache key, so a different page size looks up a
            // different cache entry.
            url = AppUtility.webServiceUrl + "/api/ResponseService/GetSupplierListByOrderId?pOrderId=" + OrdersFragment.orderid_press + "&pPageIndex=" + pPageIndex + "&pPageSize=" + pPageSize;

            // cache
            Cache cache = app.getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            // On a cache hit no progress dialog is shown. The cached rows are displayed, and
            // LoadOrderList then replaces them with the network result.
            if (entry != null) {
                try {

                    // Cached bytes are decoded as UTF-8 JSON. If decoding or parsing throws, the
                    // catch skips LoadOrderList, so no network request is made on that call.
                    String data = new String(entry.data, "UTF-8");
                    JSONArray ja = new JSONArray(data);
                    // empty the array before filling the data again
                    headeradpter.ClearData();
                    first_loop = 1;
                    // Parse the data
                    FillAdapterData(ja);
                    LoadOrderList(url); // still need to make a call
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                // On a cache miss a spinner is shown, and touching outside it closes it. The new
                // dialog replaces the reference in progress, which the response handlers later
                // read.
                progress = ProgressDialog.show(MyRequest_detail.this, getString(R.string.please_wait), getString(R.string.loading_data), true);
                progress.setCanceledOnTouchOutside(true);
                LoadOrderList(url);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void LoadOrderList(String url) {
        // Watchdog delay in milliseconds: if the captured dialog is still showing after 30000 ms,
        // the user sees a no-connection message and the screen closes.
        int duration = 30000;
        try {
            // Captures the dialog that is current at call time. On a cache hit this is an earlier
            // dialog, which is usually not showing, so the watchdog then does nothing.
            final ProgressDialog loadProgress = progress;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadProgress.isShowing()) {
                        loadProgress.dismiss();
                        appUtility.showAlertSnackBar(MyRequest_detail.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                        onBackPressed();
                    }
                }
            }, duration);


            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {


                            // empty the array before filling the data again
                            if (headeradpter != null && headeradpter.getCount() > 0) {
                                headeradpter.ClearData();
                                first_loop = 1;
                            }

                            // Reads the field at response time, so a dialog created by a later
                            // load is the one dismissed.
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            // Parse the data
                            FillAdapterData(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    error.printStackTrace();

                    // Only server errors and timeouts produce a message. Other failures are only
                    // printed.
                    if (error instanceof ServerError) {
                        appUtility.showAlertSnackBar(MyRequest_detail.this, "Connection error", coordinatorLayout);
                    }
                    if (error instanceof TimeoutError) {
                        appUtility.showAlertSnackBar(MyRequest_detail.this, "Connection timed out", coordinatorLayout);
                    }
                }
            });

            int socketTimeout = AppUtility.socketTimeout;
            // The initial timeout comes from AppUtility.socketTimeout, with Volley's default retry
            // count and backoff multiplier.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            req.setRetryPolicy(policy);
            //Add the request to the RequestQueue.
            app.addToRequestQueue(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void FillAdapterData(JSONArray response) {


        // A null or empty array leaves the per-row lists untouched and only shows the "no
        // services" message.
        if (response != null && response.length() > 0) {
            // clear all the list data

            dataDetailList.clear();
            headerCheckList.clear();
            data_list_store.clear();
            lstOrder.clear();
            isAcceptedList.clear();
            sip_extensions.clear();
            listSupplier.clear();
            LstSupplierIds.clear();
            acceptedOrderIdArrayList.clear();

            sizeCache = response.length();
            try {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject obj = response.getJSONObject(i);

                    // Drops the first six and the last two characters of acceptedDate. The rest
                    // must parse as a long, otherwise the whole loop ends in the outer catch.
                    String pUTCDate = obj.getString("acceptedDate").substring(6, (obj.getString("acceptedDate").length() - 2));
                    String strDate = app.GetLocalDate(Long.parseLong(pUTCDate));
                    // The first ten characters of the local date string are the grouping key. Rows
                    // share a header only when these keys match between consecutive rows. These
                    // lines are outside the per-row try, so a failure here also skips attaching
                    // the adapter.
                    String pOrderDate = strDate.substring(0, 10);

                    String supplierID = "";

                    // supplierID stays empty unless the supplier's id is in either notification
                    // list. That choice selects the "hasNotification" or "noNotification" flag
                    // passed to addItem.
                    for (int j = 0; j < AppUtility.notificationRequestSupplierId.size(); j++) {
                        if (AppUtility.notificationRequestSupplierId.get(j).equals(obj.getString("supplierId"))) {
                            supplierID = obj.getString("supplierId");
                        }
                    }

                    for (int k = 0; k < AppUtility.notificationVoiceRequestSupplierId.size(); k++) {
                        if (AppUtility.notificationVoiceRequestSupplierId.get(k).equals(obj.getString("supplierId"))) {
                            supplierID = obj.getString("supplierId");
                        }
                    }

                    // A failure in this block is printed and the loop continues with the next row.
                    try {

                        String requestTime = AppUtility.convertTimeToHoursAndMinutes(Long.valueOf(pUTCDate));

                        RowItems_detail_myRequest item = new RowItems_detail_myRequest(obj.getString("supplierName"), pOrderDate, obj.getString("supplierId"));
                        dataDetailList.add(item);
                        // Three cases: the first row always gets a header, a row with the previous
                        // row's date joins its section, and any other date opens a new header.
                        // Example: dates A, A, B give header A, row, row, header B, row, with
                        // markers [head, detail, detail, head, detail].
                        if (first_loop == 1) {
                            current_date = pOrderDate;
                            data_list_store.add(current_date);
                            headeradpter.addSectionHeaderItem(pOrderDate);
                            headerCheckList.add("head");


                            if (supplierID.equals("")) {
                                headeradpter.addItem(obj.getString("supplierName"), "noNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"),
                                        obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime, obj.getString("isAccepted"), obj.getString("supplierId"));
                            } else {
                                headeradpter.addItem(obj.getString("supplierName"), "hasNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"),
                                        obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime, obj.getString("isAccepted"), obj.getString("supplierId"));
                            }
                            headerCheckList.add("detail");
                            first_loop++;
                        } else if (current_date.equals(pOrderDate)) {

                            headerCheckList.add("detail");
                            current_date = pOrderDate;

                            if (supplierID.equals("")) {
                                headeradpter.addItem(obj.getString("supplierName"), "noNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"),
                                        obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime, obj.getString("isAccepted"), obj.getString("supplierId"));
                            } else {
                                headeradpter.addItem(obj.getString("supplierName"), "hasNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"),
                                        obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime, obj.getString("isAccepted"), obj.getString("supplierId"));
                            }
                        } else {

                            headerCheckList.add("head");
                            current_date = pOrderDate;
                            data_list_store.add(current_date);
                            headeradpter.addSectionHeaderItem(pOrderDate);

                            if (supplierID.equals("")) {
                                headeradpter.addItem(obj.getString("supplierName"), "noNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"),
                                        obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime, obj.getString("isAccepted"), obj.getString("supplierId"));
                            } else {
                                headeradpter.addItem(obj.getString("supplierName"), "hasNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"),
                                        obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime, obj.getString("isAccepted"), obj.getString("supplierId"));
                            }
                            headerCheckList.add("detail");
                        }

                        // The per-row lists are appended only after the adapter calls succeed, so
                        // their index matches the count of "detail" rows added so far.
                        isAcceptedList.add(obj.getString("isAccepted"));
                        acceptedOrderIdArrayList.add(obj.getString("supplierId").toString());
                        lstOrder.add(obj.getString("orderId").toString());
                        LstSupplierIds.add(obj.getString("supplierId"));
                        listSupplier.add(obj.getString("supplierName").toString());
                        sip_extensions.add(obj.getString("sipUserName").toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Save state
                Parcelable state = listView.onSaveInstanceState();
                listView.setAdapter(headeradpter);
                headeradpter.notifyDataSetChanged();
                // Restore state

                listView.onRestoreInstanceState(state);


            } catch (JSONException e) {
                // A JSON error shows its message to the user. Other exceptions are only printed.
                appUtility.showAlertSnackBar(MyRequest_detail.this, e.getLocalizedMessage(), coordinatorLayout);
                e.printStackTrace();
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            appUtility.showAlertSnackBar(MyRequest_detail.this, getResources().getString(R.string.toast_no_services_found), coordinatorLayout);
        }


    }

    public String invokeWS(String url) {
        // Returns "0" if the request throws, "Did not work!" if the entity has no content stream,
        // and the response body otherwise.
        String result = "0";

        try {
            HttpClient httpclient = new DefaultHttpClient();
            // Sends a GET with JSON Accept and Content-type headers.
            HttpGet httpPost = new HttpGet(url);

            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

            HttpResponse httpResponse = httpclient.execute(httpPost);
            InputStream inputStream = httpResponse.getEntity().getContent();
            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";


        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Joins all lines with the line breaks removed, so "a\nb" becomes "ab". A read error keeps
     * whatever was read so far, and the stream is closed in either case.
     */
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the stopped state starts a fresh instance and finishes this one, so
        // onCreate reloads everything.
        Intent intent = new Intent(getApplicationContext(),
                MyRequest_detail.class);

        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key resets AppUtility.after_selection and finishes. The event is still passed
        // to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                AppUtility.after_selection = 0;
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            // Throws if no receiver is registered, and the catch absorbs that. Setting the field
            // to null lets onResume register a new receiver.
            unregisterReceiver(broadcastRceiver);
            broadcastRceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();

    }

    /**
     * Same effect as pressing back.
     */
    public void onClickBackArrow(View view) {
        onBackPressed();

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (broadcastRceiver == null) {
                IntentFilter filter = new IntentFilter(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
                broadcastRceiver = new Receiver();
                // A receiver is registered on resume unless one already is, and removed in onStop.
                registerReceiver(broadcastRceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Matches any action containing the refresh constant. An open action bar is closed
            // before the list reloads.
            if (arg1.getAction().contains(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL)) {
                if (reqDetailActionMode != null) {
                    reqDetailActionMode.finish();
                }
                GetOrderList();
            }
        }
    }

    @Override
    public void onClick(View view) {


    }

    /**
     * Sends a POST with no body and returns "0" when the server accepts it, or null otherwise.
     */
    public String invokeWS1(String url) {
        String result = "0";

        try {
            // Runs on the AsyncTask's background thread, so the offline message is posted to the
            // UI thread.
            if (conn.haveNetworkConnection()) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                HttpResponse httpResponse = httpclient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();
                if (inputStream != null)
                    inputStream.close();
                // The body is not read; the stream is closed and the client's connections are shut
                // down before the status is checked.
                httpclient.getConnectionManager().shutdown();
                // Integer division keeps the status class. For example, 204 / 100 = 2 keeps "0",
                // while 404 or 500 gives null.
                if (httpResponse.getStatusLine().getStatusCode() / 100 != 2)
                    result = null;

            } else {
                result = null;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appUtility.showAlertSnackBar(MyRequest_detail.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                });
            }
        } catch (Exception e) {
            result = null;
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        return result;
    }

    public void callArchiveRequestDetail() {

        pSupplierIds = "";
        // Example: selected ids ["7", "9"] give "7,9", and one id gives just that id. An empty
        // list gives an empty string, but the action bar calls this only when the list is
        // non-empty.
        for (int i = 0; i < requestDetailSelectedId.size(); i++) {
            if (i < requestDetailSelectedId.size() - 1) {
                pSupplierIds = pSupplierIds.concat(requestDetailSelectedId.get(i)) + ",";
            } else {
                pSupplierIds = pSupplierIds.concat(requestDetailSelectedId.get(i));
            }
        }

        // The archive request uses pArchiveType=2 and carries the current order id, the user id
        // from AppUtility.userid and the joined supplier ids.
        String requestDetailArchiveURL = AppUtility.webServiceUrl + "/Api/OrderServices/PostArchive?pArchiveType=2&pOrderIds=" + OrdersFragment.orderid_press + "&pConsumerIds=" + AppUtility.userid + "&pSupplierIds=" + pSupplierIds;

        // The POST must run off the main thread, so it goes through an AsyncTask.
        HttpAsyncTaskDelete task = new HttpAsyncTaskDelete();
        task.execute(requestDetailArchiveURL);
    }

    private class HttpAsyncTaskDelete extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Shows the inline progress bar until onPostExecute hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            return invokeWS1(urls[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // The success message shows only when invokeWS1 returned a result, otherwise an error
            // shows. After it, the selection is cleared and the list is reloaded.
            if (result != null)
                appUtility.showInfoSnackBar(MyRequest_detail.this, getResources().getString(R.string.deleted_successfully), coordinatorLayout);
            else
                appUtility.showAlertSnackBar(MyRequest_detail.this, "Connection error", coordinatorLayout);

            // Clears the selection even after a failure, so the scroll listener can page again and
            // the list reloads from the server.
            requestDetailSelectedId.clear();
            progressBar.setVisibility(View.GONE);
            GetOrderList();
        }
    }

}
