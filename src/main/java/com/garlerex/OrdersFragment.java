/*
 * Shows the user's orders as a paged list grouped under date headers, loaded from a web service
 * through the app's Volley request queue and its response cache. GetOrderList resets paging and
 * loads page one, and scrolling to the bottom calls loadMoreOrders for the next page. Both first
 * look for a cached response under the page URL and otherwise call LoadOrderList; the cache path
 * and the request's success listener both feed fillAdapterData, which appends header and order
 * rows and computes totalPages. Swipe-to-refresh, onResume, a broadcast and archiving all re-enter
 * GetOrderList, and the flags isRefreshCall and isSwipedToRefresh decide whether the cache is
 * cleared and which loader is shown. The fragment casts its activity to ActionBarTabActivity for
 * the action mode, archive call and snackbar layout, so it must be hosted by that activity.
 */
package com.garlerex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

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
import com.garlerex.adapter.SectionItem;
import com.garlerex.model.EmptyScreenModel;
import com.garlerex.profile.BusinessLocationMap;
import com.garlerex.sip.EntryItemRequest;
import com.garlerex.sip.RequestAdapterNew;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersFragment extends Fragment {
    /**
     * Holds the order id last tapped or last toggled in selection mode; it is public and static,
     * so the value outlives this fragment instance.
     */
    public static String orderid_press = "";
    public static String serviceName = "";
    public static String repliesCount = "";
    public static String serviceIdPressed = "";
    public static List<String> sip_extensions = new ArrayList<String>();
    /**
     * Number of elements in the last JSON array passed to fillAdapterData, zero included.
     */
    public static int sizeCache = 0;
    /**
     * Only cleared here, after a successful archive.
     */
    public static List<String> idsSelected = new ArrayList<String>();
    /**
     * Order ids checked in selection mode, added and removed as rows are toggled and cleared when
     * the action mode ends or after archiving; remove drops a single occurrence.
     */
    public static List<String> requestSelectedId = new ArrayList<String>();
    /**
     * Formatted date ("MMM dd, yyyy") of the last header added; each following order is compared
     * with it to decide whether a new header is needed.
     */
    String current_date = "0";
    /**
     * 1 means the next parsed order is the first since GetOrderList reset the list, so it always
     * gets a header; it is then incremented and stays above 1 while later pages append.
     */
    int first_loop = 1;
    /**
     * One-based page to request; advanced when the list is scrolled to its end and stepped back
     * when a load fails, so the next scroll asks for the same page again.
     */
    public int pPageIndex = 1;
    /**
     * Used both in the load-more URL and as the divisor when totalPages is computed.
     */
    public int pageSize = 10;
    boolean userScrolled = false;
    /**
     * Computed from the first record's totalRecords; loadMoreOrders is only called while
     * pPageIndex does not exceed it.
     */
    int totalPages = 1;
    /**
     * Set by GetOrderList so the next fill builds a fresh adapter; cleared after that, so later
     * pages update the existing adapter instead.
     */
    boolean notifyAdapter = false;

    public static ListView listView;
    RequestAdapterNew adapter;
    MyApplication app;
    ProgressDialog progress;
    InternetConnection conn;
    RelativeLayout empty_screen_layout;
    FloatingActionButton btnFab;
    //For SwipeRefresh
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by onResume, the broadcast and archiving; it makes GetOrderList clear the Volley cache
     * and makes the success listener empty the list before filling it.
     */
    private boolean isRefreshCall = false;
    public ArrayList<EmptyScreenModel> list = new ArrayList<EmptyScreenModel>();
    /**
     * Backing list shared with the adapter: SectionItem date headers interleaved with
     * EntryItemRequest order rows.
     */
    ArrayList<Item> items = new ArrayList<>();
    //Cache url created as per page request
    String url;

    public static int size;
    FrameLayout progressBarLayout;
    AppUtility appUtility;
    /**
     * Set by the swipe gesture; it clears the cache like isRefreshCall and suppresses the
     * ProgressDialog because the swipe spinner is already showing.
     */
    private boolean isSwipedToRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is recreated on configuration changes, so instance fields start over while
        // the static fields keep their values.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_orders, container, false);
        appUtility = new AppUtility();
        conn = new InternetConnection(getActivity());
        app = (MyApplication) getActivity().getApplication();
        empty_screen_layout = (RelativeLayout) view.findViewById(R.id.empty_screen_layout);
        listView = (ListView) view.findViewById(R.id.list_view);
        // The adapter starts on the empty items list so the ListView has an adapter before any
        // data arrives.
        adapter = new RequestAdapterNew(getActivity(), items);
        progress = new ProgressDialog(getActivity());
        btnFab = (FloatingActionButton) view.findViewById(R.id.fabButton);
        progressBarLayout = (FrameLayout) view.findViewById(R.id.progressBarLayout);
        //set empty handlers to disable the touch events on layout
        progressBarLayout.setOnClickListener(null);
        progressBarLayout.setOnTouchListener(null);
        progressBarLayout.setOnLongClickListener(null);
        progress.setCanceledOnTouchOutside(false);
        //For SwipeRefresh
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        listView.setAdapter(adapter);
        // Must run after listView and adapter are assigned, since the listeners it installs use
        // both.
        aboutListView();
        //For SwipeRefresh
        refreshLayout.setColorSchemeResources(R.color.refresh_progress_3,
                R.color.refresh_progress_1,
                R.color.refresh_progress_2);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Loading only happens once a user id and email are known; otherwise the empty
                // screen shows and the spinner is stopped here, because no request would stop it.
                if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                    // Reloads the order list unless a load is already in progress
                    if (!progress.isShowing()) {
                        // The overlay blocks touches until cancelAlertDialog or fillAdapterData
                        // hides it.
                        progressBarLayout.setVisibility(View.VISIBLE);
                        isSwipedToRefresh = true;
                        GetOrderList("OnRefreshListener");
                        // Ending the selection mode runs onDestroyActionMode, which empties the
                        // selected ids before the rows they refer to are replaced.
                        if (((ActionBarTabActivity) getActivity()).requestActionMode != null) {
                            ((ActionBarTabActivity) getActivity()).requestActionMode.finish();
                        }
                    }
                } else {
                    empty_screen_layout.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        btnFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open selection mode is closed before the map screen is opened.
                if (((ActionBarTabActivity) getActivity()).requestActionMode != null) {
                    ((ActionBarTabActivity) getActivity()).requestActionMode.finish();
                }
                Intent i = new Intent(getActivity(), BusinessLocationMap.class);
                AppUtility.callOnCameraChange = true;
                startActivity(i);
            }
        });
        return view;
    }

    public void aboutListView() {
        try {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Paging is only considered when no load dialog is showing and the user starts
                    // a touch scroll.
                    if (!progress.isShowing() && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                        userScrolled = true;
                        // getChildAt takes an index among the attached child views and returns
                        // null past them, so count ends up as the number of visible rows, capped
                        // at lastVisiblePosition + 1.
                        int count = 0;
                        for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
                            if (listView.getChildAt(i) != null) {
                                count++;
                            }
                        }
                        // The last row is on screen when first visible position plus visible rows
                        // equals the total; for example, first visible 18 with 7 rows visible out
                        // of 25 gives 25 and requests the next page.
                        if (userScrolled && (listView.getFirstVisiblePosition() + count) == listView.getCount()) {
                            userScrolled = false;
                            //Increase paging CV_listview index
                            pPageIndex++;
                            // pPageIndex is incremented even when no load follows, so past the
                            // last page it keeps growing until GetOrderList resets it to 1.
                            if (pPageIndex <= totalPages) {
                                loadMoreOrders();
                            }
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            // With this mode a long press starts an action mode with per-row check state, handled
            // by the listener below.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    try {
                        // Positions index adapter.items directly, headers included; header rows
                        // are ignored so only order rows affect the selected ids.
                        final Item li = adapter.items.get(position);
                        if (!li.isSection()) {
                            if (ActionBarTabActivity.isTablet) {
                                // On tablets the title is rendered bold through Html.fromHtml.
                                mode.setTitle(Html.fromHtml("<b>" + String.valueOf(listView.getCheckedItemCount()) + " Selected</b>"));
                            } else {
                                mode.setTitle(String.valueOf(listView.getCheckedItemCount()) + " Selected");
                            }
                            final EntryItemRequest ld = (EntryItemRequest) li;
                            orderid_press = ld.orderId;
                            if (checked) {
                                requestSelectedId.add(orderid_press);
                            } else {
                                requestSelectedId.remove(orderid_press);
                            }
                            // Keeps the adapter's own selection state in step with the checked
                            // rows so it can draw them.
                            adapter.toggleSelection(position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean result = false;
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // The archive call runs only when at least one order is checked; the
                            // mode is finished either way, which clears the selection.
                            if (requestSelectedId.size() > 0) {
                                ((ActionBarTabActivity) getActivity()).callRequestArchive();
                            }
                            mode.finish();
                            result = true;
                            break;
                        default:
                            break;
                    }
                    return result;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // On tablets the delete item gets a different icon.
                    mode.getMenuInflater().inflate(R.menu.menu_main, menu);
                    if (ActionBarTabActivity.isTablet) {
                        menu.findItem(R.id.delete).setIcon(R.drawable.zz_archive_delete_still_tab);
                    }
                    ((ActionBarTabActivity) getActivity()).requestActionMode = mode;
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    ((ActionBarTabActivity) getActivity()).requestActionMode = null;
                    // Both the id list and the adapter's selection state are cleared together so
                    // they never disagree.
                    if (requestSelectedId.size() > 0) {
                        requestSelectedId.clear();
                        adapter.mSelectedItemsIds.clear();
                    }
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }
            });


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // Opening an order needs a connection; offline taps only show the
                        // no-internet snackbar.
                        if (conn.haveNetworkConnection()) {
                            if (position >= 0) {
                                final Item li = adapter.items.get(position);
                                if (!li.isSection()) {
                                    final EntryItemRequest ld = (EntryItemRequest) li;
                                    // repliesCount is parsed as an int and only orders with at
                                    // least one reply open RequestDetails; a non-numeric count
                                    // throws and is caught below.
                                    int s = Integer.parseInt(ld.repliesCount);
                                    if (s > 0) {
                                        // These static fields are filled before RequestDetails
                                        // starts so the values are set while that screen runs.
                                        orderid_press = ld.orderId;
                                        AppUtility.orderIDClickedCurrentReq = ld.orderId;
                                        serviceName = ld.serviceName;
                                        serviceIdPressed = ld.serviceId;
                                        repliesCount = ld.repliesCount;
                                        Intent loginIntent = new Intent(getActivity(), RequestDetails.class);
                                        startActivity(loginIntent);
                                    }
                                }
                            }
                        } else {
                            showNoInternetMessage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads order list for first time when fragment loads
     *
     * @param calledFrom
     */
    public void GetOrderList(String calledFrom) {
        try {
            // Resets grouping, rows and paging so page one starts a fresh list; the adapter is
            // notified at once so old rows disappear before the new data arrives.
            first_loop = 1;
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            pPageIndex = 1;
            pageSize = 10;
            notifyAdapter = true;
            if (conn.haveNetworkConnection()) {
                //Make Url as per page index
                url = AppUtility.webServiceUrl + "/api/UserOrder/GetOrderList?pUserId=" + AppUtility.userid + "&pPageIndex=" + 1 + "&pPageSize=" + 10;
                SharedPreferencesUtil.savePreferences(getActivity(), "url_request_cache1", url);
            }
            if (!conn.haveNetworkConnection()) {
                //get url if no internet connection.
                url = SharedPreferencesUtil.readPreferences(getActivity(), "url_request_cache1", null);
            }
            //Clear the Cache only if online and Swipe Refresh Loads
            //or if new order is placed by resuming the app
            if (conn.haveNetworkConnection() && (isRefreshCall || AppUtility.IS_REFRESH_REQUEST || isSwipedToRefresh)) {
                // This clears every cached page, not only page one, so later pages are fetched
                // again as well.
                app.getRequestQueue().getCache().clear();
                AppUtility.IS_REFRESH_REQUEST = false;
            }
            Cache cache = app.getRequestQueue().getCache();
            // A cached response fills the list synchronously with no network call, online or not,
            // unless the cache was just cleared.
            Cache.Entry entry = cache.get(url);
            if (entry != null) {
                try {
                    String data = new String(entry.data, "UTF-8");
                    JSONArray ja = new JSONArray(data);
                    fillAdapterData(ja);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (conn.haveNetworkConnection()) {
                    try {
                        // A swipe refresh already shows its own spinner, so the dialog is skipped.
                        if (!isSwipedToRefresh) {
                            if (progress != null) {
                                if (!progress.isShowing()) {
                                    progress.setMessage("Please wait...");
                                    progress.show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //Get the list from webservice
                LoadOrderList(url);
            }
            // Offline, no request will finish to stop the spinner or dialog, so they are stopped
            // here.
            if (!conn.haveNetworkConnection()) {
                isSwipedToRefresh = false;
                refreshLayout.setRefreshing(false);
                cancelAlertDialog();
            }


        } catch (Exception e) {
            // Any failure still hides the loaders so the screen does not stay blocked.
            cancelAlertDialog();
            e.printStackTrace();
        }
    }

    /**
     * Loads order list as Load More is triggered at the scroll of order page
     */
    public void loadMoreOrders() {
        try {
            if (conn.haveNetworkConnection()) {
                //Make Url as per page index
                url = AppUtility.webServiceUrl + "/api/UserOrder/GetOrderList?pUserId=" + AppUtility.userid + "&pPageIndex=" + pPageIndex + "&pPageSize=" + pageSize;
                // Each page's URL is saved under its own key so offline scrolling can find that
                // page's cached response.
                SharedPreferencesUtil.savePreferences(getActivity(), "url_request_cache" + pPageIndex, url);
            }
            if (!conn.haveNetworkConnection()) {
                //get url if no internet connection.
                url = SharedPreferencesUtil.readPreferences(getActivity(), "url_request_cache" + pPageIndex, null);
            }
            //Load List from cache if available
            Cache cache = app.getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            // A cache hit appends directly; since items is not cleared and first_loop stays above
            // 1, a page whose first order shares the previous page's last date adds no duplicate
            // header.
            if (entry != null) {
                try {
                    String data = new String(entry.data, "UTF-8");
                    JSONArray ja = new JSONArray(data);
                    fillAdapterData(ja);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (conn.haveNetworkConnection()) {
                    try {
                        // Unlike GetOrderList, the dialog is shown here regardless of the swipe
                        // flag.
                        if (progress != null) {
                            if (!progress.isShowing()) {
                                progress.setMessage("Please wait...");
                                progress.show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //Get the list from webservice
                LoadOrderList(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the order list through the volley request queue
     *
     * @param url
     */
    private void LoadOrderList(String url) {
        try {
            if (conn.haveNetworkConnection()) {
                // Issues a GET whose response body must be a JSON array; Volley delivers both
                // callbacks on the main thread.
                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // A forced refresh empties the list again before the response is
                                // appended, so no old rows remain.
                                if (isRefreshCall) {
                                    items.clear();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                fillAdapterData(response);
                                isRefreshCall = false;
                                isSwipedToRefresh = false;
                                // The swipe spinner is stopped only after the rows are filled.
                                refreshLayout.setRefreshing(false);
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed page steps pPageIndex back so the next scroll retries it; page
                        // one stays at 1.
                        cancelAlertDialog();
                        error.printStackTrace();
                        if (pPageIndex > 1) {
                            pPageIndex--;
                        }
                        isRefreshCall = false;
                        isSwipedToRefresh = false;
                        refreshLayout.setRefreshing(false);
                        //For showing the snackbar error
                        if (error instanceof ServerError) {
                            appUtility.showAlertSnackBar(getActivity(), "Connection error",
                                    ((ActionBarTabActivity) getActivity()).coordinatorLayout);
                        }
                        if (error instanceof TimeoutError) {
                            appUtility.showAlertSnackBar(getActivity(), "Connection timed out",
                                    ((ActionBarTabActivity) getActivity()).coordinatorLayout);
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Auth-Token", AppUtility.token_cell);
                        return params;
                    }
                };
                // At most one retry, with AppUtility.socketTimeout as the initial timeout.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout, 1, 1.0f);
                req.setRetryPolicy(policy);
                app.addToRequestQueue(req);
            } else {
                // Offline, the page index is stepped back for the same reason as in the error
                // listener.
                if (pPageIndex > 1) {
                    pPageIndex--;
                }
                showNoInternetMessage();
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Loads JSON data in to List at first time & for load more features
     *
     * @param jaOriginal
     */
    private void fillAdapterData(JSONArray jaOriginal) {
        if (!jaOriginal.equals("null")) {
            // Records the page size before any parsing, including when the page is empty.
            sizeCache = jaOriginal.length();
            try {
                // An empty page, including a later one, clears every row, hides the list and shows
                // the empty screen.
                if (sizeCache == 0) {
                    listView.setVisibility(View.GONE);
                    empty_screen_layout.setVisibility(View.VISIBLE);
                    items.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    cancelAlertDialog();
                    progressBarLayout.setVisibility(View.GONE);
                } else {
                    empty_screen_layout.setVisibility(View.GONE);
                    // Parses the first ten characters of the local date string, which must be in
                    // MM/dd/yyyy form; a ParseException skips only that order.
                    SimpleDateFormat vSDF = new SimpleDateFormat(
                            "MM/dd/yyyy");
                    //How many pages are available
                    String totalRecords = String.valueOf(jaOriginal.getJSONObject(0).getDouble("totalRecords") / pageSize);
                    if (totalRecords.equals("") || totalRecords == null) {
                        totalPages = 0;
                    } else if (totalRecords.contains(".")) {
                        Double valTemp = Double.parseDouble(totalRecords.substring(totalRecords.indexOf('.')));
                        // With a page size of 10 any remainder yields a fraction of at least .1,
                        // so a partial last page counts as a page.
                        if (valTemp >= .1) {
                            totalPages = Integer.parseInt(totalRecords.substring(0, totalRecords.indexOf('.'))) + 1;
                        } else {
                            totalPages = Integer.parseInt(totalRecords.substring(0, totalRecords.indexOf('.')));
                        }
                    } else {
                        totalPages = Integer.parseInt(totalRecords);
                    }
                    for (int j = 0; j < jaOriginal.length(); j++) {
                        try {
                            JSONObject jObject = jaOriginal.getJSONObject(j);
                            listView.setVisibility(View.VISIBLE);
                            // Keeps the characters between the first six and the last two of
                            // orderDate, which must parse as a long millisecond value for
                            // GetLocalDate.
                            String pUTCDate = jObject.getString("orderDate").substring(6, jObject.getString("orderDate").length() - 2);
                            String strDate = app.GetLocalDate(Long.parseLong(pUTCDate));
                            String pOrderDate = strDate.substring(0, 10);
                            // Time-of-day text shown on the order row, computed from the same
                            // millisecond value.
                            String dateConvertedd = AppUtility.convertTimeToHoursAndMinutes(Long.valueOf(pUTCDate));
                            String notificationID = "";
                            Date pdate = vSDF.parse(pOrderDate);
                            String currentmonth = (String) DateFormat.format("MMM", pdate);
                            String currentYear = (String) DateFormat.format("yyyy", pdate);
                            String currentdate = (String) DateFormat.format("dd", pdate);
                            // Rebuilt as "MMM dd, yyyy"; this string is both the header text and
                            // the grouping key compared with current_date.
                            pOrderDate = currentmonth + " " + currentdate + ", " + currentYear;
                            // An order whose id appears in either notification list is marked
                            // "hasNotification"; otherwise it is marked "noNotification".
                            for (int noti = 0; noti < AppUtility.notificationRequest.size(); noti++) {
                                if (AppUtility.notificationRequest != null && AppUtility.notificationRequest.get(noti) != null && AppUtility.notificationRequest.get(noti).equals(jObject.getString("orderID"))) {
                                    notificationID = jObject.getString("orderID");
                                }
                            }
                            for (int noti = 0; noti < AppUtility.notificationVoiceRequest.size(); noti++) {
                                if (AppUtility.notificationVoiceRequest != null && AppUtility.notificationVoiceRequest.get(noti) != null && AppUtility.notificationVoiceRequest.get(noti).equals(jObject.getString("orderID"))) {
                                    notificationID = jObject.getString("orderID");
                                }
                            }
                            // The first order after a reset always gets a header; later orders get
                            // one only when their date differs from the previous order's, so dates
                            // A, A, B yield header A, two rows, header B, one row, and the
                            // grouping depends on the server returning same-day orders together.
                            if (first_loop == 1) {
                                current_date = pOrderDate;
                                items.add(new SectionItem(current_date));
                                if (notificationID.equals("")) {
                                    items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount").toString(), jObject.getString("categoryName"), "noNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));
                                } else {
                                    items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount").toString(), jObject.getString("categoryName"), "hasNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));
                                }
                                first_loop++;
                            } else {
                                if (current_date.equals(pOrderDate)) {
                                    current_date = pOrderDate;
                                    if (notificationID.equals("")) {
                                        items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount").toString(), jObject.getString("categoryName"), "noNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));
                                    } else {
                                        items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount").toString(), jObject.getString("categoryName"), "hasNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));
                                    }
                                } else {
                                    current_date = pOrderDate;
                                    items.add(new SectionItem(current_date));
                                    if (notificationID.equals("")) {
                                        items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount").toString(), jObject.getString("categoryName"), "noNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));
                                    } else {
                                        items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount").toString(), jObject.getString("categoryName"), "hasNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (items.size() > 0) {
                            // After GetOrderList a new adapter replaces the one from onCreateView;
                            // later pages instead point the existing adapter at items and a
                            // shallow clone in newList.
                            if (notifyAdapter) {
                                adapter = new RequestAdapterNew(getActivity(), items);
                                listView.setAdapter(adapter);
                                listView.requestLayout();
                                adapter.notifyDataSetChanged();
                                notifyAdapter = false;
                            } else {
                                adapter.items = items;
                                adapter.newList = (ArrayList<Item>) items.clone();
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // Reached when every order in a non-empty page failed to parse.
                            empty_screen_layout.setVisibility(View.VISIBLE);
                            showTryAgainMessage();
                        }
                    } catch (Exception e) {
                    }
                    // Loaders are hidden whether or not rows were added.
                    cancelAlertDialog();
                    progressBarLayout.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                cancelAlertDialog();
                progressBarLayout.setVisibility(View.GONE);
            }
        } else {
            cancelAlertDialog();
            progressBarLayout.setVisibility(View.GONE);
            showTryAgainMessage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {// Refresh action
            if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                // This flag only marks the next load as a forced refresh; it loads nothing by
                // itself.
                if (AppUtility.isRecoredActivity_SuccessHistory) {
                    AppUtility.isRecoredActivity_SuccessHistory = false;
                    isRefreshCall = true;
                }
                // Returning from request details loads only if a message was read or a
                // notification was pending; otherwise nothing loads and any isRefreshCall set
                // above waits for the next GetOrderList.
                if (AppUtility.backFromReqDetail) {
                    AppUtility.backFromReqDetail = false;
                    // A read message forces a cache-clearing reload; wasNotification is cleared so
                    // the block below does not load a second time.
                    if (AppUtility.isReqMessageReaded) {
                        AppUtility.isReqMessageReaded = false;
                        AppUtility.wasNotification = false;
                        isRefreshCall = true;
                        GetOrderList("onResume");
                    }// loads request list if back from request details or message list
                    // A pending notification reloads page one, from the cache when an entry
                    // exists.
                    if (AppUtility.wasNotification) {
                        AppUtility.wasNotification = false;
                        GetOrderList("onResume");
                        if (!conn.haveNetworkConnection()) {
                            cancelAlertDialog();
                        }
                    }
                } else {
                    // Every other resume reloads page one, again from the cache when an entry
                    // exists.
                    GetOrderList("onResume");
                    if (!conn.haveNetworkConnection()) {
                        cancelAlertDialog();
                    }
                }
            } else {
                // Without a user id and email no load happens and the empty screen shows.
                empty_screen_layout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void archivedSuccessfully() {
        // The selection lists are emptied and a cache-clearing reload follows so archived orders
        // disappear.
        requestSelectedId.clear();
        idsSelected.clear();
        try {// Refresh action
            if (!conn.haveNetworkConnection()) {
                cancelAlertDialog();
            }
            isRefreshCall = true;
            GetOrderList("archivedSuccessfully");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The receiver is registered only for a signed-in user; onStop unregisters under the
            // same condition, so the pair matches while the login fields are unchanged.
            if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                IntentFilter filter = new IntentFilter(AppUtility.ACTION_TYPE_REFRESH_REQUEST);
                brReceiver = new Receiver();
                getActivity().registerReceiver(brReceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                // Paired with the registration in onStart.
                getActivity().unregisterReceiver(brReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    BroadcastReceiver brReceiver;

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes any selection mode and forces a cache-clearing reload of page one.
            if (intent.getAction().contains(AppUtility.ACTION_TYPE_REFRESH_REQUEST)) {
                if (((ActionBarTabActivity) getActivity()).requestActionMode != null) {
                    ((ActionBarTabActivity) getActivity()).requestActionMode.finish();
                }
                isRefreshCall = true;
                GetOrderList("BroadcastReceiver");
            }
        }
    }

    public void notifyLeadsAdapter(boolean wasSearching) {
        try {
            // After a search, the adapter is pointed back at the full list and its newList reset
            // to a shallow clone before the redraw.
            if (wasSearching) {
                adapter.items = items;
                adapter.newList = (ArrayList<Item>) items.clone();
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    private void showNoInternetMessage() {
        // Shows the no-internet text as a snackbar in the activity's coordinator layout.
        appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection),
                ((ActionBarTabActivity) getActivity()).coordinatorLayout);
    }

    private void showTryAgainMessage() {
        // Used when a non-empty page yields no rows.
        appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.no_services_found),
                ((ActionBarTabActivity) getActivity()).coordinatorLayout);
    }

    /**
     * Hides the progress loader
     */
    private void cancelAlertDialog() {
        // Dismisses the dialog and hides the overlay; it can be called when neither is showing.
        try {
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
            progressBarLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
