/*
 * Loads the user's private-key entries for the service id held in AppUtility from a web service
 * and lists them, one row per supplier. onCreate binds the views and the toolbar, then starts
 * GetAllServices only if a network connection exists. Its onPostExecute fills the static mDataSet,
 * attaches a ViewTrustKeysAdapter and calls init to add swipe and tap handling. Static flags in
 * AppUtility carry state between screens: a key added or removed elsewhere sets wasKeyAdded, and
 * onBackPressed then restarts ActivityAfterMapServices instead of just closing.
 */
package com.garlerex.navDrawer.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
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

public class ActivityFavouriteContacts extends AppCompatActivity {

    /**
     * These fields are static, so they belong to the class rather than to one instance;
     * viewTrustActivity is set to the running instance in onCreate, and mDataSet is cleared before
     * each refill.
     */
    public static AppUtility appUtility;
    public static Activity viewTrustActivity;
    public static ViewTrustKeysAdapter mAdapter;
    public static List<PrivateKeysModel> mDataSet = new ArrayList<>();
    ListView listView;
    InternetConnection conn;
    public static CoordinatorLayout coordinatorLayout;
    public static RelativeLayout empty_text;
    private ProgressBar pBar_catServices;
    /**
     * Passed to setDismissDelay in init to set how long a swiped row waits before its dismissal is
     * completed.
     */
    private static final int TIME_TO_AUTOMATICALLY_DISMISS_ITEM = 300000;
    Button btn_upgrade_invite;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_contacts);

        listView = (ListView) findViewById(R.id.list);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        empty_text = (RelativeLayout) findViewById(R.id.empty_text);
        pBar_catServices = (ProgressBar) findViewById(R.id.pBar_catServices);
        btn_upgrade_invite = (Button) findViewById(R.id.btn_upgrade_invite);
        appUtility = new AppUtility();
        initToolbar();
        viewTrustActivity = this;

        AppUtility.sendAnalytics(getApplication(),
                "Category : Activity", "Action : onCreate",
                "Label : View Contacts, ActionBarActivity, onCreate");

        conn = new InternetConnection(this);
        // Without a connection only a snackbar is shown; nothing in this class retries the fetch,
        // so the list stays empty until the screen is recreated.
        if (conn.haveNetworkConnection()) {
            new GetAllServices().execute("");
        } else {
            appUtility.showAlertSnackBar(this, getResources()
                            .getString(R.string.toast_no_internet_connection), coordinatorLayout
            );
        }

        btn_upgrade_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(ActivityFavouriteContacts.this, ActivitySharePromo.class);
                startActivity(mIntent);
            }
        });
    }

    /**
     * setSupportActionBar must run before getSupportActionBar, which is null-checked because it
     * can return null when no action bar is installed.
     */
    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.fav_contacts_toolbar);
        setSupportActionBar(mToolbar);
        setTitle("Contacts");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else defers to the superclass result.
        boolean retval = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.add_contact:
                callAddPrivate("");
                break;

            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fav_contacts_menu, menu);
        return true;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing ActivityAddFavouriteContact
     * in the task instead of stacking a second copy; the service id is passed as a string built by
     * concatenation.
     */
    public void callAddPrivate(String privateKey) {
        Intent loginIntent = new Intent(this, ActivityAddFavouriteContact.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.putExtra("serviceID", "" + AppUtility.viewTrustKeyServiceId);
        startActivity(loginIntent);
        ActivityFavouriteContacts.this.overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
    }

    /**
     * Must run after listView has its adapter, because the ListViewAdapter wrapper is built around
     * listView; onPostExecute calls it after each successful load. The callbacks allow every row
     * to be swiped but do nothing on dismissal, so mDataSet is not changed by a swipe.
     */
    private void init() {
        // Create a new SwipeToDismissTouchListener and pass a new ListViewAdapter since the ListView uses one.
        final SwipeToDismissTouchListener<ListViewAdapter> touchListener =
                new SwipeToDismissTouchListener<>(
                        new ListViewAdapter(listView),
                        new SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter>() {
                            @Override
                            public boolean canDismiss(int position) {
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

        // The touch listener also supplies the scroll listener; its return value is cast to
        // AbsListView.OnScrollListener before use.
        listView.setOnScrollListener((AbsListView.OnScrollListener) touchListener.makeScrollListener());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while a swipe dismissal is pending undoes that dismissal instead of
                // opening the profile.
                if (touchListener.existPendingDismisses()) {
                    touchListener.undoPendingDismiss();
                } else {
                    // supplierId is an int in the model and is turned into a string by
                    // concatenation; the service id and name come from AppUtility, not from the
                    // row.
                    gotoSupplierProfile(mAdapter.getItem(position).supplierId+"", AppUtility.viewTrustKeyServiceId, AppUtility.viewTrustKeyServiceName);
                }
            }
        });
    }

    /**
     * Both branches put the same extras. The only difference is which AppUtility flag is raised:
     * visitingBusinessProfile when isProfissional contains "false", otherwise
     * visitingCustomerProfile. The check uses contains, so any value with "false" inside it takes
     * the first branch. Both flags, plus isLead_PrivateKey and isFromViewTrustKey, are set before
     * startActivity so the profile screen can read them.
     */
    public void gotoSupplierProfile(String supplierId, String sID, String ServiceName) {
        Intent mIntent = new Intent(this, ActivityOthersProfile.class);
        if(AppUtility.isProfissional.contains("false")){
            AppUtility.visitingBusinessProfile = true;
            mIntent.putExtra("supplierId", supplierId);
            mIntent.putExtra("OrderStatus", "");
            mIntent.putExtra("sID", sID);
            mIntent.putExtra("ServiceName", ServiceName);
            mIntent.putExtra("OrderID", "");
            mIntent.putExtra("ServiceId", sID);
            mIntent.putExtra("comingFrom", "ViewTrustKeysActivity");
        } else {
            AppUtility.visitingCustomerProfile = true;
            mIntent.putExtra("supplierId", supplierId);
            mIntent.putExtra("OrderStatus", "");
            mIntent.putExtra("sID", sID);
            mIntent.putExtra("ServiceName", ServiceName);
            mIntent.putExtra("OrderID", "");
            mIntent.putExtra("ServiceId", sID);
            mIntent.putExtra("comingFrom", "ViewTrustKeysActivity");
        }
        AppUtility.isLead_PrivateKey = true;
        AppUtility.isFromViewTrustKey = true;
        startActivity(mIntent);
    }

    /**
     * super.onBackPressed runs first. If a key was added or removed during this visit, the flag is
     * cleared, any existing ActivityAfterMapServices is finished through its static reference, and
     * a fresh one is started so it is rebuilt. Either way this activity finishes.
     */
    @Override // To override back button of Mobile
    public void onBackPressed() {
        super.onBackPressed();
        if (AppUtility.wasKeyAdded) {
            AppUtility.wasKeyAdded = false;
            if (ActivityAfterMapServices.activityOrderServices != null)
                ActivityAfterMapServices.activityOrderServices.finish();
            Intent mIntent = new Intent(this, ActivityAfterMapServices.class);
            startActivity(mIntent);
            finish();
        }else {
            finish();
        }
    }

    public void onClickGeneralBackArrow(View view) {
        onBackPressed();
    }

    /**
     * Runs the list request off the main thread; the "" argument passed to execute is ignored.
     */
    private class GetAllServices extends AsyncTask<String, Void, String> {

        /**
         * Built when the task object is created, so it uses the AppUtility values of that moment;
         * pSupplierId is always 0.
         */
        String url = AppUtility.webServiceUrl + "/api/ServicesCategories/GetServicePrivateKeyByUser?pUserId=" + AppUtility.userid + "&pServiceId=" + AppUtility.viewTrustKeyServiceId +"&pSupplierId=0";

        WebRequestWithHeaders webreq = new WebRequestWithHeaders();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pBar_catServices.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonStr = webreq.makeWebServiceCall(url, WebRequest.GET);

            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null or empty response shows the empty view; the literal "Timed out" is treated as
            // a timeout and only shows a snackbar.
            if(result !=null && !result.equals("") ){
                if(result.equals("Timed out")){
                    appUtility.showAlertSnackBar(ActivityFavouriteContacts.this, "Server response timed out.",
                            coordinatorLayout);
                }else{
                    try{
                        // The body is parsed before the response code is checked, so a body that
                        // is not a JSON array throws, is caught below, and leaves the list and
                        // empty view unchanged.
                        JSONArray jArray = new JSONArray(result);

                        // Rows are shown only for response code 202; any other code, including
                        // 200, leaves the list as it was.
                        if(webreq.responseCode == 202){ // 202 code is for get Response.

                            mDataSet.clear();
                            for(int i=0; i<jArray.length(); i++){

                                PrivateKeysModel model = new PrivateKeysModel();

                                JSONObject jObject = jArray.getJSONObject(i);
                                // getInt and getString throw JSONException when a key is missing.
                                // That ends the loop with mDataSet cleared and partly filled but
                                // no new adapter attached.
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
                            mAdapter = new ViewTrustKeysAdapter(ActivityFavouriteContacts.this, mDataSet, AppUtility.viewTrustKeyServiceId, AppUtility.viewTrustKeyServiceName);
                            listView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();

                            init();

                            // An empty JSON array, e.g. "[]", gives a count of 0 and shows the
                            // empty view.
                            if(mAdapter.getCount()<1){
                                empty_text.setVisibility(View.VISIBLE);
                            }
                        }else if(webreq.responseCode != 200){
                            int responseCode = webreq.responseCode;
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            } else {
                empty_text.setVisibility(View.VISIBLE);
            }

            // Set by other screens before this one reloads. Turning it into wasKeyAdded makes
            // onBackPressed restart ActivityAfterMapServices. This runs whatever the fetch result
            // was.
            if (AppUtility.addedKeySuccess) {
                AppUtility.wasKeyAdded = true;
                AppUtility.addedKeySuccess = false;
                appUtility.showInfoSnackBar(ActivityFavouriteContacts.this,
                        getResources().getString(R.string.toast_contact_added_successfully),
                        coordinatorLayout
                );
            }

            if (AppUtility.isCatServicesRemovedKey) {
                AppUtility.wasKeyAdded = true;
                AppUtility.isCatServicesRemovedKey = false;
                appUtility.showInfoSnackBar(ActivityFavouriteContacts.this,
                        getResources().getString(R.string.private_key_removed_successfully),
                        coordinatorLayout
                );
            }

            // Reached on every path, including a caught parse failure, so the progress bar is
            // always hidden when the task ends.
            pBar_catServices.setVisibility(View.GONE);
        }
    }



}
