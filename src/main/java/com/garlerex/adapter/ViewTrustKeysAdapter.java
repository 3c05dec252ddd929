/*
 * Shows one row per PrivateKeysModel in a list, with the supplier name, key and country, and lets
 * the user remove a key. Tapping a row's delete text calls onRemovePrivate, which builds a POST
 * URL and starts HttpAsyncTask. That task shows a progress dialog, runs invokeWS2 off the UI
 * thread and dismisses the dialog afterwards. invokeWS2 posts to the server, then on the UI thread
 * either restarts the hosting activity (on status 200) or shows an alert. The context must be an
 * Activity holding a coordinatorLayout view, because alerts and the restart cast it.
 */
package com.garlerex.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ViewTrustKeysAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    /**
     * The list the adapter reads rows from. It is the caller's list object, so getCount and
     * getView always reflect its current contents.
     */
    private List<PrivateKeysModel> list = null;
    /**
     * A separate ArrayList filled with the same elements when the adapter is built, so later
     * changes to list do not reach it.
     */
    private ArrayList<PrivateKeysModel> arraylist;
    /**
     * Sent as the serviceId parameter of every removal request made from any row.
     */
    private String serviceId = "";
    private String serviceName = "";

    /**
     * The network check runs three times, in onRemovePrivate, onPreExecute and invokeWS2, because
     * the connection can drop between queuing the task and sending the request.
     */
    InternetConnection conn;

    /**
     * The context is later cast to Activity, so passing an application context would fail with a
     * ClassCastException on the first alert or removal.
     */
    public ViewTrustKeysAdapter(Context context, List<PrivateKeysModel> list,
                                String serviceId, String serviceName) {
        mContext = context;
        this.list = list;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(list);
        this.serviceId = serviceId;
        this.serviceName = serviceName;

        conn = new InternetConnection(mContext);
    }

    /** Shows an alert on the message bar of the screen this list is on. */
    private void showAlert(int messageId) {
        // The message text is resolved from the string resource id, and the bar is anchored to the
        // activity's coordinatorLayout view.
        new AppUtility().showAlertSnackBar(mContext, mContext.getResources().getString(messageId),
                (CoordinatorLayout) ((Activity) mContext).findViewById(R.id.coordinatorLayout));
    }

    /**
     * Holds the four TextViews found once per inflated row, so a recycled row skips the
     * findViewById lookups.
     */
    public class ViewHolder {
        TextView serviceName;
        TextView privateKey;
        TextView txt_delete;
        TextView countryName;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PrivateKeysModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means there is no recycled row to reuse: inflate one and cache its views in
        // a holder stored as the tag; otherwise read that holder back.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_keys, null);
            holder.serviceName = (TextView) view.findViewById(R.id.catName);
            holder.privateKey = (TextView) view.findViewById(R.id.private_key);
            holder.txt_delete = (TextView) view.findViewById(R.id.txt_delete);
            holder.countryName = (TextView) view.findViewById(R.id.countryName);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set the results into TextViews
        holder.serviceName.setText(list.get(position).supplierName);
        holder.privateKey.setText(list.get(position).privateKey);
        holder.countryName.setText(list.get(position).supplierCountry);

        // The listener is replaced on every bind, so a recycled row deletes the key at its current
        // position and not the one it first showed.
        holder.txt_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is read at click time, so the key removed is whatever sits at that
                // index when the user taps.
                onRemovePrivate(serviceId, list.get(position).privateKey);
            }
        });

        return view;
    }

    /**
     * Example: serviceId "12" and privateKey "a b" produce
     * "...PostPrivateKey?userId=<id>&serviceId=12&privateKey=a+b&saveKey=0", because URLEncoder
     * turns a space into "+". A null key becomes the text "null" through String.valueOf.
     */
    public void onRemovePrivate(String serviceId, String privateKey) {
        try {
            if (conn.haveNetworkConnection()) {
                String url = AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey" +
                        "?userId=" + AppUtility.userid +
                        "&serviceId=" + URLEncoder.encode(String.valueOf(serviceId), "UTF-8") +
                        "&privateKey=" + URLEncoder.encode(String.valueOf(privateKey), "UTF-8") +
                        "&saveKey=" + "0";
                new HttpAsyncTask().execute(url);
            } else {
                showAlert(R.string.toast_no_internet_connection);
            }
        } catch (Exception e) {
            // Only an encoding failure can land here; it is printed, and no alert is shown.
            e.printStackTrace();
        }
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With no connection, no dialog is created and progress stays null, which
            // onPostExecute checks for.
            if (conn.haveNetworkConnection()) {
                progress = new ProgressDialog(mContext);
                progress.setMessage(mContext.getString(R.string.please_wait));
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            } else {
                showAlert(R.string.toast_no_internet_connection);
            }
        }

        // Runs off the UI thread: sends the removal request to the server.
        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is used.
            return invokeWS2(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress != null) {
                progress.dismiss();
            }
        }
    }

    /**
     * On every path the returned string is "0"; the outcome is reported only through the UI
     * actions posted with runOnUiThread.
     */
    public String invokeWS2(String url) {
        String _response = "0";
        try {
            if (conn.haveNetworkConnection()) {
                HttpPost httpPost = new HttpPost(url);
                HttpParams params1 = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params1,
                        AppUtility.socketTimeout); // Timeout Limit
                // The same AppUtility.socketTimeout value limits both connecting and waiting for
                // data.
                HttpConnectionParams.setSoTimeout(params1, AppUtility.socketTimeout);

                DefaultHttpClient httpClient = new DefaultHttpClient(params1);

                httpPost.setHeader("Auth-Token", AppUtility.token_cell);
                httpPost.setHeader("Accept", "application/json");
                // The request has no body; everything is sent in the query string and these
                // headers.
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                HttpResponse httpResponse;
                try {
                    httpResponse = httpClient.execute(httpPost); // request sent to server
                    // The response body is not read, only closed, to release the connection.
                    httpResponse.getEntity().getContent().close();
                } finally {
                    // The connection manager is shut down even when execute throws; that exception
                    // then falls through to the outer catch.
                    httpClient.getConnectionManager().shutdown();
                }

                // The status line was already received, so it can still be read after shutdown.
                final int statusCode = httpResponse.getStatusLine().getStatusCode();

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        // Only 200 counts as success; any other code, such as 404 or 500, shows
                        // the not-removed alert.
                        if (statusCode == 200) {
                            // The static flag is set before the restart, so it is already true
                            // when the activity starts again.
                            AppUtility.isCatServicesRemovedKey = true;
                            // Restart the activity so the key list is reloaded
                            ((Activity) mContext).finish();
                            mContext.startActivity(((Activity) mContext).getIntent());
                        } else {
                            showAlert(R.string.private_key_not_removed);
                        }
                    }
                });
            } else {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        showAlert(R.string.toast_no_internet_connection);
                    }
                });
            }

        } catch (Exception e) {
            // Timeouts and IO errors end here; they are logged and the not-removed message is shown.
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    showAlert(R.string.private_key_not_removed);
                }
            });
        }
        return _response;
    }
}
