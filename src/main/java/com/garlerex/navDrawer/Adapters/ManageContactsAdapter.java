/*
 * Lists services with a key icon on each row and forwards taps on the icon's layout to the hosting
 * ActivityManageContacts. getView fills in the name and picks the icon from isPrivateKey. The
 * click listener sends that row's serviceId and current isPrivateKey to callService, so the
 * context passed in must be that activity.
 */
package com.garlerex.navDrawer.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.model.ServicesModel;
import com.garlerex.navDrawer.Activities.ActivityManageContacts;

import java.util.ArrayList;

public class ManageContactsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public ArrayList<ServicesModel> items;
	private Context mContext;
	boolean isTablet = false;

	public ManageContactsAdapter(Context context,
			ArrayList<ServicesModel> items) {
		try {

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
			mContext = context;
			if (AppUtility.isTablet(context)) {
				isTablet = true;
			}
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.manage_contacts_adapter,
					null);
			holder.service_name = (TextView) convertView
					.findViewById(R.id.service_name);
			holder.keyImage = (ImageView) convertView
					.findViewById(R.id.img_private);
			holder.addKeyLaout = (RelativeLayout) convertView
					.findViewById(R.id.img_privateKey);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.service_name.setText(items.get(position).serviceName);
		// A value of 1 shows the orange selected icon at full opacity, and 0 shows the grey
		// unselected one.
		if (items.get(position).isPrivateKey == 1) {
			holder.keyImage.setAlpha(1.0f);
			holder.keyImage.setImageResource(R.drawable.selector_add_fav_orange);
		} else if (items.get(position).isPrivateKey == 0) {
			holder.keyImage.setImageResource(R.drawable.unselected_add_grey);
		}
		// A new listener is set on every bind, so a recycled row always reports the position it
		// now shows; the cast in onClick throws if the adapter was built with another context.
		holder.addKeyLaout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ActivityManageContacts) mContext).callService(
						items.get(position).serviceId,
						items.get(position).isPrivateKey);
			}
		});

		return convertView;

	}

	public static class ViewHolder {
		private TextView service_name;
		private ImageView keyImage;
		private RelativeLayout addKeyLaout;

	}

}
