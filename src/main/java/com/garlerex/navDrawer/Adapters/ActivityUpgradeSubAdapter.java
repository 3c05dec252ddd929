/*
 * Backs a ListView that mixes section headers and checkbox rows. mData holds each row's text and
 * checks holds its checked state at the same index. sectionHeader records which indexes are
 * headers. Callers add headers and items in display order. getView inflates one of two layouts by
 * row type and caches a holder in the view tag. Clicking a checkbox flips its stored state and
 * adjusts the static counter ActivityUpgradeServices.total1, calling inVisible() when the counter
 * is below 1 and visible() otherwise.
 */
package com.garlerex.navDrawer.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityUpgradeServices;

import java.util.ArrayList;
import java.util.TreeSet;

public class ActivityUpgradeSubAdapter extends
		BaseAdapter {

	/**
	 * One entry per row, parallel to mData. Headers get a false placeholder so the indexes stay
	 * aligned.
	 */
	public ArrayList<Boolean> checks = new ArrayList<Boolean>();

	private ArrayList<String> mData = new ArrayList<String>();
	public String Service,Date;
	public String Count;
	
	private LayoutInflater mInflater;
	
	/**
	 * Positions of header rows, looked up by getItemViewType.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	public ActivityUpgradeSubAdapter(Context context) {
		try {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: addSectionHeaderItem("A") then addItem("x", true) gives mData ["A","x"], checks
	 * [false,true] and sectionHeader {0}.
	 */
	public void addItem(final String item,Boolean IsSelected) {
		try {
			mData.add(item);
			checks.add(IsSelected);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * All three collections are cleared together so the indexes stay aligned.
	 */
	public void clear(){
		mData.clear();
		checks.clear();
		sectionHeader.clear();
	}

	public void addSectionHeaderItem(final String item) {
		try {
			mData.add(item);
			checks.add(false);
			// Records the index of the row just appended as a header.
			sectionHeader.add(mData.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR
				: TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let ListView hand back a recycled convertView only of the same type as
		// the requested row.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder1 holder = null;
		ViewHolder holder1 = null;
		try {
			final int rowType = getItemViewType(position);
			// For a new row, inflate the layout for its type and store the matching holder in the
			// view tag.
			if (convertView == null) {
				holder1 = new ViewHolder();
				holder = new ViewHolder1();
				switch (rowType) {
				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.registration_sub_categoriesview,
							null);
					holder.detail = (TextView) convertView.findViewById(R.id.product_name);
					holder.chk=(CheckBox)convertView.findViewById(R.id.checkBox1);
					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.list_category_header, null);
					holder1.header = (TextView) convertView.findViewById(R.id.list_header_title);
					break;
				}
				if (rowType == TYPE_ITEM)
            		convertView.setTag(holder);
            	else
            		convertView.setTag(holder1);
			} else {
				// A recycled view always has the same type as this row, so its tag holds the
				// holder created for that type.
				switch (rowType) {
				case TYPE_ITEM:
            		holder = (ViewHolder1) convertView.getTag();
					break;
				case TYPE_SEPARATOR:
					holder1 = (ViewHolder) convertView.getTag();
					break;
				}
			}
			switch (rowType) {
			case TYPE_ITEM:
				holder.detail.setText(mData.get(position));
				// The row position is stored on the checkbox because recycled views move between
				// positions. The listener reads the tag rather than a captured value.
				holder.chk.setTag(position);
				holder.chk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							Integer index = (Integer) v.getTag();
							// A CheckBox toggles itself before its click listener runs, so
							// isChecked below already reflects the new state.
							checks.set(index, !checks.get(index));
							CheckBox checkBox=(CheckBox) v;
								if(checkBox.isChecked()){
									ActivityUpgradeServices.total1++;
								}
								else
								{
									ActivityUpgradeServices.total1--;
								}
								// Example: total1 at 1, unchecking a box makes it 0 and calls
								// inVisible(). Checking one again makes it 1 and calls visible().
								if(ActivityUpgradeServices.total1 < 1){
									ActivityUpgradeServices.inVisible();
								}else{
									ActivityUpgradeServices.visible();
								}
							
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
				// setChecked does not fire the OnClickListener, so rebinding a row never changes
				// total1.
				holder.chk.setChecked(checks.get(position));
				break;
			case TYPE_SEPARATOR:
				holder1.header.setText(mData.get(position));
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holder for checkbox rows.
	 */
	public class ViewHolder1 {
		public TextView detail;
		CheckBox chk;
	}
	
	/**
	 * Holder for header rows.
	 */
	public class ViewHolder {
		public TextView header;
	}

}
