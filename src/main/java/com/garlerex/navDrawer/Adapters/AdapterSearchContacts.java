/*
 * Shows contacts in a ListView, one recycled row per ContactsModel with a business line and a name
 * line. getView reads items, while the constructor also keeps a shallow copy in newList.
 */
package com.garlerex.navDrawer.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlerex.R;
import com.garlerex.model.ContactsModel;

import java.util.ArrayList;

public class AdapterSearchContacts extends BaseAdapter {

	public ArrayList<ContactsModel> items;
	public ArrayList<ContactsModel> newList;
	private LayoutInflater mInflater;
	Context mContext;

	/**
	 * A null cartData makes clone throw inside the try; items stays null, and getCount then
	 * reports zero rows.
	 */
	public AdapterSearchContacts(Context context, ArrayList<ContactsModel> cartData) {
		try {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = cartData;
			mContext = context;
			newList = (ArrayList<ContactsModel>) items.clone();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public int getCount() {
		return items != null ? items.size() : 0;
	}

	// returns the item at the position as a string
	public String getItem(int position) {
		return String.valueOf(items.get(position));
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder1 holder1;
		final ContactsModel li = items.get(position);

		if (convertView == null) {

			holder1 = new ViewHolder1();

			convertView = mInflater.inflate(R.layout.contacts_adapter, null);

			holder1.business_name = (TextView) convertView.findViewById(R.id.business_name);
			holder1.person_name = (TextView) convertView.findViewById(R.id.person_name);

			convertView.setTag(holder1);

		} else {

			holder1 = (ViewHolder1) convertView.getTag();
		}

		String businessName, countryString;
		// businessName and country are compared with equals, so both must be non-null. An empty
		// business name shows "Company", and an empty country adds no suffix: firstName "Ana" with
		// country "Peru" shows "Ana, Peru", and with "" just "Ana".
		if (li.businessName.equals(""))
			businessName = "Company";
		else
			businessName = li.businessName;

		if (li.country.equals(""))
			countryString = "";
		else
			countryString = ", " + li.country;


		holder1.person_name.setText(li.firstName + countryString);

		holder1.business_name.setText(businessName);

		return convertView;
	}


	public static class ViewHolder1 {

		public TextView business_name;
		public TextView person_name;

	}


}
