/*
 * Shows each ServicesModel's serviceName in a recycled row and sends a tap on a row back to the
 * hosting activity with that row's position.
 */
package com.garlerex.navDrawer.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlerex.R;
import com.garlerex.model.ServicesModel;
import com.garlerex.navDrawer.Activities.ActivityUserServices;

import java.util.ArrayList;

/**
 * Lists a vendor's services by name. A tap on a row asks ActivityUserServices, which must be the
 * context, to open the next screen for that row.
 */
public class UserServicesAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public ArrayList<ServicesModel> items;
	private Context mContext;

	public UserServicesAdapter(Context context, ArrayList<ServicesModel> items) {
		mInflater = LayoutInflater.from(context);
		this.items = items;
		mContext = context;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the list shows empty instead of failing.
		return items != null ? items.size() : 0;
	}

	@Override
	public ServicesModel getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when no recycled view is given; its TextView is cached in a
		// ViewHolder kept as the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.user_services_adapter, parent, false);
			holder.service_name = (TextView) convertView.findViewById(R.id.service_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.service_name.setText(items.get(position).serviceName);
		// The listener is set again on every bind because a recycled row would otherwise keep a
		// listener holding its earlier position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ActivityUserServices) mContext).loadActivity(position);
			}
		});
		return convertView;
	}

	public static class ViewHolder {
		private TextView service_name;
	}

}
