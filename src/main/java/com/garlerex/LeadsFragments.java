/*
 * Shows the signed-in supplier's leads as a paged list grouped under date headers. GetLeads loads
 * page 1, and onScrollGetLeads loads later pages when a drag reaches the last row; both first look
 * for a Volley cache entry under the page URL and otherwise call LoadLeads, whose response goes to
 * fillAdapterData. fillAdapterData turns each JSON object into an EntryItemLeads row, inserts a
 * SectionItem header whenever the formatted date changes, and computes totalPages, which caps
 * later page loads. The items list, pPageIndex, current_date, first_loop and the refresh flags are
 * shared by these calls, and GetLeads must run first so paging and headers start over from page 1.
 * Refreshes come from a swipe, onResume, the tab becoming visible, archive completion and a
 * debounced broadcast; isRefreshCall, isSwipedToRefresh and AppUtility.IS_REFRESH_OPPORTUNITY make
 * GetLeads clear the cache first, so the server is asked again.
 */
package com.garlerex;

import android.app.ProgressDialog;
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
import com.garlerex.adapter.Item;
import com.garlerex.adapter.SectionItem;
import com.garlerex.profile.SendInviteActivity;
import com.garlerex.sip.EntryItemLeads;
import com.garlerex.sip.LeadsAdapterNew;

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

public class LeadsFragments extends Fragment {
    /**
     * Static, so it always points to the list of the most recently created view; iniTializeUI
     * reassigns it.
     */
    public static ListView listView;
    String url;
    ProgressDialog progress;
    /**
     * Order id of the row whose checked state changed most recently in multi-select mode.
     */
    public static String orderid_press;
    BroadcastReceiver broadcastRceiver;
    ImageView jobsEmptyScreen;
    RelativeLayout empty_screen_layout;
    /**
     * Static; onCreateView sets it to the hosting activity.
     */
    public static Context mContext;
    TextView tv_jobs_empty_header, tv_jobs_empty_description;
    Button btn_upgrade_invite;
    TextView jobs_empty_lead_text;
    SwipeRefreshLayout refreshLayout;
    /**
     * Number of objects in the last response passed to fillAdapterData; zero switches to the empty
     * screen.
     */
    public static int sizeCache = 0;
    /**
     * Text of the last date header added, such as "Jun 20, 2013". It is compared with each row's
     * date to decide whether that row needs a new header, and it keeps its value between pages.
     */
    String current_date = "0";
    /**
     * The rows the adapter shows, holding both headers and entries. GetLeads empties it and each
     * loaded page appends to it.
     */
    ArrayList<Item> items = new ArrayList<>();
    AppUtility appUtility;
    InternetConnection conn;
    MyApplication app;
    JSONArray jArray = new JSONArray();
    /**
     * While it is 1, no header has been added since the last GetLeads, so the next row opens a new
     * section whatever its date.
     */
    int first_loop = 1;
    /**
     * One-based number of the page last requested. The scroll listener raises it and a failed
     * request lowers it again.
     */
    public int pPageIndex = 1;
    /**
     * Rows per page; it is sent in the URL and is also the divisor that turns totalRecords into
     * totalPages.
     */
    public int pageSize = 10;
    boolean userScrolled = false;
    /**
     * Makes GetLeads clear the Volley cache and makes the response handler empty items before
     * filling.
     */
    private boolean isRefreshCall = false;
    /**
     * Last page the server reports; scrolling past it requests nothing.
     */
    int totalPages = 1;
    /**
     * Set by GetLeads so that the first page it fills gets a brand-new adapter; later pages reuse
     * the current adapter.
     */
    boolean notifyAdapter = false;
    /**
     * Pending refresh countdown started by runTimer; null when none is waiting.
     */
    CountDownTimer timer = null;
    FrameLayout progressBarLayout;
    /**
     * Set by a swipe so GetLeads skips the ProgressDialog, since the swipe spinner already shows,
     * and clears the cache.
     */
    private boolean isSwipedToRefresh = false;
    public LeadsAdapterNew adapter;

