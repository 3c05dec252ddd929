/*
 * Backs a StickyListHeadersListView of supplier contacts, grouping rows under headers keyed by the
 * first character of the supplier name. It keeps a shallow copy of the caller's list as the
 * unfiltered source. The filter searches that copy and replaces the displayed list, and both the
 * row and header callbacks read from that displayed list.
 */
package com.garlerex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlerex.R;
import com.garlerex.sip.EntryItemRequestDetail;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MyAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    ArrayList<EntryItemRequestDetail> items;
    public ArrayList<EntryItemRequestDetail> newList;
    private LayoutInflater inflater;
    Context mContext;
    
    public MyAdapter(Context context, ArrayList<EntryItemRequestDetail> items) {
        inflater = LayoutInflater.from(context);
    	mContext=context;
    	this.items=items;
    	 // The snapshot the filter always searches. It is fixed at construction.
    	 newList = (ArrayList<EntryItemRequestDetail>) items.clone();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.usercontats_items, parent, false);
            holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
            holder.business_name=(TextView) convertView.findViewById(R.id.business_name);
            holder.contacts_dial=(LinearLayout) convertView.findViewById(R.id.contacts_dial);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.user_name.setText(items.get(position).supplierName);
        // A null or empty business name clears the field, so a recycled row never shows a previous
        // contact's business.
        if(items.get(position).businessName != null && !items.get(position).businessName.equals(""))
        {
        	holder.business_name.setText(items.get(position).businessName);
        }
        else
        {
        	// clear text left over from a recycled row
        	holder.business_name.setText("");
        }
        // The dial area only shows a toast and starts no call.
        holder.contacts_dial.setOnClickListener(new View.OnClickListener() {
		    @Override	
		    public void onClick(View v) {
		    		Toast.makeText(mContext, "Dialing...", Toast.LENGTH_LONG).show();
		    	}
		   });  
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.usercontacts_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.list_header_title);
            holder.contactsHeader = (RelativeLayout) convertView.findViewById(R.id.contacts_header_view);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        	// Removing listeners and disabling the header keeps taps and long presses on headers
        	// from doing anything.
        	holder.contactsHeader.setOnClickListener(null);
        	holder.contactsHeader.setEnabled(false);
        	holder.contactsHeader.setOnLongClickListener(null);
        //set header text as first char in name
        String headerText = "" + items.get(position).supplierName
                .subSequence(0, 1).charAt(0);
        holder.text.setText(headerText);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        //return the first character of the supplier name as ID because this is what headers are based upon
    	 return items.get(position).supplierName.subSequence(0, 1).charAt(0);
    }

   
    //Filter Class
    @SuppressLint("DefaultLocale")
	public Filter getFilter() {
    	
		 	return new Filter() {

            @SuppressLint("DefaultLocale")
			@Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults Result = new FilterResults();

                // A null or empty constraint restores the full snapshot.
                if (TextUtils.isEmpty(constraint)) {
                	Result.values = newList;
					Result.count = newList.size();
                    
                } else {

					ArrayList<EntryItemRequestDetail> Filtered_Names = new ArrayList<EntryItemRequestDetail>();
					String filterString = constraint.toString().toLowerCase();

					for(int i=0; i< newList.size(); i++)
					{
						 // Each entry is read through the Item interface and cast back, so every
						 // element must be an EntryItemRequestDetail.
						 Item li = newList.get(i);
						 EntryItemRequestDetail searchData =(EntryItemRequestDetail) li;
						 String supplierName = searchData.supplierName;
						 String companyName = searchData.businessName;
						 String address = searchData.description;

						 String filterableString = supplierName; // filter by supplier name first

						// then by business name, then by description
						if (filterableString.toLowerCase().contains(filterString)) {
					    	 // The item is added only if it is not already in the result list.
					    	 if (!Filtered_Names.contains(newList.get(i))) {
		                            Filtered_Names.add(newList.get(i));
		                     }
					    }
					    else
					    {
					    	if(companyName != null && companyName.toLowerCase().contains(filterString)){
					    		 if (!Filtered_Names.contains(newList.get(i)))
		                         {
		                          Filtered_Names.add(newList.get(i));
		                         }
					    	}
					    	else
					    	{
					    		if (address.toLowerCase().contains(filterString)){
						    		 if (!Filtered_Names.contains(newList.get(i)))
			                         {
			                          Filtered_Names.add(newList.get(i));
			                         }
						    	}
					    	}
					    }
					}
					
					Result.values = Filtered_Names;
					Result.count = Filtered_Names.size();
					
				}
				return Result;
            }

            @SuppressWarnings("unchecked")
			@Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Replacing items and notifying the adapter redraws both the rows and the sticky
                // headers from the filtered list.
                items = (ArrayList<EntryItemRequestDetail>) results.values;
                notifyDataSetChanged();
            }
        };
    }
    
    class HeaderViewHolder {
        TextView text;
        RelativeLayout contactsHeader;
    }

    class ViewHolder {
        /**
         * website is declared but never bound in getView.
         */
        TextView user_name,website,business_name;
        LinearLayout contacts_dial;
    }

}
