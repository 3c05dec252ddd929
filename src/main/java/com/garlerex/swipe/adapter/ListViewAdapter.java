/*
 * Wraps a ListView so swipe code can read the list's width and visible rows, map a row view to its
 * adapter position, keep parent views from taking over the gesture, and end the list's own
 * handling of a touch. Each method forwards to the list given to the constructor.
 */
package com.garlerex.swipe.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Gives SwipeToDismissTouchListener access to the rows of a ListView.
 */
public class ListViewAdapter {

    private final ListView mListView;

    public ListViewAdapter(ListView listView) {
        mListView = listView;
    }

    public Context getContext() {
        return mListView.getContext();
    }

    public int getWidth() {
        return mListView.getWidth();
    }

    public int getChildCount() {
        return mListView.getChildCount();
    }

    public View getChildAt(int index) {
        return mListView.getChildAt(index);
    }

    public int getChildPosition(View child) {
        // This returns an adapter position. The index passed to getChildAt counts only the visible
        // rows, so the two differ once the list has scrolled.
        return mListView.getPositionForView(child);
    }

    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        mListView.requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * Cancels the list's own handling of the current gesture (press state, long press).
     */
    public void cancelTouch(MotionEvent event) {
        // A copy is sent so that the caller's event keeps its action. The copy comes from
        // MotionEvent's pool, so it is recycled after the list has handled it.
        MotionEvent cancelEvent = MotionEvent.obtain(event);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        mListView.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }
}
