/*
 * Lists the private keys the current user holds for one service, loaded from the server, and lets
 * the user open each key's supplier profile or go to the add-key screen. onCreate binds the views
 * and starts GetAllServices when a connection exists. Its onPostExecute rebuilds the shared
 * mDataSet and the adapter on a 202 response, then calls init to attach swipe and click handling.
 * State passes through static AppUtility fields: the service id and name decide what is loaded,
 * and one-shot flags set outside this class produce the added or removed notices here and set
 * wasKeyAdded, which onBackPressed reads to restart ActivityOrderServices.
 */
package com.garlerex.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.adapter.PrivateKeysModel;
import com.garlerex.adapter.ViewTrustKeysAdapter;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestWithHeaders;
import com.garlerex.swipe.SwipeToDismissTouchListener;
import com.garlerex.swipe.adapter.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTrustKeysActivity extends Activity {
    /**
     * Anchor view for every snackbar this screen shows.
     */
    public static CoordinatorLayout coordinatorLayout;
    ListView listView;
    /**
     * Shared list: it is refilled when a 202 response is parsed and cleared when a load fails.
     */
    public static List<PrivateKeysModel> mDataSet = new ArrayList<PrivateKeysModel>();
    private ProgressBar pBar_catServices;

    /**
     * Replaced with a new instance on each successful load, so it stays null until the first 202
     * response; showLoadError checks for that.
     */
    public static ViewTrustKeysAdapter mAdapter;
    /**
     * Empty-list view, made visible on an empty result, a failed load or an empty response body.
     */
    public static RelativeLayout empty_text;
    public static AppUtility appUtility;
    InternetConnection conn;
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes, passed to setDismissDelay in init.
     */
    private static final int TIME_TO_AUTOMATICALLY_DISMISS_ITEM = 5 * 60 * 1000;
    RelativeLayout add_privateKey;
    Button btn_upgrade_invite;
    /**
     * Static handle to the most recently created instance, set in onCreate.
     */
    public static Activity viewTrustActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewtrustkey);
        listView = (ListView) findViewById(R.id.list);
        add_privateKey = (RelativeLayout)findViewById(R.id.magnify_layout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        empty_text = (RelativeLayout) findViewById(R.id.empty_text);
        pBar_catServices = (ProgressBar) findViewById(R.id.pBar_catServices);
        btn_upgrade_invite = (Button)findViewById(R.id.btn_upgrade_invite);
        appUtility = new AppUtility();
        viewTrustActivity = this;

        AppUtility.sendAnalytics(getApplication(), "Category : Activity",
                "Action : onCreate", "Label : View Contacts, " + "ActionBarActivity, " + "onCreate");
        conn=new InternetConnection(this);
        // Keys load only with a connection. Without one, the alert is shown on this screen and the
        // list stays empty.
        if (conn.haveNetworkConnection()) {
            new GetAllServices().execute("");
        } else {
            appUtility.showAlertSnackBar(ViewTrustKeysActivity.this,
                    getResources().getString(R.string.toast_no_internet_connection),coordinatorLayout);
        }

        // The click passes an empty string; callAddPrivate takes the service from
        // AppUtility.viewTrustKeyServiceId, not from its argument.
        add_privateKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callAddPrivate("");
            }
        });

        btn_upgrade_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(ViewTrustKeysActivity.this, SendInviteActivity.class);
                startActivity(mIntent);
            }
        });
    }


    /**
     * Shared failure path for non-202 codes and JSON errors. The shared list is emptied, and the
     * adapter is notified only if an earlier load created one, so rows from a previous load do not
     * stay on screen behind the empty view and alert.
     */
    private void showLoadError() {
        mDataSet.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        empty_text.setVisibility(View.VISIBLE);
        appUtility.showAlertSnackBar(ViewTrustKeysActivity.this,
                "Unable to load private keys.", coordinatorLayout);
    }


    /**
     * Opens AddPrivateKeyCategories for the current service; FLAG_ACTIVITY_CLEAR_TOP closes the
     * activities above an existing instance in the task rather than stacking another copy.
     */
    public void callAddPrivate(String privateKey){
        Intent loginIntent = new Intent(this, AddPrivateKeyCategories.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // String concatenation turns the service id into a string extra, so a null id is sent as
        // "null".
        loginIntent.putExtra("serviceID", ""+AppUtility.viewTrustKeyServiceId);
        startActivity(loginIntent);
        overridePendingTransition(R.layout.slide_in_right,R.layout.slide_out_left);
    }


    /**
     * Called after each successful load, once the new adapter is set, so the touch, scroll and
     * click listeners are attached again for the fresh data.
     */
    private void init() {

        // Swipe handling for the list items
        final SwipeToDismissTouchListener<ListViewAdapter> touchListener =
                new SwipeToDismissTouchListener<>(
                        new ListViewAdapter(listView),
                        new SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter>() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Every row may be swiped. The dismiss and pending callbacks below
                                // are empty, so a swipe removes nothing from mDataSet.
                                return true;
                            }

                            @Override
                            public void onDismiss(ListViewAdapter view, int position) {

                            }

                            @Override
                            public void onPendingDismiss(ListViewAdapter recyclerView, int position) {

                            }
                        });
        touchListener.setDismissDelay(TIME_TO_AUTOMATICALLY_DISMISS_ITEM);
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener((AbsListView.OnScrollListener) touchListener.makeScrollListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while a swipe is pending undoes that swipe instead of opening a profile.
                // Only when nothing is pending does the tap navigate, using that row's supplierId
                // from the adapter.
                if (touchListener.existPendingDismisses()) {
                    touchListener.undoPendingDismiss();
                } else {
                    gotoSupplierProfile("" + mAdapter.getItem(position).supplierId, AppUtility.viewTrustKeyServiceId, AppUtility.viewTrustKeyServiceName);
                }
            }
        });

    }


    /**
     * Both branches put the same seven extras, with sID sent under both "sID" and "ServiceId" and
     * the order fields left empty. They differ only in which AppUtility flag is set: the
     * business-profile flag when isProfissional contains "false", the customer-profile flag
     * otherwise.
     */
    public void gotoSupplierProfile(String supplierId, String sID,String ServiceName) {
        Intent mIntent = new Intent(ViewTrustKeysActivity.this, ProfileActivityMain.class);
        if(AppUtility.isProfissional.contains("false")){
            AppUtility.visitingBusinessProfile=true;
            mIntent.putExtra("supplierId", supplierId);
            mIntent.putExtra("OrderStatus", "");
            mIntent.putExtra("sID", sID);
            mIntent.putExtra("ServiceName", ServiceName);
            mIntent.putExtra("OrderID", "");
            mIntent.putExtra("ServiceId", sID);
            mIntent.putExtra("comingFrom", "ViewTrustKeysActivity");
        }else{
            AppUtility.visitingCustomerProfile=true;
            mIntent.putExtra("supplierId", supplierId);
            mIntent.putExtra("OrderStatus", "");
            mIntent.putExtra("sID", sID);
            mIntent.putExtra("ServiceName", ServiceName);
            mIntent.putExtra("OrderID", "");
            mIntent.putExtra("ServiceId", sID);
            mIntent.putExtra("comingFrom", "ViewTrustKeysActivity");
        }

           // Set before the profile opens; AddPrivateKeyTask reads isFromViewTrustKey to set
           // wasKeyAdded after a key is added from that profile.
           AppUtility.isLead_PrivateKey = true;
                AppUtility.isFromViewTrustKey=true;

            startActivity(mIntent);

    }


    /**
     * onPreExecute shows the progress bar, doInBackground runs the GET off the main thread, and
     * onPostExecute handles the result on the main thread and hides the bar at the end of every
     * path.
     */
    private class GetAllServices extends AsyncTask<String, Void, String> {

        /**
         * Built when the task object is created, from AppUtility.userid and viewTrustKeyServiceId,
         * so both must be set before onCreate starts the task; pSupplierId is fixed at 0.
         */
        String url = AppUtility.webServiceUrl + "/api/ServicesCategories/GetServicePrivateKeyByUser?pUserId=" + AppUtility.userid + "&pServiceId="+ AppUtility.viewTrustKeyServiceId + "&pSupplierId=0";
        WebRequestWithHeaders webreq = new WebRequestWithHeaders();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pBar_catServices.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg0) {
            String jsonStr = webreq.makeWebServiceCall(url, WebRequest.GET);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null or empty body only shows the empty view. A "Timed out" body shows an alert
            // and leaves the list as it was.
            if (result != null && !result.equals("")) {
                if (result.equals("Timed out")) {
                    appUtility.showAlertSnackBar(ViewTrustKeysActivity.this,
                            "Server response timed out.",coordinatorLayout);
                } else {
                    try {
                        // The body is parsed as an array before the status is checked, so a body
                        // that is not an array lands in the catch on any status and clears the
                        // list.
                        JSONArray jArray = new JSONArray(result);
                        // Extract data from json and store into ArrayList as class objects
                        if (webreq.responseCode == 202) {
                            // Only a 202 fills the list. getInt and getString throw on a missing
                            // key, so one incomplete entry aborts the whole load and the catch
                            // clears everything: with three entries where the second lacks
                            // supplierCity, no rows are shown.
                            mDataSet.clear();
                            for (int i = 0; i < jArray.length(); i++) {
                                PrivateKeysModel model = new PrivateKeysModel();
                                JSONObject jObject = jArray.getJSONObject(i);
                                model.supplierId = jObject.getInt("supplierId");
                                model.privateKey = jObject.getString("privateKey");
                                model.supplierName = jObject.getString("supplierName");
                                model.supplierAddress = jObject.getString("supplierAddress");
                                model.supplierCity = jObject.getString("supplierCity");
                                model.privateKey = jObject.getString("privateKey");
                                model.supplierState = jObject.getString("supplierState");
                                model.supplierCountry = jObject.getString("supplierCountry");
                                mDataSet.add(model);
                            }

                            // The adapter is rebuilt around the same shared mDataSet on each load.
                            // An empty array gives zero rows, and the check below then shows the
                            // empty view.
                            mAdapter = new ViewTrustKeysAdapter(ViewTrustKeysActivity.this, mDataSet,AppUtility.viewTrustKeyServiceId,AppUtility.viewTrustKeyServiceName);
                            listView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();

                            init();
                            if (mAdapter.getCount() < 1) {
                                empty_text.setVisibility(View.VISIBLE);
                            }
                        } else if (webreq.responseCode == 200) {
                            showLoadError();
                        } else {
                            int s = webreq.responseCode;
                            showLoadError();
                        }

                    } catch (final JSONException e) {
                        e.printStackTrace();
                        showLoadError();
                    }
                }

            } else {
                empty_text.setVisibility(View.VISIBLE);

            }

            // These flags are consumed after every load, whatever its outcome. Each sets
            // wasKeyAdded, so leaving this screen afterwards restarts ActivityOrderServices.
            if(AppUtility.addedKeySuccess){
                AppUtility.wasKeyAdded=true;
                AppUtility.addedKeySuccess=false;
                appUtility.showInfoSnackBar(ViewTrustKeysActivity.this,
                        getResources().getString(R.string.toast_contact_added_successfully),
                        coordinatorLayout);
            }

            if(AppUtility.isCatServicesRemovedKey){
                AppUtility.wasKeyAdded=true;
                AppUtility.isCatServicesRemovedKey = false;
                appUtility.showInfoSnackBar(ViewTrustKeysActivity.this,
                        getResources().getString(R.string.private_key_removed_successfully),
                        coordinatorLayout);
            }

            pBar_catServices.setVisibility(View.GONE);
        }
    }


    /**
     * super.onBackPressed runs before the check. When wasKeyAdded is set, it is cleared so the
     * restart happens once, the running ActivityOrderServices instance held in its static field is
     * finished, and a new one is started before this screen closes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(AppUtility.wasKeyAdded) {
            AppUtility.wasKeyAdded = false;
            ActivityOrderServices.activityOrderServices.finish();
            Intent mIntent = new Intent(ViewTrustKeysActivity.this, ActivityOrderServices.class);
            startActivity(mIntent);
            finish();
        } else {
            finish();
        }
    }


    /**
     * Back-arrow click handler that goes through onBackPressed, so the same restart check applies.
     */
    public void onClickGeneralBackArrow(View view){
        onBackPressed();
    }

}
