/*
 * Shows Product rows as names with checkboxes and keeps each Product's box flag in step with its
 * checkbox, so getBox can later collect the checked rows. getView binds a row and re-attaches the
 * one shared listener, which finds its Product through the position stored in the checkbox tag.
 */
package com.garlerex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Checkbox list over Product rows. Checking a box sets that Product's box flag; the row's
 * checkbox also calls the screen's itemchecked(View) through its layout.
 */
public class ListAdapter extends ArrayAdapter<Product> {

    private LayoutInflater lInflater;

    public ListAdapter(Context context, ArrayList<Product> products) {
        super(context, R.layout.product_list_item, products);
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as is; only a null convertView costs an inflate.
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.product_list_item, parent, false);
        }
        Product p = getItem(position);
        ((TextView) view.findViewById(R.id.product_name)).setText(p.name);
        CheckBox cbBuy = (CheckBox) view.findViewById(R.id.checkBox1);
        // Detached first because a recycled checkbox still carries the listener, and setChecked
        // below would fire it against the row this view showed before.
        cbBuy.setOnCheckedChangeListener(null);
        // The listener reads this tag to find which Product to update, so it must be set before
        // the listener is attached.
        cbBuy.setTag(position);
        cbBuy.setChecked(p.box);
        cbBuy.setOnCheckedChangeListener(myCheckChangList);
        return view;
    }

    /**
     * The rows whose box is checked.
     */
    public ArrayList<Product> getBox() {
        ArrayList<Product> box = new ArrayList<Product>();
        // Walks every item in the adapter's list, not only the rows on screen.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).box) {
                box.add(getItem(i));
            }
        }
        return box;
    }

    private CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            getItem((Integer) buttonView.getTag()).box = isChecked;
        }
    };
}
