/*
 * Shows FavoriteModel entries in a list, each row giving the service name and its order count, and
 * lets the list be narrowed by a name search. Tapping the key area opens the favourite-contacts
 * screen after storing the service id and name in static AppUtility fields. Tapping anywhere else
 * on the row opens the order-recording screen, with the service and the host screen's location
 * fields as extras. getFilter searches a snapshot taken at construction and swaps the displayed
 * list for the matches, so getCount, getItem and getView all read whichever list is current.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.model.FavoriteModel;
import com.garlerex.navDrawer.Activities.ActivityAfterMapServices;
import com.garlerex.navDrawer.Activities.ActivityFavouriteContacts;
import com.garlerex.navDrawer.Activities.ActivityRecordOrder;

import java.util.ArrayList;

public class OrderServicesFavAdapter extends BaseAdapter {

	// Declare Variables
	Context mContext;
	LayoutInflater inflater;
	/**
	 * Rows currently shown. It starts as the caller's list and is replaced, not edited, by each
	 * filter result.
	 */
	public ArrayList<FavoriteModel> arraylist = new ArrayList<FavoriteModel>();
	/**
	 * Shallow copy of the starting list, which every search reads. Items added to the caller's
	 * list later are not in it and so are never matched.
	 */
	private ArrayList<FavoriteModel> newList;
	InternetConnection conn;
	/**
	 * Decided once in the constructor and used on every bind to pick the tablet or phone key
	 * drawable.
	 */
	boolean isTablet = false;


    public OrderServicesFavAdapter(Context context,
                                   ArrayList<FavoriteModel> list) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = list;
        this.newList = (ArrayList<FavoriteModel>) this.arraylist.clone();
        conn = new InternetConnection(mContext);
        if (AppUtility.isTablet(context)) {
            isTablet = true;
        }
    }

    public class ViewHolder {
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
	public FavoriteModel getItem(int position) {
		return arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        // A recycled row already holds its ViewHolder in its tag, so the findViewById lookups run
        // only when a row is first inflated.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.order_services_fav_adapter, null);
            holder.serviceName = (TextView) view.findViewById(R.id.catName);
            holder.order_count_tv = (TextView) view
                    .findViewById(R.id.order_count_tv);
            holder.key = (RelativeLayout) view.findViewById(R.id.img_privateKey);
            holder.keyImage = (ImageView) view.findViewById(R.id.img_private);
            // store the holder with the view.
            view.setTag(holder);

        } else {

            holder = (ViewHolder) view.getTag();
        }
        // Set the results into TextViews
        holder.serviceName.setText(arraylist.get(position).serviceName);
        // Built from the current row's count; for orderCount 3 the text reads "You have performed
        // this search 3 times".
        holder.order_count_tv.setText("You have performed this search "
                + arraylist.get(position).orderCount + " times");

        // Rows are recycled, so opacity and image are set on every bind rather than only when the
        // row is first inflated.
        holder.keyImage.setAlpha(1f);
        if (isTablet) {
            holder.keyImage
                    .setImageResource(R.drawable.trustkey_hovar_orange_tab);
        } else {
            holder.keyImage.setImageResource(R.drawable.trustkey_hovar_orange);
        }



        // A new listener is attached on each bind, so the captured position always matches the
        // row's current data. The item is read from arraylist at click time, so it reflects the
        // filtered list.
        holder.key.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(mContext,
                        ActivityFavouriteContacts.class);

                // The id and name reach the next screen through static fields, not intent extras.
                // The "" + concatenation turns each value into a String, and a null name becomes
                // "null".
                AppUtility.viewTrustKeyServiceId = "" + arraylist.get(position).serviceId;
                AppUtility.viewTrustKeyServiceName = "" + arraylist.get(position).serviceName;

                mContext.startActivity(mIntent);
            }
        });

        // The context must be an ActivityAfterMapServices, because its location fields are read
        // here, and an Activity, for the transition call below. Any other context fails on the
        // cast when the row is tapped.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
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
                // Tells ActivityRecordOrder which list the order came from, here the favourites
                // list.
                mIntent.putExtra("className", "FragmentFavServices");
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
        // Each call returns a new Filter. Filter runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        return new Filter() {

            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults Result = new FilterResults();

                if (TextUtils.isEmpty(constraint)) {
                    // With an empty query the snapshot itself is returned, not a copy, so
                    // arraylist then refers to the same list object as newList.
                    Result.values = newList;
                    Result.count = newList.size();

                } else {
                    ArrayList<FavoriteModel> Filtered_Names = new ArrayList<FavoriteModel>();
                    // The match is a case-insensitive substring test: query "PLU" becomes "plu",
                    // and "Plumbing" lowercases to "plumbing", which contains it, so it is kept.
                    // Lowercasing uses the default locale.
                    String filterString = constraint.toString().toLowerCase();

                    for (int i = 0; i < newList.size(); i++) {
                        String filterableString = newList.get(i).serviceName;
                        if (filterableString.toLowerCase().contains(filterString)) {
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
                // Swapping the reference and then notifying makes the list redraw from the
                // matches. Nothing is copied back into newList, so later searches still start from
                // the full snapshot.
                final ArrayList<FavoriteModel> resultList = (ArrayList<FavoriteModel>) results.values;
                arraylist = resultList;
                notifyDataSetChanged();
            }
        };
    }
}
