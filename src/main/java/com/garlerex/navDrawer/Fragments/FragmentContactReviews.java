/*
 * Shows a paged list of reviews for the profile held by the host ActivityContactProfile, fetched
 * with Volley as JSON arrays. onCreateView sets up the views and a scroll listener, then asks for
 * page 1 if the device is online. When the user drags to the bottom of the list, the listener asks
 * for the next page as long as pPageIndex stays within totalPages. Each response goes to
 * fillAdapterData, which recomputes totalPages and appends rows to the shared ReviewsAdapter. On a
 * fresh load (isFromScroll false) it first clears the old rows and then attaches the adapter. The
 * fragment must be hosted by ActivityContactProfile, because it casts getActivity() to that class.
 */
package com.garlerex.navDrawer.Fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.adapter.ReviewsAdapter;
import com.garlerex.navDrawer.Activities.ActivityContactProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentContactReviews extends Fragment {
    private ReviewsAdapter headerAdapter;
    private ListView listView;
    private TextView review_text;
    private ProgressBar progressBar;
    private InternetConnection conn;
    private RequestQueue mRequestQueue;
    String url;
    /**
     * Rows asked for per request; it is also the divisor that turns totalRecords into totalPages,
     * so both uses change together.
     */
    private int pPageSize = 10;
    /**
     * One-based page number sent as pPageIndex; only the scroll listener changes it, stepping it
     * back when offline.
     */
    private int pPageIndex = 1;
    /**
     * Page count from the latest response; starting at 1 means a drag before any reply makes the
     * index 2, which is past the bound, so nothing is requested.
     */
    int totalPages = 1;
    boolean userScrolled = false;
    /**
     * True while the pending request fetches a further page, so the response appends to the
     * adapter instead of clearing it and does not re-attach it; the error, offline and exception
     * paths reset it.
     */
    private boolean isFromScroll = false;
    TextView empty_review_text;
    CoordinatorLayout coordinatorLayout;
    AppUtility appUtility;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_contact_reviews, container,
                false);

        listView = (ListView) view.findViewById(R.id.review_itemListView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        review_text = (TextView) view.findViewById(R.id.review_text);

        // The queue belongs to this view; onDestroyView cancels everything in it and stops it.
        mRequestQueue = Volley.newRequestQueue(getActivity());

        empty_review_text = (TextView) view.findViewById(R.id.empty_review_text);
        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        ((ActivityContactProfile) getActivity()).hideProgress();

        conn = new InternetConnection(getActivity());
        headerAdapter = new ReviewsAdapter(getActivity(), "0");

        LayoutInflater inflaterFooter = getActivity()
                .getLayoutInflater();
        ViewGroup footer = (ViewGroup) inflaterFooter.inflate(
                R.layout.trends_listview_footer, listView, false);

        // Added as non-selectable; it still counts in listView.getCount(), which the end-of-list
        // check in the scroll listener compares against.
        listView.addFooterView(footer, null, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a touch drag can trigger paging; flings and the idle state are ignored.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                    int visibleItems = 0;
                    // Counts the child views the list currently holds, which are the rows on
                    // screen, so firstVisiblePosition plus this count is one past the last visible
                    // position.
                    for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
                        if (listView.getChildAt(i) != null) {
                            visibleItems = visibleItems + 1;
                        }
                    }

                    if (!userScrolled)
                        return;

                    // Load the next page once the end of the list is reached
                    if ((listView.getFirstVisiblePosition() + visibleItems) == listView
                            .getCount()) {
                        // The page index advances before the bound check. Offline, it steps back
                        // and the spinner hides, so the next drag asks for the same page.
                        userScrolled = false;
                        pPageIndex = pPageIndex + 1;
                        // Example with totalPages 3: drags at the end load pages 2 and 3; the next
                        // drag makes the index 4 and sends no request.
                        if (pPageIndex <= totalPages) {
                            progressBar.setVisibility(View.VISIBLE);
                            if (conn.haveNetworkConnection()) {
                                isFromScroll = true;
                                LoadReviewsList();
                            } else {
                                pPageIndex = pPageIndex - 1;
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // Offline at creation, no request is made here and the list starts without rows.
        if (conn.haveNetworkConnection()) {
            LoadReviewsList();
        }
        return view;
    }

    private void LoadReviewsList() {
        // The profile id comes from the host's userId, and the page values are read at call time,
        // so pPageIndex must be updated before this method is called.
        url = AppUtility.webServiceUrl + "/API/UserOrder/GetReviewHistory?pProfileId=" + ((ActivityContactProfile) getActivity()).userId + "&pPageIndex=" + pPageIndex + "&pPageSize=" + pPageSize;
        try {
            // Without a connection, the else branch shows a snackbar instead of queuing a request.
            if (conn.haveNetworkConnection()) {
                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // A fresh load clears both the adapter's rows and its adapterData
                                // before the new page is added; appended pages keep the existing
                                // rows.
                                if (!isFromScroll) {
                                    if (headerAdapter != null
                                            && headerAdapter.getCount() > 0) {
                                        headerAdapter.ClearData();
                                        headerAdapter.adapterData.clear();
                                    }
                                }
                                fillAdapterData(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isFromScroll = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        error.printStackTrace();
                        try {
                            // The empty text replaces review_text only when no rows have loaded,
                            // so a failed later page leaves the earlier pages on screen.
                            if (headerAdapter != null && headerAdapter.getCount() == 0) {
                                review_text.setVisibility(View.GONE);
                                empty_review_text.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only server errors and timeouts show a snackbar, on the host's static
                        // coordinatorLayout; other failures are only printed.
                        if (error instanceof ServerError) {
                            appUtility.showAlertSnackBar(getActivity(), getString(R.string.connection_error_string), ActivityContactProfile.coordinatorLayout);

                        }
                        if (error instanceof TimeoutError) {
                            appUtility.showAlertSnackBar(getActivity(), getString(R.string.connection_time_out_string), ActivityContactProfile.coordinatorLayout);
                        }
                    }
                }) {
                    // Every request sends AppUtility.token_cell as the Auth-Token header.
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Auth-Token", AppUtility.token_cell);
                        return params;
                    }
                };

                // One retry with a backoff multiplier of 1.0: Volley adds the current timeout
                // times the multiplier, so a 10000 ms socketTimeout would give the retry 20000 ms.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout, 1, 1.0f);
                req.setRetryPolicy(policy);
                // With caching off, every page comes from the server and never from Volley's
                // cache.
                req.setShouldCache(false);
                mRequestQueue.add(req);
            } else {
                isFromScroll = false;
                // Offline, the snackbar goes to this fragment's own coordinatorLayout, not to the
                // host's one used by the error listener.
                appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        } catch (Exception e) {
            isFromScroll = false;
            e.printStackTrace();
        }
    }

    /**
     * Turns one page of JSON rows into adapter items, then refreshes the list, the spinner and the
     * empty-state views.
     */
    private void fillAdapterData(JSONArray response) {
        if (!response.equals("null")) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            MyApplication app = new MyApplication();
            try {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject obj = response.getJSONObject(i);
                    Double tempPrice = Double.valueOf(0);
                    String strDate;
                    // Every row carries the overall record count, so totalPages is recomputed on
                    // each row and the last row's value stands.
                    double totalRecord = obj.getDouble("totalRecords");

                    String averages = String
                            .valueOf(totalRecord / pPageSize);

                    // Round the page count up when the fractional part is at least 0.1
                    if (!averages.equals("") && averages != null) {
                        // Example with pPageSize 10: 23 records give "2.3", whose fraction .3
                        // makes 3 pages, while 20 records give "2.0", which makes 2 pages. Every
                        // non-zero remainder is at least 0.1 only while pPageSize is 10 or less,
                        // so only then does any partial page round up.
                        if (averages.contains(".")) {
                            String result = averages.substring(averages.indexOf('.'));
                            tempPrice = Double.parseDouble(result);
                            if (tempPrice >= 0.1) {
                                totalPages = Integer
                                        .parseInt(averages.substring(
                                                0, averages.indexOf('.'))) + 1;
                            } else {
                                totalPages = Integer
                                        .parseInt(averages.substring(
                                                0, averages.indexOf('.')));
                            }
                        } else {
                            totalPages = Integer.parseInt(averages);
                        }
                    } else {
                        totalPages = 0;
                    }

                    // A missing key throws JSONException and ends the loop; rows added before it
                    // stay in the adapter.
                    String rowID = obj.getString("rowId");
                    String orderID = obj.getString("orderId");
                    String orderByName = obj.getString("orderBy");
                    String serviceID = obj.getString("serviceId");
                    String ServiceName = obj.getString("serviceName");
                    String orderedFrom = obj.getString("review_From");
                    String orderedTo = obj.getString("review_To");
                    String orderedBy = obj.getString("reviewerName");
                    String modifiedOn = obj.getString("modifiedOn");
                    String rating = obj.getString("rating");
                    String review = obj.getString("remarks");
                    String reviewAudioFileDuration = obj
                            .getString("reviewAudioFileDuration");

                    // Keeps the characters between the first six and the last two of modifiedOn;
                    // they must parse as a long, or NumberFormatException ends the loop.
                    strDate = modifiedOn.substring(6, modifiedOn.length() - 2);
                    Long timeStamp = Long.parseLong(strDate);
                    strDate = app.GetLocalDate(timeStamp);

                    // The first ten characters of GetLocalDate's result must match MM/dd/yyyy or
                    // ParseException is thrown; the displayed date is the first 12 characters of
                    // Date.toLocaleString().
                    String pOrderDate = strDate.substring(0, 10);
                    pOrderDate = sdf.parse(pOrderDate).toLocaleString().substring(0, 12);

                    headerAdapter.addItem(rowID, orderID, serviceID, ServiceName, orderByName, orderedFrom,
                            orderedBy, orderedTo, rating, reviewAudioFileDuration, review, pOrderDate);
                }

                // Only a fresh load attaches the adapter; appended pages reuse the one already
                // attached.
                if (!isFromScroll) {
                    listView.setAdapter(headerAdapter);
                }
                // Saving and restoring the list state around notifyDataSetChanged keeps the scroll
                // position while new rows appear at the bottom.
                Parcelable state = listView.onSaveInstanceState();
                headerAdapter.notifyDataSetChanged();
                listView.onRestoreInstanceState(state);
                progressBar.setVisibility(View.GONE);

                if (headerAdapter.getCount() == 0) {
                    review_text.setVisibility(View.GONE);
                    empty_review_text.setVisibility(View.VISIBLE);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // A malformed row shows a try-again snackbar and hides the spinner; if no rows
                // exist, the empty text is shown.
                appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_try_again), coordinatorLayout);
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                if (headerAdapter.getCount() == 0) {
                    review_text.setVisibility(View.GONE);
                    empty_review_text.setVisibility(View.VISIBLE);
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                if (headerAdapter.getCount() == 0) {
                    review_text.setVisibility(View.GONE);
                    empty_review_text.setVisibility(View.VISIBLE);
                }
            }
        } else {
            progressBar.setVisibility(View.GONE);
            appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_try_again), coordinatorLayout);
            if (headerAdapter.getCount() == 0) {
                review_text.setVisibility(View.GONE);
                empty_review_text.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Any exception from resetPlayer is printed; super.onStop has already run, so the stop
            // completes.
            headerAdapter.resetPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending requests, so no answer reaches the fragment once it has left the
     * screen, and stops the queue's threads.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The filter accepts every request in the queue.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        mRequestQueue.stop();
    }
}
