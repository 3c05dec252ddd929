/*
 * Shows the signed-in user's activity log as a list grouped by date, fetched page by page from the
 * ActivityLog web service through Volley. onResume and the swipe-to-refresh gesture both go
 * through GetActivityLog, which starts again at page one. Reaching the bottom of the list goes
 * through onScrollGetActivityLog, which asks for the next page. Both choose a URL, check the
 * Volley cache and hand off to LoadActivityLog, whose success callback passes the JSON array to
 * fillAdapterData. That method computes totalPages and appends SectionItem headers and
 * EntryItemHistory rows to the shared items list behind the adapter. Nothing loads while either
 * profile-visiting flag in AppUtility is set.
 */
package com.garlerex;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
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
import com.garlerex.adapter.Item;
import com.garlerex.adapter.SectionItem;
import com.garlerex.model.EmptyScreenModel;
import com.garlerex.sip.EntryItemHistory;
import com.garlerex.sip.MyHubAdapterNew;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {

    MyHubAdapterNew adapter;
    public static ListView lv;
    TextView dated, txt, count;
    TextView empty_activity_text;
    /**
     * Length of the last JSON array handed to fillAdapterData.
     */
    public static int sizeCache;
    /**
     * Set when a touch scroll starts and cleared once that scroll is found to have reached the
     * last row, so one gesture requests at most one page.
     */
    boolean userScrolled = false;
    InternetConnection conn;
    AppUtility appUtility;
    MyApplication app;
    /**
     * Formatted date of the most recent section header. It is kept across pages, so a page whose
     * first row shares the previous page's last date gets no second header.
     */
    String current_date = "0";
    /**
     * A value of 1 means the next row is the first since a reset and always gets a header.
     * GetActivityLog sets it back to 1, and fillAdapterData raises it after the first row.
     */
    int first_loop = 1;
    JSONArray jArray = new JSONArray();
    private RequestQueue mRequestQueue;
    /**
     * The list the adapter was built on. It is cleared and appended in place so that
     * notifyDataSetChanged sees the changes.
     */
    ArrayList<Item> items = new ArrayList<>();
    BroadcastReceiver broadcastRceiver;
    CountDownTimer timer = null;
    /**
     * Set by onResume so that the response to that load empties items before filling. It is
     * cleared when the response arrives.
     */
    private boolean isRefreshCall = false;
    /**
     * pPageIndex is the 1-based page last requested. pageSize is the number of rows per page and
     * the divisor used to derive totalPages.
     */
    public int pPageIndex = 1,pageSize = 10;
    private ProgressBar progressBar;
    FrameLayout progressBarLayout;
    String url;
    /**
     * Recomputed from totalRecords in every non-empty response. Scrolling stops requesting once
     * pPageIndex passes it.
     */
    int totalPages = 1;
    public ArrayList<EmptyScreenModel> list = new ArrayList<>();
    SwipeRefreshLayout refreshLayout;
    /**
     * True while a swipe refresh is pending, so GetActivityLog leaves the progress bar to the
     * swipe spinner. Both response paths and the offline path reset it.
     */
    private boolean isSwipedToRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_history, container, false);

        try {
            appUtility = new AppUtility();
            conn = new InternetConnection(getActivity());
            app = ((MyApplication) getActivity().getApplication());
            // Each created view gets a new request queue, and onDestroyView stops it.
            mRequestQueue = Volley.newRequestQueue(getActivity());
            progressBar = (ProgressBar)  view.findViewById(R.id.progressBar);
            empty_activity_text = (TextView) view.findViewById(R.id.empty_activity_text);
            lv = (ListView) view.findViewById(R.id.list_view);
            // The adapter wraps the items list itself, so later edits to items show up after
            // notifyDataSetChanged.
            adapter = new MyHubAdapterNew(getActivity(), items);

            progressBarLayout = (FrameLayout) view.findViewById(R.id.progressBarLayout);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
            lv.setAdapter(adapter);

            // setOnClickListener and setOnLongClickListener mark the view clickable even with a
            // null listener, so the visible overlay takes touches meant for the list beneath it.
            progressBarLayout.setOnClickListener(null);
            progressBarLayout.setOnTouchListener(null);
            progressBarLayout.setOnLongClickListener(null);
            refreshLayout.setColorSchemeResources(R.color.refresh_progress_3, R.color.refresh_progress_1,
                    R.color.refresh_progress_2);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Refresh items
                    if (!AppUtility.visitingBusinessProfile && !AppUtility.visitingCustomerProfile) {
                        progressBarLayout.setVisibility(View.VISIBLE);
                        // Stops GetActivityLog from also showing progressBar. The flag is cleared
                        // when the request answers or fails.
                        isSwipedToRefresh = true;
                        GetActivityLog();
                    } else {
                        // Nothing loads while a profile is being visited, so the spinner the
                        // gesture started is stopped at once.
                        refreshLayout.setRefreshing(false);
                    }
                }
            });


            lv.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Only the start of a finger-driven scroll is checked. Flings and onScroll do
                    // not trigger paging.
                    if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                        userScrolled = true;
                        // Counts the attached child views up to the last visible position. When
                        // the first visible position plus that count equals the row count, the
                        // last row is on screen. For example, with 20 rows, first visible position
                        // 12 and 8 children, 12 + 8 = 20 triggers the next page.
                        int count = 0;
                        for (int i = 0; i <= lv.getLastVisiblePosition(); i++) {
                            if (lv.getChildAt(i) != null) {
                                count++;
                            }
                        }
                        if (userScrolled && lv.getFirstVisiblePosition() + count == lv.getCount()) {
                            userScrolled = false;
                            // The page number advances before the bound check. With totalPages 2,
                            // each further bottom scroll after page 2 still raises pPageIndex
                            // without sending a request.
                            pPageIndex = pPageIndex + 1;

                            // Load more elements
                            if (pPageIndex <= totalPages) {
                                if (!AppUtility.visitingBusinessProfile && !AppUtility.visitingCustomerProfile) {
                                    onScrollGetActivityLog();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                }
            });

            txt = (TextView) view.findViewById(R.id.textview1);
            dated = (TextView) view.findViewById(R.id.date);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Restarts the list from page one. It clears items, resets first_loop and the paging values,
     * and then requests page one with a fixed size of 10. Online, the URL is rebuilt and saved
     * under url_history_cache1. Offline, the last saved URL is read back so its Volley cache entry
     * can be looked up.
     */
    private void GetActivityLog() {
        try {
            first_loop = 1;
            items.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            pPageIndex = 1;
            pageSize = 10;

            if (conn.haveNetworkConnection()) {
                url = AppUtility.webServiceUrl + "/api/ActivityLog/Get?pUserId=" + AppUtility.userid + "&pPageIndex=" + 1 + "&pPageSize=" + 10;
                SharedPreferencesUtil.savePreferences(getActivity(), "url_history_cache1", url);
            }

            if (!conn.haveNetworkConnection()) {
                url = SharedPreferencesUtil.readPreferences(getActivity(), "url_history_cache1", null);
            }

            // With a cache entry and no network, only the no-connection message is shown. Without
            // an entry, LoadActivityLog is called either way, and it runs its own network check.
            Cache cache = mRequestQueue.getCache();
            Cache.Entry entry = cache.get(url);

            if (entry != null) {
                try {
                    if (conn.haveNetworkConnection()) {
                        // A swipe already shows its own spinner, so the progress bar appears only
                        // for resume-triggered loads.
                        if (!isSwipedToRefresh) {
                            progressBarLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        LoadActivityLog(url);

                    } else {
                        progressBarLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.INVISIBLE);
                        showNoInternetMessage();
                    }
                } catch (Exception e) {
                     e.printStackTrace();
                }

            } else {
                if (conn.haveNetworkConnection()) {
                    if (!isSwipedToRefresh) {
                        progressBarLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    progressBarLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.INVISIBLE);
                    showNoInternetMessage();
                }

                LoadActivityLog(url);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Requests page pPageIndex without clearing items, so its rows are appended after the earlier
     * pages. Each page's URL is saved under url_history_cache plus the page number. For page 1
     * that is the same key GetActivityLog uses.
     */
    private void onScrollGetActivityLog() {
        try {

            if (conn.haveNetworkConnection()) {
                url = AppUtility.webServiceUrl + "/api/ActivityLog/Get?pUserId=" + AppUtility.userid + "&pPageIndex=" + pPageIndex + "&pPageSize=" + pageSize;
                SharedPreferencesUtil.savePreferences(getActivity(), "url_history_cache" + pPageIndex, url);
            }
            if (!conn.haveNetworkConnection())
                url = SharedPreferencesUtil.readPreferences(getActivity(), "url_history_cache" + pPageIndex, null);

            Cache cache = mRequestQueue.getCache();
            Cache.Entry entry = cache.get(url);

            if (entry != null) {
                try {
                    if (conn.haveNetworkConnection()) {
                        // There is no swipe on this path, so the progress bar is shown whenever
                        // the network is up.
                        progressBarLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                        LoadActivityLog(url);

                    } else {
                        progressBarLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.INVISIBLE);
                        showNoInternetMessage();
                    }
                } catch (Exception e) {
                     e.printStackTrace();
                }
            } else {
                if (conn.haveNetworkConnection()) {
                    progressBarLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBarLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.INVISIBLE);
                    showNoInternetMessage();
                }

                LoadActivityLog(url);
            }

        } catch (Exception e) {
        }
    }


    /**
     * Queues one GET for urlload when online. Volley delivers both listeners on the main thread by
     * default, so they can change the views directly.
     */
    private void LoadActivityLog(final String urlload) {
        try {
            if (conn.haveNetworkConnection()) {

                JsonArrayRequest req = new JsonArrayRequest(urlload, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // On a resume-triggered load, the list is emptied again just before the
                        // new page is appended.
                        if (isRefreshCall)
                            items.clear();

                        fillAdapterData(response);
                        isRefreshCall = false;
                        isSwipedToRefresh = false;
                        // The swipe spinner is stopped on success and on the error path.
                        refreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error path hides all progress views and clears the swipe state.
                        progressBarLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.INVISIBLE);
                        isSwipedToRefresh = false;
                        refreshLayout.setRefreshing(false);

                        error.printStackTrace();
                        // Only server errors and timeouts produce a message. Other errors just
                        // hide the progress views. The host must be an ActionBarTabActivity, as
                        // elsewhere in this class.
                        if (error instanceof ServerError) {
                            appUtility.showAlertSnackBar(getActivity(),
                                    "Connection error",
                                    ((ActionBarTabActivity) getActivity()).coordinatorLayout);
                        }

                        if (error instanceof TimeoutError) {
                            appUtility.showAlertSnackBar(getActivity(),
                                    "Connection timed out",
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

                // The socket timeout comes from AppUtility.socketTimeout. The retry count and the
                // backoff multiplier use Volley's defaults.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

                req.setRetryPolicy(policy);
                mRequestQueue.add(req);

            } else {
                // Offline, no request is queued, so no callback will reset the progress views and
                // swipe spinner; they are reset here.
                progressBarLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
                isSwipedToRefresh = false;
                refreshLayout.setRefreshing(false);
                showNoInternetMessage();
            }
        } catch (Exception e) {
            // A failure while building or queuing the request only hides the progress views. The
            // swipe spinner is not stopped here.
            progressBarLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }


    /**
     * Turns one page of log objects into list items. The first object's totalRecords gives
     * totalPages. Each object then becomes an EntryItemHistory row, preceded by a SectionItem
     * header when its local date differs from current_date.
     */
    private void fillAdapterData(JSONArray jaOriginal) {
        if (!jaOriginal.equals("null")) {
            jArray = new JSONArray();
        }
        else {
            empty_activity_text.setVisibility(View.VISIBLE);
            progressBarLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            appUtility.showAlertSnackBar(getActivity(),
                    getResources().getString(R.string.no_services_found),
                    ((ActionBarTabActivity) getActivity()).coordinatorLayout);
            return;
        }

        sizeCache = jaOriginal.length();

        try {
            // An empty page empties the whole list and rebuilds the adapter over it, even when
            // earlier pages were showing.
            if (sizeCache == 0) {

                 empty_activity_text.setVisibility(View.VISIBLE);
                items.clear();
                adapter = new MyHubAdapterNew(getActivity(), items);
                lv.setAdapter(adapter);
                progressBar.setVisibility(View.INVISIBLE);
                progressBarLayout.setVisibility(View.GONE);
            } else {
                empty_activity_text.setVisibility(View.GONE);

                SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");

                // totalPages is the ceiling of totalRecords / pageSize, taken from the decimal
                // string. For example, 23 / 10 gives "2.3"; the fraction ".3" is at least 0.1, so
                // totalPages is 3. 20 / 10 gives "2.0"; ".0" is below 0.1, so totalPages is 2.
                String totalRecords = String.valueOf((((jaOriginal.getJSONObject(0).getDouble("totalRecords") / pageSize))));
                if (!totalRecords.equals("") && totalRecords != null) {
                    if (totalRecords.contains(".")) {
                        if (Double.parseDouble(totalRecords.substring(totalRecords.indexOf('.'))) >= 0.1)
                            totalPages = Integer.parseInt(totalRecords.substring(0, totalRecords.indexOf('.'))) + 1;
                        else
                            totalPages = Integer.parseInt(totalRecords.substring(0, totalRecords.indexOf('.')));
                    } else
                        totalPages = Integer.parseInt(totalRecords);
                } else
                    totalPages = 0;

                for (int i = 0; i < jaOriginal.length(); i++) {
                    JSONObject jObject = jaOriginal.getJSONObject(i);
                    // Drops the first six and the last two characters of transactionDate. The rest
                    // must parse as a long, or the outer catch ends processing of the whole page.
                    String pUTCDate = jObject.getString("transactionDate").substring(6, jObject.getString("transactionDate").length() - 2);
                    String strDate = app.GetLocalDate(Long.parseLong(pUTCDate));
                    // The first ten characters of GetLocalDate's result must be in MM/dd/yyyy form
                    // for vSDF.parse below. A mismatch throws outside the per-row try, which stops
                    // the rest of the page.
                    String datens = strDate.substring(0, 10);
                    String dateConvertedd = AppUtility.convertTimeToHoursAndMinutes(Long.valueOf(pUTCDate));
                    String pOrderDate = strDate.substring(0, 10);
                    Date pdate = vSDF.parse(pOrderDate);
                    String stringMonth = (String) DateFormat.format("MMM", pdate); // short month name, e.g. Sep
                    String year = (String) DateFormat.format("yyyy", pdate);

                    String day = (String) DateFormat.format("dd", pdate);

                    // The header text is the short month name, a space, the two-digit day, a comma
                    // and the four-digit year.
                    pOrderDate = stringMonth+" "+day+", "+year;

                    try {
                        // The first row after a reset always opens a section. Later rows add a
                        // header only when their date differs from current_date.
                        if (first_loop == 1) {
                            current_date = pOrderDate;
                            items.add(new SectionItem(current_date));

                            items.add(new EntryItemHistory(
                                            jObject.getString("logActivity"),
                                            jObject.getString("serviceName"),
                                            jObject.getString("categoryName"),
                                            jObject.getString("calleeName"),
                                            jObject.getString("orderId"),
                                            jObject.getString("serviceId"),
                                            jObject.getString("userName"),
                                            jObject.getString("calleeId"),
                                            jObject.getString("categoryId"),
                                            jObject.getString("userId"),
                                            jObject.getString("orderType").toString(),
                                            dateConvertedd
                                    )
                            );
                            first_loop++;
                        } else if (current_date.equals(pOrderDate)) {
                            current_date = pOrderDate;
                            items.add(new EntryItemHistory(
                                            jObject.getString("logActivity"),
                                            jObject.getString("serviceName"),
                                            jObject.getString("categoryName"),
                                            jObject.getString("calleeName"),
                                            jObject.getString("orderId"),
                                            jObject.getString("serviceId"),
                                            jObject.getString("userName"),
                                            jObject.getString("calleeId"),
                                            jObject.getString("categoryId"),
                                            jObject.getString("userId"),
                                            jObject.getString("orderType").toString(),
                                            dateConvertedd
                                    )
                            );
                        } else {
                            current_date = pOrderDate;
                            items.add(new SectionItem(current_date));

                            items.add(new EntryItemHistory(
                                            jObject.getString("logActivity"),
                                            jObject.getString("serviceName"),
                                            jObject.getString("categoryName"),
                                            jObject.getString("calleeName"),
                                            jObject.getString("orderId"),
                                            jObject.getString("serviceId"),
                                            jObject.getString("userName"),
                                            jObject.getString("calleeId"),
                                            jObject.getString("categoryId"),
                                            jObject.getString("userId"),
                                            jObject.getString("orderType").toString(),
                                            dateConvertedd
                                    )
                            );
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    if (items.size() > 0) {
                        // The list state is saved before the adapter is reattached and restored
                        // after it, so appending a page keeps the current scroll position.
                        Parcelable state = lv.onSaveInstanceState();
                        lv.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        lv.onRestoreInstanceState(state);
                    } else {
                        empty_activity_text.setVisibility(View.GONE);
                        appUtility.showAlertSnackBar(getActivity(),
                                getResources().getString(R.string.no_services_found),
                                ((ActionBarTabActivity) getActivity()).coordinatorLayout);
                    }
                } catch (Exception e) {
                }

                progressBarLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            progressBarLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    /**
     * Each return to the fragment reloads page one with isRefreshCall set, unless a profile is
     * being visited.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!AppUtility.visitingBusinessProfile && !AppUtility.visitingCustomerProfile) {
                isRefreshCall = true;
                GetActivityLog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the queue created in onCreateView. A rebuilt view creates a fresh queue.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRequestQueue != null)
            mRequestQueue.stop();
    }

    /**
     * Casts the host to ActionBarTabActivity to reach its coordinatorLayout for the snackbar, so
     * the fragment must be hosted there.
     */
    private void showNoInternetMessage() {
        appUtility.showAlertSnackBar(getActivity(),
                getResources().getString(R.string.toast_no_internet_connection),
                ((ActionBarTabActivity) getActivity()).coordinatorLayout);
    }


};
