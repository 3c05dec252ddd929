/*
 * Feeds a ListView with two row kinds taken from items: SectionItem headers and EntryItemLeads
 * entries. The constructor keeps a shallow copy of the starting list in newList, and the filter
 * always searches newList and swaps its result into items, so items is what is shown and newList
 * is the full set. Selection lives in mSelectedItemsIds, keyed by position in items, and a
 * selected entry row shows the checkbox image in place of its envelope. Binding an entry that
 * carries a notification also sets the shared AppUtility.isMessageReaded flag.
 */
package com.garlerex.sip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.adapter.Item;
import com.garlerex.adapter.SectionItem;

import java.util.ArrayList;

/*
 * Adapter for the leads list with section headers, selection and filtering.
 */

public class LeadsAdapterNew extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	public ArrayList<Item> newList, items;
	public SparseBooleanArray mSelectedItemsIds;
	private LayoutInflater mInflater;


	public LeadsAdapterNew(Context context, ArrayList<Item> items) {

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedItemsIds = new SparseBooleanArray();
		this.items = items;
		// newList is captured once, so entries added to the passed list later are never searched
		// by the filter.
		newList = (ArrayList<Item>) this.items.clone();

	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
		
	}

	@Override
	public String getItem(int position) {
		return String.valueOf(items.get(position));
		
	}

	@Override
	public long getItemId(int position) {
		return position;
		
	}

	@Override
	public int getItemViewType(int position) {
		// A null or empty list reports TYPE_ITEM; otherwise the row's isSection decides the type.
		return items != null && items.size() > 0 ? items.get(position)
				.isSection() ? TYPE_SEPARATOR : TYPE_ITEM : TYPE_ITEM;

	}

	@Override
	public int getViewTypeCount() {
		// This must equal the number of values getItemViewType can return, so that the ListView
		// recycles headers only into header rows and entries only into entry rows.
		return 2;

	}

	public static class ViewHolder {
		public TextView header;
	}

	public static class ViewHolder1 {

		public ImageView myImage, imageViewNotification, chkBox;
		public TextView detail, textView, dateToDisplay;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ViewHolder1 holder1 = null;
		try{
		Item li = items.get(position);
		int rowType = getItemViewType(position);

		// Both holders are created, but only the one for rowType is filled and stored as the tag;
		// the recycled branch below relies on convertView already matching rowType.
		if (convertView == null) {

			holder = new ViewHolder();
			holder1 = new ViewHolder1();

			switch (rowType) {

			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.myleadsview, null);
				holder1.detail = (TextView) convertView
						.findViewById(R.id.textview1);
				holder1.textView = (TextView) convertView
						.findViewById(R.id.date);
				holder1.dateToDisplay = (TextView) convertView
						.findViewById(R.id.dateToDisplay);
				holder1.myImage = (ImageView) convertView
						.findViewById(R.id.imageView2);
				holder1.imageViewNotification = (ImageView) convertView
						.findViewById(R.id.imageViewNotify);
				holder1.chkBox = (ImageView) convertView.findViewById(R.id.checkBox_leads_archive);
				break;

			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.reqheader, null);
				holder.header = (TextView) convertView
						.findViewById(R.id.list_header_title);
				convertView.setOnLongClickListener(null);
				convertView.setOnClickListener(null);
				break;
			}

			if (rowType == TYPE_ITEM) {
				convertView.setTag(holder1);
			} else {
				convertView.setTag(holder);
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
			
			EntryItemLeads ld = (EntryItemLeads) li;
			
			String first = ld.serviceName;
			String second = ld.customerName;
			String third = ld.isReaded;
			String Time = ld.dateConvertedd;
			String notifyToken = ld.noNotification;
			
			holder1.detail.setText(first);
			holder1.textView.setText(second);
			holder1.dateToDisplay.setText(Time);

			if (third.compareTo("true") == 0) {
				holder1.myImage
						.setBackgroundResource(R.drawable.ilead_env_opend);	
			}
			else {
				holder1.myImage
						.setBackgroundResource(R.drawable.ilead_env_closed);
			}
			
			if(notifyToken.compareTo("hasNotification") == 0){
				// The shared flag is set as a side effect of binding, so it changes only for rows
				// the ListView actually draws.
				AppUtility.isMessageReaded = true;
				holder1.imageViewNotification.setVisibility(View.VISIBLE);
			}
			else {
				holder1.imageViewNotification.setVisibility(View.INVISIBLE);
			}
			
			// Positions missing from the sparse array read as false, so an unselected row shows
			// its envelope and hides the checkbox.
			if(mSelectedItemsIds.get(position)){
	            holder1.myImage.setVisibility(View.GONE);
	            holder1.chkBox.setVisibility(View.VISIBLE);
	        }
	        else{
	            holder1.myImage.setVisibility(View.VISIBLE);
	            holder1.chkBox.setVisibility(View.GONE);
	        }

			break;

		case TYPE_SEPARATOR:
			
			SectionItem si = (SectionItem) li;

			holder.header.setText(si.getTitle());
			break;
		}
		}catch(Exception e){
			// Any exception while binding, such as a null isReaded or a wrong item class, is
			// printed, and the row is returned in whatever state it reached.
			e.printStackTrace();
		}

		return convertView;
	}

	
	public void remove(String string) {

		notifyDataSetChanged();
	}

	public void toggleSelection(int position) {
		// Flipping twice restores the state: the first toggleSelection(3) puts 3 as true, and a
		// second call deletes key 3.
		selectView(position, !mSelectedItemsIds.get(position));
    }


	public void selectView(int position, boolean value) {
		// False deletes the key instead of storing false, so getSelectedIds().size() equals the
		// number of selected rows.
		if(value)
          mSelectedItemsIds.put(position, value);
          else
          mSelectedItemsIds.delete(position);
          notifyDataSetChanged();
    }


	public SparseBooleanArray getSelectedIds() {
		// Returns the live array, not a copy, so changes made by the caller affect which rows draw
		// as selected.
		return mSelectedItemsIds;
    }


	@SuppressLint("DefaultLocale")
	public Filter getFilter() {
		
		Filter filter = new Filter() {

			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// This runs on the Filter's worker thread and only reads newList; items is
				// replaced later, in publishResults on the UI thread.
				FilterResults Result = new FilterResults();
				
				
				String title;
				String secondResultToFilter;
				
				if (TextUtils.isEmpty(constraint)) {
					// An empty constraint returns newList itself, so after publishing, items and
					// newList are the same list object.
					Result.values = newList;
					Result.count = newList.size();
				} else {
					final ArrayList<Item> Filtered_Names = new ArrayList<Item>();
					// Matching is a lower-case substring test, using the default locale on both
					// sides.
					String filterString = constraint.toString().toLowerCase();


					Item li;

					for (int i = 0; i < newList.size(); i++) {
						li = newList.get(i);

						if (li.isSection()) {

							SectionItem searchdata1 = (SectionItem) li;
							title = searchdata1.getTitle();

							String filterableString = title;
							
							// A matching section header brings all entries below it up to the next header
							if (filterableString.toLowerCase().contains(
									filterString)) {
								// For example, with the list [header "Plumbing", A, B, header
								// "Paint", C] and the constraint "plumb", this adds the header, A
								// and B; when the outer loop later reaches A and B, the contains
								// checks skip them.
								Filtered_Names.add(newList.get(i));
								
								for(int j=i+1;j<newList.size();j++){

									Item listItem = newList.get(j);
									if(listItem.isSection()){

										break;
									}else{

										if (!Filtered_Names.contains(newList.get(j)))
											Filtered_Names.add(newList.get(j));

									}
									
								}
								
							}

						} else {

							EntryItemLeads searchdata = (EntryItemLeads) li;
							
							title = searchdata.serviceName;
							secondResultToFilter = searchdata.customerName;

							
							String filterableString = title;
							String secondFilterableString = secondResultToFilter;
							
							// An entry matches on serviceName or customerName and is added on its
							// own, without its section header.
							if (filterableString.toLowerCase().contains(
									filterString)) {
								if (!Filtered_Names.contains(newList.get(i)))
									Filtered_Names.add(newList.get(i));
							}
							else if(secondFilterableString.toLowerCase().contains(
									filterString)){

								if (!Filtered_Names.contains(newList.get(i)))
									Filtered_Names.add(newList.get(i));

							}
							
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
				ArrayList<Item> resultList = (ArrayList<Item>) results.values;
				// items now points at the result list, so getCount and getView show only the
				// filtered rows until the next filter pass.
				items = resultList;
				notifyDataSetChanged();
			
			}

			
		};
		return filter;
	}
}
