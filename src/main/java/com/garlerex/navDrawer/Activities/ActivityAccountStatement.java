/*
 * Shows the user's credit balance, a credit history grouped by date and an average market figure,
 * loading them as a strict chain. GetTotalBalance's onPostExecute always starts Gethistory, and
 * Gethistory's onPostExecute always calls getMarketValue, whose Volley callbacks hide the progress
 * bar. Each step starts the next whether it succeeded or failed, so a bad response never leaves
 * the screen loading. The items list is shared: Gethistory appends headers and rows to it, and the
 * adapter built over it is attached to the ListView after parsing.
 */
package com.garlerex.navDrawer.Activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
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
import com.garlerex.AppUtility;
import com.garlerex.CreditHistoryModel;
import com.garlerex.CreditSummaryModel;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.adapter.AccountStatementAdapter;
import com.garlerex.adapter.AccountStatementModel;
import com.garlerex.adapter.Item;
import com.garlerex.adapter.SectionItem;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestHeaderOK;
import com.garlerex.util.Connections;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAccountStatement extends AppCompatActivity {

    AppUtility appUtility;
    CoordinatorLayout coordinatorLayout;
    private TextView empty_text;

    /**
     * Mixed list of SectionItem date headers and AccountStatementModel rows; only Gethistory
     * appends to it.
     */
    ArrayList<Item> items = new ArrayList<>();

    AccountStatementAdapter listAdapter;
    private ListView listView;
    private TextView marketValue;
    MyApplication app;
    private TextView remainingBalance;

    ProgressBar pBar;
    /**
     * Date label of the last header added; the starting "0" is replaced by the first record before
     * any comparison.
     */
    String current_date = "0";
    /**
     * Volley queue used only by getMarketValue and stopped in onDestroy.
     */
    private RequestQueue userRequestQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_account_statement);
            resourceInitializer();

       // The task starts after resourceInitializer, so every view its callbacks touch is already
       // bound.
       String getRemainingUrl = AppUtility.webServiceUrl  + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + AppUtility.userid;
            new GetTotalBalance().execute(getRemainingUrl);


    }

    /**
     * Binds the views, builds the adapter over items, creates the Volley queue and shows the
     * progress bar; only getMarketValue's callbacks hide the bar.
     */
    private void resourceInitializer() {

        appUtility = new AppUtility();

        /* Resource Initializer */
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        empty_text = (TextView) findViewById(R.id.empty_review_text);
        // This instance is used only for GetLocalDate when history timestamps are converted.
        app = new MyApplication();
        pBar = (ProgressBar) findViewById(R.id.progress_bar);
        listView = (ListView) findViewById(R.id.listView2);
        marketValue = (TextView) findViewById(R.id.textView25);
        listAdapter = new AccountStatementAdapter(this, items);
        userRequestQueue = Volley.newRequestQueue(getApplicationContext());
        remainingBalance = (TextView) findViewById(R.id.textView23);

        pBar.setVisibility(View.VISIBLE);


        initToolbar();

        if (AppUtility.isNotifyAccountStatement) {
            AppUtility.isNotifyAccountStatement = false;
        }
    }

    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.account_stat_toolbar);
        setSupportActionBar(mToolbar);

        setTitle(getResources().getString(R.string.account_stat_screen_name));

        mToolbar.setTitleTextColor(AppUtility.getColorWrapper(this, R.color.white));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled like the back button and reported as consumed; other
        // items get the default handling.
        boolean processEventNow = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                processEventNow = true;
                return processEventNow;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Averages totalSupplier over liveRequest for entries that have live requests. Entries with
     * liveRequest of zero or less add to neither sum, and the result is the ratio of the two sums,
     * not a mean of per-entry ratios. Example: entries (10, 2), (5, 0) and (6, 4) skip the middle
     * one and give 16 / 6, so 2.6666666666666665 goes to convertToTwoDecimal.
     */
    public void getMarketValue(String url) {

        JsonArrayRequest jRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        double sumOfTotalSuppliers = 0.0, sumOfLiveRequest = 0.0;
                        double totalSupplier, liveRequest;


                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jo = response.getJSONObject(i);

                                totalSupplier = jo.getDouble("totalSupplier");
                                liveRequest = jo.getDouble("liveRequest");

                                if (liveRequest > 0) {

                                    sumOfTotalSuppliers = sumOfTotalSuppliers + totalSupplier;
                                    sumOfLiveRequest = sumOfLiveRequest + liveRequest;
                                }
                            } catch (JSONException e) {
                                // A malformed entry shows a snackbar and is skipped, but the loop
                                // goes on, so several bad entries can raise several snackbars.
                                appUtility.showAlertSnackBar(ActivityAccountStatement.this, getResources().getString(R.string.no_credit_history_found), coordinatorLayout);
                            }
                        }
                        // A zero sum, from an empty array or from no entry with live requests,
                        // avoids dividing by zero and shows the placeholder text instead.
                        if (sumOfLiveRequest > 0) {
                            String input = "" + sumOfTotalSuppliers / sumOfLiveRequest;
                            String result = AppUtility.convertToTwoDecimal(input);
                            marketValue.setText(result);
                        } else {
                            marketValue.setText(getResources().getString(R.string.no_balance_string));
                        }

                        // The empty-state label is decided here, at the end of the chain, because
                        // Gethistory has already finished adding rows to items.
                        try {
                            if (listAdapter != null) {
                                if (listAdapter.getCount() == 0)
                                    empty_text.setVisibility(View.VISIBLE);
                                else
                                    empty_text.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The bar is hidden only here and in the error callback, so both callbacks
                        // must keep doing it.
                        pBar.setVisibility(View.GONE);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (listAdapter != null) {
                        if (listAdapter.getCount() == 0)
                            empty_text.setVisibility(View.VISIBLE);
                        else
                            empty_text.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                appUtility.showAlertSnackBar(ActivityAccountStatement.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);


                pBar.setVisibility(View.GONE);
                marketValue.setText(getResources().getString(R.string.no_balance_string));


            }

        });
        // Caching is off, so each call goes to the network instead of reusing a stored response.
        jRequest.setShouldCache(false);
        userRequestQueue.add(jRequest);
    }

    /**
     * Fetches the credit summary off the main thread; the raw body string comes back to
     * onPostExecute on the main thread.
     */
    private class GetTotalBalance extends AsyncTask<String, Void, String> {

        WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {


            return webRequestHeaderOK.makeWebServiceCall(params[0], WebRequest.GET);

        }

        @Override
        protected void onPostExecute(String result) {

            // credit history is loaded next, whatever the balance result
            String url11 = AppUtility.webServiceUrl + "/api/UCTMHistory/GetCreditHistory?pProfileID=" + AppUtility.userid;

            // A null result, an empty result and the literal "Timed out" all count as failure and
            // go to noResponseCode.
            if (result != null && !result.equals("")) {

                if (result.equals("Timed out")) {
                    noResponseCode(url11);

                } else {

                    try {
                        // get remaining balance in api

                        Gson gSON = new Gson();
                        // A parse failure, a null model or a null total throws into the catch
                        // below, which falls back to noResponseCode.
                        CreditSummaryModel model = gSON.fromJson(result, CreditSummaryModel.class);
                        // toPlainString avoids exponent notation, so a value such as 1E+3 reaches
                        // convertToTwoDecimal as 1000.
                        String remainingBalanceFromServer = model.getTotalCredit().toPlainString();

                        remainingBalanceFromServer = AppUtility.convertToTwoDecimal(remainingBalanceFromServer);

                        remainingBalance.setText(remainingBalanceFromServer);
                        new Gethistory().execute(url11);

                    } catch (Exception e) {

                        noResponseCode(url11);
                        e.printStackTrace();
                    }
                }


            } else {
                 noResponseCode(url11);
            }

        }
    }

    /**
     * Shared failure path for the balance step: shows the placeholder balance, still starts the
     * history task so the chain continues, and warns with a snackbar.
     */
    private void noResponseCode(String url11){
        remainingBalance.setText(getResources().getString(R.string.no_balance_string));
        new Gethistory().execute(url11);
        appUtility.showAlertSnackBar(ActivityAccountStatement.this, getResources().getString(R.string.no_credit_history_found), coordinatorLayout);

    }
    /**
     * Fetches the credit history, turns it into date-grouped list entries, then hands off to
     * getMarketValue.
     */
    private class Gethistory extends AsyncTask<String, Void, String> {

        WebRequestHeaderOK webRequestHeaderOK = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            return webRequestHeaderOK.makeWebServiceCall(params[0], WebRequest.GET);

        }

        @Override
        protected void onPostExecute(String result) {

            // Marks only the first record, which always gets a header whatever current_date holds.
            int first_iteration = 1;
            String MARKET_VALUE_URL = Connections.MARKET_STATUS_URL;

            if (result != null && !result.equals("")) {

                if (result.equals("Timed out")) {
                    setErrorForHistory(MARKET_VALUE_URL);
                } else {
                    try {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<CreditHistoryModel>>() {
                        }.getType();

                        List<CreditHistoryModel> posts = gson.fromJson(result, listType);

                        // Reads the first ten characters of GetLocalDate's output as
                        // month/day/year; any other layout makes the parse throw.
                        SimpleDateFormat vSDF = new SimpleDateFormat("MM/dd/yyyy");

                        // An empty JSON array adds nothing, leaving items empty, so getMarketValue
                        // later shows the empty-state label.
                        for (CreditHistoryModel model : posts) {
                            String transactionDesc = model.getTransactionDesc();
                            // A null amount throws here, outside the inner date try, so it reaches
                            // the outer catch and any earlier rows stay in items.
                            String creditPurchased = (model.getCreditPurchased()).toPlainString();
                            String creditConsumed = (model.getCreditConsumed()).toPlainString();
                            String pUTCDate, strDate;
                            String pOrderDate = "";


                            try {

                                pUTCDate = model.getTransactionDate();
                                // Keeps the text between the first six and the last two characters
                                // and reads it as a number; a value shaped like /Date(1234)/ gives
                                // 1234. If this or a later step throws, pOrderDate stays empty or
                                // keeps the raw ten characters set below.
                                pUTCDate = pUTCDate.substring(6, pUTCDate.length() - 2);
                                long OrderdateUTC = Long.parseLong(pUTCDate);
                                strDate = app.GetLocalDate(OrderdateUTC);


                                pOrderDate = strDate.substring(0, 10);

                                Date pDate = vSDF.parse(pOrderDate);
                                String stringMonth = (String) DateFormat.format("MMM", pDate);
                                String year = (String) DateFormat.format("yyyy", pDate);
                                String day = (String) DateFormat.format("dd", pDate);
                                // The result, in MMM dd, yyyy form, is both the header text and
                                // the grouping key.
                                pOrderDate = stringMonth + " " + day + ", " + year;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            creditPurchased = AppUtility.convertToTwoDecimal(creditPurchased);
                            creditConsumed = AppUtility.convertToTwoDecimal(creditConsumed);
                            // A header is added only when the label differs from the previous
                            // record's, so grouping is correct only for date-ordered input. Labels
                            // A, A, B give header A, two rows, header B, one row, while A, B, A
                            // repeat header A.
                            if (first_iteration == 1) {
                                items.add(new SectionItem(pOrderDate));
                                items.add(new AccountStatementModel(transactionDesc, creditPurchased, creditConsumed));
                                current_date = pOrderDate;
                                first_iteration++;
                            } else {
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
                        // getMarketValue is asynchronous, so the adapter set on the next line is
                        // already attached when its callback checks the adapter count.
                        getMarketValue(MARKET_VALUE_URL);
                        listView.setAdapter(listAdapter);
                    } catch (Exception e) {
                        // After a parse failure, rows added before the exception are still shown;
                        // the market-value step then runs with a retry snackbar.
                        listView.setAdapter(listAdapter);
                        setErrorForHistory(MARKET_VALUE_URL);

                        e.printStackTrace();
                    }
                }

            } else {
                setErrorForHistory(MARKET_VALUE_URL);
            }
        }
    }

    /**
     * Failure path for the history step: still runs getMarketValue so the progress bar is hidden,
     * then shows a retry snackbar.
     */
    private void setErrorForHistory(String MARKET_VALUE_URL){
        getMarketValue(MARKET_VALUE_URL);
        appUtility.showAlertSnackBar(ActivityAccountStatement.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatching, so no further Volley request is sent after
        // destruction; the null check covers the case where the queue was never created.
        if (userRequestQueue != null) {
            userRequestQueue.stop();
        }
        super.onDestroy();
    }

}
