/*
 * Backs a statement list that mixes section headers and transaction lines, with the kind of each
 * position decided by its item's isSection() flag. getView inflates a different layout for each
 * kind. It keeps that layout's text views in a holder stored as the view's tag, and on reuse reads
 * the holder back by kind before filling in the texts. getViewTypeCount reports two types, so the
 * list only hands back a recycled view of the same kind as the row being drawn.
 */
package com.garlerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlerex.R;

import java.util.ArrayList;

public class AccountStatementAdapter extends BaseAdapter {

    /**
     * Read directly by every method here; a null list makes getCount report zero rows.
     */
    public ArrayList<Item> items;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private LayoutInflater mInflater;

    public AccountStatementAdapter(Context context, ArrayList<Item> items) {
        this.items = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public String getItem(int position) {
        // Returns the item's string form through String.valueOf, not the Item object itself.
        return String.valueOf(items.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isSection() ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // One recycle pool per constant above, so a recycled convertView matches the kind of the
        // row that asks for it.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        ViewHolder1 holder1 = null;
        try {
            Item i = items.get(position);
            int type = getItemViewType(position);

            if (convertView == null) {
                // Both holders are created, but only the one matching the row kind gets its views
                // and becomes the tag.
                holder = new ViewHolder();
                holder1 = new ViewHolder1();
                switch (type) {
                    case TYPE_ITEM: {
                        convertView = mInflater.inflate(R.layout.account_statement_items, null);
                        holder1.desc = (TextView) convertView.findViewById(R.id.description);
                        holder1.debit = (TextView) convertView.findViewById(R.id.debit);
                        holder1.credit = (TextView) convertView.findViewById(R.id.credit);
                    }
                    break;
                    case TYPE_SEPARATOR: {
                        convertView = mInflater.inflate(R.layout.account_stat_header, null);
                        holder.header = (TextView) convertView.findViewById(R.id.list_header_title);
                        convertView.setOnLongClickListener(null);
                        convertView.setOnClickListener(null);
                    }
                    break;
                    default: {

                    }
                    break;
                }
                if (type == TYPE_ITEM)
                    convertView.setTag(holder1);
                else
                    convertView.setTag(holder);
            } else {
                // On reuse the tag holds the holder class written for this row kind, so the cast
                // follows the same switch on type.
                switch (type) {
                    case TYPE_ITEM: {
                        holder1 = (ViewHolder1) convertView.getTag();
                    }
                    break;
                    case TYPE_SEPARATOR: {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    break;
                    default: {

                    }
                    break;
                }
            }
            switch (type) {
                case TYPE_ITEM: {
                    // Item rows are cast to AccountStatementModel; the debit column shows
                    // creditPurchased and the credit column shows creditConsumed.
                    AccountStatementModel modelItems = (AccountStatementModel) i;
                    holder1.desc.setText(modelItems.transactionDesc);
                    holder1.debit.setText(modelItems.creditPurchased);
                    holder1.credit.setText(modelItems.creditConsumed);
                }
                break;
                case TYPE_SEPARATOR: {
                    // Header rows are cast to SectionItem and show its title.
                    SectionItem si = (SectionItem) i;
                    holder.header.setText(si.getTitle());
                }
                break;
            }
        } catch (Exception e) {
            // Any exception while binding, such as a failed cast, is printed and the view is
            // returned as it stands.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holder for header rows: only the title text view.
     */
    public static class ViewHolder {
        public TextView header;
    }


    /**
     * Holder for transaction rows: description, debit and credit text views.
     */
    public static class ViewHolder1 {
        public TextView desc;
        public TextView debit;
        public TextView credit;

    }
}
