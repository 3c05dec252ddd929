/*
 * Feeds a ListView with a mix of section headers and supplier entries for one order, using two row
 * layouts chosen by getItemViewType so each recycled view holds the matching holder type. Each
 * entry row shows the supplier and business names, the distance between order and supplier
 * coordinates, a five-star image set built from the rating, and an accepted or pending avatar.
 * items is the list on screen, while newList is a snapshot taken at construction that both
 * getFilter and filter search, so every filter starts from the full set. Row selection lives in
 * mSelectedItemsIds, keyed by position in the displayed items, and each change to it calls
 * notifyDataSetChanged to repaint.
 */
package com.garlerex.navDrawer.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.adapter.Item;
import com.garlerex.adapter.SectionItem;
import com.garlerex.navDrawer.Activities.ActivityOrderDetails;
import com.garlerex.sip.EntryItemRequestDetail;

import java.util.ArrayList;
import java.util.Locale;

public class AdapterOrderDetails extends BaseAdapter {

	/**
	 * The two row types; their count must match getViewTypeCount, because ListView only hands back
	 * a convertView that was built for the same type.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	public ArrayList<Item> items;
	/**
	 * Shallow copy made once in the constructor; neither filter path changes it, so it stays the
	 * full list even after items is narrowed.
	 */
	public ArrayList<Item> newList;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Maps a row position to true when selected; unselected positions are deleted rather than
	 * stored as false, so size() equals the number of selected rows.
	 */
	public SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

