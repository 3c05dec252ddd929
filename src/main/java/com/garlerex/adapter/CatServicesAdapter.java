/*
 * Lists the services of one category with a key icon each, filters them by service name and can
 * clear a service's private key on the server. list is the caller's own list object and is what
 * the adapter renders. arraylist is a full copy that filter rebuilds list from, so the caller's
 * list changes too. Key removal runs onRemovePrivate, then HttpAsyncTask, then invokeWS2 on a
 * background thread. The outcome is posted to the UI thread to reload the screen or show a
 * snackbar. Several steps cast the context to Activity.
 */
package com.garlerex.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.Record_Activity;
import com.garlerex.profile.AddPrivateKeyCategories;
import com.garlerex.profile.CategoriesServicesActivity;
import com.garlerex.profile.ViewTrustKeysActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CatServicesAdapter extends BaseAdapter {


    Context mContext;
    LayoutInflater inflater;
    /**
     * Shared with the caller; filter clears and refills this same object.
     */
    private List<CatServicesInfoModel> list = null;
    /**
     * Unfiltered copy of the starting items, the source of every filter pass.
     */
    private ArrayList<CatServicesInfoModel> arraylist;
    InternetConnection conn;
    boolean isTablet = false;

    /**
     * Keeps the caller's list by reference and copies its current elements into arraylist, so
     * items the caller adds later are not seen by filter.
     */
    public CatServicesAdapter(Context context, List<CatServicesInfoModel> allServicesInfoList) {
        mContext = context;
        this.list = allServicesInfoList;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<CatServicesInfoModel>();
        this.arraylist.addAll(allServicesInfoList);
        conn = new InternetConnection(mContext);
        // Tablet devices get the _tab variants of the key drawables.
        if (AppUtility.isTablet(context))
            isTablet = true;
    }

    public class ViewHolder {
        TextView serviceName;
        RelativeLayout key;
        ImageView keyImage;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CatServicesInfoModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.catservices_item_layout, null);
            holder.serviceName = (TextView) view.findViewById(R.id.catName);
            holder.key = (RelativeLayout) view.findViewById(R.id.img_privateKey);
            holder.keyImage = (ImageView) view.findViewById(R.id.img_private);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.serviceName.setText(list.get(position).serviceName);

        // A privateKey of exactly "1" shows the orange key at full opacity; any other value shows
        // the grey key dimmed to 30% opacity.
        if (list.get(position).privateKey.equals("1")) {
            holder.keyImage.setAlpha(1.0f);
            if (isTablet)
                holder.keyImage.setImageResource(R.drawable.trustkey_hovar_orange_tab);
            else
                holder.keyImage.setImageResource(R.drawable.trustkey_hovar_orange);
        } else {
            holder.keyImage.setAlpha(0.3f);
            if (isTablet)
                holder.keyImage.setImageResource(R.drawable.trustkey_hovar_grey_tab);
            else
                holder.keyImage.setImageResource(R.drawable.trustkey_hovar_grey);
        }
        // The key tap passes the service id and name as intent extras, then finishes the current
        // Activity.
        holder.key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(mContext, ViewTrustKeysActivity.class);
                mIntent.putExtra("serviceId", list.get(position).serviceId);
                mIntent.putExtra("serviceName", list.get(position).serviceName);
                mContext.startActivity(mIntent);
                ((Activity) mContext).finish();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These static flags go along with the extras below; the location values are read
                // from CategoriesServicesActivity's static fields.
                if (list.get(position).privateKey.equals("1"))
                    AppUtility.isHavingPrivateKey = true;
                else
                    AppUtility.isHavingPrivateKey = false;

                AppUtility.isFromCatServicesAdapter = true;
                Intent mIntent = new Intent(mContext, Record_Activity.class);
                mIntent.putExtra("serviceName", list.get(position).serviceName);
                mIntent.putExtra("serviceId", list.get(position).serviceId);
                mIntent.putExtra("latitude", CategoriesServicesActivity.latitude);
                mIntent.putExtra("longitude", CategoriesServicesActivity.longitude);
                mIntent.putExtra("userCountry", CategoriesServicesActivity.countryISO);
                mIntent.putExtra("userCity", CategoriesServicesActivity.userCity);
                mIntent.putExtra("userState", CategoriesServicesActivity.userState);
                mIntent.putExtra("userAddress", CategoriesServicesActivity.userAddress);
                mContext.startActivity(mIntent);
                ((Activity) mContext).overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
            }
        });
        return view;
    }

    // Filter Class
    public void filter(String charText) {
        // charText must be non-null. Example: with "Plumbing" and "Painting", the text "PL"
        // becomes "pl" and list is rebuilt holding only "Plumbing"; an empty string restores every
        // item from arraylist.
        String text = charText;
        text = text.toLowerCase(Locale.getDefault());
        // Clearing first means each pass starts from the full copy rather than narrowing the
        // previous result.
        list.clear();
        if (text.length() == 0) {
            list.addAll(arraylist);
            CategoriesServicesActivity.empty_text.setVisibility(View.GONE);
        } else {
            for (CatServicesInfoModel wp : arraylist) {
                if (wp.serviceName.toLowerCase(Locale.getDefault()).contains(text)) {
                    list.add(wp);
                }
            }
            // The empty-results label is shown only when non-empty text matches nothing; clearing
            // the search hides it.
            if (list.size() > 0) {
                CategoriesServicesActivity.empty_text.setVisibility(View.GONE);
            } else {
                CategoriesServicesActivity.empty_text.setVisibility(View.VISIBLE);
                CategoriesServicesActivity.empty_text.setText(mContext.getResources().getString(R.string.no_resultz_found));
            }

        }
        // Notifying after the rebuild makes the list redraw from the new contents of list.
        notifyDataSetChanged();
    }

    /**
     * Opens AddPrivateKeyCategories and finishes this screen. The service id goes as a string
     * under the key "serviceID", and the key value goes as given. FLAG_ACTIVITY_CLEAR_TOP closes
     * any activities above an existing instance of that screen.
     */
    public void callAddPrivate(int serviceId, String privateKey) {
        Intent loginIntent = new Intent(mContext, AddPrivateKeyCategories.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.putExtra("serviceID", "" + serviceId);
        loginIntent.putExtra("privateKey", privateKey);
        mContext.startActivity(loginIntent);
        ((Activity) mContext).overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
        ((Activity) mContext).finish();
    }

    /**
     * Builds the request as query parameters from AppUtility.webServiceUrl and AppUtility.userid,
     * with serviceId 12 giving
     * /api/ServicesCategories/PostPrivateKey?userId=...&serviceId=12&privateKey=0, and hands it to
     * HttpAsyncTask. Offline, it only shows the no-internet snackbar.
     */
    public void onRemovePrivate(int serviceId) {
        try {
            if (conn.haveNetworkConnection()) {
                StringBuilder sb = new StringBuilder();
                sb.append(AppUtility.webServiceUrl).append("/api/ServicesCategories/PostPrivateKey?userId=")
                        .append(AppUtility.userid).append("&serviceId=").append(serviceId).append("&privateKey=0");
                HttpAsyncTask httpAsyncTask = new HttpAsyncTask();
                httpAsyncTask.execute(sb.toString());

            } else {
                CategoriesServicesActivity.appUtility.showAlertSnackBar(mContext, mContext.getResources().getString(R.string.toast_no_internet_connection)
                        , CategoriesServicesActivity.coordinatorLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on HttpAsyncTask's background thread and sends an empty-bodied POST to the given URL.
     * Only the status code is used, since the response stream is closed unread. The returned
     * string is always "0", and onPostExecute does not read it.
     */
    public String invokeWS2(String url) {
        String result = "0";
        try {
            if (conn.haveNetworkConnection()) {
                HttpPost httpPost = new HttpPost(url);
                HttpParams httpParameters = new BasicHttpParams();
                // Connect and read timeouts both use AppUtility.socketTimeout; a timeout throws
                // into the outer catch, which shows the not-removed snackbar.
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
                HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

                final int statusCode;
                try {
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    httpResponse.getEntity().getContent().close();
                    statusCode = httpResponse.getStatusLine().getStatusCode();
                } finally {
                    // Shutting down the connection manager in finally releases the client's
                    // connections whether or not execute threw.
                    httpClient.getConnectionManager().shutdown();
                }

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Work is posted with runOnUiThread because this method runs off the main
                        // thread. A 200 sets the removed flag, then finishes the Activity and
                        // starts it again with its own intent so the list reloads. Any other
                        // status shows the not-removed snackbar.
                        if (statusCode == 200) {
                            AppUtility.isCatServicesRemovedKey = true;
                            ((Activity) mContext).finish();
                            mContext.startActivity(((Activity) mContext).getIntent());
                        } else {
                            CategoriesServicesActivity.appUtility.showAlertSnackBar(mContext, mContext.getResources().getString(R.string.private_key_not_removed)
                                    , CategoriesServicesActivity.coordinatorLayout);
                        }
                    }
                });
            } else {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CategoriesServicesActivity.appUtility.showAlertSnackBar(mContext, mContext.getResources().getString(R.string.toast_no_internet_connection)
                                , CategoriesServicesActivity.coordinatorLayout);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception, including a failed request, is logged and reported with the same
            // not-removed snackbar.
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CategoriesServicesActivity.appUtility.showAlertSnackBar(mContext, mContext.getResources().getString(R.string.private_key_not_removed)
                            , CategoriesServicesActivity.coordinatorLayout);
                }
            });
        }

        return result;
    }

    /**
     * Shows an indeterminate progress dialog while invokeWS2 runs; onPostExecute only dismisses
     * it.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When offline no dialog is created and progress stays null, which onPostExecute
            // checks for. doInBackground still calls invokeWS2, which then posts its own
            // no-internet snackbar.
            if (conn.haveNetworkConnection()) {
                progress = ProgressDialog.show(mContext, mContext.getString(R.string.please_wait), mContext.getString(R.string.saving_data), true);
                // Tapping outside dismisses the dialog but does not stop the request.
                progress.setCanceledOnTouchOutside(true);
            } else {
                CategoriesServicesActivity.appUtility.showAlertSnackBar(mContext, mContext.getResources().getString(R.string.toast_no_internet_connection)
                        , CategoriesServicesActivity.coordinatorLayout);
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            return invokeWS2(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress != null)
                progress.dismiss();
        }
    }
}
