/*
 * Wraps Play's billing service binder behind callback methods that share one state: mService,
 * mSetupDone and mDisposed, which ready() checks before any buy, query or consume. startSetup must
 * run first, and its listener must report success before the other calls work. A purchase spans
 * two calls: launchPurchaseFlow stores the request code and listener, and handleActivityResult
 * matches, clears and reports them. Inventory and consume run on a new thread each time and post
 * their results back through mMainHandler. dispose ends the helper for good, because startSetup
 * throws on a disposed instance.
 */
package com.app.billing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API version 3, "inapp" items) for the credit
 * purchase screens: binds the service and checks billing is supported, buys an item, lists the
 * owned purchases and consumes one. A purchase counts only when its signature verifies against the
 * app's public key given to the constructor. Listeners are called on the main thread.
 */
public class IabHelper {

    /**
     * Codes the billing service returns; values 0 to 8 also index RESPONSE_DESCRIPTIONS, so their
     * order must match that array.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Helper-made codes are negative so they cannot collide with service codes 0 to 8;
     * getResponseDesc names each one in its switch.
     */
    static final int HELPER_NOT_READY = -1001;
    static final int HELPER_REMOTE_ERROR = -1002;
    static final int HELPER_BAD_RESPONSE = -1003;
    static final int HELPER_VERIFICATION_FAILED = -1004;
    static final int HELPER_SEND_INTENT_FAILED = -1005;
    static final int HELPER_USER_CANCELLED = -1006;
    static final int HELPER_NO_PURCHASE = -1007;

