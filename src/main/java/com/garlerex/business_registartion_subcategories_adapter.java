/*
 * Backs a sectioned subcategory list in which header rows and checkbox rows share one list.
 * Entries go into mData in insertion order, and the checks list holds each row's checked state at
 * the same index. sectionHeader holds the positions of header rows, and getItemViewType reads it
 * to choose between the two row layouts. Ticking or unticking a box flips its checks entry and
 * updates the shared counter Subcategories_businessReg.total1, which decides whether that screen's
 * visible or inVisible is called.
 */
package com.garlerex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

public class business_registartion_subcategories_adapter extends BaseAdapter {

	public String Count;
	public String Date;
	public String Service;
	/**
	 * Index i holds the checked state of row i; header rows get false so the indices stay aligned
	 * with mData.
	 */
	public ArrayList<Boolean> checks = new ArrayList<Boolean>();
	int my_Mdata_count=0;

	public class ViewHolder {
		public TextView header;
	}

	public class ViewHolder1 {
		public TextView detail;
		CheckBox chk;
	}

	private ArrayList<String> mData = new ArrayList<String>();

	private LayoutInflater mInflater;

	/**
	 * Positions of header rows. For example, addSectionHeaderItem("A") then addItem("x", true)
	 * gives mData ["A","x"] and sectionHeader {0}, so row 0 is a separator and row 1 an item.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	public business_registartion_subcategories_adapter(Context context) {
		super();
		try {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addItem(final String item, final Boolean IsSelected) {
		try {
			mData.add(item);
			checks.add(IsSelected);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All three collections are cleared together, so no position in sectionHeader points past the
	 * end of mData.
	 */
	public void clear() {
		mData.clear();
		checks.clear();
		sectionHeader.clear();

	}

	public void addSectionHeaderItem(final String item) {
		try {
			mData.add(item);
			checks.add(false);
			sectionHeader.add(mData.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	/**
	 * With two types, the ListView recycles each row only into a view of the same type, so the tag
	 * cast in getView always matches the inflated layout.
	 */
	@Override
	public int getViewTypeCount() {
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
		int case_value = 0;
		ViewHolder holder = null;
		ViewHolder1 view = null;
		try {
			int rowType = getItemViewType(position);
			if (convertView == null) {
				holder = new ViewHolder();
				view = new ViewHolder1();
				// inflate layout
				switch (rowType) {
				case TYPE_ITEM:
					case_value = 1;
					convertView = mInflater.inflate(
							R.layout.registration_sub_categoriesview, null);
					view.detail = (TextView) convertView
							.findViewById(R.id.product_name);
					view.chk = (CheckBox) convertView
							.findViewById(R.id.checkBox1);
					break;
				case TYPE_SEPARATOR:
					case_value = 2;
					convertView = mInflater.inflate(
							R.layout.list_category_header, null);

					holder.header = (TextView) convertView
							.findViewById(R.id.list_header_title);
					break;

				// locate layout component and setTag(holder) on view
				}
				// The tag stores the holder that matches the inflated layout, so recycled views
				// get it back below without new findViewById lookups.
				if (case_value == 1) {
					convertView.setTag(view);
				} else {
					convertView.setTag(holder);
				}
			} else {
				switch (rowType) {
				case TYPE_ITEM:
					view = (ViewHolder1) convertView.getTag();
					break;
				case TYPE_SEPARATOR:
					holder = (ViewHolder) convertView.getTag();
					break;
				// get holder back...much faster than inflate
				}

			}

			switch (rowType) {
			case TYPE_ITEM:
				view.detail.setText(mData.get(position));
				// The position is stored on the checkbox because recycled rows reuse it; the
				// listener reads the tag at click time to find the current row.
				view.chk.setTag(position);
				view.chk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Integer index = (Integer) v.getTag();
						checks.set(index,  !checks.get(index));
						
							try {
								CheckBox c=(CheckBox) v;
								// A CheckBox toggles itself before onClick runs, so isChecked
								// gives the new state: ticking adds 1 and unticking subtracts 1,
								// and a total below 1 hides while any other total shows.
								if(c.isChecked()){
								Subcategories_businessReg.total1++;
								}else{
									Subcategories_businessReg.total1--;
								}
								if(Subcategories_businessReg.total1<1){
									Subcategories_businessReg.inVisible();
								}else{
									Subcategories_businessReg.visible();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				});
				
				// setChecked does not fire the click listener, so restoring a row's state while
				// binding leaves total1 unchanged.
				view.chk.setChecked(checks.get(position));
				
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

}
