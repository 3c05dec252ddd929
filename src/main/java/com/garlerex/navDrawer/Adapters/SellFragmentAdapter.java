/*
 * Shows leads grouped under section headers using two row layouts: SectionItem headers and
 * EntryItemLeads rows, told apart by Item.isSection(). Lead rows show service, customer and date,
 * an opened or closed envelope for read state, and a notification badge. A check image replaces
 * the envelope when the row's position is selected. Selection lives in a SparseBooleanArray keyed
 * by position, not by item. There are two search paths: getFilter builds a new list through
 * Filter, while filter rewrites items in place on the calling thread. Both search the snapshot
 * newList, and a matching header brings its whole section with it.
 */
package com.garlerex.navDrawer.Adapters;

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
import com.garlerex.sip.EntryItemLeads;

import java.util.ArrayList;
import java.util.Locale;

public class SellFragmentAdapter extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	/**
	 * Holds only selected positions with the value true, because deselecting deletes the key.
	 * getSelectedIds returns this same array.
	 */
	public SparseBooleanArray mSelectedItemsIds;

	/**
	 * Rows currently shown. filter edits this list in place, while getFilter replaces the
	 * reference.
	 */
	public ArrayList<Item> items;
	/**
	 * Shallow copy taken at construction; both search paths read it as the full data set.
	 */
	public ArrayList<Item> newList;
	private LayoutInflater mInflater;

	public SellFragmentAdapter(Context context, ArrayList<Item> items) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedItemsIds = new SparseBooleanArray();
		this.items = items;
		newList = (ArrayList<Item>) this.items.clone();
	}

	public static class ViewHolder {
		public TextView header;
	}

	public int getCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Returns the item's String.valueOf text, not the Item itself.
	 */
	public String getItem(int position) {
		return String.valueOf(items.get(position));
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * An empty or null list reports TYPE_ITEM; otherwise headers map to TYPE_SEPARATOR.
	 */
	public int getItemViewType(int position) {
		if (items != null && items.size() > 0) {
			return items.get(position).isSection() ? TYPE_SEPARATOR : TYPE_ITEM;
		}
		return TYPE_ITEM;
	}

	public int getViewTypeCount() {
		// Two types let ListView recycle a convertView only into a row of the same type, which the
		// tag casts below rely on.
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ViewHolder1 holder1 = null;
		try {

			final Item li = items.get(position);
			int rowType = getItemViewType(position);
			// Both holders are created, but only the one matching the row type is filled and
			// stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				holder1 = new ViewHolder1();
				switch (rowType) {
				case TYPE_ITEM:
					convertView = mInflater.inflate(
							R.layout.seller_fragment_list_item, null);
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
					holder1.chkBox = (ImageView) convertView
							.findViewById(R.id.checkBox_leads_archive);

					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(
							R.layout.seller_fragment_header, null);
					holder.header = (TextView) convertView
							.findViewById(R.id.list_header_title);
					// header rows take no clicks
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
				// The cached holder's class follows the row type, so the cast matches the type the
				// view was inflated for.
				switch (rowType) {
				case TYPE_ITEM:
					holder1 = (ViewHolder1) convertView.getTag();
					break;

				case TYPE_SEPARATOR:
					holder = (ViewHolder) convertView.getTag();
					break;
				}
			}
			// Bind the data efficiently with the holder.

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

				// Only the exact text "true" shows the opened envelope; "TRUE" or null-safe
				// variants are not treated as read.
				if (third.compareTo("true") == 0) {
					holder1.myImage
							.setBackgroundResource(R.drawable.ilead_env_opend);
				} else {
					holder1.myImage
							.setBackgroundResource(R.drawable.ilead_env_closed);
				}

				// A badge row also sets the static AppUtility.isMessageReaded flag whenever it is
				// bound.
				if (notifyToken.compareTo("hasNotification") == 0) {
					AppUtility.isMessageReaded = true;
					holder1.imageViewNotification.setVisibility(View.VISIBLE);
				} else {
					holder1.imageViewNotification.setVisibility(View.INVISIBLE);
				}

				// Selection looks up the row's position: when position 2 is selected, the envelope
				// is GONE and the check image is shown in its place.
				if (mSelectedItemsIds.get(position)) {
					holder1.myImage.setVisibility(ImageView.GONE);
					holder1.chkBox.setVisibility(ImageView.VISIBLE);
				} else {
					holder1.myImage.setVisibility(ImageView.VISIBLE);
					holder1.chkBox.setVisibility(ImageView.GONE);
				}
				break;

			case TYPE_SEPARATOR:
				SectionItem si = (SectionItem) li;
				String title = si.getTitle();
				holder.header.setText(title);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder1 {
		public TextView detail;
		public TextView textView;
		public TextView dateToDisplay;
		public ImageView myImage;
		public ImageView imageViewNotification;
		public ImageView chkBox;
	}

	public void remove(String string) {

		notifyDataSetChanged();
	}

	public void toggleSelection(int position) {
		// Flips the stored state; an absent key reads as false, so the first toggle selects.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	/**
	 * Storing true or deleting the key keeps the array limited to selected positions. notify
	 * redraws the check images.
	 */
	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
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
					// Unlike the other adapters, an empty query gets a fresh copy, so items never
					// becomes the snapshot object itself.
					Result.values = new ArrayList<Item>(newList);
					Result.count = newList.size();

				} else {
					ArrayList<Item> Filtered_Names = new ArrayList<Item>();
					String filterString = constraint.toString().toLowerCase();

					for (int i = 0; i < newList.size(); i++) {
						Item li = newList.get(i);
						// A header that matches brings every row up to the next header. For
						// [Today, A, B, Yesterday, C], the query "tod" yields [Today, A, B]. The
						// contains checks stop a lead from being added twice when it also matched
						// on its own.
						if(li.isSection()){
							SectionItem searchdata1 = (SectionItem) li;
							String filterableString = searchdata1.getTitle();
							if (filterableString.toLowerCase().contains(filterString)) {
								Filtered_Names.add(newList.get(i));
								// add all items between this header and the next one
								for(int j = i + 1; j < newList.size(); j++){
									Item listItem = newList.get(j);
									if (listItem.isSection()){
										break;
									}
									if(!Filtered_Names.contains(newList.get(j))){
										Filtered_Names.add(newList.get(j));
									}
								}
							}
						}
						else{
							EntryItemLeads searchdata = (EntryItemLeads) li;
							String title = searchdata.serviceName;
							String customerName = searchdata.customerName;
							String filterableString = title;
							// A lead matches on service name or customer name. A lead matched only
							// this way is added without its header.
							if (filterableString.toLowerCase().contains(filterString)) {
								if (!Filtered_Names.contains(newList.get(i))) {
									Filtered_Names.add(newList.get(i));
								}
							} else if(customerName.toLowerCase().contains(filterString)){
								if(!Filtered_Names.contains(newList.get(i))){
									Filtered_Names.add(newList.get(i));
								}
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
				final ArrayList<Item> resultList = (ArrayList<Item>) results.values;
				// Runs on the UI thread; replacing the reference means the caller's list is left
				// as it was.
				items = resultList;
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * Runs synchronously and clears items in place. Until getFilter has replaced the reference,
	 * items is the list passed to the constructor, so that list is emptied and refilled.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		items.clear();
		if (charText.length() == 0) {
			// An empty query restores every row from the snapshot.
			items.addAll(newList);
		} else {
			for (int i=0; i<newList.size(); i++) {
				Item li = newList.get(i);
				if(li.isSection()){
					SectionItem searchdata1 = (SectionItem) li;
					String title1 = searchdata1.getTitle();
					if (title1.toLowerCase().contains(charText)) {
						items.add(newList.get(i));
						// add all items between this header and the next one
						for(int j = i + 1; j < newList.size(); j++){
							Item listItem = newList.get(j);
							if (listItem.isSection()){
								break;
							}
							if(!items.contains(newList.get(j))){
								items.add(newList.get(j));
							}
						}
					}
				}
				else{
					EntryItemLeads searchdata = (EntryItemLeads) li;
					String title = searchdata.serviceName;
					String customerName = searchdata.customerName;
					if (title.toLowerCase().contains(charText)) {
						if (!items.contains(newList.get(i))) {
							items.add(newList.get(i));
						}
					} else if(customerName.toLowerCase().contains(charText)){
						if(!items.contains(newList.get(i))){
							items.add(newList.get(i));
						}
					}
				}
			}
		}
		notifyDataSetChanged();
	}
}