    /**
     * Item type used for the setup support check, for buy intents and for the inventory query.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Billing API version sent with every call to the service.
     */
    private static final int API_VERSION = 3;
    /**
     * Indexed by response code, so code 3 is described as "3:Billing unavailable".
     */
    private static final String[] RESPONSE_DESCRIPTIONS = {
            "OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable",
            "Developer error", "Error", "Item already owned", "Item not owned"};

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is non-null only on success or on a signature failure, where the parsed but unverified
     * purchase is passed along.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * inv is null only when the helper was not ready; after a query error it still arrives,
     * possibly holding purchases from pages read before the error.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * purchase is passed back exactly as it was given to consumeAsync, including null.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context, so the helper holds no reference to a calling Activity; it is used
     * for binding and for the package name sent to the service.
     */
    private final Context mContext;
    /**
     * Base64 X.509 RSA key; an empty key makes every purchase fail verification.
     */
    private final String mPublicKey;
    /**
     * Bound to the main looper so async results reach listeners on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Binder proxy; null before connection, after a disconnect and after dispose.
     */
    private IInAppBillingService mService;
    /**
     * Non-null from the first startSetup on, which is how a second call is detected; dispose
     * unbinds it.
     */
    private ServiceConnection mServiceConn;
    /**
     * Whether bindService accepted the connection; dispose unbinds only when this is true.
     */
    private boolean mBound;
    /**
     * Set only after isBillingSupported returns OK; a disconnect or dispose clears it.
     */
    private boolean mSetupDone;
    /**
     * Never reset once set, so a disposed helper stays unusable.
     */
    private boolean mDisposed;
    /**
     * Request code of the pending purchase, matched in handleActivityResult.
     */
    private int mPurchaseRequestCode;
    /**
     * Non-null while a purchase is pending; it is cleared before the result is reported so each
     * purchase is reported once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /**
     * Binds the billing service. The listener hears of success once the service is bound and
     * supports billing, and of BILLING_UNAVAILABLE when there is no service to bind.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of");
        }
        if (mServiceConn != null) {
            throw new IllegalStateException("IabHelper is already set up");
        }
        // Android delivers these callbacks on the main thread, so the setup listener is called
        // there.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A dispose before the connection arrives means the setup listener is never
                // called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                // A binder that is not the billing interface is reported like a missing service.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Blocking binder call checking that API 3 supports "inapp" items for this
                    // package.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(HELPER_REMOTE_ERROR, "RemoteException while setting up billing."));
                    return;
                }
                // Marked ready before the listener runs, so the listener may start a purchase or
                // query right away.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // ready() turns false until the service connects again; a reconnect runs
                // onServiceConnected again, and the setup listener hears once more.
                mService = null;
                mSetupDone = false;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because newer Android versions reject implicit intents
        // for bindService.
        serviceIntent.setPackage("com.android.vending");
        try {
            // false means no matching service was found; a SecurityException is treated the same
            // way.
            mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            mBound = false;
        }
        // On success nothing is reported here; the listener hears later from onServiceConnected.
        if (!mBound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Can be called more than once; later calls find mBound false and skip the unbind.
     */
    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
        mPurchaseListener = null;
        if (mBound) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // already unbound
            }
            mBound = false;
        }
        mService = null;
    }

    /**
     * Asks Play for a buy intent and starts it for a result under requestCode; the outcome comes
     * back through handleActivityResult. A refusal goes to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // A helper that is not ready reports to the listener synchronously, before any service
        // call.
        if (!ready()) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_NOT_READY, "Billing is not set up."), null);
            return;
        }
        try {
            // extraData goes to Play as the developer payload and comes back in the purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE counts as OK; see getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "No buy intent"), null);
                return;
            }
            // Stored just before the launch; both catch blocks clear the listener again, so a
            // failed launch leaves nothing pending.
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            // No fill-in intent extras and no flags; the result comes back to act's
            // onActivityResult, which must pass it to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so a later activity result with the same request code is not taken for this
            // purchase.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(HELPER_REMOTE_ERROR, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for a result this helper did not start; otherwise reports the purchase to the
     * purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is claimed only when its request code matches and a purchase is pending;
        // anything else is left to the caller.
        if (requestCode != mPurchaseRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so the listener may start another purchase at once.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        // null extras give OK here, and the outcome is then decided by resultCode.
        int response = getResponseCode(data.getExtras());
        // RESULT_OK with service OK is parsed and verified; RESULT_OK with another code reports
        // that code; RESULT_CANCELED reports HELPER_USER_CANCELLED; any other result code is a bad
        // response.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Purchase data or signature missing"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsed before verification, so a failure can name the sku and hand over the
                // purchase object.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, signature)) {
                // The purchase is still passed on a signature failure, so callers must check the
                // result code before granting anything.
                listener.onIabPurchaseFinished(new IabResult(HELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Lists the owned purchases off the main thread; the listener gets them on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        if (!ready()) {
            listener.onQueryInventoryFinished(new IabResult(HELPER_NOT_READY, "Billing is not set up."), null);
            return;
        }
        // Each call starts its own thread, so two calls query concurrently, each with its own
        // Inventory.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Created before the query so the listener receives an Inventory even when the
                // query fails.
                final Inventory inventory = new Inventory();
                int response;
                try {
                    response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = HELPER_REMOTE_ERROR;
                } catch (JSONException e) {
                    response = HELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results that arrive after dispose are dropped, and the listener is not
                        // called.
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    }
                });
            }
        }, "IabHelper-inventory").start();
    }

    /**
     * Adds to inv every owned purchase of itemType whose signature verifies, following Play's
     * continuation tokens; returns the billing response code (0 when the listing succeeded).
     */
    public int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        // Checks only the binder, not mSetupDone; it makes blocking binder calls, which is why
        // queryInventoryAsync runs it on a worker thread.
        if (mService == null) {
            return HELPER_NOT_READY;
        }
        // A null token requests the first page.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // An error on a later page returns at once, leaving the earlier pages' purchases
                // in inv.
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures pair by index, so the lists must have equal length.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return HELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                // A purchase whose signature fails is skipped and is not an error, so it is simply
                // missing from inv.
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
                }
            }
            // A missing or empty token ends the loop; a first page with token "t" and a second
            // page with none makes two calls.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes an owned purchase off the main thread so it can be bought again; the listener gets
     * the outcome on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Reported synchronously when the helper is not ready, before any thread is started.
        if (!ready()) {
            listener.onConsumeFinished(purchase, new IabResult(HELPER_NOT_READY, "Billing is not set up."));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // A null purchase or one with an empty token never reaches the service.
                if (purchase == null || TextUtils.isEmpty(purchase.getToken())) {
                    result = new IabResult(HELPER_NO_PURCHASE, "No purchase token to consume.");
                } else {
                    try {
                        // Blocking binder call made on the worker thread; a non-OK code is
                        // reported as is.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(HELPER_REMOTE_ERROR, "Remote exception while consuming.");
                    }
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    /**
     * Service codes 0 to 8 use the table, so 7 gives "7:Item already owned"; helper codes use the
     * switch, so -1004 gives "-1004:Purchase signature verification failed"; anything else, such
     * as 42, gives "42:Unknown billing response".
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return code + ":" + RESPONSE_DESCRIPTIONS[code];
        }
        switch (code) {
            case HELPER_NOT_READY:
                return code + ":Billing is not set up";
            case HELPER_REMOTE_ERROR:
                return code + ":Remote exception during billing call";
            case HELPER_BAD_RESPONSE:
                return code + ":Bad response from billing service";
            case HELPER_VERIFICATION_FAILED:
                return code + ":Purchase signature verification failed";
            case HELPER_SEND_INTENT_FAILED:
                return code + ":Buy intent could not be sent";
            case HELPER_USER_CANCELLED:
                return code + ":User cancelled";
            case HELPER_NO_PURCHASE:
                return code + ":No purchase to consume";
            default:
                return code + ":Unknown billing response";
        }
    }

    private boolean ready() {
        // All three are needed: setup finished, not disposed, and a binder still connected.
        return mSetupDone && !mDisposed && mService != null;
    }

    /**
     * A null bundle or a missing key counts as OK, an Integer is returned as is, a Long is cast to
     * int, and any other type gives HELPER_BAD_RESPONSE.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }
        return HELPER_BAD_RESPONSE;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of purchaseData under the app's
     * public key.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // An empty key, empty data or empty signature fails without any crypto work.
        if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed again on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string, so the data must be
            // the string Play sent, unmodified.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
