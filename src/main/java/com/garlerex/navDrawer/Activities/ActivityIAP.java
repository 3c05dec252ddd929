/*
 * Shows one credit product with its store price, lets the user buy it through IabHelper, and shows
 * the user's credit balance fetched from a web service. onCreate binds the billing service, starts
 * IabHelper setup and, once setup succeeds, runs GetItemList, which reads the price through the
 * bound service and then queries the inventory; an unconsumed earlier purchase found there is
 * posted to the server by PostIAPDataTask. A new purchase is posted only after its SKU and
 * developer payload match the values built in onCreate. The static fields (context, views,
 * progressDialog, mHelper) are shared by the instance and the static listeners and hold whatever
 * the latest onCreate assigned.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.app.billing.utils.IabHelper;
import com.app.billing.utils.IabResult;
import com.app.billing.utils.Inventory;
import com.app.billing.utils.Purchase;
import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.CreditSummaryModel;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.navDrawer.Services.PostIAPDataTask;
import com.garlerex.services.WebRequestHeaderOK;
import com.garlerex.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/*
* In-app purchase screen for buying credits
* and showing the user's credit balance
 */
public class ActivityIAP extends AppCompatActivity {


    RelativeLayout purchaseOneCredit;
    Button consumeOneCredit, productONE;
    /**
     * Set to true in userPurchasedList just before an earlier purchase is posted for validation;
     * this class never sets it back to false.
     */
    public static boolean isCreditReceived = false;
    String className = "";

