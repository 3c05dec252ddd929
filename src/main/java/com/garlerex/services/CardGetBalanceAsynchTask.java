/*
 * Loads the user's credit balance in the background and shows it on the scratch card screen. A
 * progress dialog appears first, then a GET to the credit summary endpoint for AppUtility.userid
 * runs through WebRequestHeaderOK. Gson parses the reply into CreditSummaryModel, and the total
 * credit, formatted to two decimals, is written into ScratchCardActivity's static remainingBalance
 * view. Null, empty, "Timed out" or unparseable replies show the no-balance text instead, so
 * ScratchCardActivity's static views must be set before the task finishes.
 */
package com.garlerex.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.CreditSummaryModel;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.profile.ScratchCardActivity;

public class CardGetBalanceAsynchTask extends AsyncTask<String, Void, String> {
	/**
	 * These static fields are overwritten by each new task, so the most recently constructed
	 * task's context is the one used.
	 */
	public static Context mContext;
	public static ScratchCardActivity instance;
	public static InternetConnection conn;
	WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();

	private String remainingBalanceFromServer = "";
	ProgressDialog progressDialog;

	public CardGetBalanceAsynchTask(Context con, ProgressDialog progressDialog) {
		CardGetBalanceAsynchTask.mContext = con;
		this.progressDialog = progressDialog;
		CardGetBalanceAsynchTask.conn = new InternetConnection(
				mContext.getApplicationContext());
	}

	@Override
	protected void onPreExecute() {
		AppUtility.showAlertDialog(progressDialog, mContext,
				"Please wait...", "");
	}

	@Override
	protected String doInBackground(String... params) {

		// The execute parameters are ignored, and the URL is built only from static values.
		String url = AppUtility.webServiceUrl
				+ "/api/UCTMHistory/GetCreditSummary?pProfileID="
				+ AppUtility.userid;

		return webRequestHeaderOK.makeWebServiceCall(url, WebRequest.GET);

	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null && !(result.equals(""))) {

			// A "Timed out" result is handled the same way as a null or empty one.
			if (result.equals("Timed out")) {
				noResponseCode();
			} else {
				try {

					Gson gSON = new Gson();
					CreditSummaryModel creditSummaryModel = gSON.fromJson(
							result, CreditSummaryModel.class);
					// toPlainString gives the value without exponent notation before it is reduced
					// to two decimals.
					remainingBalanceFromServer = creditSummaryModel
							.getTotalCredit().toPlainString();
					remainingBalanceFromServer = AppUtility
							.convertToTwoDecimal(remainingBalanceFromServer);

					ScratchCardActivity.remainingBalance
							.setText(remainingBalanceFromServer);

				} catch (Exception e) {
					ScratchCardActivity.remainingBalance.setText(mContext
							.getResources().getString(R.string.no_balance_string));
					e.printStackTrace();
				}
				

				AppUtility.cancelAlertDialog(progressDialog);
			}
		} else {
			noResponseCode();
		}

	}

	/**
	 * Shared failure path: it closes the dialog, shows the no-balance text and reports that no
	 * credit history was found in a snackbar.
	 */
	private void noResponseCode() {
		AppUtility.cancelAlertDialog(progressDialog);
		ScratchCardActivity.remainingBalance.setText(mContext.getResources()
				.getString(R.string.no_balance_string));
		ScratchCardActivity.appUtility.showAlertSnackBar(mContext, mContext.getResources().getString(
				R.string.no_credit_history_found), ScratchCardActivity.coordinatorLayout);

	}
}
