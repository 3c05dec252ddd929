/*
 * Backs a list that mixes section headers and request entries, inflating a header row for each
 * SectionItem and a detail row for each EntryItemRequest, and reusing each row through a matching
 * view holder. The rows shown come from items, while newList keeps a full copy that both the
 * Filter from getFilter and the direct filter method search; each rebuilds the shown list and
 * calls notifyDataSetChanged. Row selection lives in a SparseBooleanArray keyed by position. It is
 * changed through toggleSelection or selectView, and getView reads it to switch a row between its
 * checkbox and its reply and count views.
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

import com.garlerex.R;
import com.garlerex.adapter.Item;
import com.garlerex.adapter.SectionItem;
import com.garlerex.sip.EntryItemRequest;

import java.util.ArrayList;
import java.util.Locale;

public class BuyFragmentAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	/**
	 * Holds only true entries, because selectView deletes a key instead of storing false, so
	 * getSelectedIds().size() is the number of selected rows. Keys are positions in items as
	 * currently shown, so after a filter they refer to whatever row now sits at that position.
	 */
	public SparseBooleanArray mSelectedItemsIds;
	public ArrayList<Item> items;
	/**
	 * Full source list that both filters read; items may be cleared or replaced, but nothing in
	 * this class changes newList.
	 */
	public ArrayList<Item> newList;
	ArrayList<Item> arraylist;

	public BuyFragmentAdapter(Context context, ArrayList<Item> items) {
		try {

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedItemsIds = new SparseBooleanArray();
		this.items = items;
		// ArrayList.clone gives a shallow copy, so filter() clearing items leaves newList's
		// elements in place while the Item objects themselves are shared.
		this.newList = (ArrayList<Item>) this.items.clone();
		this.arraylist = new ArrayList<Item>();
		this.arraylist.addAll(items);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public String getItem(int position) {
		// Returns the element's text form via String.valueOf rather than the Item, so callers of
		// getItem get a String.
		return String.valueOf(items.get(position));
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).isSection() ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two types make the list hand back only a recycled view of the same type, which keeps the
		// tag casts below matching the holder stored for that row type.
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {

		// Both holders are created on inflate, but only the one for this rowType is filled and set
		// as the tag.
		ViewHolder holder = null;
		ViewHolder1 holder1 = null;
		final Item li = items.get(position);

		int rowType = getItemViewType(position);

		if (convertView == null) {

			holder = new ViewHolder();
			holder1 = new ViewHolder1();

			switch (rowType) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(
						R.layout.buyer_frgment_list_item, null);
				holder1.detail = (TextView) convertView
						.findViewById(R.id.textview1);
				holder1.textView = (TextView) convertView
						.findViewById(R.id.date);
				holder1.count_person = (TextView) convertView
						.findViewById(R.id.count);
				holder1.dateToDisplay = (TextView) convertView
						.findViewById(R.id.dateToDisplay);
				holder1.imageViewNotification = (ImageView) convertView
						.findViewById(R.id.imageView_notification);
				holder1.imageViewEnvelop = (ImageView) convertView
						.findViewById(R.id.imageView2);
				holder1.reply = (TextView) convertView.findViewById(R.id.reply);
				holder1.chkBox = (ImageView) convertView
						.findViewById(R.id.checkBox_request_archive);

				break;

			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(
						R.layout.buyer_fragment_list_header, null);
				holder.header = (TextView) convertView
						.findViewById(R.id.list_header_title);
				// headers are not clickable
				convertView.setOnLongClickListener(null);
				convertView.setOnClickListener(null);
				break;
			}
			if (rowType == TYPE_ITEM) {
				// setting tag to convert view
				convertView.setTag(holder1);
			} else {
				// setting tag to convert view
				convertView.setTag(holder);
			}

		} else {
			// view already defined, retrieve view holder
			switch (rowType) {
			case TYPE_ITEM:
				holder1 = (ViewHolder1) convertView.getTag();
				break;
			case TYPE_SEPARATOR:
				holder = (ViewHolder) convertView.getTag();
				break;
			}
		}
		// Set text with a switch
		switch (rowType) {
		case TYPE_ITEM:
			// The cast expects every non-section Item to be an EntryItemRequest; any other type
			// throws, and the catch below returns the view as it stands.
			EntryItemRequest ld = (EntryItemRequest) li;
			String first = ld.serviceName;
			String second = ld.dateConvertedd;
			String Third = ld.repliesCount;
			String Fourth = ld.categoryName;
			String notifyToken = ld.noNotification;

			holder1.detail.setText(first);
			holder1.textView.setText(Fourth);
			holder1.dateToDisplay.setText(second);
			holder1.count_person.setText(Third);

			// Only the exact text hasNotification shows the notification icon; any other value
			// hides it with INVISIBLE, which keeps its layout space.
			if (notifyToken.compareTo("hasNotification") == 0) {
				holder1.imageViewNotification.setVisibility(View.VISIBLE);

			} else {
				holder1.imageViewNotification.setVisibility(View.INVISIBLE);

			}

			// Selected rows swap the reply, count and envelope for the checkbox; both branches set
			// all four views, so a recycled row never keeps the previous row's state.
			if (mSelectedItemsIds.get(position)) {
				holder1.count_person.setVisibility(View.INVISIBLE);
				holder1.reply.setVisibility(View.INVISIBLE);
				holder1.chkBox.setVisibility(View.VISIBLE);
				holder1.imageViewEnvelop.setVisibility(View.INVISIBLE);

			} else {
				holder1.count_person.setVisibility(View.VISIBLE);
				holder1.reply.setVisibility(View.VISIBLE);
				holder1.chkBox.setVisibility(View.GONE);
				holder1.imageViewEnvelop.setVisibility(View.VISIBLE);
			}

			break;

		case TYPE_SEPARATOR:
			SectionItem si = (SectionItem) li;
			holder.header.setText(si.getTitle());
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
		public TextView count_person;
		public TextView dateToDisplay;
		public TextView reply;
		public ImageView imageViewEnvelop;
		public ImageView imageViewNotification;
		public ImageView chkBox;
	}

	public static class ViewHolder {
		public TextView header;

	}

	public void remove(String string) {
		notifyDataSetChanged();
	}

	/**
	 * Flips the stored flag, e.g. an unselected row 3 becomes selected, and a selected row 3 is
	 * removed from the array.
	 */
	public void toggleSelection(int position) {
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void selectView(int position, boolean value) {
		if (value) {
			mSelectedItemsIds.put(position, value);
		} else {
			mSelectedItemsIds.delete(position);
		}
		notifyDataSetChanged();
	}

	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}
	
	@SuppressLint("DefaultLocale")
	public Filter getFilter() {
		return new Filter() {
			@SuppressLint("DefaultLocale")
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs off the UI thread as Filter does; it reads only newList and builds a new
				// list, leaving items untouched until publishResults.
				FilterResults Result = new FilterResults();
				// if constraint is empty return the original names
				if (TextUtils.isEmpty(constraint)) {
					Result.values = new ArrayList<Item>(newList);
					Result.count = newList.size();
					return Result;
				}
				ArrayList<Item> Filtered_Names = new ArrayList<Item>();

				String filterString = constraint.toString().toLowerCase();

				String filterableString;
				String filterableString1;

				for (int i = 0; i < newList.size(); i++) {

					Item li = newList.get(i);

					// A matching section title pulls in the header and every entry after it up to
					// the next section, e.g. with [Plumbing, E1, E2, Electric, E3] and "plumb" the
					// result starts [Plumbing, E1, E2].
					if (li.isSection()) {

						SectionItem searchdata1 = (SectionItem) li;

						filterableString = searchdata1.getTitle();
						if (filterableString.toLowerCase().contains(
								filterString)) {
							Filtered_Names.add(newList.get(i));
							for (int j = i + 1; j < newList.size(); j++) {
								Item listItem = newList.get(j);
								if (listItem.isSection()) {
									break;
								} else {
									// Entries already added under a matched header are skipped
									// here, and again when the outer loop reaches them.
									if (!Filtered_Names.contains(newList.get(j))) {
										Filtered_Names.add(newList.get(j));

									}
								}
							}
						}
					} else {
						// An entry matches on serviceName or else categoryName and is added
						// without its section header, so a match only in E3 yields [E3] alone.
						EntryItemRequest searchdata = (EntryItemRequest) li;

						String title = searchdata.serviceName;
						String customerName = searchdata.categoryName;

						filterableString = title;
						filterableString1 = customerName;
						if (filterableString.toLowerCase().contains(
								filterString)) {
							if (!Filtered_Names.contains(newList.get(i))) {
								Filtered_Names.add(newList.get(i));
							}
						} else if (filterableString1.toLowerCase().contains(
								filterString)) {
							if (!Filtered_Names.contains(newList.get(i))) {
								Filtered_Names.add(newList.get(i));
							}
						}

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
				ArrayList<Item> resultList = (ArrayList<Item>) results.values;
				// An empty constraint gives a copy of newList, so items stays a separate list.
				items = resultList;
				notifyDataSetChanged();
			}

		};
	}

	@SuppressWarnings("unused")
	@SuppressLint("DefaultLocale")
	public void filter(String charText) {

		// Same matching rules as performFiltering, but done at once on the calling thread and
		// written straight into items, which is cleared first; an empty text restores every
		// element of newList.
		charText = charText.toLowerCase(Locale.getDefault());
		items.clear();
		if (charText.length() == 0) {
			items.addAll(newList);
		} else {

			String filterableString;
			String filterableString1;
			for (int i = 0; i < newList.size(); i++) {
				Item li = newList.get(i);

				if (li.isSection()) {
					SectionItem searchdata1 = (SectionItem) li;
					filterableString = searchdata1.getTitle();
					if (filterableString.toLowerCase().contains(charText)) {
						items.add(newList.get(i));
						for (int j = i + 1; j < newList.size(); j++) {
							Item listItem = newList.get(j);
							if (listItem.isSection()) {
								break;
							} else {
								if (!items.contains(newList.get(j))) {
									items.add(newList.get(j));

								}
							}
						}
					}
				} else {
					EntryItemRequest searchdata = (EntryItemRequest) li;
					String title = searchdata.serviceName;
					String customerName = searchdata.categoryName;
					
					filterableString = title;
					filterableString1 = customerName;
					if (filterableString.toLowerCase().contains(charText)) {
						if (!items.contains(newList.get(i))) {
							items.add(newList.get(i));
						}
					} else if (filterableString1.toLowerCase()
							.contains(charText)) {
						if (!items.contains(newList.get(i))) {
							items.add(newList.get(i));
						}
					}
				}
			}
		}
		notifyDataSetChanged();
	}

}
