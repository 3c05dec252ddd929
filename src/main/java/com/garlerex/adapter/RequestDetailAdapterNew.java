/*
 * Backs a ListView of request responses that mixes section header rows with supplier entry rows,
 * and narrows that list by a search string. The rows on screen live in items, while newList holds
 * a shallow copy taken at construction that every filter pass reads from, so a wider query after a
 * narrower one can bring rows back. getView inflates one of two layouts chosen by getItemViewType,
 * caches the row's views in ViewHolder or ViewHolder1 through the view tag, and rebinds every
 * recycled row from the entry's fields. Selection is kept per row position in mSelectedItemsIds,
 * and each selection change or published filter result calls notifyDataSetChanged so the list
 * redraws.
 */
package com.garlerex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.RequestDetails;
import com.garlerex.sip.EntryItemRequestDetail;

import java.util.ArrayList;

/*
 * Class @RequestDetailAdapterNew Use for the request details Activity
 */
public class RequestDetailAdapterNew extends BaseAdapter {
    /**
     * Rows currently shown; publishResults replaces this list, so getCount, getItem and getView
     * all follow the latest filter result.
     */
    public ArrayList<Item> items;
    /**
     * Unfiltered snapshot from the constructor; ArrayList.clone copies the list but not the Item
     * objects, so a change made to an entry shows in both lists.
     */
    public ArrayList<Item> newList;
    /**
     * Keyed by row position in items, not by entry, and holds only true values because selectView
     * deletes deselected keys, so size() equals the number of selected rows.
     */
    public SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
    /**
     * Both type ids must lie in 0 to getViewTypeCount() - 1, which is why they are 0 and 1 with a
     * count of 2.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    Context mContext;
    private LayoutInflater mInflater;

    /**
     * Any exception is printed and swallowed; with a null list, items stays null, getCount then
     * reports 0, and newList is left null because the clone call throws.
     */
    public RequestDetailAdapterNew(Context context, ArrayList<Item> items) {
        try {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
            mContext = context;
            newList = (ArrayList<Item>) this.items.clone();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public int getCount() {
        // A null list yields an empty ListView rather than an exception.
        return items != null ? items.size() : 0;
    }

    @Override
    public String getItem(int position) {
        // Returns the entry's toString text rather than the Item itself.
        return String.valueOf(items.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever filtering shrinks or reorders the
        // list.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows are those whose isSection() is true; every other row is bound as an
        // EntryItemRequestDetail.
        return items.get(position).isSection() ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts give the ListView separate recycle pools, so a convertView handed back to
        // getView always carries the holder type that matches rowType.
        return 2;
    }

    /**
     * Builds or reuses a row in three stages: inflate and cache views when convertView is null,
     * otherwise read the cached holder from the tag, then bind the row's data. Any exception is
     * printed and the method returns whatever convertView holds at that point, so a failure before
     * inflation with a null convertView returns null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            ViewHolder holder = null;
            ViewHolder1 holder1 = null;

            Item li = items.get(position);

            int rowType = getItemViewType(position);
            if (convertView == null) {
                // Both holders are created, but only the one matching rowType is filled and stored
                // as the tag.
                holder = new ViewHolder();
                holder1 = new ViewHolder1();

                // Records which layout was inflated, 1 for an entry and 2 for a header, so the tag
                // below receives the holder that was filled.
                int case_value = 0;
                switch (rowType) {
                    case TYPE_ITEM: {

                        case_value = 1;
                        convertView = mInflater.inflate(
                                R.layout.adapter_request_details, null);

                        // parent_view is the view whose background is later switched to show
                        // selection.
                        holder1.parent_view = (RelativeLayout) convertView
                                .findViewById(R.id.parent_view);

                        holder1.tv_Distance = (TextView) convertView
                                .findViewById(R.id.distance);

                        holder1.imageViewNotification = (ImageView) convertView
                                .findViewById(R.id.imageView_notification);
                        holder1.myImage = (ImageView) convertView
                                .findViewById(R.id.imageView3);


                        holder1.ratingBar1 = (ImageView) convertView
                                .findViewById(R.id.rating_img1);
                        holder1.ratingBar2 = (ImageView) convertView
                                .findViewById(R.id.rating_img2);
                        holder1.ratingBar3 = (ImageView) convertView
                                .findViewById(R.id.rating_img3);
                        holder1.ratingBar4 = (ImageView) convertView
                                .findViewById(R.id.rating_img4);
                        holder1.ratingBar5 = (ImageView) convertView
                                .findViewById(R.id.rating_img5);

                        holder1.business_name = (TextView) convertView
                                .findViewById(R.id.business_name);
                        holder1.supplierName = (TextView) convertView
                                .findViewById(R.id.textview1);

                    }
                    break;
                    case TYPE_SEPARATOR: {
                        case_value = 2;
                        convertView = mInflater
                                .inflate(R.layout.reqheader, null);
                        holder.header = (TextView) convertView
                                .findViewById(R.id.list_header_title);
                        // The header row is given null click and long-click listeners.
                        convertView.setOnLongClickListener(null);
                        convertView.setOnClickListener(null);

                    }
                    break;
                }
                if (case_value == 1) {
                    convertView.setTag(holder1);
                } else {
                    convertView.setTag(holder);
                }
            } else {
                // The cast holds because the view type pools are kept apart; a view from the other
                // layout would throw ClassCastException here, which the outer handler catches and
                // prints.
                switch (rowType) {
                    case TYPE_ITEM: {
                        holder1 = (ViewHolder1) convertView.getTag();
                    }
                    break;
                    case TYPE_SEPARATOR: {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    break;
                }
            }
            switch (rowType) {
                case TYPE_ITEM: {
                    // Entry rows must be EntryItemRequestDetail; any other Item subtype fails this
                    // cast and the row is returned unbound.
                    EntryItemRequestDetail ld = (EntryItemRequestDetail) li;
                    String supplierName = ld.supplierName;
                    String notifyToken = ld.noNotification;
                    // Coordinates are parsed from strings, so a missing or non-numeric value
                    // leaves the distance blank. The result gets a " KM"
                    // suffix.
                    String calculatedDistance;
                    try {
                        calculatedDistance = AppUtility.CalculationByDistance(new LatLng(
                                Double.parseDouble(ld.orderLatitude), Double
                                .parseDouble(ld.orderLongitude)), new LatLng(Double
                                .parseDouble(ld.supplierLatitude), Double
                                .parseDouble(ld.supplierLongitude))) + " KM";
                    } catch (Exception e) {
                        e.printStackTrace();
                        calculatedDistance = "";
                    }

                    holder1.tv_Distance.setText(calculatedDistance);
                    String isAccepted = ld.isAccepted;

                    // A null or empty business name shows the company_place_holder string instead.
                    if ((ld.businessName != null)
                            && (!ld.businessName.equals(""))) {
                        holder1.business_name.setText(ld.businessName);
                    } else {
                        holder1.business_name
                                .setText(mContext.getString(R.string.company_place_holder));
                    }
                    // Maps the parsed rating to five star images in half-star steps, and each
                    // branch sets all five so a recycled row loses its old stars. Example: 3.2
                    // falls in (3, 3.5] and shows three full stars, a half fourth and an empty
                    // fifth; 1.6 falls in (1.5, 2] and shows two full stars; any value up to 1,
                    // including 0, shows one full star. A null or non-numeric rating throws, is
                    // printed, and leaves the star images the recycled row already had.
                    try {
                        float rating;
                        rating = Float.parseFloat(ld.rating);

                        if (rating <= 1) {
                            holder1.ratingBar1
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar2
                                    .setImageResource(R.drawable.not_selected_star_1);
                            holder1.ratingBar3
                                    .setImageResource(R.drawable.not_selected_star_1);
                            holder1.ratingBar4
                                    .setImageResource(R.drawable.not_selected_star_1);
                            holder1.ratingBar5
                                    .setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 1 && rating <= 1.5) {
                            holder1.ratingBar1
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar2
                                    .setImageResource(R.drawable.selected_star_half_1);
                            holder1.ratingBar3
                                    .setImageResource(R.drawable.not_selected_star_1);
                            holder1.ratingBar4
                                    .setImageResource(R.drawable.not_selected_star_1);
                            holder1.ratingBar5
                                    .setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 1.5 && rating <= 2) {
                            holder1.ratingBar1
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar2
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar3
                                    .setImageResource(R.drawable.not_selected_star_1);
                            holder1.ratingBar4
                                    .setImageResource(R.drawable.not_selected_star_1);
                            holder1.ratingBar5
                                    .setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 2 && rating <= 2.5) {
                            holder1.ratingBar1
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar2
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar3
                                    .setImageResource(R.drawable.selected_star_half_1);
                            holder1.ratingBar4
                                    .setImageResource(R.drawable.not_selected_star_1);
                            holder1.ratingBar5
                                    .setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 2.5 && rating <= 3) {
                            holder1.ratingBar1
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar2
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar3
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar4
                                    .setImageResource(R.drawable.not_selected_star_1);
                            holder1.ratingBar5
                                    .setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 3 && rating <= 3.5) {
                            holder1.ratingBar1
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar2
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar3
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar4
                                    .setImageResource(R.drawable.selected_star_half_1);
                            holder1.ratingBar5
                                    .setImageResource(R.drawable.not_selected_star_1);
                        } else if (rating > 3.5 && rating <= 4) {
                            holder1.ratingBar1
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar2
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar3
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar4
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar5
                                    .setImageResource(R.drawable.not_selected_star_1);

                        } else if (rating > 4 && rating <= 4.5) {
                            holder1.ratingBar1
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar2
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar3
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar4
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar5
                                    .setImageResource(R.drawable.selected_star_half_1);
                        } else if (rating > 4.5) {
                            holder1.ratingBar1
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar2
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar3
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar4
                                    .setImageResource(R.drawable.selected_star_1);
                            holder1.ratingBar5
                                    .setImageResource(R.drawable.selected_star_1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the exact string "true" counts as accepted; accepted rows get the
                    // answered avatar at full opacity, all others the default avatar at half
                    // opacity.
                    if ("true".equals(isAccepted)) {
                        holder1.myImage
                                .setImageResource(R.drawable.results_avatar_answered);
                        holder1.myImage.setAlpha(1.0f);
                    } else {
                        holder1.myImage
                                .setImageResource(R.drawable.profile_update_avatar);
                        holder1.myImage.setAlpha(0.5f);

                        if (RequestDetails.reqDetailActionMode != null) {
                        }
                    }
                    holder1.supplierName.setText(supplierName);

                    // Both branches set the icon visibility and the typeface, so neither carries
                    // over when the view is reused for another entry.
                    if ("hasNotification".equals(notifyToken)) {
                        holder1.imageViewNotification.setVisibility(View.VISIBLE);
                        holder1.business_name.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder1.imageViewNotification.setVisibility(View.GONE);
                        holder1.business_name.setTypeface(null, Typeface.NORMAL);
                    }

                    // Looked up by position, matching the keys written by selectView; unselected
                    // rows are reset to a transparent background.
                    if (mSelectedItemsIds.get(position)) {
                        holder1.parent_view.setBackgroundColor(mContext
                                .getResources().getColor(
                                        R.color.archive_select_bg_color));
                    } else {
                        holder1.parent_view.setBackgroundColor(mContext
                                .getResources().getColor(
                                        android.R.color.transparent));
                    }
                }
                break;
                case TYPE_SEPARATOR: {
                    // Header rows must be SectionItem for this cast to hold.
                    SectionItem si = (SectionItem) li;
                    holder.header.setText(si.getTitle());
                }
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Ignores its argument and only asks the list to redraw.
     */
    public void remove(String object) {
        notifyDataSetChanged();
    }

    /**
     * An absent key reads as false, so the first toggle on a row selects it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Deleting instead of storing false keeps only selected positions in the array.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, not a copy, so changes the caller makes alter which rows getView
     * highlights.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Cached views of an entry row, stored as the row's tag so findViewById runs only when the
     * layout is first inflated.
     */
    public static class ViewHolder1 {
        public ImageView imageViewNotification;
        public ImageView myImage;
        public ImageView ratingBar1;
        public ImageView ratingBar2;
        public ImageView ratingBar3;
        public ImageView ratingBar4;
        public ImageView ratingBar5;
        public RelativeLayout parent_view;
        public TextView tv_Distance;
        TextView business_name;
        TextView supplierName;
    }

    /**
     * Cached title view of a header row.
     */
    public static class ViewHolder {
        public TextView header;
    }

    @SuppressLint("DefaultLocale")
    public Filter getFilter() {
        // A new Filter is built on each call; it reads newList, so results always come from the
        // full snapshot whatever earlier queries returned.
        return new Filter() {
            // Invoked in a worker thread to filter the data according to the
            // constraint.
            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults Result = new FilterResults();
                // An empty or null query returns the snapshot itself, so after publishing, items
                // and newList are the same list object.
                if (TextUtils.isEmpty(constraint)) {
                    Result.values = newList;
                    Result.count = newList.size();
                } else {
                    ArrayList<Item> Filtered_Names = new ArrayList<Item>();
                    // Matching is case-insensitive, by lowercasing both sides, and uses substring
                    // containment.
                    String filterString = constraint.toString().toLowerCase();

                    for (int i = 0; i < newList.size(); i++) {

                        Item li = newList.get(i);
                        if (li.isSection()) {
                            SectionItem searchdata1 = (SectionItem) li;
                            String filterableString = searchdata1.getTitle();
                            // A matching header pulls in itself plus every entry up to the next
                            // header. Example: with [Today, A, B, Yesterday, C], the query "tod"
                            // yields [Today, A, B]; when the outer loop then reaches A and B, the
                            // contains checks stop them being added twice.
                            if (filterableString.toLowerCase().contains(
                                    filterString)) {
                                Filtered_Names.add(newList.get(i));
                                for (int j = i + 1; j < newList.size(); j++) {
                                    Item listItem = newList.get(j);
                                    if (listItem.isSection()) {
                                        break;
                                    }
                                    if (!Filtered_Names.contains(newList
                                            .get(j))) {
                                        Filtered_Names.add(newList.get(j));
                                    }
                                }
                            }
                        } else {
                            // An entry is tested on supplierName, then on businessName when that
                            // is non-null, then on website, and the first match adds it once. An
                            // entry that matches while its header does not appears without its
                            // header.
                            EntryItemRequestDetail searchData = (EntryItemRequestDetail) li;
                            String supplierName = searchData.supplierName;
                            String companyName = searchData.businessName;
                            String website = searchData.website;
                            String filterableString = supplierName;
                            if (filterableString.toLowerCase().contains(
                                    filterString)) {
                                if (!Filtered_Names.contains(newList.get(i))) {
                                    Filtered_Names.add(newList.get(i));
                                }
                            } else if (companyName != null && (companyName).toLowerCase().contains(
                                    filterString)) {
                                if (!Filtered_Names.contains(newList.get(i))) {
                                    Filtered_Names.add(newList.get(i));
                                }
                            } else if ((website).toLowerCase().contains(
                                    filterString)) {

                                if (!Filtered_Names.contains(newList.get(i))) {
                                    Filtered_Names.add(newList.get(i));
                                }
                            }

                        }

                    }
                    Result.values = Filtered_Names;
                    Result.count = Filtered_Names.size();
                }

                return Result;
            }

            // Invoked in the UI thread to publish the filtering results in the
            // user interface.
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Replacing items before notifyDataSetChanged lets getCount and getView read the
                // new list; selection keys are left as they were and still point at positions.
                ArrayList<Item> resultList = (ArrayList<Item>) results.values;
                items = resultList;
                notifyDataSetChanged();
            }
        };

    }

}
