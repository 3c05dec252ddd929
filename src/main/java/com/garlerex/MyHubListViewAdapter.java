/*
 * Binds a list of RowItem_myHub into ListView rows. Each row uses the my_hub_view layout and shows
 * getTitle in textview1 and getDesc in the date view. A holder kept in the view's tag saves
 * repeated findViewById calls when ListView reuses a row.
 */
package com.garlerex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * MyHubListViewAdapter is Adapter for showing a List
 */

public class MyHubListViewAdapter extends ArrayAdapter<RowItem_myHub> {

    Context context;

    public MyHubListViewAdapter(Context context, int resourceId,
                           List<RowItem_myHub> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    private class ViewHolder {
        TextView txtDesc;
        TextView txtTitle;
    }

    /**
     * Show the list of items in a list view
     * @param position int
     * @param convertView View
     * @param parent  ViewGroup
     * @return View
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            ViewHolder holder = null;
            RowItem_myHub rowItem = getItem(position);

            // The inflater is looked up on every call, though only newly created rows use it.
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.my_hub_view, null);
                holder = new ViewHolder();

                holder.txtTitle = (TextView) convertView.findViewById(R.id.textview1);
                holder.txtDesc = (TextView) convertView.findViewById(R.id.date);

                if (position % 2 != 0) {
                }

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Both texts are set on every call, so a reused row never keeps the previous item's
            // text.
            holder.txtDesc.setText(rowItem.getDesc());
            holder.txtTitle.setText(rowItem.getTitle());

        } catch (Exception e) {
            // Any exception is printed, and the view is returned as it stands.
            e.printStackTrace();
        }

        return convertView;
    }
}
