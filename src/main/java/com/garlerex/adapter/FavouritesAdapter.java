/*
 * Lists favourite services in a ListView, showing each service's name and how many times it was
 * searched, and lets a search box narrow the rows by service name. The constructor keeps the
 * caller's list as the displayed list and a shallow copy as the unfiltered source. getFilter
 * matches against that copy, and publishResults swaps in the displayed list. Tapping the key icon
 * opens ViewTrustKeysActivity, and tapping the row opens Record_Activity; both read the item at
 * the tapped position from the list shown at the time of the tap.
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
import com.garlerex.model.FavoriteModel;
import com.garlerex.profile.ActivityOrderServices;
import com.garlerex.profile.ViewTrustKeysActivity;

import java.util.ArrayList;

public class FavouritesAdapter extends BaseAdapter {
	
    /**
     * The rows currently displayed. It starts as the caller's own list and is replaced by each
     * filter result, so getCount, getItem and the click handlers all follow the latest filter.
     */
    public ArrayList<com.garlerex.model.FavoriteModel> arraylist = new ArrayList<com.garlerex.model.FavoriteModel>();
    public  class ViewHolder{
        TextView serviceName,order_count_tv;
        RelativeLayout key;
        ImageView keyImage;
    }
    Context mContext;
    InternetConnection conn;
    LayoutInflater inflater;
    /**
     * Set once in the constructor and used in getView to pick the tablet or phone variant of the
     * key icon.
     */
    boolean isTablet = false;
    
    public FavouritesAdapter(Context context,
    		ArrayList<com.garlerex.model.FavoriteModel> arrayList) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = arrayList;
        // This shallow copy is the unfiltered source for every filter pass. Items the caller adds
        // to or removes from its list after construction are not seen by the filter.
        newList = (ArrayList<com.garlerex.model.FavoriteModel>) arraylist.clone();
        conn = new InternetConnection(mContext);
        if(AppUtility.isTablet(context))
		{
			isTablet=true;
		}
    }

    @Override
    public int getCount() {
        return arraylist.size();
    }

    @Override
    public com.garlerex.model.FavoriteModel getItem(int position) {
        return arraylist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it changes whenever filtering reorders or drops rows.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final ViewHolder holder;
        // Inflates the row only when there is no view to recycle. A recycled view reuses the
        // ViewHolder stored in its tag, so findViewById runs once per view.
        if (view == null)
        {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.catservices_item_layout, null);
            holder.serviceName = (TextView) view.findViewById(R.id.catName);
            holder.order_count_tv = (TextView) view.findViewById(R.id.order_count_tv);
            holder.key = (RelativeLayout) view.findViewById(R.id.img_privateKey);

            holder.keyImage = (ImageView) view.findViewById(R.id.img_private);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.serviceName.setText(arraylist.get(position).serviceName);
        // For example, an orderCount of 3 shows "You have performed this search 3 times".
        holder.order_count_tv.setText("You have performed this search "+arraylist.get(position).orderCount+" times");

        // Every bind resets the icon to full opacity and the orange key image, so a recycled view
        // always shows the same icon state.
        holder.keyImage.setAlpha(1f); 
        if(isTablet)
		{
			holder.keyImage.setImageResource(R.drawable.trustkey_hovar_orange_tab);
		}
		else
		{
			holder.keyImage.setImageResource(R.drawable.trustkey_hovar_orange);
		}
        // The listener captures position and reads arraylist when clicked. It therefore uses
        // whatever list is displayed at tap time.
        holder.key.setOnClickListener(new View.OnClickListener() {

	         	@Override
	 		    public void onClick(View v) {
	         			Intent mIntent = new Intent(mContext, ViewTrustKeysActivity.class);
	         			// The service id and name are handed over through static AppUtility
	         			// fields, not Intent extras. They are assigned before startActivity.
	         			AppUtility.viewTrustKeyServiceId = arraylist.get(position).serviceId+"";
	         			AppUtility.viewTrustKeyServiceName = arraylist.get(position).serviceName+"";
	         			mContext.startActivity(mIntent);
	         		}
	         	});
        
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// Sets two static flags before launching, so they are already in place when
            	// Record_Activity starts.
            	AppUtility.isHavingPrivateKey = true;
                AppUtility.isFromCatServicesAdapter = true;
                Intent mIntent = new Intent(mContext, Record_Activity.class);
                mIntent.putExtra("serviceName",arraylist.get(position).serviceName);
              	mIntent.putExtra("serviceId",arraylist.get(position).serviceId);
              	// Location values come from static fields of ActivityOrderServices as they stand
              	// at click time.
              	mIntent.putExtra("latitude",ActivityOrderServices.latitude);
       			mIntent.putExtra("longitude",ActivityOrderServices.longitude);
       			mIntent.putExtra("userCountry",ActivityOrderServices.countryISO); 
       			mIntent.putExtra("userCity",ActivityOrderServices.userCity);
       			mIntent.putExtra("userState",ActivityOrderServices.userState); 
       			mIntent.putExtra("userAddress",ActivityOrderServices.userAddress);
    			// mContext must be an Activity, because it is cast to one right after the launch
    			// to set the transition.
    			mContext.startActivity(mIntent);
       			((Activity) mContext).overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
            }
       });
        return view;
    }

    /**
     * Unfiltered snapshot filled in the constructor. The filter reads it but never changes it.
     */
    private ArrayList<FavoriteModel> newList;
    // Filter Class
    @SuppressLint("DefaultLocale")
    public Filter getFilter() {

        return new Filter() {

            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults Result = new FilterResults();

                // A null or empty constraint restores the full snapshot.
                if (TextUtils.isEmpty(constraint)) {
                    Result.values = newList;
                    Result.count = newList.size();

                } else {


                    ArrayList<FavoriteModel> Filtered_Names = new ArrayList<FavoriteModel>();
                    // Matching is a case-insensitive substring test using the default locale. For
                    // example, "Plu" becomes "plu" and matches "Plumber". serviceName must be
                    // non-null, since toLowerCase is called on it.
                    String filterString = constraint.toString().toLowerCase();
                    for (int i = 0; i < newList.size(); i++) {
                        String filterableString = newList.get(i).serviceName; // filter by service name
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
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Replacing the displayed list and notifying the adapter makes the ListView
                // re-query getCount and getView against the filtered rows.
                arraylist = (ArrayList<FavoriteModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
