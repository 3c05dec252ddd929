/*
 * Holds one RecyclerView row and binds its catservices_click_layout and catName views. Taps on the
 * click layout are forwarded to the MyClicks listener given at construction. That listener is
 * stored as is and must be non-null by the time a tap arrives.
 */
package com.garlerex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.R;

public class CatServicesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public CatServicesViewHolder.MyClicks mListener;
    protected RelativeLayout clickLayout;
    protected TextView trainer_name;

    public CatServicesViewHolder(View itemView, CatServicesViewHolder.MyClicks listener) {
        super(itemView);
        mListener = listener;
        clickLayout = (RelativeLayout) itemView.findViewById(R.id.catservices_click_layout);
        trainer_name = (TextView) itemView.findViewById(R.id.catName);
        clickLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only RelativeLayout clicks are forwarded; the click layout is the one view this holder
        // registers itself on.
        if (v instanceof RelativeLayout) {
            mListener.onRelativeLayout((RelativeLayout) v);
        }
    }

    public interface MyClicks {
        public void onRelativeLayout(RelativeLayout r);

    }
}