	/**
	 * If item is null, items is set to null, clone throws, and the catch swallows it, so newList
	 * also stays null and getCount reports zero rows.
	 */
	public AdapterOrderDetails(Context context, ArrayList<Item> item) {
		try {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.items = item;
			mContext = context;
			// items keeps the caller's own list object, so filter(), which clears and refills
			// items, also changes that list; only newList is a separate copy.
			newList = (ArrayList<Item>) items.clone();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public int getCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Returns the element's text form through String.valueOf, so a null element gives the string
	 * "null" rather than throwing.
	 */
	public String getItem(int position) {
		return String.valueOf(items.get(position));
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		return items.get(position).isSection() ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {

		return 2;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		try {
			ViewHolder holder = null;
			ViewHolder1 holder1 = null;
			final Item li = items.get(position);

			int rowType = getItemViewType(position);

			// A fresh row gets both holders created, but only the one matching rowType is filled
			// and stored as the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				holder1 = new ViewHolder1();

				switch (rowType) {
				case TYPE_ITEM:
					convertView =

					mInflater.inflate(R.layout.adapter_order_details,
							null);

					holder1.parent_view = (RelativeLayout) convertView
							.findViewById(R.id.parent_view);
					holder1.tv_Distance = (TextView) convertView
							.findViewById(R.id.distance);
					holder1.imageViewNotification = (ImageView) convertView
							.findViewById(R.id.imageView_notification);
					holder1.myImage = (ImageView) convertView
							.findViewById(R.id.imageView3);
					holder1.ratingBar1 = (ImageView) convertView
							.findViewById(R.id.rating_img1);
					holder1.ratingBar2 = (ImageView) convertView
							.findViewById(R.id.rating_img2);
					holder1.ratingBar3 = (ImageView) convertView
							.findViewById(R.id.rating_img3);
					holder1.ratingBar4 = (ImageView) convertView
							.findViewById(R.id.rating_img4);
					holder1.ratingBar5 = (ImageView) convertView
							.findViewById(R.id.rating_img5);

					holder1.business_name = (TextView) convertView
							.findViewById(R.id.business_name);
					holder1.supplierName = (TextView) convertView
							.findViewById(R.id.textview1);
					break;

				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.reqheader, null);

					holder.header = (TextView) convertView
							.findViewById(R.id.list_header_title);

					convertView.setOnLongClickListener(null);

					convertView.setOnClickListener(null);

					break;

				}

				if (rowType == TYPE_ITEM)
					convertView.setTag(holder1);
				else
					convertView.setTag(holder);

			} else {
				// ListView recycles views only within the same view type, so the tag cast here
				// always matches rowType.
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
				// Every non-section item is treated as an EntryItemRequestDetail; any other class
				// throws ClassCastException, which the outer catch logs before returning the view
				// unbound.
				final EntryItemRequestDetail ld = (EntryItemRequestDetail) li;

				final String supplierName = ld.supplierName;
				final String notifyToken = ld.noNotification;

				// Each coordinate must parse as a double. A null or non-numeric value throws, and
				// the distance is left blank for this row.
				String calculatedDistance;
				try {
					calculatedDistance = AppUtility.CalculationByDistance(new LatLng(
							Double.parseDouble(ld.orderLatitude),
							Double.parseDouble(ld.orderLongitude)), new LatLng(
							Double.parseDouble(ld.supplierLatitude),

							Double.parseDouble(ld.supplierLongitude)))
							+ " KM";
				} catch (Exception e) {
					e.printStackTrace();
					// Setting an empty string on failure also clears a distance left over from
					// whatever this recycled row showed before.
					calculatedDistance = "";
				}
				holder1.tv_Distance.setText(calculatedDistance);

				final String isAccepted = ld.isAccepted;

				// A null or empty business name shows the placeholder string, so a recycled row
				// never keeps another entry's name.
				if (ld.businessName != null && !ld.businessName.equals("")) {

					holder1.business_name.setText(ld.businessName);
				} else {

					holder1.business_name
							.setText(mContext
									.getString(R.string.company_place_holder));
				}

				// Stars fill in half steps: a value of 1 or less shows one full star, and each
				// band above adds half a star, so 3.2 lands in the band above 3 up to 3.5, giving
				// three full stars and a half fourth. If the rating cannot be parsed, no star
				// image is set and a recycled row keeps its earlier stars; a parsed NaN fails
				// every comparison and likewise leaves them unchanged.
				try {
					float rating = Float.parseFloat(ld.rating);

					if (rating <= 1) {
						holder1.ratingBar1.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar2.setImageResource(R.drawable.not_selected_star_1);
						holder1.ratingBar3.setImageResource(R.drawable.not_selected_star_1);
						holder1.ratingBar4.setImageResource(R.drawable.not_selected_star_1);
						holder1.ratingBar5.setImageResource(R.drawable.not_selected_star_1);

					} else if (rating > 1 && rating <= 1.5) {
						holder1.ratingBar1.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar2.setImageResource(R.drawable.selected_star_half_1);
						holder1.ratingBar3.setImageResource(R.drawable.not_selected_star_1);
						holder1.ratingBar4.setImageResource(R.drawable.not_selected_star_1);
						holder1.ratingBar5.setImageResource(R.drawable.not_selected_star_1);

					} else if (rating > 1.5 && rating <= 2) {
						holder1.ratingBar1.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar2.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar3.setImageResource(R.drawable.not_selected_star_1);
						holder1.ratingBar4.setImageResource(R.drawable.not_selected_star_1);
						holder1.ratingBar5.setImageResource(R.drawable.not_selected_star_1);

					} else if (rating > 2 && rating <= 2.5) {
						holder1.ratingBar1.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar2.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar3.setImageResource(R.drawable.selected_star_half_1);
						holder1.ratingBar4.setImageResource(R.drawable.not_selected_star_1);
						holder1.ratingBar5.setImageResource(R.drawable.not_selected_star_1);

					} else if (rating > 2.5 && rating <= 3) {
						holder1.ratingBar1.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar2.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar3.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar4.setImageResource(R.drawable.not_selected_star_1);
						holder1.ratingBar5.setImageResource(R.drawable.not_selected_star_1);

					} else if (rating > 3 && rating <= 3.5) {
						holder1.ratingBar1.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar2.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar3.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar4.setImageResource(R.drawable.selected_star_half_1);
						holder1.ratingBar5.setImageResource(R.drawable.not_selected_star_1);

					} else if (rating > 3.5 && rating <= 4) {
						holder1.ratingBar1.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar2.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar3.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar4.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar5.setImageResource(R.drawable.not_selected_star_1);

					} else if (rating > 4 && rating <= 4.5) {
						holder1.ratingBar1.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar2.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar3.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar4.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar5.setImageResource(R.drawable.selected_star_half_1);

					} else if (rating > 4.5) {
						holder1.ratingBar1.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar2.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar3.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar4.setImageResource(R.drawable.selected_star_1);
						holder1.ratingBar5.setImageResource(R.drawable.selected_star_1);

					}
				} catch (Exception e) {

					e.printStackTrace();
				}

				// The match is exact and case-sensitive, so only "true" counts as accepted. A null
				// value counts as not accepted.
				if ("true".equals(isAccepted)) {

					holder1.myImage
							.setImageResource(R.drawable.results_avatar_answered);
					// Alpha is reset to full because a recycled view may still be dimmed from a
					// pending entry.
					holder1.myImage.setAlpha((float) 1);

				} else {

					holder1.myImage
							.setImageResource(R.drawable.results_avatar_unanswered_2);
					// Pending entries get a different avatar dimmed to 70 percent opacity.
					holder1.myImage.setAlpha((float) 0.7);

					if (ActivityOrderDetails.reqDetailActionMode != null) {

					}

				}

				holder1.supplierName.setText(supplierName);

				// The notification icon shows, and the business name turns bold, only when
				// noNotification is exactly "hasNotification" and the entry is accepted; every
				// other case hides the icon and resets the typeface, which recycled rows need. A
				// null noNotification throws here, and the outer catch returns the row with the
				// remaining fields unbound.
				if (notifyToken.compareTo("hasNotification") == 0) {

					if ("true".equals(isAccepted)) {

						holder1.imageViewNotification.setVisibility(View.VISIBLE);
						holder1.business_name.setTypeface(null, Typeface.BOLD);

					} else {

						holder1.imageViewNotification.setVisibility(View.GONE);
						holder1.business_name.setTypeface(null, Typeface.NORMAL);
					}

				} else {

					holder1.imageViewNotification.setVisibility(View.GONE);

					holder1.business_name.setTypeface(null, Typeface.NORMAL);
				}

				// A missing key reads as false; both branches set a colour so a recycled row never
				// keeps the highlight of the position it showed before.
				if (mSelectedItemsIds.get(position)) {

					holder1.parent_view.setBackgroundColor(mContext
							.getResources().getColor(R.color.archive_select_bg_color));
				} else {

					holder1.parent_view.setBackgroundColor(mContext
							.getResources().getColor(android.R.color.transparent));
				}

				break;
			case TYPE_SEPARATOR:

				SectionItem si = (SectionItem) li;
				holder.header.setText(si.getTitle());

				break;
			}

		} catch (Exception e) {
			// Any failure while binding is logged and the view is still returned, possibly only
			// partly filled.
			e.printStackTrace();

		}

		return convertView;
	}


	public void remove(String dataBase) {

		notifyDataSetChanged();
	}

	/**
	 * Flips one position: get returns false for a missing key, so an unselected row becomes
	 * selected and a selected one is removed through selectView.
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
		// Repaints the list so the highlight colours set in getView follow the new selection.
		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's own array rather than a copy, so callers that change it change the
	 * selection.
	 */
	public SparseBooleanArray getSelectedIds() {

		return mSelectedItemsIds;
	}

	/**
	 * Holder for header rows, which show only a title.
	 */
	public static class ViewHolder {
		public TextView header;

	}

	/**
	 * Holder for entry rows; its views are looked up once at inflation and reused each time the
	 * row is recycled.
	 */
	public static class ViewHolder1 {

		public RelativeLayout parent_view;
		public ImageView imageViewNotification;
		public ImageView ratingBar1;
		public ImageView ratingBar2;
		public ImageView ratingBar3;
		public ImageView ratingBar4;
		public ImageView ratingBar5;
		public ImageView myImage;
		public TextView tv_Distance;
		TextView supplierName, business_name;

	}

	/**
	 * Builds a new Filter on each call; performFiltering runs on a worker thread and
	 * publishResults on the main thread, and matching always reads newList, so a longer query
	 * never works from an earlier result.
	 */
	@SuppressLint("DefaultLocale")
	public Filter getFilter() {
		Filter filter = new Filter() {
			@SuppressLint("DefaultLocale")
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults Result = new FilterResults();
				// An empty or null constraint publishes the full snapshot.
				if (TextUtils.isEmpty(constraint)) {
					Result.values = newList;
					Result.count = newList.size();
				} else {
					ArrayList<Item> Filtered_Names = new ArrayList<Item>();
					String filterString = constraint.toString().toLowerCase();
					String filterableString;

					for (int i = 0; i < newList.size(); i++) {
						final Item li = newList.get(i);

						// A section whose title matches brings along every entry after it up to
						// the next section: for Fruit, apple, pear, Veg, kale and the query "fru",
						// the result is Fruit, apple, pear. The contains checks keep those entries
						// from being added twice when the outer loop reaches them.
						if (li.isSection()) {
							SectionItem searchdata1 = (SectionItem) li;
							filterableString = searchdata1.getTitle();
							if (filterableString.toLowerCase().contains(
									filterString)) {
								Filtered_Names.add(newList.get(i));

								for (int j = i + 1; j < newList.size(); j++) {

									final Item listItem = newList.get(j);

									if (listItem.isSection()) {

										break;
									}

									if (!Filtered_Names.contains(newList
											.get(j))) {
										Filtered_Names.add(newList.get(j));
									}

								}

							}

						} else {
							// An entry matches on supplierName, then businessName, then website,
							// all lower-cased; a matching entry is added without its section
							// header. Each field the check reaches must be non-null, since
							// toLowerCase is called on it.
							EntryItemRequestDetail searchData = (EntryItemRequestDetail) li;

							String supplierName = searchData.supplierName;
							String companyName = searchData.businessName;
							String website = searchData.website;
							filterableString = supplierName;

							if (filterableString.toLowerCase().contains(
									filterString)) {
								if (!Filtered_Names.contains(newList.get(i)))
									Filtered_Names.add(newList.get(i));
							} else {

								if (companyName.toLowerCase().contains(
										filterString)) {

									if (!Filtered_Names.contains(newList
											.get(i)))
										Filtered_Names.add(newList.get(i));

								} else if (website.toLowerCase().contains(
										filterString)) {

									if (!Filtered_Names.contains(newList
											.get(i)))
										Filtered_Names.add(newList.get(i));
								}

							}
						}

					}

					Result.values = Filtered_Names;
					Result.count = (Filtered_Names).size();
				}
				return Result;
			}

			@SuppressWarnings("unchecked")
			@SuppressLint("DefaultLocale")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// items always gets its own list, so it never shares newList's object.
				items = new ArrayList<Item>((ArrayList<Item>) results.values);
				notifyDataSetChanged();
			}

		};

