/*
 * Fetches the services of the chosen categories with Volley, builds a sectioned checkbox list
 * through business_registartion_subcategories_adapter and a parallel serviceIdList, then posts the
 * checked ids on a background thread with an HTTP client. The saved result updates the shared
 * AppUtility fields and the stored preferences before the tab home is opened in a new task. total1
 * and btnServices are static so the adapter can reach them through inVisible and visible.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step of the tab UI's business registration: lists the services of the categories picked
 * on BusinessRegistrationSelectionActivity (ids in AppUtility.user_business_value), grouped under
 * their category, and posts the checked ones. With AppUtility.isGopro only the service list is
 * sent (ProfileServices); otherwise the whole profile with the lat, long and Address extras goes
 * to PostCompleteProfile. total1 counts the checked boxes; the button is usable while it is 1 or
 * more.
 */
public class Subcategories_businessReg extends Activity {

    /**
     * Reset to 0 and recounted from the "selected" flags on each load.
     */
    public static int total1 = 0;
    /**
     * Static so inVisible and visible can reach it; onDestroy clears it only if it still belongs
     * to this instance.
     */
    static Button btnServices;

    ListView listView;
    business_registartion_subcategories_adapter headeradpter;
    /**
     * Index i matches row i of headeradpter, header rows included.
     */
    List<String> serviceIdList = new ArrayList<String>();
    String currentCategory = "";
    double dblLat = 0, dblLong = 0;
    String strAddress = "";
    String regid = "";
    InternetConnection conn;
    AppUtility appUtility;
    CoordinatorLayout coordinatorLayout;
    ProgressDialog progress;
    MyApplication app;
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            app = (MyApplication) getApplication();
            setContentView(R.layout.activity_upgrade_services);
            conn = new InternetConnection(getApplicationContext());
            appUtility = new AppUtility();
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            // A queue owned by this activity; onDestroy stops it.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
            listView = (ListView) findViewById(R.id.listView1);
            btnServices = (Button) findViewById(R.id.button2);
            btnServices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResult(v);
                }
            });
            // When editing a profile, the button reads "save" instead of its layout text.
            if (AppUtility.useeEditProfile) {
                btnServices.setText(R.string.save);
            }
            Intent intent = getIntent();
            // Coordinates default to 0.0 and the address to null when the extras are absent; they
            // are sent only by profileJson.
            dblLat = intent.getDoubleExtra("lat", 0.0);
            dblLong = intent.getDoubleExtra("long", 0.0);
            strAddress = intent.getStringExtra("Address");
            headeradpter = new business_registartion_subcategories_adapter(this);
            progress = new ProgressDialog(this);
            GetSubCategoriesList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only disables the button while total1 is below 1; with total1 at 1 or more it leaves the
     * button unchanged.
     */
    public static void inVisible() {
        try {
            if (total1 < 1) {
                btnServices.setEnabled(false);
                btnServices.setAlpha((float) 0.5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the button with no check on total1.
     */
    public static void visible() {
        try {
            btnServices.setEnabled(true);
            btnServices.setAlpha((float) 1.0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void GetSubCategoriesList() {
        String url;
        // The edit path sends the user id to a different endpoint; both send the picked category
        // ids from user_business_value.
        if (AppUtility.useeEditProfile) {
            url = AppUtility.webServiceUrl + "/api/MyLeads/GetServicesList?strCategories=" + AppUtility.user_business_value + "&puserId=" + AppUtility.userid;
        } else {
            url = AppUtility.webServiceUrl + "/api/OrderServices/Get?strCategories=" + AppUtility.user_business_value;
        }
        // Offline, no request is made and the list stays empty.
        if (!conn.haveNetworkConnection()) {
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            return;
        }
        AppUtility.showAlertDialog(progress, this, "Please wait...", "");
        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // Old rows are cleared before refilling so a repeat load does not stack sections.
                headeradpter.clear();
                FillAdapterData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                error.printStackTrace();
                appUtility.showAlertSnackBar(Subcategories_businessReg.this, "Connection error", coordinatorLayout);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The server receives the session token in the Auth-Token header.
                params.put("Auth-Token", AppUtility.token_cell);
                return params;
            }
        };
        // Waits socketTimeout per attempt, retries once and keeps the same timeout for the retry
        // (backoff 1.0).
        req.setRetryPolicy(new DefaultRetryPolicy(AppUtility.socketTimeout, 1, 1.0f));
        // Not cached, so each open of the screen gets a fresh list.
        req.setShouldCache(false);
        mRequestQueue.add(req);
    }

    /**
     * Rows come ordered by category; a header row opens each new category and takes a
     * placeholder in serviceIdList, so index i of the list matches row i of the adapter.
     */
    private void FillAdapterData(JSONArray ja) {
        total1 = 0;
        serviceIdList.clear();
        currentCategory = "";
        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject obj = ja.getJSONObject(i);
                // The i == 0 test opens a header for the first row even when its categoryId
                // matches the initial "". For example, rows A/s1, A/s2, B/s3 produce header A, s1,
                // s2, header B, s3, with serviceIdList "serviceId", s1, s2, "serviceId", s3.
                if (i == 0 || !currentCategory.equals(obj.getString("categoryId"))) {
                    currentCategory = obj.getString("categoryId");
                    headeradpter.addSectionHeaderItem(obj.getString("categoryName"));
                    serviceIdList.add("serviceId");
                }
                // Counts as preselected whenever the value contains "1".
                boolean selected = obj.getString("selected").contains("1");
                if (selected) {
                    total1++;
                }
                headeradpter.addItem(obj.getString("serviceName"), selected);
                serviceIdList.add(obj.getString("serviceId"));
            }
            // Attached only after every row has been added; after a JSONException the list is not
            // attached.
            listView.setAdapter(headeradpter);
        } catch (JSONException e) {
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
            e.printStackTrace();
        }
        // With no row preselected the button starts disabled, with at least one it starts enabled.
        if (total1 < 1) {
            inVisible();
        } else {
            visible();
        }
    }

    public void showResult(View v) {
        StringBuilder result = new StringBuilder();
        // Walks the adapter's checks by row index and takes the id at the same index of
        // serviceIdList.
        for (int i = 0; i < headeradpter.checks.size(); i++) {
            if (headeradpter.checks.get(i)) {
                result.append(serviceIdList.get(i));
                result.append(",");
            }
        }
        // With nothing checked, the method only disables the button and sends nothing.
        if (result.length() == 0) {
            inVisible();
            return;
        }
        // Drops the trailing comma: checks true at rows 1 and 3 of ids
        // ["serviceId","12","13","14"] build "12,14," which becomes "12,14".
        result.setLength(result.length() - 1);
        // The chosen service ids replace the category ids held in user_business_value; both save
        // requests read them from there.
        AppUtility.user_business_value = result.toString();
        if (!conn.haveNetworkConnection()) {
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            return;
        }
        // Replaces the dialog field with a new one, which onPostExecute, onPause and the Volley
        // callbacks then dismiss.
        progress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.saving_data), true);
        new SaveServicesTask().execute();
    }

    private class SaveServicesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // With isGopro set, only the user's service list is posted and no GCM registration is
            // done.
            if (AppUtility.isGopro) {
                return post(AppUtility.webServiceUrl + "/api/userregistration/ProfileServices", servicesJson());
            }
            try {
                // The GCM registration id must be fetched first, because profileJson sends it as
                // PhoneId. Registration blocks, which is why it runs here in doInBackground.
                regid = GoogleCloudMessaging.getInstance(getApplicationContext()).register(AppUtility.proNumberPK1());
            } catch (IOException e) {
                e.printStackTrace();
                // A null result fails to parse in onPostExecute, so the user sees the try-again
                // snackbar.
                return null;
            }
            return post(AppUtility.webServiceUrl + "/api/userregistration/PostCompleteProfile", profileJson());
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            try {
                // Any exception from here on, including a null or non-JSON reply and a missing
                // field in saveProfile, is caught below and shows try-again.
                JSONObject obj = new JSONObject(result);
                if (AppUtility.isGopro) {
                    // The services-only save needs statusString "Succeeded" (any letter case);
                    // otherwise the user stays on this screen.
                    if (!obj.getString("statusString").equalsIgnoreCase("Succeeded")) {
                        appUtility.showAlertSnackBar(Subcategories_businessReg.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                        return;
                    }
                    // Cleared only after a successful services-only save.
                    AppUtility.isGopro = false;
                } else {
                    saveProfile(obj);
                }
                AppUtility.isFromRegistrationFirst = false;
                AppUtility.isProfileUpdated = true;
                Intent intent = new Intent(getApplicationContext(), ActionBarTabActivity.class);
                // Starting the tab home in a new, cleared task drops the registration screens from
                // the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                appUtility.showAlertSnackBar(Subcategories_businessReg.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                e.printStackTrace();
            }
        }
    }

    private void saveProfile(JSONObject obj) throws JSONException {
        // Read before the profile fields are overwritten; this method leaves token_cell itself
        // unchanged.
        String token_cell = AppUtility.token_cell;
        AppUtility.userid = obj.getString("userID");
        // User_Name takes the email the user typed, because emailET is overwritten with the
        // server's userName a few lines later.
        AppUtility.User_Name = AppUtility.emailET;
        AppUtility.user_first_name = obj.getString("firstName");
        AppUtility.first_name = obj.getString("firstName");
        AppUtility.Sip_username = obj.getString("sipUserName");
        AppUtility.Sip_password = obj.getString("sipUserPassword");
        AppUtility.phone_num = obj.getString("phone");
        AppUtility.mobile = obj.getString("mobile");
        AppUtility.latitude = obj.getString("latitude");
        AppUtility.longitude = obj.getString("longitude");
        AppUtility.address = obj.getString("address");
        AppUtility.isProfissional = obj.getString("isBussiness");
        AppUtility.emailET = obj.getString("userName");
        AppUtility.myBusinessName = obj.getString("businessName");
        // Persists the fields just copied from the reply, together with the login type as "1" for
        // Facebook or "0" otherwise, the invite code and the promo flag.
        app.writeUserSharedPreference(AppUtility.first_name, AppUtility.userid, token_cell, AppUtility.first_name, AppUtility.phone_num, AppUtility.mobile, AppUtility.emailET,
                AppUtility.latitude, AppUtility.longitude, AppUtility.address, AppUtility.isProfissional, AppUtility.loginFromFacebook ? "1" : "0", AppUtility.inviteCode, AppUtility.isPromoActive, AppUtility.myBusinessName);
        app.writeSipSharedPreference(AppUtility.Sip_username, AppUtility.Sip_password);
        AppUtility.userTransfer = false;
    }

    private JSONObject servicesJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body holds user id, user name and the comma-joined service ids; each key is
            // added once to a new object, so accumulate works as a plain put.
            jsonObject.accumulate("UserId", AppUtility.userid);
            jsonObject.accumulate("UserName", AppUtility.emailET);
            jsonObject.accumulate("strServices", AppUtility.user_business_value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private JSONObject profileJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A user transfer sends the user id with identity "1", and an edit sends the user id
            // with the radio-button value. A new registration sends no UserId, only the
            // radio-button value.
            if (AppUtility.userTransfer) {
                jsonObject.accumulate("UserId", AppUtility.userid);
                jsonObject.accumulate("ProfessionalIdentity", "1");
            } else if (AppUtility.useeEditProfile) {
                jsonObject.accumulate("UserId", AppUtility.userid);
                jsonObject.accumulate("ProfessionalIdentity", AppUtility.business_value_radiobutton);
            } else {
                jsonObject.accumulate("ProfessionalIdentity", AppUtility.business_value_radiobutton);
            }
            jsonObject.accumulate("UserName", AppUtility.emailET);
            jsonObject.accumulate("Email", AppUtility.emailET);
            jsonObject.accumulate("FirstName", AppUtility.nameET);
            jsonObject.accumulate("Description", AppUtility.description);
            jsonObject.accumulate("BusinessName", AppUtility.myBusinessName);
            jsonObject.accumulate("Website", AppUtility.webaddress);
            // UserType is "2" for a Facebook login and "1" otherwise.
            jsonObject.accumulate("UserType", AppUtility.loginFromFacebook ? "2" : "1");
            // Filled by the GCM registration in doInBackground, which runs before this.
            jsonObject.accumulate("PhoneId", regid);
            jsonObject.accumulate("strServices", AppUtility.user_business_value);
            jsonObject.accumulate("DeviceIdentity", "1");
            jsonObject.accumulate("Latitude", dblLat);
            jsonObject.accumulate("Longitude", dblLong);
            jsonObject.accumulate("Address", strAddress);
            jsonObject.accumulate("LastName", "");
            jsonObject.accumulate("Phone", AppUtility.phone_num);
            jsonObject.accumulate("Mobile", AppUtility.mobile);
            jsonObject.accumulate("City", AppUtility.location_City);
            jsonObject.accumulate("State", AppUtility.location_State);
            jsonObject.accumulate("Country", AppUtility.location_Country);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private String post(String url, JSONObject body) {
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // The connection timeout and the read timeout both use socketTimeout.
            HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(url);
            // The JSON body is sent as UTF-8 and the Content-type header declares the same
            // charset.
            httpPost.setEntity(new StringEntity(body.toString(), HTTP.UTF_8));
            httpPost.setHeader("Auth-Token", AppUtility.token_cell);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            InputStream inputStream = httpResponse.getEntity().getContent();
            // Returns the response body whatever the HTTP status; the caller judges success only
            // from the parsed JSON.
            return AppUtility.convertInputStreamToString(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a timeout, gives null, which onPostExecute turns into the
            // try-again snackbar.
            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the dialog when the screen leaves the foreground.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still holds this instance's button, so a newer instance's
        // button is not dropped.
        if (btnServices != null && btnServices.getContext() == this) {
            btnServices = null;
        }
        if (mRequestQueue != null) {
            // Stops this activity's own queue so no more requests from it are processed.
            mRequestQueue.stop();
        }
        super.onDestroy();
    }
}