    public static Context context;
    public static CoordinatorLayout coordinatorLayout;//snackbar shows on coordinator layout...
    public static ProgressBar loadingview;//shows on screen's loading
    public static TextView myBalance; //set user's(current credit store for certain user) total balance
    private static String itemType = "inapp";
    public static TextView remainingCreditsCount;
    /**
     * Filled by GetTotalBalance with the server's total credit after two-decimal formatting.
     */
    public static String remainingBalnceFromServer = "";
    private IInAppBillingService mService;
    /**
     * Holds only the digits of the store price, so a price of "$0.99" is kept as "099"; shown on
     * productONE together with itemCurrencyCodeToServer.
     */
    private String itemPriceForServer = "";
    private String itemCurrencyCodeToServer = "";
    /**
     * Static so the static inventory and consume listeners can reach it; onDestroy disposes it and
     * sets it to null.
     */
    static IabHelper mHelper;
    /**
     * First part of the developer payload sent with a purchase and compared again when the
     * purchase finishes.
     */
    private String android_id = "";
    public static ProgressDialog progressDialog;//Shows Progress on screen
    public static InternetConnection conn;//Instance of Internet Connection class to check network is available or not
    public static AppUtility appUtility;
    public static RequestQueue userRequestQueue; // Request queue to communicate with the server
    public static final String ITEM_SKU = "com.garlerex.onecredit"; // SKU of the one-credit product
    private void initToolbar() {// Initializing toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.iap_toolbar);
        setSupportActionBar(mToolbar);
        setTitle(getResources().getString(R.string.inapp_purchase_screen_name));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }
    /**
     * Formatted creation time, the third part of the developer payload; it is set once in
     * onCreate, so the payload sent at launch and the one rebuilt for comparison use the same
     * value within one instance.
     */
    String time = "";
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled like the back button; other items go to the default
        // handling.
        boolean retval;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);

        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        loadingview = (ProgressBar) findViewById(R.id.progress);
        myBalance = (TextView) findViewById(R.id.textView23);
        purchaseOneCredit = (RelativeLayout) findViewById(R.id.product_1);
        consumeOneCredit = (Button) findViewById(R.id.consumeOneCredit);
        remainingCreditsCount = (TextView) findViewById(R.id.TvRemainingCredit);
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Assigned before any listener or task runs, because the static listeners and
        // GetTotalBalance use this static context for snackbars and dialogs.
        context = this;
        conn = new InternetConnection(getApplicationContext());// intialize internetConnection class to check network status
        userRequestQueue = Volley.newRequestQueue(getApplicationContext());// intialize Request queue
        Intent mIntent = getIntent();
        productONE = (Button) findViewById(R.id.product_one);
        className = mIntent.getStringExtra("className");
        Calendar calendar = Calendar.getInstance();
                // Taken once per onCreate, not per purchase attempt.
                time  = AppUtility.convertTimeToHoursAndMinutes(calendar.getTimeInMillis());

        // The intent is tied to the Play Store package below, because bindService needs an
        // explicit intent on current Android versions.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // billing public key is assembled from several pieces
        String[] str = new String[3];
        str[0] = Utility.reverseString("nl9dncAIuomAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM");
        str[1] = Utility.GetMiddleBit();
        str[2] = Utility.reverseString() + Utility.getBytes();
        String base64EncodedPublicKey = str[0] + str[1] + str[2];

        // The helper gets the key assembled above; setup is started only when the network check
        // passes.
        mHelper = new IabHelper(ActivityIAP.this, base64EncodedPublicKey);
        initToolbar();

        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Offline, setup is skipped entirely, so GetItemList never runs and the price label reads
        // "0.00".
        if (conn.haveNetworkConnection()) {

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        // Price loading and the inventory check start only after a successful
                        // setup; a failed setup leaves the price label as it is with no message.
                        new GetItemList().execute("");
                    }
                }
            });
        } else {
            productONE.setText("0.00");
            appUtility.showAlertSnackBar(context,
                    context.getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
        }

        /*get balance from server*/
        String getRemainingUrl = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
        // The balance request is separate from the billing flow, so offline the user sees the
        // no-connection snackbar twice, once for each check.
        if (conn.haveNetworkConnection()) {

            new GetTotalBalance().execute(getRemainingUrl);
        } else {
            myBalance.setText("0.00");
            appUtility.showAlertSnackBar(context,
                    context.getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
        }
        purchaseOneCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request code 10001 comes back through onActivityResult, where
                // mHelper.handleActivityResult routes it to mPurchaseFinishedListener.
                try {
                    // developer payload: device id, user id and time, checked again when the purchase finishes
                    mHelper.launchPurchaseFlow(ActivityIAP.this, ITEM_SKU, 10001, mPurchaseFinishedListener, android_id + "," + AppUtility.userid +"," +time);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Consumes the credit in two steps: an inventory query, then mReceivedInventoryListener calls
     * consumeAsync on the owned purchase. mConsumeFinishedListener calls this method again on
     * failure, so every failed consume starts a new query-and-consume cycle.
     */
    public static void consumeItem() {

        try {
            if (mHelper != null) {
                mHelper.queryInventoryAsync(mReceivedInventoryListener);
            } else {
                appUtility.showAlertSnackBar(context, "Error, please try later.", coordinatorLayout);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * finish() plus overridePendingTransition(0, 0) closes the screen with no exit animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Supplies mService to GetItemList; if the service is not yet connected when that task runs, a
     * "Please try again." toast appears and the price stays empty.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Disposing and nulling the static helper makes consumeItem and GetItemList show an error
     * snackbar instead of using it later; the service is unbound only if it had connected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // handleActivityResult returns true for the purchase request it started, so only other
        // results reach the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Response code of the purchase, used below to choose between the two failure
            // messages.
            int responce = result.getResponse();

            if (result.isFailure()) {
                // 7: item already owned
                if (responce != 7) {
                    appUtility.showAlertSnackBar(context, context.getResources().getString(R.string.canceled_by_user), coordinatorLayout);
                } else {
                    appUtility.showAlertSnackBar(context, context.getResources().getString(R.string.item_not_consumed), coordinatorLayout);
                }


            } else if (purchase.getSku().equals(ITEM_SKU) && purchase.getDeveloperPayload().equals(android_id + "," + AppUtility.userid +"," +time)) {
                // Reached only when the SKU and the payload (device id, user id, creation time)
                // both match. The dialog blocks the screen while PostIAPDataTask validates the
                // receipt, and posting happens only when AppUtility.verified is true.
                progressDialog = ProgressDialog.show(ActivityIAP.this, "", "Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();


                String url = AppUtility.webServiceUrl + "/api/UCTMHistory/ValidateAndroidReceipt";
                if (AppUtility.verified) {
                    new PostIAPDataTask(ActivityIAP.this, purchase).execute(url);
                }

            }
        }
    };


    /**
     * On a successful query it consumes the owned ITEM_SKU purchase through
     * mConsumeFinishedListener; on failure it closes any open dialog and reports that the item was
     * not consumed.
     */
    static IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                appUtility.showAlertSnackBar(context, context.getResources().getString(R.string.item_not_consumed), coordinatorLayout);
            } else {
                mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU), mConsumeFinishedListener);
            }


        }
    };

    /**
     * A successful consume only closes the progress dialog; the credit itself is not changed here.
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {


            if (result.isSuccess()) {

                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // consuming failed, query the inventory and try again
                try {
                    consumeItem();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Shows a blocking dialog, reads the product price through the bound billing service in the
     * background, then updates the price label and starts the inventory check, whose listener
     * closes the dialog.
     */
    public class GetItemList extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", "Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... url) {
            ArrayList<String> skuList = new ArrayList<String>();

            skuList.add(ITEM_SKU);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle skuDetails = null;
            try {
                if (mService != null) {
                    // Uses billing API version 3 with the "inapp" product type; the result stays
                    // null if the service is missing or the remote call throws.
                    skuDetails = mService.getSkuDetails(3, getPackageName(), itemType, querySkus);
                } else {
                    // toasts must be shown on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActivityIAP.this, "Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (RemoteException ee) {
                ee.printStackTrace();
            }
            if (skuDetails != null) {
                // A RESPONSE_CODE of 0 is the billing OK result; any other code leaves price and
                // currency empty.
                int response = skuDetails.getInt("RESPONSE_CODE");

                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");


                    try {
                        // Only the entry whose productId matches ITEM_SKU sets the fields; a JSON
                        // error stops the loop quietly and keeps whatever was set before it.
                        for (int i = 0; i < responseList.size(); i++) {
                            JSONObject object = new JSONObject(responseList.get(i).toString());

                            if (object.getString("productId").equals(ITEM_SKU)) {
                                String itemPrice = object.getString("price");
                                String priceCurrencyCode = object.getString("price_currency_code");
                                itemPriceForServer = itemPrice;
                                // keep only the digits of the price
                                itemPriceForServer = itemPriceForServer.replaceAll("[^0-9]", "");
                                itemCurrencyCodeToServer = priceCurrencyCode;
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }


            return null;
        }


        @Override
        protected void onPostExecute(String aVoid) {

            // Runs on the UI thread; with code "USD" and price "$0.99" the label reads "USD 099",
            // and if the query failed both parts are empty.
            productONE.setText(itemCurrencyCodeToServer + " " + itemPriceForServer);

            try {

                if (mHelper != null) {
                    mHelper.queryInventoryAsync(userPurchasedList);
                } else {
                    appUtility.showAlertSnackBar(context, "Error, please try later.", coordinatorLayout);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Handles the inventory checked after the price loads. If ITEM_SKU is still owned, that
     * earlier purchase is posted for validation so its credit can be granted; with or without a
     * purchase, the dialog is closed at the end.
     */
    static IabHelper.QueryInventoryFinishedListener userPurchasedList = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // an unconsumed earlier purchase is sent to the server for validation
                if (inventory.hasPurchase(ITEM_SKU)) {
                    Purchase mItems = inventory.getPurchase(ITEM_SKU);

                    String url = AppUtility.webServiceUrl + "/api/UCTMHistory/ValidateAndroidReceipt";
                    try {

                        // Posting proceeds only when queryPurchases returns 0; an exception here
                        // skips posting and goes on to the dismiss below.
                        if (mHelper.queryPurchases(inventory, itemType) == 0) {
                            progressDialog = ProgressDialog.show(context, "", "Please wait to confirm your last purchase.");
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            isCreditReceived = true;
                            new PostIAPDataTask(context ,  mItems).execute(url);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Runs right after the posting above has started, so it also closes the "confirm
                // your last purchase" dialog opened just before.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    };

    /*Geting total balance from server*/
    public static class GetTotalBalance extends AsyncTask<String, Void, String> {
        /**
         * Static task using only static fields, so it works without a reference to the activity
         * instance.
         */
        WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... url) {

            // Runs on a background thread; the response string is handled in onPostExecute on the
            // UI thread.
            return webRequestHeaderOK.makeWebServiceCall(url[0], 1);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("")) {
                // The helper's "Timed out" text is treated as a failure: balance shows "0.00" with
                // a try-again snackbar.
                if (response.equals("Timed out")) {
                    myBalance.setText("0.00");
                    appUtility.showAlertSnackBar(context,
                            context.getResources().getString(R.string.toast_try_again), coordinatorLayout);
                } else {
                    try {

                        Gson gSON = new Gson();
                        // Parses the JSON body into CreditSummaryModel and shows its total credit
                        // as a plain string formatted by AppUtility.convertToTwoDecimal.
                        CreditSummaryModel creditSummaryModel = gSON.fromJson(response, CreditSummaryModel.class);
                        remainingBalnceFromServer = creditSummaryModel.getTotalCredit().toPlainString();
                        remainingBalnceFromServer = AppUtility.convertToTwoDecimal(remainingBalnceFromServer);
                        myBalance.setText(remainingBalnceFromServer);

                    } catch (Exception e) {
                        // Any parse or formatting error shows "0.00" without a snackbar, unlike
                        // the empty-response and timeout cases.
                        myBalance.setText("0.00");

                        e.printStackTrace();
                    }
                }
            } else {
                myBalance.setText("0.00");
                appUtility.showAlertSnackBar(context,
                        context.getResources().getString(R.string.toast_try_again), coordinatorLayout);
            }
        }
    }

}
