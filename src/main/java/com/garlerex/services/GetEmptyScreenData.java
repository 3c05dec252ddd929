/*
 * Loads market statistics from the web service on a background thread and writes them into a
 * caller-supplied array of TextViews, showing a ProgressBar while the request runs. The className
 * argument chooses which JSON keys fill which array slots. The array therefore needs at least as
 * many views as that layout uses: four for OrdersFragment, eight for HistoryFragment, six for
 * LeadsFragments. Each handled outcome in onPostExecute hides the progress bar again.
 */
package com.garlerex.services;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class GetEmptyScreenData extends AsyncTask<String, Void, String> {

    ProgressBar progressBar;
    TextView[] tvs;
    Context context;
    String className;
    AppUtility appUtility;

    /**
     * The endpoint is built once per instance from the shared base URL in AppUtility.
     */
    String url = AppUtility.webServiceUrl + "/api/marketstatus/MarketView";
    EmptyScreenWebRequest webreq = new EmptyScreenWebRequest();

    /**
     * The context must be an ActionBarTabActivity, because the timeout branch casts it to reach
     * its coordinatorLayout; an AsyncTask instance can be executed only once, so each refresh
     * needs a new object.
     */
    public GetEmptyScreenData(Context _context, ProgressBar progressBarEmpty, TextView[] textViews, String _className) {
        context = _context;
        progressBar = progressBarEmpty;
        tvs = textViews;
        className = _className;
        appUtility = new AppUtility();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(String... params) {

        // The response code is read from webreq after this call returns, so the same request
        // object must serve both the call and the status check.
        String jsonStr = webreq.makeWebServiceCall(url, WebRequest.GET);
        return jsonStr;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result != null && !result.equals("")) {
            // The literal "Timed out" is treated as a timeout marker rather than a body; the bar
            // is hidden before the snackbar is shown.
            if (result.equals("Timed out")) {
                progressBar.setVisibility(View.INVISIBLE);
                appUtility.showAlertSnackBar(context, "Server response timed out.", ((ActionBarTabActivity) context).coordinatorLayout);
            } else {
                JSONObject jObject = null;
                try {
                    jObject = new JSONObject(result);
                    //Getting responseCode
                    if (webreq.responseCode == 200) { // Status OK
                        // An unrecognised className still parses the JSON but fills no views, and
                        // the bar is hidden as usual.
                        if (className.equals("OrdersFragment")) {
                            // getString throws if a key is missing; the catch below then hides the
                            // bar, and views filled before that key keep their new text.
                            tvs[0].setText(jObject.getString("activeUsers"));
                            tvs[1].setText(jObject.getString("requests"));
                            tvs[2].setText(jObject.getString("requestResponse"));
                            tvs[3].setText(jObject.getString("requestReward"));
                        } else if (className.equals("HistoryFragment")) {
                            tvs[0].setText(jObject.getString("activeUsers"));
                            tvs[1].setText(jObject.getString("consumers"));
                            tvs[2].setText(jObject.getString("businesses"));
                            tvs[3].setText(jObject.getString("requests"));
                            tvs[4].setText(jObject.getString("requestResponse"));
                            tvs[5].setText(jObject.getString("businessRegistrationReward"));
                            tvs[6].setText(jObject.getString("voiceMessages"));
                            tvs[7].setText(jObject.getString("coinsTransfered"));
                        } else if (className.equals("LeadsFragments")) {
                            tvs[0].setText(jObject.getString("activeUsers"));
                            tvs[1].setText(jObject.getString("consumers"));
                            tvs[2].setText(jObject.getString("businesses"));
                            tvs[3].setText(jObject.getString("requests"));
                            tvs[4].setText(jObject.getString("requestResponse"));
                            tvs[5].setText(jObject.getString("businessRegistrationReward"));
                        }

                        progressBar.setVisibility(View.INVISIBLE);
                    } else if (webreq.responseCode == 400) { // Bad request
                        progressBar.setVisibility(View.INVISIBLE);
                    } else { // Any other status
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    progressBar.setVisibility(View.INVISIBLE);
                    e.printStackTrace();
                }
            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
