/*
 * Backs a ListView of request rows split by section headers. Each row is one string in mData, and
 * header rows are marked by their index in sectionHeader. Item rows pack supplier name,
 * notification flag, two coordinate pairs, request time, acceptance flag and order id into one
 * delimited string, which getView splits again to fill the row and compute a distance. Selected
 * positions live in mSelectedItemsIds, and remove shifts them together with the header indices so
 * both stay aligned with mData.
 */
package com.garlerex;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.TreeSet;

public class Request_Detail_Adapter extends BaseAdapter{

	private static final int  TYPE_ITEM = 0;
	private static final int  TYPE_SEPARATOR = 1;

	private LayoutInflater mInflater;

	private ArrayList<String> mData = new ArrayList<String>();
	/**
	 * Positions in mData that are headers; the TreeSet keeps them ordered and without duplicates.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
	/**
	 * Holds only true values, because selectView deletes a key instead of storing false; size() is
	 * therefore the number of selected rows.
	 */
	public  SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
	Context mContext;
	public Request_Detail_Adapter(Context context) {
		try {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the fields with ';', except that the order id follows the acceptance flag after '!'.
	 * For example, ("Shop","none","1.0","2.0","1.5","2.5","10:00","true","7") becomes
	 * "Shop;none;1.0;2.0;1.5;2.5;10:00;true!7". The four coordinates must parse as doubles in
	 * getView.
	 */
	public void addItem(final String supplierName,final String noNotification,final String orderLatitude,final String orderLongitude,final String supplierLatitude,final String supplierLongitude, final String requestTime,final String isAccepted,final String orderId) {
		try {
			mData.add(supplierName+";"+noNotification+";"+orderLatitude+";"+orderLongitude+";"+supplierLatitude+";"+supplierLongitude+";"+requestTime+";"+isAccepted+"!"+orderId);
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the rows and header indices; mSelectedItemsIds is left as it is.
	 */
	public void ClearData() {
		mData.clear();
		sectionHeader.clear();
		notifyDataSetChanged();
	}

	/**
	 * Records the index the header lands at, so headers must be added in display order, each
	 * followed by its items.
	 */
	public void addSectionHeaderItem(final String item) {
		try {

			mData.add(item);
			sectionHeader.add(mData.size() - 1);
			notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts, header and item, so ListView recycles a view only into a row of the same
		// type and the tag casts in getView match.
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public String getItem(int i) {
		return mData.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ViewHolder1 holder1 = null;

		try {
			int rowType = getItemViewType(position);

			// A fresh row inflates the layout for its type and stores the matching holder class as
			// its tag; the holder for the other type goes unused.
			if (convertView == null) {
				holder = new ViewHolder();
				holder1 = new ViewHolder1();


				switch (rowType) {
				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.detail_myrequest_view, null);
					holder1.parent_view = (RelativeLayout)convertView.findViewById(R.id.parent_view);
					holder1.detail = (TextView) convertView.findViewById(R.id.textview1);
					holder1.textView = (TextView) convertView.findViewById(R.id.date);
					holder1.tv_Distance = (TextView) convertView.findViewById(R.id.tv_Distance);
					holder1.timeDistance = (TextView) convertView.findViewById(R.id.requestTime);
					holder1.imageViewNotification = (ImageView) convertView.findViewById(R.id.imageView_notification);
					holder1.myImage = (ImageView) convertView.findViewById(R.id.imageView3);
					holder1.chkBox = (ImageView) convertView.findViewById(R.id.checkBox_request_detail_archive);

					convertView.setTag(holder1);
					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.reqheader, null);
					holder.header = (TextView) convertView.findViewById(R.id.list_header_title);
					convertView.setTag(holder);
					// Header rows get no click or long-click listeners.
					convertView.setOnLongClickListener(null);
					convertView.setOnClickListener(null);
					break;
				}
			} else {
				switch (rowType) {
				case TYPE_ITEM:
					holder1 = (ViewHolder1) convertView.getTag();
					break;
				case TYPE_SEPARATOR:
					holder = (ViewHolder) convertView.getTag();
					break;
				}
			}
			switch (rowType) {
			case TYPE_ITEM:
				// Item rows are stored as "name;notification;lat;lng;lat;lng;time;accepted!orderId"
				String[] tokens = mData.get(position).split(";", -1);
				// tokens[7] still ends in "!orderId", which is split off below. Splitting with
				// limit -1 keeps empty fields, so the indices stay fixed.
				String supplierName = tokens[0];
				String notifyToken = tokens[1];
				double orderLatitude = Double.parseDouble(tokens[2]);
				double orderLongitude = Double.parseDouble(tokens[3]);
				double supplierLatitude = Double.parseDouble(tokens[4]);
				double supplierLongitude = Double.parseDouble(tokens[5]);
				String requestTime = tokens[6];
				// Recomputed from the two LatLng pairs on every bind and shown with a " km"
				// suffix.
				String distance = AppUtility.CalculationByDistance(new LatLng(orderLatitude, orderLongitude), new LatLng(supplierLatitude, supplierLongitude)) +" km";
				holder1.tv_Distance.setText(distance);
				String isAccepted = tokens[7];
				String[] isAcceptedTokens = isAccepted.split("!");

				holder1.timeDistance.setText(requestTime);

				// Accepted rows are always opaque; pending rows are dimmed to 0.4 while
				// MyRequest_detail.reqDetailActionMode is set.
				if(isAcceptedTokens[0].compareTo("true") == 0){
					holder1.parent_view.setAlpha(1.0f);
					holder1.myImage.setImageResource(R.drawable.icon_request_accepted);
				}
				else{
					holder1.myImage.setImageResource(R.drawable.icon_request_pending);
					if(MyRequest_detail.reqDetailActionMode != null){
						holder1.parent_view.setAlpha(0.4f);	
					}
					else{
						holder1.parent_view.setAlpha(1.0f);
					}
				}	

				holder1.detail.setText(supplierName);
				// Every item row shows the same OrdersFragment.serviceName; when it is null, a
				// recycled view keeps its old text.
				if(OrdersFragment.serviceName != null){
					holder1.textView.setText(OrdersFragment.serviceName);	
				}

				if(notifyToken.compareTo("hasNotification") == 0){
					holder1.imageViewNotification.setVisibility(View.VISIBLE);
				}
				else{
					holder1.imageViewNotification.setVisibility(View.INVISIBLE);
				}

				// Selected rows swap the status icon for the checkbox image.
				if(mSelectedItemsIds.get(position)){
					holder1.myImage.setVisibility(View.INVISIBLE);
					holder1.chkBox.setVisibility(View.VISIBLE);
				}
				else{
					holder1.myImage.setVisibility(View.VISIBLE);
					holder1.chkBox.setVisibility(View.INVISIBLE);
				}

				break;
			case TYPE_SEPARATOR:

				holder.header.setText(mData.get(position));

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	/**
	 * Removes the first row equal to object, then rebuilds the header and selection indices.
	 * Indices before it stay, indices after it move down one, and one at the removed index is
	 * dropped. For example, removing index 2 turns headers {0, 3} into {0, 2} and selection {4}
	 * into {3}.
	 */
	public void remove(final String object) {

		int index = mData.indexOf(object);
		if (index >= 0) {
			mData.remove(index);
			TreeSet<Integer> shiftedHeaders = new TreeSet<Integer>();
			for (Integer header : sectionHeader) {
				if (header < index)
					shiftedHeaders.add(header);
				else if (header > index)
					shiftedHeaders.add(header - 1);
			}
			sectionHeader = shiftedHeaders;
			SparseBooleanArray shiftedSelection = new SparseBooleanArray();
			for (int i = 0; i < mSelectedItemsIds.size(); i++) {
				int key = mSelectedItemsIds.keyAt(i);
				if (key < index)
					shiftedSelection.put(key, mSelectedItemsIds.valueAt(i));
				else if (key > index)
					shiftedSelection.put(key - 1, mSelectedItemsIds.valueAt(i));
			}
			// Copied back into the existing array rather than replacing it, so references from
			// getSelectedIds or the public field see the update.
			mSelectedItemsIds.clear();
			for (int i = 0; i < shiftedSelection.size(); i++) {
				mSelectedItemsIds.put(shiftedSelection.keyAt(i), shiftedSelection.valueAt(i));
			}
		}
		// Runs even when no row matched.
		notifyDataSetChanged();
	}

	public void toggleSelection(int position) {
		// An absent key reads as false, so an unselected row becomes selected.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live array, so callers see later changes.
	 */
	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}

	public static class ViewHolder1 {
		public TextView detail;
		public TextView textView;
		public TextView timeDistance;
		public TextView tv_Distance;
		public ImageView imageViewNotification;
		public ImageView myImage;
		public RelativeLayout parent_view;
		public ImageView chkBox;
	}

	public static class ViewHolder {
		public TextView header;
	}
}
