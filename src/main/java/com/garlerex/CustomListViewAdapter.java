/*
 * Binds RowItem objects to rows of a list through an ArrayAdapter. Each row is inflated from
 * R.layout.order_history_view only when no recycled view is offered, and its three TextViews are
 * cached in a ViewHolder stored as the row's tag.
 */
package com.garlerex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomListViewAdapter extends ArrayAdapter<RowItem> {

	Context context;

	public CustomListViewAdapter(Context context, int resourceId,
			List<RowItem> items) {
		super(context, resourceId, items);
		this.context = context;
	}

	/*private view holder class*/
	private class ViewHolder {
		TextView txtDesc;

		TextView txtTitle;
        TextView txtcount;
	}

	/**
	 * Reuses convertView when offered and takes its holder from the tag; if any step throws, the
	 * error is logged and the row is returned as it stands.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try
        {

            ViewHolder holder = null;
		RowItem rowItem = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.order_history_view, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.textview1);
            holder.txtDesc = (TextView) convertView.findViewById(R.id.date);
            holder.txtcount = (TextView) convertView.findViewById(R.id.count);
            if (position%2!=0)
            {
            }


            convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();



        // The date view shows getTitle and textview1 shows getDesc; the holder fields are named
        // after the view ids, not after the data they show.
        holder.txtDesc.setText(rowItem.getTitle());
        holder.txtTitle.setText(rowItem.getDesc());
        holder.txtcount.setText(rowItem.getCount());

        }catch (Exception e)
        {
            e.printStackTrace();
        }
		return convertView;
	}
}
