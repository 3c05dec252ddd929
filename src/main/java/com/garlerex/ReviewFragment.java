/*
 * Shows a paged list of reviews inside a ProfileActivityMain host, fetched from the
 * GetReviewHistory web service with Volley. onCreateView wires the views, the leave-a-review
 * button and an end-of-list scroll check, then requests page 1. The scroll check advances
 * pPageIndex and requests the next page while it stays within totalPages. LoadReviewsList builds
 * the URL and queues the request, and its success handler passes the JSON array to
 * fillAdapterData, which recomputes totalPages and appends rows. isLoading blocks overlapping
 * loads, and isFromScroll decides whether a response clears and reattaches the adapter or only
 * extends it.
 */
package com.garlerex;

import android.content.Intent;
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
import com.garlerex.adapter.ReviewsAdapter;
import com.garlerex.profile.PostReviewActivity;
import com.garlerex.profile.ProfileActivityMain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewFragment extends Fragment {
	private ListView listView;
	private ReviewsAdapter headeradpter;
	private ProgressBar progressBar;
	private TextView ratingValue,review_text;
	TextView empty_review_text;
	/**
	 * Rows requested per page, and also the divisor used when totalPages is worked out from
	 * totalRecords.
	 */
	private int pPageSize = 10;
	/**
	 * 1-based page number sent to the server; it is advanced before a scroll load and stepped back
	 * when that load cannot run or fails.
	 */
	private int pPageIndex = 1;
	/**
	 * Last page the server reports, recomputed from each row of each response; the scroll check
	 * stops requesting once pPageIndex passes it.
	 */
	int totalPages = 1;
	boolean userScrolled = false;
	/**
	 * True while the pending load came from scrolling, so its response appends instead of
	 * clearing, and its failure undoes the page increment.
	 */
	private boolean isFromScroll=false;
	/**
	 * Set once a request is queued and cleared in both callbacks; the scroll check does nothing
	 * while it is true, so only one page is in flight at a time.
	 */
	private boolean isLoading=false;
	/**
	 * A new queue is made in each onCreateView and stopped in onDestroyView.
	 */
	private RequestQueue mRequestQueue;
	private InternetConnection conn;
	private TextView leaveReview;
	String url;
	AppUtility appUtility;
	CoordinatorLayout coordinatorLayout;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_review, container, false);
		ratingValue= (TextView) rootView.findViewById(R.id.txtRatingValue);
		leaveReview=(TextView)rootView.findViewById(R.id.leave_a_review);
		listView = (ListView) rootView.findViewById(R.id.review_itemListView);
		progressBar  = (ProgressBar) rootView.findViewById(R.id.progressBar2);
		review_text=(TextView)rootView.findViewById(R.id.review_text);
		mRequestQueue = Volley.newRequestQueue(getActivity());
		empty_review_text=(TextView)rootView.findViewById(R.id.empty_review_text);
		appUtility=new AppUtility();
		coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
		((ProfileActivityMain)getActivity()).hideProgress();
		conn=new InternetConnection(getActivity());
		headeradpter = new ReviewsAdapter(getActivity(),"0");
		LayoutInflater inflaterFooter = getActivity().getLayoutInflater();
		ViewGroup footer =(ViewGroup) inflaterFooter.inflate(R.layout.trends_listview_footer, listView, false);
		// The footer is added as a non-selectable row but still counts in listView.getCount(), so
		// the end-of-list test below fires only once the footer itself is on screen.
		listView.addFooterView(footer,null ,false);
		// Users cannot review their own profile, and the button is also hidden unless
		// AppUtility.isAcceptedShowReview allows reviews.
		if(AppUtility.isUserOwnProfile||!AppUtility.isAcceptedShowReview){
			leaveReview.setVisibility(View.GONE);
		}
		leaveReview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The adapter's player is reset before leaving for the review screen; any
					// exception it throws is logged so the navigation still happens.
					headeradpter.resetPlayer();
					  
					} catch (Exception e) {
					e.printStackTrace();
					}
				// PostReviewActivity gets the order, service and reviewed user from the host
				// activity, and the logged-in user as ReviewFrom.
				Intent mIntent=new Intent(getActivity(),PostReviewActivity.class);
				mIntent.putExtra("backActivity","ProfileActivityMain");
				mIntent.putExtra("OrderId",((ProfileActivityMain)getActivity()).orderId);
				mIntent.putExtra("ServiceId",((ProfileActivityMain)getActivity()).serviceID);
				mIntent.putExtra("ReviewFrom", AppUtility.userid);
				mIntent.putExtra("ReviewTo",((ProfileActivityMain)getActivity()).userId);
				mIntent.putExtra("ServiceName", ((ProfileActivityMain)getActivity()).ServiceName);
				mIntent.putExtra("firstName", ((ProfileActivityMain)getActivity()).firstName);
				startActivity(mIntent);
			
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 1 is SCROLL_STATE_TOUCH_SCROLL, so the check runs when a finger drag begins.
				if(scrollState==1)
				{
					userScrolled = true;
					int count = 0;
					// Counts the child views currently laid out; getChildAt indexes only attached
					// children, so indices beyond them return null and are not counted.
					for (int i = 0; i <= listView.getLastVisiblePosition(); i++){
						if (listView.getChildAt(i) != null)
						{
							count ++;
						}
					}
					// load the next page once the end of the list is reached
					if ((!isLoading && userScrolled && (listView.getFirstVisiblePosition()+count)== listView.getCount()))
					{
						// Example: 20 reviews plus the footer make getCount() 21; first visible 15
						// with 6 attached children also gives 21, so pPageIndex moves from 2 to 3
						// and page 3 loads if totalPages allows.
						userScrolled = false;
						pPageIndex ++;
						if(pPageIndex <= totalPages)
						{
							progressBar.setVisibility(View.VISIBLE);
							if(conn.haveNetworkConnection())
							{
								isFromScroll=true;
								LoadReviewsList();
							}
							else
							{
								// Without a connection the increment is undone, so the same page
								// is tried again on the next drag.
								pPageIndex--;
								progressBar.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

		    }
		});
		
		
		// Reset so each new view starts from page 1 with a full reload, even when the fragment
		// instance outlives an earlier view.
		pPageIndex = 1;
		isFromScroll = false;
		isLoading = false;
		if(conn.haveNetworkConnection())
		{
			LoadReviewsList();
		}
		
		
	return rootView;
	}
	
	   private void LoadReviewsList() {
		   // When another profile is being visited, the host's userId selects whose reviews are
		   // listed; otherwise the logged-in user's own reviews are requested.
		   if(AppUtility.visitingBusinessProfile||AppUtility.visitingCustomerProfile){
			   url=AppUtility.webServiceUrl+"/API/UserOrder/GetReviewHistory?pProfileId="+((ProfileActivityMain) getActivity()).userId+"&pPageIndex="+pPageIndex+"&pPageSize="+pPageSize;
		   }else {
			   url=AppUtility.webServiceUrl+"/API/UserOrder/GetReviewHistory?pProfileId="+AppUtility.userid+"&pPageIndex="+pPageIndex+"&pPageSize="+pPageSize;
		   }

			   try {
				   if(conn.haveNetworkConnection()) {
					   JsonArrayRequest req = new JsonArrayRequest(url,
							   new Response.Listener<JSONArray>() {
								   @Override
								   public void onResponse(JSONArray response) {
									   isLoading = false;
									   // A non-scroll load is a fresh first page, so existing rows
									   // are removed from both the adapter and its adapterData
									   // list before refilling.
									   if (!isFromScroll) {
										   if (headeradpter != null) {
											   if (headeradpter.getCount() > 0) {
												   headeradpter.ClearData();
												   headeradpter.adapterData.clear();
											   }
										   }
									   }
									   fillAdapterData(response);

								   }
							   }, new Response.ErrorListener() {

						   @Override
						   public void onErrorResponse(VolleyError error) {
							   isLoading = false;
							   // A failed scroll load steps pPageIndex back so the same page is
							   // requested next time.
							   if (isFromScroll) pPageIndex--;
							   isFromScroll = false;
							   progressBar.setVisibility(View.INVISIBLE);
							   error.printStackTrace();
							   try {
								   if (headeradpter != null) {
									   if (headeradpter.getCount() == 0) {
										   review_text.setVisibility(View.GONE);
										   empty_review_text.setVisibility(View.VISIBLE);
									   }
								   }
							   } catch (Exception e) {
								   e.printStackTrace();
							   }
							   // Only server and timeout errors raise a snackbar, on the host's
							   // coordinatorLayout; any other Volley error is just logged.
							   if (error instanceof ServerError) {
								   appUtility.showAlertSnackBar(getActivity(), "Connection error", ((ProfileActivityMain) getActivity()).coordinatorLayout);
							   }
							   if (error instanceof TimeoutError) {
								   appUtility.showAlertSnackBar(getActivity(), "Connection timed out", ((ProfileActivityMain) getActivity()).coordinatorLayout);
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
					   // The timeout comes from AppUtility.socketTimeout with Volley's default
					   // retry count and backoff; caching is off, so every page is fetched fresh.
					   RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout,
							   DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
							   DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
					   req.setRetryPolicy(policy);
					   req.setShouldCache(false);
					   mRequestQueue.add(req);
					   // Set after queueing; Volley posts its callbacks to the main thread, so
					   // this runs before either callback can clear it.
					   isLoading = true;
				   }else {
					   isFromScroll=false;
					   appUtility.showAlertSnackBar(getActivity(),getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
				   }

			   } catch (Exception e) {
				   // An exception while building or queueing the request is logged and drops the
				   // scroll flag.
				   isFromScroll = false;
				   e.printStackTrace();
			   }

	   }
	   
	   /**
	    * Parses each review object into an adapter row, updating totalPages from every object,
	    * then refreshes the list while keeping its scroll position. If a date, JSON or number
	    * parse fails, the rows added before that failure stay, and the empty-state text replaces
	    * the header when the adapter holds none.
	    */
	   private void fillAdapterData(JSONArray responseObj) {
		               if(!responseObj.equals("null"))
		               {
		            	   // Reads back the first ten characters of GetLocalDate's result, which
		            	   // therefore must begin in MM/dd/yyyy form.
		            	   SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MM/dd/yyyy");
		            	   MyApplication myapplication = new MyApplication();
		                  try
						{
		            	  	  JSONObject orderInfoArray;
		            	  	  
		            	  	  for(int i=0;i<responseObj.length();i++)
		            	  	  {
		            	  		orderInfoArray = responseObj.getJSONObject(i);
		            	  		// number of pages, rounded up when there is a remainder
		            	  		String totpg = String.valueOf(orderInfoArray.getDouble("totalRecords") / pPageSize);
								 if(!totpg.equals("") && totpg != null)
								 {
									 // Example: totalRecords 23 gives "2.3", fraction 0.3 is at
									 // least 0.1, so totalPages is 3; totalRecords 20 gives "2.0",
									 // fraction 0, so totalPages is 2. With a page size of 10, any
									 // remainder shows up as at least 0.1.
									 if(totpg.contains("."))
									 {
										 double pgValues = Double.parseDouble(totpg.substring(totpg.indexOf('.')));
										 if(pgValues >= 0.1)
										 {
											 totalPages = Integer.parseInt(totpg.substring(0, totpg.indexOf('.'))) + 1;
										 }else{
											 totalPages = Integer.parseInt(totpg.substring(0, totpg.indexOf('.')));
										 }
									 }else
									 {
										 totalPages = Integer.parseInt(totpg);
									 }
								 }
								 else
									 totalPages = 0;
		            	  		
		            	  		// Each field is read with getString, so a missing key throws
		            	  		// JSONException and ends the loop.
		            	  		String rowId = orderInfoArray.getString("rowId");
								String orderId = orderInfoArray.getString("orderId");
								String serviceID = orderInfoArray.getString("serviceId");
								String orderBy = orderInfoArray.getString("orderBy");
								String reviewFrom = orderInfoArray.getString("review_From");
								String reviewerName = orderInfoArray.getString("reviewerName");
								String reviewTo = orderInfoArray.getString("review_To");
								String rating = orderInfoArray.getString("rating");
								String serviceName = orderInfoArray.getString("serviceName");
								String audioDuration = orderInfoArray.getString("reviewAudioFileDuration");
								String remarks = orderInfoArray.getString("remarks");
								// strip the wrapper around the millisecond value
								String modDate1 = myapplication.GetLocalDate(Long.parseLong(orderInfoArray.getString("modifiedOn").substring(6, orderInfoArray.getString("modifiedOn").length()-2)));
								 // The local date text is parsed as MM/dd/yyyy and reformatted
								 // with the device locale, and the first twelve characters of that
								 // become the shown date.
								 String ModDate = modDate1.substring(0, 10);
								   Date currentDate = simpleDateFormat.parse(ModDate);
								   String convcurrentDate = currentDate.toLocaleString().substring(0, 12);
								   headeradpter.addItem( rowId, orderId, serviceID,serviceName,orderBy,reviewFrom,reviewerName,reviewTo,rating,audioDuration,remarks,convcurrentDate);
		            	  	  }
		            	  	// Only a first-page load attaches the adapter; later pages just
		            	  	// notify, so the list does not jump back to the top.
		            	  	if(!isFromScroll)
		            	  		listView.setAdapter(headeradpter);

							// Saving and restoring the list state around the change keeps the
							// user's scroll position as rows are appended.
							Parcelable state = listView.onSaveInstanceState();
		            	  	headeradpter.notifyDataSetChanged();
							listView.onRestoreInstanceState(state);
		            	  		progressBar.setVisibility(View.GONE);
		            	  		if(headeradpter.getCount()==0){
			            	  		review_text.setVisibility(View.GONE);
			            	  		empty_review_text.setVisibility(View.VISIBLE);
			            	  	}
						}
		                  catch (ParseException e)
						{
							// A date that fails to parse ends the loop; rows added before it are
							// still shown.
							e.printStackTrace();
							if(!isFromScroll)
								listView.setAdapter(headeradpter);
							headeradpter.notifyDataSetChanged();
							progressBar.setVisibility(View.GONE);
							if(headeradpter.getCount()==0){
								review_text.setVisibility(View.GONE);
								empty_review_text.setVisibility(View.VISIBLE);
							}
						}
		               catch (JSONException e)
						{
		            	   // A JSON error asks the user to retry and leaves the adapter without a
		            	   // change notification.
		            	   appUtility.showAlertSnackBar(getActivity(), getResources().getString(R.string.toast_try_again), coordinatorLayout);
		            	   e.printStackTrace();
		            	   progressBar.setVisibility(View.GONE);
		            	   if(headeradpter.getCount()==0){
		            		   review_text.setVisibility(View.GONE);
		            		   empty_review_text.setVisibility(View.VISIBLE);
		            	   }
						}
		                  catch(NumberFormatException e)
		                  {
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
		// Each time the fragment stops, the adapter's player is reset; exceptions are logged.
		super.onStop();

		try {
			headeradpter.resetPlayer();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The filter accepts every request, so all pending review loads are cancelled and Volley
		// delivers none of their callbacks to the destroyed view.
		mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		// Stopping the queue ends its worker threads; the next onCreateView builds a new one.
		mRequestQueue.stop();
	}

}