    /**
     * Static list of order ids checked in the contextual action mode; onDestroyActionMode empties
     * it.
     */
    public static List<String> leadSelectedId = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is rebuilt along with its activity, so items and the paging state start
        // fresh each time.
        setRetainInstance(false);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_my_leads, container, false);
        // Set before iniTializeUI so the static context is ready before any load can start.
        mContext = getActivity();

        iniTializeUI(view);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A user counts as signed in only when both AppUtility.userid and
                // AppUtility.emailET are non-empty.
                if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                    progressBarLayout.setVisibility(View.VISIBLE);
                    isSwipedToRefresh = true;
                    // The list is rebuilt, so any open selection mode is ended because its checked
                    // positions would no longer match the rows.
                    GetLeads();
                    if (((ActionBarTabActivity) getActivity()).leadsActionMode != null) {
                        ((ActionBarTabActivity) getActivity()).leadsActionMode.finish();
                    }
                } else {
                    // No request runs for a signed-out user, so the sign-up screen is shown and
                    // the swipe spinner is stopped here by hand.
                    jobs_empty_lead_text.setVisibility(View.INVISIBLE);
                    empty_screen_layout.setVisibility(View.VISIBLE);
                    jobsEmptyScreen.setImageResource(R.drawable.img_jobs_non_business);
                    tv_jobs_empty_header.setText("Sign up as a Seller to start making money");
                    tv_jobs_empty_description.setText("Zeoz – A voice driven platform that delivers business to business instantly.\n");
                    btn_upgrade_invite.setText("Sign In or Create Account");
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // Routes by account state: a signed-in user with "true" in isProfissional goes to
        // SendInviteActivity, any other signed-in user goes to GoProActivity with isGopro reset,
        // and a signed-out user goes to IleadBegin.
        btn_upgrade_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                    if (AppUtility.isProfissional.contains("true")) {
                        mIntent = new Intent(getActivity(), SendInviteActivity.class);
                        getActivity().startActivity(mIntent);
                    } else {
                        AppUtility.isGopro = false;
                        mIntent = new Intent(getActivity(), GoProActivity.class);
                        getActivity().startActivity(mIntent);
                    }
                } else {
                    mIntent = new Intent(getActivity(), IleadBegin.class);
                    getActivity().startActivity(mIntent);
                }
            }
        });
        registerListviewListenrs();
        AppUtility.sendAnalytics(getActivity().getApplication(), "Category : Activity", "Action : onCreate", "Label : MyLeadsActivity, ActionBarActivity, onCreate");
        return view;
    }

    /**
     * Builds the helpers and the adapter, and looks up the views. The adapter starts out over the
     * same items list, so later changes show after notifyDataSetChanged.
     */
    private void iniTializeUI(View view) {
        appUtility = new AppUtility();
        conn = new InternetConnection(getActivity());
        app = (MyApplication) getActivity().getApplication();
        adapter = new LeadsAdapterNew(getActivity(), items);
        listView = (ListView) view.findViewById(R.id.list_view);
        jobs_empty_lead_text = (TextView) view.findViewById(R.id.empty_lead_screen_text);
        empty_screen_layout = (RelativeLayout) view.findViewById(R.id.empty_screen_layout);
        jobsEmptyScreen = (ImageView) view.findViewById(R.id.image_empty_jobs);
        btn_upgrade_invite = (Button) view.findViewById(R.id.btn_upgrade_invite);
        tv_jobs_empty_header = (TextView) view.findViewById(R.id.tv_jobs_empty_header);
        tv_jobs_empty_description = (TextView) view.findViewById(R.id.tv_jobs_empty_description);
        progressBarLayout = (FrameLayout) view.findViewById(R.id.progressBarLayout);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        progress = new ProgressDialog(getActivity());

        // Setting these listeners, even to null, makes the overlay clickable, so while it is
        // visible it takes the touches meant for the list underneath.
        progressBarLayout.setOnClickListener(null);
        progressBarLayout.setOnTouchListener(null);
        progressBarLayout.setOnLongClickListener(null);

        listView.setAdapter(adapter);

        // Only cancelAlertDialog closes the dialog; a tap outside it has no effect.
        progress.setCanceledOnTouchOutside(false);
        refreshLayout.setColorSchemeResources(R.color.refresh_progress_3,
                R.color.refresh_progress_1,
                R.color.refresh_progress_2);
    }

    /**
     * Wires paging on scroll, the multi-select archive mode and the click that opens a lead's
     * messages.
     */
    public void registerListviewListenrs() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging is checked only when a finger drag starts, so a fling that ends at the
                // bottom loads nothing until the next drag.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                    int count = 0;
                    // Counts the child views present from index 0 up to the last visible position,
                    // which gives the number of rows on screen.
                    for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
                        if (listView.getChildAt(i) != null) {
                            count += 1;
                        }
                    }
                    // Load the next page once the last item is reached
                    if (userScrolled && listView.getFirstVisiblePosition() + (count) == listView.getCount()) {
                        userScrolled = false;
                        // pPageIndex moves forward before the check, and onScrollGetLeads builds
                        // its URL from the new value. With totalPages 3 and pPageIndex 3 it
                        // becomes 4 and no request is sent.
                        pPageIndex++;
                        if (pPageIndex <= totalPages)
                            onScrollGetLeads();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // A long press starts the contextual action mode, and each later tap toggles a row.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(final ActionMode mode, final int position,
                                                  final long id, final boolean checked) {
                try {
                    ActionBarTabActivity activity = (ActionBarTabActivity) getActivity();
                    // On tablets the count title is set as bold HTML; on other devices it is plain
                    // text.
                    if (ActionBarTabActivity.isTablet)
                        mode.setTitle(Html.fromHtml("<b>" + listView.getCheckedItemCount() + " Selected</b>"));
                    else
                        mode.setTitle(listView.getCheckedItemCount() + " Selected");

                    // Section headers share positions with the entries, so only non-section items
                    // add their order id to leadSelectedId.
                    final Item li = adapter.items.get(position);
                    if (!li.isSection()) {
                        final EntryItemLeads ld = (EntryItemLeads) li;
                        orderid_press = ld.orderId;
                        if (checked)
                            leadSelectedId.add(orderid_press);
                        else
                            leadSelectedId.remove(orderid_press);

                        // Keeps the adapter's own selection in step with leadSelectedId so the
                        // checked rows are drawn.
                        adapter.toggleSelection(position);
                    }
                } catch (Exception e) {e.printStackTrace();}
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                boolean returnMethod = false;
                // The archive call runs before mode.finish() because finishing triggers
                // onDestroyActionMode, which empties leadSelectedId.
                if (item.getItemId() == R.id.delete) {
                    if (leadSelectedId.size() > 0) {
                        ((ActionBarTabActivity) getActivity()).callOpportunityArchive();
                    }
                    mode.finish();
                    returnMethod = true;
                }
                return returnMethod;
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                // Inflates the archive menu, swaps in the tablet icon when needed, and stores the
                // mode on the activity so a swipe, onResume or the timer can end it.
                mode.getMenuInflater().inflate(R.menu.menu_main, menu);
                ActionBarTabActivity activity = (ActionBarTabActivity) getActivity();
                if (ActionBarTabActivity.isTablet)
                    menu.findItem(R.id.delete).setIcon(R.drawable.zz_archive_delete_still_tab);

                ((ActionBarTabActivity) getActivity()).leadsActionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                ((ActionBarTabActivity) getActivity()).leadsActionMode = null;
                // Clears both selection stores so no stale ids carry over into the next action
                // mode.
                if (leadSelectedId.size() > 0) {
                    leadSelectedId.clear();
                    adapter.mSelectedItemsIds.clear();
                }
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                // The menu is never changed after it is created, so false is returned.
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Opening a lead needs a connection; offline, only the snackbar appears.
                    if (conn.haveNetworkConnection()) {
                        if (position >= 0) {
                            Intent loginIntent = new Intent(getActivity(), MessageList.class);
                            Item li = adapter.items.get(position);
                            if (!li.isSection()) {
                                EntryItemLeads ld = (EntryItemLeads) li;
                                loginIntent.putExtra("MyExtensio", ld.sipUserName);
                                loginIntent.putExtra("Caller_Name", ld.customerName);
                                loginIntent.putExtra("Profile_ID", ld.customerId);
                                // The order id is also kept in AppUtility.orderIDClickedCurrent in
                                // addition to being passed as the "myOrder" extra.
                                AppUtility.orderIDClickedCurrent = ld.orderId;
                                loginIntent.putExtra("myOrder", ld.orderId);
                                loginIntent.putExtra("IsMyLead", true);
                                loginIntent.putExtra("Navigation", "Leads");
                                loginIntent.putExtra("CategoryId", ld.categoryId);
                                // Dropping the order id from both notification lists means the
                                // next fill marks this row "noNotification".
                                AppUtility.notificationLead.remove(ld.orderId);
                                AppUtility.notificationVoiceLead.remove(ld.orderId);
                                loginIntent.putExtra("Status", ld.orderStatus);
                                loginIntent.putExtra("ServiceName", ld.serviceName);
                                loginIntent.putExtra("ServiceId", ld.serviceId);
                                // Any isReaded value other than exactly "true" sets
                                // isMessageReaded, so onResume refreshes the list once the message
                                // screen closes.
                                if (ld.isReaded.compareTo("true") != 0) {
                                    AppUtility.isMessageReaded = true;
                                }
                                startActivity(loginIntent);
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
     * Starts over at page 1: it empties the rows, resets paging, and then serves the page from the
     * Volley cache or requests it. Callers set isRefreshCall or isSwipedToRefresh beforehand to
     * force a fresh server answer.
     */
    public void GetLeads() {
        try {
            first_loop = 1;
            items.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            // Resets paging and forces a new adapter on the next fill, so a list that had been
            // scrolled to page 3 starts again at page 1.
            pPageIndex = 1;
            pageSize = 10;
            notifyAdapter = true;


            // Online, the page-1 URL is built and saved. Offline, the saved URL is read back so
            // its cached response can still be shown.
            if (conn.haveNetworkConnection()) {
                url = AppUtility.webServiceUrl + "/api/MyLeads/GetLeadsByPage?pSupplierId=" + AppUtility.userid + "&pPageIndex=" + 1 + "&pPageSize=" + 10;
                SharedPreferencesUtil.savePreferences(getActivity(), "url_leads_cache1", url);
            } else
                url = SharedPreferencesUtil.readPreferences(getActivity(), "url_leads_cache1", null);

            // Clearing wipes the whole request cache, every page included, so later scrolls also
            // fetch fresh data. The two global flags are reset so that only one refresh comes from
            // them.
            if ((isRefreshCall || AppUtility.IS_REFRESH_OPPORTUNITY) || isSwipedToRefresh) {
                app.getRequestQueue().getCache().clear();
                AppUtility.IS_REFRESH_OPPORTUNITY = false;
                AppUtility.isMessageReaded = false;
            }

            Cache cache = app.getRequestQueue().getCache();
            Cache.Entry entry = cache.get(url);

            // On a cache hit the rows are filled at once, with no request and no dialog.
            if (entry != null) {
                try {
                    String data = new String(entry.data, "UTF-8");
                    JSONArray ja = new JSONArray(data);
                    fillAdapterData(ja);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (conn.haveNetworkConnection()) {
                // A swipe already shows its own spinner, so the dialog appears only for other
                // callers.
                if (!isSwipedToRefresh) {
                    try {
                        if (progress != null) {
                            if (progress.isShowing()) {
                            } else {
                                progress.setMessage("Please wait...");
                                progress.show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LoadLeads(url);
            } else {
                cancelAlertDialog();
                isSwipedToRefresh = false;
                refreshLayout.setRefreshing(false);
                showNoInternetMessage();
            }
        } catch (Exception e) {
            cancelAlertDialog();
            e.printStackTrace();
        }
    }

    /**
     * Loads page pPageIndex through the same cache-or-request path as GetLeads, but never clears
     * the cache. Offline it still reaches LoadLeads when nothing is cached, and LoadLeads then
     * reports the missing connection.
     */
    private void onScrollGetLeads() {
        try {
            if (conn.haveNetworkConnection()) {
                url = AppUtility.webServiceUrl + "/api/MyLeads/GetLeadsByPage?pSupplierId=" + AppUtility.userid + "&pPageIndex=" + pPageIndex + "&pPageSize=" + pageSize;
                // Each page URL is saved under its own key; page 1 shares "url_leads_cache1" with
                // GetLeads.
                SharedPreferencesUtil.savePreferences(getActivity(), "url_leads_cache" + pPageIndex, url);
            }
            if (!conn.haveNetworkConnection()) {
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
                        if (progress != null) {
                            if (progress.isShowing()) {
                            } else {
                                progress.setMessage("Please wait...");
                                progress.show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                LoadLeads(url);
            }
        } catch (Exception e) {
            cancelAlertDialog();
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET for the JSON array with the Auth-Token header and hands a successful response to
     * fillAdapterData. On failure it stops the spinners, steps the page back and shows a snackbar
     * for a server error or a timeout.
     */
    private void LoadLeads(String url) {
        try {
            if (conn.haveNetworkConnection()) {
                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // During a refresh, items is emptied just before filling, so the
                                // response replaces the list instead of adding to it.
                                if (isRefreshCall) {
                                    items.clear();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                                fillAdapterData(response);
                                // Resetting the flags here means later loads read the cache again
                                // until the next refresh.
                                isRefreshCall = false;
                                isSwipedToRefresh = false;
                                refreshLayout.setRefreshing(false);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                cancelAlertDialog();
                                isRefreshCall = false;
                                isSwipedToRefresh = false;
                                refreshLayout.setRefreshing(false);
                                // The next drag asks for the failed page again.
                                if (pPageIndex > 1)
                                    pPageIndex--;
                                // Only server errors and timeouts show a snackbar; any other error
                                // is only logged.
                                if (error instanceof ServerError) {
                                    appUtility.showAlertSnackBar(getActivity(),"Connection error", ((ActionBarTabActivity) getActivity()).coordinatorLayout);
                                }
                                if (error instanceof TimeoutError) {
                                    appUtility.showAlertSnackBar(getActivity(),"Connection timed out", ((ActionBarTabActivity) getActivity()).coordinatorLayout);
                                }
                                error.printStackTrace();
                            }

                        }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The token is read from AppUtility each time the request asks for
                        // headers.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Auth-Token", AppUtility.token_cell);
                        return params;
                    }
                };
                // One retry; with a backoff multiplier of 1 Volley doubles the timeout for the
                // retry, so it waits twice AppUtility.socketTimeout.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout, 1, 1f);
                req.setRetryPolicy(policy);
                app.addToRequestQueue(req);
            } else {
                showNoInternetMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one page of JSON leads to items, with date headers, and updates totalPages from the
     * first object. It then shows the list, or the empty screen when the array has no elements,
     * and closes every progress indicator.
     */
    private void fillAdapterData(JSONArray jaOriginal) {

        try {
            if (!jaOriginal.equals("null")) {
                jArray = new JSONArray();
                // An empty page, page 1 or any later one, goes to runEmptyStuffMethod, which
                // clears every row already loaded.
                sizeCache = jaOriginal.length();

                if (sizeCache == 0) {
                    runEmptyStuffMethod();
                } else {
                    empty_screen_layout.setVisibility(View.GONE);
                    String totalRecords;
                    SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");
                    // Number of pages, rounded up
                    totalRecords = String.valueOf(jaOriginal.getJSONObject(0).getDouble("totalRecords") / pageSize);
                    // The quotient is handled as text. For 23 records, 23/10 gives "2.3"; the part
                    // ".3" is at least 0.1, so totalPages is 2+1 = 3. For 20 records, "2.0" has
                    // ".0", below 0.1, so totalPages stays 2.
                    if (!totalRecords.equals("") && totalRecords != null) {
                        if (totalRecords.contains(".")) {
                            if (Double.parseDouble(totalRecords.substring(totalRecords.indexOf('.'))) >= 0.1) {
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

                    for (int j = 0; j < jaOriginal.length(); j++) {
                        // Each row has its own try, so a JSON or date error drops only that row
                        // and the others are still added.
                        try {
                            JSONObject jObject = jaOriginal.getJSONObject(j);
                            listView.setVisibility(View.VISIBLE);
                            // Cuts six characters from the front and two from the end, leaving the
                            // millisecond value that the next lines parse.
                            String pUTCDate = jObject.getString("activityDate").substring(6, jObject.getString("activityDate").length() - 2);
                            String strDate = app.GetLocalDate(Long.parseLong(pUTCDate));
                            // The time text shown on the row comes from the same millisecond value
                            // as the date.
                            String dateConvertedd = AppUtility.convertTimeToHoursAndMinutes(Long.valueOf(pUTCDate));
                            String notificationID = "";
                            // The local date must begin with ten characters in MM/dd/yyyy form; if
                            // it does not, parse throws ParseException and the row is skipped.
                            String pOrderDate = strDate.substring(0, 10);
                            Date pdate = vSDF.parse(pOrderDate);

                            // The date is rebuilt as "MMM dd, yyyy"; this text is both the header
                            // label and the key compared with current_date.
                            final String stringMonth = (String) DateFormat.format("MMM", pdate); // Jun
                            final String year = (String) DateFormat.format("yyyy", pdate); // 2013
                            final String day = (String) DateFormat.format("dd", pdate); // 20
                            pOrderDate = stringMonth + " " + day + ", " + year;


                            // The row is marked "hasNotification" when its orderId appears in
                            // notificationLead or notificationVoiceLead; a match in either list
                            // sets the same id.
                            for (int noti = 0; noti < AppUtility.notificationLead.size(); noti++) {
                                if (AppUtility.notificationLead != null && AppUtility.notificationLead.get(noti) != null && (AppUtility.notificationLead.get(noti).equals(jObject.getString("orderId")))) {
                                    notificationID = jObject.getString("orderId");
                                }
                            }

                            for (int noti = 0; noti < AppUtility.notificationVoiceLead.size(); noti++) {
                                if (AppUtility.notificationVoiceLead != null && AppUtility.notificationVoiceLead.get(noti) != null && (AppUtility.notificationVoiceLead.get(noti).equals(jObject.getString("orderId")))) {
                                    notificationID = jObject.getString("orderId");
                                }
                            }
                            // The first row after GetLeads always opens a header, since first_loop
                            // is still 1.
                            if (first_loop == 1) {
                                current_date = pOrderDate;
                                items.add(new SectionItem(current_date));
                                if (notificationID.equals(""))
                                    items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "noNotification", jObject.getString("orderId")));
                                else
                                    items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "hasNotification", jObject.getString("orderId")));
                                first_loop++;

                            } else {
                                // Rows whose date matches the last header go under it. Because
                                // current_date keeps its value between pages, a page 2 that begins
                                // on the same day as the end of page 1 gets no repeated header.
                                if (current_date.equals(pOrderDate)) {
                                    current_date = pOrderDate;
                                    current_date = pOrderDate;
                                    if (notificationID.equals(""))
                                        items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "noNotification", jObject.getString("orderId")));
                                    else
                                        items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "hasNotification", jObject.getString("orderId")));

                                } else {
                                    // A new date opens a new section. For dates Jun 20, Jun 20,
                                    // Jun 19 the list becomes header, entry, entry, header, entry.
                                    current_date = pOrderDate;
                                    items.add(new SectionItem(current_date));
                                    if (notificationID.equals(""))
                                        items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "noNotification", jObject.getString("orderId")));
                                    else
                                        items.add(new EntryItemLeads(jObject.getString("categoryId"), jObject.getString("orderStatus"), jObject.getString("sipUserName").toString(), jObject.getString("customerId"), jObject.getString("customerName"), jObject.getString("serviceName"), jObject.getString("serviceId"), jObject.getString("isReaded"), dateConvertedd, "hasNotification", jObject.getString("orderId")));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // The first fill after GetLeads installs a new adapter over items. Later pages
                    // point the current adapter at items and give newList a shallow copy.
                    try {
                        if (items.size()>0) {
                            if (notifyAdapter) {
                                adapter = new LeadsAdapterNew(getActivity(), items);
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                notifyAdapter = false;
                            } else {
                                adapter.items = items;
                                adapter.newList = (ArrayList<Item>) items.clone();
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // Every row failed to parse, so the no-services message is shown
                            // instead.
                            appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.no_services_found), ((ActionBarTabActivity) getActivity()).coordinatorLayout);
                        }
                    } catch (Exception e) {
                    }

                    // Closes both indicators after a page that had rows, whether it came from the
                    // cache or from the network.
                    cancelAlertDialog();
                    progressBarLayout.setVisibility(View.GONE);
                }
            } else {
                cancelAlertDialog();
                progressBarLayout.setVisibility(View.GONE);
                appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.no_services_found), ((ActionBarTabActivity) getActivity()).coordinatorLayout);
            }
        } catch (Exception e) {
            cancelAlertDialog();
            e.printStackTrace();
        }
    }

    /**
     * Hides the list, empties every row, and shows an empty screen by account type. Users with
     * "true" in isProfissional get the promotion screen; others get the sign-up screen with a
     * "Start Selling" button, which the click handler sends to GoProActivity.
     */
    private void runEmptyStuffMethod() {
        try {
            listView.setVisibility(View.GONE);
            items.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            if (AppUtility.isProfissional.contains("true")) {
                empty_screen_layout.setVisibility(View.VISIBLE);
                jobsEmptyScreen.setImageResource(R.drawable.img_jobs_business);
                tv_jobs_empty_header.setText("Business to Business");
                tv_jobs_empty_description.setText("Promote your PROMO code through contacts to become a favorite seller for local buyers.");
                btn_upgrade_invite.setText("Promote");
            } else {
                jobs_empty_lead_text.setVisibility(View.INVISIBLE);
                empty_screen_layout.setVisibility(View.VISIBLE);
                jobsEmptyScreen.setImageResource(R.drawable.img_jobs_non_business);
                tv_jobs_empty_header.setText("Sign up as a Seller to start making money");
                tv_jobs_empty_description.setText("Zeoz – A voice driven platform that delivers business to business instantly.\n");
                btn_upgrade_invite.setText("Start Selling");
            }
            cancelAlertDialog();
            progressBarLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes only when opening an unread lead set isMessageReaded; GetLeads then clears the
     * cache and resets the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppUtility.isMessageReaded) {
            isRefreshCall = true;
            try {
                if (conn.haveNetworkConnection()) {
                    GetLeads();
                } else {
                    showNoInternetMessage();
                }
                if (((ActionBarTabActivity) getActivity()).leadsActionMode != null)
                    ((ActionBarTabActivity) getActivity()).leadsActionMode.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called after an archive finishes. isRefreshCall is set so the archived leads are fetched
     * fresh instead of read from the cache.
     */
    public void archivedSuccessfully() {
        try {
            // Offline, GetLeads may still fill from the cache, so the dialog is closed here first.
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
        // Stops a pending countdown so no refresh runs after the view is gone.
        super.onDestroyView();
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onStop() {
        // Unregisters under the same signed-in check that onStart used to register; the exception
        // is caught and logged.
        super.onStop();
        try {
            if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals(""))
                getActivity().unregisterReceiver(broadcastRceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        // The refresh broadcast is listened for only while the fragment is started and the user is
        // signed in.
        super.onStart();
        try {
            if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                IntentFilter filter = new IntentFilter(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY);
                broadcastRceiver = new Receiver();
                getActivity().registerReceiver(broadcastRceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the refresh countdown on every matching broadcast, so a burst of broadcasts within
     * four seconds leads to a single refresh.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().contains(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY)) {
                if ((timer != null)) {
                    timer.cancel();
                    runTimer();
                } else {
                    runTimer();
                }
            }
        }
    }

    /**
     * Shows the dialog unless the overlay is already visible, then waits four seconds before a
     * refresh that clears the cache. Starting again replaces the timer, so only the last broadcast
     * of a burst triggers GetLeads.
     */
    private void runTimer() {
        try {
            if (progress != null) {
                if (progressBarLayout.isShown()) {

                } else {
                    progress.setMessage("Please wait...");
                    progress.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 4000 ms in total with a 1 ms tick interval; onTick does nothing, so only onFinish
        // matters.
        timer = new CountDownTimer(4000, 1) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The refresh rebuilds the rows, so any open selection mode is ended first.
                if (((ActionBarTabActivity) getActivity()).leadsActionMode != null)
                    ((ActionBarTabActivity) getActivity()).leadsActionMode.finish();
                isRefreshCall = true;
                GetLeads();
                // Cleared so the receiver sees that no countdown is pending.
                timer = null;

            }
        }.start();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs each time the tab becomes visible: a signed-in user gets page 1 again, from the
        // cache unless an unread lead was opened, and a signed-out user gets the sign-up screen.
        if (isVisibleToUser) {
            if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")){
                try {
                    if (conn.haveNetworkConnection()) {
                        if (AppUtility.isMessageReaded)
                            isRefreshCall = true;
                        GetLeads();
                    } else {
                        showNoInternetMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                jobs_empty_lead_text.setVisibility(View.INVISIBLE);
                empty_screen_layout.setVisibility(View.VISIBLE);
                jobsEmptyScreen.setImageResource(R.drawable.img_jobs_non_business);
                tv_jobs_empty_header.setText("Sign up as a Seller to start making money");
                tv_jobs_empty_description.setText("Zeoz – A voice driven platform that delivers business to business instantly.\n");
                btn_upgrade_invite.setText("Sign In or Create Account");
            }
        }
    }

    /**
     * Redraws the list. When wasSearching is true, it first points the adapter back at the
     * fragment's full items and a fresh copy for newList.
     */
    public void notifyLeadsAdapter(boolean wasSearching) {
        try {
            if (wasSearching) {
                adapter.items = this.items;
                adapter.newList = (ArrayList<Item>) this.items.clone();
            }
            adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the snackbar on the host's coordinatorLayout; the host must be an
     * ActionBarTabActivity.
     */
    private void showNoInternetMessage() {
        appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), ((ActionBarTabActivity) getActivity()).coordinatorLayout);
    }

    /**
     * Closes the dialog if it is showing and hides the overlay; it can be called when neither is
     * visible.
     */
    private void cancelAlertDialog() {
        try {
            if (progress != null && progress.isShowing())
                progress.dismiss();

            progressBarLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
