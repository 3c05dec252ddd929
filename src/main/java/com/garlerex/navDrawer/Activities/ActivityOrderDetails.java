/*
 * Shows the suppliers who answered one order as a paged list grouped under date headers, and lets
 * the user open a conversation or a profile, or archive selected suppliers. GetOrderList resets
 * all paging state and requests page one, and reaching the bottom of the list requests the next
 * page through onScrollGetOrderList. Both paths go through LoadOrderList, whose Volley response
 * feeds FillAdapterData, which appends headers and rows to the shared items list and refreshes the
 * adapter. A generation counter is bumped on every full reload so that late responses from an
 * older load are dropped. Multi-select mode collects accepted supplier ids in
 * requestDetailSelectedId, and archiving posts them in an AsyncTask and then reloads the list.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.DateFormat;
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

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.SharedPreferencesUtil;
import com.garlerex.adapter.Item;
import com.garlerex.adapter.SectionItem;
import com.garlerex.navDrawer.Adapters.AdapterOrderDetails;
import com.garlerex.navDrawer.Fragments.BuyFragment;
import com.garlerex.services.NavArchiveRequestDetail;
import com.garlerex.sip.EntryItemRequestDetail;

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
 * The activity is its own scroll, click and multi-choice listener, so every list event comes back
 * to the methods below. Several fields are public static, so other classes can reach them without
 * an instance.
 */
