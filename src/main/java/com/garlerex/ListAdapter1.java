package com.garlerex;

import android.content.Context;

import java.util.ArrayList;

/**
 * The services screen's checkbox list over Product rows; it works as ListAdapter does.
 */
public class ListAdapter1 extends ListAdapter {

    public ListAdapter1(Context context, ArrayList<Product> products) {
        super(context, products);
    }
}
