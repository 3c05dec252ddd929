/*
 * Backs a list view of request entries grouped under section headers, with a search filter and a
 * set of selected positions. getView chooses one of two row layouts from Item.isSection and reuses
 * holders kept in view tags. It binds the service name, category, date, reply count and a
 * notification icon. Selection state lives in mSelectedItemsIds, keyed by position;
 * toggleSelection and selectView change it and redraw, and selected rows swap the count and reply
 * labels for a check image. The filter searches the copy taken at construction and publishes its
 * result into items, which every other method reads.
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

import com.garlerex.R;
import com.garlerex.adapter.Item;
import com.garlerex.adapter.SectionItem;

import java.util.ArrayList;

public class RequestAdapterNew extends BaseAdapter {
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	private LayoutInflater mInflater;
	public ArrayList<Item> items;
	/**
	 * Shallow copy of the list made at construction; every search starts from it, so a new query
	 * is not narrowed by the previous one.
	 */
	public ArrayList<Item> newList;

	/**
	 * Maps positions in the current items list to true; unselected positions are deleted rather
	 * than stored as false.
	 */
	public SparseBooleanArray mSelectedItemsIds;

	public RequestAdapterNew(Context context, ArrayList<Item> items) {
		try {

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mSelectedItemsIds = new SparseBooleanArray();
			this.items = items;
			newList = (ArrayList<Item>) this.items.clone();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getCount() {
		// A null list shows as an empty list rather than throwing.
		return items == null ? 0 : items.size();
	}

	@Override
	public String getItem(int position) {
		return String.valueOf(items.get(position));
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).isSection() ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts give two recycle pools, so a reused convertView always matches the row's
		// type.
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int case_value = 0;
		ViewHolder holder = null;
		ViewHolder1 holder1 = null;

		try {
			Item li = items.get(position);
			int rowType = getItemViewType(position);

			if (convertView == null) {
				holder = new ViewHolder();
				// Both holders are made, but only the one for rowType is filled and set as the
				// tag.
				holder1 = new ViewHolder1();

				switch (rowType) {

				case TYPE_ITEM:
					case_value = 1;
					convertView = mInflater.inflate(R.layout.order_history_view,
							null);

					holder1.detail = (TextView) convertView
							.findViewById(R.id.textview1);
					holder1.textView = (TextView) convertView
							.findViewById(R.id.date);

                    holder1.count_person = (TextView) convertView
                            .findViewById(R.id.count);

					holder1.dateToDisplay = (TextView)convertView
							.findViewById(R.id.dateToDisplay);
                    holder1.imageViewNotification = (ImageView)convertView
                            .findViewById(R.id.imageView_notification);
					holder1.reply = (TextView)convertView
							.findViewById(R.id.reply);
                    holder1.chkBox = (ImageView)convertView
                            .findViewById(R.id.checkBox_request_archive);

					break;

				case TYPE_SEPARATOR:
					case_value = 2;
					convertView = mInflater.inflate(R.layout.reqheader, null);
					holder.header = (TextView) convertView
							.findViewById(R.id.list_header_title);
					// Setting these listeners, even to null, marks the header clickable, so taps
					// on it are consumed there instead of becoming list item clicks.
					convertView.setOnLongClickListener(null);
					convertView.setOnClickListener(null);

					break;
				}

				if (case_value == 1) {
					convertView.setTag(holder1);
				} else {
					convertView.setTag(holder);
				}

			} else {

				switch (rowType) {

				case TYPE_ITEM:
					// The cast holds because recycled views come from the pool of the same view
					// type.
					holder1 = (ViewHolder1) convertView.getTag();

					break;
				case TYPE_SEPARATOR:
					holder = (ViewHolder) convertView.getTag();
					break;
				}
			}

			switch (rowType) {

			case TYPE_ITEM:

				EntryItemRequest ld = (EntryItemRequest) li;
				String st = ld.serviceName;
				String dateTocompare = ld.dateConvertedd;
				String Third = ld.repliesCount;
				String Fourth = ld.categoryName;
				// noNotification carries a token, and only the exact string "hasNotification"
				// shows the icon.
				String notifyToken = ld.noNotification;

				holder1.detail.setText(st);
				holder1.textView.setText(Fourth);
				holder1.dateToDisplay.setText(dateTocompare);
				holder1.count_person.setText(Third);


                // Will check for notification token.
                if (notifyToken.compareTo("hasNotification") == 0){
                    holder1.imageViewNotification
                            .setVisibility(View.VISIBLE);
               } else {
                    // INVISIBLE keeps the icon's space, so the row layout stays the same whether
                    // or not a notification is shown.
                    holder1.imageViewNotification
                            .setVisibility(View.INVISIBLE);
                }


				// Both branches set all three visibilities because a recycled row may come from a
				// row in the other state. A selected row hides the count and reply labels and
				// shows the check image; for an unselected row, GONE removes the check from the
				// layout.
				if(mSelectedItemsIds.get(position)) {
					holder1.count_person.setVisibility(View.INVISIBLE);
					holder1.reply.setVisibility(View.INVISIBLE);
					holder1.chkBox.setVisibility(View.VISIBLE);
				}
				else
				{
					holder1.count_person.setVisibility(View.VISIBLE);
					holder1.reply.setVisibility(View.VISIBLE);
					holder1.chkBox.setVisibility(View.GONE);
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

	/**
	 * Ignores its argument and leaves the data as it is; it only asks attached views to redraw.
	 */
	public void remove(String object) {

		notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	public Filter getFilter() {

		Filter filter = new Filter() {

			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults Result = new FilterResults();
				// An empty or null query returns the full copy itself, so items then refers to
				// newList.
				if (TextUtils.isEmpty(constraint)) {
					Result.values = newList;
					Result.count = newList.size();
				} else {

					ArrayList<Item> Filtered_Names = new ArrayList<Item>();

					String filterString = constraint.toString().toLowerCase();

					String filterableString;
					EntryItemRequest searchdata;
					Item li;
					for (int i = 0; i < newList.size(); i++) {
						  li = newList.get(i);
						if (li.isSection()) {
							
							SectionItem searchdata1 = (SectionItem) li;
							filterableString = searchdata1.getTitle();
							// A matching title adds the section and its entries up to the next
							// section. For example, with [Pending, A, B, Done, C] and "pen",
							// Pending, A and B are added. The outer loop then visits A and B
							// again, and the contains checks keep them from being added a second
							// time.
							if (filterableString.toLowerCase().contains(
									filterString)) {
								//adding section and its content to list
								Filtered_Names.add(newList.get(i));
								for(int j = i+1; j<newList.size(); j++) {
									Item listItem = newList.get(j);
									if(listItem.isSection()) break;
									else if(!Filtered_Names.contains(newList.get(j)))
									{
										Filtered_Names.add(newList.get(j));
									}
								}
								
							}
							
						} else {
							searchdata = (EntryItemRequest) li;
							// An entry matches on serviceName, or failing that on categoryName,
							// using the default-locale lower case.
							String userName = searchdata.serviceName;
                            String chartName = searchdata.categoryName;
							filterableString = userName;
							
							if (filterableString.toLowerCase().contains(
									filterString)) {
								if (!Filtered_Names.contains(newList.get(i)))
								Filtered_Names.add(newList.get(i));

							}

                            else {
                                if (chartName.toLowerCase().contains(filterString)) {
                                    if (!Filtered_Names.contains(newList.get(i)))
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

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Runs on the UI thread; swapping items and notifying makes getCount and getView
				// read the filtered rows.
				ArrayList<Item> resultList = (ArrayList<Item>) results.values; // has
																					// the
																					// filtered
																					// values
				items = resultList;
					// assign the new list
																		// to the adapters filtered list
				notifyDataSetChanged(); // notify the adapter of the changed
										// list

			}

		};

		return filter;
	}

	public static class ViewHolder {

		public TextView header;
	}

	/**
	 * Entry row holder that caches child views, including the check image shown for selected rows.
	 */
	public static class ViewHolder1 {

		public TextView detail;
		public TextView textView;
		public TextView dateToDisplay;
        public TextView count_person;
        public ImageView imageViewNotification;
		public TextView reply;
        public ImageView chkBox;
		
	}

	public void toggleSelection(int position) {
		// Flips one position: an absent position becomes selected, and a selected one is removed.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void selectView(int position, boolean value) {
		// Only true is stored, so size() of the array equals the number of selected positions;
		// each change redraws the list.
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);

		notifyDataSetChanged();
	}

	public SparseBooleanArray getSelectedIds() {
		// Returns the live array, not a copy, and changes made through it skip the redraw that
		// selectView performs.
		return mSelectedItemsIds;
	}

}
