/*
 * Feeds a ListView with section header rows and service rows kept in one ordered list. Headers are
 * stored as plain text with their positions in sectionHeader; services arrive as "name,key"
 * strings. getItemViewType chooses between a profile_list header row and a servicelist_ad service
 * row, and getView splits each service string to show the name with either the key icon or a black
 * dot. clear resets the list and the header positions together so they stay aligned.
 */
package com.garlerex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ServicesListAdapter extends BaseAdapter {
	/**
	 * Header titles and "name,key" service strings in display order; the index here is the
	 * ListView position.
	 */
	private ArrayList<String> mData = new ArrayList<String>();
    private ArrayList<String> mDataHead = new ArrayList<String>();
    /**
     * Header positions recorded as mData.size()-1 when added; example: header "A", three services,
     * header "B" gives {0, 4}.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
	private LayoutInflater mInflater;
    public  String Service, Count;
    int my_Mdata_count=0;
    
 
public ServicesListAdapter(Context context) {    	
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
    }
    
    /**
     * The caller supplies the already joined "name,key" text; it is only split when the row is
     * drawn.
     */
    public void addItem(final String service) {
        mData.add(service);
        notifyDataSetChanged();
    }
    
    public void addSectionHeaderItem(final String item) {
    	
        mData.add(item);
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType(int position) {
     
    	// Positions in sectionHeader use the header layout; every other position is a service row.
    	return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }
    
    @Override
    public int getViewTypeCount() {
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
    
	public void clear()
	{
		mData.clear();
		// The public Service and Count fields are reset along with the list and header positions.
		Service="";
		Count="0";
		my_Mdata_count=0;
		mDataHead.clear();
		sectionHeader.clear();
		notifyDataSetChanged();
	}
    
 
     
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
  
    public class ViewHolder1{
    	public TextView detail;
    	public ImageView myImage;
    	
    }
   
    public static class ViewHolder{
    	public TextView header;
    	
    }
  
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder holder = null;
	ViewHolder1 holder1 = null;
    int rowType = getItemViewType(position);
    // rows are always inflated anew, convertView is not reused
    View v = null;

    int Case = 0;
    try {
           if (v == null) {

                   holder = new ViewHolder();
                   holder1 = new ViewHolder1();
                 
                   switch (rowType) {
                   
                   case TYPE_ITEM:
                	Case = 1;
                   v = mInflater.inflate(R.layout.servicelist_ad, null);
                   holder1.detail = (TextView) v.findViewById(R.id.service_name);
                   holder1.myImage =(ImageView) v.findViewById(R.id.key_image);
                   break;
                 
                   case TYPE_SEPARATOR:
                   
                   Case = 2;
                   v = mInflater.inflate(R.layout.profile_list, null);
                   holder.header = (TextView) v.findViewById(R.id.list_header_title);
                   break;
           }
                  
           // The tag holds whichever holder matches the layout just inflated.
           if(Case==1)
        	   v.setTag(holder1);
           else 
         v.setTag(holder);
                   
           } else {
        	   switch (rowType) {

               case TYPE_ITEM:
               		holder1 = (ViewHolder1) v.getTag();
               break;

               case TYPE_SEPARATOR:
           
              holder = (ViewHolder) v.getTag();
                
              break;
          }
           }
           
           switch (rowType) {

           case TYPE_ITEM:
        	  
      		if(mData==null)
           		holder1.detail.setText("");
      		else{ 
							// item text is "name,key"; an empty key shows the plain dot
							StringTokenizer tokens = new StringTokenizer(mData.get(position),",");
							// Example: "Plumbing,K7" shows Plumbing with the key icon; "Plumbing"
							// has no second token, so the key is empty. StringTokenizer skips
							// empty tokens, so ",K7" yields "K7" as the name and no key.
							String serviceName = tokens.nextToken(); 
							if (!serviceName.isEmpty())
							holder1.detail.setText(serviceName);
								
							String key = tokens.hasMoreTokens() ? tokens.nextToken() : ""; 
							if(key.compareTo("") == 0)
							holder1.myImage.setBackgroundResource(R.drawable.dotblack);
							else
							holder1.myImage.setBackgroundResource(R.drawable.gz_prokey_gazambo);
					}
           break;

           case TYPE_SEPARATOR:
        	   holder.header.setText(mData.get(position));
             
          break;
      }
      
}
    catch (Exception e) {
	// An exception while filling the row is logged, and the row is returned as far as it was
	// filled.
	e.printStackTrace();
}
       

           return v;
    }

}
