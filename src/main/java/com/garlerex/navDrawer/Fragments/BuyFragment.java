/*
 * Shows the signed-in user's orders as a paged list, grouped under date headers and fetched from
 * the GetOrderList web service through the app's Volley request queue. GetOrderList starts again
 * at page 1, and loadMoreOrders appends the next page when a touch scroll reaches the bottom of
 * the list. Both first look up the page URL in the Volley cache and otherwise call LoadOrderList,
 * and every result passes through fillAdapterData, which turns the JSON rows into SectionItem and
 * EntryItemRequest entries in items. Page URLs are stored in shared preferences by page index, so
 * the same cache entries can be found while offline. A swipe, onResume, an archive or a broadcast
 * sets a refresh flag that makes GetOrderList clear the whole cache before it loads.
 */
package com.garlerex.navDrawer.Fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import android.widget.Button;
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
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.SharedPreferencesUtil;
import com.garlerex.adapter.Item;
import com.garlerex.adapter.SectionItem;
import com.garlerex.model.EmptyScreenModel;
import com.garlerex.navDrawer.Activities.ActivityOrderDetails;
import com.garlerex.navDrawer.Adapters.BuyFragmentAdapter;
import com.garlerex.sip.EntryItemRequest;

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

public class BuyFragment extends Fragment {
    RelativeLayout empty_screen_layout;
    /**
     * Label of the last section header added. It is kept across pages, so a page that continues
     * the same day adds no second header.
     */
    String current_date = "0";
    /**
     * Equals 1 until the first row of a list is grouped. GetOrderList resets it and loadMoreOrders
     * does not, so later pages continue the grouping of earlier ones.
     */
    int first_loop = 1;
    /**
     * Order id of the row that was last checked or opened, held in a static field.
     */
    public static String orderid_press = "";
    MyApplication app;
    ProgressDialog progress;
    FrameLayout progressBarLayout;
    AppUtility appUtility;
    String url;
    /**
     * 1-based page last requested. It is raised before a more-load and lowered again when that
     * load fails or finds no network.
     */
    public int pPageIndex = 1;
    public int pageSize = 10;
    boolean userScrolled = false;
    /**
     * Page count derived from totalRecords in the first row of a non-empty response. Bottom
     * scrolls load more only while pPageIndex stays at or below it.
     */
    int totalPages = 1;
    InternetConnection conn;
    Button btn_new;
    /**
     * Set by GetOrderList so that the next filled result gets a new adapter. More-loads leave it
     * false and reuse the current adapter.
     */
    boolean notifyAdapter = false;
    SwipeRefreshLayout refreshLayout;
    /**
     * Set by onResume, by archivedSuccessfully and by the broadcast receiver. While it is set and
     * the device is online, GetOrderList clears the Volley cache. LoadOrderList resets it when the
     * request returns.
     */
    private boolean isRefreshCall = false;
    public static ListView listView;
    public static String serviceName = "", repliesCount = "";
    public static String serviceIdPressed = "";
    public static List<String> sip_extensions = new ArrayList<String>();

