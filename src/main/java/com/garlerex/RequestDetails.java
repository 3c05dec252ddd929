/*
 * Shows the replies to one order as a paged, searchable list grouped under date headings, and lets
 * the user archive selected accepted replies. The order is identified by
 * OrdersFragment.orderid_press. Loading starts in GetOrderList for page 1 and in
 * onScrollGetOrderList for later pages. Each loader either reads a cached Volley response or calls
 * LoadOrderList, and both routes end in FillAdapterData, which appends SectionItem and
 * EntryItemRequestDetail rows to the items list the adapter displays. Multi-choice mode collects
 * supplier ids into requestDetailSelectedId, and the delete action sends them through
 * HttpAsyncTaskDelete, which reloads the list on success. A broadcast receiver, registered in
 * onResume and unregistered in onStop, triggers the same reload.
 */
package com.garlerex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.garlerex.adapter.Item;
import com.garlerex.adapter.RequestDetailAdapterNew;
import com.garlerex.adapter.SectionItem;
import com.garlerex.profile.ProfileActivityMain;
import com.garlerex.services.ArchiveReqDetailRequest;
import com.garlerex.sip.EntryItemRequestDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity acts as its own click, multi-choice, scroll and item-click listener, so all list
 * events land in the methods below and share the fields declared here.
 */
