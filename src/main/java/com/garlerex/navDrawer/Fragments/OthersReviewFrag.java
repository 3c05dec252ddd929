/*
 * Shows a paged list of reviews for the profile whose userId the host ActivityOthersProfile holds,
 * fetching pages as JSON arrays over Volley with an Auth-Token header. onCreateView loads page 1
 * when online. A touch scroll that begins with the last row visible requests the next page until
 * totalPages is reached. LoadReviewsList builds the request from pPageIndex and pPageSize and
 * hands the response to fillAdapterData, which recomputes totalPages, converts each row's date and
 * adds it to the adapter. isFromScroll, set before a request, tells the callbacks whether to
 * replace or append rows and whether to roll back pPageIndex on error.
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
import com.garlerex.navDrawer.Activities.ActivityOthersProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OthersReviewFrag extends Fragment {
    /**
     * Queue owned by this view: created in onCreateView, and cancelled and stopped in
     * onDestroyView.
     */
    private RequestQueue mRequestQueue;
    private ProgressBar progressBar;
    private TextView leaveReview, review_text;
    private ListView listView;
    private ReviewsAdapter headeradpter;
    private InternetConnection conn;
    String url;
    TextView empty_review_text;
    /**
     * Pages are 1-based and hold ten rows; pPageIndex is the page last requested.
     */
    private int pPageSize = 10, pPageIndex = 1;
    /**
     * Stays 1 until a response carries totalRecords, so before then a scroll's increment to 2
     * fails the bound check and nothing is loaded.
     */
    int totalPages = 1;
    boolean userScrolled = false;
    CoordinatorLayout coordinatorLayout;
    /**
     * True while a scroll-triggered request is pending: its response appends instead of replacing,
     * and its error undoes the page increment.
     */
    private boolean isFromScroll = false;
    AppUtility appUtility;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.others_review_frag, container, false);

        leaveReview = (TextView) view.findViewById(R.id.leave_a_review);
        listView = (ListView) view.findViewById(R.id.review_itemListView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        review_text = (TextView) view.findViewById(R.id.review_text);
        mRequestQueue = Volley.newRequestQueue(getActivity());
        empty_review_text = (TextView) view.findViewById(R.id.empty_review_text);
        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        ((ActivityOthersProfile) getActivity()).hideProgress();

        conn = new InternetConnection(getActivity());
        headeradpter = new ReviewsAdapter(getActivity(), "0");

        LayoutInflater inflaterFooter = getActivity().getLayoutInflater();
        ViewGroup footer = (ViewGroup) inflaterFooter.inflate(R.layout.trends_listview_footer, listView, false);
        // The footer is added as non-selectable with no data object, before any adapter is set.
        listView.addFooterView(footer, null, false);

        leaveReview.setVisibility(View.GONE);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The bottom test runs only when a drag begins, so the last row must already be on
                // screen when the user touches and scrolls.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                    int count = 0;
                    // getChildAt takes child indexes, not adapter positions, so count ends as the
                    // number of attached rows, capped at lastVisiblePosition + 1.
                    for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
                        if (listView.getChildAt(i) != null) {
                            count++;
                        }
                    }
                    // Example: first visible position 12 plus 8 attached rows equals a count of
                    // 20, so the list is at its end and the next page is requested.
                    if (userScrolled && (listView.getFirstVisiblePosition() + count == listView.getCount())) {
                        userScrolled = false;
                        // The index advances before the bound check and is rolled back if
                        // there is no connection or the request fails.
                        pPageIndex++;
                        // With totalPages 3, a scroll after page 3 raises the index to 4 and sends
                        // nothing.
                        if (pPageIndex <= totalPages) {
                            if (conn.haveNetworkConnection()) {
                                progressBar.setVisibility(View.VISIBLE);
                                //Access the internet if user is connected to the internet.
                                isFromScroll = true;
                                LoadReviewsList();

                            } else {
                                pPageIndex--;
                            }
                        }
                    }
                }
            }
        });

        // Initial load: page 1 in replace mode, so its response clears any earlier rows.
        pPageIndex = 1;
        isFromScroll = false;
        //Check for internet
        if (conn.haveNetworkConnection()) {
            //Access the internet if user is connected to the internet.
            LoadReviewsList();
        }

        return view;
    }

    private void LoadReviewsList() {

        // The URL takes pPageIndex as it is at call time, so callers set the page before calling.
        url = AppUtility.webServiceUrl + "/API/UserOrder/GetReviewHistory?pProfileId="+((ActivityOthersProfile) getActivity()).userId+"&pPageIndex=" + pPageIndex + "&pPageSize=" + pPageSize;
        try{
            // When offline here, no request is queued and only the mode flag is reset.
            if (conn.haveNetworkConnection()) {
                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response)
                            {
                                // Only a non-scroll load clears existing rows, so page 1 replaces
                                // and later pages append.
                                if(!isFromScroll && headeradpter != null && headeradpter.getCount() > 0){
                                    headeradpter.ClearData();
                                    headeradpter.adapterData.clear();
                                }
                                fillAdapterData(response);
                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Undo the increment made in the scroll listener so the same page is
                        // requested again on the next scroll.
                        if (isFromScroll) {
                            pPageIndex--;
                        }
                        isFromScroll = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        error.printStackTrace();
                        try{
                            // Swap the heading for the empty message only when nothing has been
                            // loaded so far.
                            if(headeradpter != null && headeradpter.getCount() == 0){
                                review_text.setVisibility(View.GONE);
                                empty_review_text.setVisibility(View.VISIBLE);
                            }
                        }catch (Exception e){e.printStackTrace();}
                        // Only server errors and timeouts raise a snackbar, shown on the host's
                        // static coordinatorLayout; other errors just hide the spinner.
                        if (error instanceof ServerError)
                        {
                            appUtility.showAlertSnackBar(getActivity(), "Connection error", ActivityOthersProfile.coordinatorLayout);
                        }

                        if (error instanceof TimeoutError)
                        {
                            appUtility.showAlertSnackBar(getActivity(), "Connection timed out", ActivityOthersProfile.coordinatorLayout);
                        }
                    }
                })

                {   @Override
                    public Map<String, String> getHeaders() throws AuthFailureError
                    {
                        // Every page request carries the token held in AppUtility.token_cell.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Auth-Token", AppUtility.token_cell);
                        return params;
                    }
                };

                // One retry with backoff multiplier 1.0: Volley adds timeout × 1.0 before
                // retrying, so with a 5000 ms timeout the second attempt waits 10000 ms.
                RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout,
                        1, 1.0f);
                req.setRetryPolicy(policy);
                // Uncached, so each page request goes to the server again.
                req.setShouldCache(false);
                // Tagged with this fragment so cancelAll(this) in onDestroyView drops it.
                req.setTag(this);
                mRequestQueue.add(req);
            }
            else {
                isFromScroll = false;
                appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        }catch (Exception ie){
            isFromScroll = false;
            ie.printStackTrace();
        }
    }

    private void fillAdapterData(JSONArray response) {
        if (!(response.equals("null"))) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            MyApplication app = new MyApplication();
            try {
                for (int i = 0; i < response.length(); i++) {

                    JSONObject obj = response.getJSONObject(i);

                    // totalPages is recomputed from every row and rounded up by reading the
                    // decimal text: 23 records / 10 gives "2.3", whose fraction 0.3 is at least
                    // 0.1, so 3 pages. 20 gives "2.0" and stays 2. With a page size of 10, any
                    // remainder yields a fraction of at least 0.1. An empty array leaves
                    // totalPages unchanged.
                    String total_jobs_str = String.valueOf((obj.getDouble("totalRecords")) / pPageSize);
                    if (!total_jobs_str.equals("") && total_jobs_str != null) {
                        if (total_jobs_str.contains(".")) {
                            double dec = Double.parseDouble(total_jobs_str.substring(total_jobs_str.indexOf('.')));
                            if (dec >= 0.1) {
                                totalPages = Integer.parseInt(total_jobs_str.substring(0, total_jobs_str.indexOf('.'))) + 1;
                            } else {
                                totalPages = Integer.parseInt(total_jobs_str.substring(0, total_jobs_str.indexOf('.')));
                            }
                        } else {
                            totalPages = Integer.parseInt(total_jobs_str);
                        }
                    }
                    else{
                        totalPages = 0;
                    }

                    // Strip the six leading and two trailing characters around the millisecond value
                    String date = obj.getString("modifiedOn").substring(6, obj.getString("modifiedOn").length() - 2);
                    // If the trimmed text is not a plain integer, NumberFormatException ends the
                    // loop through the first catch below.
                    long longMilliPrice = Long.parseLong(date);

                    date = app.GetLocalDate(longMilliPrice);
                    // The first 10 characters of GetLocalDate's result must match MM/dd/yyyy, or a
                    // ParseException ends the loop. Rows parsed before it are still shown.
                    String pOrderDate = date.substring(0, 10);
                    Date array = dateFormat.parse(pOrderDate);
                    // The displayed date is the first 12 characters of the date's text form, which
                    // follows the device's default locale.
                    String currentDate = array.toLocaleString().substring(0, 12);

                    // A missing key makes getString throw JSONException, handled by the last
                    // catch.
                    headeradpter.addItem(
                            obj.getString("rowId"),
                            obj.getString("orderId"),
                            obj.getString("serviceId"),
                            obj.getString("serviceName"),
                            obj.getString("orderBy"),
                            obj.getString("review_From"),
                            obj.getString("reviewerName"),
                            obj.getString("review_To"),
                            obj.getString("rating"),
                            obj.getString("reviewAudioFileDuration"),
                            obj.getString("remarks"),
                            currentDate);
                }

                // Only the initial load attaches the adapter; scroll loads add to the one already
                // set.
                if (!isFromScroll) {
                    listView.setAdapter(headeradpter);
                }
                // Saving and restoring the list state around the notify keeps the user's scroll
                // position after rows are appended.
                Parcelable state = listView.onSaveInstanceState();
                headeradpter.notifyDataSetChanged();
                listView.onRestoreInstanceState(state);

                progressBar.setVisibility(View.GONE);
                if (headeradpter.getCount() == 0) {
                    review_text.setVisibility(View.GONE);
                    empty_review_text.setVisibility(View.VISIBLE);
                }
            } catch (ParseException | NumberFormatException e) {
                e.printStackTrace();
                if (!isFromScroll) {
                    listView.setAdapter(headeradpter);
                }
                headeradpter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                if (headeradpter.getCount() == 0) {
                    review_text.setVisibility(View.GONE);
                    empty_review_text.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_try_again), coordinatorLayout);
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                if (headeradpter.getCount() == 0) {
                    review_text.setVisibility(View.GONE);
                    empty_review_text.setVisibility(View.VISIBLE);
                }
            }
        } else {
            progressBar.setVisibility(View.GONE);
            appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_try_again), coordinatorLayout);
            if (headeradpter.getCount() == 0) {
                review_text.setVisibility(View.GONE);
                empty_review_text.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The adapter's player is reset each time the fragment stops; failures are only
            // logged.
            headeradpter.resetPlayer();
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling by tag keeps queued responses from reaching this fragment's destroyed views.
        // stop halts this queue, and a newly created view builds a new one.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
    }

}