    public BuyFragmentAdapter adapter;
    public ArrayList<EmptyScreenModel> list = new ArrayList<EmptyScreenModel>();
    ArrayList<Item> items = new ArrayList<>();
    BroadcastReceiver brReceiver;
    /**
     * Set by a swipe. It keeps GetOrderList from showing the progress dialog, so only the refresh
     * spinner and the overlay appear, and it also forces the cache to be cleared.
     */
    private boolean isSwipedToRefresh = false;
    /**
     * Length of the array most recently passed to fillAdapterData.
     */
    public static int size = 0, sizeCache = 0;
    public static List<String> idsSelected = new ArrayList<>();
    /**
     * Order ids checked in the multi-choice action mode. The list is emptied when the mode ends
     * and after an archive succeeds.
     */
    public static List<String> requestSelectedId = new ArrayList<>();
    /**
     * Non-null while the contextual action mode is open. Swipe refresh is ignored during that
     * time.
     */
    ActionMode requestActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retain set to false, the instance fields are built again together with the
        // activity. The static fields keep their values.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.buy_fragment, container, false);
        appUtility = new AppUtility();
        conn = new InternetConnection(getActivity());
        app = (MyApplication) getActivity().getApplication();
        empty_screen_layout = (RelativeLayout) v.findViewById(R.id.empty_screen_layout);
        listView = (ListView) v.findViewById(R.id.list_view);
        // The adapter wraps the same items list that fillAdapterData fills. Clearing items and
        // notifying the adapter therefore shows an empty list at once.
        adapter = new BuyFragmentAdapter(getActivity(), items);
        progress = new ProgressDialog(getActivity());
        btn_new = (Button) v.findViewById(R.id.btn_new);
        progressBarLayout = (FrameLayout) v.findViewById(R.id.progressBarLayout);
        // On Android, setOnClickListener and setOnLongClickListener mark the view clickable even
        // when the listener is null. The visible overlay therefore takes touches instead of the
        // list beneath it.
        progressBarLayout.setOnClickListener(null);
        progressBarLayout.setOnTouchListener(null);
        progressBarLayout.setOnLongClickListener(null);
        progress.setCanceledOnTouchOutside(false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        listView.setAdapter(adapter);
        // The listeners set up by aboutListView read listView, adapter, progress and conn, so all
        // four must be assigned before this call.
        aboutListView();
        refreshLayout.setColorSchemeResources(R.color.refresh_progress_3, R.color.refresh_progress_3, R.color.refresh_progress_3);
        // The activity's search menu item may not exist yet, which is why it is checked for null.
        if (((MainActivityDrawer) getActivity()).searchItem != null)
            ((MainActivityDrawer) getActivity()).searchItem.setVisible(true);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads page 1 only when the user is signed in, is not searching, has no
                // selection mode open, is online and no progress dialog is showing. Each case that
                // returns early stops the spinner, except the one where a dialog is already
                // showing.
                if (AppUtility.isUserLoggedIn()) {
                    if (!AppUtility.isUserSearching && requestActionMode == null) {
                        if (!conn.haveNetworkConnection()) {
                            refreshLayout.setRefreshing(false);
                            showNoInternetMessage();
                        } else if (!progress.isShowing()) {
                            // The overlay is shown instead of the dialog. fillAdapterData or
                            // cancelAlertDialog hides it again.
                            progressBarLayout.setVisibility(View.VISIBLE);
                            isSwipedToRefresh = true;
                            GetOrderList("OnRefreshListener");
                        }
                    } else {
                        // While a search is running or rows are selected, the swipe does nothing
                        // except stop the spinner.
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    // A signed-out user sees the empty screen, and no request is made.
                    empty_screen_layout.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        btn_new.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivityDrawer) getActivity()).changeFragment("order_map", 0);
            }
        });
        return v;
    }

    /**
     * Attaches three list listeners: bottom-of-list paging, multi-row selection for archiving, and
     * opening the order details. Everything is inside one try, so an exception while the listeners
     * are being set is only logged.
     */
    public void aboutListView() {
        try {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // No paging happens while the progress dialog is up, so a load that is still
                    // running is not requested twice.
                    if (!(progress.isShowing())) {
                        int lastItem;
                        // Only the touch-scroll state is checked. Fling and idle states never
                        // trigger a load.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                            userScrolled = true;
                            lastItem = 0;
                            // getChildAt uses indices relative to the first visible row, so this
                            // loop counts the attached child views, which are the rows on screen.
                            // Example: the first visible position is 3, 7 rows are on screen and
                            // getCount is 10, so 3 + 7 = 10 and the bottom has been reached.
                            // Section headers are included in getCount.
                            for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
                                if (listView.getChildAt(i) != null) {
                                    lastItem++;
                                }
                            }
                            if (userScrolled && (listView.getFirstVisiblePosition() + lastItem == listView.getCount())) {
                                userScrolled = false;
                                // The index is raised before the comparison. A failed or offline
                                // load in LoadOrderList lowers it again.
                                pPageIndex += 1;
                                if (pPageIndex <= totalPages) {
                                    loadMoreOrders();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

            });

            // In modal multi-choice mode, a long press starts the contextual action mode, and
            // later taps toggle rows on and off.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    try {
                        Item li = adapter.items.get(position);
                        // Section header rows change neither requestSelectedId nor the adapter's
                        // selection.
                        if (!li.isSection()) {

                            if (MainActivityDrawer.isTablet)
                                mode.setTitle(Html.fromHtml("<b>" + listView.getCheckedItemCount() + " Selected</b>"));
                            else
                                mode.setTitle(listView.getCheckedItemCount() + " Selected");

                            EntryItemRequest ld = (EntryItemRequest) li;
                            orderid_press = ld.orderId;

                            // remove(Object) drops one matching id, so an id that was added twice
                            // needs two unchecks before it is gone.
                            if (checked)
                                requestSelectedId.add(orderid_press);
                            else
                                requestSelectedId.remove(orderid_press);
                            adapter.toggleSelection(position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean result = false;
                    // The archive call is made only when at least one order id is selected. The
                    // mode is then closed, and onDestroyActionMode empties the selection.
                    if (item.getItemId() == R.id.delete) {
                        if (requestSelectedId.size() > 0)
                            ((MainActivityDrawer) getActivity()).callRequestArchive();
                        mode.finish(); // Action picked, so close the contextual menu
                        result = true;
                    }
                    return result;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.menu_main, menu);
                    if (MainActivityDrawer.isTablet)
                        menu.findItem(R.id.delete).setIcon(R.drawable.zz_archive_delete_still_tab);
                    // Storing the mode blocks swipe refresh until onDestroyActionMode sets it back
                    // to null.
                    requestActionMode = mode;
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    requestActionMode = null;
                    // The fragment's id list and the adapter's selected ids are cleared together,
                    // so that no rows stay highlighted after the mode ends.
                    if (requestSelectedId.size() > 0) {
                        requestSelectedId.clear();
                        adapter.mSelectedItemsIds.clear();
                    }
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework that the menu was not changed after it
                    // was created.
                    return false;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    try {
                        // Opening a row requires a network connection. Without one, a snackbar is
                        // shown and nothing opens.
                        if (conn.haveNetworkConnection()) {
                            if (position >= 0) {
                                Item li = adapter.items.get(position);
                                if (!li.isSection()) {

                                    EntryItemRequest ld = (EntryItemRequest) li;
                                    // repliesCount must be an integer string. Any other value
                                    // throws NumberFormatException into the catch below. Rows with
                                    // zero replies do not open.
                                    int s = Integer.parseInt(ld.repliesCount);
                                    if (s > 0) {
                                        // The chosen order id, service name, service id and reply
                                        // count go into static fields before the details activity
                                        // is started.
                                        orderid_press = ld.orderId;
                                        AppUtility.orderIDClickedCurrentReq = ld.orderId;
                                        serviceName = ld.serviceName;
                                        serviceIdPressed = ld.serviceId;
                                        repliesCount = ld.repliesCount;
                                        Intent loginIntent = new Intent(getActivity(), ActivityOrderDetails.class);
                                        startActivity(loginIntent);
                                        // Passing 0 and 0 turns off the enter and exit transition
                                        // animations.
                                        getActivity().overridePendingTransition(0, 0);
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
     * Rebuilds the list from page 1. It cancels pending requests, clears the rows, resets paging
     * and the new-adapter flag, and chooses the URL. It then fills from the cache or requests from
     * the server. calledFrom is not used.
     */
    public void GetOrderList(String calledFrom) {
        try {
            // Volley does not deliver responses for requests it cancels. Cancelling every request
            // tagged with this fragment (see LoadOrderList) keeps an older page from being
            // appended to the rebuilt list.
            app.getRequestQueue().cancelAll(this);
            first_loop = 1;
            items.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            this.pPageIndex = 1;
            this.pageSize = 10;
            this.notifyAdapter = true;
            if (conn.haveNetworkConnection()) {
                // %pIndex% and %pSize% are fixed at 1 and 10, matching the reset above.
                this.url = AppUtility.webServiceUrl + "/api/UserOrder/GetOrderList?pUserId=%userID%&pPageIndex=%pIndex%&pPageSize=%pSize%"
                        .replace("%userID%", AppUtility.userid)
                        .replace("%pIndex%", "1").replace("%pSize%", "10");
                // "url_request_cache1" is the same key that loadMoreOrders builds for page 1, so
                // both methods read the same stored URL while offline.
                SharedPreferencesUtil.savePreferences(getActivity(), "url_request_cache1", url);
            }
            if (!conn.haveNetworkConnection()) {
                // Offline, the page-1 URL stored during the last online load is used only to find
                // cached data.
                url = SharedPreferencesUtil.readPreferences(getActivity(), "url_request_cache1", null);
            }
            // Any refresh request while online empties the whole request cache. The lookup below
            // then misses, and fresh data is fetched.
            if ((isRefreshCall || AppUtility.IS_REFRESH_REQUEST || isSwipedToRefresh) && conn.haveNetworkConnection()) {
                app.getRequestQueue().getCache().clear();
                AppUtility.IS_REFRESH_REQUEST = false;
            }
            Cache cache = app.getRequestQueue().getCache();
            // Volley caches a GET request under its URL. A hit therefore needs the same user id,
            // page and page size.
            Cache.Entry entry = cache.get(this.url);
            if (entry != null) {
                try {
                    // The cached bytes are decoded as UTF-8 and parsed exactly like a network
                    // response, however old they are. An entry that does not parse is only logged.
                    String data = new String(entry.data, "UTF-8");
                    JSONArray ja = new JSONArray(data);
                    fillAdapterData(ja);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                if (conn.haveNetworkConnection()) {
                    try {
                        if (progress != null) {
                            // A swiped refresh already has its spinner and overlay, so the dialog
                            // is shown only for the other callers.
                            if (!isSwipedToRefresh) {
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
                // LoadOrderList also covers the offline case on a cache miss, where it only shows
                // the no-internet message.
                LoadOrderList(this.url);
            }
        } catch (Exception e) {
            // cancelAlertDialog hides both the dialog and the overlay, so a failure here does not
            // leave the screen blocked.
            cancelAlertDialog();
            e.printStackTrace();
        }

    }

    /**
     * Follows the same cache-then-network flow as GetOrderList for page pPageIndex, but it neither
     * resets state nor clears the cache, so the results are appended to items. Example: pPageIndex
     * 2 with pageSize 10 builds a URL ending in pPageIndex=2&pPageSize=10 and stores it under
     * "url_request_cache2".
     */
    public void loadMoreOrders() {
        try {
            if (conn.haveNetworkConnection()) {
                this.url = AppUtility.webServiceUrl + "/api/UserOrder/GetOrderList?pUserId=%userID%&pPageIndex=%pIndex%&pPageSize=%pSize%"
                        .replace("%userID%", AppUtility.userid)
                        .replace("%pIndex%", "" + pPageIndex).replace("%pSize%", "" + pageSize);
                SharedPreferencesUtil.savePreferences(getActivity(), "url_request_cache" + pPageIndex, url);
            }
            if (!conn.haveNetworkConnection()) {
                // Offline, the URL stored for this page index is used to look up its cached data.
                url = SharedPreferencesUtil.readPreferences(getActivity(), "url_request_cache" + pPageIndex, null);
            }
            Cache cache = app.getRequestQueue().getCache();
            Cache.Entry entry = cache.get(this.url);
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
                        if (progress != null) {
                            // Unlike GetOrderList, this shows the dialog without checking
                            // isSwipedToRefresh.
                            if (!progress.isShowing()) {
                                progress.setMessage("Please wait...");
                                progress.show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LoadOrderList(this.url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends an authenticated JSON-array GET for one page. A success goes to fillAdapterData, and
     * both outcomes reset the refresh flags and stop the swipe spinner.
     */
    private void LoadOrderList(String url) {
        try {
            if (conn.haveNetworkConnection()) {
                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // On a refresh, the rows are cleared before the new page is added.
                                if (isRefreshCall) {
                                    items.clear();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                                fillAdapterData(response);
                                // Both refresh flags are cleared here, so later loads use the
                                // cache again.
                                isRefreshCall = false;
                                isSwipedToRefresh = false;
                                refreshLayout.setRefreshing(false);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cancelAlertDialog();
                        error.printStackTrace();
                        // A failed more-load lowers the page index, so the next bottom scroll asks
                        // for the same page again. Page 1 never goes below 1.
                        if (pPageIndex > 1)
                            pPageIndex -= 1;
                        isRefreshCall = false;
                        isSwipedToRefresh = false;
                        refreshLayout.setRefreshing(false);
                        // Only server errors and timeouts show a message. Other Volley errors are
                        // only logged.
                        if (error instanceof ServerError) {
                            appUtility.showAlertSnackBar(getActivity(), "Connection error", ((MainActivityDrawer) getActivity()).coordinatorLayout);
                        }
                        if (error instanceof TimeoutError) {
                            appUtility.showAlertSnackBar(getActivity(), "Connection timed out", ((MainActivityDrawer) getActivity()).coordinatorLayout);
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // The session token goes in the Auth-Token header of every page request.
                        params.put("Auth-Token", AppUtility.token_cell);
                        return params;
                    }
                };

                // Each attempt waits up to AppUtility.socketTimeout, one retry is allowed, and
                // Volley's default backoff multiplier is used.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout,
                        1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                req.setRetryPolicy(policy);
                // The tag links this request to the cancelAll call in GetOrderList.
                req.setTag(this);
                app.getRequestQueue().add(req);
            } else {
                // Without a network connection, a more-load gives back its page increment so the
                // page can be requested again.
                if (pPageIndex > 1)
                    pPageIndex -= 1;
                showNoInternetMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one page of order JSON into list rows. It sets totalPages from the first object, adds
     * a date header whenever the local order date changes, and flags rows whose id is in either
     * notification list. The adapter is then replaced or refreshed, and the loading views are
     * hidden.
     */
    private void fillAdapterData(JSONArray jaOriginal) {
        if (!jaOriginal.equals("null")) {
            sizeCache = jaOriginal.length();
            try {
                // A zero-length first page empties items; an empty later page leaves the rows
                // already shown.
                if (sizeCache == 0 && pPageIndex > 1) {
                    cancelAlertDialog();
                } else if (sizeCache == 0) {
                    listView.setVisibility(View.GONE);
                    empty_screen_layout.setVisibility(View.VISIBLE);
                    items.clear();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    cancelAlertDialog();
                    progressBarLayout.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                } else {
                    // A non-empty page always hides the empty screen, and the list itself is shown
                    // row by row below.
                    empty_screen_layout.setVisibility(View.GONE);
                    SimpleDateFormat vSDF = new SimpleDateFormat(
                            "MM/dd/yyyy");
                    String totalRecords = "";
                    // totalRecords is read from the first object only and divided as a double.
                    // Example: 23 records / 10 gives "2.3".
                    totalRecords = String.valueOf((jaOriginal.getJSONObject(0).getDouble("totalRecords") / pageSize));
                    // Round the page count up when there is a fractional part
                    if (!totalRecords.equals("")) {
                        if (totalRecords.contains(".")) {
                            // The fraction is compared as a decimal string. "2.3" keeps ".3",
                            // which is at least .1, so totalPages becomes 3. "2.0" keeps ".0", so
                            // totalPages stays 2.
                            if (Double.parseDouble(totalRecords.substring(totalRecords.indexOf('.'))) >= .1)
                                totalPages = Integer.parseInt(totalRecords.substring(0, totalRecords.indexOf('.'))) + 1;
                            else
                                totalPages = Integer.parseInt(totalRecords.substring(0, totalRecords.indexOf('.')));
                        } else
                            totalPages = Integer.parseInt(totalRecords);
                    } else {
                        totalPages = 0;
                    }
                    // A JSONException or ParseException skips only the current row. Rows before
                    // and after it are still added.
                    for (int j = 0; j < jaOriginal.length(); j++) {
                        try {
                            JSONObject jObject = jaOriginal.getJSONObject(j);
                            listView.setVisibility(View.VISIBLE);
                            // The first six and the last two characters of orderDate are removed,
                            // and the rest must parse as a long. That timestamp feeds both the
                            // local date and the time-of-day text.
                            String pUTCDate = jObject.getString("orderDate").substring(6,
                                    jObject.getString("orderDate").length() - 2);
                            String strDate = app.GetLocalDate(Long.parseLong(pUTCDate));
                            // The first ten characters of GetLocalDate's result must follow the
                            // MM/dd/yyyy pattern, because vSDF parses them.
                            String pOrderDate = strDate.substring(0, 10);

                            String dateConvertedd = AppUtility.convertTimeToHoursAndMinutes(Long.valueOf(pUTCDate));
                            String notificationID = "";
                            Date pdate = (Date) vSDF.parse(pOrderDate);
                            String stringMonth = (String) DateFormat.format("MMM", pdate);
                            String year = (String) DateFormat.format("yyyy", pdate);
                            String day = (String) DateFormat.format("dd", pdate);
                            // The label is month abbreviation, two-digit day, comma and four-digit
                            // year. It is both the header text and the key compared with
                            // current_date.
                            pOrderDate = stringMonth + " " + day + ", " + year;

                            // An order id found in notificationRequest or in
                            // notificationVoiceRequest marks the row "hasNotification". All other
                            // rows get "noNotification".
                            for (int noti = 0; noti < AppUtility.notificationRequest.size(); noti++) {
                                if (AppUtility.notificationRequest != null && AppUtility.notificationRequest.get(noti) != null)
                                    if (AppUtility.notificationRequest.get(noti).equals(jObject.getString("orderID")))
                                        notificationID = jObject.getString("orderID");
                            }
                            for (int noti = 0; noti < AppUtility.notificationVoiceRequest.size(); noti++) {
                                if (AppUtility.notificationVoiceRequest != null && AppUtility.notificationVoiceRequest.get(noti) != null)
                                    if (AppUtility.notificationVoiceRequest.get(noti).equals(jObject.getString("orderID")))
                                        notificationID = jObject.getString("orderID");
                            }
                            // Example: three rows dated A, A, B produce header A, row 1, row 2,
                            // header B, row 3. The first row of a list always gets a header.
                            if (first_loop == 1) {

                                current_date = pOrderDate;

                                items.add(new SectionItem(current_date));

                                if (notificationID.equals(""))
                                    items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount")
                                            .toString(), jObject.getString("categoryName"), "noNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));
                                else
                                    items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount")
                                            .toString(), jObject.getString("categoryName"), "hasNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));

                                first_loop++;
                            } else if (current_date.equals(pOrderDate)) {

                                current_date = pOrderDate;
                                if (notificationID.equals(""))
                                    items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount")
                                            .toString(), jObject.getString("categoryName"), "noNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));
                                else
                                    items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount")
                                            .toString(), jObject.getString("categoryName"), "hasNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));

                            } else {

                                // A date that differs from the previous row starts a new header. A
                                // day that appears again later in the list gets a second header.
                                current_date = pOrderDate;
                                items.add(new SectionItem(current_date));

                                if (notificationID.equals(""))
                                    items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount")
                                            .toString(), jObject.getString("categoryName"), "noNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));
                                else
                                    items.add(new EntryItemRequest(dateConvertedd, jObject.getString("serviceName"), jObject.getString("repliesCount")
                                            .toString(), jObject.getString("categoryName"), "hasNotification", jObject.getString("orderID"), jObject.getString("serviceId"), jObject.getString("orderStatusTypeID")));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (items.size() > 0) {
                            // After GetOrderList, a new adapter is built over items and set on the
                            // list, which also drops the old adapter's selection state.
                            if (notifyAdapter) {
                                adapter = new BuyFragmentAdapter(getActivity(), items);
                                listView.setAdapter(adapter);
                                listView.requestLayout();
                                adapter.notifyDataSetChanged();
                                notifyAdapter = false;
                            } else {
                                // On a more-load, the current adapter gets items back, together
                                // with a shallow copy in newList, before it is notified.
                                adapter.items = items;
                                adapter.newList = (ArrayList) items.clone();
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // This is reached when every row on the page failed to parse.
                            empty_screen_layout.setVisibility(View.VISIBLE);
                            showTryAgainMessage();
                        }
                    } catch (Exception e) {
                    }

                    cancelAlertDialog();
                    progressBarLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any other failure, such as a missing totalRecords, only hides the loading views.
                // The adapter is not notified of rows already added.
                cancelAlertDialog();
                progressBarLayout.setVisibility(View.GONE);
            }
        } else {
            cancelAlertDialog();
            progressBarLayout.setVisibility(View.GONE);
            showTryAgainMessage();
        }
    }

    /**
     * Decides whether returning to this screen reloads the list. Coming back from the request
     * details reloads only if a message was read, which forces a refresh, or if a notification was
     * shown. Any other resume reloads page 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (AppUtility.isUserLoggedIn()) {
                if (AppUtility.isRecoredActivity_SuccessHistory) {
                    AppUtility.isRecoredActivity_SuccessHistory = false;
                    // This only sets the flag. The reload in the branches below then clears the
                    // cache.
                    isRefreshCall = true;
                }
                if (AppUtility.backFromReqDetail) {
                    AppUtility.backFromReqDetail = false;
                    if (AppUtility.isReqMessageReaded) {
                        AppUtility.isReqMessageReaded = false;
                        isRefreshCall = true;
                        GetOrderList("onResume");
                    } else if (AppUtility.wasNotification) {
                        AppUtility.wasNotification = false;
                        GetOrderList("onResume");
                        // Offline, GetOrderList may have shown nothing to hide, so the dialog and
                        // overlay are dismissed explicitly.
                        if (!conn.haveNetworkConnection())
                            cancelAlertDialog();
                    }
                } else {
                    GetOrderList("onResume");
                    if (!conn.haveNetworkConnection())
                        cancelAlertDialog();
                }
            } else {
                empty_screen_layout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after orders are archived. It clears both selection lists and reloads page 1 with the
     * cache cleared.
     */
    public void archivedSuccessfully() {
        requestSelectedId.clear();
        idsSelected.clear();
        try {
            if (!conn.haveNetworkConnection())
                cancelAlertDialog();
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
            if (AppUtility.isUserLoggedIn()) {
                // The receiver is registered only for signed-in users. onStop unregisters it only
                // when brReceiver is non-null.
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
            // Unregistration depends on whether onStart registered a receiver.
            if (brReceiver != null) {
                getActivity().unregisterReceiver(brReceiver);
                brReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a search has ended, the adapter gets the fragment's items back, together with a new
     * copy in newList. In every case the adapter is then notified, and any exception is ignored.
     */
    public void notifyLeadsAdapter(boolean wasSearching) {
        try {
            if (wasSearching) {
                adapter.items = items;
                adapter.newList = (ArrayList) items.clone();
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    private void showNoInternetMessage() {
        appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection),
                ((MainActivityDrawer) getActivity()).coordinatorLayout);
    }

    private void showTryAgainMessage() {
        appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.no_services_found),
                ((MainActivityDrawer) getActivity()).coordinatorLayout);
    }

    /**
     * Reloads page 1 with the cache cleared when the refresh broadcast arrives. It is active only
     * between onStart and onStop.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // contains is used, so an action string that includes the refresh action also triggers
            // a reload.
            if (arg1.getAction().contains(AppUtility.ACTION_TYPE_REFRESH_REQUEST)) {
                isRefreshCall = true;
                GetOrderList("BroadcastReceiver");
            }
        }
    }

    /**
     * Dismisses the progress dialog if it is showing and always hides the overlay. Exceptions are
     * logged.
     */
    private void cancelAlertDialog() {
        try {
            if (progress != null) {
                if (progress.isShowing())
                    progress.dismiss();
            }
            progressBarLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
