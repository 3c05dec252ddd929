/*
 * Lists services by their lowercased name. A tap sets static flags in AppUtility and opens
 * Record_Activity with the service fields and the location values held in ActivityOrderServices.
 * getFilter narrows the shown list to names that contain the typed text, ignoring case, and it
 * always searches newList, a copy taken at construction.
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
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.Record_Activity;
import com.garlerex.profile.ActivityOrderServices;

import java.util.ArrayList;

public class TrendsAdapter extends BaseAdapter {

	LayoutInflater inflater;
	/**
	 * The list being displayed; it starts as the caller's list and is replaced by each filter
	 * result.
	 */
	public ArrayList<CatServicesInfoModel> arraylist = new ArrayList<CatServicesInfoModel>();
	Context mContext;
	 private ArrayList<CatServicesInfoModel> newList = null;
	 boolean isTablet=false;
	 InternetConnection conn;
	 

	public TrendsAdapter(Context context, ArrayList<CatServicesInfoModel> listCatServices) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		this.arraylist = listCatServices;

		// ArrayList.clone is shallow, so the filter shares element objects with the caller but
		// does not see items added to the caller's list later.
		newList = (ArrayList<CatServicesInfoModel>) this.arraylist.clone();
		conn=new InternetConnection(mContext);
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
	public CatServicesInfoModel getItem(int position) {
		return arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		TextView serviceName;
			

	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.trends_item_layout, null);
			holder.serviceName = (TextView) view.findViewById(R.id.catName);
			
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Set the results into TextViews
		holder.serviceName.setText(arraylist.get(position).serviceName.toLowerCase());
		
		
		
			
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Only the exact string "1" sets the flag; a null privateKey throws here.
					if(arraylist.get(position).privateKey.equals("1"))
						AppUtility.isHavingPrivateKey=true;
					else
						AppUtility.isHavingPrivateKey=false;
					
					AppUtility.isFromCatServicesAdapter=true;
					// Record_Activity receives the service name and id along with the location
					// fields read from ActivityOrderServices at tap time.
					Intent mIntent = new Intent(mContext,Record_Activity.class);
					mIntent.putExtra("serviceName",arraylist.get(position).serviceName);
					mIntent.putExtra("serviceId",arraylist.get(position).serviceId);
					mIntent.putExtra("latitude",ActivityOrderServices.latitude);
					mIntent.putExtra("longitude",ActivityOrderServices.longitude);
					mIntent.putExtra("userCountry",ActivityOrderServices.countryISO);
					mIntent.putExtra("userCity",ActivityOrderServices.userCity);
					mIntent.putExtra("userState",ActivityOrderServices.userState);
					mIntent.putExtra("userAddress",ActivityOrderServices.userAddress);
					mContext.startActivity(mIntent);
					((Activity) mContext).overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
									
				}
			});
			
		
		return view;
	}

	/**
	 * Filters the items by service name.
	 * 
	 * */
	@SuppressLint("DefaultLocale")
	public Filter getFilter() {

		return new Filter() {

			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matching lowercases both sides with the default locale. For example, "car" keeps
				// "Car Wash" and "Scarf Repair". An empty or null constraint restores the full
				// newList.
				FilterResults Result = new FilterResults();
				// if constraint is empty return the original names
				if (TextUtils.isEmpty(constraint)) {
					Result.values = newList;
					Result.count = newList.size();
					return Result;
				}
				ArrayList<CatServicesInfoModel> Filtered_Names = new ArrayList<CatServicesInfoModel>();
				String filterString = constraint.toString().toLowerCase();
				String filterableString;
				CharSequence filterCharSequence;
				for (int i = 0; i < newList.size(); i++) {
					filterCharSequence = (CharSequence) newList.get(i).serviceName;
					filterableString = filterCharSequence.toString();
					if (filterableString.toLowerCase().contains(filterString)) {
						Filtered_Names.add(newList.get(i));
					}
				}
				Result.values = Filtered_Names;
				Result.count = Filtered_Names.size();
				return Result;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The filtered list replaces arraylist, so getCount and getItem reflect only the
				// matches until the next filter.
				arraylist = (ArrayList<CatServicesInfoModel>) results.values;
				notifyDataSetChanged();
			}
		};

	}
	
	

}
