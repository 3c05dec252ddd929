/*
 * Feeds a list view with a mixed list of section headers and history entries, inflating one of two
 * row layouts per position and filling it from the item. getView picks the row type from
 * Item.isSection, builds or reuses a holder kept in the view's tag, then binds the service name,
 * date, an activity icon and a name. The filter searches a copy of the list taken at construction
 * and publishes its result into items. Every other method reads items, so getCount and getView
 * follow the latest filter.
 */
package com.garlerex.sip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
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

public class MyHubAdapterNew extends BaseAdapter {
	/**
	 * View type ids must lie in the range 0 to getViewTypeCount() minus one, so these two values
	 * pair with the count of 2 returned below.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	private LayoutInflater mInflater;
	/**
	 * Rows currently shown, replaced wholesale by publishResults, so after a search every position
	 * refers to the filtered list.
	 */
	public ArrayList<Item> items;
	/**
	 * Shallow copy of the list made at construction; the filter always searches this, so typing a
	 * new query starts from all rows rather than from the previous result.
	 */
	private ArrayList<Item> newList;

 
	public MyHubAdapterNew(Context context, ArrayList<Item> items) {
 
		try {

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
			newList = (ArrayList<Item>) this.items.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).isSection() ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two row layouts exist, so the list keeps a separate recycle pool per type and getView
		// only receives a convertView built for the same type.
		return 2;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list rather than throwing.
		return items != null ? items.size() : 0;
	}

	@Override
	public String getItem(int position) {
		// Returns the item's string form from its toString, not the Item itself.
		return String.valueOf(items.get(position));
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
				// Both holders are created, but only the one matching rowType is filled and stored
				// as the tag; case_value records which one.
				holder = new ViewHolder();
				holder1 = new ViewHolder1();

				switch (rowType) {

				case TYPE_ITEM:
					case_value = 1;
					convertView = mInflater.inflate(R.layout.my_hub_view, null);

					holder1.detail = (TextView) convertView
							.findViewById(R.id.textview1);
					holder1.textView = (TextView) convertView
							.findViewById(R.id.date);
					holder1.myImage = (ImageView)convertView
							.findViewById(R.id.imageView2);
					holder1.dateToDispaly = (TextView)convertView
							.findViewById(R.id.dateToDisplay);

					break;
				case TYPE_SEPARATOR:
					case_value = 2;
					convertView = mInflater
							.inflate(R.layout.history_header, null);
					holder.header = (TextView) convertView
							.findViewById(R.id.list_header_title);
					// Setting these listeners, even to null, marks the header view clickable and
					// long-clickable, so taps on a header are taken by the view itself instead of
					// reaching the list as item clicks.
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
					// The cast holds because a recycled view comes from the pool of the same view
					// type, whose tag was set to this holder class.
					holder1 = (ViewHolder1) convertView.getTag();
					break;
				case TYPE_SEPARATOR:
					holder = (ViewHolder) convertView.getTag();
					break;
				}
			}

			switch (rowType) {

			case TYPE_ITEM:

				EntryItemHistory ld = (EntryItemHistory) li;
				String st = ld.serviceName;
				String logActivity = ld.logActivity;
				String userName = ld.userName;
				String dateToDisplay=ld.dateConvertedd;
                String calleeName = "";
                try {
                    calleeName = ld.calleeName;
                } catch(Exception e) {
                    e.printStackTrace();
                }

				holder1.detail.setText(st);
				holder1.dateToDispaly.setText(dateToDisplay);
				// Clear icon and name first: a recycled row still shows the previous item's
				// values, and an activity matching none of the branches below would otherwise keep
				// them.
				holder1.myImage.setBackgroundResource(0);
				holder1.textView.setText("");

				// compareTo returning 0 means exact, case-sensitive equality; for example "New
				// request" shows the request icon with the user name, while the lead, call and
				// message activities show the callee name.
				if (logActivity.compareTo("New request") == 0) {

					holder1.myImage.setBackgroundResource(R.drawable.req_hub);
					holder1.textView.setText(userName);

				} else {

					if (logActivity.compareTo("New Lead") == 0) {

						holder1.myImage.setBackgroundResource(R.drawable.lead_hub);
						holder1.textView.setText(calleeName);
					} else {

						if (logActivity.compareTo("Missed Call") == 0) {

							holder1.myImage.setBackgroundResource(R.drawable.ilead_call_msd);
							holder1.textView
									.setText(calleeName);

						} else {

							if (logActivity.compareTo("Dialled Call") == 0) {
								holder1.myImage
										.setBackgroundResource(
                                                R.drawable.ilead_call_dil);
								holder1.textView
										.setText(calleeName);

							} else {

								if (logActivity
										.compareTo("Voice Message") == 0) {

									holder1.myImage
											.setBackgroundResource(R.drawable.vmm_out);
									holder1.textView
											.setText(calleeName);

								} else {

									if (logActivity
											.compareTo("Voice Message Received") == 0) {

										holder1.myImage
												.setBackgroundResource(R.drawable.vmm_in);
										holder1.textView
												.setText(calleeName);

									} else {

										if (logActivity
												.compareTo("Received Call") == 0) {

											holder1.myImage
													.setBackgroundResource(R.drawable.ilead_call_rcd);
											holder1.textView
													.setText(calleeName);

										}

									}

								}

							}

						}

					}

				}

				break;

			case TYPE_SEPARATOR:
				SectionItem si = (SectionItem) li;
				// Header rows show only the section title.
				holder.header.setText(si.getTitle());

				break;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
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

					// Both sides are lower-cased with the default locale, which makes matching
					// case-insensitive.
					String filterString = constraint.toString().toLowerCase();

					String filterableString;
					EntryItemHistory searchdata;
					Item li;
					for (int i = 0; i < newList.size(); i++) {
						li = newList.get(i);
						if (li.isSection()) {
							
							SectionItem searchdata1 = (SectionItem) li;
							filterableString = searchdata1.getTitle();
							// A matching section title pulls in the section and every entry after
							// it up to the next section. For example, with [Today, A, B,
							// Yesterday, C] and "tod", Today, A and B are added and i moves to B's
							// index, so the outer loop resumes at Yesterday without adding A or B
							// again.
							if (filterableString.toLowerCase().contains(
									filterString)) {
								//adding section and its content to list
								Filtered_Names.add(newList.get(i));
								for(int j = i+1; j<newList.size(); j++) {
									Item listItem = newList.get(j);
									if(listItem.isSection()) break;
									else {
										Filtered_Names.add(newList.get(j));
										i = j;
									}
								}
								
							}
							
						} else {
							searchdata = (EntryItemHistory) li;
							// An entry under an unmatched section is kept if its serviceName
							// contains the query, or failing that its calleeName.
							String userName = searchdata.serviceName;
                            String calleeName = searchdata.calleeName;
							filterableString = userName;
							
							if (filterableString.toLowerCase().contains(
									filterString)) {
								Filtered_Names.add(newList.get(i));
							}

                            else {
                                if (calleeName.toLowerCase().contains(filterString)) {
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

				// Runs on the UI thread; replacing items and notifying makes getCount and getView
				// read the filtered list.
				ArrayList<Item> resultList = (ArrayList<Item>) results.values; // has
																					// the
																					// filtered
																					// values
				items = resultList; // assign the new list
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
	 * Entry row holder caching the looked-up child views, so a recycled row needs no new
	 * findViewById calls.
	 */
	public static class ViewHolder1 {

		public TextView detail;
		public TextView textView;
		public ImageView myImage;
		public TextView dateToDispaly;
	}

}
