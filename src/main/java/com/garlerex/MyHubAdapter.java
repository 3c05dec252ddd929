/*
 * Feeds a ListView with two kinds of rows, section headers and hub entries, kept in one list in
 * display order. addSectionHeaderItem records each header's index in sectionHeader, and
 * getItemViewType checks that set to choose the layout. addItem stores each entry as one joined
 * string. getView inflates a row or reuses a recycled one, keeping a holder in the view's tag. For
 * entries it splits the string back apart and picks the icon and secondary text from the second
 * field. ClearData empties both collections, so indices start again at 0.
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
import java.util.TreeSet;

/**
 * MyHubAdapter provide and inflate the my hub screen row
 **/
public class MyHubAdapter extends BaseAdapter {

    /**
     * Header rows hold their title and entry rows hold the joined fields, so getItem returns the
     * raw joined string for an entry.
     */
    private ArrayList<String> mData = new ArrayList<String>();

    private LayoutInflater mInflater;

    /**
     * Indices into mData of the header rows. They stay valid only because mData is only appended
     * to or cleared.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1 for ListView recycling to work.
     */
    private static final int TYPE_ITEM = 0;

    private static final int TYPE_SEPARATOR = 1;
    public String Date;
    public String Description;
    public String dTime;
    public String Service;

    /**
     * The inflater comes from the given context's system service and is used for every row that
     * getView inflates.
     */
    public MyHubAdapter(Context context) {

        try {

            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Add data to my hub adapter  screen
     *
     * @param date String
     * @param service String
     * @param desc  String
     * @param dtime String
     * @param calleeName String
     */

    public void addItem(final String date, final String service, final String desc, final String dtime,final String calleeName) {


        try {
            // Fields are joined with ";" and split again in getView. Empty fields keep their
            // place, but a field containing ";" shifts the later fields. With fewer than four
            // fields, getView throws, catches the exception and leaves the row unfilled.
            mData.add(service + ";" + date+";"+desc+";"+dtime+";"+calleeName);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear data from my hub adapter  screen
     */

    public void ClearData() {
        // The list is notified once the data is cleared.
        Service = null;
        Date = null;

        // Reset together with the data, so the count of inflated entry rows starts again from
        // zero.
        my_Mdata_count = 0;
        mData.clear();
        sectionHeader.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends a header and records its index. For example, after three entries the header lands at
     * index 3, and getItemViewType(3) then returns TYPE_SEPARATOR.
     */
    public void addSectionHeaderItem(final String item) {

        try {
            mData.add(item);
            sectionHeader.add(mData.size() - 1);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // There is one layout per type, so ListView keeps a separate recycle pool for each and
        // never passes a header view back for an entry position.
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

    public static class ViewHolder {
        public TextView header;
    }

    public static class ViewHolder1 {
        public TextView detail;
        public ImageView myImage;
        public TextView textView;
        public TextView dateToDispaly;


    }

    /**
     * Increased by one for each entry row inflated, in either branch; ClearData sets it back to 0.
     */
    int my_Mdata_count = 0;


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int case_value = 0;
        ViewHolder holder = null;
        ViewHolder1 holder1 = null;

        try {
            int rowType = getItemViewType(position);

            // Both holders are created for a new view, but only the one that matches rowType is
            // filled and stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                holder1 = new ViewHolder1();

                switch (rowType) {
                    case TYPE_ITEM:

                        case_value = 1;
                        // Inflating with a null parent means the layout parameters of the XML root
                        // are not applied.
                        convertView = mInflater.inflate(R.layout.my_hub_view,
                                null);

                        if (my_Mdata_count % 2 == 0) {

                            my_Mdata_count++;
                        } else
                            my_Mdata_count++;

                        holder1.detail = (TextView) convertView.findViewById(R.id.textview1);

                        holder1.textView = (TextView) convertView.findViewById(R.id.date);
                        holder1.myImage = (ImageView) convertView.findViewById(R.id.imageView2);
                        holder1.dateToDispaly = (TextView) convertView.findViewById(R.id.dateToDisplay);


                        break;
                    case TYPE_SEPARATOR:
                        case_value = 2;
                        convertView = mInflater.inflate(R.layout.history_header,
                                null);
                        holder.header = (TextView) convertView
                                .findViewById(R.id.list_header_title);

                        break;
                }

                if (case_value == 1) {
                    convertView.setTag(holder1);
                } else {
                    convertView.setTag(holder);
                }

            } else {
                // A recycled view comes from the pool for this rowType, so its tag holds the
                // matching holder type and the cast succeeds.
                switch (rowType) {
                    case TYPE_ITEM:

                        holder1 = (ViewHolder1) convertView.getTag();


                        break;
                    case TYPE_SEPARATOR:

                        holder = (ViewHolder) convertView.getTag();
                        break;


                }
            }

            switch (rowType) {
                case TYPE_ITEM:

                    // Row format: service;date;description;dTime[;calleeName]
                    String[] tokens = mData.get(position).split(";", -1);
                    String priceCallerName;
                    String first = tokens[0];
                    String priceDate = tokens[1];
                    String priceSNumber = tokens[2];
                    String priceDateToDisplay = tokens[3];
                    if(tokens.length > 4){
                        priceCallerName = tokens[4];
                     }else {
                        priceCallerName= "";
                    }


                    holder1.detail.setText(first);
                    holder1.dateToDispaly.setText(priceDateToDisplay);

                    // The second field picks the icon. "New request" shows the description as the
                    // secondary text, while the call, lead and voice-message labels show
                    // calleeName. For example, "Missed Call" sets ilead_call_msd and shows the
                    // callee name. Any other label leaves the icon and secondary text as the
                    // recycled view last had them.
                    if(priceDate.compareTo("New request")==0){
                        holder1.myImage
                                .setBackgroundResource(R.drawable.req_hub);
                        holder1.textView.setText(priceSNumber);
                    }
                    else if(priceDate.compareTo("New Lead")==0){
                        holder1.myImage
                                .setBackgroundResource(R.drawable.lead_hub);
                        holder1.textView.setText(priceCallerName);

                    }else if(priceDate.compareTo("Missed Call")==0){
                        holder1.myImage
                                .setBackgroundResource(R.drawable.ilead_call_msd);
                        holder1.textView.setText(priceCallerName);
                    }
                    else if(priceDate.compareTo("Dialled Call")==0){
                        holder1.myImage
                                .setBackgroundResource(R.drawable.ilead_call_dil);
                        holder1.textView.setText(priceCallerName);
                    }
                    else if(priceDate.compareTo("Voice Message")==0){
                        holder1.myImage
                                .setBackgroundResource(R.drawable.vmm_out);
                        holder1.textView.setText(priceCallerName);
                    }
                    else if(priceDate.compareTo("Voice Message Received")==0){
                        holder1.myImage
                                .setBackgroundResource(R.drawable.vmm_in);
                        holder1.textView.setText(priceCallerName);
                    }

                    else if(priceDate.compareTo("Received Call")==0){
                        holder1.myImage
                                .setBackgroundResource(R.drawable.ilead_call_rcd);
                        holder1.textView.setText(priceCallerName);
                    }





                    break;
                case TYPE_SEPARATOR:
                    // Header rows show their stored string unchanged.
                    holder.header.setText(mData.get(position));
                    break;
            }

        } catch (Exception e) {
            // An exception is printed, and the row is returned filled only as far as the code got.
            e.printStackTrace();
        }
        return convertView;
    }

}
