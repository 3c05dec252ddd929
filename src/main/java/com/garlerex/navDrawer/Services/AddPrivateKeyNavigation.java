/*
 * Sends a POST to add a private key and reports the outcome on the ActivityOthersProfile screen
 * through snackbars and static flags. The void method AddPrivateKeyNavigation must run first,
 * because it fills the static context and connectivity helper that invokeWS and HttpAsyncTask
 * read. That context must be an Activity, since results are posted back with runOnUiThread.
 * HttpAsyncTask shows a progress dialog, calls invokeWS off the main thread with its first URL,
 * and dismisses the dialog when done.
 */
package com.garlerex.navDrawer.Services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityOthersProfile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * add private key service class
 */
public class AddPrivateKeyNavigation {

    /**
     * This static state is shared by every call and task, so a later setup call overwrites it for
     * all of them.
     */
    public static Context mContext;
    public static InternetConnection conn;

    /**
     * Because it has a void return type, this is an ordinary method rather than a constructor, so
     * new AddPrivateKeyNavigation() alone leaves conn null.
     */
    public void AddPrivateKeyNavigation(Context con) {
        mContext = con;
        conn = new InternetConnection(mContext.getApplicationContext());
    }

    /**
     * Runs on a background thread and returns "0" on every path; the real outcome is delivered
     * only as UI changes posted back to the activity.
     */
    public static String invokeWS(String url)  {
        String dataFromServer = "0";

        try {
            if (conn.haveNetworkConnection()) {
                HttpPost httppostreq = new HttpPost(url);
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
                HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);

                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
                httppostreq.setHeader("Auth-Token", AppUtility.token_cell);
                httppostreq.setHeader("Accept", "application/json");
                httppostreq.setHeader("Content-type", "application/json; charset=UTF-8");
                HttpResponse httpresponse = httpclient.execute(httppostreq);
                // Only the status code is used, so the response body is closed unread and the
                // client's connections are released before the code is checked.
                httpresponse.getEntity().getContent().close();
                httpclient.getConnectionManager().shutdown();

                final int statusCode = httpresponse.getStatusLine().getStatusCode();

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only exactly 200 counts as success: it marks the key as added and
                        // switches the privateKey icon, while any other code shows the invalid-key
                        // alert.
                        if (statusCode == 200) {
                            ActivityOthersProfile.appUtility.showInfoSnackBar(mContext,
                                    mContext.getResources().getString(R.string.toast_contact_added_successfully),
                                    ActivityOthersProfile.coordinatorLayout);
                            // wasKeyAdded is set only when the profile was reached from the
                            // trust-key view.
                            if (AppUtility.isFromViewTrustKey) {
                                AppUtility.wasKeyAdded = true;
                            }
                            ActivityOthersProfile.isKeyAlreadyAdded = true;
                            ActivityOthersProfile.privateKey.setIcon(R.drawable.private_key_hovar_yellow);
                        } else {
                            ActivityOthersProfile.appUtility.showAlertSnackBar(mContext,
                                    mContext.getResources().getString(R.string.toast_invalid_private_key),
                                    ActivityOthersProfile.coordinatorLayout);
                        }
                    }
                });

            } else {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityOthersProfile.appUtility.showAlertSnackBar(mContext,
                                mContext.getResources().getString(R.string.toast_no_internet_connection),
                                ActivityOthersProfile.coordinatorLayout);
                    }
                });
            }
        } catch (Exception e) {
            // Every failure, including timeouts from the limits set above, is shown to the user as
            // no internet connection.
            Log.d("InputStream", e.getLocalizedMessage());
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityOthersProfile.appUtility.showAlertSnackBar(mContext,
                            mContext.getResources().getString(R.string.toast_no_internet_connection),
                            ActivityOthersProfile.coordinatorLayout);
                }
            });
        }

        return dataFromServer;
    }

    /**
     * async class for add private key
     */
    public static class HttpAsyncTask extends AsyncTask<String , Void, String> {
        ProgressDialog progress;
        public HttpAsyncTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the same check as invokeWS, so the dialog is created only when a request will
            // be attempted; when offline, progress stays null.
            if (conn.haveNetworkConnection()) {
                progress = ProgressDialog.show(mContext,
                        mContext.getString(R.string.please_wait),
                        mContext.getString(R.string.saving_data),
                        true);
            }
        }
        @Override
        protected String doInBackground(String... urls) {
            return invokeWS(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // the dialog is only shown when a connection was available
            if (progress != null) {
                progress.dismiss();
            }
        }
    }

}
