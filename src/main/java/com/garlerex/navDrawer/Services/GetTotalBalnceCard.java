/*
 * Fetches the user's credit summary in the background and shows the total in the scratch-card
 * screen's static balance view. onPreExecute shows the caller's progress dialog, and
 * doInBackground issues a GET for the user set in AppUtility. onPostExecute parses the JSON,
 * writes the balance or a no-balance text, and dismisses the dialog on every path.
 */
package com.garlerex.navDrawer.Services;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.CreditSummaryModel;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityNavScratchCard;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestHeaderOK;

/**
 * service class for get total credits
 */
public class GetTotalBalnceCard extends AsyncTask<String, Void, String> {

    WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();
    /**
     * This is static so other code can reach it; it is cleared when this task finishes or is
     * cancelled, but only while it still holds this task's context.
     */
    public static Context mContext;
    public static InternetConnection conn;
    ProgressDialog progressDialog;
    private Context context;
    private String remainingBalanceFromServer = "";
    public static ActivityNavScratchCard instance;

    public GetTotalBalnceCard(Context con, ProgressDialog progressdialog) {
        mContext = con;
        context = con;
        progressDialog = progressdialog;
        conn = new InternetConnection(mContext.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        AppUtility.showAlertDialog(progressDialog, context, "Please wait...", "");
    }

    @Override
    protected String doInBackground(String... urls) {
        // The URL passed to execute is ignored; the address is always built from the configured
        // base URL and AppUtility.userid.
        String urlparam = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
        return webRequestHeaderOK.makeWebServiceCall(urlparam, WebRequest.GET);
    }

    @Override
    protected void onPostExecute(String result) {
        // Null, empty and the literal "Timed out" all take the same no-response path.
        if (result == null || result.equals("")) {
            noResponseCode();
        } else if (result.equals("Timed out")) {
            noResponseCode();
        } else {
            try {
                Gson googleJson = new Gson();
                CreditSummaryModel creditSummaryModel = googleJson.fromJson(result, CreditSummaryModel.class);

                remainingBalanceFromServer = creditSummaryModel.getTotalCredit().toPlainString();
                remainingBalanceFromServer = AppUtility.convertToTwoDecimal(remainingBalanceFromServer);
                ActivityNavScratchCard.remainingBalance.setText(remainingBalanceFromServer);
            } catch (Exception e) {
                // A malformed body or a null total lands here, leaving the no-balance text in
                // place of a figure.
                ActivityNavScratchCard.remainingBalance.setText(context.getResources().getString(R.string.no_balance_string));
                e.printStackTrace();
            }

            AppUtility.cancelAlertDialog(progressDialog);
        }
        releaseStaticContext();
    }

    @Override
    protected void onCancelled() {
        releaseStaticContext();
    }

    /**
     * The comparison is by reference, so a newer task that has since replaced mContext keeps its
     * own context.
     */
    private void releaseStaticContext() {
        if (mContext == context) {
            mContext = null;
        }
    }

    private void noResponseCode() {
        AppUtility.cancelAlertDialog(progressDialog);
        ActivityNavScratchCard.remainingBalance.setText(context.getResources().getString(R.string.no_balance_string));
        ActivityNavScratchCard.appUtility.showAlertSnackBar(context,
                context.getResources().getString(R.string.no_credit_history_found),
                ActivityNavScratchCard.coordinatorLayout);
    }
}
