/*
 * Shows contacts as rows with the business name and the first name plus country, and narrows them
 * by text through filter. items is the shown list and newList a shallow copy taken in the
 * constructor; filter clears items, refills it from newList and then calls notifyDataSetChanged.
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
import java.util.Locale;

public class ContactsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public ArrayList<ContactsModel> items;
	public ArrayList<ContactsModel> newList;
	Context mContext;

	public ContactsAdapter(Context context, ArrayList<ContactsModel> items) {
		try {

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		mContext = context;
		this.newList = (ArrayList<ContactsModel>) this.items.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}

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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactsModel li = items.get(position);
		ViewHolder1 holder1 = null;
		if (convertView == null) {
			holder1 = new ViewHolder1();

			convertView = mInflater
					.inflate(R.layout.contacts_adapter, null);
			holder1.business_name = (TextView) convertView
					.findViewById(R.id.business_name);
			holder1.person_name = (TextView) convertView
					.findViewById(R.id.person_name);

			convertView.setTag(holder1);
		} else {
			holder1 = (ViewHolder1) convertView.getTag();
		}

		// A non-empty country is added after a comma, e.g. firstName Kim and country Chile give
		// "Kim, Chile", while an empty country gives just "Kim".
		String countryString = "";
		if (li.country.equals("")) {
			countryString = "";

		} else {
			countryString = ", " + li.country;
		}

		holder1.person_name.setText(li.firstName + countryString);

		holder1.business_name.setText(li.businessName);

		return convertView;
	}

	public static class ViewHolder1 {
		public TextView business_name;
		public TextView person_name;

	}

	/**
	 * Lower-cases the text with the default locale and keeps a contact when businessName,
	 * firstName, userName or website contains it, tested in that order until the first match; an
	 * empty text restores all of newList.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		items.clear();
		if (charText.length() == 0) {
			items.addAll(newList);
		}

		else {

			for (int i = 0; i < newList.size(); i++) {

				String businessName = newList.get(i).businessName.toString();
				String firstName = newList.get(i).firstName.toString();
				String eMail = newList.get(i).userName.toString();
				String webSite = newList.get(i).website.toString();

				if (businessName.toLowerCase().contains(charText)) {
					// The contains check keeps an element that equals one already added from
					// appearing twice.
					if (!items.contains(newList.get(i))) {
						items.add(newList.get(i));
					}
				}

				else if (firstName.toLowerCase().contains(charText)) {

					if (!items.contains(newList.get(i))) {
						items.add(newList.get(i));
					}
				} else if (eMail.toLowerCase().contains(charText)) {

					if (!items.contains(newList.get(i))) {
						items.add(newList.get(i));
					}
				} else if (webSite.toLowerCase().contains(charText)) {

					if (!items.contains(newList.get(i))) {
						items.add(newList.get(i));
					}
				}

			}
		}

		notifyDataSetChanged();
	}

}
