/*
 * Sends a request that adds a private key for the current user and reports the result on
 * ProfileActivityMain through snackbars and its key icon. A caller first calls the
 * AddPrivateKeyTask(Context) method to store the activity and a connection checker in static
 * fields, then runs HttpAsyncTask with the request URL. Its doInBackground calls invokeWS, which
 * POSTs, reads only the status code and posts every UI update back to the main thread. The
 * progress dialog appears only when a connection exists and is dismissed after the call.
 */
package com.garlerex.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.profile.ProfileActivityMain;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AddPrivateKeyTask {
    /**
     * Shared by invokeWS and every HttpAsyncTask. It must be an Activity, because results are
     * posted through a cast and runOnUiThread.
     */
    public static Context mContext;
    public static InternetConnection conn;


    /**
     * Declared with a return type, so this is an ordinary method, not a constructor. It must be
     * called explicitly before invokeWS or HttpAsyncTask, which both read conn and mContext, and
     * each call replaces the static values for all later tasks.
     */
    public void AddPrivateKeyTask(Context con) {
        mContext = con;
        conn = new InternetConnection(mContext.getApplicationContext());

    }

    /**
     * Returns "0" on every path; the result is reported only through snackbars. Both a missing
     * connection and any exception produce the same no-internet alert.
     */
    public static String invokeWS(String url) {


        String result = "0";
        try {
            if (conn.haveNetworkConnection()) {


                // No entity is set, so only the URL and the headers carry data.
                HttpPost httpPost = new HttpPost(url);

                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = AppUtility.socketTimeout;
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = AppUtility.socketTimeout;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                // Set request headers
                httpPost.setHeader("Auth-Token", AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // The body is discarded and only the status code decides the message; the
                // connection manager is shut down once the code has been read.
                httpResponse.getEntity().consumeContent();
                final int statusCode = httpResponse.getStatusLine().getStatusCode();
                httpClient.getConnectionManager().shutdown();
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only 200 counts as success; any other code, such as 202 or 400, shows
                        // the invalid-key alert.
                        if (statusCode == 200) {
                            ProfileActivityMain.appUtility.showInfoSnackBar(mContext,
                                    mContext.getResources().getString(R.string.toast_contact_added_successfully)
                                    ,ProfileActivityMain.coordinatorLayout);
                            // isFromViewTrustKey is set when the profile was opened from
                            // ViewTrustKeysActivity; wasKeyAdded then makes that screen restart
                            // ActivityOrderServices when the user goes back.
                            if(AppUtility.isFromViewTrustKey) {
                                AppUtility.wasKeyAdded = true;
                            }
                            ProfileActivityMain.isKeyAlreadyAdded = true;
                            ProfileActivityMain.private_keyImage.setBackgroundResource(R.drawable.private_key_hovar_yellow);
                        } else {
                            ProfileActivityMain.appUtility.showAlertSnackBar(mContext,
                                    mContext.getResources().getString(R.string.toast_invalid_private_key)
                                    ,ProfileActivityMain.coordinatorLayout);
                        }
                    }
                });

            } else {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfileActivityMain.appUtility.showAlertSnackBar(mContext,
                                mContext.getResources().getString(R.string.toast_no_internet_connection)
                                ,ProfileActivityMain.coordinatorLayout);
                    }
                });
            }
        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProfileActivityMain.appUtility.showAlertSnackBar(mContext,
                            mContext.getResources().getString(R.string.toast_no_internet_connection)
                            ,ProfileActivityMain.coordinatorLayout);
                }
            });
        }


        return (result);
    }

    public static class HttpAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the same static conn as invokeWS, and mContext must already be set because the
            // dialog is built from it.
            if (conn.haveNetworkConnection()) {
                progress = ProgressDialog.show(mContext, mContext.getString(R.string.please_wait), mContext.getString(R.string.saving_data), true);
            }

        }

        @Override
        protected String doInBackground(String... urls) {


            // Only the first URL is used, so execute must be given at least one.
            return invokeWS(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // No dialog is shown when there was no network connection
            if (progress != null) {
                progress.dismiss();
            }

        }
    }


}
