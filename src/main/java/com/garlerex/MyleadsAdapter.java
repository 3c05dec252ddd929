/*
 * Backs a list of lead rows and section headers, kept in one list of strings with the header
 * positions held in a sorted set. The two view types let getView inflate and cache a separate
 * layout for each kind. Item rows are stored as ";"-joined fields and split again when they are
 * bound. The caller's checkbox-state list is read with the same position as the rows, so header
 * rows also take slots in it.
 */
package com.garlerex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

public class MyleadsAdapter extends BaseAdapter {

	public String Date;
	public String Service;
	public String Count;
	public String test;
	public String dateTime;
	public String notify;

	int my_Mdata_count = 0;

	private ArrayList<String> mData = new ArrayList<String>();
	/**
	 * Holds indexes into mData, so getItemViewType can look a position up without parsing the
	 * string.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
	/**
	 * The caller's list is kept, not copied, so changes made to it show on the next getView. It
	 * must have an entry at each item row's position.
	 */
	ArrayList<Boolean> checkBoxStates;

	private LayoutInflater mInflater;

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	public MyleadsAdapter(Context context, ArrayList<Boolean> cbStates) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkBoxStates = cbStates;
	}

	public static class ViewHolder1 {
		public TextView detail, textView, dateToDisplay;
		public ImageView myImage, imageViewNotification;
		public CheckBox cb;
	}

	/**
	 * Fields are joined with ";" and split again in getView. Empty fields keep their place, but
	 * one containing ";" shifts the later fields. Fewer than five makes getView throw, and the
	 * row is returned without being bound. A null field is stored as the text "null".
	 */
	public void addItem(final String date, final String service, String test,
			String dateTime, String notify) {
		try {

			mData.add(service + ";" + date + ";" + test + ";" + dateTime + ";"
					+ notify);

			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Empties the rows and header positions and resets the counters, but leaves checkBoxStates
	 * untouched.
	 */
	public void ClearData() {
		Date = null;
		Service = null;
		Count = null;
		test = null;
		dateTime = null;
		mData.clear();
		sectionHeader.clear();
		my_Mdata_count = 0;
		notify = null;
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(final String item) {
		try {
			mData.add(item);
			// The new header's index is the last slot: after three earlier rows it is stored as 3.
			sectionHeader.add(mData.size() - 1);
			notifyDataSetChanged();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public int getItemViewType(int position) {
		// With headers at 0 and 4, position 4 is TYPE_SEPARATOR and positions 1 to 3 are
		// TYPE_ITEM.
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two type constants, so that a recycled view is only handed back to a row
		// of the same type.
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ViewHolder1 holder1 = null;
		try {
			int case_value = 0;
			int rowType = getItemViewType(position);
			if (convertView == null) {

				holder = new ViewHolder();
				holder1 = new ViewHolder1();

				switch (rowType) {

				case TYPE_ITEM:
					case_value = 1;

					convertView = mInflater.inflate(R.layout.myleadsview, null);

					// Both branches add one, so this counts the item rows inflated since the last
					// ClearData.
					if (my_Mdata_count % 2 == 0) {
						my_Mdata_count = my_Mdata_count + 1;
					} else {
						my_Mdata_count = my_Mdata_count + 1;
					}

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

					holder1.cb = (CheckBox) convertView
							.findViewById(R.id.checkBox_leads_archive);

					break;
				case TYPE_SEPARATOR:
					case_value = 2;

					convertView = mInflater.inflate(R.layout.reqheader, null);

					holder.header = (TextView) convertView
							.findViewById(R.id.list_header_title);
					break;
				default:
					break;
				}
				// Tags the view with whichever holder was filled, so a recycled view can be cast
				// back by row type.
				if (case_value == 1) {
					convertView.setTag(holder1);
				} else {
					convertView.setTag(holder);
				}
			} else {
				switch (rowType) {
				case TYPE_ITEM:
					// This cast holds because a recycled view is only offered for a row of the
					// same view type.
					holder1 = (ViewHolder1) convertView.getTag();
					break;
				case TYPE_SEPARATOR:
					holder = (ViewHolder) convertView.getTag();
					break;
				}
			}

			switch (rowType) {
			case TYPE_ITEM:

				// Item rows hold "service;date;opened;dateTime;notify"
				String[] tokens = mData.get(position).split(";", -1);

				String first = tokens[0];
				String second = tokens[1];
				String third = tokens[2];
				String Time = tokens[3];
				String notifyToken = tokens[4];

				holder1.detail.setText(first);

				holder1.textView.setText(second);
				holder1.dateToDisplay.setText(Time);

				// Only the exact text "true" shows the opened envelope. Any other value, including
				// "null", shows the closed one.
				if (third.compareTo("true") == 0) {
					holder1.myImage
							.setBackgroundResource(R.drawable.ilead_env_opend);

				} else {
					holder1.myImage
							.setBackgroundResource(R.drawable.ilead_env_closed);

				}

				if (notifyToken.compareTo("hasNotification") == 0) {
					holder1.imageViewNotification.setVisibility(View.VISIBLE);
				} else
					holder1.imageViewNotification.setVisibility(View.INVISIBLE);

				break;
			case TYPE_SEPARATOR:
				holder.header.setText(mData.get(position));
				break;
			}

			if (rowType == TYPE_ITEM) {
				// A null entry fails on unboxing and a short list throws. Either is caught below,
				// leaving the checkbox as the recycled view had it.
				if (checkBoxStates.get(position)) {
					holder1.cb.setVisibility(View.VISIBLE);
				} else {
					holder1.cb.setVisibility(View.GONE);

				}
			}
		} catch (Exception e) {

			// The view is still returned after a failure, possibly only partly bound.
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		public TextView header;
	}
}