public class ActivityOrderDetails extends AppCompatActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {
    MyApplication app;
    InternetConnection conn;
    ListView listView;
    AppUtility appUtility;
    TextView empty_text;
    /**
     * The open selection action mode. It is set in onCreateActionMode and nulled in
     * onDestroyActionMode, so the receiver and the checked-state callback can close it.
     */
    public static ActionMode reqDetailActionMode = null;
    ProgressDialog prgDialog;
    BroadcastReceiver broadCastReceiver;
    /**
     * Date text of the last header added. It is kept across pages, so a page whose first row has
     * the same date as the previous page's last row adds no second header.
     */
    String current_date = "0";
    /**
     * Number of accepted rows checked in the current selection mode. onDestroyActionMode sets it
     * back to 0.
     */
    int counter = 0;
    public static int size;
    /**
     * Holds 1 until the first row of a full reload is added. That forces a header for the first
     * row even when current_date already holds the same date text.
     */
    int first_loop = 1;
    AdapterOrderDetails headerAdapter;
    /**
     * Row count of the last response handled by FillAdapterData. When it is 0, parsing is skipped
     * and only the adapter and empty-state steps run.
     */
    public static int sizeCache = 0;
    /**
     * Read by the archive task, where 202 counts as success. This class only resets it to 0 and
     * never sets it otherwise.
     */
    public static int statusCode = 0;
    public static boolean timeOut = false;
    private ProgressBar progressBar;
    /**
     * pPageIndex is the 1-based page most recently requested. pageSize is the number of rows per
     * page, used both in the URL and in the page-count division.
     */
    private int pPageIndex = 1, pageSize = 10;
    /**
     * Set by the refresh broadcast and by a successful archive. It makes the next load clear the
     * Volley cache and empty items before filling. It stays set until a response is handled.
     */
    private boolean isRefreshCall = false;
    /**
     * Bumped by every full reload. Each request captures the value at send time, and a response
     * whose captured value no longer matches is ignored.
     */
    private int loadGeneration = 0;
    boolean userScrolled = false;
    CoordinatorLayout coordinatorLayout;
    public static int offline = 0;
    /**
     * Page count computed from the first row of a response. Scrolling stops sending requests once
     * pPageIndex goes past it.
     */
    int totalPages = 1;
    /**
     * Backing list of headers and entries shared with the adapter. A full reload clears it, and
     * each page appends to it.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    String url, supplierId_press;
    /**
     * True after a full reload, so that the next filled response installs a new adapter instead of
     * updating the current one.
     */
    boolean notifyAdapter = false;
    /**
     * Supplier ids of the accepted rows checked in selection mode. They are joined into the
     * archive request.
     */
    public static List<String> requestDetailSelectedId;
    private String pSupplierIds = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        // initializeUI must run first, because GetOrderList uses the connection helper, the
        // application, the progress bar and the adapter created there.
        initializeUI();
        GetOrderList();
    }


    private void initializeUI() {
        app = (MyApplication) getApplication();
        conn = new InternetConnection(this);
        listView = (ListView) findViewById(R.id.listView1);
        appUtility = new AppUtility();
        empty_text = (TextView) findViewById(R.id.empty_text);
        progressBar = (ProgressBar) findViewById(R.id.pbar);
        // The adapter wraps the same items instance, so later appends show after
        // notifyDataSetChanged.
        headerAdapter = new AdapterOrderDetails(ActivityOrderDetails.this, items);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        requestDetailSelectedId = new ArrayList<String>();
        initToolbar();
        listView.setAdapter(headerAdapter);
        listView.setOnScrollListener(this);
        // A long press enters multi-select mode, which is handled by the MultiChoiceModeListener
        // callbacks below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(this);
        AppUtility.sendScreenImageName(((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER), "Request Detail Activity");

        // If registration throws, the error is only printed, and this screen then gets no refresh
        // broadcasts until onRestart registers the receiver again.
        try {
            IntentFilter intentFilter = new IntentFilter(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL);
            broadCastReceiver = new ActivityOrderDetails.Receiver();
            registerReceiver(broadCastReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initToolbar() {
        //******************** this toolbar is the title toolbar **********************
        Toolbar mToolbar = (Toolbar) findViewById(R.id.request_details_toolbar);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.request_details_title));
        mToolbar.setTitleTextColor(AppUtility.getColorWrapper(this, R.color.white));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Full reload. It empties the list at once so old rows vanish, rewinds paging to page one,
     * marks that a new adapter must be installed, and bumps loadGeneration so that any response
     * still in flight is discarded.
     */
    private void GetOrderList() {
        try {
            first_loop = 1;
            items.clear();
            if (headerAdapter != null) {
                headerAdapter.notifyDataSetChanged();
            }
            pPageIndex = 1;
            pageSize = 10;
            notifyAdapter = true;
            loadGeneration++;
            if (conn.haveNetworkConnection()) {
                // Online, the page-one URL is built and saved under the same preference key that
                // onScrollGetOrderList uses for page 1, so it can be reused offline. Offline with
                // nothing saved, url stays null.
                url = AppUtility.webServiceUrl + "/api/ResponseService/GetSupplierListByOrderId?pOrderId=" + BuyFragment.orderid_press + "&pPageIndex=" + 1 + "&pPageSize=" + 10;
                SharedPreferencesUtil.savePreferences(this, "url_request_detail_cache1", url);
            }
            if (!conn.haveNetworkConnection()) {
                url = SharedPreferencesUtil.readPreferences(this, "url_request_detail_cache1", null);
            }

            // The shared AppUtility flag also forces a cache clear, and it is reset here so that
            // it acts only once.
            if (isRefreshCall || AppUtility.IS_REFRESH_REQUEST_DETAILS) {
                app.getRequestQueue().getCache().clear();
                AppUtility.IS_REFRESH_REQUEST_DETAILS = false;
            }

            Cache cache = app.getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            // Whether or not an entry is cached for the URL, the bar is shown and the same request
            // is sent. LoadOrderList turns caching off for that request.
            if (entry != null) {

                try {
                    progressBar.setVisibility(View.VISIBLE);
                    LoadOrderList(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Loading data from webservice
                progressBar.setVisibility(View.VISIBLE);
                LoadOrderList(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads page pPageIndex, which onScrollStateChanged has already advanced. It leaves
     * loadGeneration unchanged, so its response counts as part of the current load. The URL is
     * saved per page, so page 3 is stored under url_request_detail_cache3 and read back from there
     * when offline.
     */
    private void onScrollGetOrderList() {
        try {
            if (conn.haveNetworkConnection()) {
                url = AppUtility.webServiceUrl + "/api/ResponseService/GetSupplierListByOrderId?pOrderId=" + BuyFragment.orderid_press + "&pPageIndex=" + pPageIndex + "&pPageSize=" + pageSize;
                SharedPreferencesUtil.savePreferences(this, "url_request_detail_cache" + pPageIndex, url);
            }
            if (!conn.haveNetworkConnection()) {
                url = SharedPreferencesUtil.readPreferences(this, "url_request_detail_cache" + pPageIndex, null);
            }

            // A pending refresh clears the Volley cache here as well. The flag itself stays set
            // until a response arrives.
            if (isRefreshCall) {
                app.getRequestQueue().getCache().clear();
            }

            Cache cache = app.getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);

            if (entry != null) {

                try {
                    progressBar.setVisibility(View.VISIBLE);
                    LoadOrderList(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Loading data from webservice
                progressBar.setVisibility(View.VISIBLE);
                LoadOrderList(url);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one GET for the given URL through the application's Volley queue. The generation and
     * page number are captured at send time, so the callbacks can tell whether their load is still
     * current.
     */
    private void LoadOrderList(String url) {
        try {
            final int generation = loadGeneration;
            final int page = pPageIndex;
            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // Responses to requests made before the latest full reload are
                            // ignored. On a refresh the list is emptied again just before filling.
                            // The flag is cleared only after a successful response.
                            if (generation != loadGeneration) {
                                return;
                            }
                            if (isRefreshCall) {
                                items.clear();
                            }
                            FillAdapterData(response);
                            isRefreshCall = false;
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissDialog();
                    // On failure, the page counter steps back only when the failed request was a
                    // later page of the current load and no other page was requested since. The
                    // next scroll to the bottom then asks for the same page again. For example, if
                    // page 3 fails while pPageIndex is 3, the counter goes back to 2. A failure on
                    // page 1 leaves the counter at 1.
                    if (generation == loadGeneration && page > 1 && page == pPageIndex) {
                        pPageIndex--;
                    }
                    error.printStackTrace();
                    // Server errors and timeouts get a snackbar. Other error types are only
                    // printed.
                    if (error instanceof ServerError)
                        appUtility.showAlertSnackBar(ActivityOrderDetails.this, "Connection error", coordinatorLayout);
                    if (error instanceof TimeoutError) {
                        appUtility.showAlertSnackBar(ActivityOrderDetails.this, "Connection timed out", coordinatorLayout);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Every request carries the stored user token in an Auth-Token header.
                    params.put("Auth-Token", AppUtility.token_cell);
                    return params;
                }
            };
            // Retry Policy.
            RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout, 1, 1.0f);
            req.setRetryPolicy(policy);
            // The response is not written to Volley's cache.
            req.setShouldCache(false);
            app.addToRequestQueue(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one page of JSON rows into section headers and entries appended to items, computes
     * totalPages from the first row, and then installs or updates the adapter. A JSONException
     * from a field read outside the inner try, or a date that fails to parse, stops the rest of
     * the page and the adapter update. For a JSONException the message is shown in a snackbar.
     */
    @SuppressWarnings("deprecation")
    private void FillAdapterData(JSONArray response) {

        if (!response.equals("null")) {
            sizeCache = response.length();
            try {
                if (sizeCache != 0) {
                    SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");
                    JSONObject object = response.getJSONObject(0);
                    // Page count, rounded up when the fraction is at least .1
                    String calculatedPases = String.valueOf(Double.parseDouble(object.getDouble("totalRecords") + "") / pageSize);
                    if (!calculatedPases.equals("") && calculatedPases!=null) {
                        if (calculatedPases.contains(".")) {
                            if ((Double.parseDouble(calculatedPases.substring(calculatedPases.indexOf('.')))) >= .1) {
                                totalPages = Integer.parseInt(calculatedPases.substring(0, calculatedPases.indexOf('.'))) + 1;
                            } else {
                                totalPages = Integer.parseInt(calculatedPases.substring(0, calculatedPases.indexOf('.')));
                            }
                        } else {
                            totalPages = Integer.parseInt(calculatedPases);
                        }
                    } else {
                        totalPages = 0;
                    }
                    String pOrderDate;
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = response.getJSONObject(i);
                        // Strip the wrapper around the epoch milliseconds
                        String pUTCDate = obj.getString("acceptedDate").substring(6, obj.getString("acceptedDate").length() - 2);
                        String strDate = app.GetLocalDate(Long.parseLong(pUTCDate));
                        // The first ten characters of the local date string must be in MM/dd/yyyy
                        // form, because vSDF parses them. They are then reformatted as a month
                        // abbreviation, a two-digit day and a four-digit year.
                        pOrderDate = strDate.substring(0, 10);
                        String supplierID = "";
                        String stringMonth = "";
                        String year = "";
                        String day = "";
                        Date pdate = vSDF.parse(pOrderDate);
                        // Format the date for display.
                        stringMonth = (String) DateFormat.format("MMM", pdate);
                        year = (String) DateFormat.format("yyyy", pdate);
                        day = (String) DateFormat.format("dd", pdate);
                        pOrderDate = stringMonth + " " + day + ", " + year;
                        // supplierID stays empty unless the row's supplier id appears in either
                        // notification list. When it is set, the entry is built with
                        // "hasNotification" instead of "noNotification".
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
                        // A failure inside this try skips only the current row. The bar is hidden
                        // and the loop goes on with the next row.
                        try {
                            String requestTime = AppUtility.convertTimeToHoursAndMinutes(Long.valueOf(pUTCDate));

                            // The first row of a full reload always opens a header. A row with the
                            // same date as the previous row adds only an entry. A row with a new
                            // date adds a header and then its entry. For example, dates A, A, B
                            // produce header A, entry, entry, header B, entry.
                            if (first_loop == 1) {
                                current_date = pOrderDate;
                                items.add(new SectionItem(current_date));
                                if (supplierID.equals("")) {
                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"), "noNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"), obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime,obj.getString("isAccepted"), obj.getString("supplierId"), obj.getString("orderId"), obj.getString("sipUserName"), obj.getString("rating"), obj.getString("businessName"), obj.getString("webSite"), obj.getString("description")));
                                } else {
                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"), "hasNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"), obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime,obj.getString("isAccepted"), obj.getString("supplierId"), obj.getString("orderId"), obj.getString("sipUserName"), obj.getString("rating"), obj.getString("businessName"), obj.getString("webSite"), obj.getString("description")));
                                }
                                first_loop++;
                            } else if (current_date.equals(pOrderDate)) {
                                current_date = pOrderDate;
                                if (supplierID.equals("")) {
                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"), "noNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"), obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime,obj.getString("isAccepted"), obj.getString("supplierId"), obj.getString("orderId"), obj.getString("sipUserName"), obj.getString("rating"), obj.getString("businessName"), obj.getString("webSite"), obj.getString("description")));
                                } else {
                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"), "hasNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"), obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime,obj.getString("isAccepted"), obj.getString("supplierId"), obj.getString("orderId"), obj.getString("sipUserName"), obj.getString("rating"), obj.getString("businessName"), obj.getString("webSite"), obj.getString("description")));
                                }

                            } else {
                                current_date = pOrderDate;
                                items.add(new SectionItem(current_date));

                                if (supplierID.equals("")) {
                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"), "noNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"), obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime,obj.getString("isAccepted"), obj.getString("supplierId"), obj.getString("orderId"), obj.getString("sipUserName"), obj.getString("rating"), obj.getString("businessName"), obj.getString("webSite"), obj.getString("description")));
                                } else {
                                    items.add(new EntryItemRequestDetail(obj.getString("supplierName"), "hasNotification", obj.getString("orderLatitude"), obj.getString("orderLongitude"), obj.getString("supplierLatitude"), obj.getString("supplierLongitude"), requestTime, obj.getString("isAccepted"),obj.getString("supplierId"), obj.getString("orderId"), obj.getString("sipUserName"), obj.getString("rating"), obj.getString("businessName"), obj.getString("webSite"), obj.getString("description")));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissDialog();
                        }
                    }
                }
                // After a full reload, a new adapter is installed over items. For later pages, the
                // current adapter is pointed at items and given a shallow copy as newList before
                // being notified.
                if (notifyAdapter) {
                    headerAdapter = new AdapterOrderDetails(ActivityOrderDetails.this, items);
                    listView.setAdapter(headerAdapter);
                    headerAdapter.notifyDataSetChanged();
                    notifyAdapter = false;
                    dismissDialog();
                } else {
                    headerAdapter.items = items;
                    headerAdapter.newList = (ArrayList<Item>) items.clone();
                    headerAdapter.notifyDataSetChanged();
                    dismissDialog();
                }
                // With no rows, a positive BuyFragment.repliesCount shows the no-results text.
                // Otherwise a snackbar is shown as well as the empty text. repliesCount must parse
                // as an integer, or the NumberFormatException is caught below and only the bar is
                // hidden.
                if (items.size() > 0) {
                    empty_text.setVisibility(View.GONE);
                    headerAdapter.notifyDataSetChanged();
                    dismissDialog();
                } else {
                    if (Integer.parseInt(BuyFragment.repliesCount)>0) {
                        empty_text.setText(getResources().getString(R.string.no_resultz_found));
                        empty_text.setVisibility(View.VISIBLE);
                    } else {
                        appUtility.showAlertSnackBar(ActivityOrderDetails.this, getResources().getString(R.string.no_services_found), coordinatorLayout);
                        empty_text.setVisibility(View.VISIBLE);
                    }
                    dismissDialog();
                }
            } catch (JSONException e) {
                appUtility.showAlertSnackBar(this, e.getLocalizedMessage(), coordinatorLayout);
                e.printStackTrace();
                dismissDialog();
            } catch (NumberFormatException e) {
                e.printStackTrace();
                dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
                dismissDialog();
            }
        } else {
            dismissDialog();
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_services_found), coordinatorLayout);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.details_search_menu, menu);

        // Bind search view
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchQuery) {
                try {
                    // Each change to the query filters the adapter by the trimmed text. Errors are
                    // printed and the listener still reports the change as handled.
                    headerAdapter.filter(searchQuery.trim());
                    listView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Once the action bar SearchView has collapsed, refresh the adapter.
                try {
                    // Collapsing passes false, so the adapter is only redrawn and its lists are
                    // not reset here.
                    notifyLeadsAdapter(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        return true;
    }

    /**
     * With true, the full list is restored: the adapter is pointed at items, and newList is
     * replaced with a fresh copy. With false, the adapter is only redrawn. Exceptions are ignored.
     */
    public void notifyLeadsAdapter(boolean wasSearching) {
        try {
            if (wasSearching) {
                headerAdapter.items = items;
                headerAdapter.newList = (ArrayList<Item>) items.clone();
            }
            headerAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Only accepted rows can be selected. Checking one adds its supplier id and raises counter,
     * and unchecking removes the id. When counter returns to 0, the mode closes. Checking an
     * unaccepted row removes its id, closes the mode if no ids remain, and shows a toast. Section
     * rows are ignored. position indexes headerAdapter.items, so it must match the rows currently
     * shown.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                          boolean checked) {
        try {
            Item li = headerAdapter.items.get(position);
            if (!li.isSection()) {
                EntryItemRequestDetail ld = (EntryItemRequestDetail) li;
                if ((ld.isAccepted.compareTo("true") == 0)) {
                    supplierId_press = ld.supplierId;
                    if (checked) {
                        counter++;
                        requestDetailSelectedId.add(supplierId_press);
                    } else {
                        requestDetailSelectedId.remove(supplierId_press);
                        counter--;
                    }
                    if (ActionBarTabActivity.isTablet) {
                        // On tablets the title is rendered in bold through HTML.
                        mode.setTitle(Html.fromHtml("<b>" + counter + " Selected</b>"));
                    } else {
                        mode.setTitle(counter + " Selected");
                    }

                    headerAdapter.toggleSelection(position);
                    if (counter == 0) {
                        // Finishing the mode triggers onDestroyActionMode, which also resets
                        // counter and clears the adapter's selection.
                        reqDetailActionMode.finish();
                        requestDetailSelectedId.clear();
                    }
                } else {
                    supplierId_press = ld.supplierId;
                    requestDetailSelectedId.remove(supplierId_press);
                    if (requestDetailSelectedId.size() < 1 && reqDetailActionMode != null) {
                        reqDetailActionMode.finish();
                    }
                    Toast.makeText(this, "Unanswered", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        if (ActionBarTabActivity.isTablet) {
            menu.findItem(R.id.delete).setIcon(R.drawable.zz_archive_delete_still_tab);
        }
        // The mode is kept in the static field so that the refresh receiver and the checked-state
        // callback can close it.
        reqDetailActionMode = mode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu is not changed after it is created.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // The ids are joined into the URL before mode.finish below runs
                // onDestroyActionMode, which clears the list. That order keeps the selection in
                // the request.
                if(requestDetailSelectedId.size()>0){

                    callArchiveRequestDetail();
                }
                // Close CAB
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The adapter's selected-id set is cleared only when requestDetailSelectedId held ids.
        // counter is always reset.
        reqDetailActionMode = null;
        if (requestDetailSelectedId.size() > 0) {
            requestDetailSelectedId.clear();
            headerAdapter.mSelectedItemsIds.clear();
        }
        counter = 0;
    }

    /**
     * Does nothing without a connection except show a snackbar. An accepted row opens the
     * conversation screen after clearing that supplier's notification markers. Any other entry
     * opens the supplier's profile. Section rows do nothing.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        try {
            if (conn.haveNetworkConnection()) {
                if (position >= 0) {
                    Item li = headerAdapter.items.get(position);
                    if (!li.isSection()) {
                        EntryItemRequestDetail ld = (EntryItemRequestDetail) li;
                        if ((ld.isAccepted.compareTo("true") == 0)) {
                            Intent loginIntent = new Intent(getApplicationContext(), ActivityUserConversation.class);
                            loginIntent.putExtra("MyExtensio", ld.sipUserName);
                            loginIntent.putExtra("Caller_Name", ld.supplierName);
                            // If any notification list had entries before the removals below, both
                            // flags are set. onRestart reads requestDetailNotification to relaunch
                            // this screen when the user returns.
                            if (AppUtility.notificationRequestSupplierId.size() > 0 || AppUtility.notificationVoiceRequestSupplierId.size() > 0 || AppUtility.notificationRequestAndDetail.size() > 0) {
                                AppUtility.wasNotification = true;
                                AppUtility.requestDetailNotification = true;
                            }
                            AppUtility.notificationRequestSupplierId.remove(ld.supplierId);
                            AppUtility.notificationVoiceRequestSupplierId.remove(ld.supplierId);
                            AppUtility.notificationRequestAndDetail.remove(BuyFragment.orderid_press + ld.supplierId);
                            // The order-level markers are removed only when
                            // notificationRequestAndDetail no longer contains the plain order id.
                            if (!AppUtility.notificationRequestAndDetail.contains(BuyFragment.orderid_press)) {
                                AppUtility.notificationRequest.remove(BuyFragment.orderid_press);
                                AppUtility.notificationVoiceRequest.remove(BuyFragment.orderid_press);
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

                            Intent mIntent = new Intent(this, ActivityOthersProfile.class);
                            // Both branches pass the same extras. They differ only in which
                            // visiting flag is set, chosen by whether isProfissional contains
                            // "false".
                            if (AppUtility.isProfissional.contains("false")) {
                                AppUtility.visitingBusinessProfile = true;
                                mIntent.putExtra("supplierId", ld.supplierId);
                                mIntent.putExtra("sID", BuyFragment.serviceIdPressed);
                                mIntent.putExtra("OrderID", ld.orderId);
                                mIntent.putExtra("ServiceName", BuyFragment.serviceName);
                                mIntent.putExtra("OrderStatus", "offline");
                            } else {
                                AppUtility.visitingCustomerProfile = true;
                                mIntent.putExtra("supplierId", ld.supplierId);
                                mIntent.putExtra("sID", BuyFragment.serviceIdPressed);
                                mIntent.putExtra("OrderID", ld.orderId);
                                mIntent.putExtra("ServiceName", BuyFragment.serviceName);
                                mIntent.putExtra("OrderStatus", "offline");
                            }
                            startActivity(mIntent);

                        }
                    }
                }
            } else {
                appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a touch scroll is checked. count is the number of non-null child views up to the
        // last visible position, which is the number of rows on screen. If the first visible
        // position plus count equals the adapter count, the last row is showing. For example, with
        // first position 12, 8 children and 20 rows, the list is at its end, pPageIndex goes from
        // 2 to 3, and page 3 is requested only if totalPages is at least 3. The index is raised
        // even when no request follows.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            userScrolled = true;
            int count = 0;
            for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
                if (listView.getChildAt(i) != null) {
                    count++;
                }
            }
            if (userScrolled && (listView.getFirstVisiblePosition() + count) == listView.getCount()) {
                userScrolled = false;
                pPageIndex++;
                if (pPageIndex <= totalPages) {
                    onScrollGetOrderList();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    /**
     * A matching broadcast starts a full reload with isRefreshCall set, so the cache is cleared
     * and the list is rebuilt from page one.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Receiver is registered with a filter for this one action, in initializeUI and again
            // in onRestart, and unregistered in onStop. Any open selection bar is closed before the reload because
            // the list is rebuilt.
            if (action.contains(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL)) {
                if (reqDetailActionMode != null) {
                    reqDetailActionMode.finish();
                }
                isRefreshCall = true;
                GetOrderList();
            }
        }
    }

    /**
     * Joins the selected ids with commas, so 7, 9 and 12 give "7,9,12", and an empty selection
     * gives an empty string. The archive URL also carries archive type 2, the pressed order id and
     * the current user id.
     */
    public void callArchiveRequestDetail() {
        pSupplierIds = "";
        for (int i = 0; i < requestDetailSelectedId.size(); i++) {
            if (i < requestDetailSelectedId.size() - 1) {
                pSupplierIds = pSupplierIds.concat(requestDetailSelectedId.get(i)) + ",";
            } else {
                pSupplierIds = pSupplierIds.concat(requestDetailSelectedId.get(i));
            }
        }
        String requestDetailArchiveURL = AppUtility.webServiceUrl + "/Api/OrderServices/PostArchive?pArchiveType=2&pOrderIds=" + BuyFragment.orderid_press + "&pConsumerIds=" + AppUtility.userid + "&pSupplierIds=" + pSupplierIds;
        new HttpAsyncTaskDelete().execute(requestDetailArchiveURL);
    }

    /**
     * Runs the archive call off the main thread. onPreExecute and onPostExecute update the
     * progress bar and snackbars on the main thread.
     */
    private class HttpAsyncTaskDelete extends AsyncTask<String, Void, String> {
        NavArchiveRequestDetail webRequest = new NavArchiveRequestDetail();

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            return webRequest.makeWebServiceCall(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Success needs a non-empty result, timeOut false and statusCode 202. This class reads
            // these public static fields but does not set them, apart from the reset below. On
            // success the selection is cleared and a full refresh reload runs.
            if (!result.equals("") && !timeOut) {
                if (statusCode == 202) {
                    statusCode = 0;
                    appUtility.showInfoSnackBar(ActivityOrderDetails.this, getResources().getString(R.string.deleted_successfully), coordinatorLayout);
                    requestDetailSelectedId.clear();
                    progressBar.setVisibility(View.GONE);
                    isRefreshCall = true;
                    GetOrderList();
                } else {
                    progressBar.setVisibility(View.GONE);
                    appUtility.showAlertSnackBar(ActivityOrderDetails.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                }
            } else {
                progressBar.setVisibility(View.GONE);
                appUtility.showAlertSnackBar(ActivityOrderDetails.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
            }
        }
    }

    /**
     * INVISIBLE hides the bar but keeps its layout space. Any exception is ignored, so callers can
     * call this from any callback.
     */
    private void dismissDialog() {
        try {
            progressBar.setVisibility(View.INVISIBLE);
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the progress dialog if one is assigned and showing.
        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }
        // Passing 0 for both animations removes the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Registers the receiver again, matching the unregister in onStop, so refresh
            // broadcasts reach this screen once it is visible again.
            registerReceiver(broadCastReceiver, new IntentFilter(AppUtility.ACTION_TYPE_REFRESH_REQUEST_DETAIL));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This flag is set in onItemClick when a notification was pending before the conversation
        // opened. A fresh instance is then started and this one finished, so the list reloads.
        if (AppUtility.requestDetailNotification) {
            AppUtility.requestDetailNotification = false;
            Intent intent = new Intent(getApplicationContext(), ActivityOrderDetails.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets the shared flags and finishes the activity, then still passes the
        // event on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                AppUtility.backFromReqDetail = true;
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
            // Pairs with the register calls in initializeUI and onRestart. If the receiver is not
            // registered, the exception is printed and ignored.
            unregisterReceiver(broadCastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the shared flag that other screens read, then finishes without a transition
        // animation.
        AppUtility.backFromReqDetail = true;
        super.onBackPressed();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Click handler for the layout's back arrow. It takes the same path as the back button.
     */
    public void onClickBackArrow(View v) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