public class RequestDetails extends AppCompatActivity implements
        View.OnClickListener, AbsListView.MultiChoiceModeListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    TextView count;
    /**
     * Holds the open contextual action mode from onCreateActionMode until onDestroyActionMode sets
     * it back to null. The receiver and the selection handler finish it through this field.
     */
    public static ActionMode reqDetailActionMode = null;

    public static ListView listView;
    /**
     * Date label of the section currently being filled. It is compared with each new row's
     * formatted date to decide whether a new SectionItem header is needed.
     */
    String current_date = "0";
    /**
     * Number of accepted rows currently checked in action mode. It drives the "N Selected" title,
     * and the mode closes when it drops to zero.
     */
    int counter = 0;

    InternetConnection conn;
    RelativeLayout layout_backButton;
    LinearLayout search_container;
    RequestDetailAdapterNew headerAdapter;
    EditText etSearch;
    BroadcastReceiver broadCastReceiver;

    TextView name;
    String url;
    String ServiceId = "";
    ProgressDialog progress;
    public static int sizeCache = 0;
    /**
     * The value 1 means the next row parsed starts the very first section. GetOrderList resets it,
     * and FillAdapterData increments it after the first header is added.
     */
    int first_loop = 1;
    TextView empty_text;
    AppUtility appUtility;
    public static int size;
    private ProgressBar progressBar;
    /**
     * Only read and reset here: HttpAsyncTaskDelete treats 202 as the sole success value and sets
     * it back to 0 afterwards. timeOut is only read.
     */
    public static int statusCode = 0;
    public static boolean timeOut = false;
    public static int offline = 0;

    String supplierId_press;
    /**
     * Supplier ids of the checked accepted rows, in selection order. They are joined into the
     * archive request, and the list is cleared whenever action mode ends.
     */
    public static List<String> requestDetailSelectedId;

    //add pagination;
    private int pPageIndex = 1;
    /**
     * Rows requested per page. It is also the divisor used to turn the server's totalRecords into
     * totalPages.
     */
    private int pageSize = 10;
    /**
     * Set before a reload that must bypass the Volley cache, namely after a successful archive or
     * a refresh broadcast. LoadOrderList clears it once a response has been applied.
     */
    private boolean isRefreshCall = false;
    CoordinatorLayout coordinatorLayout;
    boolean userScrolled = false;
    /**
     * Upper bound for pPageIndex when paging on scroll. It is recomputed from the first row of
     * every response.
     */
    int totalPages = 1;
    /**
     * Backing list shared with the adapter. Pages are appended to it, and GetOrderList clears it
     * for a full reload.
     */
    ArrayList<Item> items = new ArrayList<>();
    ProgressDialog prgDialog;
    MyApplication app;

    /**
     * The order matters: initializeUI must create the adapter and views before the search watcher
     * and the first load use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_request_detail);
        initializeUI();
        addEditTexSearch();
        GetOrderList();
    }


    /**
     * Looks up the views, wires the list listeners and creates the adapter over the shared items
     * list. It also recreates the static selection list and reports the screen name to the
     * analytics tracker.
     */
    private void initializeUI() {

        app = (MyApplication) getApplication();
        conn = new InternetConnection(this);
        progress = new ProgressDialog(this);
        etSearch = (EditText) findViewById(R.id.search_view);
        listView = (ListView) findViewById(R.id.listView1);
        appUtility = new AppUtility();
        empty_text = (TextView) findViewById(R.id.empty_text);
        progressBar = (ProgressBar) findViewById(R.id.pbar);
        // The adapter starts out wrapping the same ArrayList that FillAdapterData fills, so
        // clearing items empties the displayed data as well.
        headerAdapter = new RequestDetailAdapterNew(RequestDetails.this, items);
        search_container = (LinearLayout) findViewById(R.id.search_container);
        layout_backButton = (RelativeLayout) findViewById(R.id.linear3);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        TextView top_text = (TextView) myToolbar.findViewById(R.id.formultiactivities);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        RelativeLayout bakSearch = (RelativeLayout) findViewById(R.id.layout_back_arrow);
        RelativeLayout endSearch = (RelativeLayout) findViewById(R.id.cancelsearch_layout);
        RelativeLayout search = (RelativeLayout) findViewById(R.id.search_icon_layout);
        // A fresh list per activity instance, so no ids selected on a previous screen carry over.
        requestDetailSelectedId = new ArrayList<>();

        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setTitle("");
        }

        bakSearch.setOnClickListener(this);
        endSearch.setOnClickListener(this);
        search.setOnClickListener(this);

        listView.setAdapter(headerAdapter);
        listView.setOnScrollListener(this);
        // With modal multiple choice, a long press starts action mode and routes each check change
        // to onItemCheckedStateChanged.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(this);
        top_text.setText(getResources().getString(R.string.request_details_title));

        AppUtility.sendScreenImageName(((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER), "Request Detail Activity");
    }

    /**
     * Every edit refilters the adapter. Clearing the text from onClick therefore filters with an
     * empty string and brings back the full list.
     */
    private void addEditTexSearch() {

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The query is lower-cased with the default locale before being passed to the
                // adapter's filter.
                String text = etSearch.getText().toString()
                        .toLowerCase(Locale.getDefault());
                if (headerAdapter != null) {
                    headerAdapter.getFilter().filter(text);
                    etSearch.requestFocus();
                }

            }
        });

    }

    /**
     * Full reload from page 1. It resets paging and grouping state, picks the page-1 URL (live
     * when online, the last saved one when offline), and clears the Volley cache if a refresh flag
     * is set. It then serves the cached body directly or shows a blocking dialog and fetches.
     */
    private void GetOrderList() {
        try {
            // Without these resets, the first new row could join an old date section, and paging
            // would continue from a stale index.
            first_loop = 1;
            items.clear();
            if (headerAdapter != null) {
                headerAdapter.notifyDataSetChanged();
            }
            pPageIndex = 1;
            pageSize = 10;
            // Makes the next FillAdapterData install a new adapter instead of updating the
            // existing one.
            notifyAdapter = true;
            // The page-1 URL is hard-coded with page index 1 and size 10, matching the values just
            // reset above.
            if (conn.haveNetworkConnection()) {
                url = AppUtility.webServiceUrl
                        + "/api/ResponseService/GetSupplierListByOrderId?pOrderId="
                        + OrdersFragment.orderid_press + "&pPageIndex=1" + "&pPageSize=10";
                // Uses the same key onScrollGetOrderList builds for page 1, so either method can
                // recover the page-1 URL while offline.
                SharedPreferencesUtil.savePreferences(this, "url_request_detail_cache1", url);
            }

            if (!conn.haveNetworkConnection()) {
                url = SharedPreferencesUtil.readPreferences(this, "url_request_detail_cache1", null);
            }

            // Clears the whole Volley cache, not just this URL. Both static flags are consumed
            // here, so one refresh request causes exactly one cache bypass.
            if ((isRefreshCall || AppUtility.IS_REFRESH_REQUEST_DETAILS || AppUtility.isMessageSent)) {
                app.getRequestQueue().getCache().clear();
                AppUtility.IS_REFRESH_REQUEST_DETAILS = false;
                AppUtility.isMessageSent = false;
            }
            Cache cache = app.getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            // On a cache hit the rows are filled synchronously, with no network call and no
            // progress dialog; this also happens while online whenever no refresh flag was set.
            if (entry != null) {
                try {
                    String data = new String(entry.data, "UTF-8");
                    JSONArray ja = new JSONArray(data);
                    FillAdapterData(ja);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // The dialog is stored in progress so that dismisDialog can close it from the
                // response or error callback.
                progress = ProgressDialog.show(this,
                        getString(R.string.please_wait),
                        getString(R.string.loading_data), true);
                LoadOrderList(url);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Fetches page pPageIndex, which onScrollStateChanged has already incremented. It follows the
     * same cache-or-network route as GetOrderList but stores the URL under a key ending in the
     * page number. Only isRefreshCall clears the cache here.
     */
    private void onScrollGetOrderList() {
        try {
            if (conn.haveNetworkConnection()) {
                url = AppUtility.webServiceUrl
                        + "/api/ResponseService/GetSupplierListByOrderId?pOrderId="
                        + OrdersFragment.orderid_press + "&pPageIndex=" + pPageIndex + "&pPageSize=" + pageSize;
                // For example, page 3 is saved under "url_request_detail_cache3", so each page's
                // URL can be replayed offline.
                SharedPreferencesUtil.savePreferences(this, "url_request_detail_cache" + pPageIndex, url);
            }

            if (!conn.haveNetworkConnection()) {
                url = SharedPreferencesUtil.readPreferences(this, "url_request_detail_cache" + pPageIndex, null);
            }

            if (isRefreshCall) {
                app.getRequestQueue().getCache().clear();
            }
            Cache cache = app.getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            if (entry != null) {
                try {
                    String data = new String(entry.data, "UTF-8");
                    JSONArray ja = new JSONArray(data);
                    FillAdapterData(ja);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                progress = ProgressDialog.show(this,
                        getString(R.string.please_wait),
                        getString(R.string.loading_data), true);
                LoadOrderList(url);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Queues a Volley GET for a JSON array carrying the Auth-Token header. Success passes the rows
     * to FillAdapterData, and failure rolls back the page index and shows a snackbar for server or
     * timeout errors.
     */
    private void LoadOrderList(String url) {
        try {
            JsonArrayRequest jsObjRequest = new JsonArrayRequest(
                    url, new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(JSONArray response) {
                    dismisDialog();
                    // A refresh replaces the list rather than appending to it.
                    if (isRefreshCall) {
                        items.clear();
                    }
                    FillAdapterData(response);
                    // Reset only after the rows are applied, so any fetch made before this
                    // response arrives still sees the refresh flag.
                    isRefreshCall = false;

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismisDialog();
                    // Undoes the increment made in onScrollStateChanged, so the next scroll to the
                    // bottom asks for the same page again. Page 1 is never decremented.
                    if (pPageIndex > 1) {
                        pPageIndex--;
                    }
                    error.printStackTrace();
                    if (error instanceof ServerError) {
                        appUtility.showAlertSnackBar(RequestDetails.this, "Connection error",
                                coordinatorLayout);
                    }
                    if (error instanceof TimeoutError) {
                        appUtility.showAlertSnackBar(RequestDetails.this, "Connection timed out",
                                coordinatorLayout);
                    }
                }
            }) {
                // Every request carries the current AppUtility.token_cell value as the Auth-Token
                // header.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Auth-Token", AppUtility.token_cell);
                    return params;
                }
            };

            // Uses AppUtility.socketTimeout as the initial timeout, allows one retry, and applies
            // a backoff multiplier of 1, so the retry keeps the same timeout.
            RetryPolicy policy = new DefaultRetryPolicy(
                    AppUtility.socketTimeout, 1,
                    1f);
            jsObjRequest.setRetryPolicy(policy);

            app.addToRequestQueue(jsObjRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Consumed by FillAdapterData: true makes it build a new adapter, and false makes it update
     * the existing one in place.
     */
    boolean notifyAdapter = false;

    /**
     * Appends one page of JSON rows to items. It computes totalPages from the first row, formats
     * each row's accepted time into a date heading and a time string, and flags suppliers present
     * in the notification lists. It then refreshes the adapter and empty-state views. A parsing
     * exception outside the per-row try block stops the remaining rows and also skips the adapter
     * refresh below.
     */
    private void FillAdapterData(JSONArray response) {
        if (!response.equals("null")) {

            SimpleDateFormat vSDF;
            // Records the length of the latest page, whether it came from the cache or the
            // network.
            sizeCache = response.length();
            JSONObject obj;
            try {
                if (sizeCache != 0) {

                    vSDF = new SimpleDateFormat("MM/dd/yyyy");

                    // Pages are counted by rounding up when the fraction is at least .1. For
                    // example, totalRecords 23 with pageSize 10 gives "2.3", which becomes 3
                    // pages, while 20 gives "2.0", which stays at 2 pages.
                    String totalRecords = String.valueOf(response.getJSONObject(0).getDouble("totalRecords") / pageSize);
                    if (!totalRecords.equals("") && totalRecords != null) {
                        if (totalRecords.contains(".")) {
                            // The substring starts at the dot, so ".3" parses to 0.3.
                            double decimals = Double.parseDouble(totalRecords.substring(totalRecords.indexOf('.')));
                            if (decimals >= .1) {
                                totalPages = Integer.parseInt(totalRecords.substring(0, totalRecords.indexOf('.'))) + 1;
                            } else {
                                totalPages = Integer.parseInt(totalRecords.substring(0, totalRecords.indexOf('.')));
                            }
                        } else {
                            totalPages = Integer.parseInt(totalRecords);
                        }
                    } else {
                        totalPages = 0;
                    }


                    // Rows are grouped by comparing each row's date with current_date. A date
                    // change, or the very first row, adds a SectionItem before the entry. Because
                    // current_date persists across pages, a later page whose first row shares the
                    // last heading's date continues that section without a new header.
                    for (int i = 0; i < response.length(); i++) {
                        obj = response.getJSONObject(i);

                        // strip the wrapper around the millisecond timestamp
                        String pUTCDate = obj.getString("acceptedDate").substring(6,
                                obj.getString("acceptedDate").length() - 2);
                        // Six leading and two trailing characters are dropped from acceptedDate.
                        // The remainder must parse as a long, which GetLocalDate converts into a
                        // local date string.
                        String strDate = app.GetLocalDate(
                                Long.parseLong(pUTCDate));
                        // Relies on the first ten characters being in MM/dd/yyyy form, since that
                        // is the pattern vSDF parses.
                        String pOrderDate = strDate.substring(0, 10);

                        String supplierID = "";
                        Date pdate = vSDF.parse(pOrderDate);
                        String stringMonth = (String) android.text.format.DateFormat.format("MMM", pdate); //Jun
                        String year = (String) android.text.format.DateFormat.format("yyyy", pdate); //2013
                        String day = (String) android.text.format.DateFormat.format("dd", pdate);
                        // The heading reads month abbreviation, day and year, for example "Jun 05,
                        // 2013".
                        pOrderDate = stringMonth + " " + day + ", " + year;
                        // If the row's supplierId appears in either notification id list,
                        // supplierID becomes non-empty and the entry is marked "hasNotification"
                        // below.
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

                        // A JSONException from a missing entry field is caught per row, so only
                        // that row is dropped and the loop continues.
                        try {
                            String requestTime = AppUtility.convertTimeToHoursAndMinutes(Long.valueOf(pUTCDate));//conversion to 11:00 PM
                            // Each of the three branches adds exactly one entry; they differ only
                            // in whether a SectionItem heading is added first.
                            if (first_loop == 1) {
                                current_date = pOrderDate;

                                items.add(new SectionItem(current_date));

                                if (supplierID.equals("")) {

                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"),
                                            "noNotification", obj
                                            .getString("orderLatitude"), obj
                                            .getString("orderLongitude"), obj
                                            .getString("supplierLatitude"), obj
                                            .getString("supplierLongitude"),
                                            requestTime, obj
                                            .getString("isAccepted"), obj
                                            .getString("supplierId"), obj
                                            .getString("orderId"), obj
                                            .getString("sipUserName"), obj
                                            .getString("rating"), obj
                                            .getString("businessName"),
                                            obj.getString("webSite"), obj.getString("description")));
                                } else {

                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"),
                                            "hasNotification", obj
                                            .getString("orderLatitude"), obj
                                            .getString("orderLongitude"), obj
                                            .getString("supplierLatitude"), obj
                                            .getString("supplierLongitude"),
                                            requestTime, obj
                                            .getString("isAccepted"), obj
                                            .getString("supplierId"), obj
                                            .getString("orderId"), obj
                                            .getString("sipUserName"), obj
                                            .getString("rating"), obj
                                            .getString("businessName"),
                                            obj.getString("webSite"), obj.getString("description")));

                                }
                                // After the first heading, later rows take the same-date or
                                // new-date branches instead.
                                first_loop++;
                            } else if (current_date.equals(pOrderDate)) {// Check
                                // item
                                current_date = pOrderDate;// is under same
                                // date

                                if (supplierID.equals("")) {
                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"),
                                            "noNotification", obj
                                            .getString("orderLatitude"), obj
                                            .getString("orderLongitude"), obj
                                            .getString("supplierLatitude"), obj
                                            .getString("supplierLongitude"),
                                            requestTime, obj
                                            .getString("isAccepted"), obj
                                            .getString("supplierId"), obj
                                            .getString("orderId"), obj
                                            .getString("sipUserName"), obj
                                            .getString("rating"), obj
                                            .getString("businessName"),
                                            obj.getString("webSite"), obj.getString("description")));
                                } else {
                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"),
                                            "hasNotification", obj
                                            .getString("orderLatitude"), obj
                                            .getString("orderLongitude"), obj
                                            .getString("supplierLatitude"), obj
                                            .getString("supplierLongitude"),
                                            requestTime, obj
                                            .getString("isAccepted"), obj
                                            .getString("supplierId"), obj
                                            .getString("orderId"), obj
                                            .getString("sipUserName"), obj
                                            .getString("rating"), obj
                                            .getString("businessName"),
                                            obj.getString("webSite"), obj.getString("description")));

                                }
                            } else {
                                // A new date closes the previous group: the heading is updated and
                                // a new SectionItem is appended before the entry.
                                current_date = pOrderDate;// else create new
                                // date item and
                                // create new
                                // timestamp item
                                // again

                                items.add(new SectionItem(current_date));

                                if (supplierID.equals("")) {
                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"),
                                            "noNotification", obj
                                            .getString("orderLatitude"), obj
                                            .getString("orderLongitude"), obj
                                            .getString("supplierLatitude"), obj
                                            .getString("supplierLongitude"),
                                            requestTime, obj
                                            .getString("isAccepted"), obj
                                            .getString("supplierId"), obj
                                            .getString("orderId"), obj
                                            .getString("sipUserName"), obj
                                            .getString("rating"), obj
                                            .getString("businessName"),
                                            obj.getString("webSite"), obj.getString("description")));
                                } else {

                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"),
                                            "hasNotification", obj
                                            .getString("orderLatitude"), obj
                                            .getString("orderLongitude"), obj
                                            .getString("supplierLatitude"), obj
                                            .getString("supplierLongitude"),
                                            requestTime, obj
                                            .getString("isAccepted"), obj
                                            .getString("supplierId"), obj
                                            .getString("orderId"), obj
                                            .getString("sipUserName"), obj
                                            .getString("rating"), obj
                                            .getString("businessName"),
                                            obj.getString("webSite"), obj.getString("description")));

                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                // After a full reload a new adapter is attached. Later pages instead point the
                // existing adapter at the same items list and give it a cloned newList for
                // filtering.
                if (notifyAdapter) {
                    headerAdapter = new RequestDetailAdapterNew(RequestDetails.this, items);
                    listView.setAdapter(headerAdapter);
                    headerAdapter.notifyDataSetChanged();
                    notifyAdapter = false;
                } else {
                    // Assigns the shared list itself, so the adapter's items and this activity's
                    // items are the same object.
                    headerAdapter.items = items;
                    headerAdapter.newList = (ArrayList<Item>) items.clone();
                    headerAdapter.notifyDataSetChanged();
                }

                // Zero rows after a page leaves the empty text visible. Which message appears
                // depends on the reply count stored in OrdersFragment.
                if (items.size() > 0) {
                    empty_text.setVisibility(View.GONE);
                    headerAdapter.notifyDataSetChanged();
                } else {

                    // repliesCount must be a numeric string; a NumberFormatException here is
                    // caught below without showing any message.
                    if (Integer.parseInt(OrdersFragment.repliesCount) > 0) {
                        empty_text.setText(getResources().getString(R.string.no_resultz_found));
                        empty_text.setVisibility(View.VISIBLE);
                    } else {
                        appUtility.showAlertSnackBar(this,
                                getResources().getString(R.string.no_services_found),
                                coordinatorLayout);
                        empty_text.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                // Shows a JSON parsing error to the user as a snackbar with the exception's
                // message.
                appUtility.showAlertSnackBar(RequestDetails.this,
                        e.getLocalizedMessage(),
                        coordinatorLayout);
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_services_found), coordinatorLayout);
        }
    }

    /**
     * Only rows whose isAccepted is "true" can be selected. Checking adds the supplier id and
     * increments counter, unchecking removes it and decrements counter, and the mode closes at
     * zero. Checking a row that is not accepted removes its id, closes the mode if nothing remains
     * selected, and shows an "Unanswered" toast.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean checked) {

        try {
            Item li = headerAdapter.items.get(position);
            if (!li.isSection()) {
                EntryItemRequestDetail ld = (EntryItemRequestDetail) li;
                // The string is compared exactly, so "True" or "1" counts as not accepted.
                if (ld.isAccepted.compareTo("true") == 0) {
                    supplierId_press = ld.supplierId;
                    if (checked) {
                        counter++;
                        requestDetailSelectedId.add(supplierId_press);
                    } else {
                        // List.remove(Object) removes only the first matching id, which keeps the
                        // list in step with counter.
                        requestDetailSelectedId.remove(supplierId_press);
                        counter--;
                    }

                    if (ActionBarTabActivity.isTablet) {
                        mode.setTitle(Html.fromHtml("<b>" + counter + " " + "Selected" + "</b>"));
                    } else {
                        mode.setTitle(counter + " " + "Selected");
                    }
                    headerAdapter.toggleSelection(position);
                    // Finishing here triggers onDestroyActionMode, which also clears the adapter's
                    // selected ids and resets counter.
                    if (counter == 0) {
                        reqDetailActionMode.finish();
                        requestDetailSelectedId.clear();
                    }

                } else {
                    // Rows that are not accepted never enter the selection, but their id is still
                    // removed in case it was present.
                    supplierId_press = ld.supplierId;
                    requestDetailSelectedId.remove(supplierId_press);
                    if (requestDetailSelectedId.size() < 1) {
                        if (reqDetailActionMode != null) {
                            reqDetailActionMode.finish();
                        }
                    }
                    Toast.makeText(this, "Unanswered",
                            Toast.LENGTH_SHORT).show();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inflates the delete menu, swaps its icon on tablets, and stores the mode so other code can
     * finish it.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_main, menu);
        if (ActionBarTabActivity.isTablet) {
            MenuItem mhome = menu.findItem(R.id.delete);
            mhome.setIcon(R.drawable.zz_archive_delete_still_tab);
        }
        reqDetailActionMode = mode;
        return true;

    }

    /**
     * Returning false tells the system the menu did not change and needs no update.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;

    }

    /**
     * Delete archives the current selection only when it is non-empty, and it always closes the
     * action mode.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.delete:
                if (requestDetailSelectedId.size() > 0) {
                    callArchiveRequestDetail();
                }
                // The supplier ids are already joined into the URL by callArchiveRequestDetail, so
                // it is safe for onDestroyActionMode to clear the list afterwards.
                mode.finish(); // Action picked, so close the CAB
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Resets all selection state so the next action mode starts empty.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        reqDetailActionMode = null;

        if (requestDetailSelectedId.size() > 0) {
            requestDetailSelectedId.clear();
            headerAdapter.mSelectedItemsIds.clear();
        }
        counter = 0;
    }

    /**
     * Pagination trigger: when a touch scroll begins and the last row is on screen, the next page
     * is requested, as long as pPageIndex does not exceed totalPages.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            userScrolled = true;
            int count = 0;
            // getChildAt indexes on-screen children, so this counts the non-null child views from
            // index 0 to the last visible position.
            for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
                if (listView.getChildAt(i) != null) {
                    count = count + 1;
                }
            }

            // For example, if the first visible row is 5, 6 children are counted and the count is
            // 11, then 5 + 6 = 11 means the bottom is reached.
            if (userScrolled && listView.getFirstVisiblePosition() + count == listView.getCount()) {
                userScrolled = false;
                // The index is incremented before the bound check, so it can move past totalPages
                // on later scrolls at the end. GetOrderList resets it to 1.
                pPageIndex++;
                if (pPageIndex <= totalPages) {
                    onScrollGetOrderList();
                }
            }
        }
    }

    /**
     * Works only while online. An accepted row opens MessageList with the supplier's SIP user name
     * and order extras, and first removes that supplier's notification markers. Any other entry
     * opens the profile screen. Section headers do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        try {
            if (conn.haveNetworkConnection()) {
                if (position >= 0) {
                    Item li = headerAdapter.items.get(position);
                    if (!li.isSection()) {
                        EntryItemRequestDetail ld = (EntryItemRequestDetail) li;
                        if (ld.isAccepted.compareTo("true") == 0) {
                            Intent loginIntent = new Intent(
                                    getApplicationContext(),
                                    MessageList.class);
                            loginIntent.putExtra("MyExtensio", ld.sipUserName);
                            loginIntent.putExtra("Caller_Name",
                                    ld.supplierName);
                            // The flags are set before the removals below, so they reflect whether
                            // any notification existed when the row was opened. onRestart reads
                            // requestDetailNotification.
                            if (AppUtility.notificationRequestSupplierId.size() > 0 || AppUtility.notificationVoiceRequestSupplierId.size() > 0 || AppUtility.notificationRequestAndDetail.size() > 0) {
                                AppUtility.wasNotification = true;
                                AppUtility.requestDetailNotification = true;
                            }

                            // Removes this supplier's per-request markers. The combined entry is
                            // keyed by order id followed by supplier id.
                            AppUtility.notificationRequestSupplierId.remove(ld.supplierId);
                            AppUtility.notificationVoiceRequestSupplierId.remove(ld.supplierId);
                            AppUtility.notificationRequestAndDetail.remove(OrdersFragment.orderid_press + ld.supplierId);
                            // The order-level markers are dropped only when the order id itself is
                            // no longer in notificationRequestAndDetail.
                            if (!AppUtility.notificationRequestAndDetail.contains(OrdersFragment.orderid_press)) {
                                AppUtility.notificationRequest.remove(OrdersFragment.orderid_press);
                                AppUtility.notificationVoiceRequest.remove(OrdersFragment.orderid_press);
                            }
                            loginIntent.putExtra("myOrder", ld.orderId);
                            loginIntent.putExtra("Status", "Accepted");
                            loginIntent.putExtra("ServiceName", "Vendor");
                            loginIntent.putExtra("calleeId", ld.supplierId);
                            loginIntent.putExtra("ServiceId", "1");
                            loginIntent.putExtra("IsMyLead", false);
                            loginIntent.putExtra("Navigation", "Request");
                            startActivity(loginIntent);
                        } else {
                            // Both branches pass the same extras; only the AppUtility visiting
                            // flag set depends on whether isProfissional contains "false".
                            Intent mIntent = new Intent(RequestDetails.this,
                                    ProfileActivityMain.class);
                            if (AppUtility.isProfissional.contains("false")) {

                                AppUtility.visitingBusinessProfile = true;
                                mIntent.putExtra("supplierId", ld.supplierId);
                                mIntent.putExtra("sID", OrdersFragment.serviceIdPressed);
                                mIntent.putExtra("OrderID", ld.orderId);
                                mIntent.putExtra("ServiceName", OrdersFragment.serviceName);
                                mIntent.putExtra("OrderStatus", "offline");
                            } else {
                                AppUtility.visitingCustomerProfile = true;
                                mIntent.putExtra("supplierId", ld.supplierId);
                                mIntent.putExtra("sID", OrdersFragment.serviceIdPressed);
                                mIntent.putExtra("OrderID", ld.orderId);
                                mIntent.putExtra("ServiceName", OrdersFragment.serviceName);
                                mIntent.putExtra("OrderStatus", "offline");
                            }


                            startActivity(mIntent);

                        }
                    }
                }
            } else {
                appUtility.showAlertSnackBar(this,
                        getResources().getString(R.string.toast_no_internet_connection),
                        coordinatorLayout);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Left empty, because paging is driven by onScrollStateChanged instead.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    /**
     * The back arrow and the cancel button behave identically. The search icon reveals the search
     * bar with a slide animation and opens the keyboard.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_back_arrow:
                search_container.setVisibility(View.GONE);
                layout_backButton.setVisibility(View.VISIBLE);
                headerAdapter.notifyDataSetChanged();
                AppUtility.HideSoftKeyboard(this, etSearch);
                // Clearing the text fires afterTextChanged, which refilters with an empty query
                // and restores all rows.
                etSearch.setText("");
                break;

            case R.id.cancelsearch_layout:
                search_container.setVisibility(View.GONE);
                layout_backButton.setVisibility(View.VISIBLE);
                headerAdapter.notifyDataSetChanged();
                AppUtility.HideSoftKeyboard(this, etSearch);
                etSearch.setText("");
                break;
            case R.id.search_icon_layout:
                search_container.setVisibility(View.VISIBLE);
                layout_backButton.setVisibility(View.INVISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.push_left_in);
                search_container.startAnimation(fadeInAnimation);
                etSearch.setCursorVisible(true);
                etSearch.requestFocus();
                AppUtility.showKeyBoard(this);
                break;

        }
    }

    //----------------------Archive from customer-------------------------------------//

    private String pSupplierIds = "";

    /**
     * Joins the selected supplier ids with commas, for example ["7","9"] becomes "7,9". It builds
     * the archive URL for the current order and user, then runs it off the main thread.
     */
    public void callArchiveRequestDetail() {

        pSupplierIds = "";
        // A comma is appended after every id except the last, so no trailing separator is
        // produced.
        for (int i = 0; i < requestDetailSelectedId.size(); i++) {
            if (i < requestDetailSelectedId.size() - 1)
                pSupplierIds = pSupplierIds.concat(requestDetailSelectedId
                        .get(i)) + ",";
            else
                pSupplierIds = pSupplierIds.concat(requestDetailSelectedId
                        .get(i));
        }

        // pArchiveType is fixed at 2 for this screen. The order id comes from OrdersFragment and
        // the consumer id from AppUtility.userid.
        String requestDetailArchiveURL = AppUtility.webServiceUrl
                + "/Api/OrderServices/PostArchive?pArchiveType=2"
                + "&pOrderIds=" + OrdersFragment.orderid_press + "&pConsumerIds=" + AppUtility.userid + "&pSupplierIds=" + pSupplierIds;
        new HttpAsyncTaskDelete()
                .execute(requestDetailArchiveURL);
    }

    /**
     * Performs the archive call in the background and shows progressBar while it runs. Success is
     * a non-empty result, timeOut false and statusCode 202. Success resets the status code, shows
     * a confirmation and forces an uncached reload; any other outcome hides the bar and asks the
     * user to retry.
     */
    private class HttpAsyncTaskDelete extends AsyncTask<String, Void, String> {

        ArchiveReqDetailRequest webRequest = new ArchiveReqDetailRequest();


        @Override()
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {

            // Only the first URL passed to execute is used.
            return webRequest.makeWebServiceCall(urls[0]);

        }

        @Override
        protected void onPostExecute(String result) {

            if (!result.equals("") && !timeOut) {
                if (statusCode == 202) {
                    // Reset so a later request cannot be mistaken for a success because of a
                    // leftover 202.
                    statusCode = 0;
                    appUtility.showInfoSnackBar(RequestDetails.this,
                            getResources().getString(R.string.deleted_successfully),
                            coordinatorLayout);

                    requestDetailSelectedId.clear();
                    progressBar.setVisibility(View.GONE);
                    // Set before GetOrderList so the reload clears the Volley cache and the
                    // response replaces the list with the server's new state.
                    isRefreshCall = true;
                    GetOrderList();

                } else {
                    progressBar.setVisibility(View.GONE);
                    appUtility.showAlertSnackBar(RequestDetails.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                }
            } else {
                progressBar.setVisibility(View.GONE);
                appUtility.showAlertSnackBar(RequestDetails.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
            }

        }
    }


    /**
     * Closes the loading dialog if it is showing. Any exception from dismissing, for example after
     * the window is gone, is swallowed.
     */
    private void dismisDialog() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

        } catch (IllegalArgumentException ignore) {
        } catch (Exception ignore) {
        }
    }

    /**
     * Passing zero resource ids disables the transition animation when leaving this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }
        overridePendingTransition(0, 0);
    }

    /**
     * The dialog is closed before the activity is destroyed, so it does not outlive its window.
     */
    @Override
    protected void onDestroy() {
        dismisDialog();
        super.onDestroy();
    }

    /**
     * When onItemClick opened a conversation while notifications were pending, returning here
     * relaunches a fresh instance and finishes this one. The new instance rebuilds the list with
     * the updated notification markers.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (AppUtility.requestDetailNotification) {
            AppUtility.requestDetailNotification = false;
            Intent intent = new Intent(getApplicationContext(), RequestDetails.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Back sets the return flags and finishes before passing the event on, so the caller sees
     * backFromReqDetail set.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {

        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:

                try {
                    AppUtility.backFromReqDetail = true;
                    AppUtility.after_selection = 0;
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }

        return super.onKeyDown(keycode, e);
    }

    /**
     * Unregistering when no receiver is held throws, which is caught here. Setting the field to
     * null lets onResume register a new receiver.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
            unregisterReceiver(broadCastReceiver);
            broadCastReceiver = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets the same return flag as onKeyDown before leaving.
     */
    @Override
    public void onBackPressed() {
        AppUtility.backFromReqDetail = true;
        super.onBackPressed();
        finish();
    }

    /**
     * Click target for the toolbar back arrow; it behaves exactly like the system back button.
     */
    public void onClickBackArrow(View view) {
        onBackPressed();
    }

    /**
     * Reloads when a message was sent while away. GetOrderList consumes isMessageSent and clears
     * the cache, so fresh data is fetched.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (AppUtility.isMessageSent) {
                GetOrderList();
            }
            IntentFilter filter = new IntentFilter(
                    AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
            // A receiver is registered on resume when none is held and unregistered in onStop.
            if (broadCastReceiver == null) {
                broadCastReceiver = new Receiver();
                registerReceiver(broadCastReceiver, filter);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * A refresh broadcast closes any open action mode, which clears the selection, and reloads
     * page 1 without using the cache.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent
                    .getAction()
                    .contains(
                            AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL)) {
                // The mode is finished before reloading, so no stale positions stay checked
                // against the rebuilt list.
                if (reqDetailActionMode != null) {
                    reqDetailActionMode.finish();
                }
                isRefreshCall = true;
                GetOrderList();
            }
        }
    }

}
