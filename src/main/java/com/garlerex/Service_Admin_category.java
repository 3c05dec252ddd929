/*
 * Feeds a ListView with section header rows and service rows kept in one ordered list. Headers are
 * stored as plain text with their positions recorded in sectionHeader, and services as name and
 * key joined by "~~". getItemViewType checks that set to pick the row layout, and getView splits
 * service entries apart to show the name and, when a key is present, the key icon. Clear empties
 * the list and the header positions together so they stay in step.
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
import java.util.Timer;
import java.util.TreeSet;

public class Service_Admin_category extends BaseAdapter {
	/**
	 * Each entry is a header title or a "Service~~privatekey" string, and its index here is its
	 * ListView position.
	 */
	private ArrayList<String> mData = new ArrayList<String>();
    private ArrayList<String> mDataHead = new ArrayList<String>();
    private ArrayList<String> mData1 = new ArrayList<String>();
    private ArrayList<String> mData2 = new ArrayList<String>();
    private ArrayList<String> mData3 = new ArrayList<String>();
    public  String Service,privatekey, Count;
    
    /**
     * Header positions taken as mData.size()-1 when added, so they hold only while entries are
     * appended or all cleared together. Example: header "A", two services, then header "B" gives
     * {0, 3}.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
       
    private LayoutInflater mInflater;
    int index=0;
    Timer time;
    Timer timer;
    int my_Mdata_count=0;
    int count=0;
    
    
    public Service_Admin_category(Context context) {    	
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
    }
    
    public void addItem(final String Service, final String privatekey) {
        // Each add calls notifyDataSetChanged, so the list refreshes once per entry.
        mData.add(Service +"~~"+privatekey);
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
          // Matches the two values getItemViewType returns, 0 and 1.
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
    
	public void Clear()
	{
		mData.clear();
		Service="";
		privatekey = "";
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
                   v = mInflater.inflate(R.layout.service_admin_category_view, null);
                   holder1.detail = (TextView) v.findViewById(R.id.product_name);
                   holder1.myImage =(ImageView) v.findViewById(R.id.key_image);
                   break;
                 
                   case TYPE_SEPARATOR:
                   
                   Case = 2;
                   v = mInflater.inflate(R.layout.sub_catogory_header, null);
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
				
				// StringTokenizer treats each "~" as a separator and skips empty tokens, so
				// "Tiles~~K1" gives "Tiles" then "K1", while "Tiles~~" gives only "Tiles" and last
				// stays empty.
				StringTokenizer tokens = new StringTokenizer(mData.get(position),"~~");
					String first = tokens.nextToken(); 
				holder1.detail.setText(first);
					
				// Rows are inflated fresh each time, so the icon only needs setting when a key is
				// present; keyless rows keep the layout's default.
				String last = "" ; 
		           if (tokens.hasMoreTokens()) {
		        	last = tokens.nextToken();
		           }
		           	// items with a private key get the key icon
		           	if( last.compareTo("") != 0 )
		           	{
		           		holder1.myImage.setBackgroundResource(R.drawable.gz_prokey_gazambo);
		           	}
				
           break;

           case TYPE_SEPARATOR:
        	   holder.header.setText(mData.get(position));
             
          break;
      }
      
}
    catch (Exception e) {
	// An entry with no text makes nextToken throw; the row is then returned as inflated, without
	// its name.
	e.printStackTrace();
}
       

           return v;
    }

}
