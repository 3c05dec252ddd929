/*
 * Binds each RowItems_detail_myRequest to a detail_myrequest_view row that shows the supplier name
 * and the order date; ListView reuses rows through convertView.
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
 * Lists the suppliers that answered a request, each with the date the offer was accepted.
 */
public class Detail_MyRequest_adapter extends ArrayAdapter<RowItems_detail_myRequest> {

    /**
     * Kept to look up the inflater in getView.
     */
    Context context;

    public Detail_MyRequest_adapter(Context context, List<RowItems_detail_myRequest> items) {
        super(context, R.layout.detail_myrequest_view, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when ListView has none to recycle; a recycled row just gets new
        // text.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.detail_myrequest_view, parent, false);
        }
        // Both TextViews are looked up again on every call, because no view holder is kept.
        RowItems_detail_myRequest rowItem = getItem(position);
        ((TextView) convertView.findViewById(R.id.textview1)).setText(rowItem.getSupplierName());
        ((TextView) convertView.findViewById(R.id.date)).setText(rowItem.getOrderDate());
        return convertView;
    }
}
