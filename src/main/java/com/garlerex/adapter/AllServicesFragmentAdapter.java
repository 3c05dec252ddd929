/*
 * Shows a searchable list of services, each with its category, a search count and a key icon
 * reflecting its privateKey value. Two lists are kept. newList is a shallow copy taken at
 * construction and is what the filter searches. arraylist holds the last published filter result
 * and is what getCount, getItem and getView read. Tapping a row opens Record_Activity with
 * location values from ActivityOrderServices, and tapping the key icon opens
 * ViewTrustKeysActivity.
 */
package com.garlerex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.Record_Activity;
import com.garlerex.profile.ActivityOrderServices;
import com.garlerex.profile.ViewTrustKeysActivity;

import java.util.ArrayList;
import java.util.List;

public class AllServicesFragmentAdapter extends BaseAdapter {


    Context mContext;
    LayoutInflater inflater;
    InternetConnection conn;
    boolean isTablet = false;
    private ArrayList<CatServicesInfoModel> newList;
    /**
     * Rows currently shown; starts as a copy of the constructor's list and is replaced by
     * reference, not edited, by each filter result.
     */
    public ArrayList<CatServicesInfoModel> arraylist = new ArrayList<CatServicesInfoModel>();

    public AllServicesFragmentAdapter(Context context,
                                      List<CatServicesInfoModel> allServicesInfoList) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.arraylist.addAll(allServicesInfoList);

        // Shallow clone: the list object is separate, but the model objects inside are shared with
        // arraylist.
        newList = (ArrayList<CatServicesInfoModel>) arraylist.clone();
        conn = new InternetConnection(mContext);
        // Tablet devices get the _tab variants of the key drawables.
        if (AppUtility.isTablet(context))
            isTablet = true;
    }

    public class ViewHolder {
        TextView mainCatName;
        TextView serviceName;
        TextView order_count_tv;
        RelativeLayout key;
        ImageView keyImage;
    }

    @Override
    public int getCount() {
        return arraylist.size();
    }

    @Override
    public CatServicesInfoModel getItem(int position) {
        return arraylist.get(position);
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
            holder.mainCatName = (TextView) view.findViewById(R.id.mainCatName);
            holder.serviceName = (TextView) view.findViewById(R.id.catName);
            holder.order_count_tv = (TextView) view.findViewById(R.id.order_count_tv);
            holder.key = (RelativeLayout) view.findViewById(R.id.img_privateKey);
            holder.keyImage = (ImageView) view.findViewById(R.id.img_private);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.mainCatName.setText(arraylist.get(position).categoryName);
        holder.serviceName.setText(arraylist.get(position).serviceName);
        // For example an orderCount of 5 reads as "5 people have performed this search".
        holder.order_count_tv.setText(arraylist.get(position).orderCount + " people have performed this search");

        // A privateKey of exactly "1" shows the orange key at full opacity; any other value,
        // including the empty default, shows the grey key.
        if (arraylist.get(position).privateKey.equals("1")) {
            holder.keyImage.setAlpha(1.0f);
            if (isTablet)
                holder.keyImage.setImageResource(R.drawable.trustkey_hovar_orange_tab);
            else
                holder.keyImage.setImageResource(R.drawable.trustkey_hovar_orange);
        } else {
            if (isTablet)
                holder.keyImage.setImageResource(R.drawable.trustkey_hovar_grey_tab);
            else
                holder.keyImage.setImageResource(R.drawable.trustkey_hovar_grey);
        }

        holder.key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when both AppUtility.userid and AppUtility.emailET are non-empty; otherwise
                // the tap does nothing. The service id and name reach ViewTrustKeysActivity
                // through AppUtility static fields, not intent extras.
                if (!"".equals(AppUtility.userid) && !"".equals(AppUtility.emailET)) {
                    Intent mIntent = new Intent(mContext, ViewTrustKeysActivity.class);
                    AppUtility.viewTrustKeyServiceId = "" + arraylist.get(position).serviceId;
                    AppUtility.viewTrustKeyServiceName = "" + arraylist.get(position).serviceName;
                    mContext.startActivity(mIntent);
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arraylist.get(position).privateKey.equals("1"))
                    AppUtility.isHavingPrivateKey = true;
                else
                    AppUtility.isHavingPrivateKey = false;

                AppUtility.isFromCatServicesAdapter = true;
                // The transition call below casts mContext to Activity, so this adapter must be
                // built with an Activity context.
                Intent mIntent = new Intent(mContext, Record_Activity.class);
                mIntent.putExtra("serviceName", arraylist.get(position).serviceName);
                mIntent.putExtra("serviceId", arraylist.get(position).serviceId);
                mIntent.putExtra("latitude", ActivityOrderServices.latitude);
                mIntent.putExtra("longitude", ActivityOrderServices.longitude);
                mIntent.putExtra("userCountry", ActivityOrderServices.countryISO);
                mIntent.putExtra("userCity", ActivityOrderServices.userCity);
                mIntent.putExtra("userState", ActivityOrderServices.userState);
                mIntent.putExtra("userAddress", ActivityOrderServices.userAddress);
                mContext.startActivity(mIntent);
                ((Activity) mContext).overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
            }
        });
        return view;
    }

    // Filter Class
    @SuppressLint("DefaultLocale")
    public Filter getFilter() {
        // Android runs performFiltering off the UI thread and publishResults on it; only the
        // publish step touches arraylist and notifies the list.
        return new Filter() {
            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults Result = new FilterResults();
                // An empty or null constraint publishes newList itself, so arraylist then refers
                // to the same list object as newList.
                if (TextUtils.isEmpty(constraint)) {
                    // No filter implemented we return all the list
                    Result.values = newList;
                    Result.count = newList.size();
                } else {
                    ArrayList<CatServicesInfoModel> Filtered_Names = new ArrayList<CatServicesInfoModel>();
                    String serviceNameFilter;
                    String categoryNameFilter;
                    // Matching is a case-insensitive substring test in the default locale: for
                    // "PLU" the text becomes "plu", and a service named "Plumbing" matches on its
                    // service name.
                    String filterString = constraint.toString().toLowerCase();

                    for (int i = 0; i < newList.size(); i++) {

                        serviceNameFilter = newList.get(i).serviceName;
                        categoryNameFilter = newList.get(i).categoryName;
                        // The else-if adds a row at most once, even when both its service name and
                        // its category name contain the text.
                        if (serviceNameFilter.toLowerCase().contains(filterString)) {
                            Filtered_Names.add(newList.get(i));
                        } else if (categoryNameFilter.toLowerCase().contains(filterString)) {
                            Filtered_Names.add(newList.get(i));
                        }
                    }
                    Result.values = Filtered_Names;
                    Result.count = Filtered_Names.size();
                }
                return Result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swapping the reference and then notifying makes the list re-read getCount and
                // getView from the new rows.
                arraylist = (ArrayList<CatServicesInfoModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
