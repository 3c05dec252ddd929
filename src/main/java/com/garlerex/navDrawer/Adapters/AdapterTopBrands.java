/*
 * Lists brand rows in a ListView, labelling each with its business name or, when that is empty,
 * its supplier name. arrayList holds the rows shown, and newList is a shallow copy taken at
 * construction. The Filter always searches newList and hands its result to arrayList, and because
 * getCount and getView read arrayList, each published result changes what the list displays.
 */
package com.garlerex.navDrawer.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.garlerex.R;
import com.garlerex.model.TopBrandsModel;

import java.util.ArrayList;

public class AdapterTopBrands extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<TopBrandsModel> newList;
	public ArrayList<TopBrandsModel> arrayList = new ArrayList<TopBrandsModel>();

	/**
	 * results must be non-null: clone is called on it outside any try, and getCount later reads
	 * its size.
	 */
	public AdapterTopBrands(Context context, ArrayList<TopBrandsModel> results) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		arrayList = results;
		newList = (ArrayList<TopBrandsModel>) arrayList.clone();

	}

	public class ViewHolder {
		TextView businessName;
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public TopBrandsModel getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.top_brands_adapter, null);

			holder.businessName = (TextView) view.findViewById(R.id.catName);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// businessName must be non-null, since equals is called on it; an empty one falls back to
		// supplierName, so "" and "Nova" shows "Nova".
		if (arrayList.get(position).businessName.equals(""))
			holder.businessName.setText(arrayList.get(position).supplierName);

		else
			holder.businessName.setText(arrayList.get(position).businessName);

		return view;

	}

	@SuppressLint("DefaultLocale")
	public Filter getFilter() {
		Filter filter = new Filter() {
			@SuppressLint("DefaultLocale")
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults Result = new FilterResults();
				// An empty constraint publishes newList itself, so afterwards arrayList and
				// newList are the same object.
				if (TextUtils.isEmpty(constraint)) {
					Result.values = newList;
					Result.count = newList.size();
				} else {
					ArrayList<TopBrandsModel> Filtered_Names = new ArrayList<TopBrandsModel>();
					String filterString = constraint.toString().toLowerCase();
					String filterableString;

					for (int i = 0; i < newList.size(); i++) {
						// Matching uses the same label as getView, so a brand is found by the text
						// its row shows; the query and the label are both lower-cased and compared
						// with contains.
						if (newList.get(i).businessName.equals(""))
							filterableString = newList.get(i).supplierName;
						else
							filterableString = newList.get(i).businessName;

						if (filterableString.toLowerCase().contains(filterString)) {
							Filtered_Names.add(newList.get(i));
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
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// arrayList now points at the filtered list itself rather than a copy of it.
				arrayList = (ArrayList<TopBrandsModel>) results.values;
				notifyDataSetChanged();
			}

		};

		return filter;

	}

}
