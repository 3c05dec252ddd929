/*
 * Sells and consumes one in-app credit product through Google Play billing, and shows the user's
 * credit balance fetched from the app's web service. onCreate binds the billing service and sets
 * up IabHelper. When online, it runs GetItemList to read the product's price and then query the
 * inventory, so that an owned credit found at startup is sent for server validation; it also runs
 * GetTotalBalance to fill the balance label. Tapping the product row launches the purchase flow,
 * whose result returns through onActivityResult to mPurchaseFinishedListener, which posts the
 * receipt with PostIAPpurchaseDataTask. The static helper, listeners and views are shared state
 * that onCreate sets, so they work only after it has run.
 */
package com.garlerex;

import android.app.Activity;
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
import com.garlerex.services.PostIAPpurchaseDataTask;
import com.garlerex.services.WebRequestHeaderOK;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DummyInAppPurchase extends Activity {

    /**
     * Billing service stub set by mServiceConn when the bind in onCreate connects, and cleared on
     * disconnect. GetItemList reads it directly, so if the connection has not completed yet, the
     * price query is skipped and a "Please try again." toast is shown.
     */
    private IInAppBillingService mService;

    RelativeLayout purchaseOneCredit;
    Button productONE, consumeOneCredit;

    // In-app product id
    public static final String ITEM_SKU = "com.garlerex.onecredit";
    /**
     * Shared by the static listeners and consumeItem. It is created in onCreate, then disposed and
     * set to null in onDestroy, which is why consumeItem and GetItemList.onPostExecute check it
     * for null before use.
     */
    static IabHelper mHelper;
    public static Context context;
    public static TextView remainingCreditsCount;
    public static CoordinatorLayout coordinatorLayout;
    public static ProgressBar loadingview;
    public static RequestQueue userRequestQueue;
    public static InternetConnection conn;
    public static AppUtility appUtility;
    public static ProgressDialog progressDialog;
    public static TextView myBalance;
    /**
     * Set to true by userPurchasedList just before it posts a purchase found at startup; nothing
     * in this class sets it back to false.
     */
    public static boolean isCreditReceived = false;
    private static String itemType = "inapp";
    /**
     * Total credit from the last successful GetTotalBalance response, passed through
     * AppUtility.convertToTwoDecimal; it stays empty until such a response is parsed.
     */
    public static String remainingBalnceFromServer = "";
    String className = "";
    private TextView top_text;
    /**
     * Price digits sent on to the server and shown on the product button, filled by GetItemList
     * from the SKU details.
     */
    private String itemPriceForServer = "";
    private String itemCurrencyCodeToServer = "";
    private String android_id = "";
    ProgressDialog progress;
    String time = "";

    /**
     * Callback for consumeItem's inventory query. On failure it dismisses any dialog and alerts
     * that the item was not consumed. On success it asks the helper to consume the ITEM_SKU
     * purchase from the inventory, and mConsumeFinishedListener handles the outcome.
     */
    static IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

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
     * A successful consume only dismisses the progress dialog if it is showing. A failed consume
     * calls consumeItem again, so each failure starts a new inventory query and consume attempt.
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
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
                        try {
                            consumeItem();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dummy_in_app_purchase);

        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        loadingview = (ProgressBar) findViewById(R.id.progress);
        myBalance = (TextView) findViewById(R.id.textView23);
        top_text = (TextView) findViewById(R.id.formultiactivities);
        purchaseOneCredit = (RelativeLayout) findViewById(R.id.product_1);
        consumeOneCredit = (Button) findViewById(R.id.consumeOneCredit);
        remainingCreditsCount = (TextView) findViewById(R.id.TvRemainingCredit);
        // Device id that forms the first part of the developer payload sent with each purchase.
        android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The static context and views are overwritten by each new instance, so the static
        // listeners and GetTotalBalance act on whichever activity ran onCreate last.
        context = this;
        conn = new InternetConnection(this.getApplicationContext());
        userRequestQueue = Volley.newRequestQueue(this.getApplicationContext());


        Intent mIntent = getIntent();
        productONE = (Button) findViewById(R.id.product_one);

        className = mIntent.getStringExtra("className");
        Calendar today = Calendar.getInstance();
        // Captured once here, so the payload built on each click and the payload check in
        // mPurchaseFinishedListener compare the same hours-and-minutes value for the life of this
        // activity.
        time = AppUtility.convertTimeToHoursAndMinutes(today.getTimeInMillis());

        // Intent for binding the Play Store billing service. setPackage below limits it to the
        // com.android.vending package, as Android requires service intents to be explicit.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The licence key is assembled from several pieces
        String base64EncodedPublicKey = com.garlerex.util.Utility.reverseString("nl9dncAIuomAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM") + com.garlerex.util.Utility.GetMiddleBit() + com.garlerex.util.Utility.reverseString() + com.garlerex.util.Utility.getBytes();

        // The helper is given the assembled key, which it uses when checking purchase signatures.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        top_text.setText(getResources().getString(R.string.inapp_purchase_screen_name));

        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE creates the service if needed. onDestroy unbinds only if mService was
        // set, that is, only once the connection has been made.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        if (conn.haveNetworkConnection()) {
            // Setup finishes asynchronously. Only a successful setup runs GetItemList, so after a
            // failed setup the price lookup and the startup purchase check are skipped without a
            // message.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        new GetItemList().execute("");
                    }
                }
            });
        } else {
            productONE.setText("0.00");
            appUtility.showAlertSnackBar(context, context.getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
        }


        // The balance request carries the current profile id as pProfileID. It is sent only when a
        // network connection exists; otherwise the label shows 0.00 and an alert appears.
        String getRemainingUrl = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?" + "pProfileID=" + AppUtility.userid;
        if (conn.haveNetworkConnection()) {
            new GetTotalBalance().execute(getRemainingUrl);
        } else {
            myBalance.setText("0.00");
            appUtility.showAlertSnackBar(context, context.getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
        }


        purchaseOneCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Request code 10001 is what onActivityResult later hands to mHelper. The
                    // payload joins device id, user id and time with commas, and
                    // mPurchaseFinishedListener ignores a returned purchase whose payload differs.
                    mHelper.launchPurchaseFlow(DummyInAppPurchase.this, ITEM_SKU, 10001, mPurchaseFinishedListener, android_id + "," + AppUtility.userid + "," + time);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Consumes the credit in two steps: it queries the inventory, then mReceivedInventoryListener
     * consumes the ITEM_SKU purchase it finds. It is static so the static listeners can call it
     * without an instance.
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

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
        }
        // Setting the static helper to null lets consumeItem and GetItemList detect a destroyed
        // activity and show an error instead of calling a disposed helper.
        mHelper = null;
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mHelper must be non-null here. The helper claims results for the purchase request and
        // reports them to mPurchaseFinishedListener; any result it does not handle goes to the
        // default implementation.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            int responseCode = result.getResponse();

            if (result.isFailure()) {
                // A failure with response code 7 shows the not-consumed message; any other failure
                // code shows the canceled-by-user message.
                if (responseCode != 7) {
                    appUtility.showAlertSnackBar(context, context.getResources().getString(R.string.canceled_by_user), coordinatorLayout);
                } else {
                    appUtility.showAlertSnackBar(context, context.getResources().getString(R.string.item_not_consumed), coordinatorLayout);
                }
            } else if (purchase.getSku().equals(ITEM_SKU) && purchase.getDeveloperPayload().equals(android_id + "," + AppUtility.userid + "," + time)) {
                // Reached only when the SKU matches and the payload equals the one built in this
                // activity. The non-cancelable dialog blocks input while the receipt is validated.
                progressDialog = ProgressDialog.show(DummyInAppPurchase.this, "", "Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                String url = AppUtility.webServiceUrl + "/api/UCTMHistory/ValidateAndroidReceipt";
                // The receipt is posted to the validation endpoint only when AppUtility.verified
                // is true.
                if (AppUtility.verified) {
                    new PostIAPpurchaseDataTask(DummyInAppPurchase.this, purchase).execute(url);
                }

            }
        }
    };

    public void onClickBackArrow(View view) {
        onBackPressed();
    }

    /**
     * Reads the product's price and currency from the billing service off the UI thread. Back on
     * the UI thread, it shows them and starts the inventory check for an owned credit. The dialog
     * opened in onPreExecute is dismissed later by userPurchasedList.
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
        protected String doInBackground(String... params) {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(ITEM_SKU);


            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            Bundle skuDetails = null;
            try {
                if (mService != null) {
                    // The first argument is the billing API version; itemType "inapp" asks for
                    // one-time products, and the bundle lists only ITEM_SKU.
                    skuDetails = mService.getSkuDetails(3, getPackageName(), itemType, querySkus);
                } else {
                    // Toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DummyInAppPurchase.this, "Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (RemoteException ee) {
                ee.printStackTrace();
            }
            if (skuDetails != null) {
                // A RESPONSE_CODE of 0 means success. Any other code leaves the price and currency
                // empty, so the button text becomes a single space.
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    JSONObject object = null;
                    try {
                        // Only the entry whose productId equals ITEM_SKU is used. A JSON error
                        // ends the loop and keeps any values already read.
                        for (int i = 0; i < responseList.size(); i++) {
                            object = new JSONObject(responseList.get(i).toString());
                            if (object.getString("productId").equals(ITEM_SKU)) {
                                String price = object.getString("price");
                                String priceCurrencyCode = object.getString("price_currency_code");
                                itemPriceForServer = price;
                                // Removes every non-digit, so a price of "$1.99" becomes "199";
                                // the decimal separator is lost.
                                itemPriceForServer = itemPriceForServer.replaceAll("[^0-9]", "");
                                itemCurrencyCodeToServer = priceCurrencyCode;
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

            }
            // The return value is unused; onPostExecute reads the fields set above instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            productONE.setText(itemCurrencyCodeToServer + " " + itemPriceForServer);
            try {
                if (mHelper != null) {
                    // userPurchasedList checks for an owned credit and dismisses the dialog that
                    // onPreExecute opened.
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
     * Runs after GetItemList. If the query fails, it only dismisses the showing dialog. If the
     * inventory holds an ITEM_SKU purchase and queryPurchases returns 0, it flags isCreditReceived
     * and posts that purchase for validation. On the success path, it then dismisses whatever
     * dialog is showing at that point.
     */
    static IabHelper.QueryInventoryFinishedListener userPurchasedList
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (result.isFailure()) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {

                if (inventory.hasPurchase(ITEM_SKU)) {
                    Purchase mItems = inventory.getPurchase(ITEM_SKU);
                    String url = AppUtility.webServiceUrl + "/api/UCTMHistory/ValidateAndroidReceipt";
                    try{
                        // The purchase is posted only when mHelper.queryPurchases returns 0; an
                        // exception from the query is printed and skips the post.
                        int response = mHelper.queryPurchases(inventory, itemType);
                        if (response == 0) {
                            progressDialog = ProgressDialog.show(context, "", "Please wait to confirm your last purchase.");
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            isCreditReceived = true;
                            new PostIAPpurchaseDataTask(context, mItems).execute(url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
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
    /**
     * Fetches the credit summary from the URL given to execute and writes the total, formatted to
     * two decimals, into myBalance. A null, empty or "Timed out" response shows 0.00 with a
     * try-again alert; a response that fails to parse shows 0.00 without an alert.
     */
    public static class GetTotalBalance extends AsyncTask<String, Void, String> {
        WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return webRequestHeaderOK.makeWebServiceCall(params[0], 1);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.equals("")) {
                if (result.equals("Timed out")) {
                    myBalance.setText("0.00");
                    appUtility.showAlertSnackBar(context, context.getResources().getString(R.string.toast_try_again), coordinatorLayout);
                } else {
                    Gson gSON = new Gson();
                    try {
                        // Any exception from parsing or from reading the total falls into the
                        // catch below.
                        CreditSummaryModel model = gSON.fromJson(result, CreditSummaryModel.class);
                        remainingBalnceFromServer = model.getTotalCredit().toPlainString();
                        remainingBalnceFromServer = AppUtility.convertToTwoDecimal(remainingBalnceFromServer);
                        myBalance.setText(remainingBalnceFromServer);
                    } catch (Exception e) {
                        myBalance.setText("0.00");
                        e.printStackTrace();
                    }
                }
            } else {
                myBalance.setText("0.00");
                appUtility.showAlertSnackBar(context, context.getResources().getString(R.string.toast_try_again), coordinatorLayout);
            }
        }
    }
}
