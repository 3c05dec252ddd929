/*
 * Fetches a JSON list of currency quotes on a background thread and scans it for the USD/GBP price
 * and for the quote whose symbol equals a given code, showing a non-cancelable progress dialog
 * meanwhile. The entry point GetCurrencyRates is an ordinary void method, not a constructor, so it
 * is called on an instance made with the default constructor. It stores the context and code, then
 * starts the task. Results live only in this instance's fields.
 */
package com.garlerex.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCurrencyRates {

    Context context;
    boolean isCalculate = false;
    double usdTOotherPrice = 0, usdTOgbpPrice = 0;
    String userCountryCode = "";
    String url = "http://finance.yahoo.com/webservice/v1/symbols/allcurrencies/quote?format=json";

    /**
     * Starts one new task per call; each task writes into the same outer fields, so overlapping
     * calls share them.
     */
    public void GetCurrencyRates(Context con, String countryCode) {
        this.context = con;
        userCountryCode = countryCode;
        new GetCurrencyRate().execute("");
    }

    private class GetCurrencyRate extends AsyncTask<String, Void, String> {
        ProgressDialog pDialog;
        String usdTOgbpName = "";

        WebRequest webreq = new WebRequest();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog

            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String jsonStr = webreq.makeWebServiceCall(url, WebRequest.GET);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or empty body skips parsing but still reaches the dialog dismissal below.
            if (result != null && !result.equals("")) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // The body is parsed before the status is checked, so a non-JSON error body
                    // ends in the catch without any field being set.
                    if (webreq.responseCode == 200) {
                        String symbol = "";

                        JSONObject objectList = jsonObj.getJSONObject("list");
                        JSONArray jsonArray = objectList.getJSONArray("resources");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            JSONObject objectResource = jsonObject.getJSONObject("resource");
                            JSONObject objectFields = objectResource.getJSONObject("fields");
                            usdTOgbpName = objectFields.getString("name");
                            symbol = objectFields.getString("symbol");

                            if (usdTOgbpName.equals("USD/GBP")) {
                                usdTOgbpPrice = Double.parseDouble(objectFields.getString("price"));
                            }

                            // Compared against the whole symbol string, so userCountryCode must be
                            // in the same form as the feed's symbols; a match also sets
                            // isCalculate.
                            if (symbol.equals(userCountryCode)) {
                                usdTOotherPrice = Double.parseDouble(objectFields.getString("price"));
                                isCalculate = true;
                            }
                        }

                        if (isCalculate == true) {
                            double gbptoUsdPrice = 1 / usdTOgbpPrice;
                        }
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }

            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }
}
