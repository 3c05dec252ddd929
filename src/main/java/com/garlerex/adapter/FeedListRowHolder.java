/*
 * Holds the views of one RecyclerView row, which is either a detail row or a section header,
 * chosen by the view type passed to the constructor. For detail rows, clicks and long presses on
 * the inner layout go to the MyClicks listener supplied by the adapter.
 */
package com.garlerex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.R;

public class FeedListRowHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, View.OnLongClickListener {

    public ImageView myImage;
    public ImageView imageViewNotification;
    public TextView detail, textView;
    public TextView dateToDisplay;
    public TextView header;
    public RelativeLayout inner_layout;
    public CheckBox cb;
    public View divider;
    public MyClicks mListener;
    /**
     * Static, so a single value is shared by every holder instance.
     */
    public static boolean isClickable = true;

    /**
     * Callbacks the owning adapter implements. The long-click result tells the framework whether
     * the press was consumed.
     */
    public interface MyClicks {
        public boolean onItemLongClicked(int position);

        public void onRelativeLayout(RelativeLayout v);
    }

    public FeedListRowHolder(View view, int viewType, MyClicks listener) {
        super(view);
        // viewType 0 binds all detail-row views and wires the listeners. viewType 1 binds only the
        // header title. Any other type binds nothing, so all fields stay null.
        switch (viewType) {
            case 0:
                this.detail = (TextView) view.findViewById(R.id.textview1);
                this.textView = (TextView) view.findViewById(R.id.date);
                this.dateToDisplay = (TextView) view.findViewById(R.id.dateToDisplay);
                this.myImage = (ImageView) view.findViewById(R.id.imageView2);
                this.imageViewNotification = (ImageView) view
                        .findViewById(R.id.imageViewNotify);
                this.cb = (CheckBox) view.findViewById(R.id.checkBox_leads_archive);
                this.divider = view.findViewById(R.id.divider);
                this.inner_layout = (RelativeLayout) view.findViewById(R.id.inner_layout);
                mListener = listener;
                inner_layout.setOnClickListener(this);
                inner_layout.setOnLongClickListener(this);
                break;
            case 1:
                this.header = (TextView) view.findViewById(R.id.list_header_title);
                break;
            default:
        }

    }

    @Override
    public void onClick(View v) {

        // Only RelativeLayout views are forwarded, and only inner_layout has this listener
        // attached.
        if (v instanceof RelativeLayout)
            mListener.onRelativeLayout((RelativeLayout) v);

    }

    @Override
    public boolean onLongClick(View v) {

        // Forwards the holder's position at the moment of the press. With no listener, the press
        // is reported as not consumed.
        return mListener != null
                ? mListener.onItemLongClicked(getPosition())
                : false;
    }

}
