/*
 * Loads the services a vendor offers (vendor id taken from the launching intent) and lets the user
 * add or remove that vendor as a contact, either for one service or for all of them at once.
 * GetUserServices fetches the list on start and again after each successful change, splitting it
 * into favoriteKeys and nonFavoriteKeys to decide which toolbar actions are visible.
 * Single-service changes go through callService and AddRemoveTask; bulk changes go through
 * callAddRemoveAll and PerformAddRemoveAllTask, which reads statusParam to know which action it
 * ran. Both write tasks open the shared pDialog, which is dismissed when the follow-up reload
 * finishes, and static AppUtility flags tell other screens to refresh.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.model.ServicesModel;
import com.garlerex.navDrawer.Adapters.ManageContactsAdapter;
import com.garlerex.navDrawer.Services.PostGenericRequest;
import com.garlerex.navDrawer.Utils.ContactsJson;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestHeaderOK;
import com.garlerex.util.Connections;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityManageContacts extends AppCompatActivity {
    InternetConnection conn;
    ProgressDialog pDialog;
    ListView mListView;
    FrameLayout progressBarLayout;
    ManageContactsAdapter adapter;
    /**
     * Assigned only in onCreateOptionsMenu; the list reload later toggles their visibility from
     * the loaded data.
     */
    MenuItem addItem, removeItem;
    /**
     * Holds "Add" or "Remove". It is written by callAddRemoveAll before its dialog opens and read
     * by PerformAddRemoveAllTask's result handler; it stays empty until the first bulk action.
     */
    String statusParam = "";
    private AppUtility appUtility;
    private CoordinatorLayout coordinatorLayout;
    ArrayList<ServicesModel> items = new ArrayList<ServicesModel>();
    /**
     * Set in the dialog button handler just before AddRemoveTask starts, so the result handler can
     * pick the "removed" or the "added" message.
     */
    private boolean isRemoving = false;
    private String vendorID = "";
    private String vendorEmail = "";
    /**
     * Comes from the intent and defaults to false; it hides the remove action at first and changes
     * where back navigation goes.
     */
    private boolean isContact = false;
    /**
     * Rebuilt on every load: entries with isPrivateKey == 1 go here, and all others go to
     * nonFavoriteKeys.
     */
    ArrayList<ServicesModel> favoriteKeys = new ArrayList<ServicesModel>();
    ArrayList<ServicesModel> nonFavoriteKeys = new ArrayList<ServicesModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The transition is requested before super.onCreate so it applies to this activity's
        // entrance.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_contacts);
        conn = new InternetConnection(this);
        appUtility = new AppUtility();
        mListView = (ListView) findViewById(R.id.user_services_list);
        progressBarLayout = (FrameLayout) findViewById(R.id.progressBarLayout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        // The empty_text view is shown whenever the adapter has no rows, including while the first
        // load is running.
        mListView.setEmptyView(findViewById(R.id.empty_text));


        // A missing string extra yields null here, replacing the empty-string defaults.
        vendorID = (getIntent().getStringExtra("vendorID"));
        vendorEmail = (getIntent().getStringExtra("vendorEmail"));
        isContact = (getIntent().getBooleanExtra("isContact", false));

        Toolbar mToolbar = (Toolbar) findViewById(R.id.vendor_services_toolbar);
        setSupportActionBar(mToolbar);
        setTitle("Select Service");
        mToolbar.setTitleTextColor(AppUtility.getColorWrapper(this,R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The adapter is bound to the still-empty items list first; a successful load replaces it
        // with an adapter on the new list.
        adapter = new ManageContactsAdapter(ActivityManageContacts.this, items);
        mListView.setAdapter(adapter);
        // The request URL is VENDOR_SERVICES_URL with the vendor id appended directly.
        new GetUserServices().execute(Connections.VENDOR_SERVICES_URL + vendorID);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // The literals "Add" and "Remove" must match the strings that callAddRemoveAll and
            // PerformAddRemoveAllTask compare against.
            case R.id.add_contacts:
                callAddRemoveAll("Add");
                break;
            case R.id.remove_contacts:
                callAddRemoveAll("Remove");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_contacts_menu, menu);

        removeItem = menu.findItem(R.id.remove_contacts);
        addItem = menu.findItem(R.id.add_contacts);

        // Remove is offered up front only when the screen was opened for an existing contact; once
        // a load succeeds, GetUserServices overrides both visibilities.
        if (!isContact) {
            removeItem.setVisible(false);
        } else {
            removeItem.setVisible(true);
        }
        return true;
    }

    /**
     * key 0 asks to add and key 1 asks to remove; any other key shows a dialog with only a title.
     * The checks run in order: network, then vendor email differing from AppUtility.emailET
     * (otherwise "Invalid Email"), then a non-empty email.
     */
    public void callService(final String serviceId, int key) {

        if (conn.haveNetworkConnection()) {
            if (!vendorEmail.equals(AppUtility.emailET)) {
                if (!vendorEmail.equals("")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle("Contacts");
                    if (key == 0) {
                        alertDialog.setMessage("Are you sure you want to add this person to your contacts?");

                        // "Yes" is wired to the negative button and "No" to the positive one, so
                        // the labels, not the button roles, carry the meaning.
                        alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                isRemoving = false;

                                new AddRemoveTask().execute(AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId=" + AppUtility.userid + "&serviceId=" + serviceId + "&privateKey=" + android.net.Uri.encode(vendorEmail) + "&saveKey=1");
                            }
                        });
                        alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    } else if (key == 1) {
                        alertDialog.setMessage("Are you sure you want to remove this person from contacts?");

                        alertDialog.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                isRemoving = true;
                                new AddRemoveTask().execute(AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId=" + AppUtility.userid + "&serviceId=" + serviceId + "&privateKey=" + android.net.Uri.encode(vendorEmail) + "&saveKey=0");
                            }
                        });
                        alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }

                    alertDialog.show();
                } else {
                    appUtility.showAlertSnackBar(ActivityManageContacts.this, getResources().getString(R.string.toast_enter_your_supplier_provided_private_key), coordinatorLayout);
                }
            } else {
                appUtility.showAlertSnackBar(ActivityManageContacts.this, "Invalid Email", coordinatorLayout);
            }
        } else {
            appUtility.showAlertSnackBar(ActivityManageContacts.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
        }
    }

    /**
     * POSTs one URL through PostGenericRequest behind the modal pDialog. On status 200 the dialog
     * is left open, because the reload started here dismisses it when that reload finishes.
     */
    private class AddRemoveTask extends AsyncTask<String, Void, String> {

        PostGenericRequest postRequest;

        public AddRemoveTask() {
            postRequest = new PostGenericRequest();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActivityManageContacts.this);
            AppUtility.showAlertDialog(pDialog, ActivityManageContacts.this, "Please wait...", "");
        }

        @Override
        protected String doInBackground(String... urls) {
            return postRequest.makeWebServiceCall(urls[0], WebRequest.POST);
        }

        @Override
        protected void onPostExecute(String result) {
            // The status is read from a static field on PostGenericRequest, not from the returned
            // body.
            if (PostGenericRequest.HTTP_RESPONSE_CODE == 200) {
                if (isRemoving) {
                    appUtility.showInfoSnackBar(ActivityManageContacts.this, getResources().getString(R.string.private_key_removed_successfully), coordinatorLayout);
                } else {
                    appUtility.showInfoSnackBar(ActivityManageContacts.this, getResources().getString(R.string.toast_contact_added_successfully), coordinatorLayout);
                }


                // This static flag signals the contacts list elsewhere to reload.
                AppUtility.refreshContactsFragment = true;

                new GetUserServices().execute(Connections.VENDOR_SERVICES_URL + vendorID);
            } else {
                // Every non-200 status is reported as an invalid key, whatever the body says.
                appUtility.showAlertSnackBar(ActivityManageContacts.this, getResources().getString(R.string.toast_invalid_private_key), coordinatorLayout);
                dismissDialog();
            }
        }
    }

    /**
     * Returns true only when pDialog exists and is showing. GetUserServices uses it so the inline
     * progress bar is not shown beneath the modal dialog during a reload that follows a write.
     */
    private boolean isDialogRunning() {
        boolean isRunning = false;
        if (pDialog != null) {
            if (pDialog.isShowing())
                isRunning = true;
        }
        return isRunning;
    }

    private void dismissDialog() {
        AppUtility.cancelAlertDialog(pDialog);
    }

    /**
     * GETs the vendor's services, rebuilds the list, and sets the add and remove actions. It also
     * dismisses any pending write dialog on every path.
     */
    private class GetUserServices extends AsyncTask<String, Void, String> {


        WebRequestHeaderOK webRequest = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isDialogRunning()) {
                progressBarLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            return webRequest.makeWebServiceCall(arg0[0], WebRequest.GET);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // All three lists are cleared first, so no stale rows survive any outcome. The old
            // adapter still points at this same cleared list.
            items.clear();
            favoriteKeys.clear();
            nonFavoriteKeys.clear();
            if (result != null && !result.equals("")) {
                // The literal "Timed out" body is treated as a timeout rather than as data.
                if (result.equals("Timed out")) {
                    dismissDialog();
                    appUtility.showAlertSnackBar(ActivityManageContacts.this, "Server response timed out", coordinatorLayout);
                    progressBarLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                } else {
                    try {
                        // The status is read from a static field on WebRequestHeaderOK.
                        if (WebRequestHeaderOK.HttpStatusCode == 200) {
                            // items now refers to a new list, so the adapter built on the old list
                            // no longer sees it; this is why a new adapter is created below.
                            items = ContactsJson.parseServicesJSON(result);

                            for (ServicesModel favoriteServicesModel : items) {
                                if (favoriteServicesModel.isPrivateKey == 1) {
                                    favoriteKeys.add(favoriteServicesModel);
                                } else {
                                    nonFavoriteKeys.add(favoriteServicesModel);
                                }
                            }

                            // Example: 3 services with 1 keyed gives favorites 1 and non-favorites
                            // 2, so both actions show. With all 3 keyed, add is hidden. With an
                            // empty list, both counts equal 0, so both actions are hidden.
                            if (favoriteKeys.size() == items.size()) {
                                addItem.setVisible(false);
                            } else {
                                addItem.setVisible(true);
                            }

                            if (nonFavoriteKeys.size() == items.size()) {
                                removeItem.setVisible(false);
                            } else {
                                removeItem.setVisible(true);
                            }

                            if (items != null) {
                                if (items.size() > 0) {
                                    // A fresh adapter is bound because the old one holds the
                                    // previous list instance.
                                    adapter = new ManageContactsAdapter(ActivityManageContacts.this, items);
                                    mListView.setAdapter(adapter);
                                } else {

                                    // The old adapter's list was cleared above, so notifying it
                                    // shows the empty view with this text.
                                    TextView emptyText = (TextView) findViewById(R.id.empty_text);
                                    emptyText.setText("No results found");
                                    adapter.notifyDataSetChanged();

                                }
                            }
                        }
                        // A non-200 status also reaches this point: the lists are cleared, but the
                        // menu and the adapter are left as they were.
                        dismissDialog();
                        progressBarLayout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        adapter.notifyDataSetChanged();
                        appUtility.showAlertSnackBar(ActivityManageContacts.this, getString(R.string.toast_try_again), coordinatorLayout);
                        e.printStackTrace();
                        progressBarLayout.setVisibility(View.GONE);
                        dismissDialog();
                    }
                }
            } else {
                adapter.notifyDataSetChanged();
                progressBarLayout.setVisibility(View.GONE);
                dismissDialog();
            }
        }
    }


    /**
     * Does nothing until at least one service has loaded. CONTACTS_ADD_REMOVE_URL is filled by
     * replacing %CID% with the user id, %SID% with the vendor id, and %ADDREMOVE% with 1 to add or
     * 0 to remove. A status other than "Add" or "Remove" opens a dialog with only a title.
     */
    public void callAddRemoveAll(String status) {
        if (items.size() > 0) {
            // Stored before the dialog opens so the task's result handler knows which action ran.
            statusParam = status;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Contacts");
            if (status.equals("Remove")) {
                alertDialog.setMessage("Are you sure you want to remove this person from contacts?");

                alertDialog.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new PerformAddRemoveAllTask().execute(Connections.CONTACTS_ADD_REMOVE_URL.replace("%CID%", AppUtility.userid).replace("%SID%", vendorID).replace("%ADDREMOVE%", "0"));
                    }
                });
                alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            } else if (status.equals("Add")) {
                alertDialog.setMessage("Are you sure you want to add this person to your contacts? This will add all services to your favorite.");

                alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new PerformAddRemoveAllTask().execute(Connections.CONTACTS_ADD_REMOVE_URL.replace("%CID%", AppUtility.userid).replace("%SID%", vendorID).replace("%ADDREMOVE%", "1"));
                    }
                });
                alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }

            alertDialog.show();
        }
    }


    /**
     * POSTs the bulk add/remove URL behind the modal pDialog and branches on the static
     * HttpStatusCode. A 200 with a body reloads the list, a 400 shows the server's statusString
     * from its JSON body, and any other status shows a timeout or a generic retry message.
     */
    private class PerformAddRemoveAllTask extends AsyncTask<String, Void, String> {


        WebRequestHeaderOK webRequest = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActivityManageContacts.this);
            AppUtility.showAlertDialog(pDialog, ActivityManageContacts.this, "Please wait...", "");
        }

        @Override
        protected String doInBackground(String... arg0) {
            return webRequest.makeWebServiceCall(arg0[0], WebRequest.POST);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (WebRequestHeaderOK.HttpStatusCode == 200) {
                if (result != null && !result.equals("")) {
                    try {
                        if (statusParam.equals("Remove")) {
                            new GetUserServices().execute(Connections.VENDOR_SERVICES_URL + vendorID);

                        } else if (statusParam.equals("Add")) {
                            appUtility.showInfoSnackBar(ActivityManageContacts.this, "Added successfully", coordinatorLayout);
                        }
                        // Set for both actions so the contacts list elsewhere reloads.
                        AppUtility.refreshContactsFragment = true;
                    } catch (Exception e) {

                        appUtility.showAlertSnackBar(ActivityManageContacts.this, "Please try again.", coordinatorLayout);
                        e.printStackTrace();
                        AppUtility.cancelAlertDialog(pDialog);
                    }
                    // Runs for both actions after a non-empty 200, and also after the catch; the
                    // reload dismisses pDialog when it finishes.
                    new GetUserServices().execute(Connections.VENDOR_SERVICES_URL + vendorID);

                } else {
                    // A 200 with an empty body is reported as no record.
                    appUtility.showAlertSnackBar(ActivityManageContacts.this, "No Record Found", coordinatorLayout);
                    AppUtility.cancelAlertDialog(pDialog);
                }
            } else if (WebRequestHeaderOK.HttpStatusCode == 400) {
                try {
                    // A 400 body that is not JSON, or has no statusString, falls to the catch
                    // below.
                    JSONObject jsonObject = new JSONObject(result);
                    appUtility.showAlertSnackBar(ActivityManageContacts.this, jsonObject.getString("statusString"), coordinatorLayout);
                    AppUtility.cancelAlertDialog(pDialog);
                } catch (JSONException e) {
                    appUtility.showInfoSnackBar(ActivityManageContacts.this, "Please try again.", coordinatorLayout);
                    e.printStackTrace();
                    AppUtility.cancelAlertDialog(pDialog);
                }
            } else {
                // "Timed out".equals(result) also covers a null result without throwing.
                appUtility.showAlertSnackBar(ActivityManageContacts.this, "Timed out".equals(result) ? "Server response timed out" : "Please try again.", coordinatorLayout);
                AppUtility.cancelAlertDialog(pDialog);
            }
        }
    }

    /**
     * Sets refreshProfile if any loaded service still has isPrivateKey == 1 (a flag already true
     * from elsewhere counts the same). The profile screen is relaunched for vendorID when the flag
     * is false, or when it is true but the screen was not opened as a contact. Example: opened for
     * a non-contact and one service added gives true and !isContact, so it relaunches.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isPrivateKey == 1) {
                AppUtility.refreshProfile = true;
            }
        }
        if (AppUtility.refreshProfile == false) {
            // Assumes ActivityContactProfile.instance is non-null. The existing instance is
            // finished before a new one is started with CLEAR_TOP.
            ActivityContactProfile.instance.finish();
            Intent i = new Intent(ActivityManageContacts.this, ActivityContactProfile.class);
            i.putExtra("supplierId", vendorID);
            i.putExtra("class", AppUtility.contactClassName);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (!isContact) {
            ActivityContactProfile.instance.finish();
            Intent i = new Intent(ActivityManageContacts.this, ActivityContactProfile.class);
            i.putExtra("supplierId", vendorID);
            i.putExtra("class", AppUtility.contactClassName);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        // Reset so the flag does not carry over to the next visit.
        AppUtility.refreshProfile = false;
        finish();
    }
}
