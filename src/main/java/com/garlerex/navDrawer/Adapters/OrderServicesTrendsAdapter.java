/*
 * Lists trending services by name for the map-services screen and lets the list be narrowed by a
 * name search. Tapping a row sets a static AppUtility flag and opens the order-recording screen
 * with the service, whether it has a private key, and the host screen's location fields as extras.
 * getFilter matches against a snapshot taken at construction and replaces the displayed list with
 * the result, which getCount, getItem and getView then read.
 */
package com.garlerex.navDrawer.Adapters;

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
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.adapter.CatServicesInfoModel;
import com.garlerex.navDrawer.Activities.ActivityAfterMapServices;
import com.garlerex.navDrawer.Activities.ActivityRecordOrder;

import java.util.ArrayList;

public class OrderServicesTrendsAdapter extends BaseAdapter {

    // Declare Variables
    Context mContext;
    LayoutInflater inflater;
    /**
     * Rows currently shown; each filter result replaces this reference.
     */
    public ArrayList<CatServicesInfoModel> arraylist = new ArrayList<CatServicesInfoModel>();
    /**
     * Shallow copy of the starting list; every search reads this, so later changes to the caller's
     * list are not searched.
     */
    private ArrayList<CatServicesInfoModel> newList;
    InternetConnection conn;
    /**
     * Set once in the constructor.
     */
    boolean isTablet = false;

    public OrderServicesTrendsAdapter(Context context,
                                      ArrayList<CatServicesInfoModel> list) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = list;
        this.newList = (ArrayList<CatServicesInfoModel>) this.arraylist.clone();
        conn = new InternetConnection(mContext);
        if (AppUtility.isTablet(context)) {
            isTablet = true;
        }
    }

    public class ViewHolder {
        TextView serviceName;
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

        // Lookups run only for newly inflated rows; recycled ones reuse the holder kept in their
        // tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.trends_item_layout, null);
            holder.serviceName = (TextView) view.findViewById(R.id.catName);
            // store the holder with the view.
            view.setTag(holder);

        } else {

            holder = (ViewHolder) view.getTag();
        }
        // Set the results into TextViews
        holder.serviceName.setText(arraylist.get(position).serviceName
                .toLowerCase());

        // The context must be an ActivityAfterMapServices and an Activity, since both casts happen
        // on every tap.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A static flag set before the next screen starts.
                AppUtility.isFromCatServicesAdapter = true;
                Intent mIntent = new Intent(mContext, ActivityRecordOrder.class);
                mIntent.putExtra("serviceName",
                        arraylist.get(position).serviceName);

                mIntent.putExtra("serviceId",
                        arraylist.get(position).serviceId);
                mIntent.putExtra("latitude",
                        ((ActivityAfterMapServices) mContext).latitude);
                mIntent.putExtra("longitude",
                        ((ActivityAfterMapServices) mContext).longitude);
                mIntent.putExtra("userCountry",
                        ((ActivityAfterMapServices) mContext).countryISO);
                mIntent.putExtra("userCity",
                        ((ActivityAfterMapServices) mContext).userCity);
                mIntent.putExtra("userState",
                        ((ActivityAfterMapServices) mContext).userState);
                mIntent.putExtra("userAddress",
                        ((ActivityAfterMapServices) mContext).userAddress);
                // Only the exact string "1" counts as a private key; any other value, such as "0"
                // or "yes", sends 0.
                if (arraylist.get(position).privateKey.equals("1")) {

                    mIntent.putExtra("isPrivateKey", 1);
                } else {
                    mIntent.putExtra("isPrivateKey", 0);
                }
                // Marks the trends list as the source for ActivityRecordOrder.
                mIntent.putExtra("className", "FragmentTrendsServices");
                mContext.startActivity(mIntent);
                ((Activity) mContext).overridePendingTransition(
                        R.layout.slide_in_right, R.layout.slide_out_left);
            }
        });

        return view;
    }

    // Filter Class
    @SuppressLint("DefaultLocale")
    public Filter getFilter() {
        return new Filter() {

            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults Result = new FilterResults();

                if (TextUtils.isEmpty(constraint)) {
                    // An empty or null query returns the snapshot object itself, so arraylist and
                    // newList become the same list.
                    Result.values = newList;
                    Result.count = newList.size();

                } else {
                    ArrayList<CatServicesInfoModel> Filtered_Names = new ArrayList<CatServicesInfoModel>();
                    // Case-insensitive substring match using the default locale: query "elec"
                    // keeps "Electrician" because "electrician" contains it.
                    String filterString = constraint.toString().toLowerCase();

                    for (int i = 0; i < newList.size(); i++) {
                        String filterableString = newList.get(i).serviceName;
                        if (filterableString.toLowerCase()
                                .contains(filterString)) {
                            Filtered_Names.add(newList.get(i));
                        }
                    }
                    Result.values = Filtered_Names;
                    Result.count = Filtered_Names.size();
                }
                return Result;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Runs on the UI thread; the reference swap and notify redraw the list from the
                // matches.
                final ArrayList<CatServicesInfoModel> resultList = (ArrayList<CatServicesInfoModel>) results.values;
                arraylist = resultList;
                notifyDataSetChanged();
            }
        };
    }

}
