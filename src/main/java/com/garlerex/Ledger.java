/*
 * Builds an account statement screen from three requests run one after another: a credit summary
 * for the balance, the credit history for the list, and market status for a market value figure.
 * onCreate starts GetTotalBalance, whose onPostExecute always starts Gethistory (directly or
 * through noResponseCode), and Gethistory in turn always calls getMarketValue (directly or through
 * setErrorForHistoty), so a failure at one step shows a placeholder or snackbar and the chain
 * still continues. The items list is shared with listAdapter and filled with date section headers
 * and statement rows. The progress bar shown at start is hidden only when the final market value
 * request answers.
 */
package com.garlerex;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlerex.adapter.AccountStatementAdapter;
import com.garlerex.adapter.AccountStatementModel;
import com.garlerex.adapter.Item;
import com.garlerex.adapter.SectionItem;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestHeaderOK;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ledger extends Activity {
    private ListView listView;
    private TextView marketValue, remainingBalance, empty_text;
    /**
     * Flat list mixing SectionItem headers and AccountStatementModel rows; the same list object is
     * handed to listAdapter in resourceInitializer, so rows added by Gethistory reach the adapter
     * without copying.
     */
    ArrayList<Item> items = new ArrayList<>();
    MyApplication app;
    ProgressBar pBar;
    /**
     * Date label of the most recently added section header; the initial "0" is never compared,
     * because the first history record always takes the branch that adds a header.
     */
    String current_date = "0";
    AccountStatementAdapter listAdapter;
    private RequestQueue userRequestQueue;
    AppUtility appUtility;
    CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ledger_test);
        resourceInitializer();
        // Only the summary request is started here; the history and market value requests follow
        // from the callbacks in that order.
        String getRemainingUrl = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
        new GetTotalBalance().execute(getRemainingUrl);
    }

    private void resourceInitializer() {
        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        TextView top_text = (TextView) (findViewById(R.id.formultiactivities));
        empty_text = (TextView) findViewById(R.id.empty_review_text);
        app = new MyApplication();
        pBar = (ProgressBar) findViewById(R.id.progress_bar);
        listView = (ListView) findViewById(R.id.listView2);
        marketValue = (TextView) findViewById(R.id.textView25);
        listAdapter = new AccountStatementAdapter(this, items);
        userRequestQueue = Volley.newRequestQueue(getApplicationContext());
        remainingBalance = (TextView) findViewById(R.id.textView23);
        top_text.setText(getResources().getString(R.string.account_stat_screen_name));
        // Stays visible across all three requests, since only the callbacks in getMarketValue hide
        // it.
        pBar.setVisibility(View.VISIBLE);
        if (AppUtility.isNotifyAccountStatement) {
            AppUtility.isNotifyAccountStatement = false;
        }
    }

    public void onClickBackArrow(View view) {
        onBackPressed();
    }

    /**
     * Queues a request whose response gives a weighted average of totalSupplier over liveRequest,
     * counting only entries with liveRequest above zero. Example: entries (10, 2), (6, 0) and (8,
     * 2) give (10 + 8) / (2 + 2) = 4.5, which is then passed through convertToTwoDecimal.
     */
    public void getMarketValue(String url) {

        JsonArrayRequest jreq = new JsonArrayRequest(url, new com.android.volley.Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                double sumofTotalSuppliers = 0;
                double sumofliveRequest = 0;
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jo = response.getJSONObject(i);
                        double totalSupplier = jo.getDouble("totalSupplier");
                        double liveRequest = jo.getDouble("liveRequest");
                        if (liveRequest > 0) {
                            sumofTotalSuppliers = sumofTotalSuppliers + totalSupplier;
                            sumofliveRequest = sumofliveRequest + liveRequest;
                        }
                    } catch (JSONException e) {
                        appUtility.showAlertSnackBar(Ledger.this, getResources().getString(R.string.no_credit_history_found), coordinatorLayout);
                    }
                }
                String input;
                // An empty array, or one where no entry has a positive liveRequest, leaves the
                // divisor at zero and shows the no-balance text instead of dividing.
                if (sumofliveRequest > 0) {
                    input = (sumofTotalSuppliers / sumofliveRequest) + "";
                    String result = AppUtility.convertToTwoDecimal(input);
                    marketValue.setText(result);
                } else {
                    marketValue.setText(getResources().getString(R.string.no_balance_string));
                }
                // Checked here because this is the last step of the chain; an empty adapter means
                // the history failed or returned no records.
                try {
                    if (listAdapter != null) {
                        if (listAdapter.getCount() == 0) {
                            empty_text.setVisibility(View.VISIBLE);
                        } else {
                            empty_text.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pBar.setVisibility(View.GONE);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (listAdapter != null) {
                        if (listAdapter.getCount() == 0) {
                            empty_text.setVisibility(View.VISIBLE);
                        } else {
                            empty_text.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                appUtility.showAlertSnackBar(Ledger.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                pBar.setVisibility(View.GONE);
                marketValue.setText(getResources().getString(R.string.no_balance_string));
            }
        });
        // Caching is turned off so each visit fetches current market status.
        jreq.setShouldCache(false);
        userRequestQueue.add(jreq);
    }


    /**
     * Used when the balance can't be read: the balance label gets the placeholder, but the history
     * request is still started so the screen keeps loading.
     */
    private void noResponseCode(String historyUrl) {
        remainingBalance.setText(getResources().getString(R.string.no_balance_string));
        new Gethistory().execute(historyUrl);
        appUtility.showAlertSnackBar(this, getResources().getString(R.string.no_credit_history_found), coordinatorLayout);
    }

    /**
     * Used when the history can't be read; the market value request still runs because only its
     * callbacks hide the progress bar and set the empty text.
     */
    private void setErrorForHistoty(String marketValueUrl) {
        getMarketValue(marketValueUrl);
        appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
    }

    private class GetTotalBalance extends AsyncTask<String, Void, String> {
        WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            // Runs off the main thread; onPostExecute treats null, an empty string or "Timed out"
            // as a failure.
            return webRequestHeaderOK.makeWebServiceCall(urls[0], WebRequest.GET);
        }

        @Override
        protected void onPostExecute(String result) {
            String historyUrl = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditHistory?pProfileID=" + AppUtility.userid;
            // Each failure path (null, empty, timeout, or an exception while parsing) ends in
            // noResponseCode, so exactly one history request is started per run.
            if (result != null && !result.equals("")) {
                if (result.equals("Timed out")) {
                    noResponseCode(historyUrl);
                } else {
                    try {
                        Gson gSON = new Gson();
                        CreditSummaryModel model = gSON.fromJson(result, CreditSummaryModel.class);
                        // toPlainString keeps the amount free of exponent notation before
                        // rounding; a null total throws, which the catch routes to noResponseCode.
                        String remainingBalnceFromServer = model.getTotalCredit().toPlainString();
                        remainingBalnceFromServer = AppUtility.convertToTwoDecimal(remainingBalnceFromServer);
                        remainingBalance.setText(remainingBalnceFromServer);
                        new Gethistory().execute(historyUrl);
                    } catch (Exception e) {
                        noResponseCode(historyUrl);
                        e.printStackTrace();
                    }
                }
            } else {
                noResponseCode(historyUrl);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the activity after the default back handling.
        finish();
    }

    private class Gethistory extends AsyncTask<String, Void, String> {
        WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            return webRequestHeaderOK.makeWebServiceCall(urls[0], WebRequest.GET);
        }

        @Override
        protected void onPostExecute(String result) {
            // Equals 1 only while the first record is handled; after that every record is compared
            // against current_date.
            int first_iteration = 1;
            String marketValueUrl = AppUtility.webServiceUrl + "/api/marketstatus/GetMarketIndustryStatus?pIndustryid=0";
            if (result == null || result.equals("")) {
                setErrorForHistoty(marketValueUrl);
            } else {
                if (result.equals("Timed out")) {
                    setErrorForHistoty(marketValueUrl);
                } else {
                    try {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<CreditHistoryModel>>() {
                        }.getType();
                        // Records are grouped in the order the server returns them, so only
                        // adjacent records with the same date share a header; a date that comes
                        // back later starts a new section.
                        List<CreditHistoryModel> posts = gson.fromJson(result, listType);
                        String transactionDesc;
                        String creditPurchased;
                        String creditConsumed;
                        SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");
                        for (CreditHistoryModel model : posts) {
                            transactionDesc = model.getTransactionDesc();
                            creditPurchased = model.getCreditPurchased().toPlainString();
                            creditConsumed = model.getCreditConsumed().toPlainString();
                            String pOrderDate = "";
                            try {
                                // Strip the wrapper around the epoch milliseconds in the transaction date
                                String pUTCDate = model.getTransactionDate().substring(6, model.getTransactionDate().length() - 2);
                                // The extracted value is read as epoch milliseconds and turned
                                // into a local date string; its first ten characters are parsed as
                                // MM/dd/yyyy and rebuilt as "MMM dd, yyyy".
                                String strDate = app.GetLocalDate(Long.parseLong(pUTCDate));
                                pOrderDate = strDate.substring(0, 10);
                                Date pdate = vSDF.parse(pOrderDate);
                                String stringMonth = (String) DateFormat.format("MMM", pdate);
                                String year = (String) DateFormat.format("yyyy", pdate);
                                String day = (String) DateFormat.format("dd", pdate);
                                pOrderDate = stringMonth + " " + day + ", " + year;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                             // Rounding happens after the date handling, so the amounts are
                             // formatted even when the date could not be parsed.
                             creditPurchased=AppUtility.convertToTwoDecimal(creditPurchased);
                             creditConsumed=AppUtility.convertToTwoDecimal(creditConsumed);
                            // The first record always opens a section, and current_date is set so
                            // later records can be compared with it.
                            if (first_iteration == 1) {
                                items.add(new SectionItem(pOrderDate));
                                items.add(new AccountStatementModel(transactionDesc, creditPurchased, creditConsumed));
                                current_date = pOrderDate;
                                ++first_iteration;
                            } else {
                                // A record with the same label as the previous one joins the
                                // current section without a new header.
                                if (current_date.equals(pOrderDate)) {
                                    current_date = pOrderDate;
                                    items.add(new AccountStatementModel(transactionDesc, creditPurchased, creditConsumed));
                                } else {
                                    items.add(new SectionItem(pOrderDate));
                                    items.add(new AccountStatementModel(transactionDesc, creditPurchased, creditConsumed));
                                    current_date = pOrderDate;
                                }
                            }
                        }
                        // The adapter is attached only after the loop, when every row is already
                        // in items.
                        getMarketValue(marketValueUrl);
                        listView.setAdapter(listAdapter);
                    } catch (Exception e) {
                        // Rows added before the exception stay in items and are still shown, and
                        // the chain still moves on to the market value request.
                        getMarketValue(marketValueUrl);
                        listView.setAdapter(listAdapter);
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
