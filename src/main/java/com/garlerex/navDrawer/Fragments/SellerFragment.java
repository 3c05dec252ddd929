/*
 * Shows a seller's leads as a list grouped by day, loaded page by page from the GetLeadsByPage web
 * service through the app's Volley queue, whose cache also serves the list offline. GetLeads
 * restarts at page 1, and scrolling to the end calls onScrollGetLeads for the next page. Both look
 * up the Volley cache entry for the page URL first and otherwise call LoadLeads, and every array,
 * cached or fetched, goes through fillAdapterData, which sets totalPages, inserts a date header
 * when the day changes and refreshes the adapter. Swipe-to-refresh, onResume, page visibility,
 * archiving and a refresh broadcast all end in GetLeads, with isRefreshCall or isSwipedToRefresh
 * set so the cache is cleared and fresh data fetched. A long press opens a multi-select action
 * mode that collects order ids for archiving, and a tap opens the conversation screen for that
 * lead.
 */
package com.garlerex.navDrawer.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.garlerex.navDrawer.Activities.ActivitySharePromo;
import com.garlerex.navDrawer.Activities.ActivityTerms;
import com.garlerex.navDrawer.Activities.ActivityUserConversation;
import com.garlerex.navDrawer.Activities.ActivityWelcome;
import com.garlerex.navDrawer.Adapters.SellFragmentAdapter;
import com.garlerex.sip.EntryItemLeads;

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

public class SellerFragment extends Fragment {

    /**
     * Static, so the list view, context, pressed order id, last response size and selected ids are
     * shared by every instance of this fragment and survive a rebuilt view; onCreateView reassigns
     * listView and mContext each time it runs.
     */
    public static ListView listView;
    public static Context mContext;
    public static String orderid_press;
    public static int sizeCache = 0;
    /**
     * Order ids of the rows checked in the action mode, added and removed as rows are toggled and
     * emptied when the mode ends.
     */
    public static List<String> leadSelectedId = new ArrayList<>();
    public SellFragmentAdapter adapter;
    MyApplication app;
    AppUtility appUtility;
    BroadcastReceiver broadcastRceiver;
    Button btn_upgrade_invite;
    InternetConnection conn;
    RelativeLayout empty_screen_layout;
    ImageView jobsEmptyScreen;
    TextView jobs_empty_lead_text;
    ActionMode leadsActionMode;
    ProgressBar progressBar;
    FrameLayout progressBarLayout;
    SwipeRefreshLayout refreshLayout;
    CountDownTimer timer2;
    TextView tv_jobs_empty_description;
    TextView tv_jobs_empty_header;
    String url;
    /**
     * Formatted day of the last row added; each new row is compared with it so a section header is
     * only inserted when the day changes.
     */
    String current_date = "0";
    ArrayList<Item> items = new ArrayList<>();
    JSONArray jArray = new JSONArray();
    /**
     * Holds 1 until the first row of a fresh load is added, then 2. GetLeads resets it but
     * onScrollGetLeads does not, so an appended page continues the grouping from the last day
     * already shown.
     */
    int first_loop = 1;
    /**
     * Page requested from the server; GetLeads resets it to 1 and each scroll to the end of the
     * list increments it.
     */
    public int pPageIndex = 1;
    public int pageSize = 10;
    boolean userScrolled = false;
    /**
     * Set by onResume, archiving and the refresh broadcast. It makes GetLeads clear the Volley
     * cache and onResponse clear items, and both the success and error listeners reset it.
     */
    private boolean isRefreshCall = false;
    /**
     * Computed from totalRecords in fillAdapterData; the scroll listener only loads a page whose
     * index is at most this value.
     */
    int totalPages = 1;
    /**
     * Set by GetLeads so the next fillAdapterData builds and attaches a new adapter instead of
     * updating the current one.
     */
    boolean notifyAdapter = false;
    /**
     * Pending 4-second delay started by the refresh broadcast, or null when no delayed reload is
     * waiting.
     */
    CountDownTimer timer = null;
    /**
     * True during a pull-to-refresh; it keeps the centre spinner hidden and forces a cache clear
     * in GetLeads.
     */
    private boolean isSwipedToRefresh = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so a configuration change rebuilds the fragment and onResume loads the
        // leads again.
        setRetainInstance(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.seller_fragment, container, false);