		return filter;

	}

	/**
	 * Runs the same matching synchronously, rewriting items in place instead of going through a
	 * Filter; charText must not be null. Clearing items changes whichever list it points to, the
	 * caller's list or the one publishResults built.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());

		items.clear();
		// Empty text restores every item from newList.
		if (charText.length() == 0) {
			items.addAll(newList);
		} else {
			String filterableString;

			for (int i = 0; i < newList.size(); i++) {
				final Item li = newList.get(i);

				if (li.isSection()) {
					SectionItem searchdata1 = (SectionItem) li;
					filterableString = searchdata1.getTitle();
					if (filterableString.toLowerCase().contains(charText)) {
						items.add(newList.get(i));

						for (int j = i + 1; j < newList.size(); j++) {

							final Item listItem = newList.get(j);

							if (listItem.isSection()) {

								break;
							}

							if (!items.contains(newList.get(j))) {
								items.add(newList.get(j));
							}

						}

					}

				} else {
					EntryItemRequestDetail searchData = (EntryItemRequestDetail) li;

					String supplierName = searchData.supplierName;
					String companyName = searchData.businessName;
					String website = searchData.website;
					filterableString = supplierName;

					if (filterableString.toLowerCase().contains(charText)) {
						if (!items.contains(newList.get(i)))
							items.add(newList.get(i));
					} else {

						if (companyName.toLowerCase().contains(charText)) {

							if (!items.contains(newList.get(i)))
								items.add(newList.get(i));

						} else if (website.toLowerCase().contains(charText)) {

							if (!items.contains(newList.get(i)))
								items.add(newList.get(i));
						}

					}
				}

			}
		}
		notifyDataSetChanged();
	}

}
