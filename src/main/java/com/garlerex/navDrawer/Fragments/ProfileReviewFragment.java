/*
 * Loads review rows from a paged web service into a ListView, ten rows per page, and appends the
 * next page when the user scrolls to the bottom. onCreateView resets paging and requests page one.
 * The scroll listener raises pPageIndex and sets isFromScroll before calling LoadReviewsList. The
 * Volley response goes to fillAdapterData, which also works out totalPages from totalRecords; on
 * error, or with no network, a page raised by scrolling is rolled back. isFromScroll decides
 * whether a response replaces the adapter's rows or is appended to them. The request queue is
 * created per view and is cancelled and stopped in onDestroyView.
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
import com.garlerex.navDrawer.Activities.LogedinUserProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileReviewFragment extends Fragment {
    private RequestQueue mRequestQueue;
    private ListView listView;
    private ProgressBar progressBar;
    private ReviewsAdapter headeradpter;
    AppUtility appUtility;



    private InternetConnection conn;
    /**
     * Rows requested per page; also the divisor for the page count in fillAdapterData.
     */
    private int pPageSize = 10;
    /**
     * One-based page index; the scroll listener raises it and error paths roll it back.
     */
    private int pPageIndex = 1;
    /**
     * Upper bound for scrolling, recomputed from totalRecords on each row received; an empty
     * response leaves it unchanged.
     */
    int totalPages = 1;
    boolean userScrolled = false;
    CoordinatorLayout coordinatorLayout;
    /**
     * True while a scroll-triggered page is loading: responses are appended instead of replacing
     * rows, and failures decrement pPageIndex.
     */
    private boolean isFromScroll=false;
    String  url;
    TextView empty_review_text;
    private TextView review_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view=inflater.inflate(R.layout.profile_review_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.review_itemListView);
        progressBar=(ProgressBar) view.findViewById(R.id.progressBar2);
        review_text=(TextView) view.findViewById(R.id.review_text);
        // A new queue for each created view, which onDestroyView stops.
        mRequestQueue = Volley.newRequestQueue(getActivity());
        empty_review_text=(TextView) view.findViewById(R.id.empty_review_text);
        appUtility=new AppUtility();
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);

        // Hides the progress indicator of whichever host shows this fragment.
        if (getActivity() instanceof LogedinUserProfile) LogedinUserProfile.hideProgress(); else ProfileFragment.hideProgress();
        conn = new InternetConnection(getActivity());
        headeradpter = new ReviewsAdapter(getActivity(),"0");
        LayoutInflater adbInflaterFooter = getActivity().getLayoutInflater();
        ViewGroup footer = (ViewGroup) adbInflaterFooter.inflate(
                R.layout.trends_listview_footer, listView, false);
        // A non-selectable footer; ListView.getCount includes it, which the end-of-list test below
        // relies on.
        listView.addFooterView(footer, null, false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                // Checked only when a touch scroll starts, so a fling that reaches the bottom
                // without a new touch does not load a page.
                if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                    int visibleItemCount = 0;
                    // Counts child views at indexes up to the last visible position, giving the
                    // number of rows on screen.
                    for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
                        if (listView.getChildAt(i) != null) {
                            visibleItemCount++;
                        }
                    }

                    // Load the next page once the end of the list is reached
                    if (userScrolled
                            && (listView.getFirstVisiblePosition()
                            + visibleItemCount == listView
                            .getCount())) {
                        userScrolled = false;
                        // The index is raised only when a next page exists and a request is made.
                        if (pPageIndex < totalPages && conn.haveNetworkConnection()) {
                            pPageIndex++;
                            progressBar.setVisibility(View.VISIBLE);
                            isFromScroll=true;
                            LoadReviewsList();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });


       // Paging starts over each time the view is created, so page one replaces any earlier rows.
       pPageIndex = 1;
       isFromScroll = false;
       if(conn.haveNetworkConnection()){
           LoadReviewsList();
       }

        return view;
    }

    private void LoadReviewsList() {

        // With neither visiting flag set the id comes from AppUtility.userid, otherwise from
        // LogedinUserProfile.userId; both use the current pPageIndex and pPageSize.
        if(!AppUtility.visitingBusinessProfile && !AppUtility.visitingCustomerProfile) {
            url = AppUtility.webServiceUrl + "/API/UserOrder/GetReviewHistory?pProfileId=" +AppUtility.userid + "&pPageIndex=" + pPageIndex + "&pPageSize=" + pPageSize;
        }else {
            url = AppUtility.webServiceUrl + "/API/UserOrder/GetReviewHistory?pProfileId=" + LogedinUserProfile.userId + "&pPageIndex=" + pPageIndex + "&pPageSize=" + pPageSize;
        }
        try {
            if(conn.haveNetworkConnection()){
            JsonArrayRequest req = new JsonArrayRequest( url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // A non-scroll load clears the adapter first, so reloading page one
                            // replaces the rows instead of duplicating them.
                            if(!isFromScroll && headeradpter!=null&& headeradpter.getCount()>0){
                               headeradpter.ClearData();
                                headeradpter.adapterData.clear();
                            }

                            fillAdapterData(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse( VolleyError error) {
                    // Rolling the index back means the next scroll asks for the same page again.
                    if (isFromScroll) pPageIndex--;
                    isFromScroll=false;
                    progressBar.setVisibility(View.INVISIBLE);
                    error.printStackTrace();
                    try {
                        // The empty-state text replaces the header only when no rows were loaded;
                        // a failed later page keeps the rows already shown.
                        if (headeradpter != null && headeradpter.getCount() == 0) {
                            review_text.setVisibility(View.GONE);
                            empty_review_text.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only server and timeout errors get a snackbar; other Volley errors are only
                    // logged.
                    if (error instanceof ServerError) {
                        appUtility.showAlertSnackBar(getActivity(), "Connection error", LogedinUserProfile.coordinatorLayout);
                    }if (error instanceof TimeoutError) {
                        appUtility.showAlertSnackBar(getActivity(), "Connection timed out", LogedinUserProfile.coordinatorLayout);

                    }
                }

            }){
                /** Passing some request headers**/
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Each request carries the current AppUtility.token_cell as the Auth-Token
                    // header.
                    params.put("Auth-Token", AppUtility.token_cell);
                    return params;
                }
            };

                // Timeout from AppUtility.socketTimeout with one retry at the default backoff.
                RetryPolicy policy = new DefaultRetryPolicy(
                        AppUtility.socketTimeout, 1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                req.setRetryPolicy(policy);
                // Caching is off so every page is fetched fresh; the tag lets onDestroyView cancel
                // this fragment's requests.
                req.setShouldCache(false);
                req.setTag(this);
                mRequestQueue.add(req);
            }else{
                if (isFromScroll) pPageIndex--;
                isFromScroll=false;
                appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);

            }
        }catch(Exception e){
            // pPageIndex is left as it is on this path.
            isFromScroll=false;
            e.printStackTrace();
        }
    }

    // this method is use to get JsonArray response from server and fill those data in adapter
    private void fillAdapterData(JSONArray response) {

        if (!response.equals("null"))
        {
            SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");
            MyApplication app = new MyApplication();
            try
            {


                for(int i=0;i<response.length();i++){

                    JSONObject obj = response.getJSONObject(i);
                    // Each row carries the total record count. Worked numbers: 23 records / 10
                    // gives "2.3", the fraction .3 is at least 0.1 so totalPages is 3; 20 gives
                    // "2.0", so totalPages is 2.
                    double totalPage=obj.getDouble("totalRecords");
                    String total= String.valueOf(totalPage/pPageSize);
                    if(total.equals("")||total==null){
                        totalPages=0;
                    }else if(total.contains(".")){
                        // Round the page count up when there is a remainder
                        Double decimal_total=Double.parseDouble(total.substring(total.indexOf('.')));
                        if(decimal_total>= 0.1){
                            totalPages= Integer.parseInt(total.substring(0,total.indexOf('.')))+1;

                        }else{
                            totalPages= Integer.parseInt(total.substring(0,total.indexOf('.')));
                        }
                    }else {
                        totalPages = Integer.parseInt(total);
                    }

                    String modifiedOn=obj.getString("modifiedOn");
                    // Drops the first six and the last two characters of modifiedOn and parses the
                    // rest as a long for GetLocalDate.
                    String localDate=   app.GetLocalDate(Long.parseLong(modifiedOn.substring(6, obj.getString("modifiedOn").length()-2)));
                    // The first ten characters of the local date are parsed as MM/dd/yyyy, and the
                    // first twelve characters of the resulting locale string become the row's
                    // date.
                    String pOrderDate=localDate.substring(0,10);
                    String currentDate=vSDF.parse(pOrderDate).toLocaleString().substring(0,12);

                    headeradpter.addItem(obj.getString("rowId"), obj.getString("orderId"), obj.getString("serviceId"), obj.getString("serviceName"),
                            obj.getString("orderBy"), obj.getString("review_From"), obj.getString("reviewerName"), obj.getString("review_To"),
                            obj.getString("rating"), obj.getString("reviewAudioFileDuration"), obj.getString("remarks"), currentDate);

                }
                // The adapter is set only on a first load, because setting it again would reset
                // the list to the top.
                if(!isFromScroll){
                    listView.setAdapter(headeradpter);
                }

                // Saving and restoring the list state around notifyDataSetChanged keeps the scroll
                // position when a page is appended.
                Parcelable state = listView.onSaveInstanceState();
                headeradpter.notifyDataSetChanged();
                listView.onRestoreInstanceState(state);
                progressBar.setVisibility(View.GONE);
                if(headeradpter.getCount()==0){
                    review_text.setVisibility(View.GONE);
                    empty_review_text.setVisibility(View.VISIBLE);
                }
            }
            catch (ParseException | NumberFormatException e) {
                // A bad date is logged; rows parsed before it are still shown.
                e.printStackTrace();
                if(!isFromScroll){
                    listView.setAdapter(headeradpter);
                }
                headeradpter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                if(headeradpter.getCount()==0){
                    review_text.setVisibility(View.GONE);
                    empty_review_text.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_try_again), coordinatorLayout);
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                if(headeradpter.getCount()==0){
                    review_text.setVisibility(View.GONE);
                    empty_review_text.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_try_again), coordinatorLayout);
            if(headeradpter.getCount()==0){
                review_text.setVisibility(View.GONE);
                empty_review_text.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        // Audio must not keep playing after the fragment leaves the screen; a failure in
        // resetPlayer is logged.
        super.onStop();
        //Stop audio when the fragment stops
        try {
            headeradpter.resetPlayer();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels everything tagged with this fragment, so no callback touches views after they
        // are destroyed; the next onCreateView builds a new queue.
        mRequestQueue.cancelAll(this);
        mRequestQueue.stop();
    }

}