        mContext = getActivity();
        // Binds the views and creates the adapter; the listeners set below use refreshLayout and
        // btn_upgrade_invite, so this has to run first.
        iniTializeUI(view);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (AppUtility.isUserLoggedIn()) {
                    // A pull is ignored while a search is active or the action mode is open, since
                    // GetLeads clears items and would drop the rows being filtered or selected.
                    if (!AppUtility.isUserSearching && leadsActionMode == null) {
                        progressBarLayout.setVisibility(View.VISIBLE);
                        // The overlay is shown without its spinner because the SwipeRefreshLayout
                        // already shows its own indicator during a pull.
                        progressBar.setVisibility(View.GONE);

                        isSwipedToRefresh = true;
                        // Cancels a pending timer2 so the one-second finish of an earlier load
                        // cannot stop the new refresh indicator early.
                        cancelLoadingTimer();
                        GetLeads();
                    } else {
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    // A logged-out user gets the sign-in empty state, and the pull indicator is
                    // stopped at once because no load runs.
                    jobs_empty_lead_text.setVisibility(View.INVISIBLE);
                    empty_screen_layout.setVisibility(View.VISIBLE);
                    jobsEmptyScreen.setImageResource(R.drawable.img_jobs_non_business);
                    tv_jobs_empty_header.setText("Tip: Open a new sales channel");
                    tv_jobs_empty_description.setText("Tap to accept voice orders, get ratings and climb the charts as a Top Brand.");
                    btn_upgrade_invite.setText("Sign In or Create Account");
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        btn_upgrade_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                // Logged-in users with "true" in isProfissional go to the promotion screen, other
                // logged-in users go to the terms screen with isGopro cleared, and logged-out
                // users go to the welcome screen.
                if (AppUtility.isUserLoggedIn()) {
                    if (AppUtility.isProfissional.contains("true")) {
                        mIntent = new Intent(getActivity(), ActivitySharePromo.class);
                        getActivity().startActivity(mIntent);
                    } else {
                        AppUtility.isGopro = false;
                        mIntent = new Intent(getActivity(), ActivityTerms.class);
                        getActivity().startActivity(mIntent);
                    }
                } else {
                    mIntent = new Intent(getActivity(), ActivityWelcome.class);
                    getActivity().startActivity(mIntent);
                }
            }
        });
        // Scroll paging, multi-select and row taps all need listView and adapter, which
        // iniTializeUI has already set.
        registerListviewListenrs();
        AppUtility.sendAnalytics(getActivity().getApplication(), "Category : Activity", "Action : onCreate", "Label : MyLeadsActivity, ActionBarActivity, onCreate");

        return view;
    }

    private void iniTializeUI(View view) {
        appUtility = new AppUtility();
        conn = new InternetConnection(getActivity());
        app = (MyApplication) getActivity().getApplication();
        // The adapter wraps the items list itself, so clearing or filling items changes what it
        // shows once notifyDataSetChanged runs.
        adapter = new SellFragmentAdapter(getActivity(), items);
        listView = (ListView) view.findViewById(R.id.list_view);
        jobs_empty_lead_text = (TextView) view.findViewById(R.id.empty_lead_screen_text);

        empty_screen_layout = (RelativeLayout) view.findViewById(R.id.empty_screen_layout);
        jobsEmptyScreen = (ImageView) view.findViewById(R.id.image_empty_jobs);
        btn_upgrade_invite = (Button) view.findViewById(R.id.btn_upgrade_invite);
        tv_jobs_empty_header = (TextView) view.findViewById(R.id.tv_jobs_empty_header);
        tv_jobs_empty_description = (TextView) view.findViewById(R.id.tv_jobs_empty_description);

        progressBarLayout = (FrameLayout) view.findViewById(R.id.progressBarLayout);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

        // Shows the host's search menu item if it already exists; the cast requires the host
        // activity to be MainActivityDrawer.
        if (((MainActivityDrawer)getActivity()).searchItem != null) {
            ((MainActivityDrawer) getActivity()).searchItem.setVisible(true);
        }

        // Setting a click or long-click listener makes a view clickable even when the listener is
        // null, so the visible overlay swallows touches meant for the list beneath it.
        progressBarLayout.setOnClickListener(null);
        progressBarLayout.setOnTouchListener(null);
        progressBarLayout.setOnLongClickListener(null);

        listView.setAdapter(adapter);
        refreshLayout.setColorSchemeResources(R.color.refresh_progress_3, R.color.refresh_progress_3, R.color.refresh_progress_3);
    }

    public void registerListviewListenrs() {

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging is checked only when a touch scroll starts, not on flings or on every
                // onScroll call, so an end reached by a fling loads the next page on the following
                // touch.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                    int count = 0;
                    // Counts the child views attached to the list; getChildAt takes a child index,
                    // so indexes past the last child return null and are not counted.
                    for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
                        if (listView.getChildAt(i) != null) {
                            count++;
                        }
                    }
                    // Load the next page once the end of the list is visible
                    if (userScrolled) {
                        // With 15 rows in the adapter and rows 10 to 14 on screen, 10 plus 5
                        // equals 15, so page pPageIndex + 1 is requested.
                        if (listView.getFirstVisiblePosition() + count == listView.getCount()) {
                            userScrolled = false;
                            // The index is raised before the totalPages check, and the new value
                            // selects the page URL and its preferences key in onScrollGetLeads.
                            pPageIndex++;
                            if (pPageIndex <= totalPages) {
                                // Stops an earlier load's timer2 so it cannot hide the overlay
                                // while this page is loading.
                                cancelLoadingTimer();
                                onScrollGetLeads();
                            }
                        }
                    }
                }
            }
        });
        // Modal multiple choice starts the action mode on a long press and routes every check
        // change to the listener below.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                try {
                    MainActivityDrawer oParent = ((MainActivityDrawer) getActivity());

                    // Tablets get a bold title built from HTML; both forms count every checked
                    // position, including section headers.
                    if (MainActivityDrawer.isTablet)
                        mode.setTitle(Html.fromHtml("<b>" + listView.getCheckedItemCount() + " Selected</b>"));
                    else
                        mode.setTitle(listView.getCheckedItemCount() + " Selected");

                    // Positions index adapter.items, which mixes SectionItem headers with
                    // EntryItemLeads rows; only rows are cast and add their order id.
                    Item li = adapter.items.get(position);
                    if (!li.isSection()) {
                        EntryItemLeads ld = (EntryItemLeads) li;
                        orderid_press = ld.orderId;
                        // Checking adds the order id and unchecking removes one matching entry,
                        // keeping leadSelectedId in step with the adapter's own selection.
                        if (checked == true)
                            leadSelectedId.add(orderid_press);
                        else
                            leadSelectedId.remove(orderid_press);
                        // The adapter tracks selection separately in mSelectedItemsIds, which
                        // onDestroyActionMode clears together with leadSelectedId.
                        adapter.toggleSelection(position);

                    }

                } catch (Exception e) {
                    // Any failure, such as a host that is not MainActivityDrawer, is only logged
                    // and the check change is left unrecorded.
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean isActionHandled = false;
                // Only the delete item is handled; any other item returns false so the system can
                // handle it.
                if (item.getItemId() == R.id.delete) {
                    // The archive call comes before mode.finish, since finishing runs
                    // onDestroyActionMode, which empties leadSelectedId.
                    if (leadSelectedId.size() > 0) {
                        ((MainActivityDrawer) getActivity()).callOpportunityArchive();
                    }
                    mode.finish();
                    isActionHandled = true;
                }

                return isActionHandled;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflates menu_main into the action bar of the mode; on tablets the delete item
                // gets a different icon.
                mode.getMenuInflater().inflate(R.menu.menu_main, menu);

                MainActivityDrawer oParent = ((MainActivityDrawer) getActivity());
                if (MainActivityDrawer.isTablet) {
                    menu.findItem(R.id.delete).setIcon(R.drawable.zz_archive_delete_still_tab);
                }
                // Kept so a pull-to-refresh is refused while the mode is open.
                leadsActionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                leadsActionMode = null;
                // Both selection lists are emptied together so the next action mode starts with
                // nothing checked.
                if (leadSelectedId.size() > 0) {
                    leadSelectedId.clear();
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
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Taps do nothing but show the no-internet snackbar when offline, since the
                    // conversation screen is reached only with a connection.
                    if (conn.haveNetworkConnection()) {
                        if (position >= 0) {
                            Intent loginIntent = new Intent(getActivity(), ActivityUserConversation.class);
                            // Section headers are ignored; a lead row passes its order, customer,
                            // service and category fields to ActivityUserConversation.
                            Item li = adapter.items.get(position);
                            if (!li.isSection()) {
                                EntryItemLeads ld = (EntryItemLeads) li;
                                loginIntent.putExtra("MyExtensio", ld.sipUserName);
                                loginIntent.putExtra("Caller_Name", ld.customerName);
                                loginIntent.putExtra("CalleeId", ld.customerId);
                                AppUtility.orderIDClickedCurrent = ld.orderId;
                                loginIntent.putExtra("myOrder", ld.orderId);
                                loginIntent.putExtra("IsMyLead", true);
                                loginIntent.putExtra("Navigation", "Leads");
                                loginIntent.putExtra("CategoryId", ld.categoryId);
                                // Removing the order id from both notification lists means the
                                // next fillAdapterData marks this row "noNotification".
                                AppUtility.notificationLead.remove(ld.orderId);
                                AppUtility.notificationVoiceLead.remove(ld.orderId);
                                loginIntent.putExtra("Status", ld.orderStatus);
                                loginIntent.putExtra("ServiceName", ld.serviceName);
                                loginIntent.putExtra("ServiceId", ld.serviceId);
                                // An unread lead sets isMessageReaded, which makes onResume force
                                // a cache-clearing reload when the user comes back.
                                if (ld.isReaded.compareTo("true") != 0) {
                                    AppUtility.isMessageReaded = true;
                                }
                                startActivity(loginIntent);
                                // Zero resource ids turn off the transition animation for the new
                                // screen.
                                getActivity().overridePendingTransition(0, 0);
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

    }

    /**
     * Reloads from page 1: clears the list, picks the URL online or from preferences offline,
     * clears the cache when a refresh was forced, then shows the cached page or requests it.
     */
    public void GetLeads() {
        try {
            // LoadLeads tags requests with this fragment, so pending page requests are dropped and
            // cannot append to the list being rebuilt.
            app.getRequestQueue().cancelAll(this);
            first_loop = 1;
            // Clearing items and notifying at once empties the visible list before new data
            // arrives.
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            //For scroll pageIndex
            pPageIndex = 1;
            pageSize = 10;
            // Makes fillAdapterData attach a new adapter for this load.
            notifyAdapter = true;


            if (conn.haveNetworkConnection()) {
                // The replace calls act on the path literal before it is joined to webServiceUrl.
                // The URL is saved under "url_leads_cache1" so an offline call can find the same
                // cache key later.
                url = (AppUtility.webServiceUrl + "/api/MyLeads/GetLeadsByPage?pSupplierId=%userID%&pPageIndex=%pIndex%&pPageSize=%pSize%".replace("%userID%", AppUtility.userid).replace("%pIndex%", "1").replace("%pSize%", "10"));
                SharedPreferencesUtil.savePreferences(getActivity(), "url_leads_cache1", url);
            } else {
                // Offline, the last saved page-1 URL is reused; if none was ever saved this yields
                // the null default.
                url = SharedPreferencesUtil.readPreferences(getActivity(), "url_leads_cache1", null);
            }

            // Any refresh trigger while online clears the whole Volley cache, not just these lead
            // URLs, so other cached responses are dropped too. The flags that forced the refresh
            // are reset here.
            if ((isRefreshCall || AppUtility.IS_REFRESH_OPPORTUNITY || isSwipedToRefresh) && conn.haveNetworkConnection()) {
                app.getRequestQueue().getCache().clear();
                AppUtility.IS_REFRESH_OPPORTUNITY = false;
                AppUtility.isMessageReaded = false;
                AppUtility.isReportedSpam = false;
            }

            // The cache key is the same URL string that LoadLeads requests, so a stored page-1
            // response is shown without a network call, online or offline.
            Cache cache = app.getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            if (entry != null) {
                try {
                    // The cached body is decoded as UTF-8 and parsed as the same array a live
                    // response would give; any failure is only logged.
                    String data = new String(entry.data, "UTF-8");
                    JSONArray ja = new JSONArray(data);
                    fillAdapterData(ja);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (conn.haveNetworkConnection()) {
                    // The centre spinner is skipped during a pull, where the refresh indicator
                    // already shows progress.
                    if (!isSwipedToRefresh) {
                        try {
                            progressBarLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    LoadLeads(url);
                } else {
                    // Offline with nothing cached: the overlay, swipe state and pull indicator are
                    // reset and a snackbar shown.
                    cancelAlertDialog();
                    isSwipedToRefresh = false;
                    refreshLayout.setRefreshing(false);
                    showNoInternetMessage();
                }
            }
        } catch (Exception e) {
            cancelAlertDialog();
            e.printStackTrace();
        }
    }

    /**
     * Loads pPageIndex with pageSize rows and appends it, using the cached response for that URL
     * when one exists; unlike GetLeads it neither clears items nor clears the cache.
     */
    private void onScrollGetLeads() {
        try {
            if (conn.haveNetworkConnection()) {
                url = (AppUtility.webServiceUrl + "/api/MyLeads/GetLeadsByPage?pSupplierId=%userID%&pPageIndex=%pIndex%&pPageSize=%pSize%".replace("%userID%", AppUtility.userid).replace("%pIndex%", "" + pPageIndex).replace("%pSize%", "" + pageSize));
                // Each page URL is stored under its own key, and page 1 shares "url_leads_cache1"
                // with GetLeads.
                SharedPreferencesUtil.savePreferences(getActivity(), "url_leads_cache" + pPageIndex, url);
            }

            if (!conn.haveNetworkConnection()) {
                // Offline, the URL saved when this page was last loaded online is reused for the
                // cache lookup.
                url = SharedPreferencesUtil.readPreferences(getActivity(), "url_leads_cache" + pPageIndex, null);
            }

            Cache cache = app.getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);
            if (entry != null) {
                try {
                    String data = new String(entry.data, "UTF-8");
                    JSONArray ja = new JSONArray(data);
                    fillAdapterData(ja);

                } catch (Exception e) {
                    cancelAlertDialog();
                    e.printStackTrace();
                }
            } else {

                if (conn.haveNetworkConnection()) {
                    try {
                        progressBarLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Called even when offline, in which case LoadLeads only shows the no-internet
                // snackbar.
                LoadLeads(url);
            }

        } catch (Exception e) {
            cancelAlertDialog();
            e.printStackTrace();
        }
    }

    /**
     * Queues one GET for url through the app's Volley queue and hands the returned array to
     * fillAdapterData; errors reset the refresh flags and show a snackbar for server errors and
     * timeouts.
     */
    private void LoadLeads(String url) {
        try {
            if (conn.haveNetworkConnection()) {
                JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A forced refresh clears items again just before filling, dropping any
                        // rows added since GetLeads cleared them.
                        if (isRefreshCall) {
                            items.clear();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        fillAdapterData(response);
                        isRefreshCall = false;
                        // Both flags are reset only after the array is handled, so a forced
                        // refresh covers exactly one request.
                        isSwipedToRefresh = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any error hides the overlay and stops the pull indicator; only server
                        // errors and timeouts get a message, other errors are only logged.
                        cancelAlertDialog();
                        isRefreshCall = false;
                        isSwipedToRefresh = false;
                        refreshLayout.setRefreshing(false);
                        if (error instanceof ServerError) {
                            appUtility.showAlertSnackBar(getActivity(), "Connection error", ((MainActivityDrawer) getActivity()).coordinatorLayout);
                        }
                        if (error instanceof TimeoutError) {
                            appUtility.showAlertSnackBar(getActivity(), "Connection timed out", ((MainActivityDrawer) getActivity()).coordinatorLayout);
                        }
                        error.printStackTrace();
                    }
                }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // Every request sends AppUtility.token_cell in the Auth-Token header.
                        params.put("Auth-Token", AppUtility.token_cell);
                        return params;
                    }
                };

                // One retry after a timeout of AppUtility.socketTimeout; Volley adds the timeout
                // times the multiplier of 1.0, so the retry waits twice as long.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout,
                        1,
                        (float) 1.0);

                req.setRetryPolicy(policy);
                // The tag lets GetLeads cancel this request with cancelAll(this).
                req.setTag(this);
                app.getRequestQueue().add(req);
            } else
                showNoInternetMessage();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Turns one page of lead objects into list items: computes totalPages from the first record,
     * formats each row's day and time, marks rows with pending notifications, inserts a header
     * when the day changes and then refreshes or replaces the adapter.
     */
    private void fillAdapterData(JSONArray jaOriginal) {
        try {
            if (!jaOriginal.equals("null")) {
                jArray = new JSONArray();
                // Record count of this response, kept in the static field.
                sizeCache = jaOriginal.length();
                // An empty page shows the empty-state screen and clears the list, even when
                // earlier pages were shown.
                if (sizeCache == 0) {
                    runEmptyStuffMethod();

                } else {
                    empty_screen_layout.setVisibility(View.GONE);
                    SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");
                    // Total pages: any fractional part of records / pageSize adds one page
                    String totalRecords = String.valueOf(jaOriginal.getJSONObject(0).getDouble("totalRecords") / pageSize);
                    // For totalRecords 25 and pageSize 10 the string is "2.5", its fraction ".5"
                    // parses to 0.5, which is at least 0.1, so totalPages is 3; for 20 the string
                    // is "2.0", 0.0 is below 0.1, and totalPages is 2.
                    if (!totalRecords.equals("") && totalRecords != null) {
                        if (totalRecords.contains(".")) {
                            if (Double.parseDouble(totalRecords.substring(totalRecords.indexOf('.'))) >= 0.1) {
                                totalPages = (Integer.parseInt(totalRecords.substring(0, totalRecords.indexOf('.'))) + 1);
                            } else {
                                totalPages = (Integer.parseInt(totalRecords.substring(0, totalRecords.indexOf('.'))));
                            }
                        } else {
                            // Reached only when the quotient's string form has no decimal point.
                            totalPages = Integer.parseInt(totalRecords);
                        }
                    } else {
                        totalPages = 0;
                    }
                    for (int j = 0; j < jaOriginal.length(); j++) {
                        try {
                            JSONObject jObject = jaOriginal.getJSONObject(j);

                            listView.setVisibility(View.VISIBLE);

                            // Keeps activityDate without its first six and last two characters;
                            // the rest must parse as a long, as in "/Date(123)/" giving "123".
                            String pUTCDate = jObject.getString("activityDate").substring(6, jObject.getString("activityDate").length() - 2);
                            // strDate is the local date string whose first ten characters give the
                            // day, and dateConvertedd is the time text stored on the row.
                            String strDate = app.GetLocalDate(Long.parseLong(pUTCDate));
                            String dateConvertedd = AppUtility.convertTimeToHoursAndMinutes(Long.valueOf(pUTCDate));

                            String notificationID = "";
                            // The first ten characters of strDate must match MM/dd/yyyy; otherwise
                            // the ParseException below skips this row.
                            String pOrderDate = strDate.substring(0, 10);

                            Date pdate = null;

                            pdate = vSDF.parse(pOrderDate);

                            // The day is rewritten as "MMM dd, yyyy", the text used both for
                            // section headers and for the same-day comparison.
                            String stringMonth = (String) DateFormat.format("MMM", pdate);
                            String year = (String) DateFormat.format("yyyy", pdate);
                            String day = (String) DateFormat.format("dd", pdate);
                            pOrderDate = stringMonth + " " + day + ", " + year;

                            // A row whose order id appears in either notification list gets
                            // notificationID set, which picks "hasNotification" below.
                            for (int noti = 0; noti < AppUtility.notificationLead.size(); noti++) {
                                if (AppUtility.notificationLead != null && AppUtility.notificationLead.get(noti) != null && AppUtility.notificationLead.get(noti).equals(jObject.getString("orderId"))) {
                                    notificationID = jObject.getString("orderId");
                                }
                            }

                            for (int noti = 0; noti < AppUtility.notificationVoiceLead.size(); noti++) {
                                if (AppUtility.notificationVoiceLead != null && AppUtility.notificationVoiceLead.get(noti) != null && AppUtility.notificationVoiceLead.get(noti).equals(jObject.getString("orderId"))) {
                                    notificationID = jObject.getString("orderId");
                                }
                            }

                            // The first row of a fresh load always gets a header for its own day
                            // before the row itself.
                            if (first_loop == 1) {
                                current_date = pOrderDate;
                                items.add(new SectionItem(current_date));
                                if (notificationID.equals(""))
                                    items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "noNotification", jObject.getString("orderId")));
                                else
                                    items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "hasNotification", jObject.getString("orderId")));
                                // Any value other than 1 sends the following rows to the
                                // comparison branch.
                                first_loop = 1 + 1;
                            } else {
                                // Same day as the previous row: only the row is added, under the
                                // existing header.
                                if (current_date.equals(pOrderDate)) {
                                    current_date = pOrderDate;
                                    current_date = pOrderDate;
                                    if (notificationID.equals(""))
                                        items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "noNotification", jObject.getString("orderId")));
                                    else
                                        items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "hasNotification", jObject.getString("orderId")));
                                } else {
                                    // A new day adds a header first, so headers appear only where
                                    // the day changes in the server's order.
                                    current_date = pOrderDate;
                                    items.add(new SectionItem(current_date));
                                    if (notificationID.equals(""))
                                        items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "noNotification", jObject.getString("orderId")));
                                    else
                                        items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "hasNotification", jObject.getString("orderId")));
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }
                    try {
                        // The size includes rows from earlier pages, so the snackbar below appears
                        // only when no row at all could be built.
                        if (items.size() > 0) {
                            if (notifyAdapter) {
                                // After GetLeads a new adapter is attached; appended pages instead
                                // update the existing adapter's items and its newList copy.
                                adapter = new SellFragmentAdapter(getActivity(), items);
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                notifyAdapter = false;
                            } else {
                                adapter.items = items;
                                // newList gets a shallow copy of items, so later edits to items do
                                // not change it.
                                adapter.newList = (ArrayList<Item>) items.clone();
                                adapter.notifyDataSetChanged();
                            }
                            // A one-second countdown then hides the overlay and stops the pull
                            // indicator; cancelLoadingTimer stops it when another load starts
                            // first.
                            timer2 = new CountDownTimer(1000,1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    cancelAlertDialog();
                                    refreshLayout.setRefreshing(false);
                                }
                            }.start();

                        } else {
                            // Rows existed in the response but none could be built, so loading is
                            // ended and the no-services message shown.
                            cancelAlertDialog();
                            refreshLayout.setRefreshing(false);
                            appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.no_services_found), ((MainActivityDrawer) getActivity()).coordinatorLayout);
                        }
                    } catch (Exception e) {
                        refreshLayout.setRefreshing(false);
                        cancelAlertDialog();
                    }
                }
            } else {
                refreshLayout.setRefreshing(false);
                cancelAlertDialog();
                progressBarLayout.setVisibility(View.GONE);
                appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.no_services_found), ((MainActivityDrawer) getActivity()).coordinatorLayout);
            }
        } catch (Exception e) {
            // Any other failure still stops the pull indicator and hides the overlay so the screen
            // is not left loading.
            refreshLayout.setRefreshing(false);
            cancelAlertDialog();
            e.printStackTrace();
        }
    }

    /**
     * Hides the list, empties items and shows the empty-state screen, whose button text depends on
     * whether isProfissional contains "true".
     */
    private void runEmptyStuffMethod() {
        try {
            listView.setVisibility(View.GONE);
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Both variants share the header and description; only the image, the visibility of
            // the lead text and the button label differ.
            if (AppUtility.isProfissional.contains("true")) {
                empty_screen_layout.setVisibility(View.VISIBLE);
                jobsEmptyScreen.setImageResource(R.drawable.img_jobs_business);
                tv_jobs_empty_header.setText("Tip: Open a new sales channel");
                tv_jobs_empty_description.setText("Tap to accept voice orders, get ratings and climb the charts as a Top Brand.");
                btn_upgrade_invite.setText("Promote");
            } else {
                jobs_empty_lead_text.setVisibility(View.INVISIBLE);
                empty_screen_layout.setVisibility(View.VISIBLE);
                jobsEmptyScreen.setImageResource(R.drawable.img_jobs_non_business);
                tv_jobs_empty_header.setText("Tip: Open a new sales channel");
                tv_jobs_empty_description.setText("Tap to accept voice orders, get ratings and climb the charts as a Top Brand.");
                btn_upgrade_invite.setText("Start Selling");
            }
            // Loading indicators are cleared because no data load follows an empty page.
            cancelAlertDialog();
            progressBarLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        } catch (Exception e) {
            refreshLayout.setRefreshing(false);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppUtility.isUserLoggedIn()) {
            // A lead read in the conversation screen or reported as spam forces a cache-clearing
            // reload, so the list shows the changed state.
            if (AppUtility.isMessageReaded || AppUtility.isReportedSpam) {
                isRefreshCall = true;
                try {
                    if (conn.haveNetworkConnection()) {
                        GetLeads();
                    } else
                        showNoInternetMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Without those flags the leads still reload, usually from the Volley cache when
                // the page-1 response is stored.
                try {
                    if (conn.haveNetworkConnection()) {
                        if (AppUtility.isMessageReaded || AppUtility.isReportedSpam) {
                            isRefreshCall = true;
                        }
                        GetLeads();
                    } else {
                        showNoInternetMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Logged out: no load runs and the sign-in empty state is shown.
            jobs_empty_lead_text.setVisibility(View.INVISIBLE);
            empty_screen_layout.setVisibility(View.VISIBLE);
            jobsEmptyScreen.setImageResource(R.drawable.img_jobs_non_business);
            tv_jobs_empty_header.setText("Tip: Open a new sales channel");
            tv_jobs_empty_description.setText("Tap to accept voice orders, get ratings and climb the charts as a Top Brand.");
            btn_upgrade_invite.setText("Sign In or Create Account");
        }
    }

    /**
     * Reloads after an archive with isRefreshCall set, so GetLeads clears the cache and archived
     * leads are not shown from a stored response.
     */
    public void archivedSuccessfully() {
        try {
            // Offline the overlay is hidden here; GetLeads then uses the cached page or shows the
            // no-internet message.
            if (!conn.haveNetworkConnection()) {
                cancelAlertDialog();
            }
            progressBarLayout.setVisibility(View.GONE);
            isRefreshCall = true;
            GetLeads();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Registration in onStart depends on the login state, so only a receiver that was
        // registered there is unregistered here.
        try {
            if (broadcastRceiver != null) {
                getActivity().unregisterReceiver(broadcastRceiver);
                // Clearing the field keeps a later onStop from unregistering the same receiver
                // twice.
                broadcastRceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // The receiver is only registered while logged in; onStop unregisters it whenever it
            // was registered.
            if (AppUtility.isUserLoggedIn()) {
                IntentFilter filter = new IntentFilter(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
                broadcastRceiver = new Receiver();
                getActivity().registerReceiver(broadcastRceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a pending timer2 so its finish cannot hide the overlay or stop the pull indicator of a
     * newer load; failures are ignored.
     */
    private void cancelLoadingTimer() {
        try {
            if (timer2 != null) {
                timer2.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles the refresh broadcast registered in onStart by scheduling a delayed, cache-clearing
     * reload.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each broadcast cancels any waiting timer and starts a new 4-second one, so several
            // broadcasts within 4 seconds cause one reload, 4 seconds after the last.
            if (intent.getAction().contains(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY)) {
                if (timer != null) {
                    timer.cancel();
                    runTimer();
                } else {
                    runTimer();
                }
                // Stops the earlier load's timer2 so it does not hide the spinner that runTimer
                // just showed.
                cancelLoadingTimer();
            }
        }
    }

    /**
     * Shows the spinner at once, then after 4 seconds runs GetLeads with isRefreshCall set.
     */
    private void runTimer() {
        try {
            progressBarLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The 1 ms tick interval is unused because onTick is empty; only onFinish matters.
        timer = new CountDownTimer(4000, 1) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                isRefreshCall = true;
                GetLeads();
                // Cleared so the next broadcast knows no timer is waiting.
                timer = null;
            }
        }.start();
    }

    /**
     * With filterBoolean true the adapter's items and newList are reset to the full list before
     * notifying; otherwise it only redraws, and any exception is ignored.
     */
    public void notifyLeadsAdapter(boolean filterBoolean) {
        try {
            if (filterBoolean) {
                adapter.items = items;
                adapter.newList = (ArrayList<Item>) items.clone();
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }


    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming the visible page reloads the leads, forcing a refresh when a lead was read or
        // reported as spam.
        if (isVisibleToUser) {
            if (AppUtility.isUserLoggedIn()) {
                try {
                    if (conn.haveNetworkConnection()) {
                        if (AppUtility.isMessageReaded || AppUtility.isReportedSpam) {
                            isRefreshCall = true;
                        }
                        GetLeads();
                    } else {
                        showNoInternetMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Logged out, this path shows a sign-up header and description that differ from
                // the ones set by onResume and the pull handler.
                jobs_empty_lead_text.setVisibility(View.INVISIBLE);
                empty_screen_layout.setVisibility(View.VISIBLE);
                jobsEmptyScreen.setImageResource(R.drawable.img_jobs_non_business);
                tv_jobs_empty_header.setText("Sign up as a Seller to start making money");
                tv_jobs_empty_description.setText("Zeoz \u2013 A voice driven platform that delivers business to business instantly.\n");
                btn_upgrade_invite.setText("Sign In or Create Account");
            }
        }
    }


    private void showNoInternetMessage() {
        // Needs the host to be MainActivityDrawer, whose coordinatorLayout anchors the snackbar.
        appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), ((MainActivityDrawer) getActivity()).coordinatorLayout);
    }

    /**
     * Only hides the loading overlay; the refresh indicator is stopped separately by the callers.
     */
    private void cancelAlertDialog() {
        try {

            progressBarLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
