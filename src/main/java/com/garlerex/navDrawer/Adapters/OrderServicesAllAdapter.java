/*
 * Lists services with their category and order count, and opens ActivityRecordOrder for a tapped
 * row with the service and the user's location. arraylist holds the shown rows and newList a
 * shallow copy of the starting data. The Filter from getFilter matches newList on serviceName or
 * categoryName, swaps the result into arraylist and calls notifyDataSetChanged. The click handler
 * reads location fields from the context cast to ActivityAfterMapServices, so the adapter must be
 * built with that activity.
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
import java.util.List;

public class OrderServicesAllAdapter extends BaseAdapter {
	public ArrayList<CatServicesInfoModel> arraylist = new ArrayList<CatServicesInfoModel>();
	private ArrayList<CatServicesInfoModel> newList;

	LayoutInflater inflater;
	Context mContext;
	InternetConnection conn;
	boolean isTablet = false;

	public OrderServicesAllAdapter(Context context,
			List<CatServicesInfoModel> contactsData) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		// Copies contactsData into the adapter's own list, so later changes to the caller's list
		// do not reach the rows.
		arraylist.addAll(contactsData);
		// Shallow copy kept as the filter's source, so the full set stays available after
		// arraylist is replaced by a result.
		this.newList = (ArrayList<CatServicesInfoModel>) arraylist.clone();
		conn = new InternetConnection(mContext);
		if (AppUtility.isTablet(context)) {
			isTablet = true;
		}

	}

	public class ViewHolder {
		TextView mainCatName, serviceName, order_count_tv;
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
			view = inflater.inflate(R.layout.order_services_all_adapter, null);
			// Locate the TextViews in the row layout
			holder.mainCatName = (TextView) view.findViewById(R.id.mainCatName);
			holder.serviceName = (TextView) view.findViewById(R.id.catName);
			holder.order_count_tv = (TextView) view
					.findViewById(R.id.order_count_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.mainCatName.setText(arraylist.get(position).categoryName);
		holder.serviceName.setText(arraylist.get(position).serviceName);
		// String concatenation, e.g. an orderCount of 12 shows "12 people have performed this
		// search".
		holder.order_count_tv.setText(arraylist.get(position).orderCount
				+ " people have performed this search");

		// Listen for ListView Item Click

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppUtility.isFromCatServicesAdapter = true;
				Intent mIntent = new Intent(mContext,
						ActivityRecordOrder.class);

				// The extras carry the service plus the host activity's latitude, longitude,
				// country ISO, city, state and address; each cast throws if the context is not
				// ActivityAfterMapServices.
				mIntent.putExtra("serviceName", arraylist.get(position).serviceName);
				mIntent.putExtra("serviceId", arraylist.get(position).serviceId);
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

				// Only the exact text "1" sends isPrivateKey 1; any other value, including "0",
				// sends 0.
				if (arraylist.get(position).privateKey.equals("1")) {
					mIntent.putExtra("isPrivateKey", 1);

				} else {
					mIntent.putExtra("isPrivateKey", 0);
				}
				mIntent.putExtra("className", "FragmentAllServices");
				// The slide animations apply to this launch because overridePendingTransition is
				// called right after startActivity.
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
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults Result = new FilterResults();
				// if constraint is empty return the original names
				if (TextUtils.isEmpty(constraint)) {
					// An empty constraint hands back newList itself, so from then on arraylist and
					// newList are the same list object.
					Result.values = newList;
					Result.count = newList.size();
					return Result;
				}
				ArrayList<CatServicesInfoModel> Filtered_Names = new ArrayList<CatServicesInfoModel>();

				// Lower-cases with the default locale; a row is kept if serviceName contains the
				// text, else if categoryName does, so each row is added at most once, e.g. "plumb"
				// keeps a row named Plumbing Repair.
				String filterString = constraint.toString().toLowerCase();
				String filterableString = "";
				String filterableString1 = "";
				for (int i = 0; i < newList.size(); i++) {
					filterableString = newList.get(i).serviceName;
					filterableString1 = newList.get(i).categoryName;

					if (filterableString.toLowerCase().contains(filterString)) {
						Filtered_Names.add(newList.get(i));
					} else if (filterableString1.toLowerCase().contains(
							filterString)) {
						Filtered_Names.add(newList.get(i));
					}
				}
				Result.values = Filtered_Names;
				Result.count = Filtered_Names.size();

				return Result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				ArrayList<CatServicesInfoModel> resultList = (ArrayList<CatServicesInfoModel>) results.values;
				// Replaces the reference rather than copying, on the UI thread where Filter calls
				// publishResults, so getCount and getView read the new rows after the notify.
				arraylist = resultList;
				notifyDataSetChanged();
			}

		};
	}

}
